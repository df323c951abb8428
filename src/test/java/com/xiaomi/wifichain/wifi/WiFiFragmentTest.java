/*
 * Tests the WiFi tab inside TerminalActivity, which open() launches the way the app does. The
 * tests cover a denied location permission, no WiFi, the status line for open, enterprise,
 * unbound, own and foreign networks, the device list after a refresh, the my-WiFi dialog and the
 * bind button. Every test sets the shadowed WiFi and permission state before it opens the tab, so
 * the tab reads that state when it is set up. Where a later state is needed, a new tab is opened.
 * The static helpers here are reused by UnbindAndBoundedWiFiTest.
 */
package com.xiaomi.wifichain.wifi;

import static com.xiaomi.wifichain.wifi.device.WifiTestSupport.awaitScans;
import static com.xiaomi.wifichain.wifi.device.WifiTestSupport.click;
import static com.xiaomi.wifichain.wifi.device.WifiTestSupport.connect;
import static com.xiaomi.wifichain.wifi.device.WifiTestSupport.grantLocation;
import static com.xiaomi.wifichain.wifi.device.WifiTestSupport.setActiveWifi;
import static com.xiaomi.wifichain.wifi.device.WifiTestSupport.signIn;
import static com.xiaomi.wifichain.wifi.device.WifiTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.WifiConfiguration.KeyMgmt;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.xiaomi.wifichain.R;
import com.xiaomi.wifichain.block.task.bind.BindWiFiActivity;
import com.xiaomi.wifichain.common.api.ApiRequests;
import com.xiaomi.wifichain.common.api.model.BaseResponse;
import com.xiaomi.wifichain.common.widget.pullrefresh.PullRefreshClassicFrameLayout;
import com.xiaomi.wifichain.module.terminal.TerminalActivity;
import com.xiaomi.wifichain.wifi.device.WifiTestSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.UUID;

