/*
 * Shows one territory as a scrolling Android list in which each street becomes a section holding
 * its addresses' visits, with an optional territory-card image shown as a header above the list.
 * The host activity must implement the three listener interfaces: they decide which streets,
 * addresses and visits appear, whether edit mode is on, and what happens on taps. The call order
 * is onAttach (Realm and listeners), then onCreateView (views, card, saved ids), then
 * onViewCreated (scroll listener and the first full build through update and createStreetList).
 * Rows carry street, address and visit ids as view tags, and click handlers reload those objects
 * from the fragment's Realm before passing them to the host. onDetach drops the listeners and
 * closes that Realm.
 */
package com.caldanix.fieldservice.activities.territory;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.etiennelawlor.quickreturn.library.enums.QuickReturnViewType;
import com.etiennelawlor.quickreturn.library.listeners.QuickReturnListViewOnScrollListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.hlab.fabrevealmenu.listeners.OnFABMenuSelectedListener;
import com.hlab.fabrevealmenu.view.FABRevealMenu;
import com.caldanix.fieldservice.MinistryAssistant;
import com.caldanix.fieldservice.R;
import com.caldanix.fieldservice.activities.base.BaseActivity;
import com.caldanix.fieldservice.adapters.MixedListAdapter;
import com.caldanix.fieldservice.adapters.SeparatedButtonListAdapter;
import com.caldanix.fieldservice.helpfunctions.FractionalTouchDelegate;
import com.caldanix.fieldservice.helpfunctions.HelpFunctions;
import com.caldanix.fieldservice.helpfunctions.ShareUtils;
import com.caldanix.fieldservice.internal.ministry.Address;
import com.caldanix.fieldservice.internal.ministry.MinistryManager;
import com.caldanix.fieldservice.internal.ministry.Person;
import com.caldanix.fieldservice.internal.ministry.Street;
import com.caldanix.fieldservice.internal.ministry.Territory;
import com.caldanix.fieldservice.internal.ministry.Visit;
import com.caldanix.fieldservice.ui.Fab;
import com.caldanix.fieldservice.ui.OverlayHelper;
import com.caldanix.fieldservice.utils.ColorUtils;
import com.caldanix.fieldservice.utils.LogToSD;
import com.caldanix.fieldservice.utils.PerfToSD;

import io.realm.Realm;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Lists the streets and visits of the territory given to setTerritory, which must be set before
 * the view is created because onCreateView reads its streets at once.
 */
public class TerritoryListFragment extends Fragment
{
	/**
	 * Host callbacks that filter what is listed and report edit mode; set in onAttach and cleared
	 * in onDetach.
	 */
	private OnAddVisitListener addHandler;
	private OnInitListener initListener;
	/**
	 * Host callbacks for taps and menu choices; null after onDetach, which some handlers check
	 * for.
	 */
	private OnListItemClickListener listener;

	private ListView mlstStreets;
	private TextView viewEmptyList;

	private View btnAddAddress;

	private SeparatedButtonListAdapter mSeparatedAdapter;
	private Territory mTerritory;

	/**
	 * Scroll position captured by saveListPos before a rebuild swaps the adapter, and reapplied by
	 * restoreListPos afterwards.
	 */
	private int miSavedTop = 0;
	private int miSavedIndex = -1;

	/**
	 * While true, a rebuild leaves the list where setAdapter puts it instead of restoring the
	 * saved position; createStreetList clears it at the end, and setListDirty sets it again.
	 */
	private boolean mbIsDirty = true;
	/**
	 * True only when onCreateView found a card to show, which is when the dummy header exists and
	 * the quick-return scroll listener is built and installed.
	 */
	private boolean mbTerritoryCardSet = false;
	/**
	 * Read from the reverseBuildings preference; when true, getVisitAdapter walks each building's
	 * visits from the last one to the first.
	 */
	private boolean mbStartFromHighestFloor = false;
	/**
	 * Set by the card's close button and kept in the saved state, so a recreated fragment keeps
	 * the card hidden.
	 */
	private boolean mbTerritoryCardClosed = false;

	private View mHeaderView;
	private View mTerritoryCardView;

	/**
	 * Built in onViewCreated only when a card is shown; it moves the card view while the list
	 * scrolls.
	 */
	QuickReturnListViewOnScrollListener mScrollListener;
	/**
	 * Drawable resource ids resolved from the current theme attributes in onCreateView.
	 */
	private int miTrashCan;
	private int miMoreButton;

	/**
	 * Ids of the street, visit and address last clicked or long-clicked, saved in
	 * onSaveInstanceState and read back in onCreateView.
	 */
	private long miTmpStreetIx;
	private long miTmpVisitIx;
	private long miTmpAddressIx;

	private View mAddStreetsFabs;

	private Fab fabAddMenu = null;
	private FABRevealMenu fabMenu;

	/**
	 * Static, so each analytics event guarded by these flags is sent at most once per process,
	 * whatever the number of fragment instances.
	 */
	private static boolean mbTrackedHasTerritoryCard = false;
	private static boolean mbTrackedTerritoryCardClosed = false;
	private static boolean mbTrackedTerritoryCardTapped = false;

	/**
	 * Opened in onAttach and closed in onDetach; every Street, Visit and Person lookup in this
	 * class goes through it.
	 */
	Realm realm;

	public void setTerritory(Territory territory)
	{
		mTerritory = territory;
	}

	/**
	 * Makes the next createStreetList start from the list's default position instead of restoring
	 * the saved one.
	 */
	public void setListDirty() { mbIsDirty = true; }

