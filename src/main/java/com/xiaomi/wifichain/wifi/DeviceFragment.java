/*
 * Shows the Wi-Fi the phone is connected to, or the user's own bound Wi-Fi, with its bind status
 * and the devices found on it. A pull refresh starts the work: in own-bound mode it asks
 * WifiBindRepository for the user's bound network; otherwise it starts a DeviceScanner scan and a
 * bound-info request. The callbacks store boundInfo, myBoundWifi and devices and redraw the status
 * through refreshConnectionStatus. A connectivity receiver, registered while active, re-runs the
 * location-permission check, which picks the visible layout and may trigger a refresh.
 */
package com.xiaomi.wifichain.wifi;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.xiaomi.wifichain.R;
import com.xiaomi.wifichain.base.BaseFragment;
import com.xiaomi.wifichain.base.ChainApplication;
import com.xiaomi.wifichain.block.task.bind.BindWiFiActivity;
import com.xiaomi.wifichain.common.api.ApiCallbacks;
import com.xiaomi.wifichain.common.api.ApiError;
import com.xiaomi.wifichain.common.api.ApiRequests;
import com.xiaomi.wifichain.common.api.model.BaseResponse;
import com.xiaomi.wifichain.common.api.model.Wifi;
import com.xiaomi.wifichain.common.feedback.AppLogger;
import com.xiaomi.wifichain.common.stat.StatKey;
import com.xiaomi.wifichain.common.stat.StatReporter;
import com.xiaomi.wifichain.common.util.LocationUtils;
import com.xiaomi.wifichain.common.util.NetworkUtils;
import com.xiaomi.wifichain.common.util.PermissionHelper;
import com.xiaomi.wifichain.common.util.TimeUtils;
import com.xiaomi.wifichain.common.util.ToastUtil;
import com.xiaomi.wifichain.common.util.WifiUtils;
import com.xiaomi.wifichain.common.widget.dialog.CommonDialog;
import com.xiaomi.wifichain.common.widget.pullrefresh.PullRefreshClassicFrameLayout;
import com.xiaomi.wifichain.common.widget.titlebar.TitleBar;
import com.xiaomi.wifichain.model.Events;
import com.xiaomi.wifichain.wifi.device.DeviceListAdapter;
import com.xiaomi.wifichain.wifi.device.DeviceScanner;
import com.xiaomi.wifichain.wifi.device.DeviceView;

import in.srain.cube.views.ptr.PtrFrameLayout;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 连接的WiFi详情页（我绑定的/他人绑定）
 */
public class DeviceFragment extends BaseFragment implements WifiBindListener, DeviceView {
    @BindView(R.id.title_bar)
    TitleBar mTitleBar;
    @BindView(R.id.has_wifi_layout)
    ViewGroup hasWifiLayout;
    @BindView(R.id.no_wifi_layout)
    ViewGroup noWifiLayout;
    @BindView(R.id.no_location_layout)
    ViewGroup noLocationLayout;
    @BindView(R.id.divice_pullrefresh_framelayout)
    PullRefreshClassicFrameLayout pullLayout;
    @BindView(R.id.device_recyclerView)
    RecyclerView mRecyclerView;
    @BindView(R.id.current_connect_tv)
    TextView currConnectTv;
    @BindView(R.id.bind_status_tv)
    TextView bindStatusTv;
    @BindView(R.id.bind_status_my_tv)
    TextView bindStatusMyTv;
    @BindView(R.id.my_bind_wifi_tips_tv)
    TextView myBindWifiTipsTv;
    @BindView(R.id.unbind_wifi_btn)
    TextView mUnbindBtn;
    @BindView(R.id.bind_wifi_btn)
    TextView mBindWiFiBtn;
    @BindView(R.id.find_device_layout)
    ViewGroup findDeviceLayout;
    @BindView(R.id.device_footer_tv)
    TextView deviceFooterTv;
    @BindView(R.id.find_device_count_layout)
    ViewGroup findDeviceCountLayout;
    @BindView(R.id.find_count_tv)
    TextView findCountTv;

    private LinearLayoutManager layoutManager;
    private DeviceListAdapter deviceAdapter;
    private WifiBindRepository presenter;
    private DeviceScanner devicePresenter;
    private PermissionHelper permissionHelper;
    /**
     * The same list instance is handed to DeviceListAdapter in initListeners; onDevicesLoaded
     * refills it in place, so it must not be reassigned.
     */
    private List<Wifi.Device> devices = new ArrayList<>();

