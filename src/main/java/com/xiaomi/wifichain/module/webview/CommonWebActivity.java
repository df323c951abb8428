/*
 * Full-page web screen that adds a title bar, login cookies for the app's own web host, and
 * sharing to WeChat, Weibo and Qzone triggered by links the page loads. loadInitialUrl refreshes
 * the service token when needed, writes the login cookies and then loads the page; other hosts
 * load directly. ShareWebViewClient catches wifichain: share links, stores their message, detail,
 * URL and icon fields, fetches the icon with Glide when it changed, and then calls the share
 * method named by the target parameter. Weibo and Qzone shares attach a JPEG snapshot of the page
 * made by captureWebView. The onShareTarget and onShareFailed hooks report each outcome to
 * subclasses.
 */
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

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WeiboMessage;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.exception.WeiboShareException;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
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

import rx.functions.Action1;

public class CommonWebActivity extends BaseWebActivity {

    /**
     * Path of the last snapshot written by captureWebView; the Weibo and Qzone shares read it
     * right after a successful capture.
     */
    private String snapshotPath;
    /**
     * Created on the first Weibo share and reused for later ones.
     */
    private IWeiboShareAPI weiboShareApi;
    /**
     * Becomes true once registerApp succeeds while the Weibo app is installed. Nothing resets it,
     * so later shares skip the install check.
     */
    private boolean weiboRegistered = false;

    /**
     * Title from the "common_web_title" extra; when it is empty, onReceivedTitle shows the page's
     * own title instead.
     */
    protected String customTitle;
    /**
     * shareMessage, shareDetail, shareUrl and iconUrl hold the latest values a share link
     * supplied. A later link that omits a parameter keeps the earlier value.
     */
    protected String shareMessage;
    protected String shareDetail;
    /**
     * Decoded share icon; it is cleared when a share link names a different icon URL, so the icon
     * is fetched again.
     */
    protected Bitmap thumbBitmap;
    protected String iconUrl;
    protected String shareUrl;
    protected String shareText;

    @BindView(R.id.title_bar) protected TitleBar mTitleBar;
    @BindView(R.id.webview_content_layout) ViewGroup contentLayout;
    @BindView(R.id.common_web_view) protected WebView mWebView;

    /**
     * The bar's back button walks the page history like the hardware back key, while the close
     * button finishes the activity at once.
     */
    private void setupTitleBar() {
        if (customTitle == null) {
            customTitle = "";
        }
        mTitleBar.setTitle(customTitle)
                .setBackClickListener(view -> onBackPressed())
                .setRightButton(getString(R.string.common_close), view -> finish());
    }

    /**
     * Opens the standard screen; the URL goes in the same extra that preInit reads.
     */
    public static void start(Context context, String url) {
        Intent intent = new Intent(context, CommonWebActivity.class);
        intent.putExtra("common_web_url", url);
        context.startActivity(intent);
    }

    /**
     * @param fullScreen open the page under a transparent title bar (FullCommonWebActivity)
     */
    public static void start(Context context, String url, boolean fullScreen) {
        Intent intent = new Intent(context, fullScreen ? FullCommonWebActivity.class : CommonWebActivity.class);
        intent.putExtra("common_web_url", url);
        context.startActivity(intent);
    }

    /**
     * Builds a WeChat webpage message from the share title, detail, link and thumbnail, then sends
     * it. toTimeline picks the timeline scene and false picks a chat session. The names reported
     * to the hooks match the target values that handleTarget maps to each mode.
     */
    private void shareToWeixin(boolean toTimeline) {
        IWXAPI api = ChainApplication.getWxApi();
        if (api.isWXAppInstalled()) {
            WXWebpageObject wxWebpageObject = new WXWebpageObject();
            wxWebpageObject.webpageUrl = getWebpageUrl();

            WXMediaMessage msg = new WXMediaMessage(wxWebpageObject);
            msg.title = getWeixinTitle();
            msg.description = getWeixinDescription();

            Bitmap shareThumb = getShareThumb();
            if (shareThumb != null) {
                msg.setThumbImage(shareThumb);
            }

            SendMessageToWX.Req req = new SendMessageToWX.Req();
            // The current time in milliseconds serves as the transaction id for this request.
            req.transaction = String.valueOf(System.currentTimeMillis());
            req.message = msg;
            req.scene = toTimeline ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;

            api.sendReq(req);

            // Reported as soon as the request is handed to WeChat, since whether the user
            // completes the share is not known here.
            onShareTarget(toTimeline ? "weixin" : "weixinfriend");
        } else {
            Toast.makeText(this, R.string.tool_week_usage_weixin_not_installed, Toast.LENGTH_SHORT).show();
            onShareFailed(toTimeline ? "weixin" : "weixinfriend");
        }
    }

