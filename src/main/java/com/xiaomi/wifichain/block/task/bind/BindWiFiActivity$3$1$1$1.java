/*
 * Handles the result of the retry bind request, which is made only after the first attempt failed.
 * On error it reports and logs the error code and message, stops the step-3 spinner, and shows the
 * failure icon and text in the failure colour. On success it calls the same showBindSuccess as the
 * first attempt.
 */
package com.xiaomi.wifichain.block.task.bind;

import android.view.View;

import com.xiaomi.wifichain.R;
import com.xiaomi.wifichain.common.api.ApiCallbacks;
import com.xiaomi.wifichain.common.api.ApiError;
import com.xiaomi.wifichain.common.api.model.BaseResponse;
import com.xiaomi.wifichain.common.feedback.AppLogger;
import com.xiaomi.wifichain.common.stat.StatKey;
import com.xiaomi.wifichain.common.stat.StatReporter;

class BindWiFiActivity$3$1$1$1 implements ApiCallbacks.Callback<BaseResponse> {

    /**
     * The first-attempt callback; outer.outer reaches the object that owns the activity and
     * showBindSuccess.
     */
    final BindWiFiActivity$3$1$1 outer;

    BindWiFiActivity$3$1$1$1(BindWiFiActivity$3$1$1 outer) {
        this.outer = outer;
    }

    @Override
    public void onError(ApiError error) {
        // No further retry is made from here, so a failure after two attempts is final.
        StatReporter.report(StatKey.wifi_guide_bind_failed, "reason", ("code:" + error.getCode() + "-msg:" + error.getMessage()));
        AppLogger.error("BindWiFiActivity bind wifi failed code:" + error.getCode() + "-msg:" + error.getMessage());
        outer.outer.this$1.activity.step3LoadingPb.setVisibility(View.GONE);
        outer.outer.this$1.activity.step3StatusIv.setImageResource(R.drawable.bind_step_3_failed);
        outer.outer.this$1.activity.step3StatusIv.setVisibility(View.VISIBLE);
        outer.outer.this$1.activity.step3DescTv.setText("关联失败");
        outer.outer.this$1.activity.step3DescTv.setTextColor(outer.outer.this$1.activity.getResources().getColor(R.color.common_textcolor_7));
    }

    @Override
    public void onSuccess(BaseResponse baseResponse) {
        outer.outer.showBindSuccess();
    }

}
