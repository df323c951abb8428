package com.xiaomi.wifichain.wbapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.sina.weibo.sdk.api.a.d;
import com.sina.weibo.sdk.api.a.f;
import com.sina.weibo.sdk.api.a.g;
import com.sina.weibo.sdk.api.a.n;
import com.sina.weibo.sdk.exception.WeiboShareException;
import com.xiaomi.wifichain.R;
import com.xiaomi.wifichain.wxapi.ShareSuccessEvent;

import org.greenrobot.eventbus.EventBus;

public class WeiboEntryActivity extends Activity implements f.a_2 {

    private g weiboApi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        weiboApi = n.a(this, "YOUR_WEIBO_APP_KEY");
        try {
            if (weiboApi.a()) {
                weiboApi.c();
                weiboApi.a(getIntent(), this);
            }
        } catch (WeiboShareException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        weiboApi.a(intent, this);
    }

    @Override
    public void a(d response) {
        switch (response.b) {
            case 0:
                Toast.makeText(this, R.string.tool_week_usage_share_success, Toast.LENGTH_LONG).show();
                EventBus.getDefault().d(new ShareSuccessEvent());
                break;
            case 1:
            case 2:
                Toast.makeText(this, R.string.tool_week_usage_share_cancel, Toast.LENGTH_LONG).show();
                break;
        }
        finish();
    }
}
