/*
 * Tests the unbind paths and the bound-WiFi screen end to end, against the app's real API calls.
 * Each test signs in a fresh user, binds a network through the API with bind(), sets the shadowed
 * WiFi state and then builds the screen with Robolectric. It drives the screen with click and
 * waitFor, which run the main looper until a view or the activity reaches the expected state. It
 * finally asks the backend through hasBound whether the binding is gone. The helpers bind,
 * newBssid and text are shared with WiFiFragmentTest.
 */
package com.xiaomi.wifichain.wifi;

import static com.xiaomi.wifichain.wifi.WiFiFragmentTest.bind;
import static com.xiaomi.wifichain.wifi.WiFiFragmentTest.newBssid;
import static com.xiaomi.wifichain.wifi.WiFiFragmentTest.text;
import static com.xiaomi.wifichain.wifi.device.WifiTestSupport.await;
import static com.xiaomi.wifichain.wifi.device.WifiTestSupport.awaitScans;
import static com.xiaomi.wifichain.wifi.device.WifiTestSupport.click;
import static com.xiaomi.wifichain.wifi.device.WifiTestSupport.connect;
import static com.xiaomi.wifichain.wifi.device.WifiTestSupport.grantLocation;
import static com.xiaomi.wifichain.wifi.device.WifiTestSupport.sendConnectivityChange;
import static com.xiaomi.wifichain.wifi.device.WifiTestSupport.signIn;
import static com.xiaomi.wifichain.wifi.device.WifiTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.wifi.WifiConfiguration.KeyMgmt;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.xiaomi.wifichain.R;
import com.xiaomi.wifichain.common.api.ApiRequests;
import com.xiaomi.wifichain.common.api.model.Wifi;
import com.xiaomi.wifichain.common.widget.dialog.CommonDialog;
import com.xiaomi.wifichain.mine.BoundedWiFiActivity;
import com.xiaomi.wifichain.mine.MineTests;
import com.xiaomi.wifichain.module.terminal.TerminalActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Unbinding from the bind dialog, the WiFi detail page and the bound-WiFi screen; the bound-WiFi
 * screen (Mine) and the detail page it opens.
 */
@RunWith(RobolectricTestRunner.class)
public class UnbindAndBoundedWiFiTest {

    /**
     * Joins the app's lan-scan threads so that a scan started here posts its result before this
     * test's looper goes away.
     */
    @After
    public void tearDown() throws Exception {
        awaitScans();
    }

    /**
     * Asks myBound through await, which pumps the main looper until the callback fires and throws
     * the ApiError if the request fails; false means no network lists this user as owner.
     */
    private static boolean hasBound() throws Exception {
        return ((Wifi.MyBound) await(ApiRequests::requestMyBound)).hasBound;
    }

    /**
     * setup() takes the screen through create, start and resume, so its first requests are already
     * sent; callers still need waitFor for the answers.
     */
    private Activity startBounded() {
        return Robolectric.buildActivity(BoundedWiFiActivity.class).setup().get();
    }

    /** The detail page of the user's bound network, opened from the bound-WiFi screen's row. */
    private Activity openDetail(Activity bounded) throws Exception {
        // The tap does not start anything by itself; it only records the intent on the
        // application's shadow, and the test reads it back from there.
        click(bounded.findViewById(R.id.my_bind_wifi_first_layout));
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Fails here if the row opens anything but TerminalActivity; a null component would throw
        // instead.
        assertEquals(TerminalActivity.class.getName(), intent.getComponent().getClassName());
        Activity detail = Robolectric.buildActivity(TerminalActivity.class, intent).setup().get();
        // The connectivity broadcast goes out only after setup, so it reaches a detail page that
        // already exists.
        sendConnectivityChange();
        return detail;
    }

