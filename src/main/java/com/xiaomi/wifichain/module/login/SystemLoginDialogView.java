/*
 * Shows a one-tap login prompt inside a dialog. show stores the listener and dialog, opens the
 * dialog, then fills the account row with the raw user id, which is later replaced by the nickname
 * and avatar fetched asynchronously. The two action buttons forward to the listener and close the
 * dialog, while taps on the loading overlay only raise a toast. Views are bound in
 * onFinishInflate, so show must come after inflation, and a pending fetch is cancelled when the
 * view leaves the window.
 */
package com.xiaomi.wifichain.module.login;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.bumptech.glide.Glide;
import com.xiaomi.wifichain.R;
import com.xiaomi.wifichain.common.image.AvatarTransform;
import com.xiaomi.wifichain.common.util.UserCardFetcher;
import com.xiaomi.wifichain.common.widget.dialog.CommonDialog;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

public class SystemLoginDialogView extends FrameLayout {
    @BindView(R.id.login_system_avatar)
    ImageView mAvatar;
    @BindView(R.id.login_system_account)
    TextView mAccount;
    @BindView(R.id.loading_layout)
    View loadingLayout;
    private SystemLoginListener listener;
    private CommonDialog dialog;
    /**
     * Kept so onDetachedFromWindow can cancel a fetch still in flight, so its callback does not
     * update views after detachment.
     */
    private Subscription loadSubscription;

    public SystemLoginDialogView(Context context) {
        super(context);
    }

    public SystemLoginDialogView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SystemLoginDialogView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * A null or empty id skips the fetch and goes straight to the switch-account path, so listener
     * must already be set; show assigns it before calling here.
     */
    private void loadAccountInfo(String userId) {
        if (TextUtils.isEmpty(userId)) {
            listener.onSwitchAccount();
        } else {
            // The id is shown at once as a fallback until a non-empty nickname arrives from the
            // card.
            mAccount.setText(userId);
            // Results are delivered on the main thread because the callback changes views.
            loadSubscription = UserCardFetcher.fetchUserCard(userId)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<UserCardFetcher.UserCard>() {
                        @Override
                        public void call(UserCardFetcher.UserCard userCard) {
                            // Avatar and nickname are applied independently and only when
                            // non-empty, so a partial card keeps the default portrait or the id
                            // text.
                            if (!TextUtils.isEmpty(userCard.avatarUrl)) {
                                Glide.with(getContext())
                                        .load(userCard.avatarUrl)
                                        .placeholder(R.drawable.common_default_portrait_share)
                                        .error(R.drawable.common_default_portrait_share)
                                        .transform(new AvatarTransform(getContext()))
                                        .into(mAvatar);
                            }
                            if (!TextUtils.isEmpty(userCard.nickname)) {
                                mAccount.setText(userCard.nickname);
                            }
                        }
                    }, new Action1<Throwable>() {
                        // On a fetch error nothing changes, leaving the id text and the current
                        // image in place.
                        @Override
                        public void call(Throwable throwable) {

                        }
                    });
        }
    }

    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * Both action buttons notify the listener before dismissing the dialog. The loading overlay is
     * clickable too, so taps on it are consumed and answered with a short wait message.
     */
    @OnClick({R.id.login_system_button, R.id.login_system_switch, R.id.loading_layout})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.login_system_button:
                listener.onSystemLogin();
                dismiss();
                break;
            case R.id.login_system_switch:
                listener.onSwitchAccount();
                dismiss();
                break;
            case R.id.loading_layout:
                Toast.makeText(getContext(), "正在登录，请稍后~", Toast.LENGTH_SHORT).show();
                break;
        }
    }

    /**
     * With a null dialog, nothing is opened, but the account info is still loaded into this view.
     */
    public void show(SystemLoginListener listener, CommonDialog dialog, String userId) {
        this.listener = listener;
        this.dialog = dialog;
        if (this.dialog != null) {
            this.dialog.setCanceledOnTouchOutside(true);
            this.dialog.show();
        }
        loadAccountInfo(userId);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Checking for null and for an already-unsubscribed state makes repeated detach calls
        // harmless, and clearing the field drops the reference.
        if (loadSubscription != null && !loadSubscription.isUnsubscribed()) {
            loadSubscription.unsubscribe();
            loadSubscription = null;
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Binding after the children are inflated is what makes the @BindView fields non-null; any
        // earlier access would see null views.
        ButterKnife.bind(this);
    }
}
