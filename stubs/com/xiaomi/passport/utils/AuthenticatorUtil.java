/* Stand-in for the sign-in SDK (not served): a plain replacement written from the app's callers. */
package com.xiaomi.passport.utils;

import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.os.Bundle;

public class AuthenticatorUtil {
    /** Hands the result to whoever asked the authenticator; nothing to do when nobody asked. */
    public static void handleAccountAuthenticatorResponse(AccountAuthenticatorResponse response, Bundle result) {
        if (response == null) {
            return;
        }
        if (result != null && result.containsKey(AccountManager.KEY_ERROR_CODE)) {
            response.onError(result.getInt(AccountManager.KEY_ERROR_CODE), result.getString(AccountManager.KEY_ERROR_MESSAGE));
        } else {
            response.onResult(result);
        }
    }
}
