/*
 * Sets the width of a bar view to a share of a fixed full width. Once the progress reaches 100 the
 * bar is hidden. After release() every call does nothing, because each call checks for a null bar.
 */
package com.xiaomi.wifichain.common.widget.progress;

import android.view.View;
import android.view.ViewGroup;

/**
 * Drives a thin page-load bar: its width follows the progress and it hides when loading ends.
 */
public class ProgressController {
    private View bar;
    /**
     * Width in pixels that stands for 100%.
     */
    private final int fullWidth;

    public ProgressController(View bar, int fullWidth) {
        this.bar = bar;
        this.fullWidth = fullWidth;
    }

    public ProgressController setProgressHeight(int height) {
        if (bar != null) {
            ViewGroup.LayoutParams params = bar.getLayoutParams();
            params.height = height;
            bar.setLayoutParams(params);
        }
        return this;
    }

    public void setProgress(int percent) {
        if (bar == null) {
            return;
        }
        ViewGroup.LayoutParams params = bar.getLayoutParams();
        // With fullWidth 600 and percent 45, the width is 600 * 45 / 100 = 270. Values above 100
        // are capped at the full width.
        params.width = fullWidth * Math.min(percent, 100) / 100;
        bar.setLayoutParams(params);
        // The bar is gone at 100 or more, and it shows again if a lower value arrives later.
        bar.setVisibility(percent >= 100 ? View.GONE : View.VISIBLE);
    }

    /**
     * Drops the reference to the view so the controller no longer holds it.
     */
    public void release() {
        bar = null;
    }
}
