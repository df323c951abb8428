/*
 * Shows the signed-in user's header and a list of settings rows, and reacts to taps on them.
 * initListeners registers with EventBus and creates the UpgradeChecker. Each onActivate reads the
 * checker's cached result for the version badge and calls loadProfile, which defers a user card
 * fetch until the main queue is idle and then falls through to loadUsername. avatarUrl and
 * username are cached so later activations skip requests already done. A version-row tap starts an
 * upgrade check whose outcome returns through the UpgradeCallback methods, and these create the
 * UpgradeManager that onAppUpgradeEvent feeds.
 */
package com.xiaomi.wifichain.mine;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.bumptech.glide.Glide;
import com.xiaomi.wifichain.R;
import com.xiaomi.wifichain.base.BaseFragment;
import com.xiaomi.wifichain.base.ChainApplication;
import com.xiaomi.wifichain.common.api.ApiError;
import com.xiaomi.wifichain.common.api.ApiRequests;
import com.xiaomi.wifichain.common.api.ApiCallbacks;
import com.xiaomi.wifichain.common.api.ApiConfig;
import com.xiaomi.wifichain.common.api.ApiManager;
import com.xiaomi.wifichain.common.api.LoginManager;
import com.xiaomi.wifichain.common.api.model.Setting;
import com.xiaomi.wifichain.common.api.model.ThirdPartyResponse;
import com.xiaomi.wifichain.common.image.AvatarTransform;
import com.xiaomi.wifichain.common.feedback.AppLogger;
import com.xiaomi.wifichain.common.stat.StatKey;
import com.xiaomi.wifichain.common.stat.StatReporter;
import com.xiaomi.wifichain.common.util.ToastUtil;
import com.xiaomi.wifichain.common.util.VersionUtil;
import com.xiaomi.wifichain.common.util.UserCardFetcher;
import com.xiaomi.wifichain.common.widget.dialog.CommonDialog;
import com.xiaomi.wifichain.common.app.AppInfo;
import com.xiaomi.wifichain.mine.view.SettingItemLayout;
import com.xiaomi.wifichain.model.Events;
import com.xiaomi.wifichain.module.feedback.FeedbackInputActivity;
import com.xiaomi.wifichain.module.upgrade.AppUpgradeJob;
import com.xiaomi.wifichain.module.upgrade.UpgradeCallback;
import com.xiaomi.wifichain.module.upgrade.UpgradeChecker;
import com.xiaomi.wifichain.module.upgrade.UpgradeManager;
import com.xiaomi.wifichain.module.webview.CommonWebActivity;
import com.xiaomi.wifichain.module.webview.WebUrls;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import rx.android.schedulers.AndroidSchedulers;

public class MineFragment extends BaseFragment implements UpgradeCallback {
    @BindView(R.id.mine_profile_iv)
    ImageView mineProfileIv;
    @BindView(R.id.mine_name_tv)
    TextView mineNameTv;
    @BindView(R.id.mine_desc_tv)
    TextView mineDescTv;
    @BindView(R.id.setting_coin_record)
    SettingItemLayout settingCoinRecord;
    @BindView(R.id.setting_binded_wifi)
    SettingItemLayout settingBoundWifi;
    @BindView(R.id.setting_version)
    SettingItemLayout settingVersion;
    @BindView(R.id.setting_version_badge_iv)
    ImageView settingVersionIv;
    @BindView(R.id.setting_version_tv)
    TextView settingVersionTv;
    @BindView(R.id.setting_feedback)
    SettingItemLayout settingFeedback;
    @BindView(R.id.setting_exit)
    SettingItemLayout settingExit;
    @BindView(R.id.setting_mina_env)
    SettingItemLayout settingEnv;

    /**
     * Null means the avatar has not been fetched or the last fetch failed, so loadProfile fetches
     * again; an empty string means a fetch returned no avatar, which stops further fetches.
     */
    private String avatarUrl;
    /**
     * Null or empty makes loadUsername request the profile from the server; any other value is
     * shown as is.
     */
    private String username;

