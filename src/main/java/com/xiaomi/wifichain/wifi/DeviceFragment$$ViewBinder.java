/*
 * Wires a DeviceFragment to its inflated layout. bind looks up each required view by resource id
 * in the source, casts it to the type of the matching fragment field and assigns it. For the three
 * clickable views it also installs a debouncing listener that forwards to the fragment's onClick.
 * The returned InnerUnbinder keeps those three views so that unbind can detach their listeners and
 * null every bound field on the target. bind must run before the fragment uses these fields, and
 * each unbinder can be used once.
 */
package com.xiaomi.wifichain.wifi;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.xiaomi.wifichain.R;

public class DeviceFragment$$ViewBinder<T extends DeviceFragment> implements ViewBinder<T> {
    @Override
    public Unbinder bind(Finder finder, T target, Object source) {
        // The unbinder is created first so each clickable view can be stored on it as soon as it
        // is bound; a subclass can override newUnbinder to supply its own InnerUnbinder.
        InnerUnbinder<T> unbinder = newUnbinder(target);
        // findRequiredView fails when the id is absent from the source, and the quoted text names
        // the field in that failure message; castView then casts the view to the field's declared
        // type, here TitleBar for mTitleBar.
        target.mTitleBar = finder.castView(finder.findRequiredView(source, R.id.title_bar, "field 'mTitleBar'"), R.id.title_bar, "field 'mTitleBar'");
        target.hasWifiLayout = finder.castView(finder.findRequiredView(source, R.id.has_wifi_layout, "field 'hasWifiLayout'"), R.id.has_wifi_layout, "field 'hasWifiLayout'");
        target.noWifiLayout = finder.castView(finder.findRequiredView(source, R.id.no_wifi_layout, "field 'noWifiLayout'"), R.id.no_wifi_layout, "field 'noWifiLayout'");
        target.noLocationLayout = finder.castView(finder.findRequiredView(source, R.id.no_location_layout, "field 'noLocationLayout'"), R.id.no_location_layout, "field 'noLocationLayout'");
        target.pullLayout = finder.castView(finder.findRequiredView(source, R.id.divice_pullrefresh_framelayout, "field 'pullLayout'"), R.id.divice_pullrefresh_framelayout, "field 'pullLayout'");
        target.mRecyclerView = finder.castView(finder.findRequiredView(source, R.id.device_recyclerView, "field 'mRecyclerView'"), R.id.device_recyclerView, "field 'mRecyclerView'");
        target.currConnectTv = finder.castView(finder.findRequiredView(source, R.id.current_connect_tv, "field 'currConnectTv'"), R.id.current_connect_tv, "field 'currConnectTv'");
        target.bindStatusTv = finder.castView(finder.findRequiredView(source, R.id.bind_status_tv, "field 'bindStatusTv'"), R.id.bind_status_tv, "field 'bindStatusTv'");
        target.bindStatusMyTv = finder.castView(finder.findRequiredView(source, R.id.bind_status_my_tv, "field 'bindStatusMyTv'"), R.id.bind_status_my_tv, "field 'bindStatusMyTv'");
        target.myBindWifiTipsTv = finder.castView(finder.findRequiredView(source, R.id.my_bind_wifi_tips_tv, "field 'myBindWifiTipsTv'"), R.id.my_bind_wifi_tips_tv, "field 'myBindWifiTipsTv'");
        // This one view backs both a field and the click handler, so the description names both;
        // the same object is cast into mUnbindBtn, kept on the unbinder and given a listener.
        View view = finder.findRequiredView(source, R.id.unbind_wifi_btn, "field 'mUnbindBtn' and method 'onClick'");
        target.mUnbindBtn = finder.castView(view, R.id.unbind_wifi_btn, "field 'mUnbindBtn'");
        unbinder.unbindWifiBtnView = view;
        // DebouncingOnClickListener suppresses rapid repeat clicks before calling doClick, so a
        // double tap reaches target.onClick once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClick(v);
            }
        });
        view = finder.findRequiredView(source, R.id.bind_wifi_btn, "field 'mBindWiFiBtn' and method 'onClick'");
        target.mBindWiFiBtn = finder.castView(view, R.id.bind_wifi_btn, "field 'mBindWiFiBtn'");
        unbinder.bindWifiBtnView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClick(v);
            }
        });
        target.findDeviceLayout = finder.castView(finder.findRequiredView(source, R.id.find_device_layout, "field 'findDeviceLayout'"), R.id.find_device_layout, "field 'findDeviceLayout'");
        target.deviceFooterTv = finder.castView(finder.findRequiredView(source, R.id.device_footer_tv, "field 'deviceFooterTv'"), R.id.device_footer_tv, "field 'deviceFooterTv'");
        target.findDeviceCountLayout = finder.castView(finder.findRequiredView(source, R.id.find_device_count_layout, "field 'findDeviceCountLayout'"), R.id.find_device_count_layout, "field 'findDeviceCountLayout'");
        target.findCountTv = finder.castView(finder.findRequiredView(source, R.id.find_count_tv, "field 'findCountTv'"), R.id.find_count_tv, "field 'findCountTv'");
        // This view has no field on the fragment; only its listener and the unbinder's reference
        // to it are kept.
        view = finder.findRequiredView(source, R.id.no_location_open_tv, "method 'onClick'");
        unbinder.noLocationOpenView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClick(v);
            }
        });
        return unbinder;
    }

    /**
     * Factory hook used by bind; overriding it changes which unbinder type is returned.
     */
    protected InnerUnbinder<T> newUnbinder(T target) {
        return new InnerUnbinder<>(target);
    }

    /**
     * Holds the target and the three views that carry listeners so they can be released; target
     * doubles as the marker that bindings are still live.
     */
    protected static class InnerUnbinder<T extends DeviceFragment> implements Unbinder {
        private T target;
        View unbindWifiBtnView;
        View bindWifiBtnView;
        View noLocationOpenView;

        protected InnerUnbinder(T target) {
            this.target = target;
        }

        @Override
        public void unbind() {
            // A second unbind call finds target already null and throws instead of touching
            // cleared fields.
            if (target == null) throw new IllegalStateException("Bindings already cleared.");
            target.mTitleBar = null;
            target.hasWifiLayout = null;
            target.noWifiLayout = null;
            target.noLocationLayout = null;
            target.pullLayout = null;
            target.mRecyclerView = null;
            target.currConnectTv = null;
            target.bindStatusTv = null;
            target.bindStatusMyTv = null;
            target.myBindWifiTipsTv = null;
            target.mUnbindBtn = null;
            target.mBindWiFiBtn = null;
            target.findDeviceLayout = null;
            target.deviceFooterTv = null;
            target.findDeviceCountLayout = null;
            target.findCountTv = null;
            // Removing the listeners stops these views from keeping the fragment reachable through
            // target.onClick.
            unbindWifiBtnView.setOnClickListener(null);
            unbindWifiBtnView = null;
            bindWifiBtnView.setOnClickListener(null);
            bindWifiBtnView = null;
            noLocationOpenView.setOnClickListener(null);
            noLocationOpenView = null;
            target = null;
        }
    }
}
