package com.xiaomi.wifichain.module.webview;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import butterknife.BindView;

import com.bumptech.glide.g_2;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.a.c;
import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.a.k;
import com.sina.weibo.sdk.exception.WeiboShareException;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.xiaomi.wifichain.R;
import com.xiaomi.wifichain.base.ChainApplication;
import com.xiaomi.wifichain.common.api.AccountInfo;
import com.xiaomi.wifichain.common.api.LoginManager;
import com.xiaomi.wifichain.common.feedback.AppLogger;
import com.xiaomi.wifichain.common.widget.titlebar.TitleBar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.util.List;

public class CommonWebActivity extends BaseWebActivity {

    private String snapshotPath;
    private com.sina.weibo.sdk.api.a.e weiboShareApi;
    private boolean weiboRegistered = false;

    protected String customTitle;
    protected String shareMessage;
    protected String shareDetail;
    protected Bitmap thumbBitmap;
    protected String iconUrl;
    protected String shareUrl;
    protected String shareText;

    @BindView(R.id.title_bar) protected TitleBar mTitleBar;
    @BindView(R.id.webview_content_layout) ViewGroup contentLayout;
    @BindView(R.id.common_web_view) protected WebView mWebView;

    private void setupTitleBar() {
        if (customTitle == null) {
            customTitle = "";
        }
        mTitleBar.setTitle(customTitle)
                .setBackClickListener(view -> onBackPressed())
                .setRightButton(getString(R.string.common_close), view -> finish());
    }

    public static void start(Context context, String url) {
        Intent intent = new Intent(context, CommonWebActivity.class);
        intent.putExtra("common_web_url", url);
        context.startActivity(intent);
    }

    private void shareToWeixin(boolean toFriend) {
        com.tencent.mm.sdk.e.a_2 api = ChainApplication.getWxApi();
        if (api.a()) {
            WXWebpageObject wxWebpageObject = new WXWebpageObject();
            wxWebpageObject.webpageUrl = getWebpageUrl();

            WXMediaMessage msg = new WXMediaMessage(wxWebpageObject);
            msg.title = getWeixinTitle();
            msg.description = getWeixinDescription();

            Bitmap shareThumb = getShareThumb();
            if (shareThumb != null) {
                msg.setThumbImage(shareThumb);
            }

            com.tencent.mm.sdk.modelmsg.a_2.a_3 req = new com.tencent.mm.sdk.modelmsg.a_2.a_3();
            req.a = String.valueOf(System.currentTimeMillis());
            req.c = msg;
            req.d = toFriend ? 1 : 0;

            api.a(req);

            onShareTarget(toFriend ? "weixin" : "weixinfriend");
        } else {
            Toast.makeText(this, R.string.tool_week_usage_weixin_not_installed, Toast.LENGTH_SHORT).show();
            onShareFailed(toFriend ? "weixin" : "weixinfriend");
        }
    }

    protected Bitmap getShareThumb() {
        if (thumbBitmap != null) {
            return thumbBitmap;
        } else {
            return BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
        }
    }

    protected String getShareTitle() {
        return shareMessage == null ? "" : shareMessage;
    }

    protected String getShareDetail() {
        return shareDetail == null ? getShareTitle() : shareDetail;
    }

    protected String getWeixinTitle() {
        return getShareTitle();
    }

    protected String getWeixinDescription() {
        return getShareDetail();
    }

    protected String getShareDetailForWeibo() {
        return getShareDetail();
    }

    protected String getQzoneTitle() {
        return getShareTitle();
    }

    protected String getQzoneText() {
        return getShareDetail();
    }

    protected String getWebpageUrl() {
        return null;
    }

    protected void onShareTarget(String target) {
        // Do nothing here! If you want to record this event, you should override this method
    }

    protected void onShareFailed(String target) {
        // Do nothing here! If you want to record this event, you should override this method
    }

    private void shareToWeibo() {
        if (weiboShareApi == null) {
            weiboShareApi = k.a(this, "YOUR_WEIBO_APP_KEY");
        }

        try {
            if (!weiboRegistered && weiboShareApi.a()) {
                weiboShareApi.c();
                weiboRegistered = true;
            }
        } catch (WeiboShareException e) {
            AppLogger.logThrowable(e);
        }

        if (weiboRegistered) {
            if (weiboShareApi.b() >= 10351 && captureWebView(540)) {
                com.sina.weibo.sdk.api.b weiboMessage = new com.sina.weibo.sdk.api.b();

                TextObject textObject = new TextObject();
                textObject.g = getShareDetailForWeibo();

                ImageObject imageObject = new ImageObject();
                imageObject.b(BitmapFactory.decodeFile(snapshotPath));

                weiboMessage.a = textObject;
                weiboMessage.b = imageObject;

                com.sina.weibo.sdk.api.a.g request = new com.sina.weibo.sdk.api.a.g();
                request.a = String.valueOf(System.currentTimeMillis());
                request.b = weiboMessage;

                weiboShareApi.a(request);

                onShareTarget("weibo");
            } else {
                TextObject textObject = new TextObject();
                textObject.g = getShareDetailForWeibo();

                com.sina.weibo.sdk.api.a_2 weiboMessage = new com.sina.weibo.sdk.api.a_2();
                weiboMessage.a = textObject;

                com.sina.weibo.sdk.api.a.f request = new com.sina.weibo.sdk.api.a.f();
                request.a = String.valueOf(System.currentTimeMillis());
                request.b = weiboMessage;

                weiboShareApi.a(request);

                onShareTarget("weibo");
            }
        } else {
            Toast.makeText(this, R.string.tool_week_usage_weibo_not_installed, Toast.LENGTH_SHORT).show();
            onShareFailed("weibo");
        }
    }

