package com.caldanix.fieldservice.activities.territory;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ActionMode;

import com.fourmob.datetimepicker.date.DatePickerDialog;
import com.caldanix.fieldservice.R;
import com.caldanix.fieldservice.activities.base.MinistryAssistantActivity;
import com.caldanix.fieldservice.activities.territory.dialogs.AddressSendDialog;
import com.caldanix.fieldservice.activities.territory.dialogs.TerritoryOverviewDialog;
import com.caldanix.fieldservice.adapters.CommandListAdaper;
import com.caldanix.fieldservice.helpfunctions.ConsistancyChecks;
import com.caldanix.fieldservice.internal.ministry.MinistryManager;
import com.caldanix.fieldservice.internal.ministry.Territory;
import com.caldanix.fieldservice.realm.RealmHelper;
import com.caldanix.fieldservice.receivers.ImportProxyWebEnablerReceiver;
import com.caldanix.fieldservice.ui.CommandListActionItem;
import com.caldanix.fieldservice.ui.CommandListItem;
import com.caldanix.fieldservice.ui.SortFilter;
import io.realm.RealmObject;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Hosts the territory list and map fragments, and handles their item clicks, visit additions and
 * init callbacks.
 */
public class TerritoryList extends MinistryAssistantActivity implements
        TerritoryListFragment.OnListItemClickListener,
        TerritoryListFragment.OnInitListener,
        TerritoryListFragment.OnAddVisitListener,
        TerritoryListMapFragment.OnListItemClickListener,
        TerritoryListMapFragment.OnAddVisitListener,
        TerritoryListMapFragment.OnMapInitListener
{
	private boolean mbMapPositionSet = false;
	private Territory mTerritory;
    private Territory mTemporaryTerritory = null;
    private SortFilter mSortFilter;
    /**
     * Filter code used by updateFilterInfo and the list refresh; 0 shows all addresses.
     */
    int meFilterOptions = 0;
    private FilterStreet filterStreet;
    private Calendar mFilterDate;
    private Date mInitialDate;
    
    private ActionMode editActionMode;
    private long miVisitID;
	
	private boolean mbMapVisible = false;
    private TerritoryListFragment mListFragment;
    private TerritoryListMapFragment mMapFragment;

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
        case android.R.id.home:
	
			finish();
			break;
			        
        // Menu ids are plain integers, so each case must keep matching the id its item was created
        // with.
        case 13:
            Intent intentSum = new Intent(this, TerritoryOverviewDialog.class);
            intentSum.putExtra("TerritoryID", mTerritory.getId());
            startActivity(intentSum);
            break;
        
        case 16:
            TerritoryListPermissionsDispatcher.updateAllPositionsFromAddressWithPermissionCheck(TerritoryList.this);
            break;

            
        case 11:
        	if(isMapView()) 
        		showList();
        	else 
        		showMap();
        	
        	// Rebuild the menu so its items match the view now showing.
        	supportInvalidateOptionsMenu();
        	break;
        	
        case 22:
        	startEditActionMode();
            break;   
            
        case 14:
        	addAddress(null); //Doesn't have an id, startdate or config available yet
        	break;
                        
        case 10:
        	CharSequence[] items = {getString(R.string.lblShareText),getString(R.string.lblShareData)};
    		AlertDialog.Builder builder = new AlertDialog.Builder(this);
    		builder.setTitle(getString(R.string.lblShare));
    		builder.setItems(items, new DialogInterface.OnClickListener() 
    		{
    		    @Override
    		    public void onClick(DialogInterface dialog, int item) 
    		    {
    		    	Intent intent = new Intent(TerritoryList.this, AddressSendDialog.class);
    					
    				// AddressSendDialog reads its input from these static fields rather than from
    				// intent extras, so all of them must be assigned before startActivity.
    				AddressSendDialog.mTerritory = TerritoryList.this.mTerritory;
    				AddressSendDialog.meFilterOptions = TerritoryList.this.meFilterOptions;
    				AddressSendDialog.filterStreet = TerritoryList.this.filterStreet;
                    AddressSendDialog.mFilterDate = mFilterDate;
    				
    		    	// 0 = plain text, 1 = data
    		    	if(item == 0)
    		    		AddressSendDialog.mSendType = 0;
    		    	else
    		    		AddressSendDialog.mSendType = 1;
    
    		    	TerritoryList.this.startActivity(intent);
    		    }
    		});
    		AlertDialog alert = builder.create();
    		alert.show();
    		break;
			
        
        case 21: 
			
			PackageManager pm = getPackageManager();
	        ComponentName compName = new ComponentName("com.caldanix.fieldservice","com.caldanix.fieldservice.ImportDialogAliasWeb");
        	//Disable the webbrowser import quickly
	        pm.setComponentEnabledSetting(compName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED,	PackageManager.DONT_KILL_APP);
	        
	        Intent importIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(mTerritory.getURL()));
	        startActivity(importIntent);
	        
	        // Re-enable the webbrowser import one second later
	        AlarmManager am = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
	        // The fixed request code with FLAG_CANCEL_CURRENT means a second tap replaces the
	        // pending re-enable instead of queuing another one. FLAG_IMMUTABLE is required for
	        // PendingIntents on Android 12 and later.
	        PendingIntent pi = PendingIntent.getBroadcast(this, 71638, new Intent(this, ImportProxyWebEnablerReceiver.class), PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	      	
	        Calendar cal = Calendar.getInstance();
	        cal.add(Calendar.SECOND, 1);
	        // On API 19 and later set() is inexact, so the alias may come back later than one
	        // second.
	        am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis() , pi);
        	break;
			
        
        case 20:
            showPopup(20);
            break;
            
            default:
			break;
		}
		
		// Handled items also reach the superclass, and the superclass result is what gets
		// returned.
		return super.onOptionsItemSelected(item);
	}
	
    protected void displayFilterDialog()
    { 
        String [] typeList = getResources().getStringArray(R.array.menuTerritoryList);
        
        ListView listView = new ListView(this);
               
        ArrayList<CommandListItem> itemList = new ArrayList<CommandListItem>();

        itemList.add(new CommandListActionItem(typeList[0], R.drawable.notinterested, 0));
        itemList.add(new CommandListActionItem(typeList[1], R.drawable.busy, 1));
        // typeList indices must exist in R.array.menuTerritoryList, which needs at least 19
        // entries for typeList[18]. Each label's index is separate from its command id:
        // typeList[16] goes with id 14.
        itemList.add(new CommandListActionItem(typeList[5], R.drawable.letter, 5));
        itemList.add(new CommandListActionItem(getString(R.string.strTractsBig), R.drawable.tract, 35));    
        itemList.add(new CommandListActionItem(typeList[3], R.drawable.eye, 3));
        itemList.add(new CommandListActionItem(typeList[16], R.drawable.other_language, 14));   
        itemList.add(new CommandListActionItem(typeList[18], R.drawable.exclamation, 15)); 
        itemList.add(new CommandListActionItem(getString(R.string.strFavorites), R.drawable.favorite, 9));
        itemList.add(new CommandListActionItem(getString(R.string.strNoTrespassing), R.drawable.notrespass, 20));
        itemList.add(new CommandListActionItem(getString(R.string.strNoAds), R.drawable.noads, 36));
        itemList.add(new CommandListActionItem(getString(R.string.strLocked), R.drawable.locked, 24));      
        itemList.add(new CommandListActionItem(getString(R.string.strAlreadyJW), R.drawable.jwsign, 41));
        itemList.add(new CommandListActionItem(typeList[17], R.drawable.house, 13));
        itemList.add(new CommandListActionItem(getString(R.string.strFilterVacant), R.drawable.emptyhouse, 12));
        itemList.add(new CommandListActionItem(getString(R.string.strReferredVisit), R.drawable.referredvisit, 21));
        itemList.add(new CommandListActionItem(getString(R.string.strPerPhone), R.drawable.perphone, 44));
        itemList.add(new CommandListActionItem(getString(R.string.strByDate), R.drawable.filter_bydate, 31));
        
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.strFilterCustomFilter));
        
        if(mbIsLightTheme) 
        {
	        builder.setInverseBackgroundForced(true);
        }
        else
        {
        	// A zero cache colour hint keeps the list from flashing a solid background while
        	// scrolling on dark themes.
        	listView.setCacheColorHint(0);
        }

        listView.setAdapter(new CommandListAdaper(this, itemList));
                
        final AlertDialog alert = builder.create();

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int clickedIndex, long id)
            {
            	boolean executed = true;
                          	
            	// The id is the third CommandListActionItem argument, not the row position, and it
            	// is mapped to a different filter code. For example, command 12 (Vacant) becomes
            	// filter 13. Ids with no case leave meFilterOptions as it was, but the views are
            	// still refreshed.
            	switch((int)id)
            	{
                case 0: //Not Interested
                    meFilterOptions = 5;
                    break;
                    
                case 1: //"Not at home"
                    meFilterOptions = 4;
                    break;
                    
                case 3: //"Peephole"
                    meFilterOptions = 6;
                    break;
                    
                case 5: //"Letter"
                    meFilterOptions = 7;
                    break;
                    
                case 9: //"Favorites"
                    meFilterOptions = 3;
                    break;
                    
                case 12: //"Vacant"
                    meFilterOptions = 13;
                    break;
                    
                case 13: //"Not at home only"
                    meFilterOptions = 14;
                    break;
                    
                case 14: //"Other Language"
                    meFilterOptions = 8;
                    break;
                    
                case 15: //Remove
                    meFilterOptions = 10;
                    break;
                    
                case 20: //Notrespassing
                    meFilterOptions = 11;
                    break;

                case 21: //ReferredVisit
                    meFilterOptions = 19;
                    break;
                
                case 24: //Locked
                    meFilterOptions = 12;
                    break;
                
                case 31: //By date, the filter is applied by the date listener
                    DatePickerDialog dialog = DatePickerDialog.newInstance(mFilterDateSetListener, mFilterDate.get(Calendar.YEAR), mFilterDate.get(Calendar.MONTH), mFilterDate.get(Calendar.DAY_OF_MONTH), false,false);
                    // The list is not refreshed here, because the date listener applies the filter
                    // once a date is picked. mFilterDate must be non-null at this point.
                    executed = false;
                    dialog.setFirstDayOfWeek(PreferenceManager.getDefaultSharedPreferences(TerritoryList.this).getBoolean("checkFirstDayOfWeek", false) ?Calendar.SUNDAY : Calendar.MONDAY);
                    dialog.setYearRange(1985, 2028);
                    dialog.show(getSupportFragmentManager(), "datepicker");
                	break;
                	
                case 35: //Tracts Big
                    meFilterOptions = 16;
                    break;
                    
                case 36: //No Ads
                    meFilterOptions = 17;
                    break;
                    
                case 41: //Already JW
                    meFilterOptions = 18;
                    break;
                    
                case 44: //Per Phone
                    meFilterOptions = 20;
                    break;
                    
                default:
                    break;
                }
            	
            	// The dialog is closed before the list and map are refreshed, including for the
            	// date choice.
            	alert.dismiss();
            	
            	if(executed)
	            {
	                updateFilterInfo();
	                mListFragment.update(true);
	                // The map fragment may not exist if the map was never shown.
	                if(mMapFragment != null) mMapFragment.update();
	            }
            }
        });       
                   
        // The list view is attached after create() and before show().
        alert.setView(listView);
        alert.setCancelable(true);
        // Cancelling leaves meFilterOptions unchanged, so the sort/filter button is set back to
        // match the active filter: 0 selects 1, 2 selects 2, 1 selects 3, and any other code
        // selects 4.
        alert.setOnCancelListener(new DialogInterface.OnCancelListener()
        {				
			@Override
			public void onCancel(DialogInterface dialog) 
			{
	            // Set back the correct Button
	            if(meFilterOptions == 0)
	            	mSortFilter.setSelected(1);
	            else if(meFilterOptions == 2)
	            	mSortFilter.setSelected(2);
	            else if(meFilterOptions == 1)
	            	mSortFilter.setSelected(3);
	            else
	            	mSortFilter.setSelected(4);
	            
	            mSortFilter.invalidate();
			}
		});
        alert.show();
        // The header margin is applied after show().
        setHeaderMargin(listView);
    }
    
	private void updateFilterInfo()
	{
        String subTitle = null;
        
        // Codes 9 and 13 both show Vacant, and codes 1 and 14 both show Not at home. Code 15 has
        // no case.
        switch(meFilterOptions)
        {
        case 0: //ALL
        	subTitle = getString(R.string.strFilterAll);
        	break;
        case 1: //NOTATHOME 
        	subTitle = getString(R.string.strFilterNotAtHome);
        	break;
        case 2: //VISITED
        	subTitle = getString(R.string.strFilterVisited);
        	break;
        case 3: //BOOKMARKED
        	subTitle =getString(R.string.strFilterBookmarked);
        	break;
        case 4: //NOTATT
        	subTitle = getResources().getStringArray(R.array.menuTerritoryList)[1];
        	break;
        case 5: // N I
        	subTitle = getString(R.string.strFilterNotInterested);
        	break;
        case 6: //PEEPHOLE
        	subTitle = getString(R.string.strFilterPeephole);
        	break;
        case 7: //LETTER
        	subTitle = getString(R.string.strFilterLetter);
        	break;
        case 8: //OtherLanguage
        	subTitle = getString(R.string.strFilterOtherLanguage);
        	break;
        case 9: //Vacant
        	subTitle = getString(R.string.strFilterVacant);
        	break;
        case 10: //REMOVE
        	subTitle = getString(R.string.strFilterDoNotCall);
        	break;
        case 11: //NoTrespassing
        	subTitle = getString(R.string.strFilterNoTrespassing);
        	break;
        case 12: //LOCKED
        	subTitle = getString(R.string.strFilterLocked);
        	break;
        case 13: //VACANT
        	subTitle = getString(R.string.strFilterVacant);
        	break;
        case 14: //NOTATHOMEONLY
        	subTitle = getString(R.string.strFilterNotAtHome);
        	break;
        case 16: //TractsBig
        	subTitle = getString(R.string.strTractsBig);
        	break;            	
        case 17: //NoAds
        	subTitle = getString(R.string.strNoAds);
        	break;
        case 18: //Already with JW
        	subTitle = getString(R.string.strAlreadyJW);
        	break;
        case 19: //ReferredVisit
        	subTitle = getString(R.string.strReferredVisit);
        	break;
        case 20: //Per Phone
        	subTitle = getString(R.string.strPerPhone);
        	break;
        }                

        // A street filter is appended to the label, e.g. "Favorites, Main Street".
        if(filterStreet != null && filterStreet.toString().length() > 0)
        	subTitle = subTitle + ", " + filterStreet.toString(); 
        
        // A null subtitle leaves the current action bar subtitle in place.
        if(subTitle != null) getSupportActionBar().setSubtitle(subTitle);
	}
	
	protected void saveFile() 
	{
        // Will store it if changed
        RealmHelper.write(new RealmHelper.Writer() {
            @Override
            public void write() {
                // Only an unmanaged territory is copied. copyToRealmOrUpdate returns the managed
                // copy, and mTerritory is reassigned so later changes go through Realm.
                if(mTerritory != null && !RealmObject.isManaged(mTerritory))
                    mTerritory = realm.copyToRealmOrUpdate(mTerritory);
            }
        });
	}
	
	@Override
    public void onRestoreInstanceState(Bundle inState)  
	{
		super.onRestoreInstanceState(inState);

        // Every key read here must match a key written in onSaveInstanceState.
        if(inState != null)
		{   
            // An existing mInitialDate object is reused. StartDate is present only if a date
            // existed when state was saved.
            if(mInitialDate == null)
                mInitialDate = new Date();

			if(inState.containsKey("StartDate"))
	            mInitialDate.setTime(inState.getLong("StartDate"));
			
			meFilterOptions = inState.getInt("FilterOptions");
			filterStreet = inState.getParcelable("FilterStreet");

            // This assigns mbMapVisible, and the saved map position flag is read only when the map
            // was showing.
            if(mbMapVisible = inState.getBoolean("IsMapView"))
            {
                mbMapPositionSet = inState.getBoolean("MapPosSet");
            }

            // A temporary territory already in memory is kept. The saved one is restored only when
            // none exists and MinistryManager is available.
            if(mTemporaryTerritory == null && MinistryManager.getInstance(realm) != null)
            {
                if(inState.containsKey("TempTerritory"))
                {
                    mTemporaryTerritory = inState.getParcelable("TempTerritory");
                }
            }

            if(mListFragment != null && mTerritory != null)
                mListFragment.setTerritory(mTerritory);

            if(mMapFragment != null && mTerritory != null)
                mMapFragment.setTerritory(mTerritory);

            miVisitID = inState.getLong("VisitID");

            if(mFilterDate == null)
                mFilterDate = Calendar.getInstance();

            // If the key is missing, getLong returns 0 and the filter date becomes the epoch.
            long filterTimeInMillis = inState.getLong("FilterTime");
            mFilterDate.setTimeInMillis(filterTimeInMillis);
         }
    } 

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		if(mInitialDate != null)
		    outState.putLong("StartDate", mInitialDate.getTime());
		outState.putInt("FilterOptions", meFilterOptions);
		
		outState.putParcelable("FilterStreet", filterStreet);
		outState.putBoolean("IsMapView", isMapView());
		outState.putLong("VisitID", miVisitID);
		
		outState.putBoolean("MapPosSet", mbMapPositionSet);
        // TerritoryID is written only when restartIfNull returns false.
        if(ConsistancyChecks.restartIfNull(mTerritory, this) == false)
            outState.putLong("TerritoryID", mTerritory.getId());
        // mFilterDate must be non-null here. FilterTime is always written, so the restore side can
        // read it without a containsKey check.
        outState.putLong("FilterTime", mFilterDate.getTimeInMillis());
        outState.putBoolean("IsEditMode", editActionMode != null);

        if(mTemporaryTerritory != null)
            outState.putParcelable("TempTerritory", mTemporaryTerritory);
        
		super.onSaveInstanceState(outState);
	}

    private void updateStatistics()
    {
        // The action bar title shows the statistics calculated for the current territory.
        getSupportActionBar().setTitle(Territory.calcStats(mTerritory));
    }
}
