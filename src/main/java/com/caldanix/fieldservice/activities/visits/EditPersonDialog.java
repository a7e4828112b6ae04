/*
 * Runs a two-tab screen that edits one Person and hands it back to the calling activity. The
 * person arrives either from the saved instance state or from the "Person" and "CreateNew" intent
 * extras. The pager adapter builds the basic and advanced pages, and each page copies the person's
 * values into its widgets. Contacts import and address lookup from the current position go through
 * PermissionsDispatcher. Suburbs and cities are picked from lists whose row 0 is a placeholder.
 * savePerson copies every widget back into the person, moves the date of a matching Visit to now,
 * and returns the person as the activity result.
 */
package com.caldanix.fieldservice.activities.visits;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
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
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.MenuItemCompat;
import androidx.loader.content.CursorLoader;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.maps.model.LatLng;
import com.caldanix.fieldservice.R;
import com.caldanix.fieldservice.activities.base.MinistryAssistantActivity;
import com.caldanix.fieldservice.dialogs.DontShowAgainDialog;
import com.caldanix.fieldservice.internal.ministry.MinistryManager;
import com.caldanix.fieldservice.internal.ministry.Person;
import com.caldanix.fieldservice.internal.ministry.Visit;
import com.caldanix.fieldservice.ui.SpinnerButton;
import com.caldanix.fieldservice.ui.slidingtabs.SlidingTabLayout;
import com.caldanix.fieldservice.utils.ColorUtils;
import com.caldanix.fieldservice.utils.LogToSD;
import com.caldanix.fieldservice.utils.PerfToSD;
import com.caldanix.fieldservice.utils.map.PositionReceiver;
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
import java.util.Set;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.OnShowRationale;
import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.RuntimePermissions;

@RuntimePermissions
public class EditPersonDialog extends MinistryAssistantActivity implements RadioGroup.OnCheckedChangeListener
{
	/**
	 * Item ids for the two action-bar items added in onCreateOptionsMenu and handled in
	 * onOptionsItemSelected.
	 */
	private static final int MENU_SAVE = 0;
	private static final int MENU_IMPORT_PERSON = 1;

	/**
	 * List adapters for the suburb and city pick dialogs; both are built in setupSuburbs and
	 * setupCities and notified after every change to mlstSuburbs or mlstCities.
	 */
	ArrayAdapter<String> adapterSuburb = null;
	ArrayAdapter<String> adapterCity = null;
	/**
	 * The person being edited, read from a Parcelable extra or saved state. The widgets are filled
	 * from it, savePerson writes them back into it, and it is returned in the result intent.
	 */
	Person person = null;
	private AlertDialog suburbAlertDialog;
	private AlertDialog citiesAlertDialog;
	private EditText edtName;
	AutoCompleteTextView edtAddress;
	EditText edtPostCode;
	private EditText edtApartment;
	private SlidingTabLayout mSlidingTabLayout;
	/**
	 * Set when the gender radio group changes, and carried across recreation under the "Changed"
	 * key.
	 */
	private boolean bSomethingChanged;
	private SpinnerButton btnNeighbourhood = null;
	SpinnerButton btnCities = null;
	private Spinner spAge;
	private RadioButton rdMan;
	private RadioButton rdWoman;
	private RadioButton rdUnknown ;
	private CheckBox mchRV;
	private CheckBox mchStudy;
	private CheckBox mchMagRoute;
	private EditText edtCellPhone;
	private EditText edtHomePhone;
	private EditText edtVideoPhone;
	private EditText edtMail;
	private EditText edtLanguages;
	private EditText edtMotherTongue;
	private EditText edtCountry;
	private EditText edtGeneralInfo;
	private RatingBar mratingBar;
	
	private CheckBox mchMorning;
	private CheckBox mchDay;
	private CheckBox mchEvening;
	private CheckBox mchWeekend;
	private CheckBox mchMonday;
	private CheckBox mchTuesday;
	private CheckBox mchWednesday;
	private CheckBox mchThursday;
	private CheckBox mchFriday;
	private CheckBox mchSaturday;
	private CheckBox mchSunday;
	private CheckBox mchTagAddress;
	private CheckBox mchFav;
	
	/**
	 * Index into mlstSuburbs, where 0 is the placeholder and means no suburb chosen. savePerson
	 * stores a suburb only when this is above 0.
	 */
	private int miLastSelected;
	/**
	 * Index into mlstCities with the same meaning as miLastSelected: 0 means no city, and
	 * savePerson writes a city only when it is above 0.
	 */
	private int miLastSelectedCity;
	/**
	 * True when the caller is creating a new person. setupFragmentBasic uses it to pre-check the
	 * tag-address box when the person has no position yet.
	 */
	private boolean mbCreateNew = false;
		
	/**
	 * Row 0 holds the strUndefined placeholder and rows 1..n hold the manager's suburbs in the
	 * same order. List row i therefore matches manager index i - 1.
	 */
	private ArrayList<String>mlstSuburbs;
	private ArrayList<String>mlstCities;
	
	/**
	 * Set when onCreate finds a saved state. setupFragmentBasic then keeps the restored suburb and
	 * city indexes and skips refilling the basic page from the person.
	 */
	private boolean haveSavedInstantState = false;

	/**
	 * Hands the screen layout to the base activity, which inflates it; onCreate can then find the
	 * pager and tabs right after super.onCreate.
	 */
	public EditPersonDialog()
	{
		super(R.layout.editpersondlg);
	}
	
	@Override
  public void onCreate(Bundle savedInstanceState)
  {
	  super.onCreate(savedInstanceState);
		PerfToSD.start();
	  Intent intent = getIntent();
	  // A saved state takes priority over the intent, so after recreation the parcelled person
	  // from onSaveInstanceState is used instead of the original extra.
	  if (person == null && savedInstanceState != null)
	  {
		  person = savedInstanceState.getParcelable("Person");
		  mbCreateNew = savedInstanceState.getBoolean("CreateNew");
		  haveSavedInstantState = true;
	  }
	  else if (person == null && intent != null)
	  {
		  if (intent.hasExtra("Person"))
			  person = intent.getParcelableExtra("Person");
		  if (intent.hasExtra("CreateNew"))
		    mbCreateNew = intent.getBooleanExtra("CreateNew", false);
	  }

	  // The adapter registers itself as the pager's page listener in its constructor and builds
	  // each page view lazily in createView, so the edit widgets exist only once the pager creates
	  // its pages.
	  ViewPager viewPager = (ViewPager)findViewById(R.id.viewpager);
	  ViewPagerAdapter adapter = new ViewPagerAdapter(viewPager);
	  viewPager.setAdapter(adapter);

	  // Assiging the Sliding Tab Layout View
	  mSlidingTabLayout = (SlidingTabLayout) findViewById(R.id.sliding_tabs);
	  // Each tab uses the tab_indicator layout with its title in android.R.id.text1; the titles
	  // come from the adapter's getPageTitle.
	  mSlidingTabLayout.setCustomTabView(R.layout.tab_indicator, android.R.id.text1);
	  mSlidingTabLayout.setDistributeEvenly(true);
	  // Setting the ViewPager For the SlidingTabsLayout
	  

	  mSlidingTabLayout.setViewPager(viewPager);

	  // Setting Custom Color for the Scroll bar indicator of the Tab View
	  mSlidingTabLayout.setSelectedIndicatorColors(ColorUtils.getAccentColor(this));

	  getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	  getSupportActionBar().setTitle(R.string.titlePersonDialog);
		
		// Reset after the pages are wired up; a value restored from "Changed" is set later, in
		// onRestoreInstanceState.
		bSomethingChanged = false;
	  PerfToSD.stop("CreatePersonDialog");
  }

