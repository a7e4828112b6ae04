/*
 * Runs a background sync that loads the last three months of service sessions and passes them to
 * the ministry planner. It then notifies an optional listener on the main thread.
 */
package com.caldanix.fieldservice.helpfunctions;

import android.content.Context;
import android.os.AsyncTask;

import com.caldanix.fieldservice.internal.MinistryPlannerManager;
import com.caldanix.fieldservice.internal.ServiceReportManager;
import com.caldanix.fieldservice.internal.ServiceSession;

import io.realm.Realm;

import java.util.List;

public class MinistryScheduleSync
{
    public static void syncMinistrySchedule(final SyncMinistryScheduleListener listener, final Context context) {
        // Declared inside the method so it can use the final listener parameter.
        class GetAddressTask extends AsyncTask<Void, Void, Void> {
            public GetAddressTask() {
            }

            @Override
            protected Void doInBackground(Void... arg0) {

                HelpFunctions.syncScheduleLog("Start syncing thread");

                // A Realm instance belongs to the thread that opened it, so this one is opened and
                // closed on the background thread. The finally block closes it even when the sync
                // throws.
                Realm realm = Realm.getDefaultInstance();

                try
                {
                    List<ServiceSession> sessions = ServiceReportManager.getInstance(realm).getLastThreeMonths(realm);
                    MinistryPlannerManager.getInstance(realm).updateFromRealMinistry2(sessions);

                    HelpFunctions.syncScheduleLog("End syncing thread");
                }
                finally
                {
                    realm.close();
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void arg0) {
                // Not reached if doInBackground throws, so the listener hears only of syncs that
                // completed.
                if (listener != null)
                    listener.onSyncComplete();
            }

        }

        new GetAddressTask().execute();
    }

    public interface SyncMinistryScheduleListener
    {
        void onSyncComplete();
    }
}
