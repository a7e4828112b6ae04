/*
 * Lets the user drag items into a new order in a dialog, for one of two inputs. A Street is
 * reordered address by address, or an Address's visits are reordered and moved between floors. The
 * input comes from the saved state or, on first start, from the launching intent, and it picks the
 * title and the adapter and controller pair that is wired into the DragSortListView. On OK the
 * edited object goes back in the result intent. For buildings, mlistAddresses is turned back into
 * visits with floors both there and when state is saved.
 */
package com.caldanix.fieldservice;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.caldanix.fieldservice.helpfunctions.HelpFunctions;
import com.caldanix.fieldservice.helpfunctions.ParcelHelper;
import com.caldanix.fieldservice.internal.Address;
import com.caldanix.fieldservice.internal.Street;
import com.caldanix.fieldservice.internal.Visit;
import com.caldanix.fieldservice.ui.MinistryAssistantDialogActivity;
import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;
import com.mobeta.android.dslv.DragSortListView.DropListener;

import java.util.ArrayList;
import java.util.List;

import org.parceler.Parcels;

public class RuralTerritoryReorder extends MinistryAssistantDialogActivity {

	/**
	 * Holds floor headers as Integer and visits as Visit, each visit after the header of its
	 * floor; only the building mode fills it, and it is the same list the SectionAdapter edits in
	 * place.
	 */
	final List<Object> mlistAddresses = new java.util.ArrayList<Object>();
	private Street mStreet;
	private Address mAddress;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// mbRestart is inherited; when it is set, no layout, input or listeners are set up in this
		// call.
		if (mbRestart) {
			return;
		}
		
		setContentView(R.layout.dialog_ruralterritoryreorder);

		Intent intent = getIntent();
		// Saved state wins over the intent, so a recreated dialog keeps the user's edits and not
		// the order it was first opened with.
		if (savedInstanceState != null) {
			if (mStreet == null && savedInstanceState.containsKey("Street")) {
				mStreet = Parcels.unwrap(savedInstanceState.getParcelable("Street"));
			}
			if (mAddress == null && savedInstanceState.containsKey("Address")) {
				mAddress = ParcelHelper.readAddress(savedInstanceState.getParcelable("Address"));
			}
		}
		else if (intent != null) {
			if (mStreet == null && intent.hasExtra("Street")) {
				mStreet = Parcels.unwrap(intent.getParcelableExtra("Street"));
			}
			if (mAddress == null && intent.hasExtra("Address")) {
				mAddress = ParcelHelper.readAddress(intent.getParcelableExtra("Address"));
			}
		}
		if (mStreet != null) {
			if (mStreet.isRuralArea()) {
				this.setTitle(getString(R.string.editruralterritory_title));
			}
			else {
				this.setTitle(getString(R.string.street_reorder));
			}
		}
		else {
			this.setTitle(getString(R.string.address_reorder));
		}

		DragSortListView view = (DragSortListView) findViewById(R.id.listStreets);
		
