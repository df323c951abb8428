/*
 * Exposes one static method per backend request. Most wrap a ServiceCall for ApiManager.execute,
 * return the ApiCallbacks handle and report results through the given callback. The gray-upgrade
 * and SNS lookups instead return an Observable built from the ServiceFactory's services.
 * Location-aware requests read the location from LifecycleUtils once per call and send 0 for both
 * coordinates when none is available. Gray-upgrade requests are signed with an MD5 over sorted
 * parameters and the current timestamp.
 */
package com.xiaomi.wifichain.common.api;

import android.location.Location;
import android.util.Pair;

import com.google.gson.Gson;
import com.xiaomi.wifichain.base.ChainApplication;
import com.xiaomi.wifichain.common.api.model.Admin;
import com.xiaomi.wifichain.common.api.model.BaseResponse;
import com.xiaomi.wifichain.common.api.model.Block;
import com.xiaomi.wifichain.common.api.model.Discovery;
import com.xiaomi.wifichain.common.api.model.MinaResponse;
import com.xiaomi.wifichain.common.api.model.Order;
import com.xiaomi.wifichain.common.api.model.Remote;
import com.xiaomi.wifichain.common.api.model.RouterResponse;
import com.xiaomi.wifichain.common.api.model.Setting;
import com.xiaomi.wifichain.common.api.model.ThirdPartyResponse;
import com.xiaomi.wifichain.common.api.model.Wifi;
import com.xiaomi.wifichain.common.api.service.ThirdPartyApi;
import com.xiaomi.wifichain.common.api.service.WifiChainApi;
import com.xiaomi.wifichain.common.util.DigestUtils;
import com.xiaomi.wifichain.common.util.EncodeUtil;
import com.xiaomi.wifichain.common.util.LifecycleUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import retrofit2.Response;

import rx.Observable;
import rx.schedulers.Schedulers;

public class ApiRequests {

    private static Gson gson = new Gson();

    public static ApiCallbacks collectMiliReward(int id, ApiCallbacks.Callback<BaseResponse> callback) {
        // The lambda runs later, inside ApiManager.execute, against the service for the
        // environment current at that time; id is captured when this method is called.
        return ApiManager.getInstance().execute(apis -> apis.collectMiliReward(id), callback);
    }

    public static ApiCallbacks unregisterClient(ApiCallbacks.Callback<String> callback) {
        // Anonymous ServiceCall classes and the lambdas elsewhere are equivalent; each only
        // selects one WifiChainApi method.
        return ApiManager.getInstance().execute(new ServiceCall<String>() {
            @Override
            public Observable<Response<MinaResponse<String>>> invoke(WifiChainApi apis) {
                return apis.unregisterClient();
            }
        }, callback);
    }

    public static ApiCallbacks registerClient(String pushId, ApiCallbacks.Callback<String> callback) {
        return ApiManager.getInstance().execute(new ServiceCall<String>() {
            @Override
            public Observable<Response<MinaResponse<String>>> invoke(WifiChainApi apis) {
                return apis.registerClient(pushId);
            }
        }, callback);
    }

    public static ApiCallbacks requestDeviceInfos(String ssid, String bssid, int count, String jsonList, ApiCallbacks.Callback<Wifi.DeviceInfosResponse> callback) {
        // The location is read when the request is built, not when it is sent. A null location
        // sends longitude and latitude 0, the same values as a real position at 0, 0.
        Location location = LifecycleUtils.getLocation(ChainApplication.appContext);
        final double longitude = location == null ? 0 : location.getLongitude();
        final double latitude = location == null ? 0 : location.getLatitude();

        // The request sent is updateDeviceAlias, which receives count, the jsonList string
        // unchanged and the captured coordinates.
        return ApiManager.getInstance().execute(apis -> apis.updateDeviceAlias(ssid, bssid, count, jsonList, longitude, latitude), callback);
    }

    public static ApiCallbacks requestBoundInfo(String ssid, String bssid, ApiCallbacks.Callback<Wifi.BoundInfo> callback) {
        Location location = LifecycleUtils.getLocation(ChainApplication.appContext);
        final double longitude = location == null ? 0 : location.getLongitude();
        final double latitude = location == null ? 0 : location.getLatitude();
        return ApiManager.getInstance().execute(new ServiceCall<Wifi.BoundInfo>() {
            @Override
            public Observable<Response<MinaResponse<Wifi.BoundInfo>>> invoke(WifiChainApi apis) {
                return apis.getBoundInfo(ssid, bssid, longitude, latitude);
            }
        }, callback);
    }

