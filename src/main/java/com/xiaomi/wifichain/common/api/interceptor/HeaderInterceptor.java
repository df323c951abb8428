/*
 * Rebuilds each outgoing request with a User-Agent made of the app name and the Android release,
 * such as "WifiChain Android/9", replacing any User-Agent already set.
 */
package com.xiaomi.wifichain.common.api.interceptor;

import android.os.Build;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * Names the client in every request.
 */
public class HeaderInterceptor implements Interceptor {
    @Override
    public Response intercept(Chain chain) throws IOException {
        return chain.proceed(chain.request().newBuilder()
                .header("User-Agent", "WifiChain Android/" + Build.VERSION.RELEASE)
                .build());
    }
}
