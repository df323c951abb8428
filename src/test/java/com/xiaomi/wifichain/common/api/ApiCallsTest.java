/*
 * Exercises the app's API request layer against a local backend that BackendServer starts, with a
 * newly signed-in user before each test. Each request gets a Result callback, which records data
 * or error and whether it ran on the main looper. await runs the Robolectric main looper until the
 * results arrive, since callbacks are delivered there, and data also fails the test unless the
 * call succeeded on the main thread. Some tests switch users mid-way, expire or revoke tokens
 * through TokenAuthority, restart the application, or switch the API environment, and then check
 * what the server and LoginManager hold afterwards.
 */
package com.xiaomi.wifichain.common.api;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;

import com.xiaomi.wifichain.base.TestChainApplication;
import com.xiaomi.wifichain.common.api.model.Admin;
import com.xiaomi.wifichain.common.api.model.BaseResponse;
import com.xiaomi.wifichain.common.api.model.Block;
import com.xiaomi.wifichain.common.api.model.Setting;
import com.xiaomi.wifichain.common.api.model.Wifi;
import com.xiaomi.wifichain.common.feedback.ImageUploader;
import com.xiaomi.wifichain.model.Events;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import backend.BackendServer;
import backend.TokenAuthority;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Issue 3: the API jobs through ApiRequests / ApiManager / LoginManager / ImageUploader against the
 * backend stand-in. (Cookies and one refreshed request: ApiRequestsTest; log upload: FeedbackTest;
 * upgrade check: UpgradeTest.)
 */
@RunWith(RobolectricTestRunner.class)
public class ApiCallsTest {
    /**
     * Counter for fresh user ids; each signIn takes the next number, so the first is "5001".
     */
    private static int users = 5000;
    /**
     * The user signed in by setUp; later signIn calls in a test change the session but not this
     * field.
     */
    private String userId;

    /** A new user, signed in as the login screen does. */
    private static String signIn() {
        // Starts the backend before signing in, since signing in issues tokens.
        BackendServer.start();
        String userId = String.valueOf(++users);
        LoginManagerTest.signIn(userId);
        return userId;
    }

    @Before
    public void setUp() {
        userId = signIn();
    }

    /**
     * Binds a network, reads it back through three other calls, then signs in a second user who is
     * refused the same network.
     */
    @Test
    public void wifiCallsStoreTheBindAndRefuseAnotherUsersNetwork() throws Exception {
        Result<BaseResponse> bind = new Result<>();
        ApiRequests.bindWifi(true, "Home", "02:aa:bb:cc:dd:01", "secret88", "2.4G", "WPA2",
                "192.168.31.1", "255.255.255.0", bind);
        assertEquals(0, data(bind).code);

        Result<Wifi.BoundInfo> info = new Result<>();
        ApiRequests.requestBoundInfo("Home", "02:aa:bb:cc:dd:01", info);
        assertTrue(data(info).bound);
        assertTrue(info.data.isMine);

        Result<Wifi.DeviceInfosResponse> devices = new Result<>();
        ApiRequests.requestDeviceInfos("Home", "02:aa:bb:cc:dd:01", 2,
                "[{\"ip\":\"192.168.31.7\",\"mac\":\"0a:00:00:00:00:07\"},"
                        + "{\"ip\":\"192.168.31.100\",\"mac\":\"02:1a:11:f0:00:01\",\"isSelf\":true}]", devices);
        assertEquals("02:1a:11:f0:00:01", data(devices).list.get(0).mac);
        assertEquals(2, devices.data.list.size());
        assertTrue(devices.data.growthFactorTotal > 0);

        Result<Wifi.MyBound> myBound = new Result<>();
        ApiRequests.requestMyBound(myBound);
        assertTrue(data(myBound).hasBound);
        assertEquals("Home", myBound.data.ssid);
        assertEquals(2, myBound.data.deviceCount);

        // a second user is refused the same network, with the server's code and message
        signIn();
        Result<BaseResponse> refused = new Result<>();
        ApiRequests.bindWifi(true, "Home", "02:aa:bb:cc:dd:01", "secret88", "2.4G", "WPA2",
                "192.168.31.1", "255.255.255.0", refused);
        // Only waits, since an error is expected here and data would fail on it.
        await(refused);
        // The expected error code and message come from the server's answer.
        assertEquals(20001, refused.error.getCode());
        assertTrue(refused.error.getMessage().contains("绑定"));
        Result<Wifi.BoundInfo> other = new Result<>();
        ApiRequests.requestBoundInfo("Home", "02:aa:bb:cc:dd:01", other);
        assertFalse(data(other).isMine);
        assertFalse(other.data.bindable);
    }

