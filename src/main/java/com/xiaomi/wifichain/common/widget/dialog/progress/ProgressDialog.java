package com.xiaomi.wifichain.common.widget.dialog.progress;

import android.content.Context;

/**
 * The app's progress dialog: the platform one.
 */
public class ProgressDialog extends android.app.ProgressDialog {
    public ProgressDialog(Context context) {
        super(context);
    }
}
