package com.xiaomi.wifichain.wifi.device;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The LAN scan: the sweep covers the phone's WiFi subnet, here a loopback /29 that the test
 * sets as the shadowed DhcpInfo, and the ARP table is read back for that subnet only.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanHelperTest {

    @Test
    public void scanReadsTheCompleteArpEntriesOfTheWifiSubnet() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 0x0500007f; // 127.0.0.5, little-endian as DhcpInfo holds it
        dhcp.gateway = 0x0100007f; // 127.0.0.1
        dhcp.netmask = 0xf8ffffff; // 255.255.255.248
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);

        File arp = File.createTempFile("arp", ".txt");
        Files.write(arp.toPath(), ("IP address       HW type     Flags       HW address            Mask     Device\n"
                + "127.0.0.2        0x1         0x2         AA:BB:CC:00:00:02     *        wlan0\n"
                + "127.0.0.3        0x1         0x0         00:00:00:00:00:00     *        wlan0\n"
                + "10.0.0.7         0x1         0x2         aa:bb:cc:00:00:07     *        eth1\n").getBytes("UTF-8"));
        // arpTable is a static field, so it must be set before start() and stays set for later
        // tests until one of them sets it again.
        ScanHelper.arpTable = arp;

        List<ArpEntry> found = new ArrayList<>();
        ScanHelper helper = new ScanHelper();
        helper.start(context, found::addAll);
        // The result reaches the callback through the main looper, so the looper is idled on each
        // turn; after ten seconds found stays empty and the size check fails.
        long deadline = System.currentTimeMillis() + 10000;
        while (found.isEmpty() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }

        assertEquals(1, found.size());
        assertEquals("127.0.0.2", found.get(0).ip);
        // The file has AA:BB:CC:00:00:02 in upper case; the entry holds it in lower case.
        assertEquals("aa:bb:cc:00:00:02", found.get(0).mac);
        assertEquals("{\"ip\":\"127.0.0.2\",\"mac\":\"aa:bb:cc:00:00:02\",\"isSelf\":false}", found.get(0).toJson(false).toString());
    }
}
