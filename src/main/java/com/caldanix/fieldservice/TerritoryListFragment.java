/*
 * Shows one territory as a scrolling list of visits grouped under a header for each street, with
 * an optional territory card image or PDF above the list. The territory is set with setTerritory
 * before the view is created. The hosting activity must implement the three listener interfaces,
 * which onAttach checks. That activity decides which streets, addresses and visits appear and
 * whether edit mode is on, and it receives click callbacks for streets and visits. update(true)
 * rebuilds every adapter through createStreetList, and update(false) only refreshes the current
 * one. A Realm instance opened in onAttach and closed in onDetach serves all street, visit and
 * person lookups made by rows and click handlers.
 */
package com.caldanix.fieldservice;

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
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.PhoneNumberUtils;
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

import com.crashlytics.android.Crashlytics;
import com.etiennelawlor.quickreturn.library.enums.QuickReturnViewType;
import com.etiennelawlor.quickreturn.library.listeners.QuickReturnListViewOnScrollListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.hlab.fabrevealmenu.listeners.OnFABMenuSelectedListener;
import com.hlab.fabrevealmenu.view.FABRevealMenu;
import com.caldanix.fieldservice.helpfunctions.ColorUtils;
import com.caldanix.fieldservice.helpfunctions.FractionalTouchDelegate;
import com.caldanix.fieldservice.helpfunctions.HelpFunctions;
import com.caldanix.fieldservice.helpfunctions.LogToSD;
import com.caldanix.fieldservice.helpfunctions.PerfToSD;
import com.caldanix.fieldservice.internal.Address;
import com.caldanix.fieldservice.internal.MinistryManager;
import com.caldanix.fieldservice.internal.Person;
import com.caldanix.fieldservice.internal.Street;
import com.caldanix.fieldservice.internal.Territory;
import com.caldanix.fieldservice.internal.Visit;
import com.caldanix.fieldservice.internal.VisitInfo;
import com.caldanix.fieldservice.ui.BaseActivity;
import com.caldanix.fieldservice.ui.Fab;
import com.caldanix.fieldservice.ui.MixedListAdapter;
import com.caldanix.fieldservice.ui.OverlayHelper;
import com.caldanix.fieldservice.ui.SeparatedButtonListAdapter;

