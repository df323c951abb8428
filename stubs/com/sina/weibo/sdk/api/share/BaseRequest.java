/*
 * Stand-in for the Weibo share SDK: a request handed to the Weibo app.
 */
package com.sina.weibo.sdk.api.share;

import android.os.Bundle;

public abstract class BaseRequest {
    public static final String EXTRA_TRANSACTION = "_weibo_transaction";

    public String transaction;

    public void toBundle(Bundle bundle) {
        bundle.putString(EXTRA_TRANSACTION, transaction);
    }
}
