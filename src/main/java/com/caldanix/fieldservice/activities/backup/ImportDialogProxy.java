/*
 * Invisible pass-through activity: it accepts no touches and finishes inside onCreate. It checks
 * whether an incoming intent's scheme, file name or MIME type matches a format the app imports. If
 * it does, the same intent is forwarded to ImportDialog. If not, the import alias component is
 * disabled and a copy of the intent is re-sent through a chooser. Unless checkDisableBackupIntent
 * is set, a broadcast to ImportProxyEnablerReceiver is then scheduled four seconds later. The copy
 * is rebuilt from an intent-scheme URI string, and extras lost in that form are kept separately
 * and added back.
 */
package com.caldanix.fieldservice.activities.backup;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.OpenableColumns;
import android.view.WindowManager;
import android.widget.Toast;

import com.caldanix.fieldservice.helpfunctions.HelpFunctions;
import com.caldanix.fieldservice.receivers.ImportProxyEnablerReceiver;
import com.caldanix.fieldservice.utils.LogToSD;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.util.Calendar;
import java.util.Set;

public class ImportDialogProxy extends Activity {
    /**
     * Extras of the incoming intent that did not survive the URI round trip; set only when at
     * least one such key exists, and re-added by cloneIntent.
     */
    private Bundle additionalExtas;
    private String originalIntent;

    /**
     * Serialises the intent to an intent-scheme URI string; a null intent gives null.
     */
    private static String getUri(Intent i) {
        if (i != null)
            return i.toUri(Intent.URI_INTENT_SCHEME);
        else
            return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity closes at once, so touches pass through to whatever is underneath.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        Intent callIntent = getIntent();

        if (canHandleIntent(callIntent)) {
            handleIntent(callIntent);
        } else {
            resendIntent(callIntent);
        }
        // Finishes in both cases; the forwarded activity or the chooser has already been started.
        finish();
    }

    private boolean canHandleIntent(Intent callIntent) {
        boolean canHandle = false;
        try {
            // A null scheme or null data throws here and falls to the outer catch, so the intent
            // is treated as not handled.
            if (callIntent.getScheme().equals("file")) {
                InputStream inputStream = null;
                String strFilePath = callIntent.getData().getPath();
                // Opening and then closing the file only proves that it exists and can be read; a
                // failure lands in the outer catch and returns false.
                inputStream = new FileInputStream(new File(strFilePath));
                inputStream.close();

                // For file URIs the backup and export extensions are matched case-sensitively, but
                // .vcf is matched in any case. For example, x.MAB is refused while x.VCF is
                // accepted, unless the MIME type matches one of the listed types.
                if ((strFilePath.endsWith(".mae") || strFilePath.endsWith(".maexport"))
                        || strFilePath.toLowerCase().endsWith(".vcf")
                        || "text/x-vcard".equals(getIntent().getType())
                        || (strFilePath.endsWith(".mab") || strFilePath.endsWith(".mabackup"))
                        || "application/vnd.ministryassistantexport".equals(getIntent().getType())
                        || "application/vnd.maexportbin".equals(getIntent().getType())
                        || "application/vnd.ministryassistantbackup".equals(getIntent().getType())
                        || "application/vnd.mabackupbin".equals(getIntent().getType())
                        ) {
                    canHandle = true;
                }
            } else if (callIntent.getScheme().equals("content")) {
                InputStream inputStream = null;
                try {
                    // Probes whether the content can be opened; a failure is logged and leaves the
                    // stream null, so the intent is refused.
                    inputStream = getContentResolver().openInputStream(callIntent.getData());
                } catch (Exception e) {
                    LogToSD.write(e.getMessage(), HelpFunctions.getStackTrace(e));
                }
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (Exception e) {
                    }
                    String strFilename = null;
                    Cursor returnCursor = null;
                    try {
                        // Reads the display name; if the query fails or has no such column, the
                        // name stays null and only the MIME-type tests can succeed.
                        returnCursor =
                                getContentResolver().query(callIntent.getData(), null, null, null, null);
                        returnCursor.moveToFirst();
                        int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                        if (nameIndex >= 0)
                            strFilename = returnCursor.getString(nameIndex);
                        returnCursor.close();
                    } catch (Exception e) {
                        LogToSD.write(e.getMessage(), HelpFunctions.getStackTrace(e));
                        if (returnCursor != null && !returnCursor.isClosed())
                            returnCursor.close();
                    }

                    if (!((
                                  "application/vnd.ministryassistantexport".equals(callIntent.getType())
                                          || "application/vnd.maexportbin".equals(callIntent.getType())
                                          || "application/maexport".equals(callIntent.getType())
                                          || "application/mabackup".equals(getIntent().getType())
                                          || "mytime/sqlite".equals(getIntent().getType())
                                          || (strFilename != null && strFilename.toLowerCase().endsWith(".vcf"))
                                          || "text/x-vcard".equals(callIntent.getType())
                                          || "application/vnd.ministryassistantbackup".equals(callIntent.getType())
                                          || "application/vnd.mabackupbin".equals(callIntent.getType())
                                          ||
                                          (("application/octet-stream".equals(callIntent.getType())
                                                  || "application/x-gzip".equals(getIntent().getType()))
                                                  ?
                                                  ((strFilename != null && strFilename.toLowerCase().endsWith(".mae"))
                                                          || (strFilename != null && strFilename.toLowerCase().endsWith(".maexport"))
                                                          || (strFilename != null && strFilename.toLowerCase().endsWith(".mab"))
                                                          || (strFilename != null && strFilename.toLowerCase().endsWith(".mabackup"))
                                                          || (strFilename != null && strFilename.toLowerCase().endsWith(".mytimedb")))
                                                  : (callIntent.getType() == null || "*/*".equals(callIntent.getType())) && ((strFilename != null && strFilename.toLowerCase().endsWith(".mae"))
                                                  || (strFilename != null && strFilename.toLowerCase().endsWith(".maexport"))
                                                  || (strFilename != null && strFilename.toLowerCase().endsWith(".mab"))
                                                  || (strFilename != null && strFilename.toLowerCase().endsWith(".mabackup"))))
                          )
                    ))
                        inputStream = null;
                }
                if (inputStream == null) {
                    // Should fail as no local database file
                } else {
                    canHandle = true;
                }
            } else if (callIntent.getScheme().equals("http") || callIntent.getScheme().equals("https")
                    || callIntent.getScheme().equals("ftp")) {
                // Remote URIs are judged only by a case-sensitive path suffix; nothing is
                // downloaded here.
                if ((callIntent.getData().getPath().endsWith(".mae") || callIntent.getData().getPath().endsWith(".mab"))
                        || (callIntent.getData().getPath().endsWith(".mabackup"))
                )
                    canHandle = true;
            }
        } catch (Exception exception) {
        }

