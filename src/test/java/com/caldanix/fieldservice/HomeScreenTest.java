/*
 * Robolectric tests of the launcher entry point, each starting from TestDevice.fresh(). The first
 * test launches the activity the launcher intent resolves to and checks the card list, timer panel
 * and toolbar title. It checks that the toolbar button opens the drawer, then walks through
 * first-run setup and confirms a second launch does not offer setup again. The second test adds a
 * session through the floating add button and AddReportTime, feeds the result back to the paused
 * home activity, and checks the stored month total and the month card.
 */
package com.caldanix.fieldservice;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.caldanix.fieldservice.activities.MinistryAssistantMain;
import com.caldanix.fieldservice.activities.servicereport.AddReportTime;
import com.caldanix.fieldservice.internal.report.ServiceReportManager;
import com.caldanix.fieldservice.internal.report.ServiceSession;
import com.caldanix.fieldservice.ui.nowcards.MonthReportCard;
import com.nordavo.cardsui.views.CardUI;

import io.realm.Realm;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Date;

import static com.caldanix.fieldservice.TestDevice.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The launcher's home screen (card list, timer card, toolbar, drawer) and the first-run setup. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    @Before
    public void setUp() {
        TestDevice.fresh();
    }

    /** Starts the activity the launcher intent resolves to, as Android does. */
    private static Activity launch() throws Exception {
        Intent intent = TestDevice.launchIntent();
        assertNotNull("no MAIN/LAUNCHER activity", intent);
        // The class is resolved from the intent's component, so the test starts whatever the
        // manifest marks as launcher. asSubclass throws if that class is not an Activity.
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        idle();
        return activity;
    }

    @Test
    public void startShowsHomeScreenAndOffersSetupOnlyOnFirstStart() throws Exception {
        // The application instance Robolectric creates must be the app's own Application subclass.
        assertTrue(RuntimeEnvironment.getApplication() instanceof MinistryAssistant);
        Activity home = launch();
        assertTrue(home instanceof MinistryAssistantMain);

        CardUI cards = home.findViewById(R.id.cardsview);
        ListView list = cards.getScrollView();
        // getCount includes header rows, so more rows than headers means at least one card row.
        assertTrue("no cards on the home screen", list.getCount() > list.getHeaderViewsCount());
        assertEquals(View.VISIBLE, home.findViewById(R.id.serviceTimerLayout).getVisibility());
        assertEquals(home.getString(R.string.title_servicetimer), ((TextView) home.findViewById(R.id.txtTimerTitle)).getText().toString());
        // A fresh device has no timer running, so the timer reads zero.
        assertEquals("0:00", ((TextView) home.findViewById(R.id.textTimer)).getText().toString());
        assertNotNull("toolbar is not the action bar", ((AppCompatActivity) home).getSupportActionBar());
        assertEquals(home.getString(R.string.app_name), ((AppCompatActivity) home).getSupportActionBar().getTitle().toString());
        DrawerLayout drawer = home.findViewById(R.id.drawer_layout);
        Toolbar toolbar = home.findViewById(R.id.custom_action_bar);
        // The navigation button is an ImageButton child of the toolbar, and clicking every such
        // child reaches it without needing a view id.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        // Drawing the decor view into an off-screen 320x480 bitmap between 50 ms looper steps lets
        // the drawer animation advance. Twenty steps cover one second.
        Canvas canvas = new Canvas(Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 20; i++) { // let the drawer slide in
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            home.getWindow().getDecorView().draw(canvas);
        }
        assertTrue("the toolbar's button opens no drawer", drawer.isDrawerOpen(home.findViewById(R.id.left_drawer)));

        ShadowActivity.IntentForResult wizard;
        do { // the notification permission request comes first
            wizard = shadowOf(home).getNextStartedActivityForResult();
            assertNotNull("first start opens no setup", wizard);
        } while (wizard.intent.getComponent() == null);
        assertEquals(QuickSetupActivity.class.getName(), wizard.intent.getComponent().getClassName());
        // The setup must be started for result with request code 8.
        assertEquals(8, wizard.requestCode);
        Robolectric.buildActivity(QuickSetupActivity.class, wizard.intent).setup();

        // Draining both queues before relaunching means the final loop only sees intents from the
        // second launch.
        while (shadowOf(home).getNextStartedActivity() != null) {
        }
        while (shadowOf(home).getNextStartedActivityForResult() != null) {
        }
        Activity again = launch();
        ListView cardsAgain = ((CardUI) again.findViewById(R.id.cardsview)).getScrollView();
        assertTrue(cardsAgain.getCount() > cardsAgain.getHeaderViewsCount());
        // String.valueOf copes with a null component, where getComponent().getClassName() would
        // throw.
        for (Intent next; (next = shadowOf(again).getNextStartedActivity()) != null; ) {
            assertFalse("setup opened again", String.valueOf(next.getComponent()).contains(QuickSetupActivity.class.getName()));
        }
    }

    @Test
    public void sessionAddedWithTheFabShowsTheMonthReportCard() throws Exception {
        // The controller is kept so the test can pause and resume the home activity around the add
        // screen.
        ActivityController<MinistryAssistantMain> controller = Robolectric.buildActivity(MinistryAssistantMain.class,
                TestDevice.launchIntent()).setup();
        MinistryAssistantMain home = controller.get();
        idle();
        while (shadowOf(home).getNextStartedActivity() != null) {
        }
        // A fresh device has no session yet, so no month card should exist.
        assertNull("month card without a session", HomeCardsTest.card(home, MonthReportCard.class));

        home.findViewById(R.id.fab).performClick();
        Intent asked = shadowOf(home).getNextStartedActivity();
        assertNotNull("the add button opened nothing", asked);
        assertEquals(AddReportTime.class.getName(), asked.getComponent().getClassName());
        // Pausing home before the add screen starts follows the real lifecycle. receiveResult then
        // hands over the add screen's result code and intent, and resume lets home act on them.
        controller.pause();
        Activity add = Robolectric.buildActivity(AddReportTime.class, asked).setup().get();
        ((EditText) add.findViewById(R.id.hours)).setText("1:45");
        add.findViewById(R.id.btnAdd).performClick();
        shadowOf(home).receiveResult(asked, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
        controller.resume();
        idle();

        assertEquals(home.getString(R.string.strAddedToReport), ShadowToast.getTextOfLatestToast());
        Realm realm = Realm.getDefaultInstance();
        // The month is looked up by the date of the session returned in the Session extra, so it
        // is the same month the import wrote to.
        Date now = ((ServiceSession) shadowOf(add).getResultIntent().getParcelableExtra("Session")).getDate();
        assertEquals(105, ServiceReportManager.getInstance(realm).getServiceYear(realm, now).getMonth(now).getHours().getTime());
        realm.close();
        assertNotNull("no month report card after a session", HomeCardsTest.card(home, MonthReportCard.class));
    }
}
