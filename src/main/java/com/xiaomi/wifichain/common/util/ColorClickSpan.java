/*
 * A span whose click calls a no-argument listener and ignores the clicked view, and whose drawing
 * takes a colour and underline setting fixed at construction.
 */
package com.xiaomi.wifichain.common.util;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

/**
 * A clickable span drawn in the given colour, underlined or not.
 */
public class ColorClickSpan extends ClickableSpan {
    private final int color;
    private final boolean underline;
    private final OnSpanClickListener listener;

    public interface OnSpanClickListener {
        void onClick();
    }

    public ColorClickSpan(int color, boolean underline, OnSpanClickListener listener) {
        this.color = color;
        this.underline = underline;
        this.listener = listener;
    }

    @Override
    public void onClick(View widget) {
        // A null listener makes the click do nothing.
        if (listener != null) {
            listener.onClick();
        }
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        // Replaces the link colour and underline that a plain clickable span would apply.
        ds.setColor(color);
        ds.setUnderlineText(underline);
    }
}
