/*
 * Hosts the discovery tab: it fetches a tab link with ApiRequests.getTabLink and loads it in the
 * WebView, while http(s) links tapped inside the page open in ArticleWebActivity. getLayoutId sets
 * webViewUnsupported when no WebView package is found; each lifecycle and loading method then
 * returns early. A successful fetch stores tabLinkInfo with an absolute expiry, and onActivate
 * fetches again once it has passed, unless skipNextRefresh is set. Tapping the empty view retries
 * the fetch.
 */
package com.xiaomi.wifichain.discovery;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.xiaomi.wifichain.R;
import com.xiaomi.wifichain.base.BaseFragment;
import com.xiaomi.wifichain.common.api.ApiError;
import com.xiaomi.wifichain.common.api.ApiRequests;
import com.xiaomi.wifichain.common.api.ApiCallbacks;
import com.xiaomi.wifichain.common.api.model.Discovery;
import com.xiaomi.wifichain.common.app.AppInfo;
import com.xiaomi.wifichain.common.feedback.AppLogger;
import com.xiaomi.wifichain.common.stat.StatKey;
import com.xiaomi.wifichain.common.stat.StatReporter;
import com.xiaomi.wifichain.common.util.NetworkUtils;
import com.xiaomi.wifichain.common.util.DensityUtil;
import com.xiaomi.wifichain.common.util.SessionUtils;
import com.xiaomi.wifichain.common.util.ToastUtil;
import com.xiaomi.wifichain.common.widget.progress.ProgressController;
import com.xiaomi.wifichain.module.webview.WebViewChromeClient;

public class DiscoveryFragment extends BaseFragment {
    @BindView(R.id.webview_content_layout) protected FrameLayout mContentLayout;
    @BindView(R.id.common_web_view) protected WebView mWebView;
    @BindView(R.id.slowly_progress_bar_view) View progressBar;
    @BindView(R.id.discovery_empty_view) TextView mEmptyView;

    private ProgressController progressController;

    /**
     * Starts true, so the first onActivate skips the expiry reload. A portal redirect sets it
     * again so the next activation also skips; every onActivate clears it.
     */
    private boolean skipNextRefresh = true;

    /**
     * After onSuccess, timeToLive holds an absolute time in epoch milliseconds, not the relative
     * value received.
     */
    public Discovery.TabLinkInfo tabLinkInfo;

    /**
     * Limits the mobile-network toast to once per fragment instance.
     */
    private boolean shown4GWarning = false;
    private boolean webViewUnsupported;

    @Override
    protected void onActivate() {
        super.onActivate();
        if (webViewUnsupported) {
            return;
        }
        if (!shown4GWarning && NetworkUtils.isMobileNetwork(activity)) {
            ToastUtil.show(getResources().getString(R.string.toast_using_4G));
            shown4GWarning = true;
        }
        // Example: expiry 1,600,000 ms and now 1,700,000 ms gives 1,600,000 <= 1,700,000, so the
        // link is reloaded; a null tabLinkInfo also reloads, but only when skipNextRefresh is
        // false.
        if ((tabLinkInfo == null || tabLinkInfo.timeToLive <= System.currentTimeMillis()) && !skipNextRefresh) {
            loadTabLink();
        }
        skipNextRefresh = false;
    }

    @Override
    protected void initListeners() {
        if (webViewUnsupported) {
            return;
        }
        AppLogger.debug("DiscoveryFragment onNewIntent initData");
        // Fetches only when no link is held yet.
        if (tabLinkInfo == null) {
            loadTabLink();
        }
    }

