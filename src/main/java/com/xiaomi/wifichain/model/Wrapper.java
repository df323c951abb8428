package com.xiaomi.wifichain.model;

/**
 * Holder for the nested Payload type, which declares no members.
 */
public class Wrapper {
    public static class Payload {
    }
}
