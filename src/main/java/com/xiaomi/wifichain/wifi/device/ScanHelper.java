package com.xiaomi.wifichain.wifi.device;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import com.xiaomi.wifichain.common.feedback.AppLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * The LAN scan. A sweep sends one empty UDP datagram to every other address of the WiFi subnet
 * (the phone's address and netmask from DhcpInfo, at most the /24 around the phone), so that the
 * kernel resolves each neighbour and fills its ARP table; then the table is read back as ip and
 * MAC, only the complete entries of that subnet. Without an address or netmask nothing is sent.
 * The work runs on its own thread; the result is delivered on the main thread until stop().
 */
public class ScanHelper {
    /** The kernel's ARP table (the format of /proc/net/arp). */
    public static File arpTable = new File("/proc/net/arp");
    /** The discard port: nothing is expected back, the datagram only makes the kernel resolve. */
    private static final int SWEEP_PORT = 9;
    /** Time given to the neighbours' ARP replies before the table is read. */
    private static final long SETTLE_MILLIS = 500;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile ScanListener listener;

    public void start(Context context, final ScanListener scanListener) {
        listener = scanListener;
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcpInfo = wifiManager == null ? null : wifiManager.getDhcpInfo();
        // DhcpInfo holds IPv4 addresses little-endian; turned around they count like numbers
        final int ip = dhcpInfo == null ? 0 : Integer.reverseBytes(dhcpInfo.ipAddress);
        final int mask = dhcpInfo == null ? 0 : Integer.reverseBytes(dhcpInfo.netmask);
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<ArpEntry> entries = scan(ip, mask);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener == scanListener) {
                            scanListener.onResult(entries);
                        }
                    }
                });
            }
        }, "lan-scan").start();
    }

    public void stop() {
        listener = null;
    }

    private static List<ArpEntry> scan(int ip, int mask) {
        List<ArpEntry> entries = new ArrayList<>();
        if (ip == 0 || mask == 0) {
            return entries;
        }
        if (~mask > 0xff) {
            mask = 0xffffff00;
        }
        int network = ip & mask;
        int broadcast = network | ~mask;
        try (DatagramSocket socket = new DatagramSocket()) {
            for (int host = network + 1; host < broadcast; host++) {
                if (host != ip) {
                    try {
                        socket.send(new DatagramPacket(new byte[0], 0, toAddress(host), SWEEP_PORT));
                    } catch (IOException e) {
                        // an unreachable neighbour stays out of the table
                    }
                }
            }
            Thread.sleep(SETTLE_MILLIS);
        } catch (IOException | InterruptedException e) {
            AppLogger.warn("lan sweep: " + e);
        }
        try (BufferedReader reader = new BufferedReader(new FileReader(arpTable))) {
            reader.readLine(); // the header
            String line;
            while ((line = reader.readLine()) != null) {
                // IP address, HW type, Flags, HW address, Mask, Device
                String[] fields = line.trim().split("\\s+");
                if (fields.length < 4 || !fields[0].matches("\\d+\\.\\d+\\.\\d+\\.\\d+") || "0x0".equals(fields[2]) || "00:00:00:00:00:00".equals(fields[3])) {
                    continue;
                }
                InetAddress address = InetAddress.getByName(fields[0]);
                byte[] bytes = address.getAddress();
                if (bytes.length == 4 && ((toInt(bytes) & mask) == network)) {
                    entries.add(new ArpEntry(fields[0], fields[3].toLowerCase()));
                }
            }
        } catch (IOException e) {
            AppLogger.warn("arp table: " + e);
        }
        return entries;
    }

    private static InetAddress toAddress(int host) throws IOException {
        return InetAddress.getByAddress(new byte[]{(byte) (host >>> 24), (byte) (host >>> 16), (byte) (host >>> 8), (byte) host});
    }

    private static int toInt(byte[] bytes) {
        return (bytes[0] & 0xff) << 24 | (bytes[1] & 0xff) << 16 | (bytes[2] & 0xff) << 8 | (bytes[3] & 0xff);
    }
}
