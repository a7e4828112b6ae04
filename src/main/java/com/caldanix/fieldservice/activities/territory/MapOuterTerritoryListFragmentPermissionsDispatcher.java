/*
 * Gates MapOuterTerritoryListFragment's followPosition behind fine-location permission under
 * request code 10. The permission check runs against the fragment's activity, but the request goes
 * through the fragment itself so the result returns to the fragment, which must forward it to
 * onRequestPermissionsResult. A grant calls followPosition, while a refusal or Cancel on the
 * rationale dialog calls showDeniedForPosition.
 */
package com.caldanix.fieldservice.activities.territory;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class MapOuterTerritoryListFragmentPermissionsDispatcher {
  private static final int REQUEST_FOLLOWPOSITION = 10;

  private static final String[] PERMISSION_FOLLOWPOSITION = new String[] {"android.permission.ACCESS_FINE_LOCATION"};

  static void followPositionWithPermissionCheck(MapOuterTerritoryListFragment target) {
    // requireActivity throws when the fragment is not attached, so this check must only run while
    // it is.
    if (PermissionUtils.hasSelfPermissions(target.requireActivity(), PERMISSION_FOLLOWPOSITION)) {
      target.followPosition();
    } else {
      if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_FOLLOWPOSITION)) {
        target.showRationaleForPosition(new MapOuterTerritoryListFragmentFollowPositionPermissionRequest(target));
      } else {
        target.requestPermissions(PERMISSION_FOLLOWPOSITION, REQUEST_FOLLOWPOSITION);
      }
    }
  }

  static void onRequestPermissionsResult(MapOuterTerritoryListFragment target, int requestCode,
      int[] grantResults) {
    switch (requestCode) {
      case REQUEST_FOLLOWPOSITION:
        if (PermissionUtils.verifyPermissions(grantResults)) {
          target.followPosition();
        } else {
          target.showDeniedForPosition();
        }
        break;
      default:
        break;
    }
  }

  /**
   * Holds the fragment weakly so a pending rationale dialog does not keep it alive; proceed and
   * cancel do nothing once it is collected.
   */
  private static final class MapOuterTerritoryListFragmentFollowPositionPermissionRequest implements PermissionRequest {
    private final WeakReference<MapOuterTerritoryListFragment> weakTarget;

    private MapOuterTerritoryListFragmentFollowPositionPermissionRequest(MapOuterTerritoryListFragment target) {
      this.weakTarget = new WeakReference<>(target);
    }

    @Override
    public void proceed() {
      MapOuterTerritoryListFragment target = weakTarget.get();
      if (target == null) return;
      target.requestPermissions(MapOuterTerritoryListFragmentPermissionsDispatcher.PERMISSION_FOLLOWPOSITION, REQUEST_FOLLOWPOSITION);
    }

    @Override
    public void cancel() {
      MapOuterTerritoryListFragment target = weakTarget.get();
      if (target == null) return;
      target.showDeniedForPosition();
    }
  }
}
