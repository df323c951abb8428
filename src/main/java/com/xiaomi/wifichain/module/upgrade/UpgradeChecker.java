/*
 * Asks the upgrade API whether a newer version exists and reports the answer to the callback on
 * the main thread. A request is built from the device model, version name, channel, saved deviceId
 * and default locale. A reply counts only when it is non-null, has code 0 and carries data. The
 * accepted data goes into a static field, so every checker's getUpdateData returns the latest
 * accepted result. Network errors and rejected replies both go to onCheckUpgradeFailed.
 */
package com.xiaomi.wifichain.module.upgrade;

import android.content.Context;
import android.os.Build;

import com.xiaomi.wifichain.base.ChainApplication;
import com.xiaomi.wifichain.common.api.ApiRequests;
import com.xiaomi.wifichain.common.api.model.ThirdPartyResponse;
import com.xiaomi.wifichain.common.app.AppInfo;
import com.xiaomi.wifichain.common.channel.ChannelUtils;
import com.xiaomi.wifichain.common.feedback.AppLogger;
import com.xiaomi.wifichain.common.util.PrefUtils;

import java.util.Locale;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;

/**
 * Asks the upgrade service whether a newer version of the app is out. The last answer is kept for
 * every checker, so a screen can show the badge from a check made elsewhere.
 */
public class UpgradeChecker {
    /**
     * Static and written only on success, so it stays null until some check succeeds and keeps the
     * last good answer after a failed check.
     */
    private static ThirdPartyResponse.UpdateData updateData;

    private final UpgradeCallback callback;

    public UpgradeChecker(UpgradeCallback callback) {
        this.callback = callback;
    }

    public ThirdPartyResponse.UpdateData getUpdateData() {
        return updateData;
    }

    public void checkUpgrade() {
        Context context = ChainApplication.appContext;
        String version = AppInfo.getVersionName(context);
        String channel = ChannelUtils.getChannel(context);
        // An empty string is sent when no deviceId is stored.
        String deviceId = PrefUtils.getString(context, "deviceId", "");
        String locale = Locale.getDefault().toString();
        // Debug builds follow the daily build, release builds the upgrade service.
        Observable<ThirdPartyResponse.GrayUpgradeResponse> request = AppInfo.DEBUG
                ? ApiRequests.fetchGrayUpgrade(Build.MODEL, version, channel, deviceId, locale)
                : ApiRequests.fetchGrayUpgradeV2(Build.MODEL, version, channel, deviceId, locale);
        request.observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    // A null reply, a non-zero code or missing data counts as failure; the reply's
                    // msg becomes the exception message.
                    if (response == null || response.code != 0 || response.data == null) {
                        callback.onCheckUpgradeFailed(new IllegalStateException(response == null ? "empty upgrade response" : response.msg));
                        return;
                    }
                    // Stored before the callback runs, so getUpdateData already returns the new
                    // data inside onCheckUpgradeSuccess.
                    updateData = response.data;
                    callback.onCheckUpgradeSuccess(updateData);
                }, throwable -> {
                    AppLogger.error("checkUpgrade failed", throwable);
                    callback.onCheckUpgradeFailed(throwable);
                });
    }
}
