package com.xiaomi.wifichain.module.webview;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.xiaomi.accountsdk.account.data.ExtendedAuthToken;
import com.xiaomi.passport.accountmanager.MiAccountManager;
import com.xiaomi.wifichain.base.ChainApplication;
import com.xiaomi.wifichain.common.api.ApiConfig;
import com.xiaomi.wifichain.common.api.LoginManager;

import java.util.function.BooleanSupplier;

import backend.TokenAuthority;

/** Helpers of the web area's tests. */
public class WebTests {
    /** Stores a signed-in user the way the login screen does, with tokens the backend accepts. */
    public static String login(String userId) {
        String passToken = ExtendedAuthToken.build(TokenAuthority.issuePassToken(userId), "psecurity").toPlain();
        String authToken = ExtendedAuthToken.build(TokenAuthority.issueServiceToken(userId), "security").toPlain();
        MiAccountManager accountManager = MiAccountManager.get(ChainApplication.appContext);
        Account account = new Account(userId, "com.xiaomi");
        accountManager.addAccountExplicitly(account, passToken, null);
        accountManager.setAuthToken(account, ApiConfig.API_NAME, authToken);
        LoginManager.getInstance().saveAccountInfo(passToken, userId, "enc" + userId, authToken, ApiConfig.API_NAME);
        ChainApplication.loggedIn = true;
        return userId;
    }

    public static void waitFor(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue(what, condition.getAsBoolean());
    }

    /** The shown text view under root whose text is text, or null. */
    public static TextView findText(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())
                && root.getVisibility() == View.VISIBLE) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
