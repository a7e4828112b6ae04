/*
 * Decides whether an incoming intent's data looks like something the app imports, and either
 * forwards the intent unchanged to ImportDialog or passes it on to other apps. The activity is
 * made untouchable and finishes in onCreate on every path, so it shows no screen of its own.
 * Passing on disables the ImportDialogAlias component, rebuilds the intent from its URI form plus
 * any extras that form lost, and opens a chooser. It then schedules a broadcast to
 * ImportProxyEnablerReceiver four seconds later unless the checkDisableBackupIntent preference is
 * set.
 */
package com.caldanix.fieldservice;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.WindowManager;
import android.widget.Toast;

import com.caldanix.fieldservice.helpfunctions.HelpFunctions;
import com.caldanix.fieldservice.helpfunctions.ImportProxyEnablerReceiver;
import com.caldanix.fieldservice.helpfunctions.LogToSD;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Set;

/**
 * This proxy is used to handle import intent disabling and enabling
 */
public class ImportDialogProxy extends Activity {

    /**
     * URI-string form of the received intent, written by rememberIntent and read back by
     * cloneIntent.
     */
    private String originalIntent;
    /**
     * Extras that did not survive the round trip through originalIntent; cloneIntent adds them
     * back.
     */
    private Bundle additionalExtas;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

        Intent intent = getIntent();

        // canHandleIntent returns false on any exception, so unreadable or malformed intents go to
        // resendIntent.
        if(canHandleIntent(intent)) {
            handleIntent(intent);
        } else {
            resendIntent(intent);
        }

