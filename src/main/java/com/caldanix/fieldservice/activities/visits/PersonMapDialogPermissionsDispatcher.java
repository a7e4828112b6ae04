/*
 * Guards PersonMapDialog.setMapType behind the fine and coarse location permissions using the
 * PermissionsDispatcher helpers. If both are already held the call runs at once; otherwise the
 * dialog either shows its rationale first or the system prompt is requested directly with code 18.
 * The answer comes back through onRequestPermissionsResult, which calls setMapType when granted
 * and showDeniedForPosition when not.
 */
package com.caldanix.fieldservice.activities.visits;

import androidx.core.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

@SuppressWarnings({"RedundantCast",  "deprecation", "MissingPermission"})
final class PersonMapDialogPermissionsDispatcher {
  // Requested and checked together; the map type only changes when the check passes for this whole
  // set.
  private static final String[] PERMISSION_SETMAPTYPE = new String[] {"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};

  private static final int REQUEST_SETMAPTYPE = 18;

  static void setMapTypeWithPermissionCheck(final PersonMapDialog target) {
    if (PermissionUtils.hasSelfPermissions(target, PERMISSION_SETMAPTYPE)) {
      target.setMapType();
    } else {
      // True after an earlier refusal, so the user sees the explanation before being asked again.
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
      // Matches the code used in both requestPermissions calls; other request codes fall through
      // untouched.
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

  private static final class PersonMapDialogSetMapTypePermissionRequest implements PermissionRequest {
    /**
     * Weak so a pending rationale dialog does not keep a destroyed activity alive; if it is gone,
     * proceed and cancel do nothing.
     */
    private final WeakReference<PersonMapDialog> weakTarget;

    private PersonMapDialogSetMapTypePermissionRequest(PersonMapDialog target) {
      this.weakTarget = new WeakReference<PersonMapDialog>(target);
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
