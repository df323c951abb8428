/*
 * Shows a user's coin balance in one of two modes. With nothing waiting, it shows a growth
 * animation and a countdown to the next distribution; otherwise it shows up to nine collectible
 * items in a draw view. initListeners waits for the login tip, then calls loadSummary whatever the
 * result, and showSummary picks the mode from the response. Tapping an item adds its amount at
 * once and asks the server to collect it, reverting on error and reloading once every shown item
 * is collected. TimeHandler ticks the countdown once a second, and onActivate and onDeactivate
 * resume and pause the animations and timer.
 */
package com.xiaomi.wifichain.block;

import android.content.Intent;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.airbnb.lottie.LottieAnimationView;
import com.xiaomi.wifichain.R;
import com.xiaomi.wifichain.base.BaseFragment;
import com.xiaomi.wifichain.block.task.TaskActivity;
import com.xiaomi.wifichain.block.view.BlockDrawView;
import com.xiaomi.wifichain.common.api.ApiCallbacks;
import com.xiaomi.wifichain.common.api.ApiError;
import com.xiaomi.wifichain.common.api.ApiRequests;
import com.xiaomi.wifichain.common.api.model.BaseResponse;
import com.xiaomi.wifichain.common.api.model.Block;
import com.xiaomi.wifichain.common.feedback.AppLogger;
import com.xiaomi.wifichain.common.stat.StatKey;
import com.xiaomi.wifichain.common.stat.StatReporter;
import com.xiaomi.wifichain.common.util.DensityUtil;
import com.xiaomi.wifichain.common.util.ToastUtil;
import com.xiaomi.wifichain.module.webview.CommonWebActivity;
import com.xiaomi.wifichain.module.webview.WebUrls;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class BlockFragment extends BaseFragment {


    @BindView(R.id.block_guide_tv)
    TextView mGuideTv;

    @BindView(R.id.block_grow_lottie_view)
    LottieAnimationView mGrowView;

    @BindView(R.id.block_draw_view_layout)
    RelativeLayout mDrawViewLayout;

    @BindView(R.id.block_draw_view)
    BlockDrawView mDrawView;

    @BindView(R.id.block_count_tv)
    TextView blockCountTv;

    @BindView(R.id.growth_factor_tv)
    TextView growthFactorTv;

    @BindView(R.id.block_grow_time_tv)
    TextView timeTv;

    private SoundPool soundPool;
    private int soundId;//声音文件

    /**
     * Cleared by the first onActivate, so that call does not start a second load beside the one
     * initListeners starts.
     */
    private boolean firstResume = true;
    /**
     * True while a summary request is in flight; onActivate checks it to avoid overlapping
     * requests.
     */
    private boolean loading = false;

    private Block.SummaryInfo summary;
    /**
     * Balance shown on screen. Item taps change it before the server confirms, so it can run ahead
     * of summary.mili.
     */
    private double coinCount;
    private int decimalPlaces;//保留小数点后几位

    /**
     * Items shown but not yet confirmed. When a success brings it below 1, the view returns to
     * growth mode.
     */
    private int uncollectedCount = 0;
    private long remainingMillis;//剩余的毫秒数
    private TimeHandler timeHandler;
    /**
     * Size computed in initViews and reused for every draw view that showDrawView creates.
     */
    private RelativeLayout.LayoutParams drawViewParams;

    /**
     * Does nothing for a null summary. Otherwise the balance keeps as many decimals as the server
     * string has: "12.3456" has length 7 and its dot at index 2, so 7 - 2 - 1 = 4 places.
     */
    private void showSummary( Block.SummaryInfo summary) {
        if(summary !=null){
            coinCount  = Double.valueOf(summary.mili);
            decimalPlaces = summary.mili.length()-summary.mili.indexOf(".")-1;
            String mili = CountFormatter.formatCount(coinCount, decimalPlaces);
            this.blockCountTv.setText(mili);
            this.growthFactorTv.setText(String.valueOf(summary.growthFactor));
            uncollectedCount = summary.uncollected.size();
            // No items waiting means growth mode. The countdown starts from nextDistribution and
            // first ticks after one second. Pending ticks are removed first, so a second chain
            // does not start beside one already queued.
            if(uncollectedCount==0){
                this.mGrowView.playAnimation();
                removeDrawView();
                this.timeTv.setVisibility(View.VISIBLE);
                remainingMillis = summary.nextDistribution;
                timeHandler.removeCallbacksAndMessages(null);
                timeHandler.sendEmptyMessageDelayed(0,1000);
            }else{
                // Items waiting: the draw view is rebuilt with the new list, and the countdown
                // stops because its text is hidden.
                this.mGrowView.cancelAnimation();
                showDrawView();//显示可领取的币球
                this.mDrawView.setData(summary.uncollected);
                this.timeTv.setVisibility(View.INVISIBLE);//显示币球之后， 隐藏倒计时文字
                timeHandler.removeCallbacksAndMessages(null);
            }
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_tab_block_layout;
    }

    @Override
    protected void initViews() {
        // The animation is a square as wide as the screen, scaled by 500 × width / 1500². A
        // 1080-pixel width gives 1500 / 1080 ≈ 1.389 and 0.333 / 1.389 ≈ 0.24.
        int width = DensityUtil.getScreenWidth(activity);
        FrameLayout.LayoutParams viewParams = (FrameLayout.LayoutParams)mGrowView.getLayoutParams();
        viewParams.width = width;
        viewParams.height = width;
        mGrowView.setLayoutParams(viewParams);
        float scaleRatio = 500f/1500f;
        float viewRatio =scaleRatio/(1500f/width);
        mGrowView.setScale(viewRatio);

        drawViewParams = (RelativeLayout.LayoutParams) mDrawView.getLayoutParams();
        // The draw view is a square three quarters of the screen width, 810 for 1080. The params
        // are kept for views created later.
        drawViewParams.width= 3*width/4;
        drawViewParams.height = drawViewParams.width;
        mDrawView.setLayoutParams(drawViewParams);
    }


    @Override
    protected void initListeners() {
        initSound();
        // Created before the login-tip request, so showSummary, reached later through loadSummary,
        // finds a handler.
        timeHandler = new TimeHandler(this);
        mGrowView.useExperimentalHardwareAcceleration();

        activity.fetchLoginTip(new ApiCallbacks.Callback<String>() {
            @Override
            public void onError(ApiError apiError) {
                loadSummary();
            }

            @Override
            public void onSuccess(String loginTip) {
                loadSummary();
            }
        });
        setupDrawListener();
    }

    private void initSound() {
        try {
            // A pool of one stream on the system stream. Any failure here is only logged.
            soundPool = new SoundPool(1, AudioManager.STREAM_SYSTEM, 0);
            soundId = soundPool.load(activity, R.raw.pop_drip_ratchet, 1);
        } catch (Exception e) {
            AppLogger.debug("initSound : " + e);
        }
    }


    private void playSound() {
        try {
            // Full volume on both channels, no loop, normal rate. Errors, including an unset pool,
            // are logged and ignored.
            soundPool.play(soundId, 1.0f, 1.0f, 1, 0, 1f);
        } catch (Exception e) {
            AppLogger.debug("playSound : " + e);
        }
    }


    private void setupDrawListener(){
        // position indexes summary.uncollected, so the draw view must hold that same list in the
        // same order, as showSummary passes it.
        mDrawView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View itemView, final int position, long id) {
                AppLogger.debug("onItemClick position = " + position);
                // isDraw blocks a second tap on the same item while its request is pending. The
                // amount is added and shown before the server answers.
                if(!summary.uncollected.get(position).isDraw) {
                    final Block.UnCollectedItemInfo item = summary.uncollected.get(position);
                    item.isDraw = true;
                    coinCount+=Double.valueOf(item.num);
                    BlockFragment.this.blockCountTv.setText(CountFormatter.formatCount(coinCount, decimalPlaces));
                    playSound();//点亮声音
                    ApiRequests.collectMiliReward(item.id, new ApiCallbacks.Callback<BaseResponse>() {
                        @Override
                        public void onSuccess(BaseResponse data) {
                            // On success the item fades from its current alpha to 0 and rises by
                            // half its top margin over 500 ms, keeping the end state. The cast
                            // requires the item view to use FrameLayout params.
                            AnimationSet animationSet = new AnimationSet(true);
                            animationSet.setInterpolator(new AccelerateInterpolator());
                            AlphaAnimation alphaAnimation = new AlphaAnimation(itemView.getAlpha(), 0);

                            TranslateAnimation translateAnimation = new TranslateAnimation(0f, 0f, 0f,
                                    -(((FrameLayout.LayoutParams) itemView.getLayoutParams()).topMargin / 2)); //向y轴负方向移动topMargin的一半
                            animationSet.addAnimation(alphaAnimation);
                            animationSet.addAnimation(translateAnimation);
                            animationSet.setDuration(500);
                            animationSet.setFillEnabled(true);
                            animationSet.setFillAfter(true);

                            // Delayed by the same 500 ms as the animation, so the view is removed
                            // once it has faded.
                            itemView.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    itemView.setVisibility(View.GONE);
                                    if(mDrawView !=null){
                                        mDrawView.removeView(itemView);
                                    }
                                    // uncollectedCount is decremented in onSuccess before this
                                    // runs. With three items, the third success leaves 0, and its
                                    // runnable switches back to growth mode and reloads.
                                    if(uncollectedCount<1){
                                        removeDrawView();
                                        mGrowView.playAnimation();
                                        loadSummary();
                                    }
                                }
                            }, 500);
                            itemView.setAnimation(animationSet);
                            itemView.startAnimation(animationSet);
                            item.isDraw = true;
                            itemView.setOnClickListener(null);
                            uncollectedCount--;
                        }

                        @Override
                        public void onError(ApiError apiError) {
                            // Undoes the early update: isDraw is cleared so the item can be tapped
                            // again, and its amount is subtracted from the balance.
                            ToastUtil.show("领取失败: "+apiError.getMessage());
                            item.isDraw = false;
                            coinCount-=Double.valueOf(item.num);
                            BlockFragment.this.blockCountTv.setText(CountFormatter.formatCount(coinCount, decimalPlaces));
                        }
                    });
                }
            }
        });
    }


    private void loadSummary(){
        loading = true;
        ApiRequests.requestSummary(new ApiCallbacks.Callback<Block.SummaryInfo>() {
            @Override
            public void onError(ApiError e) {
                loading = false;
            }

            @Override
            public void onSuccess(Block.SummaryInfo data) {
                AppLogger.debug("getBlockSummary onSuccess: " + data.mili);
                loading = false;
                // A response that arrives after the activity has finished is dropped, and summary
                // keeps its old value.
                if (!activity.isFinishedOrDestroyed()) {
                    // A missing list becomes empty so showSummary and isUncollectedEmpty can read
                    // its size.
                    if (null == data.uncollected) {
                        data.uncollected = new ArrayList<>();
                    }
                    summary = data;
                    // At most nine items are shown; subList keeps indices 0 to 8 as a view on the
                    // response list.
                    if(summary.uncollected.size()>9){
                        summary.uncollected = data.uncollected.subList(0,9);//取0-8
                    }
                    showSummary(summary);
                }
            }
        });
    }


    /**
     * No summary yet, or a summary without a list, counts as empty; otherwise the list decides.
     */
    private boolean isUncollectedEmpty(){
        if(summary==null || summary.uncollected==null){
            return true;
        }
        return summary.uncollected.isEmpty();
    }

    private void showDrawView() {
        // Each call builds a fresh draw view and discards the old one with its items. The tap
        // listener is set again because it belongs to the instance.
        removeDrawView();
        mDrawView = new BlockDrawView(activity);
        setupDrawListener();
        mDrawViewLayout.addView(mDrawView, drawViewParams);
    }


    private void removeDrawView() {
        // mDrawView is null in growth mode, so the callbacks and lifecycle methods check it before
        // use.
        if(mDrawView != null){
            mDrawViewLayout.removeView(mDrawView);
            mDrawView = null;
        }
    }


    @OnClick({R.id.block_record_layout, R.id.speed_up_layout, R.id.exchange_layout, R.id.block_guide_tv})
    public void onClick(View view) {
        // Each target opens a web page or the task screen and reports a matching stat key; other
        // IDs are ignored.
        switch (view.getId()) {
            case R.id.block_record_layout:
                CommonWebActivity.start(activity, WebUrls.RECORD);
                StatReporter.report(StatKey.mi_grain_record);
                break;
            case R.id.speed_up_layout:
                startActivity(new Intent(activity, TaskActivity.class));
                StatReporter.report(StatKey.mi_grain_speed);
                break;
            case R.id.exchange_layout:
                CommonWebActivity.start(activity, WebUrls.EXCHANGE);
                StatReporter.report(StatKey.mi_grain_exchange);
                break;
            case R.id.block_guide_tv:
                CommonWebActivity.start(activity, WebUrls.GUIDE);
                StatReporter.report(StatKey.mi_grain_guide);
                break;
            default:
                break;
        }
    }


    @Override
    protected void onActivate() {
        super.onActivate();
        // An empty or missing list resumes growth mode; otherwise the item animations restart if a
        // draw view exists.
        boolean isEmpty = isUncollectedEmpty();
        if(isEmpty){
            removeDrawView();
            mGrowView.playAnimation();
        }else{
            mGrowView.cancelAnimation();
            if(mDrawView!=null){
                mDrawView.startAnimations();
            }
        }
        // Skipped on the first activation because initListeners already loads. Later activations
        // reload only when idle and nothing is waiting, so a successful load restarts the
        // countdown that onDeactivate stopped.
        if (!firstResume) {
            if(!loading){
                if(summary == null || isEmpty){
                    loadSummary();
                }
            }
        }
        firstResume = false;
    }


    @Override
    protected void onDeactivate() {
        super.onDeactivate();
        // Pausing drops pending ticks; remainingMillis keeps its value until the next load
        // replaces it.
        timeHandler.removeCallbacksAndMessages(null);
        mGrowView.cancelAnimation();
        if(mDrawView!=null){
            mDrawView.stopAnimations();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        soundPool.release();
    }

    /**
     * Static, with a weak reference, so queued messages do not keep the fragment alive. Each tick
     * schedules the next.
     */
    static class TimeHandler extends Handler{

        WeakReference<BlockFragment> fragmentRef;

        public TimeHandler(BlockFragment fragment) {
            this.fragmentRef = new WeakReference<BlockFragment>(fragment);
        }

        /**
         * Up to 60 seconds gives two-digit seconds, so 60 gives "60秒". Above 60 it gives minutes
         * and seconds, so 125 gives "02分05秒". Once minutes exceed 60 it switches to hours: 3725 is
         * minute 62, shown as "01:02:05".
         */
        public static String formatDuration(long secs) {
            String str = (secs<10?("0"+secs):secs)+"秒";
            if (secs > 60) {
                long second = secs % 60;
                long minute = secs / 60;
                str = (minute<10?("0"+minute):minute)+"分"+(second<10?("0"+second):second)+"秒";
                if (minute > 60) {
                    minute = secs / 60 % 60;
                    long hour = secs / 60 / 60;
                    str = (hour<10?("0"+hour):hour)+":"+(minute<10?("0"+minute):minute)+":"+(second<10?("0"+second):second);
                }
            }
            return str;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            BlockFragment fragment = this.fragmentRef.get();
            // A fragment that is gone, or whose activity has finished, ends the chain because
            // nothing reschedules it.
            if(fragment==null || fragment.activity==null|| fragment.activity.isFinishedOrDestroyed()){
                return;
            }
            // Ticks count down in whole seconds. From 3500 ms the screen shows 2, 1 and 0 seconds;
            // the fourth tick reaches -500 and reloads the summary, which picks the next mode.
            fragment.remainingMillis-=1000;
            if(fragment.remainingMillis >0) {
                long secs = fragment.remainingMillis / 1000;
                String time = formatDuration(secs);
                fragment.timeTv.setText(String.format("%s 后收获", time));
                sendEmptyMessageDelayed(0, 1000);
            }else{
                fragment.loadSummary();
            }
        }
    }
}
