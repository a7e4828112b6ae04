/*
 * Robolectric tests that seed the default Realm with people, territories and service sessions,
 * launch the home activity, and then look up cards in its card list to check what they show and
 * what tapping them starts. setUp gives each test a fresh device and an empty card list. launch
 * drains the activities the home screen starts by itself, so later queue reads see only the
 * intents that clicks start. The static helpers cards and card flatten the adapter's card stacks,
 * and HomeScreenTest uses them too.
 */
package com.caldanix.fieldservice;

import static com.caldanix.fieldservice.TestDevice.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.caldanix.fieldservice.activities.MinistryAssistantMain;
import com.caldanix.fieldservice.activities.servicereport.AddReportTime;
import com.caldanix.fieldservice.activities.servicereport.ServiceReportActivity;
import com.caldanix.fieldservice.activities.territory.TerritoryList;
import com.caldanix.fieldservice.activities.visits.PersonDialog;
import com.caldanix.fieldservice.internal.ministry.MinistryManager;
import com.caldanix.fieldservice.internal.ministry.Person;
import com.caldanix.fieldservice.internal.ministry.Territory;
import com.caldanix.fieldservice.internal.ministry.VisitInfo;
import com.caldanix.fieldservice.internal.report.ServiceReportManager;
import com.caldanix.fieldservice.internal.report.ServiceSession;
import com.caldanix.fieldservice.internal.report.Time;
import com.caldanix.fieldservice.ui.nowcards.CongratulationsCard;
import com.caldanix.fieldservice.ui.nowcards.EnableBackupsCard;
import com.caldanix.fieldservice.ui.nowcards.MinistryStatisticsCard;
import com.caldanix.fieldservice.ui.nowcards.MonthReportCard;
import com.caldanix.fieldservice.ui.nowcards.NowCardListCreator;
import com.caldanix.fieldservice.ui.nowcards.OldVisitsCard;
import com.caldanix.fieldservice.ui.nowcards.PinnedVisitsCard;
import com.caldanix.fieldservice.ui.nowcards.TerritoryCard;
import com.caldanix.fieldservice.utils.AddressGenerator;
import com.nordavo.cardsui.objects.Card;
import com.nordavo.cardsui.objects.CardStack;
import com.nordavo.cardsui.views.CardUI;

import io.realm.Realm;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/** The home screen's cards: what tapping each one opens, and the backup card's answer. */
@RunWith(RobolectricTestRunner.class)
public class HomeCardsTest {

    private Context app;
    /**
     * Opened in setUp and closed in tearDown; the helpers write their test data through it before
     * launch is called.
     */
    private Realm realm;

    @Before
    public void setUp() {
        TestDevice.fresh();
        NowCardListCreator.resetCards(); // a new process builds the card list afresh
        app = RuntimeEnvironment.getApplication();
        // Clearing these two preference files means no remembered backup answer and no last
        // congratulations day. The backup and congratulations tests assert on keys in exactly
        // these files.
        app.getSharedPreferences("HelpDlgs", Context.MODE_PRIVATE).edit().clear().commit();
        app.getSharedPreferences("CongratPref", Context.MODE_PRIVATE).edit().clear().commit();
        realm = Realm.getDefaultInstance();
    }

    @After
    public void tearDown() {
        realm.close();
    }

    /**
     * Runs the home activity through its full setup and lets queued main-looper work run. It then
     * empties both started-activity queues. Without the drain, a read after a click could return
     * an intent the screen started during its own start-up.
     */
    private MinistryAssistantMain launch() {
        MinistryAssistantMain home = Robolectric.buildActivity(MinistryAssistantMain.class, TestDevice.launchIntent()).setup().get();
        idle();
        // Each call pops one intent, so the empty loop runs until the queue is empty.
        while (shadowOf(home).getNextStartedActivity() != null) {
        }
        while (shadowOf(home).getNextStartedActivityForResult() != null) {
        }
        return home;
    }

