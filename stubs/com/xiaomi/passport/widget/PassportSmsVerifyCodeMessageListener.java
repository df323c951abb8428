/* Stand-in for the sign-in SDK (not served): a plain replacement written from the app's callers. */
package com.xiaomi.passport.widget;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

/** Puts a received verification code on the clipboard, ready to paste into the page. */
public class PassportSmsVerifyCodeMessageListener {
    private final Activity activity;

    public PassportSmsVerifyCodeMessageListener(Activity activity) {
        this.activity = activity;
    }

    public void onVerifyCode(String code) {
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("code", code));
    }
}
