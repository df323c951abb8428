/* Stand-in for the sign-in SDK (not served): a plain replacement written from the app's callers. */
package com.xiaomi.passport.servicetoken;

/** A service token request that has already been answered; get() never blocks. */
public class ServiceTokenFuture {
    private final ServiceTokenResult result;

    public ServiceTokenFuture(ServiceTokenResult result) {
        this.result = result;
    }

    public ServiceTokenResult get() {
        return result;
    }
}
