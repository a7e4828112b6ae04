/*
 * Imports data handed to the app from a file path, a content URI, a web link or an NFC NDEF
 * payload into the local Realm store, and lets the user confirm before anything is saved. onCreate
 * loads the app's internal files into an emptied Realm in the background and records completion in
 * mbFileLoaded. onResume and handleIntent then pick a parser from the scheme, the path or
 * display-name suffix and the MIME type. Each parser shows a preview and installs its own OK
 * listener; those listeners wait on FileManager.waitForIO if loading is unfinished. The parsers
 * handle JSON or Smile exports, backups, vCards, or a territory fetched by UrlDownloader.
 * Successful commits set the "DataImported" preference and call saveAndQuit, which finishes the
 * activity.
 */
package com.caldanix.fieldservice;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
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
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.crashlytics.android.Crashlytics;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.dataformat.smile.SmileFactory;
import com.google.android.gms.maps.model.LatLng;
import com.caldanix.fieldservice.helpfunctions.FileManager;
import com.caldanix.fieldservice.helpfunctions.HelpFunctions;
import com.caldanix.fieldservice.helpfunctions.ImportProxyWebEnablerReceiver;
import com.caldanix.fieldservice.helpfunctions.LogToSD;
import com.caldanix.fieldservice.helpfunctions.MyTimeBackupReader;
import com.caldanix.fieldservice.helpfunctions.PositionHelper;
import com.caldanix.fieldservice.helpfunctions.RealmHelper;
import com.caldanix.fieldservice.helpfunctions.UrlDownloader;
import com.caldanix.fieldservice.internal.FileVersionException;
import com.caldanix.fieldservice.internal.MinistryManager;
import com.caldanix.fieldservice.internal.MinistryPlannerManager;
import com.caldanix.fieldservice.internal.Person;
import com.caldanix.fieldservice.internal.PublicationManager;
import com.caldanix.fieldservice.internal.ServiceReportManager;
import com.caldanix.fieldservice.internal.Street;
import com.caldanix.fieldservice.internal.Territory;
import com.caldanix.fieldservice.internal.TerritoryStatistics;
import com.caldanix.fieldservice.internal.Visit;
import com.caldanix.fieldservice.internal.VisitInfo;
import com.caldanix.fieldservice.ui.nowcards.NowCardListCreator;

import ezvcard.Ezvcard;
import ezvcard.VCard;
import ezvcard.parameter.TelephoneType;
import ezvcard.property.Gender;
import ezvcard.property.Geo;
import ezvcard.property.Note;
import ezvcard.property.StructuredName;
import ezvcard.property.Telephone;

import io.fabric.sdk.android.Fabric;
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
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.zip.GZIPInputStream;

/**
 * One-shot import screen. The fields below are shared between onCreate, the intent handlers and
 * the OK-button listeners those handlers install, so each import path relies on the views and
 * flags set up in onCreate.
 */
public class ImportDialog extends FragmentActivity {
    /**
     * True once the internal files have been loaded into Realm, or immediately when there were
     * none to load. Load error codes 1, 2 and 3, or an exception while starting the load, leave it
     * false. OK handlers that see false block on FileManager.waitForIO before reading or merging
     * data.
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
     * Territory returned by the web-link download, held until OK is pressed; its name, city and
     * region are overwritten from the editable fields just before it is saved.
     */
    Territory mUrlTerritory = null;
    CheckBox mchMergeTerritory = null;
    /**
     * Backup stream kept open between showing the restore prompt and pressing OK, so onDestroy can
     * close it if the user leaves without confirming; the OK listener clears it so ownership
     * passes to the restore code.
     */
    InputStream mPendingRestoreStream = null;

    AutoCompleteTextView mCity;
    AutoCompleteTextView mNeighborhood;
    EditText mTerritoryName;
    TextView mInfotext;
    TextView mWebIcon;

    /**
     * Activity-wide Realm instance opened in onCreate and closed in onDestroy; the MinistryManager
     * calls made from the OK listeners all use it.
     */
    private Realm realm;

    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Opened before anything else so that setUpAutoCompleteViews, which may run synchronously
        // further down in onCreate, already has an instance.
        realm = RealmHelper.getRealmInstance(getApplicationContext());
        Fabric.with(this, new Crashlytics());
        if (Fabric.isInitialized()){
            Crashlytics.getInstance().core.log("ImportDialog");
        }
        // Setting the crash-report key is wrapped so that a failure in crash reporting cannot stop
        // the import screen from opening.
        try {
            Crashlytics.getInstance().core.setString("CurrentAtivity", this.getClass().getName());
        }catch(Exception e){}

        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView; Android throws if the window
        // content has already been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.import_dialog);

        // Passing a null NDEF message disables Android Beam pushes from this activity, so holding
        // two devices together while importing does not send data back out.
        if (android.os.Build.VERSION.SDK_INT >=
                android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            NfcAdapter adapter = NfcAdapter.getDefaultAdapter(this);
            if (adapter != null)
            {
                adapter.setNdefPushMessage(null, this, this);
            }
        }

        mPersonInfoLayout = findViewById(R.id.PersonInfoLayout);
        mTerritoryHelperLayout = findViewById(R.id.TerritoryHelperLayout);
        mProgress = findViewById(R.id.Progress);
        mTerritoryInfoLayout = findViewById(R.id.TerritoryInfoLayout);
        mImportInfo = (TextView)findViewById(R.id.ImportInfo);
        mchMergeTerritory = (CheckBox)findViewById(R.id.chMergeTerritory);

        mTerritoryName = (EditText)findViewById(R.id.txtTerritoryName);
        mCity = (AutoCompleteTextView)findViewById(R.id.txtCity);
        mNeighborhood = (AutoCompleteTextView)findViewById(R.id.txtNeighborhood);

        mWebIcon = (TextView)findViewById(R.id.txtWebIcon);
        mInfotext = (TextView)findViewById(R.id.info);

        mbtnCancel = findViewById(R.id.BtnCancel);
        mbtnOK = findViewById(R.id.BtnOk);
        // OK stays disabled until an import path has parsed something usable and installed its own
        // click listener; each path replaces the listener rather than sharing one.
        mbtnOK.setEnabled(false);

