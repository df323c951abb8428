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
    final String val$fp2;
    final String val$fp3;
    final String val$fp4;
    final String val$key;
    final BindWiFiActivity$2$1 this$2;

    BindWiFiActivity$2$1$1(final BindWiFiActivity$2$1 this$2, final String fp2, final String fp3, final String fp4, final String key) {
        this.this$2 = this$2;
        val$fp2 = fp2;
        val$fp3 = fp3;
        val$fp4 = fp4;
        val$key = key;
    }

    @Override
    public void onError(final ApiError error) {
        final String s = val$fp2;
        final String s2 = val$fp3;
        final String s3 = val$fp4;
        // The password is re-read from psdEdit here, not taken from the activity's password field
        // stored on click.
        ApiRequests.bindWifi(true, this$2.this$1.activity.ssid, this$2.this$1.activity.bssid, this$2.this$1.activity.psdEdit.getText().toString(), s, s2, s3, val$key, new BindWiFiActivity$2$1$1$1(this));
    }

    @Override
    public void onSuccess(final BaseResponse response) {
        this$2.onBindSuccess();
    }
}
