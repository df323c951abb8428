/*
 * Hashes strings to uppercase hex MD5 or SHA-1 digests of their UTF-8 bytes, and joins the
 * elements of a collection or iterator into one string with a separator.
 */
package com.xiaomi.wifichain.common.util;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.Iterator;

public class DigestUtils {
    public static String md5(String input) {
        MessageDigest mdEnc = null;
        try {
            mdEnc = MessageDigest.getInstance("MD5");
            mdEnc.update(toUtf8Bytes(input));
            // BigInteger(1, ...) reads the 16 digest bytes as a positive number, and the width 32
            // pads it back with zeros, so a digest whose first byte is 0x0A still starts with "0A"
            // and the result always has 32 hex digits.
            return String.format("%1$032X", new BigInteger(1, mdEnc.digest()));
        } catch (NoSuchAlgorithmException e) {
            // MD5 can't be reported as a checked failure from this signature, so a missing
            // algorithm becomes unchecked.
            throw new RuntimeException(e);
        }
    }

    public static String join(Collection<?> collection, String separator) {
        // A null collection gives null, not "".
        return collection == null ? null : DigestUtils.join(collection.iterator(), separator);
    }

    /**
     * A null iterator gives null and an empty one "". A single element is returned through its own
     * toString(), a single null as "". In longer sequences null elements add nothing, but their
     * separators stay: a, null, b joined with "/" gives "a//b".
     */
    public static String join(Iterator<?> iterator, String separator) {
        String string;
        if (iterator == null) {
            string = null;
        } else if (!iterator.hasNext()) {
            string = "";
        } else {
            Object value = iterator.next();
            if (!iterator.hasNext()) {
                string = value == null ? "" : value.toString();
            } else {
                // 256 is only the starting capacity, and the buffer grows for longer output.
                StringBuffer buf = new StringBuffer(256);
                if (value != null) {
                    buf.append(value);
                }

                while (iterator.hasNext()) {
                    // With a null separator the elements run together with nothing between them.
                    if (separator != null) {
                        buf.append(separator);
                    }

                    Object obj = iterator.next();
                    if (obj != null) {
                        buf.append(obj);
                    }
                }

                string = buf.toString();
            }
        }

        return string;
    }

    // Falls back to the platform charset if UTF-8 is unavailable.
    public static byte[] toUtf8Bytes(String input) {
        byte[] bytes;
        try {
            bytes = input.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            bytes = input.getBytes();
        }
        return bytes;
    }

    public static String sha1(String input) {
        MessageDigest mdEnc = null;
        try {
            mdEnc = MessageDigest.getInstance("SHA1");
            mdEnc.update(toUtf8Bytes(input));
            // SHA-1 gives 20 bytes, so the width is 40 hex digits, zero-padded on the left as in
            // md5.
            return String.format("%1$040X", new BigInteger(1, mdEnc.digest()));
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }
}
