/*
 * Binds a BlockFragment's views and clicks. bind looks up each required view by ID in the source,
 * casts it into the matching target field, and wires four views to the target's onClick through
 * debounced listeners. The InnerUnbinder it returns keeps those four views so unbind can detach
 * their listeners before clearing the target's fields. Each binding can be unbound only once:
 * unbind nulls its target, so a second call throws.
 */
package com.xiaomi.wifichain.block;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.xiaomi.wifichain.R;

public class BlockFragment$$ViewBinder<T extends BlockFragment> implements  ViewBinder<T> {
    @Override
    public Unbinder bind(Finder finder, final T target, Object source) {
        InnerUnbinder<T> unbinder =createUnbinder(target);
        View view;
        // The guide text is both a field and a click target. The description string is what a
        // missing-view failure reports, so it names both uses.
        view = finder.findRequiredView(source, R.id.block_guide_tv, "field 'mGuideTv' and method 'onClick'");
        target.mGuideTv = finder.castView(view, R.id.block_guide_tv, "field 'mGuideTv'");
        // Stored so unbind can clear this listener; the record, speed-up and exchange views below
        // are saved the same way.
        unbinder.guideView=view;
        // DebouncingOnClickListener forwards to doClick but drops rapid repeat taps before they
        // reach onClick.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClick(v);
            }
        });
        target.mGrowView = finder.castView(finder.findRequiredView(source, R.id.block_grow_lottie_view, "field 'mGrowView'"), R.id.block_grow_lottie_view, "field 'mGrowView'");
        target.mDrawViewLayout = finder.castView(finder.findRequiredView(source, R.id.block_draw_view_layout, "field 'mDrawViewLayout'"), R.id.block_draw_view_layout, "field 'mDrawViewLayout'");
        target.mDrawView = finder.castView(finder.findRequiredView(source, R.id.block_draw_view, "field 'mDrawView'"), R.id.block_draw_view, "field 'mDrawView'");
        target.blockCountTv = finder.castView(finder.findRequiredView(source, R.id.block_count_tv, "field 'blockCountTv'"), R.id.block_count_tv, "field 'blockCountTv'");
        target.growthFactorTv = finder.castView(finder.findRequiredView(source, R.id.growth_factor_tv, "field 'growthFactorTv'"), R.id.growth_factor_tv, "field 'growthFactorTv'");
        target.timeTv = finder.castView(finder.findRequiredView(source, R.id.block_grow_time_tv, "field 'timeTv'"), R.id.block_grow_time_tv, "field 'timeTv'");

        // These three layouts are click targets only. They get no field on the target, so the
        // unbinder is the only place that holds them.
        view = finder.findRequiredView(source, R.id.block_record_layout, "method 'onClick'");
        unbinder.recordView=view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClick(v);
            }
        });
        view = finder.findRequiredView(source, R.id.speed_up_layout, "method 'onClick'");
        unbinder.speedUpView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClick(v);
            }
        });
        view = finder.findRequiredView(source, R.id.exchange_layout, "method 'onClick'");
        unbinder.exchangeView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClick(v);
            }
        });

        return unbinder;
    }

    /**
     * Protected so a subclass binder can return its own unbinder type; bind fills in the view
     * slots after creating it.
     */
    protected InnerUnbinder<T> createUnbinder(T target) {
        return new InnerUnbinder<T>(target);
    }

    protected static class InnerUnbinder<T extends BlockFragment> implements Unbinder {

        private T target;
        /**
         * Views that bind gave click listeners. unbind calls them without null checks, so bind
         * must have set all four.
         */
        View recordView;
        View guideView;
        View speedUpView;
        View exchangeView;

        protected InnerUnbinder(T target) {
            this.target = target;
        }

        @Override
        public void unbind() {
            // A null target marks an unbinder that was already used, so a repeated unbind fails
            // here instead of touching released views.
            if (target == null) throw new IllegalStateException("Bindings already cleared.");
            guideView.setOnClickListener(null);
            recordView.setOnClickListener(null);
            speedUpView.setOnClickListener(null);
            exchangeView.setOnClickListener(null);
            target.mGuideTv = null;
            target.mGrowView = null;
            target.mDrawViewLayout = null;
            target.mDrawView = null;
            target.blockCountTv = null;
            target.growthFactorTv = null;
            target.timeTv = null;
            target = null;
        }
    }

}
