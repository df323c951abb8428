/* Stand-in for the sign-in SDK (not served): a plain replacement written from the app's callers. */
package com.xiaomi.accountsdk.account.exception;

public class NeedNotificationException extends Exception {
    public NeedNotificationException(String message) {
        super(message);
    }
}
