/*
 * Presents several adapters one after another as a single list. A position is mapped by
 * subtracting earlier adapters' counts until it falls inside one. View types are offset by the
 * type counts of the adapters before it, so recycled views never pass between adapters.
 */
package com.caldanix.fieldservice.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;

import java.util.ArrayList;

public class MixedListAdapter extends BaseAdapter
{
    private final ArrayList<BaseAdapter> mlstAdapters = new ArrayList<BaseAdapter>();

    @Override
    public int getCount()
    {
        int iTotal = 0;
        for(Adapter adapter : mlstAdapters)
            iTotal += adapter.getCount();
        return iTotal;
    }

    @Override
    public Object getItem(int position)
    {
        return null;
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        int iCount;
        for(Adapter adapter : mlstAdapters)
        {
            iCount = adapter.getCount();
            // Example: with adapters of 3 and 5 items, position 4 is not below 3, becomes 1, and
            // is drawn by the second adapter at its position 1.
            if(position < iCount)
                return adapter.getView(position, convertView, parent);
            else
                position -= iCount;
        }

        return null;
    }

    @Override
    public int getItemViewType(int position)
    {
        int iType = 0;
        int iCount;
        for(Adapter adapter : mlstAdapters)
        {
            iCount = adapter.getCount();
            if(position < iCount)
                return iType + adapter.getItemViewType(position);
            else
            {
                position -= iCount;
                // Example: if the first adapter has 2 view types, the second adapter's types start
                // at 2.
                iType += adapter.getViewTypeCount();
            }
        }

        return -1;
    }

    @Override
    public boolean isEnabled(int position)
    {
        int iCount;
        for(BaseAdapter adapter : mlstAdapters)
        {
            iCount = adapter.getCount();
            if(position < iCount)
                return adapter.isEnabled(position);
            else
                position -= iCount;
        }

        return true;
    }

    @Override
    public int getViewTypeCount()
    {
        int iTotal = 0;
        for(Adapter adapter : mlstAdapters)
            iTotal += adapter.getViewTypeCount();
        // ListView reads this when the adapter is set, so every addAdapter call should happen
        // before setAdapter.
        return iTotal;
    }

    public void addAdapter(BaseAdapter pAdapter)
    {
        mlstAdapters.add(pAdapter);
    }
}