        finish();
    }

    /**
     * Accepts by scheme. A file path must open for reading and match an extension or MIME type; a
     * content Uri must open and then match a MIME type or, for octet-stream or missing types, its
     * display name; http, https and ftp paths match by extension only. An intent with no data has
     * a null scheme, so the equals call throws and the method returns false.
     */
    private boolean canHandleIntent(Intent intent) {
        boolean bReturn = false;

        try {
            if (intent.getScheme().equals("file")) {
                String sPath = intent.getData().getPath();

                // Opening and closing the stream only checks that the file is readable; a failure
                // throws into the outer catch, which returns false.
                FileInputStream fIn = new FileInputStream(new File(sPath));
                fIn.close();

                // Only the .vcf check ignores case; the other extensions must match exactly.
                if (sPath.endsWith(".mae") || sPath.endsWith(".maexport") || sPath.toLowerCase().endsWith(".vcf") || "text/x-vcard".equals(getIntent().getType())
                        || sPath.endsWith(".mab") || sPath.endsWith(".mabackup")
                        || "application/vnd.ministryassistantexport".equals(getIntent().getType()) || "application/vnd.maexportbin".equals(getIntent().getType()) || "application/vnd.ministryassistantbackup".equals(getIntent().getType()) || "application/vnd.mabackupbin".equals(getIntent().getType())) {
                    bReturn = true;
                }
            } else if (intent.getScheme().equals("content")) {
                // Ok, we do not have a explicit file path so we have to figure out what to do with the data
                InputStream fIn = null;

                try {
                    fIn = getContentResolver().openInputStream(intent.getData());
                } catch (Exception e) {
                    LogToSD.write(e.getMessage(), HelpFunctions.getStackTrace(e));
                }

                // A Uri that cannot be opened is rejected before the name lookup.
                if (fIn == null) {
                    return bReturn;
                }

                try {
                    fIn.close();
                } catch (Exception e) {
                }

                String sName = null;
                Cursor cursor = null;

                try {
                    // DISPLAY_NAME gives the file name behind the content Uri for cases where the
                    // MIME type alone does not decide; it stays null if the column is absent or
                    // the query fails.
                    cursor = getContentResolver().query(intent.getData(), null, null, null, null);
                    cursor.moveToFirst();
                    int idx = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
                    sName = (idx >= 0 ? cursor.getString(idx) : null);
                    cursor.close();
                } catch (Exception exc) {
                    LogToSD.write(exc.getMessage(), HelpFunctions.getStackTrace(exc));
                    if (cursor != null) {
                        cursor.close();
                    }
                }

                if ("application/vnd.ministryassistantexport".equals(intent.getType()) || "application/vnd.maexportbin".equals(intent.getType())
                        || "application/maexport".equals(intent.getType()) || "application/mabackup".equals(getIntent().getType()) ||
                        "mytime/sqlite".equals(getIntent().getType()) || (sName != null && sName.toLowerCase().endsWith(".vcf")) || "text/x-vcard".equals(intent.getType())
                        || "application/vnd.ministryassistantbackup".equals(intent.getType()) || "application/vnd.mabackupbin".equals(intent.getType())) {
                    bReturn = true;
                    // Intended MIME type hit
                } else if ("application/octet-stream".equals(intent.getType())) {
                    // In some cases the mime type is not provided, thus default to octet stream which is basically any binary data...
                    // Let's assume mae or mab are intended in case the file ends with it... Not perfect but well...
                    if ((sName != null && sName.toLowerCase().endsWith(".mae")) ||
                            (sName != null && sName.toLowerCase().endsWith(".maexport")) ||
                            (sName != null && sName.toLowerCase().endsWith(".mab")) ||
                            (sName != null && sName.toLowerCase().endsWith(".mabackup")) ||
                            (sName != null && sName.toLowerCase().endsWith(".mytimedb"))) {
                        // For octet-stream, a .mytimedb name is accepted as well as the four
                        // export and backup extensions.
                        bReturn = true;
                    }
                } else if (intent.getType() == null || "*/*".equals(intent.getType())) {
                    // Unknown file - check file name instead
                    if ((sName != null && sName.toLowerCase().endsWith(".mae")) ||
                            (sName != null && sName.toLowerCase().endsWith(".maexport")) ||
                            (sName != null && sName.toLowerCase().endsWith(".mab")) ||
                            (sName != null && sName.toLowerCase().endsWith(".mabackup"))) {
                        bReturn = true;
                    }
                }
            } else if (intent.getScheme().equals("http") || intent.getScheme().equals("https") || intent.getScheme().equals("ftp")) {
                // Remote paths are matched case-sensitively against .mae, .mab and .mabackup only,
                // so .maexport and .vcf are not accepted here.
                if (intent.getData().getPath().endsWith(".mae") || intent.getData().getPath().endsWith(".mab") || intent.getData().getPath().endsWith(".mabackup")) {
                    bReturn = true;
                } else if (intent.getData().getPath().toLowerCase().endsWith(".vcf")) {
                    // Vcard import is not supported here
                }
            }
        } catch(Exception e) {}

        return bReturn;
    }

    private void handleIntent(Intent intent) {
        // Retargets the same intent object, so its data, type and extras reach ImportDialog
        // unchanged.
        intent.setClass(this, ImportDialog.class);
        startActivity(intent);
    }

    private void resendIntent(Intent receivedIntent) {
        // Disables ImportDialogAlias with DONT_KILL_APP so the running process survives, records
        // the intent, then builds a copy of it for the chooser.
        try {
            // Disable the import intent alias
            getPackageManager().setComponentEnabledSetting(
                    new ComponentName("com.caldanix.fieldservice", "com.caldanix.fieldservice.ImportDialogAlias"),
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);

            // Remember the intent
            rememberIntent(receivedIntent);

            // Clone the intent
            Intent choiceIntent = cloneIntent(originalIntent);

            // This raises an exception on some devices

            String dialogText = "";

            try {
                // The chooser title is looked up by name among the platform's own string
                // resources; if that fails, an empty title is used.
                int resId = Resources.getSystem().getIdentifier("whichApplication", "string", "android");
                dialogText = Resources.getSystem().getString(resId);
            }catch(Exception e) {
                dialogText = "";
            }

            // Clearing the component makes the copy an implicit intent, so the chooser resolves it
            // against installed apps.
            choiceIntent.setComponent(null);

            // Pop up the selection
            startActivity(Intent.createChooser(choiceIntent, dialogText));
        } catch(Exception e) {
            // On any failure, shows the platform's no-applications message if it can be found,
            // then logs the exception.
            try {
                int resId = Resources.getSystem().getIdentifier("noApplications", "string", "android");
                String sMessage = Resources.getSystem().getString(resId);

                Toast toast = Toast.makeText(this, sMessage, Toast.LENGTH_SHORT);
                toast.show();
            }catch(Exception eInner){}

            LogToSD.write("Exception sending intent", e.getMessage() + HelpFunctions.getStackTrace(e));
        } finally {
            // In 4 sec enable the import intent filter again
            if(!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("checkDisableBackupIntent", false)) {
                // Runs in finally, so the re-enable alarm is scheduled whether or not the chooser
                // started; if checkDisableBackupIntent is true, the alias stays disabled. A fixed
                // request code with FLAG_UPDATE_CURRENT reuses one PendingIntent, so a repeated
                // call replaces the earlier alarm instead of adding another.
                AlarmManager alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                PendingIntent alarmIntent = PendingIntent.getBroadcast(this, 71638, new Intent(this, ImportProxyEnablerReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
                Calendar time = GregorianCalendar.getInstance();
                // Fires four seconds from now in wall-clock time, waking the device if needed.
                time.add(Calendar.SECOND, 4);
                alarmMgr.set(AlarmManager.RTC_WAKEUP, time.getTimeInMillis(), alarmIntent);
            }
        }
    }

    private static String getUri(final Intent intent) {
        // Returns null for a null intent; otherwise the URI_INTENT_SCHEME form holds action, data,
        // type, component and extras of basic types in one string.
        return intent != null ? intent.toUri(Intent.URI_INTENT_SCHEME) : null;
    }

    /**
     * additionalExtas is still null here, so the clone holds only what the URI form kept, and
     * every extra key it lacks is copied into additionalExtas.
     */
    private void rememberIntent(final Intent intent) {
        originalIntent = getUri(intent);

        final Intent original = cloneIntent(originalIntent);
        final Bundle originalExtras = intent.getExtras();

        if (originalExtras != null) {
            // Works on a copy of the bundle, so removing keys leaves the intent's own extras
            // untouched.
            final Bundle extras = new Bundle(originalExtras);
            final Set<String> keys = originalExtras.keySet();

            for (String key : keys) {
                if (original.hasExtra(key)) {
                    extras.remove(key);
                }
            }

            if (!extras.isEmpty()) {
                additionalExtas = extras;
            }
        }
    }

    private Intent cloneIntent(final String uri) {
        if (uri != null) {
            try {
                // Rebuilds an intent from the URI string and restores the extras the URI could not
                // hold; returns null if uri is null or does not parse.
                final Intent intent = Intent.parseUri(uri, Intent.URI_INTENT_SCHEME);

                if (additionalExtas != null) {
                    intent.putExtras(additionalExtas);
                }

                return intent;
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
        }

        return null;
    }
}
