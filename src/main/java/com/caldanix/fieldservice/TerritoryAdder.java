/*
 * Runs a screen that creates a new territory or edits one passed in, letting the user set its
 * name, suburb, city, sort flag and a card image or map border, or fill it from a downloaded
 * territory list. The working Territory is taken from saved state or the launching intent, edited
 * in place by the view listeners and the activity results, and written through MinistryManager by
 * createTerritory. Suburbs and cities are each held in a local list whose row 0 is a prompt, so a
 * row position p always maps to manager index p - 1. setupSuburbs and setupCities must run before
 * any selection call or button click, because they build those lists and the dialogs that show
 * them.
 */
package com.caldanix.fieldservice;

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
import com.caldanix.fieldservice.helpfunctions.FileManager;
import com.caldanix.fieldservice.helpfunctions.HelpFunctions;
import com.caldanix.fieldservice.helpfunctions.LogToSD;
import com.caldanix.fieldservice.helpfunctions.UrlDownloader;
import com.caldanix.fieldservice.internal.Address;
import com.caldanix.fieldservice.internal.LatLngEx;
import com.caldanix.fieldservice.internal.MinistryManager;
import com.caldanix.fieldservice.internal.Street;
import com.caldanix.fieldservice.internal.Territory;
import com.caldanix.fieldservice.internal.Visit;
import com.caldanix.fieldservice.ui.CommandListActionItem;
import com.caldanix.fieldservice.ui.CommandListAdaper;
import com.caldanix.fieldservice.ui.CommandListItem;
import com.caldanix.fieldservice.ui.MinistryAssistantActivity;
import com.caldanix.fieldservice.ui.SpinnerButton;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.parceler.Parcels;

/**
 * The activity is its own click listener for the card views and the two spinner buttons, and
 * onClick tells them apart by view id or identity.
 */
public class TerritoryAdder extends MinistryAssistantActivity implements View.OnClickListener
{
	/**
	 * The territory being edited; it is replaced wholesale by a download only when not updating,
	 * and createTerritory persists it.
	 */
	private Territory mTerritory ;
	/**
	 * Camera output path, chosen before the capture intent starts and read back when request 7
	 * returns, since the result intent does not carry it.
	 */
	private String msTerritoryCard ;
	private SpinnerButton btnNeighbourhood = null ;
	private SpinnerButton btnCities = null ;
	private EditText viewTerritoryName = null;
	private CheckBox mchkSortTerritory ;
	private View territoryCardPlaceholder = null ;
	private ImageView territoryCard ;
	/**
	 * Set by somethingChanged and carried through saved state; nothing in this class clears it.
	 */
	private boolean mbSomethingChanged = false;
	/**
	 * Row index into mlstSuburbs, where 0 means the prompt row and no suburb chosen.
	 */
	private int miLastSelectedNeighbourhood ;
	private ArrayList<String> mlstSuburbs ;
	/**
	 * Row index into mlstCities, with the same prompt-at-0 rule as the suburb index.
	 */
	private int miLastSelectedCity ;
	private ArrayList<String> mlstCities ;
	private boolean 	mbIsUpdating ;
	/**
	 * Suburb picker, built once by setupSuburbs and shown from onClick.
	 */
	private AlertDialog alertDialog;
	private AlertDialog citiesAlertDialog;
	/**
	 * Adapters keep a reference to mlstCities and mlstSuburbs, so rebuilding those lists in place
	 * and calling notifyDataSetChanged refreshes the open dialogs.
	 */
	ArrayAdapter<String> adapterCity = null;
	ArrayAdapter<String> adapter = null;

	///////////////////////////////////////////////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////////////////////////////
	public TerritoryAdder()
	{
		super(2131493143);
	}

    ///////////////////////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Saved state wins over the intent, so a rotated screen keeps the user's edits instead of
        // reloading the territory that was passed in.
        super.onCreate(savedInstanceState) ;

		Intent intent = getIntent() ;

        if(savedInstanceState != null)
        {
            mbIsUpdating = savedInstanceState.getBoolean("IsEditing");
            // Saved territories are wrapped with Parceler, so they must be unwrapped to get the
            // Territory back.
            if( mTerritory == null && savedInstanceState.containsKey("Territory"))
                mTerritory = Parcels.unwrap(savedInstanceState.getParcelable("Territory"));
            mbSomethingChanged = savedInstanceState.getBoolean("SomethingChanged") ;
        }
        else
        {
			if(intent.hasExtra("IsEditing"))
            	mbIsUpdating = intent.getBooleanExtra("IsEditing", false) ;
			if(mTerritory == null && intent.hasExtra("Territory") )
				mTerritory = Parcels.unwrap(intent.getParcelableExtra("Territory"));
        }

		// The click listeners below are attached before the dialogs exist; a click on a spinner
		// button only works once setupSuburbs and setupCities have run further down.
		btnNeighbourhood = (SpinnerButton)findViewById( R.id.btnSuburbs );
		btnCities = (SpinnerButton)findViewById( R.id.btnCities );

		btnNeighbourhood.setOnClickListener( this ) ;
		btnCities.setOnClickListener( this ) ;
		territoryCardPlaceholder = (View) findViewById( R.id.teritoryCardPlaceholder ) ;
		territoryCardPlaceholder.setOnClickListener( this ) ;
		territoryCard = (ImageView) findViewById(R.id.territoryImageView) ;
        territoryCard.setOnClickListener(this);
        viewTerritoryName = (EditText) findViewById(R.id.editTextTerritoryName) ;
		mchkSortTerritory = (CheckBox) findViewById( R.id.chkSorted ) ;

