/*
 * Fills a type-row holder's text field from its item view, and returns an unbinder that can null
 * it again.
 */
package com.xiaomi.wifichain.module.feedback;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.xiaomi.wifichain.R;

public class TagTypeAdapter$TagViewHolder$$ViewBinder<T extends TagTypeAdapter.TagViewHolder> implements ViewBinder<T> {
    @Override
    public Unbinder bind(Finder finder, T target, Object source) {
        // The lookup throws if tag_tv is not in the row layout.
        InnerUnbinder<T> unbinder = createUnbinder(target);
        target.tagTv = finder.castView(finder.findRequiredView(source, R.id.tag_tv, "field 'tagTv'"), R.id.tag_tv, "field 'tagTv'");
        return unbinder;
    }

    protected InnerUnbinder<T> createUnbinder(T target) {
        return new InnerUnbinder(target);
    }

    protected static class InnerUnbinder<T extends TagTypeAdapter.TagViewHolder> implements Unbinder {
        private T target;

        protected InnerUnbinder(T target) {
            this.target = target;
        }

        @Override
        public void unbind() {
            // A repeat unbind throws, because the first call clears target.
            if (target == null) throw new IllegalStateException("Bindings already cleared.");
            target.tagTv = null;
            target = null;
        }
    }
}
