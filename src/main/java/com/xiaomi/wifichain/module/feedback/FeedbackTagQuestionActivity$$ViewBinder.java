/*
 * Attaches the question screen's title bar, tag list and confirm button to the activity's fields,
 * and routes debounced confirm clicks to onOkClick. The returned unbinder keeps the activity and
 * the confirm view so it can clear those fields and remove the click listener later.
 */
package com.xiaomi.wifichain.module.feedback;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.xiaomi.wifichain.R;
import com.xiaomi.wifichain.common.widget.titlebar.TitleBar;

public class FeedbackTagQuestionActivity$$ViewBinder<T extends FeedbackTagQuestionActivity> implements ViewBinder<T> {
    @Override
    public Unbinder bind(final Finder finder, final T target, Object source) {
        InnerUnbinder<T> unbinder = createUnbinder(target);
        target.titleBar = finder.castView(finder.findRequiredView(source, R.id.title_bar, "field 'titleBar'"), R.id.title_bar, "field 'titleBar'");
        target.recyclerView = finder.castView(finder.findRequiredView(source, R.id.tag_recyclerView, "field 'recyclerView'"), R.id.tag_recyclerView, "field 'recyclerView'");
        // One lookup serves both the okTv field and the click handler, so the same view is cast
        // into the field and given the listener.
        View view = finder.findRequiredView(source, R.id.ok_tv, "field 'okTv' and method 'onOkClick'");
        target.okTv = finder.castView(view, R.id.ok_tv, "field 'okTv'");
        // The unbinder holds this view so unbind can remove its click listener after the activity
        // field has been cleared.
        unbinder.view = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onOkClick();
            }
        });
        return unbinder;
    }

    protected InnerUnbinder<T> createUnbinder(T target) {
        return new InnerUnbinder(target);
    }

    protected static class InnerUnbinder<T extends FeedbackTagQuestionActivity> implements Unbinder {
        View view;
        private T target;

        protected InnerUnbinder(T target) {
            this.target = target;
        }

        @Override
        public void unbind() {
            // A second unbind call fails here because the first call nulls target.
            if (target == null) throw new IllegalStateException("Bindings already cleared.");
            target.titleBar = null;
            target.recyclerView = null;
            target.okTv = null;
            view.setOnClickListener(null);
            view = null;
            target = null;
        }
    }
}
