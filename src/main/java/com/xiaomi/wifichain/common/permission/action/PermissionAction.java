package com.xiaomi.wifichain.common.permission.action;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

/**
 * The rationale of an install request that the app may not make yet: it opens the system page
 * where the user allows this app to install apps, above the action that waits for it.
 */
public class PermissionAction {

    public void onAction(Context context, Intent next) {
        Intent settings = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:" + context.getPackageName()));
        settings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivities(new Intent[]{next, settings});
    }
}