    /**
     * Falls back to the launcher icon when no icon was decoded from a share link, including when
     * the icon load failed.
     */
    protected Bitmap getShareThumb() {
        if (thumbBitmap != null) {
            return thumbBitmap;
        } else {
            return BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
        }
    }

    protected String getShareTitle() {
        // Never returns null; a missing message gives an empty title.
        return shareMessage == null ? "" : shareMessage;
    }

    protected String getShareDetail() {
        // Detail falls back to the title, so a link with only msg=Hi gives "Hi" as both the title
        // and the description.
        return shareDetail == null ? getShareTitle() : shareDetail;
    }

    /**
     * Each per-channel getter maps to the shared title or detail, so a subclass can override one
     * channel without affecting the others.
     */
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

    /**
     * The page a WeChat share links to: the page's share url, else the page itself.
     */
    protected String getWebpageUrl() {
        return shareUrl != null ? shareUrl : url;
    }

    protected void onShareTarget(String target) {
        // Do nothing here! If you want to record this event, you should override this method
    }

    protected void onShareFailed(String target) {
        // Do nothing here! If you want to record this event, you should override this method
    }

    /**
     * Creates and registers the Weibo API on first use. It then sends text plus a page snapshot
     * when the reported support API is at least 10351 and the capture succeeds; otherwise it sends
     * text only.
     */
    private void shareToWeibo() {
        if (weiboShareApi == null) {
            weiboShareApi = WeiboShareSDK.createWeiboAPI(this, "YOUR_WEIBO_APP_KEY");
        }

        try {
            // A WeiboShareException here is only logged. weiboRegistered then stays false, and the
            // user sees the not-installed toast below.
            if (!weiboRegistered && weiboShareApi.isWeiboAppInstalled()) {
                weiboShareApi.registerApp();
                weiboRegistered = true;
            }
        } catch (WeiboShareException e) {
            AppLogger.logThrowable(e);
        }

        if (weiboRegistered) {
            // The snapshot is scaled to 540 pixels wide. A failed capture drops to the text-only
            // message instead of failing the share.
            if (weiboShareApi.getWeiboAppSupportAPI() >= 10351 && captureWebView(540)) {
                WeiboMultiMessage weiboMessage = new WeiboMultiMessage();

                TextObject textObject = new TextObject();
                textObject.text = getShareDetailForWeibo();

                ImageObject imageObject = new ImageObject();
                // Decodes the JPEG that captureWebView has just written to snapshotPath.
                imageObject.setImageObject(BitmapFactory.decodeFile(snapshotPath));

                weiboMessage.textObject = textObject;
                weiboMessage.imageObject = imageObject;

                SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
                request.transaction = String.valueOf(System.currentTimeMillis());
                request.multiMessage = weiboMessage;

                weiboShareApi.sendRequest(request);

                onShareTarget("weibo");
            } else {
                TextObject textObject = new TextObject();
                textObject.text = getShareDetailForWeibo();

                WeiboMessage weiboMessage = new WeiboMessage();
                weiboMessage.mediaObject = textObject;

                SendMessageToWeiboRequest request = new SendMessageToWeiboRequest();
                request.transaction = String.valueOf(System.currentTimeMillis());
                request.message = weiboMessage;

                weiboShareApi.sendRequest(request);

                onShareTarget("weibo");
            }
        } else {
            Toast.makeText(this, R.string.tool_week_usage_weibo_not_installed, Toast.LENGTH_SHORT).show();
            onShareFailed("weibo");
        }
    }

