/* Stand-in for the sign-in SDK (not served): a plain replacement written from the app's callers. */
package com.xiaomi.accountsdk.account.data;

public class QueryPhoneInfoParams {
    public final String deviceId;
    public final String phone;
    public final String ticket;

    private QueryPhoneInfoParams(Builder b) {
        deviceId = b.deviceId;
        phone = b.phone;
        ticket = b.ticket;
    }

    public static class Builder {
        private String deviceId;
        private String phone;
        private String ticket;

        public Builder deviceId(String deviceId) {
            this.deviceId = deviceId;
            return this;
        }

        public Builder phoneTicket(String phone, String ticket) {
            this.phone = phone;
            this.ticket = ticket;
            return this;
        }

        public Builder phoneHashActivatorToken(ActivatorPhoneInfo info) {
            this.phone = info == null ? null : info.phone;
            return this;
        }

        public QueryPhoneInfoParams build() {
            return new QueryPhoneInfoParams(this);
        }
    }
}
