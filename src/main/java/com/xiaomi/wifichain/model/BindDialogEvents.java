package com.xiaomi.wifichain.model;

/**
 * Holder for OkClickEvent, which the WiFi bind dialog posts when its OK button is tapped; it
 * declares no members.
 */
public class BindDialogEvents {
    public static class OkClickEvent {
    }
}
