/* Stand-in for the sign-in SDK (not served): a plain replacement written from the app's callers. */
package com.xiaomi.accountsdk.account.data;

public class SendPhoneTicketParams {
    public final String serviceId;
    public final String phone;

    private SendPhoneTicketParams(Builder b) {
        serviceId = b.serviceId;
        phone = b.phone;
    }

    public static class Builder {
        private String serviceId;
        private String phone;

        public Builder serviceId(String serviceId) {
            this.serviceId = serviceId;
            return this;
        }

        public Builder phone(String phone) {
            this.phone = phone;
            return this;
        }

        public Builder phoneHashActivatorToken(ActivatorPhoneInfo info) {
            this.phone = info == null ? null : info.phone;
            return this;
        }

        public SendPhoneTicketParams build() {
            return new SendPhoneTicketParams(this);
        }
    }
}
