/*
 * Runs CreateAreaDialog.updatePosition only when ACCESS_FINE_LOCATION is granted. Otherwise it
 * shows the dialog's rationale prompt or requests the permission directly with code 5. The grant
 * result comes back through onRequestPermissionsResult and leads either to updatePosition or to
 * showDeniedForPosition. The rationale request object keeps only a weak reference to the dialog.
 */
package com.caldanix.fieldservice;

import androidx.core.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class CreateAreaDialogPermissionsDispatcher {
    private static final String[] PERMISSION_UPDATEPOSITION = new String[] {"android.permission.ACCESS_FINE_LOCATION"};

    static void updatePositionWithPermissionCheck(CreateAreaDialog target) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_UPDATEPOSITION)) {
            target.updatePosition();
        } else {
            if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_UPDATEPOSITION)) {
                target.showRationaleForPosition(new CreateAreaDialogPermissionsDispatcher.CreateAreaDialogUpdatePositionPermissionRequest(target));
            } else {
                // Code 5 must match the case in onRequestPermissionsResult, or the result is
                // ignored.
                ActivityCompat.requestPermissions(target, PERMISSION_UPDATEPOSITION, 5);
            }
        }
    }

    static void onRequestPermissionsResult(CreateAreaDialog target, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case 5:
                // Passes only when every entry in grantResults is granted; an empty result counts
                // as denied.
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.updatePosition();
                } else {
                    target.showDeniedForPosition();
                }
                break;
            default:
                break;
        }
    }

    private static final class CreateAreaDialogUpdatePositionPermissionRequest implements PermissionRequest {
        /**
         * Weak, so a pending rationale prompt does not keep the activity alive; both callbacks
         * return silently once it is gone.
         */
        private final WeakReference<CreateAreaDialog> weakTarget;

        private CreateAreaDialogUpdatePositionPermissionRequest(CreateAreaDialog target) {
            this.weakTarget = new WeakReference<>(target);
        }

        @Override
        public void proceed() {
            CreateAreaDialog target = weakTarget.get();
            if (target == null) return;
            ActivityCompat.requestPermissions(target, PERMISSION_UPDATEPOSITION, 5);
        }

        @Override
        public void cancel() {
            CreateAreaDialog target = weakTarget.get();
            if (target == null) return;
            target.showDeniedForPosition();
        }
	}
}
