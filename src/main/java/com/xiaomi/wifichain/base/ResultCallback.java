/*
 * Callback that delivers one result of type T and also receives the Lifecycle ready hook.
 */
package com.xiaomi.wifichain.base;

public interface ResultCallback<T> extends Lifecycle {
    void onResult(T result);
}
