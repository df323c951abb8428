/*
 * Shows the state of the currently connected Wi-Fi network: location-permission and connection
 * prompts, who has bound the network, and a pull-to-refresh list of devices found on it.
 * onActivate registers a connectivity receiver and, once the main queue is idle, runs the
 * location-permission flow. When permission is granted and Wi-Fi is connected, that flow calls
 * refreshWifiState and starts the pull refresh, whose onRefreshBegin asks devicePresenter to scan
 * and wifiPresenter to load bound info. The interface callbacks onBoundInfoLoaded and
 * onDevicesLoaded store results in shared fields and run refreshWifiState again. That method
 * derives the bind-status text and the enabled state of the device area from wifiName, wifiBssid
 * and boundInfo.
 */
package com.xiaomi.wifichain.wifi;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.xiaomi.wifichain.R;
import com.xiaomi.wifichain.base.BaseFragment;
import com.xiaomi.wifichain.base.ChainApplication;
import com.xiaomi.wifichain.block.task.bind.BindWiFiActivity;
import com.xiaomi.wifichain.common.api.ApiError;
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
import com.xiaomi.wifichain.model.Events;
import com.xiaomi.wifichain.wifi.device.DeviceListAdapter;
import com.xiaomi.wifichain.wifi.device.DeviceScanner;
import com.xiaomi.wifichain.wifi.device.DeviceView;

