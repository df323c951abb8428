/*
 * Binds MineFragment's views and click handling to a layout. bind looks up each required id in
 * source, fills the target's view fields, and attaches debounced click listeners that all call
 * target.onViewClicked, which tells the rows apart by view id. Each view that gets a listener is
 * also recorded in the InnerUnbinder that bind returns. Calling unbind on it later nulls the
 * fragment's fields and detaches those listeners. It may be called once per bind, because a second
 * call throws.
 */
package com.xiaomi.wifichain.mine;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.xiaomi.wifichain.R;
import com.xiaomi.wifichain.mine.view.SettingItemLayout;

/**
 * T is bounded to MineFragment so the binder can write the fragment's package-visible view fields
 * and call onViewClicked directly.
 */
public class MineFragment$$ViewBinder<T extends MineFragment> implements ViewBinder<T> {
    /**
     * findRequiredView throws with the description string when an id is missing from source, so
     * binding stops at the first of the fourteen ids not found; fields assigned before it stay set
     * and no unbinder is returned.
     */
    @Override
    public Unbinder bind(final Finder finder, final T target, Object source) {
        // Created first so each view given a listener can be recorded as it is bound;
        // createUnbinder is a protected hook a subclass can override to supply its own
        // InnerUnbinder.
        MineFragment$$ViewBinder.InnerUnbinder<T> unbinder = createUnbinder(target);
        View view;
        // The same View is both cast into the field and given the listener; castView checks it
        // against the field's declared type, here ImageView.
        view = finder.findRequiredView(source, R.id.mine_profile_iv, "field 'mineProfileIv' and method 'onViewClicked'");
        target.mineProfileIv = finder.castView(view, R.id.mine_profile_iv, "field 'mineProfileIv'");
        unbinder.profileView = view;
        // DebouncingOnClickListener shares one enabled flag across all its instances and
        // re-enables it by posting to the main thread, so two taps in quick succession, even on
        // different rows, reach onViewClicked once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                // p0 is the clicked view itself, so onViewClicked can switch on its id.
                target.onViewClicked(p0);
            }
        });
        view = finder.findRequiredView(source, R.id.mine_name_tv, "field 'mineNameTv' and method 'onViewClicked'");
        target.mineNameTv = finder.castView(view, R.id.mine_name_tv, "field 'mineNameTv'");
        unbinder.nameView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onViewClicked(p0);
            }
        });
        view = finder.findRequiredView(source, R.id.mine_desc_tv, "field 'mineDescTv' and method 'onViewClicked'");
        target.mineDescTv = finder.castView(view, R.id.mine_desc_tv, "field 'mineDescTv'");
        unbinder.descView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onViewClicked(p0);
            }
        });
        view = finder.findRequiredView(source, R.id.setting_coin_record, "field 'settingCoinRecord' and method 'onViewClicked'");
        target.settingCoinRecord = finder.castView(view, R.id.setting_coin_record, "field 'settingCoinRecord'");
        unbinder.coinRecordView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onViewClicked(p0);
            }
        });
        // The setting_binded_wifi id fills the field settingBoundWifi. The description keeps the
        // field name, so error messages name the field rather than the id.
        view = finder.findRequiredView(source, R.id.setting_binded_wifi, "field 'settingBoundWifi' and method 'onViewClicked'");
        target.settingBoundWifi = finder.castView(view, R.id.setting_binded_wifi, "field 'settingBoundWifi'");
        unbinder.boundWifiView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onViewClicked(p0);
            }
        });
        view = finder.findRequiredView(source, R.id.setting_version, "field 'settingVersion' and method 'onViewClicked'");
        target.settingVersion = finder.castView(view, R.id.setting_version, "field 'settingVersion'");
        unbinder.versionView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onViewClicked(p0);
            }
        });
        // The badge image and version text are field-only: no listener is attached, so they are
        // not recorded in the unbinder and unbind only nulls their fields.
        target.settingVersionIv = finder.castView(finder.findRequiredView(source, R.id.setting_version_badge_iv, "field 'settingVersionIv'"),
                R.id.setting_version_badge_iv, "field 'settingVersionIv'");
        target.settingVersionTv = finder.castView(finder.findRequiredView(source, R.id.setting_version_tv, "field 'settingVersionTv'"),
                R.id.setting_version_tv, "field 'settingVersionTv'");
        view = finder.findRequiredView(source, R.id.setting_feedback, "field 'settingFeedback' and method 'onViewClicked'");
        target.settingFeedback = finder.castView(view, R.id.setting_feedback, "field 'settingFeedback'");
        unbinder.feedbackView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onViewClicked(p0);
            }
        });
        view = finder.findRequiredView(source, R.id.setting_exit, "field 'settingExit' and method 'onViewClicked'");
        target.settingExit = finder.castView(view, R.id.setting_exit, "field 'settingExit'");
        unbinder.exitView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onViewClicked(p0);
            }
        });
        view = finder.findRequiredView(source, R.id.setting_mina_env, "field 'settingEnv' and method 'onViewClicked'");
        target.settingEnv = finder.castView(view, R.id.setting_mina_env, "field 'settingEnv'");
        unbinder.envView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onViewClicked(p0);
            }
        });
        // The next three ids are listener-only: no fragment field is assigned, and the unbinder
        // reference is the only one kept, needed later to detach the listener.
        view = finder.findRequiredView(source, R.id.confirm_tv_1, "method 'onViewClicked'");
        unbinder.confirmView1 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onViewClicked(p0);
            }
        });
        view = finder.findRequiredView(source, R.id.confirm_tv_3, "method 'onViewClicked'");
        unbinder.confirmView3 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onViewClicked(p0);
            }
        });
        view = finder.findRequiredView(source, R.id.setting_my_exchange, "method 'onViewClicked'");
        unbinder.exchangeView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onViewClicked(p0);
            }
        });
        return unbinder;
    }

    /**
     * Returns a fresh InnerUnbinder on every bind, so binding the same fragment twice yields two
     * independent unbinders.
     */
    protected MineFragment$$ViewBinder.InnerUnbinder<T> createUnbinder(T target) {
        return new MineFragment$$ViewBinder.InnerUnbinder(target);
    }

    /**
     * Holds the target and every view that got a listener in bind; the view fields are
     * package-visible so bind can fill them directly.
     */
    protected static class InnerUnbinder<T extends MineFragment> implements Unbinder {
        /**
         * Nulled as the last step of unbind, so it doubles as the already-cleared marker checked
         * at the start of unbind.
         */
        private T target;
        View profileView;
        View nameView;
        View descView;
        View coinRecordView;
        View boundWifiView;
        View versionView;
        View feedbackView;
        View exitView;
        View envView;
        View confirmView1;
        View confirmView3;
        View exchangeView;

        protected InnerUnbinder(T target) {
            this.target = target;
        }

        @Override
        public void unbind() {
            // A second call lands here because the first call ends by nulling target.
            if (target == null) throw new IllegalStateException("Bindings already cleared.");
            // All eleven view fields are cleared on the fragment, including the two field-only
            // ones, so it no longer holds views of the old layout.
            target.mineProfileIv = null;
            target.mineNameTv = null;
            target.mineDescTv = null;
            target.settingCoinRecord = null;
            target.settingBoundWifi = null;
            target.settingVersion = null;
            target.settingVersionIv = null;
            target.settingVersionTv = null;
            target.settingFeedback = null;
            target.settingExit = null;
            target.settingEnv = null;
            // Each of the twelve recorded views loses its listener before its reference is
            // dropped; those listeners capture target, so leaving them would keep the fragment
            // reachable from the views.
            profileView.setOnClickListener(null);
            profileView = null;
            nameView.setOnClickListener(null);
            nameView = null;
            descView.setOnClickListener(null);
            descView = null;
            coinRecordView.setOnClickListener(null);
            coinRecordView = null;
            boundWifiView.setOnClickListener(null);
            boundWifiView = null;
            versionView.setOnClickListener(null);
            versionView = null;
            feedbackView.setOnClickListener(null);
            feedbackView = null;
            exitView.setOnClickListener(null);
            exitView = null;
            envView.setOnClickListener(null);
            envView = null;
            confirmView1.setOnClickListener(null);
            confirmView1 = null;
            confirmView3.setOnClickListener(null);
            confirmView3 = null;
            exchangeView.setOnClickListener(null);
            exchangeView = null;
            target = null;
        }
    }
}
