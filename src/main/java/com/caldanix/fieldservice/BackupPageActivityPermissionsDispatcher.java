/*
 * Gates initDriveProcess behind the account and storage permissions. When both are already held,
 * initDriveProcessWithPermissionCheck runs it at once; otherwise it shows the activity's rationale
 * dialog or asks the system directly. The system's answer comes back through the activity to
 * onRequestPermissionsResult, which runs initDriveProcess only if every permission was granted and
 * otherwise calls the denied handler.
 */
package com.caldanix.fieldservice;

import androidx.core.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class BackupPageActivityPermissionsDispatcher {
    /**
     * Shares the value 2 with the account chooser request, but permission results and activity
     * results arrive through separate callbacks.
     */
    private static final int REQUEST_INITDRIVEPROCESS = 2;

    private static final String[] PERMISSION_INITDRIVEPROCESS = new String[] {"android.permission.GET_ACCOUNTS", "android.permission.WRITE_EXTERNAL_STORAGE"};

    /**
     * Holds the activity weakly so a pending rationale dialog does not keep it alive; if it has
     * been collected, proceed and cancel do nothing.
     */
    private static final class BackupPageActivityInitDriveProcessPermissionRequest implements PermissionRequest {
        private final WeakReference<BackupPageActivity> weakTarget;

        private  BackupPageActivityInitDriveProcessPermissionRequest(BackupPageActivity target) {
            this.weakTarget = new WeakReference<BackupPageActivity>(target);
        }

        @Override
        public void proceed() {
            BackupPageActivity target = weakTarget.get();
            if (target == null) return;
            ActivityCompat.requestPermissions(target, PERMISSION_INITDRIVEPROCESS, REQUEST_INITDRIVEPROCESS);
        }

        @Override
        public void cancel() {
            BackupPageActivity target = weakTarget.get();
            if (target == null) return;
            target.showDeniedForInitDriveProcessStorage();
        }
    }

    private BackupPageActivityPermissionsDispatcher() {
    }

    static void initDriveProcessWithPermissionCheck(BackupPageActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_INITDRIVEPROCESS)) {
            target.initDriveProcess();
        } else {
            if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_INITDRIVEPROCESS)) {
                target.showRationaleForInitDriveProcessStorage(new BackupPageActivityInitDriveProcessPermissionRequest(target));
            } else {
                ActivityCompat.requestPermissions(target, PERMISSION_INITDRIVEPROCESS, REQUEST_INITDRIVEPROCESS);
            }
        }
    }

    /**
     * Request codes other than the one issued here are ignored.
     */
    static void onRequestPermissionsResult(BackupPageActivity target, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_INITDRIVEPROCESS:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.initDriveProcess();
                } else {
                    target.showDeniedForInitDriveProcessStorage();
                }
                break;
            default:
                break;
        }
    }
}
