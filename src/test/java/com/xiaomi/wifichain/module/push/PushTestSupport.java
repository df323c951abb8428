/*
 * Signs in a distinct user on each call against the backend server, taking a numeric id that
 * counts up from 80000. It also sets the application's logged-in flag and returns the id it used.
 */
package com.xiaomi.wifichain.module.push;

import com.xiaomi.wifichain.base.ChainApplication;
import com.xiaomi.wifichain.common.api.LoginManagerTest;

import backend.BackendServer;

/**
 * Signs a fresh user in against the backend replacement.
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
}
