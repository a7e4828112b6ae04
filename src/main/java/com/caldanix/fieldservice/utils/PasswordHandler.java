/*
 * Singleton that decides whether the password screen must be shown. It shows only when the
 * preference is on and a lock pattern is stored, and then either before the first correct entry or
 * once the lockout minutes have passed since the last one. passwordCorrect restarts that clock,
 * and reset rereads the settings without restarting it.
 */
package com.caldanix.fieldservice.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import group.pals.android.lib.ui.lockpattern.prefs.SecurityPrefs;

public class PasswordHandler {
    private long timeWhenShowPassword;
    private long timeout;
    private boolean pwProtect;
    /**
     * Built from the first caller's context; later contexts are ignored except by reset.
     */
    private static PasswordHandler instance;
    private boolean pwNotDisplayed;

    private PasswordHandler(Context context)
    {
        initFirstTime(context);
    }

    public static PasswordHandler getInstance(Context context)
    {
        if(instance == null)
            instance = new PasswordHandler(context);

        return instance;
    }

    public boolean shouldShowPassword()
    {
        if(!pwProtect)
            return false;
        else
            return (System.currentTimeMillis() - timeWhenShowPassword > timeout  || pwNotDisplayed);
    }

    public void passwordCorrect() {
        pwNotDisplayed = false;
        timeWhenShowPassword = System.currentTimeMillis();
    }

    public void reset(Context context)
    {
        readSettings(context);
    }

    private void initFirstTime(Context context)
    {
        readSettings(context);

        timeWhenShowPassword = System.currentTimeMillis();
        pwNotDisplayed = true;
    }

    private void readSettings(Context context)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        this.pwProtect = prefs.getBoolean("checkUsePassword", false) && (SecurityPrefs.getPattern(context) != null);
        // The preference stores minutes as a string with default 30; a non-numeric value throws
        // NumberFormatException.
        this.timeout = Integer.parseInt(prefs.getString("pwLockoutTime", "30")) * 1000 * 60;
    }
}
