/*
 * Runs when a visit-reminder broadcast arrives: if ministry or service-report files are present,
 * it wipes the default Realm and rebuilds it from them through FileManager, then loads
 * publications and planner data and deletes both files; otherwise it uses the Realm data as it
 * stands. Either way showNotificationVisits then scans every person for a return visit due today.
 * When it finds any, it posts one grouped inbox-style notification listing them in time order,
 * which opens the main activity on tap. VisitInfoItem pairs each styled line with its visit time
 * so the list can be sorted.
 */
package com.caldanix.fieldservice.receivers;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.caldanix.fieldservice.R;
import com.caldanix.fieldservice.activities.MinistryAssistantMain;
import com.caldanix.fieldservice.helpfunctions.ConsistancyChecks;
import com.caldanix.fieldservice.helpfunctions.FileManager;
import com.caldanix.fieldservice.helpfunctions.HelpFunctions;
import com.caldanix.fieldservice.internal.ministry.MinistryManager;
import com.caldanix.fieldservice.internal.ministry.Person;
import com.caldanix.fieldservice.internal.ministry.VisitInfo;
import com.caldanix.fieldservice.internal.report.MinistryPlannerManager;
import com.caldanix.fieldservice.internal.report.PublicationManager;
import com.caldanix.fieldservice.internal.report.ServiceReportManager;
import com.caldanix.fieldservice.utils.ColorUtils;
import com.caldanix.fieldservice.utils.DateUtils;
import com.caldanix.fieldservice.utils.LogToSD;

import io.realm.Realm;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;

import permissions.dispatcher.PermissionUtils;

