/* Stand-in for the sign-in SDK (not served): a plain replacement written from the app's callers. */
package com.xiaomi.passport.servicetoken;

import android.content.Intent;

/** The answer to a service token request: a token and its security, or an error code. */
public class ServiceTokenResult {
    public enum ErrorCode {
        ERROR_NONE, ERROR_USER_INTERACTION_NEEDED, ERROR_NO_ACCOUNT, ERROR_AUTH_FAILED
    }

    public final String sid;
    public final ErrorCode errorCode;
    public final String serviceToken;
    public final String security;
    public final String errorMessage;
    /**
     * No builder method sets this field in the stub, so it is always null, even for
     * ERROR_USER_INTERACTION_NEEDED, where the SDK's result carries the intent to start.
     */
    public final Intent intent;

    private ServiceTokenResult(Builder builder) {
        sid = builder.sid;
        errorCode = builder.errorCode;
        serviceToken = builder.serviceToken;
        security = builder.security;
        errorMessage = builder.errorMessage;
        intent = builder.intent;
    }

    public static class Builder {
        private final String sid;
        private ErrorCode errorCode = ErrorCode.ERROR_NONE;
        private String serviceToken;
        private String security;
        private String errorMessage;
        private Intent intent;

        public Builder(String sid) {
            this.sid = sid;
        }

        public Builder serviceToken(String serviceToken) {
            this.serviceToken = serviceToken;
            return this;
        }

        public Builder security(String security) {
            this.security = security;
            return this;
        }

        public Builder errorCode(ErrorCode errorCode) {
            this.errorCode = errorCode;
            return this;
        }

        public Builder errorMessage(String errorMessage) {
            this.errorMessage = errorMessage;
            return this;
        }

        public ServiceTokenResult build() {
            return new ServiceTokenResult(this);
        }
    }
}
