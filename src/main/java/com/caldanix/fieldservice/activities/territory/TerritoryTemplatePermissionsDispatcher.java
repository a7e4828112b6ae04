/*
 * Runs TerritoryTemplate.getCurrentLocations only once fine location permission is granted. If it
 * is already held the call is immediate; if a rationale is due, the template gets a request object
 * whose proceed asks for the permission and whose cancel reports denial; otherwise the permission
 * is requested at once. The template must forward its permission result here so that request code
 * 18 leads to getCurrentLocations or showDeniedForPosition.
 */
package com.caldanix.fieldservice.activities.territory;

import androidx.core.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class TerritoryTemplatePermissionsDispatcher {
    private static final int REQUEST_GETCURRENTLOCATIONS = 18;
    private static final String[] PERMISSION_GETCURRENTLOCATIONS = new String[]{"android.permission.ACCESS_FINE_LOCATION"};

    static void getCurrentLocationsWithPermissionCheck(TerritoryTemplate target) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_GETCURRENTLOCATIONS)) {
            target.getCurrentLocations();
        } else if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_GETCURRENTLOCATIONS)) {
            target.showRationaleForPosition(new TerritoryTemplatePermissionsDispatcher.TerritoryTemplateGetCurrentLocationsPermissionRequest(target));
        } else {
            ActivityCompat.requestPermissions(target, PERMISSION_GETCURRENTLOCATIONS, REQUEST_GETCURRENTLOCATIONS);
        }

    }

    static void onRequestPermissionsResult(TerritoryTemplate target, int requestCode, int[] grantResults) {
        // Other request codes are ignored.
        switch (requestCode) {
            case REQUEST_GETCURRENTLOCATIONS:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.getCurrentLocations();
                } else {
                    target.showDeniedForPosition();
                }
            default:
        }
    }

    private static final class TerritoryTemplateGetCurrentLocationsPermissionRequest implements PermissionRequest {
        /**
         * Weak, so a pending rationale does not keep the activity alive; if it has been collected,
         * proceed and cancel do nothing.
         */
        private final WeakReference<TerritoryTemplate> weakTarget;

        private TerritoryTemplateGetCurrentLocationsPermissionRequest(TerritoryTemplate target) {
            this.weakTarget = new WeakReference(target);
        }

        public void proceed() {
            TerritoryTemplate target = this.weakTarget.get();
            if (target != null) {
                // 18 has to equal REQUEST_GETCURRENTLOCATIONS, or the result would not be matched
                // in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(target, TerritoryTemplatePermissionsDispatcher.PERMISSION_GETCURRENTLOCATIONS, 18);
            }

        }

        public void cancel() {
            TerritoryTemplate target = this.weakTarget.get();
            if (target != null) {
                target.showDeniedForPosition();
            }

        }
    }
}
