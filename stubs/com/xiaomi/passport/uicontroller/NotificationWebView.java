/* Stand-in for the sign-in SDK (not served): a plain replacement written from the app's callers. */
package com.xiaomi.passport.uicontroller;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.WebView;

/** The web page a sign-in asks the user to pass (a security notice). */
public class NotificationWebView extends WebView {
    private static final String EXTRA_URL = "notification_url";
    private static final String EXTRA_REMOVE_COOKIES = "notification_remove_all_cookies";

    private final ExternalParams params;

    private NotificationWebView(Context context, ExternalParams params,
                                NotificationWebViewClient.NotificationEndListener listener) {
        super(context);
        this.params = params;
        getSettings().setJavaScriptEnabled(true);
        setWebViewClient(new NotificationWebViewClient(listener));
    }

    public static void putExtraForNotificationWebView(Intent intent, ExternalParams params) {
        intent.putExtra(EXTRA_URL, params.notificationUrl);
        intent.putExtra(EXTRA_REMOVE_COOKIES, params.needRemoveAllCookies);
    }

    public static ExternalParams parseExtraFromIntent(Intent intent) {
        return new ExternalParams(intent.getStringExtra(EXTRA_URL), intent.getBooleanExtra(EXTRA_REMOVE_COOKIES, false));
    }

    /** False when there is no page to show. */
    public boolean loadNotificationUrl() {
        if (params == null || TextUtils.isEmpty(params.notificationUrl)) {
            return false;
        }
        if (params.needRemoveAllCookies) {
            CookieManager.getInstance().removeAllCookies(null);
        }
        loadUrl(params.notificationUrl);
        return true;
    }

    public static class ExternalParams {
        public final String notificationUrl;
        public final boolean needRemoveAllCookies;

        public ExternalParams(String notificationUrl, boolean needRemoveAllCookies) {
            this.notificationUrl = notificationUrl;
            this.needRemoveAllCookies = needRemoveAllCookies;
        }
    }

    public static class Builder {
        private Context context;
        private ExternalParams params;
        private NotificationWebViewClient.NotificationEndListener listener;

        public Builder setContext(Context context) {
            this.context = context;
            return this;
        }

        public Builder setExternalParams(ExternalParams params) {
            this.params = params;
            return this;
        }

        public Builder setNotificationEndListener(NotificationWebViewClient.NotificationEndListener listener) {
            this.listener = listener;
            return this;
        }

        public NotificationWebView build() {
            return new NotificationWebView(context, params, listener);
        }
    }
}
