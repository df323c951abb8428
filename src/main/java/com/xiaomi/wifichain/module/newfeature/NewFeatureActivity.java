/*
 * Shows a swipeable guide of feature images, then sends the user on to login, a protocol page or
 * the main screen. preInit either returns, which leaves the guide on screen, or starts the next
 * screen and finishes. initViews attaches the pager adapter, builds one indicator image per page
 * and listens for page changes so it can swap the indicator row for the open text on the last
 * page. Tapping that text stores showVersion in preferences and routes by login state.
 */
package com.xiaomi.wifichain.module.newfeature;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.xiaomi.wifichain.R;
import com.xiaomi.wifichain.base.BaseActivity2;
import com.xiaomi.wifichain.base.ChainApplication;
import com.xiaomi.wifichain.common.api.ApiCallbacks;
import com.xiaomi.wifichain.common.api.LoginManager;
import com.xiaomi.wifichain.common.stat.StatKey;
import com.xiaomi.wifichain.common.stat.StatReporter;
import com.xiaomi.wifichain.common.util.PrefUtils;
import com.xiaomi.wifichain.common.util.ToastUtil;
import com.xiaomi.wifichain.main.MainActivity;
import com.xiaomi.wifichain.module.login.LoginLocalActivity;

/**
 * 新功能Guide页面
 */
public class NewFeatureActivity extends BaseActivity2 {
    //从哪个版本开始显示新功能
    public static int showVersion = 1;

    @BindView(R.id.guide_view_pager)
    ViewPager mViewPager;
    @BindView(R.id.guide_point)
    RadioGroup mPagerPoint;
    @BindView(R.id.guide_tv)
    TextView guideTv;
    /**
     * 引导页面适配器
     */
    private NewFeaturePagerAdapter pagerAdapter;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_new_feature_layout;
    }

    @Override
    protected void initViews() {
        pagerAdapter = new NewFeaturePagerAdapter(activity);
        mViewPager.setAdapter(pagerAdapter);

        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset,
                                       int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // The modulo maps the position into the page range. With the adapter's three
                // images, position 2 is the last page, so the dots hide and the open text shows.
                int newPosition = position % pagerAdapter.getCount();
                if (newPosition == pagerAdapter.getCount() - 1) {
                    mPagerPoint.setVisibility(View.GONE);
                    guideTv.setVisibility(View.VISIBLE);
                } else {
                    guideTv.setVisibility(View.GONE);
                    mPagerPoint.setVisibility(View.VISIBLE);
                    // The indicator children are the ImageViews added by updatePagerPoints, so
                    // child i stands for page i. The current page gets the pressed image.
                    for (int i = 0; i < mPagerPoint.getChildCount(); i++) {
                        ImageView imageView = (ImageView) mPagerPoint.getChildAt(i);
                        if (i == newPosition) {
                            imageView.setImageResource(R.drawable.common_bg_radio_pressed);
                        } else {
                            imageView.setImageResource(R.drawable.common_bg_radio_normal);
                        }
                    }
                }
            }
        });

        updatePagerPoints();
    }

    private void updatePagerPoints() {
        // Hidden first, so a null adapter or a single page shows no indicator at all.
        mPagerPoint.setVisibility(View.GONE);
        if (pagerAdapter == null) {
            return;
        }
        int size = pagerAdapter.getCount();
        // Views are appended to whatever the group already holds. The first dot has no left
        // padding and each later one has 15 dp, which spaces the row evenly.
        if (size > 1) {
            mPagerPoint.setVisibility(View.VISIBLE);
            for (int i = 0; i < size; i++) {
                ImageView imageView = new ImageView(this);
                if (i == 0) {
                    imageView.setImageResource(R.drawable.common_bg_radio_pressed);
                    imageView.setPadding(0, 0, 0, 0);
                } else {
                    imageView.setImageResource(R.drawable.common_bg_radio_normal);
                    imageView.setPadding(ToastUtil.dpToPx(15), 0, 0, 0);
                }
                mPagerPoint.addView(imageView);
            }
        }
    }

    @Override
    protected void initListeners() {
    }

    /**
     * The app's start: the guide stays while its stored version is behind showVersion. Otherwise
     * the login screen when logged out, the protocol page while the user's stored protocol
     * version is behind, else the main screen.
     */
    @Override
    protected void preInit() {
        // A stored version below showVersion (0 when nothing is stored) means the guide has not
        // been opened for this version, so it stays on screen.
        if (PrefUtils.getInt(activity, "NEW_FEATURE_SHOW_VERSION_KEY", 0) < showVersion) {
            return;
        }
        LoginManager loginManager = LoginManager.getInstance();
        // A logged-out user goes to login. A logged-in user is checked against
        // ProtocolFeatureActivity.protocolVersion under a key made of the user id followed by a
        // fixed suffix.
        if (!loginManager.isLoggedIn()) {
            startActivity(new Intent(activity, LoginLocalActivity.class));
        } else if (PrefUtils.getInt(activity, loginManager.getPassportInfo().getUserId() + "PROTOCOL_F_S_V_KEY", 0)
                < ProtocolFeatureActivity.protocolVersion) {
            startActivity(new Intent(activity, ProtocolFeatureActivity.class));
        } else {
            ChainApplication.loggedIn = true;
            startActivity(new Intent(activity, MainActivity.class));
        }
        // Every branch has started another screen, so the guide is finished and back navigation
        // does not return to it.
        finish();
    }

    @Override
    protected void initData(boolean isFirstCreate) {
    }

    @Override
    public void fetchLoginTip(ApiCallbacks.Callback<String> callback) {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @OnClick
    public void onOpenClick() {
        StatReporter.report(StatKey.miscs_fresh_guide_open_app);
        // Stored before routing so that preInit skips the guide on later launches until
        // showVersion is raised.
        PrefUtils.putInt(activity, "NEW_FEATURE_SHOW_VERSION_KEY", showVersion);
        if (LoginManager.getInstance().isLoggedIn()) {
            ChainApplication.loggedIn = true;
            startActivity(new Intent(activity, MainActivity.class));
        } else {
            startActivity(new Intent(activity, LoginLocalActivity.class));
        }
        finish();
    }

    @Override
    public boolean isTintEnabled() {
        return false;
    }
}
