/*
 * Persists the signed-in account's info and its account type; SharedPrefsStore keeps both in
 * shared preferences.
 */
package com.xiaomi.wifichain.common.api;

interface AccountStore {
    AccountType getAccountType();

    void setAccountInfo(AccountInfo accountInfo);

    AccountInfo getAccountInfo();

    void setAccountType(AccountType accountType);

    void clearAccountInfo();
}