    /**
     * isMyBindWifi and the two bound ids come from the fragment arguments in initViews and select
     * own-bound mode.
     */
    private boolean isMyBindWifi;
    private String myBindSsid;
    private String myBindBssid;
    /**
     * boundInfo is the bind state of the current network and myBoundWifi the user's own bound
     * network; both stay null until the repository callbacks deliver them, and
     * refreshConnectionStatus and the bind button treat null as not loaded.
     */
    private Wifi.BoundInfo boundInfo;
    private Wifi.MyBound myBoundWifi;

    /**
     * Re-read at the start of each refreshConnectionStatus and passed to scans and bound-info
     * requests; null until that first call.
     */
    private String currentSsid;
    private String currentBssid;
    private WifiManager wifiManager;
    private ConnectivityReceiver connectivityReceiver;
    /**
     * Pairs onActivate with onDeactivate so the receiver is registered at most once and
     * unregistered only while registered.
     */
    private boolean receiverRegistered;

    @Override
    protected void onActivate() {
        super.onActivate();
        if (!receiverRegistered) {
            IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            connectivityReceiver = new ConnectivityReceiver();
            activity.registerReceiver(connectivityReceiver, intentFilter);
            receiverRegistered = true;
        }
    }

    @Override
    public void onBoundInfoLoaded(Wifi.BoundInfo info) {
        // Callbacks can arrive after the activity has finished; returning early keeps them from
        // touching its views.
        if (activity.isFinishedOrDestroyed()) {
            return;
        }
        // boundInfo is stored before the refresh because refreshConnectionStatus compares it with
        // the current SSID and BSSID; on a match it stops requesting bound info again.
        boundInfo = info;
        refreshConnectionStatus();
    }

