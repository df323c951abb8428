/*
 * Wraps the system DownloadManager for APK downloads. enqueueDownload returns the id that
 * removeDownload and isDownloading then take to cancel or poll that same download.
 */
package com.xiaomi.wifichain.block.task.download;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import com.xiaomi.wifichain.common.feedback.AppLogger;

import java.io.File;

public class DownloadUtils {
    public static long enqueueDownload(Context context, String url, String fileName, String msg) {
        Uri uri = Uri.parse(url);
        DownloadManager.Request request = new DownloadManager.Request(uri);
        // Downloads run only over WiFi, and the notification stays visible while downloading and
        // after completion.
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        // Only the last path segment of fileName is used, so a/b/app.apk is saved as app.apk
        // directly in the app's external Downloads folder.
        request.setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, new File(fileName).getName());
        request.setTitle(fileName);
        request.setDescription(msg);
        request.setMimeType("application/vnd.android.package-archive");
        return ((DownloadManager) context.getSystemService("download")).enqueue(request);
    }

    public static void removeDownload(Context context, long downloadId) {
        DownloadManager downloadManager = (DownloadManager) context.getSystemService("download");
        try {
            // An IllegalArgumentException from remove is printed and swallowed, so callers get no
            // sign of the failure.
            downloadManager.remove(downloadId);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns whether the download is still running or pending.
     */
    public static boolean isDownloading(Context context, long downloadId) {
        DownloadManager downloadManager = (DownloadManager) context.getSystemService("download");
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);
        Cursor cursor = downloadManager.query(query);
        // An id with no matching row returns false. The cursor is closed on both paths before
        // returning.
        if (cursor.moveToFirst()) {
            int status = cursor.getInt(cursor.getColumnIndex("status"));
            long bytes = cursor.getLong(cursor.getColumnIndex("bytes_so_far"));
            long total = cursor.getLong(cursor.getColumnIndex("total_size"));
            cursor.close();
            AppLogger.debug("下载进度: " + bytes + "/" + total);
            // Only running or pending downloads count as in progress. Paused, failed and
            // successful ones all return false.
            if (status == DownloadManager.STATUS_RUNNING || status == DownloadManager.STATUS_PENDING) {
                return true;
            }
            return false;
        }
        cursor.close();
        return false;
    }
}
