/*
 * Lets the user choose between coloring items by date or by visit type, and reports each change to
 * the host activity at once. The Close button only dismisses. The initial mode comes from the
 * "Color" argument, which holds an EColorBy constant name, and defaults to coloring by type. The
 * isCreating flag keeps the programmatic initial check from being reported as a user change.
 */
package com.caldanix.fieldservice.activities.visits;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.caldanix.fieldservice.R;
import com.caldanix.fieldservice.helpfunctions.PublicConstants;

public class TagColorDialog extends DialogFragment {

	PublicConstants.EColorBy colorBy;
	boolean isCreating = true;
	private OnTagsColorListener listener;
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Arguments must be set before the dialog is shown. A null bundle fails at containsKey,
		// and a name that is not an EColorBy constant makes valueOf throw.
		Bundle args = getArguments();
		
		if(args.containsKey("Color"))
			colorBy = PublicConstants.EColorBy.valueOf(args.getString("Color"));
		else
			colorBy = PublicConstants.EColorBy.eColorByType;
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		
		LayoutInflater inflater = getActivity().getLayoutInflater();
		
		View v = inflater.inflate(R.layout.tag_color_dlg, null);
		
        RadioGroup radioGroup = (RadioGroup) v.findViewById(R.id.radioGroupColor);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
			
				// Any checked ID other than the two radio buttons leaves colorBy unchanged.
				switch(checkedId) {
				case R.id.rdColorDate:
					colorBy = PublicConstants.EColorBy.eColorByDate;
					break;
				case R.id.rdColorType:
					colorBy = PublicConstants.EColorBy.eColorByType;
					break;
				}
				
				if(!isCreating)
					listener.onColoringChanged(colorBy);
			}
        	
        });
        
        // RadioGroup.check fires the change listener above, but isCreating is still true here, so
        // the host is not notified.
        switch(colorBy) {
        case eColorByDate:
        	radioGroup.check(R.id.rdColorDate);
        	break;
        case eColorByType:
        	radioGroup.check(R.id.rdColorType);
        	break;
        }
        
        builder.setTitle(getString(R.string.strSetColor));
		builder.setView(v).setPositiveButton(R.string.strClose, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int id)
			{
				TagColorDialog.this.dismiss();
			}
		});
		
		// From this point on, radio changes are forwarded to the listener.
		isCreating = false;
		
		return(builder.create());
	}
	
	@Override
	public void onAttach(Activity activity) {
		
		super.onAttach(activity);
		
		// The host activity must implement OnTagsColorListener; otherwise attaching fails with a
		// message naming the activity.
		try {
			this.listener = (OnTagsColorListener) activity;
		} catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnTagsColorListener");
        }
	}
	
	@Override
	public void onDetach() {
		this.listener = null;
		super.onDetach();
	}
	
	public interface OnTagsColorListener {
        void onColoringChanged(PublicConstants.EColorBy colorBy);
    }
}
