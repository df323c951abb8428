/*
 * A null-tolerant collection size.
 */
package com.xiaomi.wifichain.common.util;

import java.util.Collection;

public class ListUtils {

    public static int size(Collection<?> list) {
        // A null collection counts as zero.
        return list == null ? 0 : list.size();
    }
}
