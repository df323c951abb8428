/*
 * Hosts the account notification web page and turns its end events into an activity result.
 * onCreate screens the launch intent, and handleIntent builds a NotificationWebView whose listener
 * sends login end to handleLoginEnd, auth end to handleAuthEnd and a re-login request to
 * cancelAndFinish. Login and auth each run one future through MiPassportUIController, and a
 * successful login then adds or updates the account before replying to the account authenticator
 * and returning the user id and token. The three future fields are shared state: each guards
 * against a second start, is cleared when its callback runs, and is cancelled in onDestroy. An SMS
 * verify-code receiver lives from onResume to onPause.
 */
package com.xiaomi.wifichain.module.login;

import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.xiaomi.accountsdk.account.data.AccountInfo;
import com.xiaomi.accountsdk.account.data.ExtendedAuthToken;
import com.xiaomi.accountsdk.account.data.NotificationAuthResult;
import com.xiaomi.accountsdk.account.data.NotificationLoginEndParams;
import com.xiaomi.accountsdk.account.exception.IllegalDeviceException;
import com.xiaomi.accountsdk.account.exception.InvalidCredentialException;
import com.xiaomi.accountsdk.account.exception.InvalidUserNameException;
import com.xiaomi.accountsdk.account.exception.NeedNotificationException;
import com.xiaomi.accountsdk.request.AccessDeniedException;
import com.xiaomi.accountsdk.request.InvalidResponseException;
import com.xiaomi.accountsdk.utils.AccountLog;
import com.xiaomi.accountsdk.utils.ActivityExportSafetyGuardian;
import com.xiaomi.accountsdk.utils.ParcelableAttackGuardian;
import com.xiaomi.passport.ui.BaseActivity;
import com.xiaomi.passport.uicontroller.MiPassportLoginFuture;
import com.xiaomi.passport.uicontroller.MiPassportUIController;
import com.xiaomi.passport.uicontroller.NotificationWebView;
import com.xiaomi.passport.uicontroller.NotificationWebViewClient;
import com.xiaomi.passport.utils.AccountHelper;
import com.xiaomi.passport.utils.AccountSmsVerifyCodeReceiver;
import com.xiaomi.passport.utils.AuthenticatorUtil;
import com.xiaomi.passport.widget.AlertDialog;
import com.xiaomi.passport.widget.PassportSmsVerifyCodeMessageListener;
import com.xiaomi.wifichain.R;
import com.xiaomi.wifichain.common.feedback.AppLogger;

import java.io.IOException;
import java.util.concurrent.ExecutionException;

public class NotificationActivity extends BaseActivity {
    /**
     * Assigned only when the notification URL loads. Otherwise the activity finishes with this
     * still null.
     */
    private WebView webView;

    /**
     * Non-null only between an onResume that saw the skip-login flag and the next onPause.
     */
    private AccountSmsVerifyCodeReceiver smsReceiver;
    /**
     * Each future field is non-null while its request may still be running. The handlers read it
     * to ignore a duplicate end event.
     */
    private MiPassportLoginFuture.NotificationLoginFuture loginFuture;
    private MiPassportLoginFuture.NotificationAuthFuture authFuture;
    private MiPassportLoginFuture.AddOrUpdateAccountFuture addAccountFuture;

    /**
     * Wraps the web view in a full-size vertical LinearLayout that fills the screen, which becomes
     * the content view.
     */
    private View wrapWebView(WebView webView) {
        LinearLayout layout = new LinearLayout(this);
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        layout.setOrientation(LinearLayout.VERTICAL);


        layout.addView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        return layout;
    }

    /**
     * Shows a "login failed" dialog with the given message string and a neutral OK button that has
     * no listener of its own.
     */
    private void showErrorMessage(int messageId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(NotificationActivity.this);
        builder.setTitle(R.string.passport_login_failed);
        builder.setMessage(messageId);
        builder.setNeutralButton(android.R.string.ok, null);
        builder.show();
    }

