/*
 * Shows an article page in the WebView inherited from CommonWebActivity and adds HTML5 fullscreen
 * video handling. The chrome client's onShowCustomView and onHideCustomView route to
 * showCustomView and exitFullscreen, which share customView, customViewCallback,
 * fullscreenContainer and lastCustomViewTime. Entering puts the video view in a black
 * touch-absorbing container on the window decor view, hides the status bar and picks an
 * orientation; exiting undoes each step. The web client loads http(s) links in place, hands tel:
 * and smsto: links to other apps, and shows the error view on load or SSL errors. A back press
 * leaves fullscreen before anything else.
 */
package com.xiaomi.wifichain.discovery;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.xiaomi.wifichain.common.feedback.AppLogger;
import com.xiaomi.wifichain.common.stat.StatKey;
import com.xiaomi.wifichain.common.stat.StatReporter;
import com.xiaomi.wifichain.common.util.StatusBarHelper;
import com.xiaomi.wifichain.module.webview.CommonWebActivity;
import com.xiaomi.wifichain.module.webview.WebViewChromeClient;

public class ArticleWebActivity extends CommonWebActivity {
    /**
     * 两次进入全屏的间隔小于该值时保持竖屏，否则横屏
     */
    private static final int FULLSCREEN_REENTRY_INTERVAL = 3 * 1000;

    /**
     * One shared MATCH_PARENT instance, used both for the video view inside the container and for
     * the container on the decor view.
     */
    protected static final FrameLayout.LayoutParams fullScreenParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

    /**
     * 进入全屏时的view
     */
    private View customView;

    /**
     * 退出全屏时通知 WebView 的 callback
     */
    private WebChromeClient.CustomViewCallback customViewCallback;

    // 上一次进入全屏的时间
    private long lastCustomViewTime = 0;

    /**
     * 全屏时的黑背景
     */
    private FullscreenContainer fullscreenContainer;

    /**
     * Returns at once when no fullscreen view is showing, so repeated hide requests are harmless.
     */
    private void exitFullscreen() {
        if (customView == null) {
            return;
        }
        showStatusBar(true);

        FrameLayout decorView = (FrameLayout) getWindow().getDecorView();
        decorView.removeView(fullscreenContainer);
        fullscreenContainer = null;

        // customView is cleared before the callback runs, so any call into exitFullscreen during
        // or after it stops at the null check above.
        customView = null;
        customViewCallback.onCustomViewHidden();

        mWebView.setVisibility(View.VISIBLE);

        // Always goes back to portrait, whichever orientation was chosen on entry.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /**
     * Puts the URL under the extra key "common_web_url"; no FLAG_ACTIVITY_NEW_TASK is set, so the
     * context is expected to be an Activity.
     */
    public static void start(Context context, String url) {
        Intent intent = new Intent(context, ArticleWebActivity.class);
        intent.putExtra("common_web_url", url);
        context.startActivity(intent);
    }


    /**
     * Runs when the page asks for fullscreen. The container goes onto the decor view so it covers
     * the whole window, including the title bar.
     */
    private void showCustomView(View view, WebChromeClient.CustomViewCallback callback) {
        // if a view already exists then immediately terminate the new one
        if (customView != null) {
            callback.onCustomViewHidden();
            return;
        }

        FrameLayout decorView = (FrameLayout) getWindow().getDecorView();
        fullscreenContainer = new FullscreenContainer(this);
        fullscreenContainer.addView(view, fullScreenParams);
        decorView.addView(fullscreenContainer, fullScreenParams);

        customView = view;
        showStatusBar(false);
        customViewCallback = callback;
        // The gap is measured before lastCustomViewTime is updated, so it compares against the
        // previous entry; on the first entry lastCustomViewTime is 0, so the gap is large and
        // landscape is chosen.
        setRequestedOrientation(System.currentTimeMillis() - lastCustomViewTime < FULLSCREEN_REENTRY_INTERVAL
                ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        lastCustomViewTime = System.currentTimeMillis();
    }

    /**
     * setFlags only touches the FLAG_FULLSCREEN bit given as the mask: passing 0 clears it so the
     * status bar shows, and passing the flag sets it so the bar hides.
     */
    private void showStatusBar(boolean show) {
        int state = show ? 0 : WindowManager.LayoutParams.FLAG_FULLSCREEN;
        getWindow().setFlags(state, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Override
    protected WebViewClient createWebViewClient() {
        // Page callbacks are ignored once the activity is finished or destroyed. The hardware
        // layer is off while a page loads and is turned on after it finishes.
        return new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                if (activity.isFinishedOrDestroyed()) return;
                view.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                super.onPageFinished(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                if (activity.isFinishedOrDestroyed()) return;
                view.setLayerType(View.LAYER_TYPE_NONE, null);
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                AppLogger.error("ArticleWebActivity onReceivedError errorCode: " + errorCode + " desc: " + description);
                showErrorView(true);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // The default handler cancels the load on an SSL error, and the error view is then
                // shown instead of the page.
                super.onReceivedSslError(view, handler, error);
                AppLogger.error("ArticleWebActivity onReceivedSslError " + error);
                showErrorView(true);
            }

            // Every navigation is reported as an article click. http and https fall through to the
            // default, which lets the WebView load them. tel: and smsto: open the dialer or an SMS
            // app in a new task and return true, even when starting the activity fails, so the
            // WebView never tries to load those schemes itself.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                AppLogger.debug("ArticleWebActivity shouldOverrideUrlLoading : " + url);
                StatReporter.report(StatKey.mi_discovery_click_article_article);
                if (url.startsWith("http:") || url.startsWith("https:")) {
                    return super.shouldOverrideUrlLoading(view, url);
                }
                if (url.startsWith("tel:")) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return true;
                }
                if (url.startsWith("smsto:")) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, url);
            }

        };
    }

