/*
 * Exercises the base activity's shared behaviour through TerminalActivity hosting
 * RecordingFragment under Robolectric. It covers the full-window loading overlay, the single
 * progress dialog, the once-a-day login task toast, and the routing of permission requests through
 * PermissionHelper. Each test builds its screen with open() and then runs the main looper with
 * settle() or BlockTestSupport.waitFor, so posted UI work and backend answers arrive before the
 * assertions. The login test signs users in against BackendServer and calls
 * BaseActivity2.resetStatics() to act like a new process. The permission test delivers each system
 * answer through answer(), which completes the shadow's pending request and forwards the result to
 * a second helper.
 */
package com.xiaomi.wifichain.base;

import static com.xiaomi.wifichain.block.BlockTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import androidx.test.core.app.ApplicationProvider;

import com.xiaomi.wifichain.R;
import com.xiaomi.wifichain.common.api.ApiCallbacks;
import com.xiaomi.wifichain.common.api.ApiError;
import com.xiaomi.wifichain.common.api.LoginManagerTest;
import com.xiaomi.wifichain.common.util.PermissionHelper;
import com.xiaomi.wifichain.common.util.PrefUtils;
import com.xiaomi.wifichain.common.widget.dialog.progress.ProgressDialog;
import com.xiaomi.wifichain.module.terminal.TerminalActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import backend.BackendServer;

/**
 * The base activity's jobs, in the app's TerminalActivity (hosting a test-only fragment).
 */
@RunWith(RobolectricTestRunner.class)
public class BaseActivity2Test {
    private final Application app = ApplicationProvider.getApplicationContext();

    /**
     * The "fragmentClass" extra makes TerminalActivity host RecordingFragment. setup() runs
     * create, start and resume, so the views exist and the fragment is active before a test
     * touches them.
     */
    private TerminalActivity open() {
        Intent intent = new Intent(app, TerminalActivity.class).putExtra("fragmentClass", RecordingFragment.class);
        return Robolectric.buildActivity(TerminalActivity.class, intent).setup().get();
    }

