/*
 * Connects MainActivity's layout views to its fields and makes the three tab containers call the
 * activity's tab methods when clicked. bind looks up each view by id and assigns it to the
 * matching field. It attaches a debounced click listener to each tab container and records those
 * three views in an InnerUnbinder, which it returns. Calling unbind on that object once detaches
 * the listeners and clears every field. Calling it again throws.
 */
package com.xiaomi.wifichain.main;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.xiaomi.wifichain.R;

public class MainActivity$$ViewBinder<T extends MainActivity> implements ViewBinder<T> {

    @Override
    public Unbinder bind(final Finder finder, final T target, Object source) {
        // createUnbinder is protected so that a subclass can return its own InnerUnbinder. bind
        // fills in that object's tab-view fields on whatever instance it returns.
        InnerUnbinder<T> unbinder = createUnbinder(target);
        View view;
        // findRequiredView fails with a message naming the quoted field and method when the id is
        // missing from the layout. castView does the same when the view's type does not match the
        // field's type.
        view = finder.findRequiredView(source, R.id.main_bottom_bar, "field \'mBottomBar\'");
        target.mBottomBar = finder.castView(view, R.id.main_bottom_bar, "field \'mBottomBar\'");
        view = finder.findRequiredView(source, R.id.main_wifi_chain, "field \'mMainWiFi\' and method \'showWifiFragment\'");
        target.mMainWiFi = finder.castView(view, R.id.main_wifi_chain, "field \'mMainWiFi\'");
        // The view is kept here so that unbind can later remove the click listener, which holds a
        // reference to the activity.
        unbinder.wifiTabView = view;
        // Butterknife's DebouncingOnClickListener ignores a click that arrives while an earlier
        // click is still pending. A rapid double tap therefore calls showWifiFragment only once.
        view.setOnClickListener(new DebouncingOnClickListener() {

            @Override
            public void doClick(View c) {
                target.showWifiFragment();
            }
        });
        view = finder.findRequiredView(source, R.id.main_block, "field \'mMainBlock\' and method \'showBlockFragment\'");
        target.mMainBlock = finder.castView(view, R.id.main_block, "field \'mMainBlock\'");
        unbinder.blockTabView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {

            @Override
            public void doClick(View c) {
                target.showBlockFragment();
            }
        });
        view = finder.findRequiredView(source, R.id.main_mine, "field \'mMainMine\' and method \'showMineFragment\'");
        target.mMainMine = finder.castView(view, R.id.main_mine, "field \'mMainMine\'");
        unbinder.mineTabView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {

            @Override
            public void doClick(View c) {
                target.showMineFragment();
            }
        });
        view = finder.findRequiredView(source, R.id.main_wifi_icon, "field \'mMainWiFiIcon\'");
        target.mMainWiFiIcon = finder.castView(view, R.id.main_wifi_icon, "field \'mMainWiFiIcon\'");
        view = finder.findRequiredView(source, R.id.main_block_icon, "field \'mMainBlockIcon\'");
        target.mMainBlockIcon = finder.castView(view, R.id.main_block_icon, "field \'mMainBlockIcon\'");
        view = finder.findRequiredView(source, R.id.main_block_badge_iv, "field \'mMainBlockBadgeIv\'");
        target.mMainBlockBadgeIv = finder.castView(view, R.id.main_block_badge_iv, "field \'mMainBlockBadgeIv\'");
        view = finder.findRequiredView(source, R.id.main_mine_icon, "field \'mMainMineIcon\'");
        target.mMainMineIcon = finder.castView(view, R.id.main_mine_icon, "field \'mMainMineIcon\'");
        return unbinder;
    }

    protected InnerUnbinder<T> createUnbinder(T target) {
        return new InnerUnbinder<>(target);
    }

    /**
     * Holds the target and the three views that have listeners. unbind reverses bind by clearing
     * each field bind set and removing each listener bind attached.
     */
    protected static class InnerUnbinder<T extends MainActivity> implements Unbinder {

        View wifiTabView;
        View blockTabView;
        View mineTabView;
        private T target;

        protected InnerUnbinder(T target) {
            this.target = target;
        }

        @Override
        public void unbind() {
            // target is set to null at the end of unbind. This check therefore makes a second call
            // fail instead of dereferencing views that are already cleared.
            if (target == null) {
                throw new IllegalStateException("Bindings already cleared.");
            }
            target.mBottomBar = null;
            target.mMainWiFi = null;
            // Removing the listener drops the anonymous callback's reference to the activity. The
            // views can then outlive the activity without keeping it alive.
            wifiTabView.setOnClickListener(null);
            wifiTabView = null;
            target.mMainBlock = null;
            blockTabView.setOnClickListener(null);
            blockTabView = null;
            target.mMainMine = null;
            mineTabView.setOnClickListener(null);
            mineTabView = null;
            target.mMainWiFiIcon = null;
            target.mMainBlockIcon = null;
            target.mMainBlockBadgeIv = null;
            target.mMainMineIcon = null;
            target = null;
        }
    }
}
