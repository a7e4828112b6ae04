/*
 * An activity that shows one territory's visits in a list fragment and an optional map fragment,
 * and receives the callbacks both fragments report back. The static shouldAddVisit turns a numeric
 * filter code and a filter date into a yes-or-no decision for each visit. The filter dialog maps
 * the picked item to a code in meFilterOptions, sets the action-bar subtitle through
 * updateFilterInfo, and then refreshes both fragments. Filter state, map state, the visit id and a
 * temporary territory are saved to and restored from the instance-state bundle under matching
 * keys.
 */
package com.caldanix.fieldservice;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ActionMode;

import com.fourmob.datetimepicker.date.DatePickerDialog;
import com.caldanix.fieldservice.helpfunctions.HelpFunctions;
import com.caldanix.fieldservice.helpfunctions.RealmHelper;
import com.caldanix.fieldservice.internal.MinistryManager;
import com.caldanix.fieldservice.internal.Territory;
import com.caldanix.fieldservice.internal.Visit;
import com.caldanix.fieldservice.ui.CommandListActionItem;
import com.caldanix.fieldservice.ui.CommandListAdaper;
import com.caldanix.fieldservice.ui.CommandListItem;
import com.caldanix.fieldservice.ui.MinistryAssistantActivity;
import com.caldanix.fieldservice.ui.SortFilter;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.parceler.Parcels;

/**
 * Implements the add-visit, item-click and init listeners of both fragments, so either view can
 * report back to the activity.
 */
