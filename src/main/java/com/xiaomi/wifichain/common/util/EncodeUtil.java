package com.xiaomi.wifichain.common.util;

import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class EncodeUtil {
    /**
     * Base64 without line breaks.
     */
    public static String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    /**
     * The bytes as digits of the radix, two per byte for 16: {0x0a, 0xff} gives "0aff".
     */
    public static String encode(byte[] data, int radix) {
        int width = Integer.toString(255, radix).length();
        StringBuilder sb = new StringBuilder(data.length * width);
        for (byte b : data) {
            String digits = Integer.toString(b & 0xFF, radix);
            for (int i = digits.length(); i < width; i++) {
                sb.append('0');
            }
            sb.append(digits);
        }
        return sb.toString();
    }

    /**
     * The file's bytes in Base64 with the given android.util.Base64 flags; null when it cannot
     * be read.
     */
    public static String encodeFile(String path, int flags) {
        File file = new File(path);
        byte[] data = new byte[(int) file.length()];
        FileInputStream in = null;
        try {
            in = new FileInputStream(file);
            int read = 0;
            while (read < data.length) {
                int n = in.read(data, read, data.length - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
            return Base64.encodeToString(data, 0, read, flags);
        } catch (IOException e) {
            return null;
        } finally {
            IoUtils.closeQuietly(in);
        }
    }
}
