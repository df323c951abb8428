/*
 * Outcomes that the login and logout streams report to their subscribers.
 */
package com.xiaomi.wifichain.common.api;

public enum LoginState {
    SUCCESS,
    NO_ACCOUNT,
    CANCELED,
    FAILED;
}
