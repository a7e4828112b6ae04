/*
 * Exercises the return-visit rules end to end under Robolectric against the default Realm. Each
 * test stores people through the person helper and then drives real activities, dialogs and
 * fragments. It checks what leaves the app (started intents and shared files), the order of the
 * list's rows, and what ends up in Realm or in the Tags preferences. The names helper reads rows
 * through the list's adapter, so order checks cover every group whether or not it is expanded.
 */
package com.caldanix.fieldservice;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TabHost;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;

import com.caldanix.fieldservice.activities.visits.EditVisitDialog;
import com.caldanix.fieldservice.activities.visits.PersonDialog;
import com.caldanix.fieldservice.activities.visits.ReturnVisitsTab;
import com.caldanix.fieldservice.activities.visits.SetPersonPriorityDlg;
import com.caldanix.fieldservice.activities.visits.SetPersonVisitTypeDlg;
import com.caldanix.fieldservice.helpfunctions.HelpFunctions;
import com.caldanix.fieldservice.helpfunctions.ShareUtils;
import com.caldanix.fieldservice.internal.ministry.MinistryManager;
import com.caldanix.fieldservice.internal.ministry.Person;
import com.caldanix.fieldservice.internal.ministry.Territory;
import com.caldanix.fieldservice.internal.ministry.VisitInfo;
import com.caldanix.fieldservice.utils.AddressGenerator;
import com.caldanix.fieldservice.utils.StorageUtils;
import com.caldanix.fieldservice.utils.map.NavigationUtils;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.dataformat.smile.SmileFactory;
import com.fourmob.datetimepicker.date.DatePickerDialog;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

import io.realm.Realm;

import static com.caldanix.fieldservice.TestDevice.idle;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Return-visit rules: share as text/.maexport/vCard, tag filter and sorting, visit order and priority, navigation. */
@RunWith(RobolectricTestRunner.class)
public class PersonRulesTest {

    /**
     * Default Realm, shared by the person helper and every MinistryManager lookup in these tests.
     */
    private Realm realm;

    @Before
    public void setUp() {
        TestDevice.fresh();
        // Opened only after TestDevice.fresh(), so it sees the state that call leaves.
        realm = Realm.getDefaultInstance();
    }

    /**
     * Stores a return visit with one VisitInfo per text and returns the copy read back by id
     * rather than the local object. Visit dates count down from the given day in March 2024: day
     * 12 with two texts gives 12 March and then 11 March, so texts are passed newest first.
     */
    private Person person(String name, String address, String city, int day, String... visits) {
        Person p = new Person();
        p.setName(name);
        p.setAddress(address);
        p.setCity(city);
        p.setReturnVisit(true);
        List<VisitInfo> infos = new ArrayList<>();
        for (String text : visits) {
            VisitInfo info = new VisitInfo();
            info.setInfo(text);
            Calendar cal = Calendar.getInstance();
            // Post-decrement: this visit gets the given day and the next one gets the day before.
            cal.set(2024, Calendar.MARCH, day--, 10, 0, 0);
            info.setVisitDate(cal.getTime());
            infos.add(info);
        }
        p.setInfo(infos);
        MinistryManager.getInstance(realm).addPerson(realm, p);
        return MinistryManager.getInstance(realm).getPerson(realm, p.getId());
    }