    @Test
    public void collectingABallMovesItsValueIntoTheBalance() throws Exception {
        Result<Block.SummaryInfo> summary = new Result<>();
        ApiRequests.requestSummary(summary);
        // Takes the first uncollected ball and the count, to compare with the summary after
        // collecting.
        Block.UnCollectedItemInfo ball = data(summary).uncollected.get(0);
        int balls = summary.data.uncollected.size();

        Result<BaseResponse> collect = new Result<>();
        ApiRequests.collectMiliReward(ball.id, collect);
        data(collect);
        Result<Block.SummaryInfo> after = new Result<>();
        ApiRequests.requestSummary(after);
        // The new balance equals the old one plus the ball's value, compared as doubles parsed
        // from the strings with a 1e-9 tolerance.
        assertEquals(Double.parseDouble(summary.data.mili) + Double.parseDouble(ball.num), Double.parseDouble(data(after).mili), 1e-9);
        assertEquals(balls - 1, after.data.uncollected.size());

        // the same ball again: a server error with its code and message
        Result<BaseResponse> again = new Result<>();
        ApiRequests.collectMiliReward(ball.id, again);
        await(again);
        assertEquals(30001, again.error.getCode());
        assertEquals("该米粒已领取或不存在", again.error.getMessage());
        // Error callbacks are delivered on the main looper too.
        assertTrue(again.onMainThread);

        Result<BaseResponse> install = new Result<>();
        ApiRequests.finishMiliTask("download_partner", install);
        data(install);
        Result<Block.TaskListInfo> tasks = new Result<>();
        ApiRequests.requestTaskList(tasks);
        for (Block.TaskItemInfo task : data(tasks).list) {
            // After finishMiliTask for the download task, DOWNLOAD has status 2 and every other
            // task status 1; the type is the failure message.
            assertEquals(task.type, task.type.equals("DOWNLOAD") ? 2 : 1, task.status);
        }
    }

    @Test
    public void invitationProfileAndPushCallsKeepTheirState() throws Exception {
        Result<Admin.LoginConfig> config = new Result<>();
        ApiRequests.requestLoginConfig("13800001111", config);
        // The first user's login config has show set; after the second user checks in with the
        // first user's code, the later config has it cleared.
        assertTrue(data(config).show);
        Result<Block.InvitationCode> code = new Result<>();
        ApiRequests.requestInvitationCode(code);
        String inviterCode = data(code).code;

        signIn();
        Result<String> wrong = new Result<>();
        // An unknown code is refused with error 40001 before the real code is tried.
        ApiRequests.checkInvitation("NOPE", wrong);
        await(wrong);
        assertEquals(40001, wrong.error.getCode());
        Result<String> check = new Result<>();
        ApiRequests.checkInvitation(inviterCode, check);
        data(check);
        Result<Admin.LoginConfig> later = new Result<>();
        ApiRequests.requestLoginConfig("13800002222", later);
        assertFalse(data(later).show);

        Result<Setting.ProfileInfo> profile = new Result<>();
        ApiRequests.requestProfile(profile);
        assertEquals("用户2222", data(profile).username);
        Result<String> daily = new Result<>();
        ApiRequests.refreshLogin(daily);
        assertNotNull(data(daily));

        // Read after the second signIn, so this is the second user, not userId.
        String secondUser = LoginManager.getInstance().getPassportInfo().getUserId();
        Result<String> register = new Result<>();
        ApiRequests.registerClient("push-id-1", register);
        data(register);
        // registerClient adds the push id on the server for this user, and unregisterClient leaves
        // the list empty.
        assertTrue(BackendServer.pushIds(secondUser).contains("push-id-1"));
        Result<String> unregister = new Result<>();
        ApiRequests.unregisterClient(unregister);
        data(unregister);
        assertTrue(BackendServer.pushIds(secondUser).isEmpty());
    }

