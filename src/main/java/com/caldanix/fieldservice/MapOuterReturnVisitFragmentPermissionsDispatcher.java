/*
 * Gates MapOuterReturnVisitFragment.followPosition behind the fine location permission. The check
 * method either calls straight through, hands a request object to a rationale dialog, or asks the
 * system. The fragment forwards the system's answer to onRequestPermissionsResult, which matches
 * it by request code 9.
 */
package com.caldanix.fieldservice;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class MapOuterReturnVisitFragmentPermissionsDispatcher {
  /**
   * The same code is used in the request and in the result handler; any other code reaching the
   * handler is ignored.
   */
  private static final int REQUEST_FOLLOWPOSITION = 9;

  private static final String[] PERMISSION_FOLLOWPOSITION = new String[] {"android.permission.ACCESS_FINE_LOCATION"};

  static void followPositionWithPermissionCheck(MapOuterReturnVisitFragment target) {
    if (PermissionUtils.hasSelfPermissions(target.requireActivity(), PERMISSION_FOLLOWPOSITION)) {
      target.followPosition();
    } else {
      if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_FOLLOWPOSITION)) {
        target.showRationaleForPosition(new MapOuterReturnVisitFragmentFollowPositionPermissionRequest(target));
      } else {
        target.requestPermissions(PERMISSION_FOLLOWPOSITION, REQUEST_FOLLOWPOSITION);
      }
    }
  }

  static void onRequestPermissionsResult(MapOuterReturnVisitFragment target, int requestCode,
      int[] grantResults) {
    switch (requestCode) {
      case REQUEST_FOLLOWPOSITION:
      // Follows the position only when every requested permission was granted; otherwise it
      // reports the refusal.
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

  private static final class MapOuterReturnVisitFragmentFollowPositionPermissionRequest implements PermissionRequest {
    /**
     * Held weakly so a pending rationale dialog does not keep the fragment alive; if the fragment
     * has been collected, proceed and cancel do nothing.
     */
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
