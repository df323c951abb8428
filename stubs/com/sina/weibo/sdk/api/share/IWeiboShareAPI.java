/*
 * Stand-in for the Weibo share SDK: the share API of WeiboShareSDK.createWeiboAPI.
 */
package com.sina.weibo.sdk.api.share;

import android.content.Intent;

public interface IWeiboShareAPI {
    boolean isWeiboAppInstalled();

    /** The Weibo app's share API level (its version code); 0 when it is not installed. */
    int getWeiboAppSupportAPI();

    boolean registerApp();

    /** Hands the request to the Weibo app as an intent; false when not registered. */
    boolean sendRequest(BaseRequest request);

    /** Reads the Weibo app's answer from the intent; false when the intent carries none. */
    boolean handleWeiboResponse(Intent intent, IWeiboHandler.Response handler);
}
