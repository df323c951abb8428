/*
 * Runs a phone-number and SMS-code sign-in through the passport SDK's PhoneLoginController, stores
 * the resulting tokens, and then opens the main or invitation screen. The get-code tap sends an
 * SMS ticket and starts a once-per-second countdown in CountdownHandler. The login tap queries the
 * phone first, then either logs in with the returned ticket token or registers a new account; both
 * paths end in saveAccount and onLoginResult. A notification step goes out to NotificationActivity
 * and comes back through onActivityResult, while captcha, rate-limit and failed-notification cases
 * fall back to startLocalLogin. The fields phoneNumber, verificationCode and deviceId are written
 * on each button tap and read later by the SDK callbacks, and a 60-second timeoutRunnable covers
 * the login tap until one of its result callbacks removes it.
 */
package com.xiaomi.wifichain.module.login;

import android.Manifest;
import android.accounts.Account;
import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.xiaomi.accountsdk.account.XMPassport;
import com.xiaomi.accountsdk.account.data.AccountInfo;
import com.xiaomi.accountsdk.account.data.ActivatorPhoneInfo;
import com.xiaomi.accountsdk.account.data.ExtendedAuthToken;
import com.xiaomi.accountsdk.account.data.PhoneTicketLoginParams;
import com.xiaomi.accountsdk.account.data.PhoneTokenRegisterParams;
import com.xiaomi.accountsdk.account.data.QueryPhoneInfoParams;
import com.xiaomi.accountsdk.account.data.RegisterUserInfo;
import com.xiaomi.accountsdk.account.data.SendPhoneTicketParams;
import com.xiaomi.accountsdk.account.exception.IllegalDeviceException;
import com.xiaomi.passport.accountmanager.MiAccountManager;
import com.xiaomi.passport.uicontroller.NotificationWebView;
import com.xiaomi.passport.uicontroller.PhoneLoginController;
import com.xiaomi.passport.utils.HashedDeviceIdUtil;
import com.xiaomi.wifichain.R;
import com.xiaomi.wifichain.base.BaseActivity2;
import com.xiaomi.wifichain.base.ChainApplication;
import com.xiaomi.wifichain.block.task.invite.InvitationInputActivity;
import com.xiaomi.wifichain.common.api.ApiCallbacks;
import com.xiaomi.wifichain.common.api.ApiConfig;
import com.xiaomi.wifichain.common.api.ApiError;
import com.xiaomi.wifichain.common.api.ApiRequests;
import com.xiaomi.wifichain.common.api.LoginManager;
import com.xiaomi.wifichain.common.api.LoginState;
import com.xiaomi.wifichain.common.api.model.Admin;
import com.xiaomi.wifichain.common.feedback.AppLogger;
import com.xiaomi.wifichain.common.stat.StatKey;
import com.xiaomi.wifichain.common.stat.StatReporter;
import com.xiaomi.wifichain.common.util.PermissionHelper;
import com.xiaomi.wifichain.common.util.PrefUtils;
import com.xiaomi.wifichain.common.util.SessionUtils;
import com.xiaomi.wifichain.common.util.SpanUtils;
import com.xiaomi.wifichain.common.util.ToastUtil;
import com.xiaomi.wifichain.main.MainActivity;
import com.xiaomi.wifichain.module.newfeature.ProtocolFeatureActivity;
import com.xiaomi.wifichain.module.webview.WebUrls;

import java.lang.ref.WeakReference;
import java.util.Locale;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

/**
 * 本地登录
 */

public class LoginLocalActivity extends BaseActivity2 {

    /**
     * Each tap reads this from the edit field, so loginWithTicket, the register callback and
     * onLoginResult see the value from the last tap, not the live field text.
     */
    private String phoneNumber;
    /**
     * Set only by the login tap, after the phone check passes and before the query starts; it must
     * be at least 4 characters long to get that far.
     */
    private String verificationCode;

    /**
     * Shared with CountdownHandler, which shows 60 minus this value and advances it once per tick;
     * the handler sets it back to 1 when the countdown ends, so the next send starts from the same
     * label.
     */
    private int elapsedSeconds = 1;

    @BindView(R.id.login_phone_edit)
    EditText loginPhoneEdit;

    @BindView(R.id.login_code_edit)
    EditText loginCodeEdit;

    @BindView(R.id.login_code_get_tv)
    TextView getCodeBtn;

    @BindView(R.id.login_code_error_tv)
    TextView loginCodeErrorTv;

    @BindView(R.id.confirm_checkbox)
    CheckBox confirmCheckbox;

