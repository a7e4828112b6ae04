package com.caldanix.fieldservice.ui.expandablelistview;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListAdapter;

/**
 * Adapter that hands a FloatingGroupExpandableListView the groups and children of another
 * ExpandableListAdapter. Besides passing every call through, it lets the list hide the row of the
 * group whose header currently floats at the top, so the header is not seen twice.
 *
 * notifyDataSetChanged is passed on to the wrapped adapter when it is a BaseExpandableListAdapter,
 * so that adapter's own reaction to changed data runs as well.
 */
public class WrapperExpandableListAdapter extends BaseExpandableListAdapter {

    private final ExpandableListAdapter mWrappedAdapter;
    /** Group whose header row is drawn floating instead of in place, or -1. */
    private int mHiddenGroup = -1;

    private final DataSetObserver mDataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            notifyOwnObservers(false);
        }

        @Override
        public void onInvalidated() {
            notifyOwnObservers(true);
        }
    };

    public WrapperExpandableListAdapter(ExpandableListAdapter wrappedAdapter) {
        mWrappedAdapter = wrappedAdapter;
        mWrappedAdapter.registerDataSetObserver(mDataSetObserver);
    }

    /** The row of this group draws nothing until another group (or -1) is set. */
    void setHiddenGroup(int groupPosition) {
        mHiddenGroup = groupPosition;
    }

    @Override
    public void notifyDataSetChanged() {
        if (mWrappedAdapter instanceof BaseExpandableListAdapter) {
            // Reaches this adapter's observers through mDataSetObserver.
            ((BaseExpandableListAdapter) mWrappedAdapter).notifyDataSetChanged();
        } else {
            super.notifyDataSetChanged();
        }
    }

    @Override
    public void notifyDataSetInvalidated() {
        if (mWrappedAdapter instanceof BaseExpandableListAdapter) {
            // Reaches this adapter's observers through mDataSetObserver.
            ((BaseExpandableListAdapter) mWrappedAdapter).notifyDataSetInvalidated();
        } else {
            super.notifyDataSetInvalidated();
        }
    }

    private void notifyOwnObservers(boolean invalidated) {
        if (invalidated) {
            super.notifyDataSetInvalidated();
        } else {
            super.notifyDataSetChanged();
        }
    }

    @Override
    public int getGroupCount() {
        return mWrappedAdapter.getGroupCount();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return mWrappedAdapter.getChildrenCount(groupPosition);
    }

    @Override
    public Object getGroup(int groupPosition) {
        return mWrappedAdapter.getGroup(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return mWrappedAdapter.getChild(groupPosition, childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return mWrappedAdapter.getGroupId(groupPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return mWrappedAdapter.getChildId(groupPosition, childPosition);
    }

    @Override
    public boolean hasStableIds() {
        return mWrappedAdapter.hasStableIds();
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        View view = mWrappedAdapter.getGroupView(groupPosition, isExpanded, convertView, parent);
        if (view != null) {
            // Invisible rather than gone, so the row keeps its height and the list does not jump.
            view.setVisibility(groupPosition == mHiddenGroup ? View.INVISIBLE : View.VISIBLE);
        }
        return view;
    }

    /** The header view of the expanded group as the wrapped adapter builds it, always visible. */
    View getFloatingGroupView(int groupPosition, View convertView, ViewGroup parent) {
        View view = mWrappedAdapter.getGroupView(groupPosition, true, convertView, parent);
        if (view != null) {
            view.setVisibility(View.VISIBLE);
        }
        return view;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        return mWrappedAdapter.getChildView(groupPosition, childPosition, isLastChild, convertView, parent);
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return mWrappedAdapter.isChildSelectable(groupPosition, childPosition);
    }

    @Override
    public boolean areAllItemsEnabled() {
        return mWrappedAdapter.areAllItemsEnabled();
    }

    @Override
    public boolean isEmpty() {
        return mWrappedAdapter.isEmpty();
    }

    @Override
    public void onGroupExpanded(int groupPosition) {
        mWrappedAdapter.onGroupExpanded(groupPosition);
    }

    @Override
    public void onGroupCollapsed(int groupPosition) {
        mWrappedAdapter.onGroupCollapsed(groupPosition);
    }

    @Override
    public long getCombinedChildId(long groupId, long childId) {
        return mWrappedAdapter.getCombinedChildId(groupId, childId);
    }

    @Override
    public long getCombinedGroupId(long groupId) {
        return mWrappedAdapter.getCombinedGroupId(groupId);
    }
}
