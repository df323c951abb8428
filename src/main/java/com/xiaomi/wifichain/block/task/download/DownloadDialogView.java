/*
 * Dialog content that offers to download a task's app. showDialog fills the title and description
 * from the task item and builds a single CommonDialog around this view, reusing it on later calls.
 * Clicking OK removes the previous download this view started and queues a new one named after the
 * app. It then stores the new id on the task item and dismisses the dialog. If queueing throws, a
 * storage error toast is shown instead.
 */
package com.xiaomi.wifichain.block.task.download;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.xiaomi.wifichain.R;
import com.xiaomi.wifichain.common.api.model.Block;
import com.xiaomi.wifichain.common.stat.StatKey;
import com.xiaomi.wifichain.common.stat.StatReporter;
import com.xiaomi.wifichain.common.util.ToastUtil;
import com.xiaomi.wifichain.common.widget.dialog.CommonDialog;
import com.xiaomi.wifichain.common.widget.dialog.CommonDialogView;

import java.io.File;

public class DownloadDialogView extends CommonDialogView
{

    public DownloadDialogView(Context context)
    {
        super(context);
    }

    public DownloadDialogView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();
        // The bound fields stay null until inflation finishes, so showDialog must be called only
        // after that.
        ButterKnife.bind(this);
    }

    public void showDialog(Block.TaskItemInfo item)
    {
        // Kept for onDownload, which reads the URL and name and writes the download id back.
        taskItem = item;
        titleTv.setText(getContext().getResources().getString(R.string.task_download_app_dialog_title, item.appName));
        descTv.setText(getContext().getResources().getString(R.string.task_download_app_dialog_desc, item.appName));
        if (dialog == null)
            dialog = new CommonDialog.Builder(getContext()).setView(this).create();
        dialog.show();
        dialog.setCancelable(true);
    }

    @OnClick({
        R.id.task_dialog_ok_btn
    })
    public void onDownload(View view)
    {
        String url = taskItem.appUrl;
        // Changing backslashes to slashes and taking getName keeps only the part after the last
        // slash, so an app name "a/b" gives "b.apk".
        String fileName = new File((taskItem.appName + ".apk").replace('\\', '/')).getName();
        // Zero means this view has not started a download yet. Any earlier id is removed first, so
        // at most one download from this view stays queued.
        if(this.downloadId!=0)
        	 DownloadUtils.removeDownload(getContext(), this.downloadId);
        try
        {
            // If this throws, the dialog stays open and taskItem.downloadId keeps its old value.
            downloadId = DownloadUtils.enqueueDownload(getContext(), url, fileName, "下载完成后，点击安装");
            taskItem.downloadId = downloadId;
            dismissDialog();
            Toast.makeText(getContext(), "开始下载" + taskItem.appName + "APP", Toast.LENGTH_SHORT).show();
            StatReporter.report(StatKey.miscs_task_download_app_start);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            ToastUtil.show("存储空间异常，请重启手机后再试");
        }
    }

    @BindView(R.id.task_download_dialog_desc_tv)
    TextView descTv;
    private long downloadId;
    @BindView(R.id.task_download_dialog_title_tv)
    TextView titleTv;
    public Block.TaskItemInfo taskItem;
}
