/*
 * Builds a tabbed filter dialog whose chips toggle tags for visit type, neighborhood and city, and
 * forwards every toggle to the host activity, which owns the filter state. The host is cast to
 * OnTagsSetListener in onAttach. It supplies all tags and the current selection when the dialog is
 * created, and it returns the live result count. Tabs for neighborhoods and cities appear only
 * when there is more than one such tag, and the last chosen tab is remembered in shared
 * preferences. While the dialog is resumed, a handler refreshes the result count text about every
 * 100 ms.
 */
package com.caldanix.fieldservice.activities.visits;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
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

import com.caldanix.fieldservice.R;
import com.caldanix.fieldservice.helpfunctions.HelpFunctions;
import com.caldanix.fieldservice.ui.TagView;
import com.caldanix.fieldservice.ui.ThemeManager;
import com.caldanix.fieldservice.utils.LogToSD;

import java.util.List;
import java.util.Set;

public class TagFilterDialog extends DialogFragment {

    /**
     * Tokens for the three gender tags. The chips that carry them are kept in the fields below, so
     * selecting one can deselect the other two.
     */
    private static final String tagMan = ReturnVisitsTab.PersonFilteredArray.EReturnVisitTags.token(ReturnVisitsTab.PersonFilteredArray.EReturnVisitTags.eTypeMan);
    private static final String tagWoman = ReturnVisitsTab.PersonFilteredArray.EReturnVisitTags.token(ReturnVisitsTab.PersonFilteredArray.EReturnVisitTags.eTypeWoman);
    private static final String tagCouple = ReturnVisitsTab.PersonFilteredArray.EReturnVisitTags.token(ReturnVisitsTab.PersonFilteredArray.EReturnVisitTags.eTypeCouple);

    TagView tagViewMan;
    TagView tagViewWoman;
    TagView tagViewCouple;

    /**
     * True while chips are built and preselected, so chip callbacks during setup are not forwarded
     * to the host.
     */
    boolean isCreating = true;
    TextView txtNumResults;

    /**
     * One selectable filter chip. tag is the key matched against the selected sets, name is the
     * label, icon is a drawable resource ID, and color is the value that picks the chip's group in
     * the first tab.
     */
    public static class TagItem {
        public String tag;
        public String name;
        public int color;
        public int icon;

        public TagItem() {

        }

        public TagItem(String _tag, String _name, int _color, int _icon) {
            tag = _tag;
            name = _name;
            color = _color;
            icon = _icon;
        }
    }

    private OnTagsSetListener listener;

    /**
     * Implemented by the host activity. The tagGroup passed to onTagChanged is 0 for the first
     * tab's tags, 1 for neighborhoods and 2 for cities.
     */
    public interface OnTagsSetListener {
        void onTagChanged(String name, String tag, boolean isChecked, int tagGroup);
        void onShowArchiveChanged(boolean bShow);
        void onClearAllTags();
        List<TagItem> getAllTags();
        int getNumResults();
        List<TagItem> getAllNeighborhoodTags();
        List<TagItem> getAllCitiesTags();
        Set<String> getSelectedTags();
        Set<String> getSelectedNeighborhoodTags();
        Set<String> getSelectedCitiesTags();
        boolean getShowArchived();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        getArguments();

        // Selects light or dark tab icons.
        boolean light = ThemeManager.isLightTheme(getActivity());

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View v = inflater.inflate(R.layout.tag_selection_dlg, null);

        // listener is set in onAttach, which the fragment lifecycle runs before onCreateDialog.
        final List<TagItem> allTags = listener.getAllTags();
        final List<TagItem> allNeighborhoodTags = listener.getAllNeighborhoodTags();
        final List<TagItem> allCitiesTags = listener.getAllCitiesTags();

        Set<String> selectedTags = listener.getSelectedTags();
        Set<String> selectedNeighborhoods = listener.getSelectedNeighborhoodTags();
        Set<String> selectedCities = listener.getSelectedCitiesTags();

        txtNumResults = (TextView)v.findViewById(R.id.textResults);

        TabHost mTabHost = (TabHost)v.findViewById(R.id.tabHost);
        mTabHost.setup();
        mTabHost.setCurrentTab(0);

        Resources res = getResources();
        TabHost.TabSpec ts = mTabHost.newTabSpec("Tab1");

        if(light) {
            ts.setIndicator("", res.getDrawable(R.drawable.ic_action_labels));
        }
        else {
            ts.setIndicator("", res.getDrawable(R.drawable.ic_action_labels_dark));
        }

        ts.setContent(R.id.tab1);
        mTabHost.addTab(ts);

        // Holds 0, 1 or 2 for the tab last chosen, as written by the tab change listener below.
        // The default is the first tab.
        int tabInt = getActivity().getSharedPreferences("tabsettings",Context.MODE_PRIVATE).getInt("tabInt", 0);

