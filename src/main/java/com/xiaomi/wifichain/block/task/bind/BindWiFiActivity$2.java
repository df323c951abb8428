/*
 * Reacts to the outcome of a WiFi connection. On success it updates the step 3 text and, after 500
 * ms on the activity handler, runs BindWiFiActivity$2$1 to submit the binding. On a wrong password
 * it shows the error and offers a retry with the password input.
 */
package com.xiaomi.wifichain.block.task.bind;

import android.view.View;

import com.xiaomi.wifichain.R;
import com.xiaomi.wifichain.wifi.connect.WifiConnector;

class BindWiFiActivity$2 implements WifiConnector.WifiConnectListener {
    final BindWiFiActivity activity;

    BindWiFiActivity$2(BindWiFiActivity bindWiFiActivity) {
        this.activity = bindWiFiActivity;
    }

    @Override
    public void onConnectSuccess() {
        this.activity.step3DescTv.setText("关联WiFi信息与用户账户");
        this.activity.handler.postDelayed(new BindWiFiActivity$2$1(this), 500);
    }

    @Override
    public void onPasswordError() {
        this.activity.step3LoadingPb.setVisibility(View.GONE);
        this.activity.step3StatusIv.setVisibility(View.GONE);
        this.activity.step3DescTv.setText("WiFi密码错误");
        this.activity.step3DescTv.setTextColor(this.activity.getResources().getColor(R.color.common_textcolor_7));
        // Move the password input into step 3 so the user can retry there
        if (this.activity.step1PsdLayout.getParent() == this.activity.step1Layout) {
            this.activity.step1Layout.removeView(this.activity.step1PsdLayout);
            this.activity.step3InputPsdLayout.addView(this.activity.step1PsdLayout);
        }
        this.activity.step1PsdLayout.setVisibility(View.VISIBLE);
        this.activity.psdToggle.setChecked(true);
        this.activity.psdConfirmToggle.setChecked(true);
        this.activity.step1Btn.setText("重试");
        this.activity.step1Btn.setVisibility(View.VISIBLE);
    }
}
