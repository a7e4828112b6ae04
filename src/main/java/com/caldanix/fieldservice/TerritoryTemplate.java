/*
 * Lets the user add house-number ranges of one street to a territory, then returns that territory
 * as the activity result, wrapped with Parceler. onCreate loads the territory, a preferred street
 * name and autocomplete street names from saved state or the intent. addStreets checks the from
 * and to fields and parses each with parseString. It then picks a generation mode and adds the
 * resulting Street to the territory through realm, asking for odd, even, all or "every n" through
 * addMultipleAddresses when needed. The position button gets a location fix and reverse-geocodes
 * points around it into a street pick list, which is reused for three minutes.
 */
package com.caldanix.fieldservice;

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

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.caldanix.fieldservice.helpfunctions.GeoCoderWrapper;
import com.caldanix.fieldservice.helpfunctions.LogToSD;
import com.caldanix.fieldservice.helpfunctions.MyLocation;
import com.caldanix.fieldservice.helpfunctions.PositionHelper;
import com.caldanix.fieldservice.internal.Address;
import com.caldanix.fieldservice.internal.MinistryManager;
import com.caldanix.fieldservice.internal.Street;
import com.caldanix.fieldservice.internal.Territory;
import com.caldanix.fieldservice.ui.MinistryAssistantDialogActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.parceler.Parcels;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.OnShowRationale;
import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.RuntimePermissions;

/**
 * With this annotation the PermissionsDispatcher library generates
 * TerritoryTemplatePermissionsDispatcher, whose getCurrentLocationsWithPermissionCheck runs
 * getCurrentLocations only once fine location access is granted.
 */
