/*
 * A FrameLayout base for dialog content that holds the CommonDialog it is shown in, set through
 * setDialog, so the content can close that dialog itself; dismissDialog does nothing until a
 * dialog has been set.
 */
package com.xiaomi.wifichain.common.widget.dialog;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class CommonDialogView extends FrameLayout {

    protected CommonDialog dialog;
    private Bundle extras;

    public CommonDialogView(Context context) {
        super(context);
    }

    public CommonDialogView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * @return extras副本
     */
    public Bundle getExtras() {
        // Hands out a new Bundle built from extras, so callers cannot change the stored one; a
        // null extras stays null.
        return extras != null ? new Bundle(extras) : null;
    }

    public void setDialog(CommonDialog dialog) {
        this.dialog = dialog;
    }
}
