/*
 * RecyclerView adapter that shows tasks between optional header and footer views. Positions run
 * headers first, then tasks, then footers. Headers and footers are stored in sparse arrays whose
 * keys double as their view types, while each task supplies its own viewType. createTaskViewHolder
 * uses that type to wrap a stored view in an empty holder or to inflate a task row.
 * TaskViewHolder.bind fills in the icon, text, award and status buttons, and onClick acts on ready
 * tasks according to their type string.
 */
package com.xiaomi.wifichain.block.task;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.support.v4.util.SparseArrayCompat;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.xiaomi.wifichain.R;
import com.xiaomi.wifichain.block.task.bind.BindWiFiActivity;
import com.xiaomi.wifichain.block.task.download.DownloadDialogView;
import com.xiaomi.wifichain.block.task.download.DownloadUtils;
import com.xiaomi.wifichain.block.task.invite.InvitationShareActivity;
import com.xiaomi.wifichain.common.api.ApiError;
import com.xiaomi.wifichain.common.api.ApiRequests;
import com.xiaomi.wifichain.common.api.model.Block;
import com.xiaomi.wifichain.common.api.model.Wifi;
import com.xiaomi.wifichain.common.image.ImageLoader;
import com.xiaomi.wifichain.common.feedback.AppLogger;
import com.xiaomi.wifichain.common.stat.StatKey;
import com.xiaomi.wifichain.common.stat.StatReporter;
import com.xiaomi.wifichain.common.util.ColorClickSpan;
import com.xiaomi.wifichain.common.util.ListUtils;
import com.xiaomi.wifichain.common.util.ToastUtil;
import com.xiaomi.wifichain.common.util.WifiUtils;
import com.xiaomi.wifichain.common.widget.dialog.CommonDialog;
import com.xiaomi.wifichain.module.webview.CommonWebActivity;
import com.xiaomi.wifichain.wifi.WifiBindDialogView;
import com.xiaomi.wifichain.wifi.WifiBindRepository;

import java.util.List;

