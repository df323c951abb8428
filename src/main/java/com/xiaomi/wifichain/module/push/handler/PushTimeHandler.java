/*
 * Handles pushes with the id "time". It ignores the payload, puts tab id 1 into the extras, and
 * hands them to launchMain.
 */
package com.xiaomi.wifichain.module.push.handler;

import android.content.Context;
import android.os.Bundle;

import com.xiaomi.wifichain.module.push.PushHandler;

import org.json.JSONObject;

/**
 * 定时消息(米粒可收获): 打开"米粒"标签
 */
public class PushTimeHandler extends PushHandler {

    public PushTimeHandler(Context context) {
        super(context);
    }

    @Override
    public String[] getPushIds() {
        // One id, in a new array on each call.
        return new String[]{"time"};
    }

    @Override
    public boolean onHandle(JSONObject payload) {
        Bundle extras = new Bundle();
        // The payload is not read, so every "time" push leads to the same result.
        extras.putInt("extra_tab_id", 1);
        // Code 9 is the same one the "alias" handler passes; only the tab id differs.
        return launchMain(9, extras);
    }
}