    @BindView(R.id.confirm_tv)
    TextView confirmTv;

    @BindView(R.id.confirm_tv2)
    TextView confirmTv2;

    @BindView(R.id.login_btn)
    TextView loginBtn;

    /**
     * Created in initListeners. Every SMS-send, phone-query, register and ticket-login call on
     * this screen goes through this one controller instance.
     */
    private PhoneLoginController phoneLoginController;
    /**
     * Read only inside the isActivatorLogin branches. That method returns false, so the
     * phone-number branches are the ones that run.
     */
    private ActivatorPhoneInfo activatorPhoneInfo;
    /**
     * Obtained and switched to local mode in initListeners; saveAccount later adds the account and
     * its auth token through it.
     */
    private MiAccountManager miAccountManager;
    /**
     * Created in initListeners and cleared in onDestroy; keeping the reference lets onDestroy drop
     * ticks that are still pending.
     */
    private CountdownHandler countdownHandler;

    /**
     * Posted on loginBtn 60 seconds after a login tap. It only hides the loading view and shows a
     * toast. It does not cancel the pending SDK request, so a callback that arrives later can
     * still finish the login.
     */
    Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            hideLoading();
            ToastUtil.show("登录超时，换个手机号试试吧");
        }
    };

    /**
     * Enables the login button only when the agreement box is checked, the code has at least 4
     * characters and the phone has exactly 11. The code-field watcher and the checkbox listener
     * call it again. For example, 11 phone characters with code "123" give a disabled button at
     * alpha 0.2, and typing a fourth code character enables it at full alpha.
     */
    private void updateLoginButtonState() {
        if (confirmCheckbox.isChecked() && loginCodeEdit.getText().toString().length() >= 4 && loginPhoneEdit.getText().toString().length() == 11) {
            loginBtn.setEnabled(true);
            loginBtn.setAlpha(1);
        } else {
            loginBtn.setEnabled(false);
            loginBtn.setAlpha(0.2f);
        }
    }

    /**
     * Marks the code as wrong by showing the error label, recoloring the code text and showing a
     * toast. The code-field watcher undoes the label and color on the next edit. It also hides
     * loading, so callers that already did this get a harmless second call.
     */
    private void showCodeError() {
        hideLoading();
        loginCodeErrorTv.setVisibility(View.VISIBLE);
        loginCodeEdit.setTextColor(getResources().getColor(R.color.common_textcolor_7));
        ToastUtil.show("验证码错误", false);
    }

    /**
     * Constant false, so every activatorPhoneInfo branch on this screen is skipped and the phone
     * number with its SMS code is used instead.
     */
    private boolean isActivatorLogin() {
        return false;
    }

    /**
     * Asks the backend for the login config tied to phoneNumber, then replaces this screen with
     * the next one. Both callbacks call finish, so the user cannot return here with the back
     * button.
     */
    private void goToMainOrInvitation() {
        ApiRequests.requestLoginConfig(phoneNumber, new ApiCallbacks.Callback<Admin.LoginConfig>() {
            @Override
            public void onSuccess(Admin.LoginConfig config) {
                StatReporter.report(StatKey.dev_login_exe_process, "result", "success", "reason", "success");
                // When config.show is true the invitation-code screen opens; when it is false the
                // main screen opens.
                startActivity(new Intent(LoginLocalActivity.this, config.show ? InvitationInputActivity.class : MainActivity.class));
                finish();
            }

            @Override
            public void onError(ApiError error) {
                // The error code becomes the reported reason. Navigation still goes to the main
                // screen, so a failed config request does not block a login that has already
                // succeeded.
                StatReporter.report(StatKey.dev_login_exe_process, "result", "success", "reason", String.valueOf(error.getCode()));
                startActivity(new Intent(LoginLocalActivity.this, MainActivity.class));
                finish();
            }
        });
    }

    /**
     * Asks for READ_PHONE_STATE, using the same string resource for both arguments. Only the
     * never-ask-again case acts, by opening the app settings; a grant or a denial changes nothing
     * on this screen.
     */
    private void requestPhonePermission() {
        permissionHelper
                .addPermission(Manifest.permission.READ_PHONE_STATE,
                        R.string.permission_phone_state,
                        R.string.permission_phone_state)
                .setCallback(new PermissionHelper.PermissionCallback() {

                    @Override
                    public void onGranted() {

                    }

                    @Override
                    public void onNeverAskAgain() {
                        PermissionHelper.openSettings(getContext());
                    }

                    @Override
                    public void onDenied(String s) {

                    }
                });
        permissionHelper.request();
    }

    /**
     * Created in initListeners just before the first request; onRequestPermissionsResult checks
     * for null because a result could arrive before that.
     */
    private PermissionHelper permissionHelper;
    /**
     * Set by the login tap and reused by loginWithTicket and by the pass-token retry in
     * onActivityResult, so both depend on a login tap having run first.
     */
    private String deviceId;

    @Override
    protected void initViews() {
        SessionUtils.reset();
        // Builds the two agreement lines, each from a pair of string resources, with a link color
        // and a link to its own WebUrls target.
        SpanUtils.setClickableText(confirmTv, R.string.login_confirm_1, R.string.login_confirm_2,
                R.color.common_textcolor_4, WebUrls.FIRST_CONFIRM_URL);
        SpanUtils.setClickableText(confirmTv2, R.string.login_confirm_3, R.string.login_confirm_4,
                R.color.common_textcolor_4, WebUrls.SECOND_CONFIRM_URL);
    }

    @Override
    protected void initData(boolean loadMore) {

    }

    @Override
    public void fetchLoginTip(ApiCallbacks.Callback<String> callback) {

    }

    @Override
    protected void initListeners() {
        // The handler keeps only a weak reference to this activity, so messages still queued do
        // not keep a destroyed screen alive.
        countdownHandler = new CountdownHandler(this);
        loginCodeEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any edit clears the wrong-code state set by showCodeError, then re-checks
                // whether the login button may be enabled.
                loginCodeErrorTv.setVisibility(View.INVISIBLE);
                loginCodeEdit.setTextColor(getResources().getColor(R.color.common_textcolor_4));
                updateLoginButtonState();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Ticking or unticking the agreement box re-checks the button, because the box is one of
        // its three conditions.
        confirmCheckbox.setOnCheckedChangeListener((compoundButton, b) -> {
            updateLoginButtonState();
        });

        permissionHelper = new PermissionHelper(this);

        // Called right after the helper is created, because request works on the permission and
        // callback that were just added to it.
        requestPhonePermission();

        phoneLoginController = new PhoneLoginController();
        miAccountManager = MiAccountManager.get(activity);
        // Local mode is set here, once, before saveAccount uses this manager to add the account.
        miAccountManager.setUseLocal();

        // Logging out first means the isLoggedIn check in onLoginResult reflects only a login made
        // from this screen. The logout runs only once subscribed.
        LoginManager.getInstance().logout().subscribe();
    }

    /**
     * Holds the notification result across the background block and the UI-thread check in
     * onActivityResult; saveAccount uses its own parameter, which shadows this field.
     */
    private AccountInfo accountInfo;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        AppLogger.info("onActivityResult");
        // 1001 is the request code passed to startActivityForResult in onNeedNotification, so only
        // the notification screen's result is handled here.
        if (requestCode == 1001) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                // Filled first from the returned intent, so if the pass-token call below throws,
                // the later check runs on this value.
                accountInfo = data.getParcelableExtra("account_info");
                final String userId = data.getStringExtra("extra_user_id");

                // The pass-token network call runs inside ChainApplication.post, and runOnUiThread
                // brings the outcome back before any view or navigation code runs.
                ChainApplication.post(() -> {
                    try {
                        // If the intent had no account_info, reading passToken throws a
                        // NullPointerException. The catch handles it, accountInfo stays null, and
                        // the check below reports "infonull".
                        accountInfo = XMPassport.loginByPassToken(userId, ApiConfig.API_NAME, deviceId, accountInfo.passToken);
                    } catch (Exception e) {
                        StatReporter.report(StatKey.dev_login_exe_login_notification_e, "result", e.getClass().getSimpleName());
                        e.printStackTrace();
                    }

                    runOnUiThread(() -> {
                        // All three tokens must be non-empty. On failure the first empty one, in
                        // order passToken, serviceToken, security, becomes the reported reason,
                        // and then the local login fallback runs.
                        if (accountInfo == null || TextUtils.isEmpty(accountInfo.passToken) || TextUtils.isEmpty(accountInfo.serviceToken) || TextUtils.isEmpty(accountInfo.security)) {
                            if (accountInfo == null) {
                                StatReporter.report(StatKey.dev_login_exe_login_notification, "result", "failed", "reason", "infonull");
                            } else if (TextUtils.isEmpty(accountInfo.passToken)) {
                                StatReporter.report(StatKey.dev_login_exe_login_notification, "result", "failed", "reason", "passnull");
                            } else if (TextUtils.isEmpty(accountInfo.serviceToken)) {
                                StatReporter.report(StatKey.dev_login_exe_login_notification, "result", "failed", "reason", "tokennull");
                            } else if (TextUtils.isEmpty(accountInfo.security)) {
                                StatReporter.report(StatKey.dev_login_exe_login_notification, "result", "failed", "reason", "securnull");
                            }
                            startLocalLogin();
                        } else {
                            // With all three tokens present the account is saved, which goes on to
                            // onLoginResult and navigation.
                            saveAccount(accountInfo);
                            StatReporter.report(StatKey.dev_login_exe_login_notification, "result", "success");
                        }
                    });
                });
            } else {
                // A non-OK result or missing data, such as the user backing out of the
                // notification screen, is reported as a cancel and falls back to local login.
                StatReporter.report(StatKey.dev_login_exe_login_notification, "result", "cancel");
                startLocalLogin();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Passing null removes every pending message and callback, so no countdown tick runs after
        // destruction. handleMessage also checks the activity state for ticks already being
        // handled.
        countdownHandler.removeCallbacksAndMessages(null);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_login_local_layout;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Forwards results to the helper so its callbacks run; before initListeners has created
        // the helper, results are ignored.
        if (permissionHelper != null) {
            permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public int getStatusBarColor() {
        return getResources().getColor(R.color.white);
    }

    @Override
    public boolean isFullScreen() {
        return true;
    }

    @Override
    public boolean shouldApplyStatusBarPadding() {
        return true;
    }

    @OnClick({
            R.id.login_btn,
            R.id.login_code_get_tv})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.login_code_get_tv:
                // The get-code tap reads the phone into the field that the later login tap will
                // overwrite.
                phoneNumber = loginPhoneEdit.getText().toString();
                // Only the length is checked here; the server judges the format and answers
                // through onPhoneNumInvalid.
                if (phoneNumber.length() != 11) {
                    ToastUtil.show("请输入正确的手机号", false);
                } else {
                    showLoading();
                    // The serviceId is ApiConfig.API_NAME, the same service name used for login,
                    // token storage and service info lookups.
                    SendPhoneTicketParams.Builder builder = new SendPhoneTicketParams.Builder().serviceId(ApiConfig.API_NAME);
                    if (isActivatorLogin()) {
                        builder.phoneHashActivatorToken(activatorPhoneInfo);
                    } else {
                        builder.phone(phoneNumber);
                    }

                    AppLogger.info("dev_login_get_code");
                    phoneLoginController.sendPhoneTicket(builder.build(), new PhoneLoginController.SendPhoneTicketCallback() {
                        @Override
                        public void onSentSuccess() {
                            hideLoading();
                            // Message 0 is handled without delay, so the first label appears at
                            // once and the handler then re-sends itself every second.
                            countdownHandler.sendEmptyMessage(0);
                            ToastUtil.show("发送成功", false);
                            StatReporter.report(StatKey.dev_login_get_code, "result", "success");
                            AppLogger.info("onSentSuccess");
                        }

                        @Override
                        public void onSentFailed(PhoneLoginController.ErrorCode errorCode, String s) {
                            hideLoading();
                            ToastUtil.show("发送失败, 请检查网络并重试", false);
                            StatReporter.report(StatKey.dev_login_get_code, "result", "failed", "reason", "onSentFailed");
                            AppLogger.info("onSentFailed");
                        }

                        @Override
                        public void onActivatorTokenExpired() {
                            StatReporter.report(StatKey.dev_login_get_code, "result", "failed", "reason", "onActivatorTokenExpired");
                            // These three failures switch to startLocalLogin without hiding
                            // loading. The loading view stays until onLoginResult hides it on
                            // failure, the local-login error path hides it, or the screen is left
                            // on success.
                            startLocalLogin();
                            AppLogger.info("onActivatorTokenExpired");
                        }

                        @Override
                        public void onNeedCaptchaCode(String s) {
                            StatReporter.report(StatKey.dev_login_get_code, "result", "failed", "reason", "onNeedCaptchaCode");
                            startLocalLogin();
                            AppLogger.info("onNeedCaptchaCode");
                        }

                        @Override
                        public void onSMSReachLimit() {
                            StatReporter.report(StatKey.dev_login_get_code, "result", "failed", "reason", "onSMSReachLimit");
                            startLocalLogin();
                        }

                        @Override
                        public void onPhoneNumInvalid() {
                            // Unlike the three cases above, this failure stays on the screen and
                            // only hides loading and shows a toast.
                            hideLoading();
                            ToastUtil.show("手机号码格式非法", false);
                            StatReporter.report(StatKey.dev_login_get_code, "result", "failed", "reason", "onPhoneNumInvalid");
                            AppLogger.info("onPhoneNumInvalid");
                        }
                    });
                }
                break;
            case R.id.login_btn:
                // Read again because the user may have edited the phone since the code was sent.
                phoneNumber = loginPhoneEdit.getText().toString();
                if (phoneNumber.length() != 11) {
                    ToastUtil.show("请输入正确的手机号", false);
                } else {
                    verificationCode = loginCodeEdit.getText().toString();
                    if (verificationCode.length() < 4) {
                        ToastUtil.show("请输入正确的验证码", false);
                    } else {
                        showLoading();

                        // 1000 * 60 = 60000 ms, so the timeout fires one minute after the tap
                        // unless a result callback removes it first.
                        loginBtn.postDelayed(timeoutRunnable, 1000 * 60);
                        try {
                            // The hashed device id is preferred. If the SDK throws
                            // IllegalDeviceException, the app-level deviceId is used instead, so
                            // deviceId is set either way before the query.
                            deviceId = HashedDeviceIdUtil.getHashedDeviceId();
                        } catch (IllegalDeviceException e) {
                            e.printStackTrace();
                            AppLogger.info("IllegalDeviceException");
                            deviceId = ChainApplication.getAppInfo().deviceId;
                        }
                        // Saved under the key "deviceId" so the value chosen for this login can be
                        // read back elsewhere through PrefUtils.
                        PrefUtils.putString(activity, "deviceId", deviceId);
                        QueryPhoneInfoParams.Builder builder =
                                new QueryPhoneInfoParams.Builder()
                                        .deviceId(deviceId);

                        if (isActivatorLogin()) {
                            builder.phoneHashActivatorToken(activatorPhoneInfo);
                        } else {
                            // The phone and SMS code go to the server as a phone ticket. The query
                            // result says whether the number has an account and brings the
                            // ticketToken that the next step needs.
                            builder.phoneTicket(phoneNumber, verificationCode);
                        }

                        AppLogger.info("dev_login_exe");
                        phoneLoginController.queryPhoneUserInfo(builder.build()
                                , new PhoneLoginController.PhoneUserInfoCallback() {
                                    @Override
                                    public void onNotRecycledRegisteredPhone(RegisterUserInfo registerUserInfo) {
                                        StatReporter.report(StatKey.dev_login_exe, "result", "success", "reason", "onNotRecycledRegisteredPhone");
                                        loginWithTicket(registerUserInfo);
                                        AppLogger.info("onNotRecycledRegisteredPhone");
                                    }

                                    @Override
                                    public void onProbablyRecycleRegisteredPhone(RegisterUserInfo registerUserInfo) {
                                        StatReporter.report(StatKey.dev_login_exe, "result", "success", "reason", "onProbablyRecycleRegisteredPhone");
                                        loginWithTicket(registerUserInfo);
                                        AppLogger.info("onProbablyRecycleRegisteredPhone");
                                    }

                                    @Override
                                    public void onRecycledOrNotRegisteredPhone(RegisterUserInfo registerUserInfo) {
                                        StatReporter.report(StatKey.dev_login_exe, "result", "success", "reason", "onRecycledOrNotRegisteredPhone");
                                        // Unregistered or recycled numbers get a new account. The
                                        // region is the default locale's country code, for example
                                        // "CN" for a zh_CN locale.
                                        PhoneTokenRegisterParams.Builder builder = new PhoneTokenRegisterParams.Builder()
                                                .region(Locale.getDefault().getCountry());

                                        if (isActivatorLogin()) {
                                            builder.phoneHashActivatorToken(activatorPhoneInfo);
                                        } else {
                                            // The ticketToken from this query result stands in for
                                            // the SMS code, which the register call does not
                                            // receive.
                                            builder.phoneTicketToken(phoneNumber, registerUserInfo.ticketToken);
                                        }

                                        phoneLoginController.register(builder.build()
                                                , new PhoneLoginController.PhoneRegisterCallback() {
                                                    @Override
                                                    public void onRegisterSuccess(AccountInfo accountInfo) {
                                                        StatReporter.report(StatKey.dev_login_exe_register, "result", "success");
                                                        // A new account is saved exactly like a ticket
                                                        // login, so both lead to the same onLoginResult
                                                        // navigation.
                                                        saveAccount(accountInfo);
                                                    }

                                                    @Override
                                                    public void onRegisterFailed(PhoneLoginController.ErrorCode publicErrorCode, String s) {
                                                        hideLoading();
                                                        StatReporter.report(StatKey.dev_login_exe_register, "result", "failed", "reason", "onRegisterFailed");
                                                        AppLogger.info("onRegisterFailed code = " + publicErrorCode.name());
                                                        ToastUtil.show(s, false);
                                                        loginBtn.removeCallbacks(timeoutRunnable);

                                                    }

                                                    @Override
                                                    public void onRegisterReachLimit() {
                                                        hideLoading();
                                                        StatReporter.report(StatKey.dev_login_exe_register, "result", "failed", "reason", "onRegisterReachLimit");
                                                        startLocalLogin();
                                                        ToastUtil.show("注册次数超限", false);
                                                        loginBtn.removeCallbacks(timeoutRunnable);
                                                    }

                                                    @Override
                                                    public void onTokenExpired() {
                                                        hideLoading();
                                                        StatReporter.report(StatKey.dev_login_exe_register, "result", "failed", "reason", "onTokenExpired");
                                                        // An expired token is shown as a wrong code, telling
                                                        // the user to request and type a new one.
                                                        showCodeError();
                                                        loginBtn.removeCallbacks(timeoutRunnable);
                                                    }
                                                });
                                    }

                                    @Override
                                    public void onPhoneNumInvalid() {
                                        // Each terminal callback removes the timeout so a stale
                                        // toast cannot appear after the outcome is already shown.
                                        loginBtn.removeCallbacks(timeoutRunnable);

                                        StatReporter.report(StatKey.dev_login_exe, "result", "failed", "reason", "onPhoneNumInvalid");
                                        hideLoading();
                                        ToastUtil.show("手机号码格式非法", false);
                                        AppLogger.info("onPhoneNumInvalid");
                                    }

                                    @Override
                                    public void onTicketOrTokenInvalid() {
                                        hideLoading();
                                        loginBtn.removeCallbacks(timeoutRunnable);
                                        StatReporter.report(StatKey.dev_login_exe, "result", "failed", "reason", "onTicketOrTokenInvalid");
                                        showCodeError();
                                        AppLogger.info("onTicketOrTokenInvalid");
                                    }

                                    @Override
                                    public void onQueryFailed(PhoneLoginController.ErrorCode errorCode, String s) {
                                        hideLoading();
                                        loginBtn.removeCallbacks(timeoutRunnable);
                                        StatReporter.report(StatKey.dev_login_exe, "result", "failed", "reason", "onQueryFailed");
                                        AppLogger.info("onQueryFailed code = " + errorCode.name());
                                        ToastUtil.show(s, false);
                                    }
                                });
                    }

                }
                break;
        }
    }

    /**
     * Turns the SDK's AccountInfo into stored credentials, then reports SUCCESS or FAILED to
     * onLoginResult, which is called on every path. The timeout is removed first so it cannot hide
     * loading or show its toast while onLoginResult navigates.
     */
    private void saveAccount(AccountInfo accountInfo) {

        LoginState loginState;
        loginBtn.removeCallbacks(timeoutRunnable);

        try {
            // The encrypted id is stored as the user id given to LoginManager, while the system
            // account below is named by the plain userId.
            String userId = accountInfo.encryptedUserId;
            // Each plain token combines a token with its security value: the service token with
            // security for the auth token, and the pass token with psecurity for the pass token.
            String authToken = ExtendedAuthToken.build(accountInfo.getServiceToken(), accountInfo.getSecurity()).toPlain();
            final String passToken = ExtendedAuthToken.build(accountInfo.getPassToken(), accountInfo.getPsecurity()).toPlain();
            Account account = new Account(accountInfo.userId, "com.xiaomi");
            // The pass token is stored as the account password, and the auth token is set for the
            // ApiConfig.API_NAME service on that account.
            miAccountManager.addAccountExplicitly(account, passToken, null);
            miAccountManager.setAuthToken(account, ApiConfig.API_NAME, authToken);

            // An empty auth token counts as a failed login even though the account entry was
            // already added.
            if (TextUtils.isEmpty(authToken)) {
                AppLogger.info("Add account failed authToken is null");
                loginState = LoginState.FAILED;
            } else {
                // cache account info
                final LoginManager loginManager = LoginManager.getInstance();
                // The cached pass token, both user ids and the auth token are what onLoginResult's
                // isLoggedIn and getServiceInfo checks read back.
                loginManager.saveAccountInfo(passToken, accountInfo.userId,
                        userId, authToken, ApiConfig.API_NAME);
                loginState = LoginState.SUCCESS;
            }
        } catch (Exception e) {
            // Any exception, including a null field inside accountInfo, ends as FAILED, so
            // onLoginResult shows the failure toast instead of crashing the screen.
            AppLogger.info(e.getMessage());
            loginState = LoginState.FAILED;
        }
        onLoginResult(loginState);
    }

    /**
     * Logs in with the ticketToken from the phone query. It relies on deviceId and phoneNumber
     * having been set by the login tap that started the query, and success goes to saveAccount.
     */
    private void loginWithTicket(RegisterUserInfo registerUserInfo) {

        PhoneTicketLoginParams.Builder builder = new PhoneTicketLoginParams.Builder().serviceId(ApiConfig.API_NAME)
                .deviceId(deviceId);

        if (isActivatorLogin()) {
            builder.activatorPhoneTicket(activatorPhoneInfo, verificationCode);
        } else {
            builder.phoneTicketToken(phoneNumber, registerUserInfo.ticketToken);
        }

        // Every callback other than onLoginSuccess removes the timeout itself; on success,
        // saveAccount removes it.
        phoneLoginController.ticketLogin(
                builder.build(), new PhoneLoginController.TicketLoginCallback() {
                    @Override
                    public void onLoginSuccess(AccountInfo accountInfo) {
                        StatReporter.report(StatKey.dev_login_exe_login, "result", "success");
                        saveAccount(accountInfo);
                    }

                    @Override
                    public void onLoginFailed(PhoneLoginController.ErrorCode errorCode, String s) {
                        hideLoading();
                        loginBtn.removeCallbacks(timeoutRunnable);

                        StatReporter.report(StatKey.dev_login_exe_login, "result", "failed", "reason", "onLoginFailed");
                        AppLogger.info("onLoginFailed code = " + errorCode.name());
                        ToastUtil.show(s, false);
                    }

                    @Override
                    public void onNeedNotification(String s, String s1) {
                        hideLoading();
                        loginBtn.removeCallbacks(timeoutRunnable);

                        StatReporter.report(StatKey.dev_login_exe_login, "result", "failed", "reason", "onNeedNotification");
                        AppLogger.info("onNeedNotification: s = " + s + ", s1 = " + s1);
                        Intent intent = new Intent(activity, NotificationActivity.class);
                        NotificationWebView.putExtraForNotificationWebView(intent, new NotificationWebView.ExternalParams(s1, true));
                        startActivityForResult(intent, 1001);
                    }

                    @Override
                    public void onTicketOrTokenInvalid() {
                        hideLoading();
                        loginBtn.removeCallbacks(timeoutRunnable);

                        StatReporter.report(StatKey.dev_login_exe_login, "result", "failed", "reason", "onTicketOrTokenInvalid");
                        AppLogger.info("onTicketOrTokenInvalid");
                        // An invalid ticket or token is shown as a wrong code, like the same
                        // callback during the phone query.
                        showCodeError();
                    }

                    @Override
                    public void onPhoneNumInvalid() {
                        hideLoading();
                        loginBtn.removeCallbacks(timeoutRunnable);

                        StatReporter.report(StatKey.dev_login_exe_login, "result", "failed", "reason", "onPhoneNumInvalid");
                        AppLogger.info("onPhoneNumInvalid");
                        ToastUtil.show("手机号码格式非法", false);
                    }
                });
    }

    /**
     * Counts the login as done only when the state is SUCCESS and LoginManager also reports a
     * logged-in user. That double check matters because the screen logged out when it opened.
     */
    private void onLoginResult(LoginState loginState) {
        if (loginState == LoginState.SUCCESS && LoginManager.getInstance().isLoggedIn()) {

            ChainApplication.loggedIn = true;
            // Records the current ProtocolFeatureActivity.protocolVersion under a key made from
            // the user id plus a fixed suffix, so each user has a separate entry.
            PrefUtils.putInt(activity, LoginManager.getInstance().getPassportInfo().getUserId() + "PROTOCOL_F_S_V_KEY", ProtocolFeatureActivity.protocolVersion);

            // Only whether phoneNumber is empty is reported, never the number; it is empty when
            // the login came through local login and no button tap had stored a number.
            StatReporter.report(StatKey.dev_login_exe_phone
                    , "result", TextUtils.isEmpty(phoneNumber) ? "empty" : "noEmpty");
            com.xiaomi.wifichain.common.api.AccountInfo.ServiceInfo info = LoginManager.getInstance().getServiceInfo(ApiConfig.API_NAME);
            // A stored service entry with both an id and a token lets navigation go ahead now;
            // otherwise the token is refreshed with the pass token first.
            if (info != null && !TextUtils.isEmpty(info.getServiceId()) && !TextUtils.isEmpty(info.getToken())) {
                goToMainOrInvitation();
            } else {
                // no usable service token yet, refresh it with the pass token first
                LoginManager.getInstance().loginByPassToken(ApiConfig.API_NAME).subscribe(
                        new Action1<String>() {
                            @Override
                            public void call(String s) {
                                // A non-empty result means the service token was refreshed, so the
                                // normal config-based navigation follows.
                                if (!TextUtils.isEmpty(s)) {
                                    goToMainOrInvitation();
                                } else {
                                    AppLogger.info("Login call failedToRefreshServiceToken");
                                    // A failed refresh still opens the main screen, because the
                                    // account itself is already saved.
                                    startActivity(new Intent(LoginLocalActivity.this, MainActivity.class));
                                    finish();
                                }
                            }
                        },
                        new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                                AppLogger.info("Login throw failedToRefreshServiceToken : " + throwable);
                                startActivity(new Intent(LoginLocalActivity.this, MainActivity.class));
                                finish();
                            }
                        });
            }
        } else {
            // A failed login stays on this screen with loading hidden and a failure toast, so the
            // user can try again.
            StatReporter.report(StatKey.dev_login_exe_process, "result", "failed");
            hideLoading();
            ToastUtil.showRes(R.string.login_failed);
        }
    }

    /**
     * Falls back to LoginManager's local login and sends its state to onLoginResult. It is public,
     * and several SDK failure callbacks and the notification result call it.
     */
    public void startLocalLogin() {
        AppLogger.info("onLocalLogin");
        final Observable<LoginState> observable = LoginManager.getInstance().loginLocal(this);
        observable
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(state -> {
                    // The state can arrive after the user has left the screen; then it is dropped
                    // so nothing navigates or changes from a finished activity.
                    if (!isFinishedOrDestroyed()) {
                        if (state == LoginState.SUCCESS && LoginManager.getInstance().isLoggedIn()) {
                            StatReporter.report(StatKey.dev_login_exe_local, "result", "success");
                        } else {
                            StatReporter.report(StatKey.dev_login_exe_local, "result", "failed");
                        }
                        onLoginResult(state);
                    }

                }, throwable -> {
                    // The exception class name is the reported reason. Loading is hidden here
                    // because onLoginResult is not reached on this path.
                    StatReporter.report(StatKey.dev_login_exe_local, "result", "exception", "reason", throwable.getClass().getSimpleName());
                    AppLogger.logThrowable(throwable);
                    hideLoading();
                    ToastUtil.showRes(R.string.login_failed);
                });
    }

    /**
     * Drives the get-code countdown with one self-rescheduling message. It holds the activity only
     * weakly and reads and writes the activity's elapsedSeconds and getCodeBtn directly.
     */
    private static class CountdownHandler extends Handler {
        private WeakReference<LoginLocalActivity> activityRef;

        public CountdownHandler(LoginLocalActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            LoginLocalActivity activity = activityRef.get();
            // A tick for an activity that was collected or is finishing stops here and schedules
            // nothing, which ends the chain.
            if (activity == null || activity.isFinishedOrDestroyed()) {
                return;
            }

            // elapsedSeconds starts at 1, so the first tick shows "59秒". Each tick adds one, and
            // when it reaches 59 the difference is 1, so the button is re-enabled and the counter
            // resets. The labels therefore run from 59 down to 2, about 58 seconds after a
            // successful send.
            int secondsLeft = 60 - activity.elapsedSeconds;
            // With elapsedSeconds at 59, 60 - 59 = 1, so this branch runs and the button becomes
            // tappable again as the re-get label.
            if (secondsLeft <= 1) {
                activity.getCodeBtn.setText("再次获取");
                activity.getCodeBtn.setEnabled(true);
                activity.getCodeBtn.setTextColor(activity.getResources().getColor(R.color.common_textcolor_4));
                activity.elapsedSeconds = 1;
            } else {
                activity.getCodeBtn.setText(String.format("%d秒", secondsLeft));
                activity.getCodeBtn.setEnabled(false);
                activity.getCodeBtn.setTextColor(activity.getResources().getColor(R.color.common_textcolor_3));
                // Each tick that still shows seconds queues the next one 1000 ms later and keeps
                // the button disabled, so the user cannot send another code during the countdown.
                sendEmptyMessageDelayed(0, 1000);
                activity.elapsedSeconds++;
            }
        }
    }
}
