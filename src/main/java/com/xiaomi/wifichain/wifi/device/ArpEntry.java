package com.xiaomi.wifichain.wifi.device;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One neighbour on the LAN as the kernel's ARP table names it: its IPv4 address and MAC.
 */
public class ArpEntry {
    public final String ip;
    public final String mac;

    public ArpEntry(String ip, String mac) {
        this.ip = ip;
        this.mac = mac;
    }

    /**
     * The entry of the deviceAlias upload: {"ip", "mac", "isSelf"}.
     */
    public JSONObject toJson(boolean isSelf) {
        JSONObject json = new JSONObject();
        try {
            json.put("ip", ip);
            json.put("mac", mac);
            json.put("isSelf", isSelf);
        } catch (JSONException e) {
            // put only throws for non-finite numbers
        }
        return json;
    }
}
