package com.xiaomi.wifichain.common.api.model;

import com.google.gson.JsonElement;

public class Remote {
    /**
     * The answer of a remote call; result is read as the caller's class.
     */
    public static class Response {
        public JsonElement result;
    }
}
