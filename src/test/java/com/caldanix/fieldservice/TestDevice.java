package com.caldanix.fieldservice;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import androidx.core.content.FileProvider;

import com.caldanix.fieldservice.realm.RealmHelper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * The device the tests run on, as a new process finds it: storage with free space (Robolectric's
 * file systems report none), an empty database (the Realm stand-in keeps its data for the life of
 * the test JVM) and no file-provider roots remembered from an earlier test's folders.
 */
public final class TestDevice {

    private TestDevice() {
    }

    public static void fresh() {
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1 << 20, 1 << 19, 1 << 19);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 19, 1 << 19);
        RealmHelper.clearAll();
        try {
            Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs what the main looper has due. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The intent the launcher starts the app with. */
    public static Intent launchIntent() {
        return RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
    }

    /**
     * Runs the main looper until the condition holds (work on the app's background threads), 5 s at
     * most; returns whether it holds.
     */
    public static boolean await(BooleanSupplier condition) {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        idle();
        return condition.getAsBoolean();
    }
}
