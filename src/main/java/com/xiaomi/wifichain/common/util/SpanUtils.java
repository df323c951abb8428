/*
 * Builds link text for a TextView: plain text followed by a coloured clickable tail without
 * underline, which opens a web page inside the app.
 */
package com.xiaomi.wifichain.common.util;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import com.xiaomi.wifichain.module.webview.CommonWebActivity;

public class SpanUtils {

    /**
     * Sets the text of textRes followed by the text of linkRes; the latter, in colorRes, opens url
     * in the app's web page.
     */
    public static void setClickableText(TextView textView, int textRes, int linkRes, int colorRes, final String url) {
        final Context context = textView.getContext();
        SpannableStringBuilder builder = new SpannableStringBuilder(context.getString(textRes));
        // The link span starts where the plain text ends. For "Agree to " followed by "Terms", it
        // covers 9 to 14.
        int start = builder.length();
        builder.append(context.getString(linkRes));
        // EXCLUSIVE_EXCLUSIVE keeps text inserted later at either edge out of the link.
        builder.setSpan(new ColorClickSpan(context.getResources().getColor(colorRes), false,
                new ColorClickSpan.OnSpanClickListener() {
                    @Override
                    public void onClick() {
                        CommonWebActivity.start(context, url);
                    }
                }), start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(builder);
        // Without LinkMovementMethod the view does not pass touches to the span, so the link would
        // never fire.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
