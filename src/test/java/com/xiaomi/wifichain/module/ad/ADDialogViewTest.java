/*
 * Robolectric tests of the ad dialog view. show writes a 4x4 PNG into the cache directory,
 * inflates the ad layout and shows the ad with that file, a link and the ad id ad1. It then waits
 * until the image is set and the progress layout is gone. One test taps the image and expects a
 * web activity started with the link and the ad closed. The other taps close and expects a stored
 * flag keyed by user and ad.
 */
package com.xiaomi.wifichain.module.ad;

import static com.xiaomi.wifichain.module.push.PushTestSupport.signIn;
import static com.xiaomi.wifichain.block.BlockTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;

import com.xiaomi.wifichain.R;
import com.xiaomi.wifichain.common.widget.dialog.CommonDialog;
import com.xiaomi.wifichain.module.webview.CommonWebActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ADDialogViewTest {
    private static final String LINK = "https://web.wifichain.com/record";

    private ADDialogView show(Activity activity) throws Exception {
        File image = new File(activity.getCacheDir(), "ad.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        // Inflated without a parent; showAd returns the dialog that hosts the view.
        ADDialogView view = (ADDialogView) LayoutInflater.from(activity).inflate(R.layout.common_ad_dialog_layout, null);
        CommonDialog dialog = view.showAd(image.getAbsolutePath(), LINK, "ad1");
        assertTrue(dialog.isShowing());
        // Polls because the image is set and the progress layout hidden only after showAd has
        // returned.
        waitFor(() -> view.bgIv.getDrawable() != null && view.pbLayout.getVisibility() == View.GONE);
        return view;
    }

    @Test
    public void tapOnTheImageOpensTheLink() throws Exception {
        signIn();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ADDialogView view = show(activity);
        view.bgIv.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent web = shadowOf(activity).getNextStartedActivity();
        // isAssignableFrom also accepts a subclass of CommonWebActivity as the started class.
        assertTrue(CommonWebActivity.class.isAssignableFrom(Class.forName(web.getComponent().getClassName())));
        assertEquals(LINK, web.getStringExtra("common_web_url"));
        assertFalse(view.isAdShowing());
    }

    @Test
    public void closeIsRememberedForTheUserAndAd() throws Exception {
        String userId = signIn();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ADDialogView view = show(activity);
        view.closeIv.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(view.isAdShowing());
        // The key is the signed-in user's id, an underscore and the ad id, e.g. "<userId>_ad1".
        // The false default makes a missing key fail the check.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean(userId + "_ad1", false));
    }
}
