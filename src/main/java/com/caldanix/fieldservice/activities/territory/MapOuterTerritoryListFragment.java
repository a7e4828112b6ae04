/*
 * Serves as the territory-list counterpart of the return-visit map host: it embeds a
 * TerritoryListMapFragment under the tag "mapListTag" and wires satellite and follow-location
 * checkboxes, with following gated through MapOuterTerritoryListFragmentPermissionsDispatcher. The
 * Realm instance used for the MinistryManager check is opened in onAttach and released in
 * onDetach, so onCreateView relies on running between the two. Without a MinistryManager an
 * apology layout is shown, and exceptions are not caught here.
 */
package com.caldanix.fieldservice.activities.territory;

import android.content.Context;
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

import com.caldanix.fieldservice.R;
import com.caldanix.fieldservice.internal.ministry.MinistryManager;
import com.caldanix.fieldservice.ui.MapWrapperLayout;
import com.caldanix.fieldservice.utils.LogToSD;

import io.realm.Realm;

import permissions.dispatcher.PermissionRequest;

public class MapOuterTerritoryListFragment extends Fragment {
    TerritoryListMapFragment moMapFragment = null;

    /**
     * Opened again on every attach, so with a retained fragment each reattach gets a new instance
     * that pairs with the close in onDetach.
     */
    Realm realm;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = null;

        MinistryManager ministry = MinistryManager.getInstance(realm);
        if (ministry != null) {
            // Reuses the return-visit outer layout, so the checkbox and container ids are the same
            // as there.
            view = inflater.inflate(R.layout.map_ret_visit_outer_layout, container, false);

            // Retained, so moMapFragment and the realm field survive activity recreation, while
            // onAttach and onDetach still run on each reattach.
            this.setRetainInstance(true);

            // Looks up an existing child first so recreation does not add a second map fragment;
            // executePendingTransactions adds a new one before setMapLayoutWrapper is called.
            moMapFragment = (TerritoryListMapFragment) getChildFragmentManager().findFragmentByTag("mapListTag");
            if (moMapFragment == null) {
                moMapFragment = new TerritoryListMapFragment();
                getChildFragmentManager().beginTransaction().add(R.id.fragment_map, moMapFragment, "mapListTag").commit();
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
                    // Every change of the box, on or off, passes the permission gate before
                    // followPosition reads its state.
                    MapOuterTerritoryListFragmentPermissionsDispatcher.followPositionWithPermissionCheck(MapOuterTerritoryListFragment.this);
                }
            });

            moMapFragment.setMapLayoutWrapper(layout);
        } else {
            view = inflater.inflate(R.layout.fragment_apology, container, false);
        }

        return view;
    }

    CheckBox chFollowLoc;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        realm = Realm.getDefaultInstance();
    }

    void followPosition() {
        moMapFragment.followMyLocation(chFollowLoc.isChecked());
    }

    void showRationaleForPosition(final PermissionRequest request) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        // The dialog cannot be dismissed without a choice: OK asks for the permission again
        // through request.proceed, and Cancel reports the refusal through request.cancel.
        builder.setMessage(R.string.position_denied).setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                request.proceed();
            }
        }).setNegativeButton(R.string.btnCancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                request.cancel();
            }
        });

        builder.create().show();
    }

    void showDeniedForPosition() {
        // Logs the refusal and shows a short toast; the follow checkbox is left as it is.
        LogToSD.write("Permission denied", "ACCESS_FINE_LOCATION");
        Toast.makeText(getActivity(), getString(R.string.permission_refused), Toast.LENGTH_SHORT)
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Delegate the permission handling to the dispatcher
        MapOuterTerritoryListFragmentPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    public TerritoryListMapFragment getFragment()
    {
        return moMapFragment;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Closes the instance opened in onAttach.
        realm.close();
    }
}
