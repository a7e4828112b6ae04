/*
 * Builds and pushes the views for home-screen widgets that show the current month's report
 * figures, read from a Realm database. Three entry points do this: the public static
 * updateAppWidget, the provider callbacks onReceive and onUpdate, and UpdateService. Each one
 * reads the current service year and month, then calls buildUpdate for each widget id through the
 * private updateAppWidget. When a ministry or service data file still exists, each entry point
 * first empties Realm, loads the files asynchronously through FileManager, and refreshes widgets
 * only in the completion callback. Per-widget colours and sizes live in "widgetsettings.xml" under
 * keys ending in the widget id.
 */
package com.caldanix.fieldservice;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import com.caldanix.fieldservice.activities.servicereport.AddReportTime;
import com.caldanix.fieldservice.helpfunctions.FileManager;
import com.caldanix.fieldservice.helpfunctions.HelpFunctions;
import com.caldanix.fieldservice.helpfunctions.PublicConstants.whenShowRBC;
import com.caldanix.fieldservice.internal.ministry.MinistryManager;
import com.caldanix.fieldservice.internal.report.MinistryPlannerManager;
import com.caldanix.fieldservice.internal.report.MonthReport;
import com.caldanix.fieldservice.internal.report.PublicationManager;
import com.caldanix.fieldservice.internal.report.ServiceReportManager;
import com.caldanix.fieldservice.internal.report.ServiceSession;
import com.caldanix.fieldservice.internal.report.Time;
import com.caldanix.fieldservice.internal.report.YearReport;
import com.caldanix.fieldservice.realm.RealmHelper;
import com.caldanix.fieldservice.utils.LogToSD;
import com.caldanix.fieldservice.utils.ReportUtils;

import io.realm.Realm;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Layouts are not fixed per id here; each widget's layout comes from its AppWidgetProviderInfo,
 * with a per-component default when that info is null.
 */
