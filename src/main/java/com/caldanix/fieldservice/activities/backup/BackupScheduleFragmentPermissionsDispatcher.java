/*
 * Guards the backup-schedule save behind WRITE_EXTERNAL_STORAGE. If the permission is held,
 * scheduleBackup runs at once. If a rationale is needed, the fragment's dialog gets a request
 * object whose proceed asks again and whose cancel reports denial. Otherwise the permission is
 * requested directly. The answer comes back through the fragment's onRequestPermissionsResult,
 * which calls onRequestPermissionsResult here.
 */
package com.caldanix.fieldservice.activities.backup;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class BackupScheduleFragmentPermissionsDispatcher {
    private static final int REQUEST_SCHEDULEBACKUP = 5;
    private static final String[] PERMISSION_SCHEDULEBACKUP = new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"};

    static void scheduleBackupWithPermissionCheck(@NonNull BackupScheduleFragment target) {
        FragmentActivity targetActivity = target.requireActivity();
        if (PermissionUtils.hasSelfPermissions(targetActivity, PERMISSION_SCHEDULEBACKUP)) {
            target.scheduleBackup();
        } else if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_SCHEDULEBACKUP)) {
            target.showRationaleForPosition(new BackupScheduleFragmentScheduleBackupPermissionRequest(target));
        } else {
            target.requestPermissions(PERMISSION_SCHEDULEBACKUP, REQUEST_SCHEDULEBACKUP);
        }
    }

    static void onRequestPermissionsResult(@NonNull BackupScheduleFragment target, int requestCode, @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SCHEDULEBACKUP:
                // The save continues only when every entry in grantResults is a grant.
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.scheduleBackup();
                } else {
                    target.showDeniedForPosition();
                }
                break;
            default:
                break;
        }
    }

    private static final class BackupScheduleFragmentScheduleBackupPermissionRequest implements PermissionRequest {

        /**
         * Held weakly so a pending rationale dialog does not keep the fragment alive; if it has
         * been collected, proceed and cancel do nothing.
         */
        private final WeakReference<BackupScheduleFragment> weakTarget;

        private BackupScheduleFragmentScheduleBackupPermissionRequest(@NonNull BackupScheduleFragment target) {
            this.weakTarget = new WeakReference<>(target);
        }

        @Override
        public void proceed() {
            BackupScheduleFragment target = weakTarget.get();
            if (target == null) {
                return;
            }
            target.requestPermissions(PERMISSION_SCHEDULEBACKUP, REQUEST_SCHEDULEBACKUP);
        }

        @Override
        public void cancel() {
            BackupScheduleFragment target = weakTarget.get();
            if (target == null) {
                return;
            }
            target.showDeniedForPosition();
        }
    }
}
