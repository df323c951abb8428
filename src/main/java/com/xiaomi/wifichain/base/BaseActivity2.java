/*
 * Base activity that ties the subclass layout and init hooks, status bar tinting, page statistics
 * and logging to the activity lifecycle. It offers two progress UIs: an overlay view added to a
 * chosen parent, and a single reused ProgressDialog. Static state shared by all instances tracks
 * the live activities for finishAll and limits the login refresh and its toast to once a day.
 * onCreate sets up the status bar, then the layout, then binding and the abstract hooks in a fixed
 * order. onResume records the page start and calls fetchLoginTip, whose async callbacks check
 * isFinishedOrDestroyed before touching the UI.
 */
package com.xiaomi.wifichain.base;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;

import butterknife.ButterKnife;

import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.xiaomi.mistatistic.sdk.MiStatInterface;
import com.xiaomi.wifichain.R;
import com.xiaomi.wifichain.common.api.ApiCallbacks.Callback;
import com.xiaomi.wifichain.common.api.ApiError;
import com.xiaomi.wifichain.common.api.ApiRequests;
import com.xiaomi.wifichain.common.api.LoginManager;
import com.xiaomi.wifichain.common.feedback.AppLogger;
import com.xiaomi.wifichain.common.util.DensityUtil;
import com.xiaomi.wifichain.common.util.PrefUtils;
import com.xiaomi.wifichain.common.util.StatusBarHelper;
import com.xiaomi.wifichain.common.util.TimeUtils;
import com.xiaomi.wifichain.common.widget.dialog.progress.ProgressDialog;

