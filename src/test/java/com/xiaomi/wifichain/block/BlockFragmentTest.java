/*
 * Drives BlockFragment inside MainActivity, its default tab, against BackendServer. It covers the
 * balance and growth factor from the summary, the coin balls, tapping and failed collects, the
 * countdown when no balls remain, keeping balls across tab switches, and the links. setUp signs in
 * a fresh user and takes today's login award before any tab opens. Each test then opens the tab
 * and uses waitFor, so the main looper and the backend answers both run. await calls ApiRequests
 * directly to compare the screen with the server's state.
 */
package com.xiaomi.wifichain.block;

import static com.xiaomi.wifichain.block.BlockTestSupport.await;
import static com.xiaomi.wifichain.block.BlockTestSupport.signIn;
import static com.xiaomi.wifichain.block.BlockTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.SoundPool;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.xiaomi.wifichain.R;
import com.xiaomi.wifichain.block.task.TaskActivity;
import com.xiaomi.wifichain.common.api.ApiRequests;
import com.xiaomi.wifichain.common.api.model.BaseResponse;
import com.xiaomi.wifichain.common.api.model.Block;
import com.xiaomi.wifichain.main.MainActivity;
import com.xiaomi.wifichain.module.webview.CommonWebActivity;
import com.xiaomi.wifichain.module.webview.WebUrls;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.time.Duration;

/**
 * The 米粒 tab as MainActivity shows it (its default tab), against the backend replacement. A new
 * user gets three coin balls at the first summary.
 */
@RunWith(RobolectricTestRunner.class)
public class BlockFragmentTest {

