package com.xiaomi.wifichain.common.api.service;

import com.xiaomi.wifichain.common.api.model.BaseResponse;
import com.xiaomi.wifichain.common.api.model.ThirdPartyResponse;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;
import retrofit2.http.Url;

import rx.Observable;

/**
 * Feedback tags of the log service, and the two calls of the developer screen. Every call passes
 * its full url.
 */
public interface LogTagService {

    @GET
    Observable<ThirdPartyResponse.LogTagResponse> getUserTags(@Url String url, @Query("appId") String appId);

    @GET
    Observable<BaseResponse> prepare(@Url String url);

    @FormUrlEncoded
    @POST
    Observable<BaseResponse> applyAdRent(@Url String url, @Field("deviceId") String deviceId,
                                         @Field("clientInfo") String clientInfo, @Field("url") String adUrl);
}
