package com.xiaomi.wifichain.common.api;

import rx.Scheduler;

/**
 * What a request handle needs from the login side: the scheduler its results are handled on, and
 * the recovery of an unauthorized request.
 */
public interface LoginSource {
    Scheduler getScheduler();

    void retryRequest(ApiCallbacks retry);

    void removeRetry(ApiCallbacks retry);
}
