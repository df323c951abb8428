/* Stand-in for the sign-in SDK (not served): a plain replacement written from the app's callers. */
package com.xiaomi.passport.accountmanager;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.xiaomi.accountsdk.account.data.ExtendedAuthToken;
import com.xiaomi.passport.servicetoken.ServiceTokenFuture;
import com.xiaomi.passport.servicetoken.ServiceTokenResult;

import java.util.UUID;

import backend.TokenAuthority;

/**
 * Xiaomi accounts kept in Android's AccountManager (type "com.xiaomi"): the pass token is the
 * account's password, each service's token is its auth token in the plain "token,security" form.
 * This host has no system account service, so only local accounts exist. Service tokens come
 * from backend.TokenAuthority. Callbacks run once, on the given handler (the main thread if null).
 */
public class MiAccountManager {
    private static final String ACCOUNT_TYPE = "com.xiaomi";
    private static MiAccountManager instance;

    private final Context context;
    private final AccountManager accountManager;
    private volatile boolean useLocal = true;

    private MiAccountManager(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.accountManager = AccountManager.get(this.context);
    }

    public static synchronized MiAccountManager get(Context context) {
        if (instance == null) {
            instance = new MiAccountManager(context);
        }
        return instance;
    }

    public boolean canUseSystem() {
        return false;
    }

    public void setUseSystem() {
        // Only flips the flag that isUseLocal reads; every lookup here still goes to the local
        // AccountManager, whereas the SDK's manager switches to the system's Xiaomi accounts.
        useLocal = false;
    }

    public void setUseLocal() {
        useLocal = true;
    }

    public boolean isUseLocal() {
        return useLocal;
    }

    public Account getXiaomiAccount() {
        Account[] accounts = accountManager.getAccountsByType(ACCOUNT_TYPE);
        return accounts.length > 0 ? accounts[0] : null;
    }

    public boolean addAccountExplicitly(Account account, String password, Bundle userData) {
        return accountManager.addAccountExplicitly(account, password, userData);
    }

    public String getPassword(Account account) {
        return accountManager.getPassword(account);
    }

    public String getUserData(Account account, String key) {
        return accountManager.getUserData(account, key);
    }

    public void setUserData(Account account, String key, String value) {
        accountManager.setUserData(account, key, value);
    }

    public String peekAuthToken(Account account, String serviceId) {
        return accountManager.peekAuthToken(account, serviceId);
    }

    public void setAuthToken(Account account, String serviceId, String authToken) {
        accountManager.setAuthToken(account, serviceId, authToken);
    }

    /** The cached token of the service, else a new one issued against the account's pass token. */
    public ServiceTokenFuture getServiceToken(Context context, String serviceId) {
        Account account = getXiaomiAccount();
        if (account == null) {
            return new ServiceTokenFuture(new ServiceTokenResult.Builder(serviceId)
                    .errorCode(ServiceTokenResult.ErrorCode.ERROR_NO_ACCOUNT)
                    .errorMessage("no account").build());
        }
        ExtendedAuthToken cached = ExtendedAuthToken.parse(peekAuthToken(account, serviceId));
        if (cached == null) {
            ExtendedAuthToken pass = ExtendedAuthToken.parse(getPassword(account));
            String token = pass == null ? null
                    : TokenAuthority.refreshServiceToken(account.name, pass.authToken);
            if (token == null) {
                return new ServiceTokenFuture(new ServiceTokenResult.Builder(serviceId)
                        .errorCode(ServiceTokenResult.ErrorCode.ERROR_AUTH_FAILED)
                        .errorMessage("pass token refused").build());
            }
            cached = ExtendedAuthToken.build(token, UUID.randomUUID().toString());
            setAuthToken(account, serviceId, cached.toPlain());
        }
        return new ServiceTokenFuture(new ServiceTokenResult.Builder(serviceId)
                .serviceToken(cached.authToken).security(cached.security).build());
    }

    /** Drops the cached token, so the next getServiceToken issues a new one. */
    public ServiceTokenFuture invalidateServiceToken(Context context, ServiceTokenResult result) {
        Account account = getXiaomiAccount();
        if (account != null && result != null) {
            setAuthToken(account, result.sid, null);
        }
        return new ServiceTokenFuture(result);
    }

    public AccountManagerFuture<Boolean> removeAccount(Account account,
                                                       AccountManagerCallback<Boolean> callback, Handler handler) {
        return deliver(accountManager.removeAccountExplicitly(account), callback, handler);
    }

    /**
     * Signing in happens on the app's own login screen; with no account on the device there is
     * no sign-in page here to show, so the request ends as canceled.
     */
    public AccountManagerFuture<Bundle> addXiaomiAccount(String serviceId, Activity activity,
                                                         AccountManagerCallback<Bundle> callback, Handler handler) {
        Bundle result = new Bundle();
        Account account = getXiaomiAccount();
        if (account != null) {
            result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, true);
            result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
            result.putString(AccountManager.KEY_ACCOUNT_TYPE, ACCOUNT_TYPE);
        } else {
            result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
            result.putInt(AccountManager.KEY_ERROR_CODE, AccountManager.ERROR_CODE_CANCELED);
        }
        return deliver(result, callback, handler);
    }

    private static <V> AccountManagerFuture<V> deliver(V value, final AccountManagerCallback<V> callback, Handler handler) {
        final DoneFuture<V> future = new DoneFuture<>(value);
        if (callback != null) {
            (handler != null ? handler : new Handler(Looper.getMainLooper())).post(new Runnable() {
                @Override
                public void run() {
                    callback.run(future);
                }
            });
        }
        return future;
    }

    private static class DoneFuture<V> implements AccountManagerFuture<V> {
        private final V value;

        DoneFuture(V value) {
            this.value = value;
        }

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            return false;
        }

        @Override
        public boolean isCancelled() {
            return false;
        }

        @Override
        public boolean isDone() {
            return true;
        }

        @Override
        public V getResult() {
            return value;
        }

        @Override
        public V getResult(long timeout, java.util.concurrent.TimeUnit unit) {
            return value;
        }
    }
}
