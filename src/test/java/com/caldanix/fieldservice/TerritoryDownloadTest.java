/*
 * Robolectric tests that drive each way of adding a territory from start to finish and check what
 * Realm ends up holding. One test serves a Territory Assistant link from an in-process JDK
 * HttpServer. Others start a local TerritoryHelperServer built from a JSON data file and point the
 * app at it through the system property "territoryhelper.baseUrl". startTerritoryHelper sets that
 * property and tearDown clears it. Downloads run asynchronously, so each test waits on a visible
 * result, such as a toast, a dialog or a finishing activity, through TestDevice.await before it
 * asserts. Saved territories are read back through MinistryManager.
 */
package com.caldanix.fieldservice;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.caldanix.fieldservice.activities.backup.ImportDialog;
import com.caldanix.fieldservice.activities.territory.TerritoryAdder;
import com.caldanix.fieldservice.activities.territory.TerritoryList;
import com.caldanix.fieldservice.activities.territory.TerritoryTab;
import com.caldanix.fieldservice.activities.territory.returnterritory.ReturnTerritoryWizard;
import com.caldanix.fieldservice.download.TerritoryHelperCommunicator;
import com.caldanix.fieldservice.internal.ministry.MinistryManager;
import com.caldanix.fieldservice.internal.ministry.Territory;
import com.pierfrancescosoffritti.webbasedoauth.SharedPreferencesCredentialPersister;
import com.sun.net.httpserver.HttpServer;
import com.territoryhelper.api.TerritoryHelperServer;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import io.realm.Realm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A territory downloaded from a Territory Assistant link the user enters (served by a local
 * HTTP server); from Territory Helper, through the local replacement of its API with the README's
 * data: the list, the locations' statuses, a territoryhelper.com link, the return wizard's push of
 * the changed locations; and the list asked for without a sign-in.
 */
@RunWith(RobolectricTestRunner.class)
public class TerritoryDownloadTest {

    /**
     * Created only by downloadTerritoryFromEnteredUrl and null in every other test, which is why
     * tearDown checks it before stopping.
     */
    private HttpServer server;
    /**
     * Set only by startTerritoryHelper, so it stays null in tests that never call it.
     */
    private TerritoryHelperServer territoryHelper;

    @Before
    public void setUp() {
        TestDevice.fresh();
    }

    @After
    public void tearDown() {
        if (server != null) {
            // A delay of zero means stop does not wait for exchanges that are still open.
            server.stop(0);
        }
        if (territoryHelper != null) {
            territoryHelper.stop();
        }
        // Cleared so a later test in the same JVM cannot reach a server that has already stopped.
        System.clearProperty("territoryhelper.baseUrl");
    }

    /** The replacement of the Territory Helper API with the README's data, and the app pointed at it. */
    private void startTerritoryHelper() throws Exception {
        // The path is relative to the working directory, and readAllBytes throws if the file is
        // absent, so the test fails before anything is built.
        String data = new String(Files.readAllBytes(Paths.get("stubs/com/territoryhelper/api/territoryhelper-data.json")), StandardCharsets.UTF_8);
        territoryHelper = new TerritoryHelperServer(data, 0);
        // Tests call this first, so the property is set before any activity that downloads is
        // built.
        System.setProperty("territoryhelper.baseUrl", territoryHelper.getBaseUrl());
    }

    /** Territory tab -> add -> the create type at position choice: the adder it starts. */
    private static TerritoryAdder addFromTerritoryTab(int choice) {
        TerritoryTab tab = Robolectric.buildActivity(TerritoryTab.class, new Intent()).setup().get();
        // Item id 0 is the tab's add action, which opens the list dialog of create types.
        shadowOf(tab).clickMenuItem(0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, choice, choice);
        // The tab's next started intent carries whatever the chosen type put into it, so the adder
        // must be built from that intent, not from a new one.
        return Robolectric.buildActivity(TerritoryAdder.class, shadowOf(tab).getNextStartedActivity()).setup().get();
    }

