package com.xiaomi.wifichain.common.widget.dialog;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A dialog's bottom button: a text view that the layout styles.
 */
public class BottomButtonV6 extends TextView {
    public BottomButtonV6(Context context) {
        super(context);
    }

    public BottomButtonV6(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