    /** Share as text, .maexport and vCard: what reaches the receiving app. */
    @Test
    public void shareAsTextDataAndVCard() throws Exception {
        Person p = person("Anna Berg", "Lindenweg 5", "Ulm", 12, "Talked about hope", "Left a tract");
        // The phone number holds a space so the checks below can see that shared output drops it.
        p.setCellPhone("0171 234567");
        ReturnVisitsTab tab = Robolectric.buildActivity(ReturnVisitsTab.class).setup().get();

        ShareUtils.sendPersonAsText(tab, "MA Export: Anna Berg", p);
        // sendPersonAsText starts a chooser, and the real send intent travels in its EXTRA_INTENT.
        Intent send = shadowOf(tab).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        assertEquals("MA Export: Anna Berg", send.getStringExtra(Intent.EXTRA_SUBJECT));
        // Order asserted: address on the first line, city before name, phone without its space,
        // visits in stored order.
        assertTrue(text, text.startsWith("Lindenweg 5\n"));
        assertTrue(text, text.indexOf("Ulm\n") < text.indexOf("Anna Berg\n"));
        assertTrue(text, text.contains("\n0171234567\n"));
        assertTrue(text, text.indexOf("Talked about hope") < text.indexOf("Left a tract"));

        // The data share also goes through a chooser; its stream is a file-provider URI pointing
        // into the temp directory.
        ShareUtils.sendPersonAsData(realm, tab, "MA Export: Anna Berg", p);
        send = shadowOf(tab).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/vnd.maexportbin", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.caldanix.fieldservice.fileprovider", uri.getAuthority());
        // The shared URI is mapped back to the temp file through its last path segment.
        File data = new File(StorageUtils.getTempFileDirectory(tab), uri.getLastPathSegment());
        assertTrue(data.getName(), data.getName().startsWith("MAPerson-") && data.getName().endsWith(".maexport"));
        // Expected layout: a gzip stream of Smile-encoded JSON holding a FileVersion int and then
        // a Person object.
        try (InputStream in = new GZIPInputStream(new FileInputStream(data))) {
            JsonParser parser = new SmileFactory().createParser(in);
            // Moves onto the root START_OBJECT so that nextFieldName returns its first field.
            parser.nextToken();
            assertEquals("FileVersion", parser.nextFieldName());
            parser.nextToken();
            int version = parser.getIntValue();
            assertEquals(MinistryManager.getLatestFileVersion(), version);
            assertEquals("Person", parser.nextFieldName());
            // Two steps: the Person value's START_OBJECT, then its first field name, which is
            // where loadFromFileRaw starts reading.
            parser.nextToken();
            parser.nextToken();
            Person copy = new Person();
            copy.loadFromFileRaw(parser, version);
            assertEquals("Anna Berg", copy.getName());
            // Both visits survive the round trip, newest first, as the helper stored them.
            assertEquals(2, copy.getInfo().size());
            assertEquals("Talked about hope", copy.getInfo().get(0).getInfo());
        }

