/*
 * Fills a question-row holder's text and check-mark image fields from its item view, and returns
 * an unbinder that can null them again.
 */
package com.xiaomi.wifichain.module.feedback;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.xiaomi.wifichain.R;

public class TagQuestionAdapter$TagViewHolder$$ViewBinder<T extends TagQuestionAdapter.TagViewHolder> implements ViewBinder<T> {
    @Override
    public Unbinder bind(Finder finder, T target, Object source) {
        // Both lookups below throw if their view id is not in the row, so a layout missing tag_tv
        // or tag_iv fails at bind time.
        InnerUnbinder<T> unbinder = createUnbinder(target);
        target.tagTv = finder.castView(finder.findRequiredView(source, R.id.tag_tv, "field 'tagTv'"), R.id.tag_tv, "field 'tagTv'");
        target.tagIv = finder.castView(finder.findRequiredView(source, R.id.tag_iv, "field 'tagIv'"), R.id.tag_iv, "field 'tagIv'");
        return unbinder;
    }

    protected InnerUnbinder<T> createUnbinder(T target) {
        return new InnerUnbinder(target);
    }

    protected static class InnerUnbinder<T extends TagQuestionAdapter.TagViewHolder> implements Unbinder {
        private T target;

        protected InnerUnbinder(T target) {
            this.target = target;
        }

        @Override
        public void unbind() {
            // Once unbind has run, target is null, so a repeat call throws.
            if (target == null) throw new IllegalStateException("Bindings already cleared.");
            target.tagTv = null;
            target.tagIv = null;
            target = null;
        }
    }
}
