/*
 * Picks the activity style, the dialog style and an accent color from two stored preferences in
 * the default SharedPreferences: "selectedTheme" (light, dark or default) and
 * "selectedThemeColor". isNightMode reads the system night flag, and isLightTheme combines it with
 * the stored mode. setTheme and setDialogTheme use that light/dark answer to choose one style from
 * a light/dark pair for each color. saveTheme and getThemeMode convert between ThemeMode and the
 * stored string, so all these methods share that one preference file.
 */
package com.caldanix.fieldservice.ui;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.preference.PreferenceManager;

import com.caldanix.fieldservice.R;

public class ThemeManager {
    /**
     * Each mode is stored as one of the three base strings below; eThemeDefault means the
     * light/dark choice follows the system night setting.
     */
    public enum ThemeMode {
        eThemeLight,
        eThemeDark,
        eThemeDefault
    }

    public static boolean isNightMode(Context context) {
        Configuration configuration = context.getResources().getConfiguration();
        // Only the night bits of uiMode are compared, so UI_MODE_NIGHT_NO and
        // UI_MODE_NIGHT_UNDEFINED both count as day.
        return (configuration.uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
    }

    /**
     * These are the only values saveTheme writes under "selectedTheme", and readers compare with
     * equals, so renaming one leaves already saved values unmatched.
     */
    private static String THEME_BASE_LIGHT = "light";
    private static String THEME_BASE_DARK = "dark";
    private static String THEME_BASE_DEFAULT = "default";

    /**
     * A missing value counts as "default", so the answer follows night mode: with nothing stored
     * and night mode on, this returns false. Any stored string other than "light" or "default"
     * also gives false.
     */
    public static boolean isLightTheme(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String sTheme = prefs.getString("selectedTheme", THEME_BASE_DEFAULT);

        return sTheme.equals(THEME_BASE_LIGHT) ||
                (sTheme.equals(THEME_BASE_DEFAULT) && !isNightMode(context));
    }

    public static ThemeMode getThemeMode(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String sTheme = prefs.getString("selectedTheme", THEME_BASE_DEFAULT);

        // Any value other than "light" or "dark", including a missing one, maps to eThemeDefault.
        if (sTheme.equals(THEME_BASE_LIGHT))
            return ThemeMode.eThemeLight;
        else if (sTheme.equals(THEME_BASE_DARK))
            return ThemeMode.eThemeDark;
        else
            return ThemeMode.eThemeDefault;
    }

    public static void saveTheme(Context context, ThemeMode mode) {
        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(context).edit();

        switch (mode) {
            case eThemeLight:
                prefs.putString("selectedTheme", THEME_BASE_LIGHT);
                break;
            case eThemeDark:
                prefs.putString("selectedTheme", THEME_BASE_DARK);
                break;
            case eThemeDefault:
                prefs.putString("selectedTheme", THEME_BASE_DEFAULT);
            default:
                break;
        }
        // commit writes synchronously, so a getThemeMode or setTheme call made right after sees
        // the new mode.
        prefs.commit();
    }

    /**
     * Activity.setTheme has to run before the activity inflates its views. The returned flag lets
     * the caller reuse the light/dark decision without reading the preferences again.
     */
    public static boolean setTheme(Activity activity) {
        boolean bIsLightTheme = isLightTheme(activity);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // With no stored color this falls back to THEME_DEFAULT, "blue", so the THEME_BLUE branch
        // below handles it.
        String color = prefs.getString("selectedThemeColor", THEME_DEFAULT);

        // Each color branch picks the light or dark member of its own style pair; the THEME_DARK
        // color selects the Gray styles, whatever the separate light/dark mode is.
        if (color.equals(THEME_PURPLE)) {
            if (bIsLightTheme) {
                activity.setTheme(R.style.MinistryAssistantThemePurple);
            } else {
                activity.setTheme(R.style.MinistryAssistantThemeDarkPurple);
            }
        } else if (color.equals(THEME_BLUE)) {
            if (bIsLightTheme) {
                activity.setTheme(R.style.MinistryAssistantThemeBlue);
            } else {
                activity.setTheme(R.style.MinistryAssistantThemeDarkBlue);
            }
        } else if (color.equals(THEME_RED)) {
            if (bIsLightTheme) {
                activity.setTheme(R.style.MinistryAssistantThemeRed);
            } else {
                activity.setTheme(R.style.MinistryAssistantThemeDarkRed);
            }
        } else if (color.equals(THEME_YELLOW)) {
            if (bIsLightTheme) {
                activity.setTheme(R.style.MinistryAssistantThemeYellow);
            } else {
                activity.setTheme(R.style.MinistryAssistantThemeDarkYellow);
            }

        } else if (color.equals(THEME_GREEN)) {
            if (bIsLightTheme) {
                activity.setTheme(R.style.MinistryAssistantThemeGreen);
            } else {
                activity.setTheme(R.style.MinistryAssistantThemeDarkGreen);
            }
        } else if (color.equals(THEME_DARK)) {
            if (bIsLightTheme) {
                activity.setTheme(R.style.MinistryAssistantThemeGray);
            } else {
                activity.setTheme(R.style.MinistryAssistantThemeDarkGray);
            }
        } else if (color.equals(THEME_ORANGE)) {
            if (bIsLightTheme) {
                activity.setTheme(R.style.MinistryAssistantThemeOrange);
            } else {
                activity.setTheme(R.style.MinistryAssistantThemeDarkOramge);
            }
        } else if (color.equals(THEME_STEEL)) {
            if (bIsLightTheme) {
                activity.setTheme(R.style.MinistryAssistantThemeSteel);
            } else {
                activity.setTheme(R.style.MinistryAssistantThemeDarkSteel);
            }
        } else if (color.equals(THEME_PINK)) {
            if (bIsLightTheme) {
                activity.setTheme(R.style.MinistryAssistantThemePink);
            } else {
                activity.setTheme(R.style.MinistryAssistantThemeDarkPink);
            }
        } else if (color.equals(THEME_GREENER)) {
            if (bIsLightTheme) {
                activity.setTheme(R.style.MinistryAssistantThemeGreener);
            } else {
                activity.setTheme(R.style.MinistryAssistantThemeDarkGreener);
            }
        } else if (color.equals(THEME_LIME)) {
            if (bIsLightTheme) {
                activity.setTheme(R.style.MinistryAssistantThemeLime);
            } else {
                activity.setTheme(R.style.MinistryAssistantThemeDarkLime);
            }
        } else if (color.equals(THEME_BROWN)) {
            if (bIsLightTheme) {
                activity.setTheme(R.style.MinistryAssistantThemeBrown);
            } else {
                activity.setTheme(R.style.MinistryAssistantThemeDarkBrown);
            }
        } else {
            // A stored color that none of the branches know falls back to the base style pair.
            if (bIsLightTheme) {
                activity.setTheme(R.style.MinistryAssistantTheme);
            } else {
                activity.setTheme(R.style.MinistryAssistantThemeDark);
            }
        }

        return bIsLightTheme;
    }

    /**
     * Light or dark here comes from the stored "selectedTheme": "light" is light, "default" follows
     * the night mode as in setTheme, and "dark" takes the Dark dialog styles. A missing value
     * counts as light.
     */
    public static void setDialogTheme(Activity activity) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        String appTheme = prefs.getString("selectedTheme", THEME_BASE_LIGHT);
        String color = prefs.getString("selectedThemeColor", THEME_BLUE);
        // This is computed inline, not through isLightTheme, because isLightTheme treats a missing
        // value as "default", not "light".
        boolean bIsLightTheme = appTheme.equals(THEME_BASE_LIGHT) ||
                (appTheme.equals(THEME_BASE_DEFAULT) && !isNightMode(activity));

        // These branches pair each color with a dialog style in the same way as setTheme; a color
        // added there without a branch here gets the plain dialog pair at the end.
        if (color.equals(THEME_PURPLE)) {
            if (bIsLightTheme) {
                activity.setTheme(R.style.MinistryAssistantDialogPurple);
            } else {
                activity.setTheme(R.style.MinistryAssistantDialogDarkPurple);
            }
        } else if (color.equals(THEME_BLUE)) {
            if (bIsLightTheme) {
                activity.setTheme(R.style.MinistryAssistantDialogBlue);
            } else {
                activity.setTheme(R.style.MinistryAssistantDialogDarkBlue);
            }
        } else if (color.equals(THEME_RED)) {
            if (bIsLightTheme) {
                activity.setTheme(R.style.MinistryAssistantDialogRed);
            } else {
                activity.setTheme(R.style.MinistryAssistantDialogDarkRed);
            }
        } else if (color.equals(THEME_YELLOW)) {
            if (bIsLightTheme) {
                activity.setTheme(R.style.MinistryAssistantDialogYellow);
            } else {
                activity.setTheme(R.style.MinistryAssistantDialogDarkYellow);
            }
        } else if (color.equals(THEME_DARK)) {
            if (bIsLightTheme) {
                activity.setTheme(R.style.MinistryAssistantDialogGray);
            } else {
                activity.setTheme(R.style.MinistryAssistantDialogDarkGray);
            }
        } else if (color.equals(THEME_GREEN)) {
            if (bIsLightTheme) {
                activity.setTheme(R.style.MinistryAssistantDialogGreen);
            } else {
                activity.setTheme(R.style.MinistryAssistantDialogDarkGreen);
            }
        } else if (color.equals(THEME_GREENER)) {
            if (bIsLightTheme) {
                activity.setTheme(R.style.MinistryAssistantDialogGreener);
            } else {
                activity.setTheme(R.style.MinistryAssistantDialogDarkGreener);
            }
        } else if (color.equals(THEME_PINK)) {
            if (bIsLightTheme) {
                activity.setTheme(R.style.MinistryAssistantDialogPink);
            } else {
                activity.setTheme(R.style.MinistryAssistantDialogDarkPink);
            }
        } else if (color.equals(THEME_LIME)) {
            if (bIsLightTheme) {
                activity.setTheme(R.style.MinistryAssistantDialogLime);
            } else {
                activity.setTheme(R.style.MinistryAssistantDialogDarkLime);
            }
        } else if (color.equals(THEME_ORANGE)) {
            if (bIsLightTheme) {
                activity.setTheme(R.style.MinistryAssistantDialogOrange);
            } else {
                activity.setTheme(R.style.MinistryAssistantDialogDarkOramge);
            }
        } else if (color.equals(THEME_STEEL)) {
            if (bIsLightTheme) {
                activity.setTheme(R.style.MinistryAssistantDialogSteel);
            } else {
                activity.setTheme(R.style.MinistryAssistantDialogDarkSteel);
            }
        } else if (color.equals(THEME_BROWN)) {
            if (bIsLightTheme) {
                activity.setTheme(R.style.MinistryAssistantDialogBrown);
            } else {
                activity.setTheme(R.style.MinistryAssistantDialogDarkBrown);
            }
        } else {
            if (bIsLightTheme) {
                activity.setTheme(R.style.MinistryAssistantDialog);
            } else {
                activity.setTheme(R.style.MinistryAssistantDialogDark);
            }
        }

    }


