/*
 * Runs BackupRestoreFragment.fillRestoreListInternal only once WRITE_EXTERNAL_STORAGE is held. If
 * the permission is present it calls straight through. If a rationale is due it gives the fragment
 * a request object for its dialog. Otherwise it asks the system, and onRequestPermissionsResult,
 * fed by the fragment, either resumes the listing or reports the denial.
 */
package com.caldanix.fieldservice.activities.backup;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class BackupRestoreFragmentPermissionsDispatcher {
    private static final String[] PERMISSION_FILLRESTORELISTINTERNAL = new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"};

    /**
     * Ties the system's answer back to this request; any other code is ignored.
     */
    private static final int REQUEST_FILLRESTORELISTINTERNAL = 4;

    static void fillRestoreListInternalWithPermissionCheck(BackupRestoreFragment target) {
        if (PermissionUtils.hasSelfPermissions(target.requireActivity(), PERMISSION_FILLRESTORELISTINTERNAL)) {
            target.fillRestoreListInternal();
        } else if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_FILLRESTORELISTINTERNAL)) {
            target.showRationaleForPosition(new BackupRestoreFragmentFillRestoreListInternalPermissionRequest(target));
        } else {
            target.requestPermissions(PERMISSION_FILLRESTORELISTINTERNAL, REQUEST_FILLRESTORELISTINTERNAL);
        }
    }

    static void onRequestPermissionsResult(BackupRestoreFragment target, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_FILLRESTORELISTINTERNAL:
                // The listing runs only if verifyPermissions accepts the granted results;
                // otherwise the denial is reported.
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.fillRestoreListInternal();
                } else {
                    target.showDeniedForPosition();
                }
                break;
            default:
                break;
        }
    }

    private static final class BackupRestoreFragmentFillRestoreListInternalPermissionRequest implements PermissionRequest {
        /**
         * Held weakly so a pending request does not keep the fragment alive; once collected,
         * proceed and cancel do nothing.
         */
        private final WeakReference<BackupRestoreFragment> weakTarget;

        private BackupRestoreFragmentFillRestoreListInternalPermissionRequest(BackupRestoreFragment target) {
            this.weakTarget = new WeakReference<>(target);
        }

        @Override
        public void proceed() {
            BackupRestoreFragment target = this.weakTarget.get();
            if (target == null) {
                return;
            } else {
                // Proceeding only asks the system; the listing starts later through
                // onRequestPermissionsResult.
                target.requestPermissions(BackupRestoreFragmentPermissionsDispatcher.PERMISSION_FILLRESTORELISTINTERNAL, REQUEST_FILLRESTORELISTINTERNAL);
            }
        }

        @Override
        public void cancel() {
            BackupRestoreFragment target = this.weakTarget.get();
            if (target == null) {
                return;
            } else {
                target.showDeniedForPosition();
            }
        }
    }
}