@RuntimePermissions
public class TerritoryTemplate extends MinistryAssistantDialogActivity implements
		View.OnClickListener {
	private EditText mNumberFrom;
	private EditText mNumberTo;
	private AutoCompleteTextView mStreetName;
	private ImageButton mBtnStreetFromPos;
	private CheckBox mChNotAllLetters;

	private Button mBtnCreate;

	/**
	 * Written by the location callback and read in doInBackground once mbHasLocation turns true.
	 */
	private Location mLocation;
	/**
	 * The background polling loop reads this flag while the location callback sets it, and
	 * volatile makes that write visible across threads.
	 */
	private volatile boolean mbHasLocation;

	/**
	 * Set to true at the start of every addStreets call, even when validation then fails; the back
	 * key only sets a result when it is true.
	 */
	private boolean mbSomethingAdded;

	private Territory mTerritory;
	/**
	 * Stays -1 when the territory arrived as an object rather than an ID; onSaveInstanceState uses
	 * this to choose between saving the whole territory and saving only its ID.
	 */
	private long mTerritoryID;

	/**
	 * Backs the street name autocomplete adapter; names found by position are appended to it in
	 * onPostExecute.
	 */
	private ArrayList<String> mlstStreets;
	/**
	 * Street names from the latest successful reverse-geocoding run; each run replaces the whole
	 * content.
	 */
	private ArrayList<String> mGPSlstStreets;
	/**
	 * Time of the last successful geocoding run, compared in shouldStreetsBeUpdated.
	 */
	private Date mLastAddressTime;
	private String mPreferredStreet;

	/**
	 * Type code handed to AddressGenerator; addStreets overwrites it before each
	 * addMultipleAddresses call, and the value 4 makes that method ask for a step number first.
	 */
	private int meType = 3;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When the base class flags a restart, none of the setup below runs.
		if (mbRestart)
			return;

		setContentView(R.layout.template);

		mTerritoryID = -1;

		Intent intent = getIntent();

		// Saved state takes precedence over the intent, and within each source a full territory
		// object wins, because every later lookup requires mTerritory to still be null.
		if (savedInstanceState != null) {
			if (mTerritory == null
					&& savedInstanceState.containsKey("Territory")) {
				mTerritory = Parcels.unwrap(savedInstanceState
						.getParcelable("Territory"));
			}
			if (mTerritory == null
					&& savedInstanceState.containsKey("TerritoryID")) {
				mTerritoryID = savedInstanceState
						.getLong("TerritoryID");
				MinistryManager mManager = MinistryManager.getInstance(realm);
				mTerritory = mManager.getTerritory(mTerritoryID);
			}
			if (mPreferredStreet == null
					&& savedInstanceState
							.containsKey("PrefStreet")) {
				mPreferredStreet = savedInstanceState
						.getString("PrefStreet");
			}
			if (mlstStreets == null
					&& savedInstanceState.containsKey("Streets")) {
				mlstStreets = savedInstanceState.getStringArrayList("Streets");
			}
		} else {
			if (mTerritory == null && intent.hasExtra("Territory")) {
				mTerritory = (Territory) intent
						.getParcelableExtra("Territory");
			}
			if (mTerritory == null
					&& intent.hasExtra("TerritoryID")) {
				// A missing extra leaves the ID at -1 before it is looked up.
				mTerritoryID = intent.getLongExtra("TerritoryID", -1);
				MinistryManager mManager = MinistryManager.getInstance(realm);
				mTerritory = mManager.getTerritory(mTerritoryID);
			}
			if (mPreferredStreet == null
					&& intent.hasExtra("PrefStreet")) {
				mPreferredStreet = intent.getStringExtra("PrefStreet");
			}
			if (mlstStreets == null
					&& intent.hasExtra("Streets")) {
				mlstStreets = intent
						.getStringArrayListExtra("Streets");
			}
		}

		mbSomethingAdded = false;
		// The position list starts empty on every creation, so the first press of the position
		// button always fetches.
		mGPSlstStreets = new ArrayList<String>();

		mNumberFrom = (EditText) findViewById(R.id.etnumberfrom);
		mNumberTo = (EditText) findViewById(R.id.etnumberto);
		mStreetName = (AutoCompleteTextView) findViewById(R.id.etstreetname);
		mBtnStreetFromPos = (ImageButton) findViewById(R.id.btnstreetfrompos);
		mBtnStreetFromPos.setOnClickListener(this);

		mChNotAllLetters = (CheckBox) findViewById(R.id.chNotallletters);

		TextView tvEmptyHint = (TextView) findViewById(R.id.tvEmptyHint);
		String strEmpty = "(" + getString(R.string.allletters) + ")";
		tvEmptyHint.setText(strEmpty);

		if (mlstStreets != null) {
			ArrayAdapter<String> adapting = new ArrayAdapter<String>(this,
					android.R.layout.simple_dropdown_item_1line,
					mlstStreets);
			mStreetName.setAdapter(adapting);
		}
		// Suggestions appear after the first typed character.
		mStreetName.setThreshold(1);

		// A preferred street is put into the name field and focus moves straight to the first
		// number.
		if (mPreferredStreet != null && mPreferredStreet.length() > 0) {
			mStreetName.setText(mPreferredStreet);
			mNumberFrom.requestFocus();
		}

		// Remembers the text before each edit and puts it back when the edited text fails IsValid.
		mNumberFrom.addTextChangedListener(new TextWatcher() {

			String CurrentWord;

			// Only input starting with '-' is restricted: "-5" passes because the dash itself at
			// index 0 is never checked, while "-5/" fails on the slash at index 2; "8/4" passes
			// because it does not start with a dash.
			private boolean IsValid(CharSequence arg0) {
				// Characters other than letters, digits and whitespace are only
				// rejected when the input starts with a dash

				for (int i = 0; i < arg0.length(); i++)
					if (!Character.isLetterOrDigit(arg0.charAt(i))
							&& !Character.isWhitespace(arg0.charAt(i)) &&
							i > 0 && arg0.charAt(0) == '-')
						return false;

				return true;
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				CurrentWord = s.toString();

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (!IsValid(s)) {
					// Restoring the earlier text fires this watcher again, and that earlier text
					// was already accepted. The caret goes to trimmed length minus one, so
					// reverting to "-5" puts it at index 1.
					mNumberFrom.setText(CurrentWord);
					mNumberFrom.setSelection((CurrentWord == null
							|| CurrentWord.trim().length() == 0 ?
							0 : CurrentWord.trim().length() - 1));
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		// The unspecified action is swallowed, Next moves focus right or else down, and every
		// other action goes to the view's default handling; true is always returned, so the event
		// counts as consumed.
		mNumberFrom.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_UNSPECIFIED) {
					return true;
				} else if (actionId == EditorInfo.IME_ACTION_NEXT) {
					View nextView = (TextView) v.focusSearch(View.FOCUS_RIGHT);
					if (nextView != null) {
						final boolean didTakeFocus =
								nextView.requestFocus(View.FOCUS_RIGHT);
						if (!didTakeFocus) {
							// A view that is found but refuses focus ends in this exception rather
							// than a silent no-op.
							throw new IllegalStateException("unfocucsable view.....");
						}
					} else {
						nextView = (TextView) v.focusSearch(View.FOCUS_DOWN);
						if (nextView != null) {
							final boolean didTakeFocus =
									nextView.requestFocus(View.FOCUS_DOWN);
							if (!didTakeFocus) {
								throw new IllegalStateException("unfocucsable view...");
							}
						}
					}
				} else if (v != null) {
					v.onEditorAction(actionId);
				}
				return true;
			}
		});

		// Same revert-on-invalid rule as for the first field, applied to the upper bound.
		mNumberTo.addTextChangedListener(new TextWatcher() {

			String CurrentWord;

			private boolean IsValid(CharSequence arg0) {
				// Characters other than letters, digits and whitespace are only
				// rejected when the input starts with a dash

				for (int i = 0; i < arg0.length(); i++)
					if (!Character.isLetterOrDigit(arg0.charAt(i))
							&& !Character.isWhitespace(arg0.charAt(i)) &&
							i > 0 && arg0.charAt(0) == '-')
						return false;

				return true;
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				CurrentWord = s.toString();

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (!IsValid(s)) {
					mNumberTo.setText(CurrentWord);
					mNumberTo.setSelection((CurrentWord == null
							|| CurrentWord.trim().length() == 0 ?
							0 : CurrentWord.trim().length() - 1));
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		mBtnCreate = (Button) findViewById(R.id.btnCreate);
		mBtnCreate.setOnClickListener(this);

		Button btnLeft = (Button) findViewById(R.id.btnleft);
		// Leaves without setting a result here.
		btnLeft.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// Adds the current range and clears both fields but keeps the activity open for the next
		// range.
		ImageButton btnAddStreet = (ImageButton) findViewById(R.id.btnRight);
		btnAddStreet.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				addStreets(true, false);
			}
		});
	}

	/**
	 * Returns true when nothing was fetched yet (no timestamp) or when the last fetch is at least
	 * 180000 ms old.
	 */
	private boolean shouldStreetsBeUpdated() {
		Date Now = new Date();
		// Streets from the position are refreshed after three minutes
		if (mGPSlstStreets == null || mLastAddressTime == null ||
				Now.getTime() - mLastAddressTime.getTime() >= 180000L) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Only the plain space is a delimiter, so "12 a" becomes "12a" while tabs stay; empty input
	 * gives "".
	 */
	private String removeSpaces(String strInput) {
		// Remove spaces

		StringTokenizer str = new StringTokenizer(strInput, " ", false);
		String strResult = "";

		while (str.hasMoreElements()) {
			strResult += str.nextElement();
		}
		return strResult;
	}

	/**
	 * Holds one parsed bound: letter is a single character, number is the main house number (-1
	 * when absent), and number2 is the second part of the n/n form.
	 */
	class ParseResult {
		String letter = null;
		int number = -1;
		int number2 = -1;
		boolean bLetterFirst = false;
		boolean bIsGermanFormat = false;

		/**
		 * A bound is letter-only when it has a letter but no number, for example "C".
		 */
		public boolean isOnlyLetter() {
			return letter != null && letter.length() > 0 && number == -1;

		}

		public boolean isMixed() {
			return letter != null && letter.length() > 0 && number != -1;
		}

		/**
		 * True only for a mixed bound written letter first, such as "B3".
		 */
		public boolean letterFirst() {
			return letter != null && letter.length() > 0 && number != -1 && bLetterFirst;
		}

		public boolean isGermanFormat() {
			return bIsGermanFormat;
		}
	}

	/**
	 * Tries the forms n/n, nL, Ln, L and n in that order after stripping one leading '-', which
	 * negates only the first number. "8/4" gives 8 and 4 in German format, "12b" gives 12 and b,
	 * "B3" gives 3 and B with bLetterFirst set. Input matching no form gives null, as does a
	 * dashed letter like "-A". Null input or digits too long for an int throw inside the try and
	 * also give null.
	 */
	private ParseResult parseString(String strInput) {
		boolean bNegative = false;
		try {
			if (strInput != null && strInput.length() > 0 && strInput.charAt(0) == '-') {
				strInput = strInput.substring(1, strInput.length());
				bNegative = true;
			}
			ParseResult ret = new ParseResult();
			// test for n/n
			Pattern pattern = Pattern.compile("\\d+[/]\\d+");
			Matcher matcher = pattern.matcher(strInput);
			if (matcher.matches()) {
				// German 8/4 means 8 left side, 4 right side
				ret.bIsGermanFormat = true;
				pattern = Pattern.compile("\\d+"); // set a String pattern
				matcher = pattern.matcher(strInput);
				// The second find skips past the first number, so group then holds the number
				// after the slash.
				matcher.find();
				ret.number = Integer.valueOf(matcher.group());
				pattern = Pattern.compile("\\d+"); // set a String pattern
				matcher = pattern.matcher(strInput);
				matcher.find();
				matcher.find();
				ret.number2 = Math.abs(Integer.valueOf(matcher.group()));
				if (bNegative)
					ret.number = -ret.number;
				return ret;
			}
			ret = new ParseResult();
			// test for n<letter>, where 8A means letter A
			pattern = Pattern.compile("\\d+[A-Za-zÅÄÖåäö]");
			matcher = pattern.matcher(strInput);
			if (matcher.matches()) {
				pattern = Pattern.compile("\\d+"); // set a String pattern
				matcher = pattern.matcher(strInput);
				matcher.find();
				ret.number = Integer.valueOf(matcher.group());
				pattern = Pattern.compile("[A-Za-zÅÄÖåäö]"); // set a String pattern
				matcher = pattern.matcher(strInput);
				matcher.find();
				ret.letter = matcher.group();
				if (bNegative)
					ret.number = -ret.number;
				return ret;
			} else { // test for <letter>n, e.g. A8
				pattern = Pattern.compile("[A-Za-zÅÄÖåäö]\\d+");
				matcher = pattern.matcher(strInput);
				if (matcher.matches()) {
					pattern = Pattern.compile("\\d+"); // set a String pattern
					matcher = pattern.matcher(strInput);
					matcher.find();
					ret.number = Integer.valueOf(matcher.group());
					pattern = Pattern.compile("[A-Za-zÅÄÖåäö]"); // set a String pattern
					matcher = pattern.matcher(strInput);
					matcher.find();
					ret.letter = matcher.group();
					if (bNegative)
						ret.number = -ret.number;
					ret.bLetterFirst = true;
					return ret;
				} else { // test for a single letter, e.g. A
					pattern = Pattern.compile("[A-Za-zÅÄÖåäö]");
					matcher = pattern.matcher(strInput);
					if (matcher.matches()) {
						ret.letter = matcher.group();
						if (bNegative)
							return null;
						return ret;
					} else { // test for a number
						pattern = Pattern.compile("\\d+");
						matcher = pattern.matcher(strInput);
						if (matcher.matches()) {
							ret.number = Integer.valueOf(matcher.group());
							if (bNegative)
								ret.number = -ret.number;
							return ret;
						}
					}
				}
			}
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * bRemoveWhenAdded clears both fields after a successful add, and bFinishWhenAdded sets the
	 * result and closes the activity. On every validation failure an alert is shown and nothing is
	 * added.
	 */
	protected void addStreets(final boolean bRemoveWhenAdded, final boolean bFinishWhenAdded) {
		String strNumberFrom = "";
		String strNumberTo = "";

		mbSomethingAdded = true;
		strNumberFrom = removeSpaces(mNumberFrom.getText().toString());
		strNumberTo = removeSpaces(mNumberTo.getText().toString());

		if (strNumberFrom.length() == 0 && strNumberTo.length() == 0) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getString(R.string.toastEnterSelectAtLeastOneNumber))
					.setCancelable(false)
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							try {
								dialog.dismiss();
							} catch (Exception e1) {
							}
						}
					});
			AlertDialog alert = builder.create();
			alert.show();
		} else if ((strNumberFrom.length() == 0 && strNumberTo.length() != 0) ||
				(strNumberFrom.length() != 0 && strNumberTo.length() == 0)) {
			Street street = new Street();
			String strStreetName = mStreetName.getText().toString().trim();
			street.setStreetName(strStreetName);
			street.addAddress(new Address(strNumberFrom.length() == 0 ? strNumberTo
					: strNumberFrom, 0));

			// The territory writes the street through realm; the trailing 0 is passed the same way
			// on every add path.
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
			// Both fields are filled from here on, so a null result always means unparseable text.
			ParseResult fpr1 = parseString(strNumberFrom);
			ParseResult fpr2 = parseString(strNumberTo);

			boolean bLetter1 = fpr1 != null && fpr1.isOnlyLetter();
			boolean bLetter2 = fpr2 != null && fpr2.isOnlyLetter();
			boolean bMixed1 = fpr1 != null && fpr1.isMixed();
			boolean bMixed2 = fpr2 != null && fpr2.isMixed();
			boolean bLetterFirst1 = fpr1 != null && fpr1.letterFirst();
			boolean bLetterFirst2 = fpr2 != null && fpr2.letterFirst();
			boolean bGerman1 = fpr1 != null && fpr1.isGermanFormat();
			boolean bGerman2 = fpr2 != null && fpr2.isGermanFormat();

			// A single letter as upper bound takes the number of the lower bound
			if (fpr1 != null && fpr2 != null && (bLetter1 != bLetter2) && bLetter2) {
				bLetter2 = false;
				bMixed2 = true;
				fpr2.number = fpr1.number;
			}

			if ((fpr1 == null && strNumberFrom.trim().length() > 0) ||
					(fpr2 == null && strNumberTo.trim().length() > 0)) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(getString(R.string.toastEnterNoNumber))
						.setCancelable(false)
						.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								try {
									dialog.dismiss();
								} catch (Exception e1) {
								}
							}
						});
				AlertDialog alert = builder.create();
				alert.show();
			} else if (bLetter1 != bLetter2) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(getString(R.string.toastEnterSameTypesOfRange))
						.setCancelable(false)
						.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								try {
									dialog.dismiss();
								} catch (Exception e1) {
								}
							}
						});
				AlertDialog alert = builder.create();
				alert.show();
			} else if (bMixed1 != bMixed2 || bLetterFirst1 != bLetterFirst2 || bGerman1 != bGerman2) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(getString(2131820762))
						.setCancelable(false)
						.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								try {
									dialog.dismiss();
								} catch (Exception e1) {
								}
							}
						});
				AlertDialog alert = builder.create();
				alert.show();
			} else if (bLetter1 && bLetter2) {
				Street street = null;
				street = AddressGenerator.generateStreet(3,
						mStreetName.getText().toString().trim(),
						fpr1.letter.charAt(0), fpr2.letter.charAt(0),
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
			} else {
				// Equal numbers skip the odd or even choice and use type 2 directly, as in 12a to
				// 12c or 8/4 to 8/9.
				if (fpr1.number == fpr2.number) {
					// If number 1 is equal to number 2
					Street street = null;
					if (fpr1.isMixed() && fpr2.isMixed()) {
						street = AddressGenerator.generateStreet(2,
								mStreetName.getText().toString().trim(), fpr1.number, fpr2.number,
								fpr1.letter.charAt(0), fpr2.letter.charAt(0), 0, bLetterFirst1,
								mChNotAllLetters.isChecked());
					} else if (fpr1.isGermanFormat() && fpr2.isGermanFormat()) {
						street = AddressGenerator.generateStreetGerman(2,
								mStreetName.getText().toString().trim(), fpr1.number, fpr2.number,
								fpr1.number2, fpr2.number2, 0);
					} else {
						street = AddressGenerator.generateStreet(2,
								mStreetName.getText().toString().trim(), fpr1.number, fpr2.number,
								0);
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
					// Number 1 is not equal to number 2,
					final ArrayList<CharSequence> strLstStr = new ArrayList<CharSequence>();
					final ArrayList<Integer> strLstInt = new ArrayList<Integer>();

					// In Java a negative odd number gives -1 here, so it lands in the last branch
					// together with mixed parity.
					if (fpr1.number % 2 == 0 && fpr2.number % 2 == 0) {
						strLstStr.add(getString(R.string.even));
						strLstInt.add(1);

						// "Every n" is offered only when the bounds are at least 4 apart. For
						// example, 2 to 10 offers even, every and all, while 2 to 4 offers only
						// even and all.
						if (Math.abs(fpr1.number - fpr2.number) >= 4) {
							strLstStr.add(getString(R.string.every));
							strLstInt.add(4);
						}
						strLstStr.add(getString(R.string.nall));
						strLstInt.add(2);
					} else if (fpr1.number % 2 == 1 && fpr2.number % 2 == 1) {
						strLstStr.add(getString(R.string.odd));
						strLstInt.add(0);

						if (Math.abs(fpr1.number - fpr2.number) >= 4) {
							strLstStr.add(getString(R.string.every));
							strLstInt.add(4);
						}
						strLstStr.add(getString(R.string.nall));
						strLstInt.add(2);
					} else {
						if (Math.abs(fpr1.number - fpr2.number) >= 4) {
							strLstStr.add(getString(R.string.every));
							strLstInt.add(4);
						}
						strLstStr.add(getString(R.string.nall));
						strLstInt.add(2);
					}

					CharSequence strArr[] = new CharSequence[strLstStr.size()];
					for (int nI = 0; nI < strLstStr.size(); nI++) {
						strArr[nI] = strLstStr.get(nI);
					}
					// With one option, for example 3 to 4, type 2 is used at once without a
					// dialog.
					if (strArr.length == 1) {
						meType = strLstInt.get(0);
						addMultipleAddresses(fpr1, fpr2, bRemoveWhenAdded, bFinishWhenAdded);
					} else {
						AlertDialog.Builder builder = new AlertDialog.Builder(this);
						builder.setTitle(getString(R.string.itemsToCreate));
						// The dialog cannot be cancelled, so the range is added as soon as the
						// user picks a line.
						builder.setItems(strArr, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int item) {
								meType = strLstInt.get(item);
								addMultipleAddresses(fpr1, fpr2, bRemoveWhenAdded, bFinishWhenAdded);
							}
						});
						AlertDialog alert = builder.create();
						alert.setCancelable(false);
						alert.show();
					}
				}
			}
		}
	}

	private void addMultipleAddresses(final ParseResult fpr1, final ParseResult fpr2,
			final boolean bRemoveWhenAdded, final boolean bFinishWhenAdded) {
		// Every type except 4 adds at once with a step of 0.
		if (meType != 4) {
			Street street = null;
			if (fpr1.isMixed() && fpr2.isMixed()) {
				street = AddressGenerator.generateStreet(meType,
						mStreetName.getText().toString().trim(), fpr1.number, fpr2.number,
						fpr1.letter.charAt(0), fpr2.letter.charAt(0), 0,
						fpr1.letterFirst(), mChNotAllLetters.isChecked());
			} else if (fpr1.isGermanFormat() && fpr2.isGermanFormat()) {
				// The German form always uses type 2, whatever option was chosen.
				street = AddressGenerator.generateStreetGerman(2,
						mStreetName.getText().toString().trim(), fpr1.number, fpr2.number,
						fpr1.number2, fpr2.number2, 0);
			} else {
				street = AddressGenerator.generateStreet(meType,
						mStreetName.getText().toString().trim(), fpr1.number, fpr2.number, 0);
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
			// Type 4 first asks for the step through a number-only popup, and the add happens in
			// its button handler.
			final Dialog dialog2 = new Dialog(this);
			dialog2.setContentView(R.layout.popup_number);
			dialog2.setTitle(getString(R.string.every));
			final EditText text2 = (EditText) dialog2.findViewById(R.id.etnumber);
			text2.setHint(getString(R.string.pleasenumberX));
			text2.setInputType(InputType.TYPE_CLASS_NUMBER);
			text2.setKeyListener(DigitsKeyListener.getInstance("1234567890"));
			dialog2.setCancelable(false);
			Button vbtnCreate = (Button) dialog2.findViewById(R.id.btnCreate2);

			vbtnCreate.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// An empty field or a number too large for an int falls back to 1; "0" is
					// refused by the toast below, and the popup stays open.
					int nPreferredNumbers = 1;
					try {
						nPreferredNumbers = Integer.parseInt(text2.getText().toString());
					} catch (NumberFormatException nfe) {
						nPreferredNumbers = 1;
					}
					if (nPreferredNumbers > 0) {
						Street street = null;
						if (fpr1.isMixed() && fpr2.isMixed()) {
							street = AddressGenerator.generateStreet(meType,
									mStreetName.getText().toString().trim(), fpr1.number, fpr2.number,
									fpr1.letter.charAt(0), fpr2.letter.charAt(0), nPreferredNumbers,
									fpr1.letterFirst(), mChNotAllLetters.isChecked());
						} else if (fpr1.isGermanFormat() && fpr2.isGermanFormat()) {
							// As above, the German form uses type 2 and a step of 0 and ignores
							// the entered number.
							street = AddressGenerator.generateStreetGerman(2,
									mStreetName.getText().toString().trim(), fpr1.number, fpr2.number,
									fpr1.number2, fpr2.number2, 0);
						} else {
							street = AddressGenerator.generateStreet(meType,
									mStreetName.getText().toString().trim(), fpr1.number, fpr2.number,
									nPreferredNumbers);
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
						// The popup closes only after a successful add.
						try {
							dialog2.dismiss();
						} catch (Exception e) {
						}
					} else {
						Toast.makeText(TerritoryTemplate.this,
								getString(R.string.toastEntermorethan0numbers),
								Toast.LENGTH_LONG).show();
					}
				}
			});
			dialog2.show();
		}
	}

	@Override
	public void onClick(View v) {
		// With any text present the range is added and the activity finishes on success; with both
		// fields empty the current territory is returned at once.
		if (v == mBtnCreate) {
			if (mNumberFrom.getText().toString().length() > 0 ||
					mNumberTo.getText().toString().length() > 0) {
				addStreets(false, true);
			} else {
				setResult();
				finish();
			}
		} else if (v == mBtnStreetFromPos) {
			// A fresh list is fetched only when the cache is stale and the connection test passes;
			// otherwise nothing happens, and a fresh cache is simply shown again.
			if (shouldStreetsBeUpdated()) {
				if (PositionHelper.testInternetConnection(this)) {
					TerritoryTemplatePermissionsDispatcher.
							getCurrentLocationsWithPermissionCheck(this);
				}
			} else {
				displayStreetList();
			}
		}
	}

	/**
	 * Returns 33 points: the position itself plus 50, 100, 150 and 200 m in each of eight bearings
	 * 45 degrees apart. It uses the great-circle destination formula on a sphere of radius 6378137
	 * m. At i = 50 and bearing 0 the latitude grows by 50 / 6378137 rad, about 0.00045 degrees.
	 */
	private ArrayList<Position> getLocations(Position myLocation) {
		ArrayList<Position> pos = new ArrayList<Position>();
		pos.add(new Position(myLocation.dLat, myLocation.dLong));

		double dLatRadius = myLocation.dLat * Math.PI / 180.0;
		double dLongRadius = myLocation.dLong * Math.PI / 180.0;

		double dEarthRadius = 6378137.0;
		// Points at 50, 100, 150 and 200 m in eight directions around the position
		for (int i = 50; i <= 200; i += 50) {
			for (int j = 0; j < 8; j++) {
				double dAngleDegrees = j * 45;
				double dAngleRadius = dAngleDegrees * Math.PI / 180;
				double dLatRadius2 = Math.asin(Math.sin(dLatRadius) * Math.cos((double) i / dEarthRadius) +
						Math.cos(dLatRadius) * Math.sin(((double) i / dEarthRadius)) * Math.cos(dAngleRadius));

				double dLonRadius2 = dLongRadius + Math.atan2(Math.sin(dAngleRadius) * Math.sin(((double) i / dEarthRadius)) * Math.cos(dLatRadius),
						Math.cos((double) i / dEarthRadius) - Math.sin(dLatRadius) * Math.sin(dLatRadius2));

				double dLatDegree2 = dLatRadius2 * 180 / Math.PI;
				double dLonDegree2 = dLonRadius2 * 180 / Math.PI;
				pos.add(new Position(dLatDegree2, dLonDegree2));
			}
		}
		return pos;
	}

	/**
	 * Prefers the geocoder's street field; otherwise it takes the text before the first digit, so
	 * "Main Road 12, Town" gives "Main Road".
	 */
	private String extractAddress(GeoCoderWrapper.GeocoderAddress address) {
		try {
			if (address.street != null && address.street.length() > 0)
				return address.street;

			String strAddress = address.address;
			int nPos = 0;
			for (; nPos < strAddress.length(); nPos++) {
				if (Character.isDigit(strAddress.charAt(nPos)))
					break;
			}
			// No digit found
			if (nPos >= strAddress.length())
				nPos = 0;
			if (nPos > 0)
				return strAddress.substring(0, nPos).trim();
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * Asks the geocoder for one result per point and collects names in a TreeSet, so duplicates
	 * from neighbouring points collapse and the list comes back sorted. A point whose lookup
	 * throws is skipped. Any other failure is rethrown with nPos as a progress marker and nNrPos
	 * as the count of points done.
	 */
	private ArrayList<String> getAddresses(ArrayList<Position> pos) throws Exception {
		if (pos == null)
			return null;

		int nPos = 1;
		int nNrPos = 0;
		try {
			TreeSet<String> lstRet = new TreeSet<String>();
			for (Position p : pos) {
				List<GeoCoderWrapper.GeocoderAddress> lstAddress = null;
				try {
					lstAddress = GeoCoderWrapper.getInstance()
							.getFromLocation(this, p.dLat, p.dLong, 1);
					nPos = 4;
				} catch (Exception e) {
					nPos = 3;
					continue;
				}

				for (GeoCoderWrapper.GeocoderAddress address : lstAddress) {
					nPos = 5;
					String strAddress = extractAddress(address);
					if (strAddress != null && strAddress.length() > 0) {
						lstRet.add(strAddress);
					}
					nPos = 6;
				}
				nPos = 7;
				nNrPos++;
			}
			nPos = 8;
			return new ArrayList<String>(lstRet);
		} catch (Exception e) {
			throw new Exception(
					String.format("Error in getAddress, pos %d, time %d\n%s", nPos, nNrPos,
							e.getMessage()));
		}
	}

	/**
	 * Runs after onCreate and only fills fields still null; mostly it brings back
	 * mbSomethingAdded, which onCreate resets to false.
	 */
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if (savedInstanceState != null) {
			mbSomethingAdded = savedInstanceState.getBoolean("SomethingAdded");

			if (mTerritory == null
					&& savedInstanceState.containsKey("Territory")) {
				mTerritory = Parcels.unwrap(savedInstanceState
						.getParcelable("Territory"));
			}
			if (mTerritory == null
					&& savedInstanceState.containsKey("TerritoryID")) {
				mTerritoryID = savedInstanceState
						.getLong("TerritoryID");
				MinistryManager mManager = MinistryManager.getInstance(realm);
				mTerritory = mManager.getTerritory(mTerritoryID);
			}

			if (mPreferredStreet == null) {
				mPreferredStreet = savedInstanceState
						.getString("PrefStreet");
			}

			if (mlstStreets == null) {
				mlstStreets = savedInstanceState
						.getStringArrayList("Streets");
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// A territory with no ID is saved whole; otherwise only the ID is saved and reloaded from
		// MinistryManager on restore.
		outState.putBoolean("SomethingAdded", mbSomethingAdded);
		if (mTerritoryID == -1) {
			outState.putParcelable("Territory", Parcels.wrap(mTerritory));
		} else {
			outState.putLong("TerritoryID", mTerritoryID);
		}

		outState.putString("PrefStreet", mPreferredStreet);
		outState.putStringArrayList("Streets", mlstStreets);
		super.onSaveInstanceState(outState);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back with text in either field asks whether to add the range. Add goes through
		// addStreets with finishing, exit leaves and returns the territory only if something was
		// added, and in both cases the key is consumed.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mNumberFrom.getText().toString().length() > 0 ||
					mNumberTo.getText().toString().length() > 0) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(getString(R.string.toastDoyouwanttoaddanotherrange))
						.setCancelable(false)
						.setPositiveButton(getString(R.string.msgadd),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										addStreets(false, true);
									}
								})
						.setNegativeButton(getString(R.string.nexit),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										if (mbSomethingAdded) {
											setResult();
										}
										finish();
									}
								});
				AlertDialog alert = builder.create();
				alert.show();
				return true;
			}
			// With empty fields the result is set when something was added, and normal back
			// handling then closes the activity.
			if (mbSomethingAdded) {
				setResult();
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Shows the cached position street names as a pick list, and picking one fills the street name
	 * field; an empty cache only shows a toast.
	 */
	private void displayStreetList() {
		try {
			if (mGPSlstStreets.size() == 0) {
				Toast.makeText(this, getString(R.string.toastcouldnotgetalladdresses),
						Toast.LENGTH_SHORT).show();
			} else {
				final CharSequence[] strArr = new CharSequence[mGPSlstStreets.size()];
				int nI = 0;
				for (String strTmp : mGPSlstStreets) {
					strArr[nI++] = strTmp;
				}

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(getString(R.string.pleaseselectanaddress));
				builder.setItems(strArr, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						mStreetName.setText(mGPSlstStreets.get(item));
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
			}
		} catch (Exception e1) {
			// Any failure is shown as the exception text in a toast.
			Toast.makeText(this, e1.toString(), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Called only through the generated permission wrapper once fine location access is granted.
	 */
	@NeedsPermission(Manifest.permission.ACCESS_FINE_LOCATION)
	void getCurrentLocations() {
		MyLocation myLocation = new MyLocation();
		MyLocation.LocationResult locationResult = new MyLocation.LocationResult() {

			@Override
			public void gotLocation(Location location) {
				mLocation = location;
				mbHasLocation = true;
			}
		};
		// Cleared before the request, so the background loop waits for a new fix rather than an
		// old one.
		mbHasLocation = false;
		try {
			// When getLocation returns false, no task starts and nothing is shown.
			if (myLocation.getLocation(this, locationResult, 300)) {
				// Shows a progress dialog, waits for the fix and geocodes off the UI thread, then
				// updates lists and shows the result on the UI thread.
				class GetPositionTask extends AsyncTask<Void, Void, Void> {
					private ProgressDialog dialog = new ProgressDialog(
							TerritoryTemplate.this);
					private String strError;
					private ArrayList<String> lstFound;

					@Override
					protected void onPreExecute() {
						dialog.setMessage(getString(R.string.pleasewaitwerequestaddressesfromtheserver));
						dialog.show();
					}

					@Override
					protected void onPostExecute(final Void unused) {
						try {
							if (dialog.isShowing()) {
								dialog.dismiss();
							}
						} catch (Exception e) {
						}
						try {
							// New names are merged into the autocomplete list without duplicates,
							// but only when a street list was passed in, because otherwise no
							// adapter exists.
							if (mlstStreets != null && lstFound != null) {
								for (String strStreet : lstFound) {
									if (!mlstStreets.contains(strStreet))
										mlstStreets.add(strStreet);
								}
								if (mStreetName.getAdapter() instanceof ArrayAdapter)
									((ArrayAdapter<?>) mStreetName.getAdapter()).notifyDataSetChanged();
							}
							// Error text is shown only when no fix arrived; after a fix, the list
							// is shown even if geocoding failed, and then it holds the previous
							// names or triggers the empty-list toast.
							if (!mbHasLocation) {
								if (strError != null)
									Toast.makeText(TerritoryTemplate.this, strError,
											Toast.LENGTH_SHORT).show();
								else
									Toast.makeText(TerritoryTemplate.this,
											getString(R.string.toastcouldnotgetgpsposition),
											Toast.LENGTH_SHORT).show();
							} else {
								if (mGPSlstStreets == null) {
									Toast.makeText(TerritoryTemplate.this,
											getString(R.string.toastcouldnotgetgpsposition),
											Toast.LENGTH_SHORT).show();
								} else {
									displayStreetList();
								}
							}
						} catch (Exception e3) {
						}
					}

					@Override
					protected void onCancelled() {
						// Stops the location request so the callback no longer fires.
						myLocation.stop();
						super.onCancelled();
					}

					@Override
					protected Void doInBackground(Void... params) {
						try {
							Long lFirstTime = (long) 0;

							// Wait up to one minute for a location
							lFirstTime = Calendar.getInstance().getTimeInMillis();
							// Polls once a second for up to 60000 ms.
							while (!mbHasLocation &&
									Calendar.getInstance().getTimeInMillis() - lFirstTime < 60000) {
								Thread.sleep(1000);
							}
							Position myPos = new Position();

							try {
								if (mLocation == null)
									throw new Exception(
											getString(R.string.could_not_fetch_location));
								myPos.dLat = mLocation.getLatitude();
								myPos.dLong = mLocation.getLongitude();

								// A latitude or longitude of exactly zero counts as no valid fix.
								if (myPos.dLat == 0 || myPos.dLong == 0)
									throw new Exception(
											getString(2131820755));

								ArrayList<Position> lstPositions = getLocations(myPos);
								if (lstPositions == null)
									throw new Exception(
											getString(R.string.failedtogetaddresslist));

								ArrayList<String> lstRealStreets = getAddresses(lstPositions);
								if (lstRealStreets != null) {
									// The time is recorded only on success, so a failed run leaves
									// the cache marked stale.
									mLastAddressTime = new Date();

									// Found streets are added to the autocomplete list in
									// onPostExecute on the UI thread.
									lstFound = lstRealStreets;
									if (mGPSlstStreets == null) {
										mGPSlstStreets = new ArrayList<String>();
									}
									mGPSlstStreets.clear();
									mGPSlstStreets.addAll(lstRealStreets);
								}
							} catch (Exception e) {
								// The message is kept for onPostExecute, which shows it only when
								// no fix arrived.
								strError = e.getMessage();
							}
						} catch (Exception e1) {
							e1.printStackTrace();
						}
						return null;
					}
				}
				new GetPositionTask().execute();
			}
		} catch (Exception e) {
			Toast.makeText(this, getString(R.string.toastNoLocationProviderFound),
					Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		}
	}

	/**
	 * Wraps the current territory with Parceler into an OK result; callers decide when this is
	 * needed before finishing.
	 */
	private void setResult() {
		Intent intent = new Intent();
		intent.putExtra("Territory", Parcels.wrap(mTerritory));
		setResult(RESULT_OK, intent);
	}

	/**
	 * OK continues the permission request and Cancel cancels it, which leads to the denial
	 * handler.
	 */
	@OnShowRationale(Manifest.permission.ACCESS_FINE_LOCATION)
	void showRationaleForPosition(final PermissionRequest request) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.location_requested)
				.setCancelable(false)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						request.proceed();
					}
				})
				.setNegativeButton(com.fourmob.datetimepicker.R.string.btnCancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								request.cancel();
							}
						});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Logs the denial and tells the user; no location lookup runs.
	 */
	@OnPermissionDenied(Manifest.permission.ACCESS_FINE_LOCATION)
	void showDeniedForPosition() {
		LogToSD.write("Permission denied", "ACCESS_FINE_LOCATION");
		Toast.makeText(this, getString(R.string.location_denied), Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
										   @NonNull int[] grantResults) {
		// The dispatcher must see the result so it can call getCurrentLocations or the denial
		// handler.
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		TerritoryTemplatePermissionsDispatcher.onRequestPermissionsResult(this, requestCode,
				grantResults);
	}

}
