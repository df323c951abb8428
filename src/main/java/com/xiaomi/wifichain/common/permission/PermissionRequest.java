package com.xiaomi.wifichain.common.permission;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;

import com.xiaomi.wifichain.common.permission.action.PermissionAction;

import java.io.File;

/**
 * Installs a downloaded package: where the app may install apps (below Android 8, or once the
 * user allowed it) the package installer starts at once and onGranted is told; otherwise the
 * rationale asks the user first, the installer waiting beneath it, and onDenied is told.
 */
public class PermissionRequest {

    private final Context context;
    private File file;
    private PermissionAction rationale;
    private PermissionCallback<File> grantedCallback;
    private PermissionCallback<File> deniedCallback;

    private PermissionRequest(Context context) {
        this.context = context;
    }

    public static PermissionRequest with(Context context) {
        return new PermissionRequest(context);
    }

    /**
     * Install is the one request the app makes.
     */
    public PermissionRequest install() {
        return this;
    }

    public PermissionRequest file(File file) {
        this.file = file;
        return this;
    }

    public PermissionRequest rationale(PermissionAction rationale) {
        this.rationale = rationale;
        return this;
    }

    public PermissionRequest onGranted(PermissionCallback<File> callback) {
        this.grantedCallback = callback;
        return this;
    }

    public PermissionRequest onDenied(PermissionCallback<File> callback) {
        this.deniedCallback = callback;
        return this;
    }

    public void start() {
        Intent install = new Intent(Intent.ACTION_VIEW);
        install.setDataAndType(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                        ? FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file)
                        : Uri.fromFile(file),
                "application/vnd.android.package-archive");
        install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        boolean allowed = Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                || context.getPackageManager().canRequestPackageInstalls();
        try {
            if (allowed) {
                context.startActivity(install);
            } else if (rationale != null) {
                rationale.onAction(context, install);
            }
        } catch (ActivityNotFoundException e) {
            allowed = false;
        }
        PermissionCallback<File> callback = allowed ? grantedCallback : deniedCallback;
        if (callback != null) {
            callback.onAction(file);
        }
    }
}
