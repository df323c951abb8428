package com.xiaomi.wifichain.common.api;

import com.xiaomi.wifichain.common.api.model.MinaResponse;
import com.xiaomi.wifichain.common.api.service.WifiChainApi;

import retrofit2.l;

import rx.d_2;

/**
 * Picks one WifiChainApi request; ApiManager.execute supplies the service for the current
 * environment.
 */
interface ServiceCall<T> {
    d_2<l<MinaResponse<T>>> invoke(WifiChainApi apis);
}
