/*
 * Passes a WebView's load progress to an optional ProgressController and hides the host activity's
 * loading view once the page reaches 90%. The activity's loading view is touched only when the
 * context is a BaseActivity2 that is still showing it. The class also supplies the default poster
 * image shown for video elements.
 */
package com.xiaomi.wifichain.module.webview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.xiaomi.wifichain.R;
import com.xiaomi.wifichain.base.BaseActivity2;
import com.xiaomi.wifichain.common.widget.progress.ProgressController;

/**
 * Shows the page's load progress on the progress bar (when there is one) and hides the host
 * activity's loading view once the page is nearly loaded.
 */
public class WebViewChromeClient extends WebChromeClient {
    private final Context context;
    private final ProgressController progressController;

    public WebViewChromeClient(Context context, ProgressController progressController) {
        this.context = context;
        this.progressController = progressController;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);
        // The controller may be null, and then only the loading view is handled.
        if (progressController != null) {
            progressController.setProgress(newProgress);
        }
        // newProgress runs from 0 to 100; the view is hidden at 90 or more, and only while it is
        // still shown, so later progress calls do nothing.
        if (newProgress >= 90 && context instanceof BaseActivity2 && ((BaseActivity2) context).isLoading()) {
            ((BaseActivity2) context).hideLoading();
        }
    }

    @Override
    public Bitmap getDefaultVideoPoster() {
        // The bitmap is decoded from the resource again on every call.
        return BitmapFactory.decodeResource(context.getResources(), R.drawable.video_poster);
    }
}
