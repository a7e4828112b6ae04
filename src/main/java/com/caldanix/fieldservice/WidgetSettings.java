/*
 * Configuration screen for placing an app widget. It reads the widget id from the launching intent
 * and loads that widget's colours, transparency flag and two font sizes from the
 * "widgetsettings.xml" preferences, using keys that end in the id. Colour rows open a picker
 * dialog and two seek bars set the sizes, and a preview drawn over the device wallpaper updates as
 * values change. The activity's result stays RESULT_CANCELED unless the create button is pressed;
 * that writes the values back under the same keys, asks MonthReportWidgetBase to redraw the widget
 * and returns RESULT_OK. miLastId carries the clicked colour row to the later picker callback and
 * survives recreation.
 */
package com.caldanix.fieldservice;

import android.app.WallpaperManager;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.caldanix.fieldservice.colorpicker.ColorPickerDialog;
import com.caldanix.fieldservice.colorpicker.ColorPickerSwatch;
import com.caldanix.fieldservice.colorpicker.Utils;
import com.caldanix.fieldservice.helpfunctions.HelpFunctions;
import com.caldanix.fieldservice.ui.ThemeManager;
import com.caldanix.fieldservice.utils.LogToSD;

public class WidgetSettings extends FragmentActivity implements View.OnClickListener {

    ImageView mDesktopBackground;
    ImageView mWidgetBackground;
    /**
     * Defaults used only when the preferences hold no value for this widget id.
     */
    int miColorBg1 = 0xFFF3F3F3;
    int miColorFont1 = 0xFF888888;
    int miColorFont2 = 0xFF33B5E5;
    /**
     * View id of the colour row clicked last; colorListener switches on it to pick which colour to
     * change, so it must be set before the picker reports a colour.
     */
    int miLastId;

    boolean mbTransparent;

    View mviewBg1, mviewFont1, mviewFont2;
    CheckBox transparentBackground;
    /**
     * Font sizes in the range 10 to 30, because the seek bars run from 0 to 20 and add 10.
     */
    int mSize1, mSize2;
    TextView mTextSize1, mTextSize2;
    TextView mLabelSample, mTextSample, mTextHeader;
    SeekBar mSeekSize1, mSeekSize2;

    /**
     * Shared by onClick and by the restore path in onCreate; it stores the picked colour in the
     * field chosen by miLastId and repaints the matching swatch and preview views.
     */
    final ColorPickerSwatch.OnColorSelectedListener colorListener = new ColorPickerSwatch
            .OnColorSelectedListener() {
        @Override
        public void onColorSelected(int selectedColor) {
            switch (miLastId) {
                case R.id.layoutBgColor1:
                    miColorBg1 = selectedColor;
                    mviewBg1.setBackgroundColor(selectedColor);
                    // Reads the checkbox rather than mbTransparent, so the preview follows a
                    // transparency toggle that has not been saved yet.
                    mWidgetBackground.setImageResource(HelpFunctions.getWidgetBackground(miColorBg1, transparentBackground.isChecked()));
                    break;
                case R.id.layoutFontColor1:
                    miColorFont1 = selectedColor;
                    mviewFont1.setBackgroundColor(selectedColor);
                    mLabelSample.setTextColor(selectedColor);
                    break;
                // The second font colour drives both the sample text and the header.
                case R.id.layoutFontColor2:
                    miColorFont2 = selectedColor;
                    mviewFont2.setBackgroundColor(selectedColor);
                    mTextSample.setTextColor(selectedColor);
                    mTextHeader.setTextColor(selectedColor);
                    break;
            }
        }
    };
    int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ThemeManager.setDialogTheme(this);
        super.onCreate(savedInstanceState);

