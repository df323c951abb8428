package com.xiaomi.wifichain.module.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.xiaomi.wifichain.R;
import com.xiaomi.wifichain.base.ChainApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/** Job: the page's wifichain://share link shares to WeChat or Weibo, or says the app is missing. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    /**
     * The share URL is percent-encoded so it survives as a single query value, and each test
     * appends its own target.
     */
    private static final String LINK = "wifichain://share?msg=Title&detail=Detail&shareurl=https%3A%2F%2Fexample.test%2Fs&target=";

    private CommonWebActivity activity;

    @Before
    public void forgetWeChat() throws Exception {
        // A null API means WeChat is absent, so tests that don't install it take the missing-app
        // path.
        setWxApi(null); // kept in a static across tests
    }

    /**
     * The field is private and static, which is why reflection is used and the receiver passed to
     * set is null.
     */
    private static void setWxApi(IWXAPI api) throws Exception {
        Field field = ChainApplication.class.getDeclaredField("wxApi");
        field.setAccessible(true);
        field.set(null, api);
    }

    private void share(String target) {
        activity = CommonWebActivityTest.open(CommonWebActivity.class, "https://example.test/page", "x");
        WebView webView = activity.findViewById(R.id.common_web_view);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // A true result means the client consumed the share link instead of loading it.
        assertTrue(client.shouldOverrideUrlLoading(webView, LINK + target));
    }

    /** WeChat's own API needs the real app; a recording one stands in for it here. */
    private List<BaseReq> installWeChat() throws Exception {
        final List<BaseReq> sent = new ArrayList<>();
        // The dynamic proxy implements every IWXAPI method. sendReq requests are recorded, methods
        // returning boolean answer true, and every other method returns null.
        IWXAPI api = (IWXAPI) Proxy.newProxyInstance(IWXAPI.class.getClassLoader(), new Class[]{IWXAPI.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("sendReq")) {
                        sent.add((BaseReq) args[0]);
                    }
                    return method.getReturnType() == boolean.class ? Boolean.TRUE : null;
                });
        setWxApi(api);
        return sent;
    }

    private void installWeibo(int versionCode) {
        PackageInfo weibo = new PackageInfo();
        weibo.packageName = WeiboShareSDK.WEIBO_PACKAGE;
        weibo.versionCode = versionCode;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(weibo);
    }

    @Test
    public void weChatSessionAndTimelineGetTheSharedPage() throws Exception {
        List<BaseReq> sent = installWeChat();
        share("weixin");
        share("weixinfriend");
        // Requests are recorded in call order: "weixin" maps to the timeline scene and
        // "weixinfriend" to the session scene.
        assertEquals(2, sent.size());
        SendMessageToWX.Req timeline = (SendMessageToWX.Req) sent.get(0);
        SendMessageToWX.Req session = (SendMessageToWX.Req) sent.get(1);
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, timeline.scene);
        assertEquals(SendMessageToWX.Req.WXSceneSession, session.scene);
        assertEquals("Title", session.message.title);
        assertEquals("https://example.test/s", ((WXWebpageObject) session.message.mediaObject).webpageUrl);
        // checkArgs is the SDK's own validation of the request that was built.
        assertTrue(session.checkArgs());
    }

    @Test
    public void weChatMissingIsSaid() {
        share("weixin");
        assertEquals("未安装微信", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void weiboGetsTheText() {
        installWeibo(10000);
        share("weibo");
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(WeiboShareSDK.WEIBO_PACKAGE, sent.getPackage());
        assertEquals("Detail", sent.getStringExtra(TextObject.EXTRA_TEXT));
        // Only the detail text is sent, and no image bytes are attached.
        assertNull(sent.getByteArrayExtra(ImageObject.EXTRA_IMAGE));
    }

    @Test
    public void weiboMissingIsSaid() {
        share("weibo");
        assertEquals("未安装微博", ShadowToast.getTextOfLatestToast());
    }
}
