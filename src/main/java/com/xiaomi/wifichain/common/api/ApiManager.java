/*
 * Sets up the app's HTTP stack as a process-wide singleton and runs API requests through it. init
 * must run once before getInstance or getServiceFactory. It builds an ApiManager whose client uses
 * LoginManager as its cookie jar, plus a ServiceFactory with its own client and in-memory cookies.
 * execute turns a ServiceCall into a call on the Retrofit service for the current environment,
 * then hands the resulting observable to an ApiCallbacks that is started on a background looper
 * thread.
 */
package com.xiaomi.wifichain.common.api;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.text.TextUtils;

import com.xiaomi.accountsdk.utils.AccountLog;
import com.xiaomi.wifichain.common.api.interceptor.CacheInterceptor;
import com.xiaomi.wifichain.common.api.interceptor.HeaderInterceptor;
import com.xiaomi.wifichain.common.api.interceptor.LoggingInterceptor;
import com.xiaomi.wifichain.common.api.model.MinaResponse;
import com.xiaomi.wifichain.common.api.service.WifiChainApi;
import com.xiaomi.wifichain.common.feedback.PrefixedLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.Dispatcher;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.internal.Util;

import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import rx.Observable;
import rx.Scheduler;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class ApiManager {
    private static ApiManager instance = null;
    private static ServiceFactory serviceFactory;
    /**
     * Keyed by the service's simple name plus the environment, so a preview and a production
     * instance of the same interface can both stay cached.
     */
    private ConcurrentHashMap<String, Object> serviceCache = new ConcurrentHashMap<>();
    private OkHttpClient httpClient;
    private final LoginManager loginManager;
    private final Scheduler scheduler;

    private ApiManager(Context context, AccountLog accountLog) {

        // The thread must be started before getLooper, which returns null for a thread that is not
        // alive. The looper then backs both the Rx scheduler and the Handler given to
        // LoginManager, so login work and request starts share one thread.
        HandlerThread dispatcher = new DispatcherThread();
        dispatcher.start();
        Looper looper = dispatcher.getLooper();
        if (accountLog == null) {
            accountLog = new PrefixedLogger("Account");
        }
        scheduler = AndroidSchedulers.from(looper);

        loginManager = LoginManager.init(context, scheduler, new Handler(looper), accountLog);

        // With an unbounded queue, ThreadPoolExecutor adds threads only up to its core size, so at
        // most 6 threads run calls. The maximum and the 60-second keep-alive do not change the
        // pool size.
        final Dispatcher dispatcherWrapper = new Dispatcher(
                new ThreadPoolExecutor(6, Integer.MAX_VALUE, 60, TimeUnit.SECONDS,
                        new LinkedBlockingQueue<Runnable>(), Util.threadFactory("OkHttp Dispatcher", false)));

        // Application interceptors run in the order added: headers first, then logging, then the
        // cache interceptor. Cookies for these requests are loaded and saved through LoginManager.
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .dispatcher(dispatcherWrapper)
                .retryOnConnectionFailure(true)
                .connectTimeout(5, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .addInterceptor(new HeaderInterceptor())
                .cookieJar(loginManager);

        builder.addInterceptor(new LoggingInterceptor());

        builder.addInterceptor(new CacheInterceptor());

        httpClient = builder.build();
    }

    public static ApiManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException("ApiManager has not been initialized.");
        }
        return instance;
    }

    /**
     * Returns at once; the observable is attached and started later on the dispatcher thread. A
     * caller that cancels the returned ApiCallbacks before then keeps the request from starting.
     */
    private <T> ApiCallbacks<T> executeCall(final Observable<Response<MinaResponse<T>>> observable, ApiCallbacks.Callback<T> callback) {
        final ApiCallbacks<T> result = new ApiCallbacks<>(loginManager, callback);

        // Runs the request on the dispatcher thread
        Observable.create(new Observable.OnSubscribe<Object>() {
            @Override
            public void call(Subscriber<? super Object> subscriber) {
                try {
                    result.setObservable(observable);

                    if (!result.isCancelled()) {
                        result.start();
                    }
                } catch (Throwable t) {
                    subscriber.onError(t);
                    return;
                }

                subscriber.onNext(null);
                subscriber.onCompleted();

            }
        }).subscribeOn(scheduler).subscribe();

        return result;
    }

    /**
     * Cache key example: WifiChainApi gives "WifiChainApi_" in production and
     * "WifiChainApi_preview" otherwise, so switching environment builds a second service with the
     * other base URL instead of reusing the first. The class must be listed in ApiConfig.SERVERS,
     * since findServer returns null for unknown classes.
     */
    private <S> S createService(Class<S> serviceClass) {
        String env = ApiConfig.isProduction() ? "" : "preview";
        String cacheKey = String.format("%s_%s", serviceClass.getSimpleName(), env);
        Object service = serviceCache.get(cacheKey);
        if (service == null) {
            ApiConfig.ServerEntry entry = ApiConfig.findServer(serviceClass);
            Retrofit.Builder builder = new Retrofit.Builder();
            String url;
            if (ApiConfig.isProduction()) {
                url = entry.getProductionUrl();
            } else {
                url = entry.getPreviewUrl();
            }
            builder.baseUrl(url);
            // createAsync makes the Rx adapter use OkHttp's asynchronous enqueue, so calls run on
            // the OkHttp dispatcher pool rather than on the subscribing thread.
            service = builder
                    .client(httpClient)
                    .addConverterFactory(GsonConverterFactory.create())
                    .addCallAdapterFactory(RxJavaCallAdapterFactory.createAsync())
                    .build().create(serviceClass);
            serviceCache.put(cacheKey, service);
        }
        return (S) service;
    }

    /**
     * Must run once before any other use; a second call throws. A null logger makes the
     * constructor fall back to a PrefixedLogger tagged "Account".
     */
    public static void init(Context context, PrefixedLogger accountLog) {
        if (instance != null) {
            throw new IllegalStateException("ApiManager has already been initialized.");
        }
        instance = new ApiManager(context, accountLog);
        serviceFactory = new ServiceFactory(context);
    }

    public static ServiceFactory getServiceFactory() {
        if (serviceFactory == null) {
            throw new IllegalStateException("ApiManager has not been initialized.");
        }

        return serviceFactory;
    }

    <T> ApiCallbacks<T> execute(ServiceCall<T> call, ApiCallbacks.Callback<T> callback) {
        // The service is resolved for the environment that is current at call time, so a request
        // built after switchEnvironment goes to the newly selected server.
        return executeCall(call.invoke(createService(WifiChainApi.class)), callback);
    }

    /**
     * LoginManager is asked to refresh only when the stored environment actually changes. Services
     * already cached for the old environment stay cached under their own key.
     */
    public void switchEnvironment(int env) {
        if (ApiConfig.setServerEnv(env)) {
            loginManager.refreshIfNeeded();
        }
    }

    private static class DispatcherThread extends HandlerThread {
        DispatcherThread() {
            super("dispatcher", Process.THREAD_PRIORITY_BACKGROUND);
        }
    }

    public static class MemoryCookieJar implements CookieJar {
        private Object lock = new Object();
        private Set<CookieHolder> cookies = Collections.synchronizedSet(new HashSet<CookieHolder>());

        // Drops expired cookies and returns the ones matching the url
        @Override
        public List<Cookie> loadForRequest(HttpUrl url) {
            if (cookies == null || cookies.isEmpty()) {
                return Collections.emptyList();
            }

            List<Cookie> validCookies = new ArrayList<>();
            synchronized (lock) {
                // Expired cookies are removed through the iterator during the scan, even if they
                // would have matched. A cookie whose expiresAt is one millisecond in the past is
                // dropped, not sent.
                for (Iterator<CookieHolder> it = cookies.iterator(); it.hasNext(); ) {
                    Cookie cookie = it.next().getCookie();
                    if (cookie.expiresAt() < System.currentTimeMillis()) {
                        it.remove();
                    } else if (cookie.matches(url)) {
                        validCookies.add(cookie);
                    }
                }
            }
            return validCookies;
        }

        @Override
        public void saveFromResponse(HttpUrl url, List<Cookie> list) {
            // Each incoming cookie is removed before it is added because Set.add keeps an existing
            // equal element. Removing first lets the newer cookie replace the stored one;
            // CookieHolder decides which cookies count as equal.
            List<CookieHolder> newCookies = CookieHolder.of(list);
            synchronized (lock) {
                for (CookieHolder cookie : newCookies) {
                    cookies.remove(cookie);
                    cookies.add(cookie);
                }
            }
        }
    }

    /**
     * Builds services with a separate OkHttp client that has no logging interceptor and uses
     * MemoryCookieJar instead of LoginManager, so its requests do not share cookies with
     * ApiManager's client.
     */
    public static class ServiceFactory {

        private final CookieJar cookieJar;
        private final OkHttpClient httpClient;
        private final Context context;
        private ConcurrentHashMap<String, Object> serviceCache = new ConcurrentHashMap<>();
        private ServiceFactory(Context context) {
            this.context = context;
            this.cookieJar = new MemoryCookieJar();

            final Dispatcher dispatcherWrapper = new Dispatcher(new ThreadPoolExecutor(6,
                    Integer.MAX_VALUE, 60, TimeUnit.SECONDS,
                    new LinkedBlockingQueue<Runnable>(),
                    Util.threadFactory("OkHttp Dispatcher", false)));

            OkHttpClient.Builder builder = new OkHttpClient.Builder()
                    .dispatcher(dispatcherWrapper)
                    .retryOnConnectionFailure(true)
                    .connectTimeout(5, TimeUnit.SECONDS)
                    .writeTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(15, TimeUnit.SECONDS)
                    .addInterceptor(new HeaderInterceptor())
                    .addInterceptor(new CacheInterceptor())
                    .cookieJar(this.cookieJar);

            this.httpClient = builder.build();
        }

        /**
         * The cache key is only the simple class name, so the first call decides the base URL. A
         * later call with a different url, or a call after an environment switch, gets the service
         * built earlier. A null or empty url falls back to ApiConfig.getBaseUrl.
         */
        public <T> T createService(Class<T> serviceClass, String url) {
            String serviceKey = serviceClass.getSimpleName();
            Object service = serviceCache.get(serviceKey);
            if (service == null) {
                Retrofit.Builder builder = new Retrofit.Builder();
                if (!TextUtils.isEmpty(url)) {
                    builder.baseUrl(url);
                } else {
                    builder.baseUrl(ApiConfig.getBaseUrl());
                }
                // createWithScheduler(Schedulers.io()) makes each returned observable subscribe on
                // the io scheduler, so callers leave the calling thread without adding subscribeOn
                // themselves.
                service = builder
                        .client(httpClient)
                        .addConverterFactory(GsonConverterFactory.create())
                        .addCallAdapterFactory(RxJavaCallAdapterFactory.createWithScheduler(Schedulers.io()))
                        .build().create(serviceClass);
                serviceCache.put(serviceKey, service);
            }
            return (T) service;
        }
    }
}
