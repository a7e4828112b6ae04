/*
 * Gates BackupScheduleFragment.scheduleBackup behind the external storage write permission. If the
 * permission is held, it runs at once. Otherwise the fragment's rationale dialog is shown when the
 * system asks for one, or the permission is requested directly, and the fragment forwards the
 * result back here.
 */
package com.caldanix.fieldservice;

import androidx.annotation.NonNull;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class BackupScheduleFragmentPermissionsDispatcher {
  /**
   * Request code that ties a permission result back to scheduleBackup.
   */
  private static final int REQUEST_SCHEDULEBACKUP = 4;

  private static final String[] PERMISSION_SCHEDULEBACKUP = new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"};

  static void scheduleBackupWithPermissionCheck(@NonNull BackupScheduleFragment target) {
    if (PermissionUtils.hasSelfPermissions(target.requireActivity(), PERMISSION_SCHEDULEBACKUP)) {
      target.scheduleBackup();
    } else {
      if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_SCHEDULEBACKUP)) {
        target.showRationaleForPosition(new BackupScheduleFragmentScheduleBackupPermissionRequest(target));
      } else {
        target.requestPermissions(PERMISSION_SCHEDULEBACKUP, REQUEST_SCHEDULEBACKUP);
      }
    }
  }

  static void onRequestPermissionsResult(@NonNull BackupScheduleFragment target, int requestCode,
      @NonNull int[] grantResults) {
    switch (requestCode) {
      case REQUEST_SCHEDULEBACKUP:
      // verifyPermissions checks every grant result; a refusal goes to showDeniedForPosition
      // instead.
      if (PermissionUtils.verifyPermissions(grantResults)) {
          target.scheduleBackup();
      } else {
          target.showDeniedForPosition();
      }
      break;
      default:
      break;
    }
  }

  private static final class BackupScheduleFragmentScheduleBackupPermissionRequest implements PermissionRequest {
    /**
     * Held weakly so a pending request does not keep a destroyed fragment alive; once the fragment
     * is gone, proceed and cancel do nothing.
     */
    private final WeakReference<BackupScheduleFragment> weakTarget;

    private BackupScheduleFragmentScheduleBackupPermissionRequest(@NonNull BackupScheduleFragment target) {
      this.weakTarget = new WeakReference<>(target);
    }

    @Override
    public void proceed() {
      BackupScheduleFragment target = weakTarget.get();
      if (target == null) return;
      target.requestPermissions(PERMISSION_SCHEDULEBACKUP, REQUEST_SCHEDULEBACKUP);
    }

    @Override
    public void cancel() {
      BackupScheduleFragment target = weakTarget.get();
      if (target == null) return;
      target.showDeniedForPosition();
    }
  }
}
