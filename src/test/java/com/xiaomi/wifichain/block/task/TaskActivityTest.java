/*
 * Drives the task screen through Robolectric against a local backend, with a user signed in before
 * each test. open builds the activity and waits until the list holds four tasks plus a footer, and
 * row forces a layout so that every row has a bound view holder. Tests click a row through tap,
 * which also drains the main looper, and then read the next started activity, the newest dialog or
 * toast, or the server's task list. The download tests shape the system services first: network
 * and wifi state, installed packages, download requests and a downloads content provider.
 */
package com.xiaomi.wifichain.block.task;

import static com.xiaomi.wifichain.block.BlockTestSupport.await;
import static com.xiaomi.wifichain.block.BlockTestSupport.signIn;
import static com.xiaomi.wifichain.block.BlockTestSupport.waitFor;

import com.xiaomi.wifichain.block.BlockTestSupport;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.view.View;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.xiaomi.wifichain.R;
import com.xiaomi.wifichain.block.task.bind.BindWiFiActivity;
import com.xiaomi.wifichain.block.task.download.DownloadUtils;
import com.xiaomi.wifichain.block.task.invite.InvitationShareActivity;
import com.xiaomi.wifichain.common.api.ApiRequests;
import com.xiaomi.wifichain.common.api.model.BaseResponse;
import com.xiaomi.wifichain.common.api.model.Block;
import com.xiaomi.wifichain.common.util.ColorClickSpan;
import com.xiaomi.wifichain.module.webview.CommonWebActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;

/**
 * The speed-up task list against the backend replacement, whose tasks are, in order: BIND_WIFI,
 * INVITE, H5 and DOWNLOAD (com.example.partner, "伙伴应用"), then the footer.
 */
@RunWith(RobolectricTestRunner.class)
public class TaskActivityTest {

    /**
     * Adapter positions of the four server tasks; the footer follows at position 4, which is why
     * open waits for five items.
     */
    private static final int BIND_WIFI = 0, INVITE = 1, H5 = 2, DOWNLOAD = 3;

