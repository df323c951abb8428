/*
 * Builds a broadcast shaped like a push click and delivers it to the app's own push receiver.
 */
package com.xiaomi.wifichain.common.util;

import android.content.Intent;

import com.xiaomi.wifichain.base.ChainApplication;
import com.xiaomi.wifichain.module.push.MiPushMessageReceiver;

/**
 * 开发测试: 给本机发送一个push (点击后打开米粒标签)
 */
public class PushUtil {

    public static void sendPush() {
        // setClass makes the intent explicit, so it reaches only MiPushMessageReceiver in this app
        // and not the receivers of other apps.
        Intent intent = new Intent("com.xiaomi.mipush.RECEIVE_MESSAGE")
                .setClass(ChainApplication.appContext, MiPushMessageReceiver.class)
                .putExtra("mipush_kind", "click")
                .putExtra("content", "测试push")
                .putExtra("pushid", "default")
                .putExtra("type", "tab")
                .putExtra("param", "1");
        ChainApplication.appContext.sendBroadcast(intent);
    }
}
