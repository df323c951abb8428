package com.xiaomi.wifichain.common.util;

import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebStorage;
import android.webkit.WebView;

/**
 * The web session: the cookies and storage that web pages keep, and releasing a web view.
 */
public class SessionUtils {

    /**
     * Drops the web pages' cookies and storage (logout).
     */
    public static void clear() {
        CookieManager.getInstance().removeAllCookies(null);
        CookieManager.getInstance().flush();
        WebStorage.getInstance().deleteAllData();
    }

    /**
     * A fresh session before a new login.
     */
    public static void reset() {
        clear();
    }

    public static void releaseWebView(WebView webView, boolean clearCache, boolean clearHistory) {
        if (webView == null) {
            return;
        }
        if (webView.getParent() instanceof ViewGroup) {
            ((ViewGroup) webView.getParent()).removeView(webView);
        }
        webView.stopLoading();
        if (clearCache) {
            webView.clearCache(true);
        }
        if (clearHistory) {
            webView.clearHistory();
        }
        webView.removeAllViews();
        webView.destroy();
    }
}
