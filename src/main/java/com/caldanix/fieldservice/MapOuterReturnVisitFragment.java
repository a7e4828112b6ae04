/*
 * Hosts the return-visit map as a child fragment and adds two checkboxes that switch satellite
 * view and following of the device position. onCreateView uses a short-lived Realm instance to
 * check that a MinistryManager exists; if none exists it inflates an apology layout instead, and
 * on any exception it logs to Crashlytics and returns no view. Following the position is routed
 * through MapOuterReturnVisitFragmentPermissionsDispatcher, which calls back into followPosition,
 * showRationaleForPosition or showDeniedForPosition depending on the location permission.
 */
package com.caldanix.fieldservice;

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

import com.crashlytics.android.Crashlytics;
import com.caldanix.fieldservice.helpfunctions.LogToSD;
import com.caldanix.fieldservice.internal.MinistryManager;
import com.caldanix.fieldservice.ui.MapWrapperLayout;

import io.fabric.sdk.android.Fabric;
import io.realm.Realm;

import java.lang.reflect.Field;

import permissions.dispatcher.PermissionRequest;

public class MapOuterReturnVisitFragment extends Fragment {
    ReturnVisitsMapFragment moMapFragment = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = null;

        // The Realm instance is needed only for the MinistryManager lookup and is closed in
        // finally on every path.
        Realm realm = Realm.getDefaultInstance();
        try {
            MinistryManager ministry = MinistryManager.getInstance(realm);
            if (ministry != null) {
                view = inflater.inflate(R.layout.map_ret_visit_outer_layout, container, false);

                // Retaining the instance keeps this object and its fields, including
                // moMapFragment, across activity recreation, and it makes onDetach skip the
                // reflection step.
                this.setRetainInstance(true);

                // Looking the child up by tag first reuses the existing map fragment after
                // recreation instead of adding a second one.
                moMapFragment = (ReturnVisitsMapFragment) getChildFragmentManager().findFragmentByTag("mapRetTag");
                if (moMapFragment == null) {
                    moMapFragment = new ReturnVisitsMapFragment();
                    getChildFragmentManager().beginTransaction().add(R.id.fragment_map, moMapFragment, "mapRetTag").commit();
                    // Running the pending transaction at once adds the child before
                    // setMapLayoutWrapper is called on it below.
                    getChildFragmentManager().executePendingTransactions();
                }

                MapWrapperLayout layout = (MapWrapperLayout) view.findViewById(R.id.map_relative_layout);

                final CheckBox chSatellite = (CheckBox) view.findViewById(R.id.chSatellite);
                chFollowLoc = (CheckBox) view.findViewById(R.id.chAttached);

                chSatellite.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        moMapFragment.showSatelite(isChecked);
                    }
                });

                chFollowLoc.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Both checking and unchecking go through the permission check;
                        // followPosition then reads the box's current state.
                        MapOuterReturnVisitFragmentPermissionsDispatcher.followPositionWithPermissionCheck(MapOuterReturnVisitFragment.this);
                    }
                });

                moMapFragment.setMapLayoutWrapper(layout);
            } else {
                view = inflater.inflate(R.layout.fragment_apology, container, false);
            }
        }
        catch (Exception ex)
        {
            if (Fabric.isInitialized())
                Crashlytics.getInstance().core.logException(ex);
            // A null view leaves the fragment without UI, and the exception is reported only when
            // Fabric is set up.
            view = null;
        }
        finally
        {
            realm.close();
        }

        return view;
    }

    CheckBox chFollowLoc;

    void followPosition() {
        // Passes the current checkbox state, so a check that completes after unchecking turns
        // following off.
        moMapFragment.followMyLocation(chFollowLoc.isChecked());
    }

    void showRationaleForPosition(final PermissionRequest request) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        // The dialog cannot be dismissed without a choice: OK asks again through request.proceed,
        // and Cancel ends in showDeniedForPosition through request.cancel.
        builder.setMessage(R.string.position_denied).setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                request.proceed();
            }
        }).setNegativeButton(com.fourmob.datetimepicker.R.string.btnCancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                request.cancel();
            }
        });

        builder.create().show();
    }

    void showDeniedForPosition() {
        // Logs the refusal and shows a short toast; the checkbox is left as the user set it.
        LogToSD.write("Permission denied", "ACCESS_FINE_LOCATION");
        Toast.makeText(getActivity(), getString(R.string.permission_refused), Toast.LENGTH_SHORT)
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Delegate the permission handling to the dispatcher
        MapOuterReturnVisitFragmentPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    public ReturnVisitsMapFragment getFragment()
    {
        return moMapFragment;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Retention is set only in the map branch of onCreateView, so the reflection below runs
        // only when that branch was not reached.
        if (getRetainInstance()) {
            return;
        }

        try {
            // Clears the private child manager after detach of a fragment that is not retained. A
            // missing field or an access failure is logged.
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);

        } catch (NoSuchFieldException | IllegalAccessException e) {
            if (Fabric.isInitialized())
                Crashlytics.getInstance().core.logException(e);
        }
    }
}
