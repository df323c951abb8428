/*
 * Covers LoginManager's stored sign-in. signIn registers a user the way the login screen does: it
 * gets pass and service tokens from TokenAuthority, adds the account to the device account manager
 * with its auth token, and saves the account info in LoginManager. The test signs in, restarts the
 * application to read the state back from storage, logs out, and restarts again to check that the
 * logout was kept.
 */
package com.xiaomi.wifichain.common.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;

import com.xiaomi.accountsdk.account.XMPassport;
import com.xiaomi.accountsdk.account.data.ExtendedAuthToken;
import com.xiaomi.passport.accountmanager.MiAccountManager;
import com.xiaomi.wifichain.base.ChainApplication;
import com.xiaomi.wifichain.base.TestChainApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.TokenAuthority;
import okhttp3.HttpUrl;

@RunWith(RobolectricTestRunner.class)
public class LoginManagerTest {
    /**
     * Base API URL, used to ask which cookies would be sent to the server.
     */
    static final HttpUrl API = HttpUrl.parse(ApiConfig.getBaseUrl());

    /**
     * Signs the user in as the login screen does: tokens from the sign-in service, the account on
     * the device, then LoginManager.saveAccountInfo.
     */
    public static void signIn(String userId) {
        // The pass token is wrapped with "psecurity" and the service token with "security" into
        // the plain form of an extended auth token.
        String passToken = ExtendedAuthToken.build(TokenAuthority.issuePassToken(userId), "psecurity").toPlain();
        String authToken = ExtendedAuthToken.build(TokenAuthority.issueServiceToken(userId), "security").toPlain();
        MiAccountManager manager = MiAccountManager.get(ChainApplication.appContext);
        Account account = new Account(userId, "com.xiaomi");
        // The pass token is stored as the account's password and the service token as its auth
        // token under the API name.
        manager.addAccountExplicitly(account, passToken, null);
        manager.setAuthToken(account, ApiConfig.API_NAME, authToken);
        // Saves the encrypted user id as well; the test later reads it back through getCUserId.
        LoginManager.getInstance().saveAccountInfo(passToken, userId, XMPassport.encryptUserId(userId),
                authToken, ApiConfig.API_NAME);
    }

    @Test
    public void storedAccountSurvivesRestartAndLogoutClearsIt() {
        // No account exists before signIn in this test.
        assertFalse(LoginManager.getInstance().isLoggedIn());
        signIn("10001");

        // Replaces the application as a process start would, so the checks that follow read the
        // state saved by signIn.
        TestChainApplication.restart();
        LoginManager loginManager = LoginManager.getInstance();
        assertTrue(loginManager.isLoggedIn());
        assertTrue(ChainApplication.loggedIn);
        assertEquals("10001", loginManager.getPassportInfo().getUserId());
        assertEquals(XMPassport.encryptUserId("10001"), loginManager.getPassportInfo().getCUserId());
        assertFalse(loginManager.loadForRequest(API).isEmpty());

        // logout returns an observable; toBlocking().single() waits for its one value.
        assertEquals(LoginState.SUCCESS, loginManager.logout().toBlocking().single());
        assertFalse(loginManager.isLoggedIn());
        assertTrue(loginManager.loadForRequest(API).isEmpty());
        // Logout also removes the account from the device account manager.
        assertNull(MiAccountManager.get(ChainApplication.appContext).getXiaomiAccount());

        // Another restart shows that the logged-out state was kept.
        TestChainApplication.restart();
        assertFalse(LoginManager.getInstance().isLoggedIn());
    }
}
