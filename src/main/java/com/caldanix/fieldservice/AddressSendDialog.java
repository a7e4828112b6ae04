/*
 * Shows a territory's streets, addresses and visits as a sectioned list of checkboxes. The user
 * picks visits to export as text or data or to send over NFC; in delete mode the picks instead
 * mark which people stay return visits before the territory is removed. Callers set the static
 * fields (territory, send type, street filter, filter options and date, delete mode) before
 * starting the activity. createStreetList walks the streets and builds both the list adapters and
 * the matching mlstItems model of SelectGroup and SelectItem objects. Row drawing, item clicks,
 * select all/none and the checkboxes read or write that model, and createTerritory copies only
 * checked visits into a new territory for export and NFC.
 */
package com.caldanix.fieldservice;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.NfcEvent;
import android.os.Build;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.caldanix.fieldservice.helpfunctions.HelpFunctions;
import com.caldanix.fieldservice.internal.Address;
import com.caldanix.fieldservice.internal.MinistryManager;
import com.caldanix.fieldservice.internal.Person;
import com.caldanix.fieldservice.internal.Street;
import com.caldanix.fieldservice.internal.Territory;
import com.caldanix.fieldservice.internal.Visit;
import com.caldanix.fieldservice.ui.MinistryAssistantDialogActivity;
import com.caldanix.fieldservice.ui.MixedListAdapter;
import com.caldanix.fieldservice.ui.SeparatedListAdapter;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AddressSendDialog extends MinistryAssistantDialogActivity {
	private ListView mlstStreets;
	/**
	 * Chooses the export path: 0 sends the territory as text using the options in mlstSendInfo,
	 * any other value sends it as data, and 1 also hides the filter icon.
	 */
	public static int mSendType;
	
	/**
	 * Holds one visit and whether it is checked; getSelectItem finds an item by comparing visits
	 * with equals.
	 */
	static class SelectItem
	{
		private final Visit visit;
		boolean mbChecked;
		
		public SelectItem(Visit visit, boolean bChecked)
		{
			this.visit = visit;
			mbChecked = bChecked;
		}
		
		public Visit getVisit()
		{
			return visit;
		}

		public boolean isChecked()
		{
			return mbChecked;
		}

		public void setChecked(boolean bChecked)
		{
			mbChecked = bChecked;
		}
	}
	
	/**
	 * Groups the items that share a street index. One street can own several groups, one per
	 * building section from getVisitAdapter plus one for each run of single-visit addresses, all
	 * with the same index.
	 */
	static class SelectGroup
	{
		private final ArrayList<SelectItem> mlstItems;
		/**
		 * Position in mTerritory.getStreets() that still counts streets hidden by the filter, so
		 * createTerritory can fetch the matching street by index.
		 */
		private final int miStreetIx;
		
		public SelectGroup(int miStreetIx)
		{
			this.miStreetIx = miStreetIx;
			mlstItems = new ArrayList<>();
		}
		
		public int getStreetIndex()
		{
			return miStreetIx;
		}

		public ArrayList<SelectItem> getSelectItems()
		{
			return mlstItems;
		}
	}
		
	public static Territory mTerritory;
	/**
	 * Selection model rebuilt by createStreetList; getView looks items up here while drawing, so
	 * it must be filled before the list adapter is set.
	 */
	private ArrayList<SelectGroup> mlstItems;
	
	public static TerritoryList.FilterStreet filterStreet;
	/**
	 * Four flags matching the four entries of the send-options dialog, passed to
	 * sendTerritoryAsText.
	 */
	private boolean[] mlstSendInfo;
	public static int meFilterOptions;
	public static Calendar mFilterDate;
	/**
	 * When true, the delete layout is used, NFC is not set up, and checked visits decide who is
	 * kept as a return visit.
	 */
	public static boolean isDeleteTerritory = false;
	Object mNfcAdapter = null;

	/**
	 * Caches a row's child views in the row tag so recycled rows skip the findViewById lookups.
	 */
	static class VisitViewHolder {
		TextView strStreet;
		TextView strDate;
		TextView strNumVisits;
		TextView strInfo;
		TextView strAge;
		ImageView imgHouseholder;
		ImageView imgVisitType;
		CheckBox chkBox;
	}
	
	@Override
	protected void onResume()
	{
		// Runs before super.onResume so the check happens before the activity resumes.
		HelpFunctions.restartIfImported(this);

		super.onResume();
	}
	
	@Override
	protected void onRestart()
	{
		HelpFunctions.installExceptionHandler();
		HelpFunctions.restartIfNull(mTerritory, this);

		super.onRestart();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		HelpFunctions.installExceptionHandler();
		// When this returns true, onCreate returns before any layout is set or the territory is
		// read.
		if (HelpFunctions.restartIfNull(mTerritory, this))
			return;
		
		HelpFunctions.setLanguage(this);

		
		// The delete layout and the normal layout provide different buttons, which is why export,
		// cancel, delete and filter are null-checked below. The select-all and select-none icons
		// are used without a check, so both layouts must have them.
		if (isDeleteTerritory)
			setContentView(R.layout.addresssenddialog_delete);
		else
			setContentView(R.layout.addresssenddialog);
		
		mlstStreets = (ListView)findViewById(R.id.lstStreets);

        ImageView btnSelectAll = (ImageView)findViewById(R.id.btnSelectAll);
        ImageView btnSelectNone = (ImageView)findViewById(R.id.btnSelectNone);
        Button btnExport = (Button)findViewById(R.id.btnExport);
        Button btnCancel = (Button)findViewById(R.id.btnCancel);
        Button btnDelete = (Button)findViewById(R.id.btnDelete);
        ImageView imgFilter = (ImageView)findViewById(R.id.imgFilter);
        
        // Send type 1 exports data, which does not use the text options, so their icon is hidden.
        if (mSendType == 1 && imgFilter != null)
        	imgFilter.setVisibility(View.GONE);
        
        // Only the first three options start checked; the fourth one, names and addresses, starts
        // off.
        mlstSendInfo = new boolean[4];
        for (int i = 0; i < mlstSendInfo.length - 1; i++)
        	mlstSendInfo[i] = true;

        btnSelectAll.setOnClickListener(new View.OnClickListener()
        {
        	@Override
        	public void onClick (View v)
        	{
        		selectAll();
        	}
        });

        btnSelectNone.setOnClickListener(new View.OnClickListener()
        {
        	@Override
        	public void onClick (View v)
        	{
        		selectNone();
        	}
        });
         
    	if (imgFilter != null)
    	{
	        imgFilter.setOnClickListener(new View.OnClickListener()
	        {
	        	@Override
	        	public void onClick (View v)
	        	{
	        		// The array has four slots, so the string array is expected to hold three
	        		// entries, with the names-and-addresses option added as the last one.
	        		CharSequence[] items = new CharSequence[4];
	        		for (int iZ = 0; iZ < getResources().getStringArray(R.array.pref_terrexpopt_list_items).length; iZ++)
	        		{
	        			items[iZ] = getResources().getStringArray(R.array.pref_terrexpopt_list_items)[iZ];
	        		}
	        		items[getResources().getStringArray(R.array.pref_terrexpopt_list_items).length] = getString(R.string.str_namandaddr);
	        		
	        		AlertDialog.Builder builder = new AlertDialog.Builder(AddressSendDialog.this);
	        		builder.setTitle(getString(R.string.str_sendoptions));
	        		// Passing mlstSendInfo shows the current choices, and the listener writes each
	        		// change straight back into it, so the choices last until export.
	        		builder.setMultiChoiceItems(items, mlstSendInfo, new DialogInterface.OnMultiChoiceClickListener() {
	        		           @Override
	        		           public void onClick(DialogInterface dialog, int which, boolean isChecked) {
	        		        		mlstSendInfo[which] = isChecked;
	        		           }
	        		});

	        		// OK needs no work because every change was already stored by the multi-choice
	        		// listener.
	        		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
	        			   @Override
	        			   public void onClick(DialogInterface dialog, int which) {
	        			   }
	        		});
	        		builder.show();
	        	}
	        });
    	}
        
        if (btnExport != null)
        {
	        btnExport.setOnClickListener(new View.OnClickListener()
	        {
	        	@Override
	        	public void onClick (View v)
	        	{
	        		Territory tempTerritory;
	        		
	        		// Builds the territory from the checked visits only.
	        		tempTerritory = createTerritory();
	        		
	        		StringBuilder sbFilename = new StringBuilder();
	        		sbFilename.append("MA Export");
	        		// Without a territory name, the title uses the first 20 characters of the
	        		// street names joined with commas. For example, Oak, Maple Avenue and Pine
	        		// give "MA Export: Oak, Maple Avenue, P".
	        		if (tempTerritory.getName() == null || tempTerritory.getName().length() <= 0)
	        		{
	        			StringBuilder sb = new StringBuilder();
	        			
	        			for (Street street : tempTerritory.getStreets())
	        			{
	        				if (sb.length() > 0)
	        					sb.append(", ");
	        				
	        				sb.append(street.getName());
	        			}
	        			sbFilename.append(": ");
	        			sbFilename.append(sb.substring(0, Math.min(sb.length(), 20)));
	        		}
	        		else
	        		{
	        			sbFilename.append(": ");
	        			sbFilename.append(tempTerritory.getName());
	        		}
	        	
	        		// Only the text path receives the option flags.
	        		if (mSendType == 0)
	        			HelpFunctions.sendTerritoryAsText(realm, AddressSendDialog.this, sbFilename.toString(), tempTerritory, mlstSendInfo);
	        		else
	        			HelpFunctions.sendTerritoryAsData(realm, AddressSendDialog.this, sbFilename.toString(), tempTerritory);
	        		
	        		finish();
	        	}
	        });
        }
	        
        if (btnCancel != null)
        {
	        btnCancel.setOnClickListener(new View.OnClickListener()
	        {
	        	@Override
	        	public void onClick (View v)
	        	{
	        		AddressSendDialog.this.setResult(RESULT_CANCELED);
	        		finish();
	        	}
	        });
        }
        
        if (btnDelete != null)
        {
	        btnDelete.setOnClickListener(new View.OnClickListener()
	        {
	        	@Override
	        	public void onClick (View v)
	        	{
	        		Person person;
	        		int iNumFavs = 0;
	        		
	        		// Visits the whole model, including unchecked items, because unchecked people
	        		// also need their flags changed.
	        		for (SelectGroup sg : mlstItems)
	        		{
	        			for (SelectItem si : sg.getSelectItems())
	        			{
	        				person = MinistryManager.getInstance(realm).getPerson(realm, si.getVisit().getHouseHolder());
	        				
	        				// Visits with no stored person are skipped and are not counted.
	        				if (person != null)
	        				{
		        				if (si.isChecked())
		        				{
		        					iNumFavs++;
		        					
		        					// if they aren't already a favorite, bible study, magazine route or return visit,
		        					// make them a return visit
		        					if (!person.isMagazineRoute() && !person.isFavorite() && !person.isReturnVisit() && !person.isBibleStudy())
		        						person.setReturnVisit(true);
		        				}
		        				else
		        				{
		        					// Unchecked people lose all four flags, so they no longer
		        					// appear as return visits, studies, magazine routes or
		        					// favorites.
		        					person.setReturnVisit(false);
		        					person.setBibleStudy(false);
		        					person.setMagazineRoute(false);
		        					person.setFavorite(false);
		        				}
	        				}
	        			}
	        		}
	        		
	        		// The message depends on the count: none, exactly one, or a formatted count
	        		// for two or more.
	        		if (iNumFavs == 0)
	        			Toast.makeText(AddressSendDialog.this, getString(R.string.str_nomakereturn), Toast.LENGTH_SHORT).show();
	        		else if (iNumFavs == 1)
	        			Toast.makeText(AddressSendDialog.this, getString(R.string.str_singlereturncreado), Toast.LENGTH_SHORT).show();
	        		else
	        			Toast.makeText(AddressSendDialog.this, String.format(getString(R.string.str_returncreado), iNumFavs), Toast.LENGTH_SHORT).show();
	        		
	        		// Removal comes after every person's flags are updated; the territory is
	        		// fetched again by id from the manager.
	        		MinistryManager.getInstance(realm).removeTerritory(realm, MinistryManager.getInstance(realm).getTerritory(mTerritory.getId()), AddressSendDialog.this);

	        		AddressSendDialog.this.setResult(RESULT_OK);
	        		finish();
	        	}
	        });
        }
        
        // Fills mlstItems and sets the list adapter; the click listener below and the NFC callback
        // both rely on that model.
        createStreetList();
        
        mlstStreets.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
        	@Override
        	public void onItemClick (AdapterView<?> arg0,
    		View view,
    		int position,
    		long id)
        	{
        		// Finds the tapped row's item by the street index and visit id that getView stored
        		// on the row, flips its check state, then stops at the first match.
        		boolean bFound = false;
        		
        		// These tags are set in CheckedVisitArrayAdapter.getView; the street id is
        		// compared against the group's int street index.
        		Long streetId = (Long)view.getTag(R.id.streetid);
        		Long visitId = (Long)view.getTag(R.id.visitid);
        		for (SelectGroup sg : mlstItems)
        		{
        			if (sg.getStreetIndex() == streetId)
        			{
            			for (SelectItem si : sg.getSelectItems())
            			{
            				if (si.getVisit().getId()== visitId)
            				{
            					si.setChecked(!si.isChecked());
        						bFound = true;
        						break;
        					}
        				}
        				
        				if (bFound)
                    		break;
        			}
        		}
        		
        		((SeparatedListAdapter)mlstStreets.getAdapter()).notifyDataSetChanged();
    		}
        });
        
        if (isDeleteTerritory)
        	setTitle(R.string.title_activity_clear_territory);

        // NOW, SET UP NFC SENDING
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH && !isDeleteTerritory)
        {
        	// Runs only from API level 14 and not in delete mode.
        	setupNFC();
        }        
	}
	
	/**
	 * Builds the floor sections for one address and adds one SelectGroup for its visits. Visits
	 * are grouped by runs of equal floor, so they are expected in floor order. The checked
	 * argument is the starting state for every item and may be changed in delete mode. The group
	 * is added to mlstItems only if at least one section was created.
	 */
	private BaseAdapter getVisitAdapter (List<Visit> lstVisits, String strAddress, int iStreetIx, boolean checked)
	{
		SeparatedListAdapter adapter = new SeparatedListAdapter(this, R.layout.sectiontitle);
		int iFloor = 0;
		boolean bFoundOne = false;
		String comma = "";
		SelectGroup sgGroup = null;
		ArrayList<Visit> lstFloorVisits = new ArrayList<>();
		
		sgGroup = new SelectGroup(iStreetIx);
		
		// Without an address name, section titles show only the floor.
		if (strAddress != null && strAddress.length() != 0)
			comma = " - ";
		
		for (Visit visit : lstVisits)
		{
			// A change of floor closes the current run as its own section. iFloor starts at 0, so
			// visits on floor 0 at the start simply join the first run.
			if (iFloor != visit.getFloor())
			{
				if (lstFloorVisits.size() > 0)
				{
					adapter.addSection(strAddress + comma + HelpFunctions.getFloorString(this, iFloor, false), 
							new CheckedVisitArrayAdapter(this, R.layout.street, lstFloorVisits, iStreetIx));
					bFoundOne = true;
				}
				iFloor = visit.getFloor();
				lstFloorVisits = new ArrayList<>();
			}
			
			// si hay opciones de filtrado activadas no mostrar estos visitas
			if (TerritoryList.shouldAddVisit(realm, visit, meFilterOptions, mFilterDate))
			{
				// Starts from the caller's state, which is the parity result from
				// createStreetList.
				boolean itemChecked = checked;
				// porque se va a borrar, solo dejar visitas a gente interesada
				if (isDeleteTerritory)
				{
					if (visit.getHouseHolder() != 0)
					{
						Person pers = MinistryManager.getInstance(realm).getPerson(realm, visit.getHouseHolder());
						if (pers != null && pers.isInterested())
							itemChecked = (pers.isReturnVisit() ||
									pers.isBibleStudy() ||
									pers.isFavorite() ||
									pers.isMagazineRoute());
					}
				}
				sgGroup.getSelectItems().add(new SelectItem(visit, itemChecked));
				
				lstFloorVisits.add(visit);
			}
		}
		
		if (lstFloorVisits.size() > 0)
		{
			adapter.addSection(strAddress + comma + HelpFunctions.getFloorString(this, iFloor, false), 
					new CheckedVisitArrayAdapter(this, R.layout.street, lstFloorVisits, iStreetIx));
			bFoundOne = true;
		}
			
		// An address whose visits were all filtered out adds no group and no section.
		if (bFoundOne)
			mlstItems.add(sgGroup);
		
		return adapter;
	}
	

	@SuppressLint("NewApi")
	private boolean setupNFC()
	{
		// Returns false without a callback on devices that have no NFC adapter.
		mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
		if (mNfcAdapter == null)
			return false;

        ((NfcAdapter) mNfcAdapter).setNdefPushMessageCallback(new NfcAdapter.CreateNdefMessageCallback() {
            @Override
            public NdefMessage createNdefMessage(NfcEvent event) {
            	// The callback runs when a push begins, so it sends the selection as it is at that
            	// moment. Returning null sends nothing.
            	byte[] bytes = HelpFunctions.getTerritoryAsBytes(realm, createTerritory());
            	if (bytes == null)
            	{
					Toast.makeText(AddressSendDialog.this, getString(R.string.str_notterrs), Toast.LENGTH_SHORT).show();
					return null;            			
            	}
            	
                // Wraps the bytes in one MIME record whose type is specific to this app's export.
                NdefMessage msg = new NdefMessage(
                        new NdefRecord[] { NdefRecord.createMime(
                                "application/vnd.maexportbin", bytes)
                 });
                return msg;
            }
         }, this);
        
        return true;
	}
	
	private Territory createTerritory()
	{
		Territory tempTerritory;
		Address lastAddress;

		// Starts from an empty copy of the territory and adds, street by street, cloned addresses
		// that hold only the checked visits.
		tempTerritory = mTerritory.cloneEmpty();
		// ahora copia nada mas las visitas que se marcaron
		for (SelectGroup sg : mlstItems)
		{
			// porque dentro de una sección solamente manejamos visitas y no direcciones
			// mantener un solo ref a la última dirección y solo cambiar cuando haya un cambio de dirección en las visitas
			lastAddress = null;

			// Uses the unfiltered street index saved in the group; the street list must not change
			// between building the list and this call.
			Street street = mTerritory.getStreets().get(sg.miStreetIx);
			Street tempStreet = street.cloneEmpty();
			
			for (SelectItem si : sg.getSelectItems())
			{
				if (si.isChecked())
				{
					// A new cloned address starts whenever a checked visit's parent differs by id
					// from the current one. Visits from the same address that are not next to each
					// other produce two copies of that address.
					if (lastAddress == null || !lastAddress.isEqualID(si.getVisit().getParent()))
					{
						if (lastAddress != null && lastAddress.getVisits().size() > 0)
							tempStreet.addAddress(lastAddress);
						lastAddress = si.getVisit().getParent().cloneEmpty();
					}
					
					lastAddress.addVisit(si.getVisit());
				}
			}
			if (lastAddress != null && lastAddress.getVisits().size() > 0)
				tempStreet.addAddress(lastAddress);
			
			// A street with no checked visits is left out, and each group of a street adds its own
			// copy of the street.
			if (tempStreet.getAddresses().size() > 0)
				tempTerritory.addStreet(realm, tempStreet, 1);
		}
		
		// Copies the border unchanged, because only streets are filtered.
		tempTerritory.setTerritoryBorder(mTerritory.getTerritoryBorder());
		
		return tempTerritory;
	}
	/**
	 * Builds one section per street that still has rows to show. Buildings and addresses with
	 * several visits get floor sections through getVisitAdapter. Other addresses contribute their
	 * single visit to a flat list that is cut each time a building comes between them. The parity
	 * rule only sets whether an item starts checked; it does not hide the row.
	 */
	private void createStreetList()
	{
		SeparatedListAdapter adapter = new SeparatedListAdapter(this, R.layout.sectiontitle_noextra);
		int iStreetIx = 0;
		boolean addEvens = true;
		boolean ignoreOddEven = false;
		
		Iterator<Street> itr = mTerritory.getStreets().iterator();
		mlstItems = new ArrayList<>();
		
		while (itr.hasNext())
		{
			SelectGroup sgGroup = null;
			Street s = itr.next();
			
		    // solo calles marcados para no filtrar
			if (filterStreet != null && !filterStreet.shouldDisplayStreet(s))
			{
				// The index still advances for hidden streets so it matches positions in the full
				// street list.
				iStreetIx++;
				continue;
			}

			// ver qué números mostrar
			ignoreOddEven = false;
			// A show-address value of 0 turns the parity check off, 2 keeps even numbers, and any
			// other value keeps odd numbers.
			if (s.getShowAddress() == 0)
				ignoreOddEven = true;
			if (!ignoreOddEven)
				addEvens = s.getShowAddress() == 2;
			
			int iNum;
			// Matches any leading digits, including none.
			Pattern p = Pattern.compile("^\\d*");

			sgGroup = new SelectGroup(iStreetIx);
			MixedListAdapter mAdapter = new MixedListAdapter();
			ArrayList<Visit> lstBldgVisits = null;
			for (Address a : s.getAddresses())
			{
				// solo bldgs marcados para no filtrar
				if (filterStreet != null && !filterStreet.shouldDisplayAddress(a))
					continue;
				
				// ver qué números mostrar
                boolean addVisit = true;
				// For example, with evens wanted, "15B" matches 15, which is odd, so its visit
				// starts unchecked. A name such as "B12" matches an empty string, parseInt throws,
				// and the visit stays checked.
				try {
					if (!ignoreOddEven)
					{
						Matcher m = p.matcher(a.getName());
						if (m.find())
						{
							iNum = Integer.parseInt(m.group());
							// keep only the numbers of the wanted parity
							if (addEvens && iNum % 2 == 1)
								addVisit = false;
							else if (!addEvens && iNum % 2 == 0)
								addVisit = false;
						}
						else
							addVisit = false;
					}
				}
				catch (NumberFormatException nfe)
				{
					// no number to check: keep the visit
				}
				
				List<Visit> lst = a.getVisits();
				
				// Before a building's own adapter is added, the run of single visits collected so
				// far is closed out with its group, so rows keep the street's order and later
				// single visits go into a new group.
				if (a.isBuilding() || lst.size() > 1)
				{
					if (lstBldgVisits != null && lstBldgVisits.size() > 0)
					{
						mAdapter.addAdapter(new CheckedVisitArrayAdapter(this, R.layout.street, lstBldgVisits, iStreetIx));
						mlstItems.add(sgGroup);
						sgGroup = new SelectGroup(iStreetIx);
						
						lstBldgVisits = null;
					}
					
					mAdapter.addAdapter(getVisitAdapter(lst, a.getName(), iStreetIx, addVisit));
				}
				else
				{
					// A non-building address with at most one visit adds its one visit; one
					// left without visits adds no row.
					if (lst.isEmpty())
						continue;
					// Only the first visit is read; this branch handles addresses that are not
					// buildings and have exactly one visit.
					Visit visit = lst.get(0);

					// The list is created even if the filter then rejects the visit; an empty list
					// is never turned into an adapter.
					if (lstBldgVisits == null)
						lstBldgVisits = new ArrayList<>();
					
					// si hay opciones de filtrado activadas no mostrar estos visitas
					if (TerritoryList.shouldAddVisit(realm, visit, meFilterOptions, mFilterDate))
					{
						lstBldgVisits.add(visit);
						// porque se va a borrar, solo dejar visitas a gente interesada
						if (isDeleteTerritory)
						{
							if (visit.getHouseHolder() != 0)
							{
								Person pers = MinistryManager.getInstance(realm).getPerson(realm, visit.getHouseHolder());
								if (pers != null && pers.isInterested())
									addVisit = (pers.isReturnVisit() ||
											pers.isBibleStudy() ||
											pers.isFavorite() ||
											pers.isMagazineRoute());
							}
						}
						
						// The starting state is the parity result, unless delete mode changed it
						// just above.
						sgGroup.getSelectItems().add(new SelectItem(visit, addVisit));
					}
				}
			}
			
			// Closes out the last run of single visits; its items are already in sgGroup, which is
			// added below.
			if (lstBldgVisits != null && lstBldgVisits.size() > 0)
			{
				mAdapter.addAdapter(new CheckedVisitArrayAdapter(this, R.layout.street, lstBldgVisits, iStreetIx));
			}
			
			// Streets where every row was filtered out get no section and no group.
			if (mAdapter.getCount() > 0)
			{
				adapter.addSection(s.getName(), mAdapter);
				mlstItems.add(sgGroup);
			}
			iStreetIx++;
		}
		
		mlstStreets.setAdapter(adapter);
		
	}

	/**
	 * Draws visit rows with a checkbox bound to the matching SelectItem and saves the street index
	 * and visit id on each row for the list's click handler.
	 */
	class CheckedVisitArrayAdapter extends ArrayAdapter<Visit> {
		final int mlayoutID;
		final Activity context;
		final ArrayList<Visit> items;
		final int miStreetIx;

		CheckedVisitArrayAdapter(Activity context, int layoutId, ArrayList<Visit> items, int iStreetIx) {
			super(context, layoutId, items);
			this.items = items;
			mlayoutID = layoutId;
			miStreetIx = iStreetIx;
			this.context = context;
		}

		/**
		 * Every row reports the street index as its id, whatever its position.
		 */
		@Override
		public long getItemId (int position)
		{
			return miStreetIx;
		}

		@Override
		public View getView (int position, View convertView, ViewGroup parent)
		{
			VisitViewHolder holder = null;
			
			View rowView = convertView;
			
			// New rows are inflated and given a holder; recycled rows reuse the holder saved in
			// their tag.
			if (rowView == null) {
				LayoutInflater inflater = context.getLayoutInflater();
				rowView = inflater.inflate(mlayoutID, null, true);
				
				holder = new VisitViewHolder();
				holder.strStreet = (TextView) rowView.findViewById(R.id.lblLowStreet);
				holder.strInfo = (TextView) rowView.findViewById(R.id.lblInfo);
				holder.strAge = (TextView) rowView.findViewById(R.id.lblAge);
				holder.imgHouseholder = (ImageView) rowView.findViewById(R.id.imgDelete);
				holder.imgVisitType = (ImageView) rowView.findViewById(R.id.imgVisitType);
				holder.chkBox = (CheckBox) rowView.findViewById(R.id.chkBox);
				holder.strDate = (TextView) rowView.findViewById(R.id.txtDate);
				holder.strNumVisits = (TextView) rowView.findViewById(R.id.lblNumVisits);

				rowView.setTag(holder);
			}
			else
				holder = (VisitViewHolder) rowView.getTag();
			
			Visit visit = items.get(position);
			if (visit != null) {
				String strToShow;

				// An empty name shows the address name. A named visit outside a building that
				// lacks a phone or a cell number shows "address, name". A visit with a phone or
				// cell number shows the address, then a comma only when both parts are non-empty,
				// then the name. Otherwise only the name is shown.
				if (visit.getName() == null || visit.getName().length() == 0)
					strToShow = visit.getParent().getName();
				else if (visit.getName() != null  && visit.getName().length() > 0 && !visit.getParent().isBuilding() && (visit.getPhoneNumber() == null || visit.getPhoneNumber().isEmpty() || visit.getCellNumber() == null || visit.getCellNumber().isEmpty()))
					strToShow = visit.getParent().getName() + ", " + visit.getName();
				else if ((visit.getPhoneNumber() != null && !visit.getPhoneNumber().isEmpty()) || (visit.getCellNumber() != null && !visit.getCellNumber().isEmpty()))
				{
					strToShow = visit.getParent().getName();
					if (strToShow.length() > 0 && visit.getName().length() > 0)
						strToShow += ", ";
					strToShow += visit.getName();
				}
				else
					strToShow = visit.getName();
				
				// Up to two numbers, phone first and cell second, are added after the text,
				// formatted by the helper from API level 21 and by PhoneNumberUtils below that.
				List<String> strPhoneNumbers = new ArrayList<>();
				if (visit.getPhoneNumber() != null && visit.getPhoneNumber().length() > 0)
					strPhoneNumbers.add(visit.getPhoneNumber());
				if (visit.getCellNumber() != null && visit.getCellNumber().length() > 0)
					strPhoneNumbers.add(visit.getCellNumber());
				
				if (!strPhoneNumbers.isEmpty())
				{
					StringBuilder sb = new StringBuilder();
					if (!strToShow.isEmpty())
						sb.append(", ");

					sb.append(getString(R.string.str_phone));
					sb.append(" ");
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					    sb.append(HelpFunctions.formatPhoneNumber(strPhoneNumbers.get(0)));
					} else {
						sb.append(PhoneNumberUtils.formatNumber(strPhoneNumbers.get(0)));
					}
					if (strPhoneNumbers.size() > 1)
					{
						sb.append(", ");
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
							sb.append(HelpFunctions.formatPhoneNumber(strPhoneNumbers.get(1)));
						} else {
							sb.append(PhoneNumberUtils.formatNumber(strPhoneNumbers.get(1)));
						}					}
					strToShow += sb.toString();
				}
				
				holder.strStreet.setText(strToShow);
				
				// these visit types are shown struck through
				if (visit.getVisitType() == 3 || visit.getVisitType() == 7 || visit.getVisitType() == 8 ||
						visit.getVisitType() == 16 || visit.getVisitType() == 10 || visit.getVisitType() == 12)
				{
					// The flag is added here and cleared in the else branch, so a recycled row
					// does not keep the strike from its previous visit.
					holder.strStreet.setPaintFlags(holder.strStreet.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
					holder.strDate.setPaintFlags(holder.strDate.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
				}
				else
				{
					holder.strStreet.setPaintFlags(holder.strStreet.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
					holder.strDate.setPaintFlags(holder.strDate.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
				}
				
				// if the visit list for this person has something, then
				// show the date of the first visit / return visit
				Person pers = null;
				if (visit.getHouseHolder() != 0)
					pers = MinistryManager.getInstance(AddressSendDialog.this.realm).getPerson(AddressSendDialog.this.realm, visit.getHouseHolder());
				// Visit types 4 and 6 show the date of the person's first recorded visit when
				// there is one. Any other type except 5 shows the visit's own date, and type 5
				// shows nothing.
				if (pers != null && (visit.getVisitType() == 4 || visit.getVisitType() == 6) && pers.getInfo().size() > 0)
					holder.strDate.setText(DateFormat.getDateInstance().format(pers.getInfo().get(0).getVisitDate()) + "\n" +
							DateFormat.getTimeInstance(DateFormat.SHORT).format(pers.getInfo().get(0).getVisitDate()));
				else if (visit.getVisitType() != 5)
					holder.strDate.setText(DateFormat.getDateInstance().format(visit.getDate()) + "\n" +
							DateFormat.getTimeInstance(DateFormat.SHORT).format(visit.getDate()));
				else
					holder.strDate.setText("");

				// Rows with a person show the visit count, the first visit's text or type, the
				// householder icon and the age. Rows without one hide the icon and age and show
				// the visit's comment.
				if (visit.getHouseHolder() != 0 && pers != null)
				{
					if (pers.getInfo().size() > 0)
					{
						// number of recorded visits
						holder.strNumVisits.setText(String.valueOf(pers.getInfo().size()));

						// show the first visit's text, or else its visit type
						String strComment = pers.getInfo().get(0).toString();
						if (strComment.trim().length() > 0)
							holder.strInfo.setText(strComment);
						else if (pers.getInfo().get(0).hasVisitType())
							holder.strInfo.setText(HelpFunctions.visitTypeToText(context, pers.getInfo().get(0).getVisitType()));
						else
							holder.strInfo.setText("");
					}
					else
					{
						holder.strInfo.setText("");
						holder.strNumVisits.setText("");
					}
					
					holder.imgHouseholder.setImageResource(getHouseholderImage(visit));
					// Looks the person up again by householder id rather than reusing pers.
					holder.strAge.setText(Integer.toString(MinistryManager.getInstance(AddressSendDialog.this.realm).getPerson(AddressSendDialog.this.realm, visit.getHouseHolder()).getAge()));
					
					holder.imgHouseholder.setVisibility(View.VISIBLE);
					holder.strAge.setVisibility(View.VISIBLE);
				}
				else
				{
					holder.imgHouseholder.setVisibility(View.GONE);
					holder.strAge.setVisibility(View.GONE);
					holder.strNumVisits.setText("");
					
					if (visit.getComment() != null)
						holder.strInfo.setText(visit.getComment());
					else
						holder.strInfo.setText("");
				}
				
				// The visit-type icon is set on every row, whether or not it has a person.
				holder.imgVisitType.setImageResource(getVisitType(visit));

				SelectItem si = getSelectItem(visit);
				// The tag is changed before setChecked, so a listener left over from a recycled
				// row writes to this row's item the value the item already holds. If no item is
				// found, the checkbox keeps whatever state it had before.
				holder.chkBox.setTag(si);
				if (si != null)
					holder.chkBox.setChecked(si.isChecked());
				
				holder.chkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
				{
					@Override
					public void onCheckedChanged (CompoundButton buttonView, boolean isChecked)
					{
						SelectItem si = (SelectItem)buttonView.getTag();
						if (si != null)
							si.setChecked(isChecked);
					}
				});
			}
			
			// The list's item-click handler reads these two tags to find the item to toggle.
			rowView.setTag(R.id.streetid, (long)miStreetIx);
			rowView.setTag(R.id.visitid, (long)visit.getId());
			// Keeps the checkbox from taking focus, so a tap on the row reaches the list's
			// item-click listener.
			if (rowView instanceof ViewGroup)
				((ViewGroup)rowView).setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
				
	        return rowView;
		}

		/**
		 * Searches only the groups with this adapter's street index and returns null when the
		 * visit has no item.
		 */
		private SelectItem getSelectItem(Visit visit)
		{
			for (SelectGroup sg : mlstItems)
			{
				if (sg.getStreetIndex() == miStreetIx)
				{
					for (SelectItem si : sg.getSelectItems())
					{
						if (si.getVisit().equals(visit))
							return si;
					}
				}
			}
			
			return null;
		}

		/**
		 * Person types 0, 2 and 3 each get their own drawable; a missing person or any other type
		 * gets the default.
		 */
		protected int getHouseholderImage(Visit visit)
		{
			Person pers = MinistryManager.getInstance(AddressSendDialog.this.realm).getPerson(AddressSendDialog.this.realm, visit.getHouseHolder());
			int iResource = 2131231175;
			
			if (pers != null)
				switch (pers.getType())
				{
					case 0 : iResource = 2131231054; break;
					case 2 : iResource = 2131231156; break;
					case 3 : iResource = 2131230999; break;
				}
			
			return iResource;
		}
		
		/**
		 * Visit types without a case, such as 5 and 9, get the default drawable.
		 */
		protected int getVisitType(Visit visit)
		{
			int iResource = 2131231070;
			
			switch (visit.getVisitType())
			{
				case 0 : iResource = 2131231162; break;
				case 1 : iResource = 2131231049; break;
				case 2 : iResource = 2131230897; break;
				case 3 : iResource = 2131231307; break;
				case 4 : iResource = 2131231409; break;
				case 6 : iResource = 2131231389; break;
				case 7 : iResource = 2131231040; break;
				case 8 : iResource = 2131231348; break;
				case 10 : iResource = 2131231047; break;
				case 11 : iResource = 2131231312; break;
				case 12 : iResource = 2131231383; break;
				case 13 : iResource = 2131231168; break;
				case 14 : iResource = 2131231493; break;
				case 15 : iResource = 2131231285; break;
				case 16 : iResource = 2131231155; break;
				case 17 : iResource = 2131231352; break;
			}
			
			return iResource;
		}
	}		
	
	/**
	 * Checks every item in the model, including those on rows not currently shown, then redraws.
	 */
	private void selectAll()
	{
		for (SelectGroup sg : mlstItems)
		{
			for (SelectItem si : sg.getSelectItems())
			{
				si.setChecked(true);
			}
		}
		
		((SeparatedListAdapter)mlstStreets.getAdapter()).notifyDataSetChanged();
	}

	/**
	 * Unchecks every item in the model, then redraws so the checkboxes follow.
	 */
	private void selectNone()
	{
		for (SelectGroup sg : mlstItems)
		{
			for (SelectItem si : sg.getSelectItems())
			{
				si.setChecked(false);
			}
		}
		
		((SeparatedListAdapter)mlstStreets.getAdapter()).notifyDataSetChanged();
	}}
