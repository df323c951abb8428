/*
 * Reads network facts: the WiFi hardware address straight from the interface list, and whether the
 * active connection is a connected mobile one.
 */
package com.xiaomi.wifichain.common.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.net.NetworkInterface;
import java.util.Collections;

public class NetworkUtils {

    /**
     * The MAC address of the WiFi interface (wlan0) as "aa:bb:cc:dd:ee:ff". Without one it is
     * "02:00:00:00:00:00", the value Android gives when it hides the address.
     */
    public static String getMacAddress(Context context) {
        try {
            // Walks the interfaces, skipping all but wlan0 and any without a hardware address; the
            // first match returns.
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                byte[] mac = ni.getHardwareAddress();
                if (!"wlan0".equalsIgnoreCase(ni.getName()) || mac == null) {
                    continue;
                }
                StringBuilder sb = new StringBuilder();
                for (byte b : mac) {
                    // Each byte prints as two lowercase hex digits of its unsigned value, because
                    // %02x on a byte adds 256 to negatives. The digits are colon-joined after the
                    // first byte.
                    sb.append(sb.length() > 0 ? ":" : "").append(String.format("%02x", b));
                }
                return sb.toString();
            }
        } catch (Exception e) {
            // Any failure while listing or reading the interfaces falls through to the fallback
            // address.
            e.printStackTrace();
        }
        return "02:00:00:00:00:00";
    }

    public static boolean isMobileNetwork(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        // False when offline, when the connection is not yet connected, or when it is not mobile.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }
}
