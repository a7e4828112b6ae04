/*
 * Shows a dialog where the user picks custom tags from every tag already used by any stored
 * person, plus any passed in, and can type new ones. onCreateDialog gathers the tag names sorted
 * and without duplicates, and marks the preselected ones through updateTags. On the positive
 * button it reports the checked tag names to the host's OnTagsSetListener, which onAttach requires
 * the host activity to implement. Typed tags are checked as they are appended, so they are
 * reported too.
 */
package com.caldanix.fieldservice.activities.visits;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.fragment.app.DialogFragment;

import com.caldanix.fieldservice.R;
import com.caldanix.fieldservice.internal.ministry.MinistryManager;
import com.caldanix.fieldservice.internal.ministry.Person;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TreeSet;

import me.gujun.android.taggroup.TagGroup;

public class AddCustomTagDialog extends DialogFragment
{
	public interface OnTagsSetListener
	{
		public void onTagsSet(List<String> lstTags);
	}

	private TagGroup tagGroup;
	HashMap<String,Boolean> setSelectedTags;
	/**
	 * Sorted and without duplicates, so its iteration order is the order of tags shown in the
	 * TagGroup, and updateTags can turn a tag into its index.
	 */
	TreeSet<String> listTags;
	OnTagsSetListener listener;
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		Bundle args=this.getArguments();
		listTags=new TreeSet<String>();
		{
			// The tag strings are copied out of the Person objects before the Realm is closed,
			// because Realm objects cannot be read once their instance is closed.
			Realm realm= Realm.getDefaultInstance();
			MinistryManager ministryManager = MinistryManager.getInstance(realm);
			List<Person> lstPersons= ministryManager.getPersons(realm);
			for (Person p:lstPersons)
			{
				listTags.addAll(p.getCustomTagsSet());
			}
			realm.close();
		}
		setSelectedTags=new HashMap<String, Boolean>();
		if(args!=null)
		{
			// The optional TagsSet argument lists the tags to show as checked; without it no tag
			// starts checked.
			if(args.containsKey("TagsSet"))
			{
				ArrayList<String> lstTags=args.getStringArrayList("TagsSet");
				for(String s:lstTags)
				{
					setSelectedTags.put(s,true);
				}
			}
		}
		// A preselected tag may belong to no person, so it is added here to be sure it has a
		// position in the list.
		for(String s:setSelectedTags.keySet())
			listTags.add(s);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View dialogView=inflater.inflate(R.layout.custom_tag_dlg, null);
		tagGroup=(TagGroup) dialogView.findViewById(R.id.tag_group);
		tagGroup.setAllowRepeats(false);
		tagGroup.setOnTagChangeListener(new TagGroup.OnTagChangeListener() {
            @Override
            public boolean onAppend(TagGroup tagGroup, String tag) {
            	// A tag the user types is checked as soon as it is appended, so it appears in the
            	// result without an extra tap.
            	tagGroup.setCheckedTag(tag);
                return true;
            }

            @Override
            public void onDelete(TagGroup tagGroup, String tag) {}
        });

		updateTags(inflater);

		builder.setView(dialogView).setPositiveButton(R.string.btnSet,new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog,int which)
			{
				// Submitting first appends any tag still in the input field, so it is counted
				// among the checked indices read next.
				tagGroup.submitTag();
				List<Integer> lstChecked=tagGroup.getCheckedTagIndices();
				String []arrAllTags=	tagGroup.getTags();
				List<String> lstCheckedResult=new ArrayList<String>();
				for(int i:lstChecked)
				{
					// An index outside the tag array is skipped rather than causing an exception.
					if(i>=0&&i<arrAllTags.length)
						lstCheckedResult.add(arrAllTags[i]);
				}
				if(listener!=null)
					listener.onTagsSet(lstCheckedResult);
			}
		}).setNegativeButton(R.string.btnCancel,new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog,int which)
			{
				AddCustomTagDialog.this.dismiss();
			}
		}).setTitle(getActivity().getString(R.string.strCustomTags));
		return builder.create();

	}
	private void updateTags(LayoutInflater inflater)
	{
		List<String> lstTagList=new ArrayList<String>();
		lstTagList.addAll(listTags);
		tagGroup.setTags(lstTagList);
		for(String s:setSelectedTags.keySet())
		{
			// The number of tags that sort before s equals its index in the sorted list just set.
			// For example, with tags a, b and c and c selected, headSet has size 2, so tag 2 is
			// checked.
			int value=listTags.headSet(s).size();
			tagGroup.setCheckedTag(value);
		}
	}
	@Override
	public void onAttach(Context activity)
	{
		super.onAttach(activity);
		try
		{
			// If the host activity does not implement OnTagsSetListener, a ClassCastException
			// naming the activity stops the attach.
			listener=(OnTagsSetListener) activity;
		}
		catch(ClassCastException e)
		{
			throw new ClassCastException(activity.toString()+ " must implement OnTagsSetListener");
		}
	}
	@Override
	public void onDetach()
	{
		// Cleared so the positive button does not call back into a detached activity.
		listener=null;
		super.onDetach();
	}
}
