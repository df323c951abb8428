/*
 * Connects DiscoveryFragment's annotated views to the inflated layout. bind looks up each id
 * through the Finder, which fails when a required view is missing, casts where the field needs a
 * specific type, and wires clicks on the empty view to target.onClick. It returns an InnerUnbinder
 * that keeps the target and the clicked view; unbind later clears the listener and every bound
 * field.
 */
package com.xiaomi.wifichain.discovery;

import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.xiaomi.wifichain.R;

public class DiscoveryFragment$$ViewBinder<T extends DiscoveryFragment> implements ViewBinder<T> {
    @Override
    public Unbinder bind(final Finder finder, final T target, Object source) {
        InnerUnbinder<T> unbinder = createUnbinder(target);
        target.mContentLayout = finder.castView(finder.findRequiredView(source, R.id.webview_content_layout, "field 'mContentLayout'"),
                R.id.webview_content_layout, "field 'mContentLayout'");
        target.mWebView = finder.castView(finder.findRequiredView(source, R.id.common_web_view, "field 'mWebView'"),
                R.id.common_web_view, "field 'mWebView'");
        // progressBar is a plain View field, so the found view is stored without a cast.
        target.progressBar = finder.findRequiredView(source, R.id.slowly_progress_bar_view, "field 'progressBar'");
        View view = finder.findRequiredView(source, R.id.discovery_empty_view, "field 'mEmptyView' and method 'onClick'");
        target.mEmptyView = finder.castView(view, R.id.discovery_empty_view, "field 'mEmptyView'");
        // The click view is kept so unbind can remove its listener later.
        unbinder.clickTarget = view;
        // The debouncing listener drops rapid repeat clicks before calling onClick.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clickedView) {
                target.onClick(clickedView);
            }
        });
        return unbinder;
    }

    /**
     * Subclasses can override this to supply their own unbinder.
     */
    protected InnerUnbinder<T> createUnbinder(T target) {
        return new InnerUnbinder<>(target);
    }

    protected static class InnerUnbinder<T extends DiscoveryFragment> implements Unbinder {
        private T target;
        View clickTarget;

        protected InnerUnbinder(T target) {
            this.target = target;
        }

        /**
         * target is set to null at the end, so a second unbind throws instead of clearing twice.
         */
        public final void unbind() {
            if (this.target == null) {
                throw new IllegalStateException("Bindings already cleared.");
            } else {
                this.clickTarget.setOnClickListener((DebouncingOnClickListener) null);
                this.clickTarget = null;
                this.target.mContentLayout = null;
                this.target.mWebView = null;
                this.target.progressBar = null;
                this.target.mEmptyView = null;
                this.target = null;
            }
        }
    }
}
