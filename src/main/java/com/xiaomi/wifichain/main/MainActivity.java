/*
 * Runs the main screen: a bottom bar of three tabs whose fragments are created only when first
 * shown and switched by hiding and showing them in a single transaction. Intents carry an action
 * code. handleIntent reads it at startup and again from onNewIntent, and can log out, open a tab,
 * start another activity by class name, or open a web page. Account event-bus events relaunch this
 * activity through MainLauncher with a logout action code, so they take the same intent path.
 * Upgrade checks report back through the UpgradeCallback methods, which set the flag onResume uses
 * to decide whether to check again.
 */
package com.xiaomi.wifichain.main;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.OnClick;

import com.xiaomi.accountsdk.account.exception.IllegalDeviceException;
import com.xiaomi.passport.utils.HashedDeviceIdUtil;
import com.xiaomi.wifichain.R;
import com.xiaomi.wifichain.base.BaseActivity2;
import com.xiaomi.wifichain.base.BaseFragment;
import com.xiaomi.wifichain.base.ChainApplication;
import com.xiaomi.wifichain.block.BlockFragment;
import com.xiaomi.wifichain.common.api.LoginManager;
import com.xiaomi.wifichain.common.api.LoginState;
import com.xiaomi.wifichain.common.api.model.ThirdPartyResponse;
import com.xiaomi.wifichain.common.feedback.AppLogger;
import com.xiaomi.wifichain.common.stat.StatKey;
import com.xiaomi.wifichain.common.stat.StatReporter;
import com.xiaomi.wifichain.common.util.LifecycleUtils;
import com.xiaomi.wifichain.common.util.PermissionHelper;
import com.xiaomi.wifichain.common.util.PrefUtils;
import com.xiaomi.wifichain.common.util.SessionUtils;
import com.xiaomi.wifichain.common.util.ToastUtil;
import com.xiaomi.wifichain.mine.MineFragment;
import com.xiaomi.wifichain.model.Events;
import com.xiaomi.wifichain.module.login.LoginLocalActivity;
import com.xiaomi.wifichain.module.push.PushManager;
import com.xiaomi.wifichain.module.upgrade.AppUpgradeJob;
import com.xiaomi.wifichain.module.upgrade.UpgradeCallback;
import com.xiaomi.wifichain.module.upgrade.UpgradeChecker;
import com.xiaomi.wifichain.module.upgrade.UpgradeManager;
import com.xiaomi.wifichain.module.webview.CommonWebActivity;
import com.xiaomi.wifichain.wifi.WiFiFragment;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

/**
 * Main screen hosting the WiFi, block and mine tabs.
 */
public class MainActivity extends BaseActivity2 implements UpgradeCallback {

    /**
     * This is set in initListeners. onDestroy clears it only if it still points at this activity,
     * so a newer MainActivity's reference survives when an older one is destroyed.
     */
    public static MainActivity instance = null;

    private FragmentManager fragmentManager;
    /**
     * Starts at -1 so that the first switchTab call never takes the same-tab shortcut.
     */
    private int currentTab = -1;
    private boolean upgradeSkipped;
    // check update
    private UpgradeChecker upgradeChecker;
    private UpgradeManager upgradeManager;
    /**
     * Becomes true when a check succeeds, which stops onResume from checking again. A failed check
     * resets it to false, so the next resume retries.
     */
    private boolean upgradeAvailable;

    private PermissionHelper permissionHelper;

    /**
     * Set by switchTab. onBackPressed gives this fragment the first chance to handle the back key.
     */
    private BaseFragment currentFragment;

    /**
     * Index 0 is WiFi, 1 is Block and 2 is Mine, matching the ids passed by showWifiFragment,
     * showBlockFragment and showMineFragment.
     */
    public Tab[] tabs = new MainActivity.Tab[3];

    /**
     * fragment stays null until the tab is first shown. switchTab then creates it from
     * fragmentClass and keeps it for reuse.
     */
    public static class Tab {
        public BaseFragment fragment;
        Class fragmentClass;
        View tabView;
        View iconView;

        public Tab(Class fragmentClass, View tabView, View iconView) {
            this.fragmentClass = fragmentClass;
            this.tabView = tabView;
            this.iconView = iconView;
        }
    }

    @BindView(R.id.main_bottom_bar)
    LinearLayout mBottomBar;
    @BindView(R.id.main_wifi_chain)
    LinearLayout mMainWiFi;
    @BindView(R.id.main_block)
    LinearLayout mMainBlock;
    @BindView(R.id.main_mine)
    LinearLayout mMainMine;
    @BindView(R.id.main_wifi_icon)
    ImageView mMainWiFiIcon;
    @BindView(R.id.main_block_icon)
    ImageView mMainBlockIcon;
    @BindView(R.id.main_block_badge_iv)
    ImageView mMainBlockBadgeIv;
    @BindView(R.id.main_mine_icon)
    ImageView mMainMineIcon;

