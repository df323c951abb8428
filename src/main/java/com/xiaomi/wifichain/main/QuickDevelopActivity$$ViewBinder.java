/*
 * Binds the activity's layout and editText fields to their views, and gives back an unbinder that
 * clears them. bind looks up each required view by id and casts it into the matching target field.
 * The returned unbinder keeps the target until unbind nulls both fields and drops it.
 */
package com.xiaomi.wifichain.main;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.xiaomi.wifichain.R;

public class QuickDevelopActivity$$ViewBinder<T extends QuickDevelopActivity> implements ViewBinder<T> {
    @Override
    public Unbinder bind(Finder finder, T target, Object source) {
        InnerUnbinder<T> unbinder = createUnbinder(target);
        View view;
        view = finder.findRequiredView(source, R.id.quick_develop_layout, "field 'layout'");
        target.layout = finder.castView(view, R.id.quick_develop_layout, "field 'layout'");
        view = finder.findRequiredView(source, R.id.edit, "field 'editText'");
        target.editText = finder.castView(view, R.id.edit, "field 'editText'");
        return unbinder;
    }

    /** Creates the unbinder for the target. */
    protected InnerUnbinder<T> createUnbinder(T target) {
        // This is protected so a subclass binder can return its own InnerUnbinder subtype; bind
        // returns whatever this gives back.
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
            // A second unbind finds target already null and throws, so each unbinder clears its
            // fields exactly once.
            if (target == null) throw new IllegalStateException("Bindings already cleared.");
            target.layout = null;
            target.editText = null;
            target = null;
        }
    }
}
