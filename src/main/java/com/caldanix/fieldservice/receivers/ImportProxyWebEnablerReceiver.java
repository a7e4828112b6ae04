/*
 * Enables the ImportDialogAliasWeb component in the app's own package whenever this receiver gets
 * a broadcast. The intent's action and extras are not read.
 */
package com.caldanix.fieldservice.receivers;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

/**
 * Enables the web import dialog alias
 */
public class ImportProxyWebEnablerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Enable the proxy component
        PackageManager pm  = context.getPackageManager();
        ComponentName componentName = new ComponentName("com.caldanix.fieldservice", "com.caldanix.fieldservice.ImportDialogAliasWeb");
        // DONT_KILL_APP keeps the app's running process alive when the component state changes.
        pm.setComponentEnabledSetting(componentName,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);
    }
}
