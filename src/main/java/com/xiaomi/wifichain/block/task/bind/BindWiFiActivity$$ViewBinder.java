/*
 * Wires the bind screen's views into the activity's fields and sends taps on the three step
 * buttons to onViewClicked, then returns an unbinder that undoes all of it. bind looks up each
 * required view through the Finder and casts it to the field's type. It keeps the three button
 * views in the unbinder so their listeners can be removed later. unbind must come after bind and
 * runs at most once: it nulls every field, detaches the click listeners and drops the target, and
 * a second call throws.
 */
package com.xiaomi.wifichain.block.task.bind;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.xiaomi.wifichain.R;

/**
 * ButterKnife binder for BindWiFiActivity; the type bound lets subclasses of the activity reuse
 * it.
 */
public class BindWiFiActivity$$ViewBinder<T extends BindWiFiActivity> implements ViewBinder<T> {
    @Override
    public Unbinder bind(Finder finder, T target, Object source) {
        // The unbinder is created first so each button view can be stored in it as soon as it is
        // found.
        InnerUnbinder<T> unbinder = createUnbinder(target);
        // Reused for each button, because the same found view is both assigned to a field and
        // given a listener.
        View view;
        // findRequiredView fails with the given description when the id is not in the layout, and
        // castView fails when the view is not of the field's type, so a layout change shows up
        // here at bind time.
        target.titleBar = finder.castView(finder.findRequiredView(source, R.id.title_bar, "field 'titleBar'"), R.id.title_bar, "field 'titleBar'");
        target.successIv = finder.castView(finder.findRequiredView(source, R.id.success_iv, "field 'successIv'"), R.id.success_iv, "field 'successIv'");
        target.stepIv = finder.castView(finder.findRequiredView(source, R.id.step_iv, "field 'stepIv'"), R.id.step_iv, "field 'stepIv'");
        // stepNameLayout, step1PsdLayout and step2Layout are plain View fields, so they are
        // assigned without a cast.
        target.stepNameLayout = finder.findRequiredView(source, R.id.step_name_Layout, "field 'stepNameLayout'");
        target.step1NameTv = finder.castView(finder.findRequiredView(source, R.id.step_1_name_tv, "field 'step1NameTv'"), R.id.step_1_name_tv, "field 'step1NameTv'");
        target.step2NameTv = finder.castView(finder.findRequiredView(source, R.id.step_2_name_tv, "field 'step2NameTv'"), R.id.step_2_name_tv, "field 'step2NameTv'");
        target.step3NameTv = finder.castView(finder.findRequiredView(source, R.id.step_3_name_tv, "field 'step3NameTv'"), R.id.step_3_name_tv, "field 'step3NameTv'");
        target.step1SsidTv = finder.castView(finder.findRequiredView(source, R.id.step_1_ssid_tv, "field 'step1SsidTv'"), R.id.step_1_ssid_tv, "field 'step1SsidTv'");
        target.psdEdit = finder.castView(finder.findRequiredView(source, R.id.wifi_bind_password_edit, "field 'psdEdit'"), R.id.wifi_bind_password_edit, "field 'psdEdit'");
        target.psdConfirmEdit = finder.castView(finder.findRequiredView(source, R.id.wifi_bind_password_confirm_edit, "field 'psdConfirmEdit'"), R.id.wifi_bind_password_confirm_edit, "field 'psdConfirmEdit'");
        target.errorTv = finder.castView(finder.findRequiredView(source, R.id.error_tv, "field 'errorTv'"), R.id.error_tv, "field 'errorTv'");
        // The description names both the field and the method, since this one view backs both.
        view = finder.findRequiredView(source, R.id.step_1_btn, "field 'step1Btn' and method 'onViewClicked'");
        target.step1Btn = finder.castView(view, R.id.step_1_btn, "field 'step1Btn'");
        // Kept so unbind can clear this button's listener.
        unbinder.step1BtnView = view;
        // The debouncing listener drops rapid repeat taps; all three buttons call the same
        // onViewClicked, which tells them apart by view id.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clickedView) {
                target.onViewClicked(clickedView);
            }
        });
        target.step1Layout = finder.castView(finder.findRequiredView(source, R.id.step_1_layout, "field 'step1Layout'"), R.id.step_1_layout, "field 'step1Layout'");
        target.step1PsdLayout = finder.findRequiredView(source, R.id.psd_input_layout, "field 'step1PsdLayout'");
        view = finder.findRequiredView(source, R.id.step_3_btn, "field 'step3Btn' and method 'onViewClicked'");
        target.step3Btn = finder.castView(view, R.id.step_3_btn, "field 'step3Btn'");
        unbinder.step3BtnView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clickedView) {
                target.onViewClicked(clickedView);
            }
        });
        view = finder.findRequiredView(source, R.id.step_2_btn, "field 'step2Btn' and method 'onViewClicked'");
        target.step2Btn = finder.castView(view, R.id.step_2_btn, "field 'step2Btn'");
        unbinder.step2BtnView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clickedView) {
                target.onViewClicked(clickedView);
            }
        });
        target.step2Iv = finder.castView(finder.findRequiredView(source, R.id.step_2_iv, "field 'step2Iv'"), R.id.step_2_iv, "field 'step2Iv'");
        target.step2Layout = finder.findRequiredView(source, R.id.step_2_layout, "field 'step2Layout'");
        target.step3InputPsdLayout = finder.castView(finder.findRequiredView(source, R.id.step_3_input_psd_layout, "field 'step3InputPsdLayout'"), R.id.step_3_input_psd_layout, "field 'step3InputPsdLayout'");
        target.step3SsidTv = finder.castView(finder.findRequiredView(source, R.id.step_3_ssid_tv, "field 'step3SsidTv'"), R.id.step_3_ssid_tv, "field 'step3SsidTv'");
        target.step3DescTv = finder.castView(finder.findRequiredView(source, R.id.step_3_desc, "field 'step3DescTv'"), R.id.step_3_desc, "field 'step3DescTv'");
        target.step3LoadingPb = finder.castView(finder.findRequiredView(source, R.id.step_3_loading_pb, "field 'step3LoadingPb'"), R.id.step_3_loading_pb, "field 'step3LoadingPb'");
        target.step3StatusIv = finder.castView(finder.findRequiredView(source, R.id.step_3_status_iv, "field 'step3StatusIv'"), R.id.step_3_status_iv, "field 'step3StatusIv'");
        target.step3Layout = finder.castView(finder.findRequiredView(source, R.id.step_3_layout, "field 'step3Layout'"), R.id.step_3_layout, "field 'step3Layout'");
        target.psdToggle = finder.castView(finder.findRequiredView(source, R.id.wifi_bind_password_toggle, "field 'psdToggle'"), R.id.wifi_bind_password_toggle, "field 'psdToggle'");
        target.psdConfirmToggle = finder.castView(finder.findRequiredView(source, R.id.wifi_bind_password_confirm_toggle, "field 'psdConfirmToggle'"), R.id.wifi_bind_password_confirm_toggle, "field 'psdConfirmToggle'");
        return unbinder;
    }

    /**
     * Subclasses can override this to supply their own unbinder around the same target.
     */
    protected InnerUnbinder<T> createUnbinder(T target) {
        return new InnerUnbinder<>(target);
    }

    /**
     * Holds the target and the three button views so bindings and listeners can be cleared
     * together.
     */
    protected static class InnerUnbinder<T extends BindWiFiActivity> implements Unbinder {
        View step1BtnView;
        View step2BtnView;
        View step3BtnView;
        private T target;

        protected InnerUnbinder(T target) {
            this.target = target;
        }

        @Override
        public void unbind() {
            // target is nulled at the end of a successful unbind, so a second call fails here
            // instead of touching views again.
            if (target == null) throw new IllegalStateException("Bindings already cleared.");
            target.titleBar = null;
            target.successIv = null;
            target.stepIv = null;
            target.stepNameLayout = null;
            target.step1NameTv = null;
            target.step2NameTv = null;
            target.step3NameTv = null;
            target.step1SsidTv = null;
            target.psdEdit = null;
            target.psdConfirmEdit = null;
            target.errorTv = null;
            target.step1Btn = null;
            target.step1Layout = null;
            target.step1PsdLayout = null;
            target.step3Btn = null;
            target.step2Btn = null;
            target.step2Iv = null;
            target.step2Layout = null;
            target.step3InputPsdLayout = null;
            target.step3SsidTv = null;
            target.step3DescTv = null;
            target.step3LoadingPb = null;
            target.step3StatusIv = null;
            target.step3Layout = null;
            target.psdToggle = null;
            target.psdConfirmToggle = null;
            // The anonymous listeners capture the target, so each one is removed to stop the views
            // from holding the activity.
            step1BtnView.setOnClickListener(null);
            step1BtnView = null;
            step2BtnView.setOnClickListener(null);
            step2BtnView = null;
            step3BtnView.setOnClickListener(null);
            step3BtnView = null;
            // Cleared last; this is the marker that makes a repeated unbind throw.
            target = null;
        }
    }
}