import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class WiFiFragment extends BaseFragment implements DeviceView, WifiBindListener {
    /**
     * The adapter is built with this same list instance, so onDevicesLoaded refills it in place
     * and then calls notifyDataSetChanged instead of assigning a new list.
     */
    private List<Wifi.Device> deviceList = new ArrayList<>();
    private DeviceListAdapter deviceAdapter;
    private WifiManager wifiManager;
    /**
     * Written only by refreshWifiState. Until it first runs, this and wifiBssid are null and are
     * passed as null to startScan and loadBoundInfo.
     */
    private String wifiName;
    private String wifiBssid;
    /**
     * Latest result from onBoundInfoLoaded, null until the first load. refreshWifiState uses it
     * only when its ssid and bssid match the current network; otherwise it requests a new load.
     */
    private Wifi.BoundInfo boundInfo;
    /**
     * Set by onMyBoundLoaded and by the my-Wi-Fi dialog callback. onBindClick falls back to the
     * bind dialog while this is still null.
     */
    private Wifi.MyBound myBound;
    private LinearLayoutManager layoutManager;
    private PermissionHelper permissionHelper;
    /**
     * Guards the receiver so onActivate never registers it twice and onDeactivate never
     * unregisters it when it is not registered.
     */
    private boolean receiverRegistered;
    private ConnectivityReceiver connectivityReceiver;
    private DeviceScanner devicePresenter;
    private WifiBindRepository wifiPresenter;

    @BindView(R.id.my_wifi_tv)
    TextView myWifiTv;
    @BindView(R.id.find_count_tv)
    TextView findCountTv;
    @BindView(R.id.no_wifi_layout)
    ViewGroup noWifiLayout;
    @BindView(R.id.has_wifi_layout)
    ViewGroup hasWifiLayout;
    @BindView(R.id.wifi_empty_tv)
    View mEmptyLayout;
    @BindView(R.id.pull_layout)
    PullRefreshClassicFrameLayout pullLayout;
    @BindView(R.id.list)
    RecyclerView mRecyclerView;
    @BindView(R.id.find_device_count_layout)
    ViewGroup findDeviceCountLayout;
    @BindView(R.id.find_growth_plus_iv)
    ImageView findGrowthPlusIv;
    @BindView(R.id.find_growth_plus_tv)
    TextView findGrowthPlusTv;
    @BindView(R.id.find_growth_count_tv)
    TextView findGrowthCountTv;
    @BindView(R.id.find_growth_factor_tv)
    ImageView findGrowthFactorTv;
    @BindView(R.id.curr_connect_tv)
    TextView currConnectTv;
    @BindView(R.id.find_device_growth_layout)
    ViewGroup findDeviceGrowthLayout;
    @BindView(R.id.bind_status_tv)
    TextView bindStatusTv;
    @BindView(R.id.bind_status_my_tv)
    TextView bindStatusMyTv;
    @BindView(R.id.bind_layout)
    ViewGroup bindLayout;
    @BindView(R.id.bind_tv)
    TextView bindTv;
    @BindView(R.id.find_device_layout)
    ViewGroup findDeviceLayout;
    @BindView(R.id.device_footer_tv)
    TextView deviceFooterTv;
    @BindView(R.id.find_desc_tv)
    TextView findDescTv;
    @BindView(R.id.no_location_layout)
    ViewGroup noLocationLayout;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_tab_wifi_layout;
    }

    @Override
    protected void initViews() {
        mRecyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(activity);
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
    }

    @Override
    protected void initListeners() {
        // Registration lets onBindWifiEvent receive WifiBindSuccessEvent on the main thread.
        EventBus.getDefault().register(this);

        devicePresenter = new DeviceScanner(this);
        wifiPresenter = new WifiBindRepository(this);

        initPullRefresh();

        // Taken from the application context, so the manager is not tied to the hosting activity.
        wifiManager = (WifiManager) ChainApplication.appContext.getSystemService(Context.WIFI_SERVICE);

        deviceAdapter = new DeviceListAdapter(activity, deviceList);
        mRecyclerView.setAdapter(deviceAdapter);

        // A view can have only one parent, so findDeviceLayout is detached from hasWifiLayout
        // before the adapter takes it as the list header, which then scrolls with the items. The
        // footer below is handled the same way.
        hasWifiLayout.removeView(findDeviceLayout);
        deviceAdapter.addHeaderView(findDeviceLayout);

        hasWifiLayout.removeView(deviceFooterTv);
        deviceAdapter.addFooterView(deviceFooterTv);
    }

    protected void initPullRefresh() {
        pullLayout.setPtrHandler(new PtrDefaultHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                AppLogger.info("*** onRefreshBegin ***");
                // The third argument is true when bound info is still unknown or the network is
                // the user's own. For example, boundInfo == null gives true, and a network bound
                // by someone else (isMine false) gives false.
                devicePresenter.startScan(wifiName, wifiBssid,
                        boundInfo == null || boundInfo.isMine);
                // The bound info is reloaded on each refresh, so the status in the header follows
                // the server.
                wifiPresenter.loadBoundInfo(wifiName, wifiBssid);
            }
        });
    }

    @Override
    public void onRefreshComplete() {
        // The callback can arrive after the fragment has been detached, when the pull layout must
        // no longer be touched.
        if (!isAdded()) {
            return;
        }

        pullLayout.setPullToRefresh(false);
        pullLayout.refreshComplete();
    }

    @Override
    protected void onActivate() {
        super.onActivate();

        // onActivate can run repeatedly, and registering the same receiver again would leave a
        // second registration that onDeactivate never removes.
        if (!receiverRegistered) {
            IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            connectivityReceiver = new ConnectivityReceiver();
            activity.registerReceiver(connectivityReceiver, filter);
            receiverRegistered = true;
        }

        // Returning false removes the idle handler after one call, so the permission request runs
        // once per activation, after the main queue has finished its pending work.
        Looper.myQueue().addIdleHandler(() -> {
            requestLocationPermission();
            return false;
        });
    }

    @Override
    protected void onDeactivate() {
        super.onDeactivate();

        if (connectivityReceiver != null && receiverRegistered) {
            activity.unregisterReceiver(connectivityReceiver);
            receiverRegistered = false;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Each connectivity broadcast re-runs the permission flow, and through onGranted it
     * re-evaluates whether Wi-Fi is connected and swaps the layouts to match.
     */
    private class ConnectivityReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                AppLogger.info("net changed");
                requestLocationPermission();

                // retry reading the MAC address while only the placeholder one is known
                String mac = ChainApplication.getPhoneMac();
                // getPhoneMac must not return null here, or equals throws a NullPointerException.
                if (mac.equals("02:00:00:00:00:00")) {
                    mac = NetworkUtils.getMacAddress(activity);
                    ChainApplication.setPhoneMac(mac);
                }

            }
        }
    }

    /**
     * The helper is created once and then reused. Each call attaches a new callback and requests
     * ACCESS_FINE_LOCATION again, so the connect, retry and activate paths all end in the same
     * onGranted logic.
     */
    private void requestLocationPermission() {
        if (permissionHelper == null) {
            permissionHelper = new PermissionHelper(activity);
        }

        permissionHelper.addPermission(Manifest.permission.ACCESS_FINE_LOCATION,
                R.string.permission_fine_location, R.string.permission_fine_location)
                .setCallback(new PermissionHelper.PermissionCallback() {
                    @Override
                    public void onGranted() {
                        noLocationLayout.setVisibility(View.GONE);
                        // The connected branch reads the current SSID and BSSID and shows the
                        // network layout. The other branch shows the no-Wi-Fi layout and enables
                        // myWifiTv only when LocationUtils reports location as available.
                        if (WifiUtils.isWifiConnected(activity)) {
                            refreshWifiState();
                            myWifiTv.setEnabled(true);

                            noWifiLayout.setVisibility(View.GONE);
                            hasWifiLayout.setVisibility(View.VISIBLE);

                            // autoRefresh starts the pull refresh, which ends in onRefreshBegin.
                            // Skipping it while a refresh is running avoids overlapping scans when
                            // several broadcasts arrive close together.
                            if (!pullLayout.isRefreshing()) {
                                pullLayout.autoRefresh();
                            }
                        } else {
                            if (LocationUtils.isAvailable(activity)) {
                                myWifiTv.setEnabled(true);
                            } else {
                                myWifiTv.setEnabled(false);
                            }

                            noWifiLayout.setVisibility(View.VISIBLE);
                            hasWifiLayout.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onDenied(String permission) {
                        // Only the location prompt is shown. The two Wi-Fi layouts keep whatever
                        // visibility they had before.
                        noLocationLayout.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onPermanentlyDenied() {
                        PermissionHelper.openSettings(activity);
                    }
                });
        permissionHelper.request();
    }

    /**
     * Outcomes when boundInfo matches the current network: if it is unbound, securityType 0 or 2
     * shows a cannot-bind message with the device area disabled, and growth stays hidden only for
     * 0. An unbindable network shows the server's reason, and a bindable one shows the bind button
     * with everything enabled. If it is bound, your own network shows the owner and the "my" tag,
     * enabled, while another owner gives "已被 X 绑定" and a disabled area. A missing or stale
     * boundInfo triggers a reload and stays enabled for now.
     */
    private void refreshWifiState() {
        wifiName = WifiUtils.getCurrentSsid(activity);
        wifiBssid = WifiUtils.getCurrentBssid(activity);

        currConnectTv.setText(TextUtils.isEmpty(wifiName) ? "无法获取当前WiFi信息" :
                String.format("已连接 %s", wifiName));

        // Both views are reset first, and only the bindable-unbound branch and the own-network
        // branch show one of them again.
        bindStatusMyTv.setVisibility(View.GONE);
        bindLayout.setVisibility(View.GONE);

        if (boundInfo != null && WifiUtils.isSameValue(wifiName, wifiBssid, boundInfo.ssid, boundInfo.bssid)) {
            if (!boundInfo.bound) {
                // 尝试从系统中获取wifi加密模式
                int securityType = WifiUtils.getSecurityType(wifiManager);
                if (securityType == 0) {
                    bindStatusTv.setText(R.string.wifi_can_not_bind_open);
                    bindStatusTv.setTextColor(getResources().getColor(R.color.white_50_transparent));

                    setFindDeviceState(false, false);
                } else if (securityType == 2) {
                    bindStatusTv.setText(R.string.wifi_can_not_bind_eap);
                    bindStatusTv.setTextColor(getResources().getColor(R.color.white_50_transparent));

                    setFindDeviceState(false, true);
                } else {
                    if (!boundInfo.bindable) {
                        bindStatusTv.setText(boundInfo.reason);
                        bindStatusTv.setTextColor(getResources().getColor(R.color.white_50_transparent));
                        bindLayout.setVisibility(View.GONE);

                        setFindDeviceState(false, true);
                    } else {
                        bindStatusTv.setText(R.string.wifi_status_no_bind);
                        bindStatusTv.setTextColor(getResources().getColor(R.color.white_50_transparent));
                        bindLayout.setVisibility(View.VISIBLE);

                        setFindDeviceState(true, true);
                    }
                }
            } else {
                bindLayout.setVisibility(View.GONE);

                if (boundInfo.isMine) {
                    bindStatusTv.setText(boundInfo.owner);
                    bindStatusTv.setTextColor(getResources().getColor(R.color.common_textcolor_5));
                    bindStatusMyTv.setVisibility(View.VISIBLE);

                    setFindDeviceState(true, true);
                } else {
                    bindStatusTv.setText(String.format("已被 %s 绑定", boundInfo.owner));
                    bindStatusTv.setTextColor(getResources().getColor(R.color.white_50_transparent));

                    setFindDeviceState(false, true);
                }
            }
        } else {
            bindStatusTv.setText(R.string.wifi_status_getting);
            bindStatusTv.setTextColor(getResources().getColor(R.color.white_50_transparent));

            // Setting "getting" and enabling the area is provisional. onBoundInfoLoaded calls this
            // method again once the matching info arrives.
            wifiPresenter.loadBoundInfo(wifiName, wifiBssid);

            setFindDeviceState(true, true);
        }
    }

    /**
     * enabled dims the count header to 30% alpha and disables the list items. When growthVisible
     * is false the growth row is hidden and its children keep their old enabled state. For
     * example, (false, true) shows the growth row with every child disabled.
     */
    private void setFindDeviceState(boolean enabled, boolean growthVisible) {
        if (!growthVisible) {
            findDeviceGrowthLayout.setVisibility(View.GONE);
        } else {
            findDeviceGrowthLayout.setVisibility(View.VISIBLE);
            findGrowthPlusIv.setEnabled(enabled);
            findGrowthPlusTv.setEnabled(enabled);
            findGrowthCountTv.setEnabled(enabled);
            findGrowthFactorTv.setEnabled(enabled);
        }

        findDeviceCountLayout.setAlpha(enabled ? 1 : 0.3f);
        deviceAdapter.setItemsEnabled(enabled);
        deviceAdapter.setGrowthVisible(growthVisible);
    }

    @Override
    public void onBoundInfoLoaded(Wifi.BoundInfo info) {
        // Stored even when isAdded() is false, so the next refreshWifiState uses it.
        boundInfo = info;

        if (isAdded()) {
            refreshWifiState();
        }
    }

    @Override
    public void onDeviceInfosLoaded(Wifi.DeviceInfosResponse response) {
        // String.valueOf is needed because setText with an int would be treated as a string
        // resource id.
        findGrowthCountTv.setText(String.valueOf(response.growthFactorTotal));
        findDescTv.setText(response.topText);
        deviceFooterTv.setText(response.bottomText);
    }

    @Override
    public void onDevicesLoaded(List<Wifi.Device> devices) {
        // The list is refilled and shown before the isAdded check, so the data stays current even
        // when the views are not updated. devices must be non-null, or addAll throws.
        deviceList.clear();
        mRecyclerView.setVisibility(View.VISIBLE);
        deviceList.addAll(devices);
        if (!isAdded()) {
            return;
        }

        findCountTv.setText(getString(R.string.wifi_find_device_count, deviceList.size()));
        deviceAdapter.notifyDataSetChanged();

        // The bind status is recomputed after each scan, so it uses whatever boundInfo has arrived
        // in the meantime.
        refreshWifiState();
    }

    @Override
    public void onMyBoundLoaded(Wifi.MyBound mine) {
        // Only stores the value. The dialog and onBindClick read it later.
        myBound = mine;

        if (!isAdded()) {
            return;
        }
    }

    @OnClick({R.id.no_location_open_tv, R.id.no_location_refresh_tv})
    public void onClick(View v) {
        // The first button opens system settings, and the second re-runs the permission flow.
        switch (v.getId()) {
            case R.id.no_location_open_tv:
                PermissionHelper.openSettings(activity);
                break;
            case R.id.no_location_refresh_tv:
                requestLocationPermission();
                break;
        }
    }

    @OnClick(R.id.my_wifi_tv)
    public void onMyWifiClick() {
        StatReporter.report(StatKey.wifi_chain_my_wifi);

        // The dialog is shown at once with its loading indicator, and loadMyBound fills it in when
        // the result arrives.
        View dialogView = LayoutInflater.from(activity).inflate(
                R.layout.wifi_my_dialog_layout, null, false);
        CommonDialog dialog = new CommonDialog.Builder(activity)
                .setView(dialogView).create();
        dialog.show();
        dialog.setCancelable(true);

        dialogView.findViewById(R.id.close_iv).
                setOnClickListener(v -> dialog.dismiss());

        wifiPresenter.loadMyBound(true, new WifiBindRepository.LoadCallback<Wifi.MyBound>() {
            @Override
            public void onSuccess(Wifi.MyBound target) {
                // A result that comes after the dialog has closed or the fragment is hidden is
                // dropped, and in that case myBound is not updated either.
                if (!dialog.isShowing() || !isVisibleToUser()) {
                    return;
                }

                myBound = target;
                bindMyWifiViews();
            }

            // Three displays: not bound shows the no-bind layout. Bound and currently connected to
            // that network shows the bound text with no time. Bound but elsewhere or disconnected
            // shows the last-connect time, in light colors if that time was today and dimmed
            // colors otherwise.
            private void bindMyWifiViews() {
                dialogView.findViewById(R.id.my_wifi_loading_pb).setVisibility(View.GONE);

                if (myBound.hasBound) {
                    dialogView.findViewById(R.id.my_wifi_connect_layout).setVisibility(View.VISIBLE);
                    dialogView.findViewById(R.id.my_wifi_no_bind_layout).setVisibility(View.GONE);

                    TextView ssidTv = (TextView) dialogView.findViewById(R.id.my_wifi_ssid_tv);
                    TextView descTv = (TextView) dialogView.findViewById(R.id.my_wifi_desc_tv);
                    TextView timeTv = (TextView) dialogView.findViewById(R.id.my_wifi_time_tv);
                    TextView deviceNameTv = (TextView) dialogView.findViewById(R.id.my_wifi_device_name_tv);
                    TextView deviceCountTv = (TextView) dialogView.findViewById(R.id.my_wifi_device_count_tv);
                    ImageView deviceIv = (ImageView) dialogView.findViewById(R.id.my_wifi_device_iv);
                    TextView growthNameTv = (TextView) dialogView.findViewById(R.id.my_wifi_growth_name_tv);
                    TextView growthCountTv = (TextView) dialogView.findViewById(R.id.my_wifi_growth_count_tv);
                    ImageView growthIv = (ImageView) dialogView.findViewById(R.id.my_wifi_growth_iv);

                    ssidTv.setText(myBound.ssid);
                    deviceCountTv.setText(String.valueOf(myBound.deviceCount));
                    growthCountTv.setText(String.valueOf(myBound.growthFactor));

                    // The match uses the SSID and BSSID read by the last refreshWifiState, not a
                    // fresh read, so it can lag behind a network change that has not been
                    // processed yet.
                    if (!WifiUtils.isWifiConnected(activity) || !WifiUtils.isSameValue(wifiName, wifiBssid, myBound.ssid, myBound.bssid)) {
                        ssidTv.setTextColor(getResources().getColor(R.color.common_textcolor_1));
                        descTv.setTextColor(getResources().getColor(R.color.common_textcolor_1));
                        timeTv.setVisibility(View.VISIBLE);
                        timeTv.setText(getResources().getString(R.string.wifi_my_time, formatTime(myBound.lastConnectTime)));

                        // Light icons and the refresh-now text appear when the last connection was
                        // today. Any earlier day switches to the dimmed icons and the 24-hour
                        // text.
                        if (TimeUtils.isSameDay(myBound.lastConnectTime, System.currentTimeMillis())) {
                            descTv.setText(getString(R.string.wifi_my_dialog_connect_refresh_now));
                            descTv.setTextColor(getResources().getColor(R.color.common_textcolor_1));
                            deviceCountTv.setTextColor(getResources().getColor(R.color.common_textcolor_4));
                            growthCountTv.setTextColor(getResources().getColor(R.color.common_textcolor_4));
                            deviceNameTv.setTextColor(getResources().getColor(R.color.common_textcolor_1));
                            growthNameTv.setTextColor(getResources().getColor(R.color.common_textcolor_1));
                            deviceIv.setImageResource(R.drawable.wifichain_icon_device_light);
                            growthIv.setImageResource(R.drawable.wifichain_icon_growth_light);
                        } else {
                            descTv.setText(getString(R.string.wifi_my_dialog_connect_refresh_24));
                            descTv.setTextColor(getResources().getColor(R.color.common_textcolor_7));
                            deviceCountTv.setTextColor(getResources().getColor(R.color.common_textcolor_3));
                            growthCountTv.setTextColor(getResources().getColor(R.color.common_textcolor_3));
                            deviceNameTv.setTextColor(getResources().getColor(R.color.common_textcolor_2));
                            growthNameTv.setTextColor(getResources().getColor(R.color.common_textcolor_2));
                            deviceIv.setImageResource(R.drawable.wifichain_icon_device_last);
                            growthIv.setImageResource(R.drawable.wifichain_icon_growth_last);
                        }
                    } else {
                        ssidTv.setTextColor(getResources().getColor(R.color.common_textcolor_4));
                        descTv.setText(getString(R.string.wifi_my_dialog_connect_binded));
                        descTv.setTextColor(getResources().getColor(R.color.common_textcolor_2));
                        timeTv.setVisibility(View.GONE);
                        deviceIv.setImageResource(R.drawable.wifichain_icon_device_light);
                        growthIv.setImageResource(R.drawable.wifichain_icon_growth_light);
                    }
                } else {
                    dialogView.findViewById(R.id.my_wifi_connect_layout).setVisibility(View.GONE);
                    dialogView.findViewById(R.id.my_wifi_no_bind_layout).setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onError(ApiError error) {
                if (!dialog.isShowing() || !isVisibleToUser()) {
                    return;
                }

                // On a failure the dialog closes and the API message appears as a toast, so no
                // loading indicator is left spinning.
                dialog.dismiss();
                ToastUtil.show(error.getMessage());
            }
        });
    }

    /**
     * formatTime(timestamp) returns a zero-padded 24-hour time such as "09:05" when the timestamp
     * falls on today. Otherwise it returns a four-digit year and two-digit month and day, each
     * followed by its Chinese unit, formatted with Locale.CHINA.
     */
    private String formatTime(long timestamp) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timestamp);
        // 今天
        String format = TimeUtils.isSameDay(timestamp, System.currentTimeMillis()) ? "%1$tH:%1$tM" : "%1$tY年%1$tm月%1$td日";
        return new Formatter(Locale.CHINA).format(format, calendar).toString();
    }

    @OnClick(R.id.bind_tv)
    public void onBindClick() {
        StatReporter.report(StatKey.wifi_chain_bind_wifi);

        // 尝试从系统中获取wifi加密模式
        int securityType = WifiUtils.getSecurityType(wifiManager);
        if (!WifiUtils.isWifiConnected(activity) || boundInfo == null || myBound == null
                || boundInfo.bound || myBound.hasBound
                || securityType == 0
                || securityType == 2) {
            WifiBindDialogView dialogView = (WifiBindDialogView) LayoutInflater.from(activity).
                    inflate(R.layout.wifi_bind_dialog_layout, null, false);
            CommonDialog dialog = new CommonDialog.Builder(activity)
                    .setView(dialogView).create();
            // The dialog is handed to the view before show(), so the view holds the dialog it is
            // displayed in.
            dialogView.setDialog(dialog);
            dialog.show();
            dialog.setCancelable(true);

            dialogView.setFromType(1);
            // boundInfo or myBound can be null at this point, because a null value is one of the
            // reasons for taking this branch.
            dialogView.setWifiInfo(myBound, boundInfo, wifiName, wifiBssid);
        } else {
            BindWiFiActivity.start(activity, 1);
        }
    }

    /**
     * After a successful bind this reloads the bound info and rescans, passing true
     * unconditionally, unlike onRefreshBegin, which derives that flag from boundInfo. No
     * pull-refresh indicator is shown.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBindWifiEvent(Events.WifiBindSuccessEvent event) {
        wifiPresenter.loadBoundInfo(wifiName, wifiBssid);
        devicePresenter.startScan(wifiName, wifiBssid, true);
    }
}