        // With a single neighborhood tag, the tab is not added and its content is hidden. When the
        // tab is added it is the last tab so far, so count minus one selects index 1.
        if (allNeighborhoodTags.size() > 1){
            ts = mTabHost.newTabSpec("Tab2");
            if(light) {
                ts.setIndicator("", res.getDrawable(R.drawable.mnu_home));
            }
            else {
                ts.setIndicator("", res.getDrawable(R.drawable.mnu_home_dark));
            }
            ts.setContent(R.id.tab2);
            mTabHost.addTab(ts);

            if(tabInt == 1) {
                mTabHost.setCurrentTab(mTabHost.getTabWidget().getTabCount() - 1);
            }
        }

        else {
            v.findViewById(R.id.tab2).setVisibility(View.GONE);
        }

        // The city tab's index depends on whether the neighborhood tab exists: with it, count
        // minus one is 2, and without it, 1. A stored value of 2 selects the city tab either way.
        // If the stored tab is missing, the first tab stays current.
        if (allCitiesTags.size() > 1){

            ts = mTabHost.newTabSpec("Tab3");
            if (light) {
                ts.setIndicator("", res.getDrawable(R.drawable.ic_action_website));
            } else {
                ts.setIndicator("", res.getDrawable(R.drawable.ic_action_website_dark));
            }
            ts.setContent(R.id.tab3);
            mTabHost.addTab(ts);

            if (tabInt == 2) {
                mTabHost.setCurrentTab(mTabHost.getTabWidget().getTabCount() - 1);
            }
        }
        else {
            v.findViewById(R.id.tab3).setVisibility(View.GONE);
        }