import io.fabric.sdk.android.Fabric;
import io.realm.Realm;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TerritoryListFragment extends Fragment {
    /**
     * Opened in onAttach and closed in onDetach, so the lookups that use it are only valid while
     * the fragment is attached to its activity.
     */
    Realm realm;

    /**
     * Must be called before onCreateView, which reads the territory's streets without checking for
     * null.
     */
    public void setTerritory(Territory territory) {
        mTerritory = territory;
    }

    private Territory                   mTerritory;

    private ListView mlstStreets;
    private TextView viewEmptyList;
    private View mAddStreetsFabs;
    private SeparatedButtonListAdapter mSeparatedAdapter;
    private View mTerritoryCardView;
    private View mHeaderView;


    /**
     * Ids of the street, address and visit behind the last clicked or long-clicked row. They are
     * written to the saved instance state and read back in onCreateView.
     */
    private long miTmpAddressIx;
    private long miTmpStreetIx;
    private long miTmpVisitIx;

    /**
     * While true, createStreetList neither saves nor restores the scroll position. It starts true,
     * is set again by setListDirty and onViewCreated, and is cleared at the end of each
     * createStreetList.
     */
    private boolean mbIsDirty = true;

    /**
     * True only while the card header has been added to the list in this view; the quick-return
     * scroll listener is built and installed only then.
     */
    private boolean mbTerritoryCardSet=false;
    /**
     * Loaded from the "reverseBuildings" preference. When true, getVisitAdapter walks a building's
     * visits from the last one to the first, so floor sections appear in reverse order.
     */
    private boolean mbStartFromHighestFloor = false;
    /**
     * Set when the user taps the overlay to close the card and kept in saved state, so the card
     * stays hidden after the view is recreated.
     */
    private boolean mbTerritoryCardClosed = false;

    /**
     * Drawable resource ids resolved from the current theme's attributes in onCreateView.
     */
    private int miTrashCan;
    private int miMoreButton;

    /**
     * Day-of-week field "c" followed by a space; in the date column it comes before the short time
     * of day.
     */
    private final SimpleDateFormat mDayFormat = new SimpleDateFormat("cc ");
    private OnAddVisitListener addHandler;

    QuickReturnListViewOnScrollListener mScrollListener;

    private OnInitListener initListener;

    private Fab fabAddMenu = null;
    private FABRevealMenu fabMenu;

    public void setListDirty() {
        mbIsDirty = true;
    }

    private View btnAddAddress;

    /**
     * Static, so each analytics event below is sent at most once per process, whatever the number
     * of fragment instances.
     */
    private static boolean mbTrackedTerritoryCardClosed = false;
    private static boolean mbTrackedTerritoryCardTapped = false;
    private static boolean mbTrackedHasTerritoryCard = false;

    /**
     * Time of the last long press on a visit row; item clicks within 1000 ms of it are ignored, so
     * the same touch does not also open the visit.
     */
    private long time = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no MinistryManager instance a placeholder layout is returned and no view field is
        // set; update and setEditMode check those fields for null, so later calls do nothing.
        if(MinistryManager.getInstance(realm) == null)
            return inflater.inflate(R.layout.no_territories_fragment, container, false);

        // Paired with PerfToSD.stop at the end of this method, which times view creation under the
        // label "TerritoryListFragment.onCreateView".
        PerfToSD.start();
        View rootView = inflater.inflate(R.layout.fragment_territory_list, container, false);

        final ImageView imageView = (ImageView)rootView.findViewById(R.id.territory_card_image);

        View frameOverlay = rootView.findViewById(R.id.framelayout_overlay);
        mTerritoryCardView = rootView.findViewById(R.id.territory_card);
        mlstStreets = (ListView)rootView.findViewById(R.id.listview);
        viewEmptyList = (TextView)rootView.findViewById(R.id.empty_list);
        mAddStreetsFabs = rootView.findViewById(R.id.add_street_fab);

        fabAddMenu = (Fab)rootView.findViewById(R.id.fabAdd);
        int primaryColor = ColorUtils.getFabColor(getContext());
        fabAddMenu.setColor(primaryColor);
        Bitmap addBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_add_white);

        fabAddMenu.setDrawable(addBitmap);

        fabMenu = (FABRevealMenu)rootView.findViewById(R.id.fabMenu);
        // The reveal menu opens from the add FAB. The chosen menu item id picks which dialog the
        // host opens, and ids not listed in the switch are ignored.
        fabMenu.bindAncherView(fabAddMenu);
        fabMenu.setOnFABMenuSelectedListener(new OnFABMenuSelectedListener() {
            @Override
            public void onMenuItemSelected(View view, int id) {
                switch(id) {
                    case R.id.add_street:
                        listener.openStreetDialog();
                        break;
                    case R.id.add_rural_territory:
                        listener.openRuralDialog();
                        break;
                    case R.id.add_building:
                        listener.openBuildingDialog();
                        break;
                    case R.id.add_phone_territory:
                        listener.openPhoneTerritoryDialog();
                        break;
                }
            }
        });

        // When the territory has no streets, the empty view shows an icon in place of text, and
        // both the add-address button and the add-street FAB container are shown.
        if (mTerritory.getStreets().size() == 0) {
            viewEmptyList.setText("");
            viewEmptyList.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_empty_terr, 0, 0);

            btnAddAddress = rootView.findViewById(R.id.add_address);
            btnAddAddress.setVisibility(View.VISIBLE);

            btnAddAddress.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // listener becomes null in onDetach, so a click after detachment does nothing.
                    if (listener != null) {
                        listener.onAddNewStreet();
                    }
                }
            });

            mAddStreetsFabs.setVisibility(View.VISIBLE);
        }
        // The list shows R.id.empty whenever its adapter count is zero.
        mlstStreets.setEmptyView(rootView.findViewById(R.id.empty));

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        mbStartFromHighestFloor = prefs.getBoolean("reverseBuildings", false);

        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = getActivity().getTheme();

        // Passing true resolves references, so resourceId holds the final drawable id. The same
        // TypedValue is reused for both attributes, which is why each id is copied out right after
        // it is resolved.
        theme.resolveAttribute(R.attr.trash_can, typedValue, true);
        miTrashCan = typedValue.resourceId;
        theme.resolveAttribute(R.attr.more, typedValue, true);
        miMoreButton = typedValue.resourceId;

        // Raised above its siblings so that it receives taps. A tap closes the card for good: the
        // card is hidden, the list header is removed, and the quick-return scroll listener is
        // detached so it no longer moves the card.
        frameOverlay.bringToFront();

        frameOverlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mTerritoryCardView.setVisibility(View.GONE);
                mlstStreets.removeHeaderView(mHeaderView);
                mlstStreets.setOnScrollListener(null);
                mbTerritoryCardClosed = true;

                // Sent only on the first close in the process, and only when the application
                // reports permission to track.
                if(!mbTrackedTerritoryCardClosed) {
                    mbTrackedTerritoryCardClosed = true;
                    if (((MinistryAssistant) getActivity().getApplication()).hasPermissionToTrack()) {
                        Bundle bundle = new Bundle();
                        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "Closing_territory_card");
                        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Closing_territory_card");
                        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "TerritoryCard");
                        ((BaseActivity) getActivity()).getTracker().logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                    }
                }
            }
        });

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                File file;
                // The analytics event is logged before the path check, so a tap counts even when
                // there is no card file.
                String path = HelpFunctions.getTerritoryCard(mTerritory);
                if(!mbTrackedTerritoryCardTapped) {
                    mbTrackedTerritoryCardTapped = true;
                    if(((MinistryAssistant)getActivity().getApplication()).hasPermissionToTrack()) {
                        Bundle bundle = new Bundle();
                        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "Tapping_the_card");
                        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Tapping_the_card");
                        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "TerritoryCard");
                        ((BaseActivity) getActivity()).getTracker().logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                    }
                }
                // Returns silently when the territory has no card path or the file is gone.
                if(path == null)
                    return;

                file = new File(path);

                if(!file.exists())
                    return;

                Intent target = new Intent();
                target.setAction(Intent.ACTION_VIEW);
                // The read grant flag lets the viewer open the content URI. Each package that the
                // query returns also gets an explicit read and write grant on that URI.
                target.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                String mimetype = HelpFunctions.getMimeType(path);
                try {
                    // FileProvider.getUriForFile throws IllegalArgumentException when the file is
                    // outside the provider's configured paths; the outer catch logs it and no
                    // viewer opens.
                    Uri fileUri = FileProvider.getUriForFile(getContext(), "com.caldanix.fieldservice.fileprovider", file);

                    List<ResolveInfo> resInfoList = getContext().getPackageManager().queryIntentActivities(target, PackageManager.MATCH_DEFAULT_ONLY);
                    for (ResolveInfo resolveInfo : resInfoList) {
                        String packageName = resolveInfo.activityInfo.packageName;
                        getContext().grantUriPermission(packageName, fileUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    }

                    target.setDataAndType(fileUri, mimetype);
                    try {
                        startActivity(target);
                    } catch (ActivityNotFoundException e) {
                        // A null type becomes an empty string so that contains can run on it.
                        if(mimetype == null)
                            mimetype = new String();
                        if (mimetype.contains("image/"))
                            mimetype = "image/*";
                        target.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                        fileUri = FileProvider.getUriForFile(getContext(), "com.caldanix.fieldservice.fileprovider", file);

                        resInfoList = getContext().getPackageManager().queryIntentActivities(target, PackageManager.MATCH_DEFAULT_ONLY);
                        for (ResolveInfo resolveInfo : resInfoList) {
                            String packageName = resolveInfo.activityInfo.packageName;
                            getContext().grantUriPermission(packageName, fileUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        }

                        target.setDataAndType(fileUri, mimetype);
                        try {
                            startActivity(target);
                        } catch (ActivityNotFoundException e1) {
                            Toast toast = Toast.makeText(getActivity(), getString(R.string.no_viewer), Toast.LENGTH_SHORT);
                            toast.show();
                        }
                    }
                } catch (IllegalArgumentException e) {
                    // The failure is written through LogToSD with its stack trace, and the user
                    // sees nothing.
                    LogToSD.write(e.getMessage(), HelpFunctions.getStackTrace(e));
                }
            }});

        // Keys match those written in onSaveInstanceState, so a recreated view gets back the last
        // clicked ids and the card-closed state.
        if(savedInstanceState != null) {
            miTmpStreetIx = savedInstanceState.getLong("StreetIx");
            miTmpVisitIx = savedInstanceState.getLong("VisitIx");
            miTmpAddressIx = savedInstanceState.getLong("AddressIx");
            mbTerritoryCardClosed = savedInstanceState.getBoolean("CardClosed");
        }

        // Reset on each view creation. It becomes true only when a card path exists and the user
        // has not closed the card; then the card header layout is added to the list, and closing
        // the card removes it again.
        mbTerritoryCardSet = false;
        if(mTerritory != null) {
            String path = HelpFunctions.getTerritoryCard(mTerritory);
            if(path != null && !mbTerritoryCardClosed) {

                if(!mbTrackedHasTerritoryCard) {
                    mbTrackedHasTerritoryCard = true;

                    if(((MinistryAssistant)getActivity().getApplication()).hasPermissionToTrack()) {
                        Bundle bundle = new Bundle();
                        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "Has_territory_card");
                        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Has_territory_card");
                        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "TerritoryCard");
                        ((BaseActivity)getActivity()).getTracker().logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                    }
                }

                LayoutInflater inflater2 = getActivity().getLayoutInflater();
                mHeaderView = inflater2.inflate(R.layout.territory_card_header, null);
                mlstStreets.addHeaderView(mHeaderView);

                mbTerritoryCardSet = true;
                final String IMAGE_EXTENSIONS[] = {"jpg", "png", "gif", "jpeg"};
                // The extension is the text after the last dot, lowercased. For example
                // "/cards/t1.JPG" gives "jpg", which is decoded as an image, while "t1.pdf" gives
                // "pdf" and shows the PDF icon. A path without a dot yields the whole lowercased
                // path, which matches no image extension.
                String extension = path.substring(path.lastIndexOf(".") + 1, path.length()).toLowerCase();

                boolean isImage = false;
                for (String ext : IMAGE_EXTENSIONS) {
                    if (extension.equals(ext)) {
                        isImage = true;
                        break;
                    }
                }

                if (isImage) {
                    File file = new File(path);
                    // The decode runs in the background at a height of 150 dp. A missing file
                    // leaves the image view as the layout defines it.
                    if(file.exists())
                        new BitmapWorkerTask(imageView, (int)HelpFunctions.pxFromDp(getActivity(), 150)).execute(path);
                }
                else {
                    imageView.setImageResource(R.drawable.pdf);
                }
            } else {
                mTerritoryCardView.setVisibility(View.GONE);
            }
        }
        // addHandler is set in onAttach, so the host's current edit mode is applied as soon as the
        // view exists.
        if (addHandler.isEditMode()) {
            setEditMode(true);
        }

        PerfToSD.stop("TerritoryListFragment.onCreateView");
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The listener slides the card view up by at most 150 dp as the list scrolls and snaps it
        // fully in or out; createStreetList installs it on the list.
        if(mbTerritoryCardSet) {
            mScrollListener = new QuickReturnListViewOnScrollListener.Builder(QuickReturnViewType.HEADER)
                    .header(mTerritoryCardView)
                    .minHeaderTranslation(-(int)HelpFunctions.pxFromDp(getActivity(), 150))
                    .isSnappable(true)
                    .build();
        }

        // Marks the list dirty first, so the first build starts at the top without restoring a
        // scroll position.
        setListDirty();
        update(true);
    }

    /**
     * Shows the add-street FAB container in edit mode and hides it otherwise. The help prompt
     * keyed "CreateAddressFab" appears only in edit mode and only while the fragment is added,
     * because getString and getActivity need an attached fragment.
     */
    @SuppressWarnings("deprecation")
    public void setEditMode(boolean aIsEditMode) {
        if (mAddStreetsFabs != null) {
            mAddStreetsFabs.setVisibility(aIsEditMode ? View.VISIBLE : View.GONE);
        }

        if (aIsEditMode && isAdded()) {
            OverlayHelper.showTapTargetPrompt(getActivity(), fabAddMenu, getString(R.string.helppop_create_address_title_long),
                    getString(R.string.helppop_create_address_text), "CreateAddressFab");
        }
    }

    /**
     * Declares no methods; onAttach only requires the host to implement it.
     */
    public interface OnInitListener {}

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        realm = Realm.getDefaultInstance();

        // All three interfaces are required. A host missing any of them gets a ClassCastException
        // during attach.
        if (context instanceof OnListItemClickListener) {
            listener = (OnListItemClickListener) context;
        } else {
            throw new ClassCastException(context.toString() + " must implemenet OnListItemClickListener");
        }

        if (context instanceof OnInitListener) {
            initListener = (OnInitListener) context;
        } else {
            throw new ClassCastException(context.toString() + " must implemenet OnInitListener");
        }

        if (context instanceof OnAddVisitListener) {
            addHandler = (OnAddVisitListener) context;
        } else {
            throw new ClassCastException(context.toString() + " must implemenet OnAddVisitListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the listeners turns the null-guarded callbacks into no-ops once the fragment is
        // detached.
        listener = null;
        addHandler = null;
        initListener = null;
        realm.close();
    }

    /**
     * isEditMode picks the separator layouts and adds empty sections. Each onShouldAdd method
     * filters what createStreetList and getVisitAdapter put in the list.
     */
    public interface OnAddVisitListener {
        public boolean isEditMode();
        public boolean onShouldAddStreet(Street street);
        public boolean onShouldAddAddress(Address address);
        public boolean onShouldAddVisit(Visit visit);
    }

    private OnListItemClickListener listener;

    public interface OnListItemClickListener {
        void onVisitClicked(Visit visit, Street street);
        void onVisitLongClicked(Visit visit, Street street);
        void onVisitLongClicked(Visit visit);
        void onStreetClicked(Street street);
        void onAddNewStreet();
        void openPhoneTerritoryDialog();
        void openBuildingDialog();
        void openStreetDialog();
        void openRuralDialog();
    }

    /**
     * Does nothing when no list view exists, for example before onCreateView or with the
     * placeholder layout. true rebuilds all adapters; false only tells the current outer adapter
     * to redraw.
     */
    public void update(boolean abCreateList) {
        if(mlstStreets == null)
            return;

        if (abCreateList) {
            createStreetList();
            return;
        }

        if (mSeparatedAdapter != null) {
            mSeparatedAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putLong("StreetIx", miTmpStreetIx);
        outState.putLong("VisitIx", miTmpVisitIx);
        outState.putLong("AddressIx", miTmpAddressIx);
        outState.putBoolean("CardClosed", mbTerritoryCardClosed);
        super.onSaveInstanceState(outState);
    }

    /**
     * Builds a sectioned adapter for one address that is a building or has several visits, with
     * one section per run of consecutive visits on the same floor. Floors [1,1,2,3] give sections
     * for floor 1 (two visits), floor 2 and floor 3, in reverse order when mbStartFromHighestFloor
     * is set. Only neighbours are compared, so floors [1,2,1] give three sections. Each section's
     * header item is its first visit.
     */
    private BaseAdapter getVisitAdapter(List<Visit> aVisitList, String aFirstPhrase, final long aiStreetIx) {

        SeparatedButtonListAdapter adapter = new SeparatedButtonListAdapter(getActivity(), addHandler.isEditMode() ? R.layout.separatorbutton_layout : R.layout.separator_layout, R.id.separatorbuttontext);
        adapter.setOnButtonTapListner(new SeparatedButtonListAdapter.OnButtonTapListener() {
            @Override
            public void onTap(SeparatedButtonListAdapter adapter, int position) {
                // The header button reports the section's first visit as a long click. A section
                // with a null header, made below for an empty building in edit mode, is logged to
                // Crashlytics when Fabric is initialized.
                Visit visit = (Visit) adapter.getHeaderItem(position);
                if (visit != null) {
                    listener.onVisitLongClicked(visit);
                } else {
                    if (Fabric.isInitialized()) {
                        Crashlytics.getInstance().core.log(String.format("Position %d, sections %d", position, adapter.getNumSections()));
                    }
                    if (Fabric.isInitialized()) {
                        Crashlytics.getInstance().core.logException(new Exception("Visit is null"));
                    }
                }
            }
        });

        ArrayList<Visit> tempList = new ArrayList<>();

        int iFloor = 0;

        if (aVisitList.size() > 0) {
            // Starts from the floor of the first visit in walk order, so the first iteration does
            // not flush an empty group.
            iFloor = aVisitList.get(mbStartFromHighestFloor ? aVisitList.size() - 1 : 0).getFloor();
        }

        // " - " appears only when the address name is non-empty, giving "12 - <floor text>"; an
        // empty name gives just the floor text.
        String seperator = aFirstPhrase == null || aFirstPhrase.length() == 0 ? "" : " - ";
        for (int iLoop = mbStartFromHighestFloor ? aVisitList.size() - 1 : 0;
             (mbStartFromHighestFloor && iLoop >= 0) || (!mbStartFromHighestFloor  && iLoop < aVisitList.size());
             iLoop = mbStartFromHighestFloor ? iLoop - 1 : iLoop + 1) {
            Visit visit = aVisitList.get(iLoop);

            // When the floor changes, the visits gathered for the previous floor become a section
            // without a trailing separator row. Nothing is added if every visit on that floor was
            // filtered out.
            if (iFloor != visit.getFloor()) {
                if (tempList.size() > 0) {
                    adapter.addSection(aFirstPhrase + seperator + HelpFunctions.getFloorString(getActivity(), iFloor, false), new VisitArrayAdapter(getActivity(), R.layout.visit_list_item, tempList, aiStreetIx, false), tempList.get(0));
                }
                iFloor = visit.getFloor();
                tempList = new ArrayList<>();
            }

            // Filtering happens after the floor check, so a floor whose visits are all rejected
            // produces no section.
            if (addHandler.onShouldAddVisit(visit)) {
                tempList.add(visit);
            }
        }
        // The last floor's adapter gets a trailing separator row, which ends the building's block.
        // In edit mode a building with no visits left still gets one empty section with a null
        // header item, so it stays visible.
        if (tempList.size() > 0) {
            adapter.addSection(aFirstPhrase + seperator + HelpFunctions.getFloorString(getActivity(), iFloor, false), new VisitArrayAdapter(getActivity(), R.layout.visit_list_item, tempList, aiStreetIx, true), tempList.get(0));
        } else if (addHandler.isEditMode()) {
            adapter.addSection(aFirstPhrase + seperator + HelpFunctions.getFloorString(getActivity(), iFloor, false), new VisitArrayAdapter(getActivity(), R.layout.visit_list_item, tempList, aiStreetIx, true), null);
        }
        return adapter;
    }

    /**
     * Scroll position of the list; -1 means nothing has been saved yet.
     */
    private int miSavedTop = 0;
    private int miSavedIndex = -1;

    /**
     * Keeps the first visible position and the pixel offset of that row's top, so restoring puts
     * the same row at the same height.
     */
    private void saveListPos() {
        miSavedIndex = mlstStreets.getFirstVisiblePosition();
        View v = mlstStreets.getChildAt(0);
        miSavedTop = (v == null) ? 0 : v.getTop();
    }

    private void restoreListPos() {
        // Index 0 or the unsaved -1 skips the restore, so the list stays at the top.
        if (miSavedIndex > 0) {
            mlstStreets.setSelectionFromTop(miSavedIndex, miSavedTop);
        }
    }

    private void createStreetList() {
        // The outer adapter has one section per shown street, and the street is the section's
        // header item. Tapping the header button passes that street to onStreetClicked.
        mSeparatedAdapter = new SeparatedButtonListAdapter(getActivity(), addHandler.isEditMode() ? R.layout.address_editable_list_separator_layout : R.layout.address_list_separator_layout, R.id.separatorbuttontext);

        mSeparatedAdapter.setOnButtonTapListner(new SeparatedButtonListAdapter.OnButtonTapListener() {
            @Override
            public void onTap(SeparatedButtonListAdapter adapter, int section) {
                listener.onStreetClicked((Street)(adapter.getHeaderItem(section)));
            }
        });

        // Reassigned only for streets that filter by parity. For a street without a filter the old
        // value stays, but bNoFilter keeps it out of both the filter and the label.
        boolean bUseEvenFilter = true;
        for (Street street : mTerritory.getStreets()) {
            if (!addHandler.onShouldAddStreet(street)) {
                continue;
            }

            // showAddress 0 shows every address, 2 shows even numbers only, and any other value
            // shows odd numbers only.
            boolean bNoFilter = street.getShowAddress() == 0;

            if (!bNoFilter) {
                bUseEvenFilter = street.getShowAddress() == 2;
            }

            MixedListAdapter mixedAdapter = new MixedListAdapter();

            List<Address> streetAddresses = street.getAddresses();
            VisitArrayAdapter visitArrayAdapter = null;
            ArrayList<Visit> tempVisits = null;

            // Matches the leading digits, possibly none. "12B" gives 12 (even) and "7" gives 7
            // (odd). "B12" gives an empty match, and parseInt then throws NumberFormatException,
            // so the address is skipped. A digit run too large for int is skipped the same way.
            Pattern intsOnly = Pattern.compile("^\\d*");

            for (Address address : streetAddresses) {
                if (!addHandler.onShouldAddAddress(address))
                    continue;

                if (!bNoFilter) {
                    String addressName = address.getName();
                    try {
                        Matcher makeMatch = null;
                        makeMatch = intsOnly.matcher(addressName);
                        int addressNumber;
                        if (!makeMatch.find()) {
                            continue;
                        } else {
                            addressNumber = Integer.parseInt(makeMatch.group());
                        }

                        if (bUseEvenFilter  && addressNumber % 2 != 0) {
                            continue;
                        }
                        // Parsed numbers are never negative, so a remainder of 1 is exactly an odd
                        // number.
                        if (!bUseEvenFilter && addressNumber % 2 != 1) {
                            continue;
                        }
                    } catch (NumberFormatException e) {
                        continue;
                    }
                }

                List<Visit> addressVisits = address.getVisits();
                // Addresses that are not buildings and have at most one visit are gathered into a
                // run of plain rows. A building, or an address with several visits, first flushes
                // that run as its own adapter and then adds its per-floor adapter, which keeps
                // rows in address order. For example house A, house B, building C, house D gives
                // [A, B], then C's floors, then [D].
                if (!address.isBuilding() && addressVisits.size() <= 1) {
                    if (addressVisits.size() > 0) {
                        Visit visit  = addressVisits.get(0);
                        if (tempVisits == null) {
                            tempVisits = new ArrayList<>();
                        }
                        if (addHandler.onShouldAddVisit(visit)) {
                            tempVisits.add(visit);
                        }
                    }
                } else {
                    if (tempVisits != null && tempVisits.size() > 0) {
                        visitArrayAdapter = new VisitArrayAdapter(getActivity(), R.layout.visit_list_item, tempVisits, street.getId(), false);
                        mixedAdapter.addAdapter(visitArrayAdapter);
                        tempVisits = null;
                    }
                    mixedAdapter.addAdapter(getVisitAdapter(addressVisits, address.getName(), street.getId()));
                }
            }
            // Flushes the last run. In edit mode an adapter is added even with no run;
            // VisitArrayAdapter reports zero rows when its list is null.
            if ((tempVisits != null && tempVisits.size() > 0) || addHandler.isEditMode()) {
                visitArrayAdapter = new VisitArrayAdapter(getActivity(), R.layout.visit_list_item, tempVisits, street.getId(), false);
                mixedAdapter.addAdapter(visitArrayAdapter);
            }

            // Streets without a filter are always listed. Filtered streets are dropped when
            // nothing matched, and the ones kept get the even or odd label appended, such as "Main
            // (even)" built from the localized string.
            if (mixedAdapter.getCount() > 0 || bNoFilter) {
                StringBuffer streetName = new StringBuffer();
                streetName.append(street.getName());

                if (!bNoFilter && bUseEvenFilter) {
                    streetName.append(" (");
                    streetName.append(getString(R.string.even_addresses));
                    streetName.append(")");
                } else if (!bNoFilter && !bUseEvenFilter) {
                    streetName.append(" (");
                    streetName.append(getString(R.string.odd_addresses));
                    streetName.append(")");
                }

                mSeparatedAdapter.addSection(streetName.toString(), mixedAdapter, street);
            }
        }

        // setAdapter resets the scroll position, so it is saved before and restored after, but
        // only for rebuilds that are not marked dirty.
        if (!mbIsDirty) {
            saveListPos();
        }
        mlstStreets.setAdapter(mSeparatedAdapter);
        if (!mbIsDirty) {
            restoreListPos();
        }

        // Installed only when the card header was added; the listener itself was built in
        // onViewCreated.
        if(mbTerritoryCardSet) {
            mlstStreets.setOnScrollListener(mScrollListener);
        }

        mlstStreets.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Acts only on rows that carry all three id tags, which getView sets only on visit
                // rows. TextView rows and clicks within 1000 ms of a long press are ignored. The
                // street and visit are read fresh from Realm by id before the host is told.
                if (!(view instanceof TextView) && System.currentTimeMillis()-time > 1000 && (view.getTag(R.id.street) != null && view.getTag(R.id.address) != null && view.getTag(R.id.visit) != null)) {
                    miTmpStreetIx = (Long) view.getTag(R.id.street);
                    miTmpAddressIx = (Long) view.getTag(R.id.address);
                    miTmpVisitIx = (Long) view.getTag(R.id.visit);
                    Street st = Street.getStreet(realm, miTmpStreetIx);
                    Visit visit = Visit.getVisit(realm, miTmpVisitIx);
                    listener.onVisitClicked(visit, st);
                }
            }
        });
        mlstStreets.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                // Records the press time for the click check above. Returns true, consuming the
                // event, only for visit rows; any other row returns false and the default handling
                // continues.
                if (!(view instanceof TextView)) {
                    time = System.currentTimeMillis();
                    if (view.getTag(R.id.street) != null && view.getTag(R.id.address) != null && view.getTag(R.id.visit) != null) {
                        miTmpStreetIx = (Long) view.getTag(R.id.street);
                        miTmpAddressIx = (Long) view.getTag(R.id.address);
                        miTmpVisitIx = (Long) view.getTag(R.id.visit);
                        Street st = Street.getStreet(realm, miTmpStreetIx);
                        Visit visit = Visit.getVisit(realm, miTmpVisitIx);
                        if (listener != null) {
                            listener.onVisitLongClicked(visit, st);
                        }
                        return true;
                    }
                }
                return false;
            }
        });
        // Later rebuilds now keep the user's scroll position until setListDirty is called again.
        mbIsDirty = false;
    }

    /**
     * Returns the largest power of two that keeps both half-dimensions above the request once
     * divided by it. For a 4000x3000 image with reqWidth 0 and reqHeight 300, halves are 2000 and
     * 1500; the factor goes 1, 2, 4, 8 and stops when 1500/8 = 187 is not above 300. Decoding at 8
     * gives 500x375. An image already within the request returns 1.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            while ((halfHeight / inSampleSize) > reqHeight
                && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /**
     * Two passes: the first reads only the dimensions into options, and the second decodes pixels
     * at the computed sample size. It returns whatever BitmapFactory.decodeFile returns for the
     * path.
     */
    public static Bitmap decodeSampledBitmapFromFile(String path, int reqWidth, int reqHeight) {

        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Returns true after closing an open reveal menu, which tells the caller the back press was
     * handled. Otherwise it returns false.
     */
    public boolean onBackPressed() {
        if (fabMenu != null && fabMenu.isShowing()) {
            fabMenu.closeMenu();
            return true;
        }

        return false;
    }


    /**
     * Decodes the card image off the main thread and sets it on the main thread when done. The
     * weak reference lets the image view be collected if the screen goes away before decoding
     * ends; then the result is dropped.
     */
    static class BitmapWorkerTask extends AsyncTask<String, Void, Bitmap> {
        private final WeakReference<ImageView> imageViewReference;
        private String path;
        private int height;

        public BitmapWorkerTask(ImageView imageView, int height) {
            // Use a WeakReference to ensure the ImageView can be garbage collected
            imageViewReference = new WeakReference<>(imageView);
            this.height = height;
        }

        // Decode image in background.
        @Override
        protected Bitmap doInBackground(String... params) {
            path = params[0];
            // A width of 0 leaves the height as the only limit on the sample size.
            return decodeSampledBitmapFromFile(path, 0, height);
        }


        // Once complete, see if ImageView is still around and set bitmap.
        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (imageViewReference != null && bitmap != null) {
                final ImageView imageView = imageViewReference.get();
                if (imageView != null) {
                    imageView.setImageBitmap(bitmap);
                }
            }
        }
    }
    /**
     * Caches a visit row's child views; the row holds it as its tag so recycled rows skip
     * findViewById.
     */
    static class AddressViewHolder {
        TextView strStreet;
        TextView strInfo;
        TextView strAge;
        TextView strDate;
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
     * One row per visit, plus a trailing separator row when bUseSeparator is set. Three visits
     * with the separator give getCount 4, and position 3 is the disabled separator of type 1. The
     * street id is stored on every row so click handlers can find the street again.
     */
    class VisitArrayAdapter extends ArrayAdapter<Visit> {
        final Activity context;
        final ArrayList<Visit> items;
        final int mlayoutID;
        final long miStreetIx;
        final boolean bUseSeparator;
        private final StringBuilder msBuilder = new StringBuilder();

        VisitArrayAdapter(Activity context, int layoutID, ArrayList<Visit> items, long StreetIx, boolean bUseSeparator) {
            super(context, layoutID, items);
            this.items = items;
            this.mlayoutID = layoutID;
            this. miStreetIx = StreetIx;

            this.bUseSeparator = bUseSeparator;
            this.context = context;
        }

        @Override
        public int getCount() {
            if (items == null) {
                return 0;
            }
            return bUseSeparator ? items.size()+1 : items.size();
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // Only the position just past the last visit is the separator type.
            if (position == items.size()) {
                return 1;
            }
            return 0;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        /**
         * The separator row cannot be clicked, and that is why areAllItemsEnabled returns false.
         */
        @Override
        public boolean isEnabled(int position) {
            if (items == null) {
                return false;
            }
            if (items.size() == position) {
                return false;
            }
            return super.isEnabled(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int viewType = getItemViewType(position);
            View rowView = convertView;
            // A new separator row is inflated on each call, tagged "Separator", whatever
            // convertView is.
            if (viewType == 1) {
                if (position == items.size()) {
                    rowView = context.getLayoutInflater().inflate(R.layout.section_layout, null);
                    rowView.setTag("Separator");
                }
            } else {
                // reuse views
                AddressViewHolder viewHolder = null;
                // New visit rows get their holder, button listeners and touch delegates once. The
                // button listeners read the ids from the button's own tags, which every bind below
                // resets, so a recycled row always acts on the visit it now shows.
                if (rowView == null) {
                    viewHolder = new AddressViewHolder();

                    rowView = context.getLayoutInflater().inflate(mlayoutID, null);

                    viewHolder.strStreet = (TextView) rowView.findViewById(R.id.street_text);
                    viewHolder.strDate = (TextView) rowView.findViewById(R.id.publisher);
                    viewHolder.strInfo = (TextView) rowView.findViewById(R.id.info_text);
                    viewHolder.strAge = (TextView) rowView.findViewById(R.id.age_text);
                    viewHolder.strNumber = (TextView) rowView.findViewById(R.id.number);
                    viewHolder.strVisitTimes = (TextView) rowView.findViewById(R.id.times_visited);
                    viewHolder.imgHouseholder = (ImageView) rowView.findViewById(R.id.householder_image);
                    viewHolder.imgVisitType = (ImageView) rowView.findViewById(R.id.visit_type_image);
                    viewHolder.imgMapPin = (ImageView) rowView.findViewById(R.id.map_pin_image);
                    viewHolder.imgBookmark = (ImageView) rowView.findViewById(R.id.bookmark_image);
                    viewHolder.divider = rowView.findViewById(R.id.divider);
                    viewHolder.imgMoreBtn = (ImageView) rowView.findViewById(R.id.action_more_btn);
                    viewHolder.imgDeleteBtn = (ImageView) rowView.findViewById(R.id.action_delete_btn);

                    viewHolder.imgMoreBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Both the more and delete buttons send the visit and street to the
                            // host's two-argument onVisitLongClicked. The address id is read but
                            // not passed on.
                            long streetIx = (long) v.getTag(R.id.street);
                            long address = (long) v.getTag(R.id.address);
                            long visit = (long) v.getTag(R.id.visit);

                            Street st = Street.getStreet(realm, streetIx);
                            Visit v1 = Visit.getVisit(realm, visit);

                            if (listener != null) {
                                listener.onVisitLongClicked(v1, st);
                            }
                        }
                    });

                    viewHolder.imgDeleteBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            long streetIx = (long) v.getTag(R.id.street);
                            long address = (long) v.getTag(R.id.address);
                            long visit = (long) v.getTag(R.id.visit);

                            Street st = Street.getStreet(realm, streetIx);
                            Visit v1 = Visit.getVisit(realm, visit);

                            if (listener != null) {
                                listener.onVisitLongClicked(v1, st);
                            }
                        }
                    });

                    // The touch_delegate layout forwards touches in a region given as fractions of
                    // its size, from 80% to 100% of the width and 0% to 80% of the height, to each
                    // button. Only one of the two buttons is visible at a time.
                    View touchDelegateLayout = rowView.findViewById(R.id.touch_delegate);
                    FractionalTouchDelegate.setupDelegate(touchDelegateLayout, viewHolder.imgMoreBtn, new RectF(0.8f, 0.0f, 1f, 0.8f));
                    FractionalTouchDelegate.setupDelegate(touchDelegateLayout, viewHolder.imgDeleteBtn, new RectF(0.8f, 0.0f, 1f, 0.8f));
                    rowView.setTag(viewHolder);
                } else {
                    viewHolder = (AddressViewHolder) rowView.getTag();
                }

                Person p = null;
                Visit v = items.get(position);
                // Edit mode shows the delete button and makes the more button INVISIBLE, which
                // still takes up space. Otherwise the delete button is GONE and the more button is
                // shown.
                if(addHandler != null && addHandler.isEditMode()) {
                    viewHolder.imgDeleteBtn.setVisibility(View.VISIBLE);
                    viewHolder.imgMoreBtn.setVisibility(View.INVISIBLE);
                } else {
                    viewHolder.imgDeleteBtn.setVisibility(View.GONE);
                    viewHolder.imgMoreBtn.setVisibility(View.VISIBLE);
                }

                if(v != null) {
                    // A householder id of 0 means there is no person, and p stays null.
                    long nHolder = v.getHouseHolder();
                    if(nHolder != 0)
                        p = MinistryManager.getInstance(realm).getPerson(realm, nHolder);

                    msBuilder.setLength(0);

                    if(viewHolder == null || viewHolder.imgMapPin == null) {
                        msBuilder.setLength(0);
                    }

                    // Show the map pin if the visit has a position.
                    if (v.getPosition() != null) {
                        viewHolder.imgMapPin.setVisibility(View.VISIBLE);
                    } else {
                        viewHolder.imgMapPin.setVisibility(View.GONE);
                    }

                    // Title rules. With no visit name, show the person's apartment, else the
                    // parent address name. With a visit name, a parent that is not a building and
                    // has a non-empty name gives "parent, visit", for example "12, Flat A".
                    // Otherwise show the apartment, plus ", " and the person's name if present, or
                    // else the visit name.
                    String name = null;
                    if (v.getName() == null || v.getName().length() == 0) {
                        if (p != null && p.getApartment() != null && p.getApartment().length() > 0) {
                            msBuilder.append(p.getApartment());
                        } else {
                            msBuilder.append(v.getParent().getName());
                        }
                    } else {
                        if (v.getName() != null && v.getName().length() > 0 && !v.getParent().isBuilding() && v.getParent().getName().length() > 0) {

                                    name = v.getParent().getName() + ", " + v.getName();
                                    viewHolder.strStreet.setText(name);

                                    msBuilder.append(v.getParent().getName());
                                    msBuilder.append(", ");
                                    msBuilder.append(v.getName());

                        } else {
                            if (p != null && p.getApartment() != null && p.getApartment().length() > 0) {
                                msBuilder.append(p.getApartment());
                                if (p.getName() != null && p.getName().length() > 0) {
                                    msBuilder.append(", ");
                                    msBuilder.append(p.getName());
                                }
                            } else {
                                msBuilder.append(v.getName());
                            }
                        }
                    }

                    viewHolder.strStreet.setText(msBuilder.toString());

                    msBuilder.setLength(0);

                        // The phone number is listed before the cell number, and at most both
                        // appear. Lollipop and later use HelpFunctions.formatPhoneNumber; older
                        // releases use PhoneNumberUtils.formatNumber. With no number the line is
                        // hidden.
                        ArrayList<String> numbers = new ArrayList<>();
                        if (v.getPhoneNumber() != null && v.getPhoneNumber().length() > 0) {
                            numbers.add(v.getPhoneNumber());
                        }
                        if (v.getCellNumber() != null && v.getCellNumber().length() > 0) {
                            numbers.add(v.getCellNumber());
                        }

                        if (!numbers.isEmpty()) {
                            msBuilder.append(getString(R.string.phone_number));
                            msBuilder.append(" ");
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                msBuilder.append(HelpFunctions.formatPhoneNumber(numbers.get(0)));
                            } else {
                                msBuilder.append(PhoneNumberUtils.formatNumber(numbers.get(0)));
                            }
                            if (numbers.size() > 1) {
                                msBuilder.append(", ");
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                    msBuilder.append(HelpFunctions.formatPhoneNumber(numbers.get(1)));
                                } else {
                                    msBuilder.append(PhoneNumberUtils.formatNumber(numbers.get(1)));
                                }
                            }
                            viewHolder.strNumber.setText(msBuilder.toString());
                            viewHolder.strNumber.setVisibility(View.VISIBLE);
                        } else {
                            viewHolder.strNumber.setVisibility(View.GONE);
                        }


                    msBuilder.setLength(0);

                    // Visit type codes 3, 7, 8, 10, 12 and 16 strike through the title and date.
                    // The flag is cleared in every other case, because recycled rows may still
                    // carry it.
                    if (v.getVisitType() == 3 || v.getVisitType() == 10 || v.getVisitType() == 16
                            || v.getVisitType() == 7 || v.getVisitType() == 8
                            || v.getVisitType() == 12) {
                        viewHolder.strStreet.setPaintFlags(viewHolder.strStreet.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                        viewHolder.strDate.setPaintFlags(viewHolder.strDate.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    } else {
                        viewHolder.strStreet.setPaintFlags(viewHolder.strStreet.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                        viewHolder.strDate.setPaintFlags(viewHolder.strDate.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                    }

                    // For types 4 and 6 with a known person who has info, the date comes from the
                    // person's first info entry; type 5 shows no date; every other type uses the
                    // visit's own date. Each date shows as date, a newline, the day field, then
                    // the short time.
                    if(p != null && (v.getVisitType() == 4 || v.getVisitType() == 6) && p.getInfo().size() > 0) {
                        msBuilder.append(DateFormat.getDateInstance().format(p.getInfo().get(0).getVisitDate()));
                        msBuilder.append("\n");
                        msBuilder.append(mDayFormat.format(p.getInfo().get(0).getVisitDate()));
                        msBuilder.append(DateFormat.getTimeInstance(DateFormat.SHORT).format(p.getInfo().get(0).getVisitDate()));
                    } else if (v.getVisitType() != 5){
                        msBuilder.append(DateFormat.getDateInstance().format(v.getDate()));
                        msBuilder.append("\n");
                        msBuilder.append(mDayFormat.format(v.getDate()));
                        msBuilder.append(DateFormat.getTimeInstance(DateFormat.SHORT).format(v.getDate()));
                    } else {
                        msBuilder.append("");
                    }

                    viewHolder.strDate.setText(msBuilder.toString());

                    msBuilder.setLength(0);

                    // Without a householder the image and age are hidden and the bookmark is off.
                    // The visit count appears only for types 1, 2 and 9 and only when it is above
                    // zero. The info line shows the visit comment or stays blank.
                    if(p == null || nHolder == 0) {
                        viewHolder.imgHouseholder.setVisibility(View.GONE);
                        viewHolder.strAge.setVisibility(View.GONE);

                        if(v.getVisitType() == 9 || v.getVisitType() == 1 || v.getVisitType() == 2) {
                            if (v.getNumberOfVisits() > 0) {
                                viewHolder.strVisitTimes.setText(String.valueOf(v.getNumberOfVisits()));
                                viewHolder.strVisitTimes.setVisibility(View.VISIBLE);
                            } else {
                                viewHolder.strVisitTimes.setVisibility(View.GONE);
                            }
                        } else {
                            viewHolder.strVisitTimes.setVisibility(View.GONE);
                        }

                        if (v.getComment() != null) {
                            viewHolder.strInfo.setText(v.getComment());
                        } else {
                            viewHolder.strInfo.setText("");
                        }
                        viewHolder.imgBookmark.setVisibility(View.GONE);
                    }
                    else {
                        String info = null;
                        // The info line shows the text of the person's first info entry. If that
                        // text is blank, the entry's visit type is shown as text instead.
                        if(p.getInfo().size() > 0) {
                            info = p.getInfo().get(0).toString();

                            if(info.trim().length() > 0)
                                viewHolder.strInfo.setText(info);
                            else {
                                if(p.getInfo().get(0).hasVisitType())
                                    viewHolder.strInfo.setText(HelpFunctions.visitTypeToText(context, p.getInfo().get(0).getVisitType()));
                                else
                                    viewHolder.strInfo.setText("");
                            }
                        }
                        else
                            viewHolder.strInfo.setText("");
                        viewHolder.imgHouseholder.setImageResource(getHouseholderImage(v));

                        // The count is the number of the person's info entries, and it is hidden
                        // for visit type 12.
                        if(p.getInfo() != null && p.getInfo().size() > 0 && (v.getVisitType() != 12)) {
                            viewHolder.strVisitTimes.setText(String.valueOf(p.getInfo().size()));
                            viewHolder.strVisitTimes.setVisibility(View.VISIBLE);
                        }
                        else {
                            viewHolder.strVisitTimes.setVisibility(View.GONE);
                        }

                        viewHolder.strAge.setText(Integer.toString(p.getAge()));
                        viewHolder.imgHouseholder.setVisibility(View.VISIBLE);
                        viewHolder.strAge.setVisibility(View.VISIBLE);

                        if(p.isFavorite()) {
                            viewHolder.imgBookmark.setVisibility(View.VISIBLE);
                        } else
                            viewHolder.imgBookmark.setVisibility(View.GONE);
                    }

                    viewHolder.imgVisitType.setImageResource(getVisitType(v));

                    // Boxed Long ids go on the row for the list's click handlers and on both
                    // buttons for their own listeners, which read them back by the same tag keys.
                    rowView.setTag(R.id.street, miStreetIx);
                    long lAdd = v.getParent().getId();
                    long lVis = v.getId();
                    rowView.setTag(R.id.address, lAdd);
                    rowView.setTag(R.id.visit, lVis);

                    viewHolder.imgMoreBtn.setTag(R.id.street, miStreetIx);
                    viewHolder.imgMoreBtn.setTag(R.id.address, lAdd);
                    viewHolder.imgMoreBtn.setTag(R.id.visit, lVis);

                    viewHolder.imgDeleteBtn.setTag(R.id.street, miStreetIx);
                    viewHolder.imgDeleteBtn.setTag(R.id.address, lAdd);
                    viewHolder.imgDeleteBtn.setTag(R.id.visit, lVis);

                }
            }

            return rowView;
        }

        /**
         * Looks up the visit's householder and returns a default drawable id. Person types 0 and 3
         * each override it with their own id, and a missing person keeps the default.
         */
        protected int getHouseholderImage(Visit visit) {
            Person p = MinistryManager.getInstance(realm).getPerson(realm, visit.getHouseHolder());
            int householderImgRes = 2131231175;

            if (p != null) {
                switch (p.getType()) {
                case 0:
                    householderImgRes = 2131231054;
                    break;
                case 3:
                    householderImgRes = 2131230999;
                    break;
                }
            }
            return householderImgRes;
        }

        /**
         * Maps each visit type code to a drawable id. Codes 5 and 9, and any code outside 0 to 17,
         * fall to the default.
         */
        protected int getVisitType(Visit visit) {
            int visitImgRes;
            switch(visit.getVisitType()) {
            case 0:
                visitImgRes = 2131231162;
                break;
            case 1:
                visitImgRes = 2131231049;
                break;
            case 2:
                visitImgRes = 2131230897;
                break;
            case 3:
                visitImgRes = 2131231307;
                break;
            case 4:
                visitImgRes = 2131231409;
                break;
            case 6:
                visitImgRes = 2131231389;
                break;
            case 7:
                visitImgRes = 2131231040;
                break;
            case 8:
                visitImgRes = 2131231348;
                break;
            case 10:
                visitImgRes = 2131231047;
                break;
            case 11:
                visitImgRes = 2131231312;
                break;
            case 12:
                visitImgRes = 2131231383;
                break;
            case 13:
                visitImgRes = 2131231168;
                break;
            case 14:
                visitImgRes = 2131231493;
                break;
            case 15:
                visitImgRes = 2131231285;
                break;
            case 16:
                visitImgRes = 2131231155;
                break;
            case 17:
                visitImgRes = 2131231352;
                break;
            default:
                visitImgRes = 2131231070;
            }
            return visitImgRes;
        }
    }
}
