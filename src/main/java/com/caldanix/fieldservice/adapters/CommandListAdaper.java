/*
 * Shows a list of command items in which section headers and action rows are mixed, using two view
 * types so that a recycled row is reused only for the same kind of item. Section rows inflate
 * mCommandLayout and show only their title; action rows inflate mCommandItemLayout and show a
 * title and an optional image. For action rows, getItemId returns the command ID, so a click
 * handler can tell which command was picked whatever its position.
 */
package com.caldanix.fieldservice.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.caldanix.fieldservice.R;
import com.caldanix.fieldservice.ui.CommandListActionItem;
import com.caldanix.fieldservice.ui.CommandListItem;
import com.caldanix.fieldservice.ui.CommandListSectionItem;

import java.util.ArrayList;

/**
 * The item list is shared with the ArrayAdapter superclass, which is given the same list object.
 */
public class CommandListAdaper extends ArrayAdapter<CommandListItem> {
    final Activity mContext;
    final ArrayList<CommandListItem> mItems;
    final private int mCommandLayout;
    final private int mCommandItemLayout;

    /**
     * Type 0 is an action row and type 1 is a section row; this count must match the values
     * returned by getItemViewType.
     */
    @Override
    public int getViewTypeCount()
    {
        return  2;
    }

    @Override
    public long getItemId(int position) {
        // Action items return their command ID and any other item returns its position; for
        // example, a section at position 3 returns 3.
        if (mItems.get(position) instanceof CommandListActionItem)
            return ((CommandListActionItem) mItems.get(position)).getCommandID();
        else
            return position;
    }

    @Override
    public int getItemViewType(int position)
    {
        // Because ListView hands back only a convertView of the same type, the holder in its tag
        // matches the layout that getView expects.
        return mItems.get(position).isSection() ? 1  : 0;
    }

    /**
     * Uses commandlistsection for sections and addressactionitem for action rows.
     */
    public CommandListAdaper(Activity context, ArrayList<CommandListItem> aListItems) {
        super(context, R.layout.addressactionitem, aListItems);

        mItems = aListItems;
        mContext = context;
        mCommandLayout = R.layout.commandlistsection;
        mCommandItemLayout = R.layout.addressactionitem;
    }

    /**
     * The given layout replaces the section layout, while action rows keep addressactionitem.
     */
    public CommandListAdaper(Activity context, ArrayList<CommandListItem> aListItems, int commandItemLayout) {
        super(context, R.layout.addressactionitem, aListItems);

        mItems = aListItems;
        mContext = context;

        mCommandLayout = commandItemLayout;
        mCommandItemLayout = R.layout.addressactionitem;
    }
    /**
     * The first int sets the section layout and the second int sets the action-row layout.
     */
    public CommandListAdaper(Activity context, ArrayList<CommandListItem> aListItems, int commandItemLayout, int commandSectionItem ) {
        super(context, R.layout.addressactionitem, aListItems);

        mItems = aListItems;
        mContext = context;

        mCommandLayout = commandItemLayout;
        mCommandItemLayout = commandSectionItem;
    }



    /**
     * Caches the view lookups for a row; image is filled only for action rows.
     */
    static class CommandViewHolder
    {
        TextView strCmd;
        ImageView image;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        CommandViewHolder cnvView;
        View rowView = convertView;
        CommandListItem aCommandItem = mItems.get(position);
        // For a null item, whatever convertView was passed in is returned unchanged, which may be
        // null.
        if (aCommandItem != null) {

            if (aCommandItem.isSection())
            {
                CommandListSectionItem boardItem = (CommandListSectionItem) aCommandItem;

                if(rowView == null)
                {
                    cnvView = new CommandViewHolder();
                    rowView = mContext.getLayoutInflater().inflate(mCommandLayout, null,true);
                    cnvView.strCmd = rowView.findViewById(R.id.sectionText);
                    rowView.setTag(cnvView);
                }
                else
                {
                    cnvView = (CommandViewHolder) rowView.getTag();
                }

                // Disable row click overrides.

                rowView.setOnClickListener(null);
                // Long clicks are also switched off, so a section row reacts neither to clicks nor
                // to long presses.
                rowView.setOnLongClickListener(null);
                rowView.setLongClickable(false);

                cnvView.strCmd.setText(boardItem.getTitle());
            }
            else {

                if (rowView == null) {
                    cnvView = new CommandViewHolder();
                    rowView = mContext.getLayoutInflater().inflate(mCommandItemLayout, null, true);
                    cnvView.strCmd = (TextView) rowView.findViewById(R.id.itemCommand);
                    cnvView.image = (ImageView) rowView.findViewById(R.id.itemImage);
                    rowView.setTag(cnvView);
                } else {
                    cnvView = (CommandViewHolder) rowView.getTag();
                }

                CommandListActionItem actionItem = (CommandListActionItem) aCommandItem;
                cnvView.strCmd.setText(actionItem.getTitle());


                // An image ID of 0 means the command has no image; INVISIBLE still keeps the
                // image's space, so titles stay lined up with rows that do have an image.
                if (actionItem.getImageID() != 0) {
                    cnvView.image.setImageResource(actionItem.getImageID());
                    // A recycled row may have had its image hidden
                    cnvView.image.setVisibility(View.VISIBLE);
                } else
                    cnvView.image.setVisibility(View.INVISIBLE);
            }
        }
        return rowView;

    }


}
