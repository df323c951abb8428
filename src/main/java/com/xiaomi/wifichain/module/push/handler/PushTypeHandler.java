/*
 * Handles the "default" push id by branching on the payload's "type" and passing "param" to
 * launchMain under a key and code that depend on that type.
 */
package com.xiaomi.wifichain.module.push.handler;

import android.content.Context;
import android.os.Bundle;

import com.xiaomi.wifichain.module.push.PushHandler;

import org.json.JSONObject;

/**
 * 按消息的type打开: "tab" 打开param指定的标签(0 WiFi, 1 米粒, 2 我的), "web" 打开param网页,
 * "activity" 打开param类名的页面, 其他只打开主界面. 负责"default", 即没有对应处理器的pushid
 */
public class PushTypeHandler extends PushHandler {

    public PushTypeHandler(Context context) {
        super(context);
    }

    @Override
    public String[] getPushIds() {
        return new String[]{"default"};
    }

    @Override
    public boolean onHandle(JSONObject payload) {
        String type = payload.optString("type");
        Bundle extras = new Bundle();
        if ("tab".equals(type)) {
            // optInt falls back to 1 when "param" is absent or not a number.
            extras.putInt("extra_tab_id", payload.optInt("param", 1));
            return launchMain(9, extras);
        } else if ("web".equals(type)) {
            extras.putString("key_show_url", payload.optString("param"));
            return launchMain(16, extras);
        } else if ("activity".equals(type)) {
            extras.putString("target_activity", payload.optString("param"));
            return launchMain(10, extras);
        }
        // A missing type reads as an empty string, so it lands here along with any unknown type,
        // and launchMain gets no extras.
        return launchMain(0, null);
    }
}
