/* Stand-in for the sign-in SDK (not served): a plain replacement written from the app's callers. */
package com.xiaomi.accountsdk.account.data;

public class NotificationLoginEndParams {
    public final String userId;
    public final String serviceId;
    public final String passToken;

    private NotificationLoginEndParams(Builder b) {
        userId = b.userId;
        serviceId = b.serviceId;
        passToken = b.passToken;
    }

    public static class Builder {
        private String userId;
        private String serviceId;
        private String passToken;

        public Builder setUserId(String userId) {
            this.userId = userId;
            return this;
        }

        public Builder setServiceId(String serviceId) {
            this.serviceId = serviceId;
            return this;
        }

        public Builder setPassToken(String passToken) {
            this.passToken = passToken;
            return this;
        }

        public NotificationLoginEndParams build() {
            return new NotificationLoginEndParams(this);
        }
    }
}