    @Test
    public void anExpiredSessionIsRefreshedAndTheWaitingRequestsResume() throws Exception {
        // Kept for comparison, since a successful refresh must leave a different service token.
        String before = LoginManager.getInstance().getServiceInfo(ApiConfig.API_NAME).getServiceToken();
        TestChainApplication.restart(); // a process start: the next 401 refreshes
        // Expires only the service token, so the pass token can still get a new one.
        TokenAuthority.expireServiceTokens(userId);
        Result<Block.SummaryInfo> summary = new Result<>();
        Result<Block.TaskListInfo> tasks = new Result<>();
        // Both requests are sent before either is awaited, so both meet the expired token; both
        // must still succeed.
        ApiRequests.requestSummary(summary);
        ApiRequests.requestTaskList(tasks);
        assertNotNull(data(summary).mili);
        // The server's task list holds four tasks.
        assertEquals(4, data(tasks).list.size());
        assertNotEquals(before, LoginManager.getInstance().getServiceInfo(ApiConfig.API_NAME).getServiceToken());
    }

    /**
     * Counts account-exception events; EventBus needs the class and its subscriber method to be
     * public.
     */
    public static class AccountExceptions {
        int count;

        @Subscribe
        public void on(Events.AccountExceptionEvent event) {
            count++;
        }
    }

    @Test
    public void aFailedRefreshFailsEveryWaitingRequestAndPostsTheAccountException() throws Exception {
        // Revoking the pass token makes the refresh itself fail.
        AccountExceptions events = new AccountExceptions();
        TestChainApplication.restart(); // a process start: the next 401 refreshes
        // Registered after the restart and unregistered before the assertions, so only events from
        // these two requests are counted.
        EventBus.getDefault().register(events);
        TokenAuthority.revokePassTokens(userId);
        Result<Block.SummaryInfo> summary = new Result<>();
        Result<Block.TaskListInfo> tasks = new Result<>();
        ApiRequests.requestSummary(summary);
        ApiRequests.requestTaskList(tasks);
        // Waits on both requests, since both are expected to fail.
        await(summary, tasks);
        EventBus.getDefault().unregister(events);
        assertEquals(ApiError.UNAUTHORIZED.getCode(), summary.error.getCode());
        assertEquals(ApiError.UNAUTHORIZED.getCode(), tasks.error.getCode());
        // Two failed requests post the event once.
        assertEquals(1, events.count);
    }

