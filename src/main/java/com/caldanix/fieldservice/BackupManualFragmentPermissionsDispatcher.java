/*
 * Gates BackupManualFragment.createBackup behind the WRITE_EXTERNAL_STORAGE permission. A button
 * click enters createBackupWithPermissionCheck. If the permission is missing, the fragment either
 * shows its rationale dialog or asks the system directly. The system's answer comes back through
 * onRequestPermissionsResult, which runs either the backup or the denial handler.
 */
package com.caldanix.fieldservice;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class BackupManualFragmentPermissionsDispatcher {
  private static final String[] PERMISSION_CREATEBACKUP = {"android.permission.WRITE_EXTERNAL_STORAGE"};

  /**
   * This request code is matched in onRequestPermissionsResult, and results with any other code
   * are ignored.
   */
  private static final int REQUEST_CREATEBACKUP = 1;

  static void createBackupWithPermissionCheck(BackupManualFragment target) {
    if (PermissionUtils.hasSelfPermissions(target.requireActivity(), PERMISSION_CREATEBACKUP)) {
      target.createBackup();
    } else {
      if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_CREATEBACKUP)) {
        target.showRationaleForPosition(new BackupManualFragmentCreateBackupPermissionRequest(target));
      } else {
        target.requestPermissions(PERMISSION_CREATEBACKUP, REQUEST_CREATEBACKUP);
      }
    }
  }

  static void onRequestPermissionsResult(BackupManualFragment target, int requestCode,
      int[] grantResults) {
    switch (requestCode) {
      case REQUEST_CREATEBACKUP:
      if (PermissionUtils.verifyPermissions(grantResults)) {
        target.createBackup();
      } else {
        target.showDeniedForPosition();
      }
      break;
      default:
      break;
    }
  }

  /**
   * Holds the fragment weakly so a pending rationale dialog does not keep a destroyed fragment
   * alive; proceed and cancel do nothing once the fragment has been collected.
   */
  private static final class BackupManualFragmentCreateBackupPermissionRequest implements PermissionRequest {
    private final WeakReference<BackupManualFragment> weakTarget;

    private BackupManualFragmentCreateBackupPermissionRequest(BackupManualFragment target) {
      this.weakTarget = new WeakReference<>(target);
    }

    @Override
    public void proceed() {
      BackupManualFragment target = weakTarget.get();
      if (target == null) return;
      target.requestPermissions(PERMISSION_CREATEBACKUP, REQUEST_CREATEBACKUP);
    }

    @Override
    public void cancel() {
      BackupManualFragment target = weakTarget.get();
      if (target == null) return;
      target.showDeniedForPosition();
    }
  }
}
