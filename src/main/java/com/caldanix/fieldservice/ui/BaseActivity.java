/*
 * Shared base for the app's screens: onCreate applies the theme, opens a Realm instance and an
 * analytics handle, and tints the recent-apps entry, while onDestroy closes that Realm. Subclasses
 * reach the database through getRealm() between those two calls. Each onResume reports the
 * screen's class name to analytics when the application allows tracking.
 */
package com.caldanix.fieldservice.ui;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.caldanix.fieldservice.MinistryAssistant;
import com.caldanix.fieldservice.helpfunctions.RealmHelper;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;
import io.realm.Realm;

@SuppressLint("Registered")
public class BaseActivity extends AppCompatActivity
{
	protected boolean mbIsLightTheme = true;
	protected Realm realm;

	public Realm getRealm()
	{
		return realm;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// The theme has to be applied before super.onCreate, because views created from then on
		// use the theme already in place.
		mbIsLightTheme = ThemeManager.setTheme(this);
		if(MinistryAssistant.getInstance() != null)
			mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
		realm = RealmHelper.getRealmInstance(getApplicationContext());
		super.onCreate(savedInstanceState);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			ActivityManager.TaskDescription taskDesc = new ActivityManager.TaskDescription(null, null, ThemeManager.getThemeColor(this));
			setTaskDescription(taskDesc);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closes the instance opened in onCreate, so any Realm objects a subclass still holds
		// become unusable after this.
		realm.close();
	}

	private FirebaseAnalytics mFirebaseAnalytics;

	public FirebaseAnalytics getTracker()
	{
		return mFirebaseAnalytics;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		if(mFirebaseAnalytics!=null)
		{
			MinistryAssistant application = (MinistryAssistant) getApplication();
			if(application.hasPermissionToTrack())
				mFirebaseAnalytics.setCurrentScreen(this, getClass().getSimpleName(), null);
		}
	}

	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
	}
}