public class MonthReportWidgetBase extends AppWidgetProvider 
{
	/**
	 * Returns a complete RemoteViews for one widget id: global settings, then per-widget colours
	 * and sizes, then visibility, labels, text sizes, values and the click intent. A null
	 * monthReport, or one whose month differs from today's, shows placeholders instead of figures.
	 */
	@SuppressLint("NewApi")
	private static RemoteViews buildUpdate(Context context, int appWidgetId, ServiceSession monthReport, boolean isPioneer, int layoutId, boolean boolOnlyShowDoneMinistry)
	{
		// Called before any context.getString below, so every label is fetched after it has run.
		HelpFunctions.setLanguage(context);
		
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

		// True only when inputMode is "hhmm", which is also the value used when the key is absent;
		// the same flag is passed for both boolean arguments of Time.timeToString.
		boolean boolShowTenthsOfHours = sharedPref.getString("inputMode", "hhmm").equals("hhmm");

		// The large layout is recognised only by identity with monthreport_widget; any other
		// layout id, such as the 4x1 default, takes the small-widget branches and defaults.
		boolean boolLargeWidget = layoutId == R.layout.monthreport_widget;
		// Density 0, also the default, counts as collapsed and hides the placements, RV and video
		// rows below.
		boolean boolCollapsed = (sharedPref.getInt("ReportDensity", 0) == 0);
		
		SharedPreferences widgetPrefs = context.getSharedPreferences("widgetsettings.xml",
				Context.MODE_PRIVATE);

		// Keys are a prefix plus the widget id, e.g. "bgcolor1_42" for widget 42; until a value is
		// saved for that id, the ARGB defaults apply.
		int intBackground1 = widgetPrefs.getInt("bgcolor1_"
				+ String.valueOf(appWidgetId), 0xffF3F3F3);
		boolean isTransparent = widgetPrefs.getBoolean("transparent_"
				+ String.valueOf(appWidgetId), false);
		int intTextHeadingColor = widgetPrefs.getInt("fontcolor1_" + String.valueOf(appWidgetId), 0xff888888);
		int intTextColor = widgetPrefs.getInt("fontcolor2_" + String.valueOf(appWidgetId), 0xff33B5E5);
		
		// Default sizes: large layout 18 for fontsize1 and 14 for fontsize2, small layout 22 and
		// 18.
		int intTextHeadingSize = widgetPrefs.getInt("fontsize1_" + String.valueOf(appWidgetId), boolLargeWidget ? 18 : 22);
		int intTextSize = widgetPrefs.getInt("fontsize2_" + String.valueOf(appWidgetId), boolLargeWidget ? 14 : 18);
		
		boolean boolShowVideos = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("showVideo", false);
		// This setting is read from the "MyPrefsSettings" file, not from the default preferences
		// used above.
		String stringShowRBCSetting = context.getSharedPreferences("MyPrefsSettings", Context.MODE_PRIVATE).getString("whenShowRBC", "pioneer");
		
		// Any stored value other than "never" or "always", including the default "pioneer", leaves
		// eWhenPioneer.
		whenShowRBC e_whenShowRBC = whenShowRBC.eWhenPioneer;
		if (stringShowRBCSetting.equals("never")) e_whenShowRBC = whenShowRBC.eNever;
		else if (stringShowRBCSetting.equals("always")) e_whenShowRBC = whenShowRBC.eAlways;

		RemoteViews updateViews = new RemoteViews(context.getPackageName(), layoutId);

		// Shown for eAlways, or for eWhenPioneer when isPioneer is true; eNever stays hidden
		// unless the check below applies.
		boolean isShowRBC = false;
		if (e_whenShowRBC == whenShowRBC.eAlways)
		{
			isShowRBC = true;
		}
		else if ((e_whenShowRBC == whenShowRBC.eWhenPioneer) && isPioneer)
		{
			isShowRBC = true;
		}

		// Always show RBC hours once some have been reported
		if (!isShowRBC && (monthReport != null) && (monthReport.getRbcHours().getTime() > 0))
		{
			isShowRBC = true;
		}
		
		// Collapsed mode hides four rows and expanded mode shows them; in expanded mode the video
		// row is then decided again by showVideo.
		if (boolCollapsed)
		{
			updateViews.setViewVisibility(R.id.llPlacements, View.GONE);
			updateViews.setViewVisibility(R.id.llRV, View.GONE);
			updateViews.setViewVisibility(R.id.llVideoShowings, View.GONE);
			updateViews.setViewVisibility(R.id.llVideos, View.GONE);
		}
		else
		{
			updateViews.setViewVisibility(R.id.llPlacements, View.VISIBLE);
			updateViews.setViewVisibility(R.id.llRV, View.VISIBLE);
			updateViews.setViewVisibility(R.id.llVideoShowings, View.VISIBLE);
			updateViews.setViewVisibility(R.id.llVideos, View.VISIBLE);
		}
		// The RBC row's visibility depends only on isShowRBC, not on density.
		updateViews.setViewVisibility(R.id.llRBCHours, isShowRBC ? View.VISIBLE : View.GONE);

		// This must run after the expanded branch above, which sets llVideos to VISIBLE; run
		// earlier, showVideo=false would be overwritten.
		if (!boolCollapsed)
		{
			updateViews.setViewVisibility(R.id.llVideos, boolShowVideos ? View.VISIBLE : View.GONE);
		}

		// Stays false for a null report, which routes the figures to the placeholder branch
		// further down.
		boolean boolCurrentMonth = false;
		if (monthReport != null)
		{
			Calendar monthReportCalendar = Calendar.getInstance();
			Calendar currentDateCalendar = Calendar.getInstance();
			monthReportCalendar.setTime(monthReport.getDate());

			// Only the Calendar.MONTH values (0 to 11) are compared, e.g. both 2 for March; the
			// year field is not read.
			int monthReportMonth = monthReportCalendar.get(Calendar.MONTH);
			int currentMonth = currentDateCalendar.get(Calendar.MONTH);
			boolCurrentMonth = (monthReportMonth == currentMonth);
		}
		
		// Formats today's date, not the report's, as the standalone month name plus year in the
		// default locale.
		SimpleDateFormat monthFormatter = new SimpleDateFormat("LLLL yyyy");
		Locale locale = Locale.getDefault();
		Date dateTest = new Date();
		String strOut = monthFormatter.format(dateTest);

		// Upper-cases only the first character using the default locale, e.g. "januar 2030"
		// becomes "Januar 2030"; the length check skips an empty result, which setCharAt would
		// reject.
		StringBuilder sb = new StringBuilder(strOut);
		if (sb.length() > 0)
		{
			sb.setCharAt(0, strOut.substring(0, 1).toUpperCase(locale).charAt(0));
		}
		strOut = sb.toString();
		
		updateViews.setTextViewText(R.id.txtMonth, strOut);
		updateViews.setTextColor(R.id.txtMonth, intTextColor);

		// The helper maps the background colour and transparency flag to a drawable resource.
		updateViews.setImageViewResource(R.id.widgetBackground, HelpFunctions.getWidgetBackground(intBackground1, isTransparent));

		// Both layouts label their figures in the heading colour; the large one also sizes the labels.
		if (boolOnlyShowDoneMinistry)
		{
			// In done-ministry mode the hours label names the yes/no indicator shown in txtHours
			// instead of hours.
			updateViews.setTextViewText(R.id.lblHours, context.getString(R.string.done_ministry));
		}
		else
		{
			updateViews.setTextViewText(R.id.lblHours, context.getString(R.string.strHoursBig));
		}
		updateViews.setTextColor(R.id.lblHours, intTextHeadingColor);

		updateViews.setTextViewText(R.id.lblRBC, context.getString(R.string.strRBCHours));
		updateViews.setTextColor(R.id.lblRBC, intTextHeadingColor);

		updateViews.setTextViewText(R.id.lblVideos, context.getString(R.string.strVideosBig));
		updateViews.setTextColor(R.id.lblVideos, intTextHeadingColor);

		updateViews.setTextViewText(R.id.lblRV, context.getString(R.string.strReturnVisitsBig));
		updateViews.setTextColor(R.id.lblRV, intTextHeadingColor);

		updateViews.setTextViewText(R.id.lblStudies, context.getString(R.string.strStudiesBig));
		updateViews.setTextColor(R.id.lblStudies, intTextHeadingColor);

		updateViews.setTextViewText(R.id.lblPublications, context.getString(R.string.publicationsCapital));
		updateViews.setTextColor(R.id.lblPublications, intTextHeadingColor);
		
		updateViews.setTextViewText(R.id.lblVideoShowings, context.getString(R.string.videoShowingsCapital));
		updateViews.setTextColor(R.id.lblVideoShowings, intTextHeadingColor);

		// In both branches textHeadingSize takes the fontsize2 value and textSize the fontsize1
		// value. With large-layout defaults, labels get 14sp and figures and month 18sp; the small
		// layout sizes only figures (22sp default) and month (18sp default).
		if (boolLargeWidget)
		{
			int textHeadingSize = intTextSize;
			int textSize = intTextHeadingSize;
			setTextSize(updateViews, R.id.lblHours, textHeadingSize);
			setTextSize(updateViews, R.id.lblRBC, textHeadingSize);
			setTextSize(updateViews, R.id.lblVideos, textHeadingSize);
			setTextSize(updateViews, R.id.lblRV, textHeadingSize);
			setTextSize(updateViews, R.id.lblStudies, textHeadingSize);
			setTextSize(updateViews, R.id.lblPublications, textHeadingSize);
			setTextSize(updateViews, R.id.lblVideoShowings, textHeadingSize);
			setTextSize(updateViews, R.id.txtHours, textSize);
			setTextSize(updateViews, R.id.txtRBC, textSize);
			setTextSize(updateViews, R.id.txtVideos, textSize);
			setTextSize(updateViews, R.id.txtRV, textSize);
			setTextSize(updateViews, R.id.txtStudies, textSize);
			setTextSize(updateViews, R.id.txtPublications, textSize);
			setTextSize(updateViews, R.id.txtVideoShowings, textSize);
			
			setTextSize(updateViews, R.id.txtMonth, textSize);
		}
		else
		{
			int textHeadingSize = intTextSize;
			int textSize = intTextHeadingSize;
			setTextSize(updateViews, R.id.txtHours, textSize);
			setTextSize(updateViews, R.id.txtRBC, textSize);
			setTextSize(updateViews, R.id.txtVideos, textSize);
			setTextSize(updateViews, R.id.txtRV, textSize);
			setTextSize(updateViews, R.id.txtStudies, textSize);
			setTextSize(updateViews, R.id.txtVideoShowings, textSize);
			setTextSize(updateViews, R.id.txtPublications, textSize);
			setTextSize(updateViews, R.id.txtMonth, textHeadingSize);
		}
		
		// Real figures need both a report and a matching month; every other case falls to the
		// placeholders.
		if ((monthReport != null) && boolCurrentMonth)
		{
			if (boolOnlyShowDoneMinistry)
			{
				// Shows U+2713 (check mark) when getDoneMinistry is true, otherwise U+2A09.
				updateViews.setTextViewText(R.id.txtHours, monthReport.getDoneMinistry() ? "\u2713" : "\u2A09");
			}
			else
			{
				// Hours and RBC use the same two display flags derived from inputMode.
				updateViews.setTextViewText(R.id.txtHours, Time.timeToString(monthReport.getHours(), boolShowTenthsOfHours, boolShowTenthsOfHours));
			}
			updateViews.setTextViewText(R.id.txtRBC, Time.timeToString(monthReport.getRbcHours(), boolShowTenthsOfHours, boolShowTenthsOfHours));
			updateViews.setTextViewText(R.id.txtVideos, String.valueOf(monthReport.getDvds()));
			updateViews.setTextViewText(R.id.txtRV, String.valueOf(monthReport.getRetVisits()));
			// Studies come from a static helper on ServiceSession rather than a plain getter,
			// unlike the other counts.
			updateViews.setTextViewText(R.id.txtStudies, ServiceSession.getStudiesAsString(monthReport));
			updateViews.setTextViewText(R.id.txtVideoShowings, String.valueOf(monthReport.getVideoShowings()));
			updateViews.setTextViewText(R.id.txtPublications, String.valueOf(monthReport.getPlacements()));
		}
		else
		{
			// Done-ministry mode shows "-" rather than "0", so "no data" is not read as "not
			// done".
			if (boolOnlyShowDoneMinistry)
			{
				updateViews.setTextViewText(R.id.txtHours, "-");
			}
			else
			{
				updateViews.setTextViewText(R.id.txtHours, "0");
			}
			updateViews.setTextViewText(R.id.txtRBC, "0");
			updateViews.setTextViewText(R.id.txtVideos, "0");
			updateViews.setTextViewText(R.id.txtRV, "0");
			updateViews.setTextViewText(R.id.txtStudies, "0");
			updateViews.setTextViewText(R.id.txtVideoShowings, "0");
			updateViews.setTextViewText(R.id.txtPublications, "0");
		}
		// Value colours are set after both branches, so placeholders get the same colour as real
		// figures.
		updateViews.setTextColor(R.id.txtHours, intTextColor);
		updateViews.setTextColor(R.id.txtRBC, intTextColor);
		updateViews.setTextColor(R.id.txtVideos, intTextColor);
		updateViews.setTextColor(R.id.txtRV, intTextColor);
		updateViews.setTextColor(R.id.txtStudies, intTextColor);
		updateViews.setTextColor(R.id.txtVideoShowings, intTextColor);
		updateViews.setTextColor(R.id.txtPublications, intTextColor);

		// Tapping any part of the widget root opens AddReportTime with the LoadFile extra.
		Intent fillIntent = new Intent(context, AddReportTime.class);
		fillIntent.putExtra("LoadFile", true);
		fillIntent.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
		// Setting the intent's own URI form as its data must come after putExtra and setFlags, so
		// that the extra and flags become part of the data that PendingIntent matching compares.
		fillIntent.setData(Uri.parse(fillIntent.toUri(Intent.URI_INTENT_SCHEME)));

		// Request code 0 with FLAG_UPDATE_CURRENT reuses one matching PendingIntent and replaces
		// its extras on each rebuild; FLAG_IMMUTABLE prevents the receiving side from altering the
		// intent.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, fillIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		updateViews.setOnClickPendingIntent(R.id.monthReportWidget, pendingIntent);
		
		return updateViews;
	}

