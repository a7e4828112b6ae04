/*
 * Gates MapOuterReturnVisitFragment.followPosition on fine and coarse location permissions. If
 * they are held, it calls followPosition at once. Otherwise it either shows the fragment's
 * rationale with a request object or asks the system directly. The system's answer returns through
 * onRequestPermissionsResult and ends in followPosition or showDeniedForPosition.
 */
package com.caldanix.fieldservice.activities.visits;

import androidx.fragment.app.FragmentActivity;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class MapOuterReturnVisitFragmentPermissionsDispatcher {
  /**
   * hasSelfPermissions is true only if all listed permissions are granted.
   */
  private static final String[] PERMISSION_FOLLOWPOSITION = new String[] {"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};

  /**
   * Must match the case in onRequestPermissionsResult; results with other codes are ignored.
   */
  private static final int REQUEST_FOLLOWPOSITION = 10;

  static void followPositionWithPermissionCheck(MapOuterReturnVisitFragment target) {
    // requireActivity throws IllegalStateException if the fragment is not attached.
    FragmentActivity requireActivity = target.requireActivity();
    if (PermissionUtils.hasSelfPermissions(requireActivity, PERMISSION_FOLLOWPOSITION)) {
      target.followPosition();
    } else {
      if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_FOLLOWPOSITION)) {
        target.showRationaleForPosition(new MapOuterReturnVisitFragmentFollowPositionPermissionRequest(target));
      } else {
        // Uses the fragment's own request so the result comes back to its
        // onRequestPermissionsResult.
        target.requestPermissions(PERMISSION_FOLLOWPOSITION, REQUEST_FOLLOWPOSITION);
      }
    }
  }

  static void onRequestPermissionsResult(MapOuterReturnVisitFragment target,
      int requestCode, int[] grantResults) {
    switch (requestCode) {
      case REQUEST_FOLLOWPOSITION:
      // verifyPermissions is false for an empty result array, for example an interrupted request,
      // so that case counts as denied.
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
   * Holds the fragment weakly so a pending rationale dialog does not keep it alive; if it has been
   * collected, proceed and cancel do nothing.
   */
  private static final class MapOuterReturnVisitFragmentFollowPositionPermissionRequest implements PermissionRequest {
    private final WeakReference<MapOuterReturnVisitFragment> weakTarget;

    private MapOuterReturnVisitFragmentFollowPositionPermissionRequest(MapOuterReturnVisitFragment target) {
      this.weakTarget = new WeakReference<>(target);
    }

    @Override
    public void proceed() {
      MapOuterReturnVisitFragment target = weakTarget.get();
      if (target == null) return;
      target.requestPermissions(PERMISSION_FOLLOWPOSITION, REQUEST_FOLLOWPOSITION);
    }

    @Override
    public void cancel() {
      MapOuterReturnVisitFragment target = weakTarget.get();
      if (target == null) return;
      target.showDeniedForPosition();
    }
  }
}
