/*
 * Provides a dialog-style screen where the user names a street and enters a from and to house
 * number, and each entry becomes a Street added to a Territory through realm. onCreate loads the
 * territory either as a parcel or by id, then wires the number fields, the street autocomplete and
 * the buttons. addStreets checks the two numbers with parseString and ParseResult, then adds one
 * address, builds a range through AddressGenerator, or asks which numbers to generate and passes
 * that choice in meType to addMultipleAddresses. The location button asks for permission, waits
 * for a fix, reverse-geocodes 33 points around it on a background task and offers the street names
 * found, which are cached for three minutes. Finishing through setResult returns the territory to
 * the caller as RESULT_OK.
 */
package com.caldanix.fieldservice.activities.territory;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.caldanix.fieldservice.R;
import com.caldanix.fieldservice.activities.base.MinistryAssistantDialogActivity;
import com.caldanix.fieldservice.internal.ministry.Address;
import com.caldanix.fieldservice.internal.ministry.MinistryManager;
import com.caldanix.fieldservice.internal.ministry.Street;
import com.caldanix.fieldservice.internal.ministry.Territory;
import com.caldanix.fieldservice.utils.AddressGenerator;
import com.caldanix.fieldservice.utils.LogToSD;
import com.caldanix.fieldservice.utils.NetworkUtils;
import com.caldanix.fieldservice.utils.map.GeoCoderWrapper;
import com.caldanix.fieldservice.utils.map.MyLocation;
import com.caldanix.fieldservice.utils.map.Position;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.OnShowRationale;
import permissions.dispatcher.PermissionRequest;

/**
 * Listens for clicks on the create and street-from-position buttons only; the cancel and
 * add-street buttons have their own listeners.
 */
public class TerritoryTemplate extends MinistryAssistantDialogActivity implements View.OnClickListener {

    /**
     * Result of parsing one house-number field: a number, a letter, or both, plus a second number
     * for the slash form such as 12/3. number and number2 use -1 to mean absent, and letter uses
     * null.
     */
    class ParseResult {
        String letter = null;
        int number = -1;
        int number2 = -1;
        boolean bLetterFirst = false;
        boolean bIsGermanFormat = false;

        /**
         * True for a bare letter such as "b": a letter is present and there is no number.
         */
        public boolean isOnlyLetter() {
            if (letter != null && letter.length() > 0 && number == -1) {
                return true;
            }
            return false;
        }

        /**
         * True when both a letter and a number are present, in either order, such as "12a" or
         * "a12".
         */
        public boolean isMixed() {
            if (letter != null && letter.length() > 0 && number != -1) {
                return true;
            }
            return false;
        }

        /**
         * True only for the letter-then-number form such as "a12"; bLetterFirst alone is not
         * enough, because a number must also be present.
         */
        public boolean letterFirst() {
            if (letter != null && letter.length() > 0 && number != -1 && bLetterFirst) {
                return true;
            }
            return false;
        }

        /**
         * Set only by the slash-form branch of parseString, for example for "12/3".
         */
        public boolean isGermanFormat() {
            return bIsGermanFormat;
        }

    }

