/*
 * Attaches the type screen's title bar and tag list to the activity's fields, and returns an
 * unbinder that can null them again. Neither view gets a listener here.
 */
package com.xiaomi.wifichain.module.feedback;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.xiaomi.wifichain.R;
import com.xiaomi.wifichain.common.widget.titlebar.TitleBar;

public class FeedbackTagTypeActivity$$ViewBinder<T extends FeedbackTagTypeActivity> implements ViewBinder<T> {
    @Override
    public Unbinder bind(Finder finder, T target, Object source) {
        // The unbinder is created first so it holds the same target whose fields are filled below.
        InnerUnbinder<T> unbinder = createUnbinder(target);
        target.titleBar = finder.castView(finder.findRequiredView(source, R.id.title_bar, "field 'titleBar'"), R.id.title_bar, "field 'titleBar'");
        target.recyclerView = finder.castView(finder.findRequiredView(source, R.id.tag_recyclerView, "field 'recyclerView'"), R.id.tag_recyclerView, "field 'recyclerView'");
        return unbinder;
    }

    protected InnerUnbinder<T> createUnbinder(T target) {
        return new InnerUnbinder(target);
    }

    protected static class InnerUnbinder<T extends FeedbackTagTypeActivity> implements Unbinder {
        private T target;

        protected InnerUnbinder(T target) {
            this.target = target;
        }

        @Override
        public void unbind() {
            // Calling unbind a second time throws, because the first call sets target to null.
            if (target == null) throw new IllegalStateException("Bindings already cleared.");
            target.titleBar = null;
            target.recyclerView = null;
            target = null;
        }
    }
}
