// Stand-in for the fourmob date-picker library's DatePickerDialog (the app's fork with a month-only
// and a magazine-issue mode): an androidx DialogFragment showing a header with the selected date, a
// scrolling month-by-month day grid (or a grid of the twelve months) and a year list; Done hands the
// picked year, zero-based month and day to the caller's OnDateSetListener.
package com.fourmob.datetimepicker.date;

import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Locale;

public class DatePickerDialog extends DialogFragment implements DatePickerController, View.OnClickListener {

    public interface OnDateSetListener {
        void onDateSet(DatePickerDialog datePickerDialog, int year, int month, int day);
    }

    public interface OnDateChangedListener {
        void onDateChanged();
    }

    private static final String KEY_YEAR = "year";
    private static final String KEY_MONTH = "month";
    private static final String KEY_DAY = "day";
    private static final String KEY_VIBRATE = "vibrate";
    private static final String KEY_MONTH_ONLY = "month_only";
    private static final String KEY_MAGAZINE = "magazine";
    private static final String KEY_WEEK_START = "week_start";
    private static final String KEY_YEAR_START = "year_start";
    private static final String KEY_YEAR_END = "year_end";
    private static final String KEY_CURRENT_VIEW = "current_view";

    private static final int DAY_VIEW = 0;
    private static final int YEAR_VIEW = 1;

    /**
     * The years allowed here run from 1900 to 2100, while the library's DatePickerDialog bounds
     * them at 1902 and 2037, so a year such as 2050 is accepted here but rejected by the library.
     */
    private static final int MIN_YEAR = 1900;
    private static final int MAX_YEAR = 2100;

    private final Calendar mCalendar = Calendar.getInstance();
    private final HashSet<OnDateChangedListener> mListeners = new HashSet<OnDateChangedListener>();

    private OnDateSetListener mCallBack;
    private int mWeekStart = mCalendar.getFirstDayOfWeek();
    private int mMinYear = MIN_YEAR;
    private int mMaxYear = MAX_YEAR;
    private boolean mVibrate = true;
    private boolean mMonthOnly;
    private boolean mMagazine;
    private int mCurrentView = DAY_VIEW;

    private TextView mDayOfWeekView;
    private TextView mMonthView;
    private TextView mDayView;
    private TextView mYearView;
    private View mDayPickerView;
    private ListView mDayList;
    private SimpleMonthAdapter mMonthAdapter;
    private YearPickerView mYearPickerView;

    public DatePickerDialog() {
    }

    /** A day picker; vibrate gives haptic feedback on each pick. */
    public static DatePickerDialog newInstance(OnDateSetListener onDateSetListener, int year, int month,
                                               int day, boolean vibrate) {
        DatePickerDialog dialog = new DatePickerDialog();
        dialog.initialize(onDateSetListener, year, month, day, vibrate, false, false);
        return dialog;
    }

    /**
     * monthOnly shows the twelve months of the year instead of the days; magazine labels them with
     * the magazine issues of the year (it applies with monthOnly only).
     */
    public static DatePickerDialog newInstance(OnDateSetListener onDateSetListener, int year, int month,
                                               int day, boolean monthOnly, boolean magazine) {
        DatePickerDialog dialog = new DatePickerDialog();
        dialog.initialize(onDateSetListener, year, month, day, true, monthOnly, magazine);
        return dialog;
    }

    private void initialize(OnDateSetListener onDateSetListener, int year, int month, int day,
                            boolean vibrate, boolean monthOnly, boolean magazine) {
        if (year < MIN_YEAR || year > MAX_YEAR) {
            throw new IllegalArgumentException("year must be between " + MIN_YEAR + " and " + MAX_YEAR);
        }
        mCallBack = onDateSetListener;
        mCalendar.set(Calendar.DAY_OF_MONTH, 1);
        mCalendar.set(Calendar.YEAR, year);
        mCalendar.set(Calendar.MONTH, month);
        mCalendar.set(Calendar.DAY_OF_MONTH,
                Math.min(Math.max(day, 1), mCalendar.getActualMaximum(Calendar.DAY_OF_MONTH)));
        mVibrate = vibrate;
        mMonthOnly = monthOnly;
        mMagazine = magazine;
    }

    /** The first day of the week in the day grid, Calendar.SUNDAY to Calendar.SATURDAY. */
    public void setFirstDayOfWeek(int startOfWeek) {
        if (startOfWeek < Calendar.SUNDAY || startOfWeek > Calendar.SATURDAY) {
            throw new IllegalArgumentException("Value must be between Calendar.SUNDAY and Calendar.SATURDAY");
        }
        mWeekStart = startOfWeek;
        if (mMonthAdapter != null) {
            mMonthAdapter.notifyDataSetChanged();
        }
    }

