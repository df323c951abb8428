package com.xiaomi.wifichain.wifi.device;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;

import com.xiaomi.wifichain.base.ChainApplication;
import com.xiaomi.wifichain.common.api.ApiCallbacks;
import com.xiaomi.wifichain.common.api.ApiError;
import com.xiaomi.wifichain.common.api.LoginManagerTest;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.function.Function;

import backend.BackendServer;

/**
 * What the host and the device do for the WiFi tests: a signed-in user of the backend stand-in,
 * the location permission, and the shadowed WiFi state. The phone sits at 127.0.0.5 in a
 * loopback /29, so the LAN sweep stays on loopback; its neighbours come from an ARP table file.
 */
public class WifiTestSupport {
    public static final String PHONE_MAC = "aa:bb:cc:00:00:05";
    private static int nextUser = 60000;

    public static String signIn() {
        BackendServer.start();
        String userId = String.valueOf(nextUser++);
        LoginManagerTest.signIn(userId);
        ChainApplication.setPhoneMac(PHONE_MAC);
        return userId;
    }

    public static void grantLocation() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /**
     * Connected to ssid/bssid with the given key management (a WifiConfiguration.KeyMgmt), saved
     * and current; the neighbours 127.0.0.2 and 127.0.0.3 are in the ARP table.
     */
    public static void connect(String ssid, String bssid, int keyMgmt) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        WifiManager wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = "\"" + ssid + "\"";
        config.status = WifiConfiguration.Status.CURRENT;
        config.allowedKeyManagement.set(keyMgmt);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setBSSID(bssid);
        shadowOf(info).setNetworkId(wifiManager.addNetwork(config));
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.5"));
        shadowOf(wifiManager).setConnectionInfo(info);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 0x0500007f; // 127.0.0.5, little-endian as DhcpInfo holds it
        dhcp.gateway = 0x0100007f;
        dhcp.netmask = 0xf8ffffff; // /29
        shadowOf(wifiManager).setDhcpInfo(dhcp);
        ScanResult scan = new ScanResult();
        scan.SSID = ssid;
        scan.BSSID = bssid;
        scan.capabilities = keyMgmt == WifiConfiguration.KeyMgmt.NONE ? "[ESS]" : "[WPA2-PSK-CCMP][ESS]";
        scan.frequency = 2412;
        shadowOf(wifiManager).setScanResults(Collections.singletonList(scan));
        setActiveWifi(true);

        File arp = File.createTempFile("arp", ".txt");
        Files.write(arp.toPath(), ("IP address       HW type     Flags       HW address            Mask     Device\n"
                + "127.0.0.1        0x1         0x2         aa:bb:cc:00:00:01     *        wlan0\n"
                + "127.0.0.2        0x1         0x2         aa:bb:cc:00:00:02     *        wlan0\n"
                + "127.0.0.3        0x1         0x2         aa:bb:cc:00:00:03     *        wlan0\n").getBytes("UTF-8"));
        ScanHelper.arpTable = arp;
    }

    public static void setActiveWifi(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /** The system's connectivity broadcast. */
    public static void sendConnectivityChange() {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * Waits for the app's LAN scans to end. A test that ended before them would leave the scan's
     * result to be posted into the next test's start, where its callback runs on a torn-down app;
     * posted before this test ends, it goes with this test's looper.
     */
    public static void awaitScans() throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if ("lan-scan".equals(thread.getName())) {
                thread.join();
            }
        }
    }

    /**
     * Runs the main looper's due messages, its clock moving 10 ms a turn, at least once and until
     * the condition holds. A bounded number of messages a turn: ultra-ptr's scroller posts itself again until
     * the clock has moved, so idling at one instant would never end.
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 15000;
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        do {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            for (int i = 0; i < 10 && !looper.isIdle(); i++) {
                looper.runOneTask();
            }
            ShadowSystemClock.advanceBy(Duration.ofMillis(10));
            Thread.sleep(5);
        } while (!condition.call());
    }

    /** A tap: ButterKnife's listeners take the next tap only after the main looper has run. */
    public static void click(View view) throws Exception {
        view.performClick();
        waitFor(() -> true);
    }

    /** The data of one request made through the app's ApiRequests; an error is thrown. */
    @SuppressWarnings("unchecked")
    public static <T> T await(Function<ApiCallbacks.Callback<T>, ?> request) throws Exception {
        final Object[] result = new Object[2];
        request.apply(new ApiCallbacks.Callback<T>() {
            @Override
            public void onSuccess(T data) {
                result[0] = data;
                result[1] = Boolean.TRUE;
            }

            @Override
            public void onError(ApiError error) {
                result[1] = error;
            }
        });
        waitFor(() -> result[1] != null);
        if (result[1] instanceof ApiError) {
            throw (ApiError) result[1];
        }
        return (T) result[0];
    }
}
