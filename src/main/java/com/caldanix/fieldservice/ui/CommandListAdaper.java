/*
 * Backs a ListView that mixes section headers and clickable action items in one list. Each item's
 * isSection() picks both its view type and which of two row layouts is inflated. getView then
 * fills a cached CommandViewHolder with the title and, for action items, an optional icon. Action
 * items expose their command ID as the row ID, so item-click handlers receive the command rather
 * than the position.
 */
package com.caldanix.fieldservice.ui;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.caldanix.fieldservice.R;

import java.util.ArrayList;

public class CommandListAdaper extends ArrayAdapter<CommandListItem>
{
    final ArrayList<CommandListItem> mItems;
    final Activity mContext;
    final int mCommandLayout;
    final int mCommandItemLayout;

    // ----
    // ---- CONSTRUCTORS
    // ----
    public CommandListAdaper(Activity context, ArrayList<CommandListItem> items)
    {
        // The layout passed to ArrayAdapter is not used for drawing, since getView inflates
        // mCommandLayout or mCommandItemLayout itself.
        super(context, R.layout.command_item, items);
        mItems = items;
        mContext = context;
        mCommandLayout = R.layout.command_section;
        mCommandItemLayout = R.layout.command_item;
    }

    public CommandListAdaper(Activity context, ArrayList<CommandListItem> items, final int commandLayout)
    {
        super(context, R.layout.command_item, items);
        mItems = items;
        mContext = context;
        mCommandLayout = commandLayout;
        mCommandItemLayout = R.layout.command_item;
    }

    public CommandListAdaper(Activity context, ArrayList<CommandListItem> items, final int commandLayout, final int commandItemLayout)
    {
        super(context, R.layout.command_item, items);
        mItems = items;
        mContext = context;
        mCommandLayout = commandLayout;
        mCommandItemLayout = commandItemLayout;
    }

    // ---- Override getItemId
    @Override
    public long getItemId(int position)
    {
        // action items are identified by their command ID

        if(mItems.get(position) instanceof CommandListActionItem)
        {
            CommandListActionItem actionItem = (CommandListActionItem) mItems.get(position);
            // Example: an action item with command ID 7 at position 3 yields ID 7, while a header
            // at position 3 yields 3.
            return actionItem.getCommandID();
        }
        return position;
    }

    // two view types (section or item)
    @Override
    public int getItemViewType(int position)
    {
        // Must stay within 0..getViewTypeCount()-1; ListView hands a convertView only to rows of
        // the same type, which is why each branch of getView can trust the holder in the tag.
        return mItems.get(position).isSection() ? 1 : 0;
    }

    // ------------
    // ---- getView
    // ------------
    @Override
    public View getView(int position, View convertView,
                        ViewGroup parent)
    {
        View row = convertView;
        CommandListItem curItem = mItems.get(position);

        if(curItem != null)
        {
            // headers
            if(curItem.isSection())
            {
                // mCommandLayout - the row layout for the section header
                CommandViewHolder viewHolder;

                if(convertView == null)
                {
                    viewHolder = new CommandViewHolder();
                    LayoutInflater inflater =
                            mContext.getLayoutInflater();
                    // Inflated without a parent, so layout params on the row's root element are
                    // not applied.
                    row =
                            inflater.inflate(mCommandLayout, null, true);
                    viewHolder.strCmd =
                            (TextView) row.findViewById(R.id.title);
                    row.setTag(viewHolder);
                }
                else
                {
                    row = convertView;
                    viewHolder =
                            (CommandViewHolder) row.getTag();
                }
                // don't allow these to show Activity menu of
                // enclosing Activity
                row.setOnClickListener(null);
                row.setOnLongClickListener(null);
                row.setLongClickable(false);

                // A section row must be a CommandListSectionItem, and any row whose isSection() is
                // false must be a CommandListActionItem, or these casts throw ClassCastException.
                CommandListSectionItem sectionItem =
                        (CommandListSectionItem) curItem;
                viewHolder.strCmd.setText(sectionItem.getTitle());
            }
            // items
            else
            {
                // mCommandItemLayout - the row layout for the command item
                CommandViewHolder viewHolder;

                if(convertView == null)
                {
                    viewHolder = new CommandViewHolder();
                    LayoutInflater inflater =
                            mContext.getLayoutInflater();
                    row = inflater.inflate(
                            mCommandItemLayout, null, true);

                    viewHolder.strCmd =
                            (TextView) row.findViewById(R.id.strCmd);
                    viewHolder.image =
                            (ImageView) row.findViewById(R.id.image);

                    row.setTag(viewHolder);
                }
                else
                {
                    row = convertView;
                    viewHolder =
                            (CommandViewHolder) row.getTag();
                }
                CommandListActionItem actionItem =
                        (CommandListActionItem) curItem;
                viewHolder.strCmd.setText(actionItem.getTitle());

                // An image ID of 0 means no icon; INVISIBLE rather than GONE keeps the icon's
                // space in the row.
                if(actionItem.getImageID() != 0)
                {
                    viewHolder.image.setImageResource(
                            actionItem.getImageID());
                    viewHolder.image.setVisibility(View.VISIBLE);
                }
                else
                {
                    // Visibility is reset in both branches because a recycled row keeps whatever
                    // state its previous item left.
                    viewHolder.image.setVisibility(View.INVISIBLE);
                }
            }
        }
        return (row);
    }

    @Override
    public int getViewTypeCount()
    {
        // Matches the two values returned by getItemViewType; ListView sizes its view recycler
        // from this count.
        return (2);
    }

    // ---- ViewHolder
    // static to avoid holding a reference to the outer class and to avoid access to
    // any members of the containing class
    static class CommandViewHolder
    {
        /**
         * Views looked up once per inflated row and kept in the row's tag, so rebinding skips
         * findViewById.
         */
        TextView strCmd;
        ImageView image;
    }
}