        ShareUtils.sendPersonAsvCard(tab, "MA Export: Anna Berg", p);
        // The vCard intent is started directly, not wrapped in a chooser.
        send = shadowOf(tab).getNextStartedActivity();
        assertEquals("text/x-vcard", send.getType());
        uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.caldanix.fieldservice.fileprovider", uri.getAuthority());
        assertEquals("Anna Berg.vcf", uri.getLastPathSegment());
        // The card is written to the cache directory as the person's name plus .vcf, and the phone
        // again loses its space.
        String vcf = new String(Files.readAllBytes(new File(HelpFunctions.getCacheDir(tab), "Anna Berg.vcf").toPath()), StandardCharsets.UTF_8);
        assertTrue(vcf, vcf.contains("VERSION:3.0"));
        assertTrue(vcf, vcf.contains("FN:Anna Berg"));
        assertTrue(vcf, vcf.contains("TEL;TYPE=cell:0171234567"));
        assertTrue(vcf, vcf.contains("ADR:;;Lindenweg 5;Ulm"));
        // Only the 11 March visit's text is asserted as the card's note.
        assertTrue(vcf, vcf.contains("NOTE:Left a tract"));
    }

    /** A vCard of a person whose address holds a slash (a flat number) still reaches the receiving app. */
    @Test
    public void vCardOfAnAddressWithASlashIsShared() {
        // With an empty name the file is named after the address, and the slash is dropped:
        // "Lindenweg 5/2" gives "Lindenweg 52.vcf".
        Person p = person("", "Lindenweg 5/2", "Ulm", 12, "Left a tract");
        ReturnVisitsTab tab = Robolectric.buildActivity(ReturnVisitsTab.class).setup().get();

        ShareUtils.sendPersonAsvCard(tab, "MA Export: Lindenweg 5/2", p);
        Intent send = shadowOf(tab).getNextStartedActivity();
        assertNotNull("nothing shared", send);
        assertEquals("Lindenweg 52.vcf", ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getLastPathSegment());
    }

    /** The tag filter and the sort dialog of the list: selections combine with AND, are kept in the Tags prefs, and order the rows. */
    @Test
    public void tagFilterAndSortOrderTheList() {
        // Three people with last visits on the 10th, 12th and 11th and priorities 1, 2 and 3. The
        // first and third are Spanish Bible studies, one in Ulm and one in Bonn, while the second
        // is neither.
        Person anna = person("Anna", "Lindenweg 5", "Ulm", 10, "a");
        anna.setBibleStudy(true);
        anna.addCustomTag("Spanish");
        anna.setPriority(1);
        person("Bert", "Hauptstr 1", "Ulm", 12, "b").setPriority(2);
        Person carla = person("Carla", "Ring 9", "Bonn", 11, "c");
        carla.setBibleStudy(true);
        carla.addCustomTag("Spanish");
        carla.setPriority(3);

        ReturnVisitsTab tab = Robolectric.buildActivity(ReturnVisitsTab.class).setup().get();
        idle();
        // The default order is by last visit date ascending: 10th, 11th, 12th.
        assertEquals("oldest visit first", "Anna Carla Bert", names(tab));

        tab.findViewById(R.id.buttonTag).performClick();
        idle();
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // The study tag keeps only the two Bible studies; adding Spanish keeps both, because each
        // carries that tag too (AND).
        ReturnVisitsTest.find(dialog, tab.getString(R.string.strStudy)).performClick();
        assertEquals("Anna Carla", names(tab));
        ReturnVisitsTest.find(dialog, "Spanish").performClick();
        assertEquals("Anna Carla", names(tab));
        ((TabHost) dialog.findViewById(R.id.tabHost)).setCurrentTabByTag("Tab3");
        ReturnVisitsTest.find(dialog.findViewById(R.id.containerCities), "Ulm").performClick();
        assertEquals("Anna", names(tab));

        // The Tags prefs hold the tag count in TagSize and each tag in T_n, with the Bible-study
        // tag stored under its type name and cities in C_n. A set is compared because the test
        // does not fix which tag is T_0.
        SharedPreferences tags = tab.getSharedPreferences("Tags", Context.MODE_PRIVATE);
        assertEquals(2, tags.getInt("TagSize", 0));
        assertEquals(new HashSet<>(Arrays.asList("eTypeBibleStudy", "Spanish")),
                new HashSet<>(Arrays.asList(tags.getString("T_0", null), tags.getString("T_1", null))));
        assertEquals("Ulm", tags.getString("C_0", null));

        // a fresh start keeps the filter; dropping the city leaves both Spanish studies
        ReturnVisitsTab again = Robolectric.buildActivity(ReturnVisitsTab.class).setup().get();
        idle();
        assertEquals("Anna", names(again));
        // Deselecting the city leaves the tags in place, so the person who is not a study stays
        // hidden.
        again.onTagChanged("Ulm", "Ulm", false, 2);
        assertEquals("Anna Carla", names(again));

        // sort dialog: by priority (highest first), then by name descending in one group
        again.findViewById(R.id.buttonSort).performClick();
        idle();
        dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // Priority grouping with tags still active puts priority 3 before priority 1.
        dialog.findViewById(R.id.rdGroupPriority).performClick();
        assertEquals("Carla Anna", names(again));
        // Clearing the tags brings back the priority-2 person between the other two.
        again.onClearAllTags();
        assertEquals("Carla Bert Anna", names(again));
        dialog.findViewById(R.id.rdNoGrouping).performClick();
        // Sorting by name in decreasing order gives reverse alphabetical order; unchecking the box
        // restores ascending order.
        dialog.findViewById(R.id.rdSortName).performClick();
        ((CompoundButton) dialog.findViewById(R.id.checkDecreasing)).setChecked(true);
        assertEquals("Carla Bert Anna", names(again));
        ((CompoundButton) dialog.findViewById(R.id.checkDecreasing)).setChecked(false);
        assertEquals("Anna Bert Carla", names(again));
        // The sort and grouping choices are saved as enum names in the same Tags prefs.
        assertEquals("eSortByName", tags.getString("sort", null));
        assertEquals("eNoGrouping", tags.getString("group", null));
    }

    /** PersonDialog keeps visits newest first, whatever order they are added in, and saves the priority picked in SetPersonPriorityDlg. */
    @Test
    public void visitsNewestFirstAndPriorityIsSaved() {
        // The only visit is on 12 March 2024.
        Person anna = person("Anna", "Lindenweg 5", "Ulm", 12, "First talk");
        Intent open = new Intent(RuntimeEnvironment.getApplication(), PersonDialog.class)
                .putExtra("PersonID", anna.getId()).putExtra("CreatedFromTerritory", false).putExtra("CreateNew", false);
        PersonDialog dlg = Robolectric.buildActivity(PersonDialog.class, open).setup().get();
        idle();

        // add an older visit: 2 March 2024
        dlg.findViewById(R.id.fabbutton).performClick();
        // The fab starts EditVisitDialog; its intent is taken from the shadow and the activity is
        // built by hand.
        Intent add = shadowOf(dlg).getNextStartedActivity();
        EditVisitDialog visit = Robolectric.buildActivity(EditVisitDialog.class, add).setup().get();
        ((EditText) visit.findViewById(R.id.edtVisitInfo)).setText("Older talk");
        View date = visit.findViewById(R.id.btnDate);
        // The date button gets a raw DOWN/UP touch pair at (1,1), after which the picker is found
        // by its "datepicker" fragment tag.
        date.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        date.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        idle();
        DatePickerDialog picker = (DatePickerDialog) visit.getSupportFragmentManager().findFragmentByTag("datepicker");
        // 2 March 2024 is ten days before the existing visit and is confirmed with the picker's OK
        // button.
        picker.onDayOfMonthSelected(2024, Calendar.MARCH, 2);
        ReturnVisitsTest.find(picker.getView(), visit.getString(android.R.string.ok)).performClick();
        // Menu item 0 ends the editor with a result, which Robolectric does not pass back by
        // itself, so it is fed to PersonDialog with receiveResult.
        shadowOf(visit).clickMenuItem(0);
        shadowOf(dlg).receiveResult(add, Activity.RESULT_OK, shadowOf(visit).getResultIntent());
        idle();
        ListView notes = dlg.findViewById(R.id.lstPersonNotes);
        // Newest first: the 12 March visit stays in row 0 although the 2 March visit was added
        // later.
        assertEquals("First talk", ((VisitInfo) notes.getAdapter().getItem(0)).getInfo());
        assertEquals("Older talk", ((VisitInfo) notes.getAdapter().getItem(1)).getInfo());

        dlg.findViewById(R.id.imgPriority).performClick();
        idle();
        // The priority dialog is found by its fragment tag; a rating of 3 is set and applied
        // before Done.
        SetPersonPriorityDlg prio = (SetPersonPriorityDlg) dlg.getSupportFragmentManager().findFragmentByTag("fragment_set_prio");
        ((RatingBar) prio.getView().findViewById(R.id.priorityBar)).setRating(3);
        prio.getView().findViewById(R.id.btnSet).performClick();
        dlg.findViewById(R.id.btnDone).performClick();
        idle();

        // Reading the person back from Realm shows what Done stored, including the picked visit's
        // day and month.
        Person saved = MinistryManager.getInstance(realm).getPerson(realm, anna.getId());
        assertEquals(3, saved.getPriority());
        assertEquals(2, saved.getInfo().size());
        assertEquals("First talk", saved.getInfo().get(0).getInfo());
        assertEquals("Older talk", saved.getInfo().get(1).getInfo());
        Calendar cal = Calendar.getInstance();
        cal.setTime(saved.getInfo().get(1).getVisitDate());
        assertEquals(2, cal.get(Calendar.DAY_OF_MONTH));
        assertEquals(Calendar.MARCH, cal.get(Calendar.MONTH));
    }

    /** Delete (menu) of a person a territory visit refers to keeps it without statuses; a person saved with none, removal confirmed, stays removed. */
    @Test
    public void deletedPersonsLoseTheirStatusesOrStayRemoved() {
        // A territory with one generated street is stored, and the first visit of its first
        // address gets this person's id as householder.
        Person anna = person("Anna", "Lindenweg 5", "Ulm", 12, "First talk");
        Territory territory = new Territory();
        territory.getStreets().add(AddressGenerator.generateStreet(2, "Elm Road", 1, 1, 0));
        MinistryManager.getInstance(realm).addTerritory(realm, territory);
        MinistryManager.getInstance(realm).getTerritory(territory.getId())
                .getStreets().get(0).getAddresses().get(0).getVisits().get(0).setHouseHolder(anna.getId());
        PersonDialog dlg = VisitDialogsTest.open(anna);
        shadowOf(dlg).clickMenuItem(22);   // "Delete" in the action popup
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The person is still stored, only no longer a return visit, because a territory visit
        // points to it.
        assertFalse(MinistryManager.getInstance(realm).getPerson(realm, anna.getId()).isReturnVisit());

        // A person with no territory link: clearing the RV type and pressing Done raises a
        // confirmation dialog, and accepting it removes the record.
        Person bert = person("Bert", "Hauptstr 1", "Ulm", 11, "b");
        dlg = VisitDialogsTest.open(bert);
        dlg.findViewById(R.id.TypeLayout).performClick();
        idle();
        SetPersonVisitTypeDlg type = (SetPersonVisitTypeDlg) dlg.getSupportFragmentManager().findFragmentByTag("fragment_set_type");
        ((CompoundButton) type.getView().findViewById(R.id.chRV)).setChecked(false);
        type.getView().findViewById(R.id.btnSet).performClick();
        dlg.findViewById(R.id.btnDone).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // getPerson returns null once the record is gone.
        assertNull(MinistryManager.getInstance(realm).getPerson(realm, bert.getId()));
    }

    /** A newer copy of a person merged into one that is not stored (as an import's person list holds) replaces its fields and visits. */
    @Test
    public void aNewerCopyMergesIntoAnUnstoredPerson() {
        // copyFromRealm gives a detached copy; older shares its id, is dated one minute (60000 ms)
        // earlier and holds one blank visit.
        Person newer = realm.copyFromRealm(person("Anna Berg", "Lindenweg 5", "Ulm", 12, "Left a tract"));
        newer.addCustomTag("Spanish");
        Person older = new Person();
        older.id = newer.id;
        older.date = new java.util.Date(newer.date.getTime() - 60000);
        older.visitInfoList.add(new VisitInfo());

        // merge reports true, and the newer name, its single visit and its tag replace older's
        // values.
        assertTrue(older.merge(newer, false));
        assertEquals("Anna Berg", older.getName());
        assertEquals(1, older.getInfo().size());
        assertEquals("Left a tract", older.getInfo().get(0).getInfo());
        assertEquals(Arrays.asList("Spanish"), older.customTags);
    }

    /** Navigation: Google Maps by default, a chooser when more map apps are installed, dot decimals in any locale, geo: for addresses. */
    @Test
    public void navigationUsesTheChosenMapApp() {
        ReturnVisitsTab tab = Robolectric.buildActivity(ReturnVisitsTab.class).setup().get();
        LatLng home = new LatLng(48.2, 16.37);

        // With no map app package installed, the intent targets the Google Maps package with an
        // http daddr URL of lat,lng.
        NavigationUtils.navigateTo(home, tab);
        Intent maps = shadowOf(tab).getNextStartedActivity();
        assertEquals("http://maps.google.com/?daddr=48.2,16.37", maps.getDataString());
        assertEquals("com.google.android.apps.maps", maps.getComponent().getPackageName());

        NavigationUtils.navigateTo("Elm Road 5, Ulm", tab);
        // For an address, a geo:0,0 URI carries it URL-encoded in q, so spaces become + and the
        // comma becomes %2C.
        assertEquals("geo:0,0?q=Elm+Road+5%2C+Ulm", shadowOf(tab).getNextStartedActivity().getDataString());

        // With two map apps installed, navigateTo shows a chooser dialog instead of starting an
        // intent at once.
        for (String pkg : new String[]{"com.google.android.apps.maps", "com.waze"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = pkg;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = pkg;
            shadowOf(tab.getPackageManager()).installPackage(info);
        }
        Locale before = Locale.getDefault();
        // The German locale uses a comma as its decimal separator, yet the Waze URL must keep dots
        // with six places (48.2 becomes 48.200000). The finally block restores the default locale
        // for later tests.
        Locale.setDefault(Locale.GERMANY);
        try {
            NavigationUtils.navigateTo(home, tab);
            AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
            ListView apps = chooser.getListView();
            assertEquals(2, apps.getAdapter().getCount());
            assertEquals("Waze", apps.getAdapter().getItem(1));
            shadowOf(apps).performItemClick(1);
            assertEquals("waze://?ll=48.200000,16.370000&navigate=yes", shadowOf(tab).getNextStartedActivity().getDataString());
        } finally {
            Locale.setDefault(before);
        }
    }

    /** The person names in the order of the list's rows, group by group (expanded or not). */
    private static String names(ReturnVisitsTab tab) {
        idle();
        // The list is looked up inside the fragment container.
        ExpandableListView list = tab.findViewById(R.id.fragmentContainer).findViewById(R.id.SectionListView);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        StringBuilder b = new StringBuilder();
        // Walks every group and child through the adapter, building each child view with no
        // convertView, so collapsed groups count too. Names are joined with single spaces.
        for (int g = 0; g < adapter.getGroupCount(); g++)
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                TextView name = adapter.getChildView(g, c, false, null, list).findViewById(R.id.personName);
                b.append(b.length() > 0 ? " " : "").append(name.getText());
            }
        return b.toString();
    }
}
