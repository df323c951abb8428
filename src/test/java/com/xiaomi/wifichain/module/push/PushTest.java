/*
 * Exercises push registration and notification clicks against an in-process backend server. Each
 * click is sent as an explicit broadcast to the push receiver, and the main looper is drained so
 * the handling finishes before anything is asserted. The intents that result are read from the
 * application's started-activity queue, and the helper that reads one asserts it targets the main
 * screen. Together the tests cover registration after login and its removal on logout, and routing
 * a clicked push by its id or, for an unknown id, by its type. They also cover holding a click
 * made while logged out until the pending queue is flushed after sign-in.
 */
package com.xiaomi.wifichain.module.push;

import static com.xiaomi.wifichain.module.push.PushTestSupport.signIn;
import static com.xiaomi.wifichain.block.BlockTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.xiaomi.wifichain.base.ChainApplication;
import com.xiaomi.wifichain.main.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private Application app;

    @Before
    public void setUp() {
        // The backend is started before each test so that sign-in and registration calls have
        // something to reach.
        BackendServer.start();
        app = RuntimeEnvironment.getApplication();
    }

    /** A clicked notification, as the push stand-in delivers it: an explicit broadcast. */
    private void click(String pushid, String type, String param) {
        // setClass makes the broadcast explicit, so it goes straight to the receiver without
        // matching a manifest filter. The extras mark it as a click and carry its push id, type
        // and param.
        app.sendBroadcast(new Intent("com.xiaomi.mipush.RECEIVE_MESSAGE").setClass(app, MiPushMessageReceiver.class)
                .putExtra("mipush_kind", "click").putExtra("pushid", pushid)
                .putExtra("type", type).putExtra("param", param));
        // Idling the main looper runs the receiver and anything it posts before the caller looks
        // at started activities.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent nextMain() {
        // Pops the next started activity and fails the test unless it targets MainActivity. The
        // intent is returned so the caller can check its extras.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void mainScreenRegistersAfterLoginAndLogoutStopsPush() throws Exception {
        String userId = signIn();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Registration happens asynchronously after the main screen is set up, so the test polls
        // until the backend lists a push id for this user.
        waitFor(() -> !BackendServer.pushIds(userId).isEmpty());

        // Action 15, delivered as a new intent, logs the user out. The wait below confirms this by
        // the login screen being started.
        main.newIntent(new Intent().putExtra("key_intent_action", 15));
        waitFor(() -> {
            Intent next = shadowOf(app).getNextStartedActivity();
            return next != null && String.valueOf(next.getComponent()).contains("LoginLocalActivity");
        });
        // unregistered: the push never arrives, so nothing waits for the next login
        click("time", null, null);
        // A later sign-in followed by a flush of pending pushes must start nothing, which shows
        // the earlier click was neither delivered nor kept.
        signIn();
        ChainApplication.pushManager.flushPending();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void clickedPushOpensWhatItsHandlerNames() throws Exception {
        signIn();
        PushManager.initPush(app);
        shadowOf(Looper.getMainLooper()).idle();

        click("topic", null, "https://web.wifichain.com/record");
        Intent web = nextMain();
        // A web-link push becomes action 16, and the link's URL is carried in key_show_url.
        assertEquals(16, web.getIntExtra("key_intent_action", 0));
        assertEquals("https://web.wifichain.com/record", web.getStringExtra("key_show_url"));

        // an unknown pushid falls back to the "default" handler, which routes by type
        click("no-such-id", "tab", "2");
        Intent tab = nextMain();
        // The tab type becomes action 9, and the param "2" is parsed into the integer tab id 2.
        assertEquals(9, tab.getIntExtra("key_intent_action", 0));
        assertEquals(2, tab.getIntExtra("extra_tab_id", -1));
    }

    @Test
    public void pushWhileLoggedOutWaitsForMainActivity() throws Exception {
        PushManager.initPush(app);
        shadowOf(Looper.getMainLooper()).idle();
        click("time", null, null);
        // While logged out the click is held, so nothing is started yet.
        assertNull(shadowOf(app).getNextStartedActivity());

        signIn();
        ChainApplication.pushManager.flushPending();
        // After sign-in, the flush replays the held click, and the time push lands on tab 1.
        assertEquals(1, nextMain().getIntExtra("extra_tab_id", -1));
    }
}
