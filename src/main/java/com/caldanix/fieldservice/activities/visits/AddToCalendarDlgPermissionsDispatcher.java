/*
 * Gates `setupCalendarSpinner` behind the calendar read and write permissions. It runs at once
 * when both are held, or else they are requested, and it runs from the result only if every grant
 * succeeded.
 */
package com.caldanix.fieldservice.activities.visits;

import android.Manifest;

import androidx.core.app.ActivityCompat;

import permissions.dispatcher.PermissionUtils;

final class AddToCalendarDlgPermissionsDispatcher {

  private static final String[] PERMISSION_SETUPCALENDARSPINNER = new String[]{
      Manifest.permission.WRITE_CALENDAR, 
      Manifest.permission.READ_CALENDAR};

  static void setupCalendarSpinnerWithPermissionCheck(AddToCalendarDlg target) {
    if (PermissionUtils.hasSelfPermissions(target, PERMISSION_SETUPCALENDARSPINNER)) {
      target.setupCalendarSpinner();
    } else {
      // Request code 0 ties the answer back to this case in `onRequestPermissionsResult`; a denial
      // leaves the spinner empty.
      ActivityCompat.requestPermissions(target, PERMISSION_SETUPCALENDARSPINNER, REQUEST_SETUPCALENDARSPINNER);
    }
  }
  
  static void onRequestPermissionsResult(AddToCalendarDlg target, int requestCode, int[] grantResults) {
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

  private static final int REQUEST_SETUPCALENDARSPINNER = 0;
}