public class TerritoryList extends MinistryAssistantActivity implements
		TerritoryListFragment.OnAddVisitListener, TerritoryListFragment.OnInitListener, TerritoryListFragment.OnListItemClickListener,
		TerritoryListMapFragment.OnAddVisitListener, TerritoryListMapFragment.OnListItemClickListener, TerritoryListMapFragment.OnMapInitListener {

	private TerritoryListFragment mListFragment;

	/**
	 * Can be null; every refresh in the filter dialog checks it before calling update.
	 */
	private TerritoryListMapFragment mMapFragment;

	private ActionMode editActionMode;

	/**
	 * Saved and restored under the key "VisitID".
	 */
	private long miVisitID;

	/**
	 * Null until a restore needs it, and then created so that "StartDate" can be written into it.
	 */
	private Date mInitialDate;
	/**
	 * The day that filter 15 compares against. It starts at the current time, seeds the date
	 * picker, and is saved as milliseconds under "FilterTime".
	 */
	private Calendar mFilterDate = GregorianCalendar.getInstance();

	private SortFilter mSortFilter;

	/**
	 * saveFile swaps an unmanaged instance for its managed Realm copy. Its id is saved only when
	 * restartIfNull returns false.
	 */
	private Territory mTerritory;

	/**
	 * Kept across recreation wrapped with Parceler under "TempTerritory".
	 */
	private Territory mTemporaryTerritory = null;

	/* Savestate */
	private boolean mbMapVisible = false;
	/**
	 * Restored only when the map was visible; otherwise it keeps its current value.
	 */
	private boolean mbMapPositionSet = false;

	/**
	 * Codes outside 0 to 19 fall through to false, and code 0 accepts every visit. Example:
	 * iFilter 7 with a visit of type 0 returns true, and the same visit returns false under
	 * iFilter 6.
	 */
	static public boolean shouldAddVisit(Realm realm, Visit visit, int iFilter,
			Calendar filterDate) {
		switch (iFilter) {
			case 0:
				return true;
			case 1:
				// Display empty spaces only.
				return visit.getHouseHolder() == 0L
						&& visit.getVisitType() != 2
						&& visit.getVisitType() != 8
						&& visit.getVisitType() != 17
						&& visit.getVisitType() != 7
						&& visit.getVisitType() != 12
						&& visit.getVisitType() != 0
						&& visit.getVisitType() != 14
						&& visit.getVisitType() != 16
						&& visit.getVisitType() != 10
						&& visit.getVisitType() != 3
						&& visit.getVisitType() != 6;
			// A householder of 0L counts as no linked person, so only visits tied to a person and
			// marked interested pass.
			case 2:
				return visit.getHouseHolder() != 0L && visit.isInterested();
			case 3:
				// The householder check comes first, so the person lookup runs only for a nonzero
				// id.
				return visit.getHouseHolder() != 0L &&
						MinistryManager.getInstance(realm).getPerson(realm, visit.getHouseHolder()).isFavorite();
			case 4:
				return visit.getVisitType() == 2;
			case 5:
				return !visit.isInterested();
			case 6:
				return visit.getVisitType() == 1;
			case 7:
				return visit.getVisitType() == 0;
			case 8:
				return visit.getVisitType() == 8;
			case 9:
				return visit.getVisitType() == 7;
			case 10:
				return visit.getVisitType() == 10;
			case 11:
				return visit.getVisitType() == 11;
			case 12:
				return visit.getVisitType() == 13;
			case 13:
				return visit.getVisitType() == 7;
			case 14:
				return visit.getVisitType() == 9;
			case 15:
				// Visits made on the same day as the filter date.
				Date visitTime = visit.getDate();
				// A visit with no date, or with type 5, never matches the date filter.
				if (visitTime == null || visit.getVisitType() == 5) {
					return false;
				} else {
					Calendar visitCalendar = GregorianCalendar.getInstance();
					visitCalendar.setTime(visitTime);
					// Comparing year and day-of-year ignores the time of day. Example: a visit at
					// 14:30 on the filter date matches a filterDate set to midnight of that day.
					return visitCalendar.get(Calendar.YEAR) == filterDate.get(Calendar.YEAR) &&
							visitCalendar.get(Calendar.DAY_OF_YEAR) == filterDate.get(Calendar.DAY_OF_YEAR);
				}
			case 16:
				return visit.getVisitType() == 14;
			case 17:
				return visit.getVisitType() == 15;
			case 18:
				return visit.getVisitType() == 16;
			case 19:
				return visit.getVisitType() == 12;
		}
		// Only codes with no case reach this line.
		return false;
	}

	private void updateStatistics() {
		// The action-bar title becomes the statistics string computed from the current territory.
		String stats = Territory.calcStats(mTerritory);
		getSupportActionBar().setTitle(stats);
	}

	// ///////////////////////////////////
	// Filter Section
	// ///////////////////////////////////

	private FilterStreet filterStreet;

	/**
	 * The current filter code. The dialog sets it, updateFilterInfo labels it, and it is saved
	 * under "FilterOptions"; it starts at 0.
	 */
	int meFilterOptions = 0;

	/**
	 * Each list entry carries a dialog-local id as its third argument. The click switch below
	 * matches those ids and turns them into filter codes; for example, the favorites entry has id
	 * 35 and becomes code 16.
	 */
	protected void displayFilterDialog() {

		final String[] filterOptions = getResources().getStringArray(
				R.array.FilterOptions);

		final ListView modeList = new ListView(this);

		ArrayList<CommandListItem> modes = new ArrayList<CommandListItem>();

		// The array index, the icon and the id do not line up; filterOptions[16], for example, is
		// paired with id 14.
		modes.add(new CommandListActionItem(filterOptions[0],
				R.drawable.ic_people,
				0));
		modes.add(new CommandListActionItem(filterOptions[1],
				R.drawable.ic_empty,
				1));
		modes.add(new CommandListActionItem(filterOptions[5],
				R.drawable.ic_wrongperson,
				5));
		modes.add(new CommandListActionItem(getString(R.string.Favorites),
				R.drawable.ic_person_star,
				35));
		modes.add(new CommandListActionItem(filterOptions[3],
				R.drawable.ic_zzz,
				3));
		modes.add(new CommandListActionItem(filterOptions[16],
				R.drawable.ic_previsit,
				14));
		modes.add(new CommandListActionItem(filterOptions[18],
				R.drawable.ic_drivers_light,
				15));
		modes.add(new CommandListActionItem(getString(R.string.FilterOptionsRepeatedVisit),
				R.drawable.ic_calendar,
				9));
		modes.add(new CommandListActionItem(getString(R.string.FilterOptionsBusiness),
				R.drawable.ic_building,
				20));
		modes.add(new CommandListActionItem(getString(R.string.FilterOptionsPlacesOnly),
				R.drawable.ic_place,
				36));
		modes.add(new CommandListActionItem(getString(R.string.BibleStudy),
				R.drawable.ic_bible,
				24));
		modes.add(new CommandListActionItem(getString(2131821299),
				2131231155,
				41));
		modes.add(new CommandListActionItem(
				filterOptions[17],
				R.drawable.ic_previsit_maybe,
				13));
		modes.add(new CommandListActionItem(
				getString(R.string.Visited2),
				R.drawable.ic_visited,
				12));
		modes.add(new CommandListActionItem(getString(R.string.FilterOptionsLinks),
				R.drawable.ic_letter,
				21));
		modes.add(new CommandListActionItem(getString(R.string.jwMap),
				R.drawable.ic_action_mylocation_wt,
				31));


		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.Filter));

		// Light themes force the inverse dialog background. Other themes set a cache color hint of
		// 0, so the list draws no solid color while scrolling.
		if (mbIsLightTheme) {
			builder.setInverseBackgroundForced(true);
		} else {
			modeList.setCacheColorHint(0);
		}

		modeList.setAdapter(new CommandListAdaper(this, modes));

		// The dialog is created before the click listener so the listener can dismiss it through
		// this final reference.
		final AlertDialog alertDialog = builder.create();

		modeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int pos,
									long id) {
				// False when a date picker is opened instead of applying a filter now.
				boolean closeDialog = true;

				// An id with no case leaves meFilterOptions unchanged, but still refreshes the
				// subtitle and the fragments.
				switch ((int) id) {
					case 0:
						meFilterOptions = 5;
						break;
					case 1:
						meFilterOptions = 4;
						break;
					case 3:
						meFilterOptions = 6;
						break;
					case 5:
						meFilterOptions = 7;
						break;
					case 9:
						meFilterOptions = 3;
						break;
					case 12:
						meFilterOptions = 13;
						break;
					case 13:
						meFilterOptions = 14;
						break;
					case 14:
						meFilterOptions = 8;
						break;
					case 15:
						meFilterOptions = 10;
						break;
					case 20:
						meFilterOptions = 11;
						break;
					case 21:
						meFilterOptions = 19;
						break;
					case 24:
						meFilterOptions = 12;
						break;
					// The date entry opens a picker seeded with mFilterDate and reports the chosen
					// date to mFilterDateSetListener. The week starts on Sunday when the
					// "checkFirstDayOfWeek" preference is true, and on Monday otherwise.
					case 31:
						closeDialog = false;
						DatePickerDialog dialog = DatePickerDialog.newInstance(mFilterDateSetListener,
								mFilterDate.get(Calendar.YEAR), mFilterDate.get(Calendar.MONTH),
								mFilterDate.get(Calendar.DAY_OF_MONTH), false, false);
						dialog.setFirstDayOfWeek(PreferenceManager.getDefaultSharedPreferences(TerritoryList.this)
								.getBoolean("checkFirstDayOfWeek", false) ? Calendar.SUNDAY : Calendar.MONDAY);
						dialog.setYearRange(1985, 2100);
						dialog.show(getSupportFragmentManager(), "datepicker");
						break;
					case 35:
						meFilterOptions = 16;
						break;
					case 36:
						meFilterOptions = 17;
						break;
					case 41:
						meFilterOptions = 18;
						break;
				}

				// The filter dialog closes on every pick, including the date entry, before its
				// picker is in use.
				alertDialog.dismiss();

				// For the date entry, nothing is refreshed here.
				if (closeDialog == false)
					return;

				updateFilterInfo();

				// The list refresh is passed true. The map refreshes only when a map fragment
				// exists.
				mListFragment.update(true);
				if (mMapFragment != null)
					mMapFragment.update();
			}
		});

		alertDialog.setView(modeList);
		alertDialog.setCancelable(true);
		// On cancel, codes 0, 2 and 1 select sort entries 1, 2 and 3, and any other code selects
		// entry 4. Example: after picking favorites (code 16), a cancel selects 4, and invalidate
		// redraws the control.
		alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface arg0) {
				// Restore the sort filter selection that matches the current filter.
				if (meFilterOptions == 0) {
					mSortFilter.setSelected(1);
				} else if (meFilterOptions == 2) {
					mSortFilter.setSelected(2);
				} else if (meFilterOptions == 1) {
					mSortFilter.setSelected(3);
				} else {
					mSortFilter.setSelected(4);
				}
				mSortFilter.invalidate();
			}
		});

		alertDialog.show();
		setHeaderMargin(modeList);
	}

	/**
	 * Turns meFilterOptions into subtitle text, then appends the street filter. Codes without a
	 * label, such as 15, start from null.
	 */
	private void updateFilterInfo() {
		String filterInfo = null;
		switch (meFilterOptions) {
		case 0:
			filterInfo = getString(2131821434);
			break;
		case 1:
			filterInfo = getString(2131821442);
			break;
		case 2:
			filterInfo = getString(2131821447);
			break;
		case 3:
			filterInfo = getString(2131821435);
			break;
		case 4:
			filterInfo = getResources().getStringArray(R.array.FilterOptions)[1];
			break;
		case 5:
			filterInfo = getString(2131821443);
			break;
		case 6:
			filterInfo = getString(2131821445);
			break;
		case 7:
			filterInfo = getString(2131821438);
			break;
		case 8:
			filterInfo = getString(2131821444);
			break;
		case 9:
			filterInfo = getString(R.string.Visited2);
			break;
		case 10:
			filterInfo = getString(2131821437);
			break;
		case 11:
			filterInfo = getString(2131821441);
			break;
		case 12:
			filterInfo = getString(2131821439);
			break;
		case 13:
			filterInfo = getString(R.string.Visited2);
			break;
		case 14:
			filterInfo = getString(2131821442);
			break;
		case 16:
			filterInfo = getString(R.string.Favorites);
			break;
		case 17:
			filterInfo = getString(R.string.FilterOptionsPlacesOnly);
			break;
		case 18:
			filterInfo = getString(2131821299);
			break;
		case 19:
			filterInfo = getString(R.string.FilterOptionsLinks);
			break;
		default:
			filterInfo = null;
		}

		// An empty street text counts as no street filter. With a label present the result is
		// "label, street"; otherwise it is the street text alone.
		if (filterStreet != null && filterStreet.toString().length() > 0) {
			if (filterInfo == null) {
				filterInfo = "";
			} else {
				filterInfo += ", ";
			}
			filterInfo = filterInfo + filterStreet.toString();

		}

		// With neither a label nor a street, the previous subtitle stays in place instead of being
		// cleared.
		if (filterInfo != null) {
			getSupportActionBar().setSubtitle(filterInfo);
		}

	}

	/**
	 * Inside the writer passed to RealmHelper.write, an unmanaged territory is copied or updated
	 * in Realm. The returned managed object replaces the field, so later changes go to the stored
	 * copy. A null or already-managed territory is left as it is.
	 */
	protected void saveFile() {

		RealmHelper.write(new RealmHelper.Writer() {
			@Override
			public void write() {
				if (mTerritory != null) {
					if (!mTerritory.isManaged()) {
						mTerritory = realm.copyToRealmOrUpdate(mTerritory);
					}
				}
			}
		});
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		// With no saved state, every field keeps its initial value.
		if (savedInstanceState == null)
			return;

		if (mInitialDate == null)
			mInitialDate = new Date();

		if (savedInstanceState.containsKey("StartDate"))
			mInitialDate.setTime(savedInstanceState.getLong("StartDate"));

		// A missing "FilterOptions" key reads as 0, the show-everything code.
		meFilterOptions = savedInstanceState.getInt("FilterOptions");
		filterStreet = savedInstanceState.getParcelable("FilterStreet");

		mbMapVisible = savedInstanceState.getBoolean("IsMapView");
		if (mbMapVisible)
			mbMapPositionSet = savedInstanceState.getBoolean("MapPosSet");

		// A saved temporary territory is unwrapped only when none is held yet and MinistryManager
		// returns an instance.
		if (mTemporaryTerritory == null &&
				MinistryManager.getInstance(realm) != null &&
				savedInstanceState.containsKey("TempTerritory")) {
			mTemporaryTerritory = Parcels.unwrap(savedInstanceState.getParcelable("TempTerritory"));
		}

		// Each fragment that already exists is given the current territory again after restore.
		if (mListFragment != null && mTerritory != null) {
			mListFragment.setTerritory(mTerritory);
		}

		if (mMapFragment != null && mTerritory != null) {
			mMapFragment.setTerritory(mTerritory);
		}
		miVisitID = savedInstanceState.getLong("VisitID");
		// Guards against a null calendar before the saved time is written into it.
		if (mFilterDate == null) {
			mFilterDate = GregorianCalendar.getInstance();
		}
		mFilterDate.setTimeInMillis(savedInstanceState.getLong("FilterTime"));
	}

	/**
	 * Writes the same keys that onRestoreInstanceState reads, plus "TerritoryID" and "IsEditMode",
	 * and calls super only after all of them are written.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		if (mInitialDate != null) {
			outState.putLong("StartDate", mInitialDate.getTime());
		}
		outState.putInt("FilterOptions", meFilterOptions);
		outState.putParcelable("FilterStreet", filterStreet);
		outState.putBoolean("IsMapView", isMapView());
		outState.putLong("VisitID", miVisitID);
		outState.putBoolean("MapPosSet", mbMapPositionSet);
		// The territory id is written only when restartIfNull returns false for mTerritory.
		if (!HelpFunctions.restartIfNull(mTerritory, this)) {
			outState.putLong("TerritoryID", mTerritory.getId());
		}
		outState.putLong("FilterTime", mFilterDate.getTimeInMillis());

		// True while an edit action mode is active.
		outState.putBoolean("IsEditMode",  editActionMode != null);

		if (mTemporaryTerritory != null) {
			outState.putParcelable("TempTerritory", Parcels.wrap(mTemporaryTerritory));
		}

		super.onSaveInstanceState(outState);
	}
}
