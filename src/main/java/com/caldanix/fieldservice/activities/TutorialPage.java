/*
 * Fragment for one tutorial step. It inflates the layout resource it is given and, for most pages,
 * fills that page's text view with HTML built from string resources. The layout id arrives through
 * the "layout" argument, is written back in onSaveInstanceState and is read from the saved state
 * on recreation, so a restored page keeps showing the same content. As a stepper Step it never
 * blocks progress.
 */
package com.caldanix.fieldservice.activities;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.Html;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.caldanix.fieldservice.R;
import com.caldanix.fieldservice.ui.FlowTextView;
import com.stepstone.stepper.Step;
import com.stepstone.stepper.VerificationError;

public class TutorialPage extends Fragment implements Step {
    /**
     * The layout resource id, also the key that createPages switches on.
     */
    private int layout;
    
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // A saved state takes priority over the original arguments.
        if (savedInstanceState != null) {
        	layout = savedInstanceState.getInt("layout");
        } else {
            layout = getArguments().getInt("layout");
        }
        
        // A zero id is only recorded as a Crashlytics breadcrumb; the empty catch keeps a logging
        // failure from interrupting view creation.
        if (layout == 0)
        	try {
				FirebaseCrashlytics.getInstance().log("Layout is 0");
			} catch (Exception e) {
			}
        
        // Inflated without attaching to the container, because the fragment manager adds the
        // returned view itself.
        @SuppressLint("InflateParams") View rootView = inflater.inflate(layout, container, false);

        createPages(rootView);

        return rootView;
    }
    
    /**
     * Chooses content by layout id, and the case labels compile because R.layout fields are
     * constants in an app module. Page 1 needs no code, pages 2 to 8 set HTML text on a
     * FlowTextView, and page 9 turns email addresses into links.
     */
    private void createPages(View view){
        FlowTextView text;
        TextView text2;
        
    	switch(layout){
    	case R.layout.tutorial_page1:			
			break;	
    	case R.layout.tutorial_page2:
    		text = (FlowTextView) view.findViewById(R.id.tutPage2);
    	    // getDimension returns the resource dimension already converted to pixels.
    	    text.setTextSize(getResources().getDimension(R.dimen.tutorialTextFontSize));
			// The HTML joins the page's strings: double <br> tags separate paragraphs, and <b> and
			// <i> tags mark the bold and italic parts.
			text.setText(Html.fromHtml(getString(R.string.tutPage2Text1) + "<br><br><b>" + getString(R.string.tutPage2Text2) + "</b><br>" + getString(R.string.tutPage2Text3) + "<br><br><i>" + getString(R.string.tutPage2Text4) + "</i>"));
    		// invalidate() makes the view redraw with the new text.
    		text.invalidate();
    		break;
    	case R.layout.tutorial_page3:
    		text = (FlowTextView) view.findViewById(R.id.tutPage3);
    	    text.setTextSize(getResources().getDimension(R.dimen.tutorialTextFontSize));
    		text.setText(Html.fromHtml("<b>" + getString(R.string.tutPage3Text1) + "</b><br>"
    							+ getString(R.string.tutPage3Text2) + "<br><br><i>" + getString(R.string.tutPage3Text3) + "</i>"
    							+ "<br><br><b>" + getString(R.string.tutPage3Text4) + "</b>"
    							+ "<br>" + getString(R.string.tutPage3Text5) + "<br><br><i>" + getString(R.string.tutPage3Text6) + "</i>"));
    		text.invalidate();
    		break;	
    	case R.layout.tutorial_page4:
    		text = (FlowTextView) view.findViewById(R.id.tutPage4);
    	    text.setTextSize(getResources().getDimension(R.dimen.tutorialTextFontSize));
			text.setText(Html.fromHtml(getString(R.string.tutPage4Text1) + "<br><br><i>" + getString(R.string.tutPage4Text2) + "</i>"
					+ "<br><br>" + getString(R.string.tutPage4Text3)));
    		text.invalidate();
    		break;	
    	case R.layout.tutorial_page5:
    		text = (FlowTextView) view.findViewById(R.id.tutPage5);
    	    text.setTextSize(getResources().getDimension(R.dimen.tutorialTextFontSize));
			text.setText(Html.fromHtml("<b>" + getString(R.string.tutPage5Text1) + "</b><br>"
					+ getString(R.string.tutPage5Text2) + "<br>" + getString(R.string.tutPage5Text3) + "<br><br><i>" + getString(R.string.tutPage5Text4) + "</i>"));
    		text.invalidate();
    		break;	
    	case R.layout.tutorial_page6:
    		text = (FlowTextView) view.findViewById(R.id.tutPage6);
    	    text.setTextSize(getResources().getDimension(R.dimen.tutorialTextFontSize));
			text.setText(Html.fromHtml("<b>" + getString(R.string.tutPage6Text1) + "</b><br>"
								+ getString(R.string.tutPage6Text2) + "<br><br>" + getString(R.string.tutPage6Text3) + "<br><br>"
								+ "<b>" + getString(R.string.tutPage6Text4) + "</b><br>" + getString(R.string.tutPage6Text5)));
    		text.invalidate();
    		break;	
    	case R.layout.tutorial_page7:
    		text = (FlowTextView) view.findViewById(R.id.tutPage7);
    	    text.setTextSize(getResources().getDimension(R.dimen.tutorialTextFontSize));
    		text.setText(Html.fromHtml("<b>" + getString(R.string.tutPage7Text1) + "</b><br>"
    							+ getString(R.string.tutPage7Text2) + "<br><br>" + getString(R.string.tutPage7Text3) + "<br>"
    							+ getString(R.string.tutPage7Text4) + "<br><br><i>" + getString(R.string.tutPage7Text5) + "</i>"));
    		text.invalidate();
    		break;	
    	case R.layout.tutorial_page8:
    		text = (FlowTextView) view.findViewById(R.id.tutPage8);
    	    text.setTextSize(getResources().getDimension(R.dimen.tutorialTextFontSize));
    		text.setText(Html.fromHtml("<b>" + getString(R.string.tutPage8Text1) + "</b><br>"
    							+ getString(R.string.tutPage8Text2) + "<br><br>" + getString(R.string.tutPage8Text3)
    							+ "<br><br><b>" + getString(R.string.tutPage8Text4) + "</b><br>"
    							+ getString(R.string.tutPage8Text5) + "<br>" + getString(R.string.tutPage8Text6)));
    		text.invalidate();
    		break;	
    	case R.layout.tutorial_page9:
    		text2 = (TextView) view.findViewById(R.id.tutPage9Text6);
    		// Only email addresses become tappable links; the rest of the text stays plain.
    		Linkify.addLinks(text2, Linkify.EMAIL_ADDRESSES);
    		break;	
    	}

    }

    @Override
    public void onSaveInstanceState(@NonNull final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Persists the id so that onCreateView can restore the same page after recreation.
        outState.putInt("layout", layout);
    }

	@Override
	public void onSelected() {

	}

	@Override
	public VerificationError verifyStep() {
		// Returning null reports the step as valid, so the stepper always lets the user advance.
		return null;
	}

	@Override
	public void onError(@NonNull VerificationError error) {

	}
}
