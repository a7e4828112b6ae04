/*
 * Gates EditPersonDialog's contact import and address-from-position actions behind runtime
 * permissions. Each WithPermissionCheck method runs its action at once if every permission in its
 * group is held. Otherwise it either shows the target's rationale with a PermissionRequest object
 * or asks the system directly with its request code. The host must forward permission results to
 * onRequestPermissionsResult, which maps each of the two request codes back to the matching action
 * or denial callback.
 */
package com.caldanix.fieldservice.activities.visits;

import androidx.core.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class EditPersonDialogPermissionsDispatcher {
  /**
   * Both location permissions are requested together, and hasSelfPermissions succeeds only when
   * all of them are granted.
   */
  private final static String[] PERMISSION_GETADDRESSFROMPOS = new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};

  private final static String[] PERMISSION_IMPORTPERSON = new String[]{"android.permission.READ_CONTACTS"};

  /**
   * Request codes that tell the two flows apart in onRequestPermissionsResult; they must not clash
   * with any other request code the target uses.
   */
  private final static int REQUEST_GETADDRESSFROMPOS = 7;

  private final static int REQUEST_IMPORTPERSON = 8;

  static void importPersonWithPermissionCheck(EditPersonDialog target) {
    if (PermissionUtils.hasSelfPermissions(target, PERMISSION_IMPORTPERSON)) {
      target.importPerson();
    } else {
      if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_IMPORTPERSON)) {
        target.showRationaleForContacts(new EditPersonDialogImportPersonPermissionRequest(target));
      } else {
        ActivityCompat.requestPermissions(target, PERMISSION_IMPORTPERSON, REQUEST_IMPORTPERSON);
      }
    }
  }

  static void getAddressFromPosWithPermissionCheck(EditPersonDialog target) {
    if (PermissionUtils.hasSelfPermissions(target, PERMISSION_GETADDRESSFROMPOS)) {
      target.getAddressFromPos();
    } else {
      if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_GETADDRESSFROMPOS)) {
        target.showRationaleForPosition(new EditPersonDialogGetAddressFromPosPermissionRequest(target));
      } else {
        ActivityCompat.requestPermissions(target, PERMISSION_GETADDRESSFROMPOS, REQUEST_GETADDRESSFROMPOS);
      }
    }
  }

  static void onRequestPermissionsResult(EditPersonDialog target, int requestCode,
      int[] grantResults) {
    switch (requestCode) {
      case REQUEST_GETADDRESSFROMPOS:
      // verifyPermissions succeeds only when every result is granted, and an empty result array
      // counts as denied.
      if (PermissionUtils.verifyPermissions(grantResults)) {
        target.getAddressFromPos();
      } else {
        target.showDeniedForPosition();
      }
      break;
      case REQUEST_IMPORTPERSON:
      if (PermissionUtils.verifyPermissions(grantResults)) {
        target.importPerson();
      } else {
        target.showDeniedForContacts();
      }
      break;
      // Results for any other request code are ignored.
      default:
      break;
    }
  }

  /**
   * Passed to showRationaleForContacts: the dialog calls proceed to issue the system request, or
   * cancel to report a denial.
   */
  private final static class EditPersonDialogImportPersonPermissionRequest implements PermissionRequest {
    private final WeakReference<EditPersonDialog> weakTarget;

    private EditPersonDialogImportPersonPermissionRequest(EditPersonDialog target) {
      // Holding the target through a WeakReference means a pending rationale does not keep it
      // alive; proceed and cancel return quietly once it has been collected.
      this.weakTarget = new WeakReference<EditPersonDialog>(target);
    }

    @Override
    public void proceed() {
      EditPersonDialog target = weakTarget.get();
      if (target == null) return;
      ActivityCompat.requestPermissions(target, PERMISSION_IMPORTPERSON, REQUEST_IMPORTPERSON);
    }

    @Override
    public void cancel() {
      EditPersonDialog target = weakTarget.get();
      if (target == null) return;
      target.showDeniedForContacts();
    }
  }

  /**
   * Same pattern as the contacts request, but for the location permissions, with a cancel that
   * reports a position denial.
   */
  private final static class EditPersonDialogGetAddressFromPosPermissionRequest implements PermissionRequest {
    private final WeakReference<EditPersonDialog> weakTarget;

    private EditPersonDialogGetAddressFromPosPermissionRequest(EditPersonDialog target) {
      this.weakTarget = new WeakReference<EditPersonDialog>(target);
    }

    @Override
    public void proceed() {
      EditPersonDialog target = weakTarget.get();
      if (target == null) return;
      ActivityCompat.requestPermissions(target, PERMISSION_GETADDRESSFROMPOS, REQUEST_GETADDRESSFROMPOS);
    }

    @Override
    public void cancel() {
      EditPersonDialog target = weakTarget.get();
      if (target == null) return;
      target.showDeniedForPosition();
    }
  }
}