    /**
     * The request is typed Remote.Response regardless of T. The caller's callback and classz are
     * wrapped in a RemoteResponseCallback, and that wrapper is the callback ApiCallbacks invokes.
     */
    public static <T> ApiCallbacks callRemoteUbus(String deviceId, String path, String method, String message, ApiCallbacks.Callback<T> callback, Class<T> classz) {
        return ApiManager.getInstance().execute(new ServiceCall<Remote.Response>() {
            @Override
            public Observable<Response<MinaResponse<Remote.Response>>> invoke(WifiChainApi apis) {
                return apis.callRemoteUbus(deviceId, path, method, message);
            }
        }, new RemoteResponseCallback(callback, classz));
    }

    public static ApiCallbacks bindWifi(boolean verified, String ssid, String bssid, String pass, String band, String auth, String gateway, String netmask, ApiCallbacks.Callback<BaseResponse> callback) {
        Location location = LifecycleUtils.getLocation(ChainApplication.appContext);
        final double longitude = location == null ? 0 : location.getLongitude();
        final double latitude = location == null ? 0 : location.getLatitude();
        return ApiManager.getInstance().execute(apis -> apis.bindWifi(verified, ssid, bssid, pass, band, auth, gateway, netmask, longitude, latitude), callback);
    }

    /**
     * Uses a fixed artifact URL and goes through the same signing path as fetchGrayUpgradeV2; only
     * the URL differs.
     */
    public static Observable<ThirdPartyResponse.GrayUpgradeResponse> fetchGrayUpgrade(String model, String version, String channel, String filterId, String locale) {
        return fetchGrayUpgradeSigned("https://ci.build.example/jenkins/job/app-android-daily/lastSuccessfulBuild/artifact/Archive/app.json", model, version, channel, filterId, locale);
    }

    private static Observable<ThirdPartyResponse.GrayUpgradeResponse> fetchGrayUpgradeSigned(String url, String model, String version, String channel, String filterId, String locale) {
        // The same timestamp goes into both the signature and the request, so the two always carry
        // the same value.
        String timestamp = String.valueOf(System.currentTimeMillis());
        String signature = signParams(model, version, channel, filterId, locale, timestamp);
        // Bypasses ApiManager.execute, so there is no ApiCallbacks or login handling, and the
        // observable does nothing until it is subscribed. subscribeOn(Schedulers.newThread()) is
        // applied, and the caller picks where results are observed.
        return ApiManager.getServiceFactory()
                .createService(ThirdPartyApi.class, null)
                .getGrayUpgrade(url, model, version, channel, filterId, locale, timestamp, signature)
                .subscribeOn(Schedulers.newThread());
    }

    public static ApiCallbacks refreshLogin(ApiCallbacks.Callback<String> callback) {
        return ApiManager.getInstance().execute(apis -> apis.refreshLogin(), callback);
    }

    public static ApiCallbacks requestLoginConfig(String accountCSRFToken, ApiCallbacks.Callback<Admin.LoginConfig> callback) {
        // accountCSRFToken is forwarded unchanged to getLoginConfig.
        return ApiManager.getInstance().execute(apis -> apis.getLoginConfig(accountCSRFToken), callback);
    }

    public static ApiCallbacks unbindWifi(String ssid, String bssid, ApiCallbacks.Callback<BaseResponse> callback) {
        // Unlike bindWifi, this request carries no location.
        return ApiManager.getInstance().execute(apis -> apis.unbindWifi(ssid, bssid), callback);
    }

