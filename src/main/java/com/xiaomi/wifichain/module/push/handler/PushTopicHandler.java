/*
 * Handles push messages with the id "topic" by putting the payload's "param" string under
 * "key_show_url" and returning the result of launchMain with code 16; a missing "param" becomes an
 * empty string.
 */
package com.xiaomi.wifichain.module.push.handler;

import android.content.Context;
import android.os.Bundle;

import com.xiaomi.wifichain.module.push.PushHandler;

import org.json.JSONObject;

/**
 * 话题(活动)消息: 打开param指定的网页
 */
public class PushTopicHandler extends PushHandler {

    public PushTopicHandler(Context context) {
        super(context);
    }

    @Override
    public String[] getPushIds() {
        return new String[]{"topic"};
    }

    @Override
    public boolean onHandle(JSONObject payload) {
        Bundle extras = new Bundle();
        extras.putString("key_show_url", payload.optString("param"));
        return launchMain(16, extras);
    }
}
