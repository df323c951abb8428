/* Stand-in for the sign-in SDK (not served): a plain replacement written from the app's callers. */
package com.xiaomi.accountsdk.account.data;

/**
 * A token paired with its security value; its plain form is "token,security".
 */
public class ExtendedAuthToken {
    public final String authToken;
    public final String security;

    private ExtendedAuthToken(String authToken, String security) {
        this.authToken = authToken;
        this.security = security;
    }

    public static ExtendedAuthToken build(String authToken, String security) {
        return new ExtendedAuthToken(authToken, security);
    }

    /** Reads a plain form back; a string without a comma is a token without security. */
    public static ExtendedAuthToken parse(String plain) {
        if (plain == null) {
            return null;
        }
        int comma = plain.indexOf(',');
        return comma < 0 ? new ExtendedAuthToken(plain, null)
                : new ExtendedAuthToken(plain.substring(0, comma), plain.substring(comma + 1));
    }

    public String toPlain() {
        return authToken + "," + security;
    }
}
