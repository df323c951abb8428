/*
 * Receives push callbacks from the MiPush SDK. A tapped notification is logged, handed to the
 * application's PushManager for dispatch and then reported back to the SDK. Command results update
 * this receiver's record of registration id, alias, topic and accept time. A successful register
 * command is where the registration id is passed on to the server through
 * PushManager.registerPush.
 */
package com.xiaomi.wifichain.module.push;

import android.content.Context;
import android.text.TextUtils;

import com.xiaomi.mipush.sdk.MiPushClient;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;
import com.xiaomi.wifichain.base.ChainApplication;
import com.xiaomi.wifichain.common.feedback.AppLogger;

import java.util.List;

/**
 * 在用户手机中“推送通知栏”与服务器进行通信的时候，出现问题或状态会回调到此接口中
 */
public class MiPushMessageReceiver extends PushMessageReceiver {
    private String mRegId;

    private long mResultCode = -1;
    private String mReason;
    private String mCommand;
    private String mMessage;
    private String mAlias;
    private String mTopic;
    private String mStartTime;
    private String mEndTime;

    @Override
    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
        mMessage = message.c();
        // Topic takes priority: the alias is stored only when the topic value is empty.
        if (!TextUtils.isEmpty(message.e())) {
            mTopic = message.e();
        } else if (!TextUtils.isEmpty(message.d())) {
            mAlias = message.d();
        }
        AppLogger.debug(
                "[PushNotification]onReceiveMessage " + message.c() + ", "
                        + message.d() + ", " + message.e());
        ChainApplication.pushManager.dispatchMessage(message);
        MiPushClient.reportMessageClicked(context, message);
    }

    @Override
    public void onCommandResult(Context context, MiPushCommandMessage message) {
        String command = message.a();
        List<String> arguments = message.b();
        // A missing or short argument list gives null, so a command with only one argument leaves
        // cmdArg2 null.
        String cmdArg1 = ((arguments != null && arguments.size() > 0) ? arguments.get(0) : null);
        String cmdArg2 = ((arguments != null && arguments.size() > 1) ? arguments.get(1) : null);
        if ("register".equals(command)) {
            // In every branch the arguments are stored only when message.c() equals 0. Any other
            // value leaves the fields unchanged, and only register logs it.
            if (message.c() == 0L) {
                mRegId = cmdArg1;
                AppLogger.infoFormat("[PushNotification]onInitializeResult: [regID]: {}", mRegId);
                // The id reaches the server only if the user is logged in, because registerPush
                // checks this.
                PushManager.registerPush(ChainApplication.appContext, mRegId);
            } else {
                AppLogger.debug("[PushNotification]onSubscribeResult " + message.c() + ", " + message.d());
            }
        } else if ("set-alias".equals(command)) {
            if (message.c() == 0L) {
                mAlias = cmdArg1;
            }
        } else if ("unset-alias".equals(command)) {
            if (message.c() == 0L) {
                mAlias = cmdArg1;
            }
        } else if ("subscribe-topic".equals(command)) {
            if (message.c() == 0L) {
                mTopic = cmdArg1;
            }
        } else if ("unsubscibe-topic".equals(command)) {
            if (message.c() == 0L) {
                mTopic = cmdArg1;
            }
        } else if ("accept-time".equals(command)) {
            if (message.c() == 0L) {
                // accept-time is the only command that reads both arguments, and it stores them as
                // a start and end pair.
                mStartTime = cmdArg1;
                mEndTime = cmdArg2;
            }
        }
    }
}
