/*
 * Robolectric tests that drive the developer quick-action screen by clicking buttons found by
 * label among the activity layout's direct children. setUp signs in. It then reports a connected
 * Wi-Fi network, SSID DevNet with a fixed BSSID, through both WifiManager and ConnectivityManager
 * before it builds the activity, so the screen starts on that network. Each test clicks a button
 * and then checks one visible outcome: a sticky EventBus order event, state on the backend server,
 * a toast, a started activity, a line in the log file, or the button's own text. Work that
 * finishes later is awaited with waitFor. Work that runs only on the main thread is flushed by
 * idling the main looper.
 */
package com.xiaomi.wifichain.main;

import static com.xiaomi.wifichain.module.push.PushTestSupport.signIn;
import static com.xiaomi.wifichain.block.BlockTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import com.xiaomi.wifichain.common.api.ApiRequests;
import com.xiaomi.wifichain.event.OrderEvent;
import com.xiaomi.wifichain.module.push.PushManager;
import com.xiaomi.wifichain.storage.StoragePaths;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.nio.file.Files;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class QuickDevelopActivityTest {
    /**
     * The same SSID is used by the fake connection, the server bind and the saved configuration,
     * so all three refer to one network.
     */
    private static final String SSID = "DevNet";
    private QuickDevelopActivity activity;
    private WifiManager wifiManager;

    @Before
    public void setUp() {
        signIn();
        Context app = RuntimeEnvironment.getApplication();
        wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(SSID);
        shadowOf(info).setBSSID("aa:bb:cc:dd:ee:01");
        // The connection is reported through both managers, so code reading the connection info
        // and code reading the active network both see a connected Wi-Fi.
        shadowOf(wifiManager).setConnectionInfo(info);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // setup() takes the activity through create, start and resume, so the layout and its
        // buttons exist when each test begins.
        activity = Robolectric.buildActivity(QuickDevelopActivity.class).setup().get();
    }

    /**
     * Matching by prefix still finds a button after a result has been appended to its label, as
     * happens to the forgotten check after a click. Nested view groups are not searched. When
     * nothing matches, the test fails here instead of getting null back.
     */
    private Button button(String text) {
        for (int i = 0; i < activity.layout.getChildCount(); i++) {
            View child = activity.layout.getChildAt(i);
            if (child instanceof Button && ((Button) child).getText().toString().startsWith(text)) {
                return (Button) child;
            }
        }
        throw new AssertionError("no button " + text);
    }

    @Test
    public void orderSendsTheWeChatPayRequestAndPostsTheOrder() throws Exception {
        // Clears any sticky OrderEvent left by an earlier test, so the wait below passes only on
        // an event this click posts.
        EventBus.getDefault().removeStickyEvent(OrderEvent.class);
        button("下单-微信支付").performClick();
        // Polls so that an event posted after the click returns is still caught.
        waitFor(() -> EventBus.getDefault().getStickyEvent(OrderEvent.class) != null);
        assertTrue(EventBus.getDefault().getStickyEvent(OrderEvent.class).orderId.startsWith("order"));
    }

    @Test
    public void prepareThenSnsInitReleasesTheRouterClient() throws Exception {
        // the server knows the network once it is bound
        final boolean[] bound = {false};
        // Binds the current network on the server first, using the same SSID and BSSID as the fake
        // connection. The one-element array lets the anonymous callback set a flag that the lambda
        // below can read. onError throws with the server's message.
        ApiRequests.bindWifi(true, SSID, "aa:bb:cc:dd:ee:01", "12345678", "2.4G", "WPA2", "192.168.1.1",
                "255.255.255.0", new com.xiaomi.wifichain.common.api.ApiCallbacks.Callback<com.xiaomi.wifichain.common.api.model.BaseResponse>() {
                    @Override
                    public void onSuccess(com.xiaomi.wifichain.common.api.model.BaseResponse data) {
                        bound[0] = true;
                    }

                    @Override
                    public void onError(com.xiaomi.wifichain.common.api.ApiError error) {
                        throw new AssertionError(error.getMessage());
                    }
                });
        waitFor(() -> bound[0]);
        // Waiting for routerPrepared between the two clicks keeps the order: prepare reaches the
        // server before the release button is clicked.
        button("测试prepare接口").performClick();
        waitFor(BackendServer::routerPrepared);
        button("放行AD").performClick();
        // Release shows up as a router in the server's rented list.
        waitFor(() -> !BackendServer.rentedRouters().isEmpty());
    }

    @Test
    public void reconnectToastsWhenTheNetworkComesBack() throws Exception {
        button("测试重连").performClick();
        // Idling lets the click's main-thread work run before the broadcast is sent, so the
        // broadcast arrives after reconnect has started.
        shadowOf(Looper.getMainLooper()).idle();
        Intent connected = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.CONNECTED));
        // A NETWORK_STATE_CHANGED broadcast carrying a CONNECTED NetworkInfo plays the network
        // coming back. The idle after it delivers the broadcast and shows the toast.
        activity.sendBroadcast(connected);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sendPushDeliversATestPushToThisDevice() {
        PushManager.initPush(activity);
        // Idles after initialising push, so work posted to the main thread finishes before the
        // send button is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        button("发送一个push").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent main = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // The push opens MainActivity on tab 1. The -1 default makes a missing extra_tab_id fail
        // the check.
        assertEquals(1, main.getIntExtra("extra_tab_id", -1));
    }

    @Test
    public void connectivityCheckLogsThatTheInternetIsReachable() throws Exception {
        // The wait re-reads the whole file as UTF-8 on each turn and checks that it exists first,
        // because the file may not have been created yet when polling starts.
        File log = new File(StoragePaths.getLogDir(), "log.txt");
        button("是否需要portal").performClick();
        waitFor(() -> log.exists() && new String(Files.readAllBytes(log.toPath()), "UTF-8")
                .contains("detectWiFiConnectivity 可连接互联网"));
    }

    @Test
    public void bindStepsTellWhetherTheWifiWasForgotten() {
        WifiConfiguration config = new WifiConfiguration();
        // WifiConfiguration keeps SSIDs in double quotes, so "DevNet" saved this way names the
        // same network as the fake connection.
        config.SSID = "\"" + SSID + "\"";
        int netId = wifiManager.addNetwork(config);
        // The password is typed before step 1 is clicked, because that step is run with it.
        activity.editText.setText("12345678");
        button("1、输入密码").performClick();
        Button check = button("3、验证WiFi是否被忘记");
        // Each click of step 3 puts a result at the end of its label. With the configuration
        // saved, the result must be the not-forgotten text.
        check.performClick();
        assertTrue(check.getText().toString().endsWith("没忘记"));

        // Removing the configuration by the id that addNetwork returned makes the next click of
        // the same button report the network as forgotten.
        wifiManager.removeNetwork(netId);
        check.performClick();
        assertTrue(check.getText().toString().endsWith("已忘记"));
    }
}
