/*
 * Runs after the connect callback's delay. It gathers details of the network the phone is now on
 * and sends them, with the activity's SSID, BSSID and typed password, to the bind request. It
 * reads the connection info and finds the scan result with the same SSID to get the frequency and
 * capabilities. From these it derives a band label and a security label, and it formats the DHCP
 * gateway and netmask as dotted strings. showBindSuccess, when called, switches the step-3 views
 * to the success state, reports stats and posts a bind-success event on the default EventBus.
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
import com.xiaomi.wifichain.model.Events;

import java.util.Iterator;

import org.greenrobot.eventbus.EventBus;

class BindWiFiActivity$3$1 implements Runnable {

    final BindWiFiActivity$3 this$1;

    BindWiFiActivity$3$1(BindWiFiActivity$3 callback)
    {
        this$1 = callback;
    }

    @Override
    public void run()
    {
        String gateway;
        String netmask;
        String encryption;
        String bandWidth;
        // All four values start empty, so the request still gets non-null strings when no
        // connection info can be read.
        bandWidth = "";
        gateway = "";
        netmask = "";
        encryption = "";
        WifiManager mWifiManager = (WifiManager)ChainApplication.appContext.getSystemService("wifi");
        WifiInfo connectedInfo;
        // A null manager and a null connection info both go straight to the request with every
        // value empty.
        if (mWifiManager == null)
            connectedInfo = null;
        else
            connectedInfo = mWifiManager.getConnectionInfo();
        if (connectedInfo != null)
        {
            String ssid = connectedInfo.getSSID();
            ScanResult matchWifi = null;
            int freq = 0;
            // The length must be above 2 so the substring can strip one character from each end
            // without going out of range; "\"Home\"" becomes the match key "Home". A null or
            // shorter SSID leaves no match and freq at 0.
            if (ssid != null && ssid.length() > 2)
            {
                // the connected SSID is wrapped in quotes
                String unquotedSsid = ssid.substring(1, ssid.length() - 1);
                Iterator iterator = mWifiManager.getScanResults().iterator();
                // The first scan result with an equal SSID wins, so with several access points of
                // the same name the band and security come from whichever is listed first.
                while (iterator.hasNext()) 
                {
                    ScanResult result = (ScanResult)iterator.next();
                    if (result.SSID.equals(unquotedSsid))
                    {
                        matchWifi = result;
                        freq = result.frequency;
                        break;
                    }
                }
            }
            // The band is never left empty: every path picks "5G" or "2.4G", including the
            // no-match case where freq is 0.
            if(WifiUtils.is5GHzFrequency(freq))
                bandWidth = "5G";
            else
                bandWidth = "2.4G";
            if(matchWifi==null){
            	encryption = "";
            }else{
            	  encryption = WifiUtils.getSecurityLabel(matchWifi.capabilities);
            	  
            }
            gateway = Formatter.formatIpAddress(mWifiManager.getDhcpInfo().gateway);
            netmask = Formatter.formatIpAddress(mWifiManager.getDhcpInfo().netmask);
        }
      
        // The callback object gets the same four values that are sent in the request.
        ApiRequests.bindWifi(true, this$1.activity.ssid, this$1.activity.bssid, this$1.activity.psdEdit.getText().toString(), bandWidth, encryption, gateway, netmask, new BindWiFiActivity$3$1$1(this, bandWidth, encryption, gateway, netmask));
    }
    
    final void showBindSuccess()
    {
        // Entry types 1 and 2 each report their own success key and other types skip this. The
        // guide success key below is reported in every case.
        if (this$1.activity.entryType == 1 || this$1.activity.entryType == 2)
        {
            StatReporter.report(this$1.activity.entryType == 2 ? StatKey.mi_grain_task_bind_wifi_successful
                    : StatKey.wifi_chain_bind_wifi_successful);
        }
        StatReporter.report(StatKey.wifi_guide_bind_success);
        this$1.activity.step3LoadingPb.setVisibility(View.GONE);
        this$1.activity.step3StatusIv.setImageResource(R.drawable.bind_step_3_success);
        this$1.activity.step3StatusIv.setVisibility(View.VISIBLE);
        this$1.activity.step3DescTv.setText(R.string.speed_up_task_bind_success_hint);
        this$1.activity.step3DescTv.setTextColor(this$1.activity.getResources().getColor(R.color.common_textcolor_2));
        this$1.activity.step3Btn.setVisibility(View.VISIBLE);
        this$1.activity.stepIv.setVisibility(View.GONE);
        this$1.activity.stepNameLayout.setVisibility(View.GONE);
        this$1.activity.successIv.setVisibility(View.VISIBLE);
        this$1.activity.step3SsidTv.setText(this$1.activity.getString(R.string.task_bind_step_3_ssid_success, this$1.activity.ssid));
        // Subscribers on the default EventBus learn of the finished bind through this event.
        EventBus.getDefault().post(new Events.WifiBindSuccessEvent());
    }

}
