/*
 * Checks that a request carries the session and client cookies the server needs. setUp starts the
 * backend and signs in user 10001. profile sends one profile request through a shared callback,
 * which adds the data or the error to results. The local await then runs the main looper until
 * something arrives, and profile expects exactly one result.
 */
package com.xiaomi.wifichain.common.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.xiaomi.wifichain.common.api.model.Setting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.BackendServer;
import okhttp3.Cookie;

@RunWith(RobolectricTestRunner.class)
public class ApiRequestsTest {
    /**
     * Collects whatever the callback receives, data or ApiError alike; profile expects exactly one
     * entry.
     */
    private final List<Object> results = new ArrayList<>();

    @Before
    public void setUp() {
        BackendServer.start();
        LoginManagerTest.signIn("10001");
    }

    private final ApiCallbacks.Callback<Setting.ProfileInfo> callback = new ApiCallbacks.Callback<Setting.ProfileInfo>() {
        @Override
        public void onSuccess(Setting.ProfileInfo data) {
            results.add(data);
        }

        @Override
        public void onError(ApiError error) {
            results.add(error);
        }
    };

    private static void await(List<?> list) throws InterruptedException {
        // Gives up silently after 10 seconds; profile's size check then fails if nothing arrived.
        long deadline = System.currentTimeMillis() + 10000;
        while (list.isEmpty() && System.currentTimeMillis() < deadline) {
            // Callbacks are posted to the main looper, so it has to be idled for results to fill.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private Object profile() throws InterruptedException {
        ApiRequests.requestProfile(callback);
        await(results);
        assertEquals(1, results.size());
        return results.get(0);
    }

    @Test
    public void requestCarriesTheSessionAndClientCookies() throws Exception {
        List<String> names = new ArrayList<>();
        // Asks LoginManager for the cookies it would attach to the profile URL, resolved against
        // the API base URL.
        for (Cookie cookie : LoginManager.getInstance().loadForRequest(LoginManagerTest.API.resolve("c/profile/username"))) {
            names.add(cookie.name());
        }
        assertTrue(names.containsAll(Arrays.asList("userId", "serviceToken", "clientId", "versionName",
                "versionCode", "os", "osVersion", "language", "channel")));
        // the server answers only a request whose userId and serviceToken cookies it issued
        assertTrue(profile() instanceof Setting.ProfileInfo);
    }
}
