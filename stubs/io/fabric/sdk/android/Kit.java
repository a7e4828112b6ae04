// Stand-in for the legacy Fabric SDK's Kit: the base of a component handed to Fabric.with,
// started once with the application context when Fabric is initialised.
package io.fabric.sdk.android;

import android.content.Context;

public abstract class Kit {
    private Context context;

    /** Called once by Fabric.with with the application context. */
    void start(Context context) {
        this.context = context;
        onStart();
    }

    public Context getContext() {
        return context;
    }

    /** Set-up work of the kit, run when Fabric starts it. */
    protected abstract void onStart();
}
