package com.xiaomi.wifichain.common.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks for runtime permissions and reports the outcome to a {@link PermissionCallback}. The
 * activity forwards its onRequestPermissionsResult to any helper; the result reaches the helper
 * that asked, found by its request code.
 */
public class PermissionHelper {
    private static final String PREFS_KEY_IGNORED = "permission_ignored_time";
    private static final SparseArray<PermissionHelper> pending = new SparseArray<>();
    private static int nextRequestCode = 0x100;

    private final Activity activity;
    private final List<String> permissions = new ArrayList<>();
    private final List<Integer> rationales = new ArrayList<>();
    private PermissionCallback callback;
    private final int requestCode = nextRequestCode++;

    public abstract static class PermissionCallback {
        public abstract void onGranted();

        public void onDenied(String permission) {
            onDenied();
        }

        public void onDenied() {
        }

        /**
         * Denied and the system will not ask again; follows onDenied.
         */
        public void onPermanentlyDenied() {
            onNeverAskAgain();
        }

        public void onNeverAskAgain() {
        }

        /**
         * The request ended with no answer (the system dialog was dismissed).
         */
        public void onIgnored() {
        }
    }

    public PermissionHelper(Activity activity) {
        this.activity = activity;
    }

    /**
     * @param rationaleRes shown before asking again after a denial
     * @param deniedRes    shown when the permission is permanently denied
     */
    public PermissionHelper addPermission(String permission, int rationaleRes, int deniedRes) {
        if (!permissions.contains(permission)) {
            permissions.add(permission);
            rationales.add(rationaleRes);
            rationales.add(deniedRes);
        }
        return this;
    }

    public PermissionHelper setCallback(PermissionCallback callback) {
        this.callback = callback;
        return this;
    }

    public void request() {
        List<String> missing = new ArrayList<>();
        for (int i = 0; i < permissions.size(); i++) {
            String permission = permissions.get(i);
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                    ToastUtil.showRes(rationales.get(2 * i));
                }
            }
        }
        if (missing.isEmpty()) {
            if (callback != null) {
                callback.onGranted();
            }
            return;
        }
        pending.put(requestCode, this);
        ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), requestCode);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PermissionHelper helper = pending.get(requestCode);
        if (helper == null) {
            return;
        }
        pending.remove(requestCode);
        helper.dispatchResult(permissions, grantResults);
    }

    private void dispatchResult(String[] asked, int[] grantResults) {
        if (callback == null) {
            return;
        }
        if (grantResults.length == 0) {
            callback.onIgnored();
            return;
        }
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                callback.onDenied(asked[i]);
                if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, asked[i])) {
                    int index = permissions.indexOf(asked[i]);
                    if (index >= 0) {
                        ToastUtil.showRes(rationales.get(2 * index + 1));
                    }
                    callback.onPermanentlyDenied();
                }
                return;
            }
        }
        callback.onGranted();
    }

    /**
     * Remembers when the user went on without the permissions.
     */
    public static void recordIgnored(Activity activity) {
        PrefUtils.putLong(activity, PREFS_KEY_IGNORED, System.currentTimeMillis());
    }

    /**
     * Opens this app's page in the system settings, where permissions can be granted.
     */
    public static void openSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.getPackageName(), null));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
