package com.xiaomi.wifichain.module.webview;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The app's web pages load their links in place.
 */
public class DefaultWebViewClient extends WebViewClient {
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return false;
    }
}
