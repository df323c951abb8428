/*
 * Adds a typed data payload to the code and msg of BaseResponse.
 */
package com.xiaomi.wifichain.common.api.model;

public class MinaResponse<T> extends BaseResponse {
    public T data;
}
