/*
 * Stand-in for the Weibo share SDK: shares one content.
 */
package com.sina.weibo.sdk.api.share;

import android.os.Bundle;

import com.sina.weibo.sdk.api.WeiboMessage;

public class SendMessageToWeiboRequest extends BaseRequest {
    public WeiboMessage message;

    @Override
    public void toBundle(Bundle bundle) {
        super.toBundle(bundle);
        if (message != null && message.mediaObject != null) {
            message.mediaObject.toBundle(bundle);
        }
    }
}