    /**
     * Advances the main looper's clock by 500 ms and runs every message due in that time. Posted
     * UI work, such as attaching or removing the overlay, has then happened before the next
     * assertion.
     */
    private static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    @Test
    public void progressViewCoversTheWindowSwallowsTouchesAndBackHidesIt() {
        TerminalActivity activity = open();
        final boolean[] clicked = {false};
        // The click listener on the content layout records whether a tap gets past the overlay.
        View content = activity.findViewById(R.id.terminal_layout);
        content.setOnClickListener(v -> clicked[0] = true);

        activity.showLoading();
        settle();
        assertTrue(activity.isLoading());
        // The overlay is the progress bar's parent, and it is attached straight to the decor view
        // rather than inside the content. That placement is what lets it cover the whole window.
        View progress = (View) activity.findViewById(R.id.common_progressbar).getParent();
        assertSame(activity.getWindow().getDecorView(), progress.getParent());

        long now = SystemClock.uptimeMillis();
        // The tap lands in the centre of the content, where the listener would fire if nothing
        // covered it. A down and an up 10 ms apart make one tap.
        float x = content.getWidth() / 2f, y = content.getHeight() / 2f;
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, x, y, 0));
        settle();
        // The flag staying false shows the overlay consumed the tap.
        assertFalse(clicked[0]);

        // A full BACK press (down then up) while loading only hides the overlay, and the activity
        // does not finish.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        settle();
        assertFalse(activity.isLoading());
        assertFalse(activity.isFinishing());

        // With nothing loading, BACK leaves the screen again.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void progressDialogShowsOnceAndDismisses() {
        TerminalActivity activity = open();
        // The first call creates a ProgressDialog and shows it.
        activity.showProgressDialog("loading");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ProgressDialog);
        assertTrue(dialog.isShowing());
        // A second call while the dialog is showing reuses it, so the latest dialog is still the
        // first one and no second dialog is stacked.
        activity.showProgressDialog("still loading");
        assertSame(dialog, ShadowDialog.getLatestDialog());
        activity.dismissProgressDialog();
        assertFalse(dialog.isShowing());
    }

    /**
     * Starts the backend replacement, signs this user id in and marks the application logged in.
     * It returns the id so the caller can build that user's preference key.
     */
    private static String signIn(String userId) {
        BackendServer.start();
        LoginManagerTest.signIn(userId);
        ChainApplication.loggedIn = true;
        // as the app's logout does, so that the next user is asked for the daily task
        BaseActivity2.resetStatics();
        return userId;
    }

    /**
     * Looks the toast up by its layout id anywhere in the decor view; null means no toast is
     * attached.
     */
    private static boolean hasTaskToast(BaseActivity2 activity) {
        return activity.getWindow().getDecorView().findViewById(R.id.task_finish_anim_layout) != null;
    }

    /** The callback's answer: the award when the server was asked, null when it was not. */
    private static Object fetch(BaseActivity2 activity) throws Exception {
        // waitFor polls until the slot no longer holds "pending". The sentinel cannot be null
        // because onSuccess may legitimately store null.
        final Object[] result = {"pending"};
        activity.fetchLoginTip(new ApiCallbacks.Callback<String>() {
            @Override
            public void onSuccess(String data) {
                result[0] = data;
            }

            @Override
            public void onError(ApiError error) {
                result[0] = error;
            }
        });
        // waitFor turns the main looper until either callback has fired, which also lets the
        // backend's answer be delivered.
        waitFor(() -> !"pending".equals(result[0]));
        return result[0];
    }

    @Test
    public void dailyLoginTaskAsksOnceADayAndToastsOnceADayPerUser() throws Exception {
        String user = signIn("81001");
        TerminalActivity first = open();
        // The first screen after sign-in asks the server and shows the toast; waitFor runs until
        // it is attached.
        waitFor(() -> hasTaskToast(first));
        settle();
        // The time the toast was shown is stored per user under "<id>_lastShowLoginTime". A
        // different user has no such key, which is why 81002 still gets a toast later.
        assertTrue(PrefUtils.getLong(app, user + "_lastShowLoginTime", 0) > 0);
        // Faded out after 3 s, the toast leaves the screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertFalse(hasTaskToast(first));
        // The same day the server is not asked again, and another screen shows no toast.
        assertNull(fetch(first));
        // A second screen on the same day shows no toast.
        TerminalActivity second = open();
        settle();
        assertFalse(hasTaskToast(second));

        // A new process asks again, but the user saw the toast today.
        BaseActivity2.resetStatics();
        // With the statics reset the server is asked again and answers non-null, but the stored
        // time still keeps the toast away.
        assertNotNull(fetch(second));
        settle();
        assertFalse(hasTaskToast(second));

        // Another user gets the toast.
        signIn("81002");
        // User 81002 has no stored time, so a new screen shows the toast again.
        TerminalActivity third = open();
        waitFor(() -> hasTaskToast(third));
    }

    /**
     * Records each outcome as a string, in order, so the test can compare whole sequences. On
     * never-ask-again it also opens the app's settings page, which settingsOpened() then detects.
     */
    private static class RecordingCallback extends PermissionHelper.PermissionCallback {
        final List<String> calls = new ArrayList<>();
        final BaseActivity2 activity;

        RecordingCallback(BaseActivity2 activity) {
            this.activity = activity;
        }

        @Override
        public void onGranted() {
            calls.add("granted");
        }

        @Override
        public void onDenied(String permission) {
            calls.add("denied " + permission);
        }

        @Override
        public void onNeverAskAgain() {
            calls.add("never");
            PermissionHelper.openSettings(activity);
        }

        @Override
        public void onIgnored() {
            calls.add("ignored");
        }
    }

    /** Whether this app's page of the system settings was opened since the last look. */
    private boolean settingsOpened() {
        // Drains every started-activity intent, so each call sees only what was started since the
        // previous call. The result is true if any of them is the app-details action with data
        // "package:<app's package name>".
        boolean opened = false;
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            opened |= Settings.ACTION_APPLICATION_DETAILS_SETTINGS.equals(intent.getAction())
                    && ("package:" + app.getPackageName()).equals(intent.getDataString());
        }
        return opened;
    }

    /**
     * The system's answer to the last request: it reaches the activity, which (as MainActivity
     * does) hands it to a helper of its own.
     */
    private void answer(TerminalActivity activity, PermissionHelper forwarder, String[] permissions, int[] results) {
        // Keeps the last started intent, which is the request the helper launched, and leaves the
        // queue empty. receiveResult hands the permission names and results to the activity the
        // way the system dialog would. The same answer then goes to the forwarder under the
        // request code of the last requested permission.
        ShadowActivity shadow = shadowOf(activity);
        Intent request = null;
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            request = intent;
        }
        shadow.receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", permissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
        forwarder.onRequestPermissionsResult(shadow.getLastRequestedPermission().requestCode, permissions, results);
    }

    @Test
    public void permissionRequestsReachGrantedDeniedIgnoredAndTheSettingsPage() {
        TerminalActivity activity = open();
        ShadowActivity shadow = shadowOf(activity);
        String location = Manifest.permission.ACCESS_FINE_LOCATION;
        RecordingCallback callback = new RecordingCallback(activity);
        // This helper asks for one permission and reports to the recording callback.
        PermissionHelper helper = new PermissionHelper(activity)
                .addPermission(location, R.string.permission_fine_location, R.string.permission_fine_location)
                .setCallback(callback);
        // The activity forwards its results to its own helper; they reach the helper that asked.
        PermissionHelper forwarder = new PermissionHelper(activity);

        // With the permission already granted, request() reports granted at once and never asks
        // the system, so no request is recorded.
        shadowOf(app).grantPermissions(location);
        helper.request();
        assertEquals(Arrays.asList("granted"), callback.calls);
        assertNull(shadow.getLastRequestedPermission());

        // Once the permission is denied, request() has to ask the system; granting in the answer
        // gives a second "granted".
        shadowOf(app).denyPermissions(location);
        int[] denied = {PackageManager.PERMISSION_DENIED};
        String[] asked = {location};
        helper.request();
        assertEquals(location, shadow.getLastRequestedPermission().requestedPermissions[0]);
        answer(activity, forwarder, asked, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(Arrays.asList("granted", "granted"), callback.calls);

        // When a rationale should be shown, a denial reports only onDenied, and the settings page
        // stays closed.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(location, true);
        helper.request();
        answer(activity, forwarder, asked, denied);
        assertEquals("denied " + location, callback.calls.get(2));
        assertFalse(settingsOpened());

        // Without a rationale, a denial counts as never-ask-again: onDenied comes first, then
        // onNeverAskAgain, which opens the settings page.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(location, false);
        helper.request();
        answer(activity, forwarder, asked, denied);
        assertEquals(Arrays.asList("denied " + location, "never"), callback.calls.subList(3, 5));
        assertTrue(settingsOpened());

        // An answer with no permissions and no results, as for an interrupted request, reaches
        // onIgnored.
        helper.request();
        answer(activity, forwarder, new String[0], new int[0]);
        assertEquals("ignored", callback.calls.get(5));
    }
}
