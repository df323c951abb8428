/*
 * ButterKnife view binding for LoginLocalActivity. bind() looks up each required view by id, casts
 * it into the activity's field, and sends clicks on the get-code and login views to onViewClicked.
 * The returned unbinder keeps those two clickable views. unbind() nulls every bound field, removes
 * both click listeners, and then refuses a second call.
 */
package com.xiaomi.wifichain.module.login;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.xiaomi.wifichain.R;

/**
 * T lets a subclass of LoginLocalActivity reuse the same binder.
 */
public class LoginLocalActivity$$ViewBinder<T extends LoginLocalActivity> implements ViewBinder<T> {
    @Override
    public Unbinder bind(final Finder finder, final T target, Object source) {
        // The unbinder is created first so the clickable views can be stored in it while binding
        // goes on.
        InnerUnbinder<T> unbinder = createUnbinder(target);
        View view;
        // findRequiredView throws, naming the field in the message, when the id is not in the
        // source. Every view here is therefore mandatory.
        view = finder.findRequiredView(source, R.id.login_phone_edit, "field 'loginPhoneEdit'");
        target.loginPhoneEdit = finder.castView(view, R.id.login_phone_edit, "field 'loginPhoneEdit'");
        view = finder.findRequiredView(source, R.id.login_code_edit, "field 'loginCodeEdit'");
        target.loginCodeEdit = finder.castView(view, R.id.login_code_edit, "field 'loginCodeEdit'");
        view = finder.findRequiredView(source, R.id.login_code_get_tv, "field 'getCodeBtn' and method 'onViewClicked'");
        target.getCodeBtn = finder.castView(view, R.id.login_code_get_tv, "field 'getCodeBtn'");
        // The view is kept so unbind can remove its click listener later.
        unbinder.getCodeView = view;
        // DebouncingOnClickListener suppresses rapid repeated clicks, so a double tap does not
        // request the code twice.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                // Both buttons share onViewClicked, and the activity tells them apart by the
                // clicked view.
                target.onViewClicked(v);
            }
        });
        view = finder.findRequiredView(source, R.id.login_code_error_tv, "field 'loginCodeErrorTv'");
        target.loginCodeErrorTv = finder.castView(view, R.id.login_code_error_tv, "field 'loginCodeErrorTv'");
        view = finder.findRequiredView(source, R.id.confirm_checkbox, "field 'confirmCheckbox'");
        target.confirmCheckbox = finder.castView(view, R.id.confirm_checkbox, "field 'confirmCheckbox'");
        view = finder.findRequiredView(source, R.id.confirm_tv, "field 'confirmTv'");
        target.confirmTv = finder.castView(view, R.id.confirm_tv, "field 'confirmTv'");
        view = finder.findRequiredView(source, R.id.confirm_tv2, "field 'confirmTv2'");
        target.confirmTv2 = finder.castView(view, R.id.confirm_tv2, "field 'confirmTv2'");
        view = finder.findRequiredView(source, R.id.login_btn, "field 'loginBtn' and method 'onViewClicked'");
        target.loginBtn = finder.castView(view, R.id.login_btn, "field 'loginBtn'");
        unbinder.loginView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onViewClicked(v);
            }
        });
        return unbinder;
    }

    /**
     * Protected so a subclass binder can supply its own unbinder.
     */
    protected InnerUnbinder<T> createUnbinder(T target) {
        return new InnerUnbinder<>(target);
    }

    /**
     * Holds the target and the two views with listeners until unbind() runs.
     */
    protected static class InnerUnbinder<T extends LoginLocalActivity> implements Unbinder {
        private T target;

        View getCodeView;
        View loginView;

        protected InnerUnbinder(T target) {
            this.target = target;
        }

        @Override
        public void unbind() {
            // Target is null only after a first unbind, so a second call fails instead of silently
            // doing nothing.
            if (target == null) {
                throw new IllegalStateException("Bindings already cleared.");
            }
            target.loginPhoneEdit = null;
            target.loginCodeEdit = null;
            target.getCodeBtn = null;
            // Removing the listener drops the view's reference to the lambda that captures the
            // activity.
            getCodeView.setOnClickListener(null);
            getCodeView = null;
            target.loginCodeErrorTv = null;
            target.confirmCheckbox = null;
            target.confirmTv = null;
            target.confirmTv2 = null;
            target.loginBtn = null;
            loginView.setOnClickListener(null);
            loginView = null;
            // Clearing the target last is what marks the bindings as released.
            target = null;
        }
    }
}
