/*
 * Runs one network scan at a time and turns the returned ARP entries into device models. It
 * uploads them with the network's ssid and bssid, then hands the server's device list back through
 * the DeviceView callback. Models are cached by MAC in devicesByMac across scans, so a known MAC
 * reuses its object, and hasNewDevice records whether the current scan met an unseen MAC. The
 * scanning flag guards both startScan and the scan result, and only the upload's success or error
 * callback clears it, so a new scan can start only after the request finishes.
 */
package com.xiaomi.wifichain.wifi.device;

import android.text.TextUtils;

import com.xiaomi.wifichain.base.ChainApplication;
import com.xiaomi.wifichain.common.api.ApiCallbacks;
import com.xiaomi.wifichain.common.api.ApiError;
import com.xiaomi.wifichain.common.api.ApiRequests;
import com.xiaomi.wifichain.common.api.model.Wifi;
import com.xiaomi.wifichain.common.feedback.AppLogger;
import com.xiaomi.wifichain.common.util.ToastUtil;
import com.xiaomi.wifichain.common.util.WifiUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;

public class DeviceScanner {

    /**
     * Receives the loaded device list, the raw response, and the end of each refresh.
     */
    private final DeviceView callback;
    private boolean scanning;
    private ScanHelper scanHelper;
    private boolean hasNewDevice;
    /**
     * Entries are only added or replaced, never removed, so IPs seen in earlier scans stay
     * available for MACs that the server returns.
     */
    private Map<String, Wifi.Device> devicesByMac;

    private String[] knownModels = {
            "Acme 6",
            "Acme MIX 2",
            "Acme MIX 2S",
            "MacPro-APPLE",
            "IPhone X"
    };

    private String[] iconUrls = {
            "https://ss1.baidu.com/6ONXsjip0QIZ8tyhnq/it/u=3206717995,686929992&fm=58",
            "https://ss0.baidu.com/73F1bjeh1BF3odCf/it/u=422921547,1278000551&fm=85&s=4BE038620EDF16DED0A241BD03005022",
            "https://ss0.baidu.com/73F1bjeh1BF3odCf/it/u=422921547,1278000551&fm=85&s=4BE038620EDF16DED0A241BD03005022",
            "https://ss2.bdstatic.com/8_V1bjqh_Q23odCf/pacific/1454508322.png",
            "https://ss2.baidu.com/6ONYsjip0QIZ8tyhnq/it/u=3159575759,329221210&fm=58",
    };

    private Random random = new Random();
    private long lastUploadTime;
    private long scanStartTime;
    private int scanCount;


    public DeviceScanner(DeviceView callback) {
        this.scanHelper = new ScanHelper();
        this.callback = callback;
        this.devicesByMac = new HashMap<>();
    }

    /**
     * Returns the cached model for the entry's MAC, updating only its ip, or else creates, caches
     * and flags a new one. A MAC repeated within one scan therefore yields the same object.
     */
    private Wifi.Device toDevice(ArpEntry arpEntry) {
        Wifi.Device device = devicesByMac.get(arpEntry.mac);
        if (device == null) {
            hasNewDevice = true;
            device = new Wifi.Device();
            device.mac = arpEntry.mac;
            device.ip = arpEntry.ip;
            devicesByMac.put(arpEntry.mac, device);
        } else {
            device = devicesByMac.get(arpEntry.mac);
            device.ip = arpEntry.ip;
        }
        return device;
    }

