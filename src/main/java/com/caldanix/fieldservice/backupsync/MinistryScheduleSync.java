/*
 * Recomputes the ministry planner from the last three months of service sessions on a background
 * AsyncTask, then notifies an optional listener on completion.
 */
package com.caldanix.fieldservice.backupsync;

import android.content.Context;
import android.os.AsyncTask;

import com.caldanix.fieldservice.internal.report.MinistryPlannerManager;
import com.caldanix.fieldservice.internal.report.ServiceReportManager;
import com.caldanix.fieldservice.internal.report.ServiceSession;

import io.realm.Realm;

import java.util.List;

public class MinistryScheduleSync {

    public interface SyncMinistryScheduleListener {
        void onSyncComplete();
    }

    public static void syncMinistrySchedule(final SyncMinistryScheduleListener listener, Context context) {
        class GetAddressTask extends AsyncTask<Void, Void, Void>
        {

            public GetAddressTask() {
            }

            @Override
            protected Void doInBackground(Void... voids) {

                // The Realm is opened and closed on the background thread because a Realm instance
                // can only be used on the thread that opened it.
                Realm realm = Realm.getDefaultInstance();
                try {
                    List<ServiceSession> sessions = ServiceReportManager.getInstance(realm).getLastThreeMonths(realm);

                    MinistryPlannerManager.getInstance(realm).updateFromRealMinistry2(sessions);
                } finally {
                    realm.close();
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // onPostExecute runs on the main thread, so the listener may update UI; a null
                // listener just skips the notice.
                if (listener != null) {
                    listener.onSyncComplete();
                }
            }
        }

        GetAddressTask getAddressTask = new GetAddressTask();
        // Returns at once; completion is signalled only through the listener.
        getAddressTask.execute();
    }
}
