package com.caldanix.fieldservice.activities.territory;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.snackbar.Snackbar;
import com.caldanix.fieldservice.R;
import com.caldanix.fieldservice.activities.base.MinistryAssistantActivity;
import com.caldanix.fieldservice.activities.territory.dialogs.BuildingDialog;
import com.caldanix.fieldservice.activities.territory.dialogs.CreateAreaDialog;
import com.caldanix.fieldservice.activities.territory.dialogs.PhoneTerritoryDlg;
import com.caldanix.fieldservice.activities.visits.SelectItemToTagDlg;
import com.caldanix.fieldservice.adapters.CommandListAdaper;
import com.caldanix.fieldservice.dialogs.DontShowAgainDialog;
import com.caldanix.fieldservice.internal.ministry.Address;
import com.caldanix.fieldservice.internal.ministry.Street;
import com.caldanix.fieldservice.internal.ministry.Territory;
import com.caldanix.fieldservice.internal.ministry.Visit;
import com.caldanix.fieldservice.ui.CommandListActionItem;
import com.caldanix.fieldservice.ui.CommandListItem;
import com.caldanix.fieldservice.ui.OverlayHelper;
import com.caldanix.fieldservice.ui.SortFilter;
import com.caldanix.fieldservice.utils.NetworkUtils;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Shows one territory either as a list or as a map in the same container and handles the clicks
 * from both fragments. Edits open separate dialog activities; the request codes 2, 3, 4, 7 and 8
 * tell their results apart.
 */
public class TerritoryList extends MinistryAssistantActivity implements TerritoryListFragment.OnListItemClickListener, TerritoryListFragment.OnInitListener, TerritoryListFragment.OnAddVisitListener, TerritoryListMapFragment.OnListItemClickListener, TerritoryListMapFragment.OnAddVisitListener, TerritoryListMapFragment.OnMapInitListener {

    private Territory mTerritory;
    private SortFilter mSortFilter;

    private View parentLayout;
    private TerritoryListFragment mListFragment;
    private TerritoryListMapFragment mMapFragment;
    private MapOuterTerritoryListFragment mMapOuterFragment;

    private FilterStreet filterStreet;

    int meFilterOptions = 0;
    private boolean mbMapVisible = false;
    private Visit showOnMapVisit = null;
    private CameraPosition mCamPos = null;
    private boolean mbMapPositionSet = false;