	/**
	 * Both items are always shown as action icons. The order values 0 and 1 put import before
	 * save.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuItem item = menu.add(0, MENU_IMPORT_PERSON, 0, R.string.strImportFromContacts);
		item.setIcon(R.drawable.ic_action_person_import);
		MenuItemCompat.setShowAsAction(item,MenuItemCompat.SHOW_AS_ACTION_ALWAYS);

		item = menu.add(0, MENU_SAVE, 1, R.string.lblSave);
		item.setIcon(R.drawable.save);
		MenuItemCompat.setShowAsAction(item,MenuItemCompat.SHOW_AS_ACTION_ALWAYS);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Save and the Up arrow both store the widget values through savePerson, which sets
		// RESULT_OK with the person, and then close the screen.
		switch (item.getItemId())
		{
		case MENU_SAVE:
			savePerson();
			finish();
			break;
		case android.R.id.home:
			savePerson();
			finish();
			break;
		case MENU_IMPORT_PERSON:
			// Goes through the generated dispatcher, so importPerson runs only with READ_CONTACTS
			// granted.
			EditPersonDialogPermissionsDispatcher.importPersonWithPermissionCheck(this);
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@NeedsPermission(Manifest.permission.READ_CONTACTS)
	void importPerson()
	{
		try
		{
			// Request code 1 is the one onActivityResult checks to read the picked contact. If no
			// app can handle the pick intent, an alert Crouton is shown instead.
			startActivityForResult(new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI), 1);
		}
		catch (Exception e)
		{
			Crouton.showText(this, getString(R.string.errNoContacts), Style.ALERT);
		}
	}

	@OnShowRationale(Manifest.permission.READ_CONTACTS)
	void showRationaleForContacts(final PermissionRequest request)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// The dialog cannot be cancelled, so the user must either proceed, which lets the
		// dispatcher ask for the permission, or cancel the request.
		builder.setMessage(R.string.contactsPermissionNeeded).setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				request.proceed();
			}
		}).setNegativeButton(R.string.btnCancel, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				request.cancel();
			}
		});
		builder.create().show();
	}

	/**
	 * Called by the dispatcher when READ_CONTACTS is refused. It logs the refusal and shows a
	 * short toast; no import happens.
	 */
	@OnPermissionDenied(Manifest.permission.READ_CONTACTS)
	void showDeniedForContacts()
	{
		LogToSD.write("Permission denied", "READ_CONTACTS");
		Toast.makeText(this, getString(R.string.permission_not_granted), Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Forwarding the result is required for the generated dispatcher to call importPerson or
		// getAddressFromPos once the user grants the permission.
		EditPersonDialogPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
	}




	@Override
  public void onSaveInstanceState(Bundle outState)
  {
		// The person is saved as its current object, not as the current widget contents. The
		// pages' own widget state is kept by the view-state pager adapter.
		outState.putBoolean("Changed", bSomethingChanged);
 		outState.putInt("Suburb", miLastSelected);
		outState.putInt("City", miLastSelectedCity);
		outState.putParcelable("Person", person);
		outState.putBoolean("CreateNew", mbCreateNew);
	  super.onSaveInstanceState(outState);
  }

	@Override
  public void onRestoreInstanceState(Bundle savedInstanceState)
  {
	  super.onRestoreInstanceState(savedInstanceState);
	  // onCreate normally restored the person already; this covers the case where it did not.
	  if (person == null)
		  person = savedInstanceState.getParcelable("Person");
	  // The "Suburb" key is written by onSaveInstanceState on every save, so this block runs
	  // whenever that method produced the bundle.
	  if (savedInstanceState != null && savedInstanceState.containsKey("Suburb"))
	  {
		  bSomethingChanged = savedInstanceState.getBoolean("Changed");
		  miLastSelected = savedInstanceState.getInt("Suburb");
		  // mlstSuburbs is null until the basic page is built. In that case setupFragmentBasic
		  // applies miLastSelected later, because haveSavedInstantState is set.
		  if (miLastSelected > 0 && mlstSuburbs != null)
			  setSuburbSelection(miLastSelected);
		  miLastSelectedCity = savedInstanceState.getInt("City");
		  if (miLastSelectedCity > 0 && mlstCities != null)
			  setCitySelection(miLastSelectedCity);
		  mbCreateNew = savedInstanceState.getBoolean("CreateNew");
	  }
  }

  /**
   * Fills the age spinner in steps of five and selects the entry that matches the person's age.
   */
  private void setupAges()
  {
	  ArrayList<String>lstAges = new ArrayList<String>();
	  // Position 0 is the no-age entry, so savePerson stores age 0 when it is selected.
	  lstAges.add("––");
	  // Adds positions 1..19 holding 5, 10, ... 95: i = 0 gives 5 and i = 18 gives 95. Position p
	  // therefore shows age 5 * p, and savePerson stores p * 5.
	  for (int i = 0; i < 19; i++)
	  {
	    String age = String.valueOf(5 * i + 5);
	    lstAges.add(age);
    }

	  ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
			  android.R.layout.simple_spinner_item, lstAges);
	  dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	  spAge.setAdapter(dataAdapter);
	  // Integer division maps an age to its position. For example, 35 / 5 = 7, which shows "35",
	  // and 37 also maps to 7, so it is saved back as 35. Without a person, position 5 ("25") is
	  // preselected.
	  if (person != null)
	    spAge.setSelection(person.getAge() / 5);
	  else
		  spAge.setSelection(5);
	}

