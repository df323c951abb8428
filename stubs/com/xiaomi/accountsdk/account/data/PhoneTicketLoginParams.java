/* Stand-in for the sign-in SDK (not served): a plain replacement written from the app's callers. */
package com.xiaomi.accountsdk.account.data;

public class PhoneTicketLoginParams {
    public final String serviceId;
    public final String deviceId;
    public final String phone;
    public final String ticketToken;

    private PhoneTicketLoginParams(Builder b) {
        serviceId = b.serviceId;
        deviceId = b.deviceId;
        phone = b.phone;
        ticketToken = b.ticketToken;
    }

    public static class Builder {
        private String serviceId;
        private String deviceId;
        private String phone;
        private String ticketToken;

        public Builder serviceId(String serviceId) {
            this.serviceId = serviceId;
            return this;
        }

        public Builder deviceId(String deviceId) {
            this.deviceId = deviceId;
            return this;
        }

        public Builder phoneTicketToken(String phone, String ticketToken) {
            this.phone = phone;
            this.ticketToken = ticketToken;
            return this;
        }

        public Builder activatorPhoneTicket(ActivatorPhoneInfo info, String code) {
            this.phone = info == null ? null : info.phone;
            this.ticketToken = code;
            return this;
        }

        public PhoneTicketLoginParams build() {
            return new PhoneTicketLoginParams(this);
        }
    }
}
