/*
 * Stand-in for the Weibo share SDK: the Weibo app's answer, read from the intent it sends back.
 */
package com.sina.weibo.sdk.api.share;

import android.os.Bundle;

public class BaseResponse {
    public static final String EXTRA_ERR_CODE = "_weibo_resp_errcode";
    public static final String EXTRA_ERR_MSG = "_weibo_resp_errstr";

    /** 0 success, 1 cancelled, 2 failed. */
    public int errCode;
    public String errMsg;
    public String transaction;

    public BaseResponse(Bundle bundle) {
        errCode = bundle.getInt(EXTRA_ERR_CODE);
        errMsg = bundle.getString(EXTRA_ERR_MSG);
        transaction = bundle.getString(BaseRequest.EXTRA_TRANSACTION);
    }
}
