/*
 * Shows the account OAuth authorization page, built on AuthorizeActivityBase. onCreate places the
 * base class web view in the container and starts syncOauthCookies. That method fetches a service
 * token for "oauth2.0" and, back on the main thread, writes userId, serviceToken and deviceId
 * cookies for the passport OAuth base URL before reloading the page. The progress hooks drive the
 * bound progress bar. The token subscription is kept so onDestroy can drop a result that arrives
 * after the screen is gone.
 */
package com.xiaomi.wifichain.module.login;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.xiaomi.account.openauth.AuthorizeActivityBase;
import com.xiaomi.accountsdk.account.XMPassport;
import com.xiaomi.wifichain.R;
import com.xiaomi.wifichain.common.api.LoginManager;
import com.xiaomi.wifichain.common.util.StatusBarHelper;
import com.xiaomi.wifichain.common.widget.titlebar.TitleBar;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

public class MiAuthWebActivity extends AuthorizeActivityBase {

    @BindView(R.id.progress)
    ProgressBar mProgress;
    @BindView(R.id.container)
    FrameLayout mContainer;
    @BindView(R.id.title_bar)
    TitleBar mTitleBar;

    /**
     * Held only so onDestroy can unsubscribe. It stays null when onCreate returns early.
     */
    private Subscription cookieSubscription;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarHelper.initStatusBar(this, true);

        // Returning before setContentView leaves the bound views null and skips the cookie sync,
        // so nothing below may run in middle-activity mode.
        if (isFinishing() || super.isMiddleActivityMode()) {
            return;
        }

        setContentView(R.layout.activity_mi_auth_web);
        ButterKnife.bind(this);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Index 0 puts the web view first, so any later children of the container draw above it.
        mContainer.addView(getWebView(), 0, params);

        StatusBarHelper.fitTitleBar(mTitleBar);
        mTitleBar.setTitle(R.string.login_mi_oauth).apply();

        syncOauthCookies();
    }

    @Override
    protected void onDestroy() {
        if (cookieSubscription != null) {
            cookieSubscription.unsubscribe();
        }
        super.onDestroy();
    }

    @Override
    protected void onShowErrorUI() {
    }

    @Override
    protected void onHideErrorUI() {
    }

    @Override
    protected void onShowProgress() {
        mProgress.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onHideProgress() {
        mProgress.setVisibility(View.GONE);
    }

    @Override
    protected void onUpdateProgress(int progress) {
        mProgress.setProgress(progress);
    }

    /**
     * For example, buildCookie("userId", "42") gives "userId=42; path=/". The path makes the
     * cookie apply to every path on that host.
     */
    private String buildCookie(String name, String value) {
        return String.format("%s=%s; path=/", name, value);
    }

    private void syncOauthCookies() {
        cookieSubscription = LoginManager.getInstance().refreshServiceToken("oauth2.0")
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<String>() {
                    @Override
                    public void call(String token) {
                        CookieManager cookieManager = CookieManager.getInstance();
                        cookieManager.setAcceptCookie(true);
                        // setAcceptThirdPartyCookies exists only from API 21, hence the version
                        // check.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            cookieManager.setAcceptThirdPartyCookies(getWebView(), true);
                        }

                        // The user id is read when the token arrives, not when the activity
                        // starts.
                        String userId = LoginManager.getInstance().getPassportInfo().getUserId();
                        cookieManager.setCookie(XMPassport.URL_ACCOUNT_OAUTH_BASE, buildCookie("userId", userId));
                        cookieManager.setCookie(XMPassport.URL_ACCOUNT_OAUTH_BASE, buildCookie("serviceToken", token));
                        cookieManager.setCookie(XMPassport.URL_ACCOUNT_OAUTH_BASE, buildCookie("deviceId", "xxxx"));
                        // Clearing history stops Back from returning to pages loaded before the
                        // cookies existed. After that the base class refreshWebView is called.
                        getWebView().clearHistory();
                        refreshWebView();
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // Any failure while fetching the token is routed to the error hook instead
                        // of loading the page.
                        onShowErrorUI();
                    }
                });
    }
}
