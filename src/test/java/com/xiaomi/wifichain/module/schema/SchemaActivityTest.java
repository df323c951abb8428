package com.xiaomi.wifichain.module.schema;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.xiaomi.wifichain.base.ChainApplication;
import com.xiaomi.wifichain.common.api.LoginManagerTest;
import com.xiaomi.wifichain.module.push.PushHandler;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Job: a wifichain:// link opens SchemaActivity, which hands its push id and parameter to the push dispatcher. */
@RunWith(RobolectricTestRunner.class)
public class SchemaActivityTest {
    /** Records what the dispatcher hands to the handler of the given push ids. */
    static class Recorder extends PushHandler {
        /**
         * Payloads are kept in arrival order, so a test can tell which handler was chosen and what
         * it received.
         */
        final List<JSONObject> payloads = new ArrayList<>();
        private final String[] pushIds;

        Recorder(Context context, String... pushIds) {
            super(context);
            this.pushIds = pushIds;
        }

        @Override
        public boolean onHandle(JSONObject payload) {
            payloads.add(payload);
            return true;
        }

        @Override
        public String[] getPushIds() {
            return pushIds;
        }
    }

    private SchemaActivity open(String link) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        // Resolving through the package manager first proves that the manifest's intent filter
        // matches this link, before the activity is built directly.
        assertEquals(SchemaActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(intent, 0).activityInfo.name);
        // Only create() is run, so the dispatch and the finish asserted afterwards have to happen
        // during onCreate.
        return Robolectric.buildActivity(SchemaActivity.class, intent).create().get();
    }

    @Test
    public void linkIsDispatchedByItsPushId() throws Exception {
        // The link below carries the same userId, 40001, which selects the handler named in the
        // link.
        LoginManagerTest.signIn("40001");
        Recorder recorder = new Recorder(ChainApplication.appContext, "web_link");
        ChainApplication.pushManager.registerHandler(recorder);

        SchemaActivity activity = open("wifichain://push?pushid=web_link&param=42&userId=40001");
        assertEquals(1, recorder.payloads.size());
        assertEquals("42", recorder.payloads.get(0).getString("param"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void anotherUsersLinkGoesToTheDefaultHandler() throws Exception {
        LoginManagerTest.signIn("40002");
        Recorder linked = new Recorder(ChainApplication.appContext, "web_link");
        Recorder fallback = new Recorder(ChainApplication.appContext, "default");
        ChainApplication.pushManager.registerHandler(linked);
        ChainApplication.pushManager.registerHandler(fallback);

        // The userId 49999 differs from the signed-in 40002, so the handler named in the link is
        // bypassed.
        open("wifichain://push?pushid=web_link&param=42&userId=49999");
        assertEquals("当前账号不一致", ShadowToast.getTextOfLatestToast());
        assertEquals(0, linked.payloads.size());
        // The fallback receives a payload whose pushid has been replaced with "default".
        assertEquals("default", fallback.payloads.get(0).getString("pushid"));
    }
}
