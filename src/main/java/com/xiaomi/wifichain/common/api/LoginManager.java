/*
 * Keeps the signed-in account session for the API client and recovers from unauthorized responses.
 * System logins, local logins, explicit saves and pass-token refreshes all store tokens in
 * AccountInfo. Each then turns the tokens into cookies for every production and preview API host
 * and marks the state VALID. OkHttp reads those cookies through the CookieJar methods.
 * retryRequest drives the state record: a recent VALID resumes the call, while an older one queues
 * it and refreshes by pass token. A failed refresh fails the queue and posts an account event.
 * init must run once before getInstance.
 */
package com.xiaomi.wifichain.common.api;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.xiaomi.accountsdk.account.XMPassport;
import com.xiaomi.accountsdk.account.data.ExtendedAuthToken;
import com.xiaomi.accountsdk.account.exception.IllegalDeviceException;
import com.xiaomi.accountsdk.account.exception.InvalidCredentialException;
import com.xiaomi.accountsdk.account.exception.InvalidUserNameException;
import com.xiaomi.accountsdk.request.AccessDeniedException;
import com.xiaomi.accountsdk.request.AuthenticationFailureException;
import com.xiaomi.accountsdk.request.InvalidResponseException;
import com.xiaomi.accountsdk.utils.AccountLog;
import com.xiaomi.passport.accountmanager.MiAccountManager;
import com.xiaomi.passport.data.XMPassportInfo;
import com.xiaomi.passport.servicetoken.ServiceTokenResult;
import com.xiaomi.passport.utils.HashedDeviceIdUtil;
import com.xiaomi.wifichain.base.ChainApplication;
import com.xiaomi.wifichain.common.api.exception.NeedUserInteractionException;
import com.xiaomi.wifichain.common.app.AppInfo;
import com.xiaomi.wifichain.common.feedback.AppLogger;
import com.xiaomi.wifichain.common.util.PrefUtils;
import com.xiaomi.wifichain.model.Events;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

import org.greenrobot.eventbus.EventBus;

import rx.Observable;
import rx.Scheduler;
import rx.Subscriber;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * Separate locks guard separate data: cookieLock guards the cookie set, retryLock guards the retry
 * queue, and the object monitor is taken only by loadAccountInfo.
 */
public class LoginManager implements LoginSource, CookieJar {

    /**
     * Set once by init and never cleared, so it holds the Context passed to init for as long as
     * the process lives.
     */
    @SuppressLint("StaticFieldLeak")
    private static LoginManager instance;

    /**
     * INITIALIZED and LOGIN_REQUIRED make retryRequest fail calls, VALID resumes or refreshes, and
     * REFRESHING queues.
     */
    private enum State {
        INITIALIZED, VALID, REFRESHING, LOGIN_REQUIRED
    }

    /**
     * state is volatile so retryRequest sees a state written on another thread; timestamp is when
     * the state was last set, and 0 reads as older than the 20 second window.
     */
    private static class StateRecord {
        private volatile State state = State.INITIALIZED;
        private long timestamp = 0;
    }

    private final Context context;
    private final MiAccountManager accountManager;
    private final Scheduler scheduler;
    private final Handler handler;
    private final AccountStore accountStore;

    /**
     * Loaded once in the constructor; every read of the passport and service tokens goes through
     * this object.
     */
    private AccountInfo accountInfo;

    /**
     * Cookies for all hosts, read by loadForRequest and replaced by saveFromResponse, both under
     * cookieLock.
     */
    private Set<CookieHolder> cookies = new HashSet<>();
    private final Object cookieLock = new Object();

    /**
     * Retries parked while a refresh runs; resumePending or failPending drains them when the
     * refresh ends, and removeRetry prunes them earlier.
     */
    private List<ApiCallbacks> pendingRetries = new ArrayList<>();
    private final Object retryLock = new Object();

    private final StateRecord stateRecord = new StateRecord();

    /**
     * Initialize singleton instance.
     *
     * @param logger logger used by the account SDK
     */
    public static LoginManager init(Context context, Scheduler scheduler, Handler handler, AccountLog logger) {
        // A second call throws instead of replacing the instance, so holders of the first instance
        // never end up with a different manager.
        if (instance != null) {
            throw new IllegalStateException("LoginManager has already been initialized.");
        }
        instance = new LoginManager(context, scheduler, handler, logger);
        return instance;
    }

