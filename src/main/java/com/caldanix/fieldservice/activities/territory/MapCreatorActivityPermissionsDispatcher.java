/*
 * Uses the same permission flow as the fragment dispatcher, but for MapCreatorActivity:
 * buildGoogleApiClient runs only with fine location granted, a rationale goes through
 * showRationaleForPosition, and a refusal ends in showDeniedForPosition. Requests go through
 * ActivityCompat because the target is an activity, and results are matched by request code 8.
 */
package com.caldanix.fieldservice.activities.territory;

import androidx.core.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class MapCreatorActivityPermissionsDispatcher {
  private static final int REQUEST_BUILDGOOGLEAPICLIENT = 8;

  private static final String[] PERMISSION_BUILDGOOGLEAPICLIENT = new String[] {"android.permission.ACCESS_FINE_LOCATION"};

  static void buildGoogleApiClientWithPermissionCheck(MapCreatorActivity target) {
    // If the permission is already granted, the client is built at once without prompting.
    if (PermissionUtils.hasSelfPermissions(target, PERMISSION_BUILDGOOGLEAPICLIENT)) {
      target.buildGoogleApiClient();
    } else {
      // The rationale dialog gets a request object whose proceed asks again and whose cancel
      // reports the refusal.
      if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_BUILDGOOGLEAPICLIENT)) {
        target.showRationaleForPosition(new MapCreatorActivityBuildGoogleApiClientPermissionRequest(target));
      } else {
        ActivityCompat.requestPermissions(target, PERMISSION_BUILDGOOGLEAPICLIENT, REQUEST_BUILDGOOGLEAPICLIENT);
      }
    }
  }

  static void onRequestPermissionsResult(MapCreatorActivity target, int requestCode, int[] grantResults) {
    switch (requestCode) {
      case REQUEST_BUILDGOOGLEAPICLIENT:
      // The client is built only if every entry in grantResults is granted.
      if (PermissionUtils.verifyPermissions(grantResults)) {
        target.buildGoogleApiClient();
      } else {
        target.showDeniedForPosition();
      }
      break;
      default:
      break;
    }
  }

  private static final class MapCreatorActivityBuildGoogleApiClientPermissionRequest implements PermissionRequest {
    /**
     * Held weakly so the pending request does not keep the activity alive; once the activity is
     * collected, both callbacks return without effect.
     */
    private final WeakReference<MapCreatorActivity> weakTarget;

    private MapCreatorActivityBuildGoogleApiClientPermissionRequest(MapCreatorActivity target) {
      this.weakTarget = new WeakReference<>(target);
    }

    @Override
    public void proceed() {
      MapCreatorActivity target = weakTarget.get();
      if (target == null) return;
      ActivityCompat.requestPermissions(target, PERMISSION_BUILDGOOGLEAPICLIENT, REQUEST_BUILDGOOGLEAPICLIENT);
    }

    @Override
    public void cancel() {
      MapCreatorActivity target = weakTarget.get();
      if (target == null) return;
      target.showDeniedForPosition();
    }
  }
}
