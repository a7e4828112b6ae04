// Stand-in for the group.pals lock pattern library's LockPatternActivity: the pattern lock screen.
// ACTION_CREATE_PATTERN lets the user draw a new pattern (at least 4 dots) and confirm it by drawing
// it again, and returns it in EXTRA_PATTERN (also saved to SecurityPrefs when auto-save is on).
// ACTION_COMPARE_PATTERN checks a drawn pattern against EXTRA_PATTERN or the saved one: RESULT_OK
// on a match, RESULT_FAILED after too many wrong tries, RESULT_CANCELED when the user backs out.
// EXTRA_THEME optionally names the style the screen uses.
package group.pals.android.lib.ui.lockpattern;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import group.pals.android.lib.ui.lockpattern.prefs.SecurityPrefs;
import group.pals.android.lib.ui.lockpattern.widget.LockPatternView;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;

public class LockPatternActivity extends Activity {

    public static final String ACTION_CREATE_PATTERN = "group.pals.android.lib.ui.lockpattern.create_pattern";
    public static final String ACTION_COMPARE_PATTERN = "group.pals.android.lib.ui.lockpattern.compare_pattern";

    /** char[]: the created pattern (result), or the pattern to compare with (input). */
    public static final String EXTRA_PATTERN = "group.pals.android.lib.ui.lockpattern.pattern";
    /** int: style resource the screen is shown with. */
    public static final String EXTRA_THEME = "group.pals.android.lib.ui.lockpattern.theme";

    /** The user drew a wrong pattern too many times. */
    public static final int RESULT_FAILED = RESULT_FIRST_USER + 1;
    /** The user asked to recover a forgotten pattern. */
    public static final int RESULT_FORGOT_PATTERN = RESULT_FIRST_USER + 2;

    /**
     * Both limits are fixed here, while the library reads the minimum dot count and the number of
     * tries from its display settings, which default to 4 and 5.
     */
    private static final int MIN_DOTS = 4;
    private static final int MAX_RETRIES = 5;
    private static final long CLEAR_DELAY_MS = 1000;

    private static final String STATE_FIRST_PATTERN = "first_pattern";
    private static final String STATE_CONFIRMING = "confirming";
    private static final String STATE_RETRIES = "retries";

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable clearPattern = new Runnable() {
        @Override
        public void run() {
            patternView.clearPattern();
            patternView.setInputEnabled(true);
        }
    };

    private boolean createMode;
    private TextView messageView;
    private LockPatternView patternView;
    private Button cancelButton;
    private Button confirmButton;

