/*
 * Joins several adapters into one list, in the order they were added. Each method maps a combined
 * position to a child adapter by subtracting the counts of the adapters before it. View type
 * numbers are shifted by the type counts of the earlier adapters, so types from different children
 * do not clash.
 */
package com.caldanix.fieldservice.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;

import java.util.ArrayList;

public class MixedListAdapter extends BaseAdapter {

    /**
     * The total is recomputed from the children on every call, so changes in a child's size show
     * up at once.
     */
    public int getCount() {
        int total = 0;

        for (Adapter adapter : mlstAdapters)
            total += adapter.getCount();

        return total;
    }

    /**
     * Example: with children of 3 and 5 items, position 4 skips the first child (4 - 3 = 1) and
     * becomes row 1 of the second child. Positions past the end return null.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        for (Adapter adapter : mlstAdapters) {
            int size = adapter.getCount();

            if (position < size) {
                return adapter.getView(position, convertView, parent);
            }

            position -= size;
        }

        return null;
    }

    /**
     * Items are not exposed through the combined adapter; this always returns null.
     */
    public Object getItem(int position) {
        return null;
    }

    /**
     * The ID is the combined position, not the child's own ID.
     */
    public long getItemId(int position) {
        return position;
    }


    /**
     * Example: if the first child has 2 view types and the second has 1, rows of the second child
     * get type 2 + 0 = 2. A position out of range returns -1.
     */
    public int getItemViewType (int position) {
        int type =0;
        for (Adapter adapter : mlstAdapters) {
            int size = adapter.getCount();
            if (position < size) {
                return type + adapter.getItemViewType(position);
            }
            position -= size;
            type += adapter.getViewTypeCount();
        }
        return -1;
    }

    /**
     * Positions past the end are reported as enabled.
     */
    public boolean isEnabled(int position) {
        for (BaseAdapter adapter : mlstAdapters) {
            int size = adapter.getCount();
            if (position < size) {
                return adapter.isEnabled(position);
            }
            position -= size;
        }
        return true;
    }

    public int getViewTypeCount(){
            int total=0;
            for(Adapter adapter : mlstAdapters)
                total+=adapter.getViewTypeCount();
            return total;
        }


    /**
     * The order of addAdapter calls is the display order.
     */
    private final ArrayList<BaseAdapter> mlstAdapters = new ArrayList<BaseAdapter>();

    public void addAdapter(BaseAdapter mAdapter)
    {
        mlstAdapters.add(mAdapter);
    }

}
