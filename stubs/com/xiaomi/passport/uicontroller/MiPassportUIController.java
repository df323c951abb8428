/* Stand-in for the sign-in SDK (not served): a plain replacement written from the app's callers. */
package com.xiaomi.passport.uicontroller;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import com.xiaomi.accountsdk.account.XMPassport;
import com.xiaomi.accountsdk.account.data.AccountInfo;
import com.xiaomi.accountsdk.account.data.ExtendedAuthToken;
import com.xiaomi.accountsdk.account.data.NotificationAuthResult;
import com.xiaomi.accountsdk.account.data.NotificationLoginEndParams;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Runs the steps that end a notification page, off the main thread, as futures. */
public class MiPassportUIController {
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();
    private final Context context;

    private MiPassportUIController(Context context) {
        this.context = context.getApplicationContext();
    }

    public static MiPassportUIController get(Context context) {
        return new MiPassportUIController(context);
    }

    /** Adds the account to Android's AccountManager (type com.xiaomi), or updates its tokens. */
    public MiPassportLoginFuture.AddOrUpdateAccountFuture addOrUpdateAccountManager(
            final AccountInfo info, MiPassportLoginFuture.AddOrUpdateUICallback callback) {
        MiPassportLoginFuture.AddOrUpdateAccountFuture future = new MiPassportLoginFuture.AddOrUpdateAccountFuture(() -> {
            AccountManager manager = AccountManager.get(context);
            Account account = new Account(info.getUserId(), "com.xiaomi");
            String passToken = ExtendedAuthToken.build(info.getPassToken(), info.getPsecurity()).toPlain();
            if (!manager.addAccountExplicitly(account, passToken, null)) {
                manager.setPassword(account, passToken);
            }
            return true;
        }, callback);
        EXECUTOR.execute(future);
        return future;
    }

    public MiPassportLoginFuture.NotificationAuthFuture onNotificationAuthEnd(
            final String authToken, MiPassportLoginFuture.NotificationAuthUICallback callback) {
        MiPassportLoginFuture.NotificationAuthFuture future = new MiPassportLoginFuture.NotificationAuthFuture(
                () -> new NotificationAuthResult(authToken), callback);
        EXECUTOR.execute(future);
        return future;
    }

    /** Logs in with the pass token the page handed back. */
    public MiPassportLoginFuture.NotificationLoginFuture onNotificationLoginEnd(
            final NotificationLoginEndParams params, MiPassportLoginFuture.NotificationLoginUICallback callback) {
        MiPassportLoginFuture.NotificationLoginFuture future = new MiPassportLoginFuture.NotificationLoginFuture(
                () -> XMPassport.loginByPassToken(params.userId, params.serviceId, null, params.passToken), callback);
        EXECUTOR.execute(future);
        return future;
    }
}