    /**
     * Home is bound but the phone is on Other, so the dialog opens in its already-bound state and
     * its positive button unbinds.
     */
    @Test
    public void unbindFromTheBindDialog() throws Exception {
        signIn();
        bind("Home", newBssid());
        String other = newBssid();
        connect("Other", other, KeyMgmt.WPA_PSK);
        // A plain Activity serves only as the dialog's context, and its shadow records the
        // activity the dialog starts.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // as the task list opens it for the bind-WiFi task
        WifiBindDialogView dialogView = (WifiBindDialogView) LayoutInflater.from(host)
                .inflate(R.layout.wifi_bind_dialog_layout, null, false);
        CommonDialog dialog = new CommonDialog.Builder(host).setView(dialogView).create();
        // The view gets its dialog before show(), in the same order the task list uses.
        dialogView.setDialog(dialog);
        dialog.show();
        dialogView.setWifiInfo(null, null, "Other", other);
        // The bind layout becomes visible only once the view has the backend's answer, so the text
        // check that follows is not racing it.
        waitFor(() -> dialogView.findViewById(R.id.wifi_bind_layout).getVisibility() == View.VISIBLE);
        assertEquals("你已绑定 Home", ((TextView) dialogView.findViewById(R.id.wifi_bind_ssid_tv)).getText().toString());
        click(dialogView.findViewById(R.id.dialog_pos_btn));
        // unbound, the account may bind this network: the dialog hands over to BindWiFiActivity
        waitFor(() -> shadowOf(host).peekNextStartedActivity() != null);
        assertFalse(hasBound());
    }

    /**
     * Binds Home and connects to it, so the bound screen shows Home and the detail page treats the
     * phone as connected to the user's own network.
     */
    @Test
    public void boundScreenShowsTheNetworkAndItsDetailPageScansAndUnbinds() throws Exception {
        signIn();
        grantLocation();
        String bssid = newBssid();
        bind("Home", bssid);
        connect("Home", bssid, KeyMgmt.WPA_PSK);
        Activity bounded = startBounded();
        waitFor(() -> bounded.findViewById(R.id.binded_wifi_layout).getVisibility() == View.VISIBLE);
        assertEquals("Home", text(bounded, R.id.bounded_wifi_tv).getText().toString());

        Activity detail = openDetail(bounded);
        RecyclerView list = (RecyclerView) detail.findViewById(R.id.device_recyclerView);
        waitFor(() -> list.getAdapter().getItemCount() == 5);
        assertEquals("已连接我绑定的WiFi", text(detail, R.id.my_bind_wifi_tips_tv).getText().toString());
        // The unbind button does not unbind at once; it opens a confirmation dialog, and only its
        // OK button goes on.
        click(text(detail, R.id.unbind_wifi_btn));
        Dialog confirm = ShadowDialog.getLatestDialog();
        clickPositive(confirm);
        // The detail page finishes only after the unbind has succeeded, and only then is the
        // backend checked.
        waitFor(() -> detail.isFinishing());
        assertFalse(hasBound());
    }

    /**
     * No connect here, because the bound screen lists the binding from the backend alone.
     */
    @Test
    public void unbindFromTheBoundScreen() throws Exception {
        signIn();
        bind("Home", newBssid());
        Activity bounded = startBounded();
        waitFor(() -> bounded.findViewById(R.id.binded_wifi_layout).getVisibility() == View.VISIBLE);
        ViewGroup layout = (ViewGroup) bounded.findViewById(R.id.binded_wifi_layout);
        // The unbind control is taken as the last child of the bound layout, so reordering that
        // layout's children breaks this test.
        click(layout.getChildAt(layout.getChildCount() - 1));
        waitFor(bounded::isFinishing);
        assertFalse(hasBound());
    }

    /**
     * The second signIn switches to a new user, so Home belongs to the first user and the new user
     * has nothing bound.
     */
    @Test
    public void notBoundTheScreenOffersToBindAndSaysWhyWhenTheNetworkIsTaken() throws Exception {
        signIn();
        String bssid = newBssid();
        bind("Home", bssid);
        signIn();
        connect("Home", bssid, KeyMgmt.WPA_PSK);
        Activity bounded = startBounded();
        waitFor(() -> bounded.findViewById(R.id.no_bind_wifi_layout).getVisibility() == View.VISIBLE);
        click(bounded.findViewById(R.id.goto_bind_tv));
        // The dialog exists only after the tap's request returns, so it is null-checked before its
        // status layout is read.
        waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.speedup_bind_status_layout).getVisibility() == View.VISIBLE);
        assertEquals("Home 已被绑定", ((TextView) ShadowDialog.getLatestDialog()
                .findViewById(R.id.task_bind_dialog_title_tv)).getText().toString());
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.task_dialog_help_tv).getVisibility() == View.VISIBLE);
    }

    /**
     * Finds the button by its text, read from the same string resource the dialog uses, so a
     * change to that text carries over here.
     */
    private static void clickPositive(Dialog dialog) throws Exception {
        // CommonDialog's positive button: the view showing the common_ok_button text
        String ok = dialog.getContext().getString(R.string.common_ok_button);
        click(MineTests.findText(dialog.getWindow().getDecorView(), ok));
    }
}
