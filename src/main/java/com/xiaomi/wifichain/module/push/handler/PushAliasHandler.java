/*
 * Handles pushes with the id "alias". It ignores the payload, puts tab id 2 into the extras, and
 * hands them to launchMain.
 */
package com.xiaomi.wifichain.module.push.handler;

import android.content.Context;
import android.os.Bundle;

import com.xiaomi.wifichain.module.push.PushHandler;

import org.json.JSONObject;

/**
 * 发给当前账号的消息: 打开"我的"标签
 */
public class PushAliasHandler extends PushHandler {

    public PushAliasHandler(Context context) {
        super(context);
    }

    @Override
    public String[] getPushIds() {
        // One id, in a new array on each call.
        return new String[]{"alias"};
    }

    @Override
    public boolean onHandle(JSONObject payload) {
        Bundle extras = new Bundle();
        // The payload is not read, so every "alias" push leads to the same result.
        extras.putInt("extra_tab_id", 2);
        // Code 9 is the same one the "time" handler passes; only the tab id differs.
        return launchMain(9, extras);
    }
}
