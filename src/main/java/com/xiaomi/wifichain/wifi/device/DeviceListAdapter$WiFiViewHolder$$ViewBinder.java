/*
 * Wires a device row's seven views from its layout into the fields of a WiFiViewHolder, and
 * returns an Unbinder that nulls those fields again. bind looks up each view by resource id, casts
 * it to the field's type and stores it. The returned InnerUnbinder keeps the holder so that unbind
 * can clear the same seven fields.
 */
package com.xiaomi.wifichain.wifi.device;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.xiaomi.wifichain.R;

public class DeviceListAdapter$WiFiViewHolder$$ViewBinder<T extends DeviceListAdapter.WiFiViewHolder> implements ViewBinder<T> {
    /**
     * findRequiredView throws when an id is missing from source, so a layout that lacks any of
     * these ids fails here instead of leaving a null field. The quoted string names the field in
     * that error.
     */
    @Override
    public Unbinder bind(Finder finder, final T target, Object source) {
        InnerUnbinder<T> unbinder = createUnbinder(target);
        View view;
        view = finder.findRequiredView(source, R.id.device_iv, "field 'deviceIv'");
        target.deviceIv = finder.castView(view, R.id.device_iv, "field 'deviceIv'");
        view = finder.findRequiredView(source, R.id.device_tv, "field 'deviceTv'");
        target.deviceTv = finder.castView(view, R.id.device_tv, "field 'deviceTv'");
        view = finder.findRequiredView(source, R.id.growth_layout, "field 'growthLayout'");
        target.growthLayout = finder.castView(view, R.id.growth_layout, "field 'growthLayout'");
        view = finder.findRequiredView(source, R.id.growth_plus_iv, "field 'plusIv'");
        target.plusIv = finder.castView(view, R.id.growth_plus_iv, "field 'plusIv'");
        view = finder.findRequiredView(source, R.id.growth_plus_tv, "field 'plusTv'");
        target.plusTv = finder.castView(view, R.id.growth_plus_tv, "field 'plusTv'");
        view = finder.findRequiredView(source, R.id.growth_count_tv, "field 'countTv'");
        target.countTv = finder.castView(view, R.id.growth_count_tv, "field 'countTv'");
        view = finder.findRequiredView(source, R.id.growth_factor_iv, "field 'factorIv'");
        target.factorIv = finder.castView(view, R.id.growth_factor_iv, "field 'factorIv'");
        return unbinder;
    }

    /**
     * Kept protected and separate so that a subclass can supply its own InnerUnbinder.
     */
    protected InnerUnbinder<T> createUnbinder(T target) {
        return new InnerUnbinder<T>(target);
    }

    protected static class InnerUnbinder<T extends DeviceListAdapter.WiFiViewHolder> implements Unbinder {
        private T target;

        protected InnerUnbinder(T target) {
            this.target = target;
        }

        /**
         * The first call clears target, so a second call on the same unbinder throws. Callers must
         * unbind once per bind.
         */
        @Override
        public void unbind() {
            if (target == null) throw new IllegalStateException("Bindings already cleared.");

            target.deviceIv = null;
            target.deviceTv = null;
            target.growthLayout = null;
            target.plusIv = null;
            target.plusTv = null;
            target.countTv = null;
            target.factorIv = null;

            // Dropping the holder reference is what marks this unbinder as used for the check
            // above.
            target = null;
        }
    }
}
