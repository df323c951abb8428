/*
 * Handles the first bind request's result: success goes straight to showBindSuccess, while an
 * error starts exactly one retry whose outcome goes to BindWiFiActivity$3$1$1$1. The network
 * details passed to the constructor are kept so the retry sends the same values.
 */
package com.xiaomi.wifichain.block.task.bind;

import com.xiaomi.wifichain.common.api.ApiCallbacks;
import com.xiaomi.wifichain.common.api.ApiError;
import com.xiaomi.wifichain.common.api.ApiRequests;
import com.xiaomi.wifichain.common.api.model.BaseResponse;

class BindWiFiActivity$3$1$1 implements ApiCallbacks.Callback<BaseResponse> {

    final BindWiFiActivity$3$1 outer;
    final String bandWidth;
    final String encryption;
    final String gateway;
    final String netmask;

    BindWiFiActivity$3$1$1(BindWiFiActivity$3$1 outer,
                           String bandWidth,
                           String encryption,
                           String gateway,
                           String netmask) {
        this.outer = outer;
        this.bandWidth = bandWidth;
        this.encryption = encryption;
        this.gateway = gateway;
        this.netmask = netmask;
    }

    /**
     * The retry passes true as the first argument and reads the password from psdEdit at this
     * moment rather than from a cached value.
     */
    @Override
    public void onError(ApiError error) {
        // 首次绑定失败后重试一次
        ApiRequests.bindWifi(true, outer.this$1.activity.ssid, outer.this$1.activity.bssid, outer.this$1.activity.psdEdit.getText().toString(),
                bandWidth, encryption, gateway, netmask, new BindWiFiActivity$3$1$1$1(this));
    }

    @Override
    public void onSuccess(BaseResponse baseResponse) {
        outer.showBindSuccess();
    }

}
