/*
 * Gates the calendar spinner setup behind read and write calendar permissions. It runs
 * setupCalendarSpinner at once when both are held; otherwise it requests them with code 0 and runs
 * setup from the result only when verifyPermissions accepts the grants.
 */
package com.caldanix.fieldservice;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import permissions.dispatcher.PermissionUtils;

final class AddToCalendarDlgPermissionsDispatcher {
  private static final String[] PERMISSION_SETUPCALENDARSPINNER = new String[] {"android.permission.WRITE_CALENDAR", "android.permission.READ_CALENDAR"};

  private static final int REQUEST_SETUPCALENDARSPINNER = 0;

  private AddToCalendarDlgPermissionsDispatcher() {
  }

  static void setupCalendarSpinnerWithPermissionCheck(@NonNull AddToCalendarDlg target) {
    if (PermissionUtils.hasSelfPermissions(target, PERMISSION_SETUPCALENDARSPINNER)) {
      target.setupCalendarSpinner();
    } else {
      ActivityCompat.requestPermissions(target, PERMISSION_SETUPCALENDARSPINNER, REQUEST_SETUPCALENDARSPINNER);
    }
  }

  /**
   * Other request codes are ignored. A denial is dropped without a message, leaving the calendar
   * list empty.
   */
  static void onRequestPermissionsResult(@NonNull AddToCalendarDlg target, int requestCode,
                                         @NonNull int[] grantResults) {
    switch (requestCode) {
      case REQUEST_SETUPCALENDARSPINNER:
        if (PermissionUtils.verifyPermissions(grantResults)) {
          target.setupCalendarSpinner();
        }
        break;
      default:
        break;
    }
  }
}