    private final Application app = ApplicationProvider.getApplicationContext();
    private TaskActivity activity;
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        signIn();
    }

    private void open() throws Exception {
        // setup takes the activity through create, start and resume, so its task request is
        // already under way when the wait begins.
        activity = Robolectric.buildActivity(TaskActivity.class).setup().get();
        list = (RecyclerView) activity.findViewById(R.id.task_recycler_view);
        // The count is reached only after the backend has answered and the adapter holds its data,
        // so later lookups by position find real rows.
        waitFor(() -> list.getAdapter().getItemCount() == 5);
    }

    private View row(int position) {
        // A 1080 by 5000 exact measure and layout make room for all five rows;
        // findViewHolderForAdapterPosition returns null for positions that have not been laid out.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 5000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private void tap(int position) {
        // The click goes to the row's inner layout, the view this test treats as the click target.
        row(position).findViewById(R.id.item_task_layout).performClick();
        // Drains work the click posted to the main looper, so started activities, dialogs and
        // toasts exist when the caller checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent nextStarted() {
        // Consumes the intent from the shadow application's queue; a later call returns the one
        // after it.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void rowsShowIconTitleDescriptionAwardAndStatus() throws Exception {
        // Marks the download task finished on the server before the screen loads, so its row shows
        // the finished state.
        finishDownloadTaskOnServer();
        open();
        View invite = row(INVITE);
        assertEquals("邀请好友", text(invite, R.id.item_task_name_tv));
        CharSequence desc = ((TextView) invite.findViewById(R.id.item_task_desc_tv)).getText();
        assertEquals("好友填写你的邀请码，剩余5次", desc.toString());
        // The quota number in the invitation description is the one span of this type; the next
        // check cuts out the text between its start and end and expects "5".
        ColorClickSpan[] spans = ((Spanned) desc).getSpans(0, desc.length(), ColorClickSpan.class);
        assertEquals(1, spans.length);
        assertEquals("5", desc.subSequence(((Spanned) desc).getSpanStart(spans[0]), ((Spanned) desc).getSpanEnd(spans[0])).toString());
        assertEquals("5米粒", text(invite, R.id.item_task_ready_tv));
        assertEquals(View.VISIBLE, invite.findViewById(R.id.item_task_ready_layout).getVisibility());

        View bind = row(BIND_WIFI);
        assertEquals("20", text(bind, R.id.item_task_ready_tv));
        // The bind row's description has no span, so its text is not Spanned.
        assertTrue(!(((TextView) bind.findViewById(R.id.item_task_desc_tv)).getText() instanceof Spanned));
        assertNotNull(((android.widget.ImageView) bind.findViewById(R.id.item_task_iv)).getDrawable());

        View download = row(DOWNLOAD);
        assertEquals(View.VISIBLE, download.findViewById(R.id.item_task_finished_tv).getVisibility());
        assertEquals(View.GONE, download.findViewById(R.id.item_task_ready_layout).getVisibility());
        // The footer row is a plain TextView carrying the footer string.
        assertEquals(activity.getString(R.string.block_task_footer), ((TextView) row(4)).getText().toString());
    }

    @Test
    public void aDescriptionWithoutItsQuotaShowsPlain() throws Exception {
        // open gives the activity and list; the test then swaps in its own adapter holding one
        // task.
        open();
        Block.TaskItemInfo task = new Block.TaskItemInfo();
        task.title = "邀请好友";
        // The description lacks the quota number, so with quotaLeft 5 there is nothing to
        // highlight and the text shows unchanged.
        task.desc = "好友填写你的邀请码";
        task.quotaLeft = 5;
        task.status = 1;
        list.setAdapter(new TaskListAdapter(activity, java.util.Collections.singletonList(task)));
        assertEquals("好友填写你的邀请码", text(row(0), R.id.item_task_desc_tv));
    }

    private void finishDownloadTaskOnServer() throws Exception {
        // Waits on the callback through BlockTestSupport.await; the explicit type argument fixes
        // the callback's response type.
        BlockTestSupport.<BaseResponse>await(cb -> ApiRequests.finishMiliTask("download_partner", cb));
    }

    @Test
    public void anH5TaskOpensItsPage() throws Exception {
        open();
        tap(H5);
        Intent next = nextStarted();
        assertEquals(CommonWebActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("https://web.wifichain.com/guide", next.getStringExtra("common_web_url"));
    }

    @Test
    public void bindWifiOnAnUnboundNetworkOpensTheBindScreen() throws Exception {
        // Reports a connected wifi network and a current SSID and BSSID, the network state the
        // bind flow reads when the row is tapped.
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf(wifiInfo).setSSID("BlockHome");
        shadowOf(wifiInfo).setBSSID("02:00:00:00:70:01");
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifiInfo);
        open();

        tap(BIND_WIFI);
        // The bind screen is started only after a later asynchronous step, so this polls with
        // peek, which leaves the intent queued for nextStarted.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent next = nextStarted();
        assertEquals(BindWiFiActivity.class.getName(), next.getComponent().getClassName());
        // The test expects type extra 2 here; getIntExtra yields 0 if the extra is missing.
        assertEquals(2, next.getIntExtra("type", 0));
    }

    @Test
    public void inviteOpensTheShareScreenWithTheUsersCode() throws Exception {
        open();
        tap(INVITE);
        Intent next = nextStarted();
        assertEquals(InvitationShareActivity.class.getName(), next.getComponent().getClassName());

        // Starts the share screen from the intent the tap produced, so it sees the same extras.
        InvitationShareActivity share = Robolectric.buildActivity(InvitationShareActivity.class, next).setup().get();
        // Asks the server for the user's code directly, to compare with what the share screen
        // shows once its own request returns.
        String code = await(ApiRequests::requestInvitationCode).code;
        TextView codeTv = (TextView) share.findViewById(R.id.invitation_code_tv);
        waitFor(() -> code.equals(codeTv.getText().toString()));
    }

    @Test
    public void downloadOfAMissingAppEnqueuesItOnceFromTheDialog() throws Exception {
        open();
        tap(DOWNLOAD);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("下载伙伴应用", ((TextView) dialog.findViewById(R.id.task_download_dialog_title_tv)).getText().toString());

        dialog.findViewById(R.id.task_dialog_ok_btn).performClick();
        DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        // Clicking OK enqueues exactly one request with the download manager.
        assertEquals(1, shadowOf(dm).getRequestCount());
        assertEquals("开始下载伙伴应用APP", ShadowToast.getTextOfLatestToast());

        // A second tap while it downloads only says so.
        Cursor download = dm.query(new DownloadManager.Query());
        download.moveToFirst();
        // Marks that request running; the second tap must only show a toast, and the request count
        // stays 1.
        shadowOf(shadowOf(dm).getRequest(download.getLong(download.getColumnIndex(DownloadManager.COLUMN_ID))))
                .setStatus(DownloadManager.STATUS_RUNNING);
        shadowOf(Looper.getMainLooper()).idle();
        tap(DOWNLOAD);
        assertEquals("正在下载伙伴应用APP", ShadowToast.getTextOfLatestToast());
        assertEquals(1, shadowOf(dm).getRequestCount());
    }

    @Test
    public void anInstalledAppOpensAndTheTaskIsReportedFinished() throws Exception {
        // Registers a launcher activity with MAIN plus LAUNCHER and INFO categories, so the
        // package manager can resolve a launch intent for the package and the tap opens the app
        // rather than the dialog.
        ComponentName launcher = new ComponentName("com.example.partner", "com.example.partner.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        main.addCategory(Intent.CATEGORY_INFO);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, main);
        open();

        tap(DOWNLOAD);
        Intent next = nextStarted();
        assertEquals("com.example.partner", next.getComponent().getPackageName());
        // Polls the server's task list, one request per try, until the download task reports
        // status 2.
        waitFor(() -> {
            Block.TaskListInfo tasks = await(ApiRequests::requestTaskList);
            return tasks.list.get(DOWNLOAD).status == 2;
        });
    }

    @Test
    public void theDownloadCompleteBroadcastStartsTheInstaller() throws Exception {
        open();
        // An empty APK file in the app's external downloads directory; the installer intent only
        // needs its path.
        File apk = new File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "伙伴应用.apk");
        apk.getParentFile().mkdirs();
        apk.createNewFile();
        // Enqueues with the same helper the app uses, then marks that request successful so the
        // completion broadcast finds a finished download.
        long id = DownloadUtils.enqueueDownload(app, "https://api.upgrade.example/download/app-partner.apk", apk.getName(), "");
        DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        shadowOf(shadowOf(dm).getRequest(id)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // Set before the provider is registered, because the provider's query returns this static
        // path.
        DownloadsProvider.path = apk.getPath();
        // Registers the provider under the "downloads" authority, where the download lookup asks
        // for the file's _data column.
        Robolectric.setupContentProvider(DownloadsProvider.class, "downloads");
        // Allows package installs, so the receiver goes on to start the installer.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);

        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        // Runs the receiver on the main looper before the started activity is read.
        shadowOf(Looper.getMainLooper()).idle();

        Intent installer = nextStarted();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // The data URI must point at the downloaded APK's file name.
        assertTrue(installer.getData().getPath().endsWith(apk.getName()));
    }

    /** The system's downloads provider, telling the file of a finished download. */
    public static class DownloadsProvider extends ContentProvider {
        /**
         * Static, so the test sets it before Robolectric creates the provider instance.
         */
        static String path;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Ignores uri, projection and selection, and always answers one row with a single
            // _data column holding path.
            MatrixCursor cursor = new MatrixCursor(new String[]{"_data"});
            cursor.addRow(new Object[]{path});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // The remaining operations are no-ops; the test needs only query.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
