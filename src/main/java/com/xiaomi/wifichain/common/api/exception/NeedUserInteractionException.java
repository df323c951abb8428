/*
 * Checked exception that carries an Intent; the constructor stores it with a fixed message, and
 * getIntent hands it back to whoever catches it.
 */
package com.xiaomi.wifichain.common.api.exception;

import android.content.Intent;

public class NeedUserInteractionException extends Exception {
    private static final long serialVersionUID = 4951225316343246487L;
    private Intent mIntent;

    public NeedUserInteractionException(Intent intent) {
        super("User Interaction Needed.");
        mIntent = intent;
    }

    public Intent getIntent() {
        return mIntent;
    }
}
