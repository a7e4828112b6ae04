/*
 * Home-screen widget that shows a tinted add-placements button; tapping it launches
 * PublicationCounterWidgetHandler, which records one tract. Each instance keeps its own background
 * and foreground colours in "widgetsettings.xml" under keys suffixed with the widget id. These
 * colours are read on every redraw and removed when the instance is deleted. Redraws come either
 * from the system's onUpdate or from a custom "UpdateTimerWidget" broadcast, and both paths go
 * through updateAppWidget into buildUpdate.
 */
package com.caldanix.fieldservice;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.widget.RemoteViews;

import com.caldanix.fieldservice.helpfunctions.HelpFunctions;
import com.caldanix.fieldservice.utils.ColorUtils;
import com.caldanix.fieldservice.utils.LogToSD;

/**
 * Implementation of App Widget functionality.
 */
public class PublicationCounterWidget extends AppWidgetProvider {

    /**
     * Builds the views for one widget instance; any exception is written to the storage log and
     * null is returned to updateAppWidget.
     */
    @SuppressLint("NewApi")
    private static RemoteViews buildUpdate(Context context, int appWidgetId, int LayoutID) {

        try {
            HelpFunctions.setLanguage(context);
            SharedPreferences preferences = context.getSharedPreferences("widgetsettings.xml", Context.MODE_PRIVATE);

            // Instances with no saved colours fall back to a light gray background and a dark gray
            // (0xFF333333) icon.
            int bgColor = preferences.getInt("bgcolor1_" + String.valueOf(appWidgetId), Color.LTGRAY);

            int fgColor = preferences.getInt("fgcolor1_" + String.valueOf(appWidgetId), 0xFF333333);

            RemoteViews updateViews = new RemoteViews(context.getPackageName(), LayoutID);
            Bitmap bmp = BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.widget_add_placements);

            // The icon bitmap is tinted with the foreground colour, and HelpFunctions picks the
            // rounded background resource from the background colour.
            updateViews.setImageViewBitmap(R.id.imageView, ColorUtils.tintImage(bmp, fgColor));
            updateViews.setImageViewResource(R.id.widgetBackground, HelpFunctions.getWidgetBackgroundRound(bgColor));

            // The action "WidgetAddPublication" is the one PublicationCounterWidgetHandler checks
            // before adding a tract. Every instance builds the same intent with request code 0, so
            // all instances share one PendingIntent.
            Intent addPublicationIntent = new Intent(context.getApplicationContext(), PublicationCounterWidgetHandler.class);
            addPublicationIntent.setAction("WidgetAddPublication");
            addPublicationIntent.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

            PendingIntent pi = PendingIntent.getActivity(context, 0, addPublicationIntent, PendingIntent.FLAG_IMMUTABLE);
            updateViews.setOnClickPendingIntent(R.id.placementsWidget, pi);

            return updateViews;
        }
        catch(Exception e)
        {
            LogToSD.write("TimerWidget", HelpFunctions.getStackTrace(e) + e.getMessage());
            return  null;
        }
    }

    /**
     * Public entry point that always uses the publication_counter_widget layout.
     */
    public static void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
                                int appWidgetId) {

        updateAppWidget(context, appWidgetManager, appWidgetId, R.layout.publication_counter_widget);
    }

    private static void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
                                       int appWidgetId, int LayoutID) {


        appWidgetManager.updateAppWidget(appWidgetId, buildUpdate(context, appWidgetId, LayoutID));
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);

        // Drops the colour keys of each deleted instance; commit writes them out synchronously
        // before the method returns.
        SharedPreferences.Editor preferences = context.getSharedPreferences("widgetsettings.xml", Context.MODE_PRIVATE).edit();
        for (int appWidgetId : appWidgetIds) {
            preferences.remove("bgcolor1_" + String.valueOf(appWidgetId));
            preferences.remove("fgcolor1_" + String.valueOf(appWidgetId));
        }

        preferences.commit();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String intentAction = intent.getAction();
        // The update action is not a standard widget broadcast, so it is handled here by
        // refreshing every instance of this provider. Every other intent goes to
        // AppWidgetProvider, which dispatches it to onUpdate, onDeleted and the other callbacks.
        if(intentAction != null && intentAction.equals("com.caldanix.fieldservice.widget.UpdateTimerWidget"))
        {
            AppWidgetManager appWidgetManager =  AppWidgetManager.getInstance(context);
            onUpdate(context,appWidgetManager,appWidgetManager.getAppWidgetIds( new ComponentName(context.getPackageName(), PublicationCounterWidget.class.getName())));
        }
        else super.onReceive(context, intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // There may be multiple widgets active, so update all of them
        for (int appWidgetId : appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId, R.layout.publication_counter_widget);
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
    }

}
