/*
 * Lets the user create or edit a person record across two pager pages: a basic page with name,
 * age, gender, address, suburb, city and flags, and a contact page with phones, mail, languages,
 * visit times and notes. The Person arrives through the intent or the saved state. Each page's
 * widgets are filled from it when the pager builds that page, and savePerson copies the widgets
 * back into it and returns it as the activity result. Suburbs and cities come from stored lists
 * kept by MinistryManager and are shown in picker dialogs whose row 0 is a fixed header, so
 * display index k maps to stored index k minus 1. Importing a contact and looking up an address
 * from the current position run only after runtime permission checks, which are routed through the
 * generated EditPersonDialogPermissionsDispatcher.
 */
package com.caldanix.fieldservice;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.Html;
import android.text.Layout;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.core.view.MenuItemCompat;
import androidx.loader.content.CursorLoader;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.maps.model.LatLng;
import com.caldanix.fieldservice.helpfunctions.ColorUtils;
import com.caldanix.fieldservice.helpfunctions.LogToSD;
import com.caldanix.fieldservice.helpfunctions.PerfToSD;
import com.caldanix.fieldservice.helpfunctions.PositionHelper;
import com.caldanix.fieldservice.internal.MinistryManager;
import com.caldanix.fieldservice.internal.Person;
import com.caldanix.fieldservice.internal.Visit;
import com.caldanix.fieldservice.ui.DontShowAgainDialog;
import com.caldanix.fieldservice.ui.MinistryAssistantActivity;
import com.caldanix.fieldservice.ui.SpinnerButton;
import com.caldanix.fieldservice.ui.slidingtabs.SlidingTabLayout;
import com.nightlynexus.viewstatepageradapter.ViewStatePagerAdapter;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

import org.parceler.Parcels;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.OnShowRationale;
import permissions.dispatcher.PermissionRequest;

/**
 * Registered as listener on the street radio group in the basic page; every change there only sets
 * bSomethingChanged.
 */
public class EditPersonDialog extends MinistryAssistantActivity implements RadioGroup.OnCheckedChangeListener
{
	private EditText edtCellPhone;
	private EditText edtHomePhone;
	private EditText edtVideoPhone;
	private EditText edtMail;
	private EditText edtLanguages;
	private EditText edtMotherTongue;
	private EditText edtCountry;
	private EditText edtGeneralInfo;

	private CheckBox mchRV;
	private CheckBox mchStudy;
	private CheckBox mchTagAddress;

	private CheckBox mchMorning;
	private CheckBox mchDay;
	private CheckBox mchEvening;
	private CheckBox mchMonday;
	private CheckBox mchTuesday;
	private CheckBox mchWednesday;
	private CheckBox mchThursday;
	private CheckBox mchFriday;
	private CheckBox mchSaturday;
	private CheckBox mchSunday;
	private CheckBox mchWeekend;


	private EditText edtName;
	private Spinner spAge;
	private RadioButton rdMan;
	private RadioButton rdWoman;
	private EditText edtApartment;
	private EditText edtPostCode;
	private AutoCompleteTextView edtAddress;

	/**
	 * Display list for the suburb picker: the header string at index 0, then the stored suburbs in
	 * order. It is cleared and refilled in place, so the adapter built on this same list sees
	 * every rebuild after notifyDataSetChanged.
	 */
	private ArrayList<String> mlstSuburbs;
	private SpinnerButton btnNeighbourhood = null;
	private AlertDialog suburbAlertDialog;
	/**
	 * Display index of the chosen suburb; 0 means the header row, and savePerson then leaves the
	 * person's suburb as it was.
	 */
	private int miLastSelected;

	/**
	 * Display list for the city picker, laid out like mlstSuburbs with a header at index 0.
	 */
	private ArrayList<String> mlstCities;
	private SpinnerButton btnCities = null;
	private AlertDialog citiesAlertDialog;
	/**
	 * Display index of the chosen city; 0 is the header row and makes savePerson skip writing the
	 * city.
	 */
	private int miLastSelectedCity;

	private SlidingTabLayout mSlidingTabLayout;

	private RatingBar mratingBar;
	private CheckBox mchMagRoute;
	private CheckBox mchFav;

	/**
	 * Set by onCheckedChanged and carried through onSaveInstanceState and onRestoreInstanceState
	 * under the key "Changed".
	 */
	private boolean bSomethingChanged;

	private Person person = null;

	/**
	 * True when the record is new; savePerson then never matches a stored person, so no visit date
	 * is touched.
	 */
	private boolean mbCreateNew = false;
	/**
	 * Set when onCreate restored from a bundle; setupFragmentBasic then reuses the saved picker
	 * indexes and does not overwrite the restored widgets with the person's values.
	 */
	private boolean haveSavedInstantState = false;


	public EditPersonDialog()
	{
		super(2131492988);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		PerfToSD.start();

		Intent intent = getIntent();
		// A saved bundle takes priority over the intent, so after a rotation the person from the
		// bundle is used and the intent extras are ignored.
		if (person == null && savedInstanceState != null )
		{
			person = Parcels.unwrap(savedInstanceState.getParcelable("Person"));
			mbCreateNew = savedInstanceState.getBoolean("CreateNew");
			haveSavedInstantState = true;
		}
		else if (person == null && intent != null)
		{
			if (intent.hasExtra("Person")) {
				person = Parcels.unwrap(intent.getParcelableExtra("Person"));
			}
			if (intent.hasExtra("CreateNew")) {
				mbCreateNew = intent.getBooleanExtra("CreateNew", false);
			}
		}

		// The adapter builds each page lazily through setupFragmentBasic or setupFragmentAdvanced,
		// so the widget fields stay null until the pager creates the matching page.
		ViewPager pager = (ViewPager) findViewById(R.id.view_pager);
		pager.setAdapter(new ViewPagerAdapter(pager));

		mSlidingTabLayout = (SlidingTabLayout) findViewById(R.id.sliding_tabs);
		mSlidingTabLayout.setCustomTabView(R.layout.tab_indicator, android.R.id.text1);
		mSlidingTabLayout.setDistributeEvenly(true);
		// The tab strip must get the pager after the adapter is set so it can read both page
		// titles.
		mSlidingTabLayout.setViewPager(pager);

		mSlidingTabLayout.setSelectedIndicatorColors(ColorUtils.getAccentColor(this));

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(R.string.title_activity_create_person);

		bSomethingChanged = false;

		PerfToSD.stop("CreatePersonDialog");
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Item ids matter: onOptionsItemSelected treats id 1 as contact import and id 0 as save.
		MenuItem item = menu.add(0, 1, 0, R.string.import_contact);
		item.setIcon(R.drawable.ic_file_download_white_24dp);
		MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_ALWAYS);

