/* Stand-in for the sign-in SDK (not served): a plain replacement written from the app's callers. */
package com.xiaomi.passport.utils;

import android.os.Build;
import android.text.TextUtils;

import com.xiaomi.accountsdk.account.exception.IllegalDeviceException;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** A device id hashed from the device's build identity. */
public class HashedDeviceIdUtil {
    public static String getHashedDeviceId() throws IllegalDeviceException {
        String identity = Build.FINGERPRINT + "/" + Build.MODEL;
        if (TextUtils.isEmpty(Build.FINGERPRINT)) {
            throw new IllegalDeviceException("no device identity");
        }
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(identity.getBytes("UTF-8"))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException | java.io.UnsupportedEncodingException e) {
            throw new IllegalDeviceException(e.toString());
        }
    }
}
