/*
 * Gates three actions of MinistryAssistantMain behind runtime permissions: account access for
 * syncing, external-storage writing, and both together for backups. Each WithPermissionCheck call
 * runs its action at once when the permissions are held and otherwise asks the system. The
 * activity must forward its permission results to onRequestPermissionsResult, where the request
 * code selects the action to run or the denial to report. Syncing and storage first offer a
 * rationale hook with a request object whose proceed or cancel resumes the flow, while backups
 * skip that step.
 */
package com.caldanix.fieldservice;

import androidx.core.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class MinistryAssistantMainPermissionsDispatcher {
  /**
   * Codes 11 to 13 tie a permission result back to its action; they must not collide with other
   * codes this activity handles, because the result switch routes by code alone.
   */
  private static final int REQUEST_DOSYNCING = 12;

  private static final int REQUEST_ASKFORWRITEPERMISSIONS = 11;

  private static final int REQUEST_INITBACKUPS = 13;

  private static final String[] PERMISSION_DOSYNCING = new String[] {"android.permission.GET_ACCOUNTS"};

  private static final String[] PERMISSION_ASKFORWRITEPERMISSIONS = new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"};

  /**
   * Backups need both permissions, so a grant of only one of them does not start initBackups.
   */
  private static final String[] PERMISSION_INITBACKUPS = new String[] {"android.permission.GET_ACCOUNTS", "android.permission.WRITE_EXTERNAL_STORAGE"};

  /**
   * No rationale is offered here; a missing permission goes straight to the system prompt.
   */
  static void initBackupsWithPermissionCheck(MinistryAssistantMain target) {
    if (PermissionUtils.hasSelfPermissions(target, PERMISSION_INITBACKUPS)) {
      target.initBackups();
    } else {
      ActivityCompat.requestPermissions(target, PERMISSION_INITBACKUPS, REQUEST_INITBACKUPS);
    }
  }

  static void doSyncingWithPermissionCheck(MinistryAssistantMain target) {
    if (PermissionUtils.hasSelfPermissions(target, PERMISSION_DOSYNCING)) {
      target.doSyncing();
    } else {
      // When the system says an explanation is due, the activity shows it and the request object
      // decides whether to ask again or report denial.
      if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_DOSYNCING)) {
        target.showRationaleForInitDriveProcess(new MinistryAssistantMainDoSyncingPermissionRequest(target));
      } else {
        ActivityCompat.requestPermissions(target, PERMISSION_DOSYNCING, REQUEST_DOSYNCING);
      }
    }
  }

  static void askForWritePermissionsWithPermissionCheck(MinistryAssistantMain target) {
    if (PermissionUtils.hasSelfPermissions(target, PERMISSION_ASKFORWRITEPERMISSIONS)) {
      target.askForWritePermissions();
    } else {
      if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_ASKFORWRITEPERMISSIONS)) {
        target.showRationaleForStorage(new MinistryAssistantMainAskForWritePermissionsPermissionRequest(target));
      } else {
        ActivityCompat.requestPermissions(target, PERMISSION_ASKFORWRITEPERMISSIONS, REQUEST_ASKFORWRITEPERMISSIONS);
      }
    }
  }

  /**
   * The permission names are not needed because each code stands for one fixed permission set.
   */
  static void onRequestPermissionsResult(MinistryAssistantMain target, int requestCode,
      int[] grantResults) {
    switch (requestCode) {
      case REQUEST_DOSYNCING:
        if (PermissionUtils.verifyPermissions(grantResults)) {
          target.doSyncing();
        } else {
          target.showDeniedForInitDriveProcess();
        }
        break;
      case REQUEST_ASKFORWRITEPERMISSIONS:
        if (PermissionUtils.verifyPermissions(grantResults)) {
          target.askForWritePermissions();
        } else {
          target.showDeniedForStorage();
        }
        break;
      case REQUEST_INITBACKUPS:
        // A refused backup request has no denial callback, so nothing happens on that path.
        if (PermissionUtils.verifyPermissions(grantResults)) {
          target.initBackups();
        }
        break;
      default:
        break;
    }
  }

  /**
   * Held by the storage rationale UI; the activity is referenced weakly so a pending dialog does
   * not keep it alive, and both methods do nothing once it is gone.
   */
  private static final class MinistryAssistantMainAskForWritePermissionsPermissionRequest implements PermissionRequest {
    private final WeakReference<MinistryAssistantMain> weakTarget;

    private MinistryAssistantMainAskForWritePermissionsPermissionRequest(MinistryAssistantMain target) {
      this.weakTarget = new WeakReference<>(target);
    }

    @Override
    public void proceed() {
      MinistryAssistantMain target = weakTarget.get();
      if (target == null) return;
      // Reuses the same request code so the answer lands in the REQUEST_ASKFORWRITEPERMISSIONS
      // case.
      ActivityCompat.requestPermissions(target, PERMISSION_ASKFORWRITEPERMISSIONS, REQUEST_ASKFORWRITEPERMISSIONS);
    }

    @Override
    public void cancel() {
      MinistryAssistantMain target = weakTarget.get();
      if (target == null) return;
      target.showDeniedForStorage();
    }
  }

  private static final class MinistryAssistantMainDoSyncingPermissionRequest implements PermissionRequest {
    private final WeakReference<MinistryAssistantMain> weakTarget;

    private MinistryAssistantMainDoSyncingPermissionRequest(MinistryAssistantMain target) {
      this.weakTarget = new WeakReference<>(target);
    }

    @Override
    public void proceed() {
      MinistryAssistantMain target = weakTarget.get();
      if (target == null) return;
      ActivityCompat.requestPermissions(target, PERMISSION_DOSYNCING, REQUEST_DOSYNCING);
    }

    @Override
    public void cancel() {
      MinistryAssistantMain target = weakTarget.get();
      if (target == null) return;
      target.showDeniedForInitDriveProcess();
    }
  }
}
