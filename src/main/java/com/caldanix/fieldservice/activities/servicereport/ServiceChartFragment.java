/*
 * Shows one statistic of the service report as a line chart with one line per service year, and
 * fills text fields with the best month of each statistic across those years. A Realm instance is
 * opened in onAttach and closed in onDetach, and every report lookup goes through it. The host
 * activity must implement ChartUpdateListner, which decides which years are drawn. The accumulate
 * switch, updateChart and onCreateView all call setupChart, which reads the shared type,
 * accumulate and custom-time fields and rebuilds every data set from scratch.
 */
package com.caldanix.fieldservice.activities.servicereport;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.ColorTemplate;
import com.github.mikephil.charting.utils.Utils;
import com.caldanix.fieldservice.R;
import com.caldanix.fieldservice.internal.report.ServiceReportManager;
import com.caldanix.fieldservice.internal.report.ServiceSession;
import com.caldanix.fieldservice.internal.report.Time;
import com.caldanix.fieldservice.internal.report.YearReport;
import com.caldanix.fieldservice.ui.ThemeManager;

import io.realm.Realm;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Fragment whose host must implement ChartUpdateListner; onAttach throws ClassCastException
 * otherwise.
 */
public class ServiceChartFragment extends Fragment{

	/**
	 * Color resources for the year lines; the n-th drawn year gets entry n modulo seven, so an
	 * eighth year reuses the first color.
	 */
	public static final int[] MYCOLORS_COLORS = { R.color.my_chart_color1,
			R.color.my_chart_color2, R.color.my_chart_color3, R.color.my_chart_color4,
			R.color.my_chart_color5, R.color.my_chart_color6, R.color.my_chart_color7};
	private LineChart mChartView;
	/**
	 * Set in onAttach and cleared in onDetach; setupChart checks it for null and then draws every
	 * year.
	 */
	private ChartUpdateListner mChartListner;
	/**
	 * Opened in onAttach and closed in onDetach, so it is valid during onCreateView and is passed
	 * to every ServiceReportManager lookup.
	 */
	Realm realm;
	
	private TextView mtxtPublications;
	private TextView mtxtHours;
	private TextView mtxtBooks;
	private TextView mtxtTracts;
	private TextView mtxtBrochures;
	private TextView mtxtMags;
	private TextView mtxtVideoShowings;
	private TextView mtxtDVDs; 
	private TextView mtxtRVs;
	private TextView mtxtStudies;
	@SuppressLint("NewApi")
	final SimpleDateFormat mDateFormatMonth = new SimpleDateFormat("LLL yyyy");

	/**
	 * Twelve short month names in service-year order, so x index 0 is September; used as the
	 * chart's x labels.
	 */
	final ArrayList<String> mMonths = new ArrayList<String>();
	/**
	 * Selects the statistic that getValue returns: 0 to 8 are single counters, 9 is total time,
	 * and any other value plots zeros.
	 */
	int meStatisticsType = 0;
	/**
	 * These three flags come from ServiceReportManager in onCreateView and decide whether each
	 * custom time item is added to the type 9 total.
	 */
	private boolean countCustom1;
	private boolean countCustom2;
	private boolean countCustom3;
	/**
	 * When true, each month is plotted as the running sum of the year so far rather than as that
	 * month's own value.
	 */
	private boolean accumulatedValues = false;
	
