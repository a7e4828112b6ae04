/*
 * Dialog-themed base activity, standalone from BaseActivity, that opens a Realm, applies the
 * dialog theme and language, installs an exception handler and clears the NFC push message when
 * created. On every resume it updates the use time and tags Crashlytics with the activity class.
 * Unless mbRestart is set, it asks PasswordHandler whether a pattern lock is due. If one is due,
 * PatternLockDlg is started with request code 1334 and onActivityResult handles the outcome:
 * success calls passwordCorrect, and failure or cancel shows a toast and sends the user to the
 * home screen.
 */
package com.caldanix.fieldservice.activities.base;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.caldanix.fieldservice.MinistryAssistant;
import com.caldanix.fieldservice.R;
import com.caldanix.fieldservice.dialogs.PatternLockDlg;
import com.caldanix.fieldservice.helpfunctions.ConsistancyChecks;
import com.caldanix.fieldservice.helpfunctions.HelpFunctions;
import com.caldanix.fieldservice.realm.RealmHelper;
import com.caldanix.fieldservice.ui.ThemeManager;
import com.caldanix.fieldservice.utils.PasswordHandler;

import group.pals.android.lib.ui.lockpattern.LockPatternActivity;
import group.pals.android.lib.ui.lockpattern.prefs.SecurityPrefs;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;
import io.realm.Realm;

@SuppressLint("Registered")
public class MinistryAssistantDialogActivity extends AppCompatActivity {
    private FirebaseAnalytics mFirebaseAnalytics;
    protected Realm realm;
	/**
	 * When true, onResume skips the password check entirely; onCreate resets it to false and
	 * subclasses may set it.
	 */
	protected boolean mbRestart  = false;
	/**
	 * Set by a failed or cancelled pattern. onActivityResult runs before the onResume that follows
	 * it, so this stops that onResume from reopening the lock screen; that same onResume then
	 * clears it.
	 */
	private boolean mbIsExiting = false;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }
    
	@Override
	protected void onNewIntent( Intent intent ) {
		String action = intent.getAction();

        if ( NfcAdapter.ACTION_TAG_DISCOVERED.equals( action ) ) {
        	// tag discovered
		}
	}
	
	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate( final Bundle savedInstanceState ) {
		// Opened before super.onCreate and closed in onDestroy.
		realm = RealmHelper.getRealmInstance( getApplicationContext() );
		mbRestart = false;
		ThemeManager.setDialogTheme( this );
		
		super.onCreate( savedInstanceState );
		
		ConsistancyChecks.installExceptionHandler();
		
		HelpFunctions.setLanguage( this );

		setTaskDescription( new ActivityManager.TaskDescription( null, null, ThemeManager.getThemeColor( this ) ) );
		
		// prevent this Activity used for NFC beam
		NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter( this );
		
		// getDefaultAdapter returns null on devices without NFC hardware.
		if ( nfcAdapter != null ) {
			nfcAdapter.setNdefPushMessage( null, this, this );
		}
	}
	
	@Override
	protected void onResume() {
        if ( (MinistryAssistant )getApplication() != null ){
            // Fetched on every resume; if it stays null, the screen report below is skipped.
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        }

		ConsistancyChecks.restartIfImported( this );
		
		MinistryAssistant.updateUseTime();

		try{
			// Records the full class name of the resumed activity; any exception from Crashlytics
			// is swallowed so it cannot interrupt the resume.
			FirebaseCrashlytics.getInstance().setCustomKey( "CurrentAtivity", getClass().getName() );
		} catch( Exception e ){
			// ignored
		}
		
		if (  !mbRestart  ) {
			// If no lock is due, passwordCorrect is called directly, the same call a successful
			// pattern makes in onActivityResult.
			if ( PasswordHandler.getInstance(this).shouldShowPassword() ){
				showPassword();
			} else {
				PasswordHandler.getInstance(this).passwordCorrect();
			}
			mbIsExiting = false;
		}

        if ( mFirebaseAnalytics != null && MinistryAssistant.hasPermissionToTrack( this.getApplication() )){
            mFirebaseAnalytics.setCurrentScreen( this, this.getClass().getSimpleName(), null );
        }

		super.onResume();
	}

	
	
	private void showPassword( ) {
		// Avoids stacking a second lock screen while one is already shown, or while leaving after
		// a failed pattern.
		if ( mbIsExiting  || PatternLockDlg.isActive()){
			return;
		}
		SecurityPrefs.setAutoSavePattern( this, true );
        final int iTheme = ThemeManager.isLightTheme( this ) ? R.style.Alp_Theme_Dialog_Light : R.style.Alp_Theme_Dialog_Dark;
		
        Intent intent = new Intent( LockPatternActivity.ACTION_COMPARE_PATTERN, null,
                this, PatternLockDlg.class );
        intent.putExtra( LockPatternActivity.EXTRA_THEME, iTheme );
        // 1334 is the request code matched in onActivityResult.
        startActivityForResult( intent, 1334 );
	}

	@Override
    protected void onActivityResult( final int requestCode, final int resultCode, final Intent data ) {
        switch ( requestCode ) {
            case 1334: // PASSWORD
            	// RESULT_CANCELED (for example, backing out) and code 2 (pattern failed) both lead
            	// to the home screen. RESULT_OK confirms the password, and any other result code
            	// is ignored.
            	switch ( resultCode ) {
            		case Activity.RESULT_CANCELED:
            		case 2: // pattern failed
                    	mbIsExiting = true;
                    	Toast.makeText( this, getString( R.string.errIncorrectPassword ), Toast.LENGTH_LONG ).show();
                    	
                    	Intent homeIntent = new Intent( Intent.ACTION_MAIN );
                    	homeIntent.addCategory( Intent.CATEGORY_HOME );
                    	// Starts the launcher in its own task; this activity is not finished, only
                    	// sent to the background.
                    	homeIntent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
                    	startActivity( homeIntent );
            			break;
            		case Activity.RESULT_OK:
            			PasswordHandler.getInstance(this).passwordCorrect();
            			break;
            	}
                break;
        }

        // Called for every request code so results still reach the superclass handling.
        super.onActivityResult( requestCode, resultCode, data );
    }

	@Override
	protected void onDestroy() {
		// Close the Realm instance
		super.onDestroy();
		realm.close();
	}

}