    /**
     * Handles the action passed in the intent that started or returned to this activity.
     */
    private void handleIntent() {

        AppLogger.info("processIntent");
        // process intent
        Intent intent = getIntent();

        // A true flag makes the whole intent ignored, including any toast and action.
        if (intent.getBooleanExtra("key_intent_cleared", false)) {
            return;
        }

        // 0 means no toast. Any other value is used as a string resource id.
        int toastId = intent.getIntExtra("key_show_toast_id", 0);
        if (toastId != 0) {
            Toast.makeText(this, toastId, Toast.LENGTH_SHORT).show();
        }

        int action = intent.getIntExtra("key_intent_action", 0);
        AppLogger.info("action = " + action);
        // 15 (sent by onAccountLogout) and 8 (sent by onAccountException) both log out, and 8 also
        // shows an error toast. Any code without a branch, including the default 0, does nothing.
        if (action == 15) {
            logout();
        } else if (action == 8) {
            logout();
            ToastUtil.showRes(R.string.main_handle_account_exception);
        } else if (action == 9) {
            // Without an extra the Block tab opens. For example, an intent with action 9 and no
            // extra_tab_id calls switchTab(1, extra_data).
            int tabId = intent.getIntExtra("extra_tab_id", 1);
            switchTab(tabId, intent.getBundleExtra("extra_data"));

            if (intent.getBooleanExtra("key_show_upgrade", false)) {
                upgradeChecker.checkUpgrade();
            }
        } else if (action == 10) {
            String className = intent.getStringExtra("target_activity");
            if (!TextUtils.isEmpty(className)) {
                try {
                    Class<?> clazz = Class.forName(className);
                    Intent clazzIntent = new Intent(MainActivity.this, clazz);
                    // Every extra of this intent is copied, including key_intent_action and
                    // target_activity, so the started activity receives them too.
                    clazzIntent.putExtras(intent);
                    startActivity(clazzIntent);
                } catch (ClassNotFoundException e) {
                    AppLogger.error("Class not found: " + className);
                }
            }
        } else if (action == 16) {
            AppLogger.info("INTENT_ACTION_OPEN_WEB_ACTIVITY");
            String url = intent.getStringExtra("key_show_url");
            CommonWebActivity.start(activity, url);
        }
    }

    /**
     * A grant, or the user ignoring the request, both open the Block tab. A denial finishes the
     * activity. Results reach the helper through onRequestPermissionsResult.
     */
    private void checkPermissions() {
        permissionHelper = new PermissionHelper(this);
        LifecycleUtils.register(permissionHelper);
        permissionHelper.setCallback(new PermissionHelper.PermissionCallback() {
            @Override
            public void onGranted() {
                showBlockFragment();
            }

            @Override
            public void onDenied(String permission) {
                finish();
            }

            @Override
            public void onIgnored() {
                PermissionHelper.recordIgnored(activity);
                upgradeSkipped = true;
                showBlockFragment();
            }
        });
        permissionHelper.request();
    }

