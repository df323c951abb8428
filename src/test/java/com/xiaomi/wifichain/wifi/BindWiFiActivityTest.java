/*
 * Tests the bind flow end to end against a simulated Wi-Fi device and backend. The user enters the
 * password twice, forgets the saved network, and then the app connects and binds the network on
 * the server. The connection result is driven by broadcasts the test sends. Helpers from the Wi-Fi
 * test support sign in, grant location, connect the device and poll. The success test keeps the
 * Wi-Fi tab open as well, to watch its bind status change from the unbound text to the user's
 * label. Other tests cover mismatched passwords, and an authentication failure that moves the
 * password input into step 3 with a retry button.
 */
package com.xiaomi.wifichain.wifi;

import static com.xiaomi.wifichain.wifi.WiFiFragmentTest.newBssid;
import static com.xiaomi.wifichain.wifi.WiFiFragmentTest.open;
import static com.xiaomi.wifichain.wifi.WiFiFragmentTest.text;
import static com.xiaomi.wifichain.wifi.device.WifiTestSupport.await;
import static com.xiaomi.wifichain.wifi.device.WifiTestSupport.awaitScans;
import static com.xiaomi.wifichain.wifi.device.WifiTestSupport.click;
import static com.xiaomi.wifichain.wifi.device.WifiTestSupport.connect;
import static com.xiaomi.wifichain.wifi.device.WifiTestSupport.grantLocation;
import static com.xiaomi.wifichain.wifi.device.WifiTestSupport.signIn;
import static com.xiaomi.wifichain.wifi.device.WifiTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration.KeyMgmt;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.EditText;

import com.xiaomi.wifichain.R;
import com.xiaomi.wifichain.block.task.bind.BindWiFiActivity;
import com.xiaomi.wifichain.common.api.ApiRequests;
import com.xiaomi.wifichain.common.api.model.Wifi;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * BindWiFiActivity's three steps: the password twice, forget the saved network, then connect
 * and bind on the server (WifiConnector answered by the device's broadcasts).
 */
@RunWith(RobolectricTestRunner.class)
public class BindWiFiActivityTest {

    @After
    public void tearDown() throws Exception {
        // Waits for outstanding scans to finish so that none of them carries over into the next
        // test.
        awaitScans();
    }

    private Activity startBind() {
        // A bare activity exists only to call the bind screen's start helper, so the test runs on
        // the real intent that helper builds.
        Activity launcher = Robolectric.buildActivity(Activity.class).setup().get();
        BindWiFiActivity.start(launcher, 1);
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        return Robolectric.buildActivity(BindWiFiActivity.class, intent).setup().get();
    }

    /** Step 1 with the two passwords, then step 2 after the user forgot the saved network. */
    private Activity toStep3(String password, String confirm) throws Exception {
        Activity bind = startBind();
        ((EditText) bind.findViewById(R.id.wifi_bind_password_edit)).setText(password);
        ((EditText) bind.findViewById(R.id.wifi_bind_password_confirm_edit)).setText(confirm);
        click(text(bind, R.id.step_1_btn));
        // Mismatched passwords stop at step 1, and the caller checks the error shown there.
        if (!password.equals(confirm)) {
            return bind;
        }
        assertEquals(View.VISIBLE, bind.findViewById(R.id.step_2_layout).getVisibility());
        WifiManager wifiManager = (WifiManager) bind.getSystemService(Context.WIFI_SERVICE);
        // Removing the current network plays the user forgetting it, which has to be done before
        // step 2 moves on.
        wifiManager.removeNetwork(wifiManager.getConnectionInfo().getNetworkId());
        click(text(bind, R.id.step_2_btn));
        // Step 3 appears asynchronously, so the helper polls for it.
        waitFor(() -> bind.findViewById(R.id.step_3_layout).getVisibility() == View.VISIBLE);
        return bind;
    }

    @Test
    public void threeStepsBindTheNetworkAndTheTabShowsItBoundByMe() throws Exception {
        String me = signIn();
        grantLocation();
        String bssid = newBssid();
        connect("Home", bssid, KeyMgmt.WPA_PSK);
        Activity tab = open(WiFiFragment.class).get();
        // Before the bind, the tab shows the unbound text for this network.
        waitFor(() -> "未绑定".equals(text(tab, R.id.bind_status_tv).getText().toString()));

        Activity bind = toStep3("password1", "password1");
        // A connected Wi-Fi NetworkInfo sent as a network-state broadcast tells the app the join
        // succeeded.
        NetworkInfo connected = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NETWORK_INFO, connected));
        waitFor(() -> bind.findViewById(R.id.success_iv).getVisibility() == View.VISIBLE);
        // The success line is the SSID "Home" followed by the success suffix.
        assertEquals("Home 绑定成功", text(bind, R.id.step_3_ssid_tv).getText().toString());

        // Queries the server directly to confirm the bind is recorded for this user with the
        // connected BSSID.
        Wifi.MyBound mine = await(ApiRequests::requestMyBound);
        assertTrue(mine.hasBound);
        assertEquals(bssid, mine.bssid);
        // The owner label is the prefix plus the user id's last four characters; for example, an
        // id ending in 1234 gives the prefix followed by 1234.
        String owner = "用户" + me.substring(me.length() - 4);
        waitFor(() -> owner.equals(text(tab, R.id.bind_status_tv).getText().toString()));
        assertEquals(View.VISIBLE, tab.findViewById(R.id.bind_status_my_tv).getVisibility());
    }

    @Test
    public void mismatchedPasswordsShowTheError() throws Exception {
        signIn();
        connect("Home", newBssid(), KeyMgmt.WPA_PSK);
        Activity bind = toStep3("password1", "password2");
        assertEquals(View.VISIBLE, bind.findViewById(R.id.error_tv).getVisibility());
        assertEquals(View.VISIBLE, bind.findViewById(R.id.step_1_layout).getVisibility());
    }

    @Test
    public void aWrongWifiPasswordMovesTheInputToStep3WithRetry() throws Exception {
        signIn();
        grantLocation();
        connect("Home", newBssid(), KeyMgmt.WPA_PSK);
        Activity bind = toStep3("password1", "password1");
        // A supplicant authentication-error broadcast plays a wrong Wi-Fi password.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, WifiManager.ERROR_AUTHENTICATING));
        waitFor(() -> "重试".equals(text(bind, R.id.step_1_btn).getText().toString()));
        // The password input view is moved under step 3's input layout so the user can retry
        // there.
        assertEquals(bind.findViewById(R.id.step_3_input_psd_layout), bind.findViewById(R.id.psd_input_layout).getParent());
        assertEquals("WiFi密码错误", text(bind, R.id.step_3_desc).getText().toString());
        // After the failure, nothing is bound on the server.
        Wifi.MyBound mine = await(ApiRequests::requestMyBound);
        assertTrue(!mine.hasBound);
    }
}
