package com.xiaomi.wifichain.block;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import com.xiaomi.wifichain.base.ChainApplication;
import com.xiaomi.wifichain.common.api.ApiCallbacks;
import com.xiaomi.wifichain.common.api.ApiError;
import com.xiaomi.wifichain.common.api.LoginManagerTest;

import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.function.Function;

import backend.BackendServer;

/**
 * Signs a fresh user in against the backend replacement, and waits for main-thread results.
 */
public class BlockTestSupport {

    private static int nextUser = 70000;

    /** A new user each time, so server state (balls, tasks) starts fresh. */
    public static String signIn() {
        BackendServer.start();
        String userId = String.valueOf(nextUser++);
        LoginManagerTest.signIn(userId);
        ChainApplication.loggedIn = true;
        // What MainActivity asks for at its start, as the user granted it before.
        shadowOf((Application) ChainApplication.appContext).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.GET_ACCOUNTS);
        return userId;
    }

    /** Runs the main looper, its clock moving 10 ms a turn, until the condition holds. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(5);
        }
    }

    /** The data of one API request made through the app's ApiRequests; an error is thrown. */
    @SuppressWarnings("unchecked")
    public static <T> T await(Function<ApiCallbacks.Callback<T>, ?> request) throws Exception {
        final Object[] result = new Object[2];
        final boolean[] done = {false};
        request.apply(new ApiCallbacks.Callback<T>() {
            @Override
            public void onSuccess(T data) {
                result[0] = data;
                done[0] = true;
            }

            @Override
            public void onError(ApiError error) {
                result[1] = error;
                done[0] = true;
            }
        });
        waitFor(() -> done[0]);
        if (result[1] != null) {
            throw (ApiError) result[1];
        }
        return (T) result[0];
    }
}
