package com.xiaomi.wifichain.wifi.device;

import com.xiaomi.wifichain.common.api.model.Wifi;

import java.util.List;

/**
 * Receives the results of a DeviceScanner scan: the devices in the server's order with the phone
 * first, the totals and texts of the same reply, then the end of the scan on either path.
 */
public interface DeviceView {
    void onDevicesLoaded(List<Wifi.Device> devices);

    void onDeviceInfosLoaded(Wifi.DeviceInfosResponse response);

    void onRefreshComplete();
}
