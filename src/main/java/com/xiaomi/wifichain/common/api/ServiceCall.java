/*
 * Adapts one WifiChainApi request for ApiManager.execute, which supplies the cached service and
 * runs the returned observable.
 */
package com.xiaomi.wifichain.common.api;

import com.xiaomi.wifichain.common.api.model.MinaResponse;
import com.xiaomi.wifichain.common.api.service.WifiChainApi;

import retrofit2.Response;

import rx.Observable;

interface ServiceCall<T> {
    Observable<Response<MinaResponse<T>>> invoke(WifiChainApi apis);
}
