package com.xiaomi.wifichain.common.util;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

/**
 * Status bar setup: translucent bar, dark or light icons, and room for it above the content.
 */
public class StatusBarHelper {

    public static boolean isSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    public static void setTranslucent(Activity activity, boolean translucent) {
        if (translucent) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    /**
     * Full screen: the content frame keeps clear of the status bar only when asked to.
     */
    public static void setTint(Activity activity, boolean applyPadding) {
        View content = activity.findViewById(android.R.id.content);
        if (content != null) {
            content.setFitsSystemWindows(applyPadding);
        }
    }

    /**
     * A translucent status bar; dark icons on a light page when darkFont (API 23+).
     */
    public static void initStatusBar(Activity activity, boolean darkFont) {
        if (!isSupported()) {
            return;
        }
        setTranslucent(activity, true);
        if (darkFont && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            View decor = activity.getWindow().getDecorView();
            decor.setSystemUiVisibility(decor.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }

    /**
     * Moves a title bar below a translucent status bar: top padding (and height) grow by the bar's
     * height.
     */
    public static void fitTitleBar(View titleBar) {
        if (!isSupported() || titleBar == null) {
            return;
        }
        int height = getStatusBarHeight(titleBar);
        ViewGroup.LayoutParams params = titleBar.getLayoutParams();
        if (params != null && params.height > 0) {
            params.height += height;
            titleBar.setLayoutParams(params);
        }
        titleBar.setPadding(titleBar.getPaddingLeft(), titleBar.getPaddingTop() + height,
                titleBar.getPaddingRight(), titleBar.getPaddingBottom());
    }

    private static int getStatusBarHeight(View view) {
        int id = view.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? view.getResources().getDimensionPixelSize(id) : 0;
    }
}