    @Test
    public void downloadTerritoryFromEnteredUrl() throws Exception {
        // "Elm Road" and "elm road" differ only in case, and the assertions below expect them in
        // one street. Only the first location carries LatLng, written as "[10.751,59.911]".
        String json = "{\"Number\":\"7\",\"Name\":\"Old Town\",\"City\":\"Springfield\","
                + "\"Border\":[{\"lat\":59.91,\"lng\":10.75},{\"lat\":59.92,\"lng\":10.75},{\"lat\":59.92,\"lng\":10.76}],"
                + "\"Locations\":[{\"StreetName\":\"Elm Road\",\"Number\":\"1\",\"LatLng\":\"[10.751,59.911]\"},"
                + "{\"StreetName\":\"elm road\",\"Number\":\"3\"},{\"StreetName\":\"Oak Lane\",\"Number\":\"2\"}]}";
        // Port 0 asks the OS for a free port on loopback, and a backlog of 0 uses the system
        // default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // The context matches every path under this prefix, including /territoryassistant/t/7.
        server.createContext("/territoryassistant/", exchange -> {
            byte[] body = json.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            // The length passed must be the exact byte count of the body, or the client reads a
            // truncated or hanging response.
            exchange.sendResponseHeaders(200, body.length);
            // Closing the response body completes the exchange.
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // The port is read back from the server because 0 was requested.
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/territoryassistant/t/7";

        // add -> from Territory Assistant: the user types the link and taps Create
        TerritoryAdder adder = addFromTerritoryTab(2);
        // Choice 2 relabels the adder's import button for Territory Assistant.
        assertEquals(adder.getString(R.string.import_from_territory_assistant), ((TextView) adder.findViewById(R.id.btnImportTerritory)).getText().toString());
        adder.findViewById(R.id.btnImportTerritory).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editURL)).setText(url);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The download is asynchronous, so the first toast marks its end; it must say success
        // before any field is checked.
        assertTrue("timed out", TestDevice.await(() -> ShadowToast.getLatestToast() != null));
        assertEquals(adder.getString(R.string.successfullyImportedTerritory), ShadowToast.getTextOfLatestToast());
        // The name joins Number and Name with a space: "7" + " " + "Old Town".
        assertEquals("7 Old Town", ((EditText) adder.findViewById(R.id.edtTerritoryName)).getText().toString());

        // saved: name, city, link, border, streets merged by name, the address position
        shadowOf(adder).clickMenuItem(12);
        // The territory is read back through Realm after menu item 12 saves it.
        Realm realm = Realm.getDefaultInstance();
        // The result intent carries the new territory's id under "Territory"; 0 is only the
        // default if it is missing.
        Territory saved = MinistryManager.getInstance(realm).getTerritory(shadowOf(adder).getResultIntent().getLongExtra("Territory", 0));
        assertEquals("7 Old Town", saved.getName());
        assertEquals("Springfield", saved.getCity());
        assertEquals(url, saved.getURL());
        assertEquals(3, saved.getTerritoryBorder().size());
        // Three locations give 2 streets because both Elm Road spellings land in one street, and
        // its addresses keep the order "1", "3".
        assertEquals(2, saved.getStreets().size());
        assertEquals("Elm Road", saved.getStreets().get(0).getName());
        assertEquals("1", saved.getStreets().get(0).getAddresses().get(0).getName());
        assertEquals("3", saved.getStreets().get(0).getAddresses().get(1).getName());
        // From "[10.751,59.911]" the latitude is 59.911, so the second array element is the
        // latitude. The tolerance absorbs floating-point error.
        assertEquals(59.911, saved.getStreets().get(0).getAddresses().get(0).getVisits().get(0).getPosition().latitude, 1e-9);
        assertEquals("Oak Lane", saved.getStreets().get(1).getName());
    }

    @Test
    public void territoryHelperListWithoutAccountReportsFailure() throws Exception {
        // the adder's download button lists the user's Territory Helper territories; nobody is signed in
        TerritoryAdder adder = Robolectric.buildActivity(TerritoryAdder.class, new Intent().putExtra("IsEditing", false)).setup().get();
        // With no credentials stored, the list request fails, and the test expects a failure toast
        // instead of a list.
        adder.findViewById(R.id.btnImportTerritory).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        assertTrue("timed out", TestDevice.await(() -> ShadowToast.getLatestToast() != null));
        assertEquals(adder.getString(R.string.strFailedToDownloadList), ShadowToast.getTextOfLatestToast());
        // The progress dialog is dismissed, no other dialog replaces it, and the adder stays open
        // for another try.
        assertFalse(progress.isShowing());
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertFalse(adder.isFinishing());
    }

