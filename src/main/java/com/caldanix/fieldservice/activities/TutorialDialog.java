/*
 * Shows the tutorial as a nine-step stepper whose pages are TutorialPage fragments, each given the
 * layout resource it should inflate. MyStepperAdapter maps a step position to its page layout and
 * back-button style, and onStepSelected retitles the toolbar for the step being shown. Both
 * onCompleted and onReturn close the activity. Theme, language and an exception handler are set up
 * in onCreate before the layout is inflated.
 */
package com.caldanix.fieldservice.activities;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;

import com.caldanix.fieldservice.R;
import com.caldanix.fieldservice.helpfunctions.ConsistancyChecks;
import com.caldanix.fieldservice.helpfunctions.HelpFunctions;
import com.caldanix.fieldservice.ui.ThemeManager;
import com.caldanix.fieldservice.utils.ColorUtils;
import com.stepstone.stepper.Step;
import com.stepstone.stepper.StepperLayout;
import com.stepstone.stepper.VerificationError;
import com.stepstone.stepper.adapter.AbstractFragmentStepAdapter;
import com.stepstone.stepper.viewmodel.StepViewModel;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

public class TutorialDialog extends AppCompatActivity implements StepperLayout.StepperListener{
    
    /**
     * The custom action bar, retitled for each step in onStepSelected.
     */
    Toolbar toolbar;
	private StepperLayout mStepperLayout;

	@Override
	protected void onResume() {    	
		ConsistancyChecks.restartIfImported(this);
		super.onResume();
	}

	@Override
	protected void attachBaseContext(final Context newBase) { super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase)); }
	 
    @SuppressLint("NewApi")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
    	// The theme is applied before super.onCreate so that every view created afterwards uses
    	// it.
    	ThemeManager.setTheme(this);

        super.onCreate(savedInstanceState);
        
        // The task description carries only the theme colour, with no label or icon, for the
        // recent-apps entry.
        setTaskDescription(new ActivityManager.TaskDescription(null, null, ThemeManager.getThemeColor(this)));
        
        ConsistancyChecks.installExceptionHandler();

		HelpFunctions.setLanguage(this);
		
		setContentView(R.layout.tutorial_dialog);		

	    NfcAdapter mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
	    // Check if Android Beam is available
	    if(mNfcAdapter != null) {
        	// Passing a null message disables Android Beam push for this activity.
        	mNfcAdapter.setNdefPushMessage(null, this, this);
	    }
	    

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getWindow().setStatusBarColor(ColorUtils.getSystemBarColor(this));                
        		    
        mStepperLayout = (StepperLayout) findViewById(R.id.stepperLayout);
        mStepperLayout.setListener(this);
        // Setting the adapter makes the stepper create its step fragments through
        // MyStepperAdapter.
        mStepperLayout.setAdapter(new MyStepperAdapter(getSupportFragmentManager(), this));
        
        toolbar = (Toolbar) findViewById(R.id.custom_action_bar);
	    if (toolbar != null)
	    	setSupportActionBar(toolbar);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
    

    
	@Override
	public void onCompleted(View completeButton) {		
		finish();
	}

	@Override
	public void onError(VerificationError verificationError) {
		
		
	}

	@Override
	public void onStepSelected(int newStepPosition) {
	
	    
		// Positions 1 and 2 share one header, as do positions 3 and 4; any position outside 0 to 8
		// leaves the title unchanged.
		switch(newStepPosition){
		case 0:			
			toolbar.setTitle(getText(R.string.tutPage1Header));
			break;	
		case 1:			
			toolbar.setTitle(getText(R.string.tutPage2Header));
			break;	
		case 2:			
			toolbar.setTitle(getText(R.string.tutPage2Header));
			break;
		case 3:			
			toolbar.setTitle(getText(R.string.tutPage4Header));
			break;	
		case 4:			
			toolbar.setTitle(getText(R.string.tutPage4Header));
			break;	
		case 5:			
			toolbar.setTitle(getText(R.string.tutPage6Header));
			break;
		case 6:			
			toolbar.setTitle(getText(R.string.tutPage7Header));
			break;	
		case 7:			
			toolbar.setTitle(getText(R.string.tutPage8Header));
			break;	
		case 8:			
			toolbar.setTitle(getText(R.string.tutPage9Header));
			break;	
		}

	}

	 @Override
	public void onReturn() {
		finish();		
	}

	/**
	 * Supplies the stepper with fragments and per-step button settings; nested so it can be built
	 * with this activity's fragment manager.
	 */
	public class MyStepperAdapter extends AbstractFragmentStepAdapter {

		    public MyStepperAdapter(FragmentManager fm, Context context) {
		        super(fm, context);
		    }

		    @Override
		    public Step createStep(int position) {
		        return getFragment(position);
		    }
		    
		    @NonNull
		    @Override
		    public StepViewModel getViewModel(@IntRange(from = 0) int position) {
		        StepViewModel.Builder builder = new StepViewModel.Builder(context);
		        
		        // The first step shows a cancel label with -1 as the drawable id; every later step
		        // shows a back label with a left chevron.
		        if (position == 0){
		        	builder.setBackButtonLabel(R.string.cancelLarge);
		        	builder.setBackButtonStartDrawableResId(-1);
		        }
		        else{
		        	builder.setBackButtonLabel(R.string.ms_back);
		        	builder.setBackButtonStartDrawableResId(R.drawable.ms_ic_chevron_left);
		        }
			 
		        // Each step gets an empty title.
		        builder.setTitle("");

		        return builder.create();
		    }

		    /**
		     * Maps positions 0 to 8 onto tutorial_page1 to tutorial_page9. Any other position
		     * leaves the layout id at 0, which TutorialPage records as a breadcrumb.
		     */
		    Step getFragment(int position){

		    	int layoutTmp = 0;
		    	
			    switch(position){
			    case 0:			       
			       	layoutTmp = R.layout.tutorial_page1;	       	
			    	break;	
			    case 1:			       
			       	layoutTmp = R.layout.tutorial_page2;	       	
			    	break;	
			    case 2:
			       	layoutTmp = R.layout.tutorial_page3;	       	
			    	break;	
			    case 3:
			       	layoutTmp = R.layout.tutorial_page4;	       	
			    	break;	
			    case 4:
			       	layoutTmp = R.layout.tutorial_page5;	       	
			    	break;	
			    case 5:
			       	layoutTmp = R.layout.tutorial_page6;	       	
			    	break;	
			    case 6:
			       	layoutTmp = R.layout.tutorial_page7;	       	
			    	break;	
			    case 7:
			       	layoutTmp = R.layout.tutorial_page8;	       	
			    	break;	
			    case 8:
			       	layoutTmp = R.layout.tutorial_page9;	       	
			    	break;		
			    }

			    
			    final Bundle bundle = new Bundle();
			    bundle.putInt("layout", layoutTmp);
			    
			    final TutorialPage fragment = new TutorialPage();
			    fragment.setArguments(bundle);
			    return fragment;
		    }

		    @Override
		    public int getCount() {
		        // Must stay in step with the nine cases in getFragment and onStepSelected.
		        return 9;
		    }
	}

}
