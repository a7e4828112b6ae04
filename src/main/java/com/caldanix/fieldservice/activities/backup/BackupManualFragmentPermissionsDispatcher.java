/*
 * Guards BackupManualFragment.createBackup behind WRITE_EXTERNAL_STORAGE. It runs the backup at
 * once if the permission is held, shows the fragment's rationale dialog when the system asks for
 * one, and otherwise requests the permission under request code 1, whose answer returns through
 * onRequestPermissionsResult.
 */
package com.caldanix.fieldservice.activities.backup;

import androidx.fragment.app.FragmentActivity;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class BackupManualFragmentPermissionsDispatcher {
	private static final int REQUEST_CREATEBACKUP = 1;
	private static final String[] PERMISSION_CREATEBACKUP = new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"};


	static void createBackupWithPermissionCheck(final BackupManualFragment target) {
		FragmentActivity requireActivity = target.requireActivity();
		String[] permissionArray = PERMISSION_CREATEBACKUP;
		if (PermissionUtils.hasSelfPermissions(requireActivity, permissionArray)) {
			target.createBackup();
		} else if (PermissionUtils.shouldShowRequestPermissionRationale(target, permissionArray)) {
			target.showRationaleForPosition(new BackupManualFragmentCreateBackupPermissionRequest(target));
		} else {
			target.requestPermissions(permissionArray, REQUEST_CREATEBACKUP);
		}
	}

	/**
	 * Results for any other request code are left alone, and a denial goes to
	 * showDeniedForPosition.
	 */
	static void onRequestPermissionsResult(BackupManualFragment target, int requestCode, int[] grantResults) {
		if (requestCode != REQUEST_CREATEBACKUP) {
			return;
		} else if (PermissionUtils.verifyPermissions(grantResults)) {
			target.createBackup();
		} else {
			target.showDeniedForPosition();
		}
	}

	/**
	 * Handed to the rationale dialog. It holds the fragment weakly so a pending dialog does not
	 * keep it alive, and does nothing once the fragment has been collected.
	 */
	private static final class BackupManualFragmentCreateBackupPermissionRequest implements PermissionRequest {
		private final WeakReference<BackupManualFragment> weakTarget;

		private BackupManualFragmentCreateBackupPermissionRequest(BackupManualFragment target) {
			this.weakTarget = new WeakReference<>(target);
		}

		@Override
		public void proceed() {
			BackupManualFragment target = this.weakTarget.get();
			if (target == null) {
				return;
			}
			target.requestPermissions(BackupManualFragmentPermissionsDispatcher.PERMISSION_CREATEBACKUP, REQUEST_CREATEBACKUP);
		}

		@Override
		public void cancel() {
			BackupManualFragment target = this.weakTarget.get();
			if (target == null) {
				return;
			}
			target.showDeniedForPosition();
		}
	}
}
