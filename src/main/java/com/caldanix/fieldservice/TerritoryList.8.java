/*
 * An activity that shows one territory's streets, addresses and visits in a single container, as
 * either a list fragment or a map fragment. Clicks and filter queries from both fragments arrive
 * through the listener interfaces it implements. In edit mode a click adds or removes entries;
 * otherwise it opens a dialog. New entries are created in child activities started for a result
 * with request codes 2, 3, 4, 7 or 8. The fields mbMapVisible, mCamPos and showOnMapVisit carry
 * state across list/map switches, so the map can restore its camera or centre on a visit once it
 * finishes initialising.
 */
package com.caldanix.fieldservice;
import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.os.Build;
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
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.snackbar.Snackbar;
import com.caldanix.fieldservice.helpfunctions.PositionHelper;
import com.caldanix.fieldservice.internal.Address;
import com.caldanix.fieldservice.internal.Street;
import com.caldanix.fieldservice.internal.Territory;
import com.caldanix.fieldservice.internal.Visit;
import com.caldanix.fieldservice.ui.CommandListActionItem;
import com.caldanix.fieldservice.ui.CommandListAdaper;
import com.caldanix.fieldservice.ui.CommandListItem;
import com.caldanix.fieldservice.ui.DontShowAgainDialog;
import com.caldanix.fieldservice.ui.MinistryAssistantActivity;
import com.caldanix.fieldservice.ui.OverlayHelper;
import com.caldanix.fieldservice.ui.SortFilter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import permissions.dispatcher.PermissionUtils;