		findViewById(R.id.btnDownladTerritory ).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showImportList();
			}
		});

		mchkSortTerritory = (CheckBox)findViewById( R.id.chkSorted ) ;
		// The listener is attached before setChecked is called below, so when that call changes
		// the box state it already writes the sort flag into mTerritory and marks the form
		// changed.
		mchkSortTerritory.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mTerritory.setShouldSort(isChecked);
				somethingChanged();
			}
		});

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle( mbIsUpdating ? R.string.title_update_territory : R.string.title_add_territory ) ;
		// Lists and dialogs must exist before any selection call, because setCitySelection reads
		// mlstCities without a null check; the selections start on the prompt row and
		// updateFromTerritory may move them.
		setupSuburbs();
		setSuburbSelection(0);
		setupCities();
		setCitySelection(0);

		// A new territory defaults to sorted; an existing one copies its name, suburb, city and
		// card into the views.
		if( mTerritory == null  )
		{
			mTerritory = new Territory() ;
			mchkSortTerritory.setChecked(true);
		}
		else
		{
			updateFromTerritory() ;
			mchkSortTerritory.setChecked( mTerritory.shouldSort() );
		}


        // Re-marks the form as changed after a restore, since the listener calls above can also
        // set the flag.
        if( mbSomethingChanged )
        	somethingChanged();

		// The watcher is attached only after updateFromTerritory fills the name, so loading an
		// existing territory does not count as a change on its own.
		viewTerritoryName.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				somethingChanged();
			}

			@Override
			public void afterTextChanged(Editable s) {

			}

		});

    }

	/**
	 * Pushes the territory's fields into the views. Region and city are matched case-insensitively
	 * against the manager lists, and a match at index i selects row i + 1 because row 0 is the
	 * prompt; for suburbs [North, South] and region "south" the selection becomes row 2. The loops
	 * do not stop at a match, so the last match wins, and no match leaves the selection as it was.
	 */
	private void updateFromTerritory() {
		viewTerritoryName.setText( mTerritory.getName() );
		List<String> lstSuburbs = MinistryManager.getInstance(realm).getSuburbs() ;
		if( lstSuburbs.size() > 0 ) {
			for (int i = 0; i < lstSuburbs.size(); i++) {
				if (lstSuburbs.get(i).compareToIgnoreCase(mTerritory.getRegion()) == 0) {
					setSuburbSelection(i + 1);
				}
			}
		}
		List<String> lstCities = MinistryManager.getInstance(realm).getCities() ;
		if( lstCities != null && lstCities.size() > 0 ) {
			for (int i = 0; i < lstCities.size(); i++) {
				if (lstCities.get(i).compareToIgnoreCase(mTerritory.getCity()) == 0) {
					setCitySelection(i + 1);
				}
			}
		}

		updateTerritoryCard();
	}

	/**
	 * Downloads the list of territories, shows it in a dialog, and on a pick downloads that
	 * territory and merges it into mTerritory. The same progress dialog is shown for both
	 * downloads.
	 */
	private void showImportList() {

		final ProgressDialog dlgProgress = new ProgressDialog(this);
		dlgProgress.setMessage( getString( R.string.territory_list_download ) ) ;
		dlgProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dlgProgress.setIndeterminate(true);
		dlgProgress.show();

		UrlDownloader.downloadTerritoryList( this, new UrlDownloader.TerritoryListDownloaderListener() {
			@Override
			public void onListDownloaded(boolean bResponse, final List<UrlDownloader.UrlTerritory> lstProps ) {

				// Dismissal is wrapped because the dialog's window may already be detached when
				// the callback arrives; the exception is ignored.
				try {
					dlgProgress.dismiss();
				}
				catch (IllegalArgumentException ex)
				{

				}

				if(bResponse) {
					if (lstProps.isEmpty()) {
						Toast.makeText(TerritoryAdder.this, getString(R.string.territory_list_empty), Toast.LENGTH_SHORT).show();
						return;
					}

					AlertDialog.Builder builder = new AlertDialog.Builder(TerritoryAdder.this);

					builder.setTitle(getString(R.string.icon_text_org_import_item_url_title));
					builder.setNegativeButton(net.simonvt.timepicker.R.string.cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});

					final ArrayAdapter<UrlDownloader.UrlTerritory> adapter = new TerritoryListArrayAdapter(TerritoryAdder.this, R.layout.territory_list_item, R.id.txtHeader, lstProps);

					builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							try {
								dlgProgress.show();
							} catch (IllegalArgumentException ex) { }
							final UrlDownloader.UrlTerritory newProp = adapter.getItem(which);
							UrlDownloader.downloadUrl( newProp.url, TerritoryAdder.this, new UrlDownloader.UrlDownloaderListener() {
								@Override
								public void onUrlDownloaded(boolean bResponse, Territory property) {
									try {
										dlgProgress.dismiss();
									} catch (IllegalArgumentException ex) {}
									if (bResponse) {
										// When editing, only name, border and source URL are taken
										// over, so the existing id, streets and visits stay; a new
										// territory is replaced wholesale by the downloaded one.
										if (mbIsUpdating) {
											mTerritory.setName(property.getName());
											mTerritory.setTerritoryBorder(property.getTerritoryBorder());
											mTerritory.setURL(newProp.url);
										} else
											mTerritory = property;
										// A downloaded card file is copied to the path
										// HelpFunctions.getImageFile gives for this territory, the
										// original is deleted, and the territory is pointed at the
										// copy.
										if (mTerritory.getTerritoryCard() != null) {
											File f = new File(mTerritory.getTerritoryCard());
											if (f.exists()) {
												File newFile = HelpFunctions.getImageFile(mTerritory, "jpg");
													FileManager.copyFile(
															mTerritory.getTerritoryCard(), newFile.getPath());
												new File(mTerritory.getTerritoryCard()).delete();
												mTerritory.setTerritoryCardPath(newFile.getPath());
											}
										}
										// The downloaded city is registered first and the local
										// list rebuilt, so updateFromTerritory can find and select
										// it.
										MinistryManager.getInstance(realm).addCityIfNew(TerritoryAdder.this, mTerritory.getCity());
										createCityList();
										updateFromTerritory();
										Toast.makeText(TerritoryAdder.this, getString(R.string.teritory_downlod_success), Toast.LENGTH_SHORT).show();
									} else
										Toast.makeText(TerritoryAdder.this, getString(R.string.error_territory_url_download), Toast.LENGTH_SHORT).show();


								}
							});
						}
					});
					AlertDialog alert = builder.create();
					alert.show();


				}
				else
					Toast.makeText( TerritoryAdder.this, getString(R.string.error_territory_list_download),
							Toast.LENGTH_SHORT).show();

			}
		});
	}

    /**
     * Only sets the dirty flag; it is saved with the instance state and not read anywhere else
     * here.
     */
    private void somethingChanged()
    {
        mbSomethingChanged = true ;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////////////////////////
    static class SuburbViewHolder
    {
        TextView text ;
        ImageView imgDelete ;
    }

    //////////////////////////////////////////////////////
    //////////////////////////////////////////////////////
    @Override
    public boolean onCreateOptionsMenu(final Menu menu)
    {
        // Item id 12 is the save action handled in onOptionsItemSelected; SHOW_AS_ACTION_ALWAYS
        // keeps it in the action bar.
        final MenuItem miGo = menu.add( Menu.NONE, 12, 1, R.string.title_activity_update_territory ) ;
        MenuItemCompat.setShowAsAction(miGo, MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu) ;
    }

    //////////////////////////////////////////////////////
    //////////////////////////////////////////////////////
    @Override
    public boolean onOptionsItemSelected(final MenuItem pItem)
    {
		// Up navigation only asks about saving when the territory has streets; with none it just
		// closes.
		switch (pItem.getItemId())
		{
			case android.R.id.home:
				if( mTerritory.getStreets().size() > 0 ) {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setMessage(getString( mbIsUpdating ? R.string.session_leave_edit_session : R.string.session_leave_new_session))
							.setCancelable(false)
							.setPositiveButton(getString( R.string.session_save_and_exit ), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									// createTerritory already calls finish, so the finish after it
									// has no extra effect on the result set.
									createTerritory();
									TerritoryAdder.this.finish();
								}
							})
							.setNegativeButton(getString( R.string.session_exit ), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();
									TerritoryAdder.this.finish();
								}
							});
					AlertDialog alert = builder.create();
					alert.show();
				}
				else
					TerritoryAdder.this.finish();
			break;
            case 12:
				// Saves without asking, then closes; the result intent set by createTerritory
				// carries the territory id.
				createTerritory();
				TerritoryAdder.this.finish();
				break;
			case 13:
				TerritoryAdder.this.finish();
				break;
			default:
				break;
		}

        // Every case falls through to the superclass, so its return value is what the menu system
        // gets.
        return super.onOptionsItemSelected(pItem) ;
    }

	/**
	 * Clamps the row into the list and shows its text. With the prompt and two suburbs (size 3), a
	 * request for row 5 becomes row 2 and a request for -1 becomes row 0. Before the list exists,
	 * only the index is reset to 0.
	 */
	private void setSuburbSelection( int iSuburb )
	{
		if( mlstSuburbs != null ) {
			if (iSuburb >= mlstSuburbs.size())
				iSuburb = mlstSuburbs.size() - 1;
			if (iSuburb < 0)
				iSuburb = 0;
			btnNeighbourhood.setText(mlstSuburbs.get(iSuburb));
			miLastSelectedNeighbourhood = iSuburb;
		}
		else
			miLastSelectedNeighbourhood = 0 ;
	}

	/**
	 * Same clamp as setSuburbSelection but with no null check, so createCityList must have run
	 * first; the list is never empty because it always holds the prompt.
	 */
	private void setCitySelection( int iCity )
	{
		if( iCity >= mlstCities.size() )
			iCity = mlstCities.size() - 1 ;
		if(iCity < 0 )
			iCity = 0 ;
		btnCities.setText( mlstCities.get(iCity) );
		miLastSelectedCity = iCity ;
	}

    /**
     * Rebuilds the city rows in place: the prompt at row 0, then the manager's cities in order.
     * Clearing instead of replacing keeps the instance that adapterCity already holds.
     */
    private void createCityList()
    {
        List<String> lstCities = MinistryManager.getInstance(realm).getCities() ;
        if( mlstCities == null )
			mlstCities = new ArrayList<String>() ;
		else
			mlstCities.clear() ;
        mlstCities.add( getString( R.string.option_select_city ) ) ;
        if( lstCities != null )
		{
			for (String city : lstCities) {
				mlstCities.add(city);
			}
		}
    }

	/**
	 * Suburb counterpart of createCityList, also rebuilt in place for the adapter; unlike the city
	 * version it loops over getSuburbs without a null check.
	 */
	private void createSuburbList()
	{
		List<String> lstSuburbs = MinistryManager.getInstance(realm).getSuburbs() ;
		if( mlstSuburbs == null )
			mlstSuburbs = new ArrayList<String>() ;
		else
			mlstSuburbs.clear() ;
		mlstSuburbs.add( getString( R.string.option_select_city ) ) ;
		for (String suburb : lstSuburbs) {
			mlstSuburbs.add(suburb);
		}
	}

    ///////////////////////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////////////////////////
    class SuburbArrayAdapter extends ArrayAdapter<String>
    {
        private final Context mContext;
        private final int miLayout;
        private int textColor = 0;

        public SuburbArrayAdapter(Context context, int resource, int textViewResourceId, ArrayList<String> objects)
        {
            super(context, resource, textViewResourceId, objects);

            mContext = context ;
            miLayout = resource ;
            TypedValue typedValue = new TypedValue();
            Resources.Theme theme = context.getTheme();
            // The text color comes from the theme attribute; only a color value is used, and
            // anything else leaves it at 0.
            theme.resolveAttribute(R.attr.suburb_text_color, typedValue, true);
            if (typedValue.type >= TypedValue.TYPE_FIRST_COLOR_INT && typedValue.type <= TypedValue.TYPE_LAST_COLOR_INT)
                textColor = typedValue.data ;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            View rowView;
            //Row optimization here
            if (convertView == null)
            {
                final SuburbViewHolder holder = new SuburbViewHolder() ;
                LayoutInflater inflater = (LayoutInflater) mContext.getSystemService( Context.LAYOUT_INFLATER_SERVICE ) ;
                // Rows are inflated without a parent, so layout params from the row layout's root
                // are not applied.
                rowView = inflater.inflate(miLayout, null, true) ;
                holder.text = (TextView) rowView.findViewById(R.id.txtText) ;
                holder.text.setTextColor(textColor);
                holder.imgDelete = (ImageView) rowView.findViewById(R.id.imgDel) ;
                holder.imgDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v)
                    {
                        // The tag is the row position set at the end of getView, so p - 1 is the
                        // manager index of the suburb to remove.
                        final int p = (Integer)v.getTag();
                        MinistryManager.getInstance(realm).removeSuburb( TerritoryAdder.this, p - 1);
                        createSuburbList() ;
                        // Deleting the selected row falls back to the prompt. Deleting an earlier
                        // row moves the selection back one row, and setSuburbSelection clamps the
                        // result to the list.
                        if( miLastSelectedNeighbourhood == p )
                            setSuburbSelection(0);
                        else if( miLastSelectedNeighbourhood > p )
                            setSuburbSelection( miLastSelectedNeighbourhood - 1 );
                        adapter.notifyDataSetChanged() ;
                    }
                });
                rowView.setTag( holder );
            }
            else
            {
                rowView = convertView;
            }

            SuburbViewHolder holder = (SuburbViewHolder) rowView.getTag() ;

            if(position == 0)
            {
                holder.imgDelete.setVisibility(View.INVISIBLE) ;
                holder.text.setText( Html.fromHtml("<b>" + TerritoryAdder.this.getString( R.string.dlg_btn_new) + "</b>") );
            }
            else
            {
                holder.imgDelete.setVisibility(View.VISIBLE) ;
                holder.text.setText( getItem( position ) );
            }

            // The tag is refreshed on every bind because recycled rows move to new positions, and
            // the delete handler relies on it.
            holder.imgDelete.setTag(position) ;
            return rowView;
        }
    }



	/**
	 * City version of the suburb row adapter, with the same row-0 rule, tagging and delete
	 * handling against the city list.
	 */
	class CityArrayAdapter extends ArrayAdapter<String>
	{
		private final Context mContext;
		private final int miLayout;
		private int textColor = 0 ;

		public CityArrayAdapter(Context context, int resource, int textViewResourceId, ArrayList<String> objects)
		{
			super(context, resource, textViewResourceId, objects);

			mContext = context ;
			miLayout = resource ;
			TypedValue typedValue = new TypedValue();
			Resources.Theme theme = context.getTheme();
			theme.resolveAttribute(R.attr.suburb_text_color, typedValue, true);
			if (typedValue.type >= TypedValue.TYPE_FIRST_COLOR_INT && typedValue.type <= TypedValue.TYPE_LAST_COLOR_INT)
				textColor = typedValue.data ;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			View rowView;
			//Row optimization here
			if (convertView == null)
			{
				final SuburbViewHolder holder = new SuburbViewHolder() ;
			 	LayoutInflater inflater = (LayoutInflater) mContext.getSystemService( Context.LAYOUT_INFLATER_SERVICE ) ;
				rowView = inflater.inflate(miLayout, null, true) ;
				holder.text = (TextView) rowView.findViewById(R.id.txtText) ;
				holder.text.setTextColor(textColor);
				holder.imgDelete = (ImageView) rowView.findViewById(R.id.imgDel) ;
				holder.imgDelete.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v)
					{
						final int p = (Integer)v.getTag();
						MinistryManager.getInstance(realm).removeCities( TerritoryAdder.this, p - 1);
						createCityList() ;
						// Deleting the selected row falls back to the prompt, and deleting an
						// earlier row moves the selection back one, matching the suburb adapter.
						if( miLastSelectedCity == p )
							setCitySelection(0);
						else if( miLastSelectedCity > p )
							setCitySelection( miLastSelectedCity - 1 );
						adapterCity.notifyDataSetChanged() ;
					}
				});
				rowView.setTag( holder );
			}
			else
			{
				rowView = convertView;
			}

			SuburbViewHolder holder = (SuburbViewHolder) rowView.getTag() ;

			if(position == 0)
			{
				holder.imgDelete.setVisibility(View.INVISIBLE) ;
				holder.text.setText( Html.fromHtml("<b>" + TerritoryAdder.this.getString( 2131821843 ) + "</b>") );
			}
			else
			{
				holder.imgDelete.setVisibility(View.VISIBLE) ;
				holder.text.setText( getItem( position ) );
			}

			holder.imgDelete.setTag(position) ;
			return rowView;
		}
	}

	/**
	 * Row view for the downloaded territory list: the header shows the name, and the second line
	 * shows the label when one is present, otherwise the notes, otherwise nothing.
	 */
	class TerritoryListArrayAdapter extends ArrayAdapter<UrlDownloader.UrlTerritory>
	{
		private final Context mContext;
		private final int miLayout;
		private int textColor = 0 ;

		public TerritoryListArrayAdapter(Context context, int resource, int textViewResourceId, List<UrlDownloader.UrlTerritory> objects)
		{
			super(context, resource, textViewResourceId, objects);

			mContext = context ;
			miLayout = resource ;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			View rowView;
			//Row optimization here
			if (convertView == null)
			{
				final TerritoryViewHolder holder = new TerritoryViewHolder() ;
				LayoutInflater inflater = (LayoutInflater) mContext.getSystemService( Context.LAYOUT_INFLATER_SERVICE ) ;
				rowView = inflater.inflate(miLayout, null, true) ;
				holder.text = (TextView) rowView.findViewById(androidx.core.R.id.text) ;
				holder.header = (TextView) rowView.findViewById(R.id.txtHeader) ;
				rowView.setTag( holder );
			}
			else
			{
				rowView = convertView;
			}

			TerritoryViewHolder holder = (TerritoryViewHolder) rowView.getTag() ;

			holder.header.setText( getItem(position).name );

			String sNotes = getItem( position).notes ;
			String sLabel = getItem( position ).label ;

			// With both label and notes present the label is shown and the notes are not.
			if( sNotes == null && sLabel == null  )
				holder.text.setText("");
			else if( sNotes == null )
				holder.text.setText(sLabel);
			else if( sLabel == null )
				holder.text.setText(sNotes);
			else
				holder.text.setText( sLabel );

			return rowView;
		}
	}

    /**
     * Row views for the downloaded territory list.
     */
    static class TerritoryViewHolder
    {
        TextView text ;
        TextView header ;
    }

    /**
     * The keys written here are read back in onCreate for IsEditing, Territory and
     * SomethingChanged, and in onRestoreInstanceState for all of them.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        savedInstanceState.putInt("Suburb", miLastSelectedNeighbourhood);
        savedInstanceState.putBoolean("IsEditing", mbIsUpdating);
		savedInstanceState.putString("TerritoryImage", msTerritoryCard) ;
        // Wrapped with Parceler so onCreate can unwrap it into a Territory.
        savedInstanceState.putParcelable("Territory", Parcels.wrap(mTerritory));
        savedInstanceState.putBoolean("SomethingChanged", mbSomethingChanged);
		savedInstanceState.putInt("City", miLastSelectedCity) ;
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState)
    {
        // This runs after onCreate, which already set both selections to row 0 and rebuilt the
        // lists, so only non-prompt rows need reapplying here.
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null)
        {
            mbIsUpdating = savedInstanceState.getBoolean("IsEditing");
            miLastSelectedNeighbourhood = savedInstanceState.getInt("Suburb");
			if( miLastSelectedNeighbourhood > 0 )
				setSuburbSelection(miLastSelectedNeighbourhood);
			msTerritoryCard = savedInstanceState.getString( "TerritoryImage" ) ;
			// onCreate has already restored the territory from the same bundle, so this branch
			// runs only if that did not happen.
			if(mTerritory == null)
            	mTerritory = savedInstanceState.getParcelable( "Territory" ) ;
            mbSomethingChanged = savedInstanceState.getBoolean("SomethingChanged");
            miLastSelectedCity = savedInstanceState.getInt( "City" ) ;
			if( miLastSelectedCity > 0 )
				setCitySelection(miLastSelectedCity);
        }
    }

	@Override
	public void onClick(View v) {
    	// Either card view opens the image source picker; any failure is logged and shown as an
    	// alert instead of crashing.
    	if( v.getId() == R.id.teritoryCardPlaceholder || v.getId() == R.id.territoryImageView )
		{
			try {
				selectImage();
			}
			catch( Exception ex )
			{
				LogToSD.write("Camera 1", String.valueOf( ex ) ) ;
				Crouton.makeText( this, getString(R.string.no_camera), Style.ALERT ).show();
			}
		}
    	else if( v == btnNeighbourhood  )
		{
			// These dialogs were created by setupSuburbs and setupCities during onCreate.
			alertDialog.show();
		}
    	else if( v == btnCities )
		{
			citiesAlertDialog.show() ;
		}
	}

	/**
	 * Offers five card sources; the numbers 7 to 11 passed with each item are the ids the click
	 * handler switches on, and 7 to 10 double as request codes for onActivityResult.
	 */
	private void selectImage()
	{
		final ListView listView = new ListView( this ) ;
		final ArrayList<CommandListItem> values = new ArrayList<>();
		final CommandListItem take = new CommandListActionItem(getString(R.string.camera ), R.drawable.ic_photo_camera_white_24px, 7 ) ;
		values.add( take ) ;
		final CommandListItem gallery = new CommandListActionItem(getString(R.string.gallery ), R.drawable.ic_photo_white_24px, 8 ) ;
		values.add( gallery ) ;
		final CommandListItem file = new CommandListActionItem(getString(R.string.file ), R.drawable.ic_folder_white_24px, 9 ) ;
		values.add( file ) ;
		final CommandListItem map = new CommandListActionItem(getString(R.string.icon_text_terretory_map_source), R.drawable.icon_terretory_map, 10 ) ;
		values.add( map ) ;
		final CommandListItem removePic = new CommandListActionItem(getString(R.string.icon_text_remove_territory_map ), R.drawable.ic_close_white_24px, 11 ) ;
		values.add( removePic ) ;

		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.picture_type));

		// On a light theme the dialog background is inverted; otherwise the list gets a
		// transparent cache color hint.
		if (mbIsLightTheme)
			builder.setInverseBackgroundForced(true);
		else
			listView.setCacheColorHint(0);

		listView.setAdapter(new CommandListAdaper(this, values));
		final AlertDialog alertDialog = builder.create() ;

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The picker closes first, and then the chosen action starts another activity or
				// edits the card directly.
				alertDialog.dismiss();
				switch ((int) id) {
					//Camera
					case 7:
					{
						Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
						// The target file is named from the territory; when there is none, the
						// camera still starts but msTerritoryCard keeps its old value.
						final File f = HelpFunctions.getImageFile( mTerritory, "jpg" );
						if(f != null)
						{
							msTerritoryCard = f.getPath();
							// The camera app gets a content URI from the app's FileProvider, and
							// the grant flags let it write the file.
							intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(TerritoryAdder.this, "com.caldanix.fieldservice.fileprovider", f));
							intent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
						}
						startActivityForResult(intent, 7);
					}
					break;
					//Gallery
					case 8:
					{
						Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
						intent.setType("image/*");
						startActivityForResult(Intent.createChooser(intent, getString( R.string.picture_type)), 8);
					}
					break;
					//File
					case 9:
					{
						Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
						intent.setType("*/*");
						startActivityForResult(Intent.createChooser(intent, getString( R.string.picture_type)), 9);
					}
					break;
					//Map
					case 10:
					{
						Intent i = new Intent(TerritoryAdder.this, MapCreatorActivity.class );
						// An existing border is sent to the map editor as plain LatLng points;
						// with no border, the editor gets only the card id.
						if( mTerritory.getTerritoryBorder() != null && ! mTerritory.getTerritoryBorder().isEmpty() ) {
							ArrayList<LatLng> lstLatLng = new ArrayList<>();
							for (LatLngEx point : mTerritory.getTerritoryBorder()) {
								lstLatLng.add(new LatLng(point.latitude, point.longitude)) ;
							}
							i.putParcelableArrayListExtra( "TerriotryPoints", lstLatLng ) ;
						}
						i.putExtra( "TerriotryId", HelpFunctions.getTerritoryCardId( mTerritory ) );
						startActivityForResult(i, 10);
					}
					break;
					//Remove
					case 11:
					{
						// Removing clears both the image path and the border, and then
						// updateTerritoryCard shows the placeholder again.
						mTerritory.setTerritoryCardPath(null);
						mTerritory.setTerritoryBorder( null );
						updateTerritoryCard();
					}
					break;
				}
			}
		});

		// The list is set on the dialog after create, so the dialog shows this list instead of
		// builder items.
		alertDialog.setView(listView) ;
		alertDialog.show();
	}

	//On territory adding finish
	///////////////////////////////////////////////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////////////////////////////
	private void createTerritory()
	{
		// Copies the name field into the territory and drops streets that removeEmptyStreets
		// treats as empty before saving.
		mTerritory.setName(viewTerritoryName.getText().toString());
		mTerritory.removeEmptyStreets();
		// Row 0 is the prompt, so the region changes only when a real suburb is selected, taken
		// from manager index row - 1.
		if (miLastSelectedNeighbourhood > 0) {
			mTerritory.setRegion(MinistryManager.getInstance(realm).getSuburbs().get(miLastSelectedNeighbourhood - 1));
			// When editing, each person linked as a householder by a visit in this territory gets
			// the new suburb; visits with householder 0 are skipped.
			if (mbIsUpdating) {
				for (Street street : mTerritory.getStreets()) {
					for (Address address : street.getAddresses()) {
						for (Visit visit : address.getVisits()) {
							if (visit.getHouseHolder() != 0) {
								MinistryManager.getInstance(realm).getPerson( realm, visit.getHouseHolder())
										.setSuburb(new String(mTerritory.getRegion()));
							}
						}
					}
				}
			}
		}
		mTerritory.setShouldSort(mchkSortTerritory.isChecked());
		// The city follows the same rule: it changes only when a real city is selected, and when
		// editing it is pushed to linked householders.
		if (miLastSelectedCity > 0) {
			mTerritory.setCity(MinistryManager.getInstance(realm).getCities().get(miLastSelectedCity - 1));
			if (mbIsUpdating) {
				for (Street street : mTerritory.getStreets()) {
					for (Address address : street.getAddresses()) {
						for (Visit visit : address.getVisits()) {
							if (visit.getHouseHolder() != 0) {
								MinistryManager.getInstance(realm).getPerson( realm, visit.getHouseHolder())
										.setCity( new String( mTerritory.getCity() ) );
							}
						}
					}
				}
			}
		}
		// A new territory is added and an edited one updated, both through the activity's realm.
		if (!mbIsUpdating)
			MinistryManager.getInstance(realm).addTerritory( realm, mTerritory );
		else
			MinistryManager.getInstance(realm).updateTerritory( realm, mTerritory );

		// The caller gets the territory id in the result extras under "Territory".
		Intent intent = new Intent() ;
		intent.putExtra( "Territory", mTerritory.getId() ) ;
		setResult(RESULT_OK, intent ) ;
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Any returning activity marks the form changed, even when it was cancelled.
		somethingChanged();

		if (requestCode == 7 )
		{
			if (resultCode == RESULT_OK && mTerritory != null)
			{
				mTerritory.setTerritoryCardPath(msTerritoryCard);
				updateTerritoryCard();
			}
		}
		else if(requestCode == 8 || requestCode == 9 )
		{
			if(resultCode == RESULT_OK && mTerritory != null) {
				// Gallery and file picks come back as a URI; the code looks for a file path in the
				// DATA column and copies that file next to the territory's other images.
				final Uri returnUri = data.getData();
				if(returnUri != null)
				{
					//Get the filepath (yeah, I know...)
					String filePath = null;
					String[] projection = {MediaStore.Images.Media.DATA};
					Cursor cursor = getContentResolver().query(returnUri, projection, null, null, null);
					// With no cursor, the URI's own path is used; a missing DATA column or an
					// empty cursor leaves the path null, and then no copy is made.
					if(cursor != null)
					{
						try {
							int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
							if( cursor.moveToFirst() )
								filePath = cursor.getString(column_index);
						}
						catch( IllegalArgumentException ex )
						{
							filePath = null ;
						}
						cursor.close();
					}
					else
						filePath = returnUri.getPath();

					if( filePath != null ) {
						// The extension is the text after the last dot, lowercased, so
						// "/pics/IMG_1.JPG" gives "jpg"; a path with no dot yields the whole path.
						String ext = filePath.substring(filePath.lastIndexOf(".") + 1, filePath.length()).toLowerCase() ;

						final File newFile = HelpFunctions.getImageFile( mTerritory, ext );
						FileManager.copyFile( filePath, newFile.getPath());

						mTerritory.setTerritoryCardPath(newFile.getPath());
					}
				}
				updateTerritoryCard();
			}
		}
		else if( requestCode == 10 )
		{
			if ( resultCode == RESULT_OK && mTerritory != null )
			{
				// The map editor returns the border as LatLng points, which are converted to
				// LatLngEx for the territory, along with the path of the rendered card.
				final ArrayList<LatLng> lstLatLng = data.getParcelableArrayListExtra("TerriotryPoints");
				final List<LatLngEx> outPoints = new ArrayList<>() ;

				for(LatLng point : lstLatLng )
					outPoints.add( new LatLngEx( point ) ) ;
				mTerritory.setTerritoryBorder( outPoints ) ;

				mTerritory.setTerritoryCardPath( data.getStringExtra("TerriotryCard") );
			}
			// The card view is refreshed for request 10 even when the map editor was cancelled.
			updateTerritoryCard();
		}
		else if( requestCode == 4 )
		{
			if(resultCode == RESULT_OK ) {
				// Request 4 reloads the suburb list and rebuilds its dialog, replacing alertDialog
				// and adapter.
				setupSuburbs();
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}



	/**
	 * Shows the card thumbnail, or the placeholder when the territory has no card path. jpg, png,
	 * gif and jpeg files are decoded in the background at 100dp; other extensions show a
	 * question-mark icon.
	 */
	private void updateTerritoryCard()
	{
		String sTerritoryImage = HelpFunctions.getTerritoryCard( mTerritory ) ;

		if( sTerritoryImage != null && ! sTerritoryImage.isEmpty() )
		{
			String ext = sTerritoryImage.substring(sTerritoryImage.lastIndexOf(".") + 1, sTerritoryImage.length()).toLowerCase();

			if (ext.equals("jpg") || ext.equals("png") || ext.equals("gif") || ext.equals("jpeg"))
			{
				final File f = new File(sTerritoryImage);
				// A missing image file starts no decode, but the card view is still made visible
				// below with whatever image it already had.
				if (f.exists())
				{
					TerritoryListFragment.BitmapWorkerTask task = new TerritoryListFragment.BitmapWorkerTask(territoryCard,
							(int) HelpFunctions.pxFromDp(this, (float) 100.0 ));
					task.execute(sTerritoryImage);
				}
			}
			else
				territoryCard.setImageResource(R.drawable.ic_question_mark_grey_48px);

			territoryCard.setVisibility(View.VISIBLE);
			territoryCardPlaceholder.setVisibility(View.GONE);
		}
		else
		{
			territoryCard.setVisibility(View.GONE);
			territoryCardPlaceholder.setVisibility(View.VISIBLE);
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back is handled here only when the territory has streets; otherwise the key goes to the
		// superclass, which closes the screen.
		if( keyCode == KeyEvent.KEYCODE_BACK && mTerritory.getStreets().size() > 0	 )
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getString( mbIsUpdating ? R.string.session_leave_edit_session : R.string.session_leave_new_session))
					.setCancelable(false)
					.setPositiveButton(getString( R.string.session_save_and_exit ), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// createTerritory finishes the activity itself.
							createTerritory();
						}
					})
					.setNegativeButton(getString( R.string.session_exit ), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
							TerritoryAdder.this.finish();
						}
					});
			AlertDialog alert = builder.create();
			alert.show();
			// Returning true consumes the key so the activity does not close before the user
			// answers.
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Builds the suburb picker once and keeps it in alertDialog. Tapping row 0 opens a small
	 * dialog to add a suburb; tapping any other row selects it; a long press on a real row offers
	 * delete. Any call replaces both the dialog and its adapter.
	 */
	private void setupSuburbs()
	{
		final ListView listView = new ListView( this ) ;

		createSuburbList() ;

		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle( getString( R.string.select_suburb ) );

		if (mbIsLightTheme)
			builder.setInverseBackgroundForced(true);
		else
			listView.setCacheColorHint(0);
		adapter = new SuburbArrayAdapter( this, R.layout.suburb_list_item, R.id.txtText, mlstSuburbs );

		listView.setAdapter( adapter );
		listView.setPadding( 5, 0, 0, 0 );

		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id)
				{
					final String[] delOption = new String[] { getString(R.string.delete) } ;
					// The prompt row cannot be deleted, but the long press is still consumed.
					if(position != 0 )
					{
						AlertDialog.Builder delBuilder = new AlertDialog.Builder(TerritoryAdder.this);
						delBuilder.setTitle(getString(R.string.select_option));
						delBuilder.setItems(delOption, new DialogInterface.OnClickListener() {
							//items = list item index
							public void onClick(DialogInterface dialog, int selected)
							{
								// position - 1 is the manager index; after removal the list is
								// rebuilt and the selection adjusted like the row delete icon
								// does.
								MinistryManager.getInstance(realm).removeSuburb( TerritoryAdder.this, position - 1 ) ;
								createSuburbList() ;
								if( miLastSelectedNeighbourhood == position )
									setSuburbSelection(0);
								else if( miLastSelectedNeighbourhood > position )
									setSuburbSelection( miLastSelectedNeighbourhood - 1 );
								adapter.notifyDataSetChanged() ;
							}
						});
						AlertDialog deleteMap = delBuilder.create();
						deleteMap.show();
					}
					return true ;
				}

			}
		);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id)
			{
				if(position == 0)
				{
					final Dialog dlgSubrb = new Dialog(TerritoryAdder.this);
					dlgSubrb.setContentView(R.layout.dialog_add_suburb_city);
					dlgSubrb.setTitle(getString(R.string.select_suburb));
					final EditText viewSubrb = (EditText) dlgSubrb.findViewById(R.id.editTextEnter);
					viewSubrb.setHint(getString(R.string.select_suburb));
					final Button btnOK = (Button) dlgSubrb.findViewById(R.id.btnOK);
					btnOK.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// After the add, the manager list size points at the last row of the
							// rebuilt local list, because row 0 is the prompt; setSuburbSelection
							// clamps it if needed.
							MinistryManager.getInstance(realm).addSuburbIfNew( TerritoryAdder.this, viewSubrb.getText().toString() ) ;
							createSuburbList() ;
							//Select the newly added entry
							setSuburbSelection( MinistryManager.getInstance(realm).getSuburbs().size() ) ;
							adapter.notifyDataSetChanged() ;
							somethingChanged();
							try {
								// Dismissal errors are ignored so the picker stays usable even if
								// the small dialog is already gone.
								dlgSubrb.dismiss();
							} catch (Exception ex) {
							}
						}
					});
					dlgSubrb.show();
				}
				else
				{
					//Select the cell clicked
					setSuburbSelection(position);
					try {
						alertDialog.dismiss();
					} catch (Exception ex) {
					}
				}
			}
		});

		// The list is set on the built dialog, so the dialog shows this list rather than builder
		// items.
		alertDialog = builder.create();
		alertDialog.setView( listView ) ;

	}

	/**
	 * City version of setupSuburbs, building citiesAlertDialog and adapterCity with the same add,
	 * select and delete rules.
	 */
	private void setupCities()
	{
		final ListView listViewCity = new ListView( this ) ;

		createCityList() ;

		final AlertDialog.Builder builderCity = new AlertDialog.Builder(this);
		builderCity.setTitle( getString( R.string.select_address_city ) );

		if (mbIsLightTheme)
			builderCity.setInverseBackgroundForced(true);
		else
			listViewCity.setCacheColorHint(0);

		adapterCity = new CityArrayAdapter( this, R.layout.suburb_list_item, R.id.txtText, mlstCities );

		listViewCity.setAdapter( adapterCity );
		listViewCity.setPadding( 5, 0, 0, 0 );

		listViewCity.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
													@Override
													public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id)
													{
														final String[] delOption = new String[] { getString(R.string.delete) } ;

														if(position != 0 )
														{
															AlertDialog.Builder deleteMapBuilder = new AlertDialog.Builder(TerritoryAdder.this);
															deleteMapBuilder.setTitle(getString(R.string.select_option));
															deleteMapBuilder.setItems(delOption, new DialogInterface.OnClickListener() {
																//items = list item index
																public void onClick(DialogInterface dialog, int selected)
																{
																	// position - 1 is the manager index of the city to
																	// remove; the selection then falls back or shifts as
																	// in the suburb picker.
																	MinistryManager.getInstance(realm).removeCities(TerritoryAdder.this, position - 1);
																	createCityList();

																	if( miLastSelectedCity == position )
																		setCitySelection(0);
																	else if( miLastSelectedCity > position )
																		setCitySelection( miLastSelectedCity - 1 );
																	adapterCity.notifyDataSetChanged();
																}
															});
															AlertDialog deleteMap = deleteMapBuilder.create();
															deleteMap.show();
														}
														return true ;
													}

												}
		);

		listViewCity.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id)
			{
				if(position == 0)
				{
					final Dialog dlgCity = new Dialog(TerritoryAdder.this);
					dlgCity.setContentView(R.layout.dialog_add_suburb_city);
					dlgCity.setTitle(getString(R.string.select_address_city));
					final EditText viewCity = (EditText) dlgCity.findViewById(R.id.editTextEnter);
					viewCity.setHint(getString(R.string.input_city_name));
					final Button btnOK = (Button) dlgCity.findViewById(R.id.btnOK);
					btnOK.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// After the add, the manager city count points at the last local row,
							// because row 0 is the prompt.
							MinistryManager.getInstance(realm).addCityIfNew( TerritoryAdder.this, viewCity.getText().toString() ) ;
							createCityList() ;
							//Select the newly added entry
							setCitySelection( MinistryManager.getInstance(realm).getCities().size() ) ;
							adapterCity.notifyDataSetChanged() ;
							try {
								dlgCity.dismiss();
							} catch (Exception ex) {
							}
						}
					});
					dlgCity.show();
				}
				else
				{
					//Select the cell clicked
					setCitySelection(position);
					try {
						citiesAlertDialog.dismiss();
					} catch (Exception ex) {
					}
				}
			}
		});

		// Kept in a field so onClick can show it from the cities button.
		citiesAlertDialog = builderCity.create();
		citiesAlertDialog.setView( listViewCity ) ;

	}

}