        // Attached after the initial selection, so restoring the stored tab does not rewrite the
        // preference. commit writes synchronously.
        mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                SharedPreferences prefs = getActivity().getSharedPreferences("tabsettings", Context.MODE_PRIVATE);
                if (tabId.equals("Tab1")) {
                    prefs.edit().putInt("tabInt", 0).commit();
                } else if (tabId.equals("Tab2")) {
                    prefs.edit().putInt("tabInt", 1).commit();

                } else if (tabId.equals("Tab3")) {
                    prefs.edit().putInt("tabInt", 2).commit();
                }
            }
        });
        ViewGroup tagsType = (ViewGroup)v.findViewById(R.id.tagsType);
        ViewGroup tagsTime = (ViewGroup)v.findViewById(R.id.tagsTime);
        ViewGroup tagsGender = (ViewGroup)v.findViewById(R.id.tagsGender);
        ViewGroup tagsCustom = (ViewGroup)v.findViewById(R.id.tagsCustom);

        ViewGroup tagsNeighborhood = (ViewGroup)v.findViewById(R.id.containerNeighborhood);
        ViewGroup tagsCities = (ViewGroup) v.findViewById(R.id.containerCities);

        CheckBox checkArchived = (CheckBox)v.findViewById(R.id.checkArchived);
        checkArchived.setChecked(listener.getShowArchived());
        checkArchived.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean bChecked) {
                listener.onShowArchiveChanged(bChecked);
            }

        });

        // Only the first tab's chips pass through unselectIfGender, which makes the man, woman and
        // couple chips mutually exclusive before the toggle is forwarded.
        TagView.TagChangedListener tagChangedTypeListener = new TagView.TagChangedListener() {
            @Override
            public void onTagChanaged(String text, String tag, boolean isChecked) {
                if (!isCreating) {
                    unselectIfGender(tag);
                    listener.onTagChanged(text, tag, isChecked, 0);
                }
            }
        };

        TagView.TagChangedListener tagChangedNeighborhoodListener = new TagView.TagChangedListener() {
            @Override
            public void onTagChanaged(String text, String tag, boolean isChecked) {
                if (!isCreating) {
                    listener.onTagChanged(text, tag, isChecked, 1);
                }
            }
        };

        TagView.TagChangedListener tagChangedCitiesListener = new TagView.TagChangedListener() {
            @Override
            public void onTagChanaged(String text, String tag, boolean isChecked) {
                if (!isCreating) {
                    listener.onTagChanged(text, tag, isChecked, 2);
                }
            }
        };

        // Each chip goes into the container chosen by its color: 0 type, 1 custom, 2 gender, 3
        // time. Any other value creates a chip that is added to no container.
        for(int nTag = 0; nTag < allTags.size(); nTag++) {
            TagView chip = (TagView) inflater.inflate(R.layout.tag_template_dark, null);

            chip.setChipText(allTags.get(nTag).name);
            chip.setChipIcon(ContextCompat.getDrawable(getContext(), allTags.get(nTag).icon));
            chip.setTag(allTags.get(nTag).tag);
            chip.setColor(allTags.get(nTag).color);
            chip.setOnTagChangedListener(tagChangedTypeListener);
            // Set while isCreating is true, so any change callback caused by this does not reach
            // the host.
            chip.setSelected(selectedTags.contains(allTags.get(nTag).tag));
            switch(allTags.get(nTag).color) {
                case 3:
                    tagsTime.addView(chip);
                    break;
                case 2:
                    tagsGender.addView(chip);
                    break;
                case 1:
                    tagsCustom.addView(chip);
                    break;
                case 0:
                    tagsType.addView(chip);
                    break;
            }

            // Remembers the gender chips by comparing the tag set above with the three tokens.
            if(chip.getTag().equals(tagMan))
                tagViewMan = chip;
            else if(chip.getTag().equals(tagWoman))
                tagViewWoman = chip;
            else if(chip.getTag().equals(tagCouple))
                tagViewCouple = chip;
        }

        for (int nNeighborhood = 0; nNeighborhood < allNeighborhoodTags.size(); nNeighborhood++) {
            // Neighborhood chips are constructed directly, rather than inflated from the template
            // used for the other two groups.
            TagView neighborhood = new TagView(getContext());

            neighborhood.setChipText(allNeighborhoodTags.get(nNeighborhood).name);
            neighborhood.setChipIcon(ContextCompat.getDrawable(getContext(), allNeighborhoodTags.get(nNeighborhood).icon));
            neighborhood.setTag(allNeighborhoodTags.get(nNeighborhood).tag);
            neighborhood.setColor(allNeighborhoodTags.get(nNeighborhood).color);
            neighborhood.setOnTagChangedListener(tagChangedNeighborhoodListener);
            neighborhood.setSelected(selectedNeighborhoods.contains(allNeighborhoodTags.get(nNeighborhood).tag));
            tagsNeighborhood.addView(neighborhood);
        }

        for (int nCity = 0; nCity < allCitiesTags.size(); nCity++) {
            TagView city = (TagView) inflater.inflate(R.layout.tag_template_dark, null);

            city.setChipText(allCitiesTags.get(nCity).name);
            city.setChipIcon(ContextCompat.getDrawable(getContext(), allCitiesTags.get(nCity).icon));
            city.setTag(allCitiesTags.get(nCity).tag);
            city.setColor(allCitiesTags.get(nCity).color);
            city.setOnTagChangedListener(tagChangedCitiesListener);
            city.setSelected(selectedCities.contains(allCitiesTags.get(nCity).tag));
            tagsCities.addView(city);
        }

        builder.setTitle(getString(R.string.strApplyFilter));

        builder.setView(v).setPositiveButton(R.string.strClose, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
            TagFilterDialog.this.dismiss();
        }
        }).setNeutralButton(R.string.strClearFilters, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Resets the archive option and all tags through the host, then closes. The dialog
                // itself keeps no filter state.
                listener.onShowArchiveChanged(false);
                listener.onClearAllTags();
                TagFilterDialog.this.dismiss();
            }
        });

        // Set only after all chips exist, so later toggles are forwarded. The first count refresh
        // runs 10 ms later, and removing callbacks first leaves a single pending copy.
        isCreating = false;
        mUpdateHandler = new Handler();
        mUpdateHandler.removeCallbacks(updateResultTask);
        mUpdateHandler.postDelayed(updateResultTask, 10);

        return(builder.create());
    }

    /**
     * Created in onCreateDialog and null until then, which onPause and onResume check.
     */
    private Handler mUpdateHandler = null;
    /**
     * Reposts itself 100 ms after each run, measured on the uptime clock. The repost is inside the
     * try, so an exception is logged and polling stops until onResume posts the task again.
     */
    private Runnable updateResultTask = new Runnable() {

        @Override
        public void run() {
            try {
                if(txtNumResults != null && listener != null)
                    txtNumResults.setText(String.format(getString(R.string.strNumResults), listener.getNumResults()));
                long updateTime = 100L;
                mUpdateHandler.postAtTime(this, SystemClock.uptimeMillis() + updateTime);
            }
            catch(Exception e) {
                LogToSD.write("Update results", HelpFunctions.getStackTrace(e));
            }
        }

    };

    /**
     * Stops the polling loop while the dialog is not in the foreground; onResume restarts it.
     */
    @Override
    public void onPause() {
        if(mUpdateHandler != null)
            mUpdateHandler.removeCallbacks(updateResultTask);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if(mUpdateHandler != null) {
            // Removing first keeps two self-reposting copies of the task from running at once.
            mUpdateHandler.removeCallbacks(updateResultTask);
            mUpdateHandler.postDelayed(updateResultTask, 10);
        }
    }

    /**
     * Called for every first-tab toggle, checked or unchecked. For a gender tag it clears the
     * other two gender chips; other tags leave all chips unchanged.
     */
    private void unselectIfGender(String tag) {
        if(tag.equals(tagMan)) {
            tagViewWoman.setSelected(false);
            tagViewCouple.setSelected(false);
        }
        else if(tag.equals(tagWoman)) {
            tagViewMan.setSelected(false);
            tagViewCouple.setSelected(false);
        }
        else if(tag.equals(tagCouple)) {
            tagViewWoman.setSelected(false);
            tagViewMan.setSelected(false);
        }
    }

    @Override
    public void onAttach(Context activity) {

        super.onAttach(activity);

        // The host activity must implement OnTagsSetListener; the rethrown exception names the
        // activity.
        try {
            listener = (OnTagsSetListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnTagsSetListener");
        }
    }

    @Override
    public void onDetach() {
        // Cleared so later callbacks see null. updateResultTask checks it before reading the
        // count.
        listener = null;
        super.onDetach();
    }

}