    /**
     * Adapter rows after the header views each hold a CardStack, and the cards of every stack are
     * appended in list order. Starting at getHeaderViewsCount keeps the CardStack cast off the
     * header rows.
     */
    static List<Card> cards(MinistryAssistantMain home) {
        ListView list = ((CardUI) home.findViewById(R.id.cardsview)).getScrollView();
        List<Card> cards = new ArrayList<>();
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) {
            cards.addAll(((CardStack) list.getAdapter().getItem(i)).getCards());
        }
        return cards;
    }

    /**
     * Returns the first card that is an instance of cls, where a subclass also matches. Returns
     * null when no such card is shown, which lets tests assert that a card is absent.
     */
    static <T extends Card> T card(MinistryAssistantMain home, Class<T> cls) {
        for (Card c : cards(home)) {
            if (cls.isInstance(c)) {
                return cls.cast(c);
            }
        }
        return null;
    }

    /**
     * Stores an interested return-visit person with exactly one visit dated daysAgo days before
     * now, and returns the id addPerson gives back.
     */
    private long person(String name, boolean pinned, int daysAgo) {
        Person p = new Person();
        p.setName(name);
        p.setAddress(name + " Street 1");
        p.setReturnVisit(true);
        p.setInterested(true);
        p.setPinnedToFront(pinned);
        VisitInfo vi = new VisitInfo();
        Calendar when = Calendar.getInstance();
        // Calendar carries a negative day-of-year offset across a year boundary, so 90 days back
        // from early January lands in the previous year.
        when.add(Calendar.DAY_OF_YEAR, -daysAgo);
        vi.setVisitDate(when.getTime());
        vi.setInfo("Talked with " + name);
        p.getInfo().add(vi);
        return MinistryManager.getInstance(realm).addPerson(realm, p);
    }

    /**
     * Adds one session of the given minutes, dated now, to the service year that contains now, so
     * the current month has reported time.
     */
    private void session(int minutes) {
        Date now = new Date();
        ServiceSession s = new ServiceSession();
        s.setDate(now);
        s.setHours(new Time(minutes));
        ServiceReportManager.getInstance(realm).getServiceYear(realm, now).addServiceSession(s);
    }

    @Test
    public void visitCardsOpenThePersonAndStatisticsCountThem() {
        // One person is pinned and visited today, and the other is unpinned and visited 90 days
        // ago. Each should get its own card type.
        long anna = person("Anna", true, 0);
        long bert = person("Bert", false, 90);
        MinistryAssistantMain home = launch();

        PinnedVisitsCard pinned = card(home, PinnedVisitsCard.class);
        assertNotNull("no pinned visit card", pinned);
        View view = pinned.getView(home);
        assertEquals("Anna", ((TextView) view.findViewById(R.id.title)).getText().toString());
        // Tapping the info area starts PersonDialog for result.
        view.findViewById(R.id.infolayout).performClick();
        ShadowActivity.IntentForResult open = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(PersonDialog.class.getName(), open.intent.getComponent().getClassName());
        assertEquals(anna, open.intent.getLongExtra("PersonID", -1));
        // The default true makes this fail when the extra is missing, so the card must put
        // CreateNew=false explicitly.
        assertFalse(open.intent.getBooleanExtra("CreateNew", true));
        assertEquals(999, open.requestCode);

        OldVisitsCard old = card(home, OldVisitsCard.class);
        assertNotNull("no card for a visit three months old", old);
        view = old.getView(home);
        assertEquals("Bert", ((TextView) view.findViewById(R.id.title)).getText().toString());
        view.findViewById(R.id.infolayout).performClick();
        open = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(PersonDialog.class.getName(), open.intent.getComponent().getClassName());
        assertEquals(bert, open.intent.getLongExtra("PersonID", -1));
        // Building the dialog from the captured intent shows that PersonDialog can start from
        // exactly the extras the card supplied.
        Robolectric.buildActivity(PersonDialog.class, open.intent).setup();

        MinistryStatisticsCard stats = card(home, MinistryStatisticsCard.class);
        assertNotNull("no statistics card", stats);
        view = stats.getView(home);
        // Both stored people are return visits with one visit each, so the card shows 2 return
        // visits and formats the total-visits string with 2.
        assertEquals("2", ((TextView) view.findViewById(R.id.txtRV)).getText().toString());
        assertEquals(String.format(home.getString(R.string.strTotalVisits), 2), ((TextView) view.findViewById(R.id.visits)).getText().toString());
    }

    @Test
    public void territoryAndMonthCardsOpenTheirScreens() {
        Territory t = new Territory();
        t.setName("North 3");
        // The territory card shows this street's name as its description, as asserted below.
        t.getStreets().add(AddressGenerator.generateStreet(2, "Elm Road", 1, 2, 0));
        MinistryManager.getInstance(realm).addTerritory(realm, t);
        session(75);
        MinistryAssistantMain home = launch();

        TerritoryCard territory = card(home, TerritoryCard.class);
        assertNotNull("no territory card", territory);
        View view = territory.getView(home);
        assertEquals("Elm Road", ((TextView) view.findViewById(R.id.description)).getText().toString());
        // The whole territory card view is the tap target, not a child layout.
        view.performClick();
        ShadowActivity.IntentForResult open = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(TerritoryList.class.getName(), open.intent.getComponent().getClassName());
        assertEquals(t.getId(), open.intent.getLongExtra("TerritoryID", -1));
        Robolectric.buildActivity(TerritoryList.class, open.intent).setup();

        MonthReportCard month = card(home, MonthReportCard.class);
        assertNotNull("no month report card", month);
        view = month.getView(home);
        // The month card has two targets. Its image opens the report screen with a plain start.
        // Its container starts AddReportTime for result with request code 4321.
        view.findViewById(R.id.imageView).performClick();
        Intent report = shadowOf(home).getNextStartedActivity();
        assertEquals(ServiceReportActivity.class.getName(), report.getComponent().getClassName());
        view.findViewById(R.id.layoutContainer).performClick();
        open = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(AddReportTime.class.getName(), open.intent.getComponent().getClassName());
        assertEquals(4321, open.requestCode);
    }

    @Test
    public void backupCardAnsweredNoIsRememberedAndGoes() {
        person("Anna", false, 0);
        MinistryAssistantMain home = launch();
        EnableBackupsCard backup = card(home, EnableBackupsCard.class);
        assertNotNull("no backup card although there is data", backup);

        // Tapping No should store NoBackupPlease=true in HelpDlgs and ScheduleBackup=false in the
        // default preferences. Each getBoolean default is the opposite of the expected value, so a
        // missing key fails.
        backup.getView(home).findViewById(R.id.btnNo).performClick();
        idle();
        assertTrue(app.getSharedPreferences("HelpDlgs", Context.MODE_PRIVATE).getBoolean("NoBackupPlease", false));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("ScheduleBackup", true));
        assertNull("the backup card is still shown", card(home, EnableBackupsCard.class));

        // Resetting the card list and launching again shows the refusal is read back from
        // preferences, not kept in the in-memory card list.
        NowCardListCreator.resetCards();
        assertNull("the backup card came back", card(launch(), EnableBackupsCard.class));
    }

    @Test
    public void reachingTheMonthsHourGoalShowsCongratulations() {
        Date now = new Date();
        // The month goal is set to 600 minutes and a 630-minute session exceeds it. 600 minutes is
        // 10 hours, which is why the expected text formats "10 " with the small hours word.
        ServiceReportManager.getInstance(realm).getServiceYear(realm, now).getMonthGoal(now, true).setHours(new Time(600));
        session(630);
        MinistryAssistantMain home = launch();

        CongratulationsCard congrats = card(home, CongratulationsCard.class);
        assertNotNull("no congratulations for a reached goal", congrats);
        View view = congrats.getView(home);
        String goal = String.format(home.getString(R.string.reachedGoal), "10 " + home.getString(R.string.strHoursSmall));
        assertEquals(goal, ((TextView) view.findViewById(R.id.textCongrat)).getText().toString());
        // setUp cleared CongratPref, so any positive LastShowDay proves that showing the card
        // recorded the day.
        assertTrue(app.getSharedPreferences("CongratPref", Context.MODE_PRIVATE).getLong("LastShowDay", 0) > 0);
    }
}
