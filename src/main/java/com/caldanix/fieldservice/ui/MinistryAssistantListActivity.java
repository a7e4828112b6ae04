/*
 * Base for list screens built on BaseActivity. The subclass passes a layout ID whose ListView with
 * id list is reached through ListActivity-style accessors for the list and its adapter. On top of
 * BaseActivity's setup, onCreate adds crash reporting, language, the status-bar colour and the
 * toolbar as action bar. onResume runs the same pattern-lock check as the dialog base. Unless
 * mbRestart is set, it launches PatternLockDlg. A cancelled unlock sends the user home with
 * mbIsExiting set, so the next resume does not reopen the lock.
 */
package com.caldanix.fieldservice.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.crashlytics.android.Crashlytics;
import com.caldanix.fieldservice.MinistryAssistant;
import com.caldanix.fieldservice.PatternLockDlg;
import com.caldanix.fieldservice.helpfunctions.ColorUtils;
import com.caldanix.fieldservice.helpfunctions.HelpFunctions;
import com.caldanix.fieldservice.helpfunctions.PasswordHandler;

import group.pals.android.lib.ui.lockpattern.LockPatternActivity;
import group.pals.android.lib.ui.lockpattern.R;
import group.pals.android.lib.ui.lockpattern.prefs.SecurityPrefs;

import io.fabric.sdk.android.Fabric;

@SuppressLint("Registered")
public class MinistryAssistantListActivity extends BaseActivity
{
    protected boolean mbRestart;
    private ListView mListView;
    private final int miLayout;
    private boolean mbIsExiting = false;
    private boolean mbFinishActivity;

    protected ListView getListView()
    {
        // A null lookup is not cached, so a call made before setContentView returns null only that
        // time.
        if(mListView == null)
        {
            mListView = (ListView) findViewById(com.caldanix.fieldservice.R.id.list);
        }
        return (mListView);
    }

    protected void setListAdapter(ListAdapter adapter)
    {
        getListView().setAdapter(adapter);
    }

    protected ListAdapter getListAdapter()
    {
        ListAdapter adapter = getListView().getAdapter();
        // ListView wraps the adapter in a HeaderViewListAdapter once header or footer views are
        // added; unwrapping returns the adapter that was passed to setListAdapter.
        if(adapter instanceof HeaderViewListAdapter)
        {
            return (((HeaderViewListAdapter) adapter).
                    getWrappedAdapter());
        }
        else
        {
            return (adapter);
        }
    }

    /**
     * An ID of 0 skips setContentView in onCreate, leaving the subclass to set its own content.
     */
    public MinistryAssistantListActivity(int id)
    {
        miLayout = id;
        mbFinishActivity = true;
    }

    @Override
	protected void onCreate(Bundle savedInstanceState)
    {
        mbRestart = false;

		// BaseActivity.onCreate runs first, so the theme and Realm are in place before the layout
		// is inflated.
		super.onCreate(savedInstanceState);
		if(!HelpFunctions.isDebugBuild(this))
			Fabric.with(this, new Crashlytics());
		HelpFunctions.installExceptionHandler();
		HelpFunctions.setLanguage(this);

		if(miLayout != 0)
        {
			setContentView(miLayout);
        }

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			Window window = this.getWindow();

			// let the window draw the system bar backgrounds
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

			// change the color
			window.setStatusBarColor(ColorUtils.getSystemBarColor(this));
		}

		Toolbar toolbar = (Toolbar) findViewById(com.caldanix.fieldservice.R.id.my_awesome_toolbar);

		setSupportActionBar(toolbar);
    }

    @Override
    protected void onResume()
    {
    	MinistryAssistant.updateUseTime();
        if(mbFinishActivity)
            HelpFunctions.restartIfImported(this);

		try
		{
			if(Fabric.isInitialized())
				Crashlytics.getInstance().core.setString("CurrentAtivity", this.getClass().getName());
		}
		catch (Exception ex)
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

			// Cleared after the check, so a cancel blocks only the one resume that follows it.
			mbIsExiting = false;
        }
       super.onResume();
    }

    private void showPassword()
    {
        if(!mbIsExiting && !PatternLockDlg.isActive()) // we don't want two Password dialogs on top of each other!
        {
            SecurityPrefs.setAutoSavePattern(this, true);
			// R is the lock-pattern library's resource class here, while app resources use the
			// fully qualified name.
			final int theme = ThemeManager.isLightTheme(this) ? R.style.Alp_Theme_Dialog_Light : R.style.Alp_Theme_Dialog_Dark;
            Intent intent = new Intent(PatternLockDlg.ACTION_COMPARE_PATTERN, null, this, PatternLockDlg.class);
			intent.putExtra(LockPatternActivity.EXTRA_THEME, theme);
            // Request code 1334 ties this launch to the branch in onActivityResult.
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

                // Result code 2 and a cancel both leave through the launcher rather than showing
                // the list.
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

        // Skipped only for a successful unlock, which has already called super and returned.
        super.onActivityResult(requestCode, resultCode, data);

    }

}
