/*
 * Response body with a numeric code and a message string.
 */
package com.xiaomi.wifichain.common.api.model;

public class BaseResponse {
    public int code;
    public String msg;
}
