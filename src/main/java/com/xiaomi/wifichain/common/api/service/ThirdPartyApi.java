/*
 * Retrofit interface with RxJava Observables for calls whose full address is passed in per call
 * through @Url rather than resolved against a base path. getGrayUpgrade sends its arguments as
 * query parameters and yields the parsed body directly. The two POST methods send form fields and
 * yield the whole Response, so callers can read the status and headers before the body.
 */
package com.xiaomi.wifichain.common.api.service;

import com.xiaomi.wifichain.common.api.model.BaseResponse;
import com.xiaomi.wifichain.common.api.model.ThirdPartyResponse;

import retrofit2.Response;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Query;
import retrofit2.http.Url;

import rx.Observable;

public interface ThirdPartyApi {

    /**
     * Upgrade
     * */
    @GET
    Observable<ThirdPartyResponse.GrayUpgradeResponse> getGrayUpgrade(
            @Url String url,
            @Query("model") String model,
            @Query("version") String version,
            @Query("channel") String channel,
            @Query("filterID") String filterId,
            @Query("locale") String locale,
            @Query("time") String time,
            @Query("s") String signature
    );


    @Headers("Not-Log-Request-Body: true")
    @FormUrlEncoded
    @POST()
    Observable<Response<ThirdPartyResponse.ImageUploadResponse>> uploadImage(
            @Url String url,
            @Field("payload") String payload,
            @Field("_n") String nonce,
            @Field("_t") String time,
            @Field("id") String id,
            @Field("_s") String signature
    );

    /**
     * Takes the same form fields as uploadImage plus extra_data, but reads the body as a plain
     * BaseResponse instead of an image upload response.
     */
    @Headers("Not-Log-Request-Body: true")
    @FormUrlEncoded
    @POST()
    Observable<Response<BaseResponse>> uploadPayloadWithExtra(
            @Url String url,
            @Field("payload") String payload,
            @Field("_n") String nonce,
            @Field("_t") String time,
            @Field("extra_data") String extraData,
            @Field("id") String id,
            @Field("_s") String signature
    );
}
