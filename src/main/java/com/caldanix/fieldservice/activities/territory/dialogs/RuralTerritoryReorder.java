/*
 * Lets the user drag rows into a new order and returns the edited object. With a Street extra, the
 * street's addresses are reordered in place inside the street. With only an Address extra, its
 * visits are flattened into mlistAddresses with an Integer floor header before each floor's group,
 * and on OK or on state save each visit's floor is recomputed from the header before it.
 * DragSortListView reports drops as from and to positions, and the controllers build the floating
 * row and, for floor headers, limit where it may go.
 */
package com.caldanix.fieldservice.activities.territory.dialogs;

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

import com.caldanix.fieldservice.R;
import com.caldanix.fieldservice.activities.base.MinistryAssistantDialogActivity;
import com.caldanix.fieldservice.helpfunctions.ConsistancyChecks;
import com.caldanix.fieldservice.helpfunctions.HelpFunctions;
import com.caldanix.fieldservice.internal.ministry.Address;
import com.caldanix.fieldservice.internal.ministry.Street;
import com.caldanix.fieldservice.internal.ministry.Visit;
import com.caldanix.fieldservice.realm.ParcelHelper;
import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class RuralTerritoryReorder extends MinistryAssistantDialogActivity
{

    /**
     * Flat display-order list used only in building mode. Integer entries are floor headers and
     * Visit entries belong to the nearest header before them; setupBuildingReorder builds the list
     * and SectionAdapter.drop edits it in place.
     */
    final List<Object> mlistAddresses = new ArrayList<>();
    private Street mStreet;
    /**
     * When both this and mStreet are set, street mode is used.
     */
    private Address mAddress;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {

        super.onCreate(savedInstanceState);

        // A flagged restart returns before the layout is set, so neither the list nor the buttons
        // exist.
        if (mbRestart == true) {
            return;
        }

        setContentView(R.layout.ruralterritoryreorder);

        Intent intent = getIntent();

        if (savedInstanceState != null) {
            if ((mStreet == null) && savedInstanceState.containsKey("Street")) {
                mStreet = savedInstanceState.getParcelable("Street");
            }
            // requireNonNull throws if the key maps to null. Otherwise the parcelled address is
            // passed through ParcelHelper.readAddress and its result is kept.
            if ((mAddress == null) && savedInstanceState.containsKey("Address")) {
                mAddress = savedInstanceState.getParcelable("Address");
                Objects.requireNonNull(mAddress);
                mAddress = ParcelHelper.readAddress(mAddress);
            }
        } else if (intent != null) {
            if ((mStreet == null) && intent.hasExtra("Street")) {
                mStreet = intent.getParcelableExtra("Street");
            }
            if ((mAddress == null) && intent.hasExtra("Address")) {
                mAddress = intent.getParcelableExtra("Address");
                Objects.requireNonNull(mAddress);
                mAddress = ParcelHelper.readAddress(mAddress);
            }

        }

        // A rural street gets the area title, any other street the phone title, and no street the
        // building title.
        if (mStreet != null) {
            if (mStreet.isRuralArea()) {
                setTitle(getString(R.string.lblReorderArea));
            } else {
                setTitle(getString(R.string.strArrangePhone));
            }
        } else {
            setTitle(getString(R.string.strArrangeBuilding));
        }

        DragSortListView dslv = (DragSortListView) findViewById(R.id.listAddresses);

        Button btn = (Button) findViewById(R.id.btnOK);
        btn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {

                Intent result = new Intent();

                // In street mode the drop listener has already reordered the street in place, so
                // it is returned as it is.
                if (mStreet != null) {
                    result.putExtra("Street", mStreet);
                } else if (mAddress != null) {
                    // First pass: the starting floor is one below the first header, so visits
                    // dragged above every header land on that lower floor; with no header at all
                    // it stays 0. Example: [v3, 0, v1, v2, 1, v4] gives v3 floor -1, v1 and v2
                    // floor 0, and v4 floor 1.
                    ArrayList<Visit> lstVisits = new ArrayList<>();
                    int nFloor = 0;

                    for (Object object : mlistAddresses) {
                        if (object instanceof Integer) {
                            nFloor = (Integer) object;
                            nFloor--;
                            break;
                        }
                    }
                    // Second pass: each header sets the floor for the visits after it, and the
                    // visits in list order replace the address's visits.
                    for (Object object : mlistAddresses) {
                        if (object instanceof Integer) {
                            nFloor = (Integer) object;
                            continue;
                        }
                        Visit visit = (Visit) object;
                        visit.setFloor(nFloor);

                        lstVisits.add(visit);
                    }
                    mAddress.setVisits(lstVisits);

                    result.putExtra("Address", mAddress);
                }
                setResult(RESULT_OK, result);
                finish();
            }
        });

        btn = (Button) findViewById(R.id.btnCancel);
        btn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Cancel returns RESULT_CANCELED without data.
                setResult(RESULT_CANCELED);
                finish();
                return;
            }
        });

        if (mStreet != null) { // Arrange the addresses of a street

            setupStreetReorder(dslv);

        } else {
            if (mAddress != null) { // Arrange floors for a building
                setupBuildingReorder(dslv);

            } else { // something went wrong
                // Reached when neither a street nor an address was delivered; the consistency
                // check is called with null.
                ConsistancyChecks.restartIfNull(null, this);
            }

        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {

        if (mStreet != null) {
            outState.putParcelable("Street", mStreet);
        }

        // The current arrangement is folded back into mAddress with the same two passes as OK, so
        // a recreated activity rebuilds mlistAddresses from the saved visits. A header with no
        // visits after it is not rebuilt.
        if (mAddress != null) {
            ArrayList<Visit> lstVisits = new ArrayList<>();
            int nFloor = 0;

            for (Object object : mlistAddresses) {
                if (object instanceof Integer) {
                    nFloor = (Integer) object;
                    nFloor--;
                    break;
                }
            }
            for (Object object : mlistAddresses) {
                if (object instanceof Integer) {
                    nFloor = (Integer) object;
                    continue;
                }
                Visit visit = (Visit) object;
                visit.setFloor(nFloor);

                lstVisits.add(visit);
            }
            mAddress.setVisits(lstVisits);

            outState.putParcelable("Address", mAddress);
        }

        super.onSaveInstanceState(outState);
    }

    private void setupStreetReorder(DragSortListView dslv)
    {
        // Street mode reorders the street's own address list: the drop listener moves the address
        // inside mStreet and then refreshes the adapter.
        final StreetAdapter adapter = new StreetAdapter(mStreet);

        dslv.setDropListener(new DragSortListView.DropListener()
        {
            @Override
            public void drop(int from, int to)
            {
                if (from != to) {
                    // getItem reads the list handed to the adapter at construction, while getView
                    // reads street.getAddresses() on every call. The item is removed and then
                    // reinserted at the target index in the street.
                    Address item = adapter.getItem(from);
                    mStreet.removeAddressShallow(item);
                    mStreet.insertAddress(item, to);
                    adapter.notifyDataSetChanged();
                }
            }
        });

        DragSortController controller = new StreetController(dslv, adapter);
        controller.setDragHandleId(R.id.drag_handle);
        dslv.setFloatViewManager(controller);
        dslv.setOnTouchListener(controller);
        dslv.setAdapter(adapter);
    }

    private void setupBuildingReorder(DragSortListView dslv)
    {
        // -99999 serves as a no-floor-yet value, so the first visit opens a header unless its
        // floor equals that value. Visits are grouped in the order they come: floors 0, 0, 1 give
        // [0, v1, v2, 1, v3], and a floor that reappears after another floor gets a second header.
        int nFloor = -99999;

        for (Visit visit : mAddress.getVisits()) {
            if (visit.getFloor() != nFloor) {
                nFloor = visit.getFloor();
                mlistAddresses.add(nFloor);
            }
            mlistAddresses.add(visit);
        }

        SectionAdapter adapter = new SectionAdapter(this, mlistAddresses);

        // The adapter handles drops itself and moves any entry, header or visit, within
        // mlistAddresses.
        dslv.setDropListener(adapter);

        SectionController ctrl = new SectionController(dslv, adapter);
        ctrl.setDragHandleId(R.id.drag_handle);
        dslv.setFloatViewManager(ctrl);
        dslv.setOnTouchListener(ctrl);
        dslv.setAdapter(adapter);
    }

    /**
     * Drag controller that uses a plain address row as float view.
     */
    private class StreetController extends DragSortController
    {
        final DragSortListView mDslv;
        private final StreetAdapter mAdapter;

        /**
         * Removal is disabled, so rows can only be moved. The handle id passed here is replaced by
         * setDragHandleId in setupStreetReorder.
         */
        public StreetController(DragSortListView dslv, StreetAdapter adapter)
        {
            super(dslv, R.id.text, 0, 0);
            setRemoveEnabled(false);
            mDslv = dslv;
            mAdapter = adapter;
        }

        @Override
        public View onCreateFloatView(int position)
        {
            // The floating row is a freshly inflated copy of the dragged row, because no
            // convertView is passed.
            View v = mAdapter.getView(position, null, mDslv);

            return v;
        }

        /**
         * Nothing to release, since the float view is never reused.
         */
        @Override
        public void onDestroyFloatView(View v)
        {
        }

    }

    /**
     * Each row shows the address name, followed by the first visit's name when that name is
     * non-empty; an address without visits shows only its name.
     */
    class StreetAdapter extends ArrayAdapter<Address>
    {
        final Street street;

        StreetAdapter(Street street)
        {
            super(RuralTerritoryReorder.this, R.layout.row2, street.getAddresses());
            this.street = street;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.row2, parent, false);
            }

            String strName = street.getAddresses().get(position).getName();
            String strVisit;
            if (street.getAddresses().get(position).getVisits().size() > 0) {
                strVisit = street.getAddresses().get(position).getVisits().get(0).getName();
            } else {
                strVisit = "";
            }
            if (strVisit != null && !strVisit.isEmpty()) {
                // A comma is added only after a non-empty address name, so a nameless address
                // shows just the visit name. Example: address 12 with visit name B gives "12, B".
                strName = strName.isEmpty() ? strName : strName + ", ";
                strName = strName + strVisit;
            }

            ((TextView) convertView.findViewById(R.id.text)).setText(strName);

            return convertView;
        }
    }

    /**
     * Adapter over the shared mlistAddresses that renders headers and visits with two view types
     * and applies drops to that same list.
     */
    private class SectionAdapter extends ArrayAdapter<Object> implements DragSortListView.DropListener
    {

        private final LayoutInflater mInflater;
        private final List<Object> mData;

        public SectionAdapter(Context context, List<Object> data)
        {
            super(context, R.layout.row2, data);
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mData = data;
        }

        @Override
        public void drop(int from, int to)
        {
            if (from != to) {

                // Removing and then inserting at the target shifts the entries in between by one
                // place. Example: moving 1 to 3 on [a, b, c, d] gives [a, c, d, b].
                Object item = mData.remove(from);
                mData.add(to, item);
                notifyDataSetChanged();

            }
        }

        public boolean isSection(int position)
        {
            return (mData.get(position) instanceof Integer);
        }

        /**
         * Returns the index of the nearest header after sectionPos, or -1 when none follows.
         */
        public int getSectionAbove(int sectionPos) {
            int nAbove = sectionPos + 1;
            while (nAbove < mData.size()) {
                if (mData.get(nAbove) instanceof Integer) {
                    return nAbove;
                }
                ++nAbove;
            }
            return -1;

        }

        /**
         * Returns the index of the nearest header before sectionPos, or -1 when none precedes it.
         */
        public int getSectionBelow(int sectionPos) {
            int nBelow = sectionPos - 1;
            while (nBelow >= 0) {
                if (mData.get(nBelow) instanceof Integer) {
                    return nBelow;
                }
                --nBelow;
            }
            return -1;

        }

        @Override
        public int getCount()
        {
            return mData.size();
        }

        @Override
        public Object getItem(int position)
        {
            return mData.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public int getItemViewType(int position)
        {
            // Type 0 is a header and type 1 a visit. With getViewTypeCount returning 2, the list
            // passes back only a convertView of the matching type, so the reused layout fits.
            return (mData.get(position) instanceof Integer) ? 0 : 1;
        }

        @Override
        public int getViewTypeCount()
        {
            return 2;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View v = null;
            int type = getItemViewType(position);

            if (convertView == null) {
                if (type == 0) {
                    v = mInflater.inflate(R.layout.reorder_list_header, parent, false);
                } else {
                    v = mInflater.inflate(R.layout.row2, parent, false);
                }
            } else {
                v = convertView;
            }

            if (type == 0) {

                // A header shows the text that HelpFunctions.getFloorString gives for its stored
                // floor number.
                Integer header = (Integer) mData.get(position);

                TextView txt = (TextView) v.findViewById(R.id.text);
                txt.setText(HelpFunctions.getFloorString(RuralTerritoryReorder.this, header.intValue()));
            } else {

                Visit visit = (Visit) mData.get(position);

                TextView txt = (TextView) v.findViewById(R.id.text);
                txt.setText(visit.getName());
            }

            return v;
        }
    }

    private class SectionController extends DragSortController
    {

        final DragSortListView mDslv;
        private final SectionAdapter mAdapter;
        private int mPos;
        /**
         * Set in onCreateFloatView. mIsSection marks a header drag, and the two positions hold the
         * indices of the next header after it and the previous header before it, taken when the
         * drag starts.
         */
        private boolean mIsSection;
        private int mDivPosAbove;
        private int mDivPosBelow;
        /**
         * Float view height captured on the first drag callback, with -1 meaning not yet captured.
         * It is never reset, so later drags reuse the first value.
         */
        private int origHeight = -1;

        public SectionController(DragSortListView dslv, SectionAdapter adapter)
        {
            super(dslv, R.id.text, 0, 0);
            setRemoveEnabled(false);
            mDslv = dslv;
            mAdapter = adapter;
        }

        @Override
        public int startDragPosition(MotionEvent ev)
        {
            // A drag starts only on the drag handle and only when the touch lies in the left third
            // of the list; anywhere else, -1 rejects it. Example: with width 900, a touch at x 250
            // can start a drag and one at x 350 cannot.
            int res = super.dragHandleHitPosition(ev);

            int width = mDslv.getWidth();
            if ((int) ev.getX() < (width / 3)) {
                return res;
            }
            return -1;
        }

        @Override
        public View onCreateFloatView(int position)
        {
            // Header indices are recorded once here, so the bounds applied in onDragFloatView use
            // positions from the moment the drag began.
            mPos = position;
            mIsSection = mAdapter.isSection(position);
            if (mIsSection) {
                mDivPosAbove = mAdapter.getSectionAbove(position);
                mDivPosBelow = mAdapter.getSectionBelow(position);
            }
            View v = mAdapter.getView(position, null, mDslv);
            return v;
        }

        @Override
        public void onDragFloatView(View floatView, Point position, Point touch)
        {
            // The float view grows in height when dragged into the right half of the list.
            // A dragged floor header is kept between its neighbouring headers so that
            // the section boundaries don't change.

            int pos;
            int limit;
            int bottomBound;

            int startPos = mDslv.getFirstVisiblePosition();
            int divHeight = mDslv.getDividerHeight();

            View currV = null;

            if (origHeight == -1) {

                origHeight = floatView.getHeight();
            }

            // Right of the midpoint, the height grows by one original height per fifth of the
            // width and never drops below the original. Example: width 1000 and touch x 900 give f
            // = 400/200 = 2, so the view is twice as tall. Left of the midpoint the height is left
            // unchanged and keeps its last value.
            if (touch.x > (mDslv.getWidth() / 2)) {
                float f = (float) (touch.x - (mDslv.getWidth() / 2)) / (mDslv.getWidth() / 5);

                ViewGroup.LayoutParams params = floatView.getLayoutParams();
                params.height = Math.max(origHeight, (int) (f * (float) origHeight));
                floatView.setLayoutParams(params);
            }

            if (mIsSection) {

                View aboveSection;

                pos = mDivPosAbove;
                if (pos >= 0) {
                    // getChildAt is indexed from the first visible row and yields null for a
                    // header scrolled off screen; in that case the matching bound is skipped.
                    aboveSection = mDslv.getChildAt(pos - startPos);
                } else {
                    aboveSection = null;
                }

                pos = mDivPosBelow;
                if (pos >= 0) {
                    currV = mDslv.getChildAt(pos - startPos);
                }

                if (aboveSection != null) {
                    // The header at the higher index sits lower on screen, so the float view's top
                    // is capped to end one divider above it.
                    limit = aboveSection.getTop() - divHeight - floatView.getHeight();
                    if (position.y > limit) {
                        position.y = limit;
                    }
                }

                if (currV != null) {
                    // The header at the lower index sits higher on screen, so the float view's top
                    // must stay at least one divider below that header's bottom.
                    bottomBound = currV.getBottom() + divHeight;
                    if (position.y < bottomBound) {
                        position.y = bottomBound;
                    }
                }

            }
        }

        @Override
        public void onDestroyFloatView(View floatView)
        {
        }
    }

}
