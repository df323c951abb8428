/*
 * Routes push messages to handlers by the payload's pushid and holds back one message a handler
 * could not take yet. The constructor sends SDK logs to logcat and registers the five handlers.
 * dispatchMessage picks the handler for the pushid, falling back to the one registered under
 * default. When onHandle returns false, it stores that handler and payload for flushPending to
 * retry. The static methods start or stop the SDK and pass the device registration id to the
 * server.
 */
package com.xiaomi.wifichain.module.push;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.xiaomi.channel.commonutils.logger.LoggerInterface;
import com.xiaomi.mipush.sdk.Logger;
import com.xiaomi.mipush.sdk.MiPushClient;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.wifichain.common.api.ApiCallbacks;
import com.xiaomi.wifichain.common.api.ApiError;
import com.xiaomi.wifichain.common.api.ApiRequests;
import com.xiaomi.wifichain.common.api.LoginManager;
import com.xiaomi.wifichain.common.feedback.AppLogger;
import com.xiaomi.wifichain.common.util.NotificationUtils;
import com.xiaomi.wifichain.module.push.handler.PushAcceptHandler;
import com.xiaomi.wifichain.module.push.handler.PushAliasHandler;
import com.xiaomi.wifichain.module.push.handler.PushTimeHandler;
import com.xiaomi.wifichain.module.push.handler.PushTopicHandler;
import com.xiaomi.wifichain.module.push.handler.PushTypeHandler;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 消息推送的配置
 */
public class PushManager {
    protected Context context;
    /**
     * Keyed by pushid, so a handler appears once for each id it declares.
     */
    private HashMap<String, PushHandler> handlers;
    /**
     * Only the latest unhandled message is kept: a second one overwrites the first if flushPending
     * has not run in between.
     */
    private PushHandler pendingHandler;
    private JSONObject pendingPayload;

    public PushManager(Context context) {
        this.context = context;
        // sdk日志输出到logcat
        LoggerInterface logger = new LoggerInterface() {
            @Override
            public void log(String content) {
                Log.d("XmChain", content);
            }

            @Override
            public void log(String content, Throwable t) {
                Log.d("XmChain", content, t);
            }
        };
        Logger.setLogger(this.context,logger);
        handlers = new HashMap<>();
        registerHandler(new PushAliasHandler(context));
        registerHandler(new PushTypeHandler(context));
        registerHandler(new PushAcceptHandler(context));
        registerHandler(new PushTimeHandler(context));
        registerHandler(new PushTopicHandler(context));
    }

    /**
     * 调用MiPush sdk
     */
    public static void initPush(Context context) {
        // Registration is skipped when NotificationUtils.isEnabled reports notifications as off.
        if (isPushSupported(context)) {
            MiPushClient.registerPush(context, "YOUR_MIPUSH_APP_ID", "YOUR_MIPUSH_APP_KEY");
        }
    }

    /**
     * @param regId  MiPush的设备注册id
     */
    public static void registerPush(Context context, String regId) {
        // The server is called only with a logged-in user and a non-empty id. Otherwise nothing is
        // sent, and no retry happens here.
        if (LoginManager.getInstance().isLoggedIn()) {
            if (!TextUtils.isEmpty(regId)) {
                ApiRequests.registerClient(regId, new ApiCallbacks.Callback<String>() {

                    @Override
                    public void onError(ApiError apiError) {
                        // 注册失败
                        AppLogger.infoFormat("push register: {}", apiError.getMessage());
                    }

                    @Override
                    public void onSuccess(String s) {
                        // 注册成功
                        AppLogger.debug("push register success");
                    }
                });
            }
        }
    }

    private void reportType(JSONObject payload) {
        HashMap<String, String> map = new HashMap<>();
        map.put("type", String.valueOf(payload.optString("type", "unknown")));
    }

    public static void stopPush(Context context) {
        MiPushClient.g(context);
    }

    private static boolean isPushSupported(Context context) {
        return NotificationUtils.isEnabled(context);
    }

    public void flushPending() {
        if (pendingHandler != null) {
            reportType(pendingPayload);
            // The result is ignored, so a pending message gets one retry and is dropped even if
            // the handler returns false again.
            pendingHandler.onHandle(pendingPayload);

            pendingHandler = null;
            pendingPayload = null;
        }
    }

    /**
     * 按pushid分发给对应的处理器
     */
    public void dispatchMessage(MiPushMessage miPushMessage) {
        Map<String, String> params = miPushMessage.m();
        // A message without a pushid is logged and its notification cancelled, and it is not
        // dispatched.
        if (TextUtils.isEmpty(params.get("pushid"))) {
            AppLogger.error("[PushNotification] invalid payload format: " + miPushMessage.m());
            NotificationUtils.cancel(context);
            return;
        }
        PushHandler pushHandler = handlers.get(params.get("pushid"));
        if (pushHandler == null) {
            pushHandler = handlers.get("default");
        }

        // Every extra becomes a JSON string value, so handlers read fields such as type as
        // strings.
        JSONObject payload = new JSONObject(params);
        reportType(payload);
        AppLogger.infoFormat("MiPushMessage:{}",payload.toString());
        boolean result = pushHandler.onHandle(payload);
        if (!result) {
            pendingPayload = payload;
            pendingHandler = pushHandler;
        }
    }


    public void registerHandler(PushHandler handler) {
        String[] pushIds = handler.getPushIds();
        // A later registration replaces an earlier one for the same id, because HashMap.put
        // overwrites the value.
        for (String pushId : pushIds) {
            handlers.put(pushId, handler);
        }
    }
}
