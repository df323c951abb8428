/* Stand-in for the sign-in SDK (not served): a plain replacement written from the app's callers. */
package com.xiaomi.accountsdk.account.data;

/** A SIM-activated phone number; the app never obtains one (its activator login is off). */
public class ActivatorPhoneInfo {
    public final String phone;

    public ActivatorPhoneInfo(String phone) {
        this.phone = phone;
    }
}
