package com.xiaomi.wifichain.common.api;

/**
 * A failed API call: the server's code and message, the HTTP status, or -1 for a failure that
 * never got an answer.
 */
public class ApiError extends Exception {
    public static final ApiError UNAUTHORIZED = new ApiError(401, "Unauthorized");

    private final int code;

    public ApiError(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public static class Factory {
        public static ApiError create() {
            return new ApiError(-1, "Request failed");
        }
    }
}
