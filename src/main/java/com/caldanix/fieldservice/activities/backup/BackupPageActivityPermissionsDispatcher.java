/*
 * Guards the activity's two Drive entry points with runtime permission checks. initDriveProcess
 * needs GET_ACCOUNTS and WRITE_EXTERNAL_STORAGE, and initDriveProcessAccount needs GET_ACCOUNTS
 * only. When the permissions are already held the call goes straight through. Otherwise they are
 * requested, with the activity's rationale dialog shown first for the two-permission set when the
 * platform asks for one. onRequestPermissionsResult then maps the request code back to the entry
 * point or to the matching denial message.
 */
package com.caldanix.fieldservice.activities.backup;

import androidx.core.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

@SuppressWarnings("ConstantConditions")
final class BackupPageActivityPermissionsDispatcher {
  private static final String[] PERMISSION_INITDRIVEPROCESS = new String[]{"android.permission.GET_ACCOUNTS", "android.permission.WRITE_EXTERNAL_STORAGE"};

  /**
   * These codes only identify permission requests. They come back through
   * onRequestPermissionsResult, not through the activity's onActivityResult codes.
   */
  private static final int REQUEST_INITDRIVEPROCESS = 2;

  private static final String[] PERMISSION_INITDRIVEPROCESSACCOUNT = new String[]{"android.permission.GET_ACCOUNTS"};

  private static final int REQUEST_INITDRIVEPROCESSACCOUNT = 3;

  static void initDriveProcessWithPermissionCheck(BackupPageActivity target) {
    if (PermissionUtils.hasSelfPermissions(target, PERMISSION_INITDRIVEPROCESS)) {
      target.initDriveProcess();
    } else {
      if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_INITDRIVEPROCESS)) {
        target.showRationaleForInitDriveProcessStorage(new BackupPageActivityInitDriveProcessPermissionRequest(target));
      } else {
        ActivityCompat.requestPermissions(target, PERMISSION_INITDRIVEPROCESS, REQUEST_INITDRIVEPROCESS);
      }
    }
  }

  /**
   * Unlike the two-permission check, this one never shows a rationale and requests the permission
   * immediately.
   */
  static void initDriveProcessAccountWithPermissionCheck(BackupPageActivity target) {
    if (PermissionUtils.hasSelfPermissions(target, PERMISSION_INITDRIVEPROCESSACCOUNT)) {
      target.initDriveProcessAccount();
    } else {
      ActivityCompat.requestPermissions(target, PERMISSION_INITDRIVEPROCESSACCOUNT, REQUEST_INITDRIVEPROCESSACCOUNT);
    }
  }

  /**
   * verifyPermissions checks that the grant results report every requested permission as granted
   * before the entry point runs.
   */
  static void onRequestPermissionsResult(BackupPageActivity target, int requestCode, int[] grantResults) {
    switch (requestCode) {
      case REQUEST_INITDRIVEPROCESS:
        if (PermissionUtils.verifyPermissions(grantResults)) {
          target.initDriveProcess();
        } else {
          target.showDeniedForInitDriveProcessStorage();
        }
        break;
      case REQUEST_INITDRIVEPROCESSACCOUNT:
        if (PermissionUtils.verifyPermissions(grantResults)) {
          target.initDriveProcessAccount();
        } else {
          target.showDeniedForInitDriveProcessStorageAccount();
        }
        break;
      default:
        break;
    }
  }

  /**
   * Handed to the rationale dialog. The weak reference keeps the dialog from holding the activity
   * alive, and once the activity is collected, proceed and cancel do nothing.
   */
  private static final class BackupPageActivityInitDriveProcessPermissionRequest implements PermissionRequest {
    private final WeakReference<BackupPageActivity> weakTarget;

    private BackupPageActivityInitDriveProcessPermissionRequest(BackupPageActivity target) {
      this.weakTarget = new WeakReference<BackupPageActivity>(target);
    }

    @Override
    public void proceed() {
      BackupPageActivity target = weakTarget.get();
      if (target == null) return;
      ActivityCompat.requestPermissions(target, PERMISSION_INITDRIVEPROCESS, REQUEST_INITDRIVEPROCESS);
    }

    @Override
    public void cancel() {
      BackupPageActivity target = weakTarget.get();
      if (target == null) return;
      target.showDeniedForInitDriveProcessStorage();
    }
  }
}
