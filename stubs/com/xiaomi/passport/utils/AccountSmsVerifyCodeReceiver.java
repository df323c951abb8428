/* Stand-in for the sign-in SDK (not served): a plain replacement written from the app's callers. */
package com.xiaomi.passport.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import com.xiaomi.passport.widget.PassportSmsVerifyCodeMessageListener;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Picks the verification code out of an incoming SMS and hands it to the listener. */
public class AccountSmsVerifyCodeReceiver extends BroadcastReceiver {
    private static final Pattern CODE = Pattern.compile("\\b(\\d{4,8})\\b");
    private final PassportSmsVerifyCodeMessageListener listener;

    public AccountSmsVerifyCodeReceiver(PassportSmsVerifyCodeMessageListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        for (SmsMessage message : Telephony.Sms.Intents.getMessagesFromIntent(intent)) {
            Matcher matcher = CODE.matcher(String.valueOf(message.getMessageBody()));
            if (matcher.find()) {
                listener.onVerifyCode(matcher.group(1));
                return;
            }
        }
    }
}