    public void startScan(String ssid, String bssid, boolean isNeedUploadDeviceIps) {
        AppLogger.debug("getScanData");
        // A call made while a scan or upload is in flight is ignored, along with its ssid, bssid
        // and upload flag.
        if (scanning) return;
        scanning = true;
        hasNewDevice = false;
        scanStartTime = System.currentTimeMillis();
        scanHelper.start(ChainApplication.appContext, new ScanListener() {
            @Override
            public void onResult(List<ArpEntry> arpEntries) {
                // Results are ignored once scanning is false. Stopping the helper on the first
                // handled result keeps later deliveries from being processed.
                if (!scanning) {
                    return;
                }

                AppLogger.debug("******getScanData spend timeStamp_Test = " + (System.currentTimeMillis() - scanStartTime));

                // Restarts the timer so the next log measures the upload alone.
                scanStartTime = System.currentTimeMillis();
                scanHelper.stop();

                final List<Wifi.Device> devices = new ArrayList<>();
                final List<Wifi.Device> extraDevices = new ArrayList<>();
                final JSONArray infosJson = new JSONArray();
                String gateway = WifiUtils.getWifiGateway(ChainApplication.appContext);
                scanCount = arpEntries.size();
                for (int i = 0; i < scanCount; i++) {
                    ArpEntry arpEntry = arpEntries.get(i);
                    // The gateway's own entry is skipped, so the router is never listed or
                    // reported.
                    if (arpEntry.ip.equals(gateway)) {
                        continue;
                    }
                    // Entries without a usable MAC are only reported, not listed
                    if (TextUtils.isEmpty(arpEntry.mac) || arpEntry.mac.equals("02:00:00:00:00:00")) {
                        infosJson.put(arpEntry.toJson(false));
                        continue;
                    }
                    Wifi.Device device = toDevice(arpEntry);
                    // isSelf is reset because a cached model may have been marked as self in an
                    // earlier scan.
                    device.isSelf = false;
                    device.ip = arpEntry.ip;
                    devices.add(device);
                    infosJson.put(arpEntry.toJson(false));
                }

                // The phone is built from its local IP and MAC, put at the front of the list, and
                // reported with toJson(true), unlike the scanned entries.
                ArpEntry current = new ArpEntry(WifiUtils.getWifiLocalIp(ChainApplication.appContext), ChainApplication.getPhoneMac());
                final Wifi.Device device = toDevice(current);
                device.isSelf = true;
                devices.add(0, device);
                infosJson.put(current.toJson(true));

                AppLogger.debug("isHasNewDevice = " + hasNewDevice + ", isNeedUpload = " + isNeedUploadDeviceIps);
                // The count sent is devices.size(), which includes the phone but leaves out the
                // gateway and any entry without a usable MAC, while infosJson also holds those
                // entries. Example: with 4 ARP entries, where one is the gateway and one has MAC
                // 02:00:00:00:00:00, the count is 3 (two scanned devices plus the phone) and the
                // JSON array has 4 entries.
                ApiRequests.requestDeviceInfos(
                        ssid, bssid, devices.size(), infosJson.toString(), new ApiCallbacks.Callback<Wifi.DeviceInfosResponse>() {
                            @Override
                            public void onError(ApiError error) {
                                // Clearing the flag on failure too lets a new scan start.
                                // onRefreshComplete runs on both paths.
                                scanning = false;
                                ToastUtil.show(error.getMessage());
                                callback.onRefreshComplete();
                            }

                            @Override
                            public void onSuccess(Wifi.DeviceInfosResponse response) {
                                scanning = false;
                                lastUploadTime = System.currentTimeMillis();
                                AppLogger.debug("******deviceAlias spend timeStamp_Test = " + (System.currentTimeMillis() - scanStartTime));

                                // The server's list replaces the local one, so the server's order
                                // is kept, except that the phone's entry moves to the front.
                                devices.clear();
                                for (int i = 0; i < response.list.size(); i++) {
                                    Wifi.Device responseDevice = response.list.get(i);
                                    // device is the self model captured above; its MAC picks out
                                    // the phone in the response.
                                    if (device.mac.equals(responseDevice.mac)) {
                                        responseDevice.isSelf = true;
                                        responseDevice.ip = device.ip;
                                        // Server models replace the cached ones, so the next
                                        // scan's toDevice returns them and only updates their ip.
                                        devicesByMac.put(responseDevice.mac, responseDevice);
                                        devices.add(0, responseDevice);

                                    } else {
                                        responseDevice.isSelf = false;
                                        // The ip comes from the cached model for that MAC, or is
                                        // empty when this scanner has never seen the MAC.
                                        responseDevice.ip = devicesByMac.get(responseDevice.mac) == null ? "" : devicesByMac.get(responseDevice.mac).ip;
                                        devicesByMac.put(responseDevice.mac, responseDevice);
                                        devices.add(responseDevice);
                                    }
                                }
                                devices.addAll(extraDevices);
                                // The list is delivered first, then the raw response, and
                                // onRefreshComplete comes last, as on the error path.
                                callback.onDevicesLoaded(devices);
                                callback.onDeviceInfosLoaded(response);
                                callback.onRefreshComplete();
                            }
                        });
            }
        });
    }

}
