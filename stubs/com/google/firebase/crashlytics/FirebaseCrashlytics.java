/*
 * Stand-in for Firebase Crashlytics (crash reporting service). The served library cannot start here:
 * nothing in the app initialises a FirebaseApp and there is no manifest merge to register its
 * components. This keeps the calls the app makes and writes them to the Android log.
 */
package com.google.firebase.crashlytics;

import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public class FirebaseCrashlytics {
    private static final String TAG = "Crashlytics";
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private final Map<String, String> mKeys = new LinkedHashMap<>();

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void log(String message) {
        Log.i(TAG, message == null ? "null" : message);
    }

    public void recordException(Throwable throwable) {
        Log.e(TAG, "non-fatal " + mKeys, throwable);
    }

    public void setCustomKey(String key, String value) {
        synchronized (mKeys) {
            mKeys.put(key, value);
        }
    }
}
