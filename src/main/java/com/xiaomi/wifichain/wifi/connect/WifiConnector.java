/*
 * Connects the phone to one Wi-Fi network and reports the result once, on the main thread.
 * reconnect picks or creates the network id and calls connect. connect registers a receiver for
 * supplicant and network-state broadcasts, starts a timeout, and asks WifiManager to switch.
 * finish, reached from the receiver, the timeout or a bad id, unregisters the receiver and clears
 * the state. Any failure, including the timeout, is reported as onPasswordError.
 */
package com.xiaomi.wifichain.wifi.connect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import com.xiaomi.wifichain.common.feedback.AppLogger;
import com.xiaomi.wifichain.common.util.WifiUtils;

/**
 * Connects to a configured network and reports, once and on the main thread, that the phone is
 * connected to it, or that it is not: the supplicant's authentication error (a wrong password),
 * an invalid network id, or no connection within the timeout.
 */
public class WifiConnector {
    /**
     * Thirty seconds.
     */
    private static final long TIMEOUT_MILLIS = 30000;

    public interface ConnectCallback {
        void onConnected();

        void onPasswordError();
    }

    private final Context context;
    private final ConnectCallback callback;
    /**
     * The timeout and the bad-id result run through this handler on the main looper.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set for the length of one attempt and cleared by finish; it lets finish tell a pending
     * attempt from a finished one.
     */
    private String ssid;
    private BroadcastReceiver receiver;

    public WifiConnector(Context context, ConnectCallback callback) {
        // The application context keeps the registered receiver free of any activity's lifetime.
        this.context = context.getApplicationContext();
        this.callback = callback;
    }

    /**
     * Connects to the saved network of this ssid; with a password, saves it anew first.
     */
    public void reconnect(String ssid, String bssid, String password) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiConfiguration saved = wifiManager == null ? null : WifiUtils.getConfiguredNetwork(ssid, wifiManager);
        // A given password, or a missing saved entry, always adds the network again. For example,
        // password null and a saved networkId of 5 connects to 5, while password "abc" adds a new
        // entry.
        int netId = password != null || saved == null ? WifiUtils.addWifiNetwork(context, ssid, password) : saved.networkId;
        connect(netId, ssid);
    }

    public void connect(int netId, String ssid) {
        this.ssid = ssid;
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // A negative id or a missing WifiManager fails without registering a receiver.
        if (netId < 0 || wifiManager == null) {
            AppLogger.info("WifiConnector: no network to connect, netId " + netId);
            // Posted rather than called directly, so the callback never runs inside connect.
            handler.post(() -> finish(false));
            return;
        }
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                if (WifiManager.SUPPLICANT_STATE_CHANGED_ACTION.equals(intent.getAction())) {
                    // Only an authentication error ends the attempt; other supplicant changes are
                    // ignored.
                    if (intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, 0) == WifiManager.ERROR_AUTHENTICATING) {
                        finish(false);
                    }
                } else {
                    NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                    // A connection counts only when the current SSID equals the requested one; a
                    // connection to another network is ignored.
                    if (info != null && info.isConnected() && ssid.equals(WifiUtils.getCurrentSsid(context))) {
                        finish(true);
                    }
                }
            }
        };
        IntentFilter filter = new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        // Registered before the network is enabled, so broadcasts from the switch are not missed.
        context.registerReceiver(receiver, filter);
        handler.postDelayed(() -> finish(false), TIMEOUT_MILLIS);
        // Passing true also disables the other configured networks, so the phone tries this one.
        wifiManager.enableNetwork(netId, true);
        wifiManager.reconnect();
    }

    private void finish(boolean connected) {
        // Cancels the timeout and any posted finish, so a later timeout cannot report again.
        handler.removeCallbacksAndMessages(null);
        if (receiver != null) {
            context.unregisterReceiver(receiver);
            receiver = null;
        } else if (ssid == null) {
            return;
        }
        ssid = null;
        if (connected) {
            callback.onConnected();
        } else {
            // Timeout, bad id and authentication error all arrive here.
            callback.onPasswordError();
        }
    }
}
