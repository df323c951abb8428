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

import com.bumptech.glide.g_2;
import com.bumptech.glide.load.resource.bitmap.d;
import com.xiaomi.wifichain.R;
import com.xiaomi.wifichain.common.image.AvatarTransformation;
import com.xiaomi.wifichain.common.util.AccountUtil;
import com.xiaomi.wifichain.common.widget.dialog.CommonDialog;

import rx.b.b;
import rx.k;

public class SystemLoginDialogView extends FrameLayout {
    @BindView(R.id.login_system_avatar)
    ImageView mAvatar;
    @BindView(R.id.login_system_account)
    TextView mAccount;
    @BindView(R.id.loading_layout)
    View loadingLayout;
    private SystemLoginListener listener;
    private CommonDialog dialog;
    private k loadSubscription;

    public SystemLoginDialogView(Context context) {
        super(context);
    }

    public SystemLoginDialogView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SystemLoginDialogView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private void loadAccountInfo(String userId) {
        if (TextUtils.isEmpty(userId)) {
            listener.onSwitchAccount();
        } else {
            mAccount.setText(userId);
            loadSubscription = AccountUtil.getAccountInfo(userId)
                    .a(rx.a.b.a_2.a())
                    .a(new b<AccountUtil.AccountInfo>() {
                        @Override
                        public void call(AccountUtil.AccountInfo accountInfo) {
                            if (!TextUtils.isEmpty(accountInfo.avatarUrl)) {
                                g_2.b(getContext())
                                        .a(accountInfo.avatarUrl)
                                        .a(R.drawable.common_default_portrait_share)
                                        .b(R.drawable.common_default_portrait_share)
                                        .a(new d[]{new AvatarTransformation(getContext())})
                                        .a(mAvatar);
                            }
                            if (!TextUtils.isEmpty(accountInfo.nickname)) {
                                mAccount.setText(accountInfo.nickname);
                            }
                        }
                    }, new b<Throwable>() {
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

    public void show(SystemLoginListener listener, CommonDialog dialog, String userId) {
        this.listener = listener;
        this.dialog = dialog;
        if (this.dialog != null) {
            this.dialog.setCancelOutside(true);
            this.dialog.show();
        }
        loadAccountInfo(userId);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (loadSubscription != null && !loadSubscription.b()) {
            loadSubscription.i_();
            loadSubscription = null;
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        ButterKnife.a(this);
    }
}
