/*
 * Drives the dialog content for binding or unbinding the phone's current WiFi network. A caller
 * supplies the dialog, the source type and the network through setWifiInfo, which checks
 * connection and security and then loads or reuses the network's bound info. refreshStatus then
 * shows an already-bound status, or moves to showBindPage, loading the account's own binding first
 * if it is missing. The positive button either unbinds that binding or validates the two password
 * fields and sends a bind request. Panels are switched by visibility among the spinner, the bind
 * layout and the status layout.
 */
package com.xiaomi.wifichain.wifi;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.xiaomi.wifichain.R;
import com.xiaomi.wifichain.base.ChainApplication;
import com.xiaomi.wifichain.block.task.bind.BindWiFiActivity;
import com.xiaomi.wifichain.common.api.ApiCallbacks;
import com.xiaomi.wifichain.common.api.ApiError;
import com.xiaomi.wifichain.common.api.ApiRequests;
import com.xiaomi.wifichain.common.api.model.BaseResponse;
import com.xiaomi.wifichain.common.api.model.Wifi;
import com.xiaomi.wifichain.common.stat.StatKey;
import com.xiaomi.wifichain.common.stat.StatReporter;
import com.xiaomi.wifichain.common.util.DensityUtil;
import com.xiaomi.wifichain.common.util.ToastUtil;
import com.xiaomi.wifichain.common.util.WifiUtils;
import com.xiaomi.wifichain.common.widget.dialog.BottomButtonV6;
import com.xiaomi.wifichain.common.widget.dialog.CommonDialog;
import com.xiaomi.wifichain.model.BindDialogEvents;
import com.xiaomi.wifichain.model.Events;
import com.xiaomi.wifichain.module.feedback.FeedbackInputActivity;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class WifiBindDialogView extends FrameLayout {
	@BindView(R.id.wifi_bind_layout)
	View bindLayout;
	@BindView(R.id.dialog_neg_btn)
	BottomButtonV6 negBtn;
	@BindView(R.id.dialog_pos_btn)
	BottomButtonV6 posBtn;
	@BindView(R.id.wifi_bind_password_layout)
	View psdLayout;
	@BindView(R.id.wifi_bind_password_edit)
	EditText psdEdit;
	@BindView(R.id.wifi_bind_password_toggle)
	ToggleButton psdToggle;
	@BindView(R.id.wifi_bind_password_confirm_edit)
	EditText psdConfirmEdit;
	@BindView(R.id.wifi_bind_password_confirm_toggle)
	ToggleButton psdConfirmToggle;
	@BindView(R.id.speedup_bind_status_layout)
	View statusLayout;
	@BindView(R.id.task_bind_dialog_title_tv)
	TextView statusTitleTv;
	@BindView(R.id.task_bind_dialog_desc_tv)
	TextView statusDescTv;
	@BindView(R.id.task_dialog_help_tv)
	TextView statusHelpTv;
	@BindView(R.id.task_dialog_ok_btn)
	TextView statusOkTv;
	@BindView(R.id.dialog_loading_pb)
	ProgressBar loadingPb;

	@BindView(R.id.wifi_bind_ssid_tv)
	TextView ssidTv;
	@BindView(R.id.wifi_bind_desc_tv)
	TextView descTv;

	/**
	 * Set through setDialog; when it is null, dismissDialog does nothing.
	 */
	private CommonDialog dialog;

	/**
	 * Only 1 and 2 trigger stat reports; 2 selects the mi_grain keys and 1 the wifi_chain keys.
	 */
	private int fromType;

	/**
	 * bound is the account's own binding and boundInfo the current network's; either may be null
	 * until loaded.
	 */
	private Wifi.MyBound bound;
	private Wifi.BoundInfo boundInfo;
	private String ssid;
	private String bssid;

	/**
	 * Created lazily in setWifiInfo with no listener, so results reach this view only through the
	 * per-call callbacks.
	 */
	private WifiBindRepository repository;

	public WifiBindDialogView(Context context) {
		super(context);
	}

	public WifiBindDialogView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
	}

	/**
	 * Needs boundInfo set. A bound network shows the status panel with the help link; a known
	 * account binding goes straight to showBindPage; otherwise the spinner shows while the binding
	 * is fetched.
	 */
	private void refreshStatus(boolean report) {

		if (boundInfo.bound) {// 当前WiFi已被绑定
			loadingPb.setVisibility(GONE);
			bindLayout.setVisibility(GONE);
			statusLayout.setVisibility(VISIBLE);
			statusTitleTv.setText(getContext().getResources().getString(R.string
					.speed_up_task_binded, ssid));
			statusDescTv.setText(R.string.speed_up_task_bind_go_setting_else);
			statusHelpTv.setVisibility(View.VISIBLE);
		} else if (bound != null) {
			showBindPage(report);
		} else {
			loadingPb.setVisibility(VISIBLE);
			bindLayout.setVisibility(GONE);
			statusLayout.setVisibility(GONE);
			repository.loadMyBound(true, new WifiBindRepository.LoadCallback<Wifi.MyBound>() {
				@Override
				public void onError(ApiError error) {
					ToastUtil.show(error.getMessage(), false);
					dismissDialog();
				}

				@Override
				public void onSuccess(Wifi.MyBound data) {
					bound = data;
					showBindPage(report);
				}
			});
		}
	}

	/**
	 * With an existing account binding, the dialog becomes an unbind page. Without one, binding is
	 * handed to BindWiFiActivity with the same fromType, and the dialog closes.
	 */
	private void showBindPage(boolean report) {
		loadingPb.setVisibility(GONE);
		bindLayout.setVisibility(VISIBLE);
		statusLayout.setVisibility(GONE);
		if (bound.hasBound) {// 当前账号已绑定，则先显示解绑界面
			ViewGroup.LayoutParams layoutParams = bindLayout.getLayoutParams();
			layoutParams.height = DensityUtil.dp2px(getContext(), 190.0f);
			bindLayout.setLayoutParams(layoutParams);
			if (report) {
				if (fromType == 1 || fromType == 2) {
					StatReporter.report(fromType == 2 ? StatKey.mi_grain_task_bind_wifi_bound :
							StatKey.wifi_chain_bind_wifi_bound);
				}
			}

			ssidTv.setText(getResources().getString(R.string.wifi_bind_dialog_binded, bound
					.ssid));
			descTv.setTextColor(getResources().getColor(R.color.common_textcolor_1));
			descTv.setText(getResources().getString(R.string.wifi_bind_dialog_unbind));
			posBtn.setText(R.string.unbind);
			psdLayout.setVisibility(GONE);
		} else {
			BindWiFiActivity.start(getContext(), fromType);
			dismissDialog();
		}
	}

	/**
	 * Both fields must hold at least 8 characters; "abc12345" in each passes, while an empty
	 * confirm field fails. The button is disabled to match.
	 */
	private boolean validatePassword() {
		String pwd = psdEdit.getText().toString();
		String confirmPwd = psdConfirmEdit.getText().toString();
		boolean isError = !TextUtils.isEmpty(pwd) && (pwd.length() >= 8) && !TextUtils.isEmpty
				(confirmPwd) && (confirmPwd.length() >= 8) ? false : true;
		posBtn.setEnabled(!isError);
		posBtn.setTextColor(getResources().getColor(isError ? R.color.common_textcolor_4_pressed :
				R.color.common_textcolor_4));
		return !isError;
	}

	public void dismissDialog() {
		if (dialog != null) {
			dialog.dismiss();
		}
	}

	@OnClick(R.id.task_dialog_ok_btn)
	public void okClick() {
		dismissDialog();
		EventBus.getDefault().post(new BindDialogEvents.OkClickEvent());
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		ButterKnife.bind(this);
	}

	@OnClick(R.id.dialog_neg_btn)
	public void onNegClick(View view) {
		dismissDialog();
	}

	@OnClick(R.id.dialog_pos_btn)
	public void onPosClick(View view) {
		// The same button unbinds when the account already has a binding and binds otherwise,
		// following the text showBindPage set.
		if (bound.hasBound) {
			loadingPb.setVisibility(VISIBLE);
			ApiRequests.unbindWifi(bound.ssid, bound.bssid, new ApiCallbacks.Callback<BaseResponse>() {
				@Override
				public void onError(ApiError error) {
					loadingPb.setVisibility(GONE);
					ToastUtil.show(error.getMessage(), false);
				}

				@Override
				public void onSuccess(BaseResponse data) {
					bound.hasBound = false;
					// Rerun with report false. bound is still non-null and hasBound is now false,
					// so showBindPage opens BindWiFiActivity and closes this dialog.
					setWifiInfo(bound, boundInfo, ssid, bssid, false);// 刷新界面
					ToastUtil.show("解绑成功", false);
				}
			});
		} else {
			// Cheap local checks run before any network work. A changed connection closes the
			// dialog, because the stored ssid and bssid no longer describe it.
			if (!validatePassword()) {
				ToastUtil.show("请输入至少8位有效密码", false);
				return;
			} else if (!psdEdit.getText().toString().equals(psdConfirmEdit.getText().toString
					())) {
				ToastUtil.show("两次密码不一样", false);
				return;
			} else if (!WifiUtils.isWifiConnected(getContext())) {
				ToastUtil.show("需要连接WiFi才能绑定");
				return;
			} else if (TextUtils.isEmpty(bssid) || !bssid.equals(WifiUtils
					.getCurrentBssid(getContext()))) {// 如果当前已连接WiFi发生了改变，则不能执行绑定
				ToastUtil.show("连接WiFi发生变化，请重新操作");
				dismissDialog();
				return;
			}
			loadingPb.setVisibility(VISIBLE);

			WifiManager wifiManager = (WifiManager) ChainApplication.appContext.getSystemService(Context
					.WIFI_SERVICE);
			WifiInfo connInfo = wifiManager == null ? null : wifiManager.getConnectionInfo();
			if (connInfo == null) {
				ToastUtil.show("获取WiFi信息失败，请稍后重试");
				return;
			}
			String ssid = connInfo.getSSID();
			ScanResult scanResult = null;
			int frequency = 0;
			// getSSID wraps the name in quotes, so "\"Home\"" becomes Home. A length over 2 leaves
			// at least one character to match against scan results.
			if (ssid != null && ssid.length() > 2) {
				String name = ssid.substring(1, ssid.length() - 1);
				List<ScanResult> scanResults = wifiManager.getScanResults();
				for (ScanResult scanedResult : scanResults) {
					if (scanedResult.SSID.equals(name)) {
						frequency = scanedResult.frequency;
						scanResult = scanedResult;
						break;
					}
				}
			}
			// frequency stays 0 and encryp stays empty when no scan result matches the name.
			String netMode = WifiUtils.is5GHzFrequency(frequency) ? "5G" : "2.4G";
			String encryp = scanResult == null ? "" : WifiUtils.getSecurityLabel(scanResult
					.capabilities);
			String gateway = Formatter.formatIpAddress(wifiManager.getDhcpInfo().gateway);
			String netmask = Formatter.formatIpAddress(wifiManager.getDhcpInfo().netmask);
			// The stored ssid field is sent, not the local connection name, which served only to
			// find the scan entry.
			ApiRequests.bindWifi(true, this.ssid, bssid, psdEdit.getText().toString(),
					netMode, encryp, gateway, netmask, new ApiCallbacks.Callback<BaseResponse>() {
						@Override
						public void onError(ApiError error) {
							loadingPb.setVisibility(GONE);
							ToastUtil.show(error.getMessage(), false);
						}

						@Override
						public void onSuccess(BaseResponse data) {
							if (fromType == 1 || fromType == 2) {
								StatReporter.report(fromType == 2 ? StatKey
										.mi_grain_task_bind_wifi_successful : StatKey.wifi_chain_bind_wifi_successful);
							}
							loadingPb.setVisibility(GONE);
							bindLayout.setVisibility(GONE);
							statusLayout.setVisibility(VISIBLE);
							statusTitleTv.setText(R.string.speed_up_task_bind_success);
							statusDescTv.setText(R.string.speed_up_task_bind_success_hint);
							EventBus.getDefault().post(new Events.WifiBindSuccessEvent());
						}
					});
		}
	}

	@OnClick(R.id.task_dialog_help_tv)
	public void onStatusHelpClick() {
		dismissDialog();
		getContext().startActivity(new Intent(getContext(), FeedbackInputActivity.class));
	}

	public void setDialog(CommonDialog dialog) {
		this.dialog = dialog;
	}

	public void setFromType(int from) {
		this.fromType = from;
	}

	public void setWifiInfo(Wifi.MyBound bound, Wifi.BoundInfo boundInfo, String ssid, String
			bssid) {
		setWifiInfo(bound, boundInfo, ssid, bssid, true);
	}

	public void setWifiInfo(Wifi.MyBound bound, Wifi.BoundInfo boundInfo, String ssid, String
			bssid, boolean report) {
		this.bound = bound;
		this.boundInfo = boundInfo;
		this.ssid = ssid;
		this.bssid = bssid;
		// Checks run in order: not connected, then an unsupported security type, then bound-info
		// loading. Each earlier case shows a status panel and stops.
		if (!WifiUtils.isWifiConnected(getContext())) {
			loadingPb.setVisibility(GONE);
			bindLayout.setVisibility(GONE);
			statusLayout.setVisibility(VISIBLE);
			statusTitleTv.setText(R.string.speed_up_task_bind_no);
			statusDescTv.setText(R.string.speed_up_task_bind_go_setting);
		} else {
			int encryptType = WifiUtils.getSecurityType((WifiManager) ChainApplication
					.appContext.getSystemService(Context.WIFI_SERVICE));
			// Type 0 picks the open-network text and 2 the EAP text; any other type may proceed to
			// binding.
			if (encryptType == 0 || encryptType == 2) {
				loadingPb.setVisibility(GONE);
				bindLayout.setVisibility(GONE);
				statusLayout.setVisibility(VISIBLE);
				statusTitleTv.setText(encryptType == 0 ? R.string
						.wifi_can_not_bind_open : R.string.wifi_can_not_bind_eap);
				statusDescTv.setText(R.string.speed_up_task_bind_go_setting_else);
			} else {
				if  (repository == null) {
					repository = new WifiBindRepository(null);
				}
				// A boundInfo loaded for this same ssid and bssid is reused, and a missing or
				// different one is fetched again.
				if (boundInfo == null || !WifiUtils.isSameValue(bssid, ssid, boundInfo.bssid,
						boundInfo.ssid)) {
					repository.loadBoundInfo(ssid, bssid, new WifiBindRepository.LoadCallback<Wifi
							.BoundInfo>() {
						@Override
						public void onError(ApiError error) {
							ToastUtil.show(error.getMessage(), false);
							dismissDialog();
						}

						@Override
						public void onSuccess(Wifi.BoundInfo data) {
							WifiBindDialogView.this.boundInfo = data;
							refreshStatus(report);
						}
					});
				} else {
					refreshStatus(report);
				}

			}
		}
	}

	/**
	 * Passing no boundInfo always forces a fresh bound-info load in setWifiInfo.
	 */
	public void setWifiInfo(Wifi.MyBound bound, String ssid, String bssid) {
		setWifiInfo(bound, null, ssid, bssid);
	}

}
