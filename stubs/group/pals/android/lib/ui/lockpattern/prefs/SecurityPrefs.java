// Stand-in for the group.pals lock pattern library's SecurityPrefs: keeps the saved (encoded) unlock
// pattern and the "save a newly created pattern automatically" switch in private preferences.
package group.pals.android.lib.ui.lockpattern.prefs;

import android.content.Context;
import android.content.SharedPreferences;

public class SecurityPrefs {

    private static final String PREFS_NAME = "group.pals.android.lib.ui.lockpattern.security";
    private static final String KEY_PATTERN = "pattern";
    private static final String KEY_AUTO_SAVE_PATTERN = "auto_save_pattern";

    private SecurityPrefs() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** The saved pattern, or null when none is saved. */
    public static char[] getPattern(Context context) {
        String pattern = prefs(context).getString(KEY_PATTERN, null);
        return pattern == null ? null : pattern.toCharArray();
    }

    /** Saves the pattern; null (or an empty one) removes the saved pattern. */
    public static void setPattern(Context context, char[] pattern) {
        SharedPreferences.Editor editor = prefs(context).edit();
        if (pattern == null || pattern.length == 0) {
            editor.remove(KEY_PATTERN);
        } else {
            editor.putString(KEY_PATTERN, new String(pattern));
        }
        editor.commit();
    }

    /** When set, a pattern created in LockPatternActivity is saved here as well as returned. */
    public static void setAutoSavePattern(Context context, boolean autoSave) {
        prefs(context).edit().putBoolean(KEY_AUTO_SAVE_PATTERN, autoSave).commit();
    }

    public static boolean isAutoSavePattern(Context context) {
        return prefs(context).getBoolean(KEY_AUTO_SAVE_PATTERN, false);
    }
}
