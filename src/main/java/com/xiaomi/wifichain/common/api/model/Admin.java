/*
 * Model for the login config that getLoginConfig returns: a single show flag.
 */
package com.xiaomi.wifichain.common.api.model;

public class Admin {
    public static class LoginConfig {
        public boolean show;
    }
}