    // Sorted key=value pairs joined by '&', followed by the signing key, then hashed
    private static String signParams(String model, String version, String channel, String filterId, String locale, String timestamp) {
        StringBuilder unhashedKey = new StringBuilder();
        List<Pair<String, String>> params = new ArrayList<>();
        params.add(new Pair<>("version", version));
        params.add(new Pair<>("channel", channel));
        params.add(new Pair<>("filterID", filterId));
        params.add(new Pair<>("locale", locale));
        params.add(new Pair<>("time", timestamp));
        // String.compareTo is case-sensitive, so a key starting with a capital letter would sort
        // before all of these. The current keys give the order channel, filterID, locale, time,
        // version.
        Collections.sort(params, new Comparator<Pair<String, String>>() {
            @Override
            public int compare(Pair<String, String> lhs, Pair<String, String> rhs) {
                return lhs.first.compareTo(rhs.first);
            }
        });
        boolean first = true;
        // The first flag keeps a leading '&' off the string; each later pair is preceded by one.
        for (Pair<String, String> param : params) {
            if (!first) {
                unhashedKey.append("&");
            }
            unhashedKey.append(param.first).append("=").append(param.second);
            first = false;
        }
        // With channel "c", filterID "f", locale "l", time "t" and version "p", the string is
        // "channel=c&filterID=f&locale=l&time=t&version=p&" followed by the key.
        unhashedKey.append("&").append("SIGNING_KEY_PLACEHOLDER");
        // The string becomes UTF-8 bytes, goes through EncodeUtil.encode, and DigestUtils.md5
        // produces the signature. Changing any key, separator or the order changes the result.
        return DigestUtils.md5(EncodeUtil.encode(DigestUtils.toUtf8Bytes(unhashedKey.toString())));
    }

    /**
     * Same signing and thread handling as fetchGrayUpgrade, aimed at the v2 endpoint.
     */
    public static Observable<ThirdPartyResponse.GrayUpgradeResponse> fetchGrayUpgradeV2(String model, String version, String channel, String filterId, String locale) {
        return fetchGrayUpgradeSigned("https://api.upgrade.example/rs/grayupgrade/v2/appAndroid", model, version, channel, filterId, locale);
    }

    public static ApiCallbacks requestProfile(ApiCallbacks.Callback<Setting.ProfileInfo> callback) {
        // A method reference works here because getProfileInfo takes no arguments and already
        // returns the type ServiceCall.invoke expects.
        return ApiManager.getInstance().execute(WifiChainApi::getProfileInfo, callback);
    }

    public static ApiCallbacks checkInvitation(String code, ApiCallbacks.Callback<String> callback) {
        return ApiManager.getInstance().execute(apis -> apis.checkInvitation(code), callback);
    }

    public static ApiCallbacks requestInvitationCode(ApiCallbacks.Callback<Block.InvitationCode> callback) {
        return ApiManager.getInstance().execute(WifiChainApi::getInvitationCode, callback);
    }

    public static ApiCallbacks finishMiliTask(String taskId, ApiCallbacks.Callback<BaseResponse> callback) {
        return ApiManager.getInstance().execute(apis -> apis.finishMiliTask(taskId), callback);
    }

    public static ApiCallbacks requestMyBound(ApiCallbacks.Callback<Wifi.MyBound> callback) {
        return ApiManager.getInstance().execute(new ServiceCall<Wifi.MyBound>() {
            @Override
            public Observable<Response<MinaResponse<Wifi.MyBound>>> invoke(WifiChainApi apis) {
                return apis.getMyBound();
            }
        }, callback);
    }

    public static ApiCallbacks requestSummary(ApiCallbacks.Callback<Block.SummaryInfo> callback) {
        return ApiManager.getInstance().execute(WifiChainApi::getSummary, callback);
    }

    public static ApiCallbacks requestTaskList(ApiCallbacks.Callback<Block.TaskListInfo> callback) {
        return ApiManager.getInstance().execute(WifiChainApi::getTaskList, callback);
    }

    public static Observable<RouterResponse.SnsInitInfo> getSnsInitInfo(String ssid) {
        // Uses the ServiceFactory's cached WifiChainApi, whose adapter subscribes on the io
        // scheduler, so no subscribeOn is added here. With a null url, the base URL is taken from
        // ApiConfig when the service is first created.
        return ApiManager.getServiceFactory().createService(WifiChainApi.class, null).getSnsInitInfo(ssid);
    }

    public static ApiCallbacks createOrder(String deviceId, String token, String productId, ApiCallbacks.Callback<Order.OrderInfo> callback) {
        return ApiManager.getInstance().execute(apis -> apis.createOrder(deviceId, token, productId), callback);
    }

    public static ApiCallbacks getTabLink(ApiCallbacks.Callback<Discovery.TabLinkInfo> callback) {
        return ApiManager.getInstance().execute(WifiChainApi::getTabLink, callback);
    }
}