	/**
	 * Sizes are in scaled pixels, so the user's system font scale also applies.
	 */
	private static void setTextSize(RemoteViews updateViews, int id, int textSize)
	{
		updateViews.setTextViewTextSize(id, TypedValue.COMPLEX_UNIT_SP, textSize);
	}
	
	/**
	 * Decides whether txtHours shows only the done-ministry indicator. It reads density, loads
	 * today's service year and month from the given Realm, and leaves the decision to ReportUtils.
	 * The caller owns the Realm and must keep it open for this call.
	 */
	private static boolean onlyShowDoneMinistry(Context context, Realm currState)
	{
		// Get current report density from settings
		int intDensity = PreferenceManager.getDefaultSharedPreferences(context).getInt("ReportDensity", 0);
		boolean boolOnlyShowDoneMinistry = false;
		ServiceReportManager serviceReportManager = ServiceReportManager.getInstance(currState);
		Date date = new Date();
		YearReport year = ServiceReportManager.getInstance(currState).getServiceYear(currState, date);
		MonthReport month = year.getMonthReport(date);
		boolOnlyShowDoneMinistry = ReportUtils.showOnlyBeenOutInMinistryMonth(intDensity, year, month, serviceReportManager, date);
		return boolOnlyShowDoneMinistry;
	}
	