    /**
     * Set by openTab() in each test; the helpers below read views from it.
     */
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // A new user id each time gives three fresh balls at the first summary.
        signIn();
        // Today's login award is taken first, so the tab's own login tip request cannot change
        // the balance while the summary loads.
        BlockTestSupport.<String>await(ApiRequests::refreshLogin);
    }

    private void openTab() {
        // setup() runs the lifecycle, and the tab starts its summary request without further
        // prompting.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The current draw view: the fragment replaces it for each new list of balls. */
    private ViewGroup drawView() {
        // Returns null while the layout is empty, for example after the last ball; otherwise it
        // returns the current draw view at index 0.
        ViewGroup layout = (ViewGroup) activity.findViewById(R.id.block_draw_view_layout);
        return layout.getChildCount() == 0 ? null : (ViewGroup) layout.getChildAt(0);
    }

    private int ballCount() {
        // Each child of the draw view is one ball.
        return drawView() == null ? 0 : drawView().getChildCount();
    }

    /**
     * Collects every uncollected ball through the API before the tab opens, so the tab starts with
     * none.
     */
    private void collectAllOnServer() throws Exception {
        Block.SummaryInfo summary = await(ApiRequests::requestSummary);
        for (Block.UnCollectedItemInfo ball : summary.uncollected) {
            BlockTestSupport.<BaseResponse>await(cb -> ApiRequests.collectMiliReward(ball.id, cb));
        }
    }

    @Test
    public void showsTheBalanceWithTheServersDecimalsAndTheBalls() throws Exception {
        openTab();
        waitFor(() -> ballCount() == 3);
        Block.SummaryInfo server = await(ApiRequests::requestSummary);
        // The balance shows the server's string unchanged, so its three decimals (for example
        // "12.345") are kept.
        assertEquals(server.mili, text(R.id.block_count_tv));
        assertTrue(server.mili, server.mili.matches("\\d+\\.\\d{3}"));
        assertEquals(String.valueOf(server.growthFactor), text(R.id.growth_factor_tv));
        assertEquals(server.uncollected.get(0).num, ((TextView) drawView().getChildAt(0)).getText().toString());
        // While balls are present the countdown text stays INVISIBLE.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.block_grow_time_tv).getVisibility());
    }

    @Test
    public void tappingABallAddsItsValueAtOncePlaysTheSoundAndCollectsIt() throws Exception {
        openTab();
        waitFor(() -> ballCount() == 3);
        // BigDecimal adds exactly. For example 1.200 plus a ball of 0.035 gives "1.235", with the
        // scale kept by toPlainString.
        BigDecimal before = new BigDecimal(text(R.id.block_count_tv));
        TextView ball = (TextView) drawView().getChildAt(0);
        BigDecimal num = new BigDecimal(ball.getText().toString());

        // performClick runs synchronously, and the balance is checked right after it, before the
        // server has answered.
        ball.performClick();

        assertEquals(before.add(num).toPlainString(), text(R.id.block_count_tv));
        // The private soundPool is read by reflection; its shadow records which resources were
        // played.
        Field soundPool = BlockFragment.class.getDeclaredField("soundPool");
        soundPool.setAccessible(true);
        assertTrue(shadowOf((SoundPool) soundPool.get(blockFragment())).wasResourcePlayed(R.raw.pop_drip_ratchet));
        // After the collect succeeds the ball is removed, leaving 2, and the server's balance
        // matches the shown one.
        waitFor(() -> ballCount() == 2);
        Block.SummaryInfo server = await(ApiRequests::requestSummary);
        assertEquals(before.add(num), new BigDecimal(server.mili));
        assertEquals(2, server.uncollected.size());
    }

    @Test
    public void aFailedCollectRestoresTheBalanceAndTheBall() throws Exception {
        openTab();
        waitFor(() -> ballCount() == 3);
        String balance = text(R.id.block_count_tv);
        // The first ball is collected elsewhere, so the tab's request for it fails.
        Block.SummaryInfo server = await(ApiRequests::requestSummary);
        // The first ball is collected directly, so the tab's own request for it fails.
        BlockTestSupport.<BaseResponse>await(cb -> ApiRequests.collectMiliReward(server.uncollected.get(0).id, cb));

        // The tap raises the balance at once; the failed answer later puts it back.
        drawView().getChildAt(0).performClick();
        assertNotEquals(balance, text(R.id.block_count_tv));
        waitFor(() -> balance.equals(text(R.id.block_count_tv)));

        // The toast text starts with the failure prefix, followed by the error.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("领取失败: "));
        assertEquals(3, ballCount());
        drawView().getChildAt(0).performClick();
        // The restored ball can be tapped again, and that tap raises the balance again.
        assertNotEquals("the ball can be tapped again", balance, text(R.id.block_count_tv));
        // That request fails too; its answer must come before the next test starts the app.
        waitFor(() -> balance.equals(text(R.id.block_count_tv)));
    }

    @Test
    public void afterTheLastBallTheSummaryReloadsIntoTheCountdown() throws Exception {
        openTab();
        waitFor(() -> ballCount() == 3);
        // Taps the first remaining ball each round and waits for the count to reach 2, then 1,
        // then 0.
        for (int left = 2; left >= 0; left--) {
            drawView().getChildAt(0).performClick();
            final int expected = left;
            waitFor(() -> ballCount() == expected);
        }
        View timeTv = activity.findViewById(R.id.block_grow_time_tv);
        // After the last ball the summary reloads and the countdown shows text ending " 后收获"; no
        // draw view is left.
        waitFor(() -> timeTv.getVisibility() == View.VISIBLE && text(R.id.block_grow_time_tv).endsWith(" 后收获"));
        assertNull(drawView());
        assertEquals(await(ApiRequests::requestSummary).mili, text(R.id.block_count_tv));
    }

    @Test
    public void withoutBallsTheCountdownRunsAndReloadsWhenItEnds() throws Exception {
        collectAllOnServer();
        openTab();
        View timeTv = activity.findViewById(R.id.block_grow_time_tv);
        waitFor(() -> timeTv.getVisibility() == View.VISIBLE && text(R.id.block_grow_time_tv).contains("分"));
        assertEquals(0, ballCount());

        // The clock runs to the last minute, which shows seconds only; when the countdown ends,
        // only a reload of the summary starts it again from the server's next distribution.
        for (int i = 0; i < 70 && text(R.id.block_grow_time_tv).contains("分"); i++) {
            // Each turn advances the clock one minute, capped at 70 turns, until the text no
            // longer holds the minutes unit.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        }
        // Steps one second at a time, up to 300 turns. The 20 ms real sleep gives the reload's
        // backend answer time to arrive.
        for (int i = 0; i < 300 && !text(R.id.block_grow_time_tv).contains("分"); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(20);
        }
        // The minutes unit is back, so the countdown restarted from a reloaded summary, and there
        // are still no balls.
        assertTrue(text(R.id.block_grow_time_tv), text(R.id.block_grow_time_tv).contains("分"));
        assertEquals(0, ballCount());
    }

    @Test
    public void returningToTheTabKeepsItsBallsWithoutAReload() throws Exception {
        openTab();
        waitFor(() -> ballCount() == 3);
        // Keeps the current draw view, so returning from the other tab can be shown to reuse that
        // same instance instead of reloading.
        ViewGroup balls = drawView();
        activity.findViewById(R.id.main_mine).performClick();
        // Runs the tab switch's posted work before switching back.
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.main_block).performClick();
        assertSame(balls, drawView());
        assertEquals(3, ballCount());
    }

    @Test
    public void theLinksOpenTheirPagesAndSpeedUpOpensTheTaskList() throws Exception {
        openTab();
        // Each link must start its screen, and each web page must carry its WebUrls constant as
        // "common_web_url".
        assertOpens(R.id.block_record_layout, CommonWebActivity.class, WebUrls.RECORD);
        assertOpens(R.id.exchange_layout, CommonWebActivity.class, WebUrls.EXCHANGE);
        assertOpens(R.id.block_guide_tv, CommonWebActivity.class, WebUrls.GUIDE);
        assertOpens(R.id.speed_up_layout, TaskActivity.class, null);
    }

    private void assertOpens(int viewId, Class<?> screen, String url) {
        activity.findViewById(viewId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedActivity takes the oldest started intent, so each call checks the screen
        // opened by its own click, in order.
        Intent next = shadowOf((Application) ApplicationProvider.getApplicationContext()).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        if (url != null) {
            assertEquals(url, next.getStringExtra("common_web_url"));
        }
    }

    private BlockFragment blockFragment() {
        // Searches the activity's fragments for the tab and throws an AssertionError if none is a
        // BlockFragment.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof BlockFragment) {
                return (BlockFragment) fragment;
            }
        }
        throw new AssertionError("no BlockFragment");
    }
}
