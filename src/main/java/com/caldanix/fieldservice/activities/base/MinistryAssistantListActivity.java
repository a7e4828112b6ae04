/*
 * List-screen base activity built on BaseActivity, so theme, Realm and analytics setup come from
 * there. The subclass passes a layout id to the constructor, and onCreate inflates it, colours the
 * status bar and installs the toolbar with id custom_action_bar as the action bar. getListView
 * looks up R.id.list lazily, and the adapter helpers go through it. onResume runs the same
 * pattern-lock flow as the dialog base: a due lock starts PatternLockDlg with code 1334, and
 * onActivityResult either confirms the password or sends the user home.
 */
package com.caldanix.fieldservice.activities.base;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.caldanix.fieldservice.MinistryAssistant;
import com.caldanix.fieldservice.R;
import com.caldanix.fieldservice.dialogs.PatternLockDlg;
import com.caldanix.fieldservice.helpfunctions.ConsistancyChecks;
import com.caldanix.fieldservice.helpfunctions.HelpFunctions;
import com.caldanix.fieldservice.ui.ThemeManager;
import com.caldanix.fieldservice.utils.ColorUtils;
import com.caldanix.fieldservice.utils.PasswordHandler;

import group.pals.android.lib.ui.lockpattern.LockPatternActivity;
import group.pals.android.lib.ui.lockpattern.prefs.SecurityPrefs;

@SuppressLint("Registered")
public class MinistryAssistantListActivity extends BaseActivity {

    /**
     * A layout resource id of 0 means onCreate sets no content view and the subclass must supply
     * one.
     */
    private final int miLayout;
	private ListView mListView;
	protected boolean mbRestart;
	private boolean mbIsExiting = false;

	/**
	 * Only the constructor assigns this, always to true, so restartIfImported runs on every
	 * resume.
	 */
	private boolean mbFinishActivity;

	public MinistryAssistantListActivity( final int iLayout ){
		miLayout = iLayout;
		mbFinishActivity = true;
	}
	
	/**
	 * Get the activity's list view widget.
	 */
	protected ListView getListView() {
		// The view is cached after the first successful lookup. If it is called before
		// setContentView, or the layout has no R.id.list, it stays null and is looked up again on
		// the next call.
		if ( mListView == null ){
			mListView = (ListView) findViewById( R.id.list );
		}
	  
		return mListView;
	}

	/**
	 * Get the ListAdapter associated with this activity's ListView.
	 */
	protected ListAdapter getListAdapter() {
		ListAdapter listAdapter = getListView().getAdapter();
		// ListView wraps the adapter in a HeaderViewListAdapter when header or footer views exist;
		// unwrapping returns the adapter originally passed to setListAdapter.
		if ( listAdapter instanceof HeaderViewListAdapter ) {
			return ( (HeaderViewListAdapter) listAdapter ).getWrappedAdapter();
		} else {
			return listAdapter;
		}
	}

	/**
	 * Set the adapter for the list view.
	 */
	protected void setListAdapter(final ListAdapter adapter ) {
		  getListView().setAdapter(adapter);
	}
	
	@Override
	protected void onCreate( final Bundle savedInstanceState ) {
		mbRestart = false;
				
		// BaseActivity.onCreate applies the theme and opens the Realm before the layout is
		// inflated below.
		super.onCreate( savedInstanceState );
		
		ConsistancyChecks.installExceptionHandler();
		
		HelpFunctions.setLanguage( this );
		if ( miLayout != 0 ) {
			setContentView( miLayout );
		}
		
	    Window window = getWindow( );
	    
	    // This flag is required for setStatusBarColor to take effect.
	    window.addFlags( WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS );
	    window.setStatusBarColor( ColorUtils.getSystemBarColor( this ));
	    
	    // The layout must contain a Toolbar with this id.
	    Toolbar myToolbar = (Toolbar) findViewById( R.id.custom_action_bar );
	    setSupportActionBar( myToolbar );
	}
	
	@Override
	protected void onResume() {
		MinistryAssistant.updateUseTime();
		
		if ( mbFinishActivity ){
			ConsistancyChecks.restartIfImported( this );
		}
		

		try{
			FirebaseCrashlytics.getInstance().setCustomKey( "CurrentAtivity", getClass().getName() );
		} catch( Exception e ){
			// ignored
		}
		
		if (  !mbRestart  ) {
			// If no lock is due, passwordCorrect is called directly, matching the RESULT_OK path
			// in onActivityResult.
			if ( PasswordHandler.getInstance(this).shouldShowPassword() ){
				showPassword();
			} else {
				PasswordHandler.getInstance(this).passwordCorrect();
			}
			// Cleared after the check, so a failed pattern only suppresses the prompt on the
			// resume right after it.
			mbIsExiting = false;
		}

		super.onResume();
	}

	
	
	private void showPassword( ) {
		// Skips opening the lock screen while leaving after a failed pattern, or while
		// PatternLockDlg is already active.
		if ( mbIsExiting  || PatternLockDlg.isActive()){
			return;
		}
		SecurityPrefs.setAutoSavePattern( this, true );
        final int iTheme = ThemeManager.isLightTheme( this ) ? R.style.Alp_Theme_Dialog_Light : R.style.Alp_Theme_Dialog_Dark;
		
        Intent intent = new Intent( LockPatternActivity.ACTION_COMPARE_PATTERN, null,
                this, PatternLockDlg.class );
        intent.putExtra( LockPatternActivity.EXTRA_THEME, iTheme );
        startActivityForResult( intent, 1334 );
	}

	@Override
    protected void onActivityResult( final int requestCode, final int resultCode, final Intent data ) {
        switch ( requestCode ) {
            case 1334: // PASSWORD
            	// Cancel or code 2 (pattern failed) shows a toast and launches the home screen in
            	// a new task without finishing this activity. RESULT_OK confirms the password, and
            	// other codes are ignored.
            	switch ( resultCode ) {
            		case Activity.RESULT_CANCELED:
            		case 2: // pattern failed
                    	mbIsExiting = true;
                    	Toast.makeText( this, getString( R.string.errIncorrectPassword ), Toast.LENGTH_LONG ).show();
                    	
                    	Intent homeIntent = new Intent( Intent.ACTION_MAIN );
                    	homeIntent.addCategory( Intent.CATEGORY_HOME );
                    	homeIntent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
                    	startActivity( homeIntent );
            			break;
            		case Activity.RESULT_OK:
            			PasswordHandler.getInstance(this).passwordCorrect();
            			break;
            	}
                break;
        }

        // Called for every request code so results still reach BaseActivity and AppCompatActivity.
        super.onActivityResult( requestCode, resultCode, data );
    }

}
