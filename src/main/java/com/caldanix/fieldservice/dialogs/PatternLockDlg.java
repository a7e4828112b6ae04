package com.caldanix.fieldservice.dialogs;

import android.os.Bundle;

import com.caldanix.fieldservice.utils.PasswordHandler;

import group.pals.android.lib.ui.lockpattern.LockPatternActivity;

/**
 * The app's lock screen: asks for the unlock pattern (ACTION_COMPARE_PATTERN) or lets the user
 * create one (ACTION_CREATE_PATTERN). While it is on screen isActive is true, so the screens below
 * do not start a second one. When it closes, PasswordHandler reads the lock settings again, so a
 * pattern created or removed here takes effect at once.
 */
public class PatternLockDlg extends LockPatternActivity {

    /** Lock screens created and not yet finished or destroyed. */
    private static int sActiveCount = 0;

    private boolean mCounted = false;

    /** Whether a lock screen is shown (or about to be shown again after a rotation). */
    public static boolean isActive() {
        return sActiveCount > 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        markActive(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The screen below resumes before this one is destroyed; it must see the lock as gone.
        if (isFinishing()) {
            markActive(false);
            PasswordHandler.getInstance(this).reset(this);
        }
    }

    @Override
    protected void onDestroy() {
        markActive(false);
        super.onDestroy();
    }

    private void markActive(boolean active) {
        if (active && !mCounted) {
            mCounted = true;
            sActiveCount++;
        } else if (!active && mCounted) {
            mCounted = false;
            sActiveCount--;
        }
    }
}
