/*
 * Gates PersonDialog.tagPosition on the fine location permission, using PersonDialog itself as the
 * Activity for both the check and the request. If the permission is missing, it either shows the
 * rationale or requests it with code 17. The result is delivered through
 * onRequestPermissionsResult and leads to tagPosition or showDeniedForPosition.
 */
package com.caldanix.fieldservice.activities.visits;

import androidx.core.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class PersonDialogPermissionsDispatcher {
  /**
   * Only fine location is required here, unlike the map follow feature.
   */
  private static final String[] PERMISSION_TAGPOSITION = new String[] {"android.permission.ACCESS_FINE_LOCATION"};

  /**
   * Must match the case below; other request codes fall through to the empty default.
   */
  private static final int REQUEST_TAGPOSITION = 17;

  static void tagPositionWithPermissionCheck(PersonDialog target) {
    if (PermissionUtils.hasSelfPermissions(target, PERMISSION_TAGPOSITION)) {
      target.tagPosition();
    } else {
      if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_TAGPOSITION)) {
        target.showRationaleForPosition(new PersonDialogTagPositionPermissionRequest(target));
      } else {
        // ActivityCompat delivers the answer to the activity's onRequestPermissionsResult, which
        // has to pass it to this class.
        ActivityCompat.requestPermissions(target, PERMISSION_TAGPOSITION, REQUEST_TAGPOSITION);
      }
    }
  }

  static void onRequestPermissionsResult(PersonDialog target, int requestCode,
      int[] grantResults) {
    switch (requestCode) {
      case REQUEST_TAGPOSITION:
      // A denied or empty result leads to showDeniedForPosition.
      if (PermissionUtils.verifyPermissions(grantResults)) {
        target.tagPosition();
      } else {
        target.showDeniedForPosition();
      }
      break;
      default:
      break;
    }
  }

  /**
   * Weak reference, so a rationale dialog left open does not keep the activity alive; both actions
   * are skipped once it has been collected.
   */
  private static final class PersonDialogTagPositionPermissionRequest implements PermissionRequest {
    private final WeakReference<PersonDialog> weakTarget;

    private PersonDialogTagPositionPermissionRequest(PersonDialog target) {
      this.weakTarget = new WeakReference<>(target);
    }

    @Override
    public void proceed() {
      PersonDialog target = weakTarget.get();
      if (target == null) return;
      ActivityCompat.requestPermissions(target, PERMISSION_TAGPOSITION, REQUEST_TAGPOSITION);
    }

    @Override
    public void cancel() {
      PersonDialog target = weakTarget.get();
      if (target == null) return;
      target.showDeniedForPosition();
    }
  }
}
