/*
 * Reads and changes WiFi state through Android's WifiManager and ConnectivityManager: adding a
 * network, reading the current SSID, BSSID, IP, gateway and network id, and classifying security
 * from a config or a capabilities string. detectConnectivity probes a URL that answers 204 to tell
 * real internet access from a portal or no answer. One static callback, registered and cleared in
 * pairs, logs WiFi networks as they come and go. Most getters return null, -1 or a default when a
 * system service is absent, and some fall back to ChainApplication.appContext for a null context.
 */
package com.xiaomi.wifichain.common.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;
import android.text.format.Formatter;

import com.xiaomi.wifichain.base.ChainApplication;
import com.xiaomi.wifichain.common.feedback.AppLogger;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import rx.Observable;
import rx.schedulers.Schedulers;

public class WifiUtils {
    /**
     * Returns the new network id, or -1 when the manager is absent or adding fails.
     */
    public static int addWifiNetwork(final Context context, String ssid, String password) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiConfiguration conf = new WifiConfiguration();

        // WifiConfiguration reads a quoted SSID or key as an ASCII string.
        conf.SSID = "\"" + ssid + "\"";

        // A null or empty password makes an open network; any other value makes a WPA-PSK network.
        if (password == null || password.length() == 0) {
            conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        } else {
            conf.preSharedKey = "\"" + password + "\"";
            conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        }