	/**
	 * Refreshes a single widget id. A null provider info falls back to the large layout. Any
	 * exception thrown on this thread is written to the log file and not rethrown, so the widget
	 * simply keeps its previous views.
	 */
	public static void updateAppWidget(final Context context, AppWidgetManager appWidgetManager, final int appWidgetId)
	{
		AppWidgetProviderInfo appWidgetInfo = appWidgetManager.getAppWidgetInfo(appWidgetId);
		int layoutId = (appWidgetInfo == null) ? R.layout.monthreport_widget : appWidgetInfo.initialLayout;
		try
		{
			// If either legacy file exists, the import branch runs instead of reading Realm
			// directly.
			boolean isFileThere = MinistryManager.ministryFileExists(context) || ServiceReportManager.serviceFileExists(context);
			if (!isFileThere)
			{
				Realm currState = Realm.getDefaultInstance();
				boolean boolOnlyShowDoneMinistry = onlyShowDoneMinistry(context, currState);
				try
				{
					Date date = new Date();
					// The widget is updated inside the try because monthReport comes from this
					// Realm, and Realm objects cannot be read once their instance is closed.
					boolean isPioneer = ServiceReportManager.getInstance(currState).getServiceYear(currState, date).isPioneer(date);
					ServiceSession monthReport = ServiceReportManager.getInstance(currState).getServiceYear(currState, date).getMonth(date);
					updateAppWidget(context, appWidgetManager, appWidgetId, monthReport, isPioneer, layoutId, boolOnlyShowDoneMinistry);
				}
				finally
				{
					currState.close();
				}
			}
			else
			{
				// Old data files exist: clear the database and import them first
				Realm currState = RealmHelper.getRealmInstance(context);
				try
				{
					// Empties every Realm table before the import, so rows from the files are not
					// added on top of existing ones.
					currState.executeTransaction(new Realm.Transaction()
					{
						@Override
						public void execute(Realm bgRealm)
						{
							bgRealm.deleteAll();
						}
					});
				}
				finally
				{
					currState.close();
				}
				// Copy captured by the anonymous callback below.
				final int finalLayoutId = layoutId;
				// The callback may run later; the widget keeps its old views until it does.
				FileManager.loadInternalFiles(context, new FileManager.LoadOperationInterface()
				{
					@Override
					public void onFileOperationComplete(int returnVal)
					{
						// Opens a fresh instance because the one used for deleteAll was closed
						// before the load began.
						Realm currState = RealmHelper.getRealmInstance(context);
						try
						{
							// Only 0 continues; for any other value the database stays emptied,
							// the files remain, and the widget is not refreshed.
							if (returnVal == 0)
							{
								currState.executeTransaction(new Realm.Transaction()
								{
									@Override
									public void execute(Realm bgRealm)
									{
										// Both imports run in one transaction, so they commit
										// together or not at all.
										PublicationManager.getInstance(bgRealm).loadFromFile(context);
										MinistryPlannerManager.getInstance(bgRealm).loadFromFile(context);
									}
								});
								// Files are deleted only after the import commits, so later
								// refreshes take the direct Realm branch; if the transaction
								// throws, the files remain for the next attempt.
								ServiceReportManager.deleteServiceFile(context);
								MinistryManager.deleteMinistryFile(context);
								boolean boolOnlyShowDoneMinistry = onlyShowDoneMinistry(context, currState);
								Date date = new Date();
								boolean isPioneer = ServiceReportManager.getInstance(currState).getServiceYear(currState, date).isPioneer(date);
								ServiceSession monthReport = ServiceReportManager.getInstance(currState).getServiceYear(currState, date).getMonth(date);
								updateAppWidget(context, appWidgetManager, appWidgetId, monthReport, isPioneer, finalLayoutId, boolOnlyShowDoneMinistry);
							}
						}
						finally
						{
							currState.close();
						}
					}
				}, "Widget");
			}
		}
		catch (Exception e)
		{
			LogToSD.write(e.getMessage(), HelpFunctions.getStackTrace(e));
		}
	}

