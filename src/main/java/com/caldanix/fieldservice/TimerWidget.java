/*
 * Home-screen widget with a single button that mirrors and toggles the service timer. buildUpdate
 * reads the timer timestamps from "MyPrefsSettings" and the per-instance colours from
 * "widgetsettings.xml". It then picks both the icon and the click action from the same three-way
 * state check. A click opens TimerWidgetHandler, which changes the timer and starts UpdateService
 * to redraw every instance. The custom "UpdateTimerWidget" broadcast is a second route to the same
 * refresh.
 */
package com.caldanix.fieldservice;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.IBinder;
import android.widget.RemoteViews;

import com.caldanix.fieldservice.helpfunctions.HelpFunctions;
import com.caldanix.fieldservice.utils.ColorUtils;
import com.caldanix.fieldservice.utils.LogToSD;

/**
 * Implementation of App Widget functionality.
 */
public class TimerWidget extends AppWidgetProvider {


    @SuppressLint("NewApi")
    private static RemoteViews buildUpdate(Context context, int appWidgetId, int LayoutID) {
        try {
            HelpFunctions.setLanguage(context);
            RemoteViews updateViews;
            SharedPreferences sp = context.getSharedPreferences("MyPrefsSettings", Context.MODE_PRIVATE);

            long timer = sp.getLong("ServiceTimer", 0);
            long timerPaused = sp.getLong("PauseTimer", 0);

            SharedPreferences preferences = context.getSharedPreferences("widgetsettings.xml", Context.MODE_PRIVATE);

            int bgColor = preferences.getInt("bgcolor1_" + String.valueOf(appWidgetId), Color.LTGRAY);

            int fgColor = preferences.getInt("fgcolor1_" + String.valueOf(appWidgetId), 0xFF333333);

            updateViews = new RemoteViews(context.getPackageName(), LayoutID);
            Bitmap bmp;
            // There are three states: paused (PauseTimer > 0) shows the start icon, running
            // (ServiceTimer > 0 and not paused) shows the stop icon, and idle shows the start
            // icon. The paused test comes first because a paused timer also has ServiceTimer set.
            if (timerPaused > 0)
                bmp = BitmapFactory.decodeResource(context.getResources(),
                        R.drawable.timer_start);
            else if (timer > 0)
                bmp = BitmapFactory.decodeResource(context.getResources(),
                        R.drawable.timer_stop);
            else
                bmp = BitmapFactory.decodeResource(context.getResources(),
                        R.drawable.timer_start);

            updateViews.setImageViewBitmap(R.id.imageView, ColorUtils.tintImage(bmp, fgColor));
            updateViews.setImageViewResource(R.id.widgetBackground, HelpFunctions.getWidgetBackgroundRound(bgColor));


            // Click actions follow the same state order. Paused or idle sends "WidgetStartTimer",
            // which TimerWidgetHandler treats as a resume or a fresh start, and running sends
            // "WidgetStopTimer". All three use request code 0, and the differing actions make them
            // distinct PendingIntents.
            if (timerPaused > 0) {
                Intent startIntent = new Intent(context.getApplicationContext(), TimerWidgetHandler.class);
                startIntent.setAction("WidgetStartTimer");
                startIntent.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                PendingIntent pi = PendingIntent.getActivity(context, 0, startIntent, PendingIntent.FLAG_IMMUTABLE);
                updateViews.setOnClickPendingIntent(R.id.timerWidget, pi);
            } else if (timer > 0) {
                Intent stopIntent = new Intent(context.getApplicationContext(), TimerWidgetHandler.class);
                stopIntent.setAction("WidgetStopTimer");
                stopIntent.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                PendingIntent pi = PendingIntent.getActivity(context, 0, stopIntent, PendingIntent.FLAG_IMMUTABLE);
                updateViews.setOnClickPendingIntent(R.id.timerWidget, pi);
            } else {
                Intent startIntent = new Intent(context.getApplicationContext(), TimerWidgetHandler.class);
                startIntent.setAction("WidgetStartTimer");
                startIntent.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                PendingIntent pi = PendingIntent.getActivity(context, 0, startIntent, PendingIntent.FLAG_IMMUTABLE);
                updateViews.setOnClickPendingIntent(R.id.timerWidget, pi);
            }

            return updateViews;
        }
        catch(Exception e)
        {
            // Any failure is written to the storage log and null is returned to updateAppWidget.
            LogToSD.write("TimerWidget", HelpFunctions.getStackTrace(e) + e.getMessage());
            return null;
        }
    }

    public static void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
                                       int appWidgetId) {
        updateAppWidget(context, appWidgetManager, appWidgetId, R.layout.timer_widget);
    }

    private static void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
                                       int appWidgetId,int LayoutID) {
        appWidgetManager.updateAppWidget(appWidgetId, buildUpdate(context,appWidgetId,LayoutID));
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // There may be multiple widgets active, so update all of them
        for (int appWidgetId : appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId,R.layout.timer_widget);
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);

        // Removes the colour keys of each deleted instance; commit writes them out synchronously.
        SharedPreferences.Editor preferences = context.getSharedPreferences("widgetsettings.xml", Context.MODE_PRIVATE).edit();
        for (int appWidgetId : appWidgetIds) {
            preferences.remove("bgcolor1_" + String.valueOf(appWidgetId));
            preferences.remove("fgcolor1_" + String.valueOf(appWidgetId));
        }

        preferences.commit();
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String intentAction = intent.getAction();
        // Handles the custom update action by redrawing every TimerWidget instance, and leaves
        // standard widget broadcasts to AppWidgetProvider.
        if(intentAction != null && intentAction.equals("com.caldanix.fieldservice.widget.UpdateTimerWidget"))
        {
            AppWidgetManager appWidgetManager =  AppWidgetManager.getInstance(context);
            onUpdate(context,appWidgetManager,appWidgetManager.getAppWidgetIds( new ComponentName(context.getPackageName(), TimerWidget.class.getName())));
        }
        else super.onReceive(context, intent);
    }

    /**
     * Short-lived service used as a refresh trigger. It redraws every TimerWidget instance with
     * the current timer state and then stops itself. START_NOT_STICKY keeps the system from
     * restarting it after it is killed, and onBind returns null so it cannot be bound.
     */
    public static class UpdateService extends Service {
        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            final AppWidgetManager gm = AppWidgetManager.getInstance(this);
            final int[] appIds = gm.getAppWidgetIds(new ComponentName(this, TimerWidget.class));
            for (int appWidgetId : appIds) {
                updateAppWidget(this, gm, appWidgetId,R.layout.timer_widget);
            }

            stopSelf();

            return START_NOT_STICKY;
        }

        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }
    }
}