public class VisitNotificationReciever extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // Crashlytics breadcrumbs are recorded first, so a crash later in this receiver can be
            // traced back to this broadcast.
            FirebaseCrashlytics.getInstance().log("VisitNotificationReciever");
            try {
                FirebaseCrashlytics.getInstance().setCustomKey("CurrentService", this.getClass().getName());
            } catch (Exception ignore) {
                // failing to set the crash key is not important
            }

            // Only when both files are missing is the notification built straight from the data
            // already in Realm; if either file exists, the branch below rebuilds Realm from the
            // files before notifying.
            if (!MinistryManager.ministryFileExists(context) && !ServiceReportManager.serviceFileExists(context)) {
                showNotificationVisits(0, context);
            } else {
                // clear the realm, the ministry is rebuilt from the external files
                Realm realm = Realm.getDefaultInstance();
                try {
                    // deleteAll empties every Realm table in one transaction, so the load below
                    // starts from nothing instead of merging with stale records; the finally block
                    // closes this instance even if the transaction throws.
                    realm.executeTransaction(new Realm.Transaction() {
                        @Override
                        public void execute(Realm realm) {
                            realm.deleteAll();
                        }
                    });
                } finally {
                    realm.close();
                }
                // Loading is callback based: the notification and the follow-up work run only when
                // onFileOperationComplete reports a status, and this receiver's name is passed as
                // the final argument.
                FileManager.loadInternalFiles(context,
                        new FileManager.LoadOperationInterface() {
                            @Override
                            public void onFileOperationComplete(int status) {
                                // The notification is built from the persons the load just stored;
                                // a non-zero status still reaches showNotificationVisits, but
                                // produces nothing there, since that method only acts on 0.
                                showNotificationVisits(status, context);

                                // if the files were loaded successfully, load the remaining data and remove the files
                                if (status == 0) {
                                    // Publications and planner data are loaded in one transaction
                                    // on a fresh Realm instance opened inside the callback and
                                    // closed again in finally.
                                    Realm realm = Realm.getDefaultInstance();
                                    try {
                                        realm.executeTransaction(new Realm.Transaction() {
                                            @Override
                                            public void execute(Realm realm) {
                                                PublicationManager.getInstance(realm).loadFromFile(context);
                                                MinistryPlannerManager.getInstance(realm).loadFromFile(context);
                                            }
                                        });

                                    } finally {
                                        realm.close();
                                    }
                                    // delete files
                                    ServiceReportManager.deleteServiceFile(context);
                                    // Both files are removed only after a status of 0 and after
                                    // the extra loading finished without throwing, so a failed
                                    // load leaves them in place and the next broadcast takes the
                                    // file branch again.
                                    MinistryManager.deleteMinistryFile(context);
                                }
                            }
                        },"VisitNotificationReciever");
            }
        }
        catch (Exception ex){
            // Exceptions thrown on this path are only printed, so the broadcast ends without a
            // notification rather than crashing the app.
            ex.printStackTrace();
        }
    }

    /**
     * Holds one formatted notification line together with the return-visit time it came from;
     * compareTo orders by that time, so Collections.sort puts the earliest visit first. date must
     * be non-null, which holds because items are only created for persons whose time is set.
     */
    static class VisitInfoItem implements Comparable<VisitInfoItem>{
        public Spannable text;
        public Date date;

        @Override
        public int compareTo(VisitInfoItem visitInfoItem) {
            return this.date.compareTo(visitInfoItem.date);
        }
    }

    /**
     * Does nothing unless status is 0. Opens its own Realm instance, which finally always closes,
     * and writes any exception through LogToSD instead of letting it propagate.
     */
    private void showNotificationVisits(int status, Context context){
        Realm realm = null;
        try {
            realm = Realm.getDefaultInstance();
            if (status == 0){
                Calendar today = Calendar.getInstance();
                Calendar otherCal = Calendar.getInstance();
                // The builder is created before it is known whether any visit is due; it is only
                // posted when at least one person matches.
                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "MimmiChannel")
                        .setContentTitle(context.getString(R.string.lblTimeForReturnVisit))
                        .setSmallIcon(R.drawable.card_rv_dark)
                        .setColor(ColorUtils.getPrimaryColor(context))
                        .setAutoCancel(true);

                ArrayList<VisitInfoItem> content = new ArrayList<VisitInfoItem>();
                // contentTitle becomes the collapsed text: the label and time of the first
                // matching person in the order getPersons returns, which is not necessarily the
                // earliest visit.
                StringBuilder contentTitle = new StringBuilder();
                for (Person p : MinistryManager.getInstance(realm).getPersons(realm)){
                    if (p.getTimeForRV() != null) {
                        otherCal.setTime(p.getTimeForRV());

                        StringBuilder sb = new StringBuilder();
                        // A line is only built for persons whose visit time DateUtils.isSameDay
                        // matches against the current date.
                        if (p.getTimeForRV() != null && DateUtils.isSameDay(today,otherCal)) {

                            // The label is the name, or the address when the name is empty;
                            // boldTextLength records its length so only the label is bolded. If
                            // both are empty, the line starts at the time and nothing is bold.
                            int boldTextLength = 0;
                            // titleWasEmpty makes sure the time is added only by the person who
                            // just set the title; a person with neither name nor address leaves
                            // the title empty for the next match to fill.
                            boolean titleWasEmpty = contentTitle.length() == 0;
                            if (p.getName() != null && p.getName().length() > 0) {
                                sb.append(p.getName());
                                boldTextLength = p.getName().length();
                                if(contentTitle.length() == 0){
                                    contentTitle.append(p.getName());
                                }
                            } else if (p.getAddress() != null && p.getAddress().length() > 0) {
                                sb.append(p.getAddress());
                                boldTextLength = p.getAddress().length();
                                if(contentTitle.length() == 0){
                                    contentTitle.append(p.getAddress());
                                }
                            }
                            // Example: name Anna with a visit at 10:30 in a 24-hour locale gives
                            // "Anna (10:30)   " followed by the visit note, with characters 0 to 4
                            // bold.
                            sb.append(" (");
                            sb.append(DateFormat.getTimeInstance(DateFormat.SHORT).format(p.getTimeForRV()));
                            sb.append(")   ");
                            if(titleWasEmpty && contentTitle.length() > 0){
                                contentTitle.append(" (");
                                contentTitle.append(DateFormat.getTimeInstance(DateFormat.SHORT).format(p.getTimeForRV()));
                                contentTitle.append(")");
                            }

                            // Only the first VisitInfo entry is used, and only its first non-null
                            // field, checked in the order info, next time, publications,
                            // scriptures, movies.
                            if (p.getInfo().size() > 0) {
                                VisitInfo info = p.getInfo().get(0);
                                if(info.getInfo() != null){
                                    sb.append(info.getInfo());
                                }
                                else if(info.getNextTime() != null){
                                    sb.append(info.getNextTime());
                                }
                                else if(info.getPublications() != null){
                                    sb.append(info.getPublications());
                                }
                                else if(info.getScriptures() != null){
                                    sb.append(info.getScriptures());
                                }
                                else if(info.getMovies() != null){
                                    sb.append(info.getMovies());
                                }
                            }
                            Spannable s = new SpannableString(sb.toString());
                            s.setSpan(new StyleSpan(Typeface.BOLD), 0, boldTextLength, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            VisitInfoItem item = new VisitInfoItem();
                            item.text = s;
                            item.date = p.getTimeForRV();
                            content.add(item);
                        }
                    }
                }
                if (content.size() > 0){
                    Collections.sort(content);
                    if (content.size() > 1) {
                        // With three matches, for example, this appends " (+2)", giving collapsed
                        // text like "Anna (10:30) (+2)".
                        contentTitle.append(String.format(" (+%d)", content.size() - 1));
                    }
                    notificationBuilder.setContentText(contentTitle.toString());
                    // When expanded, the inbox style shows every sorted line, earliest first.
                    NotificationCompat.InboxStyle inBoxStyle = new NotificationCompat.InboxStyle();

                    for (VisitInfoItem item : content){
                        inBoxStyle.addLine(item.text);
                    }
                    inBoxStyle.setBigContentTitle(context.getString(R.string.lblTimeForReturnVisit))
                            .setSummaryText("Ministry Assistant");
                    // TaskStackBuilder adds the main activity's declared parents to the back
                    // stack, so Back from the opened activity follows that hierarchy. The
                    // PendingIntent's mutability must be stated from Android 12, and
                    // FLAG_UPDATE_CURRENT updates an existing one with request code 0.
                    Intent resultIntent = new Intent(context, MinistryAssistantMain.class);
                    TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
                    stackBuilder.addParentStack(MinistryAssistantMain.class);
                    stackBuilder.addNextIntent(resultIntent);
                    PendingIntent resultPendingIntent =
                            stackBuilder.getPendingIntent(
                                    0,
                                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                            );
                    // Set the intent that will fire when the user taps the notification
                    notificationBuilder.setContentIntent(resultPendingIntent);
                    notificationBuilder.setStyle(inBoxStyle);

                    // The notification is marked as the summary of VisitGroupKey, so it heads that
                    // notification group.
                    Notification notification = notificationBuilder
                            .setGroup("VisitGroupKey")
                            .setGroupSummary(true)
                            .build();

                    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    // Build notification and issues it with notification manager.
                    if(Build.VERSION.SDK_INT < 33 || PermissionUtils.hasSelfPermissions(context, Manifest.permission.POST_NOTIFICATIONS)) {
                        notificationManager.notify(43224, notification);
                    }

                    // This call runs whenever a visit was found, even if posting was skipped for
                    // lack of permission.
                    ConsistancyChecks.setupVisitsForTodayNotification(context, true);
                }
            }
        }
        catch (Exception ex){
            LogToSD.write(ex.getMessage(), HelpFunctions.getStackTrace(ex));
        }
        finally {
            if(realm != null) {
                realm.close();
            }
        }
     }
}
