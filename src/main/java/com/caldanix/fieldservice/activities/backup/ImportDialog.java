/*
 * Receives shared data from outside the app (a file or content URI, a web link, or an NFC beam),
 * works out its format from the scheme, file extension and MIME type, shows a preview, and on OK
 * imports it into the Realm database or restores a whole backup. onCreate first loads the app's
 * internal data files, clearing Realm beforehand, and records the outcome in mbFileLoaded.
 * onResume then routes the current intent through handleIntent or the NFC branch. Each import path
 * fills one preview layout (territory, person or backup warning), enables the OK button and
 * installs its own click listener, which does the write and finishes. The activity's Realm is
 * opened in onCreate and closed in onDestroy, and a backup stream awaiting confirmation is parked
 * in mPendingRestoreStream.
 */
package com.caldanix.fieldservice.activities.backup;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.OpenableColumns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.dataformat.smile.SmileFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.caldanix.fieldservice.R;
import com.caldanix.fieldservice.backupsync.MyTimeBackupReader;
import com.caldanix.fieldservice.download.UrlDownloader;
import com.caldanix.fieldservice.helpfunctions.FileManager;
import com.caldanix.fieldservice.helpfunctions.HelpFunctions;
import com.caldanix.fieldservice.internal.ministry.MinistryManager;
import com.caldanix.fieldservice.internal.ministry.Person;
import com.caldanix.fieldservice.internal.ministry.Street;
import com.caldanix.fieldservice.internal.ministry.Territory;
import com.caldanix.fieldservice.internal.ministry.TerritoryStatistics;
import com.caldanix.fieldservice.internal.ministry.Visit;
import com.caldanix.fieldservice.internal.ministry.VisitInfo;
import com.caldanix.fieldservice.internal.report.MinistryPlannerManager;
import com.caldanix.fieldservice.internal.report.PublicationManager;
import com.caldanix.fieldservice.internal.report.ServiceReportManager;
import com.caldanix.fieldservice.realm.RealmHelper;
import com.caldanix.fieldservice.receivers.ImportProxyWebEnablerReceiver;
import com.caldanix.fieldservice.ui.nowcards.NowCardListCreator;
import com.caldanix.fieldservice.utils.FileVersionException;
import com.caldanix.fieldservice.utils.LogToSD;
import com.caldanix.fieldservice.utils.NetworkUtils;
import com.caldanix.fieldservice.utils.StorageUtils;

import ezvcard.Ezvcard;
import ezvcard.VCard;
import ezvcard.parameter.TelephoneType;
import ezvcard.property.Address;
import ezvcard.property.Email;
import ezvcard.property.Gender;
import ezvcard.property.Geo;
import ezvcard.property.Note;
import ezvcard.property.StructuredName;
import ezvcard.property.Telephone;

import io.realm.Realm;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.zip.GZIPInputStream;

public class ImportDialog extends FragmentActivity {
    /**
     * Opened in onCreate and closed in onDestroy; every manager call in the OK click handlers goes
     * through this instance, so those handlers must run while the activity is alive, because a
     * closed Realm instance cannot be used.
     */
    private Realm realm;
    /**
     * Becomes true when there are no internal files to load or when the load callback reports
     * result 0; any other result or an exception leaves it false, and the OK handlers and
     * fillTerritoryInfo then call FileManager.waitForIO before reading data.
     */
    boolean mbFileLoaded = false;
    View mPersonInfoLayout = null;
    View mTerritoryHelperLayout = null;
    View mTerritoryInfoLayout = null;
    View mProgress = null;
    TextView mImportInfo = null;
    View mbtnOK = null;
    View mbtnCancel = null;
    /**
     * Set only by the territory download callback and read by the OK handler that callback
     * installs, which copies the edited name, city and neighborhood into it before storing it.
     */
    Territory mUrlTerritory = null;
    CheckBox mchMergeTerritory = null;
    /**
     * Holds the stream passed to restoreFileFromIntent between showing the warning and the user's
     * OK tap; the OK handler clears it and takes over the stream, otherwise onDestroy closes it.
     */
    InputStream mPendingRestoreStream = null;

    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The Realm instance is obtained before super.onCreate, so it already exists for the
        // internal-file loading and adapter setup done later in this method.
        realm = RealmHelper.getRealmInstance(getApplicationContext());
        // Crash-reporting calls are wrapped so that a failure there never stops the dialog from
        // opening; any exception is swallowed.
        try {
            FirebaseCrashlytics.getInstance().log("ImportDialog");
            FirebaseCrashlytics.getInstance().setCustomKey("CurrentAtivity", getClass().getName());
        } catch (Exception ex) {
        }

        super.onCreate(savedInstanceState);
        // The no-title window feature has to be requested before setContentView, because Android
        // rejects window features requested after content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.importdialog);

        // Passing a null message to setNdefPushMessage turns off NFC push for this activity, so
        // the dialog does not offer its own content while it is receiving data; devices without
        // NFC return a null adapter and skip this.
        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        if (nfcAdapter != null)
            nfcAdapter.setNdefPushMessage(null, ImportDialog.this, (Activity) ImportDialog.this);

        mPersonInfoLayout = findViewById(R.id.personInfoLayout);
        mTerritoryHelperLayout = findViewById(R.id.layoytTeritoryHelper);
        mProgress = findViewById(R.id.progressBar);
        mTerritoryInfoLayout = findViewById(R.id.territoryInfoLayout);
        mImportInfo = findViewById(R.id.textImportOrError);
        mchMergeTerritory = findViewById(R.id.chMergeTerritory);
        mTerritoryName = findViewById(R.id.territoryName);
        mCity = findViewById(R.id.territoryCity);
        mNeighborhood = findViewById(R.id.territoryNeighborhood);

        mWebIcon = findViewById(R.id.webicon);
        mInfotext = findViewById(R.id.info);

        mbtnCancel = findViewById(R.id.btnCancel);
        mbtnOK = findViewById(R.id.btnOK);
        // OK stays disabled until one of the import paths recognizes the incoming data and
        // installs its own click listener.
        mbtnOK.setEnabled(false);