    @Override
    public void onMyBoundLoaded(Wifi.MyBound myBound) {
        if (activity.isFinishedOrDestroyed()) {
            return;
        }
        myBoundWifi = myBound;
        // A scan starts only when the user has a bound network and the phone is connected to that
        // exact SSID and BSSID; the third argument is true when boundInfo is not loaded or marks
        // the network as the user's.
        if (myBound != null && myBound.hasBound) {
            if (WifiUtils.isWifiConnected(activity)
                    && WifiUtils.isSameValue(currentSsid, currentBssid, myBoundWifi.ssid, myBoundWifi.bssid)) {
                myBindWifiTipsTv.setText(getText(R.string.wifi_my_bind_has_connected));
                devicePresenter.startScan(currentSsid, currentBssid,
                        boundInfo == null || boundInfo.isMine);
            } else {
                // Off the bound network there is nothing to scan, so the refresh indicator is
                // ended here.
                pullLayout.setPullToRefresh(false);
                pullLayout.refreshComplete();

                // The hint appears only when the last connection was today, so formatTime gives
                // hour and minute, e.g. 14:05.
                if (TimeUtils.isSameDay(myBoundWifi.lastConnectTime, System.currentTimeMillis())) {
                    String des = getResources().getString(R.string.wifi_my_bind_connect_last_time
                            , myBoundWifi.ssid, formatTime(myBoundWifi.lastConnectTime));
                    SpannableString spannableString = new SpannableString(des);
                    // One color span covers the whole text, from index 0 to its length.
                    spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.common_textcolor_2)),
                            0,
                            spannableString.length(),
                            SpannableString.SPAN_INCLUSIVE_EXCLUSIVE);
                    myBindWifiTipsTv.setText(spannableString);
                } else {
                    myBindWifiTipsTv.setVisibility(View.GONE);
                }
            }
        } else {
            // With no bound network only the refresh indicator is ended; the tips text is left
            // unchanged.
            pullLayout.refreshComplete();
        }
    }

    @Override
    public void onRefreshComplete() {
        if (activity.isFinishedOrDestroyed()) {
            return;
        }
        pullLayout.setPullToRefresh(false);
        pullLayout.refreshComplete();
    }

    public void onLoadError() {
    }

    public void onEmptyResult() {

    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_device_layout;
    }

    @Override
    protected void initViews() {
        // Without arguments isMyBindWifi stays false and both bound ids stay null, giving the
        // connected-Wi-Fi mode and its title.
        Bundle bundle = getArguments();
        if (bundle != null) {
            isMyBindWifi = bundle.getBoolean("is_my_bind_wifi", false);
            myBindSsid = bundle.getString("my_bind_wifi_ssid");
            myBindBssid = bundle.getString("my_bind_wifi_bssid");
        }
        String titleName = getString(isMyBindWifi ? R.string.wifi_my_bind : R.string.wifi_connect_value);
        mTitleBar.setTitle(titleName).showBack().setTransparentBg();
        // setHasFixedSize lets the RecyclerView skip re-measuring itself when the adapter's
        // contents change.
        mRecyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(activity);
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
    }

    @Override
    protected void initListeners() {
        // This registration is what lets onBindWifiEvent receive WifiBindSuccessEvent.
        EventBus.getDefault().register(this);
        // Both presenters must exist before setupPullRefresh, because its handler calls them on
        // each refresh.
        devicePresenter = new DeviceScanner(this);
        presenter = new WifiBindRepository(this);
        setupPullRefresh();
        wifiManager = (WifiManager) ChainApplication.appContext.getSystemService(Context.WIFI_SERVICE);
        deviceAdapter = new DeviceListAdapter(activity, devices);
        mRecyclerView.setAdapter(deviceAdapter);
        //move header and footer views into the list
        hasWifiLayout.removeView(findDeviceLayout);
        deviceAdapter.addHeaderView(findDeviceLayout);
        // A view may have only one parent, so each is detached from hasWifiLayout before the
        // adapter takes it as header or footer.
        hasWifiLayout.removeView(deviceFooterTv);
        deviceAdapter.addFooterView(deviceFooterTv);
    }

    @Override
    public void onDevicesLoaded(List<Wifi.Device> list) {
        if (activity.isFinishedOrDestroyed()) {
            return;
        }
        // Refilled in place because the adapter shares this list; on an empty result the count
        // text and visibilities keep their old state, but the status is still redrawn.
        devices.clear();
        devices.addAll(list);
        int size = devices.size();
        if (size > 0) {
            mRecyclerView.setVisibility(View.VISIBLE);
            myBindWifiTipsTv.setVisibility(View.GONE);
            findCountTv.setText(getString(R.string.wifi_find_device_count, size));
        }
        // Every branch of refreshConnectionStatus ends in setDeviceListState, whose
        // notifyDataSetChanged is what makes the refilled list appear.
        refreshConnectionStatus();
    }

    @Override
    public void onDeviceInfosLoaded(Wifi.DeviceInfosResponse deviceInfos) {
        if (activity.isFinishedOrDestroyed()) {
            return;
        }
    }

    /**
     * enabled=false dims the count header to 0.3 alpha and marks the adapter items disabled;
     * growthVisible is passed straight to the adapter; the full notify redraws every row with both
     * flags.
     */
    private void setDeviceListState(boolean enabled, boolean growthVisible) {
        findDeviceCountLayout.setAlpha(enabled ? 1 : 0.3f);
        deviceAdapter.setItemsEnabled(enabled);
        deviceAdapter.setGrowthVisible(growthVisible);
        deviceAdapter.notifyDataSetChanged();
    }

    /**
     * Formats a millisecond timestamp in Locale.CHINA: a time from today becomes hour and minute,
     * e.g. 09:30, any other day a four-digit year, month and day joined with Chinese unit
     * characters.
     */
    private String formatTime(long time) {
        String pattern = "%1$tY年%1$tm月%1$td日";
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);
        if (TimeUtils.isSameDay(time, System.currentTimeMillis())) {
            pattern = "%1$tH:%1$tM";
        }
        return new Formatter(Locale.CHINA).format(pattern, cal).toString();
    }

    private void requestLocationPermission() {
        // The helper is created once and reused on every connectivity change; each call adds the
        // coarse-location permission, sets the callback and requests.
        if (permissionHelper == null) {
            permissionHelper = new PermissionHelper(activity);
        }
        permissionHelper.addPermission(Manifest.permission.ACCESS_COARSE_LOCATION,
                R.string.permission_fine_location, R.string.permission_fine_location)
                .setCallback(new PermissionHelper.PermissionCallback() {
            @Override
            public void onGranted() {
                // On grant, the status is refreshed and the connected layout shown when on Wi-Fi,
                // otherwise the no-Wi-Fi layout replaces it.
                noLocationLayout.setVisibility(View.GONE);
                if (WifiUtils.isWifiConnected(activity)) {
                    refreshConnectionStatus();
                    noWifiLayout.setVisibility(View.GONE);
                    hasWifiLayout.setVisibility(View.VISIBLE);
                    if (!pullLayout.isRefreshing()) {
                        // The refreshing check avoids starting a second refresh over a running
                        // one; posting defers autoRefresh to the layout's message queue.
                        pullLayout.post(this::refreshList);
                    }
                } else {
                    noWifiLayout.setVisibility(View.VISIBLE);
                    hasWifiLayout.setVisibility(View.GONE);
                }

            }

            @Override
            public void onDenied() {
                noLocationLayout.setVisibility(View.VISIBLE);
            }

            // this::refreshList above refers to this callback object's method, which triggers the
            // pull layout's automatic refresh.
            private void refreshList() {
                pullLayout.autoRefresh();
            }
        });
        permissionHelper.request();
    }

    private void refreshConnectionStatus() {
        // Both ids are read again on every call so the comparisons below use the network the phone
        // is on now.
        currentSsid = WifiUtils.getCurrentSsid(activity);
        currentBssid = WifiUtils.getCurrentBssid(activity);
        // In own-bound mode with a known bound SSID the header names that SSID; otherwise it shows
        // the current SSID, or a cannot-read message when that is empty.
        currConnectTv.setText(isMyBindWifi && !TextUtils.isEmpty(myBindSsid) ?
                "已绑定 " + myBindSsid : TextUtils.isEmpty(currentSsid) ? "无法获取当前WiFi信息" :
                String.format("已连接 %s", currentSsid));
        // Both optional views start hidden; only a matching branch below shows one again.
        bindStatusMyTv.setVisibility(View.GONE);
        mBindWiFiBtn.setVisibility(View.GONE);
        // Branches: bound info missing or for another network; network bound or own-bound mode;
        // unbound, split by security type and the server's bindable flag.
        if (boundInfo == null
                || !WifiUtils.isSameValue(currentSsid, currentBssid, boundInfo.ssid, boundInfo.bssid)) {
            //boundInfo 未获取或与当前WiFi不匹配
            bindStatusTv.setText(R.string.wifi_status_getting);
            bindStatusTv.setTextColor(getResources().getColor(R.color.white_50_transparent));
            // The result comes back through onBoundInfoLoaded, which calls this method again; once
            // the loaded info matches the current SSID and BSSID this branch is skipped.
            presenter.loadBoundInfo(currentSsid, currentBssid);
            setDeviceListState(true, true);
        } else if (boundInfo.bound || isMyBindWifi) {
            mBindWiFiBtn.setVisibility(View.GONE);
            // In own-bound mode while an SSID is known, the status text is hidden and the list
            // disabled regardless of owner.
            if (isMyBindWifi && !TextUtils.isEmpty(currentSsid)) {
                bindStatusTv.setVisibility(View.GONE);
                setDeviceListState(false, false);
            } else if (boundInfo.isMine) {
                bindStatusTv.setText(boundInfo.owner);
                bindStatusTv.setTextColor(getResources().getColor(R.color.common_textcolor_5));
                bindStatusMyTv.setVisibility(View.VISIBLE);
                setDeviceListState(true, true);
            } else {
                // Names the owner, e.g. "已被 Alice 绑定"; the list is disabled but growth stays
                // visible.
                bindStatusTv.setText(String.format("已被 %s 绑定", boundInfo.owner));
                bindStatusTv.setTextColor(getResources().getColor(R.color.white_50_transparent));
                setDeviceListState(false, true);
            }
        } else {
            // 0: open network, 2: EAP network
            final int wifiSecurity = WifiUtils.getSecurityType(wifiManager);
            // Security type is tested before boundInfo.bindable, so an open or EAP network shows
            // the local message even when the server would allow binding.
            if (wifiSecurity == 0) {
                bindStatusTv.setText(R.string.wifi_can_not_bind_open);
                bindStatusTv.setTextColor(getResources().getColor(R.color.white_50_transparent));
                setDeviceListState(false, false);
            } else if (wifiSecurity == 2) {
                bindStatusTv.setText(R.string.wifi_can_not_bind_eap);
                bindStatusTv.setTextColor(getResources().getColor(R.color.white_50_transparent));
                setDeviceListState(false, true);
            } else if (!boundInfo.bindable) {
                // The server-supplied reason is shown as the status text.
                bindStatusTv.setText(boundInfo.reason);
                bindStatusTv.setTextColor(getResources().getColor(R.color.white_50_transparent));
                mBindWiFiBtn.setVisibility(View.GONE);
                setDeviceListState(false, true);
            } else {
                bindStatusTv.setText(R.string.wifi_status_no_bind);
                bindStatusTv.setTextColor(getResources().getColor(R.color.white_50_transparent));
                // This is the only branch that shows the bind button and keeps the list fully
                // enabled.
                mBindWiFiBtn.setVisibility(View.VISIBLE);
                setDeviceListState(true, true);
            }
        }
    }

    /**
     * Runs on the main thread; after a bind succeeds it reloads bound info for the current network
     * and rescans with the third argument fixed to true.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBindWifiEvent(Events.WifiBindSuccessEvent event) {
        presenter.loadBoundInfo(currentSsid, currentBssid);
        devicePresenter.startScan(currentSsid, currentBssid, true);
    }

    private void unbindWifi() {
        // Uses myBoundWifi without a null check; onClick opens the confirmation dialog only when
        // it is loaded. On success the hosting activity is finished.
        ApiRequests.unbindWifi(myBoundWifi.ssid, myBoundWifi.bssid, new ApiCallbacks.Callback<BaseResponse>() {
            @Override
            public void onError(ApiError error) {
                if (activity.isFinishedOrDestroyed()) {
                    return;
                }
                ToastUtil.show(error.getMessage());
            }

            @Override
            public void onSuccess(BaseResponse response) {
                if (activity.isFinishedOrDestroyed()) {
                    return;
                }
                ToastUtil.show("解绑成功");
                getActivity().finish();
            }
        });
    }

    @OnClick({R.id.unbind_wifi_btn, R.id.bind_wifi_btn, R.id.no_location_open_tv})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.unbind_wifi_btn:
                // Without loaded own-bound info the unbind button does nothing.
                if (myBoundWifi != null) {
                    new CommonDialog.Builder(activity)
                            .setTitle(R.string.unbind)
                            .setMessage(R.string.unbind_confirm)
                            .setMessageGravity(Gravity.CENTER)
                            .setPositiveButton(R.string.common_ok_button,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            unbindWifi();
                                        }
                                    }
                            )
                            .setNegativeButton(R.string.common_cancel, null)
                            .create()
                            .show();
                }
                break;
            case R.id.bind_wifi_btn:
                StatReporter.report(StatKey.wifi_chain_bind_wifi);
                int wifiSecurity = WifiUtils.getSecurityType(wifiManager);
                // The bind activity opens only when on Wi-Fi, both infos are loaded, neither
                // network is bound and the security type is neither 0 nor 2; in every other case
                // the dialog below is shown instead, e.g. when Wi-Fi is off.
                if (!WifiUtils.isWifiConnected(activity)
                        || boundInfo == null
                        || myBoundWifi == null
                        || boundInfo.bound
                        || myBoundWifi.hasBound
                        || wifiSecurity == 0
                        || wifiSecurity == 2) {
                    WifiBindDialogView dialogView = (WifiBindDialogView)
                            LayoutInflater.from(activity).inflate(R.layout.wifi_bind_dialog_layout, null, false);
                    CommonDialog dialog = new CommonDialog.Builder(activity)
                            .setView(dialogView).create();
                    dialogView.setDialog(dialog);
                    dialog.show();
                    dialog.setCancelable(true);
                    dialogView.setFromType(1);
                    // This branch is also reached when either info is null, so setWifiInfo can
                    // receive null for them.
                    dialogView.setWifiInfo(myBoundWifi, boundInfo, currentSsid, currentBssid);
                } else {
                    BindWiFiActivity.start(activity, 1);
                }
                break;
            case R.id.no_location_open_tv:
                LocationUtils.openLocationSettings(activity);
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onDeactivate() {
        super.onDeactivate();
        // Unregisters only what onActivate registered, and resets the flag so the next activation
        // registers again.
        if (connectivityReceiver != null && receiverRegistered) {
            activity.unregisterReceiver(connectivityReceiver);
            receiverRegistered = false;
        }
    }

    private class ConnectivityReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every connectivity change re-runs the permission request, whose callback chooses the
            // visible layout and may start a refresh.
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                AppLogger.debug("DeviceFragment CONNECTIVITY_CHANGE onReceive");
                requestLocationPermission();
                // When the stored phone MAC equals this fixed value, it is read again through
                // NetworkUtils and stored.
                if (ChainApplication.getPhoneMac().equals("02:00:00:00:00:00")) {
                    ChainApplication.setPhoneMac(NetworkUtils.getMacAddress(activity));
                }
            }
        }
    }

    protected void setupPullRefresh() {
        // The handler decides what each refresh, pulled or automatic, loads.
        pullLayout.setPtrHandler(new in.srain.cube.views.ptr.PtrDefaultHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                AppLogger.debug("*** onRefreshBegin ***");
                // Own-bound mode shows the unbind button and loads the user's bound network;
                // onMyBoundLoaded then scans only if the phone is on it. Otherwise the scan and
                // the bound-info request start together with the last read SSID and BSSID.
                if (isMyBindWifi) {
                    mUnbindBtn.setVisibility(View.VISIBLE);
                    presenter.loadMyBound(true);
                } else {
                    mUnbindBtn.setVisibility(View.GONE);
                    devicePresenter.startScan(currentSsid, currentBssid,
                            boundInfo == null || boundInfo.isMine);
                    presenter.loadBoundInfo(currentSsid, currentBssid);
                }
            }
        });
    }
}