        if (mWebIcon != null)
        {
            // Lets the user open the link in a browser instead of importing it. The web alias
            // component is disabled first so that the browser VIEW intent is not routed back to
            // this activity.
            mWebIcon.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    getPackageManager().setComponentEnabledSetting(new
                            ComponentName("com.caldanix.fieldservice", "com.caldanix.fieldservice.ImportDialogAliasWeb"),
                            PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);

                    // The browser receives the same data string that brought the user here.
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getIntent().getDataString()));
                    startActivity(browserIntent);
                    AlarmManager am = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
                    Intent intent = new Intent(ImportDialog.this, ImportProxyWebEnablerReceiver.class);
                    // A fixed request code with FLAG_UPDATE_CURRENT yields the same PendingIntent
                    // on every tap, so repeated taps replace the scheduled broadcast instead of
                    // queueing several.
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(ImportDialog.this, 71638, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    Calendar cal = GregorianCalendar.getInstance();
                    // The broadcast to ImportProxyWebEnablerReceiver is scheduled one second after
                    // the tap, using wall-clock time with wakeup.
                    cal.add(Calendar.SECOND, 1);
                    am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pendingIntent);
                }
            });
        }


        mbtnCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ImportDialog.this.finish();
            }
        });

        // Both preview panels and the merge checkbox start hidden; fillPersonInfo and
        // fillTerritoryInfo reveal the one that matches the parsed content.
        mPersonInfoLayout.setVisibility(View.INVISIBLE);
        mTerritoryInfoLayout.setVisibility(View.INVISIBLE);
        mchMergeTerritory.setVisibility(View.INVISIBLE);

        // With neither the ministry file nor the service file present there is nothing to load, so
        // the data counts as loaded at once and the autocomplete lists come from the current Realm
        // contents.
        if (!MinistryManager.ministryFileExists(this) && !ServiceReportManager.serviceFileExists(this)){
            mbFileLoaded = true;
            setUpAutoCompleteViews();
        }else{
            // Called by FileManager when the internal load ends. Code 0 means success; codes 1, 2
            // and 3 mark the data as not loaded, and any other code leaves mbFileLoaded unchanged.
            // The callback opens its own default Realm, closed by try-with-resources when the
            // callback returns, instead of using the activity's field.
            FileManager.LoadOperationInterface loadCompleted = new FileManager.LoadOperationInterface() {
                @Override
                public void onFileOperationComplete(int error_code) {
                    try (Realm realm = Realm.getDefaultInstance()) {
                        switch (error_code) {
                            case 1:
                                mbFileLoaded = false;
                                break;
                            case 0:
                                mbFileLoaded = true;
                                //Updates the autoCompleteViews

                                setUpAutoCompleteViews();

                                // The source files are deleted only after a successful load, so a
                                // failed load leaves them in place for the next attempt.
                                ServiceReportManager.deleteServiceFile(ImportDialog.this);
                                MinistryManager.deleteMinistryFile(ImportDialog.this);

                                // Publications and the planner are loaded inside one transaction,
                                // so their objects are written to Realm together.
                                realm.executeTransaction(new Realm.Transaction() {
                                    @Override
                                    public void execute(Realm realm) {
                                        PublicationManager.getInstance(realm).loadFromFile(ImportDialog.this);
                                        MinistryPlannerManager.getInstance(realm).loadFromFile(ImportDialog.this);
                                    }
                                });

                                break;
                            case 2:
                                mbFileLoaded = false;
                                break;
                            case 3:
                                mbFileLoaded = false;
                                break;
                        }
                    }
                }
            };
            try{
                // All Realm data is wiped before the files are read, so the load fills an empty
                // database instead of adding copies next to existing objects.
                realm.executeTransaction(new Realm.Transaction() {
                    @Override
                    public void execute(Realm realm) {
                        realm.deleteAll();
                    }
                });
                // The trailing string is only a caller tag passed to FileManager; completion is
                // reported asynchronously through loadCompleted.
                FileManager.loadInternalFiles(this.getApplicationContext(), loadCompleted, "ImportDialog 1");
            }catch (Exception e){
                // If the wipe or the start of the load throws, the data stays marked as not loaded
                // and OK handlers will wait on I/O.
                mbFileLoaded = false;
                e.printStackTrace();
            }
        }

    }

    /**
     * Fills the city and neighborhood dropdowns from MinistryManager's known values; a threshold
     * of 1 shows suggestions after the first typed character.
     */
    private void setUpAutoCompleteViews(){
        MinistryManager.getInstance(realm).getCities();
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_item, MinistryManager.getInstance(realm).getCities());
        ArrayAdapter<String> suburbsAdptr = new ArrayAdapter<String>(this, android.R.layout.select_dialog_item, MinistryManager.getInstance(realm).getSuburbs());

        // Both views are null-checked because the layout may not contain them; the adapters are
        // built either way.
        if (mCity != null)
        {
            mCity.setAdapter(arrayAdapter);
            mCity.setThreshold(1);
        }
        if (mNeighborhood != null)
        {
            mNeighborhood.setAdapter(suburbsAdptr);
            mNeighborhood.setThreshold(1);
        }
    }

    /**
     * Releases the activity's Realm and closes a backup stream that was offered for restore but
     * never confirmed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        realm.close();
        if (mPendingRestoreStream != null) {
            try {
                mPendingRestoreStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            mPendingRestoreStream = null;
        }
    }

    /**
     * Only stores the new intent; Android always calls onResume after onNewIntent, and onResume
     * does the actual parsing.
     */
    @Override
    public void onNewIntent(Intent intent){
        setIntent(intent);
    }

    /**
     * Runs the import on every resume, so returning to this activity re-parses the current intent.
     * Intents carrying a scheme, action and data go to handleIntent. NDEF_DISCOVERED intents are
     * read from NFC on ICS and later. Any other intent finishes the activity at once.
     */
    @Override
    @TargetApi(9)
    protected void onResume(){
        if (getIntent() != null && getIntent().getScheme() != null &&
                getIntent().getAction() != null && getIntent().getData() != null){
            handleIntent();

        }else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
            // getIntent() is not null-checked here; the first branch already covered intents with
            // all four fields present.
            if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(getIntent().getAction())){
                try {
                    // Only the first record of the first NDEF message is read. A vCard MIME type
                    // goes to the vCard parser; every other NDEF type is treated as a
                    // gzip-compressed Smile export.
                    if (getIntent().getType().equals("text/x-vcard")) {
                        NdefMessage msg = (NdefMessage)getIntent().getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES)[0];
                        byte [] payload = msg.getRecords()[0].getPayload();
                        InputStream in = new ByteArrayInputStream(payload);
                        importDataFromVCard(in);
                        in.close();
                    }else{
                        NdefMessage msg = (NdefMessage)getIntent().getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES)[0];
                        byte [] payload = msg.getRecords()[0].getPayload();
                        InputStream in = new ByteArrayInputStream(payload);
                        GZIPInputStream gzin = new GZIPInputStream(in);
                        importDataFromIntent(gzin, true);
                        gzin.close();
                        in.close();
                    }

                } catch (IOException e) {
                    // An unreadable or non-gzip payload closes the screen without a message.
                    finish();
                }
            }else{
                finish();
            }
        }else{
            finish();
        }
        super.onResume();
    }

    /**
     * Chooses an importer from the intent. For file URIs the path suffix is tested first and the
     * MIME type second. Content URIs test the MIME type first and use the display name only for
     * octet-stream, missing or wildcard types. Web URIs either fetch a territory from a
     * territory-sharing service or download a file whose suffix later picks the importer. Suffix
     * checks on file paths are case-sensitive except ".vcf": a path ending ".MAE" falls through to
     * the MIME checks.
     */
    protected void handleIntent(){
        InputStream in = null;
        GZIPInputStream gzin = null;
        File tempFile = null;

        try {
            if (getIntent().getScheme().equals("file")){

                String data = getIntent().getData().getPath();
                File input = new File(data);
                in = new FileInputStream(input);
                // ".mae" is plain JSON, ".maexport" is gzip-compressed Smile, ".mab" a JSON
                // backup, and ".mabackup" or ".mytimedb" a binary restore. A ".mytimedb" filename
                // is later sent to MyTimeBackupReader whatever the binary flag is.
                if (data.endsWith(".mae")){
                    // The export stream is not closed here; importDataFromIntent closes its
                    // Jackson parser, which by Jackson's default auto-close setting also closes
                    // the source stream.
                    importDataFromIntent(in, false);
                }else if (data.endsWith(".maexport")){
                    gzin = new GZIPInputStream(in);
                    importDataFromIntent(gzin, true);

                }else if (data.toLowerCase().endsWith(".vcf")){
                    importDataFromVCard(in);
                    in.close();
                }else if ("text/x-vcard".equals(getIntent().getType())){
                    importDataFromVCard(in);
                    in.close();
                }else if (data.endsWith(".mab")) {
                    // Restore streams stay open after this call returns; they are consumed when
                    // the user presses OK, or closed in onDestroy.
                    restoreFileFromIntent(data, in, false);
                }else if (data.endsWith(".mabackup")){
                    restoreFileFromIntent(data, in, true);
                }else if (data.endsWith(".mytimedb")){
                    restoreFileFromIntent(data, in, true);
                }else if ("application/vnd.ministryassistantexport".equals(getIntent().getType())){
                    importDataFromIntent(in, false);
                }else if ("application/vnd.maexportbin".equals(getIntent().getType())){
                    gzin = new GZIPInputStream(in);
                    importDataFromIntent(gzin, true);
                }else if ("application/vnd.ministryassistantbackup".equals(getIntent().getType())){
                    restoreFileFromIntent(data, in, false);
                }else if ("application/vnd.mabackupbin".equals(getIntent().getType())){
                    restoreFileFromIntent(data, in, true);
                }else{
                    // No branch matched, so the stream is closed here and the diagnostic message
                    // is shown.
                    showUnknownMimeTypeMessage();
                    in.close();
                }
            }else if(getIntent().getScheme().equals("content")){
                // Content URIs carry no usable path, so the provider's display name stands in for
                // the file suffix.
                String name = null;
                try {
                    in = this.getContentResolver().openInputStream(getIntent().getData());
                }catch (Exception e){
                    LogToSD.write(e.getMessage(), HelpFunctions.getStackTrace(e));
                }

                // When the provider cannot open the URI, a toast is shown and the method returns,
                // leaving the activity open with OK disabled.
                if (in == null){
                    Toast.makeText(this, getString(R.string.import_file_not_found), Toast.LENGTH_SHORT)
                            .show();
                    return;
                }

                // A provider that returns no cursor or no DISPLAY_NAME column leaves name null, so
                // only the MIME-type branches below can match.
                try {
                    Cursor returnCursor = this.getContentResolver().query(getIntent().getData(), null, null, null, null);
                    boolean bHasRow = returnCursor.moveToFirst();
                    int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    if (bHasRow && nameIndex >= 0) {
                        name = returnCursor.getString(nameIndex);
                    }
                    returnCursor.close();
                }catch (Exception e){
                    LogToSD.write(e.getMessage(), HelpFunctions.getStackTrace(e));
                }

                // MIME types are matched before the display name. "application/maexport" and
                // "application/mabackup" are accepted as aliases of the vendor binary types.
                if ("application/vnd.ministryassistantexport".equals(getIntent().getType())){
                    importDataFromIntent(in, false);
                }else if ("application/vnd.maexportbin".equals(getIntent().getType())
                    ||"application/maexport".equals(getIntent().getType())
                        ){
                    gzin = new GZIPInputStream(in);
                    importDataFromIntent(gzin, true);
                }else if (name != null && name.toLowerCase().endsWith(".vcf")){
                    importDataFromVCard(in);
                }else if ("text/x-vcard".equals(getIntent().getType())){
                    importDataFromVCard(in);
                }else if ("application/vnd.ministryassistantbackup".equals(getIntent().getType())){
                    restoreFileFromIntent(name, in, false);
                }else if ("mytime/sqlite".equals(getIntent().getType())){
                    restoreFileFromIntent(name, in, false);
                }else if ("application/vnd.mabackupbin".equals(getIntent().getType())
                        ||"application/mabackup".equals(getIntent().getType())){
                    restoreFileFromIntent(name, in, true);
                } else if ("application/octet-stream".equals(getIntent().getType())){
                    if (name != null && name.toLowerCase().endsWith(".mae")){
                        importDataFromIntent(in, false);
                    }else if (name != null && name.toLowerCase().endsWith(".maexport")){
                        gzin = new GZIPInputStream(in);
                        importDataFromIntent(gzin, true);
                    }else if (name != null && name.toLowerCase().endsWith(".mab")){
                        restoreFileFromIntent(name, in, false);
                    }else if (name != null && name.toLowerCase().endsWith(".mabackup")){
                        restoreFileFromIntent(name, in, true);
                    }else if (name != null && name.toLowerCase().endsWith(".mytimedb")){
                        restoreFileFromIntent(name, in, true);
                    }else{
                        showUnknownMimeTypeMessage();
                    }
                }else if (getIntent().getType() == null || "*/*".equals(getIntent().getType())){
                    if (name != null && name.toLowerCase().endsWith(".mae")){
                        importDataFromIntent(in, false);
                    }else if (name != null && name.toLowerCase().endsWith(".maexport")){
                        gzin = new GZIPInputStream(in);
                        importDataFromIntent(gzin, true);
                    }else if (name != null && name.toLowerCase().endsWith(".mab")){
                        restoreFileFromIntent(name, in, false);
                    }else if (name != null && name.toLowerCase().endsWith(".mabackup")){
                        restoreFileFromIntent(name, in, true);
                    }else{
                        showUnknownMimeTypeMessage();
                    }
                }else{
                    showUnknownMimeTypeMessage();
                }
            }else if (getIntent().getScheme().equals("http") ||
                    getIntent().getScheme().equals("https") ||
                    getIntent().getScheme().equals("ftp")){

                try {
                    // Host matching is a case-insensitive substring test, so any host containing
                    // either service domain, subdomains included, takes the territory-download
                    // path.
                    if (getIntent().getData().getHost().toLowerCase().contains("territoryhelper.com")
                            || getIntent().getData().getHost().toLowerCase().contains("territoryassistant.com")) {
                        if (getIntent().getData().getHost().toLowerCase().contains("territoryassistant.com")){
                            // The second service gets the app icon on the web button; both
                            // services make the button visible.
                            mWebIcon.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_launcher, 0,0,0);
                        }
                        mWebIcon.setVisibility(View.VISIBLE);

                        // Without a connection, the failure text is shown and no download is
                        // attempted.
                        if (PositionHelper.testInternetConnectionNoMessage(this)) {
                            mProgress.setVisibility(View.VISIBLE);
                            mTerritoryHelperLayout.setVisibility(View.GONE);

                            // The progress view stays up until the downloader reports back. The
                            // callback updates views directly, so it is expected to arrive on the
                            // UI thread.
                            UrlDownloader.downloadUrl(getIntent().getDataString(), this, new UrlDownloader.UrlDownloaderListener() {
                                @Override
                                public void onUrlDownloaded(boolean Ok, final Territory downloadedTerritory) {
                                    mProgress.setVisibility(View.GONE);
                                    if (Ok){
                                        mImportInfo.setText(getString(R.string.territoryImportInfo));
                                        mTerritoryHelperLayout.setVisibility(View.VISIBLE);


                                        // The downloaded name, city and region are prefilled into
                                        // editable fields; the values the user leaves there are
                                        // what gets saved.
                                        mTerritoryName.setText(downloadedTerritory.getName());
                                        mCity.setText(downloadedTerritory.getCity());
                                        mNeighborhood.setText(downloadedTerritory.getRegion());
                                        if (downloadedTerritory.getNote() != null && !downloadedTerritory.getNote().isEmpty()){
                                            mInfotext.setText(downloadedTerritory.getNote());
                                        }else{
                                            mInfotext.setVisibility(View.GONE);
                                        }

                                        mUrlTerritory = downloadedTerritory;
                                        mbtnOK.setEnabled(true);
                                        // On OK, the screen waits for the internal load, applies
                                        // the edited fields, and registers the city and suburb in
                                        // the suggestion lists. It then moves any card image and
                                        // adds the territory through the activity's Realm.
                                        mbtnOK.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                // Make sure that the file has been loaded.
                                                if (!mbFileLoaded) {
                                                    FileManager.waitForIO();
                                                }

                                                NowCardListCreator.resetCards();
                                                try {
                                                    mUrlTerritory.setCity(mCity.getText().toString());
                                                    mUrlTerritory.setRegion(mNeighborhood.getText().toString());
                                                    mUrlTerritory.setName(mTerritoryName.getText().toString());

                                                    // Update our lists
                                                    MinistryManager.getInstance(realm).addSuburbIfNew(ImportDialog.this, mNeighborhood.getText().toString());
                                                    MinistryManager.getInstance(realm).addCityIfNew(ImportDialog.this, mCity.getText().toString());

                                                    // If there is a territory card, make sure it's copied to the right location

                                                    if (mUrlTerritory.getTerritoryCard() != null &&
                                                            new File(mUrlTerritory.getTerritoryCard()).exists()) {
                                                        File territoryCard = HelpFunctions.getImageFile(mUrlTerritory, "jpg");
                                                        FileManager.copyFile(mUrlTerritory.getTerritoryCard(), territoryCard.getPath());
                                                        new File(mUrlTerritory.getTerritoryCard()).delete();
                                                        mUrlTerritory.setTerritoryCardPath(territoryCard.getPath());
                                                    }

                                                    MinistryManager.getInstance(realm).addTerritory(realm, mUrlTerritory);

                                                    // commit() writes the preference synchronously, so
                                                    // the flag is stored before saveAndQuit finishes the
                                                    // activity.
                                                    PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit()
                                                            .putBoolean("DataImported", true).commit();

                                                    Toast.makeText(ImportDialog.this, getString(R.string.import_completed), Toast.LENGTH_LONG).show();
                                                    saveAndQuit();
                                                } catch (Exception e) {
                                                    Toast.makeText(ImportDialog.this, getString(R.string.import_file_not_found), Toast.LENGTH_SHORT)
                                                            .show();
                                                    LogToSD.write("restoreFileFromIntent - 2", "Exception cought: " + e.getMessage() + (e.getCause() == null ? "" : e.getCause().toString()));
                                                    LogToSD.write("Stacktrace", HelpFunctions.getStackTrace(e));
                                                    finish();
                                                }
                                            }
                                        });
                                    }else{
                                        mImportInfo.setText(getString(R.string.territoryHelperInfoFail));
                                        mImportInfo.setTextColor(Color.RED);
                                    }
                                }
                            });
                        }else{
                            mImportInfo.setText(getString(R.string.territoryHelperInfoFail));
                            mImportInfo.setTextColor(Color.RED);
                        }
                    }else{

                        // Any other web URL is downloaded into a temporary file in the app
                        // directory. The temp file keeps the path's suffix, because onPostExecute
                        // picks the importer from that suffix; ".mae", ".mab" and ".mabackup" are
                        // the only suffixes accepted here.
                        if (getIntent().getData().getPath().endsWith(".mae")){
                            tempFile = File.createTempFile("MinistryAssistantExport", ".mae", new File(HelpFunctions.getMinistryAssistantDirectory()));
                        }else if (getIntent().getData().getPath().endsWith(".mab")) {
                            tempFile = File.createTempFile("MinistryAssistantExport", ".mab", new File(HelpFunctions.getMinistryAssistantDirectory()));
                        }else if (getIntent().getData().getPath().endsWith(".mabackup")) {
                            tempFile = File.createTempFile("MinistryAssistantExport", ".mabackup", new File(HelpFunctions.getMinistryAssistantDirectory()));
                        }else{
                            showUnknownMimeTypeMessage();
                        }
                    }
                    if (tempFile != null){
                        // deleteOnExit only marks the file for deletion when the VM exits.
                        tempFile.deleteOnExit();
                        // The URL is rebuilt from scheme, host and path only, so any port, query
                        // string or fragment in the original link is not part of the download
                        // request.
                        downloadFileFromInternet(String.format("%s://%s%s", getIntent().getScheme(), getIntent().getData().getHost(), getIntent().getData().getPath()), tempFile, this);
                    }
                }catch(IOException e){
                    e.printStackTrace();
                    // An I/O failure in this block is turned into FileNotFoundException so the
                    // outer handler shows the not-found toast; other exceptions here are only
                    // logged.
                    throw new FileNotFoundException("Could not download file");
                }catch(Exception e){
                    LogToSD.write("HandleIntent", HelpFunctions.getStackTrace(e));
                }
            }

        }catch (FileNotFoundException e) {
            Toast.makeText(this, getString(R.string.import_file_not_found), Toast.LENGTH_SHORT)
                    .show();
            LogToSD.write("handleIntent", "FileNotFound");
        }catch(IOException e){
            Toast.makeText(this, getString(R.string.import_file_not_found), Toast.LENGTH_SHORT)
                    .show();

            LogToSD.write("handleIntent", "FileNotFound");
        }
    }

    /**
     * Tells the user the type is unknown, and writes the intent's type, action, scheme, path and
     * categories to the SD log for diagnosis. A failure while building the log entry is itself
     * logged instead of propagated.
     */
    private void showUnknownMimeTypeMessage(){
        Toast.makeText(this, getString(R.string.unknown_file_type), Toast.LENGTH_SHORT)
                .show();
        if (mImportInfo != null)
        {
            mImportInfo.setText(getString(R.string.importUnknownType));
            mImportInfo.setTextColor(Color.RED);
        }

        try {
            StringBuilder builder = new StringBuilder();
            Intent intent = getIntent();

            builder.append("Type: ");
            builder.append(intent.getType());
            builder.append("\n");

            builder.append("Action: ");
            builder.append(intent.getAction());
            builder.append("\n");

            builder.append("Scheme: ");
            builder.append(intent.getScheme());
            builder.append("\n");



            if (getIntent().getData() != null && getIntent().getData().getPath() != null){
                builder.append("Path: ");
                builder.append(getIntent().getData().getPath());
                builder.append("\n");
            }


            if (intent.getCategories() != null){
                builder.append("Categories: ");
                for(String item : intent.getCategories()){
                    builder.append(item);
                    builder.append("\n");
                }
            }

            LogToSD.write("Unknown intent", builder.toString());
        }catch (Exception e){
            LogToSD.write("Logging intent", HelpFunctions.getStackTrace(e));

        }

    }
    /**
     * Prepares a full restore. The preview panels are hidden, a warning naming the file is shown,
     * and the stream is kept until OK. On OK, a ".mytimedb" filename is copied to a cache file and
     * read by MyTimeBackupReader; any other file is parsed by restoreFromBackupFile using bBinary.
     */
    private void restoreFileFromIntent(final String filename, final InputStream inputStream, final boolean bBinary){
        mPersonInfoLayout.setVisibility(View.GONE);
        mTerritoryInfoLayout.setVisibility(View.GONE);
        mchMergeTerritory.setVisibility(View.GONE);

        try {
            StringBuilder builder = new StringBuilder();

            // A null filename, as with a content URI that has no display name, drops the file line
            // and warning, leaving only the merge prompt.
            if (filename != null){
                builder.append(String.format(getString(R.string.backup_file_listed), filename));
                builder.append("\n\n");
                builder.append(getString(R.string.restoreWarning));
                builder.append(" ");

            }
            builder.append(getString(R.string.share_target_merge));
            mImportInfo.setText(builder.toString());
        }catch (Exception e){
            LogToSD.write("restoreFileFromIntent", e.getMessage() + HelpFunctions.getStackTrace(e));
        }

        mbtnOK.setEnabled(true);
        mPendingRestoreStream = inputStream;

        mbtnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cleared first so onDestroy will not close a stream the restore code is about to
                // read.
                mPendingRestoreStream = null;
                // Make sure that the file has been loaded.
                if (!mbFileLoaded) {
                    FileManager.waitForIO();
                }

                NowCardListCreator.resetCards();

                if (filename != null && filename.endsWith(".mytimedb")){
                    try {
                        // MyTimeBackupReader takes a path, so the stream is first copied in
                        // 1024-byte chunks into a temporary file in the app's cache directory.
                        File tmpFile = File.createTempFile("backup", ".mytimedb", ImportDialog.this.getCacheDir());
                        OutputStream os = new FileOutputStream(tmpFile, false);
                        int count;
                        byte data[] = new byte[1024];

                        while((count=inputStream.read(data))>0){
                            os.write(data, 0, count);
                        }
                        os.close();

                        if (MyTimeBackupReader.readBackupFile(tmpFile.getPath(), ImportDialog.this)){
                            Toast.makeText(ImportDialog.this, getString(R.string.backup_file_loaded), Toast.LENGTH_SHORT)
                                    .show();

                            PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit()
                                    .putBoolean("DataImported", true).commit();

                            saveAndQuit();
                        }else{
                            Toast.makeText(ImportDialog.this, getString(R.string.error_backup_failed), Toast.LENGTH_SHORT)
                                    .show();
                            finish();
                        }
                        // The temporary copy is removed after the reader returns, whichever way
                        // the restore ended.
                        tmpFile.delete();
                    }catch (Exception e){
                        LogToSD.write("Restore failed", e.getMessage());
                        Toast.makeText(ImportDialog.this, getString(R.string.error_backup_failed), Toast.LENGTH_SHORT)
                                .show();
                        finish();
                    }
                }else{
                    restoreFromBackupFile(bBinary, inputStream);
                }
            }
        });
    }

    /**
     * Replaces all stored data with the contents of a backup. Binary backups are gunzipped and
     * parsed as Smile; others are parsed as plain JSON. The GZIPInputStream constructor reads the
     * gzip header, so a non-gzip stream fails before RealmHelper.clearAll runs and the existing
     * data is kept.
     */
    private void restoreFromBackupFile(boolean bBinary, InputStream inputStream){
        try{
            InputStream fin = null;
            if (bBinary){
                fin = new GZIPInputStream(inputStream);
            }else{
                fin = inputStream;
            }
            JsonFactory f = null;

            if (bBinary){
                f = new SmileFactory();
            }else{
                f = new JsonFactory();
            }
            final JsonParser jp = f.createParser(fin);

            // Existing data is cleared only once a parser exists, immediately before the
            // asynchronous load starts.
            RealmHelper.clearAll();

            // The callback closes the parser and, on success, deletes the ministry and service
            // files so a later internal load cannot bring back old data. It then sets the import
            // flag and finishes; on failure it shows an error and finishes.
            FileManager.loadExternalFile(this, jp, new FileManager.FileOperationInterface() {
                @Override
                public void onFileOperationComplete(boolean bOk) {
                    try {
                        jp.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    if (bOk) {
                        Toast.makeText(ImportDialog.this, getString(R.string.backup_file_loaded), Toast.LENGTH_SHORT)
                                .show();

                        PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit()
                                .putBoolean("DataImported", true).commit();

                        // Delete the files after restore.
                        MinistryManager.deleteMinistryFile(ImportDialog.this);
                        ServiceReportManager.deleteServiceFile(ImportDialog.this);
                        saveAndQuit();
                    } else {
                        Toast.makeText(ImportDialog.this, getString(R.string.error_backup_failed), Toast.LENGTH_SHORT)
                                .show();
                        finish();
                    }
                }
            }, !bBinary, "ImportDialog 2");
        }catch (FileVersionException e){
            try {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(getString(R.string.file_not_compatible))
                        .setCancelable(false)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                ImportDialog.this.finish();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            }catch(Exception ex){
                Toast.makeText(this, getString(R.string.error_backup_failed), Toast.LENGTH_SHORT)
                        .show();
                LogToSD.write("restoreFileFromIntent - 2", "Exception cought: " + ex.getMessage() + (ex.getCause() == null ? "" : ex.getCause().toString()));
                LogToSD.write("Stacktrace", HelpFunctions.getStackTrace(ex));
                finish();
            }
        }catch (Exception e){
            try {
                Toast.makeText(this, getString(R.string.error_backup_failed), Toast.LENGTH_SHORT)
                        .show();
                LogToSD.write("restoreFileFromIntent", "Exception cought: " + e.getMessage() + (e.getCause() == null ? "" : e.getCause().toString()));
                LogToSD.write("Stacktrace", HelpFunctions.getStackTrace(e));
                finish();
            }catch(Exception ex){
                Toast.makeText(this, getString(R.string.error_backup_failed), Toast.LENGTH_SHORT)
                        .show();
                LogToSD.write("restoreFileFromIntent - 2", "Exception cought: " + ex.getMessage() + (ex.getCause() == null ? "" : ex.getCause().toString()));
                LogToSD.write("Stacktrace", HelpFunctions.getStackTrace(ex));
                finish();
            }
        }
    }

    /**
     * Builds one Person from the first card in the stream and marks it as a return visit. It
     * previews the person and installs an OK listener that adds it through MinistryManager. When
     * the stream contains no card, nothing is shown and OK stays disabled.
     */
    private void importDataFromVCard(InputStream inputStream){
        try {
            VCard vcard = Ezvcard.parse(inputStream).first();
            if (vcard != null) {
                final Person person = new Person();
                person.setReturnVisit(true);

                // Only the first address is used, and each of its parts is copied only when
                // present, so missing parts keep the Person's defaults.
                if (vcard.getAddresses().size() > 0) {
                    ezvcard.property.Address vcardAddress = vcard.getAddresses().get(0);

                    String city = vcardAddress.getLocality();
                    String address = vcardAddress.getStreetAddress();
                    String postcode = vcardAddress.getPostalCode();
                    if (city != null) {
                        person.setCity(city);
                    }

                    if (address != null) {
                        person.setAddress(address);
                    }

                    if (postcode != null) {
                        person.setPostalCode(postcode);
                    }
                }

                Gender vcardGender = vcard.getGender();
                if (vcardGender != null)
                {
                    // A male gender maps to type 1 and any other gender value to 0; without a
                    // gender property the type is left untouched.
                    person.setType(vcardGender.isMale() ? 1 : 0);
                }

                Geo vcardGeo = vcard.getGeo();
                if (vcardGeo != null){
                    person.setPosition(new LatLng(vcardGeo.getLatitude(), vcardGeo.getLongitude()));
                }

                // The display name is family then given, separated by a space. Example: family "A"
                // and given "B" give "A B"; an empty family gives just "B".
                StructuredName vCardName = vcard.getStructuredName();

                if (vCardName != null){
                    StringBuilder name = new StringBuilder();

                    String family = vCardName.getFamily();
                    if (family != null && family.length() > 0) {
                        name.append(family).append(" ");
                    }

                    family = vCardName.getGiven();
                    if (family != null) {
                        name.append(family);
                    }

                    person.setName(name.toString());
                }

                if (vcard.getEmails().size() > 0)
                {
                    person.setEmail(vcard.getEmails().get(0).getValue());
                }

                // Each number goes to the slot for its first matching type, checked in the order
                // cell, home, video. Untyped or otherwise typed numbers go to the home phone. A
                // later number of the same kind overwrites an earlier one, so only the last cell
                // number survives.
                for(Telephone number : vcard.getTelephoneNumbers())
                {
                    String phoneNumber = number.getText();

                    if (number.getTypes().size() > 0)
                    {
                        if (number.getTypes().contains(TelephoneType.CELL))
                        {
                            person.setCellPhone(phoneNumber);
                        }else if(number.getTypes().contains(TelephoneType.HOME)){
                            person.setHomePhone(phoneNumber);
                        }else if(number.getTypes().contains(TelephoneType.VIDEO)){
                            person.setVideoPhone(phoneNumber);
                        }else{
                            person.setHomePhone(phoneNumber);
                        }
                    }else{
                        person.setHomePhone(phoneNumber);
                    }
                }

                List<VisitInfo> infoList = person.getInfo();

                // Each vCard note becomes its own VisitInfo entry; fillPersonInfo shows the first
                // one.
                for(Note note : vcard.getNotes())
                {
                    VisitInfo info = new VisitInfo();
                    info.setInfo(note.getValue());
                    infoList.add(info);
                }

                fillPersonInfo(person);

                mImportInfo.setText(getString(R.string.vcardInfoOk));
                mbtnOK.setEnabled(true);
                mbtnOK.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        NowCardListCreator.resetCards();
                        // The person is added through the activity's Realm only when OK is
                        // pressed.
                        MinistryManager.getInstance(realm).addPerson(realm, person);
                        Toast.makeText(ImportDialog.this, "OK", Toast.LENGTH_LONG).show();
                        saveAndQuit();
                    }
                });

            }
        }catch(IOException e){
            Toast.makeText(ImportDialog.this, getString(R.string.error_backup_failed), Toast.LENGTH_SHORT)
                    .show();
            LogToSD.write("restoreFileFromIntent - 2", "Exception cought: " + e.getMessage() + (e.getCause() == null ? "" : e.getCause().toString()));

        }

    }

    /**
     * Parses an export into a temporary MinistryManager, separate from the stored data, and
     * decides what to offer. Territories take precedence: only the first territory is previewed
     * and merged. Otherwise persons are previewed and all of them merged. An export with neither
     * shows a red "no object" message. The parser is always closed in finally, which also closes
     * the input stream.
     */
    private void importDataFromIntent(InputStream inputStream, boolean binary){

        JsonParser jp = null;
        // Cards are reset before parsing, so they are rebuilt even if the user later cancels.
        NowCardListCreator.resetCards();
        try{
            if (binary) {
                JsonFactory f = new SmileFactory();
                jp = f.createParser(inputStream);
            } else {
                JsonFactory f = new JsonFactory();
                jp = f.createParser(inputStream);
            }

            MinistryManager Importmgr = null;
            // A null manager leaves the screen unchanged with OK disabled.
            Importmgr = FileManager.loadExportedDataFileTemp(this, jp, "ImportDialog 3");

            if (Importmgr != null){
                if (Importmgr.getUnmanagedTerritoryList().size() > 0){
                    mImportInfo.setText(getString(R.string.territoryImportInfo));

                    mbtnOK.setEnabled(true);

                    // fillTerritoryInfo blocks until the internal load finishes, which
                    // territoryExists needs in order to see existing territories.
                    fillTerritoryInfo(Importmgr.getUnmanagedTerritoryList().get(0));

                    final MinistryManager manager = Importmgr;
                    mbtnOK.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The merge checkbox is visible only for a territory whose id is not
                            // yet stored. Checking it lets the user choose an existing territory
                            // to merge into; the chosen row's id becomes the merge target.
                            if (mchMergeTerritory.isChecked()){
                                AlertDialog.Builder builder = new AlertDialog.Builder(ImportDialog.this);
                                builder.setTitle(getString(R.string.share_target_append));
                                builder.setAdapter(new TerritoryArrayAdapter(ImportDialog.this, MinistryManager.getInstance(realm).getTerritories(realm)), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // which indexes a list fetched again from getTerritories,
                                        // so it relies on the order matching the list shown in the
                                        // adapter.
                                        if (MinistryManager.getInstance(realm).merge(ImportDialog.this, manager, MinistryManager.getInstance(realm).getTerritories(realm).get(which).getId())) {
                                            PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit()
                                                    .putBoolean("DataImported", true).commit();
                                            Toast.makeText(ImportDialog.this, getString(R.string.import_completed), Toast.LENGTH_LONG).show();
                                            saveAndQuit();
                                        } else {
                                            Toast.makeText(ImportDialog.this, getString(R.string.import_file_not_found), Toast.LENGTH_SHORT)
                                                    .show();
                                            finish();
                                        }
                                        dialog.dismiss();
                                    }
                                });

                                AlertDialog alert = builder.create();
                                alert.show();
                            }else {

                                Territory tmpTerritory = manager.getUnmanagedTerritoryList().get(0);

                                // A new territory whose visits are all still in their initial state
                                // is treated as a freshly created territory.
                                if (!territoryExists(tmpTerritory)) {

                                    // A visit counts as untouched only if its householder is 0, it
                                    // is marked interested, its type is 5 and its visit count is
                                    // 0. The first visit failing any test stops all three loops. A
                                    // territory with no streets or addresses stays marked as
                                    // untouched.
                                    boolean bDoneThoroughly = true;
                                    for (Street street : tmpTerritory.getStreets()) {
                                        for (com.caldanix.fieldservice.internal.Address address : street.getAddresses()) {
                                            for (Visit visit : address.getVisits()) {
                                                if (visit.getHouseHolder() != 0L || !visit.isInterested() ||
                                                        visit.getVisitType() != 5 ||
                                                        visit.getNumberOfVisits() != 0 ) {
                                                    bDoneThoroughly = false;
                                                    break;
                                                }
                                            }
                                            if (!bDoneThoroughly){
                                                break;
                                            }
                                        }
                                        if (!bDoneThoroughly){
                                            break;
                                        }
                                    }
                                    // Untouched territories are shown, not marked as returned, and
                                    // stamped with the current time as creation date. Their
                                    // old-territory flag is also cleared.
                                    if (bDoneThoroughly) {
                                        tmpTerritory.hide(false);
                                        tmpTerritory.returnTerritory(false);
                                        tmpTerritory.setDateCreated(new Date());
                                        tmpTerritory.setOldTerritoryDisplayed(false);
                                    }
                                }

                                // -1L is the target passed when no existing territory was chosen.
                                if (MinistryManager.getInstance(realm).merge(ImportDialog.this, manager, -1L)) {
                                    PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit()
                                            .putBoolean("DataImported", true).commit();
                                    Toast.makeText(ImportDialog.this, getString(R.string.import_completed), Toast.LENGTH_LONG).show();
                                    saveAndQuit();
                                } else {
                                    Toast.makeText(ImportDialog.this, getString(R.string.import_file_not_found), Toast.LENGTH_SHORT)
                                            .show();
                                    finish();
                                }

                            }
                        }
                    });
                }else if (Importmgr.getUnmanagedPersonList().size() > 0){
                    mImportInfo.setText(getString(R.string.vcardInfoOk));

                    final MinistryManager manager = Importmgr;
                    mbtnOK.setEnabled(true);
                    // The loop previews only the first person, but OK merges the whole list.
                    for(Person p : Importmgr.getUnmanagedPersonList()){
                        fillPersonInfo(p);
                        break;
                    }

                    mbtnOK.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // The merge result only chooses which toast is shown; the screen
                            // closes either way.
                            if (MinistryManager.getInstance(realm).merge(ImportDialog.this, manager.getUnmanagedPersonList())) {
                                Toast.makeText(ImportDialog.this, "OK", Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(ImportDialog.this, getString(R.string.import_file_not_found), Toast.LENGTH_SHORT)
                                        .show();
                            }
                            saveAndQuit();
                        }
                    });
                }else{
                    mImportInfo.setText(getString(R.string.importNoObject));
                    mImportInfo.setTextColor(Color.RED);
                }
            }
        }catch (FileVersionException e){
            mImportInfo.setText(getString(R.string.file_not_compatible));
            mImportInfo.setTextColor(Color.RED);
            LogToSD.write("importDataFromIntent", "FileVersionException: " + e.getMessage() + (e.getCause() == null ? "" : e.getCause().toString()));
            LogToSD.write("Stacktrace", HelpFunctions.getStackTrace(e));
        }catch (Exception e){
            mImportInfo.setText(getString(R.string.import_file_not_found));
            mImportInfo.setTextColor(Color.RED);
            LogToSD.write("importDataFromIntent", "Exception cought: " + e.getMessage() + (e.getCause() == null ? "" : e.getCause().toString()));
            LogToSD.write("Stacktrace", HelpFunctions.getStackTrace(e));
        }finally {
            if (jp != null){
                try {
                    jp.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Single exit point for successful imports; it only finishes the activity.
     */
    private void saveAndQuit() {
        finish();
    }

    /**
     * Row adapter for the merge-target chooser. It uses the same row layout and icon rules as
     * fillTerritoryInfo, and caches a row's views in a ViewHolder stored as the view's tag.
     */
    static class TerritoryArrayAdapter extends ArrayAdapter<Territory>{
        class ViewHolder{
            ImageView icon;
            TextView name;
            TextView streets;
            TextView date;
        }
        final Context context;
        final List<Territory> items;
        ViewHolder holder;
        TerritoryArrayAdapter(Context context, List<Territory> items){
            // The text-view id 0 is never used, because getView binds every field itself.
            super(context, R.layout.listitem_territory, 0, items);
            this.context = context;
            this.items = items;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent){
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // A new row is inflated only when no recycled view is supplied; recycled rows reuse
            // the holder stored in their tag.
            if (convertView == null){
                convertView = inflater.inflate(R.layout.listitem_territory, null);

                holder = new ViewHolder();
                holder.icon = (ImageView)convertView.findViewById(R.id.buildingIcon);
                holder.name = (TextView)convertView.findViewById(R.id.txtTitle);
                holder.streets = (TextView)convertView.findViewById(R.id.txtDesc);
                holder.date = (TextView)convertView.findViewById(R.id.txtProgress);

                convertView.setTag(holder);
            }else{
                holder = (ViewHolder)convertView.getTag();
            }

            Territory territory = items.get(position);
            // An empty name falls back to the region as the title.
            if (territory.getName().length() > 0){
                holder.name.setText(territory.getName());
            }else {
                holder.name.setText(territory.getRegion());
            }

            StringBuilder streets = new StringBuilder();
            // Street names are joined with ", ", e.g. streets A and B give "A, B"; a territory
            // without streets shows an empty line.
            for(Street street : territory.getStreets()){
                if (streets.length() > 0){
                    streets.append(", ");
                }
                streets.append(street.getName());
            }
            holder.streets.setText(streets.toString());
            // The last-updated time is formatted as a date in the device's default locale.
            holder.date.setText(DateFormat.getDateInstance().format(territory.getLastUpdated()));
            TerritoryStatistics stats = Territory.calcStatsObject(territory);
            // Icon precedence: phone, then rural, then building combined with street, then
            // building alone; anything else gets the question icon.
            if (stats.bIsPhone){
                holder.icon.setImageResource(R.drawable.phone);
            }else if (stats.bIsRural){
                holder.icon.setImageResource(R.drawable.street);
            }else if (stats.bIsBuilding && stats.bIsStreet){
                holder.icon.setImageResource(R.drawable.move);
            }else if (stats.bIsBuilding){
                holder.icon.setImageResource(R.drawable.building);
            }else{
                holder.icon.setImageResource(R.drawable.question);
            }

            return convertView;
        }
    }

    /**
     * Downloads sURL into output on a background thread, then hands the file to the importer
     * chosen by its suffix on the UI thread. A progress dialog is shown while the download runs.
     */
    private void downloadFileFromInternet(final String sURL, final File output, final Context context){

        class DownloadFileTask extends AsyncTask<Void, Void, Void> {
            private ProgressDialog dialog = new ProgressDialog(context);

            @Override
            protected void onPreExecute() {
                dialog.setMessage(context.getString(R.string.loading_data));
                dialog.show();
            }

            @Override
            protected void onPostExecute(Void result) {
                // Dismissal is guarded because the dialog's window may already be gone, for
                // example after the activity was destroyed.
                try {
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                }catch (Exception e){}
                try {
                    // When the download failed, the file has been deleted, so opening it throws
                    // FileNotFoundException and the not-found toast appears.
                    FileInputStream in = new FileInputStream(output);
                    if (output.getPath().endsWith(".mae")) {
                        importDataFromIntent(in, false);
                    } else if (output.getPath().endsWith(".mab")) {
                        restoreFileFromIntent(output.getPath(), in, false);
                    } else if (output.getPath().endsWith(".mabackup")) {
                        restoreFileFromIntent(output.getPath(), in, true);
                    }else if (output.getPath().endsWith(".vcf")){
                        importDataFromVCard(in);
                    }
                }catch (FileNotFoundException e) {
                    Toast.makeText(ImportDialog.this, getString(R.string.import_file_not_found), Toast.LENGTH_SHORT)
                            .show();
                    LogToSD.write("onPostExecute", "FileNotFound");
                }catch(WindowManager.BadTokenException e){
                    LogToSD.write("onPostExecute", "Bad token");
                }
            }

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    URL url = new URL(sURL);
                    // The whole response is buffered in memory, starting from a 50-byte buffer
                    // that grows as needed, and is written to the file only after the download
                    // completes.
                    InputStream in = url.openConnection().getInputStream();
                    BufferedInputStream bufferedIn = new BufferedInputStream(in);
                    ByteArrayOutputStream dataStream = new ByteArrayOutputStream(50);
                    try {
                        int i;
                        while ((i = bufferedIn.read()) != -1) {
                            dataStream.write((byte) i);

                        }
                    } finally {
                        bufferedIn.close();
                    }

                    FileOutputStream fos = new FileOutputStream(output);
                    try {
                        fos.write(dataStream.toByteArray());
                    } finally {
                        fos.close();
                    }


                }catch(IOException e){
                    LogToSD.write("doInBackground", "FileNotFound");
                    // A failed download removes the partly written file, so onPostExecute reports
                    // it as not found.
                    output.delete();
                }
                return null;
            }
        }
        new DownloadFileTask().execute();

    }

    /**
     * Linear scan of the stored territories by id. Example: an imported territory with id 42
     * returns true if any stored territory has id 42, whatever its name.
     */
    private boolean territoryExists(Territory tTerritory){
        long nId = tTerritory.getId();

        boolean bReturn = false;

        for(Territory manipulate : MinistryManager.getInstance(realm).getTerritories(realm)){
            if (manipulate.getId() == nId){
                bReturn = true;
                break;
            }
        }

        return bReturn;
    }

    /**
     * Shows the preview row for an imported territory. It waits for the internal load first so
     * territoryExists sees every stored territory. The merge checkbox is revealed only for a
     * territory not already stored.
     */
    private void fillTerritoryInfo(Territory territoryInfo){
        if (!mbFileLoaded){
            FileManager.waitForIO();
        }

        if (!territoryExists(territoryInfo)){
            mchMergeTerritory.setVisibility(View.VISIBLE);
        }

        // These ids belong to the territory row embedded in the dialog layout; title, streets,
        // date and icon use the same rules as TerritoryArrayAdapter.
        TextView txtTitle = (TextView)findViewById(R.id.txtTitle);
        TextView txtProgress = (TextView)findViewById(R.id.txtProgress);
        TextView txtDesc = (TextView)findViewById(R.id.txtDesc);

        ImageView icon = (ImageView)findViewById(R.id.buildingIcon);
        if (territoryInfo.getName().length() > 0){
            txtTitle.setText(territoryInfo.getName());
        }else {
            txtTitle.setText(territoryInfo.getRegion());
        }
        StringBuilder streets = new StringBuilder();
        for(Street street : territoryInfo.getStreets()){
            if (streets.length() > 0){
                streets.append(", ");
            }
            streets.append(street.getName());
        }
        txtDesc.setText(streets.toString());
        txtProgress.setText(DateFormat.getDateInstance().format(territoryInfo.getLastUpdated()));
        TerritoryStatistics stats = Territory.calcStatsObject(territoryInfo);
        if (stats.bIsPhone){
            icon.setImageResource(R.drawable.phone);
        }else if (stats.bIsRural){
            icon.setImageResource(R.drawable.street);
        }else if (stats.bIsBuilding && stats.bIsStreet){
            icon.setImageResource(R.drawable.move);
        }else if (stats.bIsBuilding){
            icon.setImageResource(R.drawable.building);
        }else{
            icon.setImageResource(R.drawable.question);
        }
        mTerritoryInfoLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the preview for one person: name, address and age. The last-visit date comes from the
     * first info entry; without one, the not-visited text is shown.
     */
    private void fillPersonInfo(Person person)
    {
        TextView txtName = (TextView)findViewById(R.id.txtName);
        TextView txtAddress = (TextView)findViewById(R.id.txtAddress);
        TextView txtLast = (TextView)findViewById(R.id.txtLast);
        ImageView icon = (ImageView)findViewById(R.id.icon);
        TextView txtAge = (TextView)findViewById(R.id.txtAge);
        TextView txtInfo = (TextView)findViewById(R.id.txtInfo);

        txtName.setText(person.getName());
        txtAddress.setText(person.getAddress());
        txtAge.setText(String.valueOf(person.getAge()));

        Date lastVisit = null;
        if (person.getInfo() != null && person.getInfo().size() > 0){
            lastVisit = person.getInfo().get(0).getVisitDate();
        }
        if (lastVisit != null){
            txtLast.setText(DateFormat.getDateInstance().format(lastVisit));
        }else{
            txtLast.setText(getString(R.string.notVisitedYet));
        }

        // The info line shows the first entry's text; without entries the field keeps its layout
        // text.
        if (person.getInfo() != null && person.getInfo().size() > 0)
        {
            txtInfo.setText(person.getInfo().get(0).toString());
        }
        // Type 0 shows the woman icon, type 3 the boy icon, and any other type the invitation
        // icon.
        int drawable = R.drawable.invitation;
        if (person != null){
            switch(person.getType()){
                case 0:
                    drawable = R.drawable.woman;
                    break;
                case 3:
                    drawable = R.drawable.boy;
                    break;

            }
        }

        icon.setImageResource(drawable);
        mPersonInfoLayout.setVisibility(View.VISIBLE);
    }

}
