/*
 * Lets the user pick one of three report densities shown as cards, and stores the choice under the
 * ReportDensity preference as 0, 1 or 2. The cards start out checked from the stored value. Each
 * click checks its own card, unchecks the other two and saves at once, so the OK button only has
 * to close the screen.
 */
package com.caldanix.fieldservice.activities.settings;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.card.MaterialCardView;
import com.caldanix.fieldservice.R;
import com.caldanix.fieldservice.ui.ThemeManager;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

public class ReportDetailsSettingsActivity extends AppCompatActivity {

    @Override
    protected void attachBaseContext(Context newBase) {
        // Routes view inflation through ViewPump's context wrapper.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        // Gives the recent-apps entry the theme color.
        ActivityManager.TaskDescription description = new ActivityManager.TaskDescription(null, null, ThemeManager.getThemeColor(this));
        setTaskDescription(description);

        setContentView(R.layout.report_details_settings);

        final MaterialCardView basic = (MaterialCardView) findViewById(R.id.basic_report);
        final MaterialCardView simplified = (MaterialCardView) findViewById(R.id.simplified_report);
        final MaterialCardView detailed = (MaterialCardView) findViewById(R.id.detailed_report);

        // The card headers come from the first three entries of report_density_list, in the same
        // 0, 1, 2 order as the stored value, so the array needs at least three entries.
        String[] list = getResources().getStringArray(R.array.report_density_list);
        TextView headerBasic = (TextView) findViewById(R.id.headerBasicReport);
        headerBasic.setText(list[0]);

        TextView headerSimplified = (TextView) findViewById(R.id.headerSimplifiedReport);
        headerSimplified.setText(list[1]);

        TextView headerDetailed = (TextView) findViewById(R.id.headerDetailedReport);
        headerDetailed.setText(list[2]);


        // Preference for report density
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);

        // Show the stored report density, basic (0) by default
        int density = pref.getInt("ReportDensity", 0);
        // Any stored value other than 1 or 2, for example 5, shows the basic card checked.
        basic.setChecked(density != 1 && density != 2);
        simplified.setChecked(density == 1);
        detailed.setChecked(density == 2);

        basic.setOnClickListener(v -> {
            basic.setChecked(true);
            simplified.setChecked(false);
            detailed.setChecked(false);
            // commit writes synchronously, so the new density is stored before the click handler
            // returns.
            pref.edit().putInt("ReportDensity", 0).commit();
        });

        simplified.setOnClickListener(v -> {
            basic.setChecked(false);
            simplified.setChecked(true);
            detailed.setChecked(false);
            pref.edit().putInt("ReportDensity", 1).commit();
        });

        detailed.setOnClickListener(v -> {
            basic.setChecked(false);
            simplified.setChecked(false);
            detailed.setChecked(true);
            pref.edit().putInt("ReportDensity", 2).commit();
        });

        View btn = findViewById(R.id.buttonOk);
        // The choice is already saved on each click, so OK only closes the screen.
        btn.setOnClickListener(view -> finish());
    }

}
