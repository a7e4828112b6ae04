/*
 * Applies the app theme before the framework creates the activity, opens a Realm instance for the
 * activity's lifetime and closes it on destroy, and reports the screen to Firebase Analytics on
 * resume when tracking is permitted. attachBaseContext wraps the context with ViewPump.
 */
package com.caldanix.fieldservice.activities.base;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.caldanix.fieldservice.MinistryAssistant;
import com.caldanix.fieldservice.realm.RealmHelper;
import com.caldanix.fieldservice.ui.ThemeManager;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;
import io.realm.Realm;

@SuppressLint("Registered")
public class BaseActivity extends AppCompatActivity {
	private FirebaseAnalytics mFirebaseAnalytics;
    protected boolean mbIsLightTheme = true;
    protected Realm realm;

    public Realm getRealm(){
        return realm;
    }

    @Override
	protected void onCreate( final Bundle savedInstanceState ) {
		// Runs before super.onCreate, since the theme must be set before views are created; the
		// returned flag is kept for subclasses in mbIsLightTheme.
		mbIsLightTheme = ThemeManager.setTheme( this );

        // When the application singleton is null, mFirebaseAnalytics stays null, so getTracker
        // returns null and onResume skips the screen report.
        if ( MinistryAssistant.getInstance() != null ){
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        }

		realm = RealmHelper.getRealmInstance( getApplicationContext() );
		
		super.onCreate( savedInstanceState );

		setTaskDescription( new ActivityManager.TaskDescription( null, null, ThemeManager.getThemeColor( this ) ) );
	}
	
    
    @Override
	protected void onDestroy() {
        // Close the Realm instance
        super.onDestroy();
        // Closes the Realm opened in onCreate, once per activity instance.
        realm.close();
    }

    public FirebaseAnalytics getTracker( ) { return mFirebaseAnalytics; }
	
    
	@Override
	protected void onResume() {
		super.onResume();
        if ( mFirebaseAnalytics != null && MinistryAssistant.hasPermissionToTrack( this.getApplication() )){
            // The simple class name is the screen name, so each subclass is reported under its own
            // name.
            mFirebaseAnalytics.setCurrentScreen(this, this.getClass().getSimpleName(), null);
        }
	}

    @Override
    protected void attachBaseContext(Context newBase) {
             super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }
}