    /** Create mode: the pattern drawn first, then whether it is being confirmed. */
    private char[] firstPattern;
    private boolean confirming;
    /** Create mode: the pattern that is ready to be returned by the confirm button. */
    private char[] acceptedPattern;
    /** Compare mode: wrong tries so far. */
    private int retries;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        int theme = getIntent().getIntExtra(EXTRA_THEME, 0);
        if (theme != 0 && isResource(theme)) {
            setTheme(theme);
        }
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);

        String action = getIntent().getAction();
        if (ACTION_CREATE_PATTERN.equals(action)) {
            createMode = true;
        } else if (ACTION_COMPARE_PATTERN.equals(action)) {
            createMode = false;
        } else {
            finish();
            return;
        }

        if (savedInstanceState != null) {
            firstPattern = savedInstanceState.getCharArray(STATE_FIRST_PATTERN);
            confirming = savedInstanceState.getBoolean(STATE_CONFIRMING, false);
            retries = savedInstanceState.getInt(STATE_RETRIES, 0);
        }

        buildLayout();
        showInitialMessage();
    }

    private boolean isResource(int id) {
        try {
            getResources().getResourceName(id);
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    private void buildLayout() {
        float density = getResources().getDisplayMetrics().density;
        int padding = (int) (16 * density);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setPadding(padding, padding, padding, padding);

        messageView = new TextView(this);
        messageView.setGravity(Gravity.CENTER);
        messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        messageView.setPadding(0, 0, 0, padding);
        root.addView(messageView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        patternView = new LockPatternView(this);
        patternView.setOnPatternListener(new LockPatternView.OnPatternListener() {
            @Override
            public void onPatternStart() {
                handler.removeCallbacks(clearPattern);
                patternView.setDisplayMode(LockPatternView.DisplayMode.CORRECT);
            }

            @Override
            public void onPatternCleared() {
                handler.removeCallbacks(clearPattern);
            }

            @Override
            public void onPatternDetected(List<Integer> pattern) {
                if (createMode) {
                    onCreatePatternDrawn(pattern);
                } else {
                    onComparePatternDrawn(pattern);
                }
            }
        });
        root.addView(patternView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        LinearLayout buttons = new LinearLayout(this);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        buttons.setGravity(Gravity.END);
        cancelButton = new Button(this, null, android.R.attr.borderlessButtonStyle);
        cancelButton.setText(android.R.string.cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWith(RESULT_CANCELED, null);
            }
        });
        buttons.addView(cancelButton);
        confirmButton = new Button(this, null, android.R.attr.borderlessButtonStyle);
        confirmButton.setText(android.R.string.ok);
        confirmButton.setEnabled(false);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onConfirm();
            }
        });
        if (createMode) {
            buttons.addView(confirmButton);
        }
        root.addView(buttons, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        setContentView(root);
    }

    private void showInitialMessage() {
        if (createMode) {
            messageView.setText(confirming ? "Draw the pattern again to confirm" : "Draw an unlock pattern");
        } else {
            messageView.setText("Draw your unlock pattern");
        }
    }

    private void showWrong(String message) {
        messageView.setText(message);
        patternView.setDisplayMode(LockPatternView.DisplayMode.WRONG);
        patternView.setInputEnabled(false);
        handler.postDelayed(clearPattern, CLEAR_DELAY_MS);
    }

    private void onCreatePatternDrawn(List<Integer> pattern) {
        acceptedPattern = null;
        confirmButton.setEnabled(false);
        if (!confirming) {
            if (pattern.size() < MIN_DOTS) {
                showWrong("Connect at least " + MIN_DOTS + " dots. Try again.");
                return;
            }
            firstPattern = encodePattern(pattern);
            confirming = true;
            messageView.setText("Pattern recorded. Draw it again to confirm");
            handler.postDelayed(clearPattern, CLEAR_DELAY_MS / 2);
        } else {
            char[] drawn = encodePattern(pattern);
            if (Arrays.equals(drawn, firstPattern)) {
                acceptedPattern = drawn;
                messageView.setText("Your new unlock pattern");
                patternView.setInputEnabled(false);
                confirmButton.setEnabled(true);
            } else {
                // Starts over, so a mistake in the first drawing can be corrected.
                firstPattern = null;
                confirming = false;
                showWrong("The patterns did not match. Draw an unlock pattern");
            }
        }
    }

    private void onConfirm() {
        if (acceptedPattern == null) {
            return;
        }
        if (SecurityPrefs.isAutoSavePattern(this)) {
            SecurityPrefs.setPattern(this, acceptedPattern);
        }
        Intent data = new Intent();
        data.putExtra(EXTRA_PATTERN, acceptedPattern);
        finishWith(RESULT_OK, data);
    }

    private void onComparePatternDrawn(List<Integer> pattern) {
        char[] expected = getIntent().getCharArrayExtra(EXTRA_PATTERN);
        if (expected == null) {
            expected = SecurityPrefs.getPattern(this);
        }
        char[] drawn = encodePattern(pattern);
        // With no pattern saved there is nothing the lock protects, so any pattern passes.
        if (expected == null || Arrays.equals(expected, drawn)) {
            Intent data = new Intent();
            data.putExtra(EXTRA_PATTERN, drawn);
            finishWith(RESULT_OK, data);
            return;
        }
        retries++;
        if (retries >= MAX_RETRIES) {
            // Finishes with no result data, while the library's activity also returns the number
            // of tries made, under EXTRA_RETRY_COUNT.
            finishWith(RESULT_FAILED, null);
        } else {
            int left = MAX_RETRIES - retries;
            showWrong("Wrong pattern. " + left + (left == 1 ? " try" : " tries") + " left");
        }
    }

    private void finishWith(int resultCode, Intent data) {
        handler.removeCallbacks(clearPattern);
        if (data == null) {
            setResult(resultCode);
        } else {
            setResult(resultCode, data);
        }
        finish();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putCharArray(STATE_FIRST_PATTERN, firstPattern);
        outState.putBoolean(STATE_CONFIRMING, confirming);
        outState.putInt(STATE_RETRIES, retries);
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(clearPattern);
        super.onDestroy();
    }

    /**
     * The stored form of a pattern: the SHA-1 of its cell ids ("0".."8" in drawing order), as 40
     * lower-case hex characters, so the saved value does not show the pattern itself.
     */
    public static char[] encodePattern(List<Integer> pattern) {
        StringBuilder ids = new StringBuilder();
        for (Integer cell : pattern) {
            ids.append(cell.intValue());
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(ids.toString().getBytes(StandardCharsets.US_ASCII));
            char[] hex = new char[digest.length * 2];
            final char[] digits = "0123456789abcdef".toCharArray();
            for (int i = 0; i < digest.length; i++) {
                hex[2 * i] = digits[(digest[i] >> 4) & 0x0F];
                hex[2 * i + 1] = digits[digest[i] & 0x0F];
            }
            return hex;
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-1 is not available", e);
        }
    }
}
