/*
 * Base for dialog-themed activities that sit behind the app's pattern lock. onCreate opens a Realm
 * and applies theme and language, and sets up crash reporting. Each onResume, unless mbRestart is
 * set, asks PasswordHandler whether to launch PatternLockDlg for a result. onActivityResult either
 * marks the password correct or sends the user to the home screen. In the second case it sets
 * mbIsExiting so the resume that follows does not reopen the lock. The Realm is closed in
 * onDestroy.
 */
package com.caldanix.fieldservice.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.caldanix.fieldservice.MinistryAssistant;
import com.caldanix.fieldservice.PatternLockDlg;
import com.caldanix.fieldservice.helpfunctions.HelpFunctions;
import com.caldanix.fieldservice.helpfunctions.PasswordHandler;
import com.caldanix.fieldservice.helpfunctions.RealmHelper;

import group.pals.android.lib.ui.lockpattern.LockPatternActivity;
import group.pals.android.lib.ui.lockpattern.R;
import group.pals.android.lib.ui.lockpattern.prefs.SecurityPrefs;

import io.fabric.sdk.android.Fabric;
import io.github.inflationx.viewpump.ViewPumpContextWrapper;
import io.realm.Realm;

@SuppressLint("Registered")
public class MinistryAssistantDialogActivity extends AppCompatActivity
{
	/**
	 * Subclasses can set this to skip the lock check in onResume; onCreate resets it to false.
	 */
	protected boolean mbRestart = false;
	/**
	 * Set after the lock was cancelled; it blocks showPassword for the next onResume only, since
	 * onResume clears it again.
	 */
	private boolean mbIsExiting = false;
	protected Realm realm;

	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
	}

	private FirebaseAnalytics mFirebaseAnalytics;
	@Override
	protected void onNewIntent(Intent intent)
	{
		// Tag discoveries and any other intent delivered to the running activity are left
		// unhandled.
		if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(intent.getAction()))
		{
			return;
		}

	}

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState)
    {
		realm = RealmHelper.getRealmInstance(getApplicationContext());
        mbRestart = false;

		// The dialog theme is set before super.onCreate so the window is built with it.
		ThemeManager.setDialogTheme(this);
		super.onCreate(savedInstanceState);
		if(!HelpFunctions.isDebugBuild(this))
			Fabric.with(this, new Crashlytics());
		HelpFunctions.installExceptionHandler();
		HelpFunctions.setLanguage(this);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			ActivityManager.TaskDescription taskDesc = new ActivityManager.TaskDescription(null, null, ThemeManager.getThemeColor(this));
			setTaskDescription(taskDesc);
		}

 		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) // API 14
		{
			// Check for available NFC Adapter and disable NDEF push for this activity
			NfcAdapter mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
			if (mNfcAdapter != null)
			{
				mNfcAdapter.setNdefPushMessage(null, this, this);
			}
		}

    }


    @Override
    protected void onResume()
    {
        MinistryAssistant mainAppClass = (MinistryAssistant) getApplication();
        if(mainAppClass != null)
			mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
		HelpFunctions.restartIfImported(this);
		MinistryAssistant.updateUseTime();

		try {
			// Records the current activity's class name in crash reports; an exception while doing
			// so is swallowed so the resume continues.
			if (Fabric.isInitialized()) Crashlytics.getInstance().core.setString("CurrentAtivity", this.getClass().getName());
		} catch (Exception ex)
		{

		}
        // Show Lock Screen
        if(!mbRestart)
        {
           // When no prompt is needed, passwordCorrect() is called just as after a successful
           // unlock.
           if(PasswordHandler.getInstance(this).shouldShowPassword())
                showPassword();
            else
				PasswordHandler.getInstance(this).passwordCorrect();

			mbIsExiting = false;
        }

		if(mFirebaseAnalytics!=null)
		{
			MinistryAssistant application = (MinistryAssistant) getApplication();
			if(application.hasPermissionToTrack())
				mFirebaseAnalytics.setCurrentScreen(this, getClass().getSimpleName(), null);
		}

        super.onResume();

    }

	private void showPassword()
    {
        if(!mbIsExiting && !PatternLockDlg.isActive()) // we don't want two Password dialogs on top of each other!
        {
            SecurityPrefs.setAutoSavePattern(this, true);
			// R here is the lock-pattern library's resource class, so the dialog style comes from
			// that library while app resources are written with their full package name.
			final int theme = ThemeManager.isLightTheme(this) ? R.style.Alp_Theme_Dialog_Light : R.style.Alp_Theme_Dialog_Dark;
            Intent intent = new Intent(PatternLockDlg.ACTION_COMPARE_PATTERN, null, this, PatternLockDlg.class);
			intent.putExtra(LockPatternActivity.EXTRA_THEME, theme);
            // 1334 is the request code that onActivityResult matches to recognise the lock result.
            startActivityForResult(intent, 1334);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if(requestCode == 1334)
        {
            switch(resultCode)
            {
                case Activity.RESULT_OK:
                    PasswordHandler.getInstance(this).passwordCorrect();
                    super.onActivityResult(requestCode, resultCode, data);
                    return;

                // Result code 2 and a cancel both send the user to the launcher with a toast
                // instead of revealing this screen.
                case 2:
                case Activity.RESULT_CANCELED:
                {
                    mbIsExiting = true;
                    Toast.makeText(this, getString(com.caldanix.fieldservice.R.string.sHomeScreen), Toast.LENGTH_LONG).show();
                    Intent startMain = new Intent(Intent.ACTION_MAIN);
                    startMain.addCategory(Intent.CATEGORY_HOME);
                    startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(startMain);
                }
		        break;
            }
        }

        // Reached for every request code except a successful lock result, which has already called
        // super and returned.
        super.onActivityResult(requestCode, resultCode, data);

    }

    @Override
    protected void onDestroy()
	{
        super.onDestroy();
		realm.close();
	}

}
