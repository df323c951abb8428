/*
 * Shows an ad image in a transparent dialog, opens the ad's link when the image is tapped, and
 * records per user that the ad was dismissed. The view binds its children through ButterKnife once
 * inflation finishes. showAd stores the image, link and ad id, builds the dialog wrapping this
 * view or reuses an existing one, and loads the image with Glide while a progress layout is
 * visible. Both the close button and an image tap end in onNegClick, which dismisses the dialog
 * and writes the dismissal preference.
 */
package com.xiaomi.wifichain.module.ad;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.xiaomi.wifichain.R;
import com.xiaomi.wifichain.common.api.LoginManager;
import com.xiaomi.wifichain.common.stat.StatKey;
import com.xiaomi.wifichain.common.stat.StatReporter;
import com.xiaomi.wifichain.common.util.PrefUtils;
import com.xiaomi.wifichain.common.widget.dialog.CommonDialog;
import com.xiaomi.wifichain.module.webview.CommonWebActivity;

public class ADDialogView extends FrameLayout {

    @BindView(R.id.common_ad_dialog_pb)
    View pbLayout;

    @BindView(R.id.common_ad_dialog_bg_iv)
    ImageView bgIv;

    @BindView(R.id.common_ad_dialog_close_iv)
    ImageView closeIv;

    /**
     * Either created by the first showAd call or supplied through setDialog; a dialog already set
     * is reused rather than rebuilt.
     */
    private CommonDialog dialog;

    private String linkUrl;

    private String imageUrl;

    private String adId;

    public ADDialogView(Context context) {
        super(context);
    }

    public ADDialogView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CommonDialog showAd(final String imgUrl, final String linkUrl, final String adId) {
        // Reported on every call, before the dialog or image is ready.
        StatReporter.report(StatKey.hdtanchuang_show);
        this.imageUrl = imgUrl;
        this.linkUrl = linkUrl;
        this.adId = adId;
        if (dialog == null) {
            dialog = new CommonDialog.Builder(getContext())
                    .setView(this)
                    .setBackgroundColorRes(R.color.transparent)
                    .create();
        }
        dialog.show();
        pbLayout.setVisibility(View.VISIBLE);
        // Both listener callbacks hide the progress layout and return false, so Glide still puts
        // its error color or the loaded drawable into bgIv.
        Glide.with(getContext())
                .load(imgUrl)
                .listener(new RequestListener<String, GlideDrawable>() {
                    @Override
                    public boolean onException(Exception e, String model,
                            Target<GlideDrawable> target, boolean isFirstResource) {
                        pbLayout.setVisibility(View.GONE);
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(GlideDrawable resource,
                            String model, Target<GlideDrawable> target, boolean isFromMemoryCache,
                            boolean isFirstResource) {
                        pbLayout.setVisibility(View.GONE);
                        return false;
                    }
                })
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .placeholder(R.color.common_bg_color)
                .error(R.color.common_bg_color)
                .crossFade()
                .into(bgIv);
        return dialog;
    }

    public void dismissAd() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    public boolean isAdShowing() {
        return dialog != null && dialog.isShowing();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The child views exist only once inflation has finished, so the bound fields stay null
        // until this runs.
        ButterKnife.bind(this);
    }

    @OnClick(R.id.common_ad_dialog_close_iv)
    public void onNegClick(View view) {
        dismissAd();
        // The key joins the current user id and the ad id with an underscore; for example, user 42
        // and ad 7 give "42_7", so a dismissal is recorded per user and per ad.
        PrefUtils.putBoolean(getContext(), LoginManager.getInstance().getPassportInfo().getUserId() + "_" + adId, true);
    }

    @OnClick(R.id.common_ad_dialog_bg_iv)
    public void onOpenClick(View view) {
        CommonWebActivity.start(getContext(), linkUrl, true);
        StatReporter.report(StatKey.hdtanchuang_click);
        // Opening the link also counts as closing, so the ad is dismissed and flagged just as a
        // tap on the close button would do.
        onNegClick(view);
    }

    public void setDialog(CommonDialog dialog) {
        this.dialog = dialog;
    }
}
