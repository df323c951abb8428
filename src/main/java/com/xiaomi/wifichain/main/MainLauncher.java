/*
 * Starts MainActivity from the application context with an action code and optional extras.
 * NEW_TASK is required outside an activity, and CLEAR_TOP removes the activities above an existing
 * MainActivity.
 */
package com.xiaomi.wifichain.main;

import android.content.Intent;
import android.os.Bundle;

import com.xiaomi.wifichain.base.ChainApplication;

public class MainLauncher {


    public static void launchMain(int action, Bundle extraData) {
        Intent mainIntent = new Intent(ChainApplication.appContext, MainActivity.class);

        mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        mainIntent.putExtra("key_intent_action", action);

        if (extraData != null) {
            mainIntent.putExtras(extraData);
        }
        ChainApplication.appContext.startActivity(mainIntent);
    }
}
