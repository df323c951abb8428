/*
 * Receives the network bound info and account binding that WifiBindRepository loads.
 */
package com.xiaomi.wifichain.wifi;

import com.xiaomi.wifichain.base.Lifecycle;
import com.xiaomi.wifichain.common.api.model.Wifi;

public interface WifiBindListener extends Lifecycle {
    void onBoundInfoLoaded(Wifi.BoundInfo boundInfo);

    void onMyBoundLoaded(Wifi.MyBound myBound);
}
