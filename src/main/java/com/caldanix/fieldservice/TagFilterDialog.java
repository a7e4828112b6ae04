/*
 * Builds a filter dialog for a host screen that implements OnTagsSetListener. Tag chips are laid
 * out on up to three tabs (general tags, neighborhoods, cities) and preselected from the host's
 * current selection. Every user toggle is reported straight back to the host with a type code of
 * 0, 1 or 2. The host is captured in onAttach and released in onDetach. While the dialog is shown,
 * a handler-driven task polls the host for the result count and refreshes a label; onPause stops
 * that task and onResume restarts it. The last opened tab is remembered in shared preferences.
 */
package com.caldanix.fieldservice;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.caldanix.fieldservice.helpfunctions.HelpFunctions;
import com.caldanix.fieldservice.helpfunctions.LogToSD;
import com.caldanix.fieldservice.ui.TagView;
import com.caldanix.fieldservice.ui.ThemeManager;

import java.util.List;
import java.util.Set;

/**
 * Dialog class. Allows to choose categories to filter lists.
 */
public class TagFilterDialog extends DialogFragment {

    /**
     * Contract with the host: the get methods supply the chips and their current state when the
     * dialog is built, and the on methods receive each change as it happens, so the dialog keeps
     * no selection of its own.
     */
    public interface OnTagsSetListener {
        List<TagFilterDialog.TagItem> getAllTags();
        List<TagFilterDialog.TagItem> getAllNeighborhoodTags();
        List<TagFilterDialog.TagItem> getAllCitiesTags();

        Set<String> getSelectedTags();
        Set<String> getSelectedNeighborhoodTags();
        Set<String> getSelectedCitiesTags();

        boolean getShowArchived();
        int getNumResults();

        /**
         * type is 0 for general tags, 1 for neighborhoods and 2 for cities, matching the tab order
         * and the stored tab index.
         */
        void onTagChanged(String label, String categoryTag, boolean isChecked, int type);
        void onClearAllTags();
        void onShowArchiveChanged(boolean isChecked);
    }

    /**
     * tag is the key matched against the selected sets and passed back on change, name is the chip
     * text and icon is a drawable resource id; for general tags, color also picks which of four
     * rows (0 to 3) the chip goes in.
     */
    public static class TagItem
    {
        public TagItem(){}

        public TagItem(String tag, String name, int color, int icon)
        {
            this.tag = tag;
            this.name = name;
            this.color = color;
            this.icon = icon;
        }

        public String tag;
        public String name;
        public int color;
        public int icon;
    }

    TextView txtNumResults;

    /**
     * Stays true while onCreateDialog sets the initial chip states, so that those programmatic
     * selections are not reported to the host as user changes.
     */
    boolean isCreating =  true;

    /**
     * Tokens for the three person-type tags, used to find their chips and keep them mutually
     * exclusive.
     */
    private static final String tagMan = ReturnVisitsTab.PersonFilteredArray.EReturnVisitTags.token(ReturnVisitsTab.PersonFilteredArray.EReturnVisitTags.eTypeMan);
    private static final String tagWoman = ReturnVisitsTab.PersonFilteredArray.EReturnVisitTags.token(ReturnVisitsTab.PersonFilteredArray.EReturnVisitTags.eTypeWoman);
    private static final String tagCouple = ReturnVisitsTab.PersonFilteredArray.EReturnVisitTags.token(ReturnVisitsTab.PersonFilteredArray.EReturnVisitTags.eTypeCouple);

    private Handler mUpdateHandler = null;

