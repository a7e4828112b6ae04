/*
 * Shows a dialog with two radio options, coloring by type or by date, and reports each change the
 * user makes to the host activity through OnTagsColorListener. The starting choice comes from the
 * "Color" argument and defaults to by-type. onAttach requires the host to implement the listener,
 * and onDetach drops it. The isCreating flag keeps the initial programmatic check from firing the
 * callback.
 */
package com.caldanix.fieldservice;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.caldanix.fieldservice.helpfunctions.PublicConstants;

public class TagColorDialog extends DialogFragment {
	
	
	 public interface OnTagsColorListener {
        public void onColoringChanged(PublicConstants.EColorBy colorBy);
    }
	 
	 PublicConstants.EColorBy colorBy;
	 private OnTagsColorListener listener;
	 /**
	  * True while onCreateDialog builds the view, so the initial group.check does not notify the
	  * listener; it is cleared just before the dialog is returned.
	  */
	 boolean isCreating = true;
	 
	 @Override
	    public Dialog onCreateDialog(Bundle savedInstanceState) {
	   
	     	Bundle args = getArguments();
	     	
	     	// The stored string must match an EColorBy constant name exactly, or valueOf throws.
	     	if (args.containsKey("Color"))
	     		colorBy = PublicConstants.EColorBy.valueOf(args.getString("Color"));
	     	else
	     		colorBy = PublicConstants.EColorBy.eColorByType;
	     	
	 
	        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	        
	        LayoutInflater mrDialog = getActivity().getLayoutInflater();
	        View dlgLay = mrDialog.inflate(R.layout.dialog_colorby, null);
	        
	        final RadioGroup group = (RadioGroup) dlgLay.findViewById(R.id.mainoptions);
	        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {			
				@Override
				public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
						 // Any other id leaves colorBy unchanged, but the listener is still called
						 // with it.
						 switch (checkedId) 
						 {
						 case R.id.coloredType:
							 colorBy = PublicConstants.EColorBy.eColorByType;
							 break;
						 case R.id.coloredMonth:
							 colorBy = PublicConstants.EColorBy.eColorByDate;
							 break;
						 }	
						 
						 // Changes made by the user after creation are reported immediately, not
						 // when OK is pressed.
						 if ( isCreating == false )
						 	listener.onColoringChanged(colorBy);
				}
			});
	        
	        // The change listener is already attached, so this check runs it; with isCreating
	        // still true it only updates colorBy.
	        switch(colorBy)
	        {
	        case eColorByDate:
	        	group.check(R.id.coloredMonth);
	        	break;
	        case eColorByType:
	        	group.check(R.id.coloredType);
	        	break;
	        }
	        
	        builder.setTitle(getString(R.string.dialog_set_portrait));
	        
	        builder.setView(dlgLay)
	               .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
	                   
					@Override
					// Close Dialog
					public void onClick(DialogInterface dialog, int which) {
						// Only closes the dialog; the choice was already reported when the radio
						// button changed.
						dismiss();
						
					}
	                })
	    ;      
	        isCreating = false;
	        // Create the AlertDialog object and return it
	        return builder.create();
	    }

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
			
		try {
            // A host that does not implement the interface fails at attach time with a message
            // naming it.
            listener = (OnTagsColorListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnTagsColorListener");
        }
			

	}

	
	@Override
    public void onDetach() {
         this.listener = null;
         
         super.onDetach();
    }
	

}
