/*
 * Retrofit service for the main backend, with relative paths resolved against the client's base
 * URL. Every call except getSnsInitInfo returns an Observable of Response wrapping MinaResponse,
 * so a caller can check the HTTP status, then the body's code and msg, and only then read data.
 * getSnsInitInfo yields its body type directly, so a non-2xx reply arrives as an error on the
 * Observable. @FormUrlEncoded POSTs send @Field values as form parameters, and GETs send @Query
 * values in the URL.
 */
package com.xiaomi.wifichain.common.api.service;

import com.xiaomi.wifichain.common.api.model.Admin;
import com.xiaomi.wifichain.common.api.model.BaseResponse;
import com.xiaomi.wifichain.common.api.model.Block;
import com.xiaomi.wifichain.common.api.model.Discovery;
import com.xiaomi.wifichain.common.api.model.MinaResponse;
import com.xiaomi.wifichain.common.api.model.Order;
import com.xiaomi.wifichain.common.api.model.Remote;
import com.xiaomi.wifichain.common.api.model.RouterResponse;
import com.xiaomi.wifichain.common.api.model.Setting;
import com.xiaomi.wifichain.common.api.model.Wifi;

import retrofit2.Response;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

import rx.Observable;

public interface WifiChainApi {
    /**
     * 绑定wifi
     */
    @FormUrlEncoded
    @POST("c/wifi/bind")
    Observable<Response<MinaResponse<BaseResponse>>> bindWifi(
            @Field("verified") boolean verified,
            @Field("ssid") String ssid,
            @Field("bssid") String bssid,
            @Field("pass") String pass,
            @Field("band") String band,
            @Field("auth") String auth,
            @Field("gateway") String gateway,
            @Field("mask") String netmask,
            @Field("lng") double lng,
            @Field("lat") double lat
    );

    /**
     * 解绑wifi
     */
    @FormUrlEncoded
    @POST("c/wifi/unbind")
    Observable<Response<MinaResponse<BaseResponse>>> unbindWifi(
            @Field("ssid") String ssid,
            @Field("bssid") String bssid
    );

    /**
     * 更新设备别名
     */
    @FormUrlEncoded
    @POST("c/wifi/deviceAlias")
    Observable<Response<MinaResponse<Wifi.DeviceInfosResponse>>> updateDeviceAlias(
            @Field("ssid") String ssid,
            @Field("bssid") String bssid,
            @Field("count") int count,
            @Field("deviceList") String jsonList,
            @Field("lng") double lng,
            @Field("lat") double lat
    );

    /**
     * 校验邀请码
     * */
    @FormUrlEncoded
    @POST("c/login/checkInvitation")
    Observable<Response<MinaResponse<String>>> checkInvitation(
            @Field("code") String code
    );

    /**
     * 刷新token
     * */
    @POST("c/login/refreshLogin")
    Observable<Response<MinaResponse<String>>> refreshLogin();

    /**
     * 注册push
     */
    @FormUrlEncoded
    @POST("c/client/register")
    Observable<Response<MinaResponse<String>>> registerClient(
            @Field("pushId") String xmPushId
    );

    /**
     * 注销push
     */
    @POST("c/client/unregister")
    Observable<Response<MinaResponse<String>>> unregisterClient();

    /**
     * The mode goes in query parameter m; data is a LoginConfig whose show flag is its only field.
     */
    @GET("c/login/showInvitation")
    Observable<Response<MinaResponse<Admin.LoginConfig>>> getLoginConfig(
            @Query("m") String mode
    );


    /**
     * Takes no arguments; data is an InvitationCode with code and desc strings.
     */
    @GET("c/profile/invitation")
    Observable<Response<MinaResponse<Block.InvitationCode>>> getInvitationCode();


    /**
     * Data is a ProfileInfo that carries only a username.
     */
    @GET("c/profile/username")
    Observable<Response<MinaResponse<Setting.ProfileInfo>>> getProfileInfo();

    /**
     * Sends taskId as a form field; data is typed BaseResponse, so a second code and msg nest
     * inside the outer MinaResponse.
     */
    @FormUrlEncoded
    @POST("c/mili/finishInstall")
    Observable<Response<MinaResponse<BaseResponse>>> finishMiliTask(
            @Field("taskId") String taskId
    );


    /**
     * Takes an int id, the same type as UnCollectedItemInfo.id in the summary, and nests a
     * BaseResponse like finishMiliTask.
     */
    @FormUrlEncoded
    @POST("c/mili/collect")
    Observable<Response<MinaResponse<BaseResponse>>> collectMiliReward(
            @Field("id") int id
    );

    /**
     * Data is a SummaryInfo whose uncollected list holds items with id, isDraw and num, with a
     * hasMore flag beside it.
     */
    @GET("c/mili/summary")
    Observable<Response<MinaResponse<Block.SummaryInfo>>> getSummary();

    /**
     * Data is a TaskListInfo, which wraps a list of TaskItemInfo entries.
     */
    @GET("c/mili/taskList")
    Observable<Response<MinaResponse<Block.TaskListInfo>>> getTaskList();

    /**
     * Takes no arguments; data is a MyBound with a hasBound flag, ssid, bssid and counts.
     */
    @GET("c/wifi/myBound")
    Observable<Response<MinaResponse<Wifi.MyBound>>> getMyBound();


    /**
     * Sends ssid, bssid and the coordinates as query parameters; by default Retrofit writes the
     * doubles with String.valueOf, for example 116.4 as "116.4".
     */
    @GET("c/wifi/boundInfo")
    Observable<Response<MinaResponse<Wifi.BoundInfo>>> getBoundInfo(
            @Query("ssid") String ssid,
            @Query("bssid") String bssid,
            @Query("lng") double lng,
            @Query("lat") double lat
    );


    /**
     * Sends deviceId, path, method and message as form fields; data is a Remote.Response.
     */
    @FormUrlEncoded
    @POST("remote/ubus")
    Observable<Response<MinaResponse<Remote.Response>>> callRemoteUbus(
            @Field("deviceId") String deviceId,
            @Field("path") String path,
            @Field("method") String method,
            @Field("message") String message
    );

    /**
     * 路由器SNS初始化信息 (developer screen); the answer is not wrapped in MinaResponse
     */
    @GET("c/wifi/snsInit")
    Observable<RouterResponse.SnsInitInfo> getSnsInitInfo(
            @Query("ssid") String ssid
    );

    /**
     * 下单 (developer screen: order + WeChat pay)
     */
    @FormUrlEncoded
    @POST("c/order/create")
    Observable<Response<MinaResponse<Order.OrderInfo>>> createOrder(
            @Field("deviceId") String deviceId,
            @Field("token") String token,
            @Field("productId") String productId
    );

    /**
     * 发现页的链接, timeToLive 为有效时长(毫秒)
     */
    @GET("c/discovery/tabLink")
    Observable<Response<MinaResponse<Discovery.TabLinkInfo>>> getTabLink();
}