        // After recreation the fragment manager can restore the picker tagged "cal" without its
        // listener, so the listener is attached again here; miLastId is restored first so the pick
        // lands on the right field.
        if (savedInstanceState != null) {
            miLastId = savedInstanceState.getInt("lastColorId", miLastId);
            ColorPickerDialog fragment = (ColorPickerDialog) getSupportFragmentManager()
                    .findFragmentByTag("cal");
            if (fragment != null) {
                fragment.setOnColorSelectedListener(colorListener);
            }
        }
        // Set the result to CANCELED.  This will cause the widget host to cancel
        // out of the widget placement if they press the back button.
        setResult(RESULT_CANCELED);

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);

        // Find the widget id from the intent.
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            // A missing extra leaves the id invalid, which closes the screen further down.
            mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        try {
            FirebaseCrashlytics.getInstance().log("AppWidgetId = " + String.valueOf(mAppWidgetId));
        } catch (Exception e) {

        }
        // The provider's short class name decides the layout: ".MonthReportWidget" counts as 2x2
        // and starts at sizes 18 and 14; otherwise, or with no provider info, the sizes start at
        // 22 and 18.
        AppWidgetProviderInfo awi = appWidgetManager.getAppWidgetInfo(mAppWidgetId);
        if (awi != null) {
            if (awi.provider.getShortClassName().equals(".MonthReportWidget")) {
                bIs2x2Widget = true;
            }
            mSize1 = bIs2x2Widget ? 18 : 22;
            mSize2 = bIs2x2Widget ? 14 : 18;
        }
        else {
            mSize1 = bIs2x2Widget ? 18 : 22;
            mSize2 = bIs2x2Widget ? 14 : 18;
        }

        SharedPreferences prefs = getSharedPreferences("widgetsettings.xml", Context.MODE_PRIVATE);
        // Each key joins a setting name and the widget id, e.g. "bgcolor1_42" for widget 42, so
        // several widgets keep separate settings; the create button writes the same keys.
        miColorBg1 = prefs.getInt("bgcolor1_" + String.valueOf(mAppWidgetId), miColorBg1);
        mbTransparent = prefs.getBoolean("transparent_" + String.valueOf(mAppWidgetId), false);
        miColorFont1 = prefs.getInt("fontcolor1_" + String.valueOf(mAppWidgetId), miColorFont1);
        miColorFont2 = prefs.getInt("fontcolor2_" + String.valueOf(mAppWidgetId), miColorFont2);

        mSize1 = prefs.getInt("fontsize1_" + String.valueOf(mAppWidgetId), mSize1);
        mSize2 = prefs.getInt("fontsize2_" + String.valueOf(mAppWidgetId), mSize2);

        setContentView(R.layout.widgetsettings);

        findViewById(R.id.layoutBgColor1).setOnClickListener(this);
        findViewById(R.id.layoutFontColor1).setOnClickListener(this);
        findViewById(R.id.layoutFontColor2).setOnClickListener(this);

        mviewBg1 = findViewById(R.id.bgColor1);
        transparentBackground = findViewById(R.id.checkTransparent);
        mviewFont1 = findViewById(R.id.fontColor1);
        mviewFont2 = findViewById(R.id.fontColor2);

        mLabelSample = findViewById(R.id.sampleLabel);
        mTextSample = findViewById(R.id.sampleText);
        mTextHeader = findViewById(R.id.textLabel);

        mTextSize1 = findViewById(R.id.txtFontSize1);
        mTextSize1.setText(String.valueOf(mSize1));

        mTextSize2 = findViewById(R.id.txtFontSize2);
        mTextSize2.setText(String.valueOf(mSize2));


        mSeekSize1 = findViewById(R.id.fontSize1);
        // Progress 0 to 20 maps to sizes 10 to 30.
        mSeekSize1.setMax(20);
        mSeekSize1.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // E.g. progress 12 gives size 22.
                mTextSize1.setText(String.valueOf(progress + 10));
                mSize1 = progress + 10;
                // In the 2x2 layout the first size sets both sample text and header; otherwise it
                // sets only the sample text and the header follows the second size.
                if (bIs2x2Widget) {
                    mTextSample.setTextSize(mSize1);
                    mTextHeader.setTextSize(mSize1);
                }
                else {
                    mTextSample.setTextSize(mSize1);
                }

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        // Set after the listener is attached so that, when the value differs from the current
        // progress, the listener applies the loaded size to the preview; e.g. size 18 becomes
        // progress 8.
        mSeekSize1.setProgress(mSize1 - 10);

        mSeekSize2 = findViewById(R.id.fontSize2);
        mSeekSize2.setMax(20);
        mSeekSize2.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                mTextSize2.setText(String.valueOf(progress + 10));
                mSize2 = progress + 10;
                // The second size sets the label in the 2x2 layout and the header in the other
                // layout.
                if (bIs2x2Widget) {
                    mLabelSample.setTextSize(mSize2);
                }
                else {
                    mTextHeader.setTextSize(mSize2);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        mSeekSize2.setProgress(mSize2 - 10);

        mDesktopBackground = findViewById(R.id.desktopBackground);
        mWidgetBackground = findViewById(R.id.widgetBackground);

        // The sample label is shown only in the 2x2 layout.
        if (!bIs2x2Widget) {
            mLabelSample.setVisibility(View.GONE);
        }

        Button btnCreate = findViewById(R.id.btnCreate);
        // This button is the only path that sets RESULT_OK.
        btnCreate.setOnClickListener(configOkButtonOnClickListener);
        Button btnCancel = findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                finish();
            }
        });


        // If they gave us an intent without the widget id, just bail.
        if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            // finish() does not return from onCreate, so the setup below still runs before the
            // activity closes.
            finish();
        }

        // Reading the wallpaper can throw; the error is logged and the preview is shown without
        // it.
        try {
            WallpaperManager wallpaperManager
                    = WallpaperManager.getInstance(this);
            Drawable wallpaper = wallpaperManager.getDrawable();
            mDesktopBackground.setImageDrawable(wallpaper);
        }
        catch (Exception e) {
            LogToSD.write("Widget settings", HelpFunctions.getStackTrace(e));
        }

        // Pushes the loaded values into the preview and the swatches.
        mLabelSample.setTextColor(miColorFont1);
        mTextSample.setTextColor(miColorFont2);
        mTextHeader.setTextColor(miColorFont2);
        mviewBg1.setBackgroundColor(miColorBg1);
        mviewFont1.setBackgroundColor(miColorFont1);
        mviewFont2.setBackgroundColor(miColorFont2);
        transparentBackground.setChecked(mbTransparent);
        mWidgetBackground.setImageResource(HelpFunctions.getWidgetBackground(miColorBg1, mbTransparent));

    }

    /**
     * Starts false and is set true only in onCreate when the provider is ".MonthReportWidget".
     */
    boolean bIs2x2Widget = false;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Key must match the one read in onCreate.
        outState.putInt("lastColorId", miLastId);
    }

    @Override
    public void onClick(View v) {

        // Starts as the background colour so an unmatched view id still gives the picker a
        // preselection.
        int iPreSelect = miColorBg1;
        miLastId = v.getId();
        switch (v.getId()) {
            case R.id.layoutBgColor1:
                iPreSelect = miColorBg1;
                break;
            case R.id.layoutFontColor1:
                iPreSelect = miColorFont1;
                break;
            case R.id.layoutFontColor2:
                iPreSelect = miColorFont2;
                break;
        }

        ColorPickerDialog colorCalendar = ColorPickerDialog.newInstance(R.string.strSelectColor,
                Utils.ColorUtils.colorChoice(this),
                iPreSelect,
                5, getResources().getBoolean(R.bool.isTablet) ? 1 : 2);

        colorCalendar.setOnColorSelectedListener(colorListener);

        // The tag "cal" is what onCreate looks up to rewire a restored dialog.
        colorCalendar.show(getSupportFragmentManager(), "cal");

    }

    /**
     * Saves every setting for this widget id, requests the widget redraw and closes with the id as
     * the result.
     */
    private final View.OnClickListener configOkButtonOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            Context context = WidgetSettings.this;

            // It is the responsibility of the configuration activity to update the app widget
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

            SharedPreferences.Editor prefs
                    = context.getSharedPreferences("widgetsettings.xml", MODE_PRIVATE).edit();
            prefs.putInt("bgcolor1_" + String.valueOf(mAppWidgetId), miColorBg1);
            // Saved from the checkbox, since mbTransparent holds only the value loaded at start.
            prefs.putBoolean("transparent_" + String.valueOf(mAppWidgetId), transparentBackground.isChecked());
            prefs.putInt("fontcolor1_" + String.valueOf(mAppWidgetId), miColorFont1);
            prefs.putInt("fontcolor2_" + String.valueOf(mAppWidgetId), miColorFont2);

            prefs.putInt("fontsize1_" + String.valueOf(mAppWidgetId), mSize1);
            prefs.putInt("fontsize2_" + String.valueOf(mAppWidgetId), mSize2);
            // commit() writes synchronously, so the values are stored before the redraw below is
            // requested.
            prefs.commit();

            MonthReportWidgetBase.updateAppWidget(context, appWidgetManager, mAppWidgetId);

            Intent result = new Intent();
            result.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
            // RESULT_OK with the id tells the host to keep the placed widget.
            setResult(RESULT_OK, result);
            finish();


        }
    };


}
