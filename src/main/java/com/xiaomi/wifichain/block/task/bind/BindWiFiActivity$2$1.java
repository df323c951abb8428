/*
 * Submits the binding of the WiFi network just connected to. run gathers band, security label,
 * gateway and netmask from the WifiManager, then passes them to ApiRequests.bindWifi together with
 * the activity's SSID, BSSID and typed password and a BindWiFiActivity$2$1$1 callback built from
 * this instance and the same four values. onBindSuccess switches the activity's step 3 views to
 * the success state and posts a WifiBindSuccessEvent. Every activity field is reached through
 * this$1, the connect listener that schedules this runnable.
 */
package com.xiaomi.wifichain.block.task.bind;

import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.format.Formatter;
import android.view.View;

import com.xiaomi.wifichain.R;
import com.xiaomi.wifichain.base.ChainApplication;
import com.xiaomi.wifichain.common.api.ApiRequests;
import com.xiaomi.wifichain.common.stat.StatKey;
import com.xiaomi.wifichain.common.stat.StatReporter;
import com.xiaomi.wifichain.common.util.WifiUtils;
import com.xiaomi.wifichain.event.Events;

import java.util.Iterator;

import org.greenrobot.eventbus.EventBus;

class BindWiFiActivity$2$1 implements Runnable {
    final BindWiFiActivity$2 this$1;

    BindWiFiActivity$2$1(BindWiFiActivity$2 $outer) {
        this.this$1 = $outer;
    }

    /**
     * Reports a success stat only when launchType is 1 or 2, using the grain-task key for 2 and
     * the chain key for 1. Any other launch type still gets the UI update and the event.
     */
    final void onBindSuccess() {
        if (this.this$1.activity.launchType == 1 || this.this$1.activity.launchType == 2) {
            StatReporter.report(this.this$1.activity.launchType == 2 ? StatKey.mi_grain_task_bind_wifi_successful
                    : StatKey.wifi_chain_bind_wifi_successful);
        }
        // Replaces the step 3 spinner with the success icon, and hides the step indicator and name
        // row in favour of the full success image.
        this.this$1.activity.step3LoadingPb.setVisibility(View.GONE);
        this.this$1.activity.step3StatusIv.setImageResource(R.drawable.bind_step_3_success);
        this.this$1.activity.step3StatusIv.setVisibility(View.VISIBLE);
        this.this$1.activity.step3DescTv.setText(R.string.speed_up_task_bind_success_hint);
        this.this$1.activity.step3DescTv.setTextColor(this.this$1.activity.getResources().getColor(R.color.common_textcolor_2));
        this.this$1.activity.step3Btn.setVisibility(View.VISIBLE);
        this.this$1.activity.stepIv.setVisibility(View.GONE);
        this.this$1.activity.stepNameLayout.setVisibility(View.GONE);
        this.this$1.activity.successIv.setVisibility(View.VISIBLE);
        this.this$1.activity.step3SsidTv.setText(this.this$1.activity.getString(R.string.task_bind_step_3_ssid_success, this.this$1.activity.ssid));
        EventBus.getDefault().post(new Events.WifiBindSuccessEvent());
    }

    /**
     * Collects band, security, gateway and netmask of the connected WiFi and submits the binding.
     */
    @Override
    public void run() {
        WifiInfo wifiInfo;
        WifiManager wifiManager = (WifiManager) ChainApplication.appContext.getSystemService("wifi");
        // With no WifiManager, wifiInfo stays null, so every value sent to the server is an empty
        // string.
        if (wifiManager == null) {
            wifiInfo = null;
        } else {
            wifiInfo = wifiManager.getConnectionInfo();
        }
        String gateway = "";
        String netMask = "";
        String band = "";
        String securityLabel = "";
        int frequency = 0;
        if (wifiInfo != null) {
            String ssid = wifiInfo.getSSID();
            ScanResult matchScanResult = null;
            // Skipping SSIDs of two characters or fewer keeps the quote stripping away from
            // single-character or bare-quote values. A quoted Home of six characters yields the
            // match text Home.
            if (!(ssid == null || ssid.length() <= 2)) {
                // The connected SSID is reported wrapped in quotes
                String unquotedSsid = ssid.substring(1, ssid.length() - 1);
                Iterator it = wifiManager.getScanResults().iterator();
                while (it.hasNext()) {
                    ScanResult scanResult = (ScanResult) it.next();
                    if (scanResult.SSID.equals(unquotedSsid)) {
                        frequency = scanResult.frequency;
                        matchScanResult = scanResult;
                        // The first scan result with the same SSID wins, even when several access
                        // points share that name.
                        break;
                    }
                }
            }
            // When no scan result matched, frequency is still 0, and that 0 is what decides the
            // band label.
            band = WifiUtils.is5GHzFrequency(frequency) ? "5G" : "2.4G";
            if (matchScanResult == null) {
                securityLabel = "";
            } else {
                securityLabel = WifiUtils.getSecurityLabel(matchScanResult.capabilities);
            }
            // The DHCP gateway and netmask integers are each turned into a dotted-quad string.
            gateway = Formatter.formatIpAddress(wifiManager.getDhcpInfo().gateway);
            netMask = Formatter.formatIpAddress(wifiManager.getDhcpInfo().netmask);
        }
        ApiRequests.bindWifi(
                true,
                this.this$1.activity.ssid,
                this.this$1.activity.bssid,
                this.this$1.activity.psdEdit.getText().toString(),
                band,
                securityLabel,
                gateway,
                netMask,
                new BindWiFiActivity$2$1$1(this, band, securityLabel, gateway, netMask));
    }
}