    // Refreshes the result count every 100 ms while the dialog is shown
    private Runnable updateResultTask =  new Runnable() {
        @Override
        public void run() {

            // The next run is scheduled only after the text update succeeds, so an exception is
            // logged and ends the polling chain until onResume posts it again.
            try {
                if(txtNumResults != null && listener != null)
                    txtNumResults.setText(String.format(getString(R.string.num_results), listener.getNumResults()));

                // Rescheduling itself 100 ms ahead keeps the loop running; removeCallbacks in
                // onPause is what stops it.
                mUpdateHandler.postAtTime(this,
                        SystemClock.uptimeMillis() + 100 );
            } catch (Exception e) {
                LogToSD.write("Update results", HelpFunctions.getStackTrace(e));
            }
        }
    };

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {


        Bundle args = getArguments();
        boolean isLightTheme = ThemeManager.isLightTheme(getActivity());

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();
        final View view = inflater.inflate(R.layout.list_section_header_buttons, null);

        // Lists and selections are read from the host once; listener is already set because
        // onAttach runs before onCreateDialog.
        final List<TagItem> tags = listener.getAllTags();
        final List<TagItem> neighborhoodTags = listener.getAllNeighborhoodTags();
        final List<TagItem> cityTags = listener.getAllCitiesTags();

        Set<String> selectedTagTags =  listener.getSelectedTags();
        Set<String> selectedNeighborhoodTags =  listener.getSelectedNeighborhoodTags();
        Set<String> selectedCityTags =  listener.getSelectedCitiesTags();

        txtNumResults = (TextView) view.findViewById(R.id.textViewResultNum);
        final TabHost tabHost = (TabHost)view.findViewById(R.id.tabHost);
        // setup() is required before adding tabs when the TabHost comes from an inflated layout
        // rather than a TabActivity.
        tabHost.setup();
        tabHost.setCurrentTab(0);
        Resources res=getResources();

        // first tab
        TabHost.TabSpec spec= tabHost.newTabSpec("Tab1");
        spec.setIndicator("", res.getDrawable((isLightTheme)?R.drawable.ic_action_label_light:R.drawable.ic_action_label));
        spec.setContent(R.id.tab1);
        tabHost.addTab(spec);

        // Index of the tab the user last opened (0 tags, 1 neighborhoods, 2 cities), written by
        // the tab-change listener below.
        int tabId = getActivity().getSharedPreferences("tabsettings", Context.MODE_PRIVATE).getInt("tabInt", 0);

        // second tab
        if(neighborhoodTags.size()>1) {

            // The neighborhood tab is added only when there are at least two neighborhoods;
            // otherwise its content view is hidden.
            spec = tabHost.newTabSpec("Tab2");
            spec.setIndicator("", res.getDrawable(Build.VERSION.SDK_INT <= 11 ? R.drawable.ic_action_store_mall_directory : (isLightTheme)?R.drawable.ic_action_store_mall_directory_light:R.drawable.ic_action_store_mall_directory));
            spec.setContent(R.id.tab2);
            tabHost.addTab(spec);

            // Restoring a saved index of 1 works only when this tab exists; if it was skipped, the
            // dialog stays on the first tab.
            if(tabId==1)
                tabHost.setCurrentTab(tabHost.getTabWidget().getTabCount()-1);
        }
        else
            view.findViewById(R.id.tab2).setVisibility(View.GONE);

        // third tab
        if(cityTags.size()>1) {
            spec = tabHost.newTabSpec("Tab3");
            spec.setIndicator("", res.getDrawable(Build.VERSION.SDK_INT <= 11 ? R.drawable.ic_action_labels : (isLightTheme)?R.drawable.ic_action_labels_light:R.drawable.ic_action_labels));
            spec.setContent(R.id.tab3);
            tabHost.addTab(spec);

            // The position of the tab just added is used rather than a fixed index, because tabs
            // can be skipped: with no neighborhood tab and a saved tabId of 2, the city tab sits
            // at position 1.
            if(tabId==2)
                tabHost.setCurrentTab(tabHost.getTabWidget().getTabCount()-1);
        }
        else
            view.findViewById(R.id.tab3).setVisibility(View.GONE);

        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                // Maps the tab tags back to the stored index; commit writes synchronously.
                SharedPreferences sharedPreferences= getActivity().getSharedPreferences("tabsettings", Context.MODE_PRIVATE);
                if(tabId.equals("Tab1")){
                    sharedPreferences.edit().putInt("tabInt",0).commit();
                }else
                if(tabId.equals("Tab2")){
                    sharedPreferences.edit().putInt("tabInt",1).commit();
                }else
                if(tabId.equals("Tab3")){
                    sharedPreferences.edit().putInt("tabInt",2).commit();
                }
            }
        });

        final ViewGroup groupColor0 = (ViewGroup) view.findViewById(R.id.linearColor0);
        final ViewGroup groupColor3 = (ViewGroup) view.findViewById(R.id.linearColor3);
        final ViewGroup groupColor2 = (ViewGroup) view.findViewById(R.id.linearColor2);
        final ViewGroup groupColor1 = (ViewGroup) view.findViewById(R.id.linearColor1);
        final ViewGroup neighborhoodGroup = (ViewGroup) view.findViewById(R.id.linearLayoutNeighborhoods);
        final ViewGroup cititesGroup = (ViewGroup) view.findViewById(R.id.linearLayoutCities);

        CheckBox cbShowArchived = (CheckBox)view.findViewById(R.id.cbShowArchived);
        cbShowArchived.setChecked(listener.getShowArchived());

        cbShowArchived.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                listener.onShowArchiveChanged(isChecked);
            }
        });


        // Only the general-tag listener enforces man/woman/couple exclusivity before forwarding
        // the change with type 0.
        TagView.TagChangedListener changedListener = new TagView.TagChangedListener() {
            @Override
            public void onTagChanaged(String label, String categoryTag, boolean isChecked) {

                if(!isCreating){
                    unselectIfGender(categoryTag);
                    listener.onTagChanged(label, categoryTag, isChecked, 0);
                }
            }
        };


        TagView.TagChangedListener neighborhoodChangedListener = new TagView.TagChangedListener() {
            @Override
            public void onTagChanaged(String label, String categoryTag, boolean isChecked) {

                if(!isCreating){
                    listener.onTagChanged(label, categoryTag, isChecked, 1);
                }
            }
        };

        TagView.TagChangedListener cititesChangedListener = new TagView.TagChangedListener() {
            @Override
            public void onTagChanaged(String label, String categoryTag, boolean isChecked) {

                if(!isCreating){
                    listener.onTagChanged(label, categoryTag, isChecked, 2);
                }
            }
        };

        // A chip whose color is not 0 to 3 is still created but is added to no row.
        for(int i=0; i<tags.size(); i++) {

            TagView v = (TagView)inflater.inflate(R.layout.tag_checked, null);
            v.setChipText(tags.get(i).name);
            v.setChipIcon(ContextCompat.getDrawable(getContext(), tags.get(i).icon));
            v.setTag(tags.get(i).tag);

            v.setColor(tags.get(i).color);

            v.setOnTagChangedListener(changedListener);
            // The selection is applied after the listener is attached; isCreating is still true
            // here, so the host does not hear it.
            v.setSelected(selectedTagTags.contains(tags.get(i).tag));

            switch (tags.get(i).color) {
                case 0:
                    groupColor0.addView(v); break;
                case 3:
                    groupColor3.addView(v); break;
                case 2:
                    groupColor2.addView(v); break;
                case 1:
                    groupColor1.addView(v); break;
            }


            // Keeping the person-type chips lets unselectIfGender reach them later.
            if (v.getTag().equals(tagMan)) {
                tagViewMan = v;
            } else if (v.getTag().equals(tagWoman)) {
                tagViewWoman = v;
            }
            else if (v.getTag().equals(tagCouple)) {
                tagViewCouple = v;
            }
        }

        for(int i=0; i<neighborhoodTags.size(); i++) {

            TagView v = new TagView(getContext());
            v.setChipText(neighborhoodTags.get(i).name);
            v.setChipIcon(ContextCompat.getDrawable(getContext(), neighborhoodTags.get(i).icon));
            v.setTag(neighborhoodTags.get(i).tag);
            v.setColor(neighborhoodTags.get(i).color);

            v.setOnTagChangedListener(neighborhoodChangedListener);
            v.setSelected(selectedNeighborhoodTags.contains(neighborhoodTags.get(i).tag));

            neighborhoodGroup.addView(v);
        }

        for(int i=0; i<cityTags.size(); i++) {

            TagView v = (TagView)inflater.inflate(R.layout.tag_checked, null);
            v.setChipText(cityTags.get(i).name);
            v.setChipIcon(ContextCompat.getDrawable(getContext(), cityTags.get(i).icon));
            v.setTag(cityTags.get(i).tag);
            v.setColor(cityTags.get(i).color);

            v.setOnTagChangedListener(cititesChangedListener);
            v.setSelected(selectedCityTags.contains(cityTags.get(i).tag));

            cititesGroup.addView(v);
        }

        builder.setTitle(getString(R.string.dialog_filters));


        builder.setView(view)
                .setPositiveButton(R.string.okButton, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dismiss();
                    }
                }).setNeutralButton(R.string.btClearAll, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Clear All resets the archive switch, then the tags, then closes; both resets go
                // to the host, which owns the state.
                listener.onShowArchiveChanged(false);
                listener.onClearAllTags();
                dismiss();
            }
        });

        // From here on, chip toggles are user actions and are forwarded.
        isCreating = false;

        mUpdateHandler = new Handler();
        // Removing any pending run first ensures a single polling chain; the first update comes
        // after 10 ms.
        mUpdateHandler.removeCallbacks(updateResultTask);
        mUpdateHandler.postDelayed(updateResultTask,
                10);

        return builder.create();
    }

    @Override
    public void onPause() {
        // The handler is null if onPause runs before onCreateDialog has created it.
        if( mUpdateHandler != null )
            mUpdateHandler.removeCallbacks(updateResultTask);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarts polling that was stopped in onPause or by an exception; removeCallbacks
        // prevents a second chain.
        if( mUpdateHandler != null ) {
            mUpdateHandler.removeCallbacks(updateResultTask);
            mUpdateHandler.postDelayed(updateResultTask,
                    10);
        }
    }

    TagView tagViewMan, tagViewWoman, tagViewCouple;

    /**
     * Selecting one person type clears the other two, for example choosing the couple tag
     * unselects the man and woman chips; any other tag leaves them alone. It relies on all three
     * chips having been created from the general tag list.
     */
    private void unselectIfGender(String tag){
        if(tag.equals(tagMan)){
            tagViewWoman.setSelected(false);
            tagViewCouple.setSelected(false);
        }
        else if(tag.equals(tagWoman)){
            tagViewMan.setSelected(false);
            tagViewCouple.setSelected(false);
        }
        else if(tag.equals(tagCouple)){
            tagViewWoman.setSelected(false);
            tagViewMan.setSelected(false);
        }
    }


    // Use this instance of the interface to deliver action events
    private OnTagsSetListener listener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Verify that the host activity implements the callback interface
        try {
            // The host Context must implement OnTagsSetListener; if it does not, attaching fails
            // with a ClassCastException that names the host.
            listener = (OnTagsSetListener) context;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(context.toString()
                    + " must implement OnTagsSetListener");
        }
    }

    @Override
    public void onDetach() {

        // Clearing the reference stops callbacks to a detached host; the polling task checks for
        // null before using it.
        listener = null;
        super.onDetach();
    }
}
