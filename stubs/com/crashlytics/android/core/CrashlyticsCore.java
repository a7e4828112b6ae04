// Stand-in for the legacy Crashlytics SDK's CrashlyticsCore: keeps the custom keys set with
// setString and writes breadcrumbs and caught exceptions (with those keys) to android.util.Log.
package com.crashlytics.android.core;

import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public class CrashlyticsCore {
    static final String TAG = "CrashlyticsCore";

    private final Map<String, String> keys = new LinkedHashMap<>();

    public void log(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    public void logException(Throwable throwable) {
        if (throwable == null) {
            Log.w(TAG, "logException called with null");
            return;
        }
        String keyText;
        synchronized (keys) {
            keyText = keys.toString();
        }
        Log.e(TAG, "Non-fatal exception, keys " + keyText, throwable);
    }

    public void setString(String key, String value) {
        if (key == null) {
            Log.w(TAG, "setString called with a null key");
            return;
        }
        synchronized (keys) {
            keys.put(key, value);
        }
    }
}