    /** The years that can be picked, both included. */
    public void setYearRange(int minYear, int maxYear) {
        if (maxYear < minYear) {
            throw new IllegalArgumentException("Year end must be larger than year start");
        }
        if (minYear < MIN_YEAR || maxYear > MAX_YEAR) {
            throw new IllegalArgumentException("Years must be between " + MIN_YEAR + " and " + MAX_YEAR);
        }
        mMinYear = minYear;
        mMaxYear = maxYear;
        int year = mCalendar.get(Calendar.YEAR);
        if (year < minYear || year > maxYear) {
            setSelectedDate(Math.min(Math.max(year, minYear), maxYear), mCalendar.get(Calendar.MONTH),
                    mCalendar.get(Calendar.DAY_OF_MONTH));
        }
        if (mMonthAdapter != null) {
            mMonthAdapter.notifyDataSetChanged();
        }
    }

    public int getFirstDayOfWeek() {
        return mWeekStart;
    }

    public int getMinYear() {
        return mMinYear;
    }

    public int getMaxYear() {
        return mMaxYear;
    }

    @Override
    public SimpleMonthAdapter.CalendarDay getSelectedDay() {
        return new SimpleMonthAdapter.CalendarDay(mCalendar);
    }

    @Override
    public void registerOnDateChangedListener(OnDateChangedListener listener) {
        mListeners.add(listener);
    }

    @Override
    public void onDayOfMonthSelected(int year, int month, int day) {
        setSelectedDate(year, month, day);
        updateDisplay();
        notifyDateChanged();
    }

    /** Called by the year list: keeps month and day (clamped to the month's length). */
    void onYearSelected(int year) {
        setSelectedDate(year, mCalendar.get(Calendar.MONTH), mCalendar.get(Calendar.DAY_OF_MONTH));
        updateDisplay();
        notifyDateChanged();
        setCurrentView(DAY_VIEW);
    }

    /** Haptic feedback for a pick, when the dialog was created with vibrate. */
    void tryVibrate() {
        View view = getView();
        if (mVibrate && view != null) {
            view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        }
    }

    private void setSelectedDate(int year, int month, int day) {
        mCalendar.set(Calendar.DAY_OF_MONTH, 1);
        mCalendar.set(Calendar.YEAR, year);
        mCalendar.set(Calendar.MONTH, month);
        mCalendar.set(Calendar.DAY_OF_MONTH,
                Math.min(Math.max(day, 1), mCalendar.getActualMaximum(Calendar.DAY_OF_MONTH)));
    }

    private void notifyDateChanged() {
        for (OnDateChangedListener listener : new HashSet<OnDateChangedListener>(mListeners)) {
            listener.onDateChanged();
        }
        if (mMonthAdapter != null) {
            mMonthAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, getTheme());
        if (savedInstanceState != null) {
            mCalendar.set(Calendar.DAY_OF_MONTH, 1);
            mCalendar.set(Calendar.YEAR, savedInstanceState.getInt(KEY_YEAR));
            mCalendar.set(Calendar.MONTH, savedInstanceState.getInt(KEY_MONTH));
            mCalendar.set(Calendar.DAY_OF_MONTH, savedInstanceState.getInt(KEY_DAY));
            mVibrate = savedInstanceState.getBoolean(KEY_VIBRATE);
            mMonthOnly = savedInstanceState.getBoolean(KEY_MONTH_ONLY);
            mMagazine = savedInstanceState.getBoolean(KEY_MAGAZINE);
            mWeekStart = savedInstanceState.getInt(KEY_WEEK_START);
            mMinYear = savedInstanceState.getInt(KEY_YEAR_START);
            mMaxYear = savedInstanceState.getInt(KEY_YEAR_END);
            mCurrentView = savedInstanceState.getInt(KEY_CURRENT_VIEW);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_YEAR, mCalendar.get(Calendar.YEAR));
        outState.putInt(KEY_MONTH, mCalendar.get(Calendar.MONTH));
        outState.putInt(KEY_DAY, mCalendar.get(Calendar.DAY_OF_MONTH));
        outState.putBoolean(KEY_VIBRATE, mVibrate);
        outState.putBoolean(KEY_MONTH_ONLY, mMonthOnly);
        outState.putBoolean(KEY_MAGAZINE, mMagazine);
        outState.putInt(KEY_WEEK_START, mWeekStart);
        outState.putInt(KEY_YEAR_START, mMinYear);
        outState.putInt(KEY_YEAR_END, mMaxYear);
        outState.putInt(KEY_CURRENT_VIEW, mCurrentView);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final android.content.Context context = getActivity();
        mListeners.clear();

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);