        // The web icon is only made visible for territory-host links. Its handler disables the web
        // alias component, reopens the original URL with ACTION_VIEW, and schedules a broadcast to
        // ImportProxyWebEnablerReceiver about one second later.
        if (mWebIcon != null) {
            mWebIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    PackageManager p = getPackageManager();
                    ComponentName componentName = new ComponentName("com.caldanix.fieldservice",
                            "com.caldanix.fieldservice.ImportDialogAliasWeb");
                    // Disabling the alias before startActivity keeps that component out of intent
                    // resolution for the view intent that follows; DONT_KILL_APP keeps the running
                    // process alive while the state changes.
                    p.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);

                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(getIntent().getDataString()));
                    startActivity(i);

                    AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                    Intent intent = new Intent(ImportDialog.this, ImportProxyWebEnablerReceiver.class);
                    // FLAG_IMMUTABLE is required for PendingIntents on newer Android versions. The
                    // fixed request code combined with FLAG_UPDATE_CURRENT gives every tap the
                    // same PendingIntent, so AlarmManager.set replaces any earlier pending alarm
                    // instead of stacking them.
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(ImportDialog.this, 71638, intent, PendingIntent.FLAG_IMMUTABLE| PendingIntent.FLAG_UPDATE_CURRENT);

                    Calendar calendar = Calendar.getInstance();
                    calendar.add(Calendar.SECOND, 1);

                    // RTC_WAKEUP fires at wall-clock time, here the current time plus one second,
                    // and can wake the device to deliver the broadcast.
                    am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);

                }
            });
        }

        // Cancel only finishes; nothing has been written at that point, because every write
        // happens inside an OK handler.
        mbtnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // All preview areas start hidden; fillPersonInfo and fillTerritoryInfo make their layout
        // visible, and the merge checkbox is shown only for territories whose id is not yet
        // stored.
        mPersonInfoLayout.setVisibility(View.INVISIBLE);
        mTerritoryInfoLayout.setVisibility(View.INVISIBLE);
        mchMergeTerritory.setVisibility(View.INVISIBLE);

        // When neither internal ministry file nor service file exists there is nothing to load, so
        // the data counts as loaded at once and the dropdowns are filled from the current Realm.
        if (!MinistryManager.ministryFileExists(this) && !ServiceReportManager.serviceFileExists(this)) {
            mbFileLoaded = true;
            //Andliste aktualisieren
            setUpAutoCompleteViews();
        } else {
            // Load callback. Result 0 marks the data loaded, refills the dropdowns, deletes both
            // internal files and then loads publications and planner data inside one transaction;
            // results 1, 2 and 3 only leave the flag false. It opens and closes its own default
            // Realm instance in finally, independent of the activity's field.
            FileManager.LoadOperationInterface fList = new FileManager.LoadOperationInterface() {
                @Override
                public void onFileOperationComplete(int result) {
                    Realm realm = Realm.getDefaultInstance();
                    try {
                        if (result == 0) {
                            mbFileLoaded = true;
                            //Andliste aktualisieren
                            setUpAutoCompleteViews();

                            // The internal files are deleted only after a successful load, so a
                            // failed load leaves them in place and the next onCreate tries again;
                            // once they are gone, a later onCreate takes the branch above that
                            // skips loading.
                            ServiceReportManager.deleteServiceFile(ImportDialog.this);
                            MinistryManager.deleteMinistryFile(ImportDialog.this);

                            realm.executeTransaction(new Realm.Transaction() {
                                @Override
                                public void execute(Realm realm) {
                                    PublicationManager.getInstance(realm).loadFromFile(ImportDialog.this);
                                    MinistryPlannerManager.getInstance(realm).loadFromFile(ImportDialog.this);
                                }
                            });

                        } else if (result == 1) {
                            mbFileLoaded = false;
                        } else if (result == 2) {
                            mbFileLoaded = false;
                        } else if (result == 3) {
                            mbFileLoaded = false;
                        }
                    } finally {
                        realm.close();
                    }
                }
            };

            // The whole Realm is emptied before the internal files are loaded into it. If either
            // step throws, the exception is printed, mbFileLoaded stays false and the dialog
            // continues with whatever data is present.
            try {
                //Erstmal alle Datenliste und Adressen leeren, falls was drin sein sollte
                //Das kann sonst zu komischen zusammlen Merges führen
                realm.executeTransaction(new Realm.Transaction() {
                    @Override
                    public void execute(Realm realm) {
                        realm.deleteAll();
                    }
                });

                //Natürlich unsere Internen Daten, nicht die mit ACTION_SEND übergebenen
                FileManager.loadInternalFiles(this.getApplicationContext(), fList, "ImportDialog 1");
            } catch (Exception ex) {
                mbFileLoaded = false;
                ex.printStackTrace();
            }
        }
    }

    /**
     * Attaches dropdown suggestions for city and neighborhood from the stored city and suburb
     * lists; a threshold of 1 makes suggestions appear after the first typed character. Null
     * checks allow a layout without these fields.
     */
    private void setUpAutoCompleteViews() {
        //Autocompleteliste nach der gemeinsamen Verwendung von Dropdownlayout
        //und Dropdowndaten initialisieren
        MinistryManager.getInstance(realm).getCities();
        ArrayAdapter<String> adapter =
                new ArrayAdapter<>
                        (this, android.R.layout.select_dialog_item, MinistryManager.getInstance(realm).getCities());

        ArrayAdapter<String> adapter2 =
                new ArrayAdapter<>
                        (this, android.R.layout.select_dialog_item, MinistryManager.getInstance(realm).getSuburbs());

        if (mCity != null) {
            mCity.setAdapter(adapter);
            mCity.setThreshold(1);
        }



        if (mNeighborhood != null) {
            mNeighborhood.setAdapter(adapter2);
            mNeighborhood.setThreshold(1);
        }
    }

    /**
     * Closes the activity's Realm and any backup stream the user never confirmed; a close error on
     * the stream is ignored, and the field is nulled so it is not closed twice.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        realm.close();
        if (mPendingRestoreStream != null) {
            try {
                mPendingRestoreStream.close();
            } catch (IOException e) {
            }
            mPendingRestoreStream = null;
        }
    }

    /**
     * setIntent is needed because onResume reads getIntent; without it a reused activity would
     * keep processing the intent it was first started with.
     */
    @Override
    public void onNewIntent(Intent newIntent) {
        setIntent(newIntent);
        super.onNewIntent(newIntent);
    }

    /**
     * Runs on every resume, so the selected import path runs again each time the activity comes
     * back to the foreground. An intent with scheme, action and data goes to handleIntent; an NFC
     * NDEF intent is read from its message; anything else finishes the dialog.
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    @Override
    protected void onResume() {
        if (getIntent() != null &&
                getIntent().getScheme() != null &&
                getIntent().getAction() != null &&
                getIntent().getData() != null) {
            //Von aussen eine Datei übergeben worden, die wir mal näher ansehen sollen
            handleIntent();
        } else {
            if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(getIntent().getAction())) {
                try {
                    //Kontakte hierrüber
                    if (getIntent().getType().equals("text/x-vcard")) {
                        // Only the first NDEF message and its first record's payload are used; the
                        // payload bytes are parsed as a vCard.
                        Parcelable[] rawMsgs = getIntent().getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
                        // only one message sent during the beam
                        NdefMessage msg = (NdefMessage) rawMsgs[0];

                        // record 0 contains the MIME type, record 1 is the AAR, if present
                        byte[] result = msg.getRecords()[0].getPayload();
                        InputStream instream = new ByteArrayInputStream(result);

                        importDataFromVCard(instream);
                        instream.close();

                    } else {
                        //Nachrichteninhalt in einen input stream bringen, innerhalb einer gzipcompression...
                        Parcelable[] rawMsgs = getIntent().getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
                        // only one message sent during the beam
                        NdefMessage msg = (NdefMessage) rawMsgs[0];

                        // record 0 contains the MIME type, record 1 is the AAR, if present
                        byte[] result = msg.getRecords()[0].getPayload();
                        // Any other NFC MIME type is treated as gzip-compressed binary (Smile)
                        // data, so importDataFromIntent is called with bBinary true.
                        InputStream instream = new ByteArrayInputStream(result);
                        GZIPInputStream zipstream = new GZIPInputStream(instream);

                        importDataFromIntent(zipstream, true);
                        zipstream.close();
                        instream.close();
                    }
                } catch (IOException e) {
                    // An IOException, for example from GZIPInputStream when the payload lacks a
                    // gzip header, closes the dialog without a message.
                    finish();
                }
            } else {
                //Nichts getan
                finish();
            }
        }

        super.onResume();
    }

    TextView mWebIcon;
    TextView mInfotext;
    AutoCompleteTextView mCity;
    AutoCompleteTextView mNeighborhood;
    EditText mTerritoryName;

    /**
     * Chooses an importer from the intent. For file URIs the path extension is checked first and
     * the MIME type second; for content URIs the MIME type comes first and the provider's display
     * name is the fallback; http, https and ftp links either fetch a territory through
     * UrlDownloader or download a file by extension. FileNotFoundException and IOException end in
     * a failure toast and a log entry.
     */
    protected void handleIntent() {

        try {
            // load the file that was sent in!
            if (getIntent().getScheme().equals("file")) {

                String path = getIntent().getData().getPath();

                File importFile = new File(path);
                // Canonical paths resolve ".." segments and symbolic links, so any path that ends
                // up inside the app's own data directory is refused; throwing
                // FileNotFoundException reuses the outer handler's failure toast.
                if (isInAppDataDirectory(importFile))
                    throw new FileNotFoundException(path);

                InputStream instream = new FileInputStream(importFile);
                // Extension checks are case-sensitive here except for ".vcf"; for example "X.MAE"
                // does not match ".mae" and falls through to the MIME-type checks further down.
                // ".mae" is plain JSON, while ".maexport" is gzip-compressed Smile.
                if (path.endsWith(".mae")) {
                    importDataFromIntent(instream, false);
                } else if (path.endsWith(".maexport")) {
                    GZIPInputStream zipstream = new GZIPInputStream(instream);
                    importDataFromIntent(zipstream, true);
                } else if (path.toLowerCase().endsWith(".vcf")) {
                    importDataFromVCard(instream);
                    instream.close();
                } else if ("text/x-vcard".equals(getIntent().getType())) {
                    importDataFromVCard(instream);
                    instream.close();
                }
                else if (path.endsWith(".mab")) {
                    restoreFileFromIntent(path, instream, false);
                } else if (path.endsWith(".mabackup")) {
                    restoreFileFromIntent(path, instream, true);
                } else if (path.endsWith(".mytimedb")) {
                    restoreFileFromIntent(path, instream, true);
                } else if ("application/vnd.ministryassistantexport".equals(getIntent().getType())) {
                    importDataFromIntent(instream, false);
                } else if ("application/vnd.maexportbin".equals(getIntent().getType())) {
                    GZIPInputStream zipstream = new GZIPInputStream(instream);
                    importDataFromIntent(zipstream, true);
                } else if ("application/vnd.ministryassistantbackup".equals(getIntent().getType())) {
                    restoreFileFromIntent(path, instream, false);
                } else if ("application/vnd.mabackupbin".equals(getIntent().getType())) {
                    restoreFileFromIntent(path, instream, true);
                } else {
                    showUnknownMimeTypeMessage();
                    instream.close();
                }
            } else if (getIntent().getScheme().equals("content")) {

                // Opening the stream through the ContentResolver can fail, for example for a
                // revoked URI; the error is logged and the null stream leads to the failure toast
                // further down.
                InputStream instream = null;
                try {
                    instream = getContentResolver().openInputStream(getIntent().getData());
                } catch (Exception ex) {
                    LogToSD.write(ex.getMessage(), HelpFunctions.getStackTrace(ex));
                }

                if (instream != null) {

                    // The provider's DISPLAY_NAME is used as the filename for extension checks. It
                    // stays null when the cursor is empty or has no such column, and any
                    // exception, including a null cursor, is logged and also leaves it null, so
                    // every extension-based branch is skipped.
                    String intentfilename = null;
                    //Wenn der Inhalt über content kommt, versuchen wir den Anzeigenamen zu finden
                    // und interpretieren diesen als Dateinamen
                    try {
                        Cursor returnCursor = getContentResolver().query(getIntent().getData(), null, null, null, null);
                        boolean bHasRow = returnCursor.moveToFirst();

                        int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                        if (bHasRow && nameIndex >= 0)
                            intentfilename = returnCursor.getString(nameIndex);
                        returnCursor.close();
                    } catch (Exception ex) {
                        LogToSD.write(ex.getMessage(), HelpFunctions.getStackTrace(ex));
                    }

                    // Specific MIME types are tried before names. For "mytime/sqlite" the display
                    // name decides: one ending in ".mytimedb" goes to MyTimeBackupReader, any
                    // other name goes to the JSON restore with bBinary false.
                    if ("application/vnd.ministryassistantexport".equals(getIntent().getType())) {
                        importDataFromIntent(instream, false);
                    } else if ("application/vnd.maexportbin".equals(getIntent().getType()) || "application/maexport".equals(getIntent().getType())) {
                        GZIPInputStream zipstream = new GZIPInputStream(instream);
                        importDataFromIntent(zipstream, true);
                    } else if (intentfilename != null && intentfilename.toLowerCase().endsWith(".vcf")) {
                        importDataFromVCard(instream);
                    } else if ("text/x-vcard".equals(getIntent().getType())) {
                        importDataFromVCard(instream);
                    } else if ("application/vnd.ministryassistantbackup".equals(getIntent().getType())) {
                        restoreFileFromIntent(intentfilename, instream, false);
                    } else if ("mytime/sqlite".equals(getIntent().getType())) {
                        restoreFileFromIntent(intentfilename, instream, false);
                    } else if ("application/vnd.mabackupbin".equals(getIntent().getType()) || "application/mabackup".equals(getIntent().getType())) {
                        restoreFileFromIntent(intentfilename, instream, true);
                    } else if ("application/octet-stream".equals(getIntent().getType()) || "application/x-gzip".equals(getIntent().getType())) {
                        if (intentfilename != null && intentfilename.toLowerCase().endsWith(".mae")) {
                            importDataFromIntent(instream, false);
                        } else if (intentfilename != null && intentfilename.toLowerCase().endsWith(".maexport")) {
                            GZIPInputStream zipstream = new GZIPInputStream(instream);
                            importDataFromIntent(zipstream, true);
                        } else if (intentfilename != null && intentfilename.toLowerCase().endsWith(".mab")) {
                            restoreFileFromIntent(intentfilename, instream, false);
                        } else if (intentfilename != null && intentfilename.toLowerCase().endsWith(".mabackup")) {
                            restoreFileFromIntent(intentfilename, instream, true);
                        } else if (intentfilename != null && intentfilename.toLowerCase().endsWith(".mytimedb")) {
                            restoreFileFromIntent(intentfilename, instream, true);
                        } else
                            showUnknownMimeTypeMessage();
                    } else if ((getIntent().getType() == null) || ("*/*".equals(getIntent().getType()))) {
                        if (intentfilename != null && intentfilename.toLowerCase().endsWith(".mae")) {
                            importDataFromIntent(instream, false);
                        } else if (intentfilename != null && intentfilename.toLowerCase().endsWith(".maexport")) {
                            GZIPInputStream zipstream = new GZIPInputStream(instream);
                            importDataFromIntent(zipstream, true);
                        } else if (intentfilename != null && intentfilename.toLowerCase().endsWith(".mab")) {
                            restoreFileFromIntent(intentfilename, instream, false);
                        } else if (intentfilename != null && intentfilename.toLowerCase().endsWith(".mabackup")) {
                            restoreFileFromIntent(intentfilename, instream, true);
                        } else
                            showUnknownMimeTypeMessage();
                    } else {

                        showUnknownMimeTypeMessage();
                    }
                } else {
                    Toast.makeText(this, getString(R.string.strImportFail), Toast.LENGTH_SHORT).show();
                }

            } else if (getIntent().getScheme().equals("http") || getIntent().getScheme().equals("https") || getIntent().getScheme().equals("ftp")) {

                //Erstmal temp.Datei anlegen
                File tempfile = null;
                try {

                    // The host test is a lower-cased substring match against the two
                    // territory-sharing hosts, so subdomains match too. These links are fetched
                    // and parsed by UrlDownloader into a Territory rather than saved as a file.
                    if (getIntent().getData().getHost().toLowerCase().contains("territoryhelper.com") || getIntent().getData().getHost().toLowerCase().contains("territoryassistant.com")) {
                        if (getIntent().getData().getHost().toLowerCase().contains("territoryassistant.com")) {
                            mWebIcon.setCompoundDrawablesWithIntrinsicBounds(R.drawable.territoryassistant, 0, 0, 0);
                        }
                        mWebIcon.setVisibility(View.VISIBLE);

                        // Without a connection the error text is shown and OK stays disabled; with
                        // one, the progress bar replaces the territory form until the callback
                        // runs.
                        if (NetworkUtils.testInternetConnectionNoMessage(this)) {
                            mProgress.setVisibility(View.VISIBLE);
                            mTerritoryHelperLayout.setVisibility(View.GONE);
                            // On success the callback fills the editable name, city and
                            // neighborhood fields from the fetched territory, shows its note or
                            // hides the note view, and keeps the territory for the OK handler; on
                            // failure it shows the download error in red.
                            UrlDownloader.downloadUrl(getIntent().getDataString(), this, new UrlDownloader.UrlDownloaderListener() {
                                @Override
                                public void onUrlDownloaded(boolean success, Territory territory) {
                                    mProgress.setVisibility(View.GONE);
                                    //Und die Daten in unserem Vereinfachten Dialog anzeigen
                                    if (success) {
                                        mImportInfo.setText(getString(R.string.strImportTerritory));

                                        mTerritoryHelperLayout.setVisibility(View.VISIBLE);
                                        mTerritoryName.setText(territory.getName());
                                        mCity.setText(territory.getCity());
                                        mNeighborhood.setText(territory.getRegion());

                                        if (territory.getNote() != null && !territory.getNote().isEmpty())
                                            mInfotext.setText(territory.getNote());
                                        else
                                            mInfotext.setVisibility(View.GONE);
                                        mUrlTerritory = territory;
                                        mbtnOK.setEnabled(true);
                                        // The user's edits to name, city and neighborhood
                                        // overwrite the downloaded values before storing. New city
                                        // and suburb names are registered, the territory card
                                        // image is moved into app storage, the territory is added,
                                        // and the DataImported preference is set before finishing.
                                        mbtnOK.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                if (!mbFileLoaded) {
                                                    //Noch laufende IO-Aktivitäten erstmal abwarten

                                                    FileManager.waitForIO();
                                                }

                                                //Karten bei Korrekter Eingabe zurücksetzen
                                                //und cards aus der DB löschen
                                                NowCardListCreator.resetCards();

                                                //Territorium übernehmen und die vorhandene Stadt und Nachbarschaftsnamen angeben
                                                try {
                                                    mUrlTerritory.setCity(mCity.getText().toString());
                                                    mUrlTerritory.setRegion(mNeighborhood.getText().toString());
                                                    mUrlTerritory.setName(mTerritoryName.getText().toString());

                                                    MinistryManager.getInstance(realm).addSuburbIfNew(ImportDialog.this, mNeighborhood.getText().toString());
                                                    MinistryManager.getInstance(realm).addCityIfNew(ImportDialog.this, mCity.getText().toString());

                                                    //Bild ins Internal Storage verschieben
                                                    if ((mUrlTerritory.getTerritoryCard() != null) && (new File(mUrlTerritory.getTerritoryCard()).exists())) {
                                                        File imagefile = StorageUtils.createNewTerritoryImageFile(ImportDialog.this, mUrlTerritory, "jpg");
                                                        FileManager.copyFile(mUrlTerritory.getTerritoryCard(), imagefile.getPath());
                                                        new File(mUrlTerritory.getTerritoryCard()).delete();
                                                        mUrlTerritory.setTerritoryCardPath(imagefile.getPath());
                                                    }
                                                    MinistryManager.getInstance(realm).addTerritory(realm, mUrlTerritory);

                                                    //Info setzen, dass wir die daten importiert haben
                                                    PreferenceManager.getDefaultSharedPreferences(getBaseContext())
                                                            .edit()
                                                            .putBoolean("DataImported", true)
                                                            .commit();

                                                    //Ausgabe anzeigen
                                                    Toast.makeText(ImportDialog.this, getString(R.string.strImportSuccess), Toast.LENGTH_LONG).show();

                                                    saveAndQuit();

                                                } catch (Exception ex) {
                                                    //Ein Fehler ist passiert... Irgendwie...
                                                    Toast.makeText(ImportDialog.this, getString(R.string.strImportFail), Toast.LENGTH_SHORT).show();
                                                    LogToSD.write("restoreFileFromIntent - 2", "Exception cought: " + ex.getMessage() + (ex.getCause() != null ? ex.getCause().toString() : ""));
                                                    LogToSD.write("Stacktrace", HelpFunctions.getStackTrace(ex));
                                                    finish();
                                                }
                                            }
                                        });
                                    } else {
                                        mImportInfo.setText(getString(R.string.errFailedDownload));
                                        mImportInfo.setTextColor(Color.RED);
                                    }
                                }
                            });
                        } else {
                            mImportInfo.setText(getString(R.string.errFailedDownload));
                            mImportInfo.setTextColor(Color.RED);
                        }
                        // Clearing tempfile here keeps the shared download step below from running
                        // for territory links, which UrlDownloader already handles.
                        tempfile = null;
                    } else {
                        //Download File

                        if (getIntent().getData().getPath().endsWith(".mae"))
                            tempfile = File.createTempFile("MinistryAssistantExport", ".mae", new File(StorageUtils.getMinistryAssistantDirectory(this)));
                        else if (getIntent().getData().getPath().endsWith(".mab"))
                            tempfile = File.createTempFile("MinistryAssistantExport", ".mab", new File(StorageUtils.getMinistryAssistantDirectory(this)));
                        else if (getIntent().getData().getPath().endsWith(".mabackup"))
                            tempfile = File.createTempFile("MinistryAssistantExport", ".mabackup", new File(StorageUtils.getMinistryAssistantDirectory(this)));
                        else {
                            tempfile = null;
                            showUnknownMimeTypeMessage();
                        }
                    }

                    if (tempfile != null) {
                        // deleteOnExit only removes the file when the VM exits normally, so the
                        // downloaded copy stays in the app's directory while the process runs.
                        tempfile.deleteOnExit();
                        downloadFileFromInternet(String.format("%s://%s%s", getIntent().getScheme(), getIntent().getData().getHost(), getIntent().getData().getPath()), tempfile, this);
                    }
                } catch (IOException i) {
                    try {
                        i.printStackTrace();
                        throw new FileNotFoundException("Could not download file");
                    } catch (FileNotFoundException e) {
                        Toast.makeText(this, getString(R.string.strImportFail), Toast.LENGTH_SHORT).show();
                        LogToSD.write("handleIntent", "FileNotFound");
                    }
                } catch (Exception ex) {
                    LogToSD.write("HandleIntent", HelpFunctions.getStackTrace(ex));
                }
            }
        } catch (FileNotFoundException e) {
            Toast.makeText(this, getString(R.string.strImportFail), Toast.LENGTH_SHORT).show();
            LogToSD.write("handleIntent", "FileNotFound");
        } catch (IOException e) {
            Toast.makeText(this, getString(R.string.strImportFail), Toast.LENGTH_SHORT).show();
            LogToSD.write("handleIntent", "FileNotFound");
        }
    }

    /**
     * Compares canonical paths. With a data directory "/d/app", a target of "/d/app" or
     * "/d/app/files/x" returns true, while "/d/app2/x" returns false because the separator is
     * appended before the prefix check.
     */
    private boolean isInAppDataDirectory(File file) throws IOException {
        String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
        String target = file.getCanonicalPath();
        return target.equals(dataDir) || target.startsWith(dataDir + File.separator);
    }

    /**
     * Shows a toast and red inline text, then logs the intent's type, action, scheme, path and
     * categories so an unrecognized source can be diagnosed later; a failure while building the
     * log entry is itself logged.
     */
    private void showUnknownMimeTypeMessage() {
        //Ausgabe anzeigen
        Toast.makeText(this, getString(R.string.strUnknownTypeToImport), Toast.LENGTH_SHORT).show();

        if (mImportInfo != null) {
            mImportInfo.setText(getString(R.string.infoUnknownFiletype));
            mImportInfo.setTextColor(Color.RED);
        }

        try {
            StringBuilder msgText = new StringBuilder();
            Intent intent = getIntent();
            msgText.append("Type: " + intent.getType() + "\n");
            msgText.append("Action: " + intent.getAction() + "\n");
            msgText.append("Scheme: " + intent.getScheme() + "\n");

            if (getIntent().getData() != null && getIntent().getData().getPath() != null)
                msgText.append("Path: " + getIntent().getData().getPath() + "\n");

            if (intent.getCategories() != null) {
                msgText.append("Categories: ");

                for (String category : intent.getCategories()) {
                    msgText.append(category).append("\n");
                }
            }

            LogToSD.write("Unknown intent", msgText.toString());
        } catch (Exception ex) {
            LogToSD.write("Logging intent", HelpFunctions.getStackTrace(ex));
        }
    }

    /**
     * Shows a replace-data warning and waits for OK. The caller's stream is parked in
     * mPendingRestoreStream until the tap. On OK, a ".mytimedb" filename is copied to a cache file
     * and read by MyTimeBackupReader; every other file goes to restoreFromBackupFile with the
     * given bBinary flag.
     */
    private void restoreFileFromIntent(String filename, InputStream in, boolean bBinary) {
        mPersonInfoLayout.setVisibility(View.GONE);
        mTerritoryInfoLayout.setVisibility(View.GONE);
        mchMergeTerritory.setVisibility(View.GONE);

        //seriösen Dialog anzeigen
        try {
            StringBuilder msgText = new StringBuilder();
            if (filename != null) {
                // The backup name and a warning prefix are shown only when a filename is known;
                // for content URIs without a display name only the replace-data text appears.
                msgText.append(String.format(getString(R.string.strRestoreBackup), filename)).append("\n\n");
                msgText.append(getString(R.string.strWarning)).append(" ");
            }

            msgText.append(getString(R.string.txtReplaceData));

            mImportInfo.setText(msgText.toString());
        } catch (Exception ex) {
            LogToSD.write("restoreFileFromIntent", ex.getMessage() + HelpFunctions.getStackTrace(ex));
        }

        //Und sowie der Button frei wurde, verbiegen wir den auf unsere Funktion
        mbtnOK.setEnabled(true);
        mPendingRestoreStream = in;
        mbtnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The field is cleared first so that onDestroy, which runs after the finish called
                // below, does not close a stream the restore is still using.
                mPendingRestoreStream = null;

                if (!mbFileLoaded) {
                    FileManager.waitForIO();
                }

                NowCardListCreator.resetCards();

                if (filename != null && filename.endsWith(".mytimedb")) {
                    try {
                        File tempFile = File
                                .createTempFile("backup", ".mytimedb", getCacheDir());
                        OutputStream output = new FileOutputStream(tempFile, false);

                        // InputStream.read returns -1 at end of stream and never returns 0 for a
                        // non-empty buffer, so the "> 0" test copies the whole stream in 1 KB
                        // steps.
                        byte[] data = new byte[1024];
                        int count;

                        while ((count = in.read(data)) > 0) {
                            output.write(data, 0, count);
                        }
                        output.close();

                        // MyTimeBackupReader takes a file path, which is why the stream was first
                        // written to the cache file. Success sets the DataImported preference;
                        // both outcomes finish the dialog, and the cache file is deleted
                        // afterwards.
                        if (MyTimeBackupReader.readBackupFile(tempFile.getPath(), ImportDialog.this)) {
                            Toast.makeText(ImportDialog.this, getString(R.string.strRestoreSuccess), Toast.LENGTH_SHORT).show();
                            PreferenceManager.getDefaultSharedPreferences(getBaseContext())
                                    .edit()
                                    .putBoolean("DataImported", true)
                                    .commit();
                            saveAndQuit();
                        } else {
                            Toast.makeText(ImportDialog.this, getString(R.string.strRestoreFail), Toast.LENGTH_SHORT).show();
                            finish();
                        }
                        tempFile.delete();
                    } catch (Exception ex) {
                        LogToSD.write("Restore failed", ex.getMessage());
                        Toast.makeText(ImportDialog.this, getString(R.string.strRestoreFail), Toast.LENGTH_SHORT).show();
                        finish();
                    }
                } else {
                    restoreFromBackupFile(bBinary, in);
                }
            }
        });
    }

    /**
     * Wraps the stream in gzip for binary data, creates a Smile or JSON parser, empties the
     * database with RealmHelper.clearAll and loads the backup through
     * FileManager.loadExternalFile. The existing data is gone before loading starts, which is why
     * restoreFileFromIntent shows the replace-data warning first.
     */
    private void restoreFromBackupFile(boolean bBinary, InputStream in) {
        final InputStream input;


        try {
            try {
                if (bBinary) {
                    input = new GZIPInputStream(in);
                } else
                    input = in;

                JsonParser parser;
                if (bBinary)
                    parser = new SmileFactory().createParser(input);
                else
                    parser = new JsonFactory().createParser(input);

                //Datenbank komplett löschen
                //Achtung: Wenn man externen importiert, sollte natürlich nichts gelöscht werden dürfen.
                RealmHelper.clearAll();

                // The parser is closed in the completion callback, not in a finally block here, so
                // it stays open for the whole load. On success the internal ministry and service
                // files are deleted as well, so a later onCreate does not load them over the
                // restored data.
                FileManager.loadExternalFile(this, parser, new FileManager.FileOperationInterface() {
                    @Override
                    public void onFileOperationComplete(boolean success) {

                        try {
                            parser.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        //Wenn alles korrekt geklappt hat, das anzeigen
                        if (success) {
                            //Ausgabe anzeigen
                            Toast.makeText(ImportDialog.this, getString(R.string.strRestoreSuccess), Toast.LENGTH_SHORT).show();
                            PreferenceManager.getDefaultSharedPreferences(getBaseContext())
                                    .edit()
                                    .putBoolean("DataImported", true)
                                    .commit();

                            MinistryManager.deleteMinistryFile(ImportDialog.this);
                            ServiceReportManager.deleteServiceFile(ImportDialog.this);
                            saveAndQuit();
                        } else {
                            Toast.makeText(ImportDialog.this, getString(R.string.strRestoreFail), Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    }
                }, !bBinary, "ImportDialog 2");
            } catch (FileVersionException fve) {

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(getString(R.string.errFileVersion))
                        .setCancelable(false)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                finish();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            } catch (Exception ex) {
                //Ein Fehler ist passiert... Irgendwie...
                Toast.makeText(this, getString(R.string.strRestoreFail), Toast.LENGTH_SHORT).show();
                LogToSD.write("restoreFileFromIntent", "Exception cought: " + ex.getMessage() + (ex.getCause() != null ? ex.getCause().toString() : ""));
                LogToSD.write("Stacktrace", HelpFunctions.getStackTrace(ex));
                finish();
            }
        } catch (Exception ex) {
            //Fehler bei der Fehlerbehandlung selbst
            Toast.makeText(this, getString(R.string.strRestoreFail), Toast.LENGTH_SHORT).show();
            LogToSD.write("restoreFileFromIntent - 2", "Exception cought: " + ex.getMessage() + (ex.getCause() != null ? ex.getCause().toString() : ""));
            LogToSD.write("Stacktrace", HelpFunctions.getStackTrace(ex));
            finish();
        }
    }

    //Ersten Kontakt einer vCard als Rückbesuch importieren
    private void importDataFromVCard(InputStream in) {

        try {
            final VCard vcard = Ezvcard.parse(in).first();

            if (vcard != null) {
                final Person person = new Person();
                person.setReturnVisit(true);

                //Adresse auswählen
                if (vcard.getAddresses().size() > 0) {
                    // Only the first address is used; city, street and postal code are copied one
                    // by one, and null parts leave the Person's defaults in place.
                    Address addr = vcard.getAddresses().get(0);
                    String city = addr.getLocality();
                    if (city != null) person.setCity(city);

                    String street = addr.getStreetAddress();
                    if (street != null) person.setAddress(street);

                    String postcode = addr.getPostalCode();
                    if (postcode != null) person.setPostalCode(postcode);
                }

                //Kontakttyp auswählen
                Gender male = vcard.getGender();
                // A vCard gender of male becomes type 1 and any other gender value becomes 0;
                // fillPersonInfo maps 1 to the man icon and 0 to the female icon.
                if (male != null)
                    person.setType(male.isMale() ? 1 : 0);

                Geo geo = vcard.getGeo();
                if (geo != null)
                    person.setPosition(new LatLng(geo.getLatitude(), geo.getLongitude()));

                //Name extrahieren
                final StructuredName sname = vcard.getStructuredName();
                if (sname != null) {
                    // Builds "Family Given": family "Smith" with given "Anna" gives "Smith Anna";
                    // an empty family name gives just "Anna", and a missing given name leaves a
                    // trailing space, as in "Smith ".
                    StringBuilder sb = new StringBuilder();
                    String family = sname.getFamily();
                    if (family != null && family.length() > 0)
                        sb.append(family).append(" ");
                    String given = sname.getGiven();
                    if (given != null)
                        sb.append(given);
                    person.setName(sb.toString());
                }

                //Emailadresse selektieren, falls vorhanden
                if (vcard.getEmails().size() > 0) {
                    Email mail = vcard.getEmails().get(0);
                    person.setEmail(mail.getValue());
                }

                //Telefon nummern einpassen
                for (Telephone tel : vcard.getTelephoneNumbers()) {
                    String phone = tel.getText();
                    if (tel.getTypes().size() > 0) {
                        if (tel.getTypes().contains(TelephoneType.CELL)) {
                            person.setCellPhone(phone);
                        } else if (tel.getTypes().contains(TelephoneType.HOME)) {
                            person.setHomePhone(phone);
                        } else if (tel.getTypes().contains(TelephoneType.VIDEO)) {
                            person.setVideoPhone(phone);
                        } else {
                            person.setHomePhone(phone);
                        }
                    } else
                        person.setHomePhone(phone);
                }

                //Notizeintrag als Heimbesuchseintrag probieren
                List<VisitInfo> infolist = person.getInfo();
                for (Note note : vcard.getNotes()) {
                    VisitInfo vi = new VisitInfo();
                    vi.setInfo(note.getValue());
                    infolist.add(vi);
                }

                fillPersonInfo(person);
                mImportInfo.setText(getString(R.string.strImportReturnVisit));
                mbtnOK.setEnabled(true);
                mbtnOK.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        //Karten bei Korrekter Eingabe zurücksetzen
                        //und cards aus der DB löschen
                        NowCardListCreator.resetCards();

                        //ACHTUNG: Hier muss zwingend eine eindeutige Identifikation geschehen
                        // Sonst nimmt man sich Daten weg, und erzeugt dann ggf. viele gleiche Leute
                        // Bitte noch über die FirstName und Lastname gehen, bzw. Namen als ganzen Ganzen
                        MinistryManager.getInstance(realm).addPerson(realm, person);
                        Toast.makeText(ImportDialog.this, "OK", Toast.LENGTH_LONG).show();
                        saveAndQuit();
                    }
                });

            }


        } catch (IOException e) {
            //Ein Fehler ist passiert... Irgendwie...
            Toast.makeText(this, getString(R.string.strRestoreFail), Toast.LENGTH_SHORT).show();
            LogToSD.write("restoreFileFromIntent - 2", "Exception cought: " + e.getMessage() + (e.getCause() != null ? e.getCause().toString() : ""));
        }
    }

    /**
     * Parses exported JSON (or Smile when bBinary) into a temporary MinistryManager. A territory
     * takes priority over persons: only the first territory, or the first person, is previewed,
     * and OK merges the data. The parser is closed in finally once loading returns, so the OK
     * handlers work only with the loaded manager. A null manager shows nothing and leaves OK
     * disabled.
     */
    private void importDataFromIntent(InputStream in, boolean bBinary) {

        //Im Notfall Liste nochmal komplett neu erstellen [auch externe Änderungen werden übernommen]
        NowCardListCreator.resetCards();

        JsonParser parser = null;
        try {
            if (bBinary)
                parser = new SmileFactory().createParser(in);
            else
                parser = new JsonFactory().createParser(in);

            //Versuche mal aus der ganzen übergebenen Datei eine MinistryManager-Liste zu generieren
            MinistryManager manager = FileManager.loadExportedDataFileTemp(this, parser, "ImportDialog 3");

            //Wenn was drin steht, entsprechenden Dialog anzeigen
            if (manager != null) {

                if (manager.getUnmanagedTerritoryList().size() > 0) {

                    //Wenn alles klappt, richtigen Dialog generieren
                    mImportInfo.setText(getString(R.string.strImportTerritory));
                    mbtnOK.setEnabled(true);

                    //Informationen der Territoryliste auf das Territoryinfo Layout übertragen
                    fillTerritoryInfo(manager.getUnmanagedTerritoryList().get(0));

                    //Clickevent auf den OK Button anhängen
                    mbtnOK.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            //Wenn der Check-Button zum Mergen gesetzt ist
                            if (mchMergeTerritory.isChecked()) {
                                //Territoriums auswahldialog
                                AlertDialog.Builder builder = new AlertDialog.Builder(ImportDialog.this);
                                builder.setTitle(getString(R.string.strSelectMergeTerritory));


                                ListAdapter adapter = new TerritoryArrayAdapter(ImportDialog.this,
                                        MinistryManager.getInstance(realm).getTerritories(realm));
                                builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        if (MinistryManager.getInstance(realm).merge(ImportDialog.this, manager, MinistryManager.getInstance(realm).getTerritories(realm).get(i).getId())) {
                                            PreferenceManager.getDefaultSharedPreferences(getBaseContext())
                                                    .edit()
                                                    .putBoolean("DataImported", true)
                                                    .commit();

                                            Toast.makeText(ImportDialog.this, getString(R.string.strImportSuccess), Toast.LENGTH_LONG).show();
                                            saveAndQuit();
                                        } else {
                                            Toast.makeText(ImportDialog.this, getString(R.string.strImportFail), Toast.LENGTH_SHORT).show();
                                            finish();
                                        }
                                        dialogInterface.dismiss();
                                    }
                                });
                                AlertDialog merge = builder.create();
                                merge.show();

                            } else {
                                //Hier muss der Import rein, dass das neue Territorium einfach übernommen wird
                                //Importieren:
                                Territory newterritory = manager.getUnmanagedTerritoryList().get(0);

                                // For a territory whose id is not yet stored, visits are scanned.
                                // The territory counts as untouched only when every visit has
                                // householder 0, is interested, has visit type 5 and zero visits;
                                // a territory without visits also counts. For example, one visit
                                // with getNumberOfVisits 1 clears the flag, and the break tests
                                // leave all three loops.
                                if (!territoryExists(newterritory)) {
                                    boolean bAllUnvisited = true;
                                    for (Street street : newterritory.getStreets()) {
                                        for (com.caldanix.fieldservice.internal.ministry.Address adr : street.getAddresses()) {
                                            for (Visit v : adr.getVisits()) {
                                                if (v.getHouseHolder() == 0) {
                                                    if (v.isInterested()) {
                                                        if (v.getVisitType() == 5 && v.getNumberOfVisits() == 0) {
                                                            // continue skips to the next visit only for the
                                                            // qualifying placeholder pattern; every other visit
                                                            // falls through to the flag reset and break, and
                                                            // because break exits only the innermost loop, the
                                                            // two outer checks are needed.
                                                            continue;
                                                        }
                                                    }
                                                }
                                                bAllUnvisited = false;
                                                break;
                                            }
                                            if (!bAllUnvisited)
                                                break;
                                        }
                                        if (!bAllUnvisited)
                                            break;
                                    }
                                    // An untouched territory is reset: shown, not returned,
                                    // created now, and the old-territory flag turned off, before
                                    // it is merged.
                                    if (bAllUnvisited) {
                                        newterritory.hide(false);
                                        newterritory.returnTerritory(false);
                                        newterritory.setDateCreated(new Date());
                                        newterritory.setOldTerritoryDisplayed(false);
                                    }
                                }

                                // The merge passes -1L in place of a chosen territory id; success
                                // sets the DataImported preference and finishes, failure shows a
                                // toast and also finishes.
                                if (MinistryManager.getInstance(realm).merge(ImportDialog.this, manager, -1L)) {
                                    PreferenceManager.getDefaultSharedPreferences(getBaseContext())
                                            .edit()
                                            .putBoolean("DataImported", true)
                                            .commit();

                                    Toast.makeText(ImportDialog.this, getString(R.string.strImportSuccess), Toast.LENGTH_LONG).show();
                                    saveAndQuit();
                                } else {
                                    Toast.makeText(ImportDialog.this, getString(R.string.strImportFail), Toast.LENGTH_SHORT).show();
                                    finish();
                                }
                            }
                        }
                    });
                } else if (manager.getUnmanagedPersonList().size() > 0) {

                    //Wenn alles klappt, richtigen Dialog generieren
                    mImportInfo.setText(getString(R.string.strImportReturnVisit));
                    mbtnOK.setEnabled(true);

                    // The loop stops at its first iteration, so only the first person is
                    // previewed, while OK merges the whole person list.
                    for (Person person : manager.getUnmanagedPersonList()) {
                        fillPersonInfo(person);
                        break;
                    }

                    //Clickevent auf den OK Button anhängen
                    mbtnOK.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // All persons are merged in one call; the dialog finishes whether the
                            // merge succeeded or not, with only the toast differing.
                            if (MinistryManager.getInstance(realm).merge(ImportDialog.this, manager.getUnmanagedPersonList())) {
                                //Ausgabe anzeigen
                                Toast.makeText(ImportDialog.this, "OK", Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(ImportDialog.this, getString(R.string.strImportFail), Toast.LENGTH_SHORT).show();
                            }
                            saveAndQuit();
                        }
                    });
                } else {
                    mImportInfo.setText(getString(R.string.errImportNothing));
                    mImportInfo.setTextColor(Color.RED);
                }
            }
        } catch (FileVersionException fve) {
            mImportInfo.setText(getString(R.string.errFileVersion));
            mImportInfo.setTextColor(Color.RED);
            LogToSD.write("importDataFromIntent", "FileVersionException: " + fve.getMessage() + (fve.getCause() != null ? fve.getCause().toString() : ""));
            LogToSD.write("Stacktrace", HelpFunctions.getStackTrace(fve));
        } catch (Exception ex) {
            //Ein Hinweistext muss auch im Falle eines Fehler sichtbar sein!
            mImportInfo.setText(getString(R.string.strImportFail));
            mImportInfo.setTextColor(Color.RED);
            LogToSD.write("importDataFromIntent", "Exception cought: " + ex.getMessage() + (ex.getCause() != null ? ex.getCause().toString() : ""));
            LogToSD.write("Stacktrace", HelpFunctions.getStackTrace(ex));
        } finally {
            if (parser != null) {
                try {
                    parser.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The single exit point after a successful import; it only finishes the activity.
     */
    private void saveAndQuit() {
        finish();
    }

    /**
     * Downloads sURL into file on an AsyncTask with a progress dialog, then dispatches the saved
     * file by extension, as handleIntent does for local files. The dispatch runs in onPostExecute
     * on the UI thread, because the importers touch views.
     */
    private void downloadFileFromInternet(final String sURL, final File file, final Context context) {
        class DownloadFileTask extends AsyncTask<Void, Void, Void> {

            private ProgressDialog dialog;
            /**
             * Written in doInBackground and read in onPostExecute; AsyncTask makes results of the
             * background step visible to onPostExecute.
             */
            private boolean bDownloadFailed = false;

            public DownloadFileTask() {
                dialog = new ProgressDialog(context);
            }

            @Override
            protected void onPreExecute() {
                dialog.setMessage(context.getString(R.string.strDownloading));
                dialog.show();
            }

            // can use UI thread here
            @Override
            protected void onPostExecute(final Void unused) {
                try {
                    // dismiss can throw when the dialog's window is no longer attached, for
                    // instance after the activity was destroyed, so any exception is ignored.
                    if (dialog.isShowing())
                        dialog.dismiss();
                } catch (Exception ex) {

                }

                // On a failed download only a toast is shown, and the partly written or empty temp
                // file is not opened.
                if (bDownloadFailed) {
                    Toast.makeText(ImportDialog.this, getString(R.string.strImportFail), Toast.LENGTH_SHORT).show();
                    return;
                }

                try {
                    InputStream in = new FileInputStream(file);
                    //Wenn eine Export oder Backup Datei heruntergeladen wurde
                    if (file.getPath().endsWith(".mae")) {
                        importDataFromIntent(in, false);
                    } else if (file.getPath().endsWith(".mab")) {
                        restoreFileFromIntent(file.getPath(), in, false);
                    } else if (file.getPath().endsWith(".mabackup")) {
                        restoreFileFromIntent(file.getPath(), in, true);
                    } else if (file.getPath().endsWith(".vcf")) {
                        importDataFromVCard(in);
                    }
                } catch (FileNotFoundException e) {
                    Toast.makeText(ImportDialog.this, getString(R.string.strImportFail), Toast.LENGTH_SHORT).show();
                    LogToSD.write("onPostExecute", "FileNotFound");
                } catch (WindowManager.BadTokenException e) {
                    LogToSD.write("onPostExecute", "Bad token");
                }
            }

            @Override
            protected Void doInBackground(Void... params) {
                URL url;
                try {
                    url = new URL(sURL);

                    // The whole response is read byte by byte through a BufferedInputStream into
                    // memory and then written to the file in one step; the 50-byte initial
                    // capacity grows as needed.
                    URLConnection ucon = url.openConnection();
                    InputStream is = ucon.getInputStream();
                    BufferedInputStream bis = new BufferedInputStream(is);

                    ByteArrayOutputStream baf = new ByteArrayOutputStream(50);
                    int current = 0;
                    try {
                        while ((current = bis.read()) != -1) {
                            baf.write((byte) current);
                        }
                    } finally {
                        bis.close();
                    }

                    //Convert the BAOS to a byte array
                    FileOutputStream fos;

                    fos = new FileOutputStream(file);
                    try {
                        fos.write(baf.toByteArray());
                    } finally {
                        fos.close();
                    }

                } catch (IOException e) {
                    // A download error is logged and flagged, so onPostExecute reports the failure
                    // instead of reading the temp file.
                    bDownloadFailed = true;
                    LogToSD.write("doInBackground", "FileNotFound");
                }
                return null;
            }
        }

        new DownloadFileTask().execute();
    }

    /**
     * Linear scan over the stored territories comparing ids; it returns true on the first match
     * and false for an empty list.
     */
    private boolean territoryExists(Territory territory) {
        //Gucken, ob eine Id in unserer Liste vorhanden ist
        boolean bFound = false;
        long territoryID = territory.getId();

        for (Territory t : MinistryManager.getInstance(realm).getTerritories(realm)) {
            if (t.getId() == territoryID) {
                bFound = true;
                break;
            }
        }

        return bFound;
    }

    /**
     * Waits for IO first when the internal data is not marked loaded, because territoryExists
     * reads the stored territory list. The name falls back to the region when empty, and streets
     * are joined like "Main, Oak". getLastUpdated must be non-null for DateFormat.format.
     */
    private void fillTerritoryInfo(Territory territoryinfo) {
        if (!mbFileLoaded)
            FileManager.waitForIO();
        //Wenn die ID des neuen Territoriums schon importiert wurde, dann nur mergen
        if (!territoryExists(territoryinfo)) {
            mchMergeTerritory.setVisibility(View.VISIBLE);
        }

        TextView TerritoryName = (TextView) findViewById(R.id.lblTerritoryName);
        TextView TerritoryLastUpdate = (TextView) findViewById(R.id.lblTerritoryLastDate);
        TextView TerritoryStreetList = (TextView) findViewById(R.id.lblTerritoryStreets);
        ImageView territoryIcon = (ImageView) findViewById(R.id.imgSmallTerritory);

        if (territoryinfo.getName().length() > 0)
            TerritoryName.setText(territoryinfo.getName());
        else
            TerritoryName.setText(territoryinfo.getRegion());

        StringBuilder builder = new StringBuilder();
        for (Street street : territoryinfo.getStreets()) {
            if (builder.length() > 0)
                builder.append(", ");
            builder.append(street.getName());
        }
        TerritoryStreetList.setText(builder.toString());

        TerritoryLastUpdate.setText(DateFormat.getDateInstance().format(territoryinfo.getLastUpdated()));

        // The icon is chosen in order: phone, then rural, then building with street, then building
        // only, else street; a territory that is both phone and rural shows the phone icon.
        TerritoryStatistics stats = Territory.calcStatsObject(territoryinfo);

        // Statistikübersicht setzen
        if (stats.bIsPhone) {
            territoryIcon.setImageResource(R.drawable.territory_phone);
        } else if (stats.bIsRural) {
            territoryIcon.setImageResource(R.drawable.territory_rural);
        } else if (stats.bIsBuilding && stats.bIsStreet) {
            territoryIcon.setImageResource(R.drawable.territory_street_building);
        } else if (stats.bIsBuilding) {
            territoryIcon.setImageResource(R.drawable.territory_building);
        } else {
            territoryIcon.setImageResource(R.drawable.territory_street);
        }

        mTerritoryInfoLayout.setVisibility(View.VISIBLE);

    }

    private void fillPersonInfo(Person personinfo) {
        TextView personName = (TextView) findViewById(R.id.personName);
        TextView streetName = (TextView) findViewById(R.id.streetName);
        TextView lastDate = (TextView) findViewById(R.id.lastDate);
        ImageView genderType = (ImageView) findViewById(R.id.imgHouseholder);
        TextView visitor = (TextView) findViewById(R.id.visitAge);
        TextView visitInfo = (TextView) findViewById(R.id.visitInfo);

        personName.setText(personinfo.getName());
        streetName.setText(personinfo.getAddress());
        visitor.setText(String.valueOf(personinfo.getAge()));


        // Only the first info entry is consulted for the last-visit date; when there are no
        // entries or its date is null, the localized "not available" text is shown.
        Date latestDate = null;
        if (personinfo.getInfo() != null && personinfo.getInfo().size() > 0) {
            //Heimbesuchseinträge sind schon sortiert, so dass das Objekt 0 immer ganz oben steht
            VisitInfo latestVisitInfo = personinfo.getInfo().get(0);

            latestDate = latestVisitInfo.getVisitDate();
        }

        if (latestDate != null)
            lastDate.setText(DateFormat.getDateInstance().format(latestDate));
        else
            lastDate.setText(getString(R.string.strNA));

        if (personinfo.getInfo() != null && personinfo.getInfo().size() > 0) {
            //Heimbesuchseinträge sind schon sortiert, so dass das Objekt 0 immer ganz oben steht
            VisitInfo latestVisitInfo = personinfo.getInfo().get(0);

            visitInfo.setText(latestVisitInfo.toString());
        }

        int drawable;
        // Maps the person type to an icon: 0 female, 1 and 2 man, 3 couple, 4 unknown; any other
        // value falls back to the man icon.
        switch (personinfo.getType()) {
            case 0:
                drawable = R.drawable.female;
                break;
            case 1:
            case 2:
                drawable = R.drawable.man;
                break;
            case 3:
                drawable = R.drawable.couple;
                break;
            case 4:
                drawable = R.drawable.unknownsmall;
                break;
            default:
                drawable = R.drawable.man;
                break;
        }
        genderType.setImageResource(drawable);
        mPersonInfoLayout.setVisibility(View.VISIBLE);
    }


    /**
     * Row adapter for the merge-target picker; getView is overridden, so the base class's
     * text-view lookup (passed as 0) is not used. Rows mirror the territory preview: name or
     * region, joined street names, last-update date and the same icon order.
     */
    static class TerritoryArrayAdapter extends ArrayAdapter<Territory> {
        final List<Territory> items;
        final Context context;
        ViewHolder holder;

        TerritoryArrayAdapter(Context context, List<Territory> input) {
            super(context, R.layout.select_territory_listitem, 0, input);
            this.context = context;
            items = input;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = convertView;
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // A new row is inflated and its child views cached in a ViewHolder stored as the view
            // tag; a recycled convertView reuses the tagged holder, which saves inflating and
            // looking up views on every scroll.
            if (convertView == null) {

                // Inflate the view
                rowView = inflater.inflate(R.layout.select_territory_listitem, null);

                // Creates a ViewHolder and stores references to the child views
                holder = new ViewHolder();
                holder.icon = (ImageView) rowView.findViewById(R.id.imgSmallTerritory);
                holder.name = (TextView) rowView.findViewById(R.id.lblTerritoryName);
                holder.streets = (TextView) rowView.findViewById(R.id.lblTerritoryStreets);
                holder.date = (TextView) rowView.findViewById(R.id.lblTerritoryLastDate);

                rowView.setTag(holder);
            } else {
                // Get holder back...much faster than inflate
                holder = (ViewHolder) rowView.getTag();
            }

            // The row's data comes from the list passed to the constructor, so the position
            // indexes the same list the adapter was built with.
            Territory t = items.get(position);

            // Setting all data in listview
            if (t.getName().length() > 0)
                holder.name.setText(t.getName());
            else
                holder.name.setText(t.getRegion());

            StringBuilder build = new StringBuilder();
            for (Street street : t.getStreets()) {
                if (build.length() > 0)
                    build.append(", ");
                build.append(street.getName());
            }

            holder.streets.setText(build.toString());
            holder.date.setText(DateFormat.getDateInstance().format(t.getLastUpdated()));

            TerritoryStatistics stats = Territory.calcStatsObject(t);

            // Statistikübersicht setzen
            if (stats.bIsPhone) {
                holder.icon.setImageResource(R.drawable.territory_phone);
            } else if (stats.bIsRural) {
                holder.icon.setImageResource(R.drawable.territory_rural);
            } else if (stats.bIsBuilding && stats.bIsStreet) {
                holder.icon.setImageResource(R.drawable.territory_street_building);
            } else if (stats.bIsBuilding) {
                holder.icon.setImageResource(R.drawable.territory_building);
            } else {
                holder.icon.setImageResource(R.drawable.territory_street);
            }

            return rowView;
        }

        class ViewHolder {
            ImageView icon;
            TextView name;
            TextView streets;
            TextView date;
        }
    }
}