    /**
     * On a null accountInfo nothing happens: no result is set and the activity stays open.
     */
    private void onLoginSuccess(final AccountInfo accountInfo) {
        AppLogger.info("NotificationActivity onLoginSuccess");
        if (accountInfo != null) {
            MiPassportLoginFuture.AddOrUpdateUICallback addOrUpdateUICallback =
                    new MiPassportLoginFuture.AddOrUpdateUICallback() {

                        @Override
                        protected void call(MiPassportLoginFuture.AddOrUpdateAccountFuture future) {
                            // The service token and security are combined into one plain token
                            // string, and the same string goes to both the authenticator reply and
                            // the result intent.
                            String plainAuthToken = ExtendedAuthToken.build(accountInfo.getServiceToken(), accountInfo.getSecurity()).toPlain();

                            // The AccountManager caller gets its reply before this activity sets
                            // its own result and finishes.
                            sendAuthenticatorResponse(
                                    AccountHelper.getAccountAuthenticatorResponseResult(
                                            Activity.RESULT_OK,
                                            accountInfo.getUserId(),
                                            plainAuthToken));

                            Intent result = new Intent();
                            result.putExtra("extra_user_id", accountInfo.getUserId());
                            result.putExtra("extra_authtoken", plainAuthToken);
                            result.putExtra("account_info", accountInfo);
                            setResult(Activity.RESULT_OK, result);
                            finish();
                        }
                    };

            // Stored so that onDestroy can cancel the account update if the screen closes first.
            addAccountFuture = MiPassportUIController.get(NotificationActivity.this)
                    .addOrUpdateAccountManager(accountInfo, addOrUpdateUICallback);
        }
    }