/**
 * The WiFi tab (WiFiFragment), hosted the way the app hosts a single fragment: TerminalActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class WiFiFragmentTest {

    @After
    public void tearDown() throws Exception {
        awaitScans();
    }

    /**
     * Builds a random BSSID from the first ten hex digits of a UUID, e.g. hex 3fa1b2c4d5… gives
     * 02:3f:a1:b2:c4:d5, so each call yields a network that no earlier bind owns.
     */
    static String newBssid() {
        String hex = UUID.randomUUID().toString().replace("-", "");
        return "02:" + hex.substring(0, 2) + ":" + hex.substring(2, 4) + ":" + hex.substring(4, 6) + ":" + hex.substring(6, 8) + ":" + hex.substring(8, 10);
    }

    /**
     * Binds through the app's real ApiRequests.bindWifi with a fixed form; await throws the
     * ApiError if the backend refuses, for instance when another user owns the BSSID.
     */
    static void bind(String ssid, String bssid) throws Exception {
        WifiTestSupport.<BaseResponse>await(cb -> ApiRequests.bindWifi(true, ssid, bssid, "password1", "2.4G", "WPA/WPA2", "127.0.0.1", "255.255.255.248", cb));
    }

    /**
     * TerminalActivity.start only records an intent on the launcher's shadow; the tab is built
     * from that intent and returned as a controller, and callers take the activity with get().
     */
    static ActivityController<TerminalActivity> open(Class<?> fragmentClass) {
        Activity launcher = Robolectric.buildActivity(Activity.class).setup().get();
        TerminalActivity.start(launcher, fragmentClass);
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        return Robolectric.buildActivity(TerminalActivity.class, intent).setup();
    }

    /**
     * Throws ClassCastException if the id does not belong to a TextView.
     */
    static TextView text(Activity activity, int id) {
        return (TextView) activity.findViewById(id);
    }

    /**
     * Waits until the status has text and no longer shows the wifi_status_getting placeholder, so
     * the returned text is the final status.
     */
    private String statusOf(Activity tab) throws Exception {
        TextView status = text(tab, R.id.bind_status_tv);
        waitFor(() -> status.getText().length() > 0 && !status.getText().toString().equals(tab.getString(R.string.wifi_status_getting)));
        return status.getText().toString();
    }

    /**
     * Location is not granted, so the tab asks for it; the test answers with a single denial, as
     * the system would.
     */
    @Test
    public void withoutLocationPermissionTheNoLocationLayoutShows() throws Exception {
        signIn();
        Activity tab = open(WiFiFragment.class).get();
        waitFor(() -> shadowOf(tab).getLastRequestedPermission() != null);
        ShadowActivity.PermissionsRequest request = shadowOf(tab).getLastRequestedPermission();
        tab.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        waitFor(() -> tab.findViewById(R.id.no_location_layout).getVisibility() == View.VISIBLE);
    }

    /**
     * setActiveWifi(false) leaves no active network at all, which is what switches the tab to its
     * no-WiFi layout.
     */
    @Test
    public void withoutWifiTheNoWifiLayoutShows() throws Exception {
        signIn();
        grantLocation();
        setActiveWifi(false);
        Activity tab = open(WiFiFragment.class).get();
        waitFor(() -> tab.findViewById(R.id.no_wifi_layout).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, tab.findViewById(R.id.has_wifi_layout).getVisibility());
    }

    /**
     * connect replaces the shadowed network each time, and a tab is opened afresh after each
     * change because a tab already shown keeps its first status.
     */
    @Test
    public void connectedTheTabShowsTheNetworkAndItsBindStatus() throws Exception {
        String me = signIn();
        grantLocation();
        connect("Cafe", newBssid(), KeyMgmt.NONE);
        assertEquals("没有密码的WiFi不能绑定", statusOf(open(WiFiFragment.class).get()));
        connect("Corp", newBssid(), KeyMgmt.WPA_EAP);
        assertEquals("企业WiFi不能绑定", statusOf(open(WiFiFragment.class).get()));

        String home = newBssid();
        connect("Home", home, KeyMgmt.WPA_PSK);
        Activity tab = open(WiFiFragment.class).get();
        assertEquals("未绑定", statusOf(tab));
        assertEquals("已连接 Home", text(tab, R.id.curr_connect_tv).getText().toString());
        assertEquals(View.VISIBLE, tab.findViewById(R.id.bind_layout).getVisibility());

        bind("Home", home);
        tab = open(WiFiFragment.class).get();
        // Matches ApiBackend.username for a user with no nickname card or phone, which is 用户 plus
        // the id's last four characters: user 60003 reads 用户0003.
        assertEquals("用户" + me.substring(me.length() - 4), statusOf(tab));
        assertEquals(View.VISIBLE, tab.findViewById(R.id.bind_status_my_tv).getVisibility());

        connect("Other", newBssid(), KeyMgmt.WPA_PSK);
        // The same text ApiBackend.boundInfo gives as the reason when the user already owns
        // another network.
        assertEquals("你已绑定WiFi Home，请先解绑", statusOf(open(WiFiFragment.class).get()));

        // A new user is signed in, so Home now belongs to somebody else and the status names that
        // owner.
        signIn();
        connect("Home", home, KeyMgmt.WPA_PSK);
        assertEquals("已被 用户" + me.substring(me.length() - 4) + " 绑定", statusOf(open(WiFiFragment.class).get()));
    }

    @Test
    public void pullToRefreshListsTheServersDevicesWithThePhoneFirst() throws Exception {
        signIn();
        grantLocation();
        connect("Home", newBssid(), KeyMgmt.WPA_PSK);
        Activity tab = open(WiFiFragment.class).get();
        RecyclerView list = (RecyclerView) tab.findViewById(R.id.list);
        PullRefreshClassicFrameLayout pull = (PullRefreshClassicFrameLayout) tab.findViewById(R.id.pull_layout);
        // header + the phone, 127.0.0.2 and 127.0.0.3 (the gateway 127.0.0.1 is left out) + footer
        waitFor(() -> list.getAdapter().getItemCount() == 5 && !pull.isRefreshing());
        // Three devices are the phone and the two neighbours.
        assertEquals("发现3台设备", text(tab, R.id.find_count_tv).getText().toString());
        assertEquals("共发现3台设备", text(tab, R.id.device_footer_tv).getText().toString());
        // The list has no size until it is measured and laid out, and
        // findViewHolderForAdapterPosition gives null for rows that are not bound.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        // Position 1 is the first row after the header, and the backend's deviceAlias sorts the
        // device marked isSelf first.
        assertEquals("本机", ((TextView) list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.device_tv)).getText().toString());
    }

    /**
     * The first dialog is opened before any bind and must show the no-bind layout; the second is
     * opened after a bind through the API and must show Home.
     */
    @Test
    public void myWifiDialogShowsTheBoundNetworkOrNone() throws Exception {
        signIn();
        grantLocation();
        String bssid = newBssid();
        connect("Home", bssid, KeyMgmt.WPA_PSK);
        Activity tab = open(WiFiFragment.class).get();
        click(text(tab, R.id.my_wifi_tv));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The progress bar disappears once myBound has answered, so the layout checks after it
        // read the final state.
        waitFor(() -> dialog.findViewById(R.id.my_wifi_loading_pb).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.my_wifi_no_bind_layout).getVisibility());
        dialog.dismiss();

        bind("Home", bssid);
        click(text(tab, R.id.my_wifi_tv));
        Dialog second = ShadowDialog.getLatestDialog();
        waitFor(() -> second.findViewById(R.id.my_wifi_loading_pb).getVisibility() == View.GONE);
        assertEquals("Home", ((TextView) second.findViewById(R.id.my_wifi_ssid_tv)).getText().toString());
        assertEquals("已连接，设备正在为你加速", ((TextView) second.findViewById(R.id.my_wifi_desc_tv)).getText().toString());
    }

    @Test
    public void bindButtonOpensTheBindScreenWhenBindingIsPossible() throws Exception {
        signIn();
        grantLocation();
        connect("Home", newBssid(), KeyMgmt.WPA_PSK);
        Activity tab = open(WiFiFragment.class).get();
        assertEquals("未绑定", statusOf(tab));
        click(text(tab, R.id.bind_tv));
        // peekNextStartedActivity reads the intent without consuming it, so the check can repeat
        // on every turn of the loop.
        waitFor(() -> {
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
            return started != null && BindWiFiActivity.class.getName().equals(started.getComponent().getClassName());
        });
        // getLatestDialog must be non-null here, so a dialog was shown during this test, and it
        // must be closed once the bind screen has been started.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
