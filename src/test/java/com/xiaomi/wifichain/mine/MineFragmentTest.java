/*
 * Robolectric tests of the Mine tab on the main screen, opened through MineTests after signing in
 * to the backend server. The header test waits for the nickname and a loaded avatar, then checks
 * the version line. The entries test clicks each settings row and checks which activity starts
 * and, for web pages, which URL the intent carries. The logout test registers an EventBus
 * subscriber and checks that the logout event is posted only after the dialog's OK text is tapped.
 */
package com.xiaomi.wifichain.mine;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.xiaomi.wifichain.R;
import com.xiaomi.wifichain.common.util.VersionUtil;
import com.xiaomi.wifichain.main.MainActivity;
import com.xiaomi.wifichain.model.Events;
import com.xiaomi.wifichain.module.feedback.FeedbackInputActivity;
import com.xiaomi.wifichain.module.webview.CommonWebActivity;
import com.xiaomi.wifichain.module.webview.WebUrls;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MineFragmentTest {
    private MainActivity main;

    @Before
    public void setUp() {
        MineTests.signIn();
        main = MineTests.openMine();
    }

    @Test
    public void headerShowsTheCardsNicknameAvatarAndVersion() {
        TextView name = main.findViewById(R.id.mine_name_tv);
        // Polled rather than asserted once, because the nickname is set after the tab opens.
        MineTests.waitFor("the nickname", () -> "小米粒".contentEquals(name.getText()));
        ImageView avatar = main.findViewById(R.id.mine_profile_iv);
        // the placeholder is a resource's BitmapDrawable; Glide's drawables (faded in, or squared from
        // its memory cache) are not
        MineTests.waitFor("the card's avatar", () -> avatar.getDrawable() != null
                && !(avatar.getDrawable() instanceof BitmapDrawable));
        // The expected text is the version name 1.0.0, a space, then VersionUtil's build info for
        // this activity.
        assertEquals("1.0.0 " + VersionUtil.getBuildInfo(main),
                ((TextView) main.findViewById(R.id.setting_version_tv)).getText().toString());
    }

    @Test
    public void entriesOpenTheirPages() {
        assertOpens(R.id.setting_coin_record, CommonWebActivity.class.getName(), WebUrls.COIN_RECORD_URL);
        assertOpens(R.id.setting_my_exchange, CommonWebActivity.class.getName(), WebUrls.MY_EXCHANGE_URL);
        assertOpens(R.id.confirm_tv_1, CommonWebActivity.class.getName(), WebUrls.FIRST_CONFIRM_URL);
        assertOpens(R.id.confirm_tv_3, CommonWebActivity.class.getName(), WebUrls.SECOND_CONFIRM_URL);
        assertOpens(R.id.setting_binded_wifi, BoundedWiFiActivity.class.getName(), null);
        assertOpens(R.id.setting_feedback, FeedbackInputActivity.class.getName(), null);
    }

    /**
     * Drains the application's started-activity queue first, so the intent checked comes from this
     * click. The URL is matched as a substring of the extras' string form, so the key that holds
     * it is not checked. A null url skips that check for native screens.
     */
    private void assertOpens(int id, String activity, String url) {
        ShadowApplication app = shadowOf(main.getApplication());
        while (app.getNextStartedActivity() != null) {
            // drops what the start of the screen opened
        }
        main.findViewById(id).performClick();
        MineTests.idle();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(activity, started.getComponent().getClassName());
        if (url != null) {
            assertTrue(started.getExtras().toString().contains(url));
        }
    }

    public static class LogoutEvents {
        final List<Events.LogoutEvent> posted = new ArrayList<>();

        @Subscribe
        public void onLogout(Events.LogoutEvent event) {
            posted.add(event);
        }
    }

    @Test
    public void logoutConfirmPostsTheLogoutEvent() {
        LogoutEvents subscriber = new LogoutEvents();
        EventBus.getDefault().register(subscriber);
        try {
            main.findViewById(R.id.setting_exit).performClick();
            MineTests.idle();
            // Clicking exit only shows the confirm dialog, and nothing is posted until OK is
            // tapped.
            assertTrue(subscriber.posted.isEmpty());
            MineTests.tapInDialog(main.getString(R.string.common_ok_button));
            assertEquals(1, subscriber.posted.size());
        } finally {
            // Unregistering in finally keeps this subscriber off the default bus for later tests,
            // even when an assertion fails.
            EventBus.getDefault().unregister(subscriber);
        }
    }
}
