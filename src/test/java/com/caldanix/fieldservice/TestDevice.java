package com.caldanix.fieldservice;

import android.os.Environment;

import com.caldanix.fieldservice.realm.RealmHelper;

import org.robolectric.shadows.ShadowStatFs;

/**
 * The device the tests run on: storage with free space (Robolectric's file systems report none)
 * and an empty database (the Realm stand-in keeps its data for the life of the test JVM).
 */
public final class TestDevice {

    private TestDevice() {
    }

    public static void fresh() {
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1 << 20, 1 << 19, 1 << 19);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 19, 1 << 19);
        RealmHelper.clearAll();
    }
}
