/*
 * Lets the user describe a building as a list of door or apartment names per floor, then saves it
 * either as a new street and address in the territory or as a replacement for the visits of an
 * existing address. Floor text lives in mFloorMap, keyed by floor number. Only three editors are
 * on screen: the floor below, the current floor and the floor above, which are recycled as the
 * user swipes the ViewFlinger or uses the plus and minus buttons. A template dialog can fill the
 * map for a range of floors in one step. On create or back, every non-blank line becomes one Visit
 * carrying its floor, and the updated territory is returned as the activity result.
 */
package com.caldanix.fieldservice.activities.territory.dialogs;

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
import com.caldanix.fieldservice.R;
import com.caldanix.fieldservice.activities.base.MinistryAssistantDialogActivity;
import com.caldanix.fieldservice.helpfunctions.HelpFunctions;
import com.caldanix.fieldservice.internal.ministry.Address;
import com.caldanix.fieldservice.internal.ministry.MinistryManager;
import com.caldanix.fieldservice.internal.ministry.Street;
import com.caldanix.fieldservice.internal.ministry.Territory;
import com.caldanix.fieldservice.internal.ministry.Visit;
import com.caldanix.fieldservice.ui.flinger.ViewFlinger;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class BuildingDialog extends MinistryAssistantDialogActivity {
	private AutoCompleteTextView medtStreet;
	private EditText medtNumber;
	private ArrayList<String> mlstStreets;
	private String mPreferredStreet;
	private String mPreferredAddress;
	private Territory mTerritory;
	/**
	 * mTerritoryID stays -1 when the territory came in as a parcel; mVisitID stays -1 when a new
	 * building is being created rather than an existing address being rebuilt.
	 */
	private long mTerritoryID, mVisitID;
	/**
	 * Three editors: index 0 shows floor miCurrentFloor - 1, index 1 the current floor, and index
	 * 2 floor miCurrentFloor + 1; the screen-change handler rotates them.
	 */
	private EditText mFloorItems[];
	private ViewFlinger mFlinger;
	private TextView mtxtFloor;
	private int miCurrentFloor;
	/**
	 * Maps a floor number to that floor's names, one per line; setFloorNames reads it and the
	 * editors write back into it.
	 */
	private FloorItemMap mFloorMap;
	/**
	 * Cleared while views are set up or rotated, so screen-change events raised by the code itself
	 * do not shift the floor or overwrite map entries.
	 */
	private boolean bUserEvent = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.buildingdialog);

		mTerritoryID = -1;
		mVisitID = -1;

		Intent it = getIntent();
		// After recreation the bundle is the source, otherwise the launching intent; a territory
		// ID is only used when no parcelled territory was found.
		if (savedInstanceState != null) {
			if (mTerritory == null)
				if (savedInstanceState.containsKey("Territory"))
					mTerritory = savedInstanceState.getParcelable("Territory");
			if (mTerritory == null)
				if (savedInstanceState.containsKey("TerritoryID")) {
					mTerritoryID = savedInstanceState.getLong("TerritoryID");
					mTerritory = MinistryManager.getInstance(realm).getTerritory(mTerritoryID);
				}
			if (savedInstanceState.containsKey("VisitID"))
				mVisitID = savedInstanceState.getLong("VisitID");

			if (mPreferredStreet == null)
				if (savedInstanceState.containsKey("PrefStreet"))
					mPreferredStreet = savedInstanceState.getString("PrefStreet");
			if (mPreferredAddress == null)
				if (savedInstanceState.containsKey("PrefAddress"))
					mPreferredAddress = savedInstanceState.getString("PrefAddress");
			if (mlstStreets == null)
				if (savedInstanceState.containsKey("Streets"))
					mlstStreets = savedInstanceState.getStringArrayList("Streets");
		} else {
			if (mTerritory == null)
				if (it.hasExtra("Territory"))
					mTerritory = it.getParcelableExtra("Territory");
			mVisitID = it.getLongExtra("VisitID", -1);
			if (mTerritory == null)
				if (it.hasExtra("TerritoryID")) {
					mTerritoryID = it.getLongExtra("TerritoryID", -1);
					mTerritory = MinistryManager.getInstance(realm).getTerritory(mTerritoryID);
				}
			if (mPreferredStreet == null)
				if (it.hasExtra("PrefStreet"))
					mPreferredStreet = it.getStringExtra("PrefStreet");
			if (mPreferredAddress == null)
				if (it.hasExtra("PrefAddress"))
					mPreferredAddress = it.getStringExtra("PrefAddress");
			if (mlstStreets == null)
				if (it.hasExtra("Streets"))
					mlstStreets = it.getStringArrayListExtra("Streets");
		}

		medtStreet = (AutoCompleteTextView) findViewById(R.id.edtStreet);
		medtNumber = (EditText) findViewById(R.id.edtNumber);
		ImageButton btnPlus = (ImageButton) findViewById(R.id.btnPlusFloor);
		ImageButton btnMinus = (ImageButton) findViewById(R.id.btnMinusFloor);
		Button btnCreate = (Button) findViewById(R.id.btnCreate);
		ImageButton btnTemplate = (ImageButton) findViewById(R.id.btnTemplateFloor);
		mFloorItems = new EditText[3];
		mFloorItems[0] = (EditText) findViewById(R.id.edtFloor1);
		mFloorItems[1] = (EditText) findViewById(R.id.edtFloor2);
		mFloorItems[2] = (EditText) findViewById(R.id.edtFloor3);
		mFlinger = (ViewFlinger) findViewById(R.id.viewFlinger);
		mtxtFloor = (TextView) findViewById(R.id.lblFloor);
		Button btnCancel = (Button) findViewById(R.id.btnCancel);

		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// Blocks onScreenChanged while the initial floor, texts and listeners are being set; it is
		// re-enabled at the end of this method.
		bUserEvent = false;

		medtStreet.requestFocus();

		if (savedInstanceState != null) {
			miCurrentFloor = savedInstanceState.getInt("Floor");
			mFloorMap = savedInstanceState.getParcelable("FloorMap");
		} else {
			// A fresh dialog starts on the floor number returned by HelpFunctions.addFloorNumber,
			// the same value the floor-skipping logic below uses.
			miCurrentFloor = HelpFunctions.addFloorNumber(BuildingDialog.this);
			mFloorMap = new FloorItemMap();
		}

		Object[] formatArgs = { miCurrentFloor };
		mtxtFloor.setText(MessageFormat.format(this.getString(R.string.numberOfFloors), formatArgs));
		setFloorNames();

		if (mlstStreets != null) {
			ArrayAdapter<String> aaStreets = new ArrayAdapter<String>(BuildingDialog.this, android.R.layout.simple_dropdown_item_1line, mlstStreets);
			medtStreet.setAdapter(aaStreets);
		}

		if (mPreferredStreet != null && mPreferredStreet.length() > 0) {
			medtStreet.setText(mPreferredStreet);
		}
		if (mPreferredAddress != null && mPreferredAddress.length() > 0) {
			medtNumber.setText(mPreferredAddress);
			if (mPreferredStreet != null && mPreferredStreet.length() > 0) {
				// An existing visit with a known street and number locks both fields, so only the
				// floors are edited; a threshold of 1000 characters keeps the suggestion dropdown
				// from opening.
				if (mVisitID != -1) {
					medtStreet.setEnabled(false);
					medtStreet.setThreshold(1000);
					medtNumber.setEnabled(false);
					mFloorItems[1].requestFocus();
				}
			}
		}

		// Rejects any edit that adds a character other than a letter, digit, whitespace, '/' or
		// '\' by restoring the text from before the change. The restored text passes the check
		// again, so the nested call made by setText does not loop.
		medtNumber.addTextChangedListener(new TextWatcher() {
			String CurrentWord;

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				CurrentWord = s.toString();
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
				try {
					if (!IsValid(s)) {
						medtNumber.setText(CurrentWord);
						// The cursor goes to the trimmed previous length minus one, or to 0 when
						// the previous text was empty or blank.
						medtNumber.setSelection(CurrentWord != null && CurrentWord.trim().length() != 0 ? CurrentWord.trim().length() - 1 : 0);
					}
				} catch (Exception ex) {
				}
			}

			private boolean IsValid(CharSequence s) {
				for (int i = 0; i < s.length(); i++) {
					if (!Character.isLetterOrDigit(s.charAt(i)) && !Character.isWhitespace(s.charAt(i)) && s.charAt(i) != '/' && s.charAt(i) != '\\') {
						return false;
					}
				}

				return true;
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		btnPlus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mFlinger.scrollRight();
			}
		});

		btnMinus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mFlinger.scrollLeft();
			}
		});

		btnTemplate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final Dialog dialog = new Dialog(BuildingDialog.this);
				dialog.setContentView(R.layout.buildingtemplatedlg);
				dialog.setTitle(BuildingDialog.this.getString(R.string.lblCreateFromTemplate));
				final Spinner startSpinner = (Spinner) dialog.findViewById(R.id.spinnerStart);
				final Spinner endSpinner = (Spinner) dialog.findViewById(R.id.spinnerEnd);
				final Spinner buildingSpinner = (Spinner) dialog.findViewById(R.id.spinnerApartments);
				final EditText editStartNum = (EditText) dialog.findViewById(R.id.editStartNumber);
				final RadioButton rdIncremental = (RadioButton) dialog.findViewById(R.id.rdIncremental);
				final RadioButton rdLetters = (RadioButton) dialog.findViewById(R.id.rdLetters);
				final RadioButton rdPerFloor = (RadioButton) dialog.findViewById(R.id.rdPerFloor);
				final RadioButton rdLeftMiddleRight = (RadioButton) dialog.findViewById(R.id.rdLeftRightMiddle);
				final RadioButton rdLeftRight = (RadioButton) dialog.findViewById(R.id.rdLeftRight);

				// Each spinner gets its own adapter over the same floor list. In that list index
				// 100 is floor 0, or floor 1 when 0 is skipped, or floor 2 when 0 and 1 are
				// skipped, so the default range starts there and ends one floor higher.
				ArrayAdapter<Integer> floorAdapter = new FloorAdapter(BuildingDialog.this, android.R.layout.simple_spinner_item, getFloorNumbers());
				floorAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				startSpinner.setAdapter(floorAdapter);
				startSpinner.setSelection(100);
				floorAdapter = new FloorAdapter(BuildingDialog.this, android.R.layout.simple_spinner_item, getFloorNumbers());
				floorAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				endSpinner.setAdapter(floorAdapter);
				endSpinner.setSelection(101);
				// Apartment counts are the strings "1".."100", so the selected position plus one
				// is the count.
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(BuildingDialog.this, android.R.layout.simple_spinner_item, getApartmentNumbers());
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				buildingSpinner.setAdapter(adapter);
				buildingSpinner.setSelection(0);

				final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(BuildingDialog.this);

				editStartNum.setVisibility(View.INVISIBLE);

				// Each naming mode stores its number under "LastOrdering" so the same mode is
				// preselected the next time; the left/right modes pin the apartment spinner to 2
				// or 3 and disable it.
				rdIncremental.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						if (isChecked) {
							editStartNum.setVisibility(View.VISIBLE);
							editStartNum.setText("1");
							buildingSpinner.setEnabled(true);
							prefs.edit().putInt("LastOrdering", 1).commit();
						}
					}
				});
				rdLetters.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						if (isChecked) {
							editStartNum.setVisibility(View.VISIBLE);
							editStartNum.setText("1");
							buildingSpinner.setEnabled(true);
							prefs.edit().putInt("LastOrdering", 2).commit();
						}
					}
				});
				rdPerFloor.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						if (isChecked) {
							editStartNum.setVisibility(View.INVISIBLE);
							buildingSpinner.setEnabled(true);
							prefs.edit().putInt("LastOrdering", 0).commit();
						}
					}
				});

				rdLeftMiddleRight.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						if (isChecked) {
							editStartNum.setVisibility(View.INVISIBLE);
							buildingSpinner.setSelection(2);
							buildingSpinner.setEnabled(false);
							prefs.edit().putInt("LastOrdering", 3).commit();
						}
					}
				});

				rdLeftRight.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						if (isChecked) {
							editStartNum.setVisibility(View.INVISIBLE);
							buildingSpinner.setSelection(1);
							buildingSpinner.setEnabled(false);
							prefs.edit().putInt("LastOrdering", 4).commit();
						}
					}
				});

				// Checking the saved mode fires its listener, which applies that mode's visibility
				// and spinner state as if the user had picked it.
				int lastOrdering = prefs.getInt("LastOrdering", 0);
				switch (lastOrdering) {
					case 3:
						rdLeftMiddleRight.setChecked(true);
						break;
					case 4:
						rdLeftRight.setChecked(true);
						break;
					case 1:
						rdIncremental.setChecked(true);
						break;
					case 2:
						rdLetters.setChecked(true);
						break;
					case 0:
						rdPerFloor.setChecked(true);
						break;
				}

				((Button) dialog.findViewById(R.id.btnCreate)).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						boolean bIncremental = rdIncremental.isChecked();
						boolean bLetters = rdLetters.isChecked();
						boolean bThree = rdLeftMiddleRight.isChecked();
						boolean bTwo = rdLeftRight.isChecked();
						// Spinner items are Integer floor numbers from FloorAdapter; a reversed
						// range is swapped so the loop always counts upward.
						int iFloorStart = (Integer) startSpinner.getSelectedItem();
						int iFloorEnd = (Integer) endSpinner.getSelectedItem();
						if (iFloorStart > iFloorEnd) {
							int i = iFloorStart;
							iFloorStart = iFloorEnd;
							iFloorEnd = i;
						}
						// Inclusive floor count, e.g. start -1 and end 3 gives 3 - (-1) + 1 = 5
						// loop steps.
						int iFloorDiff = Math.max(iFloorStart, iFloorEnd) - (Math.min(iFloorStart, iFloorEnd)) + 1;
						int iApartmentCount = buildingSpinner.getSelectedItemPosition() + 1; // because
						// index
						// of
						// list
						// starts
						// with
						// 0
						boolean bUseStartValue = false;
						int iStartValue = 0;
						// The start field is only parsed when it has text; non-numeric text aborts
						// with a toast. The field keeps "1" after an incremental or letters mode
						// was picked, even while it is hidden.
						if (editStartNum.getText().length() > 0) {
							try {
								iStartValue = Integer.parseInt(editStartNum.getText().toString());
								bUseStartValue = true;
							} catch (Exception ignore) {
								Toast.makeText(BuildingDialog.this, BuildingDialog.this.getString(R.string.errInvalidStartValue), Toast.LENGTH_SHORT).show();
								return;
							}
						}

						if (iFloorDiff == 0) {
							Toast.makeText(BuildingDialog.this, BuildingDialog.this.getString(R.string.errMustHaveFloors), Toast.LENGTH_SHORT).show();
							return;
						}
						if (iApartmentCount == 0 && !bThree && !bTwo) {
							Toast.makeText(BuildingDialog.this, BuildingDialog.this.getString(R.string.errMustHaveDoors), Toast.LENGTH_SHORT).show();
							return;
						}
						// Generating from a template replaces every floor already entered, not
						// only the floors in the chosen range.
						mFloorMap.clear();
						String left = BuildingDialog.this.getString(R.string.strLeft);
						String middle = BuildingDialog.this.getString(R.string.strMiddle);
						String right = BuildingDialog.this.getString(R.string.strRight);

						if (bThree)
							iApartmentCount = 3;
						else if (bTwo)
							iApartmentCount = 2;

						// Incremental numbering keeps counting across floors from iPosition, e.g.
						// start 1 with 2 apartments gives 1,2 then 3,4. Letter mode gives each
						// floor its own prefix, starting at the start value or the first floor,
						// e.g. "1A\n1B" then "2A\n2B".
						int iStartLetter = 0;
						int iPosition = 1;
						if (bUseStartValue) {
							iStartLetter = iStartValue;
							iPosition = iStartValue;
						} else {
							iStartLetter = iFloorStart;
						}

						int iZeroRaised = HelpFunctions.addFloorNumber(BuildingDialog.this);

						for (int f = iFloorStart; f < iFloorStart + iFloorDiff; f++) {
							// Skips the same floors that getFloorNumbers hides: 0 when
							// addFloorNumber is 1, and 0 and 1 when it is 2.
							if ((f == 0 && iZeroRaised == 1) || ((f == 0 || f == 1) && iZeroRaised == 2))
								continue;
							StringBuilder sb = new StringBuilder();
							// Per-floor numbering restarts on each floor at f*100 ± 1 and moves
							// away from zero, e.g. floor 2 gives 201, 202 and floor -1 gives -101,
							// -102. Floor 0 is padded to three digits, e.g. 001, 002.
							if (!bIncremental && !bLetters)
								iPosition = f * 100 + (f < 0 ? -1 : 1);
							for (int a = 0; a < iApartmentCount; a++) {
								if (bIncremental)
									sb.append(iPosition);
								else if (bLetters) {
									sb.append(iStartLetter);
									sb.append((char) ('A' + a));
								} else if (bTwo) {
									switch (a) {
										case 0:
											sb.append(left);
											break;
										case 1:
											sb.append(right);
											break;
									}
								} else if (bThree) {
									switch (a) {
										case 0:
											sb.append(left);
											break;
										case 1:
											sb.append(middle);
											break;
										case 2:
											sb.append(right);
											break;
									}
								} else {
									if (f == 0)
										sb.append(String.format("%03d", f < 0 ? -iPosition : iPosition));
									else
										sb.append(iPosition);
								}
								// Names within a floor are newline-separated, the same format
								// addBuilding splits on.
								if (a < iApartmentCount - 1)
									sb.append("\n");
								if (bIncremental || bLetters)
									iPosition++;
								else {
									if (f < 0)
										iPosition--;
									else
										iPosition++;
								}
							}
							iStartLetter++;
							mFloorMap.add(f, sb.toString());
						}
						// After filling the map the view returns to the starting floor, and the
						// middle screen is shown without animation so the editors match that
						// floor.
						miCurrentFloor = HelpFunctions.addFloorNumber(BuildingDialog.this);
						setFloorNames();
						mFlinger.setCurrentScreenNow(1, false);

						try {
							dialog.dismiss();
						} catch (Exception ignore) {
						}
					}
				});

				((Button) dialog.findViewById(R.id.btnCancel)).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							dialog.dismiss();
						} catch (Exception ignore) {
						}
					}
				});

				dialog.show();
			}
		});

		btnCreate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addBuilding();
			}
		});

		// Screen 1 is always the middle, current floor; moving to screen 2 goes up a floor and
		// screen 0 goes down one.
		mFlinger.setIgnoreChildFocusRequests(true);
		mFlinger.setOnScreenChangeListener(new ViewFlinger.OnScreenChangeListener() {
			@Override
			public void onScreenChanging(View view, int newScreen) {
				switch (newScreen) {
					case 2: {
						int floor = miCurrentFloor + 1;
						if (floor == 0)
							floor += HelpFunctions.addFloorNumber(BuildingDialog.this);
						Object[] formatArgs = { floor };
						mtxtFloor.setText(MessageFormat.format(BuildingDialog.this.getString(R.string.numberOfFloors), formatArgs));
						break;
					}
					case 0: {
						int floor = miCurrentFloor - 1;
						if ((floor == 0 && HelpFunctions.addFloorNumber(BuildingDialog.this) == 1) || (floor == 1 && HelpFunctions.addFloorNumber(BuildingDialog.this) == 2))
							floor -= HelpFunctions.addFloorNumber(BuildingDialog.this);
						Object[] formatArgs = { floor };
						mtxtFloor.setText(MessageFormat.format(BuildingDialog.this.getString(R.string.numberOfFloors), formatArgs));
						break;
					}
				}
			}

			@Override
			public void onScreenChanged(View view, int newScreen) {
				if (!bUserEvent)
					return;

				// The text of the floor being left is stored before miCurrentFloor changes,
				// because setFloorNames later overwrites the editors.
				mFloorMap.add(miCurrentFloor, mFloorItems[1].getText().toString());

				switch (newScreen) {
					case 1:
						break;
					case 2:
						// Going up into 0 adds addFloorNumber, e.g. -1 goes to 2 when it is 2.
						// Going down into a skipped floor subtracts it, e.g. 2 goes to -1 when it
						// is 2.
						miCurrentFloor++;
						if (miCurrentFloor == 0)
							miCurrentFloor += HelpFunctions.addFloorNumber(BuildingDialog.this);
						break;
					case 0:
						miCurrentFloor--;
						break;
				}
				if (newScreen != 1 && ((miCurrentFloor == 0 && HelpFunctions.addFloorNumber(BuildingDialog.this) == 1) || (miCurrentFloor == 1 && HelpFunctions.addFloorNumber(BuildingDialog.this) == 2)))
					miCurrentFloor -= HelpFunctions.addFloorNumber(BuildingDialog.this);
				Object[] formatArgs = { miCurrentFloor };
				mtxtFloor.setText(MessageFormat.format(BuildingDialog.this.getString(R.string.numberOfFloors), formatArgs));
				// Keeps three child views around screen 1: the editor that scrolled off one end is
				// moved to the other end and the array is rotated to match, then screen 1 is shown
				// again at once. bUserEvent is off meanwhile so that jump is not counted as
				// another floor change.
				if (newScreen != 1) {
					bUserEvent = false;
					switch (newScreen) {
						case 2: {
							EditText txt = mFloorItems[0];
							mFlinger.removeViewFromFront();
							mFlinger.addViewToBack(txt);
							mFloorItems[0] = mFloorItems[1];
							mFloorItems[1] = mFloorItems[2];
							mFloorItems[2] = txt;
							break;
						}
						case 0: {
							EditText txt = mFloorItems[2];
							mFlinger.removeViewFromBack();
							mFlinger.addViewToFront(txt);
							mFloorItems[2] = mFloorItems[1];
							mFloorItems[1] = mFloorItems[0];
							mFloorItems[0] = txt;
							break;
						}
					}
					mFlinger.setCurrentScreenNow(1, false);
					// Focus is moved to the middle editor only if one of the three editors already
					// had it, so a focused street or number field is not disturbed.
					boolean requested = false;
					for (EditText edt : mFloorItems)
						if (edt.hasFocus()) {
							requested = true;
							break;
						}
					if (requested)
						mFloorItems[1].requestFocus();

					bUserEvent = true;
				}
				setFloorNames();
			}
		}, false);
		bUserEvent = true;
		medtStreet.setThreshold(1);
	}

	/**
	 * Refreshes all three editors from the map; floors with no entry show empty text.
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
	 * Back stores the current floor, then if any floor has a non-blank line it asks whether to
	 * save. Yes runs addBuilding, No returns the unchanged territory, and the key is consumed
	 * either way. With nothing entered the result is set and the default back handling runs.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			boolean bChanges = false;

			mFloorMap.add(miCurrentFloor, mFloorItems[1].getText().toString());

			if (mFloorMap.getMap().size() == 0)
				mFloorMap.add(miCurrentFloor, mFloorItems[1].getText().toString());

			for (String s : mFloorMap.getMap().values()) {
				for (String m : s.split("\n")) {
					if (m == null)
						continue;
					if (m.trim().length() > 0) {
						bChanges = true;
						break;
					}
				}
			}
			if (bChanges) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(getString(R.string.strSaveChanges)).setCancelable(false).setPositiveButton(getString(R.string.strYes), new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						addBuilding();
					}
				}).setNegativeButton(getString(R.string.strNo), new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						setResult();
						finish();
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
				return true;
			} else
				setResult();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Restores the floor and fills in only the fields still null; onCreate has usually set them
	 * already from the same bundle.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		miCurrentFloor = savedInstanceState.getInt("Floor");
		if (mTerritory == null)
			if (savedInstanceState.containsKey("Territory"))
				mTerritory = savedInstanceState.getParcelable("Territory");
		if (mTerritory == null)
			if (savedInstanceState.containsKey("TerritoryID")) {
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
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		savedInstanceState.putInt("Floor", miCurrentFloor);
		// The current editor's text is stored in the map before the map is parcelled, so an
		// unsaved edit on the visible floor survives recreation.
		mFloorMap.add(miCurrentFloor, mFloorItems[1].getText().toString());

		// A territory known by ID is saved only as that ID and reloaded through MinistryManager on
		// restore; otherwise the whole territory is parcelled.
		if (mTerritoryID == -1)
			savedInstanceState.putParcelable("Territory", mTerritory);
		else
			savedInstanceState.putLong("TerritoryID", mTerritoryID);
		savedInstanceState.putLong("VisitID", mVisitID);
		savedInstanceState.putString("PrefStreet", mPreferredStreet);
		savedInstanceState.putString("PrefAddress", mPreferredAddress);
		savedInstanceState.putStringArrayList("Streets", mlstStreets);
		savedInstanceState.putParcelable("FloorMap", mFloorMap);
		super.onSaveInstanceState(savedInstanceState);
	}

	/**
	 * With no non-blank line on any floor, it only sets the result and closes. Otherwise each
	 * non-blank line becomes a Visit named by the trimmed line on the floor that is its map key.
	 */
	private void addBuilding() {
		mFloorMap.add(miCurrentFloor, mFloorItems[1].getText().toString());
		boolean bChanges = false;
		if (mFloorMap.getMap().size() == 0)
			mFloorMap.add(miCurrentFloor, mFloorItems[1].getText().toString());

		for (String s : mFloorMap.getMap().values()) {
			for (String m : s.split("\n")) {
				if (m == null)
					continue;
				if (m.trim().length() > 0) {
					bChanges = true;
					break;
				}
			}
		}

		if (!bChanges) {
			setResult();
			finish();
			return;
		}

		// New building: one street with one address built from the street and number fields,
		// holding all generated visits, added to the territory.
		if (mVisitID == -1) {
			Street street = new Street();
			street.setStreetName(medtStreet.getText().toString().trim());
			Address address = new Address(medtNumber.getText().toString().trim(), 1);
			ArrayList<Visit> lstVisits = new ArrayList<>();
			for (Map.Entry<Integer, String> entry : mFloorMap.getMap().entrySet()) {
				int floor = entry.getKey();
				String[] store = entry.getValue().split("\n");

				for (String visitname : store) {
					visitname = visitname.trim();
					if (visitname.length() > 0) {
						Visit vst = new Visit(address);
						vst.setName(visitname);
						vst.setFloor(floor);
						lstVisits.add(vst);
					}
				}
			}
			address.setVisits(lstVisits);
			street.addAddress(address);
			mTerritory.addStreet(realm, street, 1);
		} else {
			// Existing building: the address owning the visit whose ID equals mVisitID is found by
			// scanning every street and address; if several match, the last one wins.
			ArrayList<Visit> newVisits = new ArrayList<>();
			Address parent = null;
			for (Street street : mTerritory.getStreets()) {
				for (Address address : street.getAddresses()) {
					for (Visit visit : address.getVisits()) {
						if (visit.getId() == mVisitID) {
							parent = visit.getParent();
						}
					}
				}
			}

			if (parent != null) {
				// add new visits
				LatLng position;
				// The position is read before the removal loop below, so every new visit gets it
				// while the old visits still exist; without a stored reference it is null.
				Visit reference = realm.where(Visit.class).equalTo("id", mVisitID).findFirst();
				if (reference != null) {
					position = reference.getPosition();
				} else
					position = null;
				for (Map.Entry<Integer, String> entry : mFloorMap.getMap().entrySet()) {
					int floor = entry.getKey();
					String[] store = entry.getValue().split("\n");

					for (String visitname : store) {
						visitname = visitname.trim();
						if (visitname.length() > 0) {
							Visit vst = new Visit(parent);
							vst.setName(visitname);
							vst.setFloor(floor);
							vst.setPosition(position);
							newVisits.add(vst);
						}
					}
				}

				// remove all previous visits before setting the new ones
				while (!parent.getVisits().isEmpty()) {
					parent.removeVisit(this, parent.getVisits().get(0));
				}

				parent.setVisits(newVisits);

				// Runs after the new visit list is set, so it sees the rebuilt address.
				parent.updateIsBuilding();

			}
		}
		setResult();
		finish();
	}

	/**
	 * Sends the possibly modified territory back under "Territory" with RESULT_OK.
	 */
	private void setResult() {
		Intent intent = new Intent();
		intent.putExtra("Territory", mTerritory);
		setResult(RESULT_OK, intent);
	}

	/**
	 * Floors -100 through 200, leaving out 0 when addFloorNumber is 1, and 0 and 1 when it is 2.
	 */
	private List<Integer> getFloorNumbers() {
		List<Integer> lst = new ArrayList<>();
		int iZeroRaised = HelpFunctions.addFloorNumber(this);

		for (int i = -100; i <= 200; i++)
			if ((i == 0 && iZeroRaised == 1) || ((i == 0 || i == 1) && iZeroRaised == 2))
				continue;
			else
				lst.add(i);

		return lst;
	}

	private List<String> getApartmentNumbers() {
		List<String> lst = new ArrayList<>();
		for (int i = 1; i <= 100; i++)
			lst.add(String.valueOf(i));
		return lst;
	}

	/**
	 * The item ID is the floor number itself, which getFloorString turns into the label for both
	 * the closed spinner and its dropdown.
	 */
	private static class FloorAdapter extends ArrayAdapter<Integer> {

		List<Integer> items;
		Context mContext;

		public FloorAdapter(Context context, int textViewResourceId, List<Integer> items) {
			super(context, textViewResourceId, items);
			this.items = items;
			mContext = context;
		}

		@Override
		public long getItemId(int position) {
			return items.get(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView view = (TextView) super.getView(position, convertView, parent);
			view.setText(HelpFunctions.getFloorString(mContext, (int) getItemId(position), false));
			return view;
		}

		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			TextView view = (TextView) super.getDropDownView(position, convertView, parent);
			view.setText(HelpFunctions.getFloorString(mContext, (int) getItemId(position), false));
			return view;
		}
	}
}
