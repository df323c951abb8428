package com.xiaomi.wifichain.model;

/**
 * Holder for the nested types below, none of which declares members.
 */
public class ModelHolder {
    public static class Group {
    }

    public static class Item {
    }

    public static class Record {
    }

}