		MenuItem item2 = menu.add(0, 0, 1, R.string.ok);
		item2.setIcon(R.drawable.ic_save_white_24dp);
		MenuItemCompat.setShowAsAction(item2, MenuItem.SHOW_AS_ACTION_ALWAYS);

		return super.onCreateOptionsMenu(menu);
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		// The up button and the save item both save, so leaving through the action bar always
		// returns the edited person as the result.
		case android.R.id.home:
			savePerson();
			finish();
			break;

		case 0:
			savePerson();
			finish();
			break;

		case 1:
			// import person from contact list...
			EditPersonDialogPermissionsDispatcher.importPersonWithPermissionCheck(EditPersonDialog.this);
			break;
		}

		// Reached for every item, including after finish has been requested by savePerson.
		return super.onOptionsItemSelected(item);
	}


	/**
	 * Called by the generated dispatcher only once READ_CONTACTS is granted; it stays
	 * package-private so the dispatcher can reach it.
	 */
	@NeedsPermission(Manifest.permission.READ_CONTACTS)
	void importPerson()
	{
		try {
			// Request code 1 is the code onActivityResult checks before reading the picked
			// contact.
			startActivityForResult(new Intent(Intent.ACTION_PICK,
					ContactsContract.Contacts.CONTENT_URI), 1);
		} catch (Exception e) {
			// If starting the picker throws, for example when no activity handles the pick intent,
			// an alert notice is shown and nothing is imported.
			Crouton.showText(this, getString(R.string.observationsContactList), Style.ALERT);
		}
	}

	/**
	 * Shown by the dispatcher when the system asks for a rationale; the dialog cannot be dismissed
	 * by tapping outside, so the user must proceed or cancel the pending request.
	 */
	@OnShowRationale(Manifest.permission.READ_CONTACTS)
	void showRationaleForContacts(final PermissionRequest request) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.permissionContactsRationale)
			.setCancelable(false)
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					request.proceed();
				}
			})
			.setNegativeButton(com.fourmob.datetimepicker.R.string.btnCancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					request.cancel();
				}
			});

		AlertDialog alert = builder.create();
		alert.show();
	}


	/**
	 * Called when READ_CONTACTS is refused; the refusal is logged and a short toast is shown, and
	 * no import happens.
	 */
	@OnPermissionDenied(Manifest.permission.READ_CONTACTS)
	void showDeniedForContacts() {
		LogToSD.write("Permission denied", "READ_CONTACTS");
		Toast.makeText(this, getString(R.string.permissionDenied), Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Forwards the grant results so the dispatcher can call importPerson, getAddressFromPos or
		// the matching denied handler.
		EditPersonDialogPermissionsDispatcher.onRequestPermissionsResult(EditPersonDialog.this, requestCode, grantResults);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// The person is saved as it currently is in the object, not as edited in the widgets; the
		// widgets keep their own view state.
		outState.putBoolean("Changed", bSomethingChanged);
		outState.putInt("Suburb", miLastSelected);
		outState.putInt("City", miLastSelectedCity);
		outState.putParcelable("Person", Parcels.wrap(person));
		outState.putBoolean("CreateNew", mbCreateNew);

		super.onSaveInstanceState(outState);
	}


	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState)
	{
		// The person from the bundle is only taken if onCreate did not already set one.
		super.onRestoreInstanceState(savedInstanceState);

		// only restore if we don't have a person object yet
		if (person == null) {
			person = Parcels.unwrap(savedInstanceState.getParcelable("Person"));
		}

		if (savedInstanceState != null && savedInstanceState.containsKey("Changed"))
		{
			bSomethingChanged = savedInstanceState.getBoolean("Changed");
			miLastSelected = savedInstanceState.getInt("Suburb");

			// Applied here only when the basic page already exists; if it is built later,
			// setupFragmentBasic reads miLastSelected itself because haveSavedInstantState is set.
			if (miLastSelected > 0 && btnNeighbourhood != null)
				setSuburbSelection(miLastSelected);

			miLastSelectedCity = savedInstanceState.getInt("City");

			if (miLastSelectedCity > 0 && btnCities != null)
				setCitySelection(miLastSelectedCity);

			mbCreateNew = savedInstanceState.getBoolean("CreateNew");
		}
	}


	/**
	 * Fills the age spinner with 18 values from 10 to 95 in steps of 5 (i = 1 gives 10, i = 18
	 * gives 95), so position p stands for age p * 5 + 10.
	 */
	private void setupAges()
	{
		ArrayList<Integer> lstItems = new ArrayList<>();
		for (int i = 1; i < 19; i++)
		{
			lstItems.add(i * 5 + 5);
		}
		ArrayAdapter<Integer> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, lstItems);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spAge.setAdapter(adapter);

		if (person != null)
		{
			// Reverse of that mapping: age 30 gives (30 - 10) / 5 = 4, the position of 30; without
			// a person position 3, age 25, is preselected.
			spAge.setSelection((person.getAge() - 10) / 5);
		}
		else
		{
			spAge.setSelection(3);
		}
	}


	/**
	 * Needs mlstSuburbs filled by createSuburbList and btnNeighbourhood bound; the list always
	 * holds at least the header, so the clamped index is valid. Example: with 4 entries, 7 becomes
	 * 3 and -1 becomes 0.
	 */
	private void setSuburbSelection(int iPos)
	{
		// first check to make sure the community is in the list and valid!
		if (iPos >= mlstSuburbs.size())
			iPos = mlstSuburbs.size() - 1;

		if (iPos < 0)
			iPos = 0;

		btnNeighbourhood.setText(mlstSuburbs.get(iPos));
		miLastSelected = iPos;
	}


	/**
	 * Same clamping for cities: an index past the end selects the last city, a negative one
	 * selects the header.
	 */
	private void setCitySelection(int iPos)
	{
		// first check to make sure the community is in the list and valid!
		if (iPos >= mlstCities.size())
			iPos = mlstCities.size() - 1;

		if (iPos < 0)
			iPos = 0;

		btnCities.setText(mlstCities.get(iPos));
		miLastSelectedCity = iPos;
	}


	/**
	 * Rebuilds mlstSuburbs from the stored suburbs, keeping the same list object so the existing
	 * adapter stays attached to it.
	 */
	private void createSuburbList()
	{
		List<String> lst = MinistryManager.getInstance(realm).getSuburbs();

		if (mlstSuburbs == null) {
			mlstSuburbs = new ArrayList<>();
		} else {
			mlstSuburbs.clear();
		}
		// This header row is what makes every stored index shift by one in the display list.
		mlstSuburbs.add(getString(R.string.houseHolderSuburb));
		Iterator<String> i = lst.iterator();

		while (i.hasNext())
		{
			mlstSuburbs.add((String) i.next());
		}
	}


	/**
	 * Same rebuild for cities; a null stored list leaves only the header row.
	 */
	private void createCityList()
	{
		List<String> lst = MinistryManager.getInstance(realm).getCities();

		if (mlstCities == null) {
			mlstCities = new ArrayList<>();
		} else {
			mlstCities.clear();
		}
		mlstCities.add(getString(R.string.houseHolderSuburb));

		if (lst != null) {
			Iterator<String> i = lst.iterator();

			while (i.hasNext()) {
				mlstCities.add((String) i.next());
			}
		}
	}


	/**
	 * Builds the suburb picker once; btnNeighbourhood later only shows suburbAlertDialog, so the
	 * dialog and adapter are reused while the page exists.
	 */
	private void setupSuburbs()
	{
		createSuburbList();

		ListView suburbList = new ListView(this);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.suburb));

		// On a light theme the dialog background is inverted; otherwise the list's cache color
		// hint is made transparent.
		if (mbIsLightTheme) {
			builder.setInverseBackgroundForced(true);
		} else {
			suburbList.setCacheColorHint(Color.TRANSPARENT);
		}
		adapterSuburb = new SuburrbArrayAdapter(this, R.layout.listview_suburb, R.id.title, mlstSuburbs);

		suburbList.setAdapter(adapterSuburb);
		suburbList.setPadding(5, 0, 0, 0);
		// Long press on a stored suburb offers a single delete entry; the header row is ignored
		// but the press is still consumed by returning true.
		suburbList.setOnItemLongClickListener(new OnItemLongClickListener()
		{
			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1, final int position, long id)
			{
				// the first entry can't be deleted
				if (position == 0)
					return true;

				String[] arItems = new String[1];
				arItems[0] = getString(R.string.delete);

				AlertDialog.Builder builderDialog = new AlertDialog.Builder(EditPersonDialog.this);
				builderDialog.setTitle(getString(R.string.dialog_title));
				builderDialog.setItems(arItems, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// Display position minus 1 is the stored index, e.g. display 3 removes
						// stored entry 2.
						MinistryManager.getInstance(realm).removeSuburb(EditPersonDialog.this, position - 1);

						// The list must be rebuilt before fixing the selection, or
						// setSuburbSelection would clamp against the old size.
						createSuburbList();

						// check if the selection has been removed, and change it to default if it was selected.
						if (miLastSelected == position) {
							setSuburbSelection(0);
						} else if (miLastSelected > position) {
							// A selection after the removed entry moves down one place and is then
							// clamped, e.g. 3 becomes 2.
							setSuburbSelection(miLastSelected - 1);
						}

						adapterSuburb.notifyDataSetChanged();
					}
				});
				builderDialog.create().show();
				return true;
			}
		});
		suburbList.setOnItemClickListener(new OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {

				// Tapping the header row opens a text dialog for adding a new suburb instead of
				// selecting anything.
				if (position == 0)
				{
					final Dialog dialog = new Dialog(EditPersonDialog.this);
					dialog.setContentView(R.layout.dialog_enter_text);
					dialog.setTitle(getString(R.string.suburb));

					final EditText text = (EditText) dialog.findViewById(R.id.edtText);
					text.setHint(getString(R.string.enterSuburbName));

					Button btnOK = (Button) dialog.findViewById(R.id.btnOK);
					btnOK.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// addSuburbIfNew is passed the raw text, so whether empty or duplicate
							// names are stored depends on MinistryManager.
							MinistryManager.getInstance(realm).addSuburbIfNew(EditPersonDialog.this, text.getText().toString());
							createSuburbList();
							// The entered name is selected where it is listed; otherwise a stored
							// list of n names gives a display list of n + 1 entries, so n is the
							// last one; clamping keeps it in range.
							int iPos = mlstSuburbs.indexOf(text.getText().toString());
							setSuburbSelection(iPos > 0 ? iPos : MinistryManager.getInstance(realm).getSuburbs().size());
							adapterSuburb.notifyDataSetChanged();

							// Failures while dismissing are ignored so they cannot break the add
							// flow.
							try {
								dialog.dismiss();
							} catch (Exception e) {
							}
						}
					});
					dialog.show();
				} else {
					// Any stored row becomes the selection and the picker closes at once.
					setSuburbSelection(position);
					// done, lets close this baby!
					try {
						suburbAlertDialog.dismiss();
					} catch (Exception e) {
					}
				}
			}
		});
		// The view is set after create(), so the list becomes the dialog's whole content.
		suburbAlertDialog = builder.create();
		suburbAlertDialog.setView(suburbList);
	}


	/**
	 * Builds the city picker the same way as the suburb picker, with citiesAlertDialog reused by
	 * btnCities.
	 */
	private void setupCities()
	{
		createCityList();

		ListView cityList = new ListView(this);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.city));

		if (mbIsLightTheme) {
			builder.setInverseBackgroundForced(true);
		} else {
			cityList.setCacheColorHint(Color.TRANSPARENT);
		}
		adapterCity = new CityArrayAdapter(this, R.layout.listview_suburb, R.id.title, mlstCities);

		cityList.setAdapter(adapterCity);
		cityList.setPadding(5, 0, 0, 0);
		cityList.setOnItemLongClickListener(new OnItemLongClickListener()
		{
			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1, final int position, long id)
			{
				// the first entry can't be deleted
				if (position == 0)
					return true;

				String[] arItems = new String[1];
				arItems[0] = getString(R.string.delete);

				AlertDialog.Builder builderDialog = new AlertDialog.Builder(EditPersonDialog.this);
				builderDialog.setTitle(getString(R.string.dialog_title));
				builderDialog.setItems(arItems, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// Display position minus 1 is the stored city index, because the header
						// row occupies position 0.
						MinistryManager.getInstance(realm).removeCities(EditPersonDialog.this, position - 1);

						createCityList();

						// check if the selection has been removed, and change it to default if it was selected.
						if (miLastSelectedCity == position) {
							setCitySelection(0);
						} else if (miLastSelectedCity > position) {
							// A selection after the removed entry moves down one place and is then clamped.
							setCitySelection(miLastSelectedCity - 1);
						}

						adapterCity.notifyDataSetChanged();
					}
				});
				builderDialog.create().show();
				return true;
			}
		});
		// As for suburbs: the header row opens an add dialog, any other row selects that city and
		// closes the picker.
		cityList.setOnItemClickListener(new OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long l)
			{
				if (position == 0) {
					final Dialog dialog = new Dialog(EditPersonDialog.this);
					dialog.setContentView(R.layout.dialog_enter_text);
					dialog.setTitle(getString(R.string.city));

					final EditText text = (EditText) dialog.findViewById(R.id.edtText);
					text.setHint(getString(R.string.enterCityName));

					Button btnOK = (Button) dialog.findViewById(R.id.btnOK);
					btnOK.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							MinistryManager.getInstance(realm).addCityIfNew(EditPersonDialog.this, text.getText().toString());
							createCityList();
							// The entered city is selected where it is listed; otherwise, with n
							// stored cities, n is the last display position.
							int iPos = mlstCities.indexOf(text.getText().toString());
							setCitySelection(iPos > 0 ? iPos : MinistryManager.getInstance(realm).getCities().size());
							adapterCity.notifyDataSetChanged();

							try
							{
								dialog.dismiss();
							}
							catch (Exception e)
							{
							}
						}
					});
					dialog.show();
				} else {
					setCitySelection(position);
					// done, lets close this baby!
					try {
						citiesAlertDialog.dismiss();
					} catch (Exception e) {
					}
				}
			}
		});
		citiesAlertDialog = builder.create();
		citiesAlertDialog.setView(cityList);
	}


	/**
	 * Only the contact pick with request code 1 and a returned data URI is handled here; every
	 * other result goes to the base activity.
	 */
	@Override
	protected void onActivityResult(int reqCode, int resultCode, Intent data)
	{
		if (reqCode == 1 && data != null && data.getData() != null)
		{
			// Calling loadInBackground directly runs the query on the current thread and returns
			// the cursor, which importPerson closes.
			Cursor cursor = new CursorLoader(this, data.getData(), null, null, null, null).loadInBackground();

			importPerson(cursor);
		}
		else
		{
			super.onActivityResult(reqCode, resultCode, data);
		}
	}


	/**
	 * Copies name, phones, first email, first postal address and note of each picked contact into
	 * the widgets; with several rows the last one wins. It writes into widgets of both pages, so
	 * both must have been built.
	 */
	private void importPerson(Cursor cursor)
	{
		while (cursor.moveToNext())
		{
			// The contact id is concatenated into the later phone, mail and address selections.
			String contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));

			// name
			int idx = cursor.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME);
			edtName.setText(cursor.getString(idx));

			// NUMBERS
			String hasNumber = cursor.getString(cursor
					.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
			// HAS_PHONE_NUMBER is "1" when the contact has numbers; any other value skips the
			// phone query.
			Boolean bHasNum = Boolean.parseBoolean(hasNumber
					.equalsIgnoreCase("1") ? "true" : "false");

			if (bHasNum) {
				Cursor phones = getContentResolver().query(
						ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
						null,
						ContactsContract.CommonDataKinds.Phone.CONTACT_ID
								+ " = " + contactId, null, null);
				while (phones.moveToNext()) {
					int iType = phones
							.getInt(phones
									.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
					// Mobile numbers go to the cell field and every other type to the home field;
					// several numbers of one kind overwrite each other, so the last row read
					// stays.
					if (iType == ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
					{
						edtCellPhone.setText(phones.getString(phones
								.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)));
					}
					else
					{
						edtHomePhone.setText(phones.getString(phones
								.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)));
					}
				}
				phones.close();
			}

			// MAIL
			Cursor emails = getContentResolver().query(
					Email.CONTENT_URI, null,
					Email.CONTACT_ID + " = " + contactId, null, null);
			// Only the first email row is used.
			if (emails.moveToNext()) {
				edtMail.setText(emails.getString(emails
						.getColumnIndex(Email.DATA)));
			}
			emails.close();

			// ADDRESS
			Cursor address = getContentResolver()
					.query(StructuredPostal.CONTENT_URI,
							null,
							ContactsContract.CommonDataKinds.StructuredPostal.CONTACT_ID
									+ " = " + contactId, null, null);

			// Only the first postal address is used, and only its street goes into the address
			// field; postcode and apartment are not filled.
			if (address.moveToNext())
			{
				edtAddress.setText(address.getString(address
						.getColumnIndex(StructuredPostal.STREET)));

				String sCity = address.getString(address.getColumnIndex(StructuredPostal.CITY));
				if (sCity != null && sCity.length() > 0) {
					// The city is appended to the display list only, not to the stored cities, and
					// becomes the selection, so savePerson writes it to the person from the
					// display list.
					mlstCities.add(sCity);
					setCitySelection(mlstCities.size() - 1);
				}
			}
			address.close();

			// NOTE
			final String noteWhere = ContactsContract.Data.CONTACT_ID
					+ " = ? AND "
					+ ContactsContract.Data.MIMETYPE
					+ " = ?";
			final String[] noteWhereParams = new String[] {
					contactId,
					ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE };

			final Cursor noteCursor = getContentResolver()
					.query(ContactsContract.Data.CONTENT_URI, new String[] { ContactsContract.CommonDataKinds.Note.NOTE },
							noteWhere,
							noteWhereParams, null);

			if (noteCursor.moveToFirst())
			{
				int nameIndex = noteCursor
						.getColumnIndex(ContactsContract.CommonDataKinds.Note.NOTE);
				String note = noteCursor.getString(nameIndex);
				edtGeneralInfo.setText(note);
			}
			noteCursor.close();

		}
		cursor.close();
	}


	/**
	 * Needs a non-null person and the widgets of both pages. It writes every widget into the
	 * person, refreshes an existing person's visit date, sets the result and finishes.
	 */
	private void savePerson()
	{

		person.setName(edtName.getText().toString());
		// Inverse of setupAges: position 4 gives 4 * 5 + 10 = 30.
		person.setAge(spAge.getSelectedItemPosition() * 5 + 10);
		person.setAddress(edtAddress.getText().toString());
		person.setEmail(edtMail.getText().toString());
		person.setCellPhone(edtCellPhone.getText().toString());
		person.setHomePhone(edtHomePhone.getText().toString());
		person.setVideoPhone(edtVideoPhone.getText().toString());
		person.setLanguages(edtLanguages.getText().toString());
		person.setPostalCode(edtPostCode.getText().toString());
		person.setApartment(edtApartment.getText().toString());
		person.setMotherTounge(edtMotherTongue.getText().toString());
		person.setCountry(edtCountry.getText().toString());
		person.setGeneralInfo(edtGeneralInfo.getText().toString());

		person.setReturnVisit(mchRV.isChecked());
		person.setBibleStudy(mchStudy.isChecked());
		person.setMagazineRoute(mchMagRoute.isChecked());
		person.setFavorite(mchFav.isChecked());

		person.setVisitMorning(mchMorning.isChecked());
		person.setVisitDay(mchDay.isChecked());
		person.setVisitEvening(mchEvening.isChecked());
		person.setVisitWeekend(mchWeekend.isChecked());

		person.setVisitMonday(mchMonday.isChecked());
		person.setVisitTuesday(mchTuesday.isChecked());
		person.setVisitWednesday(mchWednesday.isChecked());
		person.setVisitThursday(mchThursday.isChecked());
		person.setVisitFriday(mchFriday.isChecked());
		person.setVisitSaturday(mchSaturday.isChecked());
		person.setVisitSunday(mchSunday.isChecked());

		person.setPriority((int) mratingBar.getRating());

		// Header selections leave the stored suburb and city as they were, which is how the reset
		// buttons keep an emptied value.
		if (miLastSelected > 0) {
			person.setSuburb(mlstSuburbs.get(miLastSelected));
		}

		if (miLastSelectedCity > 0) {
			person.setCity(mlstCities.get(miLastSelectedCity));
		}

		// person types: 1 = man, 0 = woman, 3 = other
		if (rdMan.isChecked()) {
			person.setType(1);
		} else if (rdWoman.isChecked()) {
			person.setType(0);
		} else {
			person.setType(3);
		}

		// access list of current persons
		List<Person> tmp = MinistryManager.getInstance(realm).getPersons(realm);
		long id = -1;

		// look up the id if this person is already stored
		for (Iterator<Person> it = tmp.iterator(); it.hasNext();) {
			Person p = it.next();
			// Compared by id, so id stays -1 for a new person or one not in the stored list.
			if (!mbCreateNew && p.getId() == person.getId()) {
				id = p.getId();
				break;
			}
		}

		// make sure we really have a valid id.
		if (id != -1) {
			Visit previousVisit = realm.where(Visit.class).equalTo("houseHolder", id).findFirst();
			if (previousVisit != null) {
				realm.beginTransaction();
				previousVisit.setDate(new Date());
				realm.commitTransaction();
			}
		}

		// set the return intent
		Intent i = new Intent();
		i.putExtra("Person", Parcels.wrap(person));
		i.putExtra("TagPerson", mchTagAddress.isChecked());
		setResult(RESULT_OK, i);
		// Because finish is called here, the menu handlers' own finish calls and the back key's
		// default handling act on an activity that is already finishing.
		finish();
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// The back key saves before the default handling, so leaving with back also returns the
		// edited person as a result.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			savePerson();
		}
		return super.onKeyDown(keyCode, event);
	}


	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId)
	{
		bSomethingChanged = true;
	}

	/**
	 * Runs only with ACCESS_FINE_LOCATION granted. It looks up the current position, turns it into
	 * an address and fills address, city and postcode, with a progress dialog shown during the
	 * search.
	 */
	@NeedsPermission(ACCESS_FINE_LOCATION)
	void getAddressFromPos()
	{
		// The hint dialog is keyed by "DontShowAddressFromPos", so the user can stop it from
		// appearing on later calls.
		new DontShowAgainDialog(this, getString(R.string.houseHolderAddressFromPos), "DontShowAddressFromPos").show();

		final ProgressDialog dialog = new ProgressDialog(this);
		dialog.setMessage(getString(R.string.searchingAddr));
		dialog.show();

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		// Decides whether the house number is placed before or after the street in the address
		// field.
		final boolean bShowNumberFirst = sp.getBoolean("checkNumberBeforeStreet", false);

		PositionHelper.getCurrentPosition(getApplicationContext(), new PositionHelper.PositionListener()
		{
			@Override
			public void onPositionFound(LatLng gotPosition)
			{
				if (gotPosition != null)
				{
					// lets set the position to the houseHolder ASAP, if we can...
					if (person != null && person.getPosition() != null)
					{
						person.setPosition(gotPosition);
					}

					PositionHelper.getAddressFromLatLong(getApplicationContext(), gotPosition,
							new PositionHelper.GetAddressListener()
							{
								@Override
								public void onAddressFound(String sStreet, String sNumber, String sCity, String sPostCode)
								{
									// Missing street, number or city counts as no address: an
									// alert is shown and nothing in the form changes.
									if ((sStreet == null || sNumber == null || sCity == null))
									{
										Crouton.showText(EditPersonDialog.this, getString(R.string.houseHolderNoAddressFound), Style.ALERT);
										try {
											dialog.dismiss();
										} catch (Exception e) {
										}
									}
									else
									{
										try
										{
											// Widget updates are posted to the UI thread, as the
											// callback may arrive on another thread.
											runOnUiThread(new Runnable()
											{
												@Override
												public void run()
												{
													// A separate default Realm instance is opened for
													// this update and closed at the end of the runnable.
													Realm masterRealm = Realm.getDefaultInstance();
													// set the address if it has something useful...
													if (bShowNumberFirst) {
														edtAddress.setText(sNumber + " " + sStreet);
													} else {
														edtAddress.setText(sStreet + " " + sNumber);
													}

													// The found city is stored and the list rebuilt, so
													// it normally appears in the picker and can be
													// selected.
													MinistryManager.getInstance(masterRealm).addCityIfNew(EditPersonDialog.this, sCity);
													createCityList();
													adapterCity.notifyDataSetChanged();
													int iPos = mlstCities.indexOf(sCity);
													// If the city is still not found, only the button
													// text shows it and miLastSelectedCity is unchanged,
													// so savePerson does not write that city.
													if (iPos > 0) {
														setCitySelection(iPos);
													} else {
														btnCities.setText(sCity);
													}

													edtPostCode.setText(sPostCode);

													masterRealm.close();
												}
											});
										}
										catch (Exception e)
										{
											e.printStackTrace();
										}
										finally
										{
											// try to close the dialog in any case
											try
											{
												if (dialog.isShowing())
												{
													dialog.dismiss();
												}
											}
											catch (Exception e)
											{
											}
										}
									}
								}

							});
				}
				else
				{
					// With no position found, only the progress dialog is closed and no message is
					// shown.
					try
					{
						if (dialog.isShowing())
						{
							dialog.dismiss();
						}
					}
					catch (Exception e)
					{
					}
				}
			}
		});
	}


	/**
	 * Builds the basic page: binds its widgets to the fields, wires the buttons, builds both
	 * pickers and the address suggestions, then fills the widgets from the person unless state was
	 * restored.
	 */
	View setupFragmentBasic()
	{
		LayoutInflater inflater = getLayoutInflater();
		View fragView = inflater.inflate(R.layout.ed_person_basic, null, true);

		spAge = (Spinner) fragView.findViewById(R.id.spAge);
		rdMan = (RadioButton) fragView.findViewById(R.id.rdMan);
		rdWoman = (RadioButton) fragView.findViewById(R.id.rdWoman);
		RadioButton rdOther = (RadioButton) fragView.findViewById(R.id.rdOther);
		edtName = (EditText) fragView.findViewById(R.id.edtName);
		edtAddress = (AutoCompleteTextView) fragView.findViewById(R.id.edtAddress);
		edtPostCode = (EditText) fragView.findViewById(R.id.edtPostCode);
		edtApartment = (EditText) fragView.findViewById(R.id.edtApartment);
		RadioGroup rdStreet = (RadioGroup) fragView.findViewById(R.id.rdStreet);
		btnNeighbourhood = (SpinnerButton) fragView.findViewById(R.id.btnSuburb);
		btnCities = (SpinnerButton) fragView.findViewById(R.id.btnCities);

		mratingBar = (RatingBar) fragView.findViewById(R.id.ratingBar);

		mchTagAddress = (CheckBox) fragView.findViewById(R.id.chTagAddress);
		mchRV = (CheckBox) fragView.findViewById(R.id.chRV);
		mchStudy = (CheckBox) fragView.findViewById(R.id.chStudy);
		mchMagRoute = (CheckBox) fragView.findViewById(R.id.chMagRoute);
		mchFav = (CheckBox) fragView.findViewById(R.id.chFavorite);

		// Each radio button and check box gets the theme tint through ColorUtils.
		ColorUtils.tintCompoundButton(this, (AppCompatRadioButton)fragView.findViewById(R.id.rdMan));
		ColorUtils.tintCompoundButton(this, (AppCompatRadioButton)fragView.findViewById(R.id.rdWoman));
		ColorUtils.tintCompoundButton(this, (AppCompatRadioButton)fragView.findViewById(R.id.rdOther));

		ColorUtils.tintCompoundButton(this, (AppCompatCheckBox)fragView.findViewById(R.id.chRV));
		ColorUtils.tintCompoundButton(this, (AppCompatCheckBox)fragView.findViewById(R.id.chStudy));
		ColorUtils.tintCompoundButton(this, (AppCompatCheckBox)fragView.findViewById(R.id.chMagRoute));
		ColorUtils.tintCompoundButton(this, (AppCompatCheckBox)fragView.findViewById(R.id.chFavorite));

		View btnSetAddress = fragView.findViewById(R.id.btnAddress);
		btnSetAddress.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				// Goes through the generated permission check, which may first show the location
				// rationale.
				EditPersonDialogPermissionsDispatcher.getAddressFromPosWithPermissionCheck(EditPersonDialog.this);
			}
		});

		View btnResetPrio = fragView.findViewById(R.id.btnResetPrio);
		btnResetPrio.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				mratingBar.setRating(0);
			}
		});

		View btnReset = fragView.findViewById(R.id.btnResetSuburb);
		btnReset.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Clears the stored value on the person as well, since savePerson does not write a
				// suburb while the header is selected.
				person.setSuburb("");
				setSuburbSelection(0);
			}
		});

		View btnResetCity = fragView.findViewById(R.id.btnResetCity);
		btnResetCity.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same for the city: the person's city is emptied and the header row selected.
				person.setCity("");
				setCitySelection(0);
			}
		});


		// Man is the default; when a person is loaded, the woman or other buttons may replace it
		// below.
		rdMan.setChecked(true);
		// spAge is bound above, so the spinner exists before setupAges fills it.
		setupAges();
		rdStreet.setOnCheckedChangeListener(this);

		btnNeighbourhood.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				suburbAlertDialog.show();
			}
		});

		btnCities.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				citiesAlertDialog.show();
			}
		});

		// Each picker list and button must exist before its selection is set; a restored bundle
		// reuses the saved display index, otherwise the header is selected.
		setupSuburbs();
		setSuburbSelection(haveSavedInstantState ? miLastSelected : 0);

		setupCities();
		setCitySelection(haveSavedInstantState ? miLastSelectedCity : 0);

		// Addresses of all stored persons are passed through a LinkedHashSet to drop duplicates
		// while keeping first-seen order, e.g. A, B, A becomes A, B.
		LinkedHashSet<String> hashAddr = new LinkedHashSet<>();
		List<String> lstAddr = new ArrayList<>();

		List<Person> all = MinistryManager.getInstance(realm).getPersons(realm);
		for (Person p : all)
		{
			lstAddr.add(p.getAddress());
		}

		hashAddr.addAll(lstAddr);
		lstAddr.clear();
		lstAddr.addAll(hashAddr);

		ArrayAdapter<String> adapterAddr = new ArrayAdapter<>(this, R.layout.list_item, lstAddr);
		edtAddress.setAdapter(adapterAddr);
		// A threshold of 1 shows matching addresses after the first typed character.
		edtAddress.setThreshold(1);

		// Skipped after a restore so the views keep the user's unsaved edits instead of the stored
		// values.
		if (person != null && !haveSavedInstantState)
		{
			edtName.setText(person.getName());

			edtAddress.setText(person.getAddress());
			edtPostCode.setText(person.getPostalCode());
			edtApartment.setText(person.getApartment());
			// In the radio group checking one button unchecks the others, so type 1 keeps man, 0
			// selects woman and 3 selects other.
			rdWoman.setChecked(person.getType() == 0);
			rdOther.setChecked(person.getType() == 3);

			mchRV.setChecked(person.isReturnVisit());
			mchStudy.setChecked(person.isBibleStudy());
			mchMagRoute.setChecked(person.isMagazineRoute());
			mchFav.setChecked(person.isFavorite());

			mratingBar.setRating(person.getPriority());

			List<String> lstSuburbs = MinistryManager.getInstance(realm).getSuburbs();

			if (lstSuburbs != null && lstSuburbs.size() > 0)
			{
				// Stored index i is shown at display index i + 1; the match ignores case, and if
				// several names match the last one wins.
				for (int i = 0; i < lstSuburbs.size(); i++)
				{
					if (lstSuburbs.get(i).compareToIgnoreCase(person.getSuburb()) == 0)
					{
						setSuburbSelection(i + 1);
					}
				}
			}

			List<String> lstCities = MinistryManager.getInstance(realm).getCities();

			if (lstCities != null && lstCities.size() > 0)
			{
				for (int i = 0; i < lstCities.size(); i++)
				{
					if (lstCities.get(i).compareToIgnoreCase(person.getCity()) == 0)
					{
						setCitySelection(i + 1);
					}
				}
			}

			// A new person without a position gets the tag box pre-checked.
			if (person.getPosition() == null && mbCreateNew)
			{
				mchTagAddress.setChecked(true);
			}
		}

		return fragView;
	}


	/**
	 * Rationale for the location permission, shown as a dialog that cannot be dismissed by tapping
	 * outside; proceed or cancel continues the pending request.
	 */
	@OnShowRationale(ACCESS_FINE_LOCATION)
	void showRationaleForPosition(final PermissionRequest request) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.permissionLocationRationale)
			.setCancelable(false)
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					request.proceed();
				}
			})
			.setNegativeButton(com.fourmob.datetimepicker.R.string.btnCancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					request.cancel();
				}
			});

		AlertDialog alert = builder.create();
		alert.show();
	}


	/**
	 * Called when location access is refused; the refusal is logged and a short toast is shown,
	 * and no lookup happens.
	 */
	@OnPermissionDenied(ACCESS_FINE_LOCATION)
	void showDeniedForPosition() {
		LogToSD.write("Permission denied", "ACCESS_FINE_LOCATION");
		Toast.makeText(this, getString(R.string.permissionDenied), Toast.LENGTH_SHORT).show();
	}


	/**
	 * Builds the contact page: binds phone, mail, language and visit-time widgets, adds phone
	 * formatting and note scrolling, then fills the widgets from the person, also after a restore.
	 */
	View setupFragmentAdvanced()
	{
		LayoutInflater inflater = getLayoutInflater();
		View fragView = inflater.inflate(R.layout.ed_person_advanced, null, true);

		edtCellPhone = (EditText) fragView.findViewById(R.id.edtCell);
		edtHomePhone = (EditText) fragView.findViewById(R.id.edtPhone);
		edtVideoPhone = (EditText) fragView.findViewById(R.id.edtVideoPhone);
		edtMail = (EditText) fragView.findViewById(R.id.edtMail);
		edtLanguages = (EditText) fragView.findViewById(R.id.edtLanguages);
		edtMotherTongue = (EditText) fragView.findViewById(R.id.edtMotherTongue);
		edtCountry = (EditText) fragView.findViewById(R.id.edtCountry);
		edtGeneralInfo = (EditText) fragView.findViewById(R.id.edtGeneralInfo);

		mchMorning = (CheckBox) fragView.findViewById(R.id.chTMorning);
		mchDay = (CheckBox) fragView.findViewById(R.id.chTDay);
		mchEvening = (CheckBox) fragView.findViewById(R.id.chTEvening);
		mchWeekend = (CheckBox) fragView.findViewById(R.id.chTWeekend);
		mchMonday = (CheckBox) fragView.findViewById(R.id.chTMonday);
		mchTuesday = (CheckBox) fragView.findViewById(R.id.chTTuesday);
		mchWednesday = (CheckBox) fragView.findViewById(R.id.chTWednesday);
		mchFriday = (CheckBox) fragView.findViewById(R.id.chTFriday);
		mchThursday = (CheckBox) fragView.findViewById(R.id.chTThursday);
		mchSaturday = (CheckBox) fragView.findViewById(R.id.chTSaturday);
		mchSunday = (CheckBox) fragView.findViewById(R.id.chTSunday);

		// format phone numbers while typing, using the locale's country where supported
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// The country of the default locale is passed for formatting; older versions use the
			// no-argument watcher.
			edtCellPhone.addTextChangedListener(new PhoneNumberFormattingTextWatcher(Locale.getDefault().getCountry()));
			edtHomePhone.addTextChangedListener(new PhoneNumberFormattingTextWatcher(Locale.getDefault().getCountry()));
			edtVideoPhone.addTextChangedListener(new PhoneNumberFormattingTextWatcher(Locale.getDefault().getCountry()));
		} else {
			edtCellPhone.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
			edtHomePhone.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
			edtVideoPhone.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
		}

		// let the text field scroll its own content and hand the touch back to the parent at the edges
		edtGeneralInfo.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {

				if (view.getId() == R.id.edtGeneralInfo) {
					EditText tv = (EditText) view;

					// Every touch first stops the parent from intercepting, so the note field
					// scrolls its own text; the cases below hand control back.
					view.getParent().requestDisallowInterceptTouchEvent(true);
					switch (event.getAction() & MotionEvent.ACTION_MASK) {
						case MotionEvent.ACTION_UP:
							view.getParent().requestDisallowInterceptTouchEvent(false);
							break;

						case MotionEvent.ACTION_MOVE:
							// Only moves with earlier samples are checked, as the direction comes
							// from the last historical Y against the current Y.
							if (event.getHistorySize() > 0) {
								float lastY = event.getHistoricalY(event.getHistorySize() - 1);
								int scrollY = tv.getScrollY();
								int lineBottom = tv.getHeight() + scrollY;
								Layout layout = tv.getLayout();
								int line = layout.getLineForVertical(lineBottom);
								// Space left to scroll below the visible area: bottom of the line
								// at the visible bottom plus paddings, minus scrollY plus height.
								int remainingScrollHeight = layout.getLineBottom(line) + layout.getBottomPadding() + tv.getPaddingBottom() + tv.getPaddingTop() - lineBottom;
								// Finger moving down while the text is already at its top hands
								// the gesture to the parent.
								if (lastY < event.getY() && scrollY == 0) {
									view.getParent().requestDisallowInterceptTouchEvent(false);
								} else if (lastY > event.getY()) {
									// Finger moving up counts as at the edge when the text fits
									// with its last line visible at scrollY 0, or when no scroll
									// space is left.
									boolean atEdge = (scrollY == 0 && line == layout.getLineCount() - 1) || (remainingScrollHeight <= 0);
									if (atEdge) {
										view.getParent().requestDisallowInterceptTouchEvent(false);
									}
								}
							}
							break;
					}
				}

				// Returning false lets the EditText still handle the touch itself.
				return false;
			}
		});

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		// The video phone field is shown only when this preference is set; otherwise it keeps the
		// visibility from the layout.
		if (sp.getBoolean("checkShowVideoPhone", false)) {
			edtVideoPhone.setVisibility(View.VISIBLE);
		}

		if (person != null)
		{
			edtCellPhone.setText(person.getCellPhone());
			edtHomePhone.setText(person.getHomePhone());
			edtVideoPhone.setText(person.getVideoPhone());
			edtMail.setText(person.getEmail());
			edtLanguages.setText(person.getLanguages());
			edtMotherTongue.setText(person.getMotherTounge());
			edtCountry.setText(person.getCountry());
			edtGeneralInfo.setText(person.getGeneralInfo());

			mchMorning.setChecked(person.visitMorning());
			mchDay.setChecked(person.visitDay());
			mchEvening.setChecked(person.visitEvening());
			mchWeekend.setChecked(person.visitWeekend());

			mchMonday.setChecked(person.visitMonday());
			mchTuesday.setChecked(person.visitTuesday());
			mchWednesday.setChecked(person.visitWednesday());
			mchThursday.setChecked(person.visitThursday());
			mchFriday.setChecked(person.visitFriday());
			mchSaturday.setChecked(person.visitSaturday());
			mchSunday.setChecked(person.visitSunday());
		}

		return fragView;
	}


	/**
	 * Two-page pager adapter that builds page 0 with setupFragmentBasic and page 1 with
	 * setupFragmentAdvanced; its page change callbacks do nothing.
	 */
	class ViewPagerAdapter extends ViewStatePagerAdapter implements ViewPager.OnPageChangeListener
	{
		private ViewPager mPager;

		public ViewPagerAdapter(ViewPager pager) {
			this.mPager = pager;
			// The adapter registers itself for page changes on the pager it is given.
			this.mPager.setOnPageChangeListener(this);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			switch (position) {
				case 0:
					return getString(R.string.houseHolderPage);
				case 1:
					return getString(R.string.edHouseholderContactInfo);
			}

			return super.getPageTitle(position);
		}

		@Override
		protected View createView(ViewGroup container, int position) {
			// Any position other than 0 builds the contact page; getCount limits positions to 0
			// and 1.
			if (position == 0) {
				return setupFragmentBasic();
			}
			return setupFragmentAdvanced();
		}

		@Override
		public int getCount() {
			return 2;
		}

		@Override
		public void onPageScrolled(int i, float v, int i2) {

		}

		@Override
		public void onPageSelected(int i) {

		}

		@Override
		public void onPageScrollStateChanged(int i) {

		}
	}

	/**
	 * Row adapter for the city picker: row 0 shows a bold header without a delete icon, other rows
	 * show the city and a delete icon that removes it.
	 */
	class CityArrayAdapter extends ArrayAdapter<String>
	{
		private final Context mContext;
		private final int miLayout;
		private int textColor = 0;

		public CityArrayAdapter(Context context, int layoutResourceId, int textViewResourceId,
				ArrayList<String> objects) {
			super(context, layoutResourceId, textViewResourceId, objects);
			mContext = context;
			miLayout = layoutResourceId;

			TypedValue typedValue = new TypedValue();
			Resources.Theme theme = context.getTheme();
			theme.resolveAttribute(R.attr.colorText, typedValue, true);

			// The theme text color is used only if the attribute resolves to a color int;
			// otherwise textColor keeps its initial value and that is applied to each row.
			if (typedValue.type >= TypedValue.TYPE_FIRST_COLOR_INT && typedValue.type <= TypedValue.TYPE_LAST_COLOR_INT) {
				textColor = typedValue.data;
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are reused through a view holder kept in the row's tag, so inflation and the
			// delete listener happen only for new rows.
			View rowView = convertView;

			TerritoryAdder.SuburbViewHolder viewHolder = null;
			// reuse views
			if (rowView == null) {
				viewHolder = new TerritoryAdder.SuburbViewHolder();
				LayoutInflater inflater = (LayoutInflater) mContext
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				rowView = inflater.inflate(miLayout, null, true);

				viewHolder.text = (TextView) rowView.findViewById(R.id.title);
				viewHolder.text.setTextColor(textColor);

				viewHolder.imgDelete = (ImageView) rowView.findViewById(R.id.imgDelete);
				viewHolder.imgDelete
						.setOnClickListener(new OnClickListener()
						{
							@Override
							public void onClick(View arg0) {
								// The row position comes from the icon's tag, which getView sets
								// on every bind, so a reused row deletes the entry it currently
								// shows.
								final int position = (Integer) arg0.getTag();
								MinistryManager.getInstance(realm).removeCities(EditPersonDialog.this, position - 1);

								createCityList();

								// check if the selection has been removed, and change it to default if it was selected.
								if (miLastSelectedCity == position) {
									setCitySelection(0);
								} else if (miLastSelectedCity > position) {
									setCitySelection(miLastSelectedCity - 1);
								}

								adapterCity.notifyDataSetChanged();
							}
						});
				rowView.setTag(viewHolder);
			} else {
				viewHolder = (TerritoryAdder.SuburbViewHolder) rowView.getTag();
			}
			// The header row hides its delete icon with INVISIBLE, keeping the row layout the same
			// as the others.
			if (position == 0) {
				viewHolder.imgDelete.setVisibility(View.INVISIBLE);
				viewHolder.text.setText(Html.fromHtml("<b>"
						+ getString(R.string.none)
						+ "</b>"));
			} else {
				viewHolder.imgDelete.setVisibility(View.VISIBLE);
				viewHolder.text.setText(getItem(position));
			}
			viewHolder.imgDelete.setTag(position);

			return rowView;
		}
	}

	/**
	 * Holds the title text and delete icon of one suburb row so a reused row needs no further
	 * lookups.
	 */
	static class ViewHolder
	{
		TextView text;
		ImageView imgDelete;
	}

	/**
	 * Row adapter for the suburb picker, the same as CityArrayAdapter but with the suburb header
	 * text and suburb deletion.
	 */
	class SuburrbArrayAdapter extends ArrayAdapter<String>
	{
		private final Context mContext;
		private final int miLayout;
		private int textColor = 0;

		public SuburrbArrayAdapter(Context context, int layoutResourceId, int textViewResourceId, ArrayList<String> objects)
		{
			super(context, layoutResourceId, textViewResourceId, objects);
			mContext = context;
			miLayout = layoutResourceId;

			TypedValue typedValue = new TypedValue();
			Resources.Theme theme = context.getTheme();
			theme.resolveAttribute(R.attr.colorText, typedValue, true);

			if (typedValue.type >= TypedValue.TYPE_FIRST_COLOR_INT && typedValue.type <= TypedValue.TYPE_LAST_COLOR_INT) {
				textColor = typedValue.data;
			}
		}


		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View rowView = convertView;

			ViewHolder viewHolder = null;
			// reuse views
			if (rowView == null)
			{
				viewHolder = new ViewHolder();
				LayoutInflater inflater = (LayoutInflater) mContext
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				rowView = inflater.inflate(miLayout, null, true);

				viewHolder.text = (TextView) rowView.findViewById(R.id.title);
				viewHolder.text.setTextColor(textColor);

				viewHolder.imgDelete = (ImageView) rowView.findViewById(R.id.imgDelete);
				viewHolder.imgDelete
						.setOnClickListener(new OnClickListener()
						{
							@Override
							public void onClick(View arg0)
							{
								// The icon's tag gives the display position; minus 1 is the stored
								// suburb index removed here.
								final int position = (Integer) arg0.getTag();
								MinistryManager.getInstance(realm).removeSuburb(EditPersonDialog.this, position - 1);

								createSuburbList();

								// check if the selection has been removed, and change it to default if it was selected.
								if (miLastSelected == position) {
									setSuburbSelection(0);
								} else if (miLastSelected > position) {
									setSuburbSelection(miLastSelected - 1);
								}

								adapterSuburb.notifyDataSetChanged();
							}
						});
				rowView.setTag(viewHolder);
			}
			else
			{
				viewHolder = (ViewHolder) rowView.getTag();
			}

			if (position == 0)
			{
				viewHolder.imgDelete.setVisibility(View.INVISIBLE);
				viewHolder.text.setText(Html.fromHtml("<b>"
						+ getString(R.string.choose_suburb)
						+ "</b>"));
			}
			else
			{
				viewHolder.imgDelete.setVisibility(View.VISIBLE);
				viewHolder.text.setText(getItem(position));
			}

			viewHolder.imgDelete.setTag(position);

			return rowView;
		}
	}

	/**
	 * Set by setupSuburbs and setupCities; the pickers' callbacks and the address lookup call
	 * notifyDataSetChanged on them after the lists are rebuilt.
	 */
	ArrayAdapter<String> adapterSuburb = null;
	ArrayAdapter<String> adapterCity = null;
}
