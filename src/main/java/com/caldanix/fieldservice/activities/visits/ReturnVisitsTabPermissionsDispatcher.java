/*
 * Runs a location permission check before ReturnVisitsTab.setPersonPosition: with fine and coarse
 * location already granted it calls it at once, when a rationale should be shown it hands the tab
 * a request object to continue or cancel, and otherwise it asks the system. The system's answer
 * comes back through onRequestPermissionsResult, matched by request code 19, which calls
 * setPersonPosition when all results are granted and showDeniedForPosition otherwise.
 */
package com.caldanix.fieldservice.activities.visits;

import androidx.core.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class ReturnVisitsTabPermissionsDispatcher {
    private static final int REQUEST_SETPERSONPOSITION = 19;

    private static final String[] PERMISSION_SETPERSONPOSITION = new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};

    static void setPersonPositionWithPermissionCheck(ReturnVisitsTab target) {
        if(PermissionUtils.hasSelfPermissions(target, PERMISSION_SETPERSONPOSITION)) {
            target.setPersonPosition();
        } else if(PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_SETPERSONPOSITION)) {
            target.showRationaleForPosition(new ReturnVisitsTabSetPersonPositionPermissionRequest(target));
        } else {
            ActivityCompat.requestPermissions(target, PERMISSION_SETPERSONPOSITION, REQUEST_SETPERSONPOSITION);
        }
    }

    static void onRequestPermissionsResult(ReturnVisitsTab target, int requestCode, int[] grantResults) {
        // Results for any other request code are ignored here.
        if(requestCode == REQUEST_SETPERSONPOSITION) {
            if(PermissionUtils.verifyPermissions(grantResults)) {
                target.setPersonPosition();
            } else {
                target.showDeniedForPosition();
            }
        }
    }

    /**
     * Handed to showRationaleForPosition; it holds the tab only weakly, so if the tab is gone by
     * the time the user answers, proceed and cancel do nothing.
     */
    private static final class ReturnVisitsTabSetPersonPositionPermissionRequest implements PermissionRequest {
        private final WeakReference<ReturnVisitsTab> weakTarget;

        private ReturnVisitsTabSetPersonPositionPermissionRequest(ReturnVisitsTab target) {
            this.weakTarget = new WeakReference<>(target);
        }

        @Override
        public void proceed() {
            ReturnVisitsTab target = this.weakTarget.get();
            if(target == null) {
                return;
            }
            ActivityCompat.requestPermissions(target, PERMISSION_SETPERSONPOSITION, REQUEST_SETPERSONPOSITION);
        }

        @Override
        public void cancel() {
            ReturnVisitsTab target = this.weakTarget.get();
            if(target == null) {
                return;
            }
            target.showDeniedForPosition();
        }
    }
}
