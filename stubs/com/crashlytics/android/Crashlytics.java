// Stand-in for the legacy Crashlytics SDK's Crashlytics kit: registered through Fabric.with,
// reached through getInstance() once Fabric is initialised; its public core does the
// logging (android.util.Log).
package com.crashlytics.android;

import com.crashlytics.android.core.CrashlyticsCore;

import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
    public final CrashlyticsCore core;

    public Crashlytics() {
        core = new CrashlyticsCore();
    }

    @Override
    protected void onStart() {
        core.log("Crashlytics started for " + getContext().getPackageName());
    }

    /** The kit Fabric was initialised with, or null before Fabric.with. */
    public static Crashlytics getInstance() {
        return Fabric.getKit(Crashlytics.class);
    }
}
