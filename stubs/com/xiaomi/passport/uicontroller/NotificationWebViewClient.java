/* Stand-in for the sign-in SDK (not served): a plain replacement written from the app's callers. */
package com.xiaomi.passport.uicontroller;

import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Watches the notification page's navigation. The page ends by going to a URL whose query says
 * result=login (with userId and passToken), result=auth (with ph) or result=relogin.
 */
public class NotificationWebViewClient extends WebViewClient {
    public interface NotificationEndListener {
        void onLoginEnd(String userId, String passToken);

        void onAuthEnd(String ph);

        void onNeedReLogin();
    }

    private final NotificationEndListener listener;

    NotificationWebViewClient(NotificationEndListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Uri uri = Uri.parse(url);
        String result = uri.isHierarchical() ? uri.getQueryParameter("result") : null;
        if (listener == null || result == null) {
            return false;
        }
        if ("login".equals(result)) {
            listener.onLoginEnd(uri.getQueryParameter("userId"), uri.getQueryParameter("passToken"));
        } else if ("auth".equals(result)) {
            listener.onAuthEnd(uri.getQueryParameter("ph"));
        } else if ("relogin".equals(result)) {
            listener.onNeedReLogin();
        } else {
            return false;
        }
        return true;
    }
}
