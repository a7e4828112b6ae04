/*
 * Hosts the return-visit map as a child fragment, together with a satellite checkbox and a
 * follow-my-location checkbox. When no MinistryManager is available it shows an empty layout
 * instead and leaves both fields null. Turning location following on or off is routed through
 * MapOuterReturnVisitFragmentPermissionsDispatcher. That dispatcher calls back followPosition,
 * showRationaleForPosition or showDeniedForPosition, and gets permission results forwarded from
 * onRequestPermissionsResult.
 */
package com.caldanix.fieldservice.activities.visits;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.caldanix.fieldservice.R;
import com.caldanix.fieldservice.internal.ministry.MinistryManager;
import com.caldanix.fieldservice.ui.MapWrapperLayout;
import com.caldanix.fieldservice.utils.LogToSD;

import io.realm.Realm;

import permissions.dispatcher.PermissionRequest;

/**
 * Fragment holding the return visits map
 */
public class MapOuterReturnVisitFragment extends Fragment {

    /**
     * The map showing the markers
     */
    ReturnVisitsMapFragment moMapFragment = null;
    /**
     * Assigned only when a manager exists; followPosition reads its checked state.
     */
    CheckBox chFollowLoc;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Needed only for the manager lookup and closed in finally on every path, including the
        // normal return.
        Realm realm = Realm.getDefaultInstance();
        try {

            View view;
            MinistryManager men = MinistryManager.getInstance(realm);


            //if no default ministry, we can't do anything
            if (men == null) {
                view = inflater.inflate(R.layout.empty_layout_maps, container, false);
            } else {
                view = inflater.inflate(R.layout.mapfragmentholder, container, false);

                // Keeps this instance across configuration changes, so the tagged child map
                // fragment can be found again instead of being recreated.
                this.setRetainInstance(true);
                //if the fragment is still alive, rejoice and leave it be
                moMapFragment = (ReturnVisitsMapFragment) this.getChildFragmentManager().findFragmentByTag("mapRetTag");

                //fragment is not alive, reset it
                if (moMapFragment == null) {
                    moMapFragment = new ReturnVisitsMapFragment();
                    this.getChildFragmentManager().beginTransaction().add(R.id.fragmentContainer, moMapFragment, "mapRetTag").commit();
                    // Runs the add immediately, so the child is attached before
                    // setMapLayoutWrapper and the checkbox callbacks use it.
                    this.getChildFragmentManager().executePendingTransactions();
                }

                MapWrapperLayout mapWrapper = view.findViewById(R.id.mapFrame);
                CheckBox chGPS = view.findViewById(R.id.chMapGps);
                chFollowLoc = view.findViewById(R.id.chMyLocation);
                chGPS.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        moMapFragment.showSatelite(isChecked);
                    }
                });


                chFollowLoc.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Both checking and unchecking need the permission. followPosition then
                        // reads isChecked, so an uncheck passes false once permission is held.
                        MapOuterReturnVisitFragmentPermissionsDispatcher.followPositionWithPermissionCheck(MapOuterReturnVisitFragment.this);
                    }
                });

                moMapFragment.setMapLayoutWrapper(mapWrapper);
            }


            return view;
        } catch (Exception e) {
            try {
                FirebaseCrashlytics.getInstance().recordException(e);
            } catch (Exception ignored) {
            }
        } finally {
            realm.close();
        }
        return null;

    }

    /**
     * Called by the dispatcher only after the location permissions are held or just granted.
     */
    void followPosition() {
        moMapFragment.followMyLocation(chFollowLoc.isChecked());
    }

    /**
     * Not cancelable, so the user must pick a button. OK asks the system for the permission;
     * Cancel ends in showDeniedForPosition.
     */
    void showRationaleForPosition(final PermissionRequest request) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(R.string.positionPermissionNeeded)
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        request.proceed();
                    }
                })
                .setNegativeButton(R.string.btnCancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        request.cancel();
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Logs and toasts only; the checkbox keeps the state the user gave it.
     */
    void showDeniedForPosition() {
        LogToSD.write("Permission denied", "ACCESS_FINE_LOCATION");
        Toast.makeText(getActivity(), getString(R.string.permission_not_granted), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // delegate the permission handling to the dispatcher
        MapOuterReturnVisitFragmentPermissionsDispatcher.onRequestPermissionsResult(MapOuterReturnVisitFragment.this,
                requestCode, grantResults);
    }

    /**
     * Null when no manager existed or before onCreateView has run.
     */
    public ReturnVisitsMapFragment getFragment() {
        return moMapFragment;
    }


}
