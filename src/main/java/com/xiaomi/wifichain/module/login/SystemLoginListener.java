package com.xiaomi.wifichain.module.login;

/**
 * The choice made in SystemLoginDialogView: sign in with the phone's system account, or switch to
 * another account.
 */
public interface SystemLoginListener {
    void onSystemLogin();

    void onSwitchAccount();
}
