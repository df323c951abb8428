/*
 * Stand-in for the Weibo share SDK: the text of a share.
 */
package com.sina.weibo.sdk.api;

import android.os.Bundle;

public class TextObject extends BaseMediaObject {
    public static final String EXTRA_TEXT = "_weibo_message_text";

    public String text;

    @Override
    public void toBundle(Bundle bundle) {
        bundle.putString(EXTRA_TEXT, text);
    }
}
