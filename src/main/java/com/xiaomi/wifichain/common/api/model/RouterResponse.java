/*
 * Data holders for router replies. SnsInitInfo holds a code, message, SSID, device id and client
 * info, and is Serializable so it can be put in a Bundle or Intent extra. InitInfo holds only a
 * router id.
 */
package com.xiaomi.wifichain.common.api.model;

import java.io.Serializable;

public class RouterResponse {

    public static class SnsInitInfo implements Serializable{
        public int code;

        public String message;

        public String ssid;

        public String deviceid;

        public String clientinfo;
    }

    public static class InitInfo {
        public String routerId;
    }

  
}
