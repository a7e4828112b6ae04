/*
 * Lets the user attach a person, identified by a "PersonID" long from the arguments or saved
 * state, to a free visit picked from a tree of territories, streets, addresses and apartments.
 * onCreateDialog opens a Realm, builds the tree with TreeBuilder into an in-memory state manager
 * and hands it to TerritoryAdapter for display. Tapping a leaf that carries a visit calls onClick,
 * which stores that visit and enables the Done button, which starts out disabled. Done then writes
 * the attachment to the chosen visit and resets the person's previous visit; the Realm is held in
 * dialogRealm and closed in onDestroy.
 */
package com.caldanix.fieldservice;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.caldanix.fieldservice.helpfunctions.RealmHelper;
import com.caldanix.fieldservice.internal.Address;
import com.caldanix.fieldservice.internal.MinistryManager;
import com.caldanix.fieldservice.internal.Person;
import com.caldanix.fieldservice.internal.Street;
import com.caldanix.fieldservice.internal.Territory;
import com.caldanix.fieldservice.internal.Visit;
import com.caldanix.fieldservice.ui.ThemeManager;

import io.realm.Realm;

import java.util.Date;
import java.util.Iterator;
import java.util.List;

import pl.polidea.treeview.AbstractTreeViewAdapter;
import pl.polidea.treeview.InMemoryTreeStateManager;
import pl.polidea.treeview.TreeBuilder;
import pl.polidea.treeview.TreeNodeInfo;
import pl.polidea.treeview.TreeStateManager;
import pl.polidea.treeview.TreeViewList;

public class AttachRVToTerritoryDlg extends DialogFragment
{
    /**
     * Person being attached; written to the saved state so it survives recreation.
     */
    long personID;
    /**
     * Set only by onClick; stays null until a selectable leaf is tapped, and while null Done
     * writes nothing.
     */
    Visit visit;
    TreeViewList treeView;

    /**
     * Draws rows and handles taps for the tree; the TreeItem objects themselves serve as node ids.
     */
    class TerritoryAdapter extends AbstractTreeViewAdapter<TreeItem>
    {
        /**
         * Tree id of the highlighted leaf; -1 matches no row because ids start at 0.
         */
        long selected = -1;
        public TerritoryAdapter(final Activity treeViewActivity,
                            final TreeStateManager<TreeItem> manager,
                            final int numberOfLevels)
        {
            super(treeViewActivity, manager, numberOfLevels);
        }

        @Override
        public View getNewChildView(final TreeNodeInfo<TreeItem> treeNodeInfo)
        {
            final LinearLayout viewLayout = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.tree_item, null);
            return updateView(viewLayout, treeNodeInfo);
        }

        @Override
        public View updateView(final View view, final TreeNodeInfo<TreeItem> treeNodeInfo)
        {
            final TextView nameTextView = (TextView) view.findViewById(R.id.treeview_item);
            nameTextView.setText(treeNodeInfo.getId().name);

            //set the color explicitly because the views get reused
            if (shouldBeWhite)
                nameTextView.setTextColor(Color.WHITE);

            return view;
         }

        @Override
        public void handleItemClick(View view, Object id) {
            // Nodes with children expand or collapse through the base class; a leaf is selectable
            // only when it carries a visit.
            final TreeItem item = (TreeItem) id;
            final TreeNodeInfo<TreeItem> info = getManager().getNodeInfo(item);
            if (info.isWithChildren()) {
                super.handleItemClick(view, id);
            } else
            {
                //check if the item is available to attach
                if (item.visit != null)
                {
                    // Storing the id and refreshing the list lets getBackgroundDrawable move the
                    // highlight to the new row and clear the old one.
                    selected = item.ID;
                    notifyDataSetChanged();
                    AttachRVToTerritoryDlg.this.onClick(item.visit);
                }

            }
        }

        @Override
        public long getItemId(int position)
        {
             // Returns the sequential id given while building the tree, which stays fixed for each
             // node.
             final TreeItem item = (TreeItem) getTreeId(position);
            return item.ID;
        }

