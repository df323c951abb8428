/*
 * Lists the speed-up tasks in a RecyclerView with a footer row and fills the list from one
 * task-list request. While the activity lives, it listens through a DownloadReceiver for finished
 * downloads and for taps on download notifications. The adapter is built over the same taskItems
 * list that the request callback refills, so the callback only clears, refills and notifies. The
 * receiver is registered in initListeners and unregistered in onDestroy.
 */
package com.xiaomi.wifichain.block.task;

import android.app.DownloadManager;
import android.content.IntentFilter;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;

import com.xiaomi.wifichain.R;
import com.xiaomi.wifichain.base.BaseActivity2;
import com.xiaomi.wifichain.block.task.download.DownloadReceiver;
import com.xiaomi.wifichain.common.api.ApiCallbacks;
import com.xiaomi.wifichain.common.api.ApiError;
import com.xiaomi.wifichain.common.api.ApiRequests;
import com.xiaomi.wifichain.common.api.model.Block;
import com.xiaomi.wifichain.common.util.ToastUtil;
import com.xiaomi.wifichain.common.widget.titlebar.TitleBar;

import java.util.ArrayList;
import java.util.List;

/**
 * The speed-up task list of the 米粒 tab. The list is loaded once, so the download ids the rows
 * keep are not lost; DownloadReceiver hears the downloads started here while the screen lives.
 */
public class TaskActivity extends BaseActivity2 {

    /**
     * Shared with the adapter by reference and changed only in place, never replaced, so the
     * adapter always sees the current rows.
     */
    private final List<Block.TaskItemInfo> taskItems = new ArrayList<>();
    private TaskListAdapter adapter;
    private DownloadReceiver downloadReceiver;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_task_layout;
    }

    @Override
    protected void initViews() {
        ((TitleBar) findViewById(R.id.title_bar)).setTitle(R.string.block_task_title).apply();
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.task_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new TaskListAdapter(this, taskItems);
        // The footer is inflated against the RecyclerView with attachToRoot false, so it gets the
        // list's layout params but is added only through the adapter.
        adapter.addFooterView(LayoutInflater.from(this).inflate(R.layout.task_list_footer_layout, recyclerView, false));
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected void initListeners() {
        downloadReceiver = new DownloadReceiver(this);
        // One receiver and one filter cover both download completion and taps on the download
        // notification.
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        filter.addAction(DownloadManager.ACTION_NOTIFICATION_CLICKED);
        registerReceiver(downloadReceiver, filter);
    }

    @Override
    protected void initData(boolean isFirst) {
        showLoading();
        ApiRequests.requestTaskList(new ApiCallbacks.Callback<Block.TaskListInfo>() {
            @Override
            public void onSuccess(Block.TaskListInfo data) {
                hideLoading();
                // Cleared before refilling, so a null answer or a null list leaves an empty list
                // rather than old rows.
                taskItems.clear();
                if (data != null && data.list != null) {
                    taskItems.addAll(data.list);
                }
                // Runs even when nothing was added, so an emptied list is redrawn.
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onError(ApiError error) {
                hideLoading();
                ToastUtil.show(error.getMessage());
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in initListeners; a receiver left registered past onDestroy
        // would leak the activity.
        unregisterReceiver(downloadReceiver);
    }
}
