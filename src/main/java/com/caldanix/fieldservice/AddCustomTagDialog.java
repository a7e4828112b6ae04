/*
 * Shows a dialog for picking custom tags: every custom tag found on any person in the default
 * Realm is gathered into a sorted set, tags passed in the "TagsSet" argument are added to it and
 * marked as selected, and all of them are shown in a TagGroup with the selected ones checked. On
 * the positive button the checked tags are read back from the TagGroup and handed to the hosting
 * activity. The host must implement OnTagsSetListener; onAttach captures it as the listener and
 * onDetach clears it.
 */
package com.caldanix.fieldservice;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.caldanix.fieldservice.internal.MinistryManager;
import com.caldanix.fieldservice.internal.Person;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

import me.gujun.android.taggroup.TagGroup;

public class AddCustomTagDialog extends DialogFragment 
{
    public interface OnTagsSetListener
    {
        void onTagsSet(List<String> tags);
    };
    
    private TagGroup tagGroup;
    OnTagsSetListener listener;
    /**
     * Sorted, duplicate-free set of every tag shown; its order must match the order handed to the
     * TagGroup so that head-set sizes give TagGroup indices.
     */
    TreeSet<String> listTags;
    /**
     * Used only as a set of preselected tags; the Boolean values are always true.
     */
    HashMap<String,Boolean> setSelectedTags;

    public @NonNull Dialog onCreateDialog(@Nullable Bundle savedInstanceState) 
    {
        Bundle arg = getArguments();

        // The TreeSet merges tags shared by several persons into one entry and sorts them; the
        // Realm instance is opened and closed within this step.
        listTags = new TreeSet<>();
        Realm realm = Realm.getDefaultInstance();
        Iterator<Person> itPers = MinistryManager.getInstance(realm).getPersons(realm).iterator();
        while (itPers.hasNext()) {
            listTags.addAll(itPers.next().getCustomTagsSet());
        }
        realm.close();

        setSelectedTags = new HashMap<>();
        // With no arguments or no "TagsSet" key, nothing starts checked.
        if (arg != null && arg.containsKey("TagsSet")) {
            ArrayList<String> listStr = arg.getStringArrayList("TagsSet");
            for (String str : listStr) {
                setSelectedTags.put(str, true);
            }
        }
        // Preselected tags join the list so they are shown and can be checked even if no stored
        // person carries them.
        Iterator<String> it = setSelectedTags.keySet().iterator();
        while (it.hasNext()) {
            listTags.add(it.next());
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dlgView = inflater.inflate(R.layout.layout_custom_tags, null);

        tagGroup = (TagGroup) dlgView.findViewById(R.id.tag_group);
        tagGroup.setAllowRepeats(false);
        // A tag the user types is checked as soon as it is appended, so it ends up in the result;
        // returning true accepts the append.
        tagGroup.setOnTagChangeListener(new TagGroup.OnTagChangeListener() {
            @Override
            public boolean onAppend(TagGroup tagGroup, String tag)
            {
                tagGroup.setCheckedTag(tag);
                return true;
            }

            @Override
            public void onDelete(TagGroup tagGroup, String tag)
            {
            }
        });

        // Must run after tagGroup is assigned and both sets are filled, because it reads all
        // three.
        updateTags(inflater);


        builder.setView(dlgView);
        builder.setPositiveButton(R.string.fab_lbl_addTag, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id)
            {
                // Commits any text still in the input field; onAppend then checks it, so it is
                // counted among the checked indices read next.
                tagGroup.submitTag();
                List<Integer> listCheckedIndices = tagGroup.getCheckedTagIndices();
                String[] strArrayTags = tagGroup.getTags();
                List<String> listTags = new ArrayList<>();
                for (int i : listCheckedIndices) {
                    // Indices outside the tag array are skipped rather than risking an exception.
                    if (i >= 0 && i < strArrayTags.length) {
                        listTags.add(strArrayTags[i]);
                    }
                }

                if (listener != null) listener.onTagsSet(listTags);

            }
        });
        builder.setNegativeButton(com.fourmob.datetimepicker.R.string.btnCancel, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                dismiss();
            }
        });
        builder.setTitle(getActivity().getString(R.string.lbl_custom_tags));

        return builder.create();
    }

    private void updateTags(LayoutInflater inflater)
    {
        List<String> listAllTagStrings = new ArrayList<>();
        listAllTagStrings.addAll(listTags);
        tagGroup.setTags(listAllTagStrings);
        // The tag list is sorted, so a tag's index is the size of its head set
        Iterator<String> it = setSelectedTags.keySet().iterator();
        while (it.hasNext()) {
            String tag = it.next();
            // Example: tags {"a","b","c"} with "c" selected gives headSet("c") = {"a","b"}, so
            // index 2 is checked.
            int index = listTags.headSet(tag).size();
            tagGroup.setCheckedTag(index);
        }
    }

    @Override
    public void onAttach(Context activity)
    {
        super.onAttach(activity);
        // A host that does not implement the interface fails here with a message naming the host.
        try {
            listener = (OnTagsSetListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnTagsSetListener");
        }
    }

    @Override
    public void onDetach()
    {
        // Cleared so a button press after detaching makes no callback to the old activity.
        listener = null;
        super.onDetach();
    }


}
