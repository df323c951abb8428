/*
 * Handles pushes with the id "accept". It copies the payload's param string into the extras as
 * target_activity and hands them to the base class's launchMain.
 */
package com.xiaomi.wifichain.module.push.handler;

import android.content.Context;
import android.os.Bundle;

import com.xiaomi.wifichain.module.push.PushHandler;

import org.json.JSONObject;

/**
 * 请求已被接受的消息: 打开param类名指定的页面
 */
public class PushAcceptHandler extends PushHandler {

    public PushAcceptHandler(Context context) {
        super(context);
    }

    @Override
    public String[] getPushIds() {
        // One id per handler, returned in a new array on each call.
        return new String[]{"accept"};
    }

    @Override
    public boolean onHandle(JSONObject payload) {
        Bundle extras = new Bundle();
        // optString does not throw when param is absent.
        extras.putString("target_activity", payload.optString("param"));
        // Returns launchMain's result as the handling result, passing code 10 with the extras.
        return launchMain(10, extras);
    }
}
