/* Stand-in for the sign-in SDK (not served): a plain replacement written from the app's callers. */
package com.xiaomi.passport.ui;

import android.app.Activity;

/** The sign-in SDK's base for its own screens. */
public class BaseActivity extends Activity {
}
