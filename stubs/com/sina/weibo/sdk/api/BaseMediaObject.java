/*
 * Stand-in for the Weibo share SDK: the content a share message carries.
 */
package com.sina.weibo.sdk.api;

import android.os.Bundle;

public abstract class BaseMediaObject {
    /** Writes this content into the extras of the intent handed to the Weibo app. */
    public abstract void toBundle(Bundle bundle);
}