	/**
	 * Returns the largest power of two by which the image can be shrunk while half of each side,
	 * divided by it, is still above the request. Example: a 4000x3000 image with a 1000x750
	 * request gives halves 2000 and 1500; 1500/1 > 750 and 2000/1 > 1000 raise it to 2, then
	 * 1500/2 = 750 is not above 750, so 2 is returned.
	 */
	static public int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight)
	{
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		// 1 means no downsampling; it stays 1 when the image already fits within the request.
		int inSampleSize = 1;

		if(height > reqHeight || width > reqWidth)
		{
			final int halfHeight = height / 2;
			final int halfWidth = width / 2;

			// Calculate the largest inSampleSize value that is a power of 2 and keeps both
			// height and width larger than the requested height and width.
			while((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth)
			{
				inSampleSize *= 2;
			}
		}

		return inSampleSize;
	}

	/**
	 * Decodes a file in two passes: the first reads only the size, the second decodes with the
	 * sample size computed from it. A reqWidth of 0 lets only the height limit the loop, since any
	 * positive half-width divided by the factor stays above 0 until the factor exceeds it.
	 */
	public static Bitmap decodeSampledBitmapFromFile(String fileName, int reqWidth, int reqHeight)
	{

		// First decode with inJustDecodeBounds=true to check dimensions
		final BitmapFactory.Options options = new BitmapFactory.Options();
		// With this flag set, decodeFile fills outWidth and outHeight without allocating pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(fileName, options);

		// Calculate inSampleSize
		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

		// Decode bitmap with inSampleSize set
		options.inJustDecodeBounds = false;
		// The flag must be turned off first, or this pass would also return no bitmap.
		return BitmapFactory.decodeFile(fileName, options);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Without a ministry instance only a placeholder layout is returned; mlstStreets then
		// stays null, so update does nothing.
		if(MinistryManager.getInstance(realm) == null)
		{
			return inflater.inflate(R.layout.empty_layout_maps, container, false);
		}

		PerfToSD.start();

		// Looks up the list, the empty-view text, the add-street FAB group, the FAB menu and the
		// card views from one inflated layout.
		View view = inflater.inflate(R.layout.territorylistfragment, container, false);
		ImageView imgTerritoryCard = (ImageView) view.findViewById(R.id.headerView);
		View btnClose = view.findViewById(R.id.closeButton);

		mTerritoryCardView = view.findViewById(R.id.headerLayout);
		mlstStreets = (ListView) view.findViewById(R.id.lstStreets);
		viewEmptyList = (TextView) view.findViewById(R.id.EmptyTerritoryText);

		mAddStreetsFabs = view.findViewById(R.id.addStreetsFabs);

		fabAddMenu = (Fab) view.findViewById(R.id.fabMenu);

		int fabColor = ColorUtils.getFabColor(getContext());

		fabAddMenu.setColor(fabColor);
		Bitmap menuIcon = BitmapFactory.decodeResource(getResources(), R.drawable.add_streets);
		fabAddMenu.setDrawable(menuIcon);

		// Anchors the reveal menu to the FAB; selecting an item hands the matching dialog request
		// to the host, and ids not listed in the switch are ignored.
		fabMenu = (FABRevealMenu) view.findViewById(R.id.fabRevealMenu);
		fabMenu.bindAncherView(fabAddMenu);
		fabMenu.setOnFABMenuSelectedListener(new OnFABMenuSelectedListener()
		{
			@Override
			public void onMenuItemSelected(View view, int id)
			{
				switch(id)
				{
					case R.id.menu_building:
						listener.openBuildingDialog();
						break;
					case R.id.menu_houses:
						listener.openStreetDialog();
						break;
					case R.id.menu_phone:
						listener.openPhoneTerritoryDialog();
						break;
					case R.id.menu_rural:
						listener.openRuralDialog();
						break;
				}
			}
		});

		// A territory without streets gets the new-streets picture and a visible add button and
		// FAB group, whether or not edit mode is on.
		if(mTerritory.getStreets().size() == 0)
		{
			viewEmptyList.setText("");
			viewEmptyList.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.new_streets, 0, 0);
			btnAddAddress = view.findViewById(R.id.btnAddAddress);
			btnAddAddress.setVisibility(View.VISIBLE);
			btnAddAddress.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					if(listener != null)
					{
						listener.onAddNewStreet();
					}
				}
			});

			mAddStreetsFabs.setVisibility(View.VISIBLE);
		}

		// The list shows this view whenever its adapter has no rows.
		mlstStreets.setEmptyView(view.findViewById(R.id.emptyListView));

		// The preference is read on each view creation, so a change takes effect the next time the
		// view is built.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		mbStartFromHighestFloor = prefs.getBoolean("reverseBuildings", false);

		// One TypedValue is reused for both attributes; each resourceId is copied out before the
		// next resolveAttribute call overwrites it.
		TypedValue typed_value = new TypedValue();
		Resources.Theme theme = getActivity().getTheme();
		theme.resolveAttribute(R.attr.MA_themeTrashCan, typed_value, true);
		miTrashCan = typed_value.resourceId;

		theme.resolveAttribute(R.attr.MA_themeMoreButton, typed_value, true);
		miMoreButton = typed_value.resourceId;

		// Brought to the front so it stays on top of the card image and receives taps.
		btnClose.bringToFront();
		btnClose.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{

				// Hides the card, removes the dummy list header and clears the scroll listener
				// that moved the card.
				mTerritoryCardView.setVisibility(View.GONE);
				mlstStreets.removeHeaderView(mHeaderView);
				mlstStreets.setOnScrollListener(null);
				mbTerritoryCardClosed = true;

				// The static flag limits the event to once per process, and it is set before the
				// permission check, so a refused check still uses up the one chance.
				if(!mbTrackedTerritoryCardClosed)
				{
					mbTrackedTerritoryCardClosed = true;

					if(MinistryAssistant.hasPermissionToTrack(getActivity()))
					{
						Bundle bundle = new Bundle();
						bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "Closing_territory_card");
						bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Closing_territory_card");
						bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "TerritoryCard");
						((BaseActivity) getActivity()).getTracker().logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
					}
				}
			}
		});

		// Opens the territory card file in an external viewer through a FileProvider content URI.
		imgTerritoryCard.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// The path is fetched again on each tap, so a card changed after the view was
				// built is still found.
				String filePath = HelpFunctions.getTerritoryCard(mTerritory, getContext());

				if(!mbTrackedTerritoryCardTapped)
				{
					mbTrackedTerritoryCardTapped = true;

					if(MinistryAssistant.hasPermissionToTrack(getActivity()))
					{
						Bundle bundle = new Bundle();
						bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "Tapping_the_card");
						bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Tapping_the_card");
						bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "TerritoryCard");
						((BaseActivity) getActivity()).getTracker().logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
					}
				}

				// A null path or missing file makes the tap do nothing beyond the analytics event.
				if(filePath != null)
				{
					File file = new File(filePath);

					if(file.exists())
					{
						Intent intent = new Intent();
						intent.setAction(android.content.Intent.ACTION_VIEW);
						// Lets the receiving viewer read the content URI without needing storage
						// permission.
						intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

						String mime = HelpFunctions.getMimeType(filePath);
						Uri photoUri = null;

						try
						{
							// getUriForFile throws IllegalArgumentException for a file outside the
							// provider's configured paths; the outer catch logs that case.
							photoUri = FileProvider.getUriForFile(getContext(), "com.caldanix.fieldservice.fileprovider", file);

							// Read and write access to the URI is granted to each activity that
							// resolves the intent.
							List<ResolveInfo> resInfoList = getContext().getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
							for(ResolveInfo resolveInfo : resInfoList)
							{
								String packageName = resolveInfo.activityInfo.packageName;
								getContext().grantUriPermission(packageName, photoUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
							}

							intent.setDataAndType(photoUri, mime);

							try
							{
								// Throws ActivityNotFoundException when nothing handles the exact
								// MIME type; the catch retries with a broader type.
								startActivity(intent);
							}
							catch(ActivityNotFoundException anfe)
							{
								String picType = (mime == null ? new String() : mime);

								if(picType.contains("image/"))
									picType = "image/*";

								intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
								photoUri = FileProvider.getUriForFile(getContext(), "com.caldanix.fieldservice.fileprovider", file);

								resInfoList = getContext().getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
								for(ResolveInfo resolveInfo : resInfoList)
								{
									String packageName = resolveInfo.activityInfo.packageName;
									getContext().grantUriPermission(packageName, photoUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
								}

								// The intent is retried with the widened type, and a second
								// failure only shows a toast.
								intent.setDataAndType(photoUri, picType);

								try
								{
									startActivity(intent);
								}
								catch(ActivityNotFoundException anfe2)
								{
									Toast.makeText(getActivity(), getString(R.string.errCouldNotGetPicture), Toast.LENGTH_SHORT).show();
								}
							}
						}
						catch(IllegalArgumentException iae)
						{
							// Logged to the SD log so a URI failure does not crash the tap.
							LogToSD.write(iae.getMessage(), HelpFunctions.getStackTrace(iae));
						}
					}
				}
			}
		});

		// Restores the ids and closed-card flag written in onSaveInstanceState.
		if(savedInstanceState != null)
		{
			miTmpStreetIx = savedInstanceState.getLong("StreetIx");
			miTmpVisitIx = savedInstanceState.getLong("VisitIx");
			miTmpAddressIx = savedInstanceState.getLong("AddressIx");
			mbTerritoryCardClosed = savedInstanceState.getBoolean("CardClosed");
		}

		// Reset on every view creation so a rebuilt view only installs the scroll listener if the
		// card below is set again.
		mbTerritoryCardSet = false;

		// A null territory skips the card entirely; note that getStreets above has already been
		// read by this point.
		if(mTerritory != null)
		{
			String filePath = HelpFunctions.getTerritoryCard(mTerritory, getContext());

			// A closed card stays hidden even when a file exists.
			if(filePath == null || mbTerritoryCardClosed)
			{
				mTerritoryCardView.setVisibility(View.GONE); // No card for this territory, or it was closed
			}
			else
			{
				if(!mbTrackedHasTerritoryCard)
				{
					mbTrackedHasTerritoryCard = true;

					if(MinistryAssistant.hasPermissionToTrack(getActivity()))
					{
						Bundle bundle = new Bundle();
						bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "Has_territory_card");
						bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Has_territory_card");
						bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "TerritoryCard");
						((BaseActivity) getActivity()).getTracker().logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
					}
				}

				// The dummy header sits as the first list row while the card view above it is
				// moved by the scroll listener from onViewCreated.
				mHeaderView = getActivity().getLayoutInflater().inflate(R.layout.dummy_list_header, null);
				mlstStreets.addHeaderView(mHeaderView);
				mbTerritoryCardSet = true;

				// Takes everything after the last dot, lowercased; a path without a dot yields the
				// whole path, which then matches no image extension.
				String extension = filePath.substring(filePath.lastIndexOf(".") + 1, filePath.length()).toLowerCase();

				// Image files are decoded off the UI thread at about 150 dp high, the same
				// distance the card is allowed to scroll away; an image extension with a missing
				// file leaves the layout's default picture.
				if(extension.equals("jpg") || extension.equals("png") || extension.equals("gif") || extension.equals("jpeg"))
				{
					File file = new File(filePath);

					if(file.exists())
					{
						BitmapWorkerTask task = new BitmapWorkerTask(imgTerritoryCard, (int) HelpFunctions.pxFromDp(getActivity(), 150));
						task.execute(filePath);
					}
				}
				else
				{
					// Files that are not one of these image types show a generic card picture
					// instead.
					imgTerritoryCard.setImageResource(R.drawable.unknown_territory_card);
				}
			}
		}

		// addHandler is set in onAttach, which runs before onCreateView.
		if(addHandler.isEditMode())
		{
			setEditMode(true);
		}

		// Closes the timing started by PerfToSD.start at the top; the early empty-layout return
		// skips both calls.
		PerfToSD.stop("TerritoryListFragment.onCreateView");

		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		// The listener needs mTerritoryCardView, so it is only built when onCreateView showed a
		// card.
		if(mbTerritoryCardSet)
		{
			// The header may slide up by at most 150 dp and snaps to fully shown or fully hidden.
			mScrollListener = new QuickReturnListViewOnScrollListener.Builder(QuickReturnViewType.HEADER).header(mTerritoryCardView).minHeaderTranslation(-(int) HelpFunctions.pxFromDp(getActivity(), 150)).isSnappable(true).build();
		}

		// Marks the list dirty before the first full build so it starts at the top instead of a
		// stale saved position.
		setListDirty();
		update(true);
	}

	/**
	 * Shows or hides the add-street FABs; turning edit mode on also shows a one-time prompt on the
	 * FAB, but only while the fragment is attached, since getActivity and getString need it.
	 */
	public void setEditMode(boolean enabled)
	{
		if(mAddStreetsFabs != null)
			mAddStreetsFabs.setVisibility(enabled ? View.VISIBLE : View.GONE);

		if(enabled && isAdded())
		{
			OverlayHelper.showTapTargetPrompt(getActivity(), fabAddMenu, getString(R.string.tipCreateAddress), getString(R.string.tipCreateAddressDesc), "CreateAddressFab");
		}
	}

	/**
	 * Opens the Realm used by all lookups and checks that the host implements all three listener
	 * interfaces, throwing ClassCastException for the first one missing.
	 */
	@Override
	public void onAttach(Context activity)
	{
		super.onAttach(activity);

		realm = Realm.getDefaultInstance();

		if(activity instanceof OnListItemClickListener == false)
		{
			throw new ClassCastException(activity.toString() + " must implemenet OnListItemClickListener");
		}
		else
		{
			listener = (OnListItemClickListener) activity;
		}

		if(activity instanceof OnInitListener == false)
		{
			throw new ClassCastException(activity.toString() + " must implemenet OnInitListener");
		}
		else
		{
			initListener = (OnInitListener) activity;
		}

		if(activity instanceof OnAddVisitListener == false)
		{
			throw new ClassCastException(activity.toString() + " must implemenet OnAddVisitListener");
		}
		else
		{
			addHandler = (OnAddVisitListener) activity;
		}
	}

	/**
	 * Clears the host references so callbacks after detaching do not reach a dead activity, and
	 * closes the Realm opened in onAttach.
	 */
	@Override
	public void onDetach()
	{
		super.onDetach();

		listener = null;
		addHandler = null;
		initListener = null;
		realm.close();
	}

	/**
	 * bAll rebuilds every adapter from the territory data; otherwise the existing adapter only
	 * refreshes its rows. Both do nothing before the list view exists.
	 */
	public void update(boolean bAll)
	{
		if(mlstStreets == null) return;

		if(bAll)
		{
			createStreetList();
		}
		else
		{
			if(mSeparatedAdapter != null)
			{
				mSeparatedAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Saves the last-touched ids and the closed-card flag; onCreateView reads them back.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		outState.putLong("StreetIx", miTmpStreetIx);
		outState.putLong("VisitIx", miTmpVisitIx);
		outState.putLong("AddressIx", miTmpAddressIx);
		outState.putBoolean("CardClosed", mbTerritoryCardClosed);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Time of the last long click in milliseconds, used by the item click handler to ignore the
	 * click that follows it.
	 */
	private long time = 0;

	/**
	 * Builds the sections for one address: consecutive visits on the same floor form one section
	 * headed by address name and floor. addressIx receives street.getId() from createStreetList
	 * and is passed on to each VisitArrayAdapter as its street index. Edit mode picks the header
	 * layout with an add control.
	 */
	private BaseAdapter getVisitAdapter(List<Visit> visits, final String addressName, final long addressIx)
	{
		final SeparatedButtonListAdapter buttonAdapter;

		if(addHandler.isEditMode())
		{
			buttonAdapter = new SeparatedButtonListAdapter(getActivity(), R.layout.buildingheaderwithadd, R.id.textHeader);
		}
		else
		{
			buttonAdapter = new SeparatedButtonListAdapter(getActivity(), R.layout.buildingheaderwithbutton, R.id.textHeader);
		}

		buttonAdapter.setOnButtonTapListner(new SeparatedButtonListAdapter.OnButtonTapListener()
		{
			@Override
			public void onTap(SeparatedButtonListAdapter adapter, int position)
			{
				// Each section's header item is the first visit of its floor; the empty edit-mode
				// section is added with null as its item, which is the case the else branch logs
				// to Crashlytics.
				Visit spec = (Visit) adapter.getHeaderItem(position);

				if(spec != null)
				{
					listener.onVisitLongClicked(spec);
				}
				else
				{
					try
					{
						FirebaseCrashlytics.getInstance().log(String.format("Position %d, sections %d", position, adapter.getNumSections()));
						FirebaseCrashlytics.getInstance().recordException(new Exception("Visit is null"));
					}
					catch(Exception e)
					{
					}
				}
			}
		});

		// lastFloor starts at the floor of the first visit walked, so that visit does not close an
		// empty section.
		int lastFloor = 0;
		ArrayList<Visit> floorVisits = new ArrayList<>();

		if(visits.size() > 0)
		{
			// Walks from the last visit when the highest-floor preference is on, otherwise from
			// the first.
			int ix = mbStartFromHighestFloor ? visits.size() - 1 : 0;
			lastFloor = visits.get(ix).getFloor();
		}

		// " - " is only inserted when there is an address name. Example: name "Elm 5" with floor
		// text F gives "Elm 5 - F", while an empty name gives just F.
		String addressAndFloor = "";
		if(addressName != null && addressName.length() != 0)
		{
			addressAndFloor = " - ";
		}

		int ix = mbStartFromHighestFloor ? visits.size() - 1 : 0;

		// The loop bound follows the walking direction: down to index 0, or up to size minus one.
		while(mbStartFromHighestFloor ? ix >= 0 : ix < visits.size())
		{
			Visit spec = visits.get(ix);
			if(mbStartFromHighestFloor)
				ix--;
			else
				ix++;

			// A floor change closes the collected section before starting a new one; the check
			// runs even for visits the host filters out, so a filtered visit can still end a
			// floor.
			if(lastFloor != spec.getFloor())
			{
				if(floorVisits.size() > 0)
				{
					// Sections closed mid-walk get no trailing divider row (false); only the last
					// section below gets one (true).
					buttonAdapter.addSection(addressName + addressAndFloor + HelpFunctions.getFloorString(getActivity(), lastFloor, false), new VisitArrayAdapter(getActivity(), R.layout.streetitemlong, floorVisits, addressIx, false), floorVisits.get(0));
				}

				lastFloor = spec.getFloor();
				floorVisits = new ArrayList<>();
			}

			// The host decides per visit whether it is listed; a floor whose visits are all
			// filtered out produces no section.
			if(addHandler.onShouldAddVisit(spec))
			{
				floorVisits.add(spec);
			}
		}

		// The last floor's visits are flushed after the loop because no later floor change closes
		// them.
		if(floorVisits.size() > 0)
		{
			buttonAdapter.addSection(addressName + addressAndFloor + HelpFunctions.getFloorString(getActivity(), lastFloor, false), new VisitArrayAdapter(getActivity(), R.layout.streetitemlong, floorVisits, addressIx, true), floorVisits.get(0));
		}
		else
		{
			// In edit mode an address with no listed visits still gets an empty section, so its
			// header and add control remain available.
			if(addHandler.isEditMode())
			{
				buttonAdapter.addSection(addressName + addressAndFloor + HelpFunctions.getFloorString(getActivity(), lastFloor, false), new VisitArrayAdapter(getActivity(), R.layout.streetitemlong, floorVisits, addressIx, true), null);
			}
		}

		return buttonAdapter;
	}

	/**
	 * Stores the first visible row and its pixel offset; a list with no children records an offset
	 * of 0.
	 */
	private void saveListPos()
	{
		miSavedIndex = mlstStreets.getFirstVisiblePosition();
		View v = mlstStreets.getChildAt(0);
		miSavedTop = (v == null) ? 0 : v.getTop();
	}

	private void restoreListPos()
	{
		// Only positions past 0 are reapplied; with 0 the list stays where setAdapter left it.
		if(miSavedIndex > 0)
		{
			mlstStreets.setSelectionFromTop(miSavedIndex, miSavedTop);
		}
	}

	/**
	 * Rebuilds the whole list: one section per street the host accepts, containing single-visit
	 * addresses grouped into flat lists and buildings or multi-visit addresses as floor-grouped
	 * sub-adapters. It then installs the adapter, keeps the scroll position unless dirty, and
	 * installs the click handlers.
	 */
	private void createStreetList()
	{
		if(addHandler.isEditMode())
		{
			mSeparatedAdapter = new SeparatedButtonListAdapter(getActivity(), R.layout.streetheaderwithadd, R.id.textHeader);
		}
		else
		{
			mSeparatedAdapter = new SeparatedButtonListAdapter(getActivity(), R.layout.streetheaderwithbutton, R.id.textHeader);
		}

		// Street header taps pass the street stored as the section's header item to the host.
		mSeparatedAdapter.setOnButtonTapListner(new SeparatedButtonListAdapter.OnButtonTapListener()
		{
			@Override
			public void onTap(SeparatedButtonListAdapter adapter, int position)
			{
				Street street = (Street) adapter.getHeaderItem(position);
				listener.onStreetClicked(street);
			}
		});

		for(Street street : mTerritory.getStreets())
		{
			// showAddress 0 lists all addresses, 2 only even house numbers, any other value only
			// odd ones.
			if(addHandler.onShouldAddStreet(street))
			{
				// Otherwise only even or only odd house numbers are shown
				final boolean bShowAll = street.getShowAddress() == 0;
				boolean bEvens = street.getShowAddress() == 2;

				MixedListAdapter mixedAdapter = new MixedListAdapter();
				// Matches the leading digits of the address name; a name without leading digits
				// matches the empty string, Integer.parseInt then throws, and the catch skips that
				// address.
				Pattern p = Pattern.compile("^\\d*");
				ArrayList<Visit> floorVisits = null;

				for(Address address : street.getAddresses())
				{
					if(!addHandler.onShouldAddAddress(address))
						continue;

					if(!bShowAll)
					{
						try
						{
							Matcher m = p.matcher(address.getName());

							if(m.find())
							{
								// Example: "12B" gives 12, kept on an even street and skipped on
								// an odd one; "7" is kept only on an odd street.
								int iNumber = Integer.parseInt(m.group());

								if(bEvens && iNumber % 2 != 0)
								{
									continue;
								}

								if(!bEvens && iNumber % 2 != 1)
								{
									continue;
								}
							}
							else
							{
								continue;
							}
						}
						catch(NumberFormatException nfe)
						{
							continue;
						}
					}

					List<Visit> visits = address.getVisits();

					// Buildings and addresses with more than one visit get their own floor-grouped
					// adapter; before that, the run of single-visit addresses collected so far is
					// flushed so the list keeps the street's address order.
					if(address.isBuilding() || visits.size() > 1)
					{
						if(floorVisits != null && floorVisits.size() > 0)
						{
							mixedAdapter.addAdapter(new VisitArrayAdapter(getActivity(), R.layout.streetitemlong, floorVisits, street.getId(), false));
							floorVisits = null;
						}

						mixedAdapter.addAdapter(getVisitAdapter(visits, address.getName(), street.getId()));

						continue;
					}
					else if(visits.size() > 0)
					{
						// A single-visit address joins the current flat run, which is created on
						// first use.
						Visit spec = visits.get(0);

						if(floorVisits == null)
						{
							floorVisits = new ArrayList<>();
						}

						if(addHandler.onShouldAddVisit(spec))
						{
							floorVisits.add(spec);
						}
					}
				}

				// Flushes the last flat run; in edit mode an adapter is added even when the run is
				// null, and its getCount then returns 0.
				if((floorVisits != null && floorVisits.size() > 0) || addHandler.isEditMode())
				{
					mixedAdapter.addAdapter(new VisitArrayAdapter(getActivity(), R.layout.streetitemlong, floorVisits, street.getId(), false));
				}

				// Even/odd streets get a section even with no rows, so their header with the
				// parity suffix is always shown.
				if(mixedAdapter.getCount() > 0 || !bShowAll)
				{
					StringBuffer streetEvenOdd = new StringBuffer();
					streetEvenOdd.append(street.getName());

					if(!bShowAll && bEvens)
					{
						streetEvenOdd.append(" (");
						streetEvenOdd.append(getString(R.string.strEven));
						streetEvenOdd.append(")");
					}
					else if(!bShowAll && !bEvens)
					{
						streetEvenOdd.append(" (");
						streetEvenOdd.append(getString(R.string.strOdd));
						streetEvenOdd.append(")");
					}

					mSeparatedAdapter.addSection(streetEvenOdd.toString(), mixedAdapter, street);
				}
			}
		}

		// Position must be read from the old adapter before setAdapter replaces it, and reapplied
		// after.
		if(!mbIsDirty)
			saveListPos();
		mlstStreets.setAdapter(mSeparatedAdapter);
		if(!mbIsDirty)
			restoreListPos();

		// Installed again on each rebuild, because setAdapter does not restore it and the close
		// button clears it.
		if(mbTerritoryCardSet)
		{
			mlstStreets.setOnScrollListener(mScrollListener);
		}

		mlstStreets.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
			{
				// Rows that are plain TextView instances are ignored; only rows tagged with all
				// three ids by VisitArrayAdapter.getView reach the host, so the divider row,
				// tagged only "Separator", does nothing.
				if(view instanceof TextView)
				{
					return;
				}
				else
				{
					// Ignore the click that follows a long click
					if((System.currentTimeMillis() - time) > 1000)
					{
						if(view.getTag(R.id.StreetIndex) != null && view.getTag(R.id.AddressIndex) != null && view.getTag(R.id.VisitIndex) != null)
						{
							// The ids are kept in the fields so they survive in the saved instance
							// state.
							miTmpStreetIx = (long) view.getTag(R.id.StreetIndex);
							miTmpAddressIx = (long) view.getTag(R.id.AddressIndex);
							miTmpVisitIx = (long) view.getTag(R.id.VisitIndex);
	
							// Street and visit are looked up again in the Realm by id rather than
							// held by the view.
							Street street = Street.getStreet(realm, miTmpStreetIx);
							Visit visit = Visit.getVisit(realm, miTmpVisitIx);
	
							listener.onVisitClicked(visit, street);
						}
					}
				}
			}
		});

		mlstStreets.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
		{
			@Override
			public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id)
			{
				if(view instanceof TextView)
				{
					return false;
				}
				else
				{
					// Recorded before the tag check, so any long click on a non-TextView row
					// starts the 1000 ms window in which the next item click is ignored.
					time = System.currentTimeMillis();
					
					if(view.getTag(R.id.StreetIndex) != null && view.getTag(R.id.AddressIndex) != null && view.getTag(R.id.VisitIndex) != null)
					{
						miTmpStreetIx = (long) view.getTag(R.id.StreetIndex);
						miTmpAddressIx = (long) view.getTag(R.id.AddressIndex);
						miTmpVisitIx = (long) view.getTag(R.id.VisitIndex);

						Street street = Street.getStreet(realm, miTmpStreetIx);
						Visit visit = Visit.getVisit(realm, miTmpVisitIx);

						if(listener != null)
							listener.onVisitLongClicked(visit, street);
	
						// Returning true marks the long click as consumed, which keeps the list
						// from handling it further.
						return true;
					}
				}

				return false;
			}
		});

		// Later rebuilds restore the scroll position until setListDirty is called again.
		mbIsDirty = false;
	}

	/**
	 * Returns true when it closed an open FAB menu, so the caller should treat the back press as
	 * handled; otherwise returns false.
	 */
	public boolean onBackPressed()
	{
		if(fabMenu != null && fabMenu.isShowing())
		{
			fabMenu.closeMenu();

			return true;
		}

		return false;
	}

	/**
	 * Adapter for a list of visits that can end with one extra divider row when bUseSeparator is
	 * set. Each visit row shows its address text, phone numbers, dates, householder details and
	 * type icon, and is tagged with street, address and visit ids.
	 */
	class VisitArrayAdapter extends ArrayAdapter<Visit>
	{
		/**
		 * Adds a divider as an extra last position, at index items.size().
		 */
		final boolean bUseSeparator;
		/**
		 * Street id written into every row's tags; callers pass street.getId().
		 */
		final long miStreetIx;

		final ArrayList<Visit> items;
		final int mlayoutID;

		final Activity context;

		/**
		 * Reused for building each text field, so it is reset with setLength(0) before each use.
		 */
		private final StringBuilder msBuilder = new StringBuilder();

		VisitArrayAdapter(Activity context, int viewResourceId, ArrayList<Visit> objects, long streetIndex, boolean separator)
		{
			super(context, viewResourceId, objects);

			this.items = objects;
			mlayoutID = viewResourceId;
			miStreetIx = streetIndex;
			bUseSeparator = separator;
			this.context = context;
		}

		/**
		 * Two row kinds, visit rows and the divider, keep the list from recycling one kind as the
		 * other.
		 */
		@Override
		public int getViewTypeCount()
		{
			return 2;
		}

		@Override
		public int getItemViewType(int position)
		{
			// Only the extra position after the last visit is the divider type.
			if(position == items.size())
			{
				return 1;
			}
			else
			{
				return 0;
			}
		}

		@Override
		public boolean areAllItemsEnabled()
		{
			return false;
		}

		/**
		 * The divider position cannot be clicked; a null list disables every position.
		 */
		@Override
		public boolean isEnabled(int position)
		{
			if(items == null)
				return false;

			if(items.size() == position)
			{
				return false;
			}
			else
			{
				return super.isEnabled(position);
			}
		}

		@Override
		public int getCount()
		{
			if(items == null)
				return 0;

			// Example: 3 visits give 4 positions with a separator and 3 without; a null list gives
			// 0.
			return bUseSeparator ? items.size() + 1 : items.size();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View view = convertView;
			final int type = getItemViewType(position);
			AddressViewHolder holder;

			// Divider rows are inflated anew on each call and never reused from convertView.
			if(type == 1)
			{
				if(position == items.size())
				{
					LayoutInflater inflator = context.getLayoutInflater();
					view = inflator.inflate(R.layout.divider, null);
					view.setTag("Separator");
				}
			}
			else
			{
				// A new row inflates the layout, caches its child views in a holder and wires the
				// button listeners once; the ids those listeners read are taken from the buttons'
				// tags, which are reset on every bind below, so a recycled row acts on the visit
				// it currently shows.
				if(view == null)
				{
					holder = new AddressViewHolder();
					LayoutInflater inflator = context.getLayoutInflater();
					view = inflator.inflate(mlayoutID, null);

					holder.strStreet = (TextView) view.findViewById(R.id.streetName);
					holder.strDate = (TextView) view.findViewById(R.id.lastDate);
					holder.strInfo = (TextView) view.findViewById(R.id.visitInfo);
					holder.strAge = (TextView) view.findViewById(R.id.visitAge);
					holder.strNumber = (TextView) view.findViewById(R.id.phoneNumber);
					holder.strVisitTimes = (TextView) view.findViewById(R.id.visitTimes);
					holder.imgHouseholder = (ImageView) view.findViewById(R.id.imgHouseholder);
					holder.imgVisitType = (ImageView) view.findViewById(R.id.imgVisitType);
					holder.imgMapPin = (ImageView) view.findViewById(R.id.imgMapPin);
					holder.imgBookmark = (ImageView) view.findViewById(R.id.imgBookmark);
					holder.divider = view.findViewById(R.id.divider);

					holder.imgMoreBtn = (ImageView) view.findViewById(R.id.imgMoreOptions);
					holder.imgDeleteBtn = (ImageView) view.findViewById(R.id.deleteAddressIcon);

					// Both buttons send the visit and street looked up by tag to the host's
					// long-click callback; the address id read from the tag is not used.
					holder.imgMoreBtn.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View view)
						{
							long iStreet = (long) view.getTag(R.id.StreetIndex);
							long iAddr = (long) view.getTag(R.id.AddressIndex);
							long iVisit = (long) view.getTag(R.id.VisitIndex);

							Street street = Street.getStreet(realm, iStreet);
							Visit visit = Visit.getVisit(realm, iVisit);

							if(listener != null)
								listener.onVisitLongClicked(visit, street);
						}
					});

					holder.imgDeleteBtn.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View view)
						{
							long iStreet = (long) view.getTag(R.id.StreetIndex);
							long iAddr = (long) view.getTag(R.id.AddressIndex);
							long iVisit = (long) view.getTag(R.id.VisitIndex);

							Street street = Street.getStreet(realm, iStreet);
							Visit visit = Visit.getVisit(realm, iVisit);

							if(listener != null)
								listener.onVisitLongClicked(visit, street);
						}
					});

					// Gives each button a touch region described by a fractional rectangle of the
					// row container.
					View layoutContainer = view.findViewById(R.id.layoutContainer);
					FractionalTouchDelegate.setupDelegate(layoutContainer, holder.imgMoreBtn, new RectF(0.8F, 0.0F, 1.0F, 0.8F));
					FractionalTouchDelegate.setupDelegate(layoutContainer, holder.imgDeleteBtn, new RectF(0.8F, 0.0F, 1.0F, 0.8F));

					// The holder is stored as the plain tag; the ids go under keyed tags, so the
					// two do not overwrite each other.
					view.setTag(holder);
				}
				else
				{
					holder = (AddressViewHolder) view.getTag();
				}

				Visit spec;

				// Positions reaching here are below items.size(), since the divider position is
				// handled above.
				spec = items.get(position);

				// Edit mode shows the delete icon and hides the more button while keeping its
				// space (INVISIBLE); otherwise the delete icon is removed from the layout (GONE).
				if(addHandler != null && addHandler.isEditMode())
				{
					holder.imgDeleteBtn.setVisibility(View.VISIBLE);
					holder.imgMoreBtn.setVisibility(View.INVISIBLE);
				}
				else
				{
					holder.imgDeleteBtn.setVisibility(View.GONE);
					holder.imgMoreBtn.setVisibility(View.VISIBLE);
				}

				if(spec != null)
				{
					Person p = null;
					// A householder id of 0 means no person is looked up, and p stays null.
					long idr = spec.getHouseHolder();
					if(idr != 0)
					{
						p = MinistryManager.getInstance(realm).getPerson(realm, idr);
					}

					msBuilder.setLength(0);
					if(holder == null || holder.imgMapPin == null)
					{
						msBuilder.setLength(0);
					}

					// The map pin is shown only when the visit has a position.
					if(spec.getPosition() != null)
					{
						holder.imgMapPin.setVisibility(View.VISIBLE);
					}
					else
					{
						holder.imgMapPin.setVisibility(View.GONE);
					}

					if(spec.getName() != null && spec.getName().length() != 0)
					{
						// With a visit name, a non-building parent with a name gives "Parent,
						// Name", for example "14, A".
						if(spec.getName() != null && spec.getName().length() > 0 && !spec.getParent().isBuilding() && spec.getParent().getName().length() > 0)
						{
							holder.strStreet.setText(spec.getParent().getName() + ", " + spec.getName());

							msBuilder.append(spec.getParent().getName());
							msBuilder.append(", ");
							msBuilder.append(spec.getName());
						}
						else
						{
							// Otherwise the householder's apartment, followed by ", name" when the
							// person has a name, takes priority over the visit's own name.
							if(p != null && p.getApartment() != null && p.getApartment().length() > 0)
							{
								msBuilder.append(p.getApartment());

								if(p.getName() != null && p.getName().length() > 0)
								{
									msBuilder.append(", ");
									msBuilder.append(p.getName());
								}
							}
							else
							{
								msBuilder.append(spec.getName());
							}
						}
					}
					else
					{
						// Check if we have a householder with an apartment number
						if(p != null && p.getApartment() != null && p.getApartment().length() > 0)
						{
							msBuilder.append(p.getApartment());
						}
						else
						{
							// Without a visit name or apartment the parent address name is shown.
							msBuilder.append(spec.getParent().getName());
						}
					}

					// The composed text is set here, replacing any text set earlier in this bind.
					String streetText = msBuilder.toString();
					holder.strStreet.setText(streetText);

					msBuilder.setLength(0);

					// Phone and cell numbers are collected in that order; at most the first two
					// are shown, each formatted.
					ArrayList<String> list = new ArrayList<>();
					if(spec.getPhoneNumber() != null && spec.getPhoneNumber().length() > 0)
					{
						list.add(spec.getPhoneNumber());
					}

					if(spec.getCellNumber() != null && spec.getCellNumber().length() > 0)
					{
						list.add(spec.getCellNumber());
					}

					if(!list.isEmpty())
					{
						msBuilder.append(getString(R.string.abbrTelephone));

						msBuilder.append(" ");

						msBuilder.append(HelpFunctions.formatPhoneNumber(list.get(0)));

						if(list.size() > 1)
						{
							msBuilder.append(", ");
							msBuilder.append(HelpFunctions.formatPhoneNumber(list.get(1)));
						}

						// When the address text is empty, the numbers take its place in the main
						// line and the separate number line is hidden.
						if(streetText.isEmpty())
						{
							holder.strStreet.setText(msBuilder.toString());
							holder.strNumber.setVisibility(View.GONE);
						}
						else
						{
							holder.strNumber.setText(msBuilder.toString());
							holder.strNumber.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						holder.strNumber.setVisibility(View.GONE);
					}

					msBuilder.setLength(0);

					// Visit types that are struck through in the list
					if(spec.getVisitType() == 3 || spec.getVisitType() == 10 || spec.getVisitType() == 7 || spec.getVisitType() == 8 || spec.getVisitType() == 17 || spec.getVisitType() == 0 || spec.getVisitType() == 12 || spec.getVisitType() == 16)
					{
						// Both flags are set or cleared on every bind, because a recycled row may
						// still carry the strike-through from an earlier visit.
						holder.strStreet.setPaintFlags(holder.strStreet.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
						holder.strDate.setPaintFlags(holder.strDate.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
					}
					else
					{
						holder.strStreet.setPaintFlags(holder.strStreet.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
						holder.strDate.setPaintFlags(holder.strDate.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
					}

					// For visit types 4 and 6 with householder info, the date shown is that of the
					// first info entry instead of the visit's own.
					if(p != null && (spec.getVisitType() == 4 || spec.getVisitType() == 6) && p.getInfo().size() > 0)
					{
						msBuilder.append(DateFormat.getDateInstance().format(p.getInfo().get(0).getVisitDate()));
						msBuilder.append("\n");
						// mDayFormat adds the abbreviated weekday and a space before the short
						// time, on the line under the date.
						msBuilder.append(mDayFormat.format(p.getInfo().get(0).getVisitDate()));
						msBuilder.append(DateFormat.getTimeInstance(DateFormat.SHORT).format(p.getInfo().get(0).getVisitDate()));
					}

					else if(spec.getVisitType() != 5)
					{
						msBuilder.append(DateFormat.getDateInstance().format(spec.getDate()));

						msBuilder.append("\n");

						msBuilder.append(mDayFormat.format(spec.getDate()));

						msBuilder.append(DateFormat.getTimeInstance(DateFormat.SHORT).format(spec.getDate()));
					}
					else
					{
						// Visit type 5 shows no date.
						msBuilder.append("");
					}

					holder.strDate.setText(msBuilder.toString());

					msBuilder.setLength(0);

					// Without a householder, the icon and age are hidden, a visit count is shown
					// only for types 9, 1 and 2 when above 0, and the visit's comment is the info
					// text.
					if(idr == 0 || p == null)
					{
						holder.imgHouseholder.setVisibility(View.GONE);
						holder.strAge.setVisibility(View.GONE);

						if(spec.getVisitType() == 9 || spec.getVisitType() == 1 || spec.getVisitType() == 2)
						{
							if(spec.getNumberOfVisits() > 0)
							{
								holder.strVisitTimes.setText(String.valueOf(spec.getNumberOfVisits()));
								holder.strVisitTimes.setVisibility(View.VISIBLE);
							}
							else
							{
								holder.strVisitTimes.setVisibility(View.GONE);
							}
						}
						else
						{
							holder.strVisitTimes.setVisibility(View.GONE);
						}

						if(spec.getComment() != null)
						{
							holder.strInfo.setText(spec.getComment());
						}
						else
						{
							holder.strInfo.setText("");
						}

						holder.imgBookmark.setVisibility(View.GONE);
					}
					else
					{
						// With a householder, the first info entry's text is shown; blank text
						// falls back to the entry's visit type name, or empty when it has none.
						if(p.getInfo().size() > 0)
						{
							String sInfo = p.getInfo().get(0).toString();
							if(sInfo.trim().length() > 0)
							{
								holder.strInfo.setText(sInfo);
							}
							else
							{
								if(p.getInfo().get(0).hasVisitType())
									holder.strInfo.setText(ShareUtils.visitTypeToText(context, p.getInfo().get(0).getVisitType()));
								else
									holder.strInfo.setText("");
							}
						}
						else
						{
							holder.strInfo.setText("");
						}

						holder.imgHouseholder.setImageResource(getHouseholderImage(spec));
						holder.strVisitTimes.setVisibility(View.GONE);

						// The count shown is the number of info entries, except for visit type 12.
						if(p.getInfo() != null && p.getInfo().size() > 0)
						{
							if(spec.getVisitType() != 12)
							{
								holder.strVisitTimes.setText(String.valueOf(p.getInfo().size()));
								holder.strVisitTimes.setVisibility(View.VISIBLE);
							}
						}

						holder.strAge.setText(Integer.toString(p.getAge()));

						holder.imgHouseholder.setVisibility(View.VISIBLE);
						holder.strAge.setVisibility(View.VISIBLE);

						if(p.isFavorite())
						{
							holder.imgBookmark.setVisibility(View.VISIBLE);
						}
						else
						{
							holder.imgBookmark.setVisibility(View.GONE);
						}
					}

					// Every bind sets the type icon, as recycled rows keep the previous one
					// otherwise.
					holder.imgVisitType.setImageResource(getVisitType(spec));

					// These ids drive the list's click and long-click handlers; the button tags
					// below drive the button listeners.
					view.setTag(R.id.StreetIndex, miStreetIx);

					long idAdd = spec.getParent().getId();
					long iVisit = spec.getId();
					view.setTag(R.id.AddressIndex, idAdd);
					view.setTag(R.id.VisitIndex, iVisit);

					holder.imgMoreBtn.setTag(R.id.StreetIndex, miStreetIx);
					holder.imgMoreBtn.setTag(R.id.AddressIndex, idAdd);
					holder.imgMoreBtn.setTag(R.id.VisitIndex, iVisit);

					holder.imgDeleteBtn.setTag(R.id.StreetIndex, miStreetIx);
					holder.imgDeleteBtn.setTag(R.id.AddressIndex, idAdd);
					holder.imgDeleteBtn.setTag(R.id.VisitIndex, iVisit);
				}
			}

			return view;
		}

		/**
		 * Looks the householder up again in the Realm and maps person type codes to pictures; a
		 * missing person or an unlisted code keeps the default.
		 */
		protected int getHouseholderImage(Visit spec)
		{
			Person p = MinistryManager.getInstance(realm).getPerson(realm, spec.getHouseHolder());

			int img = R.drawable.man;
			if(p != null)
			{
				switch(p.getType())
				{
					case 0:
						img = R.drawable.female;
						break;
					case 1:
					case 2:
						img = R.drawable.man;
						break;
					case 3:
						img = R.drawable.couple;
						break;
					case 4:
						img = R.drawable.unknownsmall;
						break;
				}
			}
			return img;
		}

		/**
		 * Maps visit type codes to icons; codes not in the switch keep the house icon.
		 */
		protected int getVisitType(Visit spec)
		{
			int img = R.drawable.house;
			switch(spec.getVisitType())
			{
				case 0:
					img = R.drawable.letter;
					break;
				case 1:
					img = R.drawable.eye;
					break;
				case 2:
					img = R.drawable.busy;
					break;
				case 3:
					img = R.drawable.notinterested;
					break;
				case 4:
					img = R.drawable.sheep;
					break;
				case 6:
					img = R.drawable.returnvisit;
					break;
				case 7:
					img = R.drawable.emptyhouse;
					break;
				case 8:
					img = R.drawable.other_language;
					break;
				case 10:
					img = R.drawable.exclamation;
					break;
				case 11:
					img = R.drawable.notrespass;
					break;
				case 12:
					img = R.drawable.referredvisit;
					break;
				case 13:
					img = R.drawable.locked;
					break;
				case 14:
					img = R.drawable.tract;
					break;
				case 15:
					img = R.drawable.noads;
					break;
				case 16:
					img = R.drawable.jwsign;
					break;
				case 17:
					img = R.drawable.perphone;
					break;
			}
			return img;
		}
	}

	/**
	 * Caches a visit row's child views so binding skips findViewById on recycled rows.
	 */
	static class AddressViewHolder
	{
		TextView strStreet;
		TextView strDate;
		TextView strInfo;
		TextView strAge;
		TextView strNumber;
		TextView strVisitTimes;

		ImageView imgHouseholder;
		ImageView imgVisitType;
		ImageView imgMapPin;
		ImageView imgBookmark;

		ImageView imgMoreBtn;
		ImageView imgDeleteBtn;

		View divider;
	}

	/**
	 * Pattern "EE " gives the abbreviated weekday in the default locale followed by a space, ready
	 * to precede the time.
	 */
	private final SimpleDateFormat mDayFormat = new SimpleDateFormat("EE ");

	/**
	 * Implemented by the host activity; onAttach throws if it is missing.
	 */
	public interface OnListItemClickListener
	{
		public void openBuildingDialog();

		public void openStreetDialog();

		public void openRuralDialog();

		public void openPhoneTerritoryDialog();

		public void onStreetClicked(Street street);
		public void onVisitClicked(Visit spec, Street street);
		public void onVisitLongClicked(Visit spec, Street street);
		public void onVisitLongClicked(Visit spec);
		public void onAddNewStreet();
	}

	/**
	 * Host-side filter and mode switch; createStreetList and getVisitAdapter ask it street by
	 * street, address by address and visit by visit.
	 */
	public interface OnAddVisitListener
	{
		public boolean onShouldAddVisit(Visit spec);

		public boolean onShouldAddAddress(Address address);

		public boolean onShouldAddStreet(Street street);

		/**
		 * Chooses header layouts with add controls, shows delete icons on rows and keeps empty
		 * sections in the list.
		 */
		public boolean isEditMode();
	}

	/**
	 * Required by onAttach, although the shown code calls nothing on it.
	 */
	public interface OnInitListener
	{
	}

	/**
	 * Decodes the card image off the UI thread and sets it on the ImageView only if that view
	 * still exists when decoding ends.
	 */
	static class BitmapWorkerTask extends AsyncTask<String, Void, Bitmap>
	{
		private final WeakReference<ImageView> imageViewReference;
		private String path;
		private int height;

		public BitmapWorkerTask(ImageView imageView, int h)
		{
			// Use a WeakReference to ensure the ImageView can be garbage collected
			imageViewReference = new WeakReference<ImageView>(imageView);
			height = h;
		}

		// Decode image in background.
		@Override
		protected Bitmap doInBackground(String... params)
		{
			// Only the first path passed to execute is decoded.
			path = params[0];

			// Width 0 lets the target height alone choose the sample size. Example: a
			// 1200-pixel-high image with h = 300 gives half 600; 600 > 300 raises the factor to 2,
			// then 600/2 = 300 is not above 300, so the image decodes at about 600 pixels high.
			return decodeSampledBitmapFromFile(path, 0, height);
		}

		// Once complete, see if ImageView is still around and set bitmap.
		@Override
		protected void onPostExecute(Bitmap bitmap)
		{
			// Runs on the UI thread; a failed decode (null bitmap) leaves the view unchanged.
			if(imageViewReference != null && bitmap != null)
			{
				final ImageView imageView = imageViewReference.get();
				if(imageView != null)
				{
					imageView.setImageBitmap(bitmap);
				}
			}
		}
	}
}
