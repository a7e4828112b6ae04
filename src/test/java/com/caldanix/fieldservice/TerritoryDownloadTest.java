package com.caldanix.fieldservice;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.caldanix.fieldservice.activities.territory.TerritoryAdder;
import com.caldanix.fieldservice.internal.ministry.MinistryManager;
import com.caldanix.fieldservice.internal.ministry.Territory;
import com.sun.net.httpserver.HttpServer;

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

import io.realm.Realm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J9: a territory downloaded from a link the user enters (served by a local HTTP server), and the
 * Territory Helper list asked for without a signed-in account.
 */
@RunWith(RobolectricTestRunner.class)
public class TerritoryDownloadTest {

    private HttpServer server;

    @Before
    public void setUp() {
        TestDevice.fresh();
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void downloadTerritoryFromEnteredUrl() throws Exception {
        String json = "{\"Number\":\"7\",\"Name\":\"Old Town\",\"City\":\"Springfield\","
                + "\"Border\":[{\"lat\":59.91,\"lng\":10.75},{\"lat\":59.92,\"lng\":10.75},{\"lat\":59.92,\"lng\":10.76}],"
                + "\"Locations\":[{\"StreetName\":\"Elm Road\",\"Number\":\"1\",\"LatLng\":\"[10.751,59.911]\"},"
                + "{\"StreetName\":\"elm road\",\"Number\":\"3\"},{\"StreetName\":\"Oak Lane\",\"Number\":\"2\"}]}";
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/territoryassistant/", exchange -> {
            byte[] body = json.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/territoryassistant/t/7";

        // the adder in its "import from Territory Assistant" form: the user types the link and taps Create
        Intent intent = new Intent().putExtra("IsEditing", false).putExtra("CreateType", 3);
        TerritoryAdder adder = Robolectric.buildActivity(TerritoryAdder.class, intent).setup().get();
        adder.findViewById(R.id.btnImportTerritory).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editURL)).setText(url);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue("timed out", TestDevice.await(() -> ShadowToast.getLatestToast() != null));
        assertEquals(adder.getString(R.string.successfullyImportedTerritory), ShadowToast.getTextOfLatestToast());
        assertEquals("7 Old Town", ((EditText) adder.findViewById(R.id.edtTerritoryName)).getText().toString());

        // saved: name, city, link, border, streets merged by name, the address position
        shadowOf(adder).clickMenuItem(12);
        Realm realm = Realm.getDefaultInstance();
        Territory saved = MinistryManager.getInstance(realm).getTerritory(shadowOf(adder).getResultIntent().getLongExtra("Territory", 0));
        assertEquals("7 Old Town", saved.getName());
        assertEquals("Springfield", saved.getCity());
        assertEquals(url, saved.getURL());
        assertEquals(3, saved.getTerritoryBorder().size());
        assertEquals(2, saved.getStreets().size());
        assertEquals("Elm Road", saved.getStreets().get(0).getName());
        assertEquals("1", saved.getStreets().get(0).getAddresses().get(0).getName());
        assertEquals("3", saved.getStreets().get(0).getAddresses().get(1).getName());
        assertEquals(59.911, saved.getStreets().get(0).getAddresses().get(0).getVisits().get(0).getPosition().latitude, 1e-9);
        assertEquals("Oak Lane", saved.getStreets().get(1).getName());
    }

    @Test
    public void territoryHelperListWithoutAccountReportsFailure() throws Exception {
        // the adder's download button lists the user's Territory Helper territories; nobody is signed in
        TerritoryAdder adder = Robolectric.buildActivity(TerritoryAdder.class, new Intent().putExtra("IsEditing", false)).setup().get();
        adder.findViewById(R.id.btnImportTerritory).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        assertTrue("timed out", TestDevice.await(() -> ShadowToast.getLatestToast() != null));
        assertEquals(adder.getString(R.string.strFailedToDownloadList), ShadowToast.getTextOfLatestToast());
        assertFalse(progress.isShowing());
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertFalse(adder.isFinishing());
    }
}
