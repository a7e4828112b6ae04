// Stand-in for the legacy Crashlytics SDK's CrashlyticsCore: writes breadcrumbs to
// android.util.Log.
package com.crashlytics.android.core;

import android.util.Log;

public class CrashlyticsCore {
    static final String TAG = "CrashlyticsCore";

    public void log(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }
}