    private void sendAuthenticatorResponse(Bundle result) {
        Intent intent = getIntent();
        if (intent != null) {
            // Passes along whatever authenticator response the launcher attached under the
            // AccountManager key, together with the result bundle.
            AuthenticatorUtil.handleAccountAuthenticatorResponse(intent
                    .<AccountAuthenticatorResponse>getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE), result);
        }
    }

    ActivityExportSafetyGuardian getSafetyGuardian() {
        return ActivityExportSafetyGuardian.getInstance();
    }

    void handleIntent(Bundle savedInstanceState) {
        Intent intent = getIntent();
        // The intent is signed and then the check result is only logged; neither call changes the
        // flow below.
        getSafetyGuardian().sign(this, intent);
        AppLogger.info("check uuid = " + getSafetyGuardian().checkSign(this, intent));

        if (intent == null) {
            finish();
            return;
        }

        // Maps the web page's three outcomes onto this activity: login end, auth end, or cancel
        // when a fresh login is needed.
        NotificationWebViewClient.NotificationEndListener listener =
                new NotificationWebViewClient.NotificationEndListener() {

                    @Override
                    public void onLoginEnd(String userId, String passToken) {
                        handleLoginEnd(userId, passToken);
                    }

                    @Override
                    public void onAuthEnd(String ph) {
                        handleAuthEnd(ph);
                    }

                    @Override
                    public void onNeedReLogin() {
                        cancelAndFinish();
                    }
                };

        NotificationWebView.ExternalParams externalParams = NotificationWebView.parseExtraFromIntent(intent);

        NotificationWebView view = new NotificationWebView.Builder()
                .setContext(this)
                .setExternalParams(externalParams)
                .setNotificationEndListener(listener)
                .build();

        // If the notification URL cannot be loaded, the activity finishes without ever setting a
        // content view.
        if (view.loadNotificationUrl()) {
            webView = view;
            setContentView(wrapWebView(webView));
        } else {
            finish();
        }
    }

    /**
     * Completes a notification auth: the returned result is put under "notification_auth_end" with
     * RESULT_OK, and the activity finishes.
     */
    protected void handleAuthEnd(String authToken) {
        AppLogger.info("onAuthEnd");
        // A second auth end that arrives while one is still running is only logged and ignored.
        if (authFuture != null && !authFuture.isDone()) {
            AccountLog.d("NotificationActivity", "notification auth future has not finished");
        } else {
            MiPassportLoginFuture.NotificationAuthUICallback callback = new MiPassportLoginFuture.NotificationAuthUICallback() {

                @Override
                protected void call(MiPassportLoginFuture.NotificationAuthFuture future) {
                    try {
                        // Interruption and execution failures both end in the generic
                        // unknown-error dialog, and the activity stays open.
                        NotificationAuthResult result = future.get();
                        Intent intent = new Intent();
                        intent.putExtra("notification_auth_end", result);
                        setResult(Activity.RESULT_OK, intent);
                        finish();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        showErrorMessage(R.string.passport_error_unknown);
                    } catch (ExecutionException e) {
                        e.printStackTrace();
                        showErrorMessage(R.string.passport_error_unknown);
                    } finally {
                        // Clearing the field in finally lets a later auth end start a new request
                        // whatever the outcome.
                        authFuture = null;
                    }
                }
            };

            authFuture = MiPassportUIController.get(this)
                    .onNotificationAuthEnd(authToken, callback);
        }
    }

    /**
     * Completes a passToken login. The user id and pass token from the page are combined with the
     * launcher's "service_id" extra, and the result is handed to onLoginSuccess.
     */
    protected void handleLoginEnd(String userId, String passToken) {
        // As with auth, a login end that arrives while a login future is still running is dropped
        // with a log line.
        if (loginFuture != null && !loginFuture.isDone()) {
            AccountLog.d("NotificationActivity", "passToken login has not finished");
        } else {
            final NotificationLoginEndParams loginParams = new NotificationLoginEndParams.Builder()
                    .setUserId(userId)
                    .setServiceId(getIntent().getStringExtra("service_id"))
                    .setPassToken(passToken)
                    .build();
            MiPassportLoginFuture.NotificationLoginUICallback callback = new MiPassportLoginFuture.NotificationLoginUICallback() {

                @Override
                protected void call(MiPassportLoginFuture.NotificationLoginFuture future) {
                    // -1 means "no dialog". Each failure sets a real string id, for example an
                    // IOException from interpretExecutionException sets passport_error_network,
                    // and the dialog below then shows it.
                    int messageId = -1;
                    try {
                        AccountInfo info = future.get();
                        onLoginSuccess(info);
                    } catch (InterruptedException e) {
                        AccountLog.e("NotificationActivity", "interrupted", e);
                        messageId = R.string.passport_error_unknown;
                    } catch (ExecutionException e) {
                        try {
                            // interpretExecutionException may throw one of the typed exceptions
                            // below, and each type maps to its own message.
                            future.interpretExecutionException(e);
                        } catch (IOException e1) {
                            AccountLog.e("NotificationActivity", "network error", e1);
                            messageId = R.string.passport_error_network;
                        } catch (InvalidUserNameException e1) {
                            AccountLog.e("NotificationActivity", "nonExist user name", e1);
                            messageId = R.string.passport_error_user_name;
                        } catch (InvalidResponseException e1) {
                            AccountLog.e("NotificationActivity", "invalid response", e1);
                            messageId = R.string.passport_error_server;
                        } catch (AccessDeniedException e1) {
                            AccountLog.e("NotificationActivity", "access denied", e1);
                            messageId = R.string.passport_access_denied;
                        } catch (InvalidCredentialException e1) {
                            AccountLog.e("NotificationActivity", "wrong password", e1);
                            messageId = R.string.passport_bad_authentication;
                        } catch (NeedNotificationException e1) {
                            AccountLog.e("NotificationActivity", "need notification", e1);
                            // A NeedNotificationException returns without showing any dialog. The
                            // finally block still clears loginFuture.
                            return;
                        } catch (IllegalDeviceException e1) {
                            AccountLog.e("NotificationActivity", "illegal device id ", e1);
                            messageId = R.string.passport_error_device_id;
                        } catch (RemoteException e1) {
                            AccountLog.e("NotificationActivity", "remote exception", e1);
                            messageId = R.string.passport_error_unknown;
                        }
                    } finally {
                        // Runs on success, on error and on the early return, so loginFuture never
                        // stays set after its callback.
                        loginFuture = null;
                    }

                    if (messageId != -1) {
                        showErrorMessage(messageId);
                    }
                }
            };

            loginFuture = MiPassportUIController.get(this)
                    .onNotificationLoginEnd(loginParams, callback);
        }
    }

    /**
     * Used when the page asks for a new login: the caller sees RESULT_CANCELED.
     */
    protected void cancelAndFinish() {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back first walks the web view history, and only leaves the activity when there is no
        // page to go back to.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When the parcelable safety check fails, the intent is replaced with an empty one and the
        // activity finishes without calling handleIntent.
        if (!new ParcelableAttackGuardian().safeCheck(this)) {
            setIntent(new Intent());
            finish();
        } else {
            handleIntent(savedInstanceState);
        }
    }

    @Override
    protected void onDestroy() {
        // Each pending future is cancelled with interruption allowed, so a callback does not act
        // on a destroyed activity.
        if (loginFuture != null) {
            loginFuture.cancel(true);
            loginFuture = null;
        }

        if (authFuture != null) {
            authFuture.cancel(true);
            authFuture = null;
        }

        if (addAccountFuture != null) {
            addAccountFuture.cancel(true);
            addAccountFuture = null;
        }

        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Unregistering here and setting the field to null keeps each registration from onResume
        // paired with exactly one unregister.
        if (smsReceiver != null) {
            unregisterReceiver(smsReceiver);
            smsReceiver = null;
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The SMS receiver is registered only when the launcher set "extra_show_skip_login". It is
        // registered again on every resume.
        if (getIntent().getBooleanExtra("extra_show_skip_login", false)) {
            IntentFilter intentFilter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
            smsReceiver = new AccountSmsVerifyCodeReceiver(new PassportSmsVerifyCodeMessageListener(this));
            registerReceiver(smsReceiver, intentFilter);
        }
    }
}