public class TaskListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final Activity activity;
    /**
     * The list is stored as passed, so later changes the caller makes to it show up in counts and
     * binding.
     */
    private final List<Block.TaskItemInfo> taskItems;

    /**
     * Keys are view types. Index order gives position order, because keyAt walks keys in ascending
     * order.
     */
    private SparseArrayCompat<View> headerViews;
    private SparseArrayCompat<View> footerViews;

    public TaskListAdapter(Activity activity, List<Block.TaskItemInfo> taskItems) {
        this.headerViews = new SparseArrayCompat<>();
        this.footerViews = new SparseArrayCompat<>();
        this.activity = activity;
        this.taskItems = taskItems;
    }

    /**
     * 是否是头部位置
     */
    private boolean isHeaderPosition(int position) {
        // Headers take positions 0 through getHeaderCount() - 1.
        return position < getHeaderCount();
    }

    /**
     * 是否是底部位置
     */
    private boolean isFooterPosition(int position) {
        // With 1 header and 3 tasks, positions 4 and above are footers.
        return position >= getHeaderCount() + getTaskCount();
    }

    private int getTaskCount() {
        return ListUtils.size(taskItems);
    }

    @Override
    public int getItemCount() {
        // For example, 0 headers, 5 tasks and 1 footer give 6 rows.
        return getHeaderCount() + getFooterCount() + ListUtils.size(taskItems);
    }

    @Override
    public int getItemViewType(int position) {
        // Trace with 0 headers, 2 tasks and one footer keyed 200000: position 2 maps to footer
        // index 2 - 0 - 2 = 0 and returns 200000, while position 1 returns
        // taskItems.get(1).viewType.
        return isHeaderPosition(position) ? headerViews.keyAt(position) :
                isFooterPosition(position) ? footerViews.keyAt(position - getHeaderCount() - getTaskCount())
                        : taskItems.get(position - getHeaderCount()).viewType;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createTaskViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder recyclerViewHolder, int position) {
        // The cast holds because createTaskViewHolder only returns BaseViewHolder subclasses.
        bindItem((BaseViewHolder) recyclerViewHolder, position);
    }

    public void addFooterView(View view) {
        // Each key is 200000 plus the current footer count, so the first footer gets 200000 and
        // the second 200001. Keys stay unique and ascending in insertion order. A task whose
        // viewType equals one of these keys would get that footer's holder.
        footerViews.put(footerViews.size() + 200000, view);
    }

    public void bindItem(BaseViewHolder holder, int position) {
        // Header and footer rows have no data to bind. A task's list index is its position minus
        // the header count.
        if (!isHeaderPosition(position) && !isFooterPosition(position)) {
            holder.bind(taskItems.get(position - getHeaderCount()), position);
        }
    }

    public BaseViewHolder createTaskViewHolder(ViewGroup parent, int viewType) {
        // The view type is looked up as a header key first, then as a footer key. Any other type
        // is treated as a task row.
        if (headerViews.get(viewType) != null) {
            return new EmptyViewHolder(headerViews.get(viewType));
        } else if (footerViews.get(viewType) != null) {
            return new EmptyViewHolder(footerViews.get(viewType));
        }
        // The parent is passed so the row gets its layout params, and attachToRoot is false
        // because RecyclerView attaches the row itself.
        return new TaskViewHolder(LayoutInflater.from(activity).inflate(R.layout.item_speed_up_task_layout, parent, false));
    }

    public int getHeaderCount() {
        return headerViews.size();
    }

    public int getFooterCount() {
        return footerViews.size();
    }

    /**
     * Common base class, so onBindViewHolder can call bind on any row. Only task rows do real work
     * in it.
     */
    abstract static class BaseViewHolder extends RecyclerView.ViewHolder {

        protected View itemView;

        public BaseViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
        }

        protected abstract void bind(Block.TaskItemInfo data, int position);
    }

    /**
     * Views of one task row, bound by ButterKnife to the item_task ids.
     */
    static class TaskViewHolder extends BaseViewHolder {
        @BindView(R.id.item_task_iv)
        ImageView taskIv;
        @BindView(R.id.item_task_name_tv)
        TextView nameTv;
        @BindView(R.id.item_task_desc_tv)
        TextView descTv;
        @BindView(R.id.item_task_ready_layout)
        View readyBtnLayout;
        @BindView(R.id.item_task_ready_tv)
        TextView readyTv;
        @BindView(R.id.item_task_ready_iv)
        ImageView readyIv;
        @BindView(R.id.item_task_finished_tv)
        TextView finishedTv;
        @BindView(R.id.item_task_disable_layout)
        View disableBtnLayout;
        @BindView(R.id.item_task_disable_tv)
        TextView disableTv;
        @BindView(R.id.item_task_disable_iv)
        ImageView disableIv;

        /**
         * Set on each bind and read by onClick, so a click always acts on the task the row
         * currently shows.
         */
        private Block.TaskItemInfo taskInfo;

        public TaskViewHolder(View itemView) {
            super(itemView);
            // Fills the @BindView fields and attaches the row's click listener.
            ButterKnife.bind(this, itemView);
        }

        @Override
        protected void bind(Block.TaskItemInfo data, int position) {
            taskInfo = data;
            // A task without an icon URL shows the launcher icon. Otherwise ImageLoader loads
            // data.icon into taskIv.
            if (TextUtils.isEmpty(data.icon)) {
                taskIv.setImageResource(R.mipmap.ic_launcher);
            } else {
                ImageLoader.load(itemView.getContext(), data.icon, taskIv);
            }
            nameTv.setText(data.title);
            if (!TextUtils.isEmpty(data.desc)) {
                descTv.setVisibility(View.VISIBLE);
                // quotaLeft 0, or a description without its digits, shows the description
                // unstyled. Otherwise the first occurrence of its digits is colored. With quotaLeft
                // 5 and desc "剩余5次", the span covers index 2 to 3.
                String importantWord = String.valueOf(data.quotaLeft);
                if (TextUtils.isEmpty(data.quotaLeft == 0 || !data.desc.contains(importantWord) ? "" : importantWord)) {
                    descTv.setText(data.desc);
                } else {
                    // start is never -1 here, because this branch runs only when desc contains the
                    // digits.
                    int start = data.desc.indexOf(importantWord);
                    SpannableString spannedString = new SpannableString(data.desc);
                    // The span's click listener does nothing, so the span serves only to color the
                    // digits with common_textcolor_4.
                    ColorClickSpan clickSpan = new ColorClickSpan(descTv.getContext().getResources()
                            .getColor(R.color.common_textcolor_4), false, new ColorClickSpan.OnSpanClickListener() {
                        @Override
                        public void onClick() {
                        }
                    });
                    spannedString.setSpan(clickSpan, start,
                            start + importantWord.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    descTv.setText(spannedString);
                    // LinkMovementMethod routes touches on the text to its spans. The transparent
                    // highlight keeps a pressed span from showing a background.
                    descTv.setMovementMethod(LinkMovementMethod.getInstance());
                    descTv.setHighlightColor(Color.TRANSPARENT);
                }
            } else {
                descTv.setVisibility(View.GONE);
            }
            // For award type 0, the bare number is shown with the growth-factor icon. For type 1,
            // the suffix is appended and the mili icon is used: award 10 becomes "10米粒". Any other
            // type keeps the bare number and leaves both icons untouched.
            String awardOfString = String.valueOf(data.award);
            if (data.awardType == 0) {
                readyIv.setImageResource(R.drawable.growth_factor_white_icon);
                disableIv.setImageResource(R.drawable.growth_factor_white_icon);
            } else if (data.awardType == 1) {
                awardOfString = awardOfString + "米粒";
                readyIv.setImageResource(R.drawable.mili_white_icon);
                disableIv.setImageResource(R.drawable.mili_white_icon);
            }
            readyTv.setText(awardOfString);
            disableTv.setText(awardOfString);
            // Status 3 dims both the title and the description to common_textcolor_3. Every other
            // status uses common_textcolor_1.
            nameTv.setTextColor(nameTv.getContext().getResources().
                    getColor(data.status == 3 ? R.color.common_textcolor_3 : R.color.common_textcolor_1));
            descTv.setTextColor(nameTv.getContext().getResources().
                    getColor(data.status == 3 ? R.color.common_textcolor_3 : R.color.common_textcolor_1));
            // Status 1 shows the ready button and status 2 shows the finished label. Status 3
            // shows the disabled button only when the award is non-zero. Any other status leaves
            // the three visibilities as an earlier bind of this recycled holder set them.
            switch (data.status) {
                case 1:
                    readyBtnLayout.setVisibility(View.VISIBLE);
                    finishedTv.setVisibility(View.GONE);
                    disableBtnLayout.setVisibility(View.GONE);
                    break;
                case 2:
                    readyBtnLayout.setVisibility(View.GONE);
                    finishedTv.setVisibility(View.VISIBLE);
                    disableBtnLayout.setVisibility(View.GONE);
                    break;
                case 3:
                    readyBtnLayout.setVisibility(View.GONE);
                    finishedTv.setVisibility(View.GONE);
                    disableBtnLayout.setVisibility(data.award == 0 ? View.GONE : View.VISIBLE);
                    break;
            }
        }

        /**
         * Builds the Wi-Fi bind dialog for the current SSID and BSSID. boundInfo is null when the
         * bound state was not queried.
         */
        private void showBindDialog(View v, Wifi.BoundInfo boundInfo) {
            WifiBindDialogView wifiBindDialogView = (WifiBindDialogView) LayoutInflater.from(v.getContext()).
                    inflate(R.layout.wifi_bind_dialog_layout, null, false);
            CommonDialog dialog = new CommonDialog.Builder(v.getContext()).setView(wifiBindDialogView).create();
            // The view is given its dialog before show, so it can refer to that dialog once
            // displayed.
            wifiBindDialogView.setDialog(dialog);
            dialog.show();
            dialog.setCancelable(true);
            // From-type 2 matches the value passed to BindWiFiActivity.start in the BIND_WIFI
            // case.
            wifiBindDialogView.setFromType(2);
            wifiBindDialogView.setWifiInfo(null, boundInfo, WifiUtils.getCurrentSsid(v.getContext()), WifiUtils.getCurrentBssid(v.getContext()));
        }

        @OnClick(R.id.item_task_layout)
        public void onClick(View v) {
            // Only ready tasks (status 1) react to clicks. taskInfo.type must not be null, because
            // a switch on a null String throws NullPointerException.
            switch (taskInfo.status) {
                case 1:
                    switch (taskInfo.type) {
                        case "H5":
                            // H5 tasks open taskInfo.url in the in-app web page.
                            CommonWebActivity.start(v.getContext(), taskInfo.url);
                            break;
                        case "BIND_WIFI": {
                            // The bind-Wi-Fi stat is reported on every tap, before either branch
                            // runs.
                            StatReporter.report(StatKey.mi_grain_task_bind_wifi);
                            WifiManager wifiManager = null;
                            int securityType = WifiUtils.getSecurityType(wifiManager);
                            // Bound state is queried only while connected and with a security
                            // type other than 0 or 2. Otherwise the dialog opens with no bound
                            // info.
                            if (WifiUtils.isWifiConnected(v.getContext())
                                    && securityType != 0
                                    && securityType != 2) {
                                WifiBindRepository repository = new WifiBindRepository(null);
                                // An error only shows its message in a toast. On success, an
                                // unbound network opens BindWiFiActivity, and a bound one opens
                                // the dialog with the returned info.
                                repository.loadBoundInfo(WifiUtils.getCurrentSsid(v.getContext()), WifiUtils.getCurrentBssid(v.getContext()), new WifiBindRepository.LoadCallback<Wifi.BoundInfo>() {
                                    @Override
                                    public void onError(ApiError error) {
                                        ToastUtil.show(error.getMessage());
                                    }

                                    @Override
                                    public void onSuccess(Wifi.BoundInfo data) {
                                        if (!data.bound) {
                                            BindWiFiActivity.start(v.getContext(), 2);
                                        } else {
                                            showBindDialog(v, data);
                                        }
                                    }
                                });
                            } else {
                                showBindDialog(v, null);
                            }
                            break;
                        }
                        case "INVITE":
                            // The invite screen is started first, and the stat is reported
                            // afterwards.
                            v.getContext().startActivity(new Intent(v.getContext(), InvitationShareActivity.class));
                            StatReporter.report(StatKey.mi_grain_task_invite);
                            break;
                        case "DOWNLOAD":
                            Intent launchIntent = v.getContext().getPackageManager().getLaunchIntentForPackage(taskInfo.packageName);
                            // A null launch intent means the package cannot be launched on this
                            // device, so the app is offered for download.
                            if (launchIntent == null) {
                                // A downloadId of -1 skips the download check. A download still in
                                // progress shows a toast instead of opening another dialog.
                                if (taskInfo.downloadId != -1 && DownloadUtils.isDownloading(v.getContext(), taskInfo.downloadId)) {
                                    Toast.makeText(v.getContext(), "正在下载" + taskInfo.appName + "APP", Toast.LENGTH_SHORT).show();
                                } else {
                                    DownloadDialogView downloadDialogView = (DownloadDialogView) LayoutInflater.
                                            from(v.getContext()).inflate(R.layout.task_download_app_dialog_layout, null, false);
                                    downloadDialogView.showDialog(taskInfo);
                                }
                            } else {
                                // With no deep link, the app is started through its launch intent.
                                // Otherwise the link is opened as an ACTION_VIEW intent with
                                // FLAG_ACTIVITY_NEW_TASK.
                                if (TextUtils.isEmpty(taskInfo.deepLink)) {
                                    v.getContext().startActivity(launchIntent);
                                } else {
                                    try {
                                        Uri uri = Uri.parse(taskInfo.deepLink);
                                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        v.getContext().startActivity(intent);
                                    } catch (Exception ex) {
                                        // Any failure to parse or open the deep link falls back to
                                        // the launch intent and logs the exception.
                                        v.getContext().startActivity(launchIntent);
                                        AppLogger.error("打开失败：" + ex.toString());
                                    }
                                }
                                // The stat and the finish request run only when the app is already
                                // installed. finishMiliTask is sent without a callback, so its
                                // outcome is not handled here.
                                StatReporter.report(StatKey.miscs_task_download_app_experience);
                                ApiRequests.finishMiliTask(taskInfo.taskId, null);
                            }
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * Wraps a stored header or footer view. Its bind is empty because those rows carry no task
     * data.
     */
    static class EmptyViewHolder extends BaseViewHolder {
        public EmptyViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        protected void bind(Block.TaskItemInfo data, int position) {

        }
    }
}
