/* Stand-in for the sign-in SDK (not served): a plain replacement written from the app's callers. */
package com.xiaomi.accountsdk.utils;

import android.app.Activity;
import android.content.Intent;

import java.util.UUID;

/** Marks intents with this process's own sign, so a screen can tell them from foreign ones. */
public class ActivityExportSafetyGuardian {
    private static final String EXTRA_SIGN = "activity_export_safety_sign";
    private static final ActivityExportSafetyGuardian INSTANCE = new ActivityExportSafetyGuardian();
    private final String sign = UUID.randomUUID().toString();

    public static ActivityExportSafetyGuardian getInstance() {
        return INSTANCE;
    }

    public void sign(Activity activity, Intent intent) {
        if (intent != null) {
            intent.putExtra(EXTRA_SIGN, sign);
        }
    }

    public boolean checkSign(Activity activity, Intent intent) {
        return intent != null && sign.equals(intent.getStringExtra(EXTRA_SIGN));
    }
}
