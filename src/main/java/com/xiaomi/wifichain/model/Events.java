package com.xiaomi.wifichain.model;

/**
 * EventBus events, none of which declares members: the login must be done again, the user logged
 * out, a WiFi was bound.
 */
public class Events {
    public static class AccountExceptionEvent {
    }

    public static class LogoutEvent {
    }

    public static class WifiBindSuccessEvent {
    }

}
