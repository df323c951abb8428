/* Stand-in for the sign-in SDK's OAuth page (not served): a plain replacement written from the app's callers. */
package com.xiaomi.account.openauth;

import android.app.Activity;
import android.graphics.Bitmap;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Hosts the authorize web page given by the intent's "url" extra and reports its loading and
 * errors through the hooks below.
 */
public class AuthorizeActivityBase extends Activity {
    private WebView webView;

    protected boolean isMiddleActivityMode() {
        return false;
    }

    protected WebView getWebView() {
        if (webView == null) {
            webView = new WebView(this);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    onHideErrorUI();
                    onShowProgress();
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    onHideProgress();
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    onHideProgress();
                    onShowErrorUI();
                }
            });
            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onProgressChanged(WebView view, int newProgress) {
                    onUpdateProgress(newProgress);
                }
            });
        }
        return webView;
    }

    protected void refreshWebView() {
        String url = getIntent().getStringExtra("url");
        if (url != null) {
            getWebView().loadUrl(url);
        } else {
            getWebView().reload();
        }
    }

    protected void onShowErrorUI() {
    }

    protected void onHideErrorUI() {
    }

    protected void onShowProgress() {
    }

    protected void onHideProgress() {
    }

    protected void onUpdateProgress(int progress) {
    }
}