    private LoginManager(Context context, Scheduler scheduler, Handler handler, AccountLog logger) {
        this.context = context;
        this.scheduler = scheduler;
        this.handler = handler;

        // The SDK logger is installed before MiAccountManager and the stored account are touched,
        // so their logging already goes to it.
        AccountLog.setInstance(logger);
        accountManager = MiAccountManager.get(context);
        accountStore = new SharedPrefsStore(context);
        // Runs last because it needs accountManager and accountStore assigned.
        loadAccountInfo();
    }

    /**
     * Singleton instance getter.
     */
    public static LoginManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException("LoginManager has not been initialized.");
        }
        return instance;
    }

    /**
     * Skipping finished callbacks keeps a retry that already completed or failed from being
     * resumed again when the queue drains.
     */
    private void resumeRetry(ApiCallbacks retry) {
        if (!retry.isFinished()) {
            retry.resume();
        }
    }

    /**
     * Fails an unfinished retry with ApiError.UNAUTHORIZED, the outcome for a retry that cannot
     * wait for or obtain a fresh token.
     */
    private void failRetry(ApiCallbacks retry) {
        if (!retry.isFinished()) {
            retry.fail(ApiError.UNAUTHORIZED);
        }
    }

    /**
     * Stores the session and client cookies for every API server.
     */
    private void addCookies(String serviceName) {
        // Only the API service gets cookies; other service names return here with nothing stored,
        // even though their tokens may have been saved.
        if (!ApiConfig.API_NAME.equals(serviceName)) {
            return;
        }
        // Example: with two configured servers the inner loop body runs four times, once per
        // production and preview URL, storing nine cookies for each host.
        for (int index = 0; index < ApiConfig.SERVERS.length; index++) {
            String[] hosts = new String[]{ApiConfig.SERVERS[index].getProductionUrl(),
                    ApiConfig.SERVERS[index].getPreviewUrl()};
            for (int j = 0; j < hosts.length; j++) {
                // The configured URLs must parse, because HttpUrl.parse returns null otherwise and
                // url.host() would then throw.
                HttpUrl url = HttpUrl.parse(hosts[j]);
                assert url != null;
                List<Cookie> cookies = new ArrayList<>(2);
                // One builder is reused: domain, path and the secure flag stay fixed per host
                // while each name and value pair overwrites the previous one before build. No
                // expiry is set, so each cookie keeps OkHttp's default expiry.
                Cookie.Builder builder =
                        new Cookie.Builder().domain(url.host()).path("/");
                // Secure is set on HTTPS hosts only, so Cookie.matches never sends the token
                // cookies to that host over plain HTTP.
                if (url.isHttps()) {
                    builder.secure();
                }
                cookies.add(builder.name("userId").value(accountInfo.getPassportInfo().getUserId()).build());
                // Both identity cookies come from accountInfo, so every caller saves or loads the
                // account before calling here.
                cookies.add(builder.name("serviceToken").value(accountInfo.getServiceInfo(serviceName).getServiceToken()).build());

                // The remaining seven cookies describe the app install and are the same for every
                // host.
                AppInfo info = ChainApplication.getAppInfo();
                cookies.add(builder.name("clientId").value(info.clientId).build());
                cookies.add(builder.name("versionName").value(info.versionName).build());
                cookies.add(builder.name("versionCode").value(String.valueOf(info.versionCode)).build());
                cookies.add(builder.name("os").value(info.os).build());
                cookies.add(builder.name("osVersion").value(info.osVersion).build());
                cookies.add(builder.name("language").value(info.language).build());
                cookies.add(builder.name("channel").value(info.channel).build());

                // Goes through the CookieJar save path so the new values replace earlier cookies
                // that compare equal.
                saveFromResponse(url, cookies);
            }
        }


    }

    private synchronized void loadAccountInfo() {
        // Guards against a second load, which would swap out the account object that other calls
        // already read.
        if (this.accountInfo != null) {
            throw new IllegalStateException("Account info has been loaded.");
        }
        this.accountInfo = AccountInfo.load(accountManager, accountStore);
        // With no stored account the state stays INITIALIZED, so every retry fails until a login.
        if (accountInfo.hasAccount()) {
            if (accountInfo.needsRefresh()) {
                addCookies(ApiConfig.API_NAME);
            }
            // Timestamp 0 makes the session look old: the first retry after startup measures far
            // more than 20 seconds since 0 and refreshes by pass token instead of resuming.
            updateState(ApiConfig.API_NAME, State.VALID, 0);
        }
    }

    /**
     * Empties the queue under retryLock, after the state left REFRESHING: a retry arriving during
     * the loop waits for the lock and then goes by the new state instead of being lost.
     */
    private void resumePending() {
        synchronized (retryLock) {
            Iterator<ApiCallbacks> iterator = pendingRetries.iterator();
            while (iterator.hasNext()) {
                resumeRetry(iterator.next());
                iterator.remove();
            }
        }
    }

    /**
     * The state is set before the queue is failed, so a retry arriving during the drain sees
     * LOGIN_REQUIRED in retryRequest and fails directly instead of being queued after the drain.
     */
    private void onLoginRequired() {
        stateRecord.state = State.LOGIN_REQUIRED;
        updateState(ApiConfig.API_NAME, State.LOGIN_REQUIRED, System.currentTimeMillis());
        failPending();
        AppLogger.debug("LoginManager post AccountException");
        // Subscribers to AccountExceptionEvent on the default EventBus learn that the token
        // refresh failed.
        EventBus.getDefault().post(new Events.AccountExceptionEvent());
    }

    private void failPending() {
        synchronized (retryLock) {
            Iterator<ApiCallbacks> iterator = pendingRetries.iterator();
            while (iterator.hasNext()) {
                failRetry(iterator.next());
                iterator.remove();
            }
        }
    }

    /**
     * Clears the stored account and every cookie and returns to INITIALIZED, so later retries fail
     * with UNAUTHORIZED.
     */
    private void resetAccount() {
        this.accountInfo.clear(accountStore);
        synchronized (cookieLock) {
            cookies.clear();
        }
        updateState(ApiConfig.API_NAME, State.INITIALIZED, System.currentTimeMillis());
    }

    /**
     * Saves the account first because addCookies reads the user id and service token back from
     * accountInfo.
     */
    private void storeLoginResult(Account account, String encryptedUserId, String serviceToken, String serviceName) {
        this.accountInfo.saveAccount(this.accountManager, this.accountStore, account, encryptedUserId, serviceToken);
        addCookies(serviceName);
        // A fresh timestamp means retries in the next 20 seconds resume at once without another
        // refresh.
        updateState(serviceName, State.VALID, System.currentTimeMillis());
    }

    /**
     * Only the API service owns the state record; updates for any other service name are dropped,
     * so refreshing another service's token never changes retry handling.
     */
    private void updateState(String serviceName, State newState, long timestamp) {
        if (ApiConfig.API_NAME.equals(serviceName)) {
            stateRecord.state = newState;
            stateRecord.timestamp = timestamp;
        }
    }

    /**
     * Get service info of a service.
     *
     * @param serviceName name of the service
     * @return the service info
     */
    public AccountInfo.ServiceInfo getServiceInfo(String serviceName) {
        return accountInfo.getServiceInfo(serviceName);
    }

    /**
     * Called by OkHttp for each request: it drops expired cookies from the set while scanning and
     * returns those whose domain, path and secure flag match the URL. An empty set yields an
     * immutable empty list.
     */
    @Override
    public List<Cookie> loadForRequest(HttpUrl url) {
        synchronized (cookieLock) {
            if (cookies == null || cookies.isEmpty()) {
                return Collections.emptyList();
            }

            List<Cookie> activeCookies = new ArrayList<>();
            Iterator<CookieHolder> iterator = cookies.iterator();
            while (iterator.hasNext()) {
                Cookie cookie = iterator.next().getCookie();
                // Expiry is compared with the current time on every scan, so a cookie disappears
                // on the first request after it lapses.
                if (cookie.expiresAt() < System.currentTimeMillis()) {
                    // Remove expired cookies.
                    iterator.remove();
                } else if (cookie.matches(url)) {
                    activeCookies.add(cookie);
                }
            }
            return activeCookies;
        }
    }

    /**
     * Logs in with the account already on the system: the blocking SDK calls run on a new thread,
     * then map runs on the scheduler and stores the tokens on success. A null activity throws at
     * call time, before any subscription.
     */
    public Observable<LoginState> loginSystem(final Activity activity) {
        if (activity == null) {
            throw new IllegalStateException("Activity must be provided when login.");
        }
        // Runs at call time, not on subscribe, so the SDK is in system mode even if the stream is
        // never subscribed.
        accountManager.setUseSystem();
        final String serviceName = ApiConfig.API_NAME;
        return Observable.create(new Observable.OnSubscribe<XMPassportInfo>() {
            @Override
            public void call(Subscriber<? super XMPassportInfo> subscriber) {
                if (!subscriber.isUnsubscribed()) {
                    ServiceTokenResult token = accountManager
                            .getServiceToken(activity, serviceName)
                            .get();

                    // A token that is already valid is invalidated and fetched again, so the login
                    // stores a fresh token rather than a cached one.
                    if (token.errorCode == ServiceTokenResult.ErrorCode.ERROR_NONE) {
                        accountManager.invalidateServiceToken(context, token).get();
                        token = accountManager
                                .getServiceToken(activity, serviceName)
                                .get();
                    }

                    // Only an interaction-needed result with an intent becomes an error carrying
                    // that intent; every other error code still emits passport info and is judged
                    // in map.
                    if (token.errorCode == ServiceTokenResult.ErrorCode.ERROR_USER_INTERACTION_NEEDED
                            && token.intent != null) {
                        subscriber.onError(new NeedUserInteractionException(token.intent));
                    } else {
                        subscriber.onNext(XMPassportInfo.build(context, serviceName));
                        subscriber.onCompleted();
                    }
                }
            }
        })
                .subscribeOn(Schedulers.newThread())
                .observeOn(scheduler)
                .map(new Func1<XMPassportInfo, LoginState>() {
                    @Override
                    public LoginState call(XMPassportInfo info) {
                        LoginState loginState;
                        // NO_ACCOUNT takes precedence over the emitted info when the SDK reports
                        // no account.
                        Account account = accountManager.getXiaomiAccount();
                        if (account == null) {
                            loginState = LoginState.NO_ACCOUNT;
                        } else if (info != null) {
                            loginState = LoginState.SUCCESS;
                            String encryptedUserId = info.getEncryptedUserId();
                            // Token and security are combined into their plain form before
                            // storing, the same form saveAccountInfo receives.
                            String serviceToken =
                                    ExtendedAuthToken.build(info.getServiceToken(), info.getSecurity()).toPlain();
                            storeLoginResult(account, encryptedUserId, serviceToken, serviceName);
                        } else {
                            loginState = LoginState.FAILED;
                        }
                        return loginState;
                    }
                });
    }

    /**
     * Fetches a web-login token for another service. The token is neither stored nor turned into
     * cookies, and the state record is untouched. An empty service or a missing account errors out
     * without starting any thread.
     */
    public Observable<String> getWebToken(final Context context, final String service) {
        if (TextUtils.isEmpty(service)) {
            return Observable.error(new Throwable("args must not be empty."));
        }
        final Account account = accountManager.getXiaomiAccount();
        if (account == null) {
            return Observable.error(new Throwable("Account is null."));
        }

        // When the stored account is a system account and the current system account's name
        // differs from the stored user id, a different account is signed in, so the call errors
        // out before any token request.
        if (isSystemAccount() && !getPassportInfo().getUserId()
                .equals(account.name)) {
            AccountLog.e("LoginManager", "System account is changed");
            return Observable.error(new Throwable("System account is changed."));
        }

        return Observable.create(new Observable.OnSubscribe<ServiceTokenResult>() {
            @Override
            public void call(Subscriber<? super ServiceTokenResult> subscriber) {
                // The SDK service name is the given service behind a weblogin: prefix.
                String serviceName = "weblogin:" + service;
                ServiceTokenResult token = accountManager
                        .getServiceToken(context, serviceName)
                        .get();

                if (token.errorCode == ServiceTokenResult.ErrorCode.ERROR_USER_INTERACTION_NEEDED
                        && token.intent != null) {
                    subscriber.onError(new NeedUserInteractionException(token.intent));
                } else {
                    subscriber.onNext(token);
                    subscriber.onCompleted();
                }
            }
        }).subscribeOn(Schedulers.newThread())
                .map(new Func1<ServiceTokenResult, String>() {
                    @Override
                    public String call(ServiceTokenResult token) {
                        String serviceToken = null;
                        // Any error code reaching map yields null, which the subscriber has to
                        // handle.
                        if (token.errorCode == ServiceTokenResult.ErrorCode.ERROR_NONE) {
                            serviceToken = token.serviceToken;
                        } else {
                            AccountLog.e("LoginManager",
                                    "Web login failed: " + token.errorMessage);
                        }
                        return serviceToken;
                    }
                });
    }

    @Override
    public Scheduler getScheduler() {
        return scheduler;
    }

    /**
     * Logs in through a local account: logout runs first, then the SDK's add-account flow runs for
     * the API service. A null activity throws at call time.
     */
    public Observable<LoginState> loginLocal(final Activity activity) {
        if (activity == null) {
            throw new IllegalStateException("Activity must be provided when login.");
        }

        // Local mode is set before logout so that logout takes its removeAccount path when an
        // account exists.
        accountManager.setUseLocal();
        return logout()
                .flatMap(new Func1<LoginState, Observable<LoginState>>() {
                    @Override
                    public Observable<LoginState> call(LoginState logoutState) {
                        final String serviceName = ApiConfig.API_NAME;

                        return Observable.create(new Observable.OnSubscribe<LoginState>() {
                            @Override
                            public void call(final Subscriber<? super LoginState> subscriber) {
                                // The callback runs on the handler's thread; if the subscriber has
                                // unsubscribed by then nothing is emitted.
                                accountManager.addXiaomiAccount(serviceName, activity, new AccountManagerCallback<Bundle>() {
                                    @Override
                                    public void run(AccountManagerFuture<Bundle> future) {
                                        if (!subscriber.isUnsubscribed()) {
                                            LoginState loginState;
                                            try {
                                                Bundle bundle = future.getResult();
                                                // A true KEY_BOOLEAN_RESULT means the account was
                                                // added; the user id and auth token are then read
                                                // back from the account manager.
                                                if (bundle.getBoolean(AccountManager.KEY_BOOLEAN_RESULT)) {
                                                    loginState = LoginState.SUCCESS;
                                                    Account account = accountManager.getXiaomiAccount();
                                                    String encryptedUserId = accountManager
                                                            .getUserData(account, "encrypted_user_id");
                                                    String authToken = accountManager
                                                            .peekAuthToken(account, serviceName);
                                                    // An added account without an auth token still
                                                    // reports FAILED and stores nothing.
                                                    if (TextUtils.isEmpty(authToken)) {
                                                        AccountLog.w("LoginManager", "Add account failed authToken is null");
                                                        loginState = LoginState.FAILED;
                                                    } else {
                                                        storeLoginResult(account, encryptedUserId, authToken, serviceName);
                                                    }
                                                } else {
                                                    // A cancel error code reports CANCELED, so callers
                                                    // can tell a user cancel from a failure.
                                                    if (bundle.getInt(AccountManager.KEY_ERROR_CODE) == AccountManager.ERROR_CODE_CANCELED) {
                                                        loginState = LoginState.CANCELED;
                                                    } else {
                                                        loginState = LoginState.FAILED;
                                                    }

                                                    AccountLog.w("LoginManager", "Add account failed or canceled.");
                                                }
                                            } catch (OperationCanceledException | IOException | AuthenticatorException e) {
                                                loginState = LoginState.FAILED;
                                                AccountLog.e("LoginManager", "Add account exception", e);
                                            }
                                            subscriber.onNext(loginState);
                                            subscriber.onCompleted();
                                        }
                                    }
                                }, handler);
                            }
                        });
                    }
                });
    }

    /**
     * Replaces the service token through the account manager: a valid token is invalidated and a
     * new one fetched. On success the new token is stored, the cookies are rebuilt and the state
     * becomes VALID. The fetch must finish within 10 seconds or the stream errors with a timeout.
     */
    public Observable<String> refreshServiceToken(final String serviceName) {
        final Account account = accountManager.getXiaomiAccount();
        if (account == null) {
            return Observable.error(new Throwable("Account is null."));
        }

        if (isSystemAccount() && !getPassportInfo().getUserId()
                .equals(account.name)) {
            AccountLog.e("LoginManager", "System account is changed");
            return Observable.error(new Throwable("System account is changed."));
        }

        return Observable.create(new Observable.OnSubscribe<ServiceTokenResult>() {
            @Override
            public void call(Subscriber<? super ServiceTokenResult> subscriber) {
                if (!subscriber.isUnsubscribed()) {
                    ServiceTokenResult token = accountManager
                            .getServiceToken(context, serviceName)
                            .get();

                    // Only a valid token is invalidated; the second fetch is emitted whatever its
                    // error code, and map turns a failed one into null.
                    if (token.errorCode == ServiceTokenResult.ErrorCode.ERROR_NONE) {
                        accountManager.invalidateServiceToken(context, token).get();
                    }
                    subscriber.onNext(accountManager
                            .getServiceToken(context, serviceName)
                            .get());
                    subscriber.onCompleted();
                }
            }
        }).subscribeOn(Schedulers.newThread())
                .observeOn(scheduler)
                .timeout(10, TimeUnit.SECONDS)
                .map(new Func1<ServiceTokenResult, String>() {
                    @Override
                    public String call(ServiceTokenResult token) {
                        String serviceToken = null;
                        if (token.errorCode == ServiceTokenResult.ErrorCode.ERROR_NONE) {
                            // The token is updated before addCookies so the rebuilt cookies carry
                            // the new value.
                            accountInfo.updateServiceToken(accountStore,
                                    serviceName, token.serviceToken, token.security);
                            addCookies(serviceName);
                            updateState(serviceName, State.VALID, System.currentTimeMillis());
                            serviceToken = token.serviceToken;
                        } else {
                            AccountLog.e("LoginManager",
                                    "Refresh service token failed: " + token.errorMessage);
                        }

                        return serviceToken;
                    }
                });
    }

    /**
     * Recover from unauthorized failure.
     */

    @Override
    public void retryRequest(ApiCallbacks retry) {
        // Handles a request that failed as unauthorized. Example: VALID with a timestamp 5 s old
        // resumes the request at once. At 25 s old the request is queued, the state becomes
        // REFRESHING and a pass-token refresh starts. A non-empty token resumes the queue; an
        // empty one or an error fails the queue and posts the account event.
        AppLogger.debug("LoginManager retry");
        if (stateRecord.state == State.VALID) {
            // abs keeps a clock set backwards from giving a negative age, and toSeconds truncates,
            // so an age of 20.9 s counts as 20 and still resumes.
            long sub = Math.abs(System.currentTimeMillis() - stateRecord.timestamp);
            long timeInSecond = TimeUnit.MILLISECONDS.toSeconds(sub);
            if (timeInSecond > 20) {
                // The retry is queued before the state turns REFRESHING, so the drain after the
                // refresh includes it.
                synchronized (retryLock) {
                    pendingRetries.add(retry);
                }
                AppLogger.debug("LoginManager refreshServiceToken");
                // Set before subscribing, so retries arriving while the refresh runs are queued
                // instead of starting another refresh.
                updateState(ApiConfig.API_NAME, State.REFRESHING, System.currentTimeMillis());
                // Both callbacks run on the scheduler because loginByPassToken observes on it.
                loginByPassToken(ApiConfig.API_NAME).subscribe(new Action1<String>() {
                    @Override
                    public void call(String serviceToken) {
                        if (!TextUtils.isEmpty(serviceToken)) {
                            resumePending();
                        } else {
                            AppLogger.debug("LoginManager call failedToRefreshServiceToken");
                            onLoginRequired();
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        AppLogger.debug("LoginManager throw failedToRefreshServiceToken : " + throwable);
                        onLoginRequired();
                    }
                });
            } else {
                resumeRetry(retry);
            }
        } else if (stateRecord.state == State.REFRESHING) {
            synchronized (retryLock) {
                // Read again under the lock: a refresh that ended meanwhile has already emptied
                // the queue, so the retry goes by the new state instead.
                if (stateRecord.state == State.REFRESHING) {
                    pendingRetries.add(retry);
                    return;
                }
            }
            retryRequest(retry);
        } else {
            // INITIALIZED and LOGIN_REQUIRED fail the retry; only a login or saveAccountInfo moves
            // the state back to VALID.
            failRetry(retry);
        }
    }

    /**
     * Stores an account from explicit credentials and marks it VALID with the current time, so
     * retries in the next 20 seconds resume without a refresh. The tokens come in their plain
     * "token,security" form, the auth token being the API service's.
     */
    public void saveAccountInfo(String passToken, String userId, String encryptedUserId,
                                String authToken, String serviceName) {
        // Unlike storeLoginResult, this saves from a user id and pass token rather than an Account
        // object.
        this.accountInfo.saveAccount(accountManager, accountStore, userId, passToken, encryptedUserId, authToken);
        addCookies(serviceName);
        updateState(serviceName, State.VALID, System.currentTimeMillis());
    }

    /**
     * Save cookies of a request.
     *
     * @param url     of the request
     * @param cookies to save
     */

    @Override
    public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
        synchronized (cookieLock) {
            // A HashSet keeps the existing equal element on add, so the old holder is removed
            // first to make the new cookie's value win.
            for (CookieHolder cookie : CookieHolder.of(cookies)) {
                this.cookies.remove(cookie);
                this.cookies.add(cookie);
            }
        }
    }

    @Override
    public void removeRetry(ApiCallbacks retry) {
        synchronized (retryLock) {
            // Drops a retry the caller no longer needs; a retry that is not queued is ignored.
            pendingRetries.remove(retry);
        }
    }

    /**
     * Re-adds the API cookies when the stored account needs it.
     */
    void refreshIfNeeded() {
        if (accountInfo.hasAccount() && accountInfo.needsRefresh()) {
            addCookies(ApiConfig.API_NAME);
        }
    }

    /**
     * Get if current user login
     *
     * @return true if current user login, false if not.
     */
    public boolean isLoggedIn() {
        return accountInfo.hasAccount();
    }

    public boolean isSystemAccount() {
        // Reads the account type recorded in the store, not the account manager's current mode.
        return accountStore.getAccountType() == AccountType.SYSTEM;
    }

    public boolean canUseSystemAccount() {
        return accountManager.canUseSystem();
    }

    public String getSystemAccountName() {
        if (canUseSystemAccount()) {
            AccountManager accountManager = AccountManager.get(context);
            // Returns the first account of the queried type, or null when none exists or system
            // accounts cannot be used.
            Account[] accountList = accountManager.getAccountsByType("com.xiaomi");
            if (accountList.length > 0) {
                return accountList[0].name;
            }
        }
        return null;
    }

    public AccountInfo.PassportInfo getPassportInfo() {
        return accountInfo.getPassportInfo();
    }

    /**
     * Log out current user.
     */
    public Observable<LoginState> logout() {
        // Ends the session on the scheduler. With no SDK account it only resets. In local mode it
        // removes the account and resets only if the removal succeeded. Otherwise it resets local
        // data and leaves the system account in place.
        return Observable.create(new Observable.OnSubscribe<LoginState>() {
            @Override
            public void call(final Subscriber<? super LoginState> subscriber) {
                Account account = accountManager.getXiaomiAccount();
                AppLogger.debug("logout : account = " + account);
                if (account == null) {
                    resetAccount();
                    subscriber.onNext(LoginState.NO_ACCOUNT);
                    subscriber.onCompleted();
                } else if (accountManager.isUseLocal()) {
                    // The removal callback runs on the handler; a refused or thrown removal keeps
                    // the stored account and reports FAILED.
                    accountManager.removeAccount(account, new AccountManagerCallback<Boolean>() {
                        @Override
                        public void run(AccountManagerFuture<Boolean> future) {
                            if (!subscriber.isUnsubscribed()) {
                                LoginState loginState;
                                try {
                                    if (future.getResult()) {
                                        resetAccount();
                                        loginState = LoginState.SUCCESS;
                                    } else {
                                        loginState = LoginState.FAILED;
                                    }
                                } catch (OperationCanceledException | IOException | AuthenticatorException e) {
                                    loginState = LoginState.FAILED;
                                }

                                subscriber.onNext(loginState);
                                subscriber.onCompleted();
                            }
                        }
                    }, handler);
                } else {
                    resetAccount();
                    subscriber.onNext(LoginState.SUCCESS);
                    subscriber.onCompleted();
                }
            }
        }).subscribeOn(scheduler);
    }

    /**
     * Gets a new token for serviceName straight from the passport service using the stored user id
     * and pass token, then stores it like refreshServiceToken. Any failure in the network step
     * emits null, which map turns into a null result.
     */
    public Observable<String> loginByPassToken(final String serviceName) {
        final Account account = accountManager.getXiaomiAccount();
        if (account == null) {
            return Observable.error(new Throwable("Account is null."));
        }

        if (isSystemAccount() && !getPassportInfo().getUserId()
                .equals(account.name)) {
            AccountLog.e("LoginManager", "System account is changed");
            return Observable.error(new Throwable("System account is changed."));
        }
        return Observable.create(new Observable.OnSubscribe<ServiceTokenResult>() {
            @Override
            public void call(final Subscriber<? super ServiceTokenResult> subscriber) {
                if (!subscriber.isUnsubscribed()) {
                    String deviceId;
                    try {
                        // Java evaluates the default argument first, so the hashed id is computed
                        // before the preference is read and its exception falls back to the client
                        // id even when a stored id exists.
                        deviceId = PrefUtils.getString(context, "deviceId",
                                HashedDeviceIdUtil.getHashedDeviceId());
                    } catch (IllegalDeviceException e) {
                        e.printStackTrace();
                        AppLogger.debug("IllegalDeviceException");
                        deviceId = ChainApplication.getAppInfo().clientId;
                    }
                    try {
                        com.xiaomi.accountsdk.account.data.AccountInfo info = null;
                        try {
                            // Checked SDK exceptions are only printed, which leaves info null.
                            info = XMPassport.loginByPassToken(getPassportInfo().getUserId(),
                                    serviceName, deviceId, getPassportInfo().getPassToken());
                        } catch (InvalidResponseException e) {
                            e.printStackTrace();
                        } catch (InvalidCredentialException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        } catch (AccessDeniedException e) {
                            e.printStackTrace();
                        } catch (AuthenticationFailureException e) {
                            e.printStackTrace();
                        } catch (InvalidUserNameException e) {
                            e.printStackTrace();
                        }

                        // With info still null, reading info.serviceToken throws, and the outer
                        // catch turns that into a null emission.
                        subscriber.onNext(new ServiceTokenResult.Builder(serviceName)
                                .serviceToken(info.serviceToken)
                                .security(info.security)
                                .build());
                        subscriber.onCompleted();
                    } catch (Exception e) {
                        // The null reaches map, which logs it and returns null; retryRequest then
                        // treats the empty token as a failed refresh.
                        subscriber.onNext(null);
                        subscriber.onCompleted();
                    }
                }
            }
        }).subscribeOn(Schedulers.newThread())
                .observeOn(scheduler)
                .map(new Func1<ServiceTokenResult, String>() {
                    @Override
                    public String call(ServiceTokenResult token) {
                        String serviceToken = null;
                        // The null check covers the emission from the outer catch.
                        if (token != null && token.errorCode == ServiceTokenResult.ErrorCode.ERROR_NONE) {
                            accountInfo.updateServiceToken(accountStore,
                                    serviceName, token.serviceToken, token.security);
                            addCookies(serviceName);
                            updateState(serviceName, State.VALID, System.currentTimeMillis());
                            serviceToken = token.serviceToken;
                        } else {
                            AccountLog.e("LoginManager",
                                    "Refresh service token failed: " + (token == null ? null : token.errorMessage));
                        }

                        return serviceToken;
                    }
                });
    }
}