	/**
	 * Builds the views for one id and hands them to the manager, which replaces that widget's
	 * whole view.
	 */
	private static void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId, ServiceSession monthReport, boolean isPioneer, int layoutId, boolean boolOnlyShowDoneMinistry)
	{
		appWidgetManager.updateAppWidget(appWidgetId, buildUpdate(context, appWidgetId, monthReport, isPioneer, layoutId, boolOnlyShowDoneMinistry));
	}

	/**
	 * Removes the bgcolor and fontcolor keys for each deleted id; commit writes them synchronously
	 * before returning.
	 */
	@Override
	public void onDeleted(Context context, int[] appWidgetIds)
	{
		super.onDeleted(context, appWidgetIds);

		SharedPreferences widgetPrefs = context
				.getSharedPreferences("widgetsettings.xml",
						Context.MODE_PRIVATE);

		SharedPreferences.Editor prefsEditor = widgetPrefs.edit();
		for (int widgetId : appWidgetIds)
		{
			prefsEditor.remove("bgcolor1_" + String.valueOf(widgetId));
			prefsEditor.remove("bgcolor2_" + String.valueOf(widgetId));
			prefsEditor.remove("fontcolor1_" + String.valueOf(widgetId));
			prefsEditor.remove("fontcolor2_" + String.valueOf(widgetId));
		}
		prefsEditor.commit();
	}

	@Override
	public void onDisabled(Context context)
	{
		super.onDisabled(context);
	}

	@Override
	public void onEnabled(Context context)
	{
		super.onEnabled(context);
	}

	/**
	 * The custom action refreshes widgets of both component classes; all other broadcasts go to
	 * AppWidgetProvider's normal dispatch.
	 */
	@Override
	public void onReceive(Context context, Intent intent)
	{
		final String action = intent.getAction();
		if (action != null && action.equals("com.caldanix.fieldservice.widget.UpdateMonthReport"))
		{
			AppWidgetManager gm = AppWidgetManager.getInstance(context);
			int[] ids3 = gm.getAppWidgetIds(new ComponentName(context, MonthReportWidget.class));
			int[] ids4 = gm.getAppWidgetIds(new ComponentName(context, MonthReportWidget4x1.class));
			// A null id array counts as length 0; e.g. 2 large and 1 small widget give an array of
			// 3, filled large ids first.
			int[] ids = new int[(ids3 != null ? ids3.length : 0) + (ids4 != null ? ids4.length : 0)];
			int count = 0;
			if (ids3 != null)
			{
				for (int i : ids3)
				{
					ids[count++] = i;
				}
			}
			if (ids4 != null)
			{
				for (int i : ids4)
				{
					ids[count++] = i;
				}
			}
			// onUpdate looks up both id sets again itself, so this array reaches it only as the
			// appWidgetIds parameter.
			onUpdate(context, gm, ids);
		}
		else
		{
			super.onReceive(context, intent);
		}
	}

	/**
	 * Refreshes every widget of both classes, whatever ids were passed in. Report data is read
	 * once and shared across all widgets; large ids default to monthreport_widget and 4x1 ids to
	 * monthreport4x1_widget.
	 */
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
	{
		AppWidgetManager gm = AppWidgetManager.getInstance(context);
		int[] ids3 = gm.getAppWidgetIds(new ComponentName(context, MonthReportWidget.class));
		int[] ids4 = gm.getAppWidgetIds(new ComponentName(context, MonthReportWidget4x1.class));
		// With no widgets placed, nothing is read or imported.
		if (ids3.length + ids4.length > 0)
		{
			if (!MinistryManager.ministryFileExists(context) && !ServiceReportManager.serviceFileExists(context))
			{
				Realm currState = RealmHelper.getRealmInstance(context);
				try
				{
					Date date = new Date();
					boolean isPioneer = ServiceReportManager.getInstance(currState).getServiceYear(currState, date).isPioneer(date);
					ServiceSession monthReport = ServiceReportManager.getInstance(currState).getServiceYear(currState, date).getMonth(date);
					// Computed once per refresh rather than per widget, since it depends only on
					// today's data and density.
					boolean boolOnlyShowDoneMinistry = onlyShowDoneMinistry(context, currState);
					for (int appWidgetId : ids3)
					{
						AppWidgetProviderInfo appWidgetInfo = gm.getAppWidgetInfo(appWidgetId);
						int layoutId = (appWidgetInfo == null) ? R.layout.monthreport_widget : appWidgetInfo.initialLayout;
						updateAppWidget(context, gm, appWidgetId, monthReport, isPioneer, layoutId, boolOnlyShowDoneMinistry);
					}
					for (int appWidgetId : ids4)
					{
						AppWidgetProviderInfo appWidgetInfo = gm.getAppWidgetInfo(appWidgetId);
						int layoutId = (appWidgetInfo == null) ? R.layout.monthreport4x1_widget : appWidgetInfo.initialLayout;
						updateAppWidget(context, gm, appWidgetId, monthReport, isPioneer, layoutId, boolOnlyShowDoneMinistry);
					}
				}
				finally
				{
					currState.close();
				}
			}
			else
			{
				// Old data files exist: clear the database and import them first
				Realm currState = Realm.getDefaultInstance();
				try
				{
					// Same clear-then-import sequence as the static path, run once for all widgets
					// instead of once per id.
					currState.executeTransaction(new Realm.Transaction()
					{
						@Override
						public void execute(Realm bgRealm)
						{
							bgRealm.deleteAll();
						}
					});
				}
				finally
				{
					currState.close();
				}
				FileManager.loadInternalFiles(context, new FileManager.LoadOperationInterface()
				{
					@Override
					public void onFileOperationComplete(int returnVal)
					{
						Realm currState = Realm.getDefaultInstance();
						try
						{
							// Only 0 leads to the import and refresh; otherwise the emptied
							// database and the files are left as they are.
							if (returnVal == 0)
							{
								currState.executeTransaction(new Realm.Transaction()
								{
									@Override
									public void execute(Realm bgRealm)
									{
										PublicationManager.getInstance(bgRealm).loadFromFile(context);
										MinistryPlannerManager.getInstance(bgRealm).loadFromFile(context);
									}
								});
								// Deletion follows the committed import, so a failed transaction
								// leaves the files for a retry.
								ServiceReportManager.deleteServiceFile(context);
								MinistryManager.deleteMinistryFile(context);
								Date date = new Date();
								boolean isPioneer = ServiceReportManager.getInstance(currState).getServiceYear(currState, date).isPioneer(date);
								ServiceSession monthReport = ServiceReportManager.getInstance(currState).getServiceYear(currState, date).getMonth(date);
								boolean boolOnlyShowDoneMinistry = onlyShowDoneMinistry(context, currState);
								// Both loops capture ids3, ids4 and gm from the enclosing call, so
								// widgets added while the load runs are not included.
								for (int appWidgetId : ids3)
								{
									AppWidgetProviderInfo appWidgetInfo = gm.getAppWidgetInfo(appWidgetId);
									int layoutId = (appWidgetInfo == null) ? R.layout.monthreport_widget : appWidgetInfo.initialLayout;

									updateAppWidget(context, gm, appWidgetId, monthReport, isPioneer, layoutId, boolOnlyShowDoneMinistry);
								}
								for (int appWidgetId : ids4)
								{
									AppWidgetProviderInfo appWidgetInfo = gm.getAppWidgetInfo(appWidgetId);
									int layoutId = (appWidgetInfo == null) ? R.layout.monthreport4x1_widget : appWidgetInfo.initialLayout;

									updateAppWidget(context, gm, appWidgetId, monthReport, isPioneer, layoutId, boolOnlyShowDoneMinistry);
								}
							}
						}
						catch (Exception e)
						{
							LogToSD.write(e.getMessage(), HelpFunctions.getStackTrace(e));
						}
						finally
						{
							currState.close();
						}
					}
				}, "SearchActivity");
			}
		}
		super.onUpdate(context, appWidgetManager, ids3);
	}

	/**
	 * Started service that performs the same full refresh as onUpdate. The stopService flag
	 * ensures exactly one place calls stopSelf: the outer finally for the direct path, or the load
	 * callback for the import path.
	 */
	public static class UpdateService extends Service
	{
		@Override
		public int onStartCommand(Intent intent, int flags, int startId)
		{
			boolean stopService = true;
			try
			{
				AppWidgetManager gm = AppWidgetManager.getInstance(this);
				int[] ids3 = gm.getAppWidgetIds(new ComponentName(this, MonthReportWidget.class));
				int[] ids4 = gm.getAppWidgetIds(new ComponentName(this, MonthReportWidget4x1.class));
				// With no widgets placed, the service does nothing and stops in the finally block.
				if (ids3.length + ids4.length > 0)
				{
					if (!MinistryManager.ministryFileExists(this) && !ServiceReportManager.serviceFileExists(this))
					{
						Realm currState = Realm.getDefaultInstance();
						try
						{
							Date date = new Date();
							boolean isPioneer = ServiceReportManager.getInstance(currState).getServiceYear(currState, date).isPioneer(date);
							ServiceSession monthReport = ServiceReportManager.getInstance(currState).getServiceYear(currState, date).getMonth(date);
							boolean boolOnlyShowDoneMinistry = onlyShowDoneMinistry(this, currState);
							for (int appWidgetId : ids3)
							{
								AppWidgetProviderInfo appWidgetInfo = gm.getAppWidgetInfo(appWidgetId);
								int layoutId = (appWidgetInfo == null) ? R.layout.monthreport_widget : appWidgetInfo.initialLayout;

								updateAppWidget(this, gm, appWidgetId, monthReport, isPioneer, layoutId, boolOnlyShowDoneMinistry);
							}
							for (int appWidgetId : ids4)
							{
								AppWidgetProviderInfo appWidgetInfo = gm.getAppWidgetInfo(appWidgetId);
								int layoutId = (appWidgetInfo == null) ? R.layout.monthreport4x1_widget : appWidgetInfo.initialLayout;

								updateAppWidget(this, gm, appWidgetId, monthReport, isPioneer, layoutId, boolOnlyShowDoneMinistry);
							}
						}
						finally
						{
							currState.close();
						}
					}
					else
					{
						// From here on the load callback is responsible for stopping the service
						stopService = false;
						Realm currState = Realm.getDefaultInstance();
						try
						{
							// Same clear-then-import sequence as in onUpdate.
							currState.executeTransaction(new Realm.Transaction()
							{
								@Override
								public void execute(Realm bgRealm)
								{
									bgRealm.deleteAll();
								}
							});
						}
						finally
						{
							currState.close();
						}
						
						FileManager.loadInternalFiles(this, new FileManager.LoadOperationInterface()
						{
							@Override
							public void onFileOperationComplete(int returnVal)
							{
								Realm currState = Realm.getDefaultInstance();
								try
								{
									// Any non-zero return skips the import and refresh, but the
									// finally block still stops the service.
									if (returnVal == 0)
									{
										currState.executeTransaction(new Realm.Transaction()
										{
											@Override
											public void execute(Realm bgRealm)
											{
												PublicationManager.getInstance(bgRealm).loadFromFile(UpdateService.this);
												MinistryPlannerManager.getInstance(bgRealm).loadFromFile(UpdateService.this);
											}
										});
										// Files are removed only after the transaction commits.
										ServiceReportManager.deleteServiceFile(UpdateService.this);
										MinistryManager.deleteMinistryFile(UpdateService.this);
										Date date = new Date();
										boolean isPioneer = ServiceReportManager.getInstance(currState).getServiceYear(currState, date).isPioneer(date);
										ServiceSession monthReport = ServiceReportManager.getInstance(currState).getServiceYear(currState, date).getMonth(date);
										boolean boolOnlyShowDoneMinistry = onlyShowDoneMinistry(UpdateService.this, currState);
										for (int appWidgetId : ids3)
										{
											AppWidgetProviderInfo appWidgetInfo = gm.getAppWidgetInfo(appWidgetId);
											int layoutId = (appWidgetInfo == null) ? R.layout.monthreport_widget : appWidgetInfo.initialLayout;

											updateAppWidget(UpdateService.this, gm, appWidgetId, monthReport, isPioneer, layoutId, boolOnlyShowDoneMinistry);
										}
										for (int appWidgetId : ids4)
										{
											AppWidgetProviderInfo appWidgetInfo = gm.getAppWidgetInfo(appWidgetId);
											int layoutId = (appWidgetInfo == null) ? R.layout.monthreport4x1_widget : appWidgetInfo.initialLayout;

											updateAppWidget(UpdateService.this, gm, appWidgetId, monthReport, isPioneer, layoutId, boolOnlyShowDoneMinistry);
										}
									}
								}
								catch (Exception e)
								{
									// Logged rather than rethrown so the finally block still runs.
									LogToSD.write(e.getMessage(), HelpFunctions.getStackTrace(e));
								}
								finally
								{
									currState.close();
									// Stopping here, after close, also runs when the load result
									// is non-zero or the refresh throws, so the service never
									// stays running after the callback.
									stopSelf();
								}
							}
						}, "SearchActivity");
					}
				}
			}
			catch (Exception e)
			{
				// Also catches failures before stopService is cleared, which then still leads to
				// stopSelf below.
				LogToSD.write(e.getMessage(), HelpFunctions.getStackTrace(e));
			}
			finally
			{
				// False only once the import path has handed stopping to the load callback.
				if (stopService)
				{
					stopSelf();
				}
			}
			// The system will not restart the service with a null intent if it is killed.
			return START_NOT_STICKY;
		}

		/**
		 * Only started, never bound; returning null refuses binding.
		 */
		@Override
		public IBinder onBind(Intent intent)
		{
			return null;
		}
	}
}
