/*
 * Gates entry to the main screen behind agreement to a protocol. The confirm text gets a clickable
 * link to the protocol page, and the guide button is enabled only while the checkbox is ticked.
 * Pressing it stores protocolVersion under a key built from the logged-in user's id, then opens
 * MainActivity and finishes this screen.
 */
package com.xiaomi.wifichain.module.newfeature;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.xiaomi.wifichain.R;
import com.xiaomi.wifichain.base.BaseActivity;
import com.xiaomi.wifichain.common.api.LoginManager;
import com.xiaomi.wifichain.common.util.PrefUtils;
import com.xiaomi.wifichain.common.util.SpanUtils;
import com.xiaomi.wifichain.main.MainActivity;
import com.xiaomi.wifichain.module.webview.WebUrls;

public class ProtocolFeatureActivity extends BaseActivity {
    /**
     * This value is what gets written for a user on acceptance, recording which protocol version
     * that account agreed to.
     */
    public static int protocolVersion = 1;
    @BindView(R.id.confirm_tv)
    TextView confirmTv;
    @BindView(R.id.confirm_checkbox)
    CheckBox confirmCheckbox;
    @BindView(R.id.guide_tv)
    TextView guideTv;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_protocol_feature_layout;
    }

    @Override
    protected void onStateChanged(boolean b) {

    }

    @Override
    protected void initViews() {
        SpanUtils.setClickableText(confirmTv,
                R.string.protocol_feature_confirm_1,
                R.string.protocol_feature_confirm_2,
                R.color.common_textcolor_4,
                WebUrls.PROTOCOL_URL);
        // Each change of the checkbox re-evaluates the guide button.
        confirmCheckbox.setOnCheckedChangeListener((v, checked) -> onConfirmChecked(v, checked));
    }

    @Override
    protected void initData() {

    }

    private void onConfirmChecked(CompoundButton v, boolean checked) {
        updateGuideState();
    }

    /**
     * Reads the checkbox directly rather than the callback argument, so the result always matches
     * the widget's current state.
     */
    private void updateGuideState() {
        if (confirmCheckbox.isChecked()) {
            guideTv.setEnabled(true);
            guideTv.setAlpha(1f);
        } else {
            guideTv.setEnabled(false);
            // setEnabled(false) blocks the click, and the 0.2 alpha makes the disabled state
            // visible.
            guideTv.setAlpha(0.2f);
        }
    }

    @Override
    public int getStatusBarColor() {
        return getResources().getColor(R.color.white);
    }

    public boolean isStatusBarDarkFont() {
        return true;
    }

    @Override
    public boolean isImmersiveEnabled() {
        return true;
    }

    @OnClick(R.id.guide_tv)
    public void onOpenClick() {
        // The key is the user id followed by a fixed suffix, so user "123" gets
        // "123PROTOCOL_F_S_V_KEY" and each account keeps its own accepted version.
        PrefUtils.putInt(context, LoginManager.getInstance().getPassportInfo().getUserId() + "PROTOCOL_F_S_V_KEY", protocolVersion);
        startActivity(new Intent(context, MainActivity.class));
        finish();
    }
}
