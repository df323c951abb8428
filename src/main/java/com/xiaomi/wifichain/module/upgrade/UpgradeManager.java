/*
 * Shows an upgrade dialog for one UpdateData and, when the user confirms, downloads the package
 * and starts the install. show returns early when no upgrade is needed. The dialog's positive
 * button calls download. download sets downloadFile and enqueues an AppUpgradeJob. The owner must
 * pass each AppUpgradeEvent to handleUpgradeEvent, which turns the events for that file into a
 * progress dialog, an install permission request, or a failure toast.
 */
package com.xiaomi.wifichain.module.upgrade;

import android.content.DialogInterface;
import android.os.Environment;
import android.widget.TextView;

import com.xiaomi.wifichain.R;
import com.xiaomi.wifichain.base.BaseActivity2;
import com.xiaomi.wifichain.common.api.model.ThirdPartyResponse;
import com.xiaomi.wifichain.common.permission.PermissionRequest;
import com.xiaomi.wifichain.common.permission.action.PermissionAction;
import com.xiaomi.wifichain.common.util.DensityUtil;
import com.xiaomi.wifichain.common.util.ToastUtil;
import com.xiaomi.wifichain.common.util.job.JobManager;
import com.xiaomi.wifichain.common.widget.dialog.CommonDialog;

import java.io.File;

/**
 * Shows the upgrade dialog for one check result, downloads the package as an AppUpgradeJob and
 * hands the finished file to the installer.
 */
public class UpgradeManager {
    private final BaseActivity2 activity;
    private final ThirdPartyResponse.UpdateData updateData;
    /**
     * Set once the user confirms; events of downloads started by another manager are ignored.
     */
    private File downloadFile;

    public UpgradeManager(BaseActivity2 activity, ThirdPartyResponse.UpdateData updateData) {
        this.activity = activity;
        this.updateData = updateData;
    }

    /**
     * @param userInitiated true when the user asked for the check: then "no new version" is said
     *                      too
     */
    public void show(boolean userInitiated) {
        // A missing appInfo counts as "no upgrade"; only a user-initiated check says so with a
        // toast.
        if (updateData.appInfo == null || !updateData.appInfo.needUpgrade) {
            if (userInitiated) {
                ToastUtil.showRes(R.string.upgrade_latest_version);
            }
            return;
        }
        TextView notesView = new TextView(activity);
        // 20 dp, converted to pixels for the current screen density.
        int padding = DensityUtil.dp2px(activity, 20);
        notesView.setPadding(padding, padding, padding, padding);
        // The version and description fill the placeholders of the notes string.
        notesView.setText(activity.getString(R.string.upgrade_dialog_notes, updateData.appInfo.version, updateData.appInfo.desc));
        new CommonDialog.Builder(activity)
                .setTitle(R.string.upgrade_dialog_title)
                .setView(notesView)
                .setPositiveButton(R.string.upgrade_now, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        download();
                    }
                })
                .setNegativeButton(R.string.common_cancel, null)
                .create().show();
    }

    private void download() {
        // The directory the installer's file provider serves.
        downloadFile = new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "wifichain_" + updateData.appInfo.version + ".apk");
        JobManager.getInstance().enqueue(new AppUpgradeJob(updateData.appInfo.link, downloadFile));
    }

    public void handleUpgradeEvent(AppUpgradeJob.AppUpgradeEvent event) {
        // Before the user confirms, downloadFile is null and File.equals(null) is false, so all
        // events are ignored. Events are also dropped once the activity is finishing or destroyed.
        if (!event.file.equals(downloadFile) || activity.isFinishedOrDestroyed()) {
            return;
        }
        switch (event.state) {
            case AppUpgradeJob.AppUpgradeEvent.STATE_PROGRESS:
                // Each progress event shows the dialog again with the new percent.
                activity.showProgressDialog(activity.getString(R.string.upgrade_downloading, event.progress));
                break;
            case AppUpgradeJob.AppUpgradeEvent.STATE_SUCCESS:
                activity.dismissProgressDialog();
                // The downloaded file goes to the install permission flow, and PermissionAction
                // provides the rationale.
                PermissionRequest.with(activity).install().file(event.file).rationale(new PermissionAction()).start();
                break;
            // Covers STATE_FAILED and any other state value.
            default:
                activity.dismissProgressDialog();
                ToastUtil.showRes(R.string.upgrade_download_failed);
                break;
        }
    }
}
