/*
 * Stand-in for the MiPush SDK's PushMessageReceiver. The push service is not here: a push or a
 * command result reaches the app as an explicit broadcast of action com.xiaomi.mipush.RECEIVE_MESSAGE
 * to its receiver. Extra "mipush_kind" is "click" (a clicked notification: extras "content",
 * "alias", "topic"; every other String extra, e.g. "pushid", "type", "param", "userId", goes into
 * the message's extras) or "command" (extras "command", String[] "args", long "result_code",
 * "reason"). A click arrives only while the device is registered (MiPushClient.registerPush).
 */
package com.xiaomi.mipush.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.Arrays;

public abstract class PushMessageReceiver extends BroadcastReceiver {
    public static final String ACTION = "com.xiaomi.mipush.RECEIVE_MESSAGE";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!ACTION.equals(intent.getAction())) {
            return;
        }
        if ("command".equals(intent.getStringExtra("mipush_kind"))) {
            String[] args = intent.getStringArrayExtra("args");
            onCommandResult(context, new MiPushCommandMessage(intent.getStringExtra("command"),
                    args == null ? null : Arrays.asList(args), intent.getLongExtra("result_code", 0L),
                    intent.getStringExtra("reason")));
        } else if ("click".equals(intent.getStringExtra("mipush_kind"))) {
            if (MiPushClient.getRegId(context) == null) {
                Logger.log("push dropped: device not registered");
                return;
            }
            MiPushMessage message = new MiPushMessage();
            Bundle extras = intent.getExtras();
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                if (!(value instanceof String)) {
                    continue;
                }
                if ("content".equals(key)) {
                    message.content = (String) value;
                } else if ("alias".equals(key)) {
                    message.alias = (String) value;
                } else if ("topic".equals(key)) {
                    message.topic = (String) value;
                } else if (!"mipush_kind".equals(key)) {
                    message.m().put(key, (String) value);
                }
            }
            onNotificationMessageClicked(context, message);
        }
    }

    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
    }

    public void onCommandResult(Context context, MiPushCommandMessage message) {
    }
}
