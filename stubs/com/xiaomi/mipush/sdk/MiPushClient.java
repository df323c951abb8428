/*
 * Stand-in for the MiPush SDK's MiPushClient. There is no push service: registerPush gives the
 * device a registration id (kept in the app's "mipush" preferences until g(), the SDK's shrunk
 * unregisterPush, drops it) and answers the app's receiver with a "register" command result
 * carrying that id, as an explicit broadcast (PushMessageReceiver describes the format).
 */
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public class MiPushClient {
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("mipush", Context.MODE_PRIVATE);
    }

    static String getRegId(Context context) {
        return prefs(context).getString("regId", null);
    }

    public static void registerPush(Context context, String appId, String appKey) {
        String regId = getRegId(context);
        if (regId == null) {
            regId = UUID.randomUUID().toString();
            prefs(context).edit().putString("regId", regId).apply();
        }
        Logger.log("registerPush " + appId + ": " + regId);
        Intent intent = new Intent(PushMessageReceiver.ACTION)
                .setPackage(context.getPackageName())
                .putExtra("mipush_kind", "command")
                .putExtra("command", "register")
                .putExtra("args", new String[]{regId})
                .putExtra("result_code", 0L);
        context.sendBroadcast(intent);
    }

    /** unregisterPush: clicks are no longer delivered, and the next registerPush gets a new id. */
    public static void g(Context context) {
        Logger.log("unregisterPush");
        prefs(context).edit().remove("regId").apply();
    }

    public static void reportMessageClicked(Context context, MiPushMessage message) {
        Logger.log("messageClicked " + message.m());
    }
}
