/*
 * Runs as the configuration screen for a timer home-screen widget, letting the user pick a
 * background and a foreground color for one widget instance. onCreate reads the widget id from the
 * launching intent, loads that widget's saved colors and draws a live preview over the current
 * wallpaper. Tapping a color row opens a picker dialog whose selection updates both the fields and
 * the preview. Confirming writes the colors under keys suffixed with the widget id, refreshes the
 * widget and returns RESULT_OK with the id.
 */
package com.caldanix.fieldservice;

import android.app.WallpaperManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.caldanix.fieldservice.colorpicker.ColorPickerDialog;
import com.caldanix.fieldservice.colorpicker.ColorPickerSwatch;
import com.caldanix.fieldservice.colorpicker.Utils;
import com.caldanix.fieldservice.helpfunctions.HelpFunctions;
import com.caldanix.fieldservice.ui.ThemeManager;
import com.caldanix.fieldservice.utils.ColorUtils;
import com.caldanix.fieldservice.utils.LogToSD;

public class WidgetSettingsTimer extends FragmentActivity implements View.OnClickListener {
	

	/**
	 * Fallback colors, used only when no saved value exists for this widget id: light gray behind,
	 * opaque dark gray in front.
	 */
	int miColorBg1 = Color.LTGRAY;
	int miColorFg1 = 0xFF333333;

	ImageView mDesktopBackground;
	ImageView mWidgetBackground;
	ImageView mClock;
	View mviewBg1;
	View mviewFg1;
	/**
	 * View id of the color row that opened the picker; it tells colorListener which color to
	 * change, and it is saved across recreation because the restored dialog does not carry it.
	 */
	int miLastId;

	/**
	 * Shared by fresh and restored picker dialogs, so a selection always lands in the fields and
	 * preview of this activity instance.
	 */
	final ColorPickerSwatch.OnColorSelectedListener colorListener =
			new ColorPickerSwatch.OnColorSelectedListener() {
				@Override
				public void onColorSelected(int color) {
					// An id matching neither row changes nothing.
					switch (miLastId){
						case R.id.layoutBgColor1:
							miColorBg1 = color;
							mviewBg1.setBackgroundColor(color);
							mWidgetBackground.setImageResource(HelpFunctions.getWidgetBackgroundRound(color));
							break;
						case R.id.layoutFgColor1:
							miColorFg1 = color;
							mviewFg1.setBackgroundColor(color);
							ColorUtils.tintImage(mClock, miColorFg1);
							break;
					}
				}
			};

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		ThemeManager.setDialogTheme(this);
		super.onCreate(savedInstanceState);

		// After recreation the picker fragment is restored by its "cal" tag, but its listener is
		// not, so it is re-attached here.
		if (savedInstanceState != null){
			miLastId = savedInstanceState.getInt("miLastId", miLastId);
			ColorPickerDialog lpcd = (ColorPickerDialog) getSupportFragmentManager().findFragmentByTag("cal");
			if (lpcd != null){
				lpcd.setOnColorSelectedListener(colorListener);
			}
		}

		// Set first so that leaving the screen any way other than the confirm button reports a
		// cancel to the widget host.
		setResult(RESULT_CANCELED);
		
		// Get app widget id
        Intent intention = getIntent();
        Bundle extras = intention.getExtras();
        if (extras != null) {
        	mAppWidgetId = extras.getInt(
            		AppWidgetManager.EXTRA_APPWIDGET_ID, 
            		AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        SharedPreferences prefs = getSharedPreferences("widgetsettings.xml", MODE_PRIVATE);

		// Keys combine a prefix with the widget id, e.g. widget 42 reads "bgcolor1_42" and
		// "fgcolor1_42"; the confirm button writes the same keys.
		miColorBg1 = prefs.getInt("bgcolor1_" + String.valueOf(mAppWidgetId), miColorBg1);
		miColorFg1 = prefs.getInt("fgcolor1_" + String.valueOf(mAppWidgetId), miColorFg1);

		setContentView(R.layout.widgetsettingstimer);

		findViewById(R.id.layoutBgColor1).setOnClickListener(this);
		findViewById(R.id.layoutFgColor1).setOnClickListener(this);

		mviewBg1 = findViewById(R.id.bgColor1);
		mviewFg1 = findViewById(R.id.fgColor1);
		mDesktopBackground = findViewById(R.id.desktopBackground);
		mWidgetBackground = findViewById(R.id.widgetBackground);
		mClock = findViewById(R.id.startButton);

		ColorUtils.tintImage(mClock, miColorFg1);

		Button btnConfirm = findViewById(R.id.btnCreate);
		btnConfirm.setOnClickListener(configOkButtonOnClickListener);

		Button btnCancel = findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
        
        // If they gave us an intent without the widget id, just bail.
        if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
        }

		// Failures are only logged, so the preview still appears without the wallpaper behind it.
		try {
			WallpaperManager wpm = WallpaperManager.getInstance(this);
			Drawable wallpaper = wpm.getDrawable();
			mDesktopBackground.setImageDrawable(wallpaper);
		}
		catch (Exception e){
			LogToSD.write("Getting wallpaper", HelpFunctions.getStackTrace(e));
		}

		// Runs after loading preferences, so the swatches and preview show the stored colors on
		// first display.
		mviewBg1.setBackgroundColor(miColorBg1);
		mviewFg1.setBackgroundColor(miColorFg1);
		mWidgetBackground.setImageResource(HelpFunctions.getWidgetBackgroundRound(miColorBg1));
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Pairs with the restore in onCreate.
		outState.putInt("miLastId", miLastId);
	}

	/**
	 * Stays INVALID_APPWIDGET_ID when the intent has no extras, which makes onCreate finish the
	 * activity.
	 */
	int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

	// Create the widget
	private final View.OnClickListener configOkButtonOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			final Context context = WidgetSettingsTimer.this;

			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

			// Store the selected colors for this widget
			SharedPreferences.Editor prefs = context.getSharedPreferences("widgetsettings.xml", MODE_PRIVATE).edit();

			// Same key scheme as the load in onCreate.
			prefs.putInt("bgcolor1_" + String.valueOf(mAppWidgetId), miColorBg1);
			prefs.putInt("fgcolor1_" + String.valueOf(mAppWidgetId), miColorFg1);

			// commit writes synchronously, so the values are stored before the widget update below
			// runs.
			prefs.commit();


			TimerWidget.updateAppWidget(context, appWidgetManager, mAppWidgetId);

			Intent resultValue = new Intent();
			// The host expects the widget id back with RESULT_OK.
			resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
			setResult(RESULT_OK, resultValue);
			finish();
		}
	};

	@Override
	public void onClick(View v) {
		// The picker opens preselected on the current color of the tapped row.
		int iColor = miColorBg1;

		// Remembered so the shared listener knows which row the chosen color belongs to.
		miLastId = v.getId();

		switch (v.getId()){
			case R.id.layoutBgColor1:
				iColor = miColorBg1;
				break;
			case R.id.layoutFgColor1:
				iColor = miColorFg1;
				break;
		}

		// Swatch size: 1 on tablets, 2 otherwise
		ColorPickerDialog lpcd = ColorPickerDialog.newInstance(R.string.strSelectColor,
				Utils.ColorUtils.colorChoice(this), iColor, 5,
				(getResources().getBoolean(R.bool.isTablet) ? 1 : 2));
		
		lpcd.setOnColorSelectedListener(colorListener);
		// The "cal" tag is what onCreate searches for to reattach the listener after recreation.
		lpcd.show(getSupportFragmentManager(), "cal");
	}
}