import com.trello.rxlifecycle.components.support.RxAppCompatActivity;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseActivity2 extends RxAppCompatActivity implements Lifecycle {
    /**
     * Preference key for the last toast time. It is built once from the user id and shared across
     * activities; within this class only resetStatics clears it.
     */
    public static String lastLoginKey;
    /**
     * Time of the last successful refreshLogin. It starts at 0 and is set only on success, so a
     * failed request is retried at the next resume.
     */
    private static long lastLoginCheck;
    /**
     * Time the task toast was last shown. It is loaded from preferences on first use and shared by
     * all activities.
     */
    private static long lastToastTime;
    /**
     * True while a refreshLogin request is in flight, so an activity resuming meanwhile does not
     * start a second one.
     */
    private static boolean requestingLogin;
    /**
     * Static, so it holds the callback from the latest fetchLoginTip call in any activity until
     * one of the answering branches clears it.
     */
    private static Callback<String> pendingCallback;
    /**
     * Set in onDestroy; async callbacks read it through isFinishedOrDestroyed.
     */
    private boolean destroyed = false;
    private ProgressDialog progressDialog;
    /**
     * Set to this in onCreate and used as the Context for inflating and for the dp conversion in
     * the toast code.
     */
    protected BaseActivity2 activity;
    /**
     * Created in onCreate only when immersive mode and tinting are both on; otherwise it stays
     * null and setStatusBarColor does nothing.
     */
    private SystemBarTintManager tintManager;
    /**
     * Activities between onCreate and onDestroy, in creation order; finishAll walks this list.
     */
    private static final List<BaseActivity2> liveActivities = new ArrayList<>();

    /**
     * Returns the login and toast throttling to its start state. The key is then rebuilt from the
     * current user, the toast time is reloaded, and the next resume sends a new request.
     */
    public static void resetStatics() {
        lastLoginCheck = 0;
        lastToastTime = 0;
        lastLoginKey = null;
        requestingLogin = false;
        pendingCallback = null;
    }

    /**
     * The overlay inflated by showProgress and the parent it was added to; both are null when no
     * overlay exists.
     */
    private View progressView;
    private ViewGroup progressParent;

    /*====Progress====*/

    /**
     * Show loading progressbar in specified parent.
     *
     * @param parent         the parent
     * @param cancelWithBack whether the progress view takes focus and swallows touches
     */
    public void showProgress(ViewGroup parent, final boolean cancelWithBack) {
        // Any previous overlay is removed first, so at most one exists per activity.
        removeProgress();
        // Passing the parent gives the overlay its layout params without attaching it; attaching
        // happens at the end.
        progressView = LayoutInflater.from(parent.getContext()).inflate(R.layout.common_progressbar_layout, parent, false);
        // With cancelWithBack the overlay swallows every touch meant for views below it and takes
        // focus so it receives key events.
        if (cancelWithBack) {
            progressView.setFocusable(true);
            progressView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });
            progressView.requestFocus();
        }
        // The key listener is always set, but it fires only while the overlay has focus. BACK
        // while loading hides the overlay and is consumed; otherwise returning false lets normal
        // back handling run.
        progressView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_BACK:
                        if (isLoading()) {
                            hideLoading();
                            return true;
                        }
                        break;
                }
                return false;
            }
        });

        // Added hidden; showLoading makes it visible.
        progressView.setVisibility(View.GONE);
        progressParent = parent;
        parent.addView(progressView);
    }


    public void removeProgress() {
        // The overlay is hidden before it is detached from its parent.
        if (hasProgressView() && progressParent != null && progressView != null) {
            hideLoading();
            progressParent.removeView(progressView);
        }
        // The fields are cleared even when the overlay was no longer found in its parent, so the
        // next showLoading inflates a new one.
        progressParent = null;
        progressView = null;
    }

    /**
     * Finishes every activity of the app that is still alive (logout).
     */
    public static void finishAll() {
        // Iterates a copy, so removals from liveActivities in onDestroy cannot disturb the loop.
        for (BaseActivity2 a : new ArrayList<>(liveActivities)) {
            a.finish();
        }
    }

    /**
     * True once onDestroy has run or finish was called; callbacks use it to skip UI work on a dead
     * activity.
     */
    public boolean isFinishedOrDestroyed() {
        return destroyed || isFinishing();
    }

    public Context getContext() {
        return this;
    }

    /**
     * Requests the login task at most once a day for a logged-in user and shows the task toast
     * at most once a day.
     */
    public void fetchLoginTip(Callback<String> callback) {
        // Stored before the login check, so the callback is kept when the user is not logged in
        // and onResume passes it again.
        pendingCallback = callback;

        // When the user is not logged in, nothing is requested and the callback stays pending.
        if (!ChainApplication.loggedIn) {
            return;
        }

        if (lastLoginKey == null) {
            lastLoginKey = LoginManager.getInstance().getPassportInfo().getUserId() + "_lastShowLoginTime";
        }

        // A value of 0 means not loaded in this process yet; the stored value is read, or 0 when
        // none is stored.
        if (lastToastTime == 0) {
            lastToastTime = PrefUtils.getLong(ChainApplication.appContext, lastLoginKey, 0);
        }
        // If a request is already running, or one succeeded earlier today, the callback is
        // answered at once with null and cleared. Example: a success at 09:00 sets lastLoginCheck,
        // so a resume at 15:00 on the same day gets onSuccess(null) and no request is sent.
        if (requestingLogin || TimeUtils.isSameDay(System.currentTimeMillis(), lastLoginCheck)) {
            if (pendingCallback != null) {
                pendingCallback.onSuccess(null);
            }
            pendingCallback = null;
            return;
        }
        // Set before the request, so an activity resuming meanwhile takes the branch above.
        requestingLogin = true;

        ApiRequests.refreshLogin(new Callback<String>() {
            @Override
            public void onError(ApiError error) {
                // Cleared so the next call can retry; lastLoginCheck is left unchanged.
                requestingLogin = false;
                // The callback is answered only while this activity is alive; otherwise it stays
                // pending for the next resume.
                if (!isFinishedOrDestroyed()) {
                    if (pendingCallback != null) {
                        pendingCallback.onError(error);
                    }
                    pendingCallback = null;
                }
            }

            @Override
            public void onSuccess(String result) {
                requestingLogin = false;
                // Recorded even if this activity is gone, so the daily limit holds for all
                // activities.
                lastLoginCheck = System.currentTimeMillis();
                if (!isFinishedOrDestroyed()) {
                    if (pendingCallback != null) {
                        pendingCallback.onSuccess(result);
                    }
                    pendingCallback = null;
                    // The toast shows only if none has been shown today. lastToastTime is updated
                    // inside the delayed runnable, not here.
                    if (!TimeUtils.isSameDay(System.currentTimeMillis(), lastToastTime)) {
                        LayoutInflater inflater = LayoutInflater.from(activity);
                        // Inflated without a parent and added directly to the decor view, so it
                        // floats above the whole content.
                        View v = inflater.inflate(R.layout.task_toast_layout, null, false);
                        final View anim = v.findViewById(R.id.task_finish_anim_layout);
                        final ViewGroup decor = (ViewGroup) getWindow().getDecorView();
                        decor.addView(v);
                        // After 100 ms the time is saved. The toast then slides up 40 dp over 1 s,
                        // and fades out over 1 s starting at 2 s, so it is fully transparent at 3
                        // s, when it is removed.
                        anim.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                lastToastTime = System.currentTimeMillis();
                                PrefUtils.putLong(ChainApplication.appContext, lastLoginKey, lastToastTime);

                                // Cancels any animation still running on the view before starting
                                // the new set.
                                if (anim.getAnimation() != null) {
                                    anim.getAnimation().cancel();
                                }
                                {
                                    // true makes the set's interpolator apply to both child
                                    // animations.
                                    AnimationSet animation = new AnimationSet(true);
                                    animation.setInterpolator(new AccelerateDecelerateInterpolator());
                                    // Kept at its end, so the toast stays gone after the fade.
                                    animation.setFillAfter(true);
                                    // Moves from the start position up by 40 dp converted to
                                    // pixels; a negative y delta moves the view up.
                                    TranslateAnimation move = new TranslateAnimation(0, 0, 0, -DensityUtil.dp2px(activity, 40f));
                                    move.setFillAfter(true);
                                    move.setFillEnabled(true);
                                    move.setDuration(1000);
                                    animation.addAnimation(move);
                                    AlphaAnimation alpha = new AlphaAnimation(1f, 0f);
                                    alpha.setDuration(1000);
                                    alpha.setStartOffset(2000);
                                    animation.addAnimation(alpha);
                                    animation.setAnimationListener(new Animation.AnimationListener() {
                                        @Override
                                        public void onAnimationStart(Animation a) {
                                        }

                                        @Override
                                        public void onAnimationEnd(Animation a) {
                                            // The removal is posted, so the decor view is changed
                                            // after the current animation callback rather than
                                            // inside it.
                                            decor.post(() -> decor.removeView(v));
                                        }

                                        @Override
                                        public void onAnimationRepeat(Animation a) {
                                        }
                                    });
                                    anim.startAnimation(animation);
                                }
                            }
                        }, 100);
                    }
                }
            }
        });
    }

    /*====Show progress on window====*/

    public void showProgressDialog(CharSequence message) {
        // Not cancelable and has no cancel listener.
        showProgressDialog(message, false, null);
    }

    public void showProgressDialog(CharSequence message, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        // One dialog is created on first use and reused; later calls only update its settings and
        // message.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setIndeterminate(true);
        }
        progressDialog.setCancelable(cancelable);
        // The listener is set only when the dialog is cancelable and a listener is given;
        // otherwise a listener from an earlier call stays attached.
        if (cancelable && cancelListener != null) {
            progressDialog.setOnCancelListener(cancelListener);
        }
        progressDialog.setMessage(message);
        // If the dialog is already showing, only the message changes.
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    public void dismissProgressDialog() {
        // Does nothing when no dialog exists or it is already hidden; onDestroy calls this so the
        // dialog goes away with the window.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Populate data to views here.
     */
    protected abstract void initData(boolean isFirst);

    public void setStatusBarColor(int color) {
        // Does nothing unless onCreate created the tint manager.
        if (tintManager != null) {
            tintManager.setTintColor(color);
        }
    }

    /**
     * Called from onCreate only for full-screen activities, with the value of
     * shouldApplyStatusBarPadding().
     */
    protected void setStatusBarTint(boolean shouldApplyStatusBarPadding) {
        StatusBarHelper.setTint(this, shouldApplyStatusBarPadding);
    }

    protected abstract int getLayoutId();

    protected abstract void initViews();

    protected abstract void initListeners();

    /**
     * Subclasses return false to skip the page start and end records in onResume and onPause.
     */
    public boolean isStatisticsEnabled() {
        return true;
    }

    /**
     * Hook that runs after the views are bound and before initViews.
     */
    protected void preInit() {
    }

    /**
     * Called from onCreate once the tint manager exists; subclasses change the color by overriding
     * getStatusBarColor.
     */
    protected void applyStatusBarColor() {
        setStatusBarColor(getStatusBarColor());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Removing the saved fragment state means the support FragmentManager restores no old
        // fragments.
        if (savedInstanceState != null) {
            savedInstanceState.remove("android:support:fragments");
        }
        super.onCreate(savedInstanceState);
        destroyed = false;
        AppLogger.infoFormat("BaseActivity onCreate {}", this);
        activity = this;
        // Added here and removed in onDestroy, so finishAll reaches every created activity that is
        // not yet destroyed.
        liveActivities.add(this);
        // Translucency and tint are set up before the layout is attached. setContentView checks
        // the same flags to make the root fit system windows.
        if (StatusBarHelper.isSupported() && isImmersiveEnabled()) {
            StatusBarHelper.setTranslucent(this, true);
            if (isFullScreen()) {
                setStatusBarTint(shouldApplyStatusBarPadding());
            }
            if (isTintEnabled()) {
                tintManager = new SystemBarTintManager(this);
                tintManager.setStatusBarTintEnabled(true);
                applyStatusBarColor();
            }
        }
        // The layout must be attached before ButterKnife binds views, and the init hooks run only
        // after the views are bound.
        setContentView(getLayoutId());
        ButterKnife.bind(this);
        preInit();
        initViews();
        initListeners();
        initData(false);
    }

    @Override
    protected void onDestroy() {
        // Dismissed before super, so the dialog does not outlive the window it belongs to.
        dismissProgressDialog();
        super.onDestroy();
        destroyed = true;
        liveActivities.remove(this);
        AppLogger.infoFormat("BaseActivity onDestroy {}", this);
        // Unregisters only when this activity was registered with EventBus.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppLogger.infoFormat("BaseActivity onPause {}", this);
        if (isStatisticsEnabled()) {
            // Pairs with recordPageStart in onResume; both use the same isStatisticsEnabled check.
            MiStatInterface.recordPageEnd();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        AppLogger.infoFormat("BaseActivity onRestart {}", this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppLogger.infoFormat("BaseActivity onResume {}", this);
        if (isStatisticsEnabled()) {
            MiStatInterface.recordPageStart(this, getClass().getSimpleName());
        }
        // Passes the pending callback again, so a call skipped while logged out, or left
        // unanswered by a destroyed activity, is answered later.
        fetchLoginTip(pendingCallback);
    }

    @Override
    protected void onStart() {
        super.onStart();
        AppLogger.infoFormat("BaseActivity onStart {}", this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        AppLogger.infoFormat("BaseActivity onStop {}", this);
    }

    /**
     * Together with isTintEnabled, controls both the tint setup in onCreate and fitsSystemWindows
     * in setContentView.
     */
    public boolean isImmersiveEnabled() {
        return true;
    }

    public boolean isTintEnabled() {
        return true;
    }

    public int getStatusBarColor() {
        return getResources().getColor(R.color.app_style_background_color);
    }

    /**
     * Only when this returns true does onCreate call setStatusBarTint.
     */
    public boolean isFullScreen() {
        return false;
    }

    @Override
    public void setContentView(int layoutResId) {
        // Inflated without a parent and handed to setContentView(View), so both overloads apply
        // the same fitsSystemWindows rule.
        View root = LayoutInflater.from(this).inflate(layoutResId, null);
        this.setContentView(root);
    }

    @Override
    public void setContentView(View view) {
        if (StatusBarHelper.isSupported() && isImmersiveEnabled() && isTintEnabled()) {
            // Makes the root pad itself below the translucent status bar.
            view.setFitsSystemWindows(true);
        }
        super.setContentView(view);
    }

    public boolean shouldApplyStatusBarPadding() {
        return false;
    }

    @Override
    public void onLifecycleReady() {

    }

    public void showProgressOnWindow() {
        // Uses the window's decor view, so the overlay covers the whole screen and blocks touches.
        showProgress((ViewGroup) activity.getWindow().getDecorView(), true);
    }

    /*====Loading====*/

    public void showLoading() {
        // Runs on the UI thread, so callers may use any thread; runOnUiThread runs the task at
        // once when already on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // An overlay is created only when none is attached; an overlay that showProgress
                // added to another parent is reused as is.
                if (!hasProgressView()) {
                    showProgressOnWindow();
                }
                progressView.setVisibility(View.VISIBLE);
                // Hiding dropped the focus; it comes back so BACK reaches the key listener.
                progressView.requestFocus();
            }
        });
    }

    public boolean hasProgressView() {
        // Also requires the overlay to still be found under its parent, so an overlay removed
        // elsewhere counts as gone.
        return progressView != null && progressParent != null && progressParent.findViewById(R.id.common_progressbar) != null;
    }

    public void hideLoading() {
        // Hides without detaching, so the next showLoading reuses the same overlay.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressView != null) {
                    progressView.setVisibility(View.GONE);
                }
            }
        });
    }

    public final boolean isLoading() {
        // Only a visible overlay that is still attached counts as loading; the BACK handler checks
        // this.
        return hasProgressView() && progressView.getVisibility() == View.VISIBLE;
    }
}