    /**
     * Last known upgrade result, overwritten from the checker on each onActivate and by each
     * successful check.
     */
    private ThirdPartyResponse.UpdateData updateData;
    private UpgradeChecker upgradeChecker;
    /**
     * Null until the first successful check and replaced by each later one, so upgrade events
     * reach only the latest manager.
     */
    private UpgradeManager upgradeManager;
    private boolean initialized = true;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_tab_mine_layout;
    }

    @Override
    protected void initViews() {
        showProgressOnWindow();
    }

    @Override
    protected void initListeners() {
        // From here on onAppUpgradeEvent receives posted upgrade events.
        EventBus.getDefault().register(this);
        // onActivate dereferences upgradeChecker without a null check, so it depends on this
        // having run before the fragment is first activated.
        upgradeChecker = new UpgradeChecker(this);

        // Until loadProfile finds a nickname, the name line shows the passport user id formatted
        // as a string.
        if (ChainApplication.loggedIn) {
            mineNameTv.setText(String.format("%s", LoginManager.getInstance().getPassportInfo().getUserId()));
        }

        if (!AppInfo.DEBUG) {
            settingEnv.setVisibility(View.GONE);
        } else {
            settingEnv.setVisibility(View.GONE);
        }

        // Joins version name and build info with one space, e.g. "1.2" and "b5" show as "1.2 b5".
        settingVersionTv.setText(AppInfo.getVersionName(activity) + " " + VersionUtil.getBuildInfo(activity));
    }

    /**
     * Upgrade job events are handed to the manager from the most recent successful check, on the
     * main thread; before any such check there is none, and the download is another screen's.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAppUpgradeEvent(AppUpgradeJob.AppUpgradeEvent event) {
        if (upgradeManager != null) {
            upgradeManager.handleUpgradeEvent(event);
        }
    }

    /**
     * Shows the cached name when there is one, otherwise requests the profile; success caches
     * profileInfo.username and shows it, while failure leaves username null and toasts the error,
     * so the next call retries.
     */
    private void loadUsername() {
        if (TextUtils.isEmpty(username)) {
            ApiRequests.requestProfile(new ApiCallbacks.Callback<Setting.ProfileInfo>() {
                @Override
                public void onError(ApiError apiError) {
                    username = null;
                    ToastUtil.showToast(apiError.getMessage());
                }

                @Override
                public void onSuccess(Setting.ProfileInfo profileInfo) {
                    username = profileInfo.username;
                    mineNameTv.setText(username);
                }
            });
        } else {
            mineNameTv.setText(username);
        }
    }

    /**
     * The card is fetched only while avatarUrl is null; once it is set, even to an empty string,
     * later calls go straight to loadUsername.
     */
    private void loadProfile() {
        if (avatarUrl == null) {
            // delay
            Looper.myQueue().addIdleHandler(() -> {

                // Runs in an idle handler on this thread's queue, so the fetch starts only after
                // pending messages are handled; results are moved to the main thread before they
                // touch views or fields.
                UserCardFetcher.fetchUserCard(LoginManager.getInstance().getPassportInfo().getUserId())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(userCard -> {
                                    avatarUrl = userCard.avatarUrl;

                                    if (!TextUtils.isEmpty(avatarUrl)) {
                                        Glide.with(getContext()).load(avatarUrl)
                                                .placeholder(R.drawable.common_default_portrait)
                                                .error(R.drawable.common_default_portrait)
                                                .transform(new AvatarTransform(getContext()))
                                                .into(mineProfileIv);
                                    } else {
                                        // Kept as empty rather than null so a card with no avatar
                                        // is not fetched again on the next activation.
                                        avatarUrl = "";
                                    }

                                    // A nickname equal to the passport user id counts as none: for
                                    // user id 123 and nickname "123", username becomes null and
                                    // loadUsername requests the profile; any other nickname is
                                    // cached and shown directly.
                                    username = LoginManager.getInstance().getPassportInfo().getUserId().equals(userCard.nickname) ? null : userCard.nickname;
                                    loadUsername();
                                },
                                throwable -> {
                                    // Reset to null so the next activation retries the card; the
                                    // name still loads through the profile request.
                                    avatarUrl = null;
                                    loadUsername();
                                });
                // Returning false removes the idle handler after this single run.
                return false;
            });
        } else {
            loadUsername();
        }
    }

    /**
     * All twelve bound ids route here; the profile image, name and description fall to the default
     * branch and do nothing.
     */
    @OnClick({R.id.mine_profile_iv, R.id.mine_name_tv, R.id.mine_desc_tv,
            R.id.setting_coin_record, R.id.setting_binded_wifi,
            R.id.setting_feedback, R.id.setting_version,
            R.id.setting_exit, R.id.setting_mina_env, R.id.confirm_tv_1, R.id.confirm_tv_3,
            R.id.setting_my_exchange})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.setting_coin_record:
                CommonWebActivity.start(activity, WebUrls.COIN_RECORD_URL);
                StatReporter.report(StatKey.mine_mi_grain_record);
                break;
            case R.id.setting_my_exchange:
                CommonWebActivity.start(activity, WebUrls.MY_EXCHANGE_URL);
                StatReporter.report(StatKey.mine_exchange);
                break;
            case R.id.confirm_tv_1:
                CommonWebActivity.start(activity, WebUrls.FIRST_CONFIRM_URL);
                break;
            case R.id.confirm_tv_3:
                CommonWebActivity.start(activity, WebUrls.SECOND_CONFIRM_URL);
                break;
            case R.id.setting_binded_wifi:
                startActivity(new Intent(activity, BoundedWiFiActivity.class));
                StatReporter.report(StatKey.mine_bound_wifi);
                break;
            case R.id.setting_version:
                // The loading indicator shown here is hidden by whichever of
                // onCheckUpgradeSuccess, onCheckUpgradeFailed or onUpgradeFinished the checker
                // calls.
                showLoading();
                upgradeChecker.checkUpgrade();
                StatReporter.report(StatKey.mine_upgrade);
                break;
            case R.id.setting_feedback:
                startActivity(new Intent(activity, FeedbackInputActivity.class));
                StatReporter.report(StatKey.mine_feedback);
                break;
            case R.id.setting_mina_env:
                showEnvDialog();
                break;
            case R.id.setting_exit:
                // The logout statistic is reported when the dialog opens, not on confirm; cancel
                // only closes the dialog.
                new CommonDialog.Builder(activity)
                        .setTitle(R.string.personal_center_logout)
                        .setMessage(R.string.personal_center_logout_message)
                        .setPositiveButton(R.string.common_ok_button, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Passes null as the callback and posts LogoutEvent at once
                                // without waiting for the request; the logout itself is left to
                                // that event's subscribers.
                                ApiRequests.unregisterClient(null);
                                EventBus.getDefault().post(new Events.LogoutEvent());
                            }
                        }).setNegativeButton(R.string.common_cancel, null).create().show();
                StatReporter.report(StatKey.mine_logout);
                break;
            default:
                break;
        }
    }

    /**
     * The list is preselected at ApiConfig.getServerEnv(); which is the tapped row's index into
     * R.array.server_env and goes as is to switchEnvironment after the dialog closes.
     */
    private void showEnvDialog() {
        new CommonDialog.Builder(getContext())
                .setTitle(R.string.setting_mina_env)
                .setSingleChoiceItems(R.array.server_env, ApiConfig.getServerEnv(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        ApiManager.getInstance().switchEnvironment(which);
                    }
                }).show();
    }

    @Override
    public void onCheckUpgradeSuccess(ThirdPartyResponse.UpdateData updateData) {
        hideLoading();
        // Each success builds and shows a new manager, replacing any earlier one, so later upgrade
        // events go to this one.
        upgradeManager = new UpgradeManager(activity, updateData);
        upgradeManager.show(true);
        AppLogger.info("onCheckUpgradeSuccess");

        this.updateData = updateData;
        // Here the badge shows on a conflict or when an upgrade is needed, whereas onActivate
        // checks only needUpgrade.
        settingVersionIv.setVisibility(updateData.conflict || this.updateData.appInfo.needUpgrade ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onCheckUpgradeFailed(Throwable throwable) {
        // Failure only hides loading and shows a fixed toast; updateData, the manager and the
        // badge keep their previous state.
        hideLoading();
        ToastUtil.showToast("检查失败，请稍后重试");
    }

    @Override
    public void onUpgradeFinished() {
        hideLoading();
    }

    @Override
    protected void onActivate() {
        super.onActivate();

        // Takes whatever result the checker holds; null, as before any successful check, hides the
        // badge.
        updateData = upgradeChecker.getUpdateData();
        settingVersionIv.setVisibility(updateData != null && updateData.appInfo.needUpgrade ? View.VISIBLE : View.GONE);

        // Runs on every activation; the cached avatarUrl and username keep repeat calls from
        // refetching.
        loadProfile();
    }
}
