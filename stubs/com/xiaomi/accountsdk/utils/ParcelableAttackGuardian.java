/* Stand-in for the sign-in SDK (not served): a plain replacement written from the app's callers. */
package com.xiaomi.accountsdk.utils;

import android.app.Activity;
import android.content.Intent;

/** An intent whose extras cannot be read back (a crafted parcel) fails the check. */
public class ParcelableAttackGuardian {
    public boolean safeCheck(Activity activity) {
        try {
            Intent intent = activity.getIntent();
            if (intent != null && intent.getExtras() != null) {
                intent.getExtras().keySet();
            }
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }
}
