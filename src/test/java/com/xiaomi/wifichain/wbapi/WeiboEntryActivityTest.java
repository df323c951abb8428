/*
 * Tests the activity that Weibo returns to after a share. It reads the error code extra, shows a
 * toast, and finishes. It posts a ShareSuccessEvent on the default EventBus only when the code is
 * 0. Each test installs a package record for com.sina.weibo and subscribes this instance to count
 * events, then unsubscribes in tear-down.
 */
package com.xiaomi.wifichain.wbapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;

import com.sina.weibo.sdk.api.share.BaseResponse;
import com.xiaomi.wifichain.wxapi.ShareSuccessEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The Weibo app's answer to a share: success is said and posted, a cancel is said. */
@RunWith(RobolectricTestRunner.class)
public class WeiboEntryActivityTest {
    /**
     * Filled by the subscriber. JUnit creates a fresh instance for each test, so the list starts
     * empty every time.
     */
    private final List<ShareSuccessEvent> events = new ArrayList<>();

    @Subscribe
    public void onShareSuccess(ShareSuccessEvent event) {
        events.add(event);
    }

    @Before
    public void setUp() {
        PackageInfo weibo = new PackageInfo();
        weibo.packageName = "com.sina.weibo";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(weibo);
        // The test registers before the activity is built, so an event posted during setup is
        // caught.
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        // Unregistering keeps the default bus from holding on to this instance after the test.
        EventBus.getDefault().unregister(this);
    }

    private WeiboEntryActivity answer(int errCode) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WeiboEntryActivity.class)
                .putExtra(BaseResponse.EXTRA_ERR_CODE, errCode);
        return Robolectric.buildActivity(WeiboEntryActivity.class, intent).setup().get();
    }

    @Test
    public void successIsSaidAndPosted() {
        // Error code 0 takes the success path: a toast, one event and a finish.
        WeiboEntryActivity activity = answer(0);
        assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
        assertEquals(1, events.size());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cancelIsSaid() {
        // Code 1 shows the cancel toast, posts no event and still finishes.
        WeiboEntryActivity activity = answer(1);
        assertEquals("分享已取消", ShadowToast.getTextOfLatestToast());
        assertEquals(0, events.size());
        assertTrue(activity.isFinishing());
    }
}
