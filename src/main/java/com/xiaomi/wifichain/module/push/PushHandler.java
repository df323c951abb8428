/*
 * Base type for push handlers. PushManager maps each id from getPushIds to a handler and calls
 * onHandle with the message payload; a false return keeps the message pending. Subclasses can call
 * launchMain, which returns false when the user is logged out and so leads into that pending path.
 */
package com.xiaomi.wifichain.module.push;

import android.content.Context;
import android.os.Bundle;

import com.xiaomi.wifichain.common.api.LoginManager;
import com.xiaomi.wifichain.common.util.NotificationUtils;
import com.xiaomi.wifichain.main.MainLauncher;

import org.json.JSONObject;

/**
 * 不同消息类型的指令处理器
 */

public class PushHandler {
    public Context context;

    public PushHandler(Context context) {
        this.context = context;
    }

    /**
     * onHandle处理不同的服务器的消息类型，返回false时消息留待稍后处理
     */
    public boolean onHandle(JSONObject payload) {
        return true;
    }

    /**
     * 此处理器负责的pushid
     */
    public String[] getPushIds() {
        return null;
    }

    protected final void cancelNotification() {
        NotificationUtils.cancel(context);
    }

    /**
     * 通过MainLauncher打开主界面并执行action; 未登录时返回false, 消息留待MainActivity启动后处理
     */
    protected boolean launchMain(int action, Bundle extras) {
        if (!LoginManager.getInstance().isLoggedIn()) {
            return false;
        }
        MainLauncher.launchMain(action, extras);
        return true;
    }
}
