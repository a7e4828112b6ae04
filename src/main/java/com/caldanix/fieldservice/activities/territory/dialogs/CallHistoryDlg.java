/*
 * Shows a dialog listing up to ten of the most recent history entries for one visit, newest first.
 * It merges the visit's call-history items with the info entries of the visit's householder. The
 * fragment keeps only the visit id, which it saves across recreation, and reads data through a
 * Realm instance opened in onAttach and closed in onDetach, so building the list depends on the
 * fragment being attached. createHistoryList builds and sorts the list of wrapper objects.
 * HistoryArrayAdapter renders each entry either as a visit type with icon and label or as
 * householder details with icon and age, followed by a formatted date.
 */
package com.caldanix.fieldservice.activities.territory.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.caldanix.fieldservice.R;
import com.caldanix.fieldservice.internal.ministry.MinistryManager;
import com.caldanix.fieldservice.internal.ministry.Person;
import com.caldanix.fieldservice.internal.ministry.Visit;
import com.caldanix.fieldservice.internal.ministry.VisitInfo;
import com.caldanix.fieldservice.internal.ministry.VisitTypeItem;

import io.realm.Realm;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class CallHistoryDlg extends DialogFragment {

	/**
	 * Only state written to the saved bundle; set through setVisit before the dialog is first
	 * shown.
	 */
	private long visitId;
	private List<VisitHistoryInfo> lstHistory;

	Realm realm;

	public void setVisit(Visit visit) {
		visitId = visit.getId();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// After recreation setVisit is not called again, so the id comes from the bundle; if the
		// key is absent the current value is kept.
		if (savedInstanceState != null) visitId = savedInstanceState.getLong("visitId", visitId);
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		final View view = inflater.inflate(R.layout.call_history_dlg, null);

		ListView listView = (ListView) view.findViewById(R.id.listView);
		View emptyView = view.findViewById(R.id.EmptyHistory);

		// Needs the Realm opened in onAttach, which the fragment lifecycle runs before
		// onCreateDialog.
		lstHistory = createHistoryList();
		// The EmptyHistory view appears when the list is empty, for example when no Visit with
		// this id exists.
		listView.setEmptyView(emptyView);
		listView.setAdapter(new HistoryArrayAdapter(getActivity(), lstHistory));

		return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.strVisitHistory)
				.setView(view)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int arg1) {
						dialog.dismiss();
					}
				})
				.create();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putLong("visitId", visitId);
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Paired with the close in onDetach; each attach opens a fresh instance.
		realm = Realm.getDefaultInstance();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		realm.close();
	}

	/**
	 * Reuses the existing list object, clearing it first, so a repeated call does not duplicate
	 * entries; returns an empty list when the visit is not found.
	 */
	private List<VisitHistoryInfo> createHistoryList() {
		if (lstHistory == null) lstHistory = new ArrayList<>();
		lstHistory.clear();

		Visit visit = realm.where(Visit.class).equalTo("id", visitId).findFirst();
		if (visit != null) {
			List<VisitTypeItem> items = visit.getCallHistory();
			if (items != null)
				for (VisitTypeItem item : items)
					lstHistory.add(new VisitHistoryInfo(item));

			// A householder id of 0 skips the person lookup, leaving only the visit's own call
			// history.
			if (visit.getHouseHolder() != 0) {
				Person person = MinistryManager.getInstance(realm).getPerson(realm, visit.getHouseHolder());
				if (person != null) {
					List<VisitInfo> infos = person.getInfo();
					if (infos != null)
						for (VisitInfo info : infos)
							lstHistory.add(new VisitHistoryInfo(info));
				}
			}

			// Both sources are sorted together by date, newest first, so entries of the two kinds
			// interleave.
			Collections.sort(lstHistory, new HistoryComparator());

			// Keeps the ten newest: with 14 entries, subList(10, 14).clear() removes the four
			// oldest from the backing list itself.
			if (lstHistory.size() > 10) {
				lstHistory.subList(10, lstHistory.size()).clear();
			}
		}

		return lstHistory;
	}

	/**
	 * Wraps one entry from either source; each constructor sets exactly one of info or item, and
	 * the adapter tests item for null to tell which. The date is read at construction and used for
	 * sorting and display.
	 */
	private static class VisitHistoryInfo {

		final VisitInfo info;
		final VisitTypeItem item;
		final Date date;

		public VisitHistoryInfo(VisitInfo info) {
			this.info = info;
			this.item = null;
			date = info.getVisitDate();
		}

		public VisitHistoryInfo(VisitTypeItem item) {
			this.info = null;
			this.item = item;
			date = item.getDate();
		}
	}

	class HistoryComparator implements Comparator<VisitHistoryInfo> {

		@Override
		public int compare(VisitHistoryInfo objL, VisitHistoryInfo objR) {
			// Negating reverses Date's natural ascending order: if objL is later, compareTo is
			// positive, the result is negative, and objL sorts first.
			return -objL.date.compareTo(objR.date);
		}
	}

	/**
	 * Stored as the row view's tag so recycled rows skip the findViewById lookups.
	 */
	static class AddressViewHolder {
		TextView strDate;
		TextView strInfo;
		TextView strAge;
		ImageView imgHouseholder;
		ImageView imgVisitType;
	}

	class HistoryArrayAdapter extends ArrayAdapter<VisitHistoryInfo> {

		/**
		 * Filled lazily on the first visitTypeToText call; msNotAtHome still being null marks that
		 * loading has not happened.
		 */
		private String msNotAtHome = null;
		private String msNotInterested = null;
		private String msNoTime = null;
		private String msLetter = null;
		private String msEye = null;
		private String msDoNotCall = null;
		private String msReturnVisit = null;
		private String msEmpty = null;
		private String msOtherLang = null;
		private String msNoTrespass = null;
		private String msReferred = null;
		private String msLocked = null;
		private String msTract = null;
		private String msNoAds = null;
		private String msInterested = null;
		private String msIsJw = null;
		private String msPerPhone;

		final List<VisitHistoryInfo> items;
		final Activity context;

		HistoryArrayAdapter(Activity context, List<VisitHistoryInfo> items) {
			super(context, R.layout.visithistoryitem, items);
			this.items = items;
			this.context = context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View rowView = convertView;
			AddressViewHolder holder;
			// No recycled row is available, so a new one is inflated and its holder attached.
			if (rowView == null) {
				holder = new AddressViewHolder();
				rowView = context.getLayoutInflater().inflate(R.layout.visithistoryitem, null);
				holder.strDate = (TextView) rowView.findViewById(R.id.lastDate);
				holder.strInfo = (TextView) rowView.findViewById(R.id.visitInfo);
				holder.strAge = (TextView) rowView.findViewById(R.id.visitAge);
				holder.imgHouseholder = (ImageView) rowView.findViewById(R.id.imgHouseholder);
				holder.imgVisitType = (ImageView) rowView.findViewById(R.id.imgVisitType);
				rowView.setTag(holder);
			} else {
				holder = (AddressViewHolder) convertView.getTag();
			}

			VisitHistoryInfo vInfo = items.get(position);
			// Call-history items always show as a visit type; info entries do so only when
			// hasVisitType is true, otherwise they show householder details.
			if (vInfo.item != null) {
				holder.imgVisitType.setImageResource(getVisitType(vInfo.item.getType()));
				holder.strInfo.setText(visitTypeToText(context, vInfo.item.getType()));
				// Every branch sets all three visibilities because a recycled row may still carry
				// the layout from another branch.
				holder.strAge.setVisibility(View.GONE);
				holder.imgHouseholder.setVisibility(View.GONE);
				holder.imgVisitType.setVisibility(View.VISIBLE);
			}
			else if (vInfo.info.hasVisitType()) {
				holder.strInfo.setText(visitTypeToText(context, vInfo.info.getVisitType()));
				holder.imgVisitType.setImageResource(getVisitType(vInfo.info.getVisitType()));
				holder.strAge.setVisibility(View.GONE);
				holder.imgHouseholder.setVisibility(View.GONE);
				holder.imgVisitType.setVisibility(View.VISIBLE);
			}
			else {
				// The row text here comes from the info object's own toString.
				holder.strInfo.setText(vInfo.info.toString());
				holder.imgHouseholder.setImageResource(getHouseholderImage(vInfo.info.getType()));
				holder.strAge.setText(Integer.toString(vInfo.info.getAge()));
				holder.strAge.setVisibility(View.VISIBLE);
				holder.imgHouseholder.setVisibility(View.VISIBLE);
				holder.imgVisitType.setVisibility(View.GONE);
			}

			StringBuffer strbResult = new StringBuffer();
			Date dDate = vInfo.date;
			// Builds the weekday name, a space, the medium-style date, " - ", then the short-style
			// time, using the default locale's formats.
			strbResult.append(android.text.format.DateFormat.format("EEEE", dDate))
					.append(" ")
					.append(DateFormat.getDateInstance(DateFormat.MEDIUM).format(dDate))
					.append(" - ")
					.append(DateFormat.getTimeInstance(DateFormat.SHORT).format(dDate));
			holder.strDate.setText(strbResult.toString());

			return rowView;
		}

		private String visitTypeToText(Context context, int visitType) {

			// Loads all labels in one pass; the array indices do not match the visit-type codes,
			// and the switch below maps codes to the loaded labels.
			if (msNotAtHome == null) {
				String[] menuList = context.getResources().getStringArray(R.array.menuTerritoryList);
				msNotAtHome = menuList[17];
				msNotInterested = menuList[0];
				msNoTime = menuList[1];
				msLetter = menuList[5];
				msEye = menuList[3];
				msDoNotCall = menuList[18];
				msReturnVisit = context.getString(R.string.strReturnVisit);
				msEmpty = menuList[14];
				msOtherLang = menuList[16];
				msNoTrespass = context.getString(R.string.strNoTrespassing);
				msReferred = context.getString(R.string.strReferredVisit);
				msLocked = context.getString(R.string.strLocked);
				msTract = context.getString(R.string.strTractsBig);
				msNoAds = context.getString(R.string.strNoAds);
				msInterested = context.getString(R.string.lblInteresteds);
				// These two use the fragment's getString rather than the passed context.
				msIsJw = getString(R.string.strAlreadyJW);
				msPerPhone = getString(R.string.strPerPhone);
			}

			// For example, code 9 returns msNotAtHome, which was loaded from menuList[17]. Code 5
			// and any unlisted code return an empty string.
			switch (visitType) {
				case 0: return msLetter;
				case 1: return msEye;
				case 2: return msNoTime;
				case 3: return msNotInterested;
				case 4: return msInterested;
				case 6: return msReturnVisit;
				case 7: return msEmpty;
				case 8: return msOtherLang;
				case 9: return msNotAtHome;
				case 10: return msDoNotCall;
				case 11: return msNoTrespass;
				case 12: return msReferred;
				case 13: return msLocked;
				case 14: return msTract;
				case 15: return msNoAds;
				case 16: return msIsJw;
				case 17: return msPerPhone;
				default: return "";
			}
		}

		/**
		 * Codes 1 and 2 and any unknown code all map to the man icon.
		 */
		protected int getHouseholderImage(int nCode) {

			int nResult = 0;

			switch (nCode) {
				case 0: nResult = R.drawable.female; break;
				case 1:
				case 2: nResult = R.drawable.man; break;
				case 3: nResult = R.drawable.couple; break;
				case 4: nResult = R.drawable.unknownsmall; break;
				default: nResult = R.drawable.man; break;
			}

			return nResult;
		}

		/**
		 * Code 5, code 17 and any other unlisted code fall to the house icon. Code 17 therefore
		 * has a label in visitTypeToText but no icon of its own.
		 */
		protected int getVisitType(int nType) {
			int nResult = 0;

			switch (nType) {
				case 1: nResult = R.drawable.eye; break;
				case 0: nResult = R.drawable.letter; break;
				case 2: nResult = R.drawable.busy; break;
				case 3: nResult = R.drawable.notinterested; break;
				case 4: nResult = R.drawable.sheep; break;
				case 6: nResult = R.drawable.returnvisit; break;
				case 7: nResult = R.drawable.emptyhouse; break;
				case 8: nResult = R.drawable.other_language; break;
				case 9: nResult = R.drawable.house; break;
				case 10: nResult = R.drawable.exclamation; break;
				case 11: nResult = R.drawable.notrespass; break;
				case 12: nResult = R.drawable.referredvisit; break;
				case 13: nResult = R.drawable.locked; break;
				case 14: nResult = R.drawable.tract; break;
				case 15: nResult = R.drawable.noads; break;
				case 16: nResult = R.drawable.jwsign; break;
				default: nResult = R.drawable.house; break;
			}

			return nResult;
		}
	}

}
