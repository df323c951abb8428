/*
 * Checks whether a command uses the wifichain scheme, then parses it and reads its path and
 * parameters, including an openInNewPage path with a non-empty url parameter. Every path through
 * handleUrl returns false.
 */
package com.xiaomi.wifichain.module.webview;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.WebView;

import java.util.HashMap;

public class UrlSchemeHandler {
    public static boolean handleUrl(Context context, WebView webView, SchemaUriParser command) {
        if ("wifichain".equals(command.getScheme())) {
            command.parse();
            String path = command.getPath();
            if (path == null) {
                return false;
            } else {
                HashMap<String, String> params = command.getParams();

                if (path.equals("openInNewPage") && params != null && !TextUtils.isEmpty(params.get("url"))) {
                    // no action is taken here
                }
            }
        }

        return false;
    }
}
