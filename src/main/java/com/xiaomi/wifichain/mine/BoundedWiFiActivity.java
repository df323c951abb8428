/*
 * Shows whether the user has a bound Wi-Fi network, and lets them start binding or open a
 * DeviceFragment screen through TerminalActivity. initData registers with EventBus, creates the
 * WifiBindRepository with this activity, which implements WifiBindListener, and requests the
 * user's bound record. onMyBoundLoaded stores that record in myBound and switches between the
 * bound and unbound layouts. bindClick reads myBound and, for the bind action, may fetch boundInfo
 * before choosing between BindWiFiActivity and the bind dialog. A WifiBindSuccessEvent, delivered
 * on the main thread, reloads the record so the layouts refresh after a successful bind.
 */
package com.xiaomi.wifichain.mine;

import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.xiaomi.wifichain.R;
import com.xiaomi.wifichain.base.BaseActivity;
import com.xiaomi.wifichain.block.task.bind.BindWiFiActivity;
import com.xiaomi.wifichain.common.api.ApiCallbacks;
import com.xiaomi.wifichain.common.api.ApiError;
import com.xiaomi.wifichain.common.api.ApiRequests;
import com.xiaomi.wifichain.common.api.model.BaseResponse;
import com.xiaomi.wifichain.common.api.model.Wifi;
import com.xiaomi.wifichain.common.util.ToastUtil;
import com.xiaomi.wifichain.common.util.WifiUtils;
import com.xiaomi.wifichain.common.widget.dialog.CommonDialog;
import com.xiaomi.wifichain.common.widget.titlebar.TitleBar;
import com.xiaomi.wifichain.mine.view.SettingItemLayout;
import com.xiaomi.wifichain.model.Events;
import com.xiaomi.wifichain.module.terminal.TerminalActivity;
import com.xiaomi.wifichain.wifi.DeviceFragment;
import com.xiaomi.wifichain.wifi.WifiBindDialogView;
import com.xiaomi.wifichain.wifi.WifiBindListener;
import com.xiaomi.wifichain.wifi.WifiBindRepository;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BoundedWiFiActivity extends BaseActivity implements WifiBindListener {

  @BindView(R.id.title_bar)
  TitleBar titleBar;
  @BindView(R.id.binded_wifi_layout)
  View bindedLayout;
  @BindView(R.id.no_bind_wifi_layout)
  View noBindLayout;
  @BindView(R.id.bounded_wifi_tv)
  TextView wifiTv;

  @BindView(R.id.my_bind_wifi_first_layout)
  SettingItemLayout mFirstMyBindWifi;

  /**
   * Created in initData; bindClick, onUnbindClick and the event handler all assume it exists.
   */
  private WifiBindRepository wifiPresenter;
  /**
   * Null until the first onMyBoundLoaded call; bindClick and onUnbindClick check for null before
   * reading it.
   */
  private Wifi.MyBound myBound;
  /**
   * Set only by the bound-info request in bindClick, so showBindDialog may pass null when the
   * dialog opens through the else branch before any such request.
   */
  private Wifi.BoundInfo boundInfo;

  @Override
  protected int getLayoutId() {
    return R.layout.activity_bounded_wifi_layout;
  }

  @Override
  protected void onStateChanged(boolean isLoading) {

  }

  @Override
  protected void initTitleBar() {
    titleBar.setTitle(R.string.wifi_bounded_title)
        .build();
  }

  @OnClick({R.id.goto_bind_tv, R.id.my_bind_wifi_first_layout})
  public void bindClick(View view) {
    switch (view.getId()) {
      case R.id.goto_bind_tv:
        int wifiState = WifiUtils.getWifiState(null);
        // The server lookup runs only when Wi-Fi is connected, the user's record is loaded and
        // shows nothing bound, and the radio is not switching on or off. Every other case,
        // including myBound still being null, opens the dialog directly.
        if (WifiUtils.isWifiConnected(context)
            && myBound != null
            && !myBound.hasBound
            && wifiState != WifiManager.WIFI_STATE_DISABLING
            && wifiState != WifiManager.WIFI_STATE_ENABLING) {
          // 已连上，但未绑定
          showLoading();
          wifiPresenter.loadBoundInfo(WifiUtils.getCurrentSsid(context), WifiUtils.getCurrentBssid(context), new WifiBindRepository.LoadCallback<Wifi.BoundInfo>() {
            @Override public void onError(ApiError error) {
              hideLoading();
              ToastUtil.show(error.getMessage());
            }

            @Override public void onSuccess(Wifi.BoundInfo boundInfo) {
              hideLoading();
              BoundedWiFiActivity.this.boundInfo = boundInfo;
              // A current network that is not bound goes straight to the bind screen. One that is
              // already bound opens the dialog, which receives the boundInfo stored just above.
              if (!boundInfo.bound) {
                BindWiFiActivity.start(context, 3);
              } else {
                showBindDialog();
              }
            }
          });
        } else {
          showBindDialog();
        }
        break;

      // 我连接的WiFi
      case R.id.my_bind_wifi_first_layout: {
        Bundle bundle = new Bundle();
        bundle.putBoolean("is_my_bind_wifi", true);
        // The SSID and BSSID are added only when a network is bound; otherwise the device screen
        // gets only the is_my_bind_wifi flag.
        if (myBound != null && myBound.hasBound) {
          bundle.putString("my_bind_wifi_ssid", myBound.ssid);
          bundle.putString("my_bind_wifi_bssid", myBound.bssid);
        }
        TerminalActivity.start(context, bundle, DeviceFragment.class);
      }
      break;
    }
  }

  @Override
  protected void initData() {
    EventBus.getDefault().register(this);
    wifiPresenter = new WifiBindRepository(this);
    wifiPresenter.loadMyBound();
  }

  @Override
  public void onMyBoundLoaded(Wifi.MyBound wifi) {
    myBound = wifi;
    // Exactly one of the two layouts is visible after each load, and the SSID text is updated only
    // in the bound case.
    if (myBound.hasBound) {
      wifiTv.setText(wifi.ssid);
      bindedLayout.setVisibility(View.VISIBLE);
      noBindLayout.setVisibility(View.GONE);
    } else {
      bindedLayout.setVisibility(View.GONE);
      noBindLayout.setVisibility(View.VISIBLE);
    }
  }

  @Override
  public void onBoundInfoLoaded(Wifi.BoundInfo boundInfo) {

  }

  /**
   * Builds a new dialog on every call. The current SSID and BSSID are read when it is shown, while
   * myBound and boundInfo are whatever was last loaded.
   */
  private void showBindDialog() {
    WifiBindDialogView dialogView = (WifiBindDialogView) LayoutInflater.from(context)
        .inflate(R.layout.wifi_bind_dialog_layout, null, false);
    CommonDialog dialog = new CommonDialog.Builder(context)
        .setView(dialogView)
        .create();
    dialogView.setDialog(dialog);
    dialog.show();
    dialog.setCancelable(true);
    dialogView.setFromType(3);
    dialogView.setWifiInfo(myBound, boundInfo, WifiUtils.getCurrentSsid(context),
        WifiUtils.getCurrentBssid(context));
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onBindWifiEvent(Events.WifiBindSuccessEvent event) {
    // The reload goes back through onMyBoundLoaded, which switches the layouts.
    wifiPresenter.loadMyBound();
  }

  /**
   * If no record is loaded yet, this starts a reload and shows a loading message instead of
   * unbinding. After a successful unbind it closes the activity.
   */
  public void onUnbindClick(View view) {
    if (myBound == null) {
      wifiPresenter.loadMyBound();
      ToastUtil.show(R.string.common_load_data);
    } else {
      ApiRequests.unbindWifi(myBound.ssid, myBound.bssid, new ApiCallbacks.Callback<BaseResponse>() {
        @Override public void onError(ApiError error) {
          // The request may finish after the activity is gone, so both callbacks return early
          // rather than show a toast or finish a dead activity.
          if (isFinishedOrDestroyed()) {
            return;
          }
          ToastUtil.show(error.getMessage());
        }

        @Override public void onSuccess(BaseResponse response) {
          if (isFinishedOrDestroyed()) {
            return;
          }
          ToastUtil.show("解绑成功");
          finish();
        }
      });
    }
  }
}
