/*
 * Base fragment that keeps its inflated view across view recreations and tracks whether it is
 * visible to the user. It passes that state to nested BaseFragment children, records page
 * statistics, and offers the same progress overlay as BaseActivity2. Visibility changes come from
 * onResume, onPause and onHiddenChanged. Each one leads to onActivate or onDeactivate, which sets
 * the visible flag and then notifies children that are resumed, not hidden and user-visible.
 * onAttach requires the host to be a BaseActivity2, and the overlay methods use that activity's
 * window.
 */
package com.xiaomi.wifichain.base;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;

import com.xiaomi.mistatistic.sdk.MiStatInterface;
import com.xiaomi.wifichain.R;
import com.xiaomi.wifichain.common.feedback.AppLogger;

import com.trello.rxlifecycle.components.support.RxFragment;

import org.greenrobot.eventbus.EventBus;

import java.util.List;

public abstract class BaseFragment extends RxFragment implements Lifecycle {
    /**
     * Cast from the host in onAttach; a host that is not a BaseActivity2 throws ClassCastException
     * there.
     */
    protected BaseActivity2 activity;
    /**
     * Last state sent through onActivate or onDeactivate; the checks in dispatchVisibility,
     * onResume and onPause read it to avoid repeats.
     */
    private boolean visible;

    /**
     * @return 该 fragment 的布局 id。
     */
    protected abstract int getLayoutId();

    /**
     * 初始化Views。
     */
    protected abstract void initViews();

    /**
     * 初始化Listeners。
     */
    protected abstract void initListeners();

    /**
     * Kept for the fragment's lifetime, so views, bindings and listeners are reused after the view
     * is recreated.
     */
    private View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Views are bound and the hooks run only on the first call; later calls return the cached
        // tree.
        if (rootView == null) {
            rootView = inflater.inflate(getLayoutId(), null);
            ButterKnife.bind(this, rootView);
            initViews();
            initListeners();
        } 

        //缓存的rootView需要判断是否已经被加过parent， 如果有parent需要从parent删除，要不然会发生这个rootview已经有parent的错误。
        ViewGroup parent = ((ViewGroup) rootView.getParent());
        if (parent != null) {
            parent.removeView(rootView);
        }

        return rootView;
    }

    /**
     * Sets the flag before notifying children; an override that skips super leaves both the flag
     * and the children unchanged.
     */
    protected void onActivate() {
        AppLogger.infoFormat("Fragment onActivate {}", getClass().getSimpleName());
        visible = true;
        dispatchVisibleToChildren();
    }

    protected void onDeactivate() {
        AppLogger.infoFormat("Fragment onDeactivate {}", getClass().getSimpleName());
        visible = false;
        dispatchVisibleToChildren();
    }

    /**
     * Acts only when the state changes. Example: with visible true, shown false calls
     * onDeactivate, while shown true does nothing.
     */
    private void dispatchVisibility(boolean shown) {
        if (shown != visible) {
            if (shown) {
                onActivate();
            } else {
                onDeactivate();
            }
        }
    }

    /**
     * Children that are resumed, not hidden and visible to the user get the same state, and non-BaseFragment
     * children are skipped. Each child then repeats this for its own children.
     */
    private void dispatchVisibleToChildren() {
        List<Fragment> children = getChildFragmentManager().getFragments();
        if (children == null || children.isEmpty()) {
            return;
        }
        for (Fragment fragment : children) {
            if (fragment != null 
                    && fragment.isResumed()
                    && !fragment.isHidden()
                    && fragment.getUserVisibleHint()) {
                if (fragment instanceof BaseFragment) {
                    BaseFragment frag = (BaseFragment) fragment;
                    // Children get onActivate or onDeactivate directly, without a change check of
                    // their own.
                    if (visible) {
                        frag.onActivate();
                    } else {
                        frag.onDeactivate();
                    }
                }
            }
        }
    }

    /**
     * Empty hook for subclasses.
     */
    public void restoreState(Bundle savedInstance) {

    }

    /**
     * The host asks the shown fragment first; true means the fragment handled BACK.
     */
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Stored for showProgressOnWindow, which uses this activity's window.
        this.activity = (BaseActivity2) activity;
    }

    @Override
    public void onLifecycleReady() {

    }

    /**
     * Show loading progressbar in specified parent.
     *
     * @param parent         the parent
     * @param cancelWithBack whether the progress view takes focus and swallows touches
     */
    public void showProgress(ViewGroup parent, final boolean cancelWithBack) {
        removeProgress();
        // Unlike the activity version, this inflates with the application context.
        progressView = LayoutInflater.from(getActivity().getApplication()).inflate(R.layout.common_progressbar_layout, parent, false);
        // Same rules as the activity overlay: with cancelWithBack, touches are swallowed and the
        // overlay takes focus.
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
        // BACK while loading hides the overlay and is consumed; otherwise the key passes on.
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

        progressView.setVisibility(View.GONE);
        progressParent = parent;
        parent.addView(progressView);
    }

    public boolean isVisibleToUser() {
        // Requires the fragment to be added, not hidden, and activated.
        return isAdded() && !isHidden() && visible;
    }

    public void showProgressOnWindow() {
        showProgress((ViewGroup) activity.getWindow().getDecorView(), true);
    }

    /*====Loading====*/

    public void showLoading() {
        // getActivity() must not be null, so this works only while the fragment is attached.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!hasProgressView()) {
                    showProgressOnWindow();
                }
                progressView.setVisibility(View.VISIBLE);
                // Hiding dropped the focus; it comes back so BACK reaches the key listener.
                progressView.requestFocus();
            }
        });
    }

    public void hideLoading() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressView != null) {
                    progressView.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * The overlay's parent and view; both are null when no overlay exists.
     */
    private ViewGroup progressParent;
    private View progressView;

    public final boolean isLoading() {
        return hasProgressView() && progressView.getVisibility() == View.VISIBLE;
    }

    public boolean hasProgressView() {
        return progressView != null && progressParent != null && progressParent.findViewById(R.id.common_progressbar) != null;
    }

    public void removeProgress() {
        // The overlay is hidden before it is detached; the fields are then cleared so the next
        // showLoading inflates a new one.
        if (hasProgressView() && progressParent != null && progressView != null) {
            hideLoading();
            progressParent.removeView(progressView);
        }
        progressParent = null;
        progressView = null;
    }

    /**
     * Default is false; nothing in this class reads it.
     */
    public boolean isLazyLoadEnabled() {
        return false;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Shown means not hidden; dispatchVisibility ignores calls that do not change the state.
        dispatchVisibility(!hidden);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Recorded on every resume, with no opt-out like the activity's isStatisticsEnabled.
        MiStatInterface.recordPageStart(getActivity(), getClass().getSimpleName());

        // Activates only when not hidden and not visible yet. This mirrors the check in onPause().
        if (!isHidden() && !visible) {
            onActivate();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        MiStatInterface.recordPageEnd();

        // Deactivates only when not hidden and the fragment is currently visible.
        if (!isHidden() && visible) {
            onDeactivate();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters only when this fragment was registered with EventBus.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }
}
