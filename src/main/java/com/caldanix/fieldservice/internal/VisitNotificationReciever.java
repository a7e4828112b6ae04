/*
 * Posts a "repeat visits" summary notification listing the people whose return-visit time falls on
 * the current day. onReceive first starts Crashlytics. If either the ministry file or the service
 * file check passes, it wipes the default Realm and loads the internal files through FileManager;
 * otherwise it goes straight to the notification with result 0. On a zero load result the callback
 * also loads publication and planner data into Realm and then deletes both files.
 * showNotificationVisits builds one styled line per matching person, sorts the lines by visit time
 * and posts a single grouped inbox notification that opens the main activity.
 */
package com.caldanix.fieldservice.internal;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.crashlytics.android.Crashlytics;
import com.caldanix.fieldservice.MinistryAssistantMain;
import com.caldanix.fieldservice.R;
import com.caldanix.fieldservice.helpfunctions.ColorUtils;
import com.caldanix.fieldservice.helpfunctions.FileManager;
import com.caldanix.fieldservice.helpfunctions.HelpFunctions;
import com.caldanix.fieldservice.helpfunctions.LogToSD;

import io.fabric.sdk.android.Fabric;
import io.realm.Realm;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;

public class VisitNotificationReciever extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent)
    {
        try {
            // Crashlytics is started on every broadcast so the log and key calls below have an
            // instance; a failure of setString is swallowed on its own so it cannot stop the
            // notification.
            Fabric.with(context, new Crashlytics());
            Crashlytics.getInstance().core.log("VisitNotificationReciever");
            try {
                Crashlytics.getInstance().core.setString("CurrentService", this.getClass().getName());
            }catch (Exception ex){

            }
            if (MinistryManager.ministryFileExists(context) || ServiceReportManager.serviceFileExists(context)) {
                Realm realm = Realm.getDefaultInstance();

                try {
                    // Every object of every Realm model is removed before the files are reloaded;
                    // the finally block closes the instance even if the transaction throws.
                    realm.executeTransaction(new Realm.Transaction() {
                        @Override
                        public void execute(Realm realm) {
                            realm.deleteAll();
                        }
                    });
                } finally {
                    realm.close();
                }
                // The load result is passed unchanged to showNotificationVisits, so any non-zero
                // result means no notification is built.
                FileManager.loadInternalFiles(context, new FileManager.LoadOperationInterface() {
                    @Override
                    public void onFileOperationComplete(int result) {
                        showNotificationVisits(result, context);

                        // Both loads share one transaction, so they commit together or not at all;
                        // the two files are deleted only after that Realm instance is closed.
                        if (result == 0) {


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

                            ServiceReportManager.deleteServiceFile(context);
                            MinistryManager.deleteMinistryFile(context);
                        }
                    }
                }, "VisitNotificationReciever");
            }
            else showNotificationVisits(0, context);
        }catch (Exception ex){
            // Errors are only printed, so the receiver returns normally after any failure.
            ex.printStackTrace();
        }
    }

    /**
     * Builds the notification only when result is 0; all failures are written through LogToSD, and
     * the Realm instance opened here is closed in finally.
     */
    private void showNotificationVisits(int result, Context context){

        Realm realm = null;
        try {
            realm = Realm.getDefaultInstance();

            if (result == 0) {
                // now stays fixed while calendar is reset to each person's visit time for the
                // same-day comparison.
                Calendar now = GregorianCalendar.getInstance();

                Calendar calendar = GregorianCalendar.getInstance();
                NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "MimmiChannel")
                        .setContentTitle(context.getString(R.string.repeat_visits_title))
                        .setSmallIcon(R.drawable.ic_stat_visits_amico)
                        .setColor(ColorUtils.getPrimaryColor(context))
                        .setAutoCancel(true);

                ArrayList<VisitInfoItem> lst = new ArrayList<>();
                StringBuilder sb = new StringBuilder();

                // sb collects the collapsed text, which is the first matching person's label, that
                // person's time, and later a "+N" suffix; lst collects one full line per matching
                // person.
                for (Person person : MinistryManager.getInstance(realm).getPersons(realm)) {
                    if (person.getTimeForRV() != null) {
                        calendar.setTime(person.getTimeForRV());

                        StringBuilder sbPerson = new StringBuilder();
                        // count marks the end of the bold span; it stays 0 when the person has
                        // neither a name nor an address, so nothing is bolded.
                        int count = 0;
                        // Only the first named visit goes into the collapsed summary text
                        boolean firstInSummary = sb.length() == 0;
                        if (person.getTimeForRV() != null &&  HelpFunctions.isSameDay(now, calendar)) {

                            // The name is preferred over the address as the label; the label is
                            // also copied into sb only while sb is still empty.
                            if (person.getName() != null && person.getName().length() > 0) {
                                sbPerson.append(person.getName());

                                count = person.getName().length();

                                if(sb.length() == 0) sb.append(person.getName());
                            } else if (person.getAddress() != null && person.getAddress().length() > 0) {
                                sbPerson.append(person.getAddress());
                                count = person.getAddress().length();

                                if(sb.length() == 0) sb.append(person.getAddress());
                            }

                            // The time uses the locale's short format. For example, a
                            // four-character name at 14:30 might give name + " (14:30)   ", with
                            // bold over characters 0 to 4.
                            sbPerson.append(" (").append(DateFormat.getTimeInstance(DateFormat.SHORT).format(person.getTimeForRV())).append(")   ");
                            // firstInSummary was captured before the label was added, so only the
                            // person who started sb gets the time appended there.
                            if(firstInSummary && sb.length() > 0) sb.append(" (").append(DateFormat.getTimeInstance(DateFormat.SHORT).format(person.getTimeForRV())).append(")");
                            // Only the first VisitInfo is used, and from it only the first
                            // non-null field, checked in the order info, next time, publications,
                            // scriptures, movies.
                            if (person.getInfo().size() > 0) {
                                VisitInfo info = person.getInfo().get(0);
                                if (info.getInfo() != null) {
                                    sbPerson.append(info.getInfo());
                                } else if (info.getNextTime() != null) {
                                    sbPerson.append(info.getNextTime());
                                } else if (info.getPublications() != null) {
                                    sbPerson.append(info.getPublications());
                                } else if (info.getScriptures() != null) {
                                    sbPerson.append(info.getScriptures());
                                } else if (info.getMovies() != null) {
                                    sbPerson.append(info.getMovies());
                                }
                            }

                            Spannable sb2 = new SpannableString(sbPerson.toString());
                            sb2.setSpan(new StyleSpan(Typeface.BOLD), 0, count, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                            VisitInfoItem item = new VisitInfoItem();
                            item.text = sb2;
                            item.date = person.getTimeForRV();

                            lst.add(item);
                        }
                    }
                }

                if (lst.size() > 0) {
                    // The lines are sorted by visit time through VisitInfoItem.compareTo, so the
                    // inbox lists the day's visits in time order.
                    Collections.sort(lst);

                    // With three matching people, " (+2)" is appended after the first person's
                    // label and time.
                    if(lst.size() > 1)
                        sb.append(String.format(" (+%d)", lst.size() - 1));

                    builder.setContentText(sb.toString());

                    NotificationCompat.InboxStyle inBoxStyle = new NotificationCompat.InboxStyle();
                    for (VisitInfoItem sb2 : lst) {
                        inBoxStyle.addLine(sb2.text);
                    }

                    inBoxStyle.setBigContentTitle(context.getString(R.string.repeat_visits_title)).setSummaryText("Ministry Assistant");

                    Intent resultIntent = new Intent(context, MinistryAssistantMain.class);

                    TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
                    stackBuilder.addParentStack(MinistryAssistantMain.class);
                    stackBuilder.addNextIntent(resultIntent);



                    // Request code 0 with FLAG_UPDATE_CURRENT reuses the same PendingIntent on
                    // every posting and updates it rather than creating a new one.
                    PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
                    builder.setContentIntent(resultPendingIntent);

                    Notification notification = builder
                            .setStyle(inBoxStyle)
                            .setGroup("VisitGroupKey")
                            .setGroupSummary(true)
                            .build();

                    NotificationManager notificationManager =
                            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                    // The fixed id makes each new posting replace the previous visits notification
                    // instead of adding another.
                    notificationManager.notify(43224, notification);

                    // This is called only when a notification was actually posted.
                    HelpFunctions.setupVisitsForTodayNotification(context, true);
                }
            }
        }catch (Exception ex){
            LogToSD.write(ex.getMessage(), HelpFunctions.getStackTrace(ex));
        }finally {
            if(realm != null) realm.close();
        }
    }

    /**
     * date always comes from a non-null getTimeForRV in this file, so compareTo has a date to
     * compare.
     */
    static class VisitInfoItem implements Comparable<VisitInfoItem> {
        public Spannable text;
        public Date date;

        @Override
        public int compareTo(VisitInfoItem item) {
            return date.compareTo(item.date);
        }
    }
}
