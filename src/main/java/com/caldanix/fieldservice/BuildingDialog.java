/*
 * Lets the user enter a building: a street, a house number and, for each floor, a
 * newline-separated list of apartment names. It saves the result into a Territory as one Visit per
 * non-blank line. Floor texts live in a FloorItemMap keyed by floor number. Three EditTexts inside
 * a ViewFlinger show the floors below, at and above miCurrentFloor; each swipe stores the middle
 * text, moves the floor, rotates the editors and refills them through setFloorNames. A secondary
 * dialog can regenerate the whole map from a floor range and a numbering style. addBuilding either
 * creates a new street and address or replaces the visits of the address that owns mVisitID, and
 * it always ends with setResult and finish.
 */
package com.caldanix.fieldservice;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.maps.model.LatLng;
import com.caldanix.fieldservice.helpfunctions.HelpFunctions;
import com.caldanix.fieldservice.internal.Address;
import com.caldanix.fieldservice.internal.MinistryManager;
import com.caldanix.fieldservice.internal.Street;
import com.caldanix.fieldservice.internal.Territory;
import com.caldanix.fieldservice.internal.Visit;
import com.caldanix.fieldservice.ui.MinistryAssistantDialogActivity;
import com.caldanix.fieldservice.ui.flinger.ViewFlinger;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.parceler.Parcels;

/**
 * Screen state survives recreation through onSaveInstanceState and is read back in onCreate, where
 * a saved bundle takes priority over the launching Intent.
 */
public class BuildingDialog extends MinistryAssistantDialogActivity {
    /**
     * Territory the building is added to; it is handed back wrapped with Parcels in the result
     * Intent.
     */
    private Territory mTerritory;
    /**
     * Both stay -1 unless an extra or saved value supplies them. A territory ID of -1 makes
     * onSaveInstanceState store the whole Territory instead of the ID, and a visit ID of -1 makes
     * addBuilding create a new street rather than edit an existing address.
     */
    private long mTerritoryID, mVisitID;
    private ViewFlinger mFlinger;
    private EditText medtNumber;
    private AutoCompleteTextView medtStreet;
    /**
     * False while code itself moves the flinger or fills views, so onScreenChanged ignores those
     * events. It reacts only once onCreate has set this back to true, and only to swipes and
     * arrow-button scrolls.
     */
    private boolean bUserEvent = true;
    private TextView mtxtFloor;

    /**
     * Maps a floor number to its newline-separated apartment text. The visible middle editor is
     * written back into it before every swipe, save, back press and state save.
     */
    private FloorItemMap mFloorMap;

    /**
     * Floor shown in the middle editor, mFloorItems[1]; floors excluded through
     * HelpFunctions.addFloorNumber are stepped over when it changes.
     */
    private int miCurrentFloor;

    /**
     * Always three editors in flinger order: index 0 for the floor below, 1 for the current floor
     * and 2 for the floor above. The array is rotated together with the flinger's children.
     */
    private EditText[] mFloorItems;

    /**
     * Optional prefill values for the street and number fields, taken from the Intent or from
     * saved state.
     */
    private String mPreferredStreet, mPreferredAddress;