	/**
	 * Clamps the index into the list and shows that entry on the neighbourhood button. For
	 * example, with 4 entries a request for 9 becomes 3 and a request for -1 becomes 0. Assumes
	 * mlstSuburbs holds at least the placeholder.
	 */
	private void setSuburbSelection(int posSelected)
	{
		if (posSelected >= mlstSuburbs.size())
			posSelected = mlstSuburbs.size() - 1;
		if (posSelected < 0)
			posSelected = 0;
		String strSuburb = mlstSuburbs.get(posSelected);
		btnNeighbourhood.setText(strSuburb);
		miLastSelected = posSelected;
	}

	/**
	 * Same clamping as setSuburbSelection but for mlstCities and the city button. Also requires
	 * the list to be built and non-empty.
	 */
	private void setCitySelection(int posSelected)
	{
		if (posSelected >= mlstCities.size())
			posSelected = mlstCities.size() - 1;
		if (posSelected < 0)
			posSelected = 0;

		String strCity = mlstCities.get(posSelected);
		btnCities.setText(strCity);
		miLastSelectedCity = posSelected;
	}

	/**
	 * Searches from index 1 so the placeholder row never matches. Only the searched name is
	 * trimmed, not the list entries, and -1 means not found.
	 */
	private int indexOfIgnoreCase(List<String> list, String name)
	{
		for (int i = 1; i < list.size(); i++)
			if (list.get(i).equalsIgnoreCase(name.trim()))
				return i;
		return -1;
	}

	/**
	 * Rebuilds mlstSuburbs in place rather than replacing it. adapterSuburb keeps the same list
	 * object and only needs notifyDataSetChanged afterwards.
	 */
	private void createSuburbList()
	{
		Iterator<String> iterator = MinistryManager.getInstance(realm).getSuburbs().iterator();
	  if (mlstSuburbs == null)
	  	mlstSuburbs = new ArrayList<String>();
	  else
	  	mlstSuburbs.clear();
	  // The placeholder at index 0 shifts every manager suburb up by one, which every position-1
	  // and i+1 conversion in this class relies on.
	  mlstSuburbs.add(getString(R.string.strUndefined));
	  while (iterator.hasNext())
	  {
		  String strSuburb = iterator.next();
		  mlstSuburbs.add(strSuburb);
	  }
  }

	/**
	 * Rebuilds mlstCities in place for adapterCity, with the placeholder at 0. A null city list
	 * from the manager leaves only the placeholder.
	 */
	private void createCityList()
	{
		List<String> cities = MinistryManager.getInstance(realm).getCities();
	  if (mlstCities == null)
	  	mlstCities = new ArrayList<String>();
	  else
	  	mlstCities.clear();
	  mlstCities.add(getString(R.string.strUndefined));
	  if (cities != null)
	  {
		  Iterator<String> iterator = cities.iterator();
		  while (iterator.hasNext())
		  {
			  String strCity = iterator.next();
			  mlstCities.add(strCity);
		  }
	  }
  }
	
