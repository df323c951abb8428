package com.xiaomi.wifichain.main;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.xiaomi.wifichain.R;

public class QuickDevelopActivity$$ViewBinder<T extends QuickDevelopActivity> implements ViewBinder<T> {
    @Override
    public Unbinder bind(Finder finder, T quickDevelopActivity, Object object) {
        InnerUnbinder<T> unbinder = createUnbinder(quickDevelopActivity);
        View view;
        view = finder.findRequiredView(object, R.id.quick_develop_layout, "field 'layout'");
        quickDevelopActivity.layout = finder.castView(view, R.id.quick_develop_layout, "field 'layout'");
        view = finder.findRequiredView(object, R.id.edit, "field 'editText'");
        quickDevelopActivity.editText = finder.castView(view, R.id.edit, "field 'editText'");
        return unbinder;
    }

    /** Creates the unbinder for the target. */
    protected InnerUnbinder<T> createUnbinder(T target) {
        return new InnerUnbinder<>(target);
    }

    /** Unbinder holding the bound target. */
    protected static class InnerUnbinder<T extends QuickDevelopActivity> implements Unbinder {
        private T target;

        protected InnerUnbinder(T target) {
            this.target = target;
        }

        @Override
        public void unbind() {
            if (target == null) throw new IllegalStateException("Bindings already cleared.");
            target.layout = null;
            target.editText = null;
            target = null;
        }
    }
}