public class TerritoryList
	extends MinistryAssistantActivity
	implements
		TerritoryListFragment.OnAddVisitListener,
		TerritoryListMapFragment.OnMapInitListener,
		TerritoryListFragment.OnInitListener,
		TerritoryListFragment.OnListItemClickListener,
		TerritoryListMapFragment.OnAddVisitListener,
		TerritoryListMapFragment.OnListItemClickListener
{
    /**
     * showList and showMap swap these into the container. mMapFragment stays null until
     * onMapInitDone takes it from the outer fragment, so every use of it first checks for null.
     */
    private TerritoryListFragment mListFragment;
    private MapOuterTerritoryListFragment mMapOuterFragment;
    private TerritoryListMapFragment mMapFragment;
    
    private Territory mTerritory;
    private SortFilter mSortFilter;
    
    /**
     * Both animations are loaded on the first showUndo call and reused after that.
     */
    private Animation mFadeIn = null;
    private Animation mFadeOut = null;
    private boolean mbMapVisible = false;
    /**
     * A visit waiting to be centred on once the map initialises. onMapInitDone uses it once,
     * clears it, and gives it priority over mCamPos.
     */
    private Visit showOnMapVisit = null;
    /**
     * Passed unchanged, together with meFilterOptions, to shouldAddVisit for each visit the
     * fragments ask about.
     */
    private Calendar mFilterDate;
    private View parentLayout;
    /**
     * When this is null, every street and address passes the filter callbacks, and the add dialogs
     * get no preferred street unless one is passed in.
     */
    private FilterStreet filterStreet;
    
    /**
     * Saved by showList when leaving the map and reapplied by onMapInitDone. It is never cleared
     * here, so later map inits restore the same view until showList saves a new one.
     */
    private CameraPosition mCamPos = null;
    
    
    /**
     * Starts false and is set true on the first onMapInitDone, so setDefaultLocation runs at most
     * once for each instance of this activity.
     */
    private boolean mbMapPositionSet = false;
    
    
    /**
     * Holds the id of the most recently clicked or long-clicked visit. It is set before any dialog
     * for that visit opens.
     */
    private long miVisitID;
    
    /**
     * Starts at 0 and is passed straight to shouldAddVisit by onShouldAddVisit.
     */
    int meFilterOptions = 0;
    
    
    
    
    /**
     * If fine location is already granted, the choice dialog opens at once. If not, and no
     * rationale is due, the permission is requested with request code 0, and the answer arrives in
     * the activity's permission-result callback, not here. When a rationale is due, the method
     * does nothing.
     */
    public static void showUpdatePositionDialogWithCheck(final TerritoryList list, final Visit parent)
    {
        final String[] locationPermission = new String[] { Manifest.permission.ACCESS_FINE_LOCATION };
        
        if (PermissionUtils.hasSelfPermissions(list, locationPermission))
        {
            list.showUpdatePositionDialog(parent);
        }
        else if (!PermissionUtils.shouldShowRequestPermissionRationale(list, locationPermission))
        {
            ActivityCompat.requestPermissions(list, locationPermission, 0);
        }
    }
    
    
    
    /**
     * A non-cancelable choice between two ways of updating the visit's position. The positive
     * button takes the position from GPS. The negative button geocodes the address, and only when
     * the internet connection test passes; otherwise nothing changes.
     */
    void showUpdatePositionDialog(final Visit parent)
    {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        
        builder
            .setMessage(getString(2131821601))
            .setCancelable(false)
            .setPositiveButton("GPS", new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int id)
                {
                    dialog.cancel();
                    updatePosition(parent);
                }
            })
            .setNegativeButton(getString(2131821292), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int id)
                {
                    dialog.cancel();
                    if (PositionHelper.testInternetConnection(TerritoryList.this))
                        updatePositionsFromAddress(parent);
                }
            });
        
        final AlertDialog alert = builder.create();
        alert.show();
    }
    
    
    
    /**
     * Marks the map as visible, shows a one-time hint, and swaps the outer map fragment into the
     * container.
     */
    protected void showMap()
    {
        mbMapVisible = true;
        
        // Outside edit mode a "don't show again" dialog keyed "DontShowMap" appears. In edit mode
        // a tap-target prompt is centred on the screen; for example, on a 1080x1920 display it
        // sits at (540, 960).
        if (!isEditMode())
        {
            DontShowAgainDialog dlg =
                new DontShowAgainDialog(this, getString(2131821037), "DontShowMap");
            dlg.show();
        }
        else
        {
            int screenWidth;
            int screenHeight;
            Display display = getWindowManager().getDefaultDisplay();
            
            // Display.getSize is only used from API 14 up; older devices fall back to getWidth and
            // getHeight.
            if (Build.VERSION.SDK_INT < 14)
            { // pre-ICS
                screenWidth = display.getWidth();
                screenHeight = display.getHeight();
            }
            else
            {
                Point size = new Point();
                display.getSize(size);
                screenWidth = size.x;
                screenHeight = size.y;
            }
            
            OverlayHelper.showTapTargetPrompt(this, screenWidth / 2, screenHeight / 2, getString(2131821755), getString(2131821756), "TapOnMap", 2131231466);
        }
        
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        
        
        fragmentTransaction.replace(R.id.fragment_container, this.mMapOuterFragment, "TerritoryMapFragment");
        
        // Popping the earlier list/map entry before adding this one keeps repeated toggling from
        // stacking up back-stack entries.
        fragmentManager.popBackStack();
        fragmentTransaction.addToBackStack(null);
        
        fragmentTransaction.commit();
        
        // On first display this is still null, and onMapInitDone does the setup later; on later
        // displays the existing map fragment is refreshed at once with the current territory.
        if (mMapFragment != null)
        {
            mMapFragment.setTerritory(mTerritory);
            mMapFragment.update();
        }
    }
    
    
    
    protected void showList()
    {
        mbMapVisible = false;
        
        if (mMapFragment != null)
        {
            // The camera is read before the map is replaced, so onMapInitDone can move back to the
            // same view next time.
            mCamPos = mMapFragment.getInternalMap().getCameraPosition();
        }
        
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        
        fragmentTransaction.replace(R.id.fragment_container, this.mListFragment, "TerritoryListFragment");
        fragmentManager.popBackStack();
        fragmentTransaction.addToBackStack(null);
        
        fragmentTransaction.commit();
    }
    
    
    
    /**
     * Shows a one-time notice when the territory allows it, has not been returned, and was created
     * more than six months before now. The cutoff is the current time with six months subtracted.
     */
    private void testOldTerritory()
    {
        
        if (mTerritory.canDisplayOldTerritory() && !mTerritory.isReturned())
        {
            final Calendar cal = GregorianCalendar.getInstance();
            cal.add(Calendar.MONTH, -6);
            
            
            if (mTerritory.getDateCreated().before(cal.getTime()))
            {
                final Dialog dialog = new Dialog(this);
                dialog.setContentView(2131492983);
                dialog.setTitle(getString(2131820925));
                
                final CheckBox chDontShowAgain = (CheckBox)dialog.findViewById(R.id.checkDontshowAgain);
                chDontShowAgain.setText(getString(2131821409));
                
                final TextView txt = (TextView)dialog.findViewById(R.id.textDlg);
                txt.setText(getString(2131821039));
                
                final Button ok = (Button)dialog.findViewById(R.id.okToast);
                ok.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // The flag is stored whatever the checkbox says, but the file is saved
                        // only when the box is checked. Pressing OK unchecked therefore changes
                        // only the in-memory value.
                        mTerritory.setOldTerritoryDisplayed(chDontShowAgain.isChecked());
                        if (chDontShowAgain.isChecked())
                            saveFile();
                        dialog.dismiss();
                    }
                });
                
                dialog.show();
            }
        }
    }
    
    
    
    /**
     * Decides which add dialog to open from the kinds of address already on the preferred street.
     * If exactly one kind is found, that dialog opens directly; for example, a street holding only
     * building addresses goes to openBuildingDialog. No street, no addresses or a mix of kinds
     * shows a menu of all four.
     */
    private void addAddress(Street preffered)
    {
        String street = null;
        
        if (preffered != null)
            street = preffered.getName();
        
        boolean bRural = false, bPhone = false, bStreet = false, bBuilding = false;
        
        if (preffered != null)
        {
            // The street's own rural setting counts as rural even when none of its addresses is
            // rural.
            bRural = preffered.isRuralArea();
            
            // The !bX tests only skip checks that are already settled; every address is still
            // visited.
            for (final Address parent : preffered.getAddresses())
            {
                if (!bBuilding && parent.isBuilding())
                    bBuilding = true;
                if (!bStreet && parent.isStreet())
                    bStreet = true;
                if (!bRural && parent.isRuralAddress())
                    bRural = true;
                if (!bPhone && parent.isPhoneNumber())
                    bPhone = true;
            }
        }
        
        if (bRural && !bPhone && !bStreet && !bBuilding)
        {
            openRuralDialog(street, mTerritory);
        }
        else
        if (!bRural && bPhone && !bStreet && !bBuilding)
        {
            openPhoneTerritoryDialog(street, mTerritory);
        }
        else
        if (!bRural && !bPhone && bStreet && !bBuilding)
        {
            openStreetDialog(street, mTerritory);
        }
        else
        if (!bRural && !bPhone && !bStreet && bBuilding)
        {
            openBuildingDialog(street, mTerritory);
        }
        else
        {
            // Each menu item's id matches the request code of the dialog it opens: 2 street, 3
            // building, 4 rural, 8 phone.
            ListView list = new ListView(this);
            
            ArrayList<CommandListItem> lst = new ArrayList<CommandListItem>();
            lst.add(new CommandListActionItem(getString(2131821710), 2131231072, 2));
            lst.add(new CommandListActionItem(getString(2131821336), 2131230873, 3));
            lst.add(new CommandListActionItem(getString(2131820842), 2131231178, 4));
            lst.add(new CommandListActionItem(getString(2131820930), 2131231356, 8));
            
            final AlertDialog.Builder alert_menu = new AlertDialog.Builder(this);
            alert_menu.setTitle(getString(2131820997));
            
            // A light theme forces the inverse background. Otherwise a cache color hint of 0 makes
            // the list's scroll cache transparent so it shows the dark dialog behind it.
            if (mbIsLightTheme)
                alert_menu.setInverseBackgroundForced(true);
            else
                list.setCacheColorHint(0);
            
            list.setAdapter(new CommandListAdaper(this, lst));
            
            
            final AlertDialog alert = alert_menu.create();
            // The street name is copied into a final local so the anonymous listener can capture
            // it.
            final String streetName = street;
            
            list.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                {
                    switch ((int)id)
                    {
                        case 8:
                            openPhoneTerritoryDialog(streetName, mTerritory);
                            break;
                        case 2:
                            openStreetDialog(streetName, mTerritory);
                            break;
                        case 3:
                            openBuildingDialog(streetName, mTerritory);
                            break;
                        case 4:
                            openRuralDialog(streetName, mTerritory);
                            break;
                    }
                    
                    // The chosen dialog has already been started, so any exception from dismissing
                    // the menu is ignored.
                    try
                    {
                        alert.dismiss();
                    }
                    catch (Exception e)
                    {
                    }
                }
            });
            
            // The list becomes the view of the dialog created above, after the click listener is
            // attached. setHeaderMargin runs only after show.
            alert.setView(list);
            alert.show();
            
            setHeaderMargin(list);
        }
    }
    
    
    
    /**
     * The no-argument interface versions pass no preferred street, so the preferred street comes
     * from filterStreet, and they always act on the current territory.
     */
    @Override
    public void openPhoneTerritoryDialog()
    {
        openPhoneTerritoryDialog(null, mTerritory);
    }
    
    
    
    /**
     * Starts PhoneTerritoryDlg with request code 8. Streets holds the territory's street names, or
     * null if the territory has no street list. PrefStreet is the argument, else the filter's
     * street, and may be null.
     */
    private void openPhoneTerritoryDialog(String pref, final Territory territory)
    {
        Intent dlg = new Intent(this, PhoneTerritoryDlg.class);
        
        final List<Street> addrs = territory.getStreets();
        List<String> adrsStrings = null;
        if (addrs != null)
        {
            adrsStrings = new ArrayList<String>();
            for (final Street adr : addrs)
            {
                adrsStrings.add(adr.getName());
            }
        }
        
        if (pref != null)
        {
            dlg.putExtra("PrefStreet", pref);
        }
        else
        {
            String prefVal = null;
            if (filterStreet != null)
                prefVal = filterStreet.getStreet();
            
            dlg.putExtra("PrefStreet", prefVal);
        }
        
        dlg.putExtra("TerritoryID", territory.getId());
        dlg.putExtra("Streets", (ArrayList<String>)adrsStrings);
        startActivityForResult(dlg, 8);
    }
    
    
    
    @Override
    public void openRuralDialog()
    {
        openRuralDialog(null, mTerritory);
    }
    
    
    
    /**
     * Starts CreateAreaDialog with request code 4, built like the phone dialog. HideAdd is false
     * here and true in onShouldCreateVisit, which starts the same activity from a map position.
     */
    private void openRuralDialog(String pref, final Territory territory)
    {
        Intent dlg = new Intent(this, CreateAreaDialog.class);
        
        final List<Street> addrs = territory.getStreets();
        List<String> adrsStrings = null;
        if (addrs != null)
        {
            adrsStrings = new ArrayList<String>();
            for (final Street adr : addrs)
            {
                adrsStrings.add(adr.getName());
            }
        }
        
        if (pref != null)
        {
            dlg.putExtra("PrefStreet", pref);
        }
        else
        {
            String prefVal = null;
            if (filterStreet != null)
                prefVal = filterStreet.getStreet();
            
            dlg.putExtra("PrefStreet", prefVal);
        }
        
        dlg.putExtra("TerritoryID", territory.getId());
        dlg.putExtra("Streets", (ArrayList<String>)adrsStrings);
        dlg.putExtra("HideAdd", false);
        startActivityForResult(dlg, 4);
    }
    
    
    
    @Override
    public void openBuildingDialog()
    {
        openBuildingDialog(null, null, null, mTerritory);
    }
    
    
    
    /**
     * Public entry point that opens the building dialog with no preferred apartment and no parent
     * visit.
     */
    public void openBuildingDialog(String prefStreet, Territory territory)
    {
        openBuildingDialog(prefStreet, null, null, territory);
    }
    
    
    
    /**
     * Starts BuildingDialog with request code 3. PrefAddress and VisitID are added only when
     * given, so the receiving activity sees them as absent rather than null.
     */
    private void openBuildingDialog(String prefStreet, String prefApt, Visit parent, Territory territory)
    {
        Intent dlg = new Intent(this, BuildingDialog.class);
        
        final List<Street> addrs = territory.getStreets();
        List<String> adrsStrings = null;
        if (addrs != null)
        {
            adrsStrings = new ArrayList<String>();
            for (final Street adr : addrs)
            {
                adrsStrings.add(adr.getName());
            }
        }
        
        if (prefStreet != null)
        {
            dlg.putExtra("PrefStreet", prefStreet);
        }
        else
        {
            String prefVal = null;
            if (filterStreet != null)
                prefVal = filterStreet.getStreet();
            
            dlg.putExtra("PrefStreet", prefVal);
        }
        
        if (prefApt != null)
            dlg.putExtra("PrefAddress", prefApt);
        if (parent != null)
            dlg.putExtra("VisitID", parent.getId());
        
        dlg.putExtra("TerritoryID", territory.getId());
        dlg.putExtra("Streets", (ArrayList<String>)adrsStrings);
        startActivityForResult(dlg, 3);
    }
    
    
    
    @Override
    public void openStreetDialog()
    {
        openStreetDialog(null, mTerritory);
    }
    
    
    
    /**
     * Starts TerritoryTemplate with request code 2; street names and the preferred street are
     * chosen as in the other add dialogs.
     */
    private void openStreetDialog(String pref, final Territory territory)
    {
        Intent dlg = new Intent(this, TerritoryTemplate.class);
        
        final List<Street> addrs = territory.getStreets();
        List<String> adrsStrings = null;
        if (addrs != null)
        {
            adrsStrings = new ArrayList<String>();
            for (final Street adr : addrs)
            {
                adrsStrings.add(adr.getName());
            }
        }
        
        if (pref != null)
        {
            dlg.putExtra("PrefStreet", pref);
        }
        else
        {
            String prefVal = null;
            if (filterStreet != null)
                prefVal = filterStreet.getStreet();
            
            dlg.putExtra("PrefStreet", prefVal);
        }
        
        dlg.putExtra("TerritoryID", territory.getId());
        dlg.putExtra("Streets", (ArrayList<String>)adrsStrings);
        startActivityForResult(dlg, 2);
    }
    
    
    
    
    /**
     * Saves the visit's previous values in a Bundle and shows a long snackbar whose action
     * restores them. The action searches the current territory by id, stops at the first match,
     * and refreshes the list and map only if that visit still exists. For a deleted visit the
     * match is only noted and no values are restored.
     */
    private void showUndo(Visit parent, String msg, final boolean bSetNotSlected, final boolean bIsDeleteVisit)
    {
        if (mFadeIn == null)
            mFadeIn = AnimationUtils.loadAnimation(this, 2130771987);
        
        if (mFadeOut == null)
            mFadeOut = AnimationUtils.loadAnimation(this, 2130771988);
        
        final Bundle args = new Bundle();
        args.putLong("ID", parent.getId());
        args.putInt("previousVisitType", parent.previousVisitType);
        args.putBoolean("previousInterested", parent.previousInterested);
        // The comment and date go in only when non-null. The undo reads a missing key back as
        // null, through the default value and containsKey.
        if (parent.previousComment != null)
            args.putString("previousComment", parent.previousComment);
        if (parent.previousDate != null)
            args.putLong("previousDate", parent.previousDate.getTime());
        
        
        final Snackbar snackbar = Snackbar.make(parentLayout, msg, Snackbar.LENGTH_LONG)
            .setAction(2131821948, new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // Code to undo the user's last action
                    final long id = args.getLong("ID");
                    final int visitType = args.getInt("previousVisitType");
                    final boolean bInterested = args.getBoolean("previousInterested");
                    final String comment = args.getString("previousComment", null);
                    Date previousDate = null;
                    if (args.containsKey("previousDate"))
                        previousDate = new Date(args.getLong("previousDate"));
                    
                    boolean bUndone = false;
                    
                    for (final Street adr : mTerritory.getStreets())
                    {
                        boolean bDone = false;
                        for (final Address parent : adr.getAddresses())
                        {
                            for (final Visit child : parent.getVisits())
                            {
                                if (child.getId() == id)
                                {
                                    // For a delete undo, undoSetType is skipped but bUndone is
                                    // still set, so the views are refreshed anyway.
                                    if (!bIsDeleteVisit)
                                        child.undoSetType(bSetNotSlected, visitType, bInterested, comment, previousDate);
                                    
                                    bDone = true;
                                    bUndone = true;
                                    break;
                                }
                            }
                            
                            if (bDone)
                                break;
                        }
                        if (bDone)
                            break;
                    }
                    
                    if (bUndone)
                    {
                        mListFragment.update(false);
                        
                        if (mMapFragment != null)
                            mMapFragment.update();
                    }
                }
            });
        
        snackbar.show();
        
        // The cast assumes the snackbar view's layout params are FrameLayout params. The bottom
        // margin equals the sort filter's height so the snackbar sits above that bar.
        final FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)snackbar.getView().getLayoutParams();
        lp.setMargins(lp.leftMargin, lp.topMargin, lp.rightMargin, mSortFilter.getHeight());
        
        
        snackbar.getView().setLayoutParams(lp);
    }
    
    
    
    /**
     * Called once the map is ready. It takes the inner map fragment, loads the territory, and
     * places the camera on one of three targets in order: a pending visit, the saved camera
     * position, or, on the first init only, the default location.
     */
    @Override
    public void onMapInitDone()
    {
        if (mMapOuterFragment != null)
        {
            this.mMapFragment = mMapOuterFragment.getFragment();
            this.mMapFragment.setTerritory(mTerritory);
            this.mMapFragment.update();
            if (!mbMapPositionSet)
            {
                mbMapPositionSet = true;
                this.mMapFragment.setDefaultLocation();
            }
            
            if (showOnMapVisit != null)
            {
                this.mMapFragment.showOnMap(showOnMapVisit);
                showOnMapVisit = null;
            }
            else
            if (mCamPos != null)
            {
                CameraUpdate cam = CameraUpdateFactory.newCameraPosition(mCamPos);
                this.mMapFragment.getInternalMap().moveCamera(cam);
            }
            
        }
    }
    
    
    
    @Override
    public void onVisitClicked(Visit visit, Street parent)
    {
        miVisitID = visit.getId();
        createOnClickDialog(visit, parent);
    }
    
    
    
    @Override
    public void onVisitLongClicked(Visit visit, Street inParent)
    {
        miVisitID = visit.getId();
        
        
        if (!isEditMode())
        {
            createLongClickDialog(visit, inParent);
        }
        else
        {
            // The removal depends on the visit count. An address with more than one visit loses
            // only this visit; with a single visit the whole address leaves the street. Addresses
            // left empty are pruned afterwards either way.
            final boolean bIsChild = visit.getParent().isBuilding() && visit.getParent().getVisits().size() > 1;
            
            
            if (bIsChild || visit.getParent().getVisits().size() > 1)
                visit.getParent().removeVisit(TerritoryList.this, visit);
            else
                inParent.removeAddress(TerritoryList.this, visit.getParent());
            
            inParent.removeEmptyAddresses();
            
            mListFragment.update(true);
            
            // The map is refreshed only while it is the shown view and already initialised.
            // Otherwise it picks up the change when showMap or onMapInitDone next updates it.
            if (isMapView())
            {
                if (mMapFragment != null)
                    mMapFragment.update();
            }
        }
    }
    
    
    
    /**
     * For this overload, edit mode adds an apartment under the clicked visit instead of deleting
     * anything.
     */
    @Override
    public void onVisitLongClicked(Visit parent)
    {
        miVisitID = parent.getId();
        
        if (!isEditMode())
        {
            createLongClickDialog(parent);
        }
        else
        {
            addNewApartment(parent);
        }
    }
    
    
    
    /**
     * In edit mode a street click goes through addAddress, which picks the add dialog from the
     * street's existing address kinds.
     */
    @Override
    public void onStreetClicked(Street street)
    {
        if (!isEditMode())
        {
            createLongClickDialog(street);
        }
        else
        {
            addAddress(street);
        }
    }
    
    
    
    @Override
    public void onAddNewStreet()
    {
        addAddress(null);
    }
    
    
    
    @Override
    public boolean onShouldAddVisit(Visit visit)
    {
        // Visit filtering uses the realm inherited from the base activity along with the current
        // filter options and date.
        return shouldAddVisit(realm, visit, meFilterOptions, mFilterDate);
    }
    
    
    
    @Override
    public boolean onShouldAddStreet(final Street street)
    {
        if (filterStreet == null)
            return true;
        
        return this.filterStreet.shouldDisplayStreet(street);
    }
    
    
    
    @Override
    public boolean onShouldAddAddress(final Address street)
    {
        if (filterStreet == null)
            return true;
        
        return this.filterStreet.shouldDisplayAddress(street);
    }
    
    
    
    /**
     * Lets fragments keep their content clear of the sort filter bar at the bottom.
     */
    @Override
    public int getBottomHeightOffset()
    {
        return this.mSortFilter.getHeight();
    }
    
    
    
    @Override
    public View getParentLayout()
    {
        return this.parentLayout;
    }
    
    
    
    /**
     * Opens the area dialog at the tapped map position, with the add option hidden, under request
     * code 4. Unlike openRuralDialog, PrefStreet is added only when the filter has a street. The
     * method always returns false.
     */
    @Override
    public boolean onShouldCreateVisit(final LatLng position)
    {
        final Intent dlg = new Intent(this, CreateAreaDialog.class);
        dlg.putExtra("TerritoryID", mTerritory.getId());
        
        final List<Street> addrs = mTerritory.getStreets();
        List<String> adrsStrings = null;
        if (addrs != null)
        {
            adrsStrings = new ArrayList<String>();
            for (final Street adr : addrs)
            {
                adrsStrings.add(adr.getName());
            }
        }
        
        dlg.putExtra("Position", position);
        dlg.putExtra("HideAdd", true);
        
        if (this.filterStreet != null && this.filterStreet.getStreet() != null)
            dlg.putExtra("PrefStreet", this.filterStreet.getStreet());
        
        dlg.putExtra("Streets", (ArrayList<String>)adrsStrings);
        startActivityForResult(dlg, 4);
        return false;
    }
    
    
    
    /**
     * Opens the tag selection dialog at the tapped position for this territory with type 3, under
     * request code 7, and always returns false.
     */
    @Override
    public boolean onShouldTagVisit(final LatLng position)
    {
        Intent dlg = new Intent(this, SelectItemToTagDlg.class);
        dlg.putExtra("Position", position);
        dlg.putExtra("Territory", mTerritory.getId());
        dlg.putExtra("Type", 3);
        
        startActivityForResult(dlg, 7);
        return false;
    }
}
