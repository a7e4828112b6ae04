/*
 * Activity launched by the publication counter widget. It adds one tract to the matching service
 * year, refreshes the report widget, shows a toast and closes itself. All the work happens in
 * onCreate, and onResume calls finish, so the activity does not stay on screen. A Crashlytics
 * breadcrumb is logged only outside debug builds.
 */
package com.caldanix.fieldservice;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.caldanix.fieldservice.helpfunctions.ConsistancyChecks;
import com.caldanix.fieldservice.helpfunctions.HelpFunctions;
import com.caldanix.fieldservice.internal.report.ServiceReportManager;
import com.caldanix.fieldservice.internal.report.ServiceSession;
import com.caldanix.fieldservice.realm.RealmHelper;
import com.caldanix.fieldservice.ui.PublicationCounterToast;

import io.realm.Realm;

public class PublicationCounterWidgetHandler extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Any Crashlytics error is swallowed, so logging cannot prevent the tract from being
        // recorded.
        if(!HelpFunctions.isDebugBuild(this)) {
            try {
                FirebaseCrashlytics.getInstance().log("PublicationCounterWidgetHandler");
                FirebaseCrashlytics.getInstance().setCustomKey("CurrentService", getClass().getName());
            } catch (Exception e)
            {

            }
        }

        ConsistancyChecks.installExceptionHandler();

        Context context = this;
        HelpFunctions.setLanguage(context);

        Intent intent = getIntent();

        if(intent.getAction() != null && intent.getAction().equals("WidgetAddPublication"))
            addPublication();

    }

    @Override
    protected void onResume() {
        // Calling finish here closes the activity as soon as it would become visible.
        finish();
        super.onResume();
    }

    /**
     * Stores a new session holding one tract in the service year that contains the session's date,
     * then refreshes the report widget so the new count appears.
     */
    private void addPublication(){
        Realm realm = RealmHelper.getRealmInstance(this);
        final ServiceSession session = new ServiceSession();
        session.setTracts(1);

        ServiceReportManager.getInstance(realm).getServiceYear(realm, session.getDate())
                .addServiceSession(session);

        HelpFunctions.updateReportWidget(this);

        PublicationCounterToast.addPublication(getApplicationContext());
    }
}