    @Test
    public void theEnvironmentSwitchSendsTheNextRequestToThePreviewServer() throws Exception {
        // Binds a network on the current server first, so the two servers can be told apart by
        // their bound state.
        Result<BaseResponse> bind = new Result<>();
        ApiRequests.bindWifi(true, "Office", "02:aa:bb:cc:dd:02", "secret88", "5G", "WPA2",
                "10.0.0.1", "255.255.255.0", bind);
        data(bind);
        // The test treats 0 as the preview server and 1 as the one it restores; the finally block
        // switches back even when an assertion fails, so later requests go to the usual server.
        ApiManager.getInstance().switchEnvironment(0);
        try {
            Result<Wifi.MyBound> preview = new Result<>();
            ApiRequests.requestMyBound(preview);
            assertFalse("the preview server has its own state", data(preview).hasBound);
        } finally {
            ApiManager.getInstance().switchEnvironment(1);
        }
        Result<Wifi.MyBound> production = new Result<>();
        ApiRequests.requestMyBound(production);
        assertEquals("Office", data(production).ssid);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void imageUploadShrinksZipsAndPostsImagesAndReturnsTheirUrls() throws Exception {
        File image = new File(RuntimeEnvironment.getApplication().getCacheDir(), "screen.png");
        // A 2048 by 1536 image, larger than 1024 on both sides, so the upload has to shrink it.
        Bitmap big = Bitmap.createBitmap(2048, 1536, Bitmap.Config.ARGB_8888);
        big.eraseColor(Color.rgb(30, 144, 255));
        try (FileOutputStream out = new FileOutputStream(image)) {
            big.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        CountDownLatch done = new CountDownLatch(1);
        @SuppressWarnings("unchecked")
        List<String>[] urls = new List[1];
        new ImageUploader.Builder(RuntimeEnvironment.getApplication())
                .setImagePaths(Collections.singletonList(image.getPath()))
                .setCallback(new ImageUploader.ImageUploadCallback() {
                    @Override
                    public void onFailure(Throwable error) {
                        // A failure also releases the latch, leaving urls[0] null, so the size
                        // check below throws.
                        done.countDown();
                    }

                    @Override
                    public void onSuccess(List<String> list) {
                        urls[0] = list;
                        done.countDown();
                    }
                }).build().upload();
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertEquals(1, urls[0].size());
        // Downloads the stored image from the returned URL with a plain OkHttp client.
        byte[] stored = new OkHttpClient().newCall(new Request.Builder().url(urls[0].get(0)).build())
                .execute().body().bytes();
        Bitmap shrunk = BitmapFactory.decodeByteArray(stored, 0, stored.length);
        // Both sides must be at most 1024 after shrinking, and the message reports the stored
        // width.
        assertTrue("stored image is " + shrunk.getWidth() + " wide", shrunk.getWidth() <= 1024 && shrunk.getHeight() <= 1024);
        // A JPEG file's first byte is 0xFF.
        assertEquals(0xFF, stored[0] & 0xFF); // a JPEG
    }

    /** Records one callback and the thread it ran on. */
    private static final class Result<T> implements ApiCallbacks.Callback<T> {
        /**
         * Volatile, so the polling loop sees the flag set by a callback on any thread.
         */
        volatile boolean done;
        T data;
        ApiError error;
        boolean onMainThread;

        @Override
        public void onSuccess(T data) {
            this.data = data;
            finish();
        }

        @Override
        public void onError(ApiError error) {
            this.error = error;
            finish();
        }

        private void finish() {
            // Checked when the callback runs, so data can insist on main-thread delivery.
            onMainThread = Looper.myLooper() == Looper.getMainLooper();
            done = true;
        }
    }

    /** Runs the main looper until every result arrived (10 s at most). */
    private static void await(Result<?>... results) throws InterruptedException {
        // One 10-second deadline (10_000_000_000 ns) covers all the results passed, which are
        // waited for in order.
        long deadline = System.nanoTime() + 10_000_000_000L;
        for (Result<?> result : results) {
            while (!result.done) {
                assertTrue("no answer within 10 s", System.nanoTime() < deadline);
                // Idling runs callbacks posted to the main looper; the short sleep gives
                // background threads time to answer.
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
        }
    }

    private static <T> T data(Result<T> result) throws InterruptedException {
        await(result);
        // The failure message carries the error's code and message, or null when there is none.
        assertTrue("error " + (result.error == null ? null : result.error.getCode() + " " + result.error.getMessage()),
                result.error == null);
        assertTrue("callback off the main thread", result.onMainThread);
        return result.data;
    }
}
