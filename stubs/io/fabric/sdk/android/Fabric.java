// Stand-in for the legacy Fabric SDK's Fabric: a process-wide registry of kits. The first
// with(context, kits...) initialises it and starts the kits; later calls keep the first set.
// isInitialized() is true from then on.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Fabric {
    static final String TAG = "Fabric";

    private static volatile Fabric singleton;

    private final Context context;
    private final List<Kit> kits;

    private Fabric(Context context, List<Kit> kits) {
        this.context = context;
        this.kits = kits;
    }

    public static Fabric with(Context context, Kit... kits) {
        if (singleton == null) {
            synchronized (Fabric.class) {
                if (singleton == null) {
                    Context appContext = context.getApplicationContext() != null
                            ? context.getApplicationContext() : context;
                    List<Kit> list = new ArrayList<>();
                    Collections.addAll(list, kits);
                    Fabric fabric = new Fabric(appContext, Collections.unmodifiableList(list));
                    for (Kit kit : list) {
                        kit.start(appContext);
                    }
                    singleton = fabric;
                    Log.i(TAG, "Initialized with " + list.size() + " kit(s)");
                }
            }
        }
        return singleton;
    }

    public static boolean isInitialized() {
        return singleton != null;
    }

    /** The started kit of the given class, or null when Fabric is not initialised or lacks it. */
    public static <T extends Kit> T getKit(Class<T> kitClass) {
        Fabric fabric = singleton;
        if (fabric == null) {
            return null;
        }
        for (Kit kit : fabric.kits) {
            if (kitClass.isInstance(kit)) {
                return kitClass.cast(kit);
            }
        }
        return null;
    }
}
