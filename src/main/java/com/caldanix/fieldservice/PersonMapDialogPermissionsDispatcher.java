/*
 * Gates PersonMapDialog's setMapType behind fine-location permission under request code 15: with
 * the permission held the map type is applied at once, otherwise the activity's rationale dialog
 * or the system prompt is used. The activity forwards its permission results to
 * onRequestPermissionsResult, which applies the map type on a grant and shows the denial toast on
 * refusal.
 */
package com.caldanix.fieldservice;

import androidx.core.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class PersonMapDialogPermissionsDispatcher {
  private static final int REQUEST_SETMAPTYPE = 15;

  private static final String[] PERMISSION_SETMAPTYPE = new String[] {"android.permission.ACCESS_FINE_LOCATION"};

  static void setMapTypeWithPermissionCheck(PersonMapDialog target) {
    if (PermissionUtils.hasSelfPermissions(target, PERMISSION_SETMAPTYPE)) {
      target.setMapType();
    } else {
      if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_SETMAPTYPE)) {
        target.showRationaleForPosition(new PersonMapDialogSetMapTypePermissionRequest(target));
      } else {
        ActivityCompat.requestPermissions(target, PERMISSION_SETMAPTYPE, REQUEST_SETMAPTYPE);
      }
    }
  }

  static void onRequestPermissionsResult(PersonMapDialog target, int requestCode,
      int[] grantResults) {
    switch (requestCode) {
      case REQUEST_SETMAPTYPE:
        if (PermissionUtils.verifyPermissions(grantResults)) {
          target.setMapType();
        } else {
          target.showDeniedForPosition();
        }
        break;
      default:
        break;
    }
  }

  /**
   * Passed to showRationaleForPosition and holds the activity weakly, so OK re-requests under code
   * 15 and Cancel reports denial only while the activity still exists.
   */
  private static final class PersonMapDialogSetMapTypePermissionRequest implements PermissionRequest {
    private final WeakReference<PersonMapDialog> weakTarget;

    private PersonMapDialogSetMapTypePermissionRequest(PersonMapDialog target) {
      this.weakTarget = new WeakReference<>(target);
    }

    @Override
    public void proceed() {
      PersonMapDialog target = weakTarget.get();
      if (target == null) return;
      ActivityCompat.requestPermissions(target, PERMISSION_SETMAPTYPE, REQUEST_SETMAPTYPE);
    }

    @Override
    public void cancel() {
      PersonMapDialog target = weakTarget.get();
      if (target == null) return;
      target.showDeniedForPosition();
    }
  }
}
