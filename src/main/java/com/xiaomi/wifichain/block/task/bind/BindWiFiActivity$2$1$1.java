package com.xiaomi.wifichain.block.task.bind;

import com.xiaomi.wifichain.common.api.ApiCallbacks;
import com.xiaomi.wifichain.common.api.ApiError;
import com.xiaomi.wifichain.common.api.ApiRequests;
import com.xiaomi.wifichain.common.api.model.BaseResponse;

/**
 * Callback for the first bind request. On error it retries once through bindWifi with
 * the same captured values; only if that also fails does step 3 show failure.
 */
class BindWiFiActivity$2$1$1 implements ApiCallbacks.Callback<BaseResponse> {
    final String val$band;
    final String val$securityLabel;
    final String val$gateway;
    final String val$netMask;
    final BindWiFiActivity$2$1 this$2;

    BindWiFiActivity$2$1$1(final BindWiFiActivity$2$1 this$2, final String band, final String securityLabel, final String gateway, final String netMask) {
        this.this$2 = this$2;
        val$band = band;
        val$securityLabel = securityLabel;
        val$gateway = gateway;
        val$netMask = netMask;
    }

    @Override
    public void onError(final ApiError error) {
        // The password is re-read from psdEdit here, not taken from the activity's password field
        // stored on click.
        ApiRequests.bindWifi(true, this$2.this$1.activity.ssid, this$2.this$1.activity.bssid, this$2.this$1.activity.psdEdit.getText().toString(), val$band, val$securityLabel, val$gateway, val$netMask, new BindWiFiActivity$2$1$1$1(this));
    }

    @Override
    public void onSuccess(final BaseResponse response) {
        this$2.onBindSuccess();
    }
}
