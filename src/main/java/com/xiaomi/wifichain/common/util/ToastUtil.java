/*
 * Shows toasts through the application's stored context, so callers need no activity. Every
 * overload ends in the two-argument show, and dpToPx converts with the system display density.
 */
package com.xiaomi.wifichain.common.util;

import android.content.res.Resources;
import android.widget.Toast;

import com.xiaomi.wifichain.base.ChainApplication;

/**
 * Toasts shown with the application context.
 */
public class ToastUtil {

    public static void show(String message) {
        show(message, false);
    }

    public static void show(String message, boolean longDuration) {
        // The flag picks the toast duration: LENGTH_LONG when true, otherwise LENGTH_SHORT.
        Toast.makeText(ChainApplication.appContext, message,
                longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }

    public static void show(int resId) {
        showRes(resId);
    }

    public static void showRes(int resId) {
        show(ChainApplication.appContext.getString(resId));
    }

    public static void showToast(String message) {
        show(message);
    }

    public static int dpToPx(int dp) {
        // Scales by the system density and rounds to the nearest pixel, for example 10 dp at
        // density 2.75 gives 27.5, which rounds to 28.
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }
}
