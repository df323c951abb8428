/* Stand-in for the sign-in SDK (not served): a plain replacement written from the app's callers. */
package com.xiaomi.accountsdk.account.data;

/** What a phone query answers: the ticket token that register or ticket login then takes. */
public class RegisterUserInfo {
    public final String userId;
    public final String ticketToken;

    public RegisterUserInfo(String userId, String ticketToken) {
        this.userId = userId;
        this.ticketToken = ticketToken;
    }
}
