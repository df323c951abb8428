/*
 * Base for screens that show a page in a WebView. preInit reads the page URL from the launching
 * intent, and initViews configures the WebView from getWebView and then calls loadInitialUrl.
 * Subclasses supply the WebView and may replace the WebViewClient, the WebChromeClient and the
 * cookies written by configureCookies, which syncCookies calls between enabling cookies and
 * persisting them. Back presses walk the page history first, and the lifecycle callbacks pause and
 * resume the WebView and its timers. A receiver registered for the reload action is remembered so
 * onDestroy can unregister it.
 */
package com.xiaomi.wifichain.module.webview;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.xiaomi.wifichain.base.BaseActivity2;
import com.xiaomi.wifichain.common.feedback.AppLogger;
import com.xiaomi.wifichain.common.util.SessionUtils;

public abstract class BaseWebActivity extends BaseActivity2 {
    /**
     * The page to open, read from the "common_web_url" extra in preInit; it stays null if the
     * launching intent lacks that extra.
     */
    protected String url;

    /**
     * Set only by registerReceiver when the filter carries the reload action, and unregistered in
     * onDestroy. A later registration for that action replaces the stored receiver.
     */
    private BroadcastReceiver reloadReceiver = null;

    /**
     * Must return the WebView that this class configures and drives; initViews, onBackPressed, the
     * lifecycle methods and syncCookies all call it.
     */
    protected abstract WebView getWebView();

    /**
     * Default load opens url exactly as given; subclasses override this to prepare cookies before
     * loading.
     */
    protected void loadInitialUrl() {
        getWebView().loadUrl(url);
    }

    protected WebViewClient createWebViewClient() {
        return new DefaultWebViewClient();
    }

    protected WebChromeClient createWebChromeClient() {
        return new WebChromeClient();
    }

    /**
     * Enables cookies, including third-party cookies for this WebView on Lollipop and later, and
     * lets configureCookies add its own. It then persists them through CookieSyncManager before
     * Lollipop and CookieManager.flush afterwards.
     */
    protected void syncCookies() {
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.setAcceptThirdPartyCookies(getWebView(), true);
        }

        // Passes an empty url; the shown override ignores this argument and sets its cookies on a
        // fixed host instead.
        configureCookies(cookieManager, "");

        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.getInstance().startSync();
        } else {
            cookieManager.flush();
        }
    }

    /**
     * Example: name "userId" and value "42" give "userId=42; path=/". The value is inserted
     * unencoded, and the cookie covers every path of the host it is set on.
     */
    protected String formatCookie(String name, String value) {
        return String.format("%s=%s; path=/", name, value);
    }

    /**
     * Hook for subclasses; it is empty here, so this class sets no cookies by itself.
     */
    protected void configureCookies(CookieManager cookieManager, String url) {
    }

    /**
     * Must run before the first load so that pages get JavaScript, DOM and database storage, the
     * fixed-width viewport with zoom off, and the extended user agent. The client objects come
     * from the overridable factory methods.
     */
    protected void setupWebView(WebView webView) {
        WebSettings settings = webView.getSettings();

        settings.setDatabaseEnabled(true); // 开启工具支持 h5 本地存储。
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            // Before KitKat the HTML5 database path has to be set explicitly; it points into the
            // app's private databases folder.
            settings.setDatabasePath("/data/data/" + webView.getContext().getPackageName() + "/databases/");
        }
        settings.setJavaScriptEnabled(true); // 开启 JavaScript 支持
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setDomStorageEnabled(true);

        settings.setBlockNetworkLoads(false);
        settings.setBlockNetworkImage(false);

        settings.setUseWideViewPort(true); // 基于网页API来自适应屏幕分辨率的显示
        settings.setLoadWithOverviewMode(true); // 设置这个可以看到整个网页（Load the url into the webview）

        // 放大缩小相关
        settings.setBuiltInZoomControls(false); // 启用或禁用WebView使用缩放控件
        settings.setSupportZoom(false); // 是否支持放大缩小功能
        settings.setDisplayZoomControls(false); // 设置内置的缩放控件。此值默认为true，即如果启用内置缩放机制，则显示它们。如果是false，则隐藏它们

        // 附加UserAgent标识
        settings.setUserAgentString(settings.getUserAgentString() + " XiaoMi/HybridView/ wolf rabbit");

        webView.setWebViewClient(createWebViewClient());
        webView.setWebChromeClient(createWebChromeClient());
        // Downloads are never performed inside the WebView. The file URL is handed to another app
        // through a browsable VIEW intent, and if no app accepts it the URL is only logged.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                // Clearing the component and selector keeps the intent implicit, so it resolves
                // only to activities that accept browsable VIEW intents.
                intent.setComponent(null);
                intent.setSelector(null);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    AppLogger.error("no app for download : " + url);
                }
            }
        });
    }

    @Override
    protected void initViews() {
        // The settings and clients must be in place before loadInitialUrl starts the first
        // request.
        setupWebView(getWebView());

        loadInitialUrl();
    }

    @Override
    protected void preInit() {
        url = getIntent().getStringExtra("common_web_url");
    }

    @Override
    public void onBackPressed() {
        // Back steps through the page history first; the activity closes only when the WebView has
        // no earlier page.
        if (getWebView().canGoBack()) {
            getWebView().goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        if (reloadReceiver != null) {
            // Only the reload receiver captured in registerReceiver is unregistered here.
            unregisterReceiver(reloadReceiver);
        }

        super.onDestroy();

        // The WebView is released only after super.onDestroy has run, and only when getWebView
        // still yields one.
        if (getWebView() != null) {
          SessionUtils.releaseWebView(getWebView(), false, false);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // pauseTimers pauses timers for every WebView in the process, not just this one, so the
        // resumeTimers call in onResume must balance it.
        getWebView().onPause();
        getWebView().pauseTimers();
    }

    @Override
    protected void onResume() {
        super.onResume();

        getWebView().onResume();
        getWebView().resumeTimers();
    }

    @Override
    public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (filter.hasAction("com.xiaomi.wifichain.webview.reload.action")) {
            reloadReceiver = receiver;
        }
        return super.registerReceiver(receiver, filter);
    }
}
