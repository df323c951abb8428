/* Stand-in for the sign-in SDK (not served): a plain replacement written from the app's callers. */
package com.xiaomi.passport.data;

import android.accounts.Account;
import android.content.Context;

import com.xiaomi.accountsdk.account.data.ExtendedAuthToken;
import com.xiaomi.passport.accountmanager.MiAccountManager;

/** The signed-in account's ids and its cached token for one service. */
public class XMPassportInfo {
    private final String encryptedUserId;
    private final String serviceToken;
    private final String security;

    private XMPassportInfo(String encryptedUserId, String serviceToken, String security) {
        this.encryptedUserId = encryptedUserId;
        this.serviceToken = serviceToken;
        this.security = security;
    }

    /** Null when no account is signed in or it holds no token for the service. */
    public static XMPassportInfo build(Context context, String serviceId) {
        MiAccountManager manager = MiAccountManager.get(context);
        Account account = manager.getXiaomiAccount();
        ExtendedAuthToken token = account == null ? null
                : ExtendedAuthToken.parse(manager.peekAuthToken(account, serviceId));
        if (token == null) {
            return null;
        }
        return new XMPassportInfo(manager.getUserData(account, "encrypted_user_id"),
                token.authToken, token.security);
    }

    public String getEncryptedUserId() {
        return encryptedUserId;
    }

    public String getServiceToken() {
        return serviceToken;
    }

    public String getSecurity() {
        return security;
    }
}