    @Override
    protected void setupWebView(WebView webView) {
        // The base setup runs before the null check, so this method adds only to its settings.
        super.setupWebView(webView);
        if (webView == null) return;

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setPluginState(WebSettings.PluginState.ON);
        settings.setAllowFileAccess(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setSupportZoom(true);

        //关闭缓存
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);

    }

    @Override
    protected void initViews() {
        super.initViews();
        StatusBarHelper.initStatusBar(activity, true);
    }

    @Override
    public void onBackPressed() {
        // Order matters: with no WebView the activity just finishes; in fullscreen the press only
        // leaves fullscreen; otherwise history is cleared first, so the WebView has no earlier
        // pages to return to when the base class handles the press.
        if (mWebView == null) {
            finish();
            return;
        }
        if (customView != null) {
            exitFullscreen();
            return;
        }
        mWebView.clearHistory();
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only logs the new orientation; nothing is rebuilt here.
        AppLogger.debug("onConfigurationChanged orientation = " + newConfig.orientation);
    }

    @Override
    protected WebChromeClient createWebChromeClient() {
        // null is passed where DiscoveryFragment passes its ProgressController.
        return new WebViewChromeClient(this, null) {
            @Override
            public void onShowCustomView(View view, int orientation, CustomViewCallback callback) {
                super.onShowCustomView(view, orientation, callback);
                AppLogger.debug("onShowCustomView requestedOrientation = " + orientation);
                // 已有全屏view时直接结束新的
                if (ArticleWebActivity.this.customView != null) {
                    callback.onCustomViewHidden();
                }
            }

            @Override
            public View getVideoLoadingProgressView() {
                final FrameLayout frameLayout = new FrameLayout(ArticleWebActivity.this.activity);
                frameLayout.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
                return frameLayout;
            }

            @Override
            public void onShowCustomView(View v, CustomViewCallback c) {
                AppLogger.debug("onShowCustomView mCustomView = " + ArticleWebActivity.this.customView);
                ArticleWebActivity.this.showCustomView(v, c);
            }

            @Override
            public void onHideCustomView() {
                AppLogger.debug("onHideCustomView mCustomView = " + ArticleWebActivity.this.customView);
                ArticleWebActivity.this.exitFullscreen();
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                // The page title replaces the bar title only when no customTitle was given and the
                // page title is not empty.
                super.onReceivedTitle(view, title);
                if (ArticleWebActivity.this.mTitleBar != null
                        && TextUtils.isEmpty(ArticleWebActivity.this.customTitle) && !TextUtils.isEmpty(title)) {
                    ArticleWebActivity.this.mTitleBar.setTitle(title);
                }
            }
        };
    }

    /**
     * 全屏时的黑色背景容器，拦截所有触摸事件
     */
    static class FullscreenContainer extends FrameLayout {

        /**
         * The black background hides the page behind the video.
         */
        public FullscreenContainer(Context context) {
            super(context);
            this.setBackgroundColor(context.getResources().getColor(android.R.color.black));
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Consumes every touch that reaches the container, so taps the video view leaves
            // unhandled never reach the views underneath.
            return true;
        }
    }

}
