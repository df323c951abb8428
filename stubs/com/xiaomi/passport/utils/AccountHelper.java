/* Stand-in for the sign-in SDK (not served): a plain replacement written from the app's callers. */
package com.xiaomi.passport.utils;

import android.accounts.AccountManager;
import android.app.Activity;
import android.os.Bundle;

public class AccountHelper {
    /** The bundle an account authenticator answers with: the account and its token, or an error. */
    public static Bundle getAccountAuthenticatorResponseResult(int resultCode, String userId, String authToken) {
        Bundle result = new Bundle();
        if (resultCode == Activity.RESULT_OK) {
            result.putString(AccountManager.KEY_ACCOUNT_NAME, userId);
            result.putString(AccountManager.KEY_ACCOUNT_TYPE, "com.xiaomi");
            result.putString(AccountManager.KEY_AUTHTOKEN, authToken);
            result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, true);
        } else {
            result.putInt(AccountManager.KEY_ERROR_CODE, AccountManager.ERROR_CODE_CANCELED);
            result.putString(AccountManager.KEY_ERROR_MESSAGE, "canceled");
        }
        return result;
    }
}
