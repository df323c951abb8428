/*
 * Listens for DownloadManager broadcasts. When a download completes, it reports a success stat. If
 * it was built with a context, it then resolves the download's URI to a file path and starts an
 * install-permission request for that file. When a download notification is clicked, it opens the
 * system downloads list in a new task.
 */
package com.xiaomi.wifichain.block.task.download;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.xiaomi.wifichain.base.ChainApplication;
import com.xiaomi.wifichain.common.feedback.AppLogger;
import com.xiaomi.wifichain.common.permission.PermissionCallback;
import com.xiaomi.wifichain.common.permission.PermissionRequest;
import com.xiaomi.wifichain.common.permission.action.PermissionAction;
import com.xiaomi.wifichain.common.stat.StatKey;
import com.xiaomi.wifichain.common.stat.StatReporter;
import com.xiaomi.wifichain.common.util.FileUtils;

import java.io.File;

public class DownloadReceiver extends BroadcastReceiver
{

    public DownloadReceiver(Context context)
    {
        this.context = context;
    }

    private static void openDownloadedFile(Context context, long downloadId)
    {
        DownloadManager myDownloadManager = (DownloadManager)context.getSystemService("download");
        Intent install = new Intent("android.intent.action.VIEW");
        // This returns null when the id does not match a finished download, such as the -1 default
        // from onReceive, and that case only logs.
        Uri uri = myDownloadManager.getUriForDownloadedFile(downloadId);
        if (uri != null)
        {
            AppLogger.debug("DownloadManager: " + uri.toString());
            // The path is resolved with the application context, while the permission request
            // below uses the passed-in context.
            String filePath = FileUtils.getFilePath(ChainApplication.appContext, uri);
            AppLogger.debug("DownloadManager: " + filePath);
            File f = new File(filePath);
            PermissionRequest.with(context).install().file(f).rationale(new PermissionAction()).onGranted(new PermissionCallback() {
                public void handleFile(File file) {}

                @Override
                public void onAction(Object o) {
                    handleFile((File) o);
                }
            }).onDenied(new PermissionCallback() {
                public void handleFile(File file) {}

                @Override
                public void onAction(Object o) {
                    handleFile((File) o);
                }
            }).start();
        } else
        {
            AppLogger.debug("DownloadManager: download error");
        }
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        if ("android.intent.action.DOWNLOAD_COMPLETE".equals(intent.getAction()))
        {
            StatReporter.report(StatKey.miscs_task_download_app_success);
            // The id is -1 when the extra is missing.
            long downloadId = intent.getLongExtra("extra_download_id", -1L);
            // The context stored by the constructor is used, not the broadcast's context. A
            // receiver built with null still reports the stat but opens nothing.
            if (this.context != null)
                openDownloadedFile(this.context, downloadId);
        } else
        if ("android.intent.action.DOWNLOAD_NOTIFICATION_CLICKED".equals(intent.getAction()))
        {
            Intent viewDownloadIntent = new Intent("android.intent.action.VIEW_DOWNLOADS");
            // FLAG_ACTIVITY_NEW_TASK is needed because a receiver's context is not an activity.
            viewDownloadIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(viewDownloadIntent);
        }
    }

    private Context context;

	
}