        // Header: weekday, then month, day and year; month and year switch the picker below.
        LinearLayout header = new LinearLayout(context);
        header.setOrientation(LinearLayout.VERTICAL);
        header.setGravity(Gravity.CENTER_HORIZONTAL);
        header.setBackgroundColor(TextViewWithCircularIndicator.INDICATOR_COLOR);
        header.setPadding(0, dp(8), 0, dp(8));
        mDayOfWeekView = headerText(context, 14);
        mMonthView = headerText(context, 24);
        mDayView = headerText(context, 48);
        mYearView = headerText(context, 24);
        mMonthView.setOnClickListener(this);
        mDayView.setOnClickListener(this);
        mYearView.setOnClickListener(this);
        header.addView(mDayOfWeekView);
        header.addView(mMonthView);
        header.addView(mDayView);
        header.addView(mYearView);
        if (mMonthOnly) {
            mDayOfWeekView.setVisibility(View.GONE);
            mDayView.setVisibility(View.GONE);
        }
        root.addView(header, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        // Pickers: the day grid (or the month grid) and the year list, one shown at a time.
        FrameLayout pickers = new FrameLayout(context);
        if (mMonthOnly) {
            mMonthAdapter = null;
            mDayList = null;
            mDayPickerView = mMagazine ? new MagazinePickerView(context, this) : new MonthPickerView(context, this);
        } else {
            mMonthAdapter = new SimpleMonthAdapter(context, this);
            mDayList = new ListView(context);
            mDayList.setDividerHeight(0);
            mDayList.setVerticalFadingEdgeEnabled(true);
            mDayList.setAdapter(mMonthAdapter);
            mDayPickerView = mDayList;
        }
        mYearPickerView = new YearPickerView(context, this);
        pickers.addView(mDayPickerView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        pickers.addView(mYearPickerView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        root.addView(pickers, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(300)));

        // Buttons.
        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        buttons.setGravity(Gravity.END);
        Button cancel = new Button(context);
        cancel.setText(android.R.string.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        Button done = new Button(context);
        done.setText(android.R.string.ok);
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tryVibrate();
                if (mCallBack != null) {
                    mCallBack.onDateSet(DatePickerDialog.this, mCalendar.get(Calendar.YEAR),
                            mCalendar.get(Calendar.MONTH), mCalendar.get(Calendar.DAY_OF_MONTH));
                }
                dismiss();
            }
        });
        buttons.addView(cancel);
        buttons.addView(done);
        root.addView(buttons, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        updateDisplay();
        setCurrentView(mCurrentView);
        return root;
    }

    @Override
    public void onDestroyView() {
        mListeners.clear();
        mMonthAdapter = null;
        mDayList = null;
        mDayPickerView = null;
        mYearPickerView = null;
        super.onDestroyView();
    }

    @Override
    public void onClick(View v) {
        if (v == mYearView) {
            setCurrentView(YEAR_VIEW);
        } else if (v == mMonthView || v == mDayView) {
            setCurrentView(DAY_VIEW);
        }
    }

    /**
     * Switches between the pickers at once by changing visibility, while the library's dialog
     * animates the change between its day and year views.
     */
    private void setCurrentView(int viewIndex) {
        mCurrentView = viewIndex;
        if (mDayPickerView == null || mYearPickerView == null) {
            return;
        }
        if (viewIndex == YEAR_VIEW) {
            mDayPickerView.setVisibility(View.GONE);
            mYearPickerView.setVisibility(View.VISIBLE);
            mYearPickerView.onDateChanged();
            mYearPickerView.scrollToSelectedYear();
            mYearView.setSelected(true);
            mMonthView.setSelected(false);
        } else {
            mYearPickerView.setVisibility(View.GONE);
            mDayPickerView.setVisibility(View.VISIBLE);
            mYearView.setSelected(false);
            mMonthView.setSelected(true);
            if (mDayList != null && mMonthAdapter != null) {
                final int position = mMonthAdapter.getPosition(mCalendar.get(Calendar.YEAR),
                        mCalendar.get(Calendar.MONTH));
                mDayList.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mDayList != null) {
                            mDayList.setSelection(position);
                        }
                    }
                });
            }
        }
    }

    private void updateDisplay() {
        if (mMonthView == null) {
            return;
        }
        Locale locale = Locale.getDefault();
        mDayOfWeekView.setText(new SimpleDateFormat("EEEE", locale).format(mCalendar.getTime()).toUpperCase(locale));
        mMonthView.setText(new SimpleDateFormat("LLL", locale).format(mCalendar.getTime()).toUpperCase(locale));
        mDayView.setText(String.valueOf(mCalendar.get(Calendar.DAY_OF_MONTH)));
        mYearView.setText(String.valueOf(mCalendar.get(Calendar.YEAR)));
        mDayView.setContentDescription(java.text.DateFormat.getDateInstance(java.text.DateFormat.LONG, locale)
                .format(mCalendar.getTime()));
    }

    private TextView headerText(android.content.Context context, int textSizeSp) {
        TextView text = new TextView(context);
        text.setTextColor(Color.WHITE);
        text.setGravity(Gravity.CENTER);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSp);
        text.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        return text;
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics());
    }
}
