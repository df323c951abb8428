/*
 * Drives the launcher activity under Robolectric through each route it can take. On a first start
 * it shows a guide, and the start button appears only on the page at index 2; that button opens
 * login. Later starts finish at once and forward to login. Once the guide version is stored and a
 * user is signed in, the launcher opens the protocol page. Its confirm button stays disabled until
 * the checkbox is ticked, and then it opens the main screen, which later starts go to directly.
 * Every route is checked by reading the next started activity's class name.
 */
package com.xiaomi.wifichain.module.newfeature;

import static com.xiaomi.wifichain.wifi.device.WifiTestSupport.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;

import com.xiaomi.wifichain.common.util.PrefUtils;
import com.xiaomi.wifichain.main.MainActivity;
import com.xiaomi.wifichain.module.login.LoginLocalActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The launcher: guide, then login, protocol page or main screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Takes the intent the activity most recently started from Robolectric's queue and returns its
     * target class name. If nothing was started, the queue yields null and the call throws, which
     * fails the test.
     */
    private static String next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void aFirstStartShowsTheGuideWhoseLastPageOpensLoginThenLaterStartsSkipIt() {
        NewFeatureActivity guide = Robolectric.buildActivity(NewFeatureActivity.class).setup().get();
        assertFalse(guide.isFinishing());
        assertEquals(View.GONE, guide.guideTv.getVisibility());
        // Moving to index 2 is what reveals the start button; on earlier pages it stays GONE, as
        // asserted above.
        guide.mViewPager.setCurrentItem(2);
        assertEquals(View.VISIBLE, guide.guideTv.getVisibility());
        guide.guideTv.performClick();
        assertEquals(LoginLocalActivity.class.getName(), next(guide));

        // A second launch in the same test sees what the first run recorded, so it finishes right
        // away and goes straight to login without showing the guide.
        NewFeatureActivity again = Robolectric.buildActivity(NewFeatureActivity.class).setup().get();
        assertTrue(again.isFinishing());
        assertEquals(LoginLocalActivity.class.getName(), next(again));
    }

    @Test
    public void aLoggedInUserGoesToTheProtocolPageWhileItIsBehindThenToMain() {
        // Storing the current guide version under this key makes the launcher treat the guide as
        // seen, so only the login state decides where it goes.
        PrefUtils.putInt(RuntimeEnvironment.getApplication(), "NEW_FEATURE_SHOW_VERSION_KEY", NewFeatureActivity.showVersion);
        signIn();
        NewFeatureActivity start = Robolectric.buildActivity(NewFeatureActivity.class).setup().get();
        assertEquals(ProtocolFeatureActivity.class.getName(), next(start));

        ProtocolFeatureActivity protocol = Robolectric.buildActivity(ProtocolFeatureActivity.class).setup().get();
        // The confirm button starts disabled, and ticking the checkbox is what enables it for the
        // click below.
        assertFalse(protocol.guideTv.isEnabled());
        protocol.confirmCheckbox.setChecked(true);
        protocol.guideTv.performClick();
        assertEquals(MainActivity.class.getName(), next(protocol));

        // After the protocol is confirmed, a fresh launch skips the protocol page and opens the
        // main screen directly.
        NewFeatureActivity later = Robolectric.buildActivity(NewFeatureActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(), next(later));
    }
}