        return canHandle;
    }

    private void handleIntent(Intent callIntent) {
        // setClass retargets the same intent, keeping its data, type and extras.
        callIntent.setClass(this, ImportDialog.class);
        startActivity(callIntent);
    }

    private void resendIntent(Intent callIntent) {
        try {
            // Disables the alias component before re-sending, so the intent can no longer resolve
            // to that alias.
            getPackageManager().setComponentEnabledSetting(
                    new ComponentName("com.caldanix.fieldservice",
                            "com.caldanix.fieldservice.ImportDialogAlias"),
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP);

            rememberIntent(callIntent);
            Intent newCallIntent = cloneIntent(originalIntent);

            String whichApplication = "";
            try {
                // Looks up the framework's chooser title by name; if the lookup fails, the title
                // stays empty.
                int id = Resources.getSystem().getIdentifier(
                        "whichApplication", "string", "android");
                whichApplication = Resources.getSystem().getString(id);
            } catch (Exception e) {
            }

            newCallIntent.setComponent(null);
            startActivity(Intent.createChooser(newCallIntent,
                    whichApplication));
        } catch (Exception e) {
            // Any failure while re-sending shows the framework's "no applications" text if it can
            // be found, and is logged either way.
            String strNoApplications = "";
            try {
                int id = Resources.getSystem().getIdentifier("noApplications", "string", "android");
                strNoApplications = Resources.getSystem().getString(id);
                Toast.makeText(this, strNoApplications, Toast.LENGTH_SHORT).show();
            } catch (Exception e2) {
            }
            LogToSD.write("Exception sending intent", e.getMessage() + HelpFunctions.getStackTrace(e));
        } finally {
            // Runs whether or not the re-send succeeded. The fixed request code with
            // FLAG_UPDATE_CURRENT yields the same PendingIntent each time, so a newer alarm
            // replaces a pending one.
            if (!PreferenceManager
                    .getDefaultSharedPreferences(this)
                    .getBoolean("checkDisableBackupIntent", false)) {
                AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
                Intent intent = new Intent(this,
                        ImportProxyEnablerReceiver.class);
                PendingIntent pendingIntent = PendingIntent.getBroadcast(this,
                        71638, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                Calendar t = Calendar.getInstance();
                t.add(Calendar.SECOND, 4);
                am.set(AlarmManager.RTC_WAKEUP, t.getTimeInMillis(),
                        pendingIntent);
            }
        }
    }

    private void rememberIntent(Intent callIntent) {
        originalIntent = getUri(callIntent);
        // Round-trips the intent through its URI form and drops every key that came back. For
        // example, if extras hold a and b and only a survives, additionalExtas holds just b.
        Intent intent = cloneIntent(originalIntent);
        Bundle extras = callIntent.getExtras();
        if (extras != null) {
            Bundle copyBundle = new Bundle(extras);
            Set<String> keys = extras.keySet();
            for (String key : keys) {
                if (intent.hasExtra(key))
                    copyBundle.remove(key);
            }
            if (copyBundle.isEmpty() == false)
                additionalExtas = copyBundle;

        }
    }

    private Intent cloneIntent(String source) {
        if (source != null) {
            try {
                // Parses the stored URI and adds back the extras kept aside; a null or unparseable
                // source returns null.
                Intent intent = Intent.parseUri(source,
                        Intent.URI_INTENT_SCHEME);
                if (additionalExtas != null)
                    intent.putExtras(additionalExtas);
                return intent;
            } catch (URISyntaxException e) {
                e.printStackTrace();
                return null;
            }
        } else {
            return null;
        }
    }

}