    private void logout() {
        AppLogger.info("MainActivity logout");
        // The result is observed on the main thread because doAfterLogout finishes activities and
        // starts a new one.
        LoginManager.getInstance().logout().observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<LoginState>() {
            @Override
            public void call(LoginState state) {
                doAfterLogout();
            }
        });
    }

    /**
     * Session and push state are cleared before the login screen starts. This activity finishes
     * last, after the rest have been finished through finishAll.
     */
    private void doAfterLogout() {
        AppLogger.info("MainActivity doAfterLogout");
        ChainApplication.loggedIn = false;
        BaseActivity2.finishAll();
        BaseActivity2.resetStatics();
        SessionUtils.clear();
        PushManager.stopPush(ChainApplication.appContext);
        startActivity(new Intent(this, LoginLocalActivity.class));
        finish();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_main;
    }

    @Override
    protected void initData(boolean recreate) {

    }

    @Override
    protected void initViews() {
        // The tabs must be created here before initListeners calls handleIntent, since switchTab
        // indexes tabs and uses fragmentManager.
        fragmentManager = getSupportFragmentManager();
        tabs[0] = new Tab(WiFiFragment.class, mMainWiFi, mMainWiFiIcon);
        tabs[1] = new Tab(BlockFragment.class, mMainBlock, mMainBlockIcon);
        tabs[2] = new Tab(MineFragment.class, mMainMine, mMainMineIcon);
        AppLogger.info("initViews");
    }

    @Override
    protected void initListeners() {
        // The device id is computed only while the stored preference is empty. If the account SDK
        // throws IllegalDeviceException, the app info's device id is stored instead.
        String deviceId = PrefUtils.getString(activity, "deviceId", "");
        if (TextUtils.isEmpty(deviceId)) {
            // get device id from account sdk
            try {
                deviceId = HashedDeviceIdUtil.getHashedDeviceId();
            } catch (IllegalDeviceException e) {
                e.printStackTrace();
                deviceId = ChainApplication.getAppInfo().deviceId;
            }
            PrefUtils.putString(activity, "deviceId", deviceId);
        }

        instance = this;

        AppLogger.info("initData");

        // receive account exception and logout events
        EventBus.getDefault().register(this);

        PushManager.initPush(ChainApplication.appContext);
        ChainApplication.pushManager.flushPending();

        // check permissions
        checkPermissions();

        // check version
        upgradeChecker = new UpgradeChecker(this);
        upgradeChecker.checkUpgrade();

        // Runs once the tabs, the fragment manager and the upgrade checker exist.
        handleIntent();
    }

    @Override
    public boolean isStatisticsEnabled() {
        return false;
    }


    @Override
    protected void preInit() {
        super.preInit();
    }

    @Override
    public void onLifecycleReady() {

    }

    /**
     * Both handlers relaunch through MainLauncher instead of logging out directly, so the logout
     * runs from handleIntent with the action code.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAccountException(Events.AccountExceptionEvent event) {
        MainLauncher.launchMain(8, null);
        AppLogger.info("onAccountException");
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAccountLogout(Events.LogoutEvent event) {
        MainLauncher.launchMain(15, null);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAppUpgradeEvent(AppUpgradeJob.AppUpgradeEvent event) {
        // Before a successful check there is no manager, and the download is the Mine tab's.
        if (upgradeManager != null) {
            upgradeManager.handleUpgradeEvent(event);
        }
    }

    @Override
    public void onBackPressed() {

        // If the fragment does not consume the key, the task goes to the background instead of
        // finishing, so the activity and its tab fragments are kept.
        if (currentFragment == null || !currentFragment.onBackPressed()) {
            moveTaskToBack(true);
            overridePendingTransition(R.anim.activity_slide_in_left, R.anim.activity_slide_out_right);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        if (instance == this) {
            instance = null;
        }
        activity = null;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        AppLogger.info("MainActivity onNewIntent");
        // handleIntent reads getIntent(), so the new intent must replace the old one first.
        setIntent(intent);
        handleIntent();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        if (null != permissionHelper) {
            permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (!upgradeAvailable) {
            upgradeChecker.checkUpgrade();
        }
    }

    @OnClick
    void showBlockFragment() {
        showTab(1);
        StatReporter.report(StatKey.mi_grain_shown);
    }

    @OnClick
    void showMineFragment() {
        showTab(2);
        StatReporter.report(StatKey.mine_shown);
    }

    @OnClick
    void showWifiFragment() {
        showTab(0);
        StatReporter.report(StatKey.wifi_chain_shown);
    }

    /**
     * Tab clicks pass no extra data, so a click on the current tab calls restoreState(null) on its
     * fragment.
     */
    void showTab(int tabId) {

        switchTab(tabId, null);

    }

    /**
     * On a new tab, every other tab's fragment is hidden and its views are deselected. The target
     * tab is then selected, and its fragment is created and added, or restored if it exists. For
     * example, going from tab 0 to tab 2 for the first time hides the WiFi fragment, deselects
     * mMainWiFi and its icon, selects mMainMine, and adds a new MineFragment to main_content.
     */
    private void switchTab(int tabId, Bundle extData) {
        if (currentTab == tabId) {
            Tab tab = tabs[tabId];
            if (tab != null && tab.fragment != null) {
                tab.fragment.restoreState(extData);
            }
            return;
        }

        // set fragment
        FragmentTransaction ft = fragmentManager.beginTransaction();

        upgradeSkipped = false;

        for (int i = 0; i < tabs.length; i++) {
            if (tabId != i && tabs[i] != null && tabs[i].fragment != null) {
                ft.hide(tabs[i].fragment);
            }
            // Only views that are currently selected are touched, so tabs that are already
            // unselected are left alone.
            if (tabId != i && tabs[i] != null && tabs[i].tabView != null && tabs[i].tabView.isSelected()) {
                tabs[i].tabView.setSelected(false);
                tabs[i].iconView.setSelected(false);
            }
        }

        // set tab style
        tabs[tabId].tabView.setSelected(true);

        // set content
        Tab tab = tabs[tabId];
        if (tab.fragment == null) {
            try {
                // newInstance needs a public no-argument constructor. Any failure is logged
                // instead of being thrown.
                tab.fragment = (BaseFragment) tab.fragmentClass.newInstance();
                if (extData != null) {
                    // A newly created fragment receives the data as its arguments. An existing
                    // fragment receives it through restoreState further down.
                    tab.fragment.setArguments(extData);
                }
                ft.add(R.id.main_content, tab.fragment);
            } catch (Exception ex) {
                AppLogger.logThrowable(ex);
            }
        } else if (extData != null) {
            tab.fragment.restoreState(extData);
        }
        ft.show(tab.fragment);
        ft.commit();

        // Running the transaction immediately means the fragment is attached and shown before
        // currentTab and currentFragment record it.
        fragmentManager.executePendingTransactions();
        currentTab = tabId;
        currentFragment = tab.fragment;
    }

    /**
     * UpgradeCallback callbacks
     */

    @Override
    public void onCheckUpgradeSuccess(ThirdPartyResponse.UpdateData data) {
        upgradeAvailable = true;
        // The manager exists only after a successful check, which is why onAppUpgradeEvent tests
        // it for null.
        upgradeManager = new UpgradeManager(activity, data);
        upgradeManager.show(false);
    }

    @Override
    public void onCheckUpgradeFailed(Throwable e) {
        upgradeAvailable = false;
    }

    @Override
    public void onUpgradeFinished() {
    }

}
