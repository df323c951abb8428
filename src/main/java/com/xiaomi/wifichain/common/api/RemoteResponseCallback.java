/*
 * Adapts a callback that wants type T to one that receives a Remote.Response: the JSON result is
 * read as T with one shared Gson instance and then handed on. Errors pass through unchanged, and a
 * null target callback makes both methods do nothing.
 */
package com.xiaomi.wifichain.common.api;

import com.google.gson.Gson;
import com.xiaomi.wifichain.common.api.model.Remote;

/**
 * Reads the result of a remote call as the caller's class and hands it on.
 */
class RemoteResponseCallback<T> implements ApiCallbacks.Callback<Remote.Response> {
    private static final Gson gson = new Gson();
    private final ApiCallbacks.Callback<T> callback;
    private final Class<T> classz;

    RemoteResponseCallback(ApiCallbacks.Callback<T> callback, Class<T> classz) {
        this.callback = callback;
        this.classz = classz;
    }

    @Override
    public void onSuccess(Remote.Response data) {
        if (callback != null) {
            // A null response gives null without calling Gson.
            callback.onSuccess(data == null ? null : gson.fromJson(data.result, classz));
        }
    }

    @Override
    public void onError(ApiError error) {
        if (callback != null) {
            callback.onError(error);
        }
    }
}
