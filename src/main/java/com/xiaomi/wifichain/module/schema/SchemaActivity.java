/*
 * Turns a launch URI into a push-style message, hands it to the application's push manager, and
 * closes without showing any UI. The URI is parsed into a parameter map whose "pushid" entry is
 * filled from the link. It is forced to "default" when nobody is logged in, or when the link names
 * a user other than the logged-in one.
 */
package com.xiaomi.wifichain.module.schema;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.trello.rxlifecycle.components.support.RxFragmentActivity;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.wifichain.base.ChainApplication;
import com.xiaomi.wifichain.common.api.LoginManager;
import com.xiaomi.wifichain.common.feedback.AppLogger;
import com.xiaomi.wifichain.module.webview.SchemaUriParser;

import java.util.HashMap;

/**
 * 处理通过 schema 链接启动的请求.
 */
public class SchemaActivity extends RxFragmentActivity {

    private void processIntent(Intent intent) {
        if (intent != null && intent.getData() != null) {
            Uri uri = intent.getData();
            AppLogger.debug("SchemaActivity processIntent uri : " + uri.toString());
            SchemaUriParser schemaUriParser = new SchemaUriParser(uri.toString());
            schemaUriParser.parse();
            MiPushMessage message = new MiPushMessage();
            // A null map from the parser is replaced with an empty one so the puts below always
            // have a target.
            HashMap<String, String> params = schemaUriParser.getParams() == null ? new HashMap<String, String>() : schemaUriParser.getParams();

            if (LoginManager.getInstance().isLoggedIn()) {
                String userId = params.get("userId");
                // equals is called on the logged-in id, so a missing userId parameter gives false
                // here, but the isEmpty check below still lets it through.
                boolean isSameUser = LoginManager.getInstance().getPassportInfo().getUserId().equals(userId);
                // Links without a userId are treated like links for the current user.
                if (!TextUtils.isEmpty(userId) && !isSameUser) {
                    Toast.makeText(SchemaActivity.this, "当前账号不一致", Toast.LENGTH_SHORT).show();
                    params.put("pushid", "default");
                } else {
                    params.put("pushid", schemaUriParser.getPushId());
                    if (!TextUtils.isEmpty(schemaUriParser.getParam())) {
                        params.put("param", schemaUriParser.getParam());
                    }
                }
            } else {
                params.put("pushid", "default");
            }


            message.a(params);
            ChainApplication.pushManager.dispatchMessage(message);
        }

        // Runs whether or not the intent carried data, so this activity never stays open.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        processIntent(getIntent());
    }
}