    /**
     * Suggestions for the street field's autocomplete.
     */
    private ArrayList<String> mlstStreets;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_add_building);

        // Reset before reading extras so that an absent ID stays -1.
        mTerritoryID = -1;
        mVisitID = -1;

        Intent I = getIntent();
        // A saved bundle wins over the Intent, so a recreated screen keeps what it held rather
        // than the launch values.
        if (savedInstanceState != null) {
            // The Territory arrives either parcelled or as an ID resolved through MinistryManager,
            // matching whichever of the two onSaveInstanceState wrote.
            if (mTerritory == null && savedInstanceState.containsKey("Territory")) {
                mTerritory = Parcels.unwrap(savedInstanceState.getParcelable("Territory"));
            }

            if (mTerritory == null && savedInstanceState.containsKey("TerritoryID")) {
                mTerritoryID = savedInstanceState.getLong("TerritoryID");
                mTerritory = MinistryManager.getInstance(realm).getTerritory(mTerritoryID);
            }

            if (savedInstanceState.containsKey("VisitID"))
                mVisitID = savedInstanceState.getLong("VisitID");

            if (mPreferredStreet == null && savedInstanceState.containsKey("PrefStreet"))
                mPreferredStreet = savedInstanceState.getString("PrefStreet");

            if (mPreferredAddress == null && savedInstanceState.containsKey("PrefAddress"))
                mPreferredAddress = savedInstanceState.getString("PrefAddress");

            if (mlstStreets == null && savedInstanceState.containsKey("Streets"))
                mlstStreets = savedInstanceState.getStringArrayList("Streets");
        } else {
            if (mTerritory == null && I.hasExtra("Territory")) {
                mTerritory = (Territory) I.getParcelableExtra("Territory");
            }

            mVisitID = I.getLongExtra("VisitID", -1);

            if (mTerritory == null && I.hasExtra("TerritoryID")) {
                mTerritoryID = I.getLongExtra("TerritoryID", -1);
                mTerritory = MinistryManager.getInstance(realm).getTerritory(mTerritoryID);
            }

            if (mPreferredStreet == null && I.hasExtra("PrefStreet"))
                mPreferredStreet = I.getStringExtra("PrefStreet");

            if (mPreferredAddress == null && I.hasExtra("PrefAddress"))
                mPreferredAddress = I.getStringExtra("PrefAddress");

            if (mlstStreets == null && I.hasExtra("Streets"))
                mlstStreets = I.getStringArrayListExtra("Streets");
        }

        medtStreet = findViewById(R.id.edtStreet);
        medtNumber = findViewById(R.id.edtBuilding);
        ImageButton btnNextFloor = findViewById(R.id.toolNextFloor);
        ImageButton btnPrevFloor = findViewById(R.id.toolPrevFloor);
        Button btnOK = findViewById(R.id.btnOK);
        ImageButton mbtnAddFloors = findViewById(R.id.toolAddFloors);

        // The three editors start in layout order (below, current, above); onScreenChanged later
        // reorders this array.
        mFloorItems = new EditText[3];

        mFloorItems[0] = findViewById(R.id.edtFloorItem0);
        mFloorItems[1] = findViewById(R.id.edtFloorItem1);
        mFloorItems[2] = findViewById(R.id.edtFloorItem2);

        mFlinger = findViewById(R.id.flinger);
        mtxtFloor = findViewById(R.id.txtFloor);

        Button btnCancel = findViewById(R.id.btnCancel);

        // Closes without setting a result.
        btnCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View View) {
                finish();
            }
        });

        // The setup below fills views and moves the flinger. Keeping bUserEvent false until the
        // end of onCreate stops those changes from being recorded as swipes.
        bUserEvent = false;
        medtStreet.requestFocus();

        // On first start, the current floor is the value returned by HelpFunctions.addFloorNumber
        // and the map is empty. After recreation, both come from the bundle.
        if (savedInstanceState != null) {
            miCurrentFloor = savedInstanceState.getInt("Floor");
            mFloorMap = savedInstanceState.getParcelable("FloorMap");
        } else {
            miCurrentFloor = HelpFunctions.addFloorNumber(this);
            mFloorMap = new FloorItemMap();
        }

        mtxtFloor.setText(MessageFormat.format(getString(R.string.lside_FloorNumbered), miCurrentFloor));

        setFloorNames();

        if (mlstStreets != null) {
            // Street suggestions come only from the supplied list.
            ArrayAdapter AA = new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, mlstStreets);
            medtStreet.setAdapter(AA);
        }

        if (mPreferredStreet != null && mPreferredStreet.length() > 0) {
            medtStreet.setText(mPreferredStreet);
        }

        if (mPreferredAddress != null && mPreferredAddress.length() > 0) {
            medtNumber.setText(mPreferredAddress);

            // When an existing visit is edited with both street and number known, both fields are
            // locked and focus goes to the current-floor editor. Only the apartment lists can then
            // be changed.
            if (mPreferredStreet != null && mPreferredStreet.length() > 0 && mVisitID != -1) {
                medtStreet.setEnabled(false);
                medtStreet.setThreshold(1000);
                medtNumber.setEnabled(false);

                mFloorItems[1].requestFocus();
            }
        }

        medtNumber.addTextChangedListener(new TextWatcher() {
            String CurrentWord;

            // Accepts only letters, digits, whitespace, '/' and a backslash; an empty sequence
            // counts as valid.
            private boolean IsValid(CharSequence val) {
                boolean result = true;

                for (int i = 0; i < val.length(); i++) {
                    if ((Character.isLetterOrDigit(val.charAt(i)) || Character.isWhitespace(val.charAt(i)) || val.charAt(i) == '/' || val.charAt(i) == '\\')) {
                        result = true;
                    } else {
                        result = false;
                        break;
                    }
                }

                return result;
            }

            // Remembers the text before each edit so that a rejected edit can be undone.
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
                CurrentWord = arg0.toString();
            }

            // Rejected input is replaced by the previous text, and that setText calls this watcher
            // again with the earlier text. For example, typing '-' after "12" restores "12" with
            // the cursor at position 1. Exceptions raised during this undo are swallowed.
            public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
                try {
                    if (!IsValid(arg0)) {
                        medtNumber.setText(CurrentWord);
                        medtNumber.setSelection(CurrentWord == null || CurrentWord.trim().length() == 0 ? 0 : CurrentWord.trim().length() - 1);
                    }
                } catch (Exception e) {

                }
            }

            public void afterTextChanged(Editable arg0) {

            }
        });

        // The arrow buttons scroll the flinger just like a swipe, so the floor change itself
        // happens in onScreenChanged.
        btnNextFloor.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mFlinger.scrollRight();
            }
        });

        btnPrevFloor.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mFlinger.scrollLeft();
            }
        });

        // Opens a dialog that rebuilds the whole floor map from a floor range, an apartment count
        // per floor and one of five numbering styles.
        mbtnAddFloors.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                final Dialog dialog = new Dialog(BuildingDialog.this);
                dialog.setContentView(R.layout.dialog_add_floors);
                dialog.setTitle(getString(R.string.AddFloors));

                final Spinner cmbStart = dialog.findViewById(R.id.cmbStart);
                final Spinner cmbEnd = dialog.findViewById(R.id.cmbEnd);
                final Spinner cmbAppsPerFloor = dialog.findViewById(R.id.cmbAppsPerFloor);
                final EditText edtStartNum = dialog.findViewById(R.id.edtStartNum);
                final RadioButton optIncAppNums = dialog.findViewById(R.id.optIncAppNums);
                final RadioButton optLetters = dialog.findViewById(R.id.optLetters);
                final RadioButton optNoNumbers = dialog.findViewById(R.id.optNoNumbers);
                final RadioButton optLeftMiddleRight = dialog.findViewById(R.id.optLeftMiddleRight);
                final RadioButton optLeftRight = dialog.findViewById(R.id.optLeftRight);

                // Each spinner gets its own adapter over getFloorNumbers, which starts at -100.
                // With no floor excluded, positions 100 and 101 are floors 0 and 1. When
                // HelpFunctions.addFloorNumber returns 1, floor 0 is left out and those positions
                // are floors 1 and 2.
                ArrayAdapter<Integer> arrFloors = new FloorAdapter(BuildingDialog.this, android.R.layout.simple_spinner_item, getFloorNumbers());
                arrFloors.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                cmbStart.setAdapter(arrFloors);
                cmbStart.setSelection(100);

                ArrayAdapter<Integer> arrFloors2 = new FloorAdapter(BuildingDialog.this, android.R.layout.simple_spinner_item, getFloorNumbers());
                arrFloors2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                cmbEnd.setAdapter(arrFloors2);
                cmbEnd.setSelection(101);

                // Position p holds the text of p + 1; the OK handler relies on this when it turns
                // the selection back into a count.
                ArrayAdapter<String> arrAppsPerFloor = new ArrayAdapter<>(BuildingDialog.this, android.R.layout.simple_spinner_item, getApartmentNumbers());
                arrAppsPerFloor.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                cmbAppsPerFloor.setAdapter(arrAppsPerFloor);
                cmbAppsPerFloor.setSelection(0);

                final Context C = BuildingDialog.this;
                // The chosen style is remembered under "LastOrdering" as 0 to 4, so the next
                // dialog opens with it.
                final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(C);

                // Hidden until a style that uses a start number is chosen.
                edtStartNum.setVisibility(View.INVISIBLE);

                // Sequential numbering shows the start field reset to "1", lets the count be
                // chosen and stores code 1.
                optIncAppNums.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            edtStartNum.setVisibility(View.VISIBLE);
                            edtStartNum.setText("1");

                            cmbAppsPerFloor.setEnabled(true);

                            prefs.edit().putInt("LastOrdering", 1).commit();
                        }
                    }
                });

                // Lettered floors use the same field setup as sequential numbering and store code
                // 2.
                optLetters.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            edtStartNum.setVisibility(View.VISIBLE);
                            edtStartNum.setText("1");
                            cmbAppsPerFloor.setEnabled(true);

                            prefs.edit().putInt("LastOrdering", 2).commit();
                        }
                    }
                });

                // The default style hides the start field but leaves its text as it was, and
                // stores code 0.
                optNoNumbers.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            edtStartNum.setVisibility(View.INVISIBLE);

                            prefs.edit().putInt("LastOrdering", 0).commit();
                        }
                    }
                });

                // Left-middle-right fixes three apartments per floor by selecting position 2 ("3")
                // and disabling the count spinner.
                optLeftMiddleRight.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            edtStartNum.setVisibility(View.INVISIBLE);
                            cmbAppsPerFloor.setSelection(2);
                            cmbAppsPerFloor.setEnabled(false);

                            prefs.edit().putInt("LastOrdering", 3).commit();
                        }
                    }
                });

                // Left-right fixes two apartments per floor through position 1 ("2").
                optLeftRight.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            edtStartNum.setVisibility(View.INVISIBLE);
                            cmbAppsPerFloor.setSelection(1);
                            cmbAppsPerFloor.setEnabled(false);

                            prefs.edit().putInt("LastOrdering", 4).commit();
                        }
                    }
                });

                // Listeners are attached first, so checking the remembered option also applies its
                // field settings. An unknown stored value checks nothing.
                switch (prefs.getInt("LastOrdering", 0)) {
                    case 0:
                        optNoNumbers.setChecked(true);

                        break;
                    case 1:
                        optIncAppNums.setChecked(true);
                        break;
                    case 2:
                        optLetters.setChecked(true);
                        break;
                    case 3:
                        optLeftMiddleRight.setChecked(true);
                        break;
                    case 4:
                        optLeftRight.setChecked(true);
                        break;
                }

                Button btnOK = dialog.findViewById(R.id.btnOK);
                btnOK.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View View) {
                        boolean floorEnabled = optIncAppNums.isChecked();
                        boolean floorLetters = optLetters.isChecked();
                        boolean floorLMR = optLeftMiddleRight.isChecked();
                        boolean floorLR = optLeftRight.isChecked();

                        // The selected items are Integer floors; a reversed range is swapped so
                        // that iStart is the lower end.
                        int iStart = (Integer) cmbStart.getSelectedItem();
                        int iEnd = (Integer) cmbEnd.getSelectedItem();
                        if (iStart > iEnd) {
                            int temp = iEnd;
                            iEnd = iStart;
                            iStart = temp;
                        }

                        // Inclusive count: floors 2 to 5 give 4.
                        int iFloors = Math.max(iStart, iEnd) - Math.min(iStart, iEnd) + 1;
                        // Derived from the zero-based position in the "1" to "100" list.
                        int iAppsPerFloor = cmbAppsPerFloor.getSelectedItemPosition() + 1;

                        int appStart = 0;
                        boolean appCounter = false;

                        // A non-empty start field turns on appCounter. Text that does not parse as
                        // an int shows a toast and keeps the dialog open.
                        try {
                            if (edtStartNum.getText().length() > 0) {
                                appCounter = true;
                                appStart = Integer.parseInt(edtStartNum.getText().toString());
                            }

                        } catch (Exception ex) {
                            Toast.makeText(BuildingDialog.this, getString(R.string.NotANumber), Toast.LENGTH_SHORT).show();
                            return;
                        }

                        if (iFloors == 0) {
                            Toast.makeText(BuildingDialog.this, getString(R.string.MustAddFloor), Toast.LENGTH_SHORT).show();
                            return;
                        }

                        if (iAppsPerFloor == 0) {
                            if (!floorLMR && !floorLR) {
                                Toast.makeText(BuildingDialog.this, getString(R.string.MustAddApartment), Toast.LENGTH_SHORT).show();
                                return;
                            }
                        }

                        // Generated floors replace everything in the map, including text typed
                        // earlier.
                        mFloorMap.clear();

                        String aptLeft = getString(R.string.AptLeftShort);
                        String aptMiddle = getString(R.string.AptMiddleShort);
                        String aptRight = getString(R.string.AptRightShort);

                        // The positional styles override the chosen count with their fixed number
                        // of labels.
                        if (floorLMR)
                            iAppsPerFloor = 3;
                        else if (floorLR)
                            iAppsPerFloor = 2;

                        // sapt is the next apartment number. With a start number, both counters
                        // begin there, so lettered floors count from that number rather than from
                        // the lowest floor.
                        int sapt = 1;
                        // Floor label used for lettered apartments
                        int fl = iStart;

                        if (appCounter) {
                            sapt = appStart;
                            fl = appStart;
                        }

                        // cFloor decides which floors are left out, using the same rule as
                        // getFloorNumbers.
                        int cFloor = HelpFunctions.addFloorNumber(BuildingDialog.this);
                        int iFloor = iStart;
                        // Walks every floor from iStart to iEnd inclusive, building one
                        // newline-joined text per floor.
                        for (int f = iFloor; f < iFloor + iFloors; f++) {
                            // Excluded floors get no entry. Because the continue comes before any
                            // counter moves, sequential numbers and letter prefixes carry on
                            // unchanged on the next floor.
                            if ((f == 0 && cFloor == 1) || ((f == 0 || f == 1) && cFloor == 2))
                                continue;

                            StringBuilder sb = new StringBuilder();

                            // The default style numbers each floor on its own: floor 3 starts at
                            // 301, floor -2 at -201 and floor 0 at 1.
                            if (!floorEnabled && !floorLetters)
                                sapt = f * 100 + (f >= 0 ? 1 : -1);

                            // Worked cases with two apartments per floor over floors 1 and 2 and a
                            // start of 1: sequential gives 1, 2 then 3, 4; lettered gives 1A, 1B
                            // then 2A, 2B; default gives 101, 102 then 201, 202.
                            for (int a = 0; a < iAppsPerFloor; a++) {
                                if (floorEnabled)
                                    sb.append(sapt);
                                else if (floorLetters) {
                                    sb.append(fl);
                                    // Appends a capital letter from 'A' upward, by position on the
                                    // floor.
                                    sb.append((char) (65 + a));
                                } else if (floorLR) {
                                    switch (a) {
                                        case 0:
                                            sb.append(aptLeft);
                                            break;
                                        case 1:
                                            sb.append(aptRight);
                                            break;
                                    }
                                } else if (floorLMR) {
                                    switch (a) {
                                        case 0:
                                            sb.append(aptLeft);
                                            break;
                                        case 1:
                                            sb.append(aptMiddle);
                                            break;
                                        case 2:
                                            sb.append(aptRight);
                                            break;
                                    }
                                } else {
                                    // On floor 0 the default number is zero-padded to three
                                    // digits, so its apartments read 001, 002 and so on.
                                    if (f == 0) {
                                        int num = f >= 0 ? sapt : -sapt;
                                        sb.append(String.format("%03d", num));
                                    } else
                                        sb.append(sapt);
                                }

                                // A newline goes only between entries, so a floor text never ends
                                // with an empty line.
                                if (a < iAppsPerFloor - 1)
                                    sb.append("\n");

                                // Default numbers count away from zero: downward on negative
                                // floors (-101, -102) and upward elsewhere. The other styles
                                // always count up, continuing across floors.
                                if (!floorEnabled && !floorLetters) {
                                    if (f < 0) {
                                        sapt--;
                                    } else
                                        sapt++;
                                } else
                                    sapt++;
                            }

                            // Advances the letter prefix for the next floor.
                            fl++;

                            mFloorMap.add(f, sb.toString());
                        }

                        // After generation, the view shows the floor returned by
                        // HelpFunctions.addFloorNumber, refreshes the three editors and snaps the
                        // flinger to the middle screen without animation.
                        miCurrentFloor = HelpFunctions.addFloorNumber(BuildingDialog.this);

                        setFloorNames();
                        mFlinger.setCurrentScreenNow(1, false);

                        // Dismiss failures are ignored.
                        try {
                            dialog.dismiss();
                        } catch (Exception e) {
                        }
                    }
                });

                Button btnCancel = dialog.findViewById(R.id.btnCancel);
                btnCancel.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View View) {
                        try {
                            dialog.dismiss();
                        } catch (Exception e) {
                        }
                    }
                });

                dialog.show();
            }
        });

        // Saving goes through addBuilding, the same path used when the back-press prompt is
        // confirmed.
        btnOK.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                addBuilding();
            }
        });

        mFlinger.setIgnoreChildFocusRequests(true);
        mFlinger.setOnScreenChangeListener(new ViewFlinger.OnScreenChangeListener() {

            @Override
            public void onScreenChanging(View View, int iCurrentScreen) {
                // Updates only the floor label while a swipe is in progress; the map and the
                // editors change in onScreenChanged.
                if (iCurrentScreen == 1)
                    return;

                // Preview of the floor above. From -1, the next value 0 is pushed up by
                // HelpFunctions.addFloorNumber, so it reads 1 when that returns 1 and 2 when it
                // returns 2.
                if (iCurrentScreen == 2) {
                    int floorNum = miCurrentFloor + 1;
                    if (floorNum == 0) {
                        floorNum += HelpFunctions.addFloorNumber(BuildingDialog.this);
                    }

                    mtxtFloor.setText(MessageFormat.format(getString(R.string.lside_FloorNumbered), floorNum));
                } else if (iCurrentScreen == 0) {
                    // Preview of the floor below, skipping the same floors. With 1 returned, 1
                    // minus 1 is 0 and becomes -1; with 2 returned, 2 minus 1 is 1 and becomes -1.
                    int floorNum = miCurrentFloor - 1;
                    if ((floorNum == 0 && HelpFunctions.addFloorNumber(BuildingDialog.this) == 1) || (floorNum == 1 && HelpFunctions.addFloorNumber(BuildingDialog.this) == 2)) {
                        floorNum -= HelpFunctions.addFloorNumber(BuildingDialog.this);
                    }

                    mtxtFloor.setText(MessageFormat.format(getString(R.string.lside_FloorNumbered), floorNum));
                }
            }

            @Override
            public void onScreenChanged(View View, int iCurrentScreen) {

                // Runs for every user-driven settle, even one that returns to screen 1. It first
                // stores the middle editor's text under the floor being left.
                if (bUserEvent) {
                    mFloorMap.add(miCurrentFloor, mFloorItems[1].getText().toString());

                    // Screen 2 means one floor up and screen 0 one floor down. Stepping up onto 0
                    // jumps ahead by HelpFunctions.addFloorNumber, and the check that follows
                    // subtracts that value when the result is an excluded floor. For example,
                    // going down from 1 with 1 returned lands on -1.
                    if (iCurrentScreen != 1) {
                        if (iCurrentScreen == 2) {
                            miCurrentFloor++;

                            if (miCurrentFloor == 0)
                                miCurrentFloor += HelpFunctions.addFloorNumber(BuildingDialog.this);
                        } else if (iCurrentScreen == 0)
                            miCurrentFloor--;

                        if ((miCurrentFloor == 0 && HelpFunctions.addFloorNumber(BuildingDialog.this) == 1) || (miCurrentFloor == 1 && HelpFunctions.addFloorNumber(BuildingDialog.this) == 2)) {
                            miCurrentFloor -= HelpFunctions.addFloorNumber(BuildingDialog.this);
                        }
                    }

                    mtxtFloor.setText(MessageFormat.format(getString(R.string.lside_FloorNumbered), miCurrentFloor));

                    if (iCurrentScreen != 1) {
                        // The editors are rotated so the one swiped into view becomes the middle
                        // child again. bUserEvent stays false meanwhile, so the flinger's own
                        // events from these moves are ignored.
                        bUserEvent = false;

                        if (iCurrentScreen == 2) {
                            // Moving up: the lowest editor leaves the front and is appended at the
                            // back as the new floor-above editor, and the array indexes shift the
                            // same way.
                            EditText fi = mFloorItems[0];

                            mFlinger.removeViewFromFront();
                            mFlinger.addViewToBack(fi);

                            mFloorItems[0] = mFloorItems[1];
                            mFloorItems[1] = mFloorItems[2];
                            mFloorItems[2] = fi;
                        } else if (iCurrentScreen == 0) {
                            // Moving down mirrors this: the top editor moves to the front.
                            EditText fi = mFloorItems[2];

                            mFlinger.removeViewFromBack();
                            mFlinger.addViewToFront(fi);

                            mFloorItems[2] = mFloorItems[1];
                            mFloorItems[1] = mFloorItems[0];
                            mFloorItems[0] = fi;
                        }

                        // Snaps back to the middle without animation, so another swipe is possible
                        // in both directions.
                        mFlinger.setCurrentScreenNow(1, false);

                        // Keeps keyboard focus on the current-floor editor if any of the three
                        // editors had it.
                        boolean focused = false;
                        for (EditText fi : mFloorItems)
                            if (fi.hasFocus()) {
                                focused = true;
                                break;
                            }

                        if (focused)
                            mFloorItems[1].requestFocus();

                        bUserEvent = true;
                    }

                    // Refills all three editors from the map for the new current floor.
                    setFloorNames();
                }
            }
        }, false);

        bUserEvent = true;
        medtStreet.setThreshold(1);
    }

    /**
     * The editors show exactly current-1, current and current+1, without skipping excluded floors.
     * A floor with no entry shows empty text.
     */
    private void setFloorNames() {
        if (mFloorMap.contains(miCurrentFloor - 1))
            mFloorItems[0].setText(mFloorMap.get(miCurrentFloor - 1));
        else
            mFloorItems[0].setText("");

        if (mFloorMap.contains(miCurrentFloor))
            mFloorItems[1].setText(mFloorMap.get(miCurrentFloor));
        else
            mFloorItems[1].setText("");

        if (mFloorMap.contains(miCurrentFloor + 1))
            mFloorItems[2].setText(mFloorMap.get(miCurrentFloor + 1));
        else
            mFloorItems[2].setText("");
    }

    /**
     * A back press first stores the visible floor, then asks before leaving if any floor holds a
     * non-blank line. Yes saves through addBuilding; No returns the territory unchanged. With
     * nothing entered, the result is set and normal back handling runs.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            boolean containNotEmpty = false;

            mFloorMap.add(miCurrentFloor, mFloorItems[1].getText().toString());

            if (mFloorMap.getMap().size() == 0)
                mFloorMap.add(miCurrentFloor, mFloorItems[1].getText().toString());

            for (String s : mFloorMap.getMap().values()) {
                for (String str : s.split("\n")) {
                    if (str == null)
                        continue;

                    if (str.trim().length() > 0) {
                        containNotEmpty = true;
                        break;
                    }
                }
            }

            if (containNotEmpty) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(getString(R.string.NotSavedAddAskLeave)).setCancelable(false)
                        .setPositiveButton(getString(R.string.VoiceOK), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                addBuilding();
                            }
                        })
                        .setNegativeButton(getString(R.string.No), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                setResult();
                                finish();
                            }
                        });

                AlertDialog alert = builder.create();
                alert.show();

                // Consumes the key so the activity stays open until the prompt is answered.
                return true;
            } else {
                setResult();
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Runs after onCreate, which already read the same bundle, so the null checks leave those
     * fields as they are. Only the floor number is always set again; the floor map is restored in
     * onCreate alone.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        miCurrentFloor = savedInstanceState.getInt("Floor");

        if (mTerritory == null && savedInstanceState.containsKey("Territory")) {
            mTerritory = Parcels.unwrap(savedInstanceState.getParcelable("Territory"));
        }

        if (mTerritory == null && savedInstanceState.containsKey("TerritoryID")) {
            mTerritoryID = savedInstanceState.getLong("TerritoryID");
            mTerritory = MinistryManager.getInstance(realm).getTerritory(mTerritoryID);
        }

        if (mPreferredStreet == null)
            mPreferredStreet = savedInstanceState.getString("PrefStreet");

        if (mPreferredAddress == null)
            mPreferredAddress = savedInstanceState.getString("PrefAddress");

        if (mlstStreets == null)
            mlstStreets = savedInstanceState.getStringArrayList("Streets");

        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The middle editor's text goes into the map before the map is saved, so edits on the
        // visible floor survive recreation.
        outState.putInt("Floor", miCurrentFloor);
        mFloorMap.add(miCurrentFloor, mFloorItems[1].getText().toString());

        // Mirrors the restore in onCreate: without an ID the whole Territory is parcelled,
        // otherwise only the ID is kept and looked up again.
        if (mTerritoryID == -1)
            outState.putParcelable("Territory", Parcels.wrap(mTerritory));
        else
            outState.putLong("TerritoryID", mTerritoryID);

        outState.putLong("VisitID", mVisitID);

        outState.putString("PrefStreet", mPreferredStreet);
        outState.putString("PrefAddress", mPreferredAddress);
        outState.putStringArrayList("Streets", mlstStreets);

        outState.putParcelable("FloorMap", mFloorMap);

        super.onSaveInstanceState(outState);
    }

    /**
     * Turns every non-blank trimmed line of every floor into a Visit carrying that floor number.
     * If no such line exists, it only sets the result and closes.
     */
    private void addBuilding() {
        mFloorMap.add(miCurrentFloor, mFloorItems[1].getText().toString());

        if (mFloorMap.getMap().size() == 0) {
            mFloorMap.add(miCurrentFloor, mFloorItems[1].getText().toString());
        }

        boolean containNotEmpty = false;
        for (String s : mFloorMap.getMap().values()) {
            for (String str : s.split("\n")) {
                if (str == null)
                    continue;

                if (str.trim().length() > 0) {
                    containNotEmpty = true;
                    break;
                }
            }
        }

        if (!containNotEmpty) {
            setResult();
            finish();
            return;
        }

        // New building: a new Street with one Address is built and added to the territory.
        if (mVisitID == -1) {
            Street S = new Street();
            S.setStreetName(medtStreet.getText().toString().trim());

            Address A = new Address(medtNumber.getText().toString().trim(), 1);

            ArrayList<Visit> mVisits = new ArrayList<>();

            // Lines are trimmed and blank ones dropped. A floor text with the lines ' 4 ', an
            // empty line and '5' yields visits named 4 and 5, both on that floor.
            for (Map.Entry<Integer, String> floor : mFloorMap.getMap().entrySet()) {
                int floorInt = floor.getKey();
                String[] floors = floor.getValue().split("\n");

                for (String string : floors) {
                    string = string.trim();
                    if (string.length() > 0) {

                        Visit V = new Visit(A);
                        V.setName(string);
                        V.setFloor(floorInt);
                        mVisits.add(V);
                    }
                }
            }

            A.setVisits(mVisits);

            S.addAddress(A);

            mTerritory.addStreet(realm, S, 1);
        } else {
            // Editing: the address owning the visit with mVisitID is found by scanning every
            // street, address and visit of the territory. If no address owns it, nothing changes,
            // but the screen still closes with a result.
            ArrayList<Visit> mVisits = new ArrayList<>();

            Address addForNoGoodReason = null;

            for (Street ss : mTerritory.getStreets()) {
                for (Address ad : ss.getAddresses()) {
                    for (Visit v : ad.getVisits()) {
                        if (v.getId() == mVisitID) {
                            addForNoGoodReason = v.getParent();
                        }
                    }
                }
            }

            if (addForNoGoodReason != null) {

                LatLng oldLatLng = null;

                // The edited visit's position is read before the address's visits are removed,
                // then copied to every new visit. It stays null if realm has no such visit.
                Visit visit = realm.where(Visit.class).equalTo("id", mVisitID).findFirst();

                if (visit != null) {
                    oldLatLng = visit.getPosition();
                }

                for (Map.Entry<Integer, String> floor : mFloorMap.getMap().entrySet()) {
                    int floorInt = floor.getKey();
                    String[] floors = floor.getValue().split("\n");

                    for (String string : floors) {
                        string = string.trim();
                        if (string.length() > 0) {

                            Visit V = new Visit(addForNoGoodReason);
                            V.setName(string);
                            V.setFloor(floorInt);
                            V.setPosition(oldLatLng);

                            mVisits.add(V);
                        }
                    }
                }

                // Removes index 0 until the list is empty, so this loop depends on each
                // removeVisit call shrinking getVisits().
                while (!addForNoGoodReason.getVisits().isEmpty()) {
                    addForNoGoodReason.removeVisit(this, addForNoGoodReason.getVisits().get(0));
                }

                // Old visits are replaced, not merged, so apartments left out of the floor texts
                // disappear from the address.
                addForNoGoodReason.setVisits(mVisits);
                addForNoGoodReason.updateIsBuilding();
            }
        }

        setResult();
        finish();
    }

    /**
     * Returns the territory, wrapped with Parcels under "Territory", as RESULT_OK.
     */
    private void setResult() {
        Intent I = new Intent();
        I.putExtra("Territory", Parcels.wrap(mTerritory));
        setResult(RESULT_OK, I);
    }

    /**
     * Spinner adapter whose item IDs are the floor numbers themselves and whose rows show
     * HelpFunctions.getFloorString for that floor instead of the raw number.
     */
    private static class FloorAdapter extends ArrayAdapter<Integer> {
        List<Integer> items;
        Context mContext;

        public FloorAdapter(Context context, int textViewResourceId, List<Integer> objects) {
            super(context, textViewResourceId, objects);

            items = objects;
            mContext = context;
        }

        @Override
        public long getItemId(int position) {
            return items.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView v = (TextView) super.getView(position, convertView, parent);
            v.setText(HelpFunctions.getFloorString(mContext, (int) getItemId(position), false));
            return v;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            TextView v = (TextView) super.getDropDownView(position, convertView, parent);
            v.setText(HelpFunctions.getFloorString(mContext, (int) getItemId(position), false));
            return v;
        }
    }

    /**
     * Floors -100 to 200 inclusive (301 values), minus those excluded by
     * HelpFunctions.addFloorNumber: floor 0 when it returns 1, floors 0 and 1 when it returns 2.
     */
    private List<Integer> getFloorNumbers() {
        List<Integer> mResult = new ArrayList<>();

        int iFn = HelpFunctions.addFloorNumber(this);

        for (int a = -100; a <= 200; a++) {
            if ((a == 0 && iFn == 1) || ((a == 0 || a == 1) && iFn == 2))
                continue;

            mResult.add(a);
        }

        return mResult;
    }

    /**
     * Strings "1" to "100"; index i holds i + 1.
     */
    private List<String> getApartmentNumbers() {
        List<String> mResult = new ArrayList<>();

        for (int a = 1; a <= 100; a++) {
            mResult.add(String.valueOf(a));
        }

        return mResult;
    }
}