    /**
     * Asks whether to take a visit's position from GPS or from its address. The dialog cannot be
     * cancelled, so one of the two buttons must be pressed.
     */
    void showUpdatePositionDialog(Visit visit) {
        final Visit fvisit = visit;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.strPositionSource))
                .setCancelable(false)
                .setPositiveButton("GPS", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        updatePosition(fvisit);
                    }
                }).setNegativeButton(getString(R.string.strAddress), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                boolean hasInternet = NetworkUtils.testInternetConnection(TerritoryList.this);
                // Without a connection the address lookup is skipped and the dialog simply closes.
                if (hasInternet)
                    updatePositionsFromAddress(fvisit);
            }
        });

        AlertDialog alert = builder.create();
        alert.show();

    }

    /**
     * Swaps the map into the container. Until onMapInitDone has run, mMapFragment is null, and
     * that callback does the first territory update instead.
     */
    protected void showMap()
    {
        mbMapVisible = true;
        // Outside edit mode a long-press hint is shown, keyed "DontShowMap" so it can be turned
        // off.
        if (!isEditMode()) {
            final DontShowAgainDialog dlg = new DontShowAgainDialog(this, getString(R.string.nfoLongPressMap), "DontShowMap");
            dlg.show();
        }
        else
        {
            //in edit mode, show tap target in the middle of the screen
            Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int width = size.x;
            int height = size.y;

            OverlayHelper.showTapTargetPrompt(this,
                    width/2,
                    height/2,
                    getString(R.string.strTapToCreate),
                    getString(R.string.strTapToCreateDesc),
                    "TapOnMap", R.drawable.tap);
        }


        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.replace(R.id.fragmentContainer, mMapOuterFragment, "TerritoryMapFragment");
        FragmentManager fm = getSupportFragmentManager();
        // Popping the previous entry before adding this one keeps the back stack at one entry, so
        // switching between list and map repeatedly does not make Back step through every switch.
        fm.popBackStack();
        ft.addToBackStack(null);
        ft.commit();

        if (mMapFragment != null) {
            mMapFragment.setTerritory(mTerritory);
            mMapFragment.update();
        }
    }

    /**
     * Swaps the list into the container and remembers the map's camera so onMapInitDone can
     * restore it the next time the map is shown.
     */
    protected void showList()
    {
        mbMapVisible = false;
        if (mMapFragment != null)
            mCamPos = mMapFragment.getInternalMap().getCameraPosition();
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.replace(R.id.fragmentContainer, mListFragment, "TerritoryListFragment");
        FragmentManager fm = getSupportFragmentManager();
        fm.popBackStack();
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * Warns once about an old territory unless it is returned or the warning was turned off.
     */
    private void testOldTerritory()
    {
        if (mTerritory.canDisplayOldTerritory() && !mTerritory.isReturned())
        {
            //territories created more than six months ago count as old
            Calendar date = Calendar.getInstance();
            date.add(Calendar.MONTH, -6);
            if (mTerritory.getDateCreated().before(date.getTime()))
            {
                final Dialog dialog = new Dialog(this);
                dialog.setContentView(R.layout.dontshowagaindlg);
                dialog.setTitle(getString(R.string.lblOldTerritory));
                final CheckBox chDontShowAgain = (CheckBox)dialog.findViewById(R.id.chkDontShow);
                chDontShowAgain.setText(getString(R.string.strDontShowOldTerritory));
                TextView infoView = (TextView)dialog.findViewById(R.id.txtInfo);
                infoView.setText(getString(R.string.nfoOldTerritory));
                Button btnOK = (Button)dialog.findViewById(R.id.btnOK);
                btnOK.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The flag follows the checkbox, but it is only written to disk when the
                        // box is checked. An unchecked choice is kept in memory only.
                        mTerritory.setOldTerritoryDisplayed(chDontShowAgain.isChecked());
                        if (chDontShowAgain.isChecked()) {
                            saveFile();
                        }
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        }
    }

    /**
     * Picks the dialog for a new address from the kinds already on the street. Exactly one kind
     * opens that dialog directly. A null street, a street with no addresses that is not rural, or
     * mixed kinds (for example street and phone addresses together) show a chooser instead.
     */
    private void addAddress(Street street)
    {
        final String fStreet;
        if (street != null)
            fStreet = street.getName();
        else
            fStreet = null;

        boolean bRural = false;
        boolean bPhone = false;
        boolean bStreet = false;
        boolean bBuilding = false;
        if (street != null) {
            // A rural street with no addresses still counts as rural, so it goes straight to the
            // area dialog.
            if (street.isRuralArea())
                bRural = true;

            for (Address addr : street.getAddresses()) {
                if (!bBuilding && addr.isBuilding())
                    bBuilding = true;
                if (!bStreet && addr.isStreet())
                    bStreet = true;
                if (!bRural && addr.isRuralAddress())
                    bRural = true;
                if (!bPhone && addr.isPhoneNumber())
                    bPhone = true;
            }
        }
        if (bRural && !bPhone && !bStreet && !bBuilding) {
            //Open rural dialog
            openRuralDialog(fStreet, mTerritory);
        } else if (!bRural && bPhone && !bStreet && !bBuilding) {
            //Open Phone territory
            openPhoneTerritoryDialog(fStreet, mTerritory);
        } else if (!bRural && !bPhone && bStreet && !bBuilding) {
            //Open street dialog
            openStreetDialog(fStreet, mTerritory);
        } else if (!bRural && !bPhone && !bStreet && bBuilding) {
            //Open building dialog
            openBuildingDialog(fStreet, mTerritory);
        } else
        {
            //first ask, then open
            final ListView list = new ListView(this);
            // The item numbers match the request codes of the dialogs they open: street 2,
            // building 3, area 4, phone 8.
            ArrayList<CommandListItem> items = new ArrayList<CommandListItem>();
            items.add(new CommandListActionItem(getString(R.string.strStreet), R.drawable.houselarger, 2));
            items.add(new CommandListActionItem(getString(R.string.strBuilding), R.drawable.bighouse, 3));
            items.add(new CommandListActionItem(getString(R.string.lblArea), R.drawable.map, 4));
            items.add(new CommandListActionItem(getString(R.string.lblPhoneTerritory), R.drawable.phoneterritory, 8));
            AlertDialog.Builder builder = new AlertDialog.Builder(TerritoryList.this);
            builder.setTitle(getString(R.string.lblWhatCreate));


            if (mbIsLightTheme)
                builder.setInverseBackgroundForced(true);
            else
                list.setCacheColorHint(0);
            list.setAdapter(new CommandListAdaper(this, items));

            final AlertDialog dialog = builder.create();

            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {

                    // These cases must stay in step with the numbers given to the items above. Any
                    // other id only closes the chooser.
                    switch ((int) id) {
                        case 2:
                            openStreetDialog(fStreet, mTerritory);
                            break;
                        case 4:
                            openRuralDialog(fStreet, mTerritory);
                            break;
                        case 3:
                            openBuildingDialog(fStreet, mTerritory);
                            break;
                        case 8:
                            openPhoneTerritoryDialog(fStreet, mTerritory);
                            break;
                    }
                    try {
                        dialog.dismiss();
                    }
                    catch (Exception e){}
                }
            });

            dialog.setView(list);
            dialog.show();
            // This runs after show(), once the dialog has laid out its views.
            setHeaderMargin(list);
        }
    }

    @Override
    public void openPhoneTerritoryDialog()
    {
        openPhoneTerritoryDialog(null, mTerritory);
    }

    /**
     * Each open*Dialog sends the names of all streets, or a null "Streets" extra when the
     * territory has no street list. An explicit street wins over the filter's street, and both may
     * be null.
     */
    private void openPhoneTerritoryDialog(String street, Territory t)
    {
        Intent intent = new Intent(this, PhoneTerritoryDlg.class);
        List<Street> streets = t.getStreets();
        ArrayList<String> obj = null;
        if (streets != null)
        {
            obj = new ArrayList<String>();
            for (Street str : streets)
                obj.add(str.getName());
        }
        if (street != null)
            intent.putExtra("PrefStreet", street);
        else
            intent.putExtra("PrefStreet", filterStreet != null ? filterStreet.getStreet() : null);
        intent.putExtra("TerritoryID", t.getId());
        intent.putExtra("Streets", obj);
        startActivityForResult(intent, 8);
    }

    @Override
    public void openRuralDialog()
    {
        openRuralDialog(null, mTerritory);
    }

    private void openRuralDialog(String street, Territory t)
    {
        Intent intent = new Intent(this, CreateAreaDialog.class);
        List<Street> streets = t.getStreets();
        ArrayList<String> obj = null;
        if (streets != null)
        {
            obj = new ArrayList<String>();
            for (Street str : streets)
                obj.add(str.getName());
        }
        if (street != null)
            intent.putExtra("PrefStreet", street);
        else
            intent.putExtra("PrefStreet", filterStreet != null ? filterStreet.getStreet() : null);
        intent.putExtra("TerritoryID", t.getId());
        intent.putExtra("Streets", obj);
        intent.putExtra("HideAdd", false);
        startActivityForResult(intent, 4);
    }

    @Override
    public void openBuildingDialog()
    {
        openBuildingDialog(null, null, null, mTerritory);

    }

    public void openBuildingDialog(String strStreet, Territory t)
    {
        openBuildingDialog(strStreet, null, null, t);
    }


    /**
     * The address and visit are optional. Their extras are only added when they are given, so the
     * dialog can tell creating from editing.
     */
    private void openBuildingDialog(String street, String address, Visit visit, Territory t)
    {
        Intent intent = new Intent(this, BuildingDialog.class);
        List<Street> streets = t.getStreets();
        ArrayList<String> obj = null;
        if (streets != null)
        {
            obj = new ArrayList<String>();
            for (Street str : streets)
                obj.add(str.getName());
        }
        if (street != null)
            intent.putExtra("PrefStreet", street);
        else
            intent.putExtra("PrefStreet", filterStreet != null ? filterStreet.getStreet() : null);
        if (address != null)
            intent.putExtra("PrefAddress", address);
        if (visit != null)
            intent.putExtra("VisitID", visit.getId());
        intent.putExtra("TerritoryID", t.getId());
        intent.putExtra("Streets", obj);
        startActivityForResult(intent, 3);
    }

    @Override
    public void openStreetDialog()
    {
        openStreetDialog(null, mTerritory);


    }

    private void openStreetDialog(String street, Territory t)
    {
        Intent intent = new Intent(this, TerritoryTemplate.class);
        List<Street> streets = t.getStreets();
        ArrayList<String> obj = null;
        if (streets != null)
        {
            obj = new ArrayList<String>();
            for (Street str : streets)
                obj.add(str.getName());
        }
        if (street != null)
            intent.putExtra("PrefStreet", street);
        else
            intent.putExtra("PrefStreet", filterStreet != null ? filterStreet.getStreet() : null);
        intent.putExtra("TerritoryID", t.getId());
        intent.putExtra("Streets", obj);
        startActivityForResult(intent, 2);
    }

    private Animation mFadeIn = null;
    private Animation mFadeOut = null;


    /**
     * Offers undo for a change to a visit. The previous values are copied into the bundle now, so
     * undo restores the state from before the change even if the visit changes again later.
     */
    private void showUndo(Visit visit, String text, final boolean bNonReturnedType, boolean bDel)
    {
        if (mFadeIn == null)
            mFadeIn = AnimationUtils.loadAnimation(this, R.anim.fadein);
        if (mFadeOut == null) {
            mFadeOut = AnimationUtils.loadAnimation(this, R.anim.fadeout);
        }

        final Bundle b = new Bundle();
        b.putLong("ID", visit.getId());
        b.putInt("previousVisitType", visit.previousVisitType);
        b.putBoolean("previousInterested", visit.previousInterested);
        if (visit.previousComment != null)
            b.putString("previousComment", visit.previousComment);
        // The date is stored as epoch milliseconds. A missing key means there was no previous date
        // and null is passed back.
        if (visit.previousDate != null)
            b.putLong("previousDate", visit.previousDate.getTime());
        final boolean fbDel = bDel;

        Snackbar snackbar = Snackbar
                .make(parentLayout, text, Snackbar.LENGTH_LONG)
                .setAction(R.string.undo, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        boolean bProcessed = false;
                        long l = b.getLong("ID");
                        int previousVisitType = b.getInt("previousVisitType");
                        boolean previousInterested = b.getBoolean("previousInterested");

                        String previousComment = null;
                        if (b.containsKey("previousComment"))
                            previousComment = b.getString("previousComment");

                        Date previousDate = null;
                        if (b.containsKey("previousDate"))
                            previousDate = new Date(b.getLong("previousDate"));

                        // Finds the visit by id across all streets and addresses and stops at the
                        // first match. If the visit is gone, nothing is refreshed.
                        for (Street street : mTerritory.getStreets()) {
                            if (bProcessed)
                                break;
                            for (Address address : street.getAddresses()) {
                                if (bProcessed)
                                    break;
                                for (Visit vis : address.getVisits()) {
                                    if (vis.getId() == l) {
                                        if (!fbDel)
                                        {
                                            vis.undoSetType(bNonReturnedType, previousVisitType, previousInterested, previousComment, previousDate);
                                        }
                                        bProcessed = true;
                                        break;
                                    }
                                }
                            }
                        }
                        if (bProcessed)
                        {
                            mListFragment.update(false);
                            if (mMapFragment != null)
                                mMapFragment.update();
                        }
                    }
                });

        snackbar.show();

        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) snackbar.getView().getLayoutParams();
        // Lifts the snackbar by the sort filter's height so it appears above the filter bar
        // instead of covering it.
        layoutParams.setMargins(layoutParams.leftMargin, layoutParams.topMargin, layoutParams.rightMargin, mSortFilter.getHeight());
        snackbar.getView().setLayoutParams(layoutParams);
    }

    /**
     * Called when the inner map is ready, which can happen again after each switch to the map.
     */
    @Override
    public void onMapInitDone() {
        if (mMapOuterFragment != null) {
            mMapFragment = mMapOuterFragment.getFragment();
            mMapFragment.setTerritory(mTerritory);
            mMapFragment.update();
            // The default location is applied only once per activity instance, so later switches
            // keep the saved camera.
            if (!mbMapPositionSet) {
                mbMapPositionSet = true;
                mMapFragment.setDefaultLocation();
            }
            // A pending "show on map" request takes priority over the saved camera and is cleared
            // once it has been used.
            if (showOnMapVisit != null) {
                mMapFragment.showOnMap(showOnMapVisit);
                showOnMapVisit = null;
            }
            else if (mCamPos != null) {
                //restore the camera position saved when switching to the list
                CameraUpdate update = CameraUpdateFactory.newCameraPosition(mCamPos);
                mMapFragment.getInternalMap().moveCamera(update);
            }
        }
    }

    private long miVisitID;

    @Override
    public void onVisitClicked(Visit visit, Street  street) {
        miVisitID = visit.getId();
        createOnClickDialog(visit, street);
    }

    @Override
    public void onVisitLongClicked(Visit visit, Street street) {
        miVisitID = visit.getId();
        if (!isEditMode())
            createLongClickDialog(visit, street);
        else
        {
            // In effect, an address with more than one visit loses only this visit. Otherwise the
            // whole address is removed from the street.
            if (visit.getParent().isBuilding() && visit.getParent().getVisits().size() > 1 || visit.getParent().getVisits().size() > 1)
                visit.getParent().removeVisit(this, visit);
            else
                street.removeAddress(this, visit.getParent());
            // Removing a visit can leave an address empty, so empty addresses are cleared before
            // the views refresh.
            street.removeEmptyAddresses();
            mListFragment.update(true);
            // The map only needs refreshing while it is the view on screen.
            if (isMapView())
            {
                if (mMapFragment != null)
                    mMapFragment.update();
            }
        }
    }

    @Override
    public void onVisitLongClicked(Visit visit) {

        miVisitID = visit.getId();
        if (!isEditMode())
            createLongClickDialog(visit);
        else
            addNewApartment(visit);

    }

    @Override
    public void onStreetClicked(Street street) {
        if (!isEditMode())
            createLongClickDialog(street);
        else
            addAddress(street);
    }

    @Override
    public void onAddNewStreet() {
        addAddress(null);
    }

    @Override
    public boolean onShouldAddVisit(Visit visit) {
        miVisitID = visit.getId();
        return shouldAddVisit(realm, visit, meFilterOptions, mFilterDate);
    }

    @Override
    public boolean onShouldAddStreet(Street street) {
        // With no street filter, every street and address is shown.
        if (filterStreet != null)
            return filterStreet.shouldDisplayStreet(street);
        else
            return true;
    }

    @Override
    public boolean onShouldAddAddress(Address address) {
        if (filterStreet != null)
            return filterStreet.shouldDisplayAddress(address);
        return true;
    }

    @Override
    public int getBottomHeightOffset() {
        return mSortFilter.getHeight();
    }

    @Override
    public View getParentLayout() {
        return parentLayout;
    }

    /**
     * Opens the area dialog at the pressed map point. HideAdd is true here, unlike the menu path.
     * Returns false so the map fragment takes no further action itself.
     */
    @Override
    public boolean onShouldCreateVisit(LatLng point) {
        Intent intent = new Intent(this, CreateAreaDialog.class);

        intent.putExtra("TerritoryID", mTerritory.getId());
        List<Street> streets = mTerritory.getStreets();
        ArrayList<String> obj = null;
        if (streets != null)
        {
            obj = new ArrayList<String>();
            for (Street str : streets)
                obj.add(str.getName());

        }

        intent.putExtra("Position", point);

        intent.putExtra("HideAdd", true);
        // PrefStreet is only added when the filter has a street, so the dialog sees a missing
        // extra rather than a null one.
        if (filterStreet != null && filterStreet.getStreet() != null)
            intent.putExtra("PrefStreet", filterStreet.getStreet());

        intent.putExtra("Streets", obj);
        startActivityForResult(intent, 4);
        return false;
    }

    /**
     * Request code 7 tells this result apart from the create dialogs. Type 3 is passed through
     * unchanged to the tag dialog.
     */
    @Override
    public boolean onShouldTagVisit(LatLng point) {
        Intent intent = new Intent(this, SelectItemToTagDlg.class);

        intent.putExtra("Position", point);
        intent.putExtra("Territory", mTerritory.getId());
        intent.putExtra("Type", 3);
        startActivityForResult(intent, 7);
        return false;
    }

    private Calendar mFilterDate;

}
