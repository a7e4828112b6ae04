/*
 * Runs setPersonPosition on a ReturnVisitsTab only once fine location access is granted. If access
 * is missing, it shows the tab's rationale or asks the system directly. The system's answer comes
 * back through onRequestPermissionsResult under request code 16.
 */
package com.caldanix.fieldservice;

import androidx.core.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class ReturnVisitsTabPermissionsDispatcher {
  private static final String[] PERMISSION_SETPERSONPOSITION = new String[] {"android.permission.ACCESS_FINE_LOCATION"};

  private static final int REQUEST_SETPERSONPOSITION = 16;

  static void setPersonPositionWithPermissionCheck(ReturnVisitsTab target) {
    // When access is already granted, it calls through at once and no request is made.
    if (PermissionUtils.hasSelfPermissions(target, PERMISSION_SETPERSONPOSITION)) {
      target.setPersonPosition();
    } else {
      if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_SETPERSONPOSITION)) {
        // The request object is handed to the tab. Its proceed asks for the permission, and its
        // cancel leads to the same denied handling as a refusal.
        target.showRationaleForPosition(new ReturnVisitsTabSetPersonPositionPermissionRequest(target));
      } else {
        ActivityCompat.requestPermissions(target, PERMISSION_SETPERSONPOSITION, REQUEST_SETPERSONPOSITION);
      }
    }
  }

  static void onRequestPermissionsResult(ReturnVisitsTab target, int requestCode, int[] grantResults) {
    switch (requestCode) {
      case REQUEST_SETPERSONPOSITION:
      // Success requires every entry in grantResults to be a grant. Any other outcome, including
      // an empty answer, goes to showDeniedForPosition.
      if (PermissionUtils.verifyPermissions(grantResults)) {
        target.setPersonPosition();
      } else {
        target.showDeniedForPosition();
      }
      break;
      // Request codes from other permission requests are ignored.
      default:
      break;
    }
  }

  private static final class ReturnVisitsTabSetPersonPositionPermissionRequest implements PermissionRequest {
    /**
     * A weak reference, so a pending rationale does not keep the tab alive. If the tab is gone,
     * proceed and cancel do nothing.
     */
    private final WeakReference<ReturnVisitsTab> weakTarget;

    private ReturnVisitsTabSetPersonPositionPermissionRequest(ReturnVisitsTab target) {
      this.weakTarget = new WeakReference<ReturnVisitsTab>(target);
    }

    @Override
    public void proceed() {
      ReturnVisitsTab target = weakTarget.get();
      if (target == null) return;
      ActivityCompat.requestPermissions(target, PERMISSION_SETPERSONPOSITION, REQUEST_SETPERSONPOSITION);
    }

    @Override
    public void cancel() {
      ReturnVisitsTab target = weakTarget.get();
      if (target == null) return;
      target.showDeniedForPosition();
    }
  }
}
