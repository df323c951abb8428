/*
 * Receives the result of a Weibo share. onCreate builds the share API object and, only when the
 * Weibo app is installed, registers the app and hands the launching intent to the SDK; onNewIntent
 * passes later intents the same way. The SDK then calls onResponse, which shows a toast, posts a
 * ShareSuccessEvent on the default EventBus on success, and finishes the activity whatever the
 * code.
 */
package com.xiaomi.wifichain.wbapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.api.share.IWeiboHandler;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.exception.WeiboShareException;
import com.xiaomi.wifichain.R;
import com.xiaomi.wifichain.wxapi.ShareSuccessEvent;

import org.greenrobot.eventbus.EventBus;

public class WeiboEntryActivity extends Activity implements IWeiboHandler.Response {

    private IWeiboShareAPI weiboApi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        weiboApi = WeiboShareSDK.createWeiboAPI(this, "YOUR_WEIBO_APP_KEY");
        try {
            if (weiboApi.isWeiboAppInstalled()) {
                weiboApi.registerApp();
                weiboApi.handleWeiboResponse(getIntent(), this);
            }
        } catch (WeiboShareException e) {
            e.printStackTrace();
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        weiboApi.handleWeiboResponse(intent, this);
    }

    @Override
    public void onResponse(BaseResponse response) {
        // Code 0 counts as success. Codes 1 and 2 share the cancel toast. Any other code shows
        // nothing but still reaches finish().
        switch (response.errCode) {
            case 0:
                Toast.makeText(this, R.string.tool_week_usage_share_success, Toast.LENGTH_LONG).show();
                EventBus.getDefault().post(new ShareSuccessEvent());
                break;
            case 1:
            case 2:
                Toast.makeText(this, R.string.tool_week_usage_share_cancel, Toast.LENGTH_LONG).show();
                break;
        }
        finish();
    }
}
