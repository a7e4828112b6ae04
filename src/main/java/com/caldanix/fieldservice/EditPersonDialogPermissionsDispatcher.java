/*
 * Runs two EditPersonDialog actions behind Android runtime permission checks: importing a person
 * needs READ_CONTACTS, and getting an address from the position needs ACCESS_FINE_LOCATION. Each
 * WithPermissionCheck method runs its action at once if the permission is held; otherwise it shows
 * the dialog's rationale or requests the permission directly. The activity must forward its
 * permission results to onRequestPermissionsResult, which uses the request code to pick the action
 * to run or the denial message to show.
 */
package com.caldanix.fieldservice;

import androidx.core.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class EditPersonDialogPermissionsDispatcher {

	/**
	 * Request codes 7 and 6 tell the two permission results apart, so they must stay distinct.
	 */
	private static final int REQUEST_IMPORTPERSON = 7;

	private static final String[] PERMISSION_IMPORTPERSON = new String[] {"android.permission.READ_CONTACTS"};

	private static final int REQUEST_GETADDRESSFROMPOS = 6;

	private static final String[] PERMISSION_GETADDRESSFROMPOS = new String[] {"android.permission.ACCESS_FINE_LOCATION"};

	static void importPersonWithPermissionCheck(EditPersonDialog target) {
		if (PermissionUtils.hasSelfPermissions(target, PERMISSION_IMPORTPERSON)) {
			target.importPerson();
		} else {
			// The rationale receives a PermissionRequest whose proceed repeats the system request
			// and whose cancel shows the denial message.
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

	/**
	 * Request codes not issued here fall to default and are ignored; verifyPermissions decides the
	 * outcome from grantResults.
	 */
	static void onRequestPermissionsResult(EditPersonDialog target, int requestCode, int[] grantResults) {
		switch (requestCode) {
			case REQUEST_IMPORTPERSON:
				if (PermissionUtils.verifyPermissions(grantResults)) {
					target.importPerson();
				} else {
					target.showDeniedForContacts();
				}
				break;
			case REQUEST_GETADDRESSFROMPOS:
				if (PermissionUtils.verifyPermissions(grantResults)) {
					target.getAddressFromPos();
				} else {
					target.showDeniedForPosition();
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Holds the dialog weakly so a pending rationale does not keep the activity alive; once the
	 * activity has been collected, proceed and cancel do nothing.
	 */
	private static final class EditPersonDialogImportPersonPermissionRequest implements PermissionRequest {
		private final WeakReference<EditPersonDialog> weakTarget;

		private EditPersonDialogImportPersonPermissionRequest(EditPersonDialog target) {
			this.weakTarget = new WeakReference<>(target);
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

	private static final class EditPersonDialogGetAddressFromPosPermissionRequest implements PermissionRequest {
		private final WeakReference<EditPersonDialog> weakTarget;

		private EditPersonDialogGetAddressFromPosPermissionRequest(EditPersonDialog target) {
			this.weakTarget = new WeakReference<>(target);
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