    /**
     * These are the values stored under "selectedThemeColor". THEME_DEFAULT holds the same text as
     * THEME_BLUE, so the default color takes the blue branches.
     */
    public static String THEME_DEFAULT = "blue";
    public static String THEME_PURPLE = "purple";
    public static String THEME_BLUE = "blue";
    public static String THEME_YELLOW = "yellow";
    public static String THEME_GREEN = "green";
    public static String THEME_RED = "red";
    /**
     * This holds the same text as THEME_BASE_DARK but is stored under the color key, so the two
     * never collide.
     */
    public static String THEME_DARK = "dark";
    public static String THEME_ORANGE = "orange";
    public static String THEME_STEEL = "steel";
    public static String THEME_PINK = "pink";
    public static String THEME_GREENER = "greener";
    public static String THEME_LIME = "lime";
    public static String THEME_BROWN = "brown";

    /**
     * Returns a resolved color int, not a resource id. The blue choice maps to R.color.indigo.
     */
    public static int getThemeColor(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String sTheme = prefs.getString("selectedThemeColor", THEME_BLUE);

        if (sTheme.equals(THEME_PURPLE))
            return context.getResources().getColor(R.color.purple);
        else if (sTheme.equals(THEME_BLUE))
            return context.getResources().getColor(R.color.indigo);
        else if (sTheme.equals(THEME_YELLOW))
            return context.getResources().getColor(R.color.yellow);
        else if (sTheme.equals(THEME_RED))
            return context.getResources().getColor(R.color.red500);
        else if (sTheme.equals(THEME_GREEN))
            return context.getResources().getColor(R.color.green500);
        else if (sTheme.equals(THEME_DARK))
            return context.getResources().getColor(R.color.darkgray);
        else if (sTheme.equals(THEME_GREENER))
            return context.getResources().getColor(R.color.greenPrimary);
        else if (sTheme.equals(THEME_PINK))
            return context.getResources().getColor(R.color.pink);
        else if (sTheme.equals(THEME_LIME))
            return context.getResources().getColor(R.color.lime);
        else if (sTheme.equals(THEME_STEEL))
            return context.getResources().getColor(R.color.steelblue);
        else if (sTheme.equals(THEME_ORANGE))
            return context.getResources().getColor(R.color.orange);
        else if (sTheme.equals(THEME_BROWN))
            return context.getResources().getColor(R.color.brown);

        // Reached for any unknown stored color, so those also get indigo.
        return context.getResources().getColor(R.color.indigo);
    }
}
