/*
 * Builds a title bar entirely in code. Three text views sit in a FrameLayout at the start, the
 * center and the end. The constructor creates them all and wires the back view to the host
 * activity's onBackPressed. The setters then change the existing views in place, so apply(),
 * build() and getBuilder() only return the same bar.
 */
package com.xiaomi.wifichain.common.widget.titlebar;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.xiaomi.wifichain.R;
import com.xiaomi.wifichain.common.util.DensityUtil;

/**
 * The screen's title bar: a back button on the left (it presses BACK on the host activity unless
 * another listener is set), the title in the middle and an optional text button on the right.
 * Every setter applies at once and returns the bar, so calls chain.
 */
public class TitleBar extends FrameLayout {
    /**
     * The three views are created once in the constructor and reused by every setter.
     */
    private final TextView backView;
    private final TextView titleView;
    private final TextView rightView;

    public TitleBar(Context context) {
        this(context, null);
    }

    public TitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 12 dp of side padding for each text, and a minimum height of 48 dp for the bar.
        int padding = DensityUtil.dp2px(context, 12f);
        setMinimumHeight(DensityUtil.dp2px(context, 48f));
        setBackgroundColor(getResources().getColor(R.color.white));

        backView = addText(Gravity.START | Gravity.CENTER_VERTICAL, padding);
        backView.setText(R.string.ui_title_back);
        // This default listener walks the context chain to find the activity. If none is found, a
        // tap does nothing.
        backView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity activity = findActivity(getContext());
                if (activity != null) {
                    activity.onBackPressed();
                }
            }
        });
        titleView = addText(Gravity.CENTER, padding);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        titleView.setSingleLine(true);
        // Stays hidden until setRightButton gives it text and a listener.
        rightView = addText(Gravity.END | Gravity.CENTER_VERTICAL, padding);
        rightView.setVisibility(GONE);
    }

    /**
     * Each view fills the bar's height and wraps its width. The layout gravity places it at the
     * start, center or end, and the text is centered inside it.
     */
    private TextView addText(int gravity, int padding) {
        TextView view = new TextView(getContext());
        view.setGravity(Gravity.CENTER);
        view.setPadding(padding, 0, padding, 0);
        view.setTextColor(getResources().getColor(R.color.common_textcolor_1));
        addView(view, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, gravity));
        return view;
    }

    private static Activity findActivity(Context context) {
        // The view's context may be a wrapper, such as a themed one. Base contexts are unwrapped
        // until an Activity is reached or the chain stops at a context that is not a wrapper,
        // which gives null.
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context instanceof Activity ? (Activity) context : null;
    }

    public TitleBar setTitle(int resId) {
        titleView.setText(resId);
        return this;
    }

    public TitleBar setTitle(CharSequence title) {
        titleView.setText(title);
        return this;
    }

    /**
     * The back view is visible from construction, so this only sets VISIBLE again.
     */
    public TitleBar showBack() {
        backView.setVisibility(VISIBLE);
        return this;
    }

    public TitleBar setTransparentBg() {
        setBackgroundColor(Color.TRANSPARENT);
        return this;
    }

    /**
     * Replaces the default back behavior completely. Passing null leaves the back view with no
     * click action.
     */
    public TitleBar setBackClickListener(OnClickListener listener) {
        backView.setOnClickListener(listener);
        return this;
    }

    public TitleBar setRightButton(String text, OnClickListener listener) {
        rightView.setText(text);
        rightView.setOnClickListener(listener);
        // The right view is shown here, so a call with empty text still shows an empty clickable
        // area.
        rightView.setVisibility(VISIBLE);
        return this;
    }

    /**
     * The setters already applied; kept for the callers' builder-style chains.
     */
    public TitleBar apply() {
        return this;
    }

    /**
     * Returns the same bar, like apply().
     */
    public TitleBar build() {
        return this;
    }

    public TitleBar getBuilder() {
        return this;
    }
}