    @Override
    protected int getLayoutId() {
        // From O on, a null WebView package or one with an empty name switches to the fallback
        // layout; below O no check is made and the normal layout is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            PackageInfo packageInfo = WebView.getCurrentWebViewPackage();
            if (packageInfo == null || TextUtils.isEmpty(packageInfo.packageName)) {
                webViewUnsupported = true;
                return R.layout.layout_unsupport_webview;
            }
            return R.layout.fragment_tab_discovery_layout;
        } else {
            return R.layout.fragment_tab_discovery_layout;
        }
    }

    @Override
    protected void initViews() {
        if (webViewUnsupported) {
            return;
        }
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setDatabaseEnabled(true);
        // Remote debugging of page contents is turned on only in debug builds on KitKat and later.
        if (AppInfo.DEBUG && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            AppLogger.debug("setWebContentsDebuggingEnabled true");
            WebView.setWebContentsDebuggingEnabled(true);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // A static, process-wide switch that makes WebViews draw the whole document rather
            // than only the visible part.
            WebView.enableSlowWholeDocumentDraw();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Compatibility mode lets an https page load some http content.
            mWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            // Below KitKat the database path is set explicitly under the app's data directory.
            webSettings.setDatabasePath("/data/data/" + mWebView.getContext().getPackageName() + "/databases/");
        }

        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setAllowFileAccess(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);

        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);

        // Appends a suffix to the default user agent instead of replacing it.
        webSettings.setUserAgentString(webSettings.getUserAgentString() + " SampleVendor/HybridView/ alpha beta");
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                AppLogger.debug("DiscoveryFragment url : " + url);
                StatReporter.report(StatKey.mi_discovery_click_article);
                if (url.startsWith("http:") || url.startsWith("https:")) {
                    try {
                        if ("guest.portal.example".equals(Uri.parse(url).getHost())) {
                            AppLogger.debug("DiscoveryFragment 链接重定向，可能WiFi 没有放行成功");
                            mEmptyView.setVisibility(View.VISIBLE);
                            mWebView.setVisibility(View.GONE);
                            progressBar.setVisibility(View.GONE);
                            skipNextRefresh = true;
                        } else {
                            ArticleWebActivity.start(activity, url);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, url);
            }
        });

        // Created once, as wide as the screen with a 2 dp bar; it must exist before
        // createWebChromeClient runs, which passes it to the chrome client.
        if (progressController == null) {
            progressController = new ProgressController(progressBar, DensityUtil.getScreenWidth(activity))
                    .setProgressHeight(DensityUtil.dp2px(activity, 2.0F));
        }

        mWebView.setWebChromeClient(createWebChromeClient());

        mWebView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Uri webUri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, webUri);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    AppLogger.error("DiscoveryFragment no app for download : " + url);
                }
            }
        });
    }

    protected void loadTabLink() {
        if (webViewUnsupported) {
            return;
        }
        // The web view is shown before the request completes; onError switches back to the empty
        // view and shows the error message as a toast.
        showLoading();
        mEmptyView.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        mWebView.setVisibility(View.VISIBLE);
        ApiRequests.getTabLink(new ApiCallbacks.Callback<Discovery.TabLinkInfo>() {
            @Override
            public void onError(ApiError apiError) {
                AppLogger.error("DiscoveryFragment getTabLink failed : " + apiError);
                DiscoveryFragment.this.hideLoading();

                mEmptyView.setVisibility(View.VISIBLE);
                mWebView.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                ToastUtil.show(apiError.getMessage());
            }

            @Override
            public void onSuccess(Discovery.TabLinkInfo tabLinkInfo) {
                DiscoveryFragment.this.tabLinkInfo = tabLinkInfo;
                // Turns the relative time-to-live into an absolute expiry. Example: 600,000
                // received at 1,000,000 ms becomes 1,600,000. The field and the parameter are the
                // same object, so both see the change.
                DiscoveryFragment.this.tabLinkInfo.timeToLive += System.currentTimeMillis();
                if (AppInfo.DEBUG) {//debug环境
                    // Debug builds replace the fetched link with a fixed URL.
                    tabLinkInfo.link = "http://pandora.yidianzixun.com:3030/feeds?appid=YOUR_APP_ID&web_test=true&nonce=YOUR_NONCE&secretkey=YOUR_SECRET_KEY&3rd_userid=YOUR_USER_ID#/?id=&name=%E5%A8%B1%E4%B9%90";

                }

                AppLogger.debug("DiscoveryFragment linkInfo url : " + tabLinkInfo.link);
                mWebView.loadUrl(tabLinkInfo.link);

                DiscoveryFragment.this.hideLoading();
            }
        });
    }

    @Override
    public boolean onBackPressed() {
        if (webViewUnsupported) {
            return super.onBackPressed();
        }
        // Steps back through WebView history first and reports the press handled; only when no
        // history is left does it pass to the base class.
        if (mWebView.canGoBack()) {
            mWebView.goBack();
            return true;
        }
        return super.onBackPressed();
    }

    @OnClick
    public void onClick(View v) {
        switch (v.getId()) {
            // Only the empty view's id is handled, and it retries the fetch.
            case R.id.discovery_empty_view:
                loadTabLink();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (webViewUnsupported) {
            return;
        }
        if (progressController != null) {
            progressController.release();
            progressController = null;
        }
        // The content layout is emptied before the WebView is released.
        mContentLayout.removeAllViews();
        SessionUtils.releaseWebView(mWebView, false, false);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (webViewUnsupported) {
            return;
        }
        // Pauses only this WebView; its timers are left running.
        mWebView.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (webViewUnsupported) {
            return;
        }
        mWebView.onResume();
        // resumeTimers resumes JavaScript timers for all WebViews in the process, not just this
        // one.
        mWebView.resumeTimers();
    }

    protected WebChromeClient createWebChromeClient() {
        return new WebViewChromeClient(activity, progressController);
    }
}
