/*
 * Builds a dialog in which the user picks one visit from a tree of visible territories, streets,
 * addresses and visits, and makes the person given by "PersonID" that visit's householder.
 * onCreateDialog reads the person ID from the arguments or from saved state. It walks the
 * territory data to fill an InMemoryTreeStateManager through a TreeBuilder, then hands the tree to
 * TerritoryAdapter for display. A click on a leaf that carries a visit goes through the adapter to
 * onClick, which stores the visit and enables the positive button that the show listener disabled.
 * Pressing that button writes the new householder, position, type, name and date back through
 * Realm.
 */
package com.caldanix.fieldservice.activities.visits;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.caldanix.fieldservice.R;
import com.caldanix.fieldservice.internal.ministry.Address;
import com.caldanix.fieldservice.internal.ministry.MinistryManager;
import com.caldanix.fieldservice.internal.ministry.Person;
import com.caldanix.fieldservice.internal.ministry.Street;
import com.caldanix.fieldservice.internal.ministry.Territory;
import com.caldanix.fieldservice.internal.ministry.Visit;
import com.caldanix.fieldservice.realm.RealmHelper;
import com.caldanix.fieldservice.ui.ThemeManager;

import io.realm.Realm;

import java.util.Date;

import pl.polidea.treeview.AbstractTreeViewAdapter;
import pl.polidea.treeview.InMemoryTreeStateManager;
import pl.polidea.treeview.TreeBuilder;
import pl.polidea.treeview.TreeNodeInfo;
import pl.polidea.treeview.TreeStateManager;
import pl.polidea.treeview.TreeViewList;

public class AttachRVToTerritoryDlg extends DialogFragment
{
    /**
     * Tree list inflated in onCreateDialog; onClick invalidates it so that row backgrounds redraw
     * after a selection.
     */
    TreeViewList treeView;
    /**
     * ID of the person being attached, taken from the "PersonID" argument or from saved state, and
     * written back in onSaveInstanceState so it survives recreation.
     */
    long personID;
    /**
     * Visit chosen by the last leaf click; it stays null until a leaf is picked, and the positive
     * button does nothing while it is null.
     */
    Visit visit;
    
    /**
     * Payload of one tree node: ID comes from a counter unique within one build of the tree, visit
     * is set only on selectable leaves and is null on territory, street and grouping-address
     * nodes, and name is the label shown.
     */
    static class TreeItem
    {
        final long ID;
        final Visit visit;
        final String name;
        
        TreeItem(long ID, Visit visit, String name)
        {
            this.ID = ID;
            this.visit = visit;
            this.name = name;
        }
    }
    
    
    /**
     * Renders each node as a single text label and tracks the selected leaf by its ID so that its
     * row can be highlighted.
     */
    class TerritoryAdapter extends AbstractTreeViewAdapter<TreeItem> {
        /**
         * ID of the highlighted leaf; -1 means none, which no node can match because IDs start at
         * 0.
         */
        long selected = -1;
        public TerritoryAdapter(Activity activity,
                TreeStateManager<TreeItem> treeStateManager, int numberOfLevels) {
            super(activity, treeStateManager, numberOfLevels);
        }
        
        @Override
        public View getNewChildView(TreeNodeInfo<TreeItem> item) {
            // Inflates a fresh row and fills it through updateView, so new and recycled rows are
            // labelled by the same code.
            final LinearLayout viewLayout = (LinearLayout) getActivity()
                    .getLayoutInflater().inflate(R.layout.territory_tree_item, null);
            return updateView(viewLayout, item);
        }
        
        
        @Override
        public View updateView(View view, TreeNodeInfo<TreeItem> item) {
            final TextView descriptionView = (TextView) view.findViewById(R.id.list_item_description);
            descriptionView.setText(item.getId().name);
            if (shouldBeWhite)
                descriptionView.setTextColor(Color.WHITE);
            return view;
        }
        
    
        @Override
        public void handleItemClick(View view, Object id) {
            // Nodes with children keep the library's default expand and collapse behaviour, and
            // leaves without a visit are ignored. A leaf with a visit becomes the selection, the
            // list is refreshed to move the highlight, and the visit is passed to the dialog.
            TreeItem item = (TreeItem)id;
            final TreeNodeInfo<TreeItem> info = getManager().getNodeInfo((TreeItem) id);
            if (info.isWithChildren())
                super.handleItemClick(view, id);
            else
            {
                if (item.visit != null) {
                    selected = item.ID;
                    notifyDataSetChanged();
                    AttachRVToTerritoryDlg.this.onClick(item.visit);
                }
            }
        }
        
