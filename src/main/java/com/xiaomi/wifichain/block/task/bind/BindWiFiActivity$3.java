/*
 * Handles the result of connecting to the chosen network in the bind flow. On success it updates
 * the step-3 text and reports a connected stat. Then, 500 ms later on the activity's handler, it
 * starts the runnable that collects network details and sends the bind request. On a wrong
 * password it reports a failed stat, shows an error in step 3 and moves the password field there,
 * with the first button relabelled for a retry.
 */
package com.xiaomi.wifichain.block.task.bind;

import android.view.View;

import com.xiaomi.wifichain.R;
import com.xiaomi.wifichain.common.stat.StatKey;
import com.xiaomi.wifichain.common.stat.StatReporter;
import com.xiaomi.wifichain.wifi.connect.WifiConnector;

class BindWiFiActivity$3
    implements WifiConnector.ConnectCallback {

    BindWiFiActivity$3(BindWiFiActivity bindwifiactivity) {
        this.activity = bindwifiactivity;
    }

    @Override
    public void onConnected() {

        activity.step3DescTv.setText("关联WiFi信息与用户账号");
        StatReporter.report(StatKey.wifi_guide_check_connect_wifi, "isConnect", String.valueOf(true));
        // The runnable keeps this callback so it can reach the activity's views and fields.
        activity.stepAnimHandler.postDelayed(new BindWiFiActivity$3$1(this), 500L);
    }

    @Override
    public void onPasswordError() {
        StatReporter.report(StatKey.wifi_guide_check_connect_wifi, "isConnect", String.valueOf(false));
        activity.step3LoadingPb.setVisibility(View.GONE);
        activity.step3StatusIv.setVisibility(View.GONE);
        activity.step3DescTv.setText("WiFi密码错误");
        activity.step3DescTv.setTextColor(activity.getResources().getColor(R.color.common_textcolor_7));
        // move the password input into step 3 so it can be re-entered
        if (activity.step1PsdLayout.getParent() == activity.step1Layout) {
        	activity.step1Layout.removeView(activity.step1PsdLayout);
        	activity.step3InputPsdLayout.addView(activity.step1PsdLayout);
        }
        activity.step1PsdLayout.setVisibility(View.VISIBLE);
        activity.psdToggle.setChecked(true);
        activity.psdConfirmToggle.setChecked(true);
        activity.step1Btn.setText("重试");
        activity.step1Btn.setVisibility(View.VISIBLE);
    }

    final BindWiFiActivity activity;
}