    @Test
    public void territoryHelperDownloadAndReturnThroughTheReplacement() throws Exception {
        // Must run before the adder is built so the download goes to the local server.
        startTerritoryHelper();
        // add -> from Territory Helper: the territories assigned to the signed-in publisher
        TerritoryAdder adder = addFromTerritoryTab(1);
        TextView importButton = adder.findViewById(R.id.btnImportTerritory);
        assertTrue(importButton.isShown());
        assertEquals(adder.getString(R.string.import_from_territory_helper), importButton.getText().toString());
        importButton.performClick();
        // The list has arrived once an AlertDialog becomes the latest dialog.
        assertTrue("timed out", TestDevice.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog));
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The data file assigns two territories, in this order.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("5 Old Town", list.getAdapter().getItem(0).toString());
        assertEquals("9 Harbour", list.getAdapter().getItem(1).toString());
        // Position 0 picks territory 5, "5 Old Town".
        list.performItemClick(null, 0, 0);
        assertTrue("timed out", TestDevice.await(() -> ShadowToast.getLatestToast() != null));
        assertEquals(adder.getString(R.string.successfullyImportedTerritory), ShadowToast.getTextOfLatestToast());
        shadowOf(adder).clickMenuItem(12);
        Realm realm = Realm.getDefaultInstance();
        Territory saved = MinistryManager.getInstance(realm).getTerritory(shadowOf(adder).getResultIntent().getLongExtra("Territory", 0));
        // The saved link is the base URL plus "territories/" plus the id, here 5.
        assertEquals(territoryHelper.getBaseUrl() + "territories/5", saved.getURL());
        assertEquals(4, saved.getTerritoryBorder().size());
        assertEquals("Elm Road", saved.getStreets().get(0).getName());
        assertEquals("3", saved.getStreets().get(0).getAddresses().get(1).getName());
        assertEquals("Oak Lane", saved.getStreets().get(1).getName());
        // 101 is the server's id for Elm Road 1. The composite download at the end checks it
        // again.
        assertEquals(101, saved.getStreets().get(0).getAddresses().get(0).getVisits().get(0).getRealLocationIdFromTerritoryHelper());

        // Oak Lane 2 is Do not call on the server, and so in the territory list
        TerritoryList territoryList = Robolectric.buildActivity(TerritoryList.class, new Intent().putExtra("TerritoryID", saved.getId())).setup().get();
        // Lets the list finish loading before its rows are read.
        TestDevice.idle();
        // Street headers are skipped, so index 2 is the third address: Elm Road 1, Elm Road 3, Oak
        // Lane 2.
        TextView oakLane2 = addressRows(territoryList.findViewById(R.id.lstStreets)).get(2);
        assertEquals("2", oakLane2.getText().toString());
        // getRootView is the row that addressRows inflated, so the icon found belongs to Oak Lane
        // 2's row.
        assertEquals(R.drawable.exclamation, shadowOf(((ImageView) oakLane2.getRootView().findViewById(R.id.imgVisitType)).getDrawable()).getCreatedFromResId());

