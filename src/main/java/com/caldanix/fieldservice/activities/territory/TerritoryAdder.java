/*
 * Creates a new territory or edits an existing one, collecting its name, neighbourhood, city, sort
 * flag and card image, then saving through MinistryManager. onCreate takes the territory, the edit
 * flag and the create mode from saved state or the launching intent, builds the neighbourhood and
 * city picker dialogs, and fills the form. Both picker lists have the same layout: row 0 is a
 * fixed first entry and row n maps to MinistryManager entry n-1, and miLastSelectedNeighbourhood
 * and miLastSelectedCity use that offset everywhere. Card images, map borders and scanned QR URLs
 * come back through onActivityResult by request code, while URL downloads fill mTerritory
 * asynchronously. createTerritory writes the territory and returns its id to the caller.
 */
package com.caldanix.fieldservice.activities.territory;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.core.view.MenuItemCompat;

import com.google.android.gms.maps.model.LatLng;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.caldanix.fieldservice.R;
import com.caldanix.fieldservice.activities.base.MinistryAssistantActivity;
import com.caldanix.fieldservice.adapters.CommandListAdaper;
import com.caldanix.fieldservice.download.UrlDownloader;
import com.caldanix.fieldservice.helpfunctions.FileManager;
import com.caldanix.fieldservice.helpfunctions.HelpFunctions;
import com.caldanix.fieldservice.internal.ministry.Address;
import com.caldanix.fieldservice.internal.ministry.LatLngEx;
import com.caldanix.fieldservice.internal.ministry.MinistryManager;
import com.caldanix.fieldservice.internal.ministry.Street;
import com.caldanix.fieldservice.internal.ministry.Territory;
import com.caldanix.fieldservice.internal.ministry.Visit;
import com.caldanix.fieldservice.ui.CommandListActionItem;
import com.caldanix.fieldservice.ui.CommandListItem;
import com.caldanix.fieldservice.ui.SpinnerButton;
import com.caldanix.fieldservice.utils.LogToSD;
import com.caldanix.fieldservice.utils.StorageUtils;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The Class TerritoryAdder.
 */
public class TerritoryAdder extends MinistryAssistantActivity {
	/**
	 * The Class TerritoryViewHolder.
	 */
	static class TerritoryViewHolder {

		/** The date. */
		public TextView date;

		/** The header. */
		public TextView header;

		/** The text. */
		public TextView text;
	};

	/**
	 * The Class SuburbArrayAdapter.
	 */
	class SuburbArrayAdapter extends ArrayAdapter<String> {

		/** The m context. */
		private final Context mContext;

		/** The mi layout. */
		private final int miLayout;

		/** The text color. */
		private int textColor = 0;

		/**
		 * Instantiates a new suburb array adapter.
		 *
		 * @param context the context
		 * @param layout the layout
		 * @param textViewResourceId the text view resource id
		 * @param values the values
		 */
		public SuburbArrayAdapter(final Context context, final int layout, final int textViewResourceId, final ArrayList<String> values) {
			// ArrayAdapter keeps a reference to the values list, which is mlstSuburbs.
			// createSuburbList refills that same list in place, so a later notifyDataSetChanged
			// redraws the dialog without a new adapter.
			super(context, layout, textViewResourceId, values);
			mContext = context;
			miLayout = layout;
			TypedValue typedValue = new TypedValue();
			Resources.Theme theme = context.getTheme();
			// Resolves the theme's drop-down text colour; passing true follows attribute
			// references down to the final value.
			theme.resolveAttribute(R.attr.MA_themeDropDownTextColor, typedValue, true);
			int type = typedValue.type;
			// Only colour-typed values are taken; for any other type textColor stays 0, and that
			// value is what every row is given.
			if (type >= TypedValue.TYPE_FIRST_COLOR_INT && type <= TypedValue.TYPE_LAST_COLOR_INT) {
				textColor = typedValue.data;
			}
		}