        @Override
        public Drawable getBackgroundDrawable(TreeNodeInfo<TreeItem> treeNodeInfo)
        {
             TreeItem item = treeNodeInfo.getId();
            // Unselected rows get an explicit transparent background so a reused view does not
            // keep an old highlight.
            if (item.ID == selected)
            {
                return new ColorDrawable(getResources().getColor(R.color.holo_blue));
            }else
                return new ColorDrawable(0);
        }
    }

    /**
     * True only on old platform versions with a light theme, where updateView forces white text.
     */
    private boolean shouldBeWhite = false;

    /**
     * Kept so onDestroy can close the instance opened in onCreateDialog; the Done listener still
     * uses it after creation.
     */
    private Realm dialogRealm;

    private void onClick(Visit visit)
    {
        //visit available to attach to the person
        if (visit != null)
        {

            //update the UI to enable the ok button
            final AlertDialog alertDialog = (AlertDialog) getDialog();
            // getButton can be null if the dialog has not built its buttons yet, hence the check.
            final Button okBtn = alertDialog.getButton(Dialog.BUTTON_POSITIVE);
            if (okBtn != null)
            {
                okBtn.setEnabled(true);
            }

            // Redrawing the rows makes the new selection highlight visible.
            treeView.invalidate();
            treeView.invalidateViews();
            //remember the visit the person gets attached to
            this.visit = visit;
        }
    }

    /**
     * Tree node: a unique id, the visit it stands for (null for territory, street and grouping
     * address nodes, which can't be selected) and the label shown.
     */
    static class TreeItem
    {
        final long ID;
        final Visit visit;
        final String name;

        TreeItem(long id, Visit v, String n)
        {
            ID = id;
            visit = v;
            name = n;
        }
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Use the Builder class for convenient dialog construction
        final Bundle data = getArguments();
        final Realm realm = Realm.getDefaultInstance();
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();

        // The argument takes priority over saved state; personID stays 0 when neither has the key.
        if (data.containsKey("PersonID"))
        {
            personID = data.getLong("PersonID");
        }else
            if (savedInstanceState != null){
            personID = savedInstanceState.getLong("PersonID");
        }

        View v = inflater.inflate(R.layout.dialog_treeview, null);
        treeView = (TreeViewList) v.findViewById(R.id.mainTreeView);

        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1 &&
                ThemeManager.isLightTheme(getActivity()))
            shouldBeWhite = true;

        // Tracks how many levels the tree needs: 1 for territories, up to 4 once apartment visits
        // appear; it becomes the adapter's level count.
        int deepth = 1;

        final TreeStateManager<TreeItem> manager = new InMemoryTreeStateManager<TreeItem>();
        final TreeBuilder<TreeItem> treeBuilder = new TreeBuilder<TreeItem>(manager);
        // Incremented for every node added, so each TreeItem gets a distinct id.
        long treeID = 0;

        final List<Territory> allTerritorries = MinistryManager.getInstance(realm).getTerritories(realm);
        TreeItem rootItem = null;

        for (final Territory t : allTerritorries)
        {
            // Hidden territories and everything under them are left out.
            if (t.isHidden())
                continue;

            deepth = Math.max(1, deepth);
            String territoryName = t.getName();
            // The label falls back from name to region to a generic string.
            if (territoryName == null || territoryName.length() == 0)
                territoryName = t.getRegion();

            if (territoryName == null || territoryName.length() == 0)
                territoryName = getActivity().getString(R.string.unknown_territory);

            // Territories without streets get no node; the first territory node added is kept as
            // rootItem for the collapsing pass below.
            if (t.getStreets().size() > 0) {
                final TreeItem item = new TreeItem(treeID++, null, territoryName);
                if (rootItem == null)
                    rootItem = item;
                // sequentiallyAddNextNode attaches a node under the last node added at the level
                // above, so nodes must be added in this depth-first order.
                treeBuilder.sequentiallyAddNextNode(item, 0);
            }
            Iterator<Street> streetIterator = t.getStreets().iterator();
            while(streetIterator.hasNext())
            {
                Street s = streetIterator.next();
                deepth = Math.max(2, deepth);
                String streetName = s.getName();
                if (streetName == null || streetName.length() == 0)
                    streetName = getActivity().getString(R.string.unknown_street);

                // Streets without addresses get no node; a street whose visits are all taken still
                // gets a node, with no children.
                if (s.getAddresses().size() > 0) {
                    treeBuilder.sequentiallyAddNextNode(new TreeItem(treeID++, null, streetName), 1);
                }
                Iterator<Address> addressIterator = s.getAddresses().iterator();
                while(addressIterator.hasNext())
                {
                    Address a = addressIterator.next();
                    deepth = Math.max(3, deepth);
                    String addressName = a.getName();
                    if (addressName == null || addressName.length() == 0)
                        addressName = getActivity().getString(R.string.unknown_appartment);

                    // A plain address with at most one visit becomes a selectable leaf only when
                    // that single visit has no householder (0); with no visit or a taken one it is
                    // omitted. Buildings and addresses with several visits become a parent node
                    // with one child per free visit.
                    if (!a.isBuilding() && a.getVisits().size() <= 1)
                    {
                        //just add the one visit if it is still free
                        if (a.getVisits().size() == 1  && a.getVisits().get(0).getHouseHolder() == 0) {
                            treeBuilder.sequentiallyAddNextNode(new TreeItem(treeID++, a.getVisits().get(0), addressName), 2);
                        }
                    }else
                    {
                        //first create the parent address
                        TreeItem parentAddress = new TreeItem(treeID++, null, addressName);
                        treeBuilder.sequentiallyAddNextNode(parentAddress, 2);

                        //add the appartments as children
                        Iterator<Visit> visitIterator = a.getVisits().iterator();
                        while(visitIterator.hasNext())
                        {
                            Visit apartmentVisit = visitIterator.next();
                            deepth = Math.max(4, deepth);
                            String visitName = apartmentVisit.getName();
                            if (visitName == null || visitName.length() == 0)
                                visitName = getActivity().getString(R.string.unknown_appartment);

                            // Taken apartments are not offered, so a parent address can end up
                            // with no children.
                            if (apartmentVisit.getHouseHolder() == 0)
                                treeBuilder.sequentiallyAddNextNode(new TreeItem(treeID++, apartmentVisit, visitName), 3);
                        }
                    }

                }
            }
        }

        //collapse all nodes after the first
        TreeItem lastItem = rootItem;
        // Walks the siblings after the first territory and collapses each, so only the first
        // territory stays as built.
        while (lastItem != null)
        {
            lastItem = manager.getNextSibling(lastItem);
            if (lastItem != null)
                manager.collapseChildren(lastItem);
        }


        // deepth must cover the deepest level added, since the adapter is sized by it.
        treeView.setAdapter(new TerritoryAdapter(getActivity(), manager, deepth));
        treeView.setCollapsible(true);
        if (ThemeManager.isLightTheme(getContext()))
        {
            treeView.setCollapsedDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_action_next_item_dark));
            treeView.setExpandedDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_action_expand_dark));
        }else
        {
            treeView.setCollapsedDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_action_next_item));
            treeView.setExpandedDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_action_expand));
        }


        // Add action buttons
                builder.setView(v)
                       .setPositiveButton(R.string.done, new DialogInterface.OnClickListener()
                       {
                           @Override
                           public void onClick(DialogInterface dialog, int id)
                           {
                               //only if a visit was selected
                               if (visit != null) {
                                   // The person supplies the position and name copied below.
                                   final Person p = MinistryManager.getInstance(realm).getPerson(realm, personID);
                                   // The person's current visit is looked up before the new
                                   // householder is set; querying afterwards would also find the
                                   // visit just chosen.
                                   final Visit oldVisit = realm.where(Visit.class).equalTo("houseHolder", personID).findFirst();

                                   // Next, the position is copied in whichever direction fills a
                                   // missing value; when both exist, each keeps its own.
                                   visit.setHouseHolder(personID);

                                   if (visit.getHouseHolder() == 0)
                                       visit.setHouseHolder(personID);

                                   //set the position
                                   if (visit.getPosition() == null)
                                       visit.setPosition(p.getPosition());
                                   else
                                       if (p.getPosition() == null)
                                           p.setPosition(visit.getPosition());

                                   if (!(visit.getVisitType() == 6) )
                                       visit.setType(4);

                                   // The visit takes the person's name only when that name is
                                   // non-empty.
                                   if (p.getName() != null && p.getName().length() > 0)
                                       visit.setName(p.getName());

                                   visit.setDate(new Date());

                                   // Only a successful write resets the old visit, so a failed
                                   // write leaves the previous attachment in place.
                                   if (RealmHelper.write(new RealmHelper.Writer() {
                                       @Override
                                       public void write() {
                                           realm.copyToRealmOrUpdate(visit);
                                       }
                                   })) {

                                       if (oldVisit != null)
                                           oldVisit.reset();
                                   }
                               }
                           }
                       })
                       .setNegativeButton(R.string.btnCancel, new DialogInterface.OnClickListener()
                       {
                           public void onClick(DialogInterface dialog, int id)
                           {
                               // Nothing has been written at this point, so cancelling simply
                               // drops the selection.
                               AttachRVToTerritoryDlg.this.dismiss();
                           }
                       })
                .setTitle(getActivity().getString(R.string.AttachRV));

        //disable DONE button in the beginning
        AlertDialog dialog = builder.create();
        // The positive button exists only once the dialog is shown, so it is disabled in the show
        // listener rather than right after create.
        dialog.setOnShowListener(new DialogInterface.OnShowListener()
        {
            @Override
            public void onShow(DialogInterface dialog)
            {
                ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
            }
        });


        // Create the AlertDialog object and return it
        dialogRealm = realm;
        return dialog;
    }

    @Override
    public void onDestroy() {
        // The null check makes the close happen at most once, and skips it if no Realm was stored.
        if (dialogRealm != null) {
            dialogRealm.close();
            dialogRealm = null;
        }
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        // Lets onCreateDialog recover personID when the arguments lack it.
        outState.putLong("PersonID", personID);

        super.onSaveInstanceState(outState);
    }
}