	/**
	 * Builds the suburb pick dialog around a ListView. Tapping row 0 opens an input dialog to add
	 * a suburb, tapping another row selects it, and a long press or the row's delete icon removes
	 * it. The dialog is only created here and is shown by the neighbourhood button.
	 */
	private void setupSuburbs()
	{
	  createSuburbList();
		ListView lv = new ListView(this);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.titleSuburbs));
		// A light theme forces the inverse dialog background. Otherwise the list gets cache colour
		// hint 0 instead.
		if (mbIsLightTheme)
			builder.setInverseBackgroundForced(true);
		else
			lv.setCacheColorHint(0);

		// Row 0 of this adapter is drawn as the bold "add suburb" label, not as the placeholder
		// string.
		adapterSuburb = new SuburrbArrayAdapter(this, R.layout.simple_1_line_dropdown_button, R.id.text1, mlstSuburbs);
		lv.setAdapter(adapterSuburb);
		lv.setPadding(5, 0, 0, 0);

		lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
																	{
																		public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id)
																		{
																			final String items[] = {getString(R.string.lblDelete)};
																			// Row 0 is the add entry and cannot be deleted, so
																			// its long press shows nothing but is still
																			// consumed.
																			if (position != 0)
																			{
																				AlertDialog.Builder builder = new AlertDialog.Builder(EditPersonDialog.this);
																				builder.setTitle(getString(R.string.lblAction));
																				builder.setItems(items, new DialogInterface.OnClickListener()
																				{
																					public void onClick(DialogInterface dialog, int index)
																					{
																						// position - 1 turns the list row into the manager's
																						// index. For example, with list [placeholder, A, B,
																						// C] and C selected at 3, deleting row 1 removes
																						// manager index 0, and the selection becomes 2,
																						// which still points to C.
																						MinistryManager.getInstance(realm).removeSuburb(EditPersonDialog.this, position-1);
																						createSuburbList();
																						// Deleting the selected row falls back to the
																						// placeholder; deleting a row above it moves the
																						// selection one row up.
																						if (miLastSelected == position)
																							setSuburbSelection(0);
																						else if (position < miLastSelected)
																							setSuburbSelection(miLastSelected - 1);
																						adapterSuburb.notifyDataSetChanged();
																					}
																				});
																				builder.create().show();
																			}
																			return true;
																		}
																	}
		);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Row 0 opens a separate input dialog while the suburb list dialog stays open, so
				// the new suburb becomes the selection once OK is pressed.
				if (position == 0)
				{
					final Dialog dialog = new Dialog(EditPersonDialog.this);
					dialog.setContentView(R.layout.inputdialog);
					dialog.setTitle(getString(R.string.titleSuburbs));
					final EditText text = (EditText)dialog.findViewById(R.id.inputText);
					text.setHint(getString(R.string.territoryNeighborhood));
					Button btnOK = (Button)dialog.findViewById(R.id.btnOK);
					btnOK.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View arg)
						{
							// The text is passed untrimmed to the manager, but indexOfIgnoreCase
							// trims it when looking for the resulting row.
							MinistryManager.getInstance(realm).addSuburbIfNew(EditPersonDialog.this, text.getText().toString());
							createSuburbList();
							// The entered suburb is selected where it is listed; otherwise the
							// manager's suburb count equals the index of the last row, because of
							// the placeholder at 0; setSuburbSelection clamps it anyway.
							int pos = indexOfIgnoreCase(mlstSuburbs, text.getText().toString());
							setSuburbSelection(pos > 0 ? pos : MinistryManager.getInstance(realm).getSuburbs().size());
							adapterSuburb.notifyDataSetChanged();
							try
							{
								dialog.dismiss();
							}
							catch (Exception e) {}
						}
					});
					dialog.show();
				}
				else
				{
					setSuburbSelection(position);
					try
					{
						// Dismiss can throw if the dialog's window is already gone; that exception
						// is ignored.
						suburbAlertDialog.dismiss();
					}
					catch (Exception e) {}
				}
			}
		});
		// The ListView is attached after create(), so the dialog is ready to be shown when the
		// neighbourhood button is pressed.
		suburbAlertDialog = builder.create();
		suburbAlertDialog.setView(lv);
	}
	
	/**
	 * Builds the city pick dialog with the same row-0 add entry, selection, long-press delete and
	 * icon delete as setupSuburbs, but against mlstCities and the manager's city list.
	 */
	private void setupCities()
	{
		createCityList();
		ListView lv = new ListView(this);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.titleCities));
		if (mbIsLightTheme)
			builder.setInverseBackgroundForced(true);
		else
			lv.setCacheColorHint(0);

		adapterCity = new CityArrayAdapter(this, R.layout.simple_1_line_dropdown_button, R.id.text1, mlstCities);
		lv.setAdapter(adapterCity);
		lv.setPadding(5, 0, 0, 0);

		lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
																	{
																		public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id)
																		{
																			final String items[] = {getString(R.string.lblDelete)};
																			if (position != 0)
																			{
																				AlertDialog.Builder builder = new AlertDialog.Builder(EditPersonDialog.this);
																				builder.setTitle(getString(R.string.lblAction));
																				builder.setItems(items, new DialogInterface.OnClickListener()
																				{
																					public void onClick(DialogInterface dialog, int index)
																					{
																						// position - 1 converts the list row to the
																						// manager's city index because of the placeholder at
																						// row 0.
																						MinistryManager.getInstance(realm).removeCities(EditPersonDialog.this, position-1);
																						createCityList();
																						// If the deleted row was the selected one, the
																						// selection falls back to the placeholder. If a row
																						// above it was deleted, the selection moves one row
																						// up so it stays on the same city.
																						if (miLastSelectedCity == position)
																							setCitySelection(0);
																						else if (position < miLastSelectedCity)
																							setCitySelection(miLastSelectedCity - 1);
																						adapterCity.notifyDataSetChanged();
																					}
																				});
																				builder.create().show();
																			}
																			return true;
																		}
																	}
		);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				if (position == 0)
				{
					final Dialog dialog = new Dialog(EditPersonDialog.this);
					dialog.setContentView(R.layout.inputdialog);
					dialog.setTitle(getString(R.string.titleCities));
					final EditText text = (EditText)dialog.findViewById(R.id.inputText);
					text.setHint(getString(R.string.strCity));
					Button btnOK = (Button)dialog.findViewById(R.id.btnOK);
					btnOK.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View arg)
						{
							MinistryManager.getInstance(realm).addCityIfNew(EditPersonDialog.this, text.getText().toString());
							createCityList();
							// The entered city is selected where it is listed; otherwise the city
							// count is the index of the last row, because of the placeholder at 0.
							int pos = indexOfIgnoreCase(mlstCities, text.getText().toString());
							// pos is -1 when the trimmed text is not listed, and then the city
							// count is used as the index of the last row.
							setCitySelection(pos > 0 ? pos : MinistryManager.getInstance(realm).getCities().size());
							adapterCity.notifyDataSetChanged();
							try
							{
								dialog.dismiss();
							}
							catch (Exception e) {}
						}
					});
					dialog.show();
				}
				else
				{
					setCitySelection(position);
					try
					{
						citiesAlertDialog.dismiss();
					}
					catch (Exception e) {}
				}
			}
		});
		citiesAlertDialog = builder.create();
		citiesAlertDialog.setView(lv);
	}

	/**
	 * Handles only the contact picked after request 1 with a returned URI; every other result is
	 * passed to the base activity.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == 1 && data != null && data.getData() != null)
		{
			Uri uri = data.getData();
			CursorLoader loader = new CursorLoader(this, uri, null, null, null, null);
			// loadInBackground is called directly, so the query runs synchronously on the thread
			// that delivers this result.
			Cursor cursor = loader.loadInBackground();
			importPerson(cursor);
		}
		else
			super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Copies the picked contact into the widgets: the name, then phones, the first e-mail, the
	 * first postal address with its city, and the note. Each query is keyed by the contact's _ID.
	 * The incoming cursor and each sub-query cursor are closed after use.
	 */
	private void importPerson(Cursor cursor)
	{
		while (cursor.moveToNext())
		{
			// getColumnIndex returns -1 for a missing column, whereas getColumnIndexOrThrow on the
			// next line throws in that case.
			String contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
			String strName = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME));
			edtName.setText(strName);
			String strCity = null;
			// The column holds "1" when the contact has a number. For example, "1" becomes "true"
			// and parses to true, while any other value gives false.
			boolean hasPhoneNumber = Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER)).equalsIgnoreCase("1")?"true":"false");
			if (hasPhoneNumber)
			{
				ContentResolver cr = getContentResolver();
				Cursor phones = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{contactId}, null);
				// Mobile numbers go to the cell-phone field and every other type goes to the
				// home-phone field. Each later row overwrites the earlier one, so the last number
				// of each kind wins.
				while (phones.moveToNext())
				{
					// Reads the type of the current phone row.
					int type = phones.getInt(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));

					if (type == ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
					{
						String strCellPhone = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
						edtCellPhone.setText(strCellPhone);
					}
					else
					{
						String strHomePhone = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
						edtHomePhone.setText(strHomePhone);
					}
				}
				phones.close();
			}

			//get mail id
			Cursor pCur = getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,null,ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", new String[]{contactId}, null); 
			// Only the first e-mail row is used.
			if (pCur.moveToNext())
			{
				String email = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
				edtMail.setText(email);
			}
			pCur.close();
			
			// Postal addresses of the same contact; only the first row's street and city are read.
			Cursor addrCur = getContentResolver().query(ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_URI, null,ContactsContract.CommonDataKinds.StructuredPostal.CONTACT_ID + " = ?", new String[]{contactId}, null);

			if (addrCur.moveToNext())
			{
				String strAddress = addrCur.getString(addrCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.STREET));
				edtAddress.setText(strAddress);
				strCity = addrCur.getString(addrCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.CITY));
				if (strCity != null && strCity.length() > 0)
				{
					// The city is appended only to the local list, not to the manager. It is
					// selected as the last row, and savePerson stores it because its index is
					// above 0.
					mlstCities.add(strCity);
					setCitySelection(mlstCities.size() - 1);
				}
			}
			addrCur.close();


			// Notes are stored as Data rows of the note MIME type, so the query filters by both
			// the contact id and that type.
			String where = ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?";
			String[] params = new String[]{contactId, ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE};
			String[] columns = new String[]{ContactsContract.CommonDataKinds.Note.NOTE};

			// Only the NOTE column is requested, so column 0 holds the note text.
			Cursor cur = getContentResolver().query(ContactsContract.Data.CONTENT_URI, columns, where, params, null);
			if (cur.moveToFirst())
			{
				String strNote = cur.getString(0);
				edtGeneralInfo.setText(strNote);
			}
			cur.close();
		}
		cursor.close();
	}

	/**
	 * Copies every widget on both pages into person, so both pages must already have been created.
	 * Suburb and city are written only when one is selected; otherwise the person keeps its
	 * previous value. The method then finishes the activity with RESULT_OK.
	 */
	private void savePerson()
	{
		person.setName(edtName.getText().toString());
		// Inverse of setupAges: position p becomes age 5 * p, and position 0 becomes 0.
		person.setAge(spAge.getSelectedItemPosition() * 5);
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
		// The rating is cut to a whole number; for example 2.5 stars are stored as 2.
		person.setPriority((int)mratingBar.getRating());
		if (miLastSelected > 0)
		  person.setSuburb(mlstSuburbs.get(miLastSelected));
		if (miLastSelectedCity > 0)
			person.setCity(mlstCities.get(miLastSelectedCity));
		// Type codes written here: man 1, woman 0, unknown 4, and 3 when none of those three is
		// checked (the couple button).
		if (rdMan.isChecked())
			person.setType(1);
		else if (rdWoman.isChecked())
			person.setType(0);
		else if (rdUnknown.isChecked())
			person.setType(4);
		else
			person.setType(3);
		// Matches by id, because the edited person is a parcelled copy. id stays -1 when no
		// stored person has this id, and then no visit is touched.
		Iterator<Person> iterator = MinistryManager.getInstance(realm).getPersons(realm).iterator();
		long id = -1;
		while (iterator.hasNext())
		{
			Person person = iterator.next();
			if (person.getId() == this.person.getId())
			{
				id = person.getId();
				break;
			}
		}
		if (id != -1)
		{
			Visit lastVisit = realm.where(Visit.class).equalTo("houseHolder", id).findFirst();
			if (lastVisit != null)
				lastVisit.setDate(new Date());
		}
		// The "TagPerson" extra passes the tag-address checkbox to the caller next to the edited
		// person.
		Intent returnIntent = new Intent();
		returnIntent.putExtra("Person", person);
		returnIntent.putExtra("TagPerson", mchTagAddress.isChecked());
		setResult(Activity.RESULT_OK, returnIntent);
		finish();
	}

	/**
	 * The back key also saves and returns RESULT_OK, then lets the base class handle the key.
	 */
	@Override
  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
	  if (keyCode == KeyEvent.KEYCODE_BACK)
	  {
	  	savePerson();
	  }
	  return super.onKeyDown(keyCode, event);
  }

	/**
	 * Registered on the gender radio group in setupFragmentBasic.
	 */
	@Override
  public void onCheckedChanged(RadioGroup group, int checkedId)
  {
	  bSomethingChanged = true;
  }

	/**
	 * Finds the device position and fills the street, city and postal code from the address found
	 * there. It runs only with fine location granted and shows a progress dialog until a result
	 * arrives.
	 */
	@NeedsPermission(Manifest.permission.ACCESS_FINE_LOCATION)
	void getAddressFromPos()
	{
		// The "DontShowAddressFromPos" key lets the user stop this information dialog from showing
		// again.
		new DontShowAgainDialog(this, getString(R.string.strAddressFromPosInfo), "DontShowAddressFromPos").show();
		final ProgressDialog dialog = new ProgressDialog(this);
		dialog.setMessage(getString(R.string.strFindingPosition));
		dialog.show();

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Read once before the lookup. It is final so the callbacks can use it to choose the order
		// of house number and street.
		final boolean bShowNumberFirst = prefs.getBoolean("checkNumberBeforeStreet", false);


		// The application context is passed so the lookup does not hold this activity.
		PositionReceiver.getCurrentPosition(getApplicationContext(), new PositionReceiver.PositionListener()
		{
			@Override
			public void onPositionFound(LatLng position)
			{
				if (position != null)
				{
					// The found position replaces the person's stored one only when the person
					// already has a position; a person without one stays without.
					if (person != null && person.getPosition() != null)
						person.setPosition(position);

					// Translates the position into street, house number, city and postal code,
					// then reports through onAddressFound.
					PositionReceiver.getAddressFromLatLong(getApplicationContext(), position, new PositionReceiver.GetAddressListener()
					{
						@Override
						public void onAddressFound(final String streetName, final String houseNumber, final String city, final String postalCode)
						{
							// All three parts must be present. Otherwise an alert Crouton is shown
							// and the fields stay unchanged.
							if (streetName != null && houseNumber != null && city != null)
							{
								try
								{
									// The widget updates are posted to the UI thread.
									runOnUiThread(new Runnable()
									{
										@Override
										public void run()
										{
											// A Realm instance is opened here for the manager call
											// and closed at the end of this runnable.
											Realm realm = Realm.getDefaultInstance();
											// An empty house number leaves only the street.
											// Otherwise, with "12" and "Main St", the result is
											// "12 Main St" when the number-first preference is set
											// and "Main St 12" when it is not.
											if (houseNumber.isEmpty())
												edtAddress.setText(streetName);
											else
											{
												if (bShowNumberFirst)
													edtAddress.setText(houseNumber + " " + streetName);
												else
													edtAddress.setText(streetName + " " + houseNumber);
											}
											// The city is added to the manager when new, then the
											// list is rebuilt and searched. The city is selected
											// only if a matching row is found.
											MinistryManager.getInstance(realm).addCityIfNew(EditPersonDialog.this, city);
											createCityList();
											int pos = indexOfIgnoreCase(mlstCities, city);
											if (pos > 0)
												setCitySelection(pos);
											// The button always shows the found city. savePerson,
											// however, stores the entry at miLastSelectedCity,
											// which changes only when the row was found.
											btnCities.setText(city);
											adapterCity.notifyDataSetChanged();
											edtPostCode.setText(postalCode);
											realm.close();
										}
									});
								}
								catch (Exception e)
								{
									e.printStackTrace();
								}
							}
							else
							{
								Crouton.showText(EditPersonDialog.this, getString(R.string.strFindingPositionFailed), Style.ALERT);
							}
							// The progress dialog is closed after both the success and the failure
							// path; dismiss errors are ignored.
							try
							{
								if (dialog.isShowing())
									dialog.dismiss();
							} catch (Exception e) {
								// dialog might be under destruction
							}
						}
					});
				}
				else
				{
					try
					{
						if (dialog.isShowing())
							dialog.dismiss();
					} catch (Exception e2) {
						// dialog might be under destruction
					}
				}
			}
		});
	}

	/**
	 * Non-cancellable rationale for the location permission, with the same proceed and cancel
	 * handling as the contacts rationale.
	 */
	@OnShowRationale(Manifest.permission.ACCESS_FINE_LOCATION)
	void showRationaleForPosition(final PermissionRequest request)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.positionPermissionNeeded).setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				request.proceed();
			}
		}).setNegativeButton(R.string.btnCancel, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				request.cancel();
			}
		});
		builder.create().show();
	}

	/**
	 * Called by the dispatcher when location access is refused. It logs the refusal and shows a
	 * toast; no lookup happens.
	 */
	@OnPermissionDenied(Manifest.permission.ACCESS_FINE_LOCATION)
	void showDeniedForPosition()
	{
		LogToSD.write("Permission denied", "ACCESS_FINE_LOCATION");
		Toast.makeText(this, getString(R.string.permission_not_granted), Toast.LENGTH_SHORT).show();
	}

	/**
	 * Supplies the two pages and their tab titles. Its page listener methods do nothing.
	 */
	class ViewPagerAdapter extends ViewStatePagerAdapter implements ViewPager.OnPageChangeListener
	{
		private ViewPager mPager;

		public ViewPagerAdapter(ViewPager pager)
		{
			mPager = pager;
			// The adapter registers itself as the pager's page listener.
			pager.setOnPageChangeListener(this);
		}

		@Override
		public CharSequence getPageTitle(int position)
		{
			switch(position)
			{
			case 0:
				return getString(R.string.strBasic);
			case 1:
				return getString(R.string.strAdvanced);
			default:
				return super.getPageTitle(position);
			}
		}

		/**
		 * The views are built on demand and cached by ViewStatePagerAdapter. Every position other
		 * than 0 gets the advanced page.
		 */
		@Override
		protected View createView(ViewGroup container, int position)
		{
			if (position == 0)
			{
				return setupFragmentBasic();
			}
			else
			{
				return setupFragmentAdvanced();
			}
		}

		/**
		 * Two pages. With ViewPager's default of one off-screen page on each side, both pages are
		 * created, which savePerson needs.
		 */
		@Override
		public int getCount()
		{
			return 2;
		}

		@Override
		public void onPageScrollStateChanged(int state)
		{
		}

		@Override
		public void onPageScrolled(int pos, float posOffset, int posOffsetInPx)
		{
		}

		@Override
		public void onPageSelected(int pos)
		{
		}
	}

	/**
	 * Builds the basic page, binds its widgets to the fields, wires the clear and pick buttons,
	 * and creates the suburb and city dialogs. Unless state was restored, it then fills the
	 * widgets from person.
	 */
	View setupFragmentBasic()
	{

		View basicInfo = getLayoutInflater().inflate(R.layout.editpersondlg_basic, null, true);
		spAge = (Spinner)basicInfo.findViewById(R.id.spinnerAge);
		rdMan = (RadioButton)basicInfo.findViewById(R.id.rdMan);
		rdWoman = (RadioButton)basicInfo.findViewById(R.id.rdWoman);
		rdUnknown = (RadioButton)basicInfo.findViewById(R.id.rdUnknown);
		RadioButton rdCouple = (RadioButton)basicInfo.findViewById(R.id.rdCouple);
		edtName = (EditText)basicInfo.findViewById(R.id.edtName);
		edtAddress = (AutoCompleteTextView)basicInfo.findViewById(R.id.edtStreet);
		edtPostCode = (EditText) basicInfo.findViewById(R.id.editPostCode);
		edtApartment = (EditText)basicInfo.findViewById(R.id.editApartment);
		RadioGroup rdGroup = (RadioGroup)basicInfo.findViewById(R.id.rbGroupGender);
		btnNeighbourhood = (SpinnerButton)basicInfo.findViewById(R.id.btnNeighbourhood);
		btnCities = (SpinnerButton)basicInfo.findViewById(R.id.btnCity);
		mratingBar = (RatingBar)basicInfo.findViewById(R.id.priorityBar);
		mchTagAddress = (CheckBox)basicInfo.findViewById(R.id.chTagAddress);
		mchRV = (CheckBox)basicInfo.findViewById(R.id.chRV);
		mchStudy = (CheckBox)basicInfo.findViewById(R.id.chStudy);
		mchMagRoute = (CheckBox)basicInfo.findViewById(R.id.chMagRoute);
		mchFav = (CheckBox)basicInfo.findViewById(R.id.chFav);

		// Applies the theme tint to each radio button and checkbox on this page.
		ColorUtils.tintCompoundButton(this, (CompoundButton)basicInfo.findViewById(R.id.rdMan));
		ColorUtils.tintCompoundButton(this, (CompoundButton)basicInfo.findViewById(R.id.rdWoman));
		ColorUtils.tintCompoundButton(this, (CompoundButton)basicInfo.findViewById(R.id.rdCouple));
		ColorUtils.tintCompoundButton(this, (CompoundButton)basicInfo.findViewById(R.id.rdUnknown));
		ColorUtils.tintCompoundButton(this, (CompoundButton)basicInfo.findViewById(R.id.chRV));
		ColorUtils.tintCompoundButton(this, (CompoundButton)basicInfo.findViewById(R.id.chStudy));
		ColorUtils.tintCompoundButton(this, (CompoundButton)basicInfo.findViewById(R.id.chMagRoute));
		ColorUtils.tintCompoundButton(this, (CompoundButton)basicInfo.findViewById(R.id.chFav));

		// The position button goes through the dispatcher, so getAddressFromPos runs only with
		// fine location granted.
		basicInfo.findViewById(R.id.btnStreetFromPos).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				EditPersonDialogPermissionsDispatcher.getAddressFromPosWithPermissionCheck(EditPersonDialog.this);
			}
		});

		basicInfo.findViewById(R.id.imgRemovePrio).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				mratingBar.setRating(0);
			}
		});

		basicInfo.findViewById(R.id.imgRemoveNeighborhood).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				person.setSuburb("");
				setSuburbSelection(0);
			}
		});

		basicInfo.findViewById(R.id.imgRemoveCity).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				person.setCity("");
				setCitySelection(0);
			}
		});

		// Man is the default. The person's type below can only switch to woman, couple or unknown,
		// so any other type code leaves man checked.
		rdMan.setChecked(true);
		setupAges();
		// The listener is attached after the default check, so that setChecked does not set
		// bSomethingChanged.
		rdGroup.setOnCheckedChangeListener(this);

		btnNeighbourhood.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				suburbAlertDialog.show();
			}
		});

		btnCities.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				citiesAlertDialog.show();
			}
		});
		// The lists must be built before a selection is set, because setSuburbSelection and
		// setCitySelection index into them. A restored index is applied here; a new screen starts
		// at the placeholder.
		setupSuburbs();
		setSuburbSelection(haveSavedInstantState ? miLastSelected : 0);
		setupCities();
		setCitySelection(haveSavedInstantState ? miLastSelectedCity : 0);

		// Collects the address of every stored person for the street field's autocomplete. The
		// loop variable shadows the person field.
		ArrayList<String> lstAddress = new ArrayList<String>();
		Iterator<Person> iterator = MinistryManager.getInstance(realm).getPersons(realm).iterator();
		while (iterator.hasNext())
		{
			Person person = iterator.next();
			lstAddress.add(person.getAddress());
		}
		// LinkedHashSet drops duplicate addresses and keeps the order in which they were first
		// seen.
		Set<String> hs = new LinkedHashSet<String>();
		hs.addAll(lstAddress);
		lstAddress.clear();
		lstAddress.addAll(hs);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.dropdown_1item, lstAddress);
		edtAddress.setAdapter(adapter);
		// Suggestions appear after the first typed character.
		edtAddress.setThreshold(1);

		// After recreation the pages keep their own restored state, so the person is copied into
		// the widgets only on first creation.
		if (person != null && !haveSavedInstantState)
		{
			edtName.setText(person.getName());
			edtAddress.setText(person.getAddress());
			edtPostCode.setText(person.getPostalCode());
			edtApartment.setText(person.getApartment());
			// Type 0 is woman, 3 couple and 4 unknown, matching the codes savePerson writes.
			rdWoman.setChecked(person.getType() == 0);
			rdCouple.setChecked(person.getType() == 3);
			rdUnknown.setChecked(person.getType() == 4);
			mchRV.setChecked(person.isReturnVisit());
			mchStudy.setChecked(person.isBibleStudy());
			mchMagRoute.setChecked(person.isMagazineRoute());
			mchFav.setChecked(person.isFavorite());
			mratingBar.setRating(person.getPriority());
			// Looks up the person's suburb among the manager's suburbs. Manager index i is list
			// row i + 1 because of the placeholder, and with duplicates the last match wins.
			List<String> lstSuburbs = MinistryManager.getInstance(realm).getSuburbs();
			if (lstSuburbs != null && lstSuburbs.size() > 0)
			{
				for (int i = 0; i < lstSuburbs.size(); i++)
				{
					if (lstSuburbs.get(i).compareToIgnoreCase(person.getSuburb()) == 0)
					{
						setSuburbSelection(i + 1);
					}
				}
			}
			// Same lookup for the city, with the same i + 1 offset.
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
			// A new person without a position starts with tag-address checked.
			if (person.getPosition() == null && mbCreateNew)
				mchTagAddress.setChecked(true);

		}
		return basicInfo;
	}

	/**
	 * Builds the advanced page: phones, e-mail, languages, country, general info and the preferred
	 * visit times. It fills them from person whenever one is present, whether or not state was
	 * restored.
	 */
	View setupFragmentAdvanced()
	{
		View advancedInfo = getLayoutInflater().inflate(R.layout.editpersondlg_advanced, null, true);
		edtCellPhone = (EditText)advancedInfo.findViewById(R.id.edtCellPhone);
		edtHomePhone = (EditText)advancedInfo.findViewById(R.id.edtHomePhone);
		edtVideoPhone = (EditText)advancedInfo.findViewById(R.id.edtVideoPhone);
		edtMail = (EditText)advancedInfo.findViewById(R.id.edtEmail);
		edtLanguages = (EditText)advancedInfo.findViewById(R.id.edtLanguages);
		edtMotherTongue = (EditText)advancedInfo.findViewById(R.id.edtMotherTongue);
		edtCountry = (EditText)advancedInfo.findViewById(R.id.edtCountry);
		edtGeneralInfo = (EditText)advancedInfo.findViewById(R.id.edtGeneralInfo);
		mchMorning = (CheckBox)advancedInfo.findViewById(R.id.chMorning);
		mchDay = (CheckBox)advancedInfo.findViewById(R.id.chDay);
		mchEvening = (CheckBox)advancedInfo.findViewById(R.id.chEvening);
		mchWeekend = (CheckBox)advancedInfo.findViewById(R.id.chWeekend);
		mchMonday = (CheckBox)advancedInfo.findViewById(R.id.chMonday);
		mchTuesday = (CheckBox)advancedInfo.findViewById(R.id.chTuesday);
		mchWednesday = (CheckBox)advancedInfo.findViewById(R.id.chWednesday);
		mchFriday = (CheckBox)advancedInfo.findViewById(R.id.chFriday);
		mchThursday = (CheckBox)advancedInfo.findViewById(R.id.chThursday);
		mchSaturday = (CheckBox)advancedInfo.findViewById(R.id.chSaturday);
		mchSunday = (CheckBox)advancedInfo.findViewById(R.id.chSunday);
		// Each phone field is formatted as typed using the rules of the device locale's country.
		edtCellPhone.addTextChangedListener(new PhoneNumberFormattingTextWatcher(Locale.getDefault().getCountry()));
		edtHomePhone.addTextChangedListener(new PhoneNumberFormattingTextWatcher(Locale.getDefault().getCountry()));
		edtVideoPhone.addTextChangedListener(new PhoneNumberFormattingTextWatcher(Locale.getDefault().getCountry()));
		// Lets the multi-line general info field scroll inside a scrolling parent. The parent is
		// kept from taking the gesture until the field's text cannot scroll further in the drag
		// direction.
		edtGeneralInfo.setOnTouchListener(new View.OnTouchListener()
		{
			public boolean onTouch(View view, MotionEvent event)
			{
				if (view.getId() == R.id.edtGeneralInfo)
				{
					EditText edtGeneralInfo = (EditText)view;
					// Every event first asks the parent not to intercept; the cases below hand the
					// gesture back.
					view.getParent().requestDisallowInterceptTouchEvent(true);
					// Only the finger lifting and move events are handled; other actions keep
					// interception blocked.
					switch (event.getAction() & MotionEvent.ACTION_MASK)
					{
					case MotionEvent.ACTION_UP:
						view.getParent().requestDisallowInterceptTouchEvent(false);
						break;
					case MotionEvent.ACTION_MOVE:
						// Direction comes from the last historical Y against the current Y, so a
						// move event without history is ignored.
						if (event.getHistorySize() > 0)
						{
							boolean bUp = false;
							float fY = event.getHistoricalY(event.getHistorySize() - 1);
							int scrollY = edtGeneralInfo.getScrollY();
							int height = edtGeneralInfo.getHeight();
							int scrollViewBottom = scrollY + height;
							Layout layout = edtGeneralInfo.getLayout();
							int line;
							int bottomEdge;
							int span;
							// Finds the line at the bottom edge of the visible area. span is how
							// far the text and paddings reach below that edge: 0 or less means the
							// bottom of the text is already visible.
							line = layout.getLineForVertical(scrollViewBottom);
							bottomEdge = layout.getLineBottom(line);
							span = (bottomEdge + layout.getBottomPadding() + edtGeneralInfo.getPaddingBottom() + edtGeneralInfo.getPaddingTop()) - scrollViewBottom;

							if (fY < event.getY())
							{
								// finger moves down: hand the gesture to the parent when the text is at its top
								if (scrollY == 0)
								{
									bUp = true;
								}
							}
							else if (fY > event.getY())
							{
								// finger moves up: hand the gesture to the parent when the end of the text is reached
								if ((scrollY == 0 && line == layout.getLineCount() - 1) || span <= 0)
								{
									bUp = true;
								}
							}
							if (bUp)
							{
								view.getParent().requestDisallowInterceptTouchEvent(false);
							}
						}
						break;
					}
				}
				// Returning false lets the EditText handle the event itself, so its scrolling and
				// cursor behaviour continue.
				return false;
			}
		});
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// The video-phone field is made visible only when the preference is on; otherwise it keeps
		// its layout visibility.
		if (prefs.getBoolean("checkShowVideoPhone", false))
		{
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
		return advancedInfo;
	}

	/**
	 * Caches the text and delete icon of a row view, so recycled rows need no view lookups.
	 */
	static class ViewHolder
	{
		ImageView imgDelete;
		TextView text;
	}

	/**
	 * Draws the suburb list: row 0 as the bold add label without a delete icon, every other row as
	 * its suburb name with a delete icon.
	 */
	class SuburrbArrayAdapter extends ArrayAdapter<String>
	{
		private final Context mContext;
		private final int miLayout;
		private int textColor = 0;

		/**
		 * Reads the dropdown text colour from the theme. textColor stays 0 unless the attribute
		 * resolves to a colour value.
		 */
		public SuburrbArrayAdapter(Context context, int resource, int textViewResourceId, ArrayList<String> objects)
		{
			super(context, resource, textViewResourceId, objects);
			mContext = context;
			miLayout = resource;
			TypedValue typedValue = new TypedValue();
			Resources.Theme theme = context.getTheme();
			theme.resolveAttribute(R.attr.MA_themeDropDownTextColor, typedValue, true);
			if (typedValue.type >= TypedValue.TYPE_FIRST_COLOR_INT && typedValue.type <= TypedValue.TYPE_LAST_COLOR_INT)
			{
				textColor = typedValue.data;
			}
		}

		/**
		 * A row view is inflated only when none is recycled, and the delete listener is attached
		 * once per inflated view.
		 */
		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			View view;
			ViewHolder holder;
			if (convertView == null)
			{
				holder = new ViewHolder();
				LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(miLayout, null, true);
				holder.text = (TextView)view.findViewById(R.id.text1);
				holder.text.setTextColor(textColor);
				holder.imgDelete = (ImageView)view.findViewById(R.id.imgDelete);
				holder.imgDelete.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// The row position is read from the tag at click time, because a recycled
						// view may now show a different row than when the listener was made.
						int position = (Integer)v.getTag();

						// Same removal and selection shift as the long-press delete: position - 1
						// is the manager index.
						MinistryManager.getInstance(realm).removeSuburb(EditPersonDialog.this, position - 1);
						createSuburbList();
						if (miLastSelected == position)
							setSuburbSelection(0);
						else if (position < miLastSelected)
							setSuburbSelection(miLastSelected - 1);
						adapterSuburb.notifyDataSetChanged();
					}
				});
				view.setTag(holder);
			}
			else
			{
				view = convertView;
				holder = (ViewHolder)convertView.getTag();
			}

			// Populate the text and the image for the current position.
			if (position == 0)
			{
				holder.imgDelete.setVisibility(View.INVISIBLE);
				holder.text.setText(Html.fromHtml("<b>" + getString(R.string.lblAddSuburbs) + "</b>"));
			}
			else
			{
				holder.imgDelete.setVisibility(View.VISIBLE);
				holder.text.setText(getItem(position));
			}
			// The tag is refreshed on every bind so the shared listener deletes the row that this
			// view currently shows.
			holder.imgDelete.setTag(position);
			return view;
		}
	}

	/**
	 * City version of SuburrbArrayAdapter: row 0 is the bold add-city label, and other rows show a
	 * city with a delete icon that removes it from the manager.
	 */
	class CityArrayAdapter extends ArrayAdapter<String>
	{
		private final Context mContext;
		private final int miLayout;
		private int textColor;

		/**
		 * textColor stays at its default 0 unless the theme attribute resolves to a colour.
		 */
		public CityArrayAdapter(Context context, int resource, int textViewResourceId, ArrayList<String> objects)
		{
			super(context, resource, textViewResourceId, objects);
			mContext = context;
			miLayout = resource;
			TypedValue typedValue = new TypedValue();
			Resources.Theme theme = context.getTheme();
			theme.resolveAttribute(R.attr.MA_themeDropDownTextColor, typedValue, true);
			if (typedValue.type >= TypedValue.TYPE_FIRST_COLOR_INT && typedValue.type <= TypedValue.TYPE_LAST_COLOR_INT)
			{
				textColor = typedValue.data;
			}
		}

		/**
		 * Reuses recycled rows through ViewHolder; the delete listener is attached once per
		 * inflated view.
		 */
		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			View view;
			ViewHolder holder;
			if (convertView == null)
			{
				holder = new ViewHolder();
				LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(miLayout, null, true);
				holder.text = (TextView) view.findViewById(R.id.text1);
				holder.text.setTextColor(textColor);
				holder.imgDelete = (ImageView) view.findViewById(R.id.imgDelete);
				holder.imgDelete.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// Uses the position tagged at bind time; manager index is position - 1.
						int position = (Integer) v.getTag();

						MinistryManager.getInstance(realm).removeCities(EditPersonDialog.this, position - 1);
						createCityList();
						if (miLastSelectedCity == position)
							setCitySelection(0);
						else if (position < miLastSelectedCity)
							setCitySelection(miLastSelectedCity - 1);
						adapterCity.notifyDataSetChanged();
					}
				});
				view.setTag(holder);
			} else {
				view = convertView;
				holder = (ViewHolder) convertView.getTag();
			}

			// Populate the text and the image for the current position.
			if (position == 0)
			{
				holder.imgDelete.setVisibility(View.INVISIBLE);
				holder.text.setText(Html.fromHtml("<b>" + getString(R.string.titleAddCity) + "</b>"));
			}
			else
			{
				holder.imgDelete.setVisibility(View.VISIBLE);
				holder.text.setText(getItem(position));
			}
			// Kept current on every bind because row views are recycled.
			holder.imgDelete.setTag(position);
			return view;
		}
	}
}
