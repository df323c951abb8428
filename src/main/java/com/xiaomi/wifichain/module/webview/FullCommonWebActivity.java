/*
 * Web screen variant that makes the title bar transparent, moves it down 20 dp and removes the
 * content layout's margins, so the page extends beneath the bar. isTintEnabled returns false for
 * this screen.
 */
package com.xiaomi.wifichain.module.webview;

import android.os.Bundle;
import android.widget.FrameLayout;

import com.xiaomi.wifichain.common.util.DensityUtil;

public class FullCommonWebActivity extends CommonWebActivity {

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mTitleBar.setTransparentBg();
        // These casts require both views to sit directly inside a FrameLayout.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mTitleBar.getLayoutParams();
        params.setMargins(0, DensityUtil.dp2px(this, 20.0F), 0, 0);
        mTitleBar.setLayoutParams(params);

        FrameLayout.LayoutParams contentLayoutParam = (FrameLayout.LayoutParams) contentLayout.getLayoutParams();
        contentLayoutParam.setMargins(0,0,0,0);
        contentLayout.setLayoutParams(contentLayoutParam);
    }

    @Override
    public boolean isTintEnabled() {
        return false;
    }
}
