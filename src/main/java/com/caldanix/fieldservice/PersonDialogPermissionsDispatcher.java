/*
 * Gates PersonDialog's tagPosition behind fine-location permission: it runs directly when granted,
 * otherwise the dialog's rationale hook receives a request object to proceed or cancel, or the
 * system prompt is shown under code 14. The dialog must forward its permission results to
 * onRequestPermissionsResult, which runs tagPosition on a grant and showDeniedForPosition on
 * refusal.
 */
package com.caldanix.fieldservice;

import androidx.core.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class PersonDialogPermissionsDispatcher {
  private static final int REQUEST_TAGPOSITION = 14;

  private static final String[] PERMISSION_TAGPOSITION = new String[] {"android.permission.ACCESS_FINE_LOCATION"};

  static void tagPositionWithPermissionCheck(PersonDialog target) {
    if (PermissionUtils.hasSelfPermissions(target, PERMISSION_TAGPOSITION)) {
      target.tagPosition();
    } else {
      if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_TAGPOSITION)) {
        target.showRationaleForPosition(new PersonDialogTagPositionPermissionRequest(target));
      } else {
        ActivityCompat.requestPermissions(target, PERMISSION_TAGPOSITION, REQUEST_TAGPOSITION);
      }
    }
  }

  static void onRequestPermissionsResult(PersonDialog target, int requestCode, int[] grantResults) {
    switch (requestCode) {
      case REQUEST_TAGPOSITION:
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
   * The dialog is held weakly so the rationale UI does not keep it alive; proceed re-requests
   * under code 14 and cancel reports denial, and both do nothing once the dialog is collected.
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
