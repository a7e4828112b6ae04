/*
 * On every broadcast it receives, whatever the intent holds, enables the ImportDialogAliasWeb
 * component of the app's package. DONT_KILL_APP keeps the running process alive through the
 * change.
 */
package com.caldanix.fieldservice.helpfunctions;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

public class ImportProxyWebEnablerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        PackageManager pm = context.getPackageManager();
        ComponentName cn = new ComponentName("com.caldanix.fieldservice", "com.caldanix.fieldservice.ImportDialogAliasWeb");
        pm.setComponentEnabledSetting(cn,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
    }
}
