/*
 * Tests the version check behind the Mine tab's version row against a backend that advertises a
 * version, while the app itself is at 1.0.0. Each test signs in and opens the Mine tab, then polls
 * for asynchronous results. A dialog counts as an upgrade offer only if its views contain the
 * expected release-notes text. Tear-down puts the advertised version back to 1.1.0 so a test that
 * changes it can't leak into others. The scenarios are: a newer version, an offer accepted at
 * startup with EventBus errors collected, an equal version, and a failed check.
 */
package com.xiaomi.wifichain.module.upgrade;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;

import com.xiaomi.wifichain.R;
import com.xiaomi.wifichain.main.MainActivity;
import com.xiaomi.wifichain.mine.MineTests;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.SubscriberExceptionEvent;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The version row of the Mine tab asks the upgrade service (the backend holds 1.1.0 by default,
 * the app is 1.0.0).
 */
@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {
    private MainActivity main;
    /**
     * Collects the throwables EventBus reports while this test instance is registered; only the
     * startup-offer test registers it.
     */
    private final List<Throwable> failures = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        MineTests.signIn();
    }

    @After
    public void tearDown() {
        // The advertised version lives on the backend across tests, so it is reset even after
        // tests that set it to 1.0.0 or null.
        BackendServer.holdVersion("1.1.0");
    }

    private void checkFromTheVersionRow() {
        main = MineTests.openMine();
        // Recorded dialogs are cleared before the tap so that later counts see only what the tap
        // produced.
        ShadowDialog.reset();
        main.findViewById(R.id.setting_version).performClick();
    }

    private int upgradeDialogs() {
        // Builds the exact notes text a 1.1.0 dialog shows from the same string resource. Each
        // shown dialog whose decor view contains this text adds one to the count.
        String notes = main.getString(R.string.upgrade_dialog_notes, "1.1.0", "修复已知问题，提升绑定WiFi的成功率");
        int count = 0;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            count += MineTests.findText(dialog.getWindow().getDecorView(), notes) != null ? 1 : 0;
        }
        return count;
    }

    @Test
    public void newerVersionShowsNotesAndBadgeThenDownloadsToTheInstaller() throws Exception {
        main = MineTests.openMine();
        // the main screen checks when it is created and again when it resumes; a later answer
        // replaces its dialog's download, so the row is tapped once both are in
        MineTests.waitFor("the start's two upgrade dialogs", () -> upgradeDialogs() == 2);
        ShadowDialog.reset();
        main.findViewById(R.id.setting_version).performClick();
        MineTests.waitFor("the row's upgrade dialog", () -> upgradeDialogs() == 1);
        assertEquals(View.VISIBLE, main.findViewById(R.id.setting_version_badge_iv).getVisibility());

        // Makes canRequestPackageInstalls report true before the download is accepted.
        shadowOf(main.getPackageManager()).setCanRequestPackageInstalls(true);
        MineTests.tapInDialog(main.getString(R.string.upgrade_now));
        // A one-element array lets the lambda keep the intent it finds, because captured locals
        // must be effectively final.
        Intent[] installer = new Intent[1];
        MineTests.waitFor("the installer", () -> {
            Intent next = shadowOf(main.getApplication()).getNextStartedActivity();
            // Started intents other than the APK view are skipped, and the first installer intent
            // seen is kept.
            if (next != null && "application/vnd.android.package-archive".equals(next.getType())) {
                installer[0] = next;
            }
            return installer[0] != null;
        });
        // the download showed its progress, and the dialog is gone with the download
        Dialog progress = null;
        // Keeps the last ProgressDialog shown; it must exist and must already be dismissed.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof ProgressDialog) {
                progress = dialog;
            }
        }
        assertNotNull(progress);
        assertFalse(progress.isShowing());
        // The file name is built from the version, and its content must match what the backend
        // serves for 1.1.0.
        File apk = new File(main.getExternalFilesDir("Download"), "wifichain_1.1.0.apk");
        assertEquals("app stand-in package, version 1.1.0", new String(Files.readAllBytes(apk.toPath()), "UTF-8"));
    }

    /**
     * EventBus posts a SubscriberExceptionEvent when a subscriber throws. Recording it turns an
     * exception inside a handler into a visible test failure.
     */
    @Subscribe
    public void onSubscriberException(SubscriberExceptionEvent event) {
        failures.add(event.throwable);
    }

    @Test
    public void theStartsOfferDownloadsWithTheMineTabOpen() {
        main = MineTests.openMine();
        MineTests.waitFor("the start's two upgrade dialogs", () -> upgradeDialogs() == 2);
        // The test is registered only around the accept-and-download step, and is unregistered in
        // finally so later tests don't receive events.
        EventBus.getDefault().register(this);
        try {
            shadowOf(main.getPackageManager()).setCanRequestPackageInstalls(true);
            MineTests.tapInDialog(main.getString(R.string.upgrade_now));
            MineTests.waitFor("the installer", () -> {
                // Each poll drains the whole queue, because other activities may have been started
                // before the installer.
                for (Intent next; (next = shadowOf(main.getApplication()).getNextStartedActivity()) != null; ) {
                    if ("application/vnd.android.package-archive".equals(next.getType())) {
                        return true;
                    }
                }
                return false;
            });
        } finally {
            EventBus.getDefault().unregister(this);
        }
        // the tab made no check, so it has no download of its own to follow
        assertEquals("[]", failures.toString());
    }

    @Test
    public void noNewerVersionSaysSo() {
        // The backend advertises the app's own version, so no upgrade is offered.
        BackendServer.holdVersion("1.0.0");
        checkFromTheVersionRow();
        MineTests.waitFor("the latest-version toast",
                () -> main.getString(R.string.upgrade_latest_version).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, main.findViewById(R.id.setting_version_badge_iv).getVisibility());
    }

    @Test
    public void failedCheckToasts() {
        // With no version held, the check fails.
        BackendServer.holdVersion(null);
        checkFromTheVersionRow();
        MineTests.waitFor("the failure toast", () -> "检查失败，请稍后重试".equals(ShadowToast.getTextOfLatestToast()));
    }
}
