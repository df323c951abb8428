/*
 * Lays out up to nine round TextViews in a FrameLayout, one per uncollected item, at fixed
 * fractional slots of a square side, and makes each one bob with an endless, reversing translate
 * animation. setData rebuilds everything: it stops the old animations, removes the old views,
 * builds the new ones and then starts the animations again. Items past the ninth are not drawn.
 */
package com.xiaomi.wifichain.block.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.xiaomi.wifichain.common.api.model.Block;

import java.util.List;

/**
 * The coin balls of the 米粒 tab: at most nine, each showing its num, placed in a square by top
 * and left margins. A tap reports the ball's index in the list given to setData.
 */
public class BlockDrawView extends FrameLayout {

    // Slot centres as fractions of the side: three staggered rows of three.
    private static final float[][] SLOTS = {
            {0.5f, 0.15f}, {0.2f, 0.3f}, {0.8f, 0.3f},
            {0.5f, 0.45f}, {0.2f, 0.6f}, {0.8f, 0.6f},
            {0.5f, 0.75f}, {0.2f, 0.88f}, {0.8f, 0.88f}};

    /**
     * Called with a null parent and with the ball's list index as both the position and the id.
     */
    private AdapterView.OnItemClickListener onItemClickListener;

    public BlockDrawView(Context context) {
        super(context);
    }

    public BlockDrawView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        this.onItemClickListener = listener;
    }

    public void setData(List<Block.UnCollectedItemInfo> items) {
        stopAnimations();
        removeAllViews();
        // The side is the view's layout width when that is fixed above zero. With no params, or
        // with MATCH_PARENT or WRAP_CONTENT (both negative), it is three quarters of the screen
        // width: a 1080-pixel screen gives 810.
        int side = getLayoutParams() != null && getLayoutParams().width > 0 ? getLayoutParams().width
                : getResources().getDisplayMetrics().widthPixels * 3 / 4;
        // Each ball is a fifth of the side, so a side of 810 gives 162-pixel balls.
        int ball = side / 5;
        for (int i = 0; i < items.size() && i < SLOTS.length; i++) {
            TextView ballView = new TextView(getContext());
            ballView.setText(items.get(i).num);
            ballView.setTextColor(Color.parseColor("#5A3A00"));
            ballView.setGravity(Gravity.CENTER);
            GradientDrawable bg = new GradientDrawable();
            bg.setShape(GradientDrawable.OVAL);
            bg.setColor(Color.parseColor("#FFC935"));
            ballView.setBackground(bg);
            LayoutParams params = new LayoutParams(ball, ball);
            // The margins put the ball's centre on its slot. Slot {0.2, 0.3} with side 810 and
            // ball 162 gives left 162 - 81 = 81 and top 243 - 81 = 162.
            params.leftMargin = (int) (SLOTS[i][0] * side) - ball / 2;
            params.topMargin = (int) (SLOTS[i][1] * side) - ball / 2;
            // Copied into a final local so each listener keeps its own ball's index.
            final int position = i;
            ballView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onItemClickListener != null) {
                        onItemClickListener.onItemClick(null, v, position, position);
                    }
                }
            });
            addView(ballView, params);
        }
        // Animations are started only for the children just added, since the old ones were
        // removed.
        startAnimations();
    }

    /**
     * Each ball bobs up and down; the delay differs per ball so they do not move in step.
     */
    public void startAnimations() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // The bob rises (negative y) by an eighth of the ball's height: 162-pixel balls move
            // up about 20 pixels.
            TranslateAnimation bob = new TranslateAnimation(0, 0, 0, -child.getLayoutParams().height / 8f);
            bob.setDuration(1200);
            // Stagger of 150 ms per child: the ninth ball (index 8) waits 1200 ms before its first
            // move.
            bob.setStartOffset(i * 150);
            bob.setRepeatCount(Animation.INFINITE);
            // REVERSE with INFINITE repeats makes each ball go up over 1200 ms and back down over
            // 1200 ms, until clearAnimation stops it.
            bob.setRepeatMode(Animation.REVERSE);
            child.startAnimation(bob);
        }
    }

    public void stopAnimations() {
        for (int i = 0; i < getChildCount(); i++) {
            // setData calls this before removing the children, so no animation is left on a
            // detached view.
            getChildAt(i).clearAnimation();
        }
    }
}
