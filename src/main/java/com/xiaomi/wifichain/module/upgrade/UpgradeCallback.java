package com.xiaomi.wifichain.module.upgrade;

import com.xiaomi.wifichain.common.api.model.ThirdPartyResponse;

/**
 * Results of UpgradeChecker.checkUpgrade(), delivered on the main thread.
 */
public interface UpgradeCallback {
    void onCheckUpgradeSuccess(ThirdPartyResponse.UpdateData updateData);

    void onCheckUpgradeFailed(Throwable throwable);

    void onUpgradeFinished();
}
