/*
 * Stand-in for the Weibo share SDK: shares text and picture together.
 */
package com.sina.weibo.sdk.api.share;

import android.os.Bundle;

import com.sina.weibo.sdk.api.WeiboMultiMessage;

public class SendMultiMessageToWeiboRequest extends BaseRequest {
    public WeiboMultiMessage multiMessage;

    @Override
    public void toBundle(Bundle bundle) {
        super.toBundle(bundle);
        if (multiMessage != null && multiMessage.textObject != null) {
            multiMessage.textObject.toBundle(bundle);
        }
        if (multiMessage != null && multiMessage.imageObject != null) {
            multiMessage.imageObject.toBundle(bundle);
        }
    }
}
