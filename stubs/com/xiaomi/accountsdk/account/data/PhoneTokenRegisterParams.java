/* Stand-in for the sign-in SDK (not served): a plain replacement written from the app's callers. */
package com.xiaomi.accountsdk.account.data;

public class PhoneTokenRegisterParams {
    public final String region;
    public final String phone;
    public final String ticketToken;

    private PhoneTokenRegisterParams(Builder b) {
        region = b.region;
        phone = b.phone;
        ticketToken = b.ticketToken;
    }

    public static class Builder {
        private String region;
        private String phone;
        private String ticketToken;

        public Builder region(String region) {
            this.region = region;
            return this;
        }

        public Builder phoneTicketToken(String phone, String ticketToken) {
            this.phone = phone;
            this.ticketToken = ticketToken;
            return this;
        }

        public Builder phoneHashActivatorToken(ActivatorPhoneInfo info) {
            this.phone = info == null ? null : info.phone;
            return this;
        }

        public PhoneTokenRegisterParams build() {
            return new PhoneTokenRegisterParams(this);
        }
    }
}