    private void shareToQzone() {
        Intent shareIntent = findShareActivity("com.qzonex.module.operation.ui.QZonePublishMoodActivity");
        if (shareIntent != null) {
            if (captureWebView(540)) {
                shareIntent.putExtra(Intent.EXTRA_TITLE, getQzoneTitle());
                shareIntent.putExtra(Intent.EXTRA_TEXT, getQzoneText());
                shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(snapshotPath));
                startActivity(shareIntent);

                onShareTarget("qzone");
            } else {
                Toast.makeText(this, R.string.tool_week_usage_share_cancel, Toast.LENGTH_LONG).show();
                onShareFailed("qzone");
            }
        } else {
            Toast.makeText(this, R.string.tool_week_usage_qzone_not_installed, Toast.LENGTH_LONG).show();
            onShareFailed("qzone");
        }
    }

    private Intent findShareActivity(String name) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND).setType("image/*");

        ActivityInfo activityInfo;
        List<ResolveInfo> list = getPackageManager().queryIntentActivities(intent, 0);
        if (!list.isEmpty()) {
            ResolveInfo info = null;
            for (ResolveInfo temp : list) {
                if (name.equals(temp.activityInfo.name)) {
                    info = temp;
                    break;
                }
            }
            activityInfo = (info != null) ? info.activityInfo : null;
        } else {
            activityInfo = null;
        }

        if (activityInfo == null) {
            return null;
        }

        intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");
        intent.setClassName(activityInfo.packageName, activityInfo.name);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        return intent;
    }

    private boolean captureWebView(int width) {
        try {
            snapshotPath = (getExternalCacheDir() != null ? getExternalCacheDir().getPath() : getCacheDir().getPath())
                    + File.separator + "share_sanpshot.jpg";

            int webViewWidth = mWebView.getWidth();
            int webViewHeight = (int) (mWebView.getContentHeight() * getResources().getDisplayMetrics().scaledDensity);

            float scale;
            if (width != -1) {
                scale = ((float) width) / webViewWidth;
                webViewWidth = width;
            } else {
                scale = 1.0f;
            }

            Bitmap bitmap = Bitmap.createBitmap(webViewWidth, (int) (webViewHeight * scale), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.scale(scale, scale);
            mWebView.draw(canvas);

            FileOutputStream fos = new FileOutputStream(snapshotPath);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.close();

            return true;
        } catch (IOException e) {
            AppLogger.logThrowable(e);
        }

        return false;
    }

    @Override
    protected WebView getWebView() {
        if (mWebView == null) {
            mWebView = ((WebView) findViewById(R.id.common_web_view));
        }
        return mWebView;
    }

    @Override
    protected void loadInitialUrl() {
        showProgress(contentLayout, false);

        showLoading();
        String domain = URI.create(url).getHost();
        if ("web.wifichain.com".equals(domain)) {
            AccountInfo.ServiceInfo serviceInfo = LoginManager.getInstance().getServiceInfo("wifichain_web");
            if (serviceInfo == null || !serviceInfo.isValid()) { // 没有serviceInfo或者已经过期，都通过刷新产生一个新的serviceInfo
                ChainApplication.post(new Runnable() {
                    @Override
                    public void run() {
                        LoginManager.getInstance().refreshServiceToken("wifichain_web")
                                .a(new rx.b.b<String>() {
                                    @Override
                                    public void a(String token) {
                                        AppLogger.info("webview refreshServiceToken success");
                                        if (!isFinishedOrDestroyed()) {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    syncCookies();
                                                    getWebView().loadUrl(url);
                                                }
                                            });
                                        }
                                    }
                                }, new rx.b.b<Throwable>() {
                                    @Override
                                    public void a(Throwable throwable) {
                                        AppLogger.info("throwable : " + throwable.getMessage());
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                getWebView().loadUrl(url);
                                            }
                                        });
                                    }
                                });
                    }
                });
            } else {
                // already login

                syncCookies();
                getWebView().loadUrl(url);
            }
        } else {
            super.loadInitialUrl();
        }
    }

    @Override
    protected WebViewClient createWebViewClient() {
        return new ShareWebViewClient();
    }

    @Override
    protected WebChromeClient createWebChromeClient() {
        return new WebChromeClient() {
            @Override public Bitmap getDefaultVideoPoster() {
                return BitmapFactory.decodeResource(getContext().getResources(), R.drawable.video_poster);
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                AppLogger.infoFormat("onJsAlert {}, {}", url, message);
                return isDestroyed() || super.onJsAlert(view, url, message, result);
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
                AppLogger.infoFormat("onJsConfirm {}, {}", url, message);
                return isDestroyed() || super.onJsConfirm(view, url, message, result);
            }

            @Override
            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
                AppLogger.infoFormat("onJsPrompt {}, {}", url, message);
                return isDestroyed() || super.onJsPrompt(view, url, message, defaultValue, result);
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                if (newProgress >= 90 && isLoading()) {
                    hideLoading();
                }
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                if (TextUtils.isEmpty(customTitle) && !TextUtils.isEmpty(title)) {
                    mTitleBar.setTitle(title);
                }
            }
        };
    }

    @Override
    protected void configureCookies(CookieManager cookieManager, String url) {
        super.configureCookies(cookieManager, url);

        LoginManager account = LoginManager.getInstance();
        if (account.isLoggedIn()) {
            cookieManager.setCookie("web.wifichain.com", formatCookie("userId", account.getPassportInfo().getUserId()));
            cookieManager.setCookie("web.wifichain.com", formatCookie("cUserId", account.getPassportInfo().getCUserId()));
            cookieManager.setCookie("web.wifichain.com", formatCookie("serviceToken", account.getServiceInfo("wifichain_web").getServiceToken()));
        }
    }

    @Override
    protected void setupWebView(WebView webView) {
        if(null == webView){
            webView = ((WebView) findViewById(R.id.common_web_view));
        }
        super.setupWebView(webView);
    }

    public class ShareWebViewClient extends DefaultWebViewClient {
        private void handleTarget(Uri uri) {
            String target = uri.getQueryParameter("target");
            if (target == null) {
                return;
            }
            if (target.equalsIgnoreCase("weibo")) {
                shareToWeibo();
            } else if (target.equalsIgnoreCase("weixin")) {
                shareToWeixin(true);
            } else if (target.equalsIgnoreCase("weixinfriend")) {
                shareToWeixin(false);
            } else if (target.equalsIgnoreCase("miliao")) {
                // miliao sharing is not supported
            } else if (target.equalsIgnoreCase("qzone")) {
                shareToQzone();
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url.startsWith("wifichain:")) {
                // 在这里添加一些这个协议的处理方法
                Uri uri = Uri.parse(url);
                if (uri.getAuthority().equalsIgnoreCase("share")) {
                    showLoading();
                    String temp = uri.getQueryParameter("msg");
                    if (temp != null) {
                        shareMessage = temp;
                        shareText = shareMessage;
                    }

                    temp = uri.getQueryParameter("detail");
                    if (temp != null) {
                        shareDetail = temp;
                    }

                    temp = uri.getQueryParameter("shareurl");
                    if (temp != null) {
                        shareUrl = temp;
                    }

                    temp = uri.getQueryParameter("iconurl");
                    if (temp != null) {
                        iconUrl = temp;
                    }

                    if (iconUrl == null || thumbBitmap != null) {
                        hideLoading();
                        handleTarget(uri);
                    } else {
                        g_2.a(CommonWebActivity.this.activity).a(iconUrl)
                                .h().g()
                                .a(DiskCacheStrategy.ALL)
                                .a(new com.bumptech.glide.request.b.g<byte[]>() {

                                    @Override
                                    public void a(byte[] resource, c<? super byte[]> glideAnimation) {
                                        hideLoading();

                                        AppLogger.info("onResourceReady");
                                        if (resource != null) {
                                            thumbBitmap = BitmapFactory.decodeByteArray(resource, 0, resource.length);
                                        }

                                        handleTarget(uri);
                                    }

                                    @Override
                                    public void a(Exception e, Drawable errorDrawable) {
                                        super.a(e, errorDrawable);

                                        AppLogger.info("onLoadFailed");
                                        hideLoading();

                                        handleTarget(uri);
                                    }

                                });
                    }
                    return true;
                }
            }else if (url.startsWith("http:") || url.startsWith("https:")){
                // http: and https: URLs are left to the default handling
               return super.shouldOverrideUrlLoading(view, url);
            }else{
                // 处理非合法协议、非http:或者https:开头的URL
                // Otherwise allow the OS to handle it
                try{
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setData(Uri.parse(url));
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setComponent(null);
                    intent.setSelector(null);
                    startActivity(intent);
                    return true;
                }catch(Exception e){
                    AppLogger.info(e.toString());
                }
            }

            return super.shouldOverrideUrlLoading(view, url);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.common_web_activity;
    }

    @Override
    protected void initViews() {
        super.initViews();

        setupTitleBar();

        if(Build.VERSION.SDK_INT >=Build.VERSION_CODES.LOLLIPOP) {
            WebView.enableSlowWholeDocumentDraw(); // lets captureWebView draw the whole page, not only the visible part
        }

        if(Build.VERSION.SDK_INT >= 21) {
            WebSettings webSettings = mWebView.getSettings();
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

        }
    }

    @Override
    protected void initListeners() {
    }

    @Override
    protected void initData(boolean hasInited) {

    }

    @Override
    public void preInit() {
        super.preInit();
        customTitle = getIntent().getStringExtra("common_web_title");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mWebView = null;
    }
}
