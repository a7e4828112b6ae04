/*
 * Configuration screen for a second widget type with two colours, background and foreground. It
 * loads them for the widget id from the intent out of "widgetsettings.xml", keyed "bgcolor1_" and
 * "fgcolor1_" plus the id, and previews them as a rounded background and a tinted image over the
 * wallpaper. Clicking a colour row records its id in miLastId and opens a picker whose callback
 * updates the matching colour. The result is RESULT_CANCELED unless the create button saves both
 * values, asks PublicationCounterWidget to redraw and returns RESULT_OK with the id.
 */
package com.caldanix.fieldservice;

import android.app.WallpaperManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;

import com.caldanix.fieldservice.colorpicker.ColorPickerDialog;
import com.caldanix.fieldservice.colorpicker.ColorPickerSwatch;
import com.caldanix.fieldservice.colorpicker.Utils;
import com.caldanix.fieldservice.helpfunctions.HelpFunctions;
import com.caldanix.fieldservice.ui.ThemeManager;
import com.caldanix.fieldservice.utils.ColorUtils;
import com.caldanix.fieldservice.utils.LogToSD;

public class WidgetSettingsPubCounter extends FragmentActivity implements View.OnClickListener {

    ImageView mDesktopBackground;
    ImageView mWidgetBackground;
    ImageView mPlacements;
    /**
     * Defaults used only when no stored value exists for this widget id.
     */
    int miColorBg1 = 0xFFCCCCCC;
    int miColorFg1 = 0xFF333333;
    /**
     * View id of the colour row clicked last; colorListener uses it to choose the background or
     * foreground field.
     */
    int miLastId;

    View mviewBg1;
    View mviewFg1;

    /**
     * Stores the picked colour and repaints both the swatch and the preview element it belongs to.
     */
    final ColorPickerSwatch.OnColorSelectedListener colorListener = new ColorPickerSwatch
            .OnColorSelectedListener() {
        @Override
        public void onColorSelected(int selectedColor) {

            switch (miLastId) {
                case R.id.layoutBgColor1:
                    miColorBg1 = selectedColor;
                    mviewBg1.setBackgroundColor(selectedColor);
                    mWidgetBackground.setImageResource(HelpFunctions.getWidgetBackgroundRound(miColorBg1));
                    break;
                case R.id.layoutFgColor1:
                    miColorFg1 = selectedColor;
                    mviewFg1.setBackgroundColor(selectedColor);
                    // The foreground colour is shown by tinting the preview image.
                    ColorUtils.tintImage(mPlacements, miColorFg1);
                    break;
            }
        }
    };
    int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ThemeManager.setDialogTheme(this);
        super.onCreate(savedInstanceState);

        // Restores miLastId before rewiring a restored picker so its callback updates the right
        // field; the key matches onSaveInstanceState.
        if (savedInstanceState != null) {
            miLastId = savedInstanceState.getInt("lastId", miLastId);
            ColorPickerDialog fragment = (ColorPickerDialog) getSupportFragmentManager()
                    .findFragmentByTag("cal");
            if (fragment != null) {
                fragment.setOnColorSelectedListener(colorListener);
            }
        }
        // Set the result to CANCELED.  This will cause the widget host to cancel
        // out of the widget placement if they press the back button.
        setResult(RESULT_CANCELED);


        // Find the widget id from the intent.
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        SharedPreferences prefs = getSharedPreferences("widgetsettings.xml", Context.MODE_PRIVATE);
        // Keys join a name and the widget id, so each widget keeps its own colours.
        miColorBg1 = prefs.getInt("bgcolor1_" + String.valueOf(mAppWidgetId), miColorBg1);
        miColorFg1 = prefs.getInt("fgcolor1_" + String.valueOf(mAppWidgetId), miColorFg1);

        setContentView(R.layout.widgetsettingsplacements);

        findViewById(R.id.layoutBgColor1).setOnClickListener(this);
        findViewById(R.id.layoutFgColor1).setOnClickListener(this);

        mviewBg1 = findViewById(R.id.bgColor1);
        mviewFg1 = findViewById(R.id.fgColor1);

        mDesktopBackground = findViewById(R.id.desktopBackground);
        mWidgetBackground = findViewById(R.id.widgetBackground);
        mPlacements = findViewById(R.id.placements);

        // Tinted here so the preview shows the loaded foreground colour before any pick.
        ColorUtils.tintImage(mPlacements, miColorFg1);

        Button btnCreate = findViewById(R.id.btnCreate);
        btnCreate.setOnClickListener(configOkButtonOnClickListener);

        Button btnCancel = findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


        // If they gave us an intent without the widget id, just bail.
        if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            // finish() does not end onCreate, so the remaining setup still runs.
            finish();
        }

        // A failure to read the wallpaper is logged and the preview is left without it.
        try {
            WallpaperManager wallpaperManager
                    = WallpaperManager.getInstance(this);
            Drawable wallpaper = wallpaperManager.getDrawable();
            mDesktopBackground.setImageDrawable(wallpaper);
        }
        catch (Exception e) {
            LogToSD.write("Getting wallpaper", HelpFunctions.getStackTrace(e));
        }

        // Shows the loaded colours in the swatches and the rounded preview background.
        mviewBg1.setBackgroundColor(miColorBg1);
        mviewFg1.setBackgroundColor(miColorFg1);
        mWidgetBackground.setImageResource(HelpFunctions.getWidgetBackgroundRound(miColorBg1));
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("lastId", miLastId);
    }

    @Override
    public void onClick(View v) {

        // Falls back to the background colour when the clicked id matches neither row.
        int iPreSelect = miColorBg1;
        miLastId = v.getId();
        switch (v.getId()) {
            case R.id.layoutBgColor1:
                iPreSelect = miColorBg1;
                break;
            case R.id.layoutFgColor1:
                iPreSelect = miColorFg1;
                break;
        }

        ColorPickerDialog colorCalendar = ColorPickerDialog.newInstance(R.string.strSelectColor,
                Utils.ColorUtils.colorChoice(this),
                iPreSelect,
                5,
                getResources().getBoolean(R.bool.isTablet) ? 1 : 2);

        colorCalendar.setOnColorSelectedListener(colorListener);

        // Tagged "cal" so onCreate can find the dialog after recreation.
        colorCalendar.show(getSupportFragmentManager(), "cal");

    }

    /**
     * Saves both colours, triggers the widget redraw and reports success with the widget id.
     */
    private final View.OnClickListener configOkButtonOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            Context context = WidgetSettingsPubCounter.this;

            // It is the responsibility of the configuration activity to update the app widget
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

            SharedPreferences.Editor prefs
                    = context.getSharedPreferences("widgetsettings.xml", MODE_PRIVATE).edit();
            prefs.putInt("bgcolor1_" + String.valueOf(mAppWidgetId), miColorBg1);
            prefs.putInt("fgcolor1_" + String.valueOf(mAppWidgetId), miColorFg1);
            // Synchronous write, so the values are stored before the redraw is requested.
            prefs.commit();

            PublicationCounterWidget.updateAppWidget(context, appWidgetManager, mAppWidgetId);

            Intent result = new Intent();
            result.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
            setResult(RESULT_OK, result);
            finish();


        }
    };


}
