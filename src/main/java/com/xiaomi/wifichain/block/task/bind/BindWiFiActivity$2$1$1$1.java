package com.xiaomi.wifichain.block.task.bind;

import android.view.View;

import com.xiaomi.wifichain.R;
import com.xiaomi.wifichain.common.api.ApiCallbacks;
import com.xiaomi.wifichain.common.api.ApiError;
import com.xiaomi.wifichain.common.api.model.BaseResponse;

/**
 * Callback for the bindWifi retry. On failure, step 3 shows the failed icon and text;
 * on success it takes the same path as the first request.
 */
class BindWiFiActivity$2$1$1$1 implements ApiCallbacks.Callback<BaseResponse> {
    final BindWiFiActivity$2$1$1 this$3;

    BindWiFiActivity$2$1$1$1(final BindWiFiActivity$2$1$1 this$3) {
        this.this$3 = this$3;
    }

    @Override
    public void onError(final ApiError error) {
        this$3.this$2.this$1.activity.step3LoadingPb.setVisibility(View.GONE);
        this$3.this$2.this$1.activity.step3StatusIv.setImageResource(R.drawable.bind_step_3_failed);
        this$3.this$2.this$1.activity.step3StatusIv.setVisibility(View.VISIBLE);
        this$3.this$2.this$1.activity.step3DescTv.setText("关联失败");
        this$3.this$2.this$1.activity.step3DescTv.setTextColor(this$3.this$2.this$1.activity.getResources().getColor(R.color.common_textcolor_7));
    }

    @Override
    public void onSuccess(final BaseResponse response) {
        this$3.this$2.onBindSuccess();
    }
}
