/*
 * Each test signs in, grants the main screen's permissions and builds MainActivity with an int
 * action under "key_intent_action", either at creation or later through newIntent. started() pulls
 * the app's queue of started intents to find the screen an action opened. MineTests.idle and
 * waitFor let posted work and backend calls finish before the tab selection, fragment visibility,
 * EventBus registration, login state or push ids are checked.
 */
package com.xiaomi.wifichain.main;

import static com.xiaomi.wifichain.mine.MineTests.idle;
import static com.xiaomi.wifichain.mine.MineTests.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;

import com.xiaomi.wifichain.R;
import com.xiaomi.wifichain.block.BlockFragment;
import com.xiaomi.wifichain.common.api.LoginManager;
import com.xiaomi.wifichain.mine.MineFragment;
import com.xiaomi.wifichain.mine.MineTests;
import com.xiaomi.wifichain.model.Events;
import com.xiaomi.wifichain.module.login.LoginLocalActivity;
import com.xiaomi.wifichain.module.newfeature.ProtocolFeatureActivity;
import com.xiaomi.wifichain.module.webview.CommonWebActivity;
import com.xiaomi.wifichain.wifi.WiFiFragment;

import backend.BackendServer;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The main screen: its tabs, the intent actions that reach it, logout and the account exception. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // MineTests.signIn runs before every test, so each one starts with a signed-in user.
        MineTests.signIn();
        // Granted up front. started() still passes over any permission screens that get requested.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /**
     * In these tests, 0 is a plain start, 9 selects the tab given in "extra_tab_id", 10 opens the
     * class named in "target_activity", and 16 opens the URL in "key_show_url".
     */
    private static Intent action(int action) {
        return new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("key_intent_action", action);
    }

    private ActivityController<MainActivity> start(Intent intent) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // Runs what the new screen posted during setup, so its tabs exist before the test looks at
        // them.
        idle();
        return controller;
    }

    /** The next started activity of that class, passing over others (permission requests). */
    private Intent started(Class<?> activity) {
        Intent intent;
        // Intents it passes over are consumed and lost. When nothing matches, the queue ends up
        // empty and null is returned.
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && activity.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        return null;
    }

    @Test
    public void theThreeTabsSwitch() {
        MainActivity main = start(action(0)).get();
        // A plain start shows the block tab, which is index 1. Index 0 is WiFi and index 2 is
        // Mine.
        assertTrue(main.tabs[1].fragment instanceof BlockFragment);
        assertTrue(main.mMainBlock.isSelected());

        main.mMainMine.performClick();
        idle();
        assertTrue(main.tabs[2].fragment instanceof MineFragment);
        assertTrue(main.tabs[2].fragment.isVisible());
        assertTrue(main.tabs[1].fragment.isHidden());

        main.mMainWiFi.performClick();
        idle();
        assertTrue(main.tabs[0].fragment instanceof WiFiFragment);
        assertTrue(main.mMainWiFi.isSelected());
        assertFalse(main.mMainMine.isSelected());
    }

    @Test
    public void aDestroyedMainScreenIsLetGo() {
        ActivityController<MainActivity> controller = start(action(0));
        assertSame(controller.get(), MainActivity.instance);
        controller.pause().stop().destroy();
        // Destroy must clear the static instance and unregister from EventBus, so nothing keeps
        // the dead screen alive.
        assertNull(MainActivity.instance);
        assertFalse(EventBus.getDefault().isRegistered(controller.get()));
    }

    @Test
    public void backOnATabThatKeepsNoHistoryMovesTheAppBehindWithoutClosingIt() {
        MainActivity main = start(action(0)).get();
        main.onBackPressed();
        idle();
        assertFalse(main.isFinishing());
        assertTrue(main.tabs[1].fragment.isVisible());
    }

    @Test
    public void intentActionsWorkOnAColdStartAndOnANewIntent() {
        // On a cold start, action 9 with tab 2 must select Mine.
        ActivityController<MainActivity> controller = start(action(9).putExtra("extra_tab_id", 2));
        assertTrue(controller.get().mMainMine.isSelected());

        // newIntent sends the later actions to the same instance instead of building a new one.
        controller.newIntent(action(10).putExtra("target_activity", ProtocolFeatureActivity.class.getName()));
        assertNotNull(started(ProtocolFeatureActivity.class));

        controller.newIntent(action(16).putExtra("key_show_url", "https://web.service.example/page"));
        assertNotNull(started(CommonWebActivity.class));

        controller.newIntent(action(9).putExtra("extra_tab_id", 0));
        idle();
        assertTrue(controller.get().mMainWiFi.isSelected());
    }

    @Test
    public void logoutFromMineUnregistersPushClearsTheAccountAndOpensLogin() {
        ActivityController<MainActivity> controller = start(action(0));
        // Waits until the backend has a push id for the user, so the later check that it is gone
        // has something to see removed.
        waitFor("push registration", () -> !BackendServer.pushIds(MineTests.USER_ID).isEmpty());
        controller.get().mMainMine.performClick();
        idle();

        controller.get().findViewById(R.id.setting_exit).performClick();
        idle();
        // Confirms the logout dialog by its OK button text.
        MineTests.tapInDialog(app.getString(R.string.common_ok_button));
        // Logout starts MainActivity again. Robolectric only records that start, so the test
        // delivers it by hand to the live instance, which then finishes and opens login.
        controller.newIntent(started(MainActivity.class));
        waitFor("login screen", () -> controller.get().isFinishing());
        assertNotNull(started(LoginLocalActivity.class));
        assertFalse(LoginManager.getInstance().isLoggedIn());
        waitFor("push unregistered", () -> BackendServer.pushIds(MineTests.USER_ID).isEmpty());
    }

    @Test
    public void anAccountExceptionLogsOutWithItsToast() {
        ActivityController<MainActivity> controller = start(action(0));
        // Posting the event on the default bus must lead to the same logout path as the Mine
        // button, ending with the account-exception toast.
        EventBus.getDefault().post(new Events.AccountExceptionEvent());
        controller.newIntent(started(MainActivity.class));
        waitFor("logout", () -> controller.get().isFinishing());
        assertFalse(LoginManager.getInstance().isLoggedIn());
        assertNotNull(started(LoginLocalActivity.class));
        assertEquals(app.getString(R.string.main_handle_account_exception), ShadowToast.getTextOfLatestToast());
    }
}
