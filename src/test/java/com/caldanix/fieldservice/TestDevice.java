package com.caldanix.fieldservice;

import android.os.Environment;

import androidx.core.content.FileProvider;

import com.caldanix.fieldservice.realm.RealmHelper;

import org.robolectric.shadows.ShadowStatFs;

import java.lang.reflect.Field;
import java.util.Map;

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
}