        @Override
        public long getItemId(int position) {
            // Returns the node's own counter ID rather than its position, so item IDs stay tied to
            // nodes as branches expand and collapse.
            final TreeItem treeId = getTreeId(position);
            return treeId.ID;
        }
        
    
        @SuppressWarnings("unchecked")
        @Override
        public Drawable getBackgroundDrawable(
                TreeNodeInfo<TreeItem> item) {
            // The selected row gets a light gray background and every other row a transparent one;
            // nothing is highlighted until a leaf has been clicked.
            if (item.getId().ID == selected)
                return new ColorDrawable(AttachRVToTerritoryDlg.this.getResources().getColor(R.color.light_gray));
            else
                return new ColorDrawable(Color.TRANSPARENT);
        }
            
    
    }
    
    private void onClick(Visit v)
    {
        // A null visit changes nothing. getButton can return null before the dialog has built its
        // buttons, hence the check. The visit is stored for the positive button's handler.
        if (v != null) {
            Button btn = ((AlertDialog) getDialog()).getButton(DialogInterface.BUTTON_POSITIVE);
            if (btn != null)
                btn.setEnabled(true);
            treeView.invalidate();
            treeView.invalidateViews();
            visit = v;
        }
        
    }
    private boolean shouldBeWhite = false;
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) 
    {
        Bundle args = getArguments();
        final Realm realm = Realm.getDefaultInstance();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        
        // The argument takes precedence over saved state; if neither holds the key, personID keeps
        // its default of 0.
        if( args.containsKey("PersonID") ) {
            personID = args.getLong("PersonID");
        } else if (savedInstanceState != null )
        {
            personID = savedInstanceState.getLong("PersonID");
        }
        
        View v = inflater.inflate(R.layout.attach_rv_to_territory_dlg, null);
        
        treeView = (TreeViewList) v.findViewById(R.id.mainTreeView);
        final InMemoryTreeStateManager<TreeItem> treeManager = new InMemoryTreeStateManager<TreeItem>();
        final TreeBuilder<TreeItem> treeBuilder = new TreeBuilder<TreeItem>(treeManager);

        // First territory node added; it stays expanded while the loop below collapses every later
        // top-level sibling.
        TreeItem initiallyExpand = null;
        
        // Deepest level found, raised to 2, 3 or 4 as streets, addresses and visits appear, and
        // passed to the adapter as its number of levels.
        int maxDepth = 1;
        // Running node ID, incremented after each node is created, so every TreeItem in one build
        // gets a distinct value from 0 upward.
        long id = 0;
        
        MinistryManager mm = MinistryManager.getInstance(realm);        
        // Territories whose isHidden is true are skipped together with all their streets.
        for (Territory t : mm.getTerritories(realm)) {
            if (t.isHidden())
                continue;
            maxDepth = Math.max(1, maxDepth);
            
            // The label falls back from the territory's name to its region, and then to a generic
            // territory string when each is null or empty.
            String territoryStr = t.getName();
            if (territoryStr == null || territoryStr.length() == 0)
                territoryStr = t.getRegion();
            if (territoryStr == null || territoryStr.length() == 0)
                territoryStr = getActivity().getString(R.string.territory);
            
            // A territory node is added only when the territory has streets.
            // sequentiallyAddNextNode takes the level, so nodes must arrive depth-first, each
            // parent before its children.
            if (t.getStreets().size() > 0) {
                TreeItem territoryItem = new TreeItem(id++, null, territoryStr);
                if (initiallyExpand == null) initiallyExpand = territoryItem;
                treeBuilder.sequentiallyAddNextNode(territoryItem, 0);
            }
            for (Street s : t.getStreets()) {
                maxDepth = Math.max(2, maxDepth);
                String streetStr = s.getName();
                if (streetStr == null || streetStr.length() == 0)
                    streetStr = getActivity().getString(R.string.strStreet);

                // A street node is added at level 1 only when the street has addresses.
                if (s.getAddresses().size() > 0) {
                    TreeItem streetItem = new TreeItem(id++, null, streetStr);
                    treeBuilder.sequentiallyAddNextNode(streetItem, 1);
                }
                for (Address a : s.getAddresses()) {
                    maxDepth = Math.max(3, maxDepth);
                    String addressStr = a.getName();
                    if (addressStr == null || addressStr.length() == 0)
                        addressStr = getActivity().getString(R.string.strAddress);
                    // A building, or an address with two or more visits, becomes a level-2 group
                    // node with its eligible visits as level-3 leaves. An address with exactly one
                    // eligible visit appears as that visit directly at level 2, labelled with the
                    // address name, and an address with no visits adds nothing.
                    if (a.isBuilding() || a.getVisits().size() > 1) {
                        TreeItem addressItem = new TreeItem(id++, null, addressStr);
                        treeBuilder.sequentiallyAddNextNode(addressItem, 2);
                        for (Visit visit : a.getVisits()) {
                            maxDepth = Math.max(4, maxDepth);
                            
                            // A visit with no name is labelled with the generic address string.
                            String name = visit.getName();
                            if (name == null || name.length() == 0)
                                name = getActivity().getString(R.string.strAddress);
                            // only visits without a householder can be attached
                            if (visit.getHouseHolder() == 0)
                            {
                                TreeItem visitItem = new TreeItem(id++, visit, name);
                                treeBuilder.sequentiallyAddNextNode(visitItem, 3);
                            }
                        }
                    } else if (a.getVisits().size() == 1 && a.getVisits().get(0).getHouseHolder() == 0) {
                        TreeItem visitItem = new TreeItem(id++, a.getVisits().get(0), addressStr);
                        treeBuilder.sequentiallyAddNextNode(visitItem, 2);
                    }
                }
            }
        }
        // Each pass moves to the next top-level sibling before collapsing it, so collapsing starts
        // after initiallyExpand. The pass that reaches the end collapses nothing.
        TreeItem lastToCollapse = initiallyExpand;
        while (lastToCollapse != null) {
            lastToCollapse = treeManager.getNextSibling(lastToCollapse);
            if (lastToCollapse != null)
                treeManager.collapseChildren(lastToCollapse);
        }

        // The adapter is created only after the tree is fully built, with maxDepth as its level
        // count.
        treeView.setAdapter(new TerritoryAdapter(getActivity(), treeManager, maxDepth));
        treeView.setCollapsible(true);
        // Collapse and expand icons are chosen to contrast with the theme: the plain drawables for
        // a light theme, the _light ones otherwise.
        if (ThemeManager.isLightTheme(getContext())) {
            treeView.setCollapsedDrawable(ContextCompat.getDrawable(getContext(), R.drawable.plus));
            treeView.setExpandedDrawable(ContextCompat.getDrawable(getContext(), R.drawable.minus));
        } else {
            treeView.setCollapsedDrawable(ContextCompat.getDrawable(getContext(), R.drawable.plus_light));
            treeView.setExpandedDrawable(ContextCompat.getDrawable(getContext(), R.drawable.minus_light));
        }
        
        builder.setView(v).setPositiveButton(R.string.btnSet, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) 
            {
                // Pressing the button does nothing if no leaf with a visit was picked.
                if (visit != null) {
                    MinistryManager mm = MinistryManager.getInstance(realm);
                    Person p = mm.getPerson(realm, personID);
                    // The visit this person already owns is fetched before the reassignment, so
                    // that it can be reset once the write succeeds.
                    final Visit oldVisit = realm.where(Visit.class).equalTo("houseHolder", personID).findFirst();
                    visit.setHouseHolder(personID);
                    if (visit.getHouseHolder() == 0)
                        visit.setHouseHolder(personID);
                    // Position is copied from whichever side has one: the person's goes to the
                    // visit if the visit has none, otherwise the visit's goes to the person if the
                    // person has none.
                    if (visit.getPosition() == null)
                        visit.setPosition(p.getPosition());
                    else if (p.getPosition() == null)
                        p.setPosition(visit.getPosition());
                    if (visit.getVisitType() != 6)
                        visit.setType(4);
                    // The person's name replaces the visit's label only when it is non-null and
                    // non-empty.
                    if (p.getName() != null && p.getName().length() > 0)
                        visit.setName(p.getName());
                    visit.setDate(new Date());
                    // RealmHelper.write reports whether the write succeeded, and the old visit is
                    // reset only in that case.
                    if (RealmHelper.write(new RealmHelper.Writer() {
                        @Override
                        public void write() {
                            realm.copyToRealmOrUpdate(visit);
                        }
                    }))
                    {
                        if (oldVisit != null)
                            oldVisit.reset();
                    }
                    
                }
            }
            
        }).setNegativeButton(R.string.btnCancel, new DialogInterface.OnClickListener() 
        {
            public void onClick(DialogInterface dialog, int id) 
            {
                AttachRVToTerritoryDlg.this.dismiss();
            }
        }).setTitle(getActivity().getString(R.string.strAttachVisit));
        
        Dialog dialog = builder.create();
        // The positive button is disabled each time the dialog is shown, and onClick enables it
        // again only after a leaf with a visit is chosen.
        dialog.setOnShowListener( new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {
                Button positiveButton = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                positiveButton.setEnabled(false);
            }
        });
        realm.close();
        return dialog;
    }
    
    /**
     * Stores personID under the same "PersonID" key that onCreateDialog reads when the arguments
     * lack it.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) 
    {
        outState.putLong("PersonID", personID);
        
        super.onSaveInstanceState(outState);
    }
}
