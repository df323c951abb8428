/*
 * Each test opens the article activity through open(), takes its WebView by id and calls the
 * shadow's WebViewClient or WebChromeClient by hand, as the web engine would. It then checks what
 * the activity did in reply: the intent it started, its loading flag and toast, where the video
 * view is attached, and the orientation it asked for.
 */
package com.xiaomi.wifichain.discovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.xiaomi.wifichain.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Job: the article page hands tel:/smsto: links to the phone and shows video full screen until back. */
@RunWith(RobolectricTestRunner.class)
public class ArticleWebActivityTest {

    /**
     * setup() runs create, start and resume with the URL in the "common_web_url" extra, so the
     * page has already been asked to load when a test begins.
     */
    private ArticleWebActivity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ArticleWebActivity.class)
                .putExtra("common_web_url", "https://example.test/article/1");
        return Robolectric.buildActivity(ArticleWebActivity.class, intent).setup().get();
    }

    @Test
    public void phoneLinksGoToThePhone() {
        ArticleWebActivity activity = open();
        WebView webView = activity.findViewById(R.id.common_web_view);
        assertEquals("https://example.test/article/1", shadowOf(webView).getLastLoadedUrl());

        // A true return means the activity takes the link itself instead of letting the WebView
        // load it. What it did is read back as the next activity it started.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "tel:10086"));
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(Uri.parse("tel:10086"), dial.getData());

        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "smsto:10086"));
        assertEquals(Intent.ACTION_SENDTO, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void aFailedPageEndsTheLoadingAndSaysSo() {
        ArticleWebActivity activity = open();
        WebView webView = activity.findViewById(R.id.common_web_view);
        assertTrue(activity.isLoading());
        // The error handler may post its work, so the main looper is idled before the loading flag
        // and the toast are checked.
        shadowOf(webView).getWebViewClient().onReceivedError(webView, -2, "offline", "https://example.test/article/1");
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isLoading());
        assertEquals("页面加载失败", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void videoGoesFullScreenUntilBack() {
        ArticleWebActivity activity = open();
        WebView webView = activity.findViewById(R.id.common_web_view);
        // A one-element array lets the anonymous callback set a flag that the test reads after
        // back.
        final boolean[] hidden = {false};
        View video = new View(activity);
        shadowOf(webView).getWebChromeClient().onShowCustomView(video, new WebChromeClient.CustomViewCallback() {
            @Override
            public void onCustomViewHidden() {
                hidden[0] = true;
            }
        });
        assertTrue(video.isAttachedToWindow());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());

        // Back while the custom view is shown must hide it through the callback, detach it and go
        // back to portrait without finishing the activity.
        activity.onBackPressed();
        assertTrue(hidden[0]);
        assertFalse(video.isAttachedToWindow());
        assertFalse(activity.isFinishing());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
    }
}
