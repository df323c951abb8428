/*
 * Data holder for a tab's link and a time-to-live value, with no logic of its own.
 */
package com.xiaomi.wifichain.common.api.model;

public class Discovery {
    public static class TabLinkInfo {
        public String link;

        public long timeToLive;
    }
}
