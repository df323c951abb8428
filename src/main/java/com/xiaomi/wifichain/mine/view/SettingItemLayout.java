package com.xiaomi.wifichain.mine.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A settings row: a horizontal row whose children (label, badge, value) the layout gives.
 */
public class SettingItemLayout extends LinearLayout {
    public SettingItemLayout(Context context) {
        super(context);
    }

    public SettingItemLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
