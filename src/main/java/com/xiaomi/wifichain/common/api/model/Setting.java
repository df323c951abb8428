/*
 * Holds the profile model with a username and the upgrade info model; getProfileInfo returns
 * ProfileInfo inside a MinaResponse.
 */
package com.xiaomi.wifichain.common.api.model;

public class Setting {
    public static class ProfileInfo {
        public String username;
    }

    public static class UpgradeInfo {
        public String desc;
        public String version;
        public String channel;
        public String link;
        public int size;
        public boolean needUpgrade;
        public String changelogUrl;
        public String hash;
    }
}
