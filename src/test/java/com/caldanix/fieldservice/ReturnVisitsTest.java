/*
 * A Robolectric test that walks the add-a-return-visit flow across several activities on a 360 ×
 * 740 dp screen. Each step captures the intent the current screen started, builds the next
 * activity from it, fills its fields, saves through a menu item, and hands the result back with
 * receiveResult, as the system would. It then checks the saved person and visit in Realm, the list
 * before and after switching to the map and back, and the details reopened by tapping the row. Two
 * recursive helpers read or find visible text anywhere in a view tree.
 */
package com.caldanix.fieldservice;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.caldanix.fieldservice.activities.visits.EditPersonDialog;
import com.caldanix.fieldservice.activities.visits.EditVisitDialog;
import com.caldanix.fieldservice.activities.visits.PersonDialog;
import com.caldanix.fieldservice.activities.visits.ReturnVisitsTab;
import com.caldanix.fieldservice.internal.ministry.MinistryManager;
import com.caldanix.fieldservice.internal.ministry.Person;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import io.realm.Realm;

import static com.caldanix.fieldservice.TestDevice.idle;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** A user adds a return visit from the list and finds it in the list and in PersonDialog. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h740dp")
public class ReturnVisitsTest {

    @Before
    public void setUp() {
        // Each test starts from TestDevice.fresh(), so the single person checked below is the one
        // this test adds.
        TestDevice.fresh();
    }

    /** Add (menu) -> PersonDialog -> EditPersonDialog -> EditVisitDialog -> Done: saved, listed, shown. */
    @Test
    public void addPersonWithVisitShowsInListAndPersonDialog() {
        ActivityController<ReturnVisitsTab> tabCtl = Robolectric.buildActivity(ReturnVisitsTab.class).setup();
        ReturnVisitsTab tab = tabCtl.get();
        idle();
        // Menu item 1 on the list starts PersonDialog for a new person.
        shadowOf(tab).clickMenuItem(1);
        Intent personIntent = shadowOf(tab).getNextStartedActivity();
        assertEquals(PersonDialog.class.getName(), personIntent.getComponent().getClassName());
        PersonDialog personDlg = Robolectric.buildActivity(PersonDialog.class, personIntent).setup().get();
        idle();
        // PersonDialog starts EditPersonDialog by itself during setup, before the user does
        // anything.
        Intent editIntent = shadowOf(personDlg).getNextStartedActivity();
        assertEquals(EditPersonDialog.class.getName(), editIntent.getComponent().getClassName());
        EditPersonDialog editDlg = Robolectric.buildActivity(EditPersonDialog.class, editIntent).setup().get();
        idle();
        ((EditText) editDlg.findViewById(R.id.edtName)).setText("Anna Berg");
        ((EditText) editDlg.findViewById(R.id.edtStreet)).setText("Lindenweg 5");
        // Menu item 0 saves the person and must finish the edit screen; its result intent is what
        // PersonDialog receives next.
        shadowOf(editDlg).clickMenuItem(0);
        assertTrue(editDlg.isFinishing());
        shadowOf(personDlg).receiveResult(editIntent, Activity.RESULT_OK, shadowOf(editDlg).getResultIntent());
        idle();
        // Once the person is saved, PersonDialog goes straight on to EditVisitDialog.
        Intent visitIntent = shadowOf(personDlg).getNextStartedActivity();
        assertEquals(EditVisitDialog.class.getName(), visitIntent.getComponent().getClassName());
        EditVisitDialog visitDlg = Robolectric.buildActivity(EditVisitDialog.class, visitIntent).setup().get();
        idle();
        ((EditText) visitDlg.findViewById(R.id.edtVisitInfo)).setText("Talked about hope");
        shadowOf(visitDlg).clickMenuItem(0);
        assertTrue(visitDlg.isFinishing());
        shadowOf(personDlg).receiveResult(visitIntent, Activity.RESULT_OK, shadowOf(visitDlg).getResultIntent());
        idle();
        personDlg.findViewById(R.id.btnDone).performClick();
        idle();
        assertTrue(personDlg.isFinishing());
        Realm realm = Realm.getDefaultInstance();
        // Exactly one person with exactly one visit must be stored, holding the typed name and
        // visit text.
        List<Person> persons = new ArrayList<>(MinistryManager.getInstance(realm).getPersons(realm));
        assertEquals(1, persons.size());
        assertEquals("Anna Berg", persons.get(0).getName());
        assertEquals(1, persons.get(0).getInfo().size());
        assertEquals("Talked about hope", persons.get(0).getInfo().get(0).getInfo());
        // The list receives PersonDialog's result before its text is read, as onActivityResult
        // would deliver it.
        shadowOf(tab).receiveResult(personIntent, shadowOf(personDlg).getResultCode(), shadowOf(personDlg).getResultIntent());
        idle();
        assertTrue(texts(tab.getWindow().getDecorView()).contains("Anna Berg"));
        // The two clicks of menu item 0 switch to the map and back, to check the list is rebuilt
        // with the person.
        shadowOf(tab).clickMenuItem(0);   // map
        idle();
        shadowOf(tab).clickMenuItem(0);   // list again
        idle();
        assertTrue(texts(tab.getWindow().getDecorView()).contains("Anna Berg"));

        // a tap on the row opens PersonDialog with the saved person and its visit
        View row = find(tab.getWindow().getDecorView(), "Anna Berg");
        while (!(row.getParent() instanceof ExpandableListView)) row = (View) row.getParent();
        ExpandableListView list = (ExpandableListView) row.getParent();
        int pos = list.getPositionForView(row);
        list.performItemClick(row, pos, list.getItemIdAtPosition(pos));
        Intent showIntent = shadowOf(tab).getNextStartedActivity();
        assertEquals(PersonDialog.class.getName(), showIntent.getComponent().getClassName());
        PersonDialog shown = Robolectric.buildActivity(PersonDialog.class, showIntent).setup().get();
        idle();
        String page = texts(shown.getWindow().getDecorView());
        assertTrue(page, page.contains("Anna Berg"));
        assertTrue(page, page.contains("Talked about hope"));
    }

    /**
     * Collects the text of every shown TextView in depth-first order, one per line; isShown()
     * leaves out views that are hidden themselves or under a hidden parent.
     */
    static String texts(View v) {
        StringBuilder b = new StringBuilder();
        if (v instanceof TextView && v.isShown()) b.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(texts(((ViewGroup) v).getChildAt(i)));
        return b.toString();
    }

    /**
     * Returns the first shown TextView, in depth-first order, whose text contains the given
     * substring, or null if none matches.
     */
    static View find(View v, String text) {
        if (v instanceof TextView && v.isShown() && ((TextView) v).getText().toString().contains(text)) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        return null;
    }
}
