/*
 * Binds DownloadDialogView's views. bind looks up each required view in source and casts it into
 * the target's fields. It also attaches a debouncing click listener to the OK button that calls
 * onDownload. The returned unbinder keeps the button so unbind can remove the listener and clear
 * the fields.
 */
package com.xiaomi.wifichain.block.task.download;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.xiaomi.wifichain.R;

public class DownloadDialogView$$ViewBinder<T extends DownloadDialogView>
    implements ViewBinder<T> {

    public DownloadDialogView$$ViewBinder() {
    }

    @Override
    public Unbinder bind(Finder finder, final T target, Object source) {
        InnerUnbinder<T> unbinder = createUnbinder(target);
        // findRequiredView throws when the id is missing from source, and the quoted text names
        // the field in that error.
        target.titleTv = finder.castView(finder.findRequiredView(source, R.id.task_download_dialog_title_tv, "field 'titleTv'"), R.id.task_download_dialog_title_tv, "field 'titleTv'");
        target.descTv = finder.castView(finder.findRequiredView(source, R.id.task_download_dialog_desc_tv, "field 'descTv'"), R.id.task_download_dialog_desc_tv, "field 'descTv'");
        (unbinder.okView = finder.findRequiredView(source, R.id.task_dialog_ok_btn, "method 'onDownload'")).setOnClickListener(new DebouncingOnClickListener() {

            @Override
            public void doClick(View view) {
                // The debouncing listener ignores clicks that arrive before its reset runs, so a
                // fast double tap calls onDownload only once.
                target.onDownload(view);
            }
        });
        return unbinder;
    }

    protected InnerUnbinder<T> createUnbinder(T t) {
        return new InnerUnbinder<>(t);
    }

    protected static class InnerUnbinder<T extends DownloadDialogView> implements Unbinder {

        protected InnerUnbinder(T target) {
            this.target = target;
        }

        private T target;
        View okView;

        @Override
        public void unbind() {
            // unbind may run once only: target is cleared last, so a second call fails this check.
            if (target == null) throw new IllegalStateException("Bindings already cleared.");
            okView.setOnClickListener(null);
            target.titleTv = null;
            target.descTv = null;
            target = null;
        }
    }
}
