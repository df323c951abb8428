package com.xiaomi.wifichain.discovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.webkit.WebView;

import com.xiaomi.wifichain.R;
import com.xiaomi.wifichain.common.api.LoginManagerTest;
import com.xiaomi.wifichain.mine.MineTests;
import com.xiaomi.wifichain.module.terminal.TerminalActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import backend.BackendServer;
import backend.TokenAuthority;

/** Job: the discovery page loads the server's tab link, opens its links as articles, and shows the empty view on failure. */
@RunWith(RobolectricTestRunner.class)
public class DiscoveryFragmentTest {
    /**
     * The URL that the test waits for as the WebView's last loaded URL once the fragment has its
     * tab link.
     */
    private static final String LINK = "https://web.wifichain.com/discovery";

    @Before
    public void setUp() {
        // Gives WebView a current provider package in the shadow, so any code that asks for it
        // gets a value rather than nothing.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.android.webview";
        ShadowWebView.setCurrentWebViewPackage(webView);
        // Started before each test, so the fragment's first request finds the backend up.
        BackendServer.start();
    }

    /**
     * TerminalActivity builds whichever fragment class arrives in the "fragmentClass" extra.
     * setup() takes it to resumed.
     */
    private TerminalActivity openDiscovery() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TerminalActivity.class)
                .putExtra("fragmentClass", DiscoveryFragment.class);
        return Robolectric.buildActivity(TerminalActivity.class, intent).setup().get();
    }

    @Test
    public void loadsTheTabLinkAndOpensArticles() {
        LoginManagerTest.signIn("30001");
        TerminalActivity activity = openDiscovery();
        WebView webView = activity.findViewById(R.id.common_web_view);
        // The link comes back asynchronously, so this polls instead of asserting at once.
        MineTests.waitFor("tab link loaded", () -> LINK.equals(shadowOf(webView).getLastLoadedUrl()));

        // Any http link is taken by the fragment, and it shows up as a started ArticleWebActivity
        // carrying the URL in "common_web_url".
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://example.test/article/1"));
        Intent article = shadowOf(activity).getNextStartedActivity();
        assertEquals(ArticleWebActivity.class.getName(), article.getComponent().getClassName());
        assertEquals("https://example.test/article/1", article.getStringExtra("common_web_url"));
    }

    @Test
    public void aDownloadNoAppOpensLeavesThePage() {
        LoginManagerTest.signIn("30003");
        TerminalActivity activity = openDiscovery();
        // With checkActivities on, startActivity throws when no activity resolves the intent. That
        // drives the download handler into its no-app case, and the activity must survive it.
        shadowOf(activity.getApplication()).checkActivities(true);
        WebView webView = activity.findViewById(R.id.common_web_view);
        // The arguments are the URL, user agent, an empty content disposition, the MIME type and a
        // length of 1.
        shadowOf(webView).getDownloadListener().onDownloadStart("https://example.test/a.bin", "ua", "", "application/octet-stream", 1);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void failureShowsTheEmptyView() {
        String userId = "30002";
        LoginManagerTest.signIn(userId);
        // With its service tokens expired and its pass tokens revoked, the signed-in user's
        // requests can no longer be authorised. The tab-link request therefore fails, and the
        // fragment swaps the WebView for the empty view.
        TokenAuthority.expireServiceTokens(userId);
        TokenAuthority.revokePassTokens(userId);
        TerminalActivity activity = openDiscovery();
        View empty = activity.findViewById(R.id.discovery_empty_view);
        MineTests.waitFor("empty view shown", () -> empty.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, activity.findViewById(R.id.common_web_view).getVisibility());
    }
}
