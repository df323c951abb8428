package com.xiaomi.wifichain.module.push;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.xiaomi.wifichain.base.ChainApplication;
import com.xiaomi.wifichain.common.api.LoginManagerTest;

import java.time.Duration;
import java.util.concurrent.Callable;

import backend.BackendServer;

/**
 * Signs a fresh user in against the backend replacement, and waits for main-thread results.
 */
public class PushTestSupport {
    private static int nextUser = 80000;

    public static String signIn() {
        BackendServer.start();
        String userId = String.valueOf(nextUser++);
        LoginManagerTest.signIn(userId);
        ChainApplication.loggedIn = true;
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
}
