/*
 * Tests the in-app web page activity. The URL and title come from intent extras. Back goes back
 * inside the WebView before it leaves the page, and a close button in the title bar finishes the
 * activity. A full-screen variant lays the web content at the top. Pages on the app's own host get
 * login cookies built from a freshly fetched web service token. Downloads and foreign schemes are
 * handed to other apps through ACTION_VIEW intents. The WebView is Robolectric's shadow, so loads,
 * back calls and the installed clients are read from it.
 */
package com.xiaomi.wifichain.module.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.xiaomi.wifichain.R;
import com.xiaomi.wifichain.common.api.LoginManagerTest;
import com.xiaomi.wifichain.common.api.LoginManager;
import com.xiaomi.wifichain.mine.MineTests;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import backend.TokenAuthority;

/** Job: a web page opens with its title, back and close; own-host cookies; links that leave the app. */
@RunWith(RobolectricTestRunner.class)
public class CommonWebActivityTest {

    /**
     * Builds the given activity class through setup(), which creates, starts and resumes it with
     * the url and title extras. ShareTest also uses this helper.
     */
    static CommonWebActivity open(Class<? extends CommonWebActivity> type, String url, String title) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type)
                .putExtra("common_web_url", url).putExtra("common_web_title", title);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    @Test
    public void pageOpensWithTitleBackAndClose() {
        CommonWebActivity activity = open(CommonWebActivity.class, "https://example.test/page", "活动");
        WebView webView = activity.findViewById(R.id.common_web_view);
        ShadowWebView web = shadowOf(webView);
        assertEquals("https://example.test/page", web.getLastLoadedUrl());
        assertNotNull(MineTests.findText(activity.findViewById(R.id.title_bar), "活动"));

        // With history available, back goes back exactly once inside the WebView and the activity
        // stays open.
        web.setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, web.getGoBackInvocations());
        assertFalse(activity.isFinishing());

        // Finds the close control in the title bar by its text and taps it.
        MineTests.findText(activity.findViewById(R.id.title_bar), "关闭").performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void fullScreenPageOpensUnderATransparentTitle() {
        CommonWebActivity activity = open(CommonWebActivity.class, "https://example.test/page", "x");
        // Passing true selects the full-screen activity class, which is checked from the started
        // intent.
        CommonWebActivity.start(activity, "https://example.test/ad", true);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(FullCommonWebActivity.class.getName(), intent.getComponent().getClassName());

        CommonWebActivity full = Robolectric.buildActivity(FullCommonWebActivity.class, intent).setup().get();
        assertEquals("https://example.test/ad", shadowOf((WebView) full.findViewById(R.id.common_web_view)).getLastLoadedUrl());
        // A top margin of 0 places the web content at the top of its layout rather than below the
        // title bar.
        assertEquals(0, ((FrameLayout.LayoutParams) full.findViewById(R.id.webview_content_layout).getLayoutParams()).topMargin);
    }

    @Test
    public void ownHostGetsLoginCookiesFromAFreshWebToken() {
        String userId = "20001";
        LoginManagerTest.signIn(userId);
        CommonWebActivity activity = open(CommonWebActivity.class, WebUrls.RECORD, null);
        ShadowWebView web = shadowOf((WebView) activity.findViewById(R.id.common_web_view));
        // The page load waits for the token fetch, so the test polls until the URL has been
        // loaded.
        MineTests.waitFor("page loaded", () -> WebUrls.RECORD.equals(web.getLastLoadedUrl()));

        // The host's cookie string must carry the userId and the current web service token. The
        // authority must also accept that token as valid for this user.
        String cookies = CookieManager.getInstance().getCookie(WebUrls.HOST);
        assertTrue(cookies, cookies.contains("userId=" + userId));
        String token = LoginManager.getInstance().getServiceInfo("wifichain_web").getServiceToken();
        assertTrue(cookies, cookies.contains("serviceToken=" + token));
        assertTrue(TokenAuthority.isValidServiceToken(userId, token));
    }

    @Test
    public void aFailedWebTokenRefreshStillLoadsThePage() {
        String userId = "20002";
        LoginManagerTest.signIn(userId);
        // Revoking the user's pass tokens makes the web token refresh fail; the page must still
        // load.
        TokenAuthority.revokePassTokens(userId);
        CommonWebActivity activity = open(CommonWebActivity.class, WebUrls.RECORD, null);
        ShadowWebView web = shadowOf((WebView) activity.findViewById(R.id.common_web_view));
        MineTests.waitFor("page loaded", () -> WebUrls.RECORD.equals(web.getLastLoadedUrl()));
    }

    @Test
    public void aDownloadNoAppOpensLeavesThePage() {
        CommonWebActivity activity = open(CommonWebActivity.class, "https://example.test/page", "x");
        // With checkActivities(true), starting an activity that nothing can handle throws. This
        // covers the case where no app opens the download, after which the page must stay open.
        shadowOf(activity.getApplication()).checkActivities(true);
        shadowOf((WebView) activity.findViewById(R.id.common_web_view)).getDownloadListener()
                .onDownloadStart("https://example.test/a.bin", "ua", "", "application/octet-stream", 1);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void downloadsAndForeignSchemesLeaveTheApp() {
        CommonWebActivity activity = open(CommonWebActivity.class, "https://example.test/page", "x");
        ShadowWebView web = shadowOf((WebView) activity.findViewById(R.id.common_web_view));

        // An APK download becomes an ACTION_VIEW intent on the download URL.
        web.getDownloadListener().onDownloadStart("https://example.test/app.apk", "ua", "", "application/vnd.android.package-archive", 1);
        Intent download = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals(Uri.parse("https://example.test/app.apk"), download.getData());

        // A market: link is claimed by the client, which returns true instead of loading it, and
        // is forwarded as ACTION_VIEW on the same URI.
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(null, "market://details?id=x"));
        Intent foreign = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, foreign.getAction());
        assertEquals(Uri.parse("market://details?id=x"), foreign.getData());
    }
}