        conf.status = WifiConfiguration.Status.ENABLED;
        conf.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
        // Both ciphers and both protocols below are allowed, so the config matches WPA and WPA2
        // (RSN) access points.
        conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
        conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
        conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.NONE);
        conf.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
        conf.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
        int netId = wifiManager == null ? -1 : wifiManager.addNetwork(conf);
        if (netId != -1) {
            // The configuration is persisted only when addNetwork succeeded.
            wifiManager.saveConfiguration();
        }
        return netId;
    }

    // Returns 0 for an open network, 2 for EAP/802.1X and 1 otherwise.
    public static int getSecurityType(WifiManager wifiManager) {
        // Each exception, such as a failed system call, also yields 1.
        try {
            if (wifiManager == null) {
                wifiManager = (WifiManager) ChainApplication.appContext.getSystemService(Context.WIFI_SERVICE);
            }
            if (wifiManager == null) {
                return 1;
            }
            WifiInfo currentAp = wifiManager.getConnectionInfo();
            List<WifiConfiguration> wifiConfigurations = wifiManager.getConfiguredNetworks();
            String currentSsid = currentAp.getSSID();
            // The length check keeps a quoted name non-empty after stripping: "\"Home\"" becomes
            // "Home".
            if (currentSsid != null && currentSsid.length() > 2) {
                if (currentSsid.startsWith("\"") && currentSsid.endsWith("\"")) {
                    currentSsid = currentSsid.substring(1, currentSsid.length() - 1);
                }
                if (wifiConfigurations != null && wifiConfigurations.size() > 0) {
                    for (WifiConfiguration currentNetwork : wifiConfigurations) {
                        // Only configs marked CURRENT are compared, and the first whose SSID
                        // matches ignoring case decides the result.
                        if (currentNetwork != null && currentNetwork.status == WifiConfiguration.Status.CURRENT) {
                            String networkSsid = null;
                            if (!TextUtils.isEmpty(currentNetwork.SSID)) {
                                networkSsid = currentNetwork.SSID;
                                if (currentNetwork.SSID.startsWith("\"") && currentNetwork.SSID.endsWith("\"")) {
                                    networkSsid = currentNetwork.SSID.substring(1, currentNetwork.SSID.length() - 1);
                                }
                            }

                            if (TextUtils.isEmpty(currentSsid) || currentSsid.equalsIgnoreCase(networkSsid)) {
                                // KeyMgmt.NONE is checked first, so a config allowing it counts as
                                // open whatever else it allows.
                                if (currentNetwork.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE)) {
                                    return 0;
                                }

                                // Neither EAP nor 802.1X, for example a WPA-PSK config, gives 1.
                                if (!currentNetwork.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_EAP)
                                        && !currentNetwork.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.IEEE8021X)) {
                                    return 1;
                                }

                                return 2;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            return 1;
        }

        return 1;
    }

    // Always returns the first network matched by ssid; null also while WiFi is off, when the
    // manager has no list.
    public static WifiConfiguration getConfiguredNetwork(String ssid, WifiManager wManager) {
        // wManager must not be null.
        List<WifiConfiguration> configurations = wManager.getConfiguredNetworks();
        if (configurations == null) {
            return null;
        }
        Iterator<WifiConfiguration> iterator = configurations.iterator();
        while (iterator.hasNext()) {
            WifiConfiguration configuration = iterator.next();
            // Exact, case-sensitive match on the quoted form, unlike the case-insensitive match in
            // getSecurityType.
            if (configuration.SSID.equals("\"" + ssid + "\"")) {
                return configuration;
            }
        }

        return null;
    }

    public static String stripQuotes(String str) {
        // Null and "" both give null.
        if(TextUtils.isEmpty(str)) {
            return null;
        }

        // At least three characters are needed, so "\"\"" is returned unchanged while "\"Cafe\""
        // becomes "Cafe".
        if(str.length() >= 3 && str.startsWith("\"") && str.endsWith("\"")) {
            str = str.substring(1, str.length() - 1);
        }

        return str;
    }

    public static boolean is5GHzFrequency(int freq) {
        // Both bounds are exclusive: 5180 gives true, 2412 and 4900 give false.
        return freq > 4900 && freq < 5900;
    }

    public static int getWifiState(Context context) {
        // A null context falls back to the application context; an absent manager gives
        // WIFI_STATE_UNKNOWN.
        if (context == null) {
            context = ChainApplication.appContext;
        }
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wifiManager == null ? WifiManager.WIFI_STATE_UNKNOWN : wifiManager.getWifiState();
    }

    public static boolean isWifiConnected(Context ctx) {

        ConnectivityManager cMgr = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo nwInfo = cMgr==null ? null : cMgr.getActiveNetworkInfo();

        // True only when the active network is both connected and of type WIFI.
        return nwInfo != null && nwInfo.isConnected() && nwInfo.getType() == ConnectivityManager.TYPE_WIFI;

    }

    public static boolean nullSafeEqualsIgnoreCase(String s1, String s2) {
        // A null s1 gives false even when s2 is also null; a non-null s1 with a null s2 gives
        // false too.
        if(s1!=null) {
            return s1.equalsIgnoreCase(s2);
        }
        return false;
    }

    public static boolean isSameValue(String ssid, String bssid, String otherSsid, String otherBssid) {

        // The BSSIDs are ignored, and only the SSIDs are compared, ignoring case.
        return nullSafeEqualsIgnoreCase(ssid, otherSsid);
    }

    public static String getCurrentSsid(Context ctx) {
        WifiManager wifiManager = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager == null ? null : wifiManager.getConnectionInfo();
        String currentSsid = wifiInfo == null ? null : wifiInfo.getSSID();
        if(currentSsid == null) {
            return null;
        }
        // stripQuotes also turns an empty SSID into null.
        return WifiUtils.stripQuotes(currentSsid);
    }

    public static String getSecurityLabel(String capabilities) {
        List<String> labels = new ArrayList();
        if (capabilities != null) {
            // Plain substring tests, and "WPA2" contains "WPA": "[WPA2-PSK-CCMP]" gives "WPA/WPA2"
            // and "[WPA2-EAP-CCMP]" gives "WPA/WPA2/EAP".
            if (capabilities.toUpperCase().contains("WPA")) {
                labels.add("WPA");
            }

            if (capabilities.toUpperCase().contains("WPA2")) {
                labels.add("WPA2");
            }

            if (capabilities.toUpperCase().contains("WEP")) {
                labels.add("WEP");
            }

            if (capabilities.toUpperCase().contains("EAP")) {
                labels.add("EAP");
            }
        }
        // A null string or one with no match, such as "[ESS]", gives "NONE".
        if (labels.isEmpty()) {
            labels.add("NONE");
        }
        return DigestUtils.join(labels, "/");
    }

    public static String getCurrentBssid(Context ctx) {
        WifiManager wifiManager = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager == null ? null : wifiManager.getConnectionInfo();
        return wifiInfo == null ? null : wifiInfo.getBSSID();
    }

    public static boolean isKnownSecurity(String securityLabel) {
        // False for null, "" and "NONE" in any case, so every other label from getSecurityLabel
        // counts as known.
        return !TextUtils.isEmpty(securityLabel) && !WifiUtils.nullSafeEqualsIgnoreCase("NONE", securityLabel);
    }

    public static String getWifiGateway(Context context) {
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connManager == null ? null : connManager.getActiveNetworkInfo();
        // Unlike isWifiConnected, this only checks the type of the active network, not whether it
        // is connected.
        boolean isConnectedWifi = info != null && info.getType() == ConnectivityManager.TYPE_WIFI;

        if (isConnectedWifi) {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            DhcpInfo dhcpInfo = wifiManager == null ? null : wifiManager.getDhcpInfo();
            return dhcpInfo == null ? null : Formatter.formatIpAddress(dhcpInfo.gateway);
        } else {
            return null;
        }
    }

    public static String getWifiLocalIp(Context context) {
        if (context == null) {
            context = ChainApplication.appContext;
        }

        // Each step is logged, which shows whether the null result came from a missing network or
        // missing WiFi info.
        AppLogger.info("getWifiLocalIp");

        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connManager == null ? null : connManager.getActiveNetworkInfo();

        AppLogger.info("networkInfo " + info);
        boolean isConnectedWifi = info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
        if (isConnectedWifi) {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager == null ? null : wifiManager.getConnectionInfo();
            AppLogger.info("wifiInfo " + wifiInfo);
            return wifiInfo == null ? null : Formatter.formatIpAddress(wifiInfo.getIpAddress());
        } else {
            return null;
        }
    }

    /**
     * The connected network's id, or -1 when there is none.
     */
    public static int getNetworkId(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager == null ? null : wifiManager.getConnectionInfo();
        // An absent manager or missing info also gives -1.
        return wifiInfo == null ? -1 : wifiInfo.getNetworkId();
    }

    /** Answers 204 when the internet is reachable; a captive portal answers otherwise. */
    static String connectivityCheckUrl = "http://api.service.example/generate_204";

    /**
     * Code 2: the internet answers; 1: something else answers in its place (a portal); 0: no answer.
     */
    public static class Connectivity {
        private final int code;

        Connectivity(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    /**
     * Each subscription makes one GET on the io scheduler and never emits an error: 204 gives 2,
     * any other status such as 200 or 302 gives 1, and an exception gives 0.
     */
    public static Observable<Connectivity> detectConnectivity() {
        return Observable.fromCallable(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(connectivityCheckUrl).openConnection();
                // Redirects aren't followed, so a portal's redirect is read as its own status, 1,
                // and not the target page's.
                connection.setInstanceFollowRedirects(false);
                // Connect and read each wait up to 10 seconds.
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                int status = connection.getResponseCode();
                connection.disconnect();
                return new Connectivity(status == 204 ? 2 : 1);
            } catch (Exception e) {
                AppLogger.info("connectivity check: " + e);
                return new Connectivity(0);
            }
        }).subscribeOn(Schedulers.io());
    }

    /**
     * Non-null exactly while a callback registered by registerNetworkCallback is in place.
     */
    private static ConnectivityManager.NetworkCallback networkCallback;

    /**
     * Logs the WiFi networks that come and go, until unregisterNetworkCallback.
     */
    public static void registerNetworkCallback() {
        ConnectivityManager manager = (ConnectivityManager) ChainApplication.appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A second call while a callback is registered does nothing.
        if (manager == null || networkCallback != null) {
            return;
        }
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                AppLogger.info("wifi network available: " + network);
            }

            @Override
            public void onLost(Network network) {
                AppLogger.info("wifi network lost: " + network);
            }
        };
        // Only networks with WiFi transport trigger the callback.
        manager.registerNetworkCallback(new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build(), networkCallback);
    }

    public static void unregisterNetworkCallback() {
        ConnectivityManager manager = (ConnectivityManager) ChainApplication.appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager != null && networkCallback != null) {
            manager.unregisterNetworkCallback(networkCallback);
        }
        // Cleared even without a manager, so registerNetworkCallback can register again
        // afterwards.
        networkCallback = null;
    }
}
