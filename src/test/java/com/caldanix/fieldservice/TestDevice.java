package com.caldanix.fieldservice;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.FileProvider;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.caldanix.fieldservice.internal.ministry.MinistryManager;
import com.caldanix.fieldservice.internal.ministry.Person;
import com.caldanix.fieldservice.internal.ministry.Territory;
import com.caldanix.fieldservice.internal.report.ServiceReportManager;
import com.caldanix.fieldservice.internal.report.ServiceSession;
import com.caldanix.fieldservice.internal.report.Time;
import com.caldanix.fieldservice.realm.RealmHelper;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowStatFs;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.BooleanSupplier;

import io.realm.Realm;
import localdrive.DriveServer;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The device the tests run on, as a new process finds it: storage with free space (Robolectric's
 * file systems report none), an empty database (the Realm stand-in keeps its data for the life of
 * the test JVM) and no file-provider roots remembered from an earlier test's folders.
 */
public final class TestDevice {

    private TestDevice() {
    }

    public static void fresh() {
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1 << 20, 1 << 19, 1 << 19);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 19, 1 << 19);
        RealmHelper.clearAll();
        try {
            Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs what the main looper has due. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The intent the launcher starts the app with. */
    public static Intent launchIntent() {
        return RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
    }

    /**
     * Runs the main looper until the condition holds (work on the app's background threads), 5 s at
     * most; returns whether it holds.
     */
    public static boolean await(BooleanSupplier condition) {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        idle();
        return condition.getAsBoolean();
    }

    /** A person and a territory of the given name, and service time that many months ago. */
    public static void addData(String name, int minutes, int monthsAgo) {
        Realm realm = Realm.getDefaultInstance();
        try {
            Person person = new Person();
            person.setName(name);
            MinistryManager.getInstance(realm).addPerson(realm, person);
            Territory territory = new Territory();
            territory.setName(name);
            MinistryManager.getInstance(realm).addTerritory(realm, territory);
            Calendar day = Calendar.getInstance();
            day.add(Calendar.MONTH, -monthsAgo);
            ServiceSession session = new ServiceSession();
            session.setDate(day.getTime());
            session.setHours(new Time(minutes));
            ServiceReportManager.getInstance(realm).getServiceYear(realm, session.getDate()).addServiceSession(session);
        } finally {
            realm.close();
        }
    }

    /** The persons, territories and service sessions on this device, sorted. */
    public static List<String> data() {
        List<String> data = new ArrayList<>();
        Realm realm = Realm.getDefaultInstance();
        try {
            for (Person person : MinistryManager.getInstance(realm).getPersons(realm)) {
                data.add("person " + person.getName());
            }
            for (Territory territory : MinistryManager.getInstance(realm).getTerritories(realm)) {
                data.add("territory " + territory.getName());
            }
            // the days with service time (a month's total of one day is that day's time)
            Set<String> days = new TreeSet<>();
            for (ServiceSession session : realm.where(ServiceSession.class).findAll()) {
                if (session.getHours().getTime() > 0) {
                    days.add(String.format("time %tF %d", session.getDate(), session.getHours().getTime()));
                }
            }
            data.addAll(days);
        } finally {
            realm.close();
        }
        Collections.sort(data);
        return data;
    }

    /**
     * Online, with the Google account on the device (the one the app's chooser offers), and the
     * app's Drive clients pointed at a local Drive replacement started here.
     */
    public static DriveServer google(String account) throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        shadowOf(AccountManager.get(app)).addAccount(new Account(account, "com.google"));
        online();
        DriveServer server = DriveServer.start(0);
        System.setProperty("drive.rootUrl", server.rootUrl());
        return server;
    }

    /** The user picks the Google account in the chooser the activity opened. */
    public static void pickAccount(Activity activity, String account) {
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull("no account chooser", chooser);
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, account));
    }

    /** The device has an internet connection. */
    public static void online() {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities online = ShadowNetworkCapabilities.newInstance();
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), online);
    }

    /** A finger's tap at the middle of a view, given to the window as the screen gives it. */
    public static void tap(Activity activity, View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        View window = activity.getWindow().getDecorView();
        window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** The account's Drive, as the served client sees it. */
    public static Drive drive(String account) {
        GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(RuntimeEnvironment.getApplication(),
                Collections.singletonList(DriveScopes.DRIVE_FILE)).setSelectedAccountName(account);
        return new Drive.Builder(new NetHttpTransport(), JacksonFactory.getDefaultInstance(), credential)
                .setRootUrl(System.getProperty("drive.rootUrl")).build();
    }

    public static void stopDrive(DriveServer server) {
        System.clearProperty("drive.rootUrl");
        if (server != null) {
            server.stop();
        }
    }

    /** Whether the app's unique WorkManager work of that name has run to its end. */
    public static boolean workFinished(String name) {
        try {
            for (WorkInfo info : WorkManager.getInstance(RuntimeEnvironment.getApplication())
                    .getWorkInfosForUniqueWork(name).get()) {
                if (!info.getState().isFinished()) {
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
