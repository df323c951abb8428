/*
 * Models for Wi-Fi binding and the devices on a network. getMyBound and getBoundInfo return
 * MyBound and BoundInfo, and updateDeviceAlias returns DeviceInfosResponse, whose list holds
 * Device entries. MyBound, BoundInfo and Device each extend the empty Base type, so code can
 * accept any of them under one type.
 */
package com.xiaomi.wifichain.common.api.model;

import java.util.List;

public class Wifi {
    public static class DeviceInfosResponse {
        public int growthFactorTotal;
        public int growthFactorEach;
        public String topText;
        public String bottomText;
        public List<Device> list;
    }

    public static class MyBound extends Base {
        public boolean hasBound;
        public String ssid;
        public String bssid;
        public String phone;
        public long lastConnectTime;
        public int deviceCount;
        public int growthFactor;
    }

    public static class BoundInfo extends Base {
        public boolean isMine;
        public String ssid;
        public String bssid;
        public boolean bindable;
        public boolean bound;
        public String reason;
        public String owner;
    }

    /**
     * Declares no members and serves only as the common supertype.
     */
    public static class Base {

    }

    public static class Device extends Base {
        public String ip;
        public String mac;
        public String name;
        public int type;
        public int award;
        public int growth;
        public boolean isSelf;
        public String icon;
    }

}