        // Elm Road 1 is vacant and Elm Road 3 locked; the territory goes back as worked, with a note
        saved.getStreets().get(0).getAddresses().get(0).getVisits().get(0).setType(7);
        saved.getStreets().get(0).getAddresses().get(1).getVisits().get(0).setType(13);
        TerritoryTab tab = Robolectric.buildActivity(TerritoryTab.class, new Intent()).setup().get();
        TerritoryRulesTest.chooseAction(tab, "5 Old Town", 9);
        // The wizard is built from the intent that the tab's chosen action started.
        ReturnTerritoryWizard wizard = Robolectric.buildActivity(ReturnTerritoryWizard.class, shadowOf(tab).getNextStartedActivity()).setup().get();
        TestDevice.idle();
        ((RadioButton) wizard.findViewById(R.id.rdReturnWorked)).setChecked(true);
        ((EditText) wizard.findViewById(R.id.comment)).setText("All done");
        // Buttons are found by their visible text, here "NEXT".
        TerritoryRulesTest.button(wizard.getWindow().getDecorView(), "NEXT").performClick();
        TestDevice.idle();
        // the update page lists the two changed locations only
        List<String> listed = new ArrayList<>();
        for (TextView row : addressRows(wizard.findViewById(R.id.locations))) {
            listed.add(row.getText().toString());
        }
        // Oak Lane 2 kept its status, so it is left out of the update page.
        assertEquals(Arrays.asList("1", "3"), listed);
        // Selecting all means both changed locations are sent.
        wizard.findViewById(R.id.btnSelectAll).performClick();
        TerritoryRulesTest.button(wizard.getWindow().getDecorView(), "NEXT").performClick();
        TestDevice.idle();
        TerritoryRulesTest.button(wizard.getWindow().getDecorView(), "COMPLETE").performClick();
        // The wizard finishes only after the push completes.
        assertTrue("timed out", TestDevice.await(wizard::isFinishing));

        // the replacement holds the two new statuses (Vacant, Locked), Oak Lane 2 still Do not call, and the return
        String token = new SharedPreferencesCredentialPersister(wizard).getAccessToken();
        // Downloads territory 5 again to see what the server now holds.
        JSONArray locations = new JSONObject(TerritoryHelperCommunicator.downloadCompositeTerritory(token, 5)).getJSONArray("CompositeLocations");
        // Index 0 is location 101, Elm Road 1, so the statuses that follow are in address order.
        assertEquals(101, locations.getJSONObject(0).getJSONObject("Location").getLong("Id"));
        assertEquals(1, locations.getJSONObject(0).getJSONObject("Location").getLong("StatusId"));
        assertEquals(2, locations.getJSONObject(1).getJSONObject("Location").getLong("StatusId"));
        assertEquals(5, locations.getJSONObject(2).getJSONObject("Location").getLong("StatusId"));
        // After the return, getAssignedTerritories gives an empty list.
        assertTrue(TerritoryHelperCommunicator.getAssignedTerritories(wizard, 5).isEmpty());
    }

    /** The name views of the list's address rows, in order (street headers have none). */
    private static List<TextView> addressRows(ListView list) {
        List<TextView> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // getView with a null convertView inflates a new row each call, so the views returned
            // are not the ones on screen.
            TextView name = list.getAdapter().getView(i, null, list).findViewById(R.id.streetName);
            // Header rows have no streetName view and are skipped.
            if (name != null) {
                rows.add(name);
            }
        }
        return rows;
    }

    @Test
    public void territoryHelperLinkImportsThroughImportDialog() throws Exception {
        startTerritoryHelper();
        // Called before the dialog is built, which starts fetching the link at once.
        TestDevice.online();
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://territoryhelper.com/territories/9"));
        // setComponent targets the ImportDialogAliasWeb alias directly, with no intent resolution.
        view.setComponent(new ComponentName("com.caldanix.fieldservice", "com.caldanix.fieldservice.ImportDialogAliasWeb"));
        ImportDialog dialog = Robolectric.buildActivity(ImportDialog.class, view).setup().get();
        // OK becomes enabled once the link's territory has been fetched.
        assertTrue("timed out", TestDevice.await(() -> dialog.findViewById(R.id.btnOK).isEnabled()));
        dialog.findViewById(R.id.btnOK).performClick();

        Realm realm = Realm.getDefaultInstance();
        // Takes the first stored territory and expects it to be the imported one.
        Territory saved = MinistryManager.getInstance(realm).getTerritories(realm).get(0);
        assertEquals("9 Harbour", saved.getName());
        // Unlike the download through the adder, the saved URL is the link the user opened, not
        // the local base URL.
        assertEquals("https://territoryhelper.com/territories/9", saved.getURL());
        assertEquals(3, saved.getTerritoryBorder().size());
        assertEquals("Quay Street", saved.getStreets().get(0).getName());
        assertEquals("10", saved.getStreets().get(0).getAddresses().get(0).getName());
    }
}
