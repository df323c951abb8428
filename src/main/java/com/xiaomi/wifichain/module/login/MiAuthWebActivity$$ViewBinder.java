/*
 * Binds the views of MiAuthWebActivity. bind looks up the title bar, progress bar and container by
 * their ids in source, casts each one into the matching activity field, and returns an unbinder
 * that clears those fields again.
 */
package com.xiaomi.wifichain.module.login;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.xiaomi.wifichain.R;

public class MiAuthWebActivity$$ViewBinder<T extends MiAuthWebActivity> implements ViewBinder<T> {
    @Override
    public Unbinder bind(Finder finder, T target, Object source) {
        InnerUnbinder<T> unbinder = createUnbinder(target);
        View view;
        // findRequiredView fails when the id is absent, and the quoted field name is used in that
        // error message, so a layout without any of these three ids stops binding here.
        view = finder.findRequiredView(source, R.id.title_bar, "field 'mTitleBar'");
        target.mTitleBar = finder.castView(view, R.id.title_bar, "field 'mTitleBar'");
        view = finder.findRequiredView(source, R.id.progress, "field 'mProgress'");
        target.mProgress = finder.castView(view, R.id.progress, "field 'mProgress'");
        view = finder.findRequiredView(source, R.id.container, "field 'mContainer'");
        target.mContainer = finder.castView(view, R.id.container, "field 'mContainer'");
        return unbinder;
    }

    /**
     * A protected factory, so a subclass binder can return its own unbinder type.
     */
    protected InnerUnbinder<T> createUnbinder(T target) {
        return new InnerUnbinder<>(target);
    }

    protected static class InnerUnbinder<T extends MiAuthWebActivity> implements Unbinder {
        private T target;
        protected InnerUnbinder(T target) {
            this.target = target;
        }

        @Override
        public void unbind() {
            // target is set to null at the end of unbind, so a second unbind call lands here and
            // throws.
            if (target == null) {
                throw new IllegalStateException("Bindings already cleared.");
            }
            target.mTitleBar = null;
            target.mProgress = null;
            target.mContainer = null;
            target = null;
        }
    }
}
