/*
 * Runs CreateAreaDialog.updatePosition only after location permission is held, using
 * PermissionsDispatcher helpers. If both permissions are already granted, it calls updatePosition
 * at once. Otherwise it shows the rationale, which goes through the request object below, or asks
 * the system directly with request code 6. The activity forwards the system's answer to
 * onRequestPermissionsResult, which then calls updatePosition or showDeniedForPosition.
 */
package com.caldanix.fieldservice.activities.territory.dialogs;

import androidx.core.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class CreateAreaDialogPermissionsDispatcher {
  private static final int REQUEST_UPDATEPOSITION = 6;

  /**
   * hasSelfPermissions is true only when both of these are granted.
   */
  private static final String[] PERMISSION_UPDATEPOSITION = new String[] {"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};

  static void updatePositionWithPermissionCheck(CreateAreaDialog target) {
    if (PermissionUtils.hasSelfPermissions(target, PERMISSION_UPDATEPOSITION)) {
      target.updatePosition();
    } else {
      if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_UPDATEPOSITION)) {
        target.showRationaleForPosition(new CreateAreaDialogUpdatePositionPermissionRequest(target));
      } else {
        ActivityCompat.requestPermissions(target, PERMISSION_UPDATEPOSITION, REQUEST_UPDATEPOSITION);
      }
    }
  }

  static void onRequestPermissionsResult(CreateAreaDialog target, int requestCode,
      int[] grantResults) {
    switch (requestCode) {
      case REQUEST_UPDATEPOSITION:
        // Succeeds only if every entry in grantResults is granted.
        if (PermissionUtils.verifyPermissions(grantResults)) {
          target.updatePosition();
        } else {
          target.showDeniedForPosition();
        }
        break;
      // Other request codes belong to other handlers and are ignored.
      default:
        break;
    }
  }

  private static final class CreateAreaDialogUpdatePositionPermissionRequest implements PermissionRequest {
    /**
     * A weak reference keeps a pending rationale from holding the activity; once it is gone,
     * proceed and cancel do nothing.
     */
    private final WeakReference<CreateAreaDialog> weakTarget;

    private CreateAreaDialogUpdatePositionPermissionRequest(CreateAreaDialog target) {
      this.weakTarget = new WeakReference<CreateAreaDialog>(target);
    }

    @Override
    public void proceed() {
      CreateAreaDialog target = weakTarget.get();
      if (target == null) return;
      ActivityCompat.requestPermissions(target, PERMISSION_UPDATEPOSITION, REQUEST_UPDATEPOSITION);
    }

    @Override
    public void cancel() {
      CreateAreaDialog target = weakTarget.get();
      if (target == null) return;
      target.showDeniedForPosition();
    }
  }
}
