/*
 * Declares start, success and failure callbacks for a login attempt.
 */
package com.xiaomi.wifichain.module.login;

interface LoginCallback {
    void onStart();

    void onSuccess();

    void onFailure();
}