		Button okButton = (Button)findViewById(R.id.buttonOK);
		okButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				// A street is edited in place by the drop listener, so it can be returned as is;
				// only building mode needs the list turned back into visits.
				if (mStreet != null) {
					intent.putExtra("Street", Parcels.wrap(mStreet));
				}
				else if (mAddress != null) {
					int nFloor = 0;
					ArrayList<Visit> lstVisits = new ArrayList<Visit>();
					// Visits dragged above the first header get the floor one below that header.
					// In the list [V1, 2, V2, 3, V3], V1 gets floor 1, V2 floor 2 and V3 floor 3;
					// with no header at all, every visit gets floor 0.
					for (Object oVisit : mlistAddresses) {
						if (oVisit instanceof Integer) {
							nFloor = ((Integer)oVisit).intValue() - 1;
							break;
						}
					}
					for (Object oVisit : mlistAddresses) {
						if (oVisit instanceof Integer) {
							nFloor = (Integer)oVisit;
							continue;
						}
						// setFloor changes the Visit objects held in the list, and they are then
						// set as the address's new visit list in list order.
						Visit visit = (Visit)oVisit;
						visit.setFloor(nFloor);
						lstVisits.add(visit);
					}
					mAddress.setVisits(lstVisits);
					intent.putExtra("Address", Parcels.wrap(mAddress));
				}
				setResult(RESULT_OK, intent);
				finish();
			}
		});
		
		Button cancelButton = (Button)findViewById(R.id.buttonCancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		
		if (mStreet != null) {
			setupStreetReorder(view);
		}
		else if (mAddress != null) {
			setupBuildingReorder(view);
		}
		else {
			// Reached only when neither a Street nor an Address was found in the saved state or
			// the intent.
			HelpFunctions.restartIfNull(null, this);
		}
	}
	
    @Override
    protected void onSaveInstanceState(Bundle outState) {
		if (mStreet != null) {
			outState.putParcelable("Street", Parcels.wrap(mStreet));
		}
		if (mAddress != null) {
			// Rebuilds the visits from the list the same way the OK button does, so a recreated
			// dialog restores the dragged order and floors.
			int nFloor = 0;
			ArrayList<Visit> lstVisits = new ArrayList<Visit>();
			for (Object oVisit : mlistAddresses) {
				if (oVisit instanceof Integer) {
					nFloor = ((Integer)oVisit).intValue() - 1;
					break;
				}
			}
			for (Object oVisit : mlistAddresses) {
				if (oVisit instanceof Integer) {
					nFloor = (Integer)oVisit;
					continue;
				}
				Visit visit = (Visit)oVisit;
				visit.setFloor(nFloor);
				lstVisits.add(visit);
			}
			mAddress.setVisits(lstVisits);
			outState.putParcelable("Address", Parcels.wrap(mAddress));
		}
    	super.onSaveInstanceState(outState);
    }
    
    private void setupStreetReorder(DragSortListView view) {

		final StreetAdapter adapter = new StreetAdapter(mStreet);

		DropListener onDrop = new DropListener() {
			@Override
			public void drop(int from, int to) {
				// The street's address list is changed by removing and reinserting the address,
				// and the adapter is then told to redraw.
				if (from != to) {
					Address streetAddress = adapter.getItem(from);
					mStreet.removeAddressShallow(streetAddress);
					mStreet.insertAddress(streetAddress, to);
					adapter.notifyDataSetChanged();
				}
			}
		};
		view.setDropListener(onDrop);

		DragSortController controller = new StreetController(view, adapter);
		// Set after construction, so dragging starts from the drag_handle view and not from the
		// text id passed to the controller's constructor.
		controller.setDragHandleId(R.id.drag_handle);
		view.setFloatViewManager(controller);
		view.setOnTouchListener(controller);

		view.setAdapter(adapter);
    }
    
    private void setupBuildingReorder(DragSortListView view) {
    	
		// Flatten the visits into a list with a floor header before each new floor
		int nFloor = -99999;
		for (Visit visit : mAddress.getVisits()) {
			if (visit.getFloor() != nFloor) {
				nFloor = visit.getFloor();
				mlistAddresses.add(nFloor);
			}
			mlistAddresses.add(visit);
		}
		
    	SectionAdapter adapter = new SectionAdapter(this, mlistAddresses);

		// The adapter is its own drop listener, so each drop moves an entry in mlistAddresses
		// directly.
		DropListener onDrop = adapter;
		view.setDropListener(onDrop);

		SectionController controller = new SectionController(view, adapter);
		controller.setDragHandleId(R.id.drag_handle);
		view.setFloatViewManager(controller);
		view.setOnTouchListener(controller);

		view.setAdapter(adapter);
    }
    
	class StreetAdapter extends ArrayAdapter<Address> {
		
		final Street street;

		StreetAdapter(Street street) {
			super(RuralTerritoryReorder.this, R.layout.drag_list_item,
					street.getAddresses());
			this.street = street;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				LayoutInflater inflater = getLayoutInflater();
				convertView = inflater.inflate(R.layout.drag_list_item, parent,
						false);
			}
			// Shows the address name plus the name of its first visit. "12" with a first visit
			// "Smith" shows "12, Smith", an empty name shows just "Smith", and an address with no
			// visits shows only its name.
			String name = street.getAddresses().get(position).getName();
			String info;
			if (street.getAddresses().get(position).getVisits().size() > 0) {
				info = street.getAddresses().get(position).getVisits().get(0).getName();
			}
			else {
				info = "";
			}
			if (info != null && !info.isEmpty()) {
				if (!name.isEmpty()) {
					name += ", ";
				}
				name += info;
			}
			((TextView) convertView.findViewById(androidx.core.R.id.text))
					.setText(name);

			return convertView;
		}
	}

	private class StreetController extends DragSortController {
		private final StreetAdapter mAdapter;
		final DragSortListView mDslv;

		public StreetController(DragSortListView dslv, StreetAdapter adapter) {
			// Item removal is turned off, so a drag can only reorder.
			super(dslv, androidx.core.R.id.text, 0, 0);
			setRemoveEnabled(false);
			mDslv = dslv;
			mAdapter = adapter;
		}

		@Override
		public View onCreateFloatView(int position) {
			// The floating copy is drawn by the same adapter view code as the list row.
			return mAdapter.getView(position, null, mDslv);
		}

		@Override
		public void onDestroyFloatView(View floatView) {
		}
	}
	
	private class SectionController extends DragSortController {
		private final SectionAdapter mAdapter;
		final DragSortListView mDslv;
		
		/**
		 * The state below is captured in onCreateFloatView for the current drag and read on each
		 * onDragFloatView.
		 */
		private int mPos;
		private boolean mIsSection;
		private int mDivPosAbove;
		private int mDivPosBelow;
		/**
		 * The height of the first float view seen is kept for the life of the controller and used
		 * as the base for scaling.
		 */
		private int origHeight = -1;
		
		public SectionController(DragSortListView dslv, SectionAdapter adapter) {
			super(dslv, androidx.core.R.id.text, 0, 0);
			setRemoveEnabled(false);
			mDslv = dslv;
			mAdapter = adapter;
		}
		
		@Override
		public int startDragPosition(MotionEvent ev) {
			int res = super.dragHandleHitPosition(ev);
			int width = mDslv.getWidth();
			int x = (int)ev.getX();
			// A drag starts only if the handle is hit in the left third of the list. With a width
			// of 900, touches at x below 300 start it; any other touch returns MISS.
			if (x < width/3) {
				return res;
			}
			else {
				return DragSortController.MISS;
			}
		}
		
		@Override
		public View onCreateFloatView(int position) {
		 	mPos = position;
		 	mIsSection = mAdapter.isSection(position);
		 	if (mIsSection) {
		 		// Holds the indexes of the nearest header after and before the dragged header, or
		 		// -1 at the ends.
		 		mDivPosAbove = mAdapter.getSectionAbove(position);
		 		mDivPosBelow = mAdapter.getSectionBelow(position);
		 	}
			return mAdapter.getView(position, null, mDslv);
		}
		
		@Override
		public void onDragFloatView(View floatView, Point floatPoint, Point touchPoint) {
			
			final int first = mDslv.getFirstVisiblePosition();
			final int lvDivHeight = mDslv.getDividerHeight();
			
			if (origHeight == -1) {
				origHeight = floatView.getHeight();
			}

			// Past the middle the float view grows in proportion to the distance. With width 1000
			// and x at 800, scale is 300 / 200 = 1.5, so the height is 1.5 times the original; it
			// never drops below the original.
			if (touchPoint.x > mDslv.getWidth()/2) {
				float scale = (float)(touchPoint.x - (mDslv.getWidth()/2)) / (float)(mDslv.getWidth()/5);
				ViewGroup.LayoutParams lp = floatView.getLayoutParams();
				lp.height = Math.max(origHeight, (int) (scale * origHeight));
				floatView.setLayoutParams(lp);
			}
			// make sure we don't set float View beyond divider bounds
			if (mIsSection) {

				View div = null;
				View divB = null;

				if (mDivPosAbove >= 0) {
					// getChildAt takes an index among the visible children, so first is
					// subtracted; a neighbour that is scrolled off screen gives null and sets no
					// limit.
					div = mDslv.getChildAt(mDivPosAbove - first);
				}
				if (mDivPosBelow >= 0) {
					divB = mDslv.getChildAt(mDivPosBelow - first);
				}
				
				if (div != null) {
					// The next header down sets a lower bound: the float view's bottom must stay
					// above that header's top, allowing for the divider.
					final int limit = div.getTop() - lvDivHeight
							- floatView.getHeight();
					if (floatPoint.y > limit) {
						floatPoint.y = limit;
					}
				}
				if (divB != null) {
					// The previous header up sets an upper bound: the float view's top must stay
					// below that header's bottom plus the divider.
					final int limit = divB.getBottom() + lvDivHeight;
					if (floatPoint.y < limit) {
						floatPoint.y = limit;
					}
				}
			}
		}

		@Override
		public void onDestroyFloatView(View floatView) {
		}
	}
	
	private class SectionAdapter extends ArrayAdapter<Object> implements DropListener {
		
	    private final LayoutInflater mInflater;
	    private final List<Object> mData;
		
		public SectionAdapter(Context context, List<Object> data) {
			super(context, R.layout.drag_list_item, data);
			mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mData = data;
		}
		
		@Override
		public void drop(int from, int to) {
			// Headers and visits are moved alike; a visit's floor follows from the header above it
			// when the list is turned back into visits.
			if (from != to) {
				Object visit = mData.remove(from);
				mData.add(to, visit);
				notifyDataSetChanged();
			}
		}
		
		public boolean isSection(int position) {
			return (mData.get(position) instanceof Integer);
		}
		
		public int getSectionAbove(int position) {
			// Scans toward higher indexes and returns the first header after position, or -1 if
			// there is none.
			for (int i = position + 1; i < mData.size(); i++) {
				if (mData.get(i) instanceof Integer) {
					return i;
				}
			}
			return -1;
		}
		
		public int getSectionBelow(int position) {
			// Scans toward lower indexes and returns the nearest header before position, or -1 if
			// there is none.
			for (int i = position - 1; i >= 0; i--) {
				if (mData.get(i) instanceof Integer) {
					return i;
				}
			}
			return -1;
		}

		@Override
		public int getCount() {
			return mData.size();
		}

		@Override
		public Object getItem(int index) {
			return mData.get(index);
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getViewTypeCount() {
			// Two view types keep header rows and visit rows from being recycled as each other in
			// getView.
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			if (mData.get(position) instanceof Integer) {
				return 0; /* SectionHeader item */
			}
			else {
				return 1;
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			int type = getItemViewType(position);

		    if (convertView == null) {
		    	if (type != 0) {
			        convertView = mInflater.inflate(R.layout.drag_list_item, parent, false);
		    	}
		    	else {
			        convertView = mInflater.inflate(R.layout.sectionheader_list_item, parent, false);
		    	}
		    }
		    
		    if (type != 0) {
		    	Visit visit = (Visit)mData.get(position);
				((TextView)convertView.findViewById(androidx.core.R.id.text)).setText(visit.getName());
		    }
		    else {
		    	Integer floor = (Integer)mData.get(position);
				((TextView)convertView.findViewById(androidx.core.R.id.text)).setText(HelpFunctions.getFloorString(RuralTerritoryReorder.this, floor));
		    }
			return convertView;
		}
	}
}
