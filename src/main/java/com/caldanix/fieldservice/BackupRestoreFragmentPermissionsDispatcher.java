/*
 * Runs fillRestoreListInternal only once WRITE_EXTERNAL_STORAGE is held. If the permission is
 * missing, it shows the fragment's rationale or requests the permission with code 3. The fragment
 * forwards permission results here: a grant for that code loads the list, and a refusal shows the
 * denied message.
 */
package com.caldanix.fieldservice;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class BackupRestoreFragmentPermissionsDispatcher {
  private static final String[] PERMISSION_FILLRESTORELISTINTERNAL = new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"};

  /**
   * Results carrying any other request code fall through to the default case and are ignored.
   */
  private static final int REQUEST_FILLRESTORELISTINTERNAL = 3;

  static void fillRestoreListInternalWithPermissionCheck(BackupRestoreFragment target) {
    if (PermissionUtils.hasSelfPermissions(target.requireActivity(), PERMISSION_FILLRESTORELISTINTERNAL)) {
      target.fillRestoreListInternal();
    } else {
      // Android reports that a rationale should be shown only after the user has already refused
      // the request once.
      if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_FILLRESTORELISTINTERNAL)) {
        target.showRationaleForPosition(new BackupRestoreFragmentFillRestoreListInternalPermissionRequest(target));
      } else {
        target.requestPermissions(PERMISSION_FILLRESTORELISTINTERNAL, REQUEST_FILLRESTORELISTINTERNAL);
      }
    }
  }

  static void onRequestPermissionsResult(BackupRestoreFragment target, int requestCode, int[] grantResults) {
    switch (requestCode) {
      case REQUEST_FILLRESTORELISTINTERNAL:
      // Loads the list only if every requested permission was granted.
      if (PermissionUtils.verifyPermissions(grantResults)) {
        target.fillRestoreListInternal();
      } else {
        target.showDeniedForPosition();
      }
      break;
      default:
      break;
    }
  }

  private static final class BackupRestoreFragmentFillRestoreListInternalPermissionRequest implements PermissionRequest {
    /**
     * A weak reference stops a pending rationale dialog from keeping a destroyed fragment alive.
     * If the fragment has been collected, proceed and cancel do nothing.
     */
    private final WeakReference<BackupRestoreFragment> weakTarget;

    private BackupRestoreFragmentFillRestoreListInternalPermissionRequest(BackupRestoreFragment target) {
      this.weakTarget = new WeakReference<BackupRestoreFragment>(target);
    }

    @Override
    public void proceed() {
      BackupRestoreFragment target = weakTarget.get();
      if (target == null) return;
      target.requestPermissions(PERMISSION_FILLRESTORELISTINTERNAL, REQUEST_FILLRESTORELISTINTERNAL);
    }

    @Override
    public void cancel() {
      BackupRestoreFragment target = weakTarget.get();
      if (target == null) return;
      target.showDeniedForPosition();
    }
  }
}