    /**
     * Sends an explicit ACTION_SEND intent to the Qzone mood publishing activity, carrying the
     * title, the text and the snapshot path. A missing activity or a failed capture each show a
     * toast and report failure.
     */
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
        // Asks that the receiving app be granted read access to any content URI placed in the
        // intent.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        return intent;
    }

    /**
     * Renders the whole page into a bitmap and saves it as a JPEG at snapshotPath, returning false
     * only when writing throws IOException. The height is the content height times the display
     * density; width -1 keeps the view width, and any other width rescales both sides. Example: a
     * 1080-pixel view with content height 2000 and density 3, at width 540, gives scale 0.5 and a
     * 540 x 3000 bitmap.
     */
    private boolean captureWebView(int width) {
        try {
            // Uses the external cache when available and the internal cache otherwise; the fixed
            // file name means each capture replaces the previous one.
            snapshotPath = (getExternalCacheDir() != null ? getExternalCacheDir().getPath() : getCacheDir().getPath())
                    + File.separator + "share_sanpshot.jpg";

            int webViewWidth = mWebView.getWidth();
            int webViewHeight = (int) (mWebView.getContentHeight() * getResources().getDisplayMetrics().density);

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
            // Quality 100 is the highest JPEG quality setting.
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
        // Falls back to a layout lookup whenever the field is null, as it is after onDestroy
        // clears it.
        if (mWebView == null) {
            mWebView = ((WebView) findViewById(R.id.common_web_view));
        }
        return mWebView;
    }

    @Override
    protected void loadInitialUrl() {
        // The loading view started here is ended by onProgressChanged at 90 percent or by
        // showErrorView.
        showProgress(contentLayout, false);

        showLoading();
        // Precondition: url is non-null and parses as a java.net.URI, since URI.create throws
        // otherwise.
        String domain = URI.create(url).getHost();
        // Only the app's own web host gets login cookies; every other host loads through the base
        // class without them.
        if ("web.wifichain.com".equals(domain)) {
            AccountInfo.ServiceInfo serviceInfo = LoginManager.getInstance().getServiceInfo("wifichain_web");
            if (serviceInfo == null || !serviceInfo.isValid()) { // 没有serviceInfo或者已经过期，都通过刷新产生一个新的serviceInfo
                // The token refresh starts from ChainApplication.post, and both callbacks return
                // to the UI thread with runOnUiThread, because WebView methods must be called on
                // that thread.
                ChainApplication.post(new Runnable() {
                    @Override
                    public void run() {
                        LoginManager.getInstance().refreshServiceToken("wifichain_web")
                                .subscribe(new Action1<String>() {
                                    @Override
                                    public void call(String token) {
                                        AppLogger.info("webview refreshServiceToken success");
                                        // Skips the load if the activity was finished or destroyed
                                        // while the token was being refreshed.
                                        if (!isFinishedOrDestroyed()) {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (!TextUtils.isEmpty(token)) { // a failed refresh emits null
                                                        syncCookies();
                                                    }
                                                    // The page loads whether or not the refresh produced
                                                    // a token; without one it opens without fresh login
                                                    // cookies.
                                                    getWebView().loadUrl(url);
                                                }
                                            });
                                        }
                                    }
                                }, new Action1<Throwable>() {
                                    @Override
                                    public void call(Throwable throwable) {
                                        AppLogger.info("throwable : " + throwable.getMessage());
                                        if (!isFinishedOrDestroyed()) {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // A failed refresh still opens the page, only
                                                    // without the new cookies.
                                                    getWebView().loadUrl(url);
                                                }
                                            });
                                        }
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

    /**
     * A page that fails to load ends the loading view and says so.
     */
    protected void showErrorView(boolean show) {
        // The loading view is hidden in every case; the toast appears only when show is true.
        hideLoading();
        if (show) {
            Toast.makeText(this, R.string.web_load_failed, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected WebViewClient createWebViewClient() {
        return new ShareWebViewClient();
    }

    @Override
    protected WebChromeClient createWebChromeClient() {
        // Ties page events to the screen: it supplies the video poster, logs JavaScript dialogs,
        // ends the loading view at 90 percent progress and shows the page title when no custom
        // title was given.
        return new WebChromeClient() {
            @Override public Bitmap getDefaultVideoPoster() {
                return BitmapFactory.decodeResource(getContext().getResources(), R.drawable.video_poster);
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                AppLogger.infoFormat("onJsAlert {}, {}", url, message);
                // Once the activity is destroyed, returning true marks the dialog as handled, so
                // no dialog is attached to a dead window.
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
                // The loading view ends once progress reaches 90 rather than 100. isLoading keeps
                // later progress events from hiding it again.
                if (newProgress >= 90 && isLoading()) {
                    hideLoading();
                }
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                // A custom title from the intent always wins; the page title is used only when
                // none was given, and empty page titles are ignored.
                if (TextUtils.isEmpty(customTitle) && !TextUtils.isEmpty(title)) {
                    mTitleBar.setTitle(title);
                }
            }
        };
    }

    @Override
    protected void configureCookies(CookieManager cookieManager, String url) {
        super.configureCookies(cookieManager, url);

        LoginManager loginManager = LoginManager.getInstance();
        if (loginManager.isLoggedIn()) {
            cookieManager.setCookie("web.wifichain.com", formatCookie("userId", loginManager.getPassportInfo().getUserId()));
            cookieManager.setCookie("web.wifichain.com", formatCookie("cUserId", loginManager.getPassportInfo().getCUserId()));
            cookieManager.setCookie("web.wifichain.com", formatCookie("serviceToken", loginManager.getServiceInfo("wifichain_web").getServiceToken()));
        }
    }

    @Override
    protected void setupWebView(WebView webView) {
        // Falls back to a layout lookup when no WebView is passed in.
        if(null == webView){
            webView = ((WebView) findViewById(R.id.common_web_view));
        }
        super.setupWebView(webView);
    }

    /**
     * Turns wifichain: share links into share actions, lets http and https pages load through the
     * default client, and hands every other scheme to the system.
     */
    public class ShareWebViewClient extends DefaultWebViewClient {
        /**
         * Reads the target parameter and dispatches on it case-insensitively. A missing or unknown
         * target, and miliao, do nothing, so no hook is reported.
         */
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
                // Only the share authority is handled here; other wifichain: links fall through to
                // the default handling at the end.
                if (uri.getAuthority().equalsIgnoreCase("share")) {
                    // The loading view stays up while the icon may need fetching; every branch
                    // below hides it before dispatching.
                    showLoading();
                    String temp = uri.getQueryParameter("msg");
                    if (temp != null) {
                        shareMessage = temp;
                        // shareText always mirrors the latest message.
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
                        // A different icon URL drops the cached thumbnail so that it is fetched
                        // again; the same URL keeps it.
                        if (!temp.equals(iconUrl)) {
                            thumbBitmap = null;
                        }
                        iconUrl = temp;
                    }

                    // Dispatches at once when there is no icon or it is already decoded; otherwise
                    // it fetches the icon bytes with Glide and dispatches from the callbacks.
                    // Example: a first link with iconurl set and no thumbnail takes the Glide
                    // branch, while repeating it with the same iconurl dispatches directly.
                    if (iconUrl == null || thumbBitmap != null) {
                        hideLoading();
                        handleTarget(uri);
                    } else {
                        // The fetched bytes are cached on disk. The share still runs when the load
                        // fails, and WeChat shares then use the launcher-icon fallback from
                        // getShareThumb.
                        Glide.with(CommonWebActivity.this.activity).load(iconUrl)
                                .asBitmap().toBytes()
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                .into(new SimpleTarget<byte[]>() {

                                    @Override
                                    public void onResourceReady(byte[] resource, GlideAnimation<? super byte[]> glideAnimation) {
                                        hideLoading();

                                        AppLogger.info("onResourceReady");
                                        if (resource != null) {
                                            thumbBitmap = BitmapFactory.decodeByteArray(resource, 0, resource.length);
                                        }

                                        handleTarget(uri);
                                    }

                                    @Override
                                    public void onLoadFailed(Exception e, Drawable errorDrawable) {
                                        super.onLoadFailed(e, errorDrawable);

                                        AppLogger.info("onLoadFailed");
                                        hideLoading();

                                        handleTarget(uri);
                                    }

                                });
                    }
                    // Returning true stops the WebView from loading the share link itself.
                    return true;
                }
            }else if (url.startsWith("http:") || url.startsWith("https:")){
                // http: and https: URLs are left to the default handling
               return super.shouldOverrideUrlLoading(view, url);
            }else{
                // 处理非合法协议、非http:或者https:开头的URL
                // Otherwise allow the OS to handle it
                try{
                    // Any other scheme goes to an app through a browsable VIEW intent, kept
                    // implicit by clearing the component and selector, and NEW_TASK starts it in
                    // its own task. If this throws, the error is logged and the URL falls to the
                    // default handling below.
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

            // Reached by non-share wifichain: links and when handing a URL to another app fails.
            return super.shouldOverrideUrlLoading(view, url);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.common_web_activity;
    }

    @Override
    protected void initViews() {
        // The base setup and the first load run before the title bar and the settings below are
        // applied.
        super.initViews();

        setupTitleBar();

        if(Build.VERSION.SDK_INT >=Build.VERSION_CODES.LOLLIPOP) {
            WebView.enableSlowWholeDocumentDraw(); // lets captureWebView draw the whole page, not only the visible part
        }

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            WebSettings webSettings = mWebView.getSettings();
            // Compatibility mode lets an https page load some http content.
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
        // Read after the base has read the URL; it is null when the extra is absent, which
        // setupTitleBar turns into an empty title.
        customTitle = getIntent().getStringExtra("common_web_title");
    }

    @Override
    protected void onDestroy() {
        // The field is cleared only after the base teardown has released the WebView.
        super.onDestroy();
        mWebView = null;
    }
}