		/* (non-Javadoc)
		 * @see android.widget.ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup)
		 */
		@Override
		public View getView(final int position, final View convertView, final ViewGroup parent) {
			SuburbViewHolder holder;
			View rowView;
			// A row is inflated and wired only when there is no recycled view. The holder stored
			// in the row's tag lets recycled rows skip the findViewById lookups.
			if (convertView == null) {
				holder = new SuburbViewHolder();
				LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				rowView = inflater.inflate(miLayout, null, true);
				holder.text = (TextView) rowView.findViewById(R.id.text1);
				holder.text.setTextColor(textColor);
				holder.imgDelete = (ImageView) rowView.findViewById(R.id.imgDelete);
				// Each inflated row gets one delete listener. It reads the position from the
				// icon's tag at click time, because a recycled row may be showing a different
				// position than when it was inflated.
				holder.imgDelete.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View v) {
						int iPosition = (Integer) v.getTag();
						// Row positions are one ahead of MinistryManager's suburb list because row
						// 0 is the fixed entry, so deleting row 3 removes manager index 2.
						MinistryManager.getInstance(realm).removeSuburb(TerritoryAdder.this, iPosition - 1);
						createSuburbList();
						// Keeps the selection on the same suburb after a removal. Deleting the
						// selected row resets it to row 0. Deleting a row above it shifts it down,
						// so selection 5 with row 3 deleted becomes 4. Rows below the selection
						// leave it unchanged.
						if (miLastSelectedNeighbourhood == iPosition) {
							setSuburbSelection(0);
						} else if (miLastSelectedNeighbourhood > iPosition) {
							setSuburbSelection(miLastSelectedNeighbourhood - 1);
						}
						adapter.notifyDataSetChanged();
					}
				});
				rowView.setTag(holder);
			} else {
				rowView = convertView;
				holder = (SuburbViewHolder) convertView.getTag();
			}
			// Row 0 can never be deleted, and it shows the bold add label instead of the list's
			// first entry. INVISIBLE keeps the icon's space, so the text lines up with the other
			// rows.
			if (position == 0) {
				holder.imgDelete.setVisibility(View.INVISIBLE);
				holder.text.setText(Html.fromHtml("<b>" + getString(R.string.lblAddSuburbs) + "</b>"));
			} else {
				holder.imgDelete.setVisibility(View.VISIBLE);
				holder.text.setText(getItem(position));
			}
			// The tag is set on every bind, recycled rows included, so the delete listener always
			// sees the row's current position.
			holder.imgDelete.setTag(position);
			return rowView;
		}
	}

	/**
	 * The Class SuburbViewHolder.
	 */
	static class SuburbViewHolder {

		/** The img delete. */
		public ImageView imgDelete;

		/** The text. */
		public TextView text;
	};

	/**
	 * The Class TerritoryListArrayAdapter.
	 */
	class TerritoryListArrayAdapter extends ArrayAdapter<UrlDownloader.UrlTerritory> {

		/** The m context. */
		private final Context mContext;

		/** The mi layout. */
		private final int miLayout;

		/** The text color. */
		private int textColor = 0;
		/**
		 * One short-date formatter per adapter, using the default locale and reused for every row.
		 */
		DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT);

		/**
		 * Instantiates a new territory list array adapter.
		 *
		 * @param context the context
		 * @param layout the layout
		 * @param textViewResourceId the text view resource id
		 * @param values the values
		 */
		public TerritoryListArrayAdapter(final Context context, final int layout, final int textViewResourceId, final List<UrlDownloader.UrlTerritory> values) {
			// Unlike the suburb and city adapters, this one does no theme colour lookup, so rows
			// keep the colours from their layout.
			super(context, layout, textViewResourceId, values);
			mContext = context;
			miLayout = layout;

		}

		/* (non-Javadoc)
		 * @see android.widget.ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup)
		 */
		@Override
		public View getView(final int position, final View convertView, final ViewGroup parent) {
			TerritoryViewHolder holder;
			View rowView;
			// Same recycling pattern as the other adapters: a fresh row gets its three text views
			// cached in a holder, and a recycled row reuses its holder.
			if (convertView == null) {
				holder = new TerritoryViewHolder();
				LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				rowView = inflater.inflate(miLayout, null, true);
				holder.text = (TextView) rowView.findViewById(R.id.text);
				holder.header = (TextView) rowView.findViewById(R.id.header);
				holder.date = (TextView) rowView.findViewById(R.id.date);
				rowView.setTag(holder);
			} else {
				rowView = convertView;
				holder = (TerritoryViewHolder) convertView.getTag();

			}
			// The header always shows the territory name from the downloaded list entry.
			holder.header.setText(getItem(position).name);

			String notes = getItem(position).notes;
			String label = getItem(position).label;
			// Secondary text is hidden only when both notes and label are null. Otherwise the
			// label is shown when present, and the notes only when the label is null; label "B12"
			// with notes "gate code" shows "B12".
			if (notes == null && label == null) {
				holder.text.setText("");
				holder.text.setVisibility(View.GONE);
			} else {
				if (notes == null) {
					holder.text.setText(label);
				} else if (label == null) {
					holder.text.setText(notes);
				} else {
					holder.text.setText(label);
				}
				// Visibility is restored here because a recycled row may have been hidden by the
				// branch above.
				holder.text.setVisibility(View.VISIBLE);
			}
			// Dates use the default locale's short date format. An entry without an assignment
			// date shows none.
			holder.date.setText(getItem(position).assignmentDate != null ? df.format(getItem(position).assignmentDate) : "");
			return rowView;
		}
	}

	/**
	 * The Class CityArrayAdapter.
	 */
	class CityArrayAdapter extends ArrayAdapter<String> {

		/** The m context. */
		private final Context mContext;

		/** The mi layout. */
		private final int miLayout;

		/** The text color. */
		private int textColor = 0;

		/**
		 * Instantiates a new city array adapter.
		 *
		 * @param context the context
		 * @param layout the layout
		 * @param textViewResourceId the text view resource id
		 * @param values the values
		 */
		public CityArrayAdapter(final Context context, final int layout, final int textViewResourceId, final ArrayList<String> values) {
			super(context, layout, textViewResourceId, values);
			mContext = context;
			miLayout = layout;
			TypedValue typedValue = new TypedValue();
			Resources.Theme theme = context.getTheme();
			// Same colour lookup as in SuburbArrayAdapter; textColor stays 0 unless the attribute
			// resolves to a colour.
			theme.resolveAttribute(R.attr.MA_themeDropDownTextColor, typedValue, true);
			int type = typedValue.type;
			if (type >= TypedValue.TYPE_FIRST_COLOR_INT && type <= TypedValue.TYPE_LAST_COLOR_INT) {
				textColor = typedValue.data;
			}
		}

		/* (non-Javadoc)
		 * @see android.widget.ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup)
		 */
		@Override
		public View getView(final int position, final View convertView, final ViewGroup parent) {
			SuburbViewHolder holder;
			View rowView;
			if (convertView == null) {
				holder = new SuburbViewHolder();
				LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				rowView = inflater.inflate(miLayout, null, true);
				holder.text = (TextView) rowView.findViewById(R.id.text1);
				holder.text.setTextColor(textColor);
				holder.imgDelete = (ImageView) rowView.findViewById(R.id.imgDelete);
				holder.imgDelete.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(final View v) {
						// Same offset as the suburb list: row n removes manager city n-1, and the
						// selection is kept on the same city or reset to row 0 if its own row was
						// deleted.
						int iPosition = (Integer) v.getTag();
						MinistryManager.getInstance(realm).removeCities(TerritoryAdder.this, iPosition - 1);
						createCityList();
						if (miLastSelectedCity == iPosition) {
							setCitySelection(0);
						} else if (miLastSelectedCity > iPosition) {
							setCitySelection(miLastSelectedCity - 1);
						}
						adapterCity.notifyDataSetChanged();
					}

				});
				rowView.setTag(holder);
			} else {
				rowView = convertView;
				holder = (SuburbViewHolder) convertView.getTag();
			}
			// Row 0 is the fixed add-city row, drawn bold with its icon hidden; the other rows
			// show their city name.
			if (position == 0) {
				holder.imgDelete.setVisibility(View.INVISIBLE);
				holder.text.setText(Html.fromHtml("<b>" + getString(R.string.titleAddCity) + "</b>"));
			} else {
				holder.imgDelete.setVisibility(View.VISIBLE);
				holder.text.setText(getItem(position));
			}
			holder.imgDelete.setTag(position);
			return rowView;
		}
	}

	/** The adapter. */
	ArrayAdapter<String> adapter = null;

	/** The adapter city. */
	ArrayAdapter<String> adapterCity = null;

	/** The alert dialog. */
	private AlertDialog alertDialog;

	/** The territory card. */
	private ImageView territoryCard;

	/** The cities alert dialog. */
	private AlertDialog citiesAlertDialog;

	/** The btn cities. */
	private SpinnerButton btnCities = null;

	/** The btn neighbourhood. */
	private SpinnerButton btnNeighbourhood = null;

	/** The create type. */
	private int createType = 1;

	/** The ml sts cities. */
	private ArrayList<String> mlstCities;

	/** The ml sts suburbs. */
	private ArrayList<String> mlstSuburbs;

	/** The m chk sort territory. */
	private CheckBox mchkSortTerritory;

	/** The mi last selected city. */
	private int miLastSelectedCity;

	/** The mi last selected neighbourhood. */
	private int miLastSelectedNeighbourhood;

	/** The mb is updating. */
	private boolean mbIsUpdating;

	/** The mb something changed. */
	private boolean mbSomethingChanged;

	/** The m territory. */
	private Territory				mTerritory;

	/** The ms territory card. */
	private String msTerritoryCard;

	/** The territory card placeholder. */
	private View territoryCardPlaceholder = null;

	/** The url in dialog. */
	private EditText urlInDialog;

	/** The view territory name. */
	private EditText viewTerritoryName = null;

	/* (non-Javadoc)
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// Every returning result, cancelled ones included, marks the form as changed before any
		// request code is examined.
		somethingChanged();
		// 14 is the request code given to the QR scanner in showImportTerritoryAssistant; the
		// scanned text goes into that dialog's URL field, held in urlInDialog.
		if (requestCode == 14) {
			// When the scanner library's parser returns null, the raw SCAN_RESULT extra is read
			// instead. An empty string there leaves the field untouched.
			IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
			if (scanResult != null) {
				if (scanResult.getContents() != null) {
					urlInDialog.setText(scanResult.getContents());
				}
			} else if (data != null) {
				if (data.hasExtra("SCAN_RESULT")) {
					String outString = data.getStringExtra("SCAN_RESULT");
					if (outString.length() != 0) {
						urlInDialog.setText(outString);
					}
				}
			}
		} else if (requestCode == 7) {
			// 7 is the camera capture started in selectImage. The photo was written to
			// msTerritoryCard, a path chosen before launch that survives recreation through the
			// TerritoryImage saved-state key.
			if (resultCode == RESULT_OK) {
				if (mTerritory != null) {
					mTerritory.setTerritoryCardPath(msTerritoryCard);
					updateTerritoryCard();
				}
			}
		} else if (requestCode == 8 || requestCode == 9) {
			if (resultCode == RESULT_OK && mTerritory != null) {
				Uri selectedImageUri = data.getData();
				if (null != selectedImageUri) {
					String picturePath;
					String[] filePathColumn = {MediaStore.Images.Media.DATA };
					Cursor cursor = getContentResolver().query(selectedImageUri, filePathColumn, null, null, null);
					if (cursor != null) {
						picturePath = null;
						try {
							// Some providers have no data column
							int columnIndex = cursor.getColumnIndexOrThrow(filePathColumn[0]);
							if (cursor.moveToFirst())
								picturePath = cursor.getString(columnIndex);
						} catch (IllegalArgumentException e) {
						}
						cursor.close();
					} else {
						// With no cursor at all, the URI's own path is used as the file path to
						// copy.
						picturePath = selectedImageUri.getPath();
					}
					if (picturePath != null) {
						// The extension is the text after the last dot, lowercased, so
						// "/x/IMG_01.JPG" gives "jpg". With no dot, lastIndexOf returns -1 and the
						// whole path becomes the extension.
						String extension = picturePath.substring(picturePath.lastIndexOf(".") + 1, picturePath.length()).toLowerCase();
						// The picked image is copied into a fresh file named for this territory,
						// so the card stays in place if the source file is moved or deleted.
						File image = StorageUtils.createNewTerritoryImageFile(this, mTerritory, extension);
						FileManager.copyFile(picturePath, image.getPath());
						mTerritory.setTerritoryCardPath(image.getPath());
					} else {
						String name = getFileName(selectedImageUri);
						if (name != null) {
							String extension = name.substring(name.lastIndexOf(".") + 1, name.length()).toLowerCase();
							File outputFile = StorageUtils.createNewTerritoryImageFile(this, mTerritory, extension);
							// Copies through the content resolver, since only a URI and its
							// display name are known here.
							FileManager.copyFile(TerritoryAdder.this, selectedImageUri, outputFile.getPath());
							mTerritory.setTerritoryCardPath(outputFile.getPath());
						}
					}
				}
				// The card view is refreshed for any OK result, including one whose URI was null.
				updateTerritoryCard();
			}
		} else if (requestCode == 10) {
			// 10 is the map creator started in selectImage; it returns the border points and the
			// path of the card it generated.
			if (resultCode == RESULT_OK && mTerritory != null) {
				ArrayList<LatLng> points = data.getParcelableArrayListExtra("TerriotryPoints");
				List<LatLngEx> exPoints = new ArrayList<LatLngEx>();
				// The LatLng points from the map activity are wrapped in LatLngEx, the type the
				// territory stores.
				for (LatLng latLng : points) {
					exPoints.add(new LatLngEx(latLng));
				}
				mTerritory.setTerritoryBorder(exPoints);
				String cardPath = data.getStringExtra("TerriotryCard");
				mTerritory.setTerritoryCardPath(cardPath);
			}
			// The card view is refreshed here even when the map result is not OK.
			updateTerritoryCard();
		} else if (requestCode == 4) {
			// Request 4 with an OK result rebuilds the neighbourhood list and replaces the picker
			// dialog and its adapter.
			if (resultCode == RESULT_OK) {
				this.setupSuburbs();
			}
		}
		// The base activity still receives every result after the local handling.
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Instantiates a new territory adder.
	 */
	public TerritoryAdder() {
		// Passes the screen's layout id to the base activity. Nothing has changed yet at
		// construction.
		super(R.layout.territoryadder);
		mbSomethingChanged = false;
	}

	/**
	 * Creates the city list.
	 */
	private void createCityList() {
		// Rebuilds mlstCities in place so adapters already wrapping it stay valid. Index 0 is
		// always the undefined entry and manager city i lands at i+1; if the manager returns null,
		// only that first entry remains.
		List<String> cities = MinistryManager.getInstance(realm).getCities();
		if (mlstCities == null) {
			mlstCities = new ArrayList<String>();
		} else {
			mlstCities.clear();
		}
		mlstCities.add(getString(R.string.strUndefined));
		if (cities != null) {
			for (String suburb : cities) {
				mlstCities.add(suburb);
			}
		}
	}

	/**
	 * Creates the suburb list.
	 */
	private void createSuburbList() {
		// Same layout as createCityList, for suburbs: the undefined entry first, then each manager
		// suburb shifted up by one.
		List<String> suburbs = MinistryManager.getInstance(realm).getSuburbs();
		Iterator<String> iterator = suburbs.iterator();
		if (mlstSuburbs == null) {
			mlstSuburbs = new ArrayList<String>();
		} else {
			mlstSuburbs.clear();
		}
		mlstSuburbs.add(getString(R.string.strUndefined));
		while (iterator.hasNext()) {
			String suburb = iterator.next();
			mlstSuburbs.add(suburb);
		}
	}

	/**
	 * Creates the territory.
	 */
	private void createTerritory() {
		// Copies the form onto mTerritory; streets with nothing in them are removed before saving.
		mTerritory.setName(viewTerritoryName.getText().toString());
		mTerritory.removeEmptyStreets();
		// Selection 0 leaves the existing region unchanged. Selection n takes manager suburb n-1,
		// so selection 2 stores the second suburb.
		if (miLastSelectedNeighbourhood > 0) {
			mTerritory.setRegion(MinistryManager.getInstance(realm).getSuburbs().get(miLastSelectedNeighbourhood - 1));
			// When editing, the region is also written to every person recorded as householder on
			// any visit in the territory. A householder id of 0 means none and is skipped.
			if (mbIsUpdating) {
				for (Street street : mTerritory.getStreets()) {
					for (Address address : street.getAddresses()) {
						for (Visit visit : address.getVisits()) {
							if (visit.getHouseHolder() != 0) {
								MinistryManager.getInstance(realm).getPerson(realm, visit.getHouseHolder())
										.setSuburb(new String(mTerritory.getRegion()));
							}
						}
					}
				}
			}
		}
		mTerritory.setShouldSort(mchkSortTerritory.isChecked());
		// The city follows the same rules as the region: selection 0 keeps it, and edits push it
		// to every householder on the territory's visits.
		if (miLastSelectedCity > 0) {
			mTerritory.setCity(MinistryManager.getInstance(realm).getCities().get(miLastSelectedCity - 1));
			if (mbIsUpdating) {
				for (Street street : mTerritory.getStreets()) {
					for (Address address : street.getAddresses()) {
						for (Visit visit : address.getVisits()) {
							if (visit.getHouseHolder() != 0) {
								MinistryManager.getInstance(realm).getPerson(realm, visit.getHouseHolder())
										.setCity(new String(mTerritory.getCity()));
							}
						}
					}
				}
			}
		}

		// New territories are added and edited ones updated. The caller gets RESULT_OK with the
		// territory id in the Territory extra.
		if (!mbIsUpdating) {
			MinistryManager.getInstance(realm).addTerritory(realm, mTerritory);
		} else {
			MinistryManager.getInstance(realm).updateTerritory(realm, mTerritory);
		}
		Intent resultIntent = new Intent();
		resultIntent.putExtra("Territory", mTerritory.getId());
		setResult(RESULT_OK, resultIntent);
		finish();
	}

	/**
	 * Show import list.
	 */
	private void showImportList() {
		// 3: import from Territory Assistant
		if (createType == 3) {
			// createType 3 asks for a URL or QR code; any other value downloads a list of
			// territories to pick from.
			showImportTerritoryAssistant();
		} else {
			showImportListTerritoryHelper();
		}
	}

	/**
	 * Show import list territory helper.
	 */
	private void showImportListTerritoryHelper() {
		// The spinner stays up during the list download and is shown again for the territory
		// download after a pick.
		final ProgressDialog progress = new ProgressDialog(this);
		progress.setMessage(getString(R.string.strDownloading));
		progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progress.setIndeterminate(true);
		progress.show();

		UrlDownloader.downloadTerritoryList(this, new UrlDownloader.TerritoryListDownloaderListener() {

			@Override
			public void onListDownloaded(final boolean suc, final List<UrlDownloader.UrlTerritory> territories) {
				try {
					// dismiss can throw IllegalArgumentException when the dialog's window is no
					// longer attached, for example after the activity was recreated during the
					// download; that case is ignored.
					progress.dismiss();
				} catch (IllegalArgumentException e) {
				}
				if (suc) {
					// An empty list only shows a toast, and no picker opens.
					if (territories.isEmpty()) {
						Toast.makeText(TerritoryAdder.this, getString(R.string.strNoTerritoryToDisplay),
								Toast.LENGTH_SHORT).show();
						return;
					}
					AlertDialog.Builder builder = new AlertDialog.Builder(TerritoryAdder.this);
					builder.setTitle(getString(R.string.strSelectTerritoryToImport));
					builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog, final int id) {
							dialog.dismiss();
						}
					});

					// Each row shows the name, then the label or the notes, then the assignment
					// date, as TerritoryListArrayAdapter lays them out.
					final ArrayAdapter<UrlDownloader.UrlTerritory> adapter = new TerritoryListArrayAdapter(
							TerritoryAdder.this,
							R.layout.territory_download_list_item,
							R.id.header,
							territories);
					builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int item) {
							// Picking a row closes the picker, reopens the same progress dialog
							// and downloads that entry's URL.
							dialog.dismiss();
							try {
								progress.show();
							} catch (IllegalArgumentException e) {
							}
							UrlDownloader.UrlTerritory t = adapter.getItem(item);
							downloadTerritory(t.url, progress);
						}
					});
					builder.create().show();
				} else {
					Toast.makeText(TerritoryAdder.this, getString(R.string.strFailedToDownloadList),
							Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/**
	 * Show import territory assistant.
	 */
	private void showImportTerritoryAssistant() {
		// The progress dialog is prepared here but shown only once a URL has been accepted.
		final ProgressDialog progress = new ProgressDialog(this);
		progress.setMessage(getString(R.string.strDownloading));
		progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progress.setIndeterminate(true);

		final LayoutInflater inflater = getLayoutInflater();
		View layout = inflater.inflate(R.layout.url_from_qr_scan_dlg, null);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.qr_code_ta);
		builder.setCancelable(true);
		// urlInDialog is kept in a field so onActivityResult can place a scanned QR code into it
		// while this dialog is open.
		urlInDialog = (EditText) layout.findViewById(R.id.editURL);
		View.OnClickListener cameraButtonListener = new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// The scanner is limited to QR codes with the beep off; its result returns under
				// request code 14.
				IntentIntegrator integrator = new IntentIntegrator(TerritoryAdder.this);
				integrator.setOrientationLocked(false);
				integrator.setRequestCode(14);
				integrator.setDesiredBarcodeFormats("QR_CODE");
				integrator.setPrompt(getString(R.string.qr_code_ta));
				integrator.setOrientationLocked(false);
				integrator.setBeepEnabled(false);
				integrator.initiateScan();
			}
		};
		layout.findViewById(R.id.scanQr).setOnClickListener(cameraButtonListener);

		builder.setPositiveButton(R.string.btnCreate, new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int id) {
				String url = urlInDialog.getText().toString();
				// The URL is accepted only when it is non-empty and contains "territoryassistant"
				// in any letter case. Anything else shows a toast, and the dialog closes without
				// downloading.
				if (url != null && !url.isEmpty() && url.toLowerCase().contains("territoryassistant")) {
					progress.show();
					downloadTerritory(url, progress);
				} else {
					Toast.makeText(TerritoryAdder.this, "Invalid Territory Adder URL", Toast.LENGTH_SHORT).show();
				}
				dialog.dismiss();
			}
		}).setNegativeButton(R.string.btnCancel, new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int id) {
				dialog.cancel();
			}
		});
		builder.setView(layout);
		builder.create().show();
	}

	/**
	 * Download territory.
	 *
	 * @param url the url
	 * @param progress the progress
	 */
	private void downloadTerritory(final String url, final ProgressDialog progress) {
		// The result arrives in the listener. When editing, only the name, border and URL are
		// taken from the download, so the existing territory keeps its id, streets and other data.
		// A new territory is replaced wholesale by the downloaded one.
		UrlDownloader.downloadUrl(url, TerritoryAdder.this, new UrlDownloader.UrlDownloaderListener() {

			@Override
			public void onUrlDownloaded(final boolean suc, final Territory t) {
				try {
					progress.dismiss();
				} catch (IllegalArgumentException e) {
				}
				if (suc) {
					if (mbIsUpdating) {
						mTerritory.setName(t.getName());
						mTerritory.setTerritoryBorder(t.getTerritoryBorder());
						mTerritory.setURL(url);
					} else {
						mTerritory = t;
					}
					// If the downloaded card file exists, it is copied into a new jpg file named
					// for this territory and the source file is deleted, so the card ends up under
					// the territory's own file name.
					if (mTerritory.getTerritoryCard() != null && new File(mTerritory.getTerritoryCard()).exists()) {
						File image = StorageUtils.createNewTerritoryImageFile(TerritoryAdder.this, mTerritory, "jpg");
						FileManager.copyFile(mTerritory.getTerritoryCard(), image.getPath());
						new File(mTerritory.getTerritoryCard()).delete();
						mTerritory.setTerritoryCardPath(image.getPath());
					}
					// The territory's city is added to the manager if new, and the list is rebuilt
					// before updateFromTerritory searches it, so the imported city can be
					// selected.
					MinistryManager.getInstance(realm).addCityIfNew(TerritoryAdder.this, mTerritory.getCity());
					createCityList();
					updateFromTerritory();
					Toast.makeText(TerritoryAdder.this, R.string.successfullyImportedTerritory,
							Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(TerritoryAdder.this, getString(R.string.strImportFail), Toast.LENGTH_SHORT)
							.show();
				}
			}
		});
	}

	/**
	 * Setup cities.
	 */
	private void setupCities() {
		// Builds the city picker once; onClick only shows it. Its adapter wraps mlstCities, which
		// later rebuilds refill in place.
		createCityList();
		ListView modeList = new ListView(this);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.titleCities));
		// mbIsLightTheme comes from the base activity. On dark themes a cache colour hint of 0,
		// which is transparent, keeps the list background unpainted while scrolling.
		if (mbIsLightTheme) {
			builder.setInverseBackgroundForced(true);
		} else {
			modeList.setCacheColorHint(0);
		}

		adapterCity = new CityArrayAdapter(this, R.layout.simple_1_line_dropdown_button, R.id.text1, mlstCities);
		modeList.setAdapter(adapterCity);
		modeList.setPadding(5, 0, 0, 0);
		modeList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(final AdapterView<?> arg0, final View arg1, final int pos, final long arg3) {
				String[] items = { getString(R.string.lblDelete) };
				// A long press on row 0 does nothing but still returns true, consuming the event
				// so no click follows.
				if (pos != 0) {
					AlertDialog.Builder builder = new AlertDialog.Builder(TerritoryAdder.this);
					builder.setTitle(getString(R.string.lblAction));
					builder.setItems(items, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int item) {
							// Same index offset and selection shift as the row's delete icon:
							// entry pos-1 is removed from the manager.
							MinistryManager.getInstance(realm).removeCities(TerritoryAdder.this, pos - 1);
							createCityList();
							if (miLastSelectedCity == pos) {
								setCitySelection(0);
							} else if (miLastSelectedCity > pos) {
								setCitySelection(miLastSelectedCity - 1);
							}
							adapterCity.notifyDataSetChanged();
						}

					});
					AlertDialog alertDialog = builder.create();
					alertDialog.show();
				}
				return true;
			}
		});
		modeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView<?> arg0, final View arg1, final int pos, final long arg3) {
				// Row 0 opens a text input dialog for a new city. Any other row selects that city
				// and closes the picker.
				if (pos == 0) {
					final Dialog dialog = new Dialog(TerritoryAdder.this);
					dialog.setContentView(R.layout.inputdialog);
					dialog.setTitle(getString(R.string.titleCities));
					final EditText text = (EditText) dialog.findViewById(R.id.inputText);
					text.setHint(getString(R.string.strCity));

					final Button button = (Button) dialog.findViewById(R.id.btnOK);
					button.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(final View v) {
							MinistryManager.getInstance(realm).addCityIfNew(TerritoryAdder.this, text.getText().toString());
							createCityList();
							// The selection moves to the manager's city count, which is the last
							// row of mlstCities because of the offset; with three cities, row 3 is
							// selected.
							setCitySelection(MinistryManager.getInstance(realm).getCities().size());
							adapterCity.notifyDataSetChanged();
							try {
								// Exceptions from dismiss are swallowed, so a dialog that is
								// already gone does not stop the add.
								dialog.dismiss();
							} catch (Exception e) {
							}
						}
					});
					dialog.show();

				} else {
					setCitySelection(pos);
					try {
						citiesAlertDialog.dismiss();
					} catch (Exception e) {
					}
				}
			}
		});

		// The ListView is attached after create, and the dialog is kept in citiesAlertDialog for
		// onClick to show.
		citiesAlertDialog = builder.create();
		citiesAlertDialog.setView(modeList);
	}

	/**
	 * Setup suburbs.
	 */
	private void setupSuburbs() {
		// Builds the neighbourhood picker the same way setupCities builds the city picker; a
		// second call, after request 4, replaces adapter and alertDialog.
		createSuburbList();
		ListView modeList = new ListView(this);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.territoryNeighborhood));
		if (mbIsLightTheme) {
			builder.setInverseBackgroundForced(true);
		} else {
			modeList.setCacheColorHint(0);
		}

		adapter = new SuburbArrayAdapter(this, R.layout.simple_1_line_dropdown_button, R.id.text1, mlstSuburbs);
		modeList.setAdapter(adapter);
		modeList.setPadding(5, 0, 0, 0);
		modeList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(final AdapterView<?> arg0, final View arg1, final int pos, final long arg3) {
				String[] items = { getString(R.string.lblDelete) };
				if (pos != 0) {
					AlertDialog.Builder builder = new AlertDialog.Builder(TerritoryAdder.this);
					builder.setTitle(getString(R.string.lblAction));
					builder.setItems(items, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int item) {
							MinistryManager.getInstance(realm).removeSuburb(TerritoryAdder.this, pos - 1);
							createSuburbList();
							if (miLastSelectedNeighbourhood == pos) {
								setSuburbSelection(0);
							} else if (miLastSelectedNeighbourhood > pos) {
								setSuburbSelection(miLastSelectedNeighbourhood - 1);
							}
							adapter.notifyDataSetChanged();
						}

					});
					AlertDialog alertDialog = builder.create();
					alertDialog.show();
				}
				return true;
			}
		});
		modeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView<?> arg0, final View arg1, final int pos, final long arg3) {
				// Row 0 adds a neighbourhood through an input dialog; this path also marks the
				// form as changed.
				if (pos == 0) {
					final Dialog dialog = new Dialog(TerritoryAdder.this);
					dialog.setContentView(R.layout.inputdialog);
					dialog.setTitle(getString(R.string.territoryNeighborhood));
					final EditText text = (EditText) dialog.findViewById(R.id.inputText);
					text.setHint(getString(R.string.territoryNeighborhood));

					final Button button = (Button) dialog.findViewById(R.id.btnOK);
					button.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(final View v) {
							MinistryManager.getInstance(realm).addSuburbIfNew(TerritoryAdder.this, text.getText().toString());
							createSuburbList();
							// The selection moves to the manager's suburb count, which is the last
							// row after the offset.
							setSuburbSelection(MinistryManager.getInstance(realm).getSuburbs().size());
							adapter.notifyDataSetChanged();
							somethingChanged();
							try {
								dialog.dismiss();
							} catch (Exception e) {
							}
						}
					});
					dialog.show();

				} else {
					// Picking a row selects it and closes the picker held in alertDialog.
					setSuburbSelection(pos);
					try {
						alertDialog.dismiss();
					} catch (Exception e) {
					}
				}
			}
		});

		alertDialog = builder.create();
		alertDialog.setView(modeList);
	}

	/**
	 * Select image.
	 */
	private void selectImage() {
		// Offers five card sources. Each option's code doubles as the request code of the activity
		// it starts, so onActivityResult can tell the sources apart.
		ListView modeList = new ListView(this);
		ArrayList<CommandListItem> options = new ArrayList<CommandListItem>();
		options.add(new CommandListActionItem(getString(R.string.strTakePhoto),
				R.drawable.select_camera, 7));
		options.add(new CommandListActionItem(getString(R.string.strSelectGallery),
				R.drawable.select_gallery, 8));
		options.add(new CommandListActionItem(getString(R.string.strBrowseImage),
				R.drawable.select_browse, 9));
		options.add(new CommandListActionItem(getString(R.string.strCreateMapCard),
				R.drawable.select_createmap, 10));
		options.add(new CommandListActionItem(getString(R.string.strNoCard),
				R.drawable.ic_action_discard_black, 11));
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.lblSelectTerritoryCard));
		if (mbIsLightTheme) {
			builder.setInverseBackgroundForced(true);
		} else {
			modeList.setCacheColorHint(0);
		}

		modeList.setAdapter(new CommandListAdaper(this, options));
		// The dialog is created before the listener is set so the listener can dismiss it.
		final AlertDialog alertDialog = builder.create();
		modeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
				alertDialog.dismiss();
				// Switches on the row id, which carries the option code given above.
				switch ((int) id) {
				case 7:
					Intent cameraPIckerIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					// The photo target is created first and its path kept in msTerritoryCard. The
					// camera gets a FileProvider URI with read and write grants rather than a raw
					// path. If no file could be made, the camera starts without an output target.
					File f = StorageUtils.createNewTerritoryImageFile(TerritoryAdder.this, mTerritory, "jpg");
					if (f != null) {
						msTerritoryCard = f.getPath();
						Uri uri = FileProvider.getUriForFile(TerritoryAdder.this, "com.caldanix.fieldservice.fileprovider", f);
						cameraPIckerIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
						cameraPIckerIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
					}
					// A camera launch denied by permissions surfaces as SecurityException; it is
					// reported by toast and written to the log.
					try {
						startActivityForResult(cameraPIckerIntent, 7);
					} catch (SecurityException e) {
						Toast.makeText(TerritoryAdder.this, R.string.permission_not_granted, Toast.LENGTH_SHORT).show();
						LogToSD.write(e.getMessage(), HelpFunctions.getStackTrace(e));
					}
					break;
				case 8:
					// The gallery pick is limited to images, and a chooser wraps it.
					Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					photoPickerIntent.setType("image/*");
					startActivityForResult(Intent.createChooser(photoPickerIntent, getString(R.string.lblSelectTerritoryCard)), 8);
					break;
				case 9:
					// Browsing accepts any openable type; updateTerritoryCard later decides by
					// extension whether the file is drawn as an image.
					Intent browse = new Intent(Intent.ACTION_GET_CONTENT);
					browse.setType("*/*");
					browse.addCategory(Intent.CATEGORY_OPENABLE);
					startActivityForResult(Intent.createChooser(browse, getString(R.string.lblSelectTerritoryCard)), 9);
					break;
				case 10:

					Intent i = new Intent(TerritoryAdder.this, MapCreatorActivity.class);
					// An existing border is sent as a LatLng list so the map editor starts from
					// it; an absent or empty border sends none.
					if (mTerritory.getTerritoryBorder() != null && !mTerritory.getTerritoryBorder().isEmpty()) {
						ArrayList<LatLng> lstPoints = new ArrayList<LatLng>();
						for (LatLngEx p : mTerritory.getTerritoryBorder()) {
							double lat = p.realmGet$latitude();
							double lng = p.realmGet$longitude();
							lstPoints.add(new LatLng(lat, lng));
						}
						i.putParcelableArrayListExtra("TerriotryPoints", lstPoints);
					}
					i.putExtra("TerriotryId", HelpFunctions.getTerritoryCardId(mTerritory));
					startActivityForResult(i, 10);
					break;
				case 11:
					// REMOVE MAP!
					mTerritory.setTerritoryCardPath(null);
					mTerritory.setTerritoryBorder(null);
					updateTerritoryCard();
					break;
				}
			}
		});
		alertDialog.setView(modeList);

		alertDialog.show();
	}

	/**
	 * Sets the city selection.
	 *
	 * @param index the new city selection
	 */
	private void setCitySelection(final int index) {
		// Clamps the index into the list: with 4 entries, 7 becomes 3 and -1 becomes 0. The button
		// shows that entry and the clamped index is stored.
		int iIndex = index;
		if (index >= mlstCities.size()) {
			iIndex = mlstCities.size() - 1;
		}
		// The lower bound is checked after the upper one, so even an empty list would end at index
		// 0.
		if (iIndex < 0) {
			iIndex = 0;
		}
		btnCities.setText(mlstCities.get(iIndex));
		miLastSelectedCity = iIndex;
	}

	/**
	 * Sets the suburb selection.
	 *
	 * @param index the new suburb selection
	 */
	private void setSuburbSelection(final int index) {
		int iIndex = index;
		// Before setupSuburbs has built the list, only the stored index is reset to 0.
		if (mlstSuburbs != null) {
			if (index >= mlstSuburbs.size()) {
				iIndex = mlstSuburbs.size() - 1;
			}
			if (iIndex < 0) {
				iIndex = 0;
			}
			btnNeighbourhood.setText(mlstSuburbs.get(iIndex));
			miLastSelectedNeighbourhood = iIndex;
		} else {
			miLastSelectedNeighbourhood = 0;
		}
	}

	/**
	 * Something changed.
	 */
	private void somethingChanged() {
		// The flag is set here and carried across recreation under the SomethingChanged key.
		mbSomethingChanged = true;
	}

	/**
	 * Update from territory.
	 */
	private void updateFromTerritory() {
		// Fills the form from mTerritory. Matching is case-insensitive and the loops never stop
		// early, so when names repeat the last match wins. Manager entry i selects row i+1, and
		// when nothing matches the current selection stays.
		viewTerritoryName.setText(mTerritory.getName());
		List<String> suburbs = MinistryManager.getInstance(realm).getSuburbs();
		for (int i = 0; i < suburbs.size(); i++) {
			String suburb = suburbs.get(i);
			if (suburb.compareToIgnoreCase(mTerritory.getRegion()) == 0) {
				setSuburbSelection(i + 1);
			}
		}

		List<String> cities = MinistryManager.getInstance(realm).getCities();
		for (int i = 0; i < cities.size(); i++) {
			String city = cities.get(i);
			if (city.compareToIgnoreCase(mTerritory.getCity()) == 0) {
				setCitySelection(i + 1);
			}
		}
		// The card view is refreshed last, after the name and both selections.
		updateTerritoryCard();
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Saved state takes priority over the intent. On first start the intent supplies
		// IsEditing, CreateType and a territory id that is loaded from MinistryManager.
		Intent intent = getIntent();
		if (savedInstanceState != null) {
			mbIsUpdating = savedInstanceState.getBoolean("IsEditing");
			if (mTerritory == null) {
				if (savedInstanceState.containsKey("Territory")) {
					mTerritory = savedInstanceState.getParcelable("Territory");
				}
			}
			if (savedInstanceState.containsKey("CreateType")) {
				createType = savedInstanceState.getInt("CreateType", 1);
			}
			mbSomethingChanged = savedInstanceState.getBoolean("SomethingChanged");
		} else {
			if (intent.hasExtra("IsEditing")) {
				mbIsUpdating = intent.getBooleanExtra("IsEditing", false);
			}
			if (intent.hasExtra("CreateType")) {
				createType = intent.getIntExtra("CreateType", 1);
			}
			if (mTerritory == null) {
				if (intent.hasExtra("Territory")) {
					mTerritory = MinistryManager.getInstance(realm).getTerritory(intent.getLongExtra("Territory", 0));
				}
			}
		}
		// 1: created manually, 3: import from Territory Assistant
		if (createType == 1) {
			// Mode 1 hides the import section; mode 3 relabels the import button. Any other mode
			// keeps the layout's default label.
			findViewById(R.id.importLayout).setVisibility(View.GONE);
		} else if (createType == 3) {
			((TextView) findViewById(R.id.btnImportTerritory)).setText(R.string.import_from_territory_assistant);
		}

		// The activity itself handles clicks on both picker buttons and both card views; see
		// onClick.
		btnNeighbourhood = (SpinnerButton) findViewById(R.id.btnNeighbourhood);
		btnCities = (SpinnerButton) findViewById(R.id.btnCity);
		btnNeighbourhood.setOnClickListener(this);
		btnCities.setOnClickListener(this);
		territoryCardPlaceholder = findViewById(R.id.territoryCardPlaceholder);
		territoryCardPlaceholder.setOnClickListener(this);
		territoryCard = (ImageView) findViewById(R.id.territoryCard);
		territoryCard.setOnClickListener(this);

		viewTerritoryName = (EditText) findViewById(R.id.edtTerritoryName);
		mchkSortTerritory = (CheckBox) findViewById(R.id.chkSortTerritory);

		findViewById(R.id.btnImportTerritory).setOnClickListener(view -> showImportList());

		mchkSortTerritory = (CheckBox) findViewById(R.id.chkSortTerritory);
		// Checkbox changes write straight into mTerritory, so mTerritory must be assigned before
		// any setChecked call below.
		mchkSortTerritory.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
				mTerritory.setShouldSort(isChecked);
				somethingChanged();
			}
		});

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// The title depends on mbIsUpdating, so the edit flag has to be read first.
		getSupportActionBar().setTitle(mbIsUpdating ? R.string.strEditTerritory : R.string.titleAddTerritory);

		// Lists and dialogs are built before any selection is set, because the setters read
		// mlstSuburbs, mlstCities and the buttons. updateFromTerritory below then overrides the
		// default row 0.
		setupSuburbs();
		setSuburbSelection(0);
		setupCities();
		setCitySelection(0);

		// A new territory starts with sorting on; an existing one shows its stored flag.
		if (mTerritory == null) {
			mTerritory = new Territory();
			mchkSortTerritory.setChecked(true);

		} else {
			updateFromTerritory();
			mchkSortTerritory.setChecked(mTerritory.shouldSort());

		}
		if (mbSomethingChanged) {
			somethingChanged();
		}

		// The watcher is attached last, so the name filled in by updateFromTerritory during
		// startup does not itself count as a change.
		viewTerritoryName.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(final Editable arg0) {
			}

			@Override
			public void beforeTextChanged(final CharSequence arg0, final int arg1, final int arg2, final int arg3) {
			}

			@Override
			public void onTextChanged(final CharSequence arg0, final int arg1, final int arg2, final int arg3) {
				somethingChanged();
			}

		});

	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		// Save action with id 12, always shown in the action bar and handled in
		// onOptionsItemSelected.
		MenuItem saveItem = menu.add(0, 12, 1, R.string.lblSave);
		MenuItemCompat.setShowAsAction(saveItem, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
		return super.onCreateOptionsMenu(menu);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
	 */
	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		// Back asks only when the territory has at least one street. Yes saves through
		// createTerritory, which finishes the activity itself, and No leaves without saving. With
		// no streets the default back handling applies.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mTerritory.getStreets().size() > 0) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(getString(mbIsUpdating ? R.string.strSaveTerritory : R.string.strCreateTerritory))
						.setCancelable(false)
						.setPositiveButton(getString(R.string.strYes), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog, final int id) {
								createTerritory();
							}
						}).setNegativeButton(getString(R.string.strNo), new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialog, final int id) {
								dialog.cancel();
								finish();
							}
						});
				AlertDialog alert = builder.create();
				alert.show();
				// Returning true consumes the key so the activity stays open while the dialog is
				// up.
				return true;
			}

		}
		return super.onKeyDown(keyCode, event);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// Up navigation follows the same street check as back, and item 12 saves and finishes.
		// Every item is then passed on to the base class.
		switch (item.getItemId()) {
		case 13:
			finish();
			break;
		case android.R.id.home:
			if (mTerritory.getStreets().size() > 0) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(getString(mbIsUpdating ? R.string.strSaveTerritory : R.string.strCreateTerritory))
						.setCancelable(false)
						.setPositiveButton(getString(R.string.strYes), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog, final int id) {
								createTerritory();
								finish();
							}
						}).setNegativeButton(getString(R.string.strNo), new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialog, final int id) {
								dialog.cancel();
								finish();
							}
						});
				AlertDialog alert = builder.create();
				alert.show();
			} else {
				finish();
			}

			break;
		case 12:
			createTerritory();
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onRestoreInstanceState(android.os.Bundle)
	 */
	@Override
	public void onRestoreInstanceState(final Bundle savedInstanceState) {
		// Runs after onCreate. Stored selections are reapplied only when above 0, since onCreate
		// already set row 0 or the territory's own values. msTerritoryCard is restored here so a
		// camera result after recreation still finds its target path.
		super.onRestoreInstanceState(savedInstanceState);
		if (savedInstanceState != null) {
			mbIsUpdating = savedInstanceState.getBoolean("IsEditing");
			miLastSelectedNeighbourhood = savedInstanceState.getInt("Suburb");
			if (miLastSelectedNeighbourhood > 0) {
				setSuburbSelection(miLastSelectedNeighbourhood);
			}
			msTerritoryCard = savedInstanceState.getString("TerritoryImage");
			if (mTerritory == null) {
				mTerritory = savedInstanceState.getParcelable("Territory");
			}
			mbSomethingChanged = savedInstanceState.getBoolean("SomethingChanged");
			miLastSelectedCity = savedInstanceState.getInt("City");
			if (miLastSelectedCity > 0) {
				setCitySelection(miLastSelectedCity);
			}
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
	 */
	@Override
	public void onSaveInstanceState(final Bundle outState) {
		// These keys must match those read in onCreate and onRestoreInstanceState; the territory
		// itself is stored as a parcelable.
		outState.putInt("Suburb", miLastSelectedNeighbourhood);
		outState.putBoolean("IsEditing", mbIsUpdating);
		outState.putString("TerritoryImage", msTerritoryCard);
		outState.putParcelable("Territory", mTerritory);
		outState.putBoolean("SomethingChanged", mbSomethingChanged);
		outState.putInt("City", miLastSelectedCity);
		outState.putInt("CreateType", createType);
		super.onSaveInstanceState(outState);
	}

	/* (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(final View v) {
		// The card views open the image source picker. Any exception there is logged and shown as
		// an alert crouton.
		if (v.getId() == R.id.territoryCardPlaceholder || v.getId() == R.id.territoryCard) {
			try {
				selectImage();
			} catch (Exception e) {
				LogToSD.write("Camera 1", (e.getCause() != null ? e.getCause() : e).toString());
				Crouton.makeText(this, getString(R.string.errCameraPath), Style.ALERT).show();
			}
		} else if (v == btnNeighbourhood) {
			// Both picker dialogs were built in onCreate, so a click only shows them.
			alertDialog.show();
		} else if (v == btnCities) {
			citiesAlertDialog.show();
		}
	}

	/**
	 * Gets the file name.
	 *
	 * @param uri the uri
	 * @return the file name
	 */
	public String getFileName(final Uri uri) {
		// Returns the DISPLAY_NAME of the query's first row, or "" when there is no row. The
		// cursor is closed in finally whatever happens.
		String result = "";
		Cursor cursor = getContentResolver().query(uri, null, null, null, null);
		try {
			if (cursor != null && cursor.moveToFirst()) {
				result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return result;
	}

	/**
	 * Update territory card.
	 */
	private void updateTerritoryCard() {
		// With a path from HelpFunctions, the card replaces the placeholder: image extensions are
		// decoded asynchronously into territoryCard at 100dp converted to pixels, and other
		// extensions show a generic card drawable. With no path, the placeholder is shown instead.
		String s = HelpFunctions.getTerritoryCard(mTerritory, this);
		if (s != null && !s.isEmpty()) {
			// Same last-dot rule as in onActivityResult: "map.PNG" gives "png".
			String extension = s.substring(s.lastIndexOf(".") + 1, s.length()).toLowerCase();
			if (extension.equals("jpg") || extension.equals("png") || extension.equals("gif")
					|| extension.equals("jpeg")) {
				// The decode task starts only when the file exists on disk.
				if (new File(s).exists()) {
					TerritoryListFragment.BitmapWorkerTask task = new TerritoryListFragment.BitmapWorkerTask(
							territoryCard, (int) HelpFunctions.pxFromDp(this, 100));
					task.execute(s);
				}
			} else {
				territoryCard.setImageResource(R.drawable.unknown_territory_card);
			}
			territoryCard.setVisibility(View.VISIBLE);
			territoryCardPlaceholder.setVisibility(View.GONE);
		} else {
			territoryCard.setVisibility(View.GONE);
			territoryCardPlaceholder.setVisibility(View.VISIBLE);
		}
	}
}
