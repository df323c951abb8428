/*
 * Binds the views of a WiFiFragment layout to the fragment's fields and click methods, and later
 * clears them. bind looks up each view by id in source, checks that it can be cast to the field's
 * type, and assigns it. Four views get debounced click listeners that call the fragment. The
 * returned unbinder keeps those four views so unbind can remove their listeners. unbind then nulls
 * every field and works only once.
 */
package com.xiaomi.wifichain.wifi;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.xiaomi.wifichain.R;

/**
 * The type bound T lets a subclass of the fragment reuse the same binder.
 */
public class WiFiFragment$$ViewBinder<T extends WiFiFragment> implements ViewBinder<T> {
    @Override
    public Unbinder bind(Finder finder, final T target, Object source) {
        // Created first, so listener views can be recorded on it while binding.
        InnerUnbinder<T> unbinder = newUnbinder(target);
        View view;
        // findRequiredView fails when the id is missing; the text names the field and method in
        // that error.
        view = finder.findRequiredView(source, R.id.my_wifi_tv, "field 'myWifiTv' and method 'onMyWifiClick'");
        // castView checks that the view fits the field's type and uses the text in its error.
        target.myWifiTv = finder.castView(view, R.id.my_wifi_tv, "field 'myWifiTv'");
        // Kept so unbind can remove this view's listener.
        unbinder.myWifiTvView = view;
        // The debouncing listener ignores a click that arrives before the previous one has been
        // handled, so a double tap calls onMyWifiClick once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onMyWifiClick();
            }
        });
        // Field-only views are found, cast and assigned in one step; they have no listener, so the
        // unbinder does not keep them.
        target.findCountTv = finder.castView(finder.findRequiredView(source, R.id.find_count_tv, "field 'findCountTv'"), R.id.find_count_tv, "field 'findCountTv'");
        target.noWifiLayout = finder.castView(finder.findRequiredView(source, R.id.no_wifi_layout, "field 'noWifiLayout'"), R.id.no_wifi_layout, "field 'noWifiLayout'");
        target.hasWifiLayout = finder.castView(finder.findRequiredView(source, R.id.has_wifi_layout, "field 'hasWifiLayout'"), R.id.has_wifi_layout, "field 'hasWifiLayout'");
        target.mEmptyLayout = finder.castView(finder.findRequiredView(source, R.id.wifi_empty_tv, "field 'mEmptyLayout'"), R.id.wifi_empty_tv, "field 'mEmptyLayout'");
        target.pullLayout = finder.castView(finder.findRequiredView(source, R.id.pull_layout, "field 'pullLayout'"), R.id.pull_layout, "field 'pullLayout'");
        target.mRecyclerView = finder.castView(finder.findRequiredView(source, R.id.list, "field 'mRecyclerView'"), R.id.list, "field 'mRecyclerView'");
        target.findDeviceCountLayout = finder.castView(finder.findRequiredView(source, R.id.find_device_count_layout, "field 'findDeviceCountLayout'"), R.id.find_device_count_layout, "field 'findDeviceCountLayout'");
        target.findGrowthPlusIv = finder.castView(finder.findRequiredView(source, R.id.find_growth_plus_iv, "field 'findGrowthPlusIv'"), R.id.find_growth_plus_iv, "field 'findGrowthPlusIv'");
        target.findGrowthPlusTv = finder.castView(finder.findRequiredView(source, R.id.find_growth_plus_tv, "field 'findGrowthPlusTv'"), R.id.find_growth_plus_tv, "field 'findGrowthPlusTv'");
        target.findGrowthCountTv = finder.castView(finder.findRequiredView(source, R.id.find_growth_count_tv, "field 'findGrowthCountTv'"), R.id.find_growth_count_tv, "field 'findGrowthCountTv'");
        target.findGrowthFactorTv = finder.castView(finder.findRequiredView(source, R.id.find_growth_factor_tv, "field 'findGrowthFactorTv'"), R.id.find_growth_factor_tv, "field 'findGrowthFactorTv'");
        target.currConnectTv = finder.castView(finder.findRequiredView(source, R.id.curr_connect_tv, "field 'currConnectTv'"), R.id.curr_connect_tv, "field 'currConnectTv'");
        target.findDeviceGrowthLayout = finder.castView(finder.findRequiredView(source, R.id.find_device_growth_layout, "field 'findDeviceGrowthLayout'"), R.id.find_device_growth_layout, "field 'findDeviceGrowthLayout'");
        target.bindStatusTv = finder.castView(finder.findRequiredView(source, R.id.bind_status_tv, "field 'bindStatusTv'"), R.id.bind_status_tv, "field 'bindStatusTv'");
        target.bindStatusMyTv = finder.castView(finder.findRequiredView(source, R.id.bind_status_my_tv, "field 'bindStatusMyTv'"), R.id.bind_status_my_tv, "field 'bindStatusMyTv'");
        target.bindLayout = finder.castView(finder.findRequiredView(source, R.id.bind_layout, "field 'bindLayout'"), R.id.bind_layout, "field 'bindLayout'");
        // bindTv follows the same pattern as myWifiTv: field, kept view and debounced onBindClick.
        view = finder.findRequiredView(source, R.id.bind_tv, "field 'bindTv' and method 'onBindClick'");
        target.bindTv = finder.castView(view, R.id.bind_tv, "field 'bindTv'");
        unbinder.bindTvView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onBindClick();
            }
        });
        target.findDeviceLayout = finder.castView(finder.findRequiredView(source, R.id.find_device_layout, "field 'findDeviceLayout'"), R.id.find_device_layout, "field 'findDeviceLayout'");
        target.deviceFooterTv = finder.castView(finder.findRequiredView(source, R.id.device_footer_tv, "field 'deviceFooterTv'"), R.id.device_footer_tv, "field 'deviceFooterTv'");
        target.findDescTv = finder.castView(finder.findRequiredView(source, R.id.find_desc_tv, "field 'findDescTv'"), R.id.find_desc_tv, "field 'findDescTv'");
        target.noLocationLayout = finder.castView(finder.findRequiredView(source, R.id.no_location_layout, "field 'noLocationLayout'"), R.id.no_location_layout, "field 'noLocationLayout'");
        // This view has no field, only a click method, so it is kept on the unbinder and never
        // assigned to the fragment.
        view = finder.findRequiredView(source, R.id.no_location_open_tv, "method 'onClick'");
        unbinder.noLocationOpenView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                // The view is passed on, so the fragment's single onClick can tell the two
                // location views apart.
                target.onClick(v);
            }
        });
        // The refresh view calls the same onClick as the open view above.
        view = finder.findRequiredView(source, R.id.no_location_refresh_tv, "method 'onClick'");
        unbinder.noLocationRefreshView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClick(v);
            }
        });
        // The caller must keep this unbinder to release the views later.
        return unbinder;
    }

    /**
     * Protected, so a subclass binder can return its own InnerUnbinder.
     */
    protected InnerUnbinder<T> newUnbinder(T target) {
        return new InnerUnbinder<>(target);
    }

    protected static class InnerUnbinder<T extends WiFiFragment> implements Unbinder {
        /**
         * Not final, because unbind sets it to null to mark the bindings as cleared.
         */
        private T target;
        View myWifiTvView;
        View bindTvView;
        View noLocationOpenView;
        View noLocationRefreshView;

        protected InnerUnbinder(T target) {
            this.target = target;
        }

        @Override
        public void unbind() {
            // A second unbind throws instead of silently doing nothing.
            if (target == null) throw new IllegalStateException("Bindings already cleared.");
            // The fields are nulled so the fragment does not hold views after its layout is gone.
            target.myWifiTv = null;
            target.findCountTv = null;
            target.noWifiLayout = null;
            target.hasWifiLayout = null;
            target.mEmptyLayout = null;
            target.pullLayout = null;
            target.mRecyclerView = null;
            target.findDeviceCountLayout = null;
            target.findGrowthPlusIv = null;
            target.findGrowthPlusTv = null;
            target.findGrowthCountTv = null;
            target.findGrowthFactorTv = null;
            target.currConnectTv = null;
            target.findDeviceGrowthLayout = null;
            target.bindStatusTv = null;
            target.bindStatusMyTv = null;
            target.bindLayout = null;
            target.bindTv = null;
            target.findDeviceLayout = null;
            target.deviceFooterTv = null;
            target.findDescTv = null;
            target.noLocationLayout = null;
            // Each listener is removed before the view reference is dropped, because the listener
            // holds the fragment.
            myWifiTvView.setOnClickListener(null);
            myWifiTvView = null;
            bindTvView.setOnClickListener(null);
            bindTvView = null;
            noLocationOpenView.setOnClickListener(null);
            noLocationOpenView = null;
            noLocationRefreshView.setOnClickListener(null);
            noLocationRefreshView = null;
            // Cleared last; from here on, unbind throws.
            target = null;
        }
    }
}
