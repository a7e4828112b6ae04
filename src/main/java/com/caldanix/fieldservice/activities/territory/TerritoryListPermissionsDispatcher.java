/*
 * Runs TerritoryList.updateAllPositionsFromAddress behind the fine location permission. If the
 * permission is granted, the method is called directly; otherwise the activity is asked to show a
 * rationale, or the permission is requested. The flow finishes when the activity forwards the
 * permission result here.
 */
package com.caldanix.fieldservice.activities.territory;

import androidx.core.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class TerritoryListPermissionsDispatcher {
  private static final String[] PERMISSION_UPDATEALLPOSITIONSFROMADDRESS = new String[]{"android.permission.ACCESS_FINE_LOCATION"};

  /**
   * Request code that ties the result in onRequestPermissionsResult back to this request.
   */
  private static final int REQUEST_UPDATEALLPOSITIONSFROMADDRESS = 17;

  static void updateAllPositionsFromAddressWithPermissionCheck(TerritoryList target) {
    if (PermissionUtils.hasSelfPermissions(target, PERMISSION_UPDATEALLPOSITIONSFROMADDRESS)) {
      target.updateAllPositionsFromAddress();
    } else {
      if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_UPDATEALLPOSITIONSFROMADDRESS)) {
        target.showRationaleForPosition(new TerritoryListUpdateAllPositionsFromAddressPermissionRequest(target));
      } else {
        ActivityCompat.requestPermissions(target, PERMISSION_UPDATEALLPOSITIONSFROMADDRESS, REQUEST_UPDATEALLPOSITIONSFROMADDRESS);
      }
    }
  }

  static void onRequestPermissionsResult(TerritoryList target, int requestCode, int[] grantResults) {
    switch (requestCode) {
      case REQUEST_UPDATEALLPOSITIONSFROMADDRESS:
      // Proceeds only if the grant results report the permission granted; otherwise the activity
      // shows its denied message.
      if (PermissionUtils.verifyPermissions(grantResults)) {
        target.updateAllPositionsFromAddress();
      } else {
        target.showDeniedForPosition();
      }
        break;
      default:
        break;
    }
  }

  private static final class TerritoryListUpdateAllPositionsFromAddressPermissionRequest implements PermissionRequest {
    /**
     * Held weakly so a pending rationale does not keep the activity alive; if the activity has
     * been collected, proceed and cancel do nothing.
     */
    private final WeakReference<TerritoryList> weakTarget;

    private TerritoryListUpdateAllPositionsFromAddressPermissionRequest(TerritoryList target) {
      this.weakTarget = new WeakReference<>(target);
    }

    @Override
    public void proceed() {
      TerritoryList target = weakTarget.get();
      if (target == null) return;
      ActivityCompat.requestPermissions(target, PERMISSION_UPDATEALLPOSITIONSFROMADDRESS, REQUEST_UPDATEALLPOSITIONSFROMADDRESS);
    }

    @Override
    public void cancel() {
      TerritoryList target = weakTarget.get();
      if (target == null) return;
      target.showDeniedForPosition();
    }
  }
}