    private EditText mNumberFrom;
    private EditText mNumberTo;
    private AutoCompleteTextView mStreetName;
    private ImageButton mBtnStreetFromPos;
    private CheckBox mChNotAllLetters;
    private Button mBtnCreate;
    /**
     * Stays -1 when the territory arrives as a parcel; otherwise it holds the id used to load it.
     * onSaveInstanceState saves whichever of the two forms applies.
     */
    private long mTerritoryID;
    private Territory mTerritory;
    private String mPreferredStreet;
    /**
     * Set by each call to addStreets, even one rejected by validation; on back, it decides whether
     * the territory is returned as a result.
     */
    private boolean mbSomethingAdded;
    /**
     * Written by the MyLocation callback and polled by the background task's wait loop, so it is
     * volatile to be seen across threads.
     */
    private volatile boolean mbHasLocation;
    private Location mLocation;
    /**
     * Street names from the last location lookup. Each successful lookup replaces the whole list,
     * and displayStreetList shows it.
     */
    private ArrayList<String> mGPSlstStreets;
    /**
     * Time of the last successful lookup. It is null until one completes, and a null value forces
     * a fresh lookup.
     */
    private Date mLastAddressTime;
    /**
     * Caller-supplied street names that back the autocomplete adapter. When none were passed, no
     * adapter is set and found streets are not merged in.
     */
    private ArrayList<String> mlstStreets;
    /**
     * Type code handed to AddressGenerator for a multi-number range. addStreets sets it from the
     * chosen list entry (0 odd, 1 even, 2 all, 4 custom interval) before calling
     * addMultipleAddresses.
     */
    private int meType = 3;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // mbRestart comes from the base activity; when it is set, neither the layout nor any field
        // is initialised.
        if (mbRestart) return;
        setContentView(R.layout.territorytemplate);
        // Reset to -1 so that it only holds an id when the territory is loaded by id below.
        mTerritoryID = -1;
        Intent myIntent = getIntent();
        // Saved state takes precedence over the intent. In both, a parcelled territory wins over
        // an id, and the id is only used if no parcel was found.
        if (savedInstanceState != null) {
            if (mTerritory == null && savedInstanceState.containsKey("Territory"))
                mTerritory = (Territory) savedInstanceState.getParcelable("Territory");
            if (mTerritory == null && savedInstanceState.containsKey("TerritoryID")) {
                mTerritoryID = savedInstanceState.getLong("TerritoryID");
                // Looks the territory up through MinistryManager, using the realm of the base
                // activity.
                mTerritory = MinistryManager.getInstance(realm).getTerritory(mTerritoryID);
            }
            if (mPreferredStreet == null && savedInstanceState.containsKey("PrefStreet"))
                mPreferredStreet = savedInstanceState.getString("PrefStreet");
            if (mlstStreets == null && savedInstanceState.containsKey("Streets"))
                mlstStreets = savedInstanceState.getStringArrayList("Streets");
        } else {
            if (mTerritory == null && myIntent.hasExtra("Territory"))
                mTerritory = (Territory) myIntent.getParcelableExtra("Territory");
            if (mTerritory == null && myIntent.hasExtra("TerritoryID")) {
                mTerritoryID = myIntent.getLongExtra("TerritoryID", -1);
                mTerritory = MinistryManager.getInstance(realm).getTerritory(mTerritoryID);
            }
            if (mPreferredStreet == null && myIntent.hasExtra("PrefStreet"))
                mPreferredStreet = myIntent.getStringExtra("PrefStreet");
            if (mlstStreets == null && myIntent.hasExtra("Streets"))
                mlstStreets = myIntent.getStringArrayListExtra("Streets");
        }
        mbSomethingAdded = false;
        // Starts empty while mLastAddressTime is still null, so the first press of the position
        // button always triggers a lookup.
        mGPSlstStreets = new ArrayList<>();
        mNumberFrom = (EditText) findViewById(R.id.edtNumberFrom);
        mNumberTo = (EditText) findViewById(R.id.edtNumberTo);
        mStreetName = (AutoCompleteTextView) findViewById(R.id.edtStreet);
        mBtnStreetFromPos = (ImageButton) findViewById(R.id.btnStreetFromPos);
        mBtnStreetFromPos.setOnClickListener(this);
        mChNotAllLetters = (CheckBox) findViewById(R.id.checkNotAllLetters);
        ((TextView) findViewById(R.id.lblNumberTo)).setText("(" + getString(R.string.lblTo) + ")");
        // The adapter wraps mlstStreets itself, so streets appended to that list later only need
        // notifyDataSetChanged.
        if (mlstStreets != null) {
            ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, mlstStreets);
            mStreetName.setAdapter(adapter);
        }
        // Suggestions appear after the first typed character.
        mStreetName.setThreshold(1);

        // With a preset street, the cursor goes straight to the first number field.
        if (mPreferredStreet != null && mPreferredStreet.length() > 0) {
            mStreetName.setText(mPreferredStreet);
            mNumberFrom.requestFocus();
        }
        // Reverts any edit that makes the text invalid: beforeTextChanged keeps the old text and
        // onTextChanged puts it back.
        mNumberFrom.addTextChangedListener(new TextWatcher() {
            String CurrentWord;

            // Rejects text only when it starts with '-' and a later character is neither a letter,
            // a digit nor whitespace. For example, "-12/3" fails at '/', while "12/3" and "-12"
            // pass.
            private boolean IsValid(CharSequence c) {
                for (int i = 0; i < c.length(); i++) {
                    if (!Character.isLetterOrDigit(c.charAt(i)) && !Character
                            .isWhitespace(c.charAt(i)) && i > 0 && c.charAt(0) == '-') {
                        return false;
                    }
                }
                return true;
            }

            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                CurrentWord = s.toString();

            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!IsValid(s)) {
                    // setText re-enters this watcher, but the restored text passes IsValid, so the
                    // recursion stops there.
                    mNumberFrom.setText(CurrentWord);
                    // The cursor goes to the trimmed old length minus one, or to 0 when the old
                    // text was blank; for an old "-12" that is position 2.
                    mNumberFrom.setSelection((CurrentWord == null || CurrentWord.trim().length() == 0)?
                            0: CurrentWord.trim().length() - 1);
                }
            }
        });
        // On Next, focus moves to the view on the right, or failing that to the one below. Other
        // non-null actions go back to the view's own onEditorAction. The handler returns true in
        // each case, so IME_NULL events such as a hardware Enter are consumed and ignored.
        mNumberFrom.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId != EditorInfo.IME_NULL) {
                    switch (actionId) {
                        case EditorInfo.IME_ACTION_NEXT:
                            TextView next = (TextView) v.focusSearch(View.FOCUS_RIGHT);
                            if (next != null) {
                                // A found view that refuses focus is treated as a layout error and
                                // throws.
                                if (!next.requestFocus(View.FOCUS_RIGHT))
                                    throw new IllegalStateException("unfocucsable view.....");
                            }
                            else {
                                next = (TextView) v.focusSearch(View.FOCUS_DOWN);
                                if (next != null) {
                                    if (!next.requestFocus(View.FOCUS_DOWN))
                                        throw new IllegalStateException("unfocucsable view...");
                                }
                            }
                            break;
                        default:
                            if (v != null) {
                                v.onEditorAction(actionId);
                            }
                    }
                }
                return true;
            }
        });
        // Applies the same revert-on-invalid guard as mNumberFrom, here to the second field.
        mNumberTo.addTextChangedListener(new TextWatcher() {
            String CurrentWord;

            private boolean IsValid(CharSequence c) {
                for (int i = 0; i < c.length(); i++) {
                    if (!Character.isLetterOrDigit(c.charAt(i)) && !Character
                            .isWhitespace(c.charAt(i)) && i > 0 && c.charAt(0) == '-') {
                        return false;
                    }
                }
                return true;
            }

            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                CurrentWord = s.toString();

            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!IsValid(s)) {
                    mNumberTo.setText(CurrentWord);
                    mNumberTo.setSelection((CurrentWord == null || CurrentWord.trim().length() == 0)?
                            0: CurrentWord.trim().length() - 1);
                }
            }
        });

        mBtnCreate = (Button) findViewById(R.id.btnCreate);
        mBtnCreate.setOnClickListener(this);

        Button btnCancel = (Button) findViewById(R.id.btnCancel);
        // Cancel finishes without calling setResult itself.
        btnCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        ImageButton btnAddStreet = (ImageButton) findViewById(R.id.btnAddStreet);
        // Adds the street but keeps the screen open, clearing both number fields for the next
        // entry.
        btnAddStreet.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                addStreets(true, false);
            }
        });
    }

    /**
     * Returns true when no lookup has finished yet or the last one is at least three minutes old
     * (60000 * 3 = 180000 ms). For example, after a lookup two minutes ago it returns false and
     * the cached list is shown.
     */
    private boolean shouldStreetsBeUpdated() {
        Date now = new Date();
        if (mGPSlstStreets == null ||
                mLastAddressTime == null ||
                now.getTime() - mLastAddressTime.getTime() >= (60000 * 3))
            return true;
        return false;
    }

    /**
     * Drops only the space character, since it is the tokenizer's sole delimiter; tabs and other
     * whitespace stay. "12 a" becomes "12a".
     */
    private String removeSpaces(String text) {
        StringTokenizer tk = new StringTokenizer(text, " ", false);
        String res = "";
        while (tk.hasMoreElements()) {
            res += tk.nextElement();
        }
        return res;
    }

    /**
     * Tries the formats in a fixed order, each matched against the whole string by matches():
     * slash form "12/3", number-then-letter "12a", letter-then-number "a12", a bare letter, then a
     * bare number. A leading '-' is removed first and reapplied only to number. Anything else,
     * such as "12ab" or an empty string, gives null. A number too large for int also gives null,
     * because Integer.valueOf throws and the catch returns null.
     */
    private ParseResult parseString(String str) {
        boolean bIsNegative = false;

        try {
            if(str != null && str.length() > 0) {
                if (str.charAt(0) == '-') {
                    str = str.substring(1, str.length());
                    bIsNegative = true;
                }
            }
            ParseResult res = new ParseResult();
            // German format with divider
            Pattern p = Pattern.compile("\\d+[/]\\d+");
            Matcher m = p.matcher(str);
            // "12/3" gives number 12 and number2 3; the second find() skips the first run of
            // digits to reach the one after the slash.
            if (m.matches()) {
                res.bIsGermanFormat = true;
                p = Pattern.compile("\\d+");
                m = p.matcher(str);
                m.find();
                res.number = Integer.valueOf(m.group());
                p = Pattern.compile("\\d+");
                m = p.matcher(str);
                m.find();
                m.find();
                res.number2 = Math.abs(Integer.valueOf(m.group()));
                // The sign goes on number only, so number2 stays non-negative.
                if(bIsNegative) res.number *= -1;
                return res;
            }
            res = new ParseResult();
            // MixedNumber
            p = Pattern.compile("\\d+[A-Za-zÅÄÖåäö]");
            m = p.matcher(str);
            if (m.matches()) {
                p = Pattern.compile("\\d+");
                m = p.matcher(str);
                m.find();
                res.number = Integer.valueOf(m.group());
                p = Pattern.compile("[A-Za-zÅÄÖåäö]");
                m = p.matcher(str);
                m.find();
                res.letter = m.group();
                if(bIsNegative) res.number *= -1;
                return res;
            }
            // Letter before digits, as in "a12"; bLetterFirst records the order, and letterFirst()
            // is later passed to AddressGenerator.
            p = Pattern.compile("[A-Za-zÅÄÖåäö]\\d+");
            m = p.matcher(str);
            if (m.matches()) {
                p = Pattern.compile("\\d+");
                m = p.matcher(str);
                m.find();
                res.number = Integer.valueOf(m.group());
                p = Pattern.compile("[A-Za-zÅÄÖåäö]");
                m = p.matcher(str);
                m.find();
                res.letter = m.group();
                if(bIsNegative) res.number *= -1;
                res.bLetterFirst = true;
                return res;
            }
            // Check for letter or number
            p = Pattern.compile("[A-Za-zÅÄÖåäö]");
            m = p.matcher(str);
            // A bare letter cannot carry a sign, so "-b" is rejected with null.
            if (m.matches()) {
                res.letter = m.group();
                if(bIsNegative) return null;
                return res;
            } else {
                p = Pattern.compile("\\d+");
                m = p.matcher(str);
                // A bare number keeps its sign, so "-15" gives number -15.
                if (m.matches()) {
                    res.number = Integer.valueOf(m.group());
                    if(bIsNegative) res.number *= -1;
                    return res;
                }
            }
        } catch (Exception e) {
            return null;
        }
        return null;
    }

    /**
     * Validates the two number fields and adds one street to mTerritory. Both empty shows an
     * error, and exactly one filled adds that text as a single address without parsing. When both
     * are filled they are parsed and must agree in form. bRemoveWhenAdded clears the fields after
     * a successful add, and bFinishWhenAdded returns the result and closes; when a choice dialog
     * is shown, both flags are carried on to addMultipleAddresses.
     */
    protected void addStreets(boolean bRemoveWhenAdded, boolean bFinishWhenAdded) {
        // Set before any validation, so a rejected attempt also counts for the back-key result.
        mbSomethingAdded = true;
        String sNumberFrom = removeSpaces(mNumberFrom.getText().toString());
        String sNumberTo = removeSpaces(mNumberTo.getText().toString());
        if (sNumberFrom.length() == 0 && sNumberTo.length() == 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.errOneStreetNumber))
                    .setCancelable(false)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            try {
                                dialog.dismiss();
                            } catch (Exception ignore) {
                            }
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        } else if ((sNumberFrom.length() != 0 && sNumberTo.length() == 0) ||
                (sNumberFrom.length() == 0 && sNumberTo.length() != 0)) {
            Street street = new Street();
            street.setStreetName(mStreetName.getText().toString().trim());
            // The single address keeps the user's text as typed minus spaces, so forms that
            // parseString would reject are also accepted here.
            street.addAddress(new Address((sNumberFrom.length() == 0) ? sNumberTo : sNumberFrom, 0));
            mTerritory.addStreet(realm, street, 0);
            if (bRemoveWhenAdded) {
                mNumberFrom.setText("");
                mNumberTo.setText("");
            }
            if (bFinishWhenAdded) {
                setResult();
                finish();
            }
        } else {
            ParseResult res1 = parseString(sNumberFrom);
            ParseResult res2 = parseString(sNumberTo);

            // These flags are computed before the letter-only fix-up below, so bLetterFirst2 and
            // bIsGermanFormat2 describe the field as typed.
            boolean bOnlyLetter1 = (res1 != null) ? res1.isOnlyLetter() : false;
            boolean bOnlyLetter2 = (res2 != null) ? res2.isOnlyLetter() : false;
            boolean bIsMixed1 = (res1 != null) ? res1.isMixed() : false;
            boolean bIsMixed2 = (res2 != null) ? res2.isMixed() : false;
            boolean bLetterFirst1 = (res1 != null) ? res1.letterFirst() : false;
            boolean bLetterFirst2 = (res2 != null) ? res2.letterFirst() : false;
            boolean bIsGermanFormat1 = (res1 != null) ? res1.isGermanFormat() : false;
            boolean bIsGermanFormat2 = (res2 != null) ? res2.isGermanFormat() : false;

            if (res1 != null && res2 != null) {
                // A bare letter in the to field borrows the from number, so "12a" to "c" becomes
                // 12a to 12c. A bare letter in the from field is not adjusted and falls into the
                // both-number-or-letter error.
                if (bOnlyLetter1 != bOnlyLetter2) {
                    if (bOnlyLetter2) {
                        res2.number = res1.number;
                        bOnlyLetter2 = false;
                        bIsMixed2 = true;
                    }
                }
            }

            // Any non-empty field that parseString rejects stops here with a format error.
            if ((res1 == null && sNumberFrom.trim().length() > 0) ||
                    (res2 == null && sNumberTo.trim().length() > 0)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(getString(R.string.errInvalidFormat))
                        .setCancelable(false)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                try {
                                    dialog.dismiss();
                                } catch (Exception ignore) {
                                }
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            } else if (bOnlyLetter1 != bOnlyLetter2) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(getString(R.string.errBothNumberOrLetter))
                        .setCancelable(false)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                try {
                                    dialog.dismiss();
                                } catch (Exception ignore) {
                                }
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            } else if (bIsMixed1 != bIsMixed2 || bLetterFirst1 != bLetterFirst2 ||
                    bIsGermanFormat1 != bIsGermanFormat2) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(getString(R.string.errSameFormat))
                        .setCancelable(false)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                try {
                                    dialog.dismiss();
                                } catch (Exception ignore) {
                                }
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            } else if (bOnlyLetter1 && bOnlyLetter2) {
                Street street = AddressGenerator.generateStreet(3, mStreetName.getText()
                                .toString().trim(), res1.letter.charAt(0), res2.letter.charAt(0),
                        mChNotAllLetters.isChecked());
                mTerritory.addStreet(realm, street, 0);
                if (bRemoveWhenAdded) {
                    mNumberFrom.setText("");
                    mNumberTo.setText("");
                }
                if (bFinishWhenAdded) {
                    setResult();
                    finish();
                }
            } else if (res1.number == res2.number) {
                Street street = null;
                // res2.isMixed() is evaluated again here and sees the number borrowed above.
                if (res1.isMixed() && res2.isMixed()) {
                    street = AddressGenerator.generateStreet(2, mStreetName.getText().toString().trim(),
                            res1.number, res2.number, res1.letter.charAt(0), res2.letter.charAt(0), 0,
                            bLetterFirst1, mChNotAllLetters.isChecked());
                } else if(res1.isGermanFormat() && res2.isGermanFormat()) {
                    street = AddressGenerator.generateStreetGerman(2, mStreetName.getText().toString().trim(),
                            res1.number, res2.number, res1.number2, res2.number2, 0);
                } else {
                    street = AddressGenerator.generateStreet(2, mStreetName.getText().toString().trim(),
                            res1.number, res2.number, 0);
                }
                mTerritory.addStreet(realm, street, 0);
                if (bRemoveWhenAdded) {
                    mNumberFrom.setText("");
                    mNumberTo.setText("");
                }
                if (bFinishWhenAdded) {
                    setResult();
                    finish();
                }
            } else {
                // lst holds the labels and typeArray holds the matching meType codes at the same
                // index.
                ArrayList<String> lst = new ArrayList<>();
                final ArrayList<Integer> typeArray = new ArrayList<>();

                // When both numbers are even, the list offers even, then custom interval if the
                // numbers are at least 4 apart, then all; for example, 2 to 10 offers three
                // choices.
                if (res1.number % 2 == 0 && res2.number % 2 == 0) {
                    lst.add(getString(R.string.strEven));
                    typeArray.add(1);
                    if (Math.abs(res1.number - res2.number) >= 4) {
                        lst.add(getString(R.string.strCustomInterval));
                        typeArray.add(4);
                    }
                    lst.add(getString(R.string.strAll));
                    typeArray.add(2);
                } else if (res1.number % 2 == 1 && res2.number % 2 == 1) {
                    lst.add(getString(R.string.strOdd));
                    typeArray.add(0);
                    if (Math.abs(res1.number - res2.number) >= 4) {
                        lst.add(getString(R.string.strCustomInterval));
                        typeArray.add(4);
                    }
                    lst.add(getString(R.string.strAll));
                    typeArray.add(2);
                } else {
                    if (Math.abs(res1.number - res2.number) >= 4) {
                        lst.add(getString(R.string.strCustomInterval));
                        typeArray.add(4);
                    }
                    lst.add(getString(R.string.strAll));
                    typeArray.add(2);
                }

                CharSequence items[] = new CharSequence[lst.size()];
                for (int i = 0; i < lst.size(); i++) {
                    items[i] = lst.get(i);
                }

                // A single choice is applied directly, without a dialog.
                if (items.length == 1) {
                    meType = typeArray.get(0);
                    addMultipleAddresses(res1, res2, bRemoveWhenAdded, bFinishWhenAdded);
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(getString(R.string.strNumbersToGenerate));
                    // The tapped index picks the type code from typeArray.
                    builder.setItems(items, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int item) {
                            meType = typeArray.get(item);
                            addMultipleAddresses(res1, res2, bRemoveWhenAdded, bFinishWhenAdded);
                        }
                    });
                    AlertDialog dialog = builder.create();
                    // The dialog cannot be cancelled, so the user must pick one of the entries.
                    dialog.setCancelable(false);
                    dialog.show();
                }
            }
        }
    }

    /**
     * Builds the street for a multi-number range from meType, except for the custom interval code
     * 4, which first asks for the step in a dialog. Slash-form ranges are generated with type 2
     * and step 0, whatever meType holds.
     */
    private void addMultipleAddresses(final ParseResult res1, final ParseResult res2,
                                      boolean bRemoveWhenAdded, boolean bFinishWhenAdded) {
        if (meType != 4) {
            Street street = null;
            if (res1.isMixed() && res2.isMixed()) {
                street = AddressGenerator.generateStreet(meType,
                        mStreetName.getText().toString().trim(), res1.number, res2.number,
                        res1.letter.charAt(0), res2.letter.charAt(0), 0, res1.letterFirst(),
                        mChNotAllLetters.isChecked());
            } else if (res1.isGermanFormat() && res2.isGermanFormat()) {
                street = AddressGenerator.generateStreetGerman(2,
                        mStreetName.getText().toString().trim(), res1.number, res2.number,
                        res1.number2, res2.number2, 0);
            } else {
                street = AddressGenerator.generateStreet(meType,
                        mStreetName.getText().toString().trim(), res1.number, res2.number, 0);
            }
            mTerritory.addStreet(realm, street, 0);
            if (bRemoveWhenAdded) {
                mNumberFrom.setText("");
                mNumberTo.setText("");
            }
            if (bFinishWhenAdded) {
                setResult();
                finish();
            }
        } else {
            // Custom interval dialog; it stays open until a positive step is entered.
            final Dialog dlg = new Dialog(this);
            dlg.setContentView(R.layout.inputdialog);
            dlg.setTitle(getString(R.string.strCustomInterval));
            final EditText text = (EditText) dlg.findViewById(R.id.inputText);
            text.setHint(getString(R.string.strInterval));
            text.setInputType(InputType.TYPE_CLASS_NUMBER);
            // Only digits can be typed, so the value cannot be negative.
            text.setKeyListener(DigitsKeyListener.getInstance("1234567890"));

            dlg.setCancelable(false);
            ((Button) dlg.findViewById(R.id.btnOK)).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Defaults to 1, so an empty field or a number too large for int
                    // (NumberFormatException) gives a step of 1; only a zero value reaches the
                    // error toast.
                    int interval = 1;
                    try {
                        interval = Integer.parseInt(text.getText().toString());
                    } catch (NumberFormatException nfe) {
                    }
                    if (interval > 0) {
                        Street street = null;
                        if (res1.isMixed() && res2.isMixed()) {
                            street = AddressGenerator.generateStreet(meType,
                                    mStreetName.getText().toString().trim(), res1.number, res2.number,
                                    res1.letter.charAt(0), res2.letter.charAt(0), interval,
                                    res1.letterFirst(), mChNotAllLetters.isChecked());
                        } else if (res1.isGermanFormat() && res2.isGermanFormat()) {
                            street = AddressGenerator.generateStreetGerman(2,
                                    mStreetName.getText().toString().trim(), res1.number, res2.number,
                                    res1.number2, res2.number2, 0);
                        } else {
                            street = AddressGenerator.generateStreet(meType,
                                    mStreetName.getText().toString().trim(), res1.number, res2.number, interval);
                        }
                        mTerritory.addStreet(realm, street, 0);
                        if (bRemoveWhenAdded) {
                            mNumberFrom.setText("");
                            mNumberTo.setText("");
                        }
                        if (bFinishWhenAdded) {
                            setResult();
                            finish();
                        }
                        // Dismissed after the street is added; any failure while dismissing is
                        // ignored.
                        try {
                            dlg.dismiss();
                        } catch (Exception ignore) {
                        }
                    } else {
                        Toast.makeText(TerritoryTemplate.this,
                                TerritoryTemplate.this.getString(R.string.errGreaterThanZero),
                                Toast.LENGTH_LONG).show();
                    }
                }
            });
            dlg.show();
        }
    }

    /**
     * Create adds any pending numbers and then finishes with the result; with both fields empty it
     * returns the territory straight away. The position button reuses cached streets within three
     * minutes. Otherwise, if a network connection is found, it requests location permission and
     * runs getCurrentLocations; with no connection nothing is shown here.
     */
    public void onClick(View v) {
        if (v == mBtnCreate) {
            if (mNumberFrom.getText().toString().length() > 0 ||
                    mNumberTo.getText().toString().length() > 0) {
                // The fields are not cleared, and the screen closes only if the entry passes
                // validation; an error dialog leaves it open.
                addStreets(false, true);
            } else {
                setResult();
                finish();
            }
        } else if (v == mBtnStreetFromPos) {
            if (shouldStreetsBeUpdated()) {
                if(NetworkUtils.testInternetConnection(this)) {
                    TerritoryTemplatePermissionsDispatcher.getCurrentLocationsWithPermissionCheck(this);
                }
            } else
                displayStreetList();
        }
    }

    /**
     * Returns the given point followed by rings of 8 points at 50, 100, 150 and 200 m, one every
     * 45° of bearing starting from north, 33 positions in all. Each point comes from the spherical
     * destination formula: distancekm / 6378.137 is the angular distance on a sphere of that
     * radius in km. The results are converted back to degrees.
     */
    private ArrayList<Position> getLocations(Position pos) {
        ArrayList<Position> locs = new ArrayList<>();
        locs.add(new Position(pos.dLat, pos.dLong));
        double latitude = pos.dLat * Math.PI / 180;
        double longitude = pos.dLong * Math.PI / 180;
        double distancekm = 0;
        for (int i = 50; i <= 200; i += 50) {
            // i is in metres, so 50 becomes 0.05 km.
            distancekm = i / 1000.0;
            for (int j = 0; j < 8; j++) {
                double brng = j * 45;
                brng = brng * Math.PI / 180;
                double lat2 = Math.asin(Math.sin(latitude) * Math.cos(distancekm / 6378.137) +
                        Math.cos(latitude) * Math.sin(distancekm / 6378.137) * Math.cos(brng));
                double lon2 = longitude + Math.atan2(Math.sin(brng) * Math.sin(distancekm / 6378.137) *
                        Math.cos(latitude), Math.cos(distancekm / 6378.137) - Math.sin(latitude) * Math.sin(lat2));
                locs.add(new Position((lat2 * 180 / Math.PI), (lon2 * 180 / Math.PI)));
            }
        }

        return locs;
    }

    /**
     * Uses the geocoder's street field when present; otherwise it takes the text of the full
     * address before its first digit, so "Main Street 12, Town" gives "Main Street". An address
     * with no digit, or one starting with a digit, yields null, as does any exception such as a
     * null address string.
     */
    private String extractAddress(GeoCoderWrapper.GeocoderAddress address) {
        try {
            if (address.street != null && address.street.length() > 0)
                return address.street;
            else {
                int iIndex = 0;
                for (iIndex = 0; iIndex < address.address.length(); iIndex++) {
                    if (Character.isDigit(address.address.charAt(iIndex))) {
                        break;
                    }
                }

                // Only the text before the first digit, if there is one
                if (iIndex > 0 && iIndex < address.address.length()) {
                    return address.address.substring(0, iIndex).trim();
                }
            }
        } catch (Exception ignore) {
        }
        return null;
    }

    /**
     * Reverse-geocodes each position, asking for at most one result, and collects the extracted
     * street names in a TreeSet. Duplicates from neighbouring points collapse that way, and the
     * list comes back sorted. A position whose lookup throws is skipped.
     */
    private ArrayList<String> getAddresses(ArrayList<Position> positions) throws Exception {
        if (positions == null) return null;

        Set<String> addrSet = new TreeSet<String>();
        // pos marks the last step reached and iTime counts the positions handled; both go into the
        // wrapped exception's message to locate a failure.
        int pos = 1;
        int iTime = 0;
        try {
            for (Position p : positions) {
                List<GeoCoderWrapper.GeocoderAddress> addresses;
                try {
                    addresses = GeoCoderWrapper.getInstance().getFromLocation(
                            this, p.dLat, p.dLong, 1);
                    pos = 4;
                } catch (Exception e) {
                    // Positions the geocoder fails on are skipped
                    pos = 3;
                    continue;
                }
                for (GeoCoderWrapper.GeocoderAddress address : addresses) {
                    pos = 5;
                    String strAddr = extractAddress(address);
                    if (strAddr != null && strAddr.length() > 0)
                        addrSet.add(strAddr);
                    pos = 6;
                }
                iTime++;
                pos = 7;
            }
            pos = 8;
            ArrayList<String> streetList = new ArrayList<String>(addrSet);
            return streetList;
        } catch (Exception e) {
            String strError = String.format("Error in getAddress, pos %d, time %d\n%s",
                    pos, iTime, e.getMessage());
            // The caught exception is replaced by one carrying only its message and the two
            // markers.
            throw new Exception(strError);
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // onCreate runs before this and resets mbSomethingAdded, so the saved flag is brought back
        // here; the other fields are only filled if still null.
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            mbSomethingAdded = savedInstanceState.getBoolean("SomethingAdded");
            if (mTerritory == null && savedInstanceState.containsKey("Territory"))
                mTerritory = (Territory) savedInstanceState.getParcelable("Territory");
            if (mTerritory == null && savedInstanceState.containsKey("TerritoryID")) {
                mTerritoryID = savedInstanceState.getLong("TerritoryID");
                mTerritory = MinistryManager.getInstance(realm).getTerritory(mTerritoryID);
            }
            if (mPreferredStreet == null)
                mPreferredStreet = savedInstanceState.getString("PrefStreet");
            if (mlstStreets == null)
                mlstStreets = savedInstanceState.getStringArrayList("Streets");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the territory as a parcel when it came as one (id -1); otherwise it saves only the
        // id, so that onCreate loads it again.
        outState.putBoolean("SomethingAdded", mbSomethingAdded);
        if (mTerritoryID == -1)
            outState.putParcelable("Territory", mTerritory);
        else
            outState.putLong("TerritoryID", mTerritoryID);
        outState.putString("PrefStreet", mPreferredStreet);
        outState.putStringArrayList("Streets", mlstStreets);
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back with unsaved numbers asks whether to save. Yes runs addStreets with finish, which
        // closes only when validation passes. No returns the territory only if something was
        // added, then closes. The key is consumed while the question is open.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mNumberFrom.getText().toString().length() > 0 ||
                    mNumberTo.getText().toString().length() > 0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(getString(R.string.strSaveChanges))
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.strYes), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                addStreets(false, true);
                            }
                        })
                        .setNegativeButton(getString(R.string.strNo), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                if (mbSomethingAdded)
                                    setResult();
                                finish();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
                return true;
            } else {
                // With empty fields, the result is set only if something was added, and the
                // default back handling then closes the screen.
                if (mbSomethingAdded)
                    setResult();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Shows the cached lookup names in a picker, or a toast when the cache is empty; picking one
     * fills the street field. Any exception is shown as a toast.
     */
    private void displayStreetList() {
        try {
            if (mGPSlstStreets.size() == 0)
                Toast.makeText(this, getString(R.string.errNoStreetsFound), Toast.LENGTH_SHORT).show();
            else {
                CharSequence items[] = new CharSequence[mGPSlstStreets.size()];
                int i = 0;
                for (String item : mGPSlstStreets) {
                    items[i++] = item;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(R.string.strSelectStreet));
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        mStreetName.setText(mGPSlstStreets.get(item));
                    }
                });
                builder.create().show();
            }
        } catch (Exception e) {
            Toast.makeText(this, e.toString(), Toast.LENGTH_SHORT).show();
        }
    }

	/**
	 * Runs through the permission dispatcher once location access is granted. It starts a location
	 * request whose callback stores the fix. It then starts a background task that waits for the
	 * fix, samples points around it and reverse-geocodes them into the street cache, showing a
	 * progress dialog meanwhile.
	 */
	@NeedsPermission({Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION})
    void getCurrentLocations() {
        final MyLocation myLocation = new MyLocation();
        MyLocation.LocationResult locationResult = new MyLocation.LocationResult() {
            @Override
            public void gotLocation(Location location) {
                mLocation = location;
                mbHasLocation = true;
            }
        };
        // Cleared before the request so that the task's wait loop waits for this request's
        // callback.
        mbHasLocation = false;
        try {
            // The task starts only when getLocation returns true; otherwise nothing further
            // happens.
            if (myLocation.getLocation(this, locationResult, 300)) {
                class GetPositionTask extends AsyncTask<Void, Void, Void> {
                    private String strError;
                    private ArrayList<String> lstFound;
                    private ProgressDialog dialog = new ProgressDialog(TerritoryTemplate.this);

                    protected void onPreExecute() {
                        String strMsg = getString(R.string.strFindingStreets);
                        dialog.setMessage(strMsg);
                        dialog.show();
                    }

                    @Override
                    protected void onPostExecute(Void nothing) {
                        try {
                            if (dialog.isShowing()) dialog.dismiss();
                        } catch (Exception e) {
                        }
                        try {
                            // Found streets go into the list backing the autocomplete adapter
                            // here, on the UI thread.
                            if (mlstStreets != null && lstFound != null) {
                                // contains() keeps names that are already suggested from being
                                // added twice.
                                for (String street : lstFound) {
                                    if (!mlstStreets.contains(street))
                                        mlstStreets.add(street);
                                }
                                if (mStreetName.getAdapter() instanceof ArrayAdapter)
                                    ((ArrayAdapter<?>) mStreetName.getAdapter()).notifyDataSetChanged();
                            }
                            // Without a fix, the stored error message is shown, or a generic one
                            // if none was stored. With a fix, the picker opens even if the lookup
                            // failed, showing whatever the cache holds.
                            if (!mbHasLocation) {
                                if (strError != null)
                                    Toast.makeText(TerritoryTemplate.this, strError, Toast.LENGTH_SHORT).show();
                                else
                                    Toast.makeText(TerritoryTemplate.this, getString(R.string.errGetLocation), Toast.LENGTH_SHORT).show();
                            } else if (mGPSlstStreets == null)
                                Toast.makeText(TerritoryTemplate.this, getString(R.string.errGetLocation), Toast.LENGTH_SHORT).show();
                            else
                                displayStreetList();
                        } catch (Exception e) {
                        }
                    }

                    @Override
                    protected void onCancelled() {
                        // Stops location updates when the task is cancelled.
                        myLocation.stop();
                        super.onCancelled();
                    }

                    @Override
                    protected Void doInBackground(Void... nothing) {
                        try {
                            Position pos = null;
                            Long lStartTime = Calendar.getInstance().getTimeInMillis();

                            // Polls once a second for up to 60 s. After a timeout the code goes on
                            // with whatever mLocation holds, and a null mLocation becomes the
                            // error message.
                            while (!mbHasLocation && Calendar.getInstance().getTimeInMillis() - lStartTime < (60000)) {
                                Thread.sleep(1000);
                            }
                            pos = new Position();
                            try {
                                if (mLocation == null) {
                                    throw new Exception(getString(R.string.errLastLocationNull));
                                } else {
                                    pos.dLat = mLocation.getLatitude();
                                    pos.dLong = mLocation.getLongitude();
                                }
                                // A latitude or longitude of exactly 0 is treated as no usable
                                // fix.
                                if (pos.dLat == 0 || pos.dLong == 0) {
                                    throw new Exception(getString(R.string.errNoLastLocation));
                                } else {
                                    ArrayList<Position> positions = getLocations(pos);
                                    if (positions == null) {
                                        throw new Exception(getString(R.string.errEmptyArray));
                                    } else {
                                        // A new lookup resets the 3-minute cache and replaces the
                                        // street picker's list. mlstStreets is extended in
                                        // onPostExecute, only if it was passed in.
                                        ArrayList<String> addrArray = getAddresses(positions);
                                        if (addrArray != null) {
                                            mLastAddressTime = new Date();
                                            lstFound = addrArray;
                                            if (mGPSlstStreets == null)
                                                mGPSlstStreets = new ArrayList<>();
                                            mGPSlstStreets.clear();
                                            mGPSlstStreets.addAll(addrArray);
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                // Kept for onPostExecute, which shows it on the UI thread.
                                strError = e.getMessage();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return null;
                    }
                }
                new GetPositionTask().execute();
            }
        } catch (Exception e) {
            Toast.makeText(this, getString(R.string.strFindingPositionFailed), Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    /**
     * Returns the territory in the "Territory" extra with RESULT_OK; each caller here follows it
     * with finish().
     */
    private void setResult() {
        Intent intent = new Intent();
        intent.putExtra("Territory", mTerritory);
        setResult(RESULT_OK, intent);
    }


    /**
     * Explains why location is needed; OK lets the permission request continue and Cancel ends it.
     */
    @OnShowRationale({Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION})
    void showRationaleForPosition(final PermissionRequest request) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.positionPermissionNeeded)
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        request.proceed();
                    }
                })
                .setNegativeButton(R.string.btnCancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        request.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Logs the denial and tells the user; no lookup runs.
     */
    @OnPermissionDenied({Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION})
    void showDeniedForPosition()
    {
        LogToSD.write("Permission denied", "ACCESS_FINE_LOCATION");

        Toast.makeText(this, getString(R.string.permission_not_granted), Toast.LENGTH_SHORT).show();
    }

	/**
	 * Forwards the permission answer to the dispatcher, which then calls getCurrentLocations or
	 * the denied handler.
	 */
	@Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	    TerritoryTemplatePermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

}
