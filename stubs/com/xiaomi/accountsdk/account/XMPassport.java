/* Stand-in for the sign-in SDK (not served): a plain replacement written from the app's callers. */
package com.xiaomi.accountsdk.account;

import com.xiaomi.accountsdk.account.data.AccountInfo;
import com.xiaomi.accountsdk.account.data.ExtendedAuthToken;
import com.xiaomi.accountsdk.account.exception.InvalidCredentialException;
import com.xiaomi.accountsdk.account.exception.InvalidUserNameException;
import com.xiaomi.accountsdk.request.AccessDeniedException;
import com.xiaomi.accountsdk.request.AuthenticationFailureException;
import com.xiaomi.accountsdk.request.InvalidResponseException;

import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.UUID;

import backend.TokenAuthority;

/** The sign-in service's pass-token login, answered by backend.TokenAuthority. */
public class XMPassport {
    public static final String URL_ACCOUNT_OAUTH_BASE = "https://account.service.example";

    /**
     * A new service token for the user when the pass token is theirs (its plain "token,security"
     * form is accepted too); else InvalidCredentialException.
     */
    public static AccountInfo loginByPassToken(String userId, String serviceId, String deviceId, String passToken)
            throws InvalidResponseException, InvalidCredentialException, IOException, AccessDeniedException,
            AuthenticationFailureException, InvalidUserNameException {
        if (userId == null || userId.isEmpty()) {
            throw new InvalidUserNameException("empty user id");
        }
        ExtendedAuthToken pass = ExtendedAuthToken.parse(passToken);
        String serviceToken = pass == null ? null : TokenAuthority.refreshServiceToken(userId, pass.authToken);
        if (serviceToken == null) {
            throw new InvalidCredentialException("pass token refused");
        }
        return new AccountInfo(userId, encryptUserId(userId), pass.authToken, serviceToken,
                UUID.randomUUID().toString(), pass.security);
    }

    /** The encrypted user id the stand-ins hand out: the hex SHA-1 of the user id. */
    public static String encryptUserId(String userId) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(userId.getBytes("UTF-8"));
            return String.format("%040x", new BigInteger(1, digest));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