	/**
	 * Binds views, applies report preferences, configures the chart, and then draws the chart and
	 * the best months. This relies on realm already being opened in onAttach.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.servicechartfragment, container, false);
		
		mtxtPublications = (TextView)v.findViewById(R.id.Placements);
		mtxtHours = (TextView)v.findViewById(R.id.ServiceHours);
		mtxtBooks = (TextView)v.findViewById(R.id.Books);
		mtxtTracts = (TextView)v.findViewById(R.id.Tracts);
		mtxtBrochures = (TextView)v.findViewById(R.id.Brochures);
		mtxtMags = (TextView)v.findViewById(R.id.Magazines);
		mtxtVideoShowings = (TextView)v.findViewById(R.id.VideoShowings);
		mtxtDVDs = (TextView)v.findViewById(R.id.Video);
		mtxtRVs = (TextView)v.findViewById(R.id.ReturnVisits);
		mtxtStudies = (TextView)v.findViewById(R.id.Studies);
		
		Switch switchAccumelated = (Switch) v.findViewById(R.id.switchAccumelated);
		// Each toggle rebuilds all data sets so every line switches between monthly and running
		// values.
		switchAccumelated.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				accumulatedValues = isChecked;
				setupChart();
			}
		});
		
		// Reads the custom-item flags once per view creation, so a later change to them is picked
		// up only when the view is recreated.
		ServiceReportManager srm = ServiceReportManager.getInstance(realm);
		
		countCustom1 = srm.isCustomItem1IsTime();
		countCustom2 = srm.isCustomItem2IsTime();
		countCustom3 = srm.isCustomItem3IsTime();
		
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// Report density 2 shows the detailed placement rows and 1 shows the summary row. Any
		// other value, including the default 0, hides both.
		int density = sharedPreferences.getInt("ReportDensity", 0);
		v.findViewById(R.id.llDetailedPlacements).setVisibility(density == 2 ? View.VISIBLE : View.GONE);
		v.findViewById(R.id.llPlacements).setVisibility(density == 1 ? View.VISIBLE : View.GONE);
		boolean showVideo = sharedPreferences.getBoolean("showVideo", false);
		// Only ever makes the video row visible; when the preference is false the row keeps the
		// visibility set in the layout.
		if (showVideo)
			v.findViewById(R.id.llVideo).setVisibility(View.VISIBLE);
		
	    mChartView = (LineChart) v.findViewById(R.id.chart_view);	    
	    // The left axis is not forced to start at zero, so its range follows the plotted values;
	    // the right axis is turned off.
	    mChartView.getAxisLeft().setStartAtZero(false);
	    mChartView.getAxisRight().setEnabled(false); 
	    mChartView.getXAxis().setDrawAxisLine(false);
	    
	 // background color
	    mChartView.setDrawGridBackground(false);
	    
	    // Marker shown over a touched point, displaying that point's y value.
	    MyMarkerView markerView = new MyMarkerView(getActivity(), R.layout.custom_marker_view);
	    mChartView.setMarkerView(markerView);
	    mChartView.setHighlightEnabled(true);
	    mChartView.setTouchEnabled(true);	    
	    
		// On a dark theme the axis labels are set to white so they stay readable; the light theme
		// keeps the chart defaults.
		if (!ThemeManager.isLightTheme(getContext())) {
			mChartView.getAxisLeft().setTextColor(Color.WHITE);
			mChartView.getXAxis().setTextColor(Color.WHITE);
		}
	    
	    // enable touch gestures
		mChartView.setDragEnabled(true); 
	    
	    // enable scaling and dragging

	    mChartView.setScaleEnabled(true);

	    // An empty description keeps the chart from drawing a description text.
	    mChartView.setDescription("");

	    mChartView.setPinchZoom(true);
	    mChartView.setHighlightEnabled(true);
	    	    
        DateFormatSymbols dfs = new DateFormatSymbols();
        // getShortMonths is zero-based from January, so (i + 8) % 12 maps i = 0 to index 8
        // (September) and i = 4 to index 0 (January).
        String months[] = dfs.getShortMonths();
        mMonths.clear();
        // service year starts in September
        for(int i = 0; i < 12 ; i++) {
            mMonths.add(months[(i + 8) % 12]);
        }  
        
	    // The chart is built before the best months are filled; both scan the same range of
	    // service years.
	    setupChart();
	    fillBestMonths();
		return v;
	}
	
	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);
		realm = Realm.getDefaultInstance();
		if(activity instanceof ChartUpdateListner)
			mChartListner = (ChartUpdateListner) activity;
		else
		{
			throw new ClassCastException(	activity.toString() + " must implemenet ChartUpdateListner");
		}
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		mChartListner = null;
		realm.close();
	}

	/**
	 * Fills in the best month of every statistic over all recorded service years
	 */
	private void fillBestMonths() {
		Calendar calendar = Calendar.getInstance();
		// The year of the date returned by date2ServiceYear for today is the upper bound of the
		// scanned range.
		calendar.setTime(ServiceReportManager.date2ServiceYear(new Date()));
        int syear = calendar.get(Calendar.YEAR);
        // In September, if the previous service year has data, the backward scan starts there and
        // the previous year is included.
        if (calendar.get(Calendar.MONTH) == Calendar.SEPTEMBER && !ServiceReportManager.getInstance(realm).getServiceYear(realm, syear - 1).isYearEmpty())
        	syear = syear - 1;
        
        // Steps back from the start year until it reaches a year with no data. The range syear + 1
        // up to the current year therefore holds the unbroken run of non-empty years. For example,
        // if 2023 is empty, 2024 and 2025 have data and the current year is 2025, then syear ends
        // at 2023.
        while (true)
        {
        	if (ServiceReportManager.getInstance(realm).getServiceYear(realm, syear).isYearEmpty())
        		break;
        	syear--;
        }
        // The start year itself was empty, so there is no data and every field keeps its layout
        // text.
        if (syear == calendar.get(Calendar.YEAR))
        	return;
        
        Date maxDateHours = null;
	    Date maxDatePlacements = null;
	    Date maxDateBooks = null;
	    Date maxDateTracts = null;
	    Date maxDateBrochures = null;
	    Date maxDateMagazines = null;
	    Date maxDateDvds = null;
	    Date maxDateVideoShowings = null;
	    Date maxDateRetVisits = null;
	    Date maxDateStudies = null;	
	    
	    // Each maximum starts at 0 and only a strictly larger value replaces it. Ties keep the
	    // earliest month, and the date stays null until a positive value is seen.
	    int maxHoursValue = 0;
	    int maxPlacementsValue = 0;
	    int maxBooksValue = 0;
	    int maxTractsValue = 0;
	    int maxBrochuresValue = 0;
	    int maxMagValue = 0;
	    int maxDvdsValue = 0;
	    int maxVideoShowingsValue = 0;
	    int maxRetVisitsValue = 0;
	    int maxStudiesValue = 0;
	    
        for (int index = syear + 1 ; index <= calendar.get(Calendar.YEAR); index++)
        {
        	YearReport yearReport = ServiceReportManager.getInstance(realm).getServiceYear(realm, index);
        	
        	for (int indexMonth = 1; indexMonth <= 12; indexMonth++)
        	{	        		
        		// indexMonth is a service month from 1 to 12, and serviceMonth2Month converts it
        		// to the calendar month that YearReport.getMonth expects.
        		ServiceSession sessReport = yearReport.getMonth(ServiceReportManager.serviceMonth2Month(indexMonth));
        		if (sessReport.getHours().getTime() > maxHoursValue)
        		{
        			maxHoursValue = sessReport.getHours().getTime();
        			// Builds the first day of that month. The year is set to the service year
        			// first and then replaced by serviceYear2Year, using the service year and the
        			// calendar month.
        			Calendar c = Calendar.getInstance();
        			c.set(Calendar.DAY_OF_MONTH, 1);
        			c.set(index, ServiceReportManager.serviceMonth2Month (indexMonth) - 1 , 1);
        			c.set(Calendar.YEAR,  ServiceReportManager.serviceYear2Year(index, c.get(Calendar.MONTH) + 1));
        			maxDateHours = c.getTime();
        		}
        		if (sessReport.getPlacements() > maxPlacementsValue)
        		{
        			maxPlacementsValue = sessReport.getPlacements();
        			Calendar c = Calendar.getInstance();
        			c.set(Calendar.DAY_OF_MONTH, 1);
        			c.set(index, ServiceReportManager.serviceMonth2Month (indexMonth) - 1 , 1);
        			c.set(Calendar.YEAR,  ServiceReportManager.serviceYear2Year(index, c.get(Calendar.MONTH) + 1));
        			maxDatePlacements = c.getTime();
        		}
        		if (sessReport.getBooks() > maxBooksValue)
        		{
        			maxBooksValue = sessReport.getBooks();
        			Calendar c = Calendar.getInstance();
        			c.set(Calendar.DAY_OF_MONTH, 1);
        			c.set(index, ServiceReportManager.serviceMonth2Month (indexMonth) - 1 , 1);
        			c.set(Calendar.YEAR,  ServiceReportManager.serviceYear2Year(index, c.get(Calendar.MONTH) + 1));
        			maxDateBooks = c.getTime();
        		}
        		if (sessReport.getTracts() > maxTractsValue)
        		{
        			maxTractsValue = sessReport.getTracts();
        			Calendar c = Calendar.getInstance();
        			c.set(Calendar.DAY_OF_MONTH, 1);
        			c.set(index, ServiceReportManager.serviceMonth2Month (indexMonth) - 1 , 1);
        			c.set(Calendar.YEAR,  ServiceReportManager.serviceYear2Year(index, c.get(Calendar.MONTH) + 1));
        			maxDateTracts = c.getTime();
        		}
        		if (sessReport.getDvds() > maxDvdsValue)
        		{
        			maxDvdsValue = sessReport.getDvds();
        			Calendar c = Calendar.getInstance();
        			c.set(Calendar.DAY_OF_MONTH, 1);
        			c.set(index, ServiceReportManager.serviceMonth2Month (indexMonth) - 1 , 1);
        			c.set(Calendar.YEAR,  ServiceReportManager.serviceYear2Year(index, c.get(Calendar.MONTH) + 1));
        			maxDateDvds = c.getTime();
        		}
        		if (sessReport.getBrochures() > maxBrochuresValue)
        		{
        			maxBrochuresValue = sessReport.getBrochures();
        			Calendar c = Calendar.getInstance();
        			c.set(Calendar.DAY_OF_MONTH, 1);
        			c.set(index, ServiceReportManager.serviceMonth2Month (indexMonth) - 1 , 1);
        			c.set(Calendar.YEAR,  ServiceReportManager.serviceYear2Year(index, c.get(Calendar.MONTH) + 1));
        			maxDateBrochures = c.getTime();
        		}
        		if (sessReport.getMagazines() > maxMagValue)
        		{
        			maxMagValue = sessReport.getMagazines();
        			Calendar c = Calendar.getInstance();
        			c.set(Calendar.DAY_OF_MONTH, 1);
        			c.set(index, ServiceReportManager.serviceMonth2Month (indexMonth) - 1 , 1);
        			c.set(Calendar.YEAR,  ServiceReportManager.serviceYear2Year(index, c.get(Calendar.MONTH) + 1));
        			maxDateMagazines = c.getTime();
        		}        		
        		if (sessReport.getDvds() > maxDvdsValue)
        		{
        			maxDvdsValue = sessReport.getDvds();
        			Calendar c = Calendar.getInstance();
        			c.set(Calendar.DAY_OF_MONTH, 1);
        			c.set(index, ServiceReportManager.serviceMonth2Month (indexMonth) - 1 , 1);
        			c.set(Calendar.YEAR,  ServiceReportManager.serviceYear2Year(index, c.get(Calendar.MONTH) + 1));
        			maxDateDvds = c.getTime();
        		}   
        		if (sessReport.getVideoShowings() > maxVideoShowingsValue)
        		{
        			maxVideoShowingsValue = sessReport.getVideoShowings();
        			Calendar c = Calendar.getInstance();
        			c.set(Calendar.DAY_OF_MONTH, 1);
        			c.set(index, ServiceReportManager.serviceMonth2Month (indexMonth) - 1 , 1);
        			c.set(Calendar.YEAR,  ServiceReportManager.serviceYear2Year(index, c.get(Calendar.MONTH) + 1));
        			maxDateVideoShowings = c.getTime();
        		} 
        		if (sessReport.getRetVisits() > maxRetVisitsValue)
        		{
        			maxRetVisitsValue = sessReport.getRetVisits();
        			Calendar c = Calendar.getInstance();
        			c.set(Calendar.DAY_OF_MONTH, 1);
        			c.set(index, ServiceReportManager.serviceMonth2Month (indexMonth) - 1 , 1);
        			c.set(Calendar.YEAR,  ServiceReportManager.serviceYear2Year(index, c.get(Calendar.MONTH) + 1));
        			maxDateRetVisits = c.getTime();
        		}        						  			      		
        		// Studies are counted as study persons plus added studies, the same sum that
        		// getValue uses for type 4.
        		if (sessReport.getStudyPersons() + sessReport.getAddedStudies() > maxStudiesValue)
        		{
        			maxStudiesValue = sessReport.getStudyPersons() + sessReport.getAddedStudies();
        			Calendar c = Calendar.getInstance();
        			c.set(Calendar.DAY_OF_MONTH, 1);
        			c.set(index, ServiceReportManager.serviceMonth2Month (indexMonth) - 1 , 1);
        			c.set(Calendar.YEAR,  ServiceReportManager.serviceYear2Year(index, c.get(Calendar.MONTH) + 1));
        			maxDateStudies = c.getTime();
        		}        						  			      		
        		
        	}
    	}
        
        if (maxDateHours != null)
        {
    		// Hours are shown as hh:mm when the input mode is "hhmm", which is also the default
    		// when the preference is missing.
    		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity().getBaseContext());
    		
    		String inputMode = sharedPref.getString("inputMode", "hhmm");
    		boolean hhmm = inputMode.equals("hhmm");
        	mtxtHours.setText(String.format("%s (%s)",
        			Time.timeToString(new Time(maxHoursValue), hhmm, hhmm),
        			mDateFormatMonth.format(maxDateHours)));
        }
        if (maxDatePlacements != null)
        	mtxtPublications.setText(String.format("%d (%s)",maxPlacementsValue,
        			mDateFormatMonth.format(maxDatePlacements)));
        if (maxDateBooks != null)
        	mtxtBooks.setText(String.format("%d (%s)",maxBooksValue,
        			mDateFormatMonth.format(maxDateBooks)));
        if (maxDateTracts != null)
        	mtxtTracts.setText(String.format("%d (%s)",maxTractsValue,
        			mDateFormatMonth.format(maxDateTracts)));
        if (maxDateBrochures != null)
        	mtxtBrochures.setText(String.format("%d (%s)",maxBrochuresValue,
        			mDateFormatMonth.format(maxDateBrochures)));
        if (maxDateMagazines != null)
        	mtxtMags.setText(String.format("%d (%s)",maxMagValue,
        			mDateFormatMonth.format(maxDateMagazines)));
        if (maxDateDvds != null)
        	mtxtDVDs.setText(String.format("%d (%s)",maxDvdsValue,
        			mDateFormatMonth.format(maxDateDvds)));
        if (maxDateVideoShowings != null)
        	mtxtVideoShowings.setText(String.format("%d (%s)",maxVideoShowingsValue,
        			mDateFormatMonth.format(maxDateVideoShowings)));
        if (maxDateRetVisits != null)
        	mtxtRVs.setText(String.format("%d (%s)",maxRetVisitsValue,
        			mDateFormatMonth.format(maxDateRetVisits)));
        if (maxDateStudies != null)
        	mtxtStudies.setText(String.format("%d (%s)",maxStudiesValue,
        			mDateFormatMonth.format(maxDateStudies)));
	}

	/**
	 * 
	 * @param type
	 * Update the chart with a new type
	 */
	public void updateChart(int type)
	{
		meStatisticsType = type;
		setupChart();
	}
	
	/**
	 * Uses the same backward scan as fillBestMonths to find the run of non-empty service years. It
	 * then builds one data set per year the listener accepts and replaces the chart data, or
	 * clears the chart when no set was built.
	 */
	void setupChart()
	{		
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(ServiceReportManager.date2ServiceYear(new Date()));
        int syear = calendar.get(Calendar.YEAR);
        if (calendar.get(Calendar.MONTH) == Calendar.SEPTEMBER && !ServiceReportManager.getInstance(realm).getServiceYear(realm, syear - 1).isYearEmpty())
        	syear = syear - 1;
        
        while (true)
        {
        	if (ServiceReportManager.getInstance(realm).getServiceYear(realm, syear).isYearEmpty())
        		break;
        	syear--;
        }
        
        final ArrayList<LineDataSet> dataSets = new ArrayList<LineDataSet>();
        
        if (syear == calendar.get(Calendar.YEAR))
        {
        	// The data is empty
        }
        else
        {
	        // create a dataset for every shown service year
        	ColorTemplate colorTemplate = new ColorTemplate();
        	// Resolves the color resource ids to color values once per redraw.
        	List<Integer> colors = colorTemplate.createColors(getResources(), MYCOLORS_COLORS);
        	
	        // Counts only the years actually drawn, so skipped years do not use up a color.
	        int index = 0;
	        for (int yearIndex = syear + 1 ; yearIndex <= calendar.get(Calendar.YEAR); yearIndex++)
	        {
	        	// Years rejected by the host are skipped entirely, so they get no legend entry and
	        	// no color.
	        	if (mChartListner != null && !mChartListner.shouldShowYear(yearIndex))
	        		continue;
	        	
	        	ArrayList<Entry> yValues = new ArrayList<Entry>();
	        	YearReport yearReport = ServiceReportManager.getInstance(realm).getServiceYear(realm, yearIndex);
	        	String label = null;
		        float val = 0;
	        	for (int indexMonth = 1; indexMonth <= 12; indexMonth++)
	        	{	        		
	        		ServiceSession sessReport = yearReport.getMonth(ServiceReportManager.serviceMonth2Month(indexMonth));

	        		// The label is set on the first month from the report's own year, and is the
	        		// same for all twelve months.
	        		if(label == null)
	        			label = String.valueOf(yearReport.getYear());
	        		
	        		if(accumulatedValues)
	        		{
		        		// Running total within a single year; val is reset for each year. For
		        		// example, monthly values 3, 5 and 2 are plotted as 3, 8 and 10.
		        		val += getValue(sessReport);
		        		// The x index is the zero-based service month, which lines up with the
		        		// September-first labels in mMonths.
		        		yValues.add (new Entry(val, indexMonth - 1));
	        		}
	        		else
	        		{
				        yValues.add (new Entry(getValue(sessReport), indexMonth - 1));
	        		}
	        		
	        	}
	        	 
		        LineDataSet set = new LineDataSet(yValues, label);

		        set.setLineWidth(4f);
		        set.setCircleSize(4f);
		        set.setDrawFilled(true);
		        // Point values are not drawn as text; a value is shown only through the marker
		        // when a point is touched.
		        set.setDrawValues(false);
		        set.setFillColor(colors.get(index % colors.size()));
		        set.setColor(colors.get(index % colors.size()));
		        dataSets.add(set);
		        index = index + 1;
	        }
        }
	       

        // With no data sets, setData is not called and the chart is cleared, so no earlier years
        // stay on it.
        if (dataSets.size() > 0)
        {

		    // create a data object with the datasets
		    LineData data = new LineData(mMonths, dataSets);
		 
		    // set data
		    mChartView.setData(data);
		    
		    // Change the legend text color and form to circle 
		    Legend legend  = mChartView.getLegend();
			// The legend needs its own dark-theme color because it is set up again each time new
			// data is attached.
			if (!ThemeManager.isLightTheme(getContext()))
				legend.setTextColor(Color.WHITE);
	        legend.setForm(Legend.LegendForm.CIRCLE);
        }
        else
        {
        	mChartView.clear();
        }
 		// animate calls invalidate()...
        mChartView.animateX(1000);
		mChartView.invalidate();
	}
	
	private float getValue(ServiceSession session)
	{
        float val = 0.0f;

		switch (meStatisticsType)
    	{
			case 0:
				return (float)session.getHours().toDouble();
			case 1:
				return session.getPlacements();
			case 2:
				return session.getVideoShowings();
			case 3:
				return session.getRetVisits();
			case 4:
				return session.getStudyPersons() + session.getAddedStudies();
			case 5:
				return session.getBooks();
			case 6:
				return session.getBrochures();
			case 7:
				return session.getMagazines();
			case 8:				
				return session.getTracts();				
			// Total time is hours plus RBC hours, plus each custom item's time when its flag from
			// ServiceReportManager is set. For example, 10 hours, 2 RBC hours and a counted custom
			// item of 1 give 13.
			case 9: //Service Hours
				val = (float)session.getHours().toDouble();
			    val += (float)session.getRbcHours().toDouble();
			    if (countCustom1)
			    {
			    	val += (float)session.getCustom1Time().toDouble();
			    }
			    if (countCustom2)
			    {
			    	val += (float)session.getCustom2Time().toDouble();
			    }
			    if (countCustom3)
			    {
			    	val += (float)session.getCustom3Time().toDouble();
			    }
			    return val;
		}
		// Reached only for a type outside 0 to 9, so such a type plots a flat zero line.
		return 0;
	}	
	
	/**
	 * Static nested class, so it holds no reference to the fragment.
	 */
	static class MyMarkerView extends MarkerView {
		 
	    private TextView tvContent;
	 
	    public MyMarkerView (Context context, int layoutResource) {
	        super(context, layoutResource);
 
	        // this markerview only displays a textview
	        tvContent = (TextView) findViewById(R.id.tvContent);
	    }
	 
	    @Override
	    public void refreshContent(Entry e, Highlight highlight) {
	 
	        // The value is shown with no decimals and with thousands grouped, so fractional hours
	        // appear rounded.
	        tvContent.setText(Utils.formatNumber(e.getVal(), 0, true)); // set the entry-value as the display text
		}
	 
	    @Override
	    public int getXOffset() {
	        // this will center the marker-view horizontally
	        return -(getMeasuredWidth() / 2);
	    }
	 
	    @Override
	    public int getYOffset() {
	        // this will cause the marker-view to be above the selected value
	        return -getMeasuredHeight();
	    }
	}

		
	/**
	 * Implemented by the host activity; setupChart asks it, once per year in range, whether to
	 * draw that service year.
	 */
	public interface ChartUpdateListner
	{
		boolean shouldShowYear(int year);
	}

	
}
