package com.xiaomi.wifichain.common.permission;

/**
 * Told the outcome of a PermissionRequest; the data is what the request was for (the file of an
 * install request).
 */
public interface PermissionCallback<T> {
    void onAction(T data);
}
