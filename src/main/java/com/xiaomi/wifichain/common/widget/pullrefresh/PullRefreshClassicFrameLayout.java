/*
 * A pull-to-refresh container that adds nothing to the ultra-ptr classic-header layout. The app's
 * own type is what gets used in layouts and code.
 */
package com.xiaomi.wifichain.common.widget.pullrefresh;

import android.content.Context;
import android.util.AttributeSet;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;

/**
 * Pull-to-refresh layout with the classic header (ultra-ptr).
 */
public class PullRefreshClassicFrameLayout extends PtrClassicFrameLayout {
    public PullRefreshClassicFrameLayout(Context context) {
        super(context);
    }

    public PullRefreshClassicFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * All three constructors pass straight to the base, so the view can be created in code or
     * inflated from XML, with or without a style.
     */
    public PullRefreshClassicFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
