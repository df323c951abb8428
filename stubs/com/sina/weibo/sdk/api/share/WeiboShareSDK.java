/*
 * Stand-in for the Weibo share SDK (the Weibo app is a host that is not here). The Weibo app
 * counts as installed when a package of that name is installed; a share request is handed to it
 * as an intent, and its answer comes back as an intent with the BaseResponse extras.
 */
package com.sina.weibo.sdk.api.share;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.sina.weibo.sdk.exception.WeiboShareException;

public class WeiboShareSDK {
    public static final String WEIBO_PACKAGE = "com.sina.weibo";
    public static final String ACTION_WEIBO_SHARE = "com.sina.weibo.sdk.action.ACTION_WEIBO_ACTIVITY";
    public static final String EXTRA_APP_KEY = "_weibo_appKey";
    public static final String EXTRA_APP_PACKAGE = "_weibo_appPackage";

    public static IWeiboShareAPI createWeiboAPI(final Context context, final String appKey) {
        return new IWeiboShareAPI() {
            private boolean registered;

            private PackageInfo weiboPackage() {
                try {
                    return context.getPackageManager().getPackageInfo(WEIBO_PACKAGE, 0);
                } catch (PackageManager.NameNotFoundException e) {
                    return null;
                }
            }

            @Override
            public boolean isWeiboAppInstalled() {
                return weiboPackage() != null;
            }

            @Override
            public int getWeiboAppSupportAPI() {
                PackageInfo info = weiboPackage();
                return info == null ? 0 : info.versionCode;
            }

            @Override
            public boolean registerApp() {
                if (!isWeiboAppInstalled()) {
                    throw new WeiboShareException("Weibo is not installed");
                }
                registered = true;
                return true;
            }

            @Override
            public boolean sendRequest(BaseRequest request) {
                if (!registered || !isWeiboAppInstalled()) {
                    return false;
                }
                Bundle extras = new Bundle();
                request.toBundle(extras);
                extras.putString(EXTRA_APP_KEY, appKey);
                extras.putString(EXTRA_APP_PACKAGE, context.getPackageName());
                Intent intent = new Intent(ACTION_WEIBO_SHARE).setPackage(WEIBO_PACKAGE).putExtras(extras);
                if (!(context instanceof android.app.Activity)) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                context.startActivity(intent);
                return true;
            }

            @Override
            public boolean handleWeiboResponse(Intent intent, IWeiboHandler.Response handler) {
                if (intent == null || intent.getExtras() == null
                        || !intent.getExtras().containsKey(BaseResponse.EXTRA_ERR_CODE)) {
                    return false;
                }
                handler.onResponse(new BaseResponse(intent.getExtras()));
                return true;
            }
        };
    }
}
