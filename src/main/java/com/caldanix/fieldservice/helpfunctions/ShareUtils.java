/*
 * Static helpers that pass the app's data to other apps through Android send intents. They cover
 * plain text for SMS and e-mail, a readable listing of a territory, and gzip-compressed Smile
 * (binary JSON) exports of a person or territory, either as byte arrays or as temp files shared
 * through a content URI. They also handle vCard files, backup files and recent error logs. The
 * text listing and the binary exports both read through the MinistryManager instance fetched for
 * the Realm passed in. Several send methods catch their failures, write them with LogToSD and show
 * a toast instead of throwing. visitTypeToText fills static label fields on its first call.
 */
package com.caldanix.fieldservice.helpfunctions;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.Telephony;
import android.widget.Toast;

import com.fasterxml.jackson.core.JsonEncoding;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.dataformat.smile.SmileFactory;
import com.google.android.gms.maps.model.LatLng;
import com.caldanix.fieldservice.R;
import com.caldanix.fieldservice.internal.ministry.Address;
import com.caldanix.fieldservice.internal.ministry.MinistryManager;
import com.caldanix.fieldservice.internal.ministry.Person;
import com.caldanix.fieldservice.internal.ministry.Street;
import com.caldanix.fieldservice.internal.ministry.Territory;
import com.caldanix.fieldservice.internal.ministry.Visit;
import com.caldanix.fieldservice.internal.ministry.VisitInfo;
import com.caldanix.fieldservice.utils.ContentUriProvider;
import com.caldanix.fieldservice.utils.LogToSD;
import com.caldanix.fieldservice.utils.StorageUtils;
import com.caldanix.fieldservice.utils.map.PositionUtils;

import ezvcard.Ezvcard;
import ezvcard.VCard;
import ezvcard.VCardVersion;
import ezvcard.parameter.EmailType;
import ezvcard.parameter.TelephoneType;
import ezvcard.property.StructuredName;

import io.realm.Realm;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.zip.GZIPOutputStream;

public class ShareUtils {
    /**
     * Label cache filled all at once by visitTypeToText; msNotAtHome being null is the only signal
     * that the cache is still empty.
     */
    static private String msNotAtHome;
    static private String msNotInterested;
    static private String msNoTime;
    static private String msLetter;
    static private String msPerPhone;

    /**
     * With a non-empty number, builds an ACTION_SENDTO to an smsto: URI and puts the text in the
     * sms_body extra. With a null or empty number, it falls back to a plain-text ACTION_SEND with
     * no recipient. A positive code starts the activity for a result under that request code. Any
     * exception is logged and reported with the errSendSMS toast.
     */
    static public void sendStringAsSMS(Activity activity, String sText, String sPhoneNumber, int code) {
        try {
            String smsPackageName = Telephony.Sms.getDefaultSmsPackage(activity);
            Intent smsIntent;
            if ((sPhoneNumber != null) && (sPhoneNumber.length() > 0)) {
                smsIntent = new Intent(Intent.ACTION_SENDTO);
                // Uri.encode escapes characters such as '+' or spaces so the number doesn't break
                // the smsto URI.
                smsIntent.setData(Uri.parse("smsto:" + Uri.encode(sPhoneNumber)));
                smsIntent.putExtra("sms_body", sText);
            } else {
                smsIntent = new Intent(Intent.ACTION_SEND);
                smsIntent.setType("text/plain");
                smsIntent.putExtra(Intent.EXTRA_TEXT, sText);
            }
            // getDefaultSmsPackage can return null when no default SMS app is set; the intent is
            // then left unpinned and the system chooses the handler.
            if (smsPackageName != null)
                smsIntent.setPackage(smsPackageName);
            if (code > 0)
                activity.startActivityForResult(smsIntent, code);
            else
                activity.startActivity(smsIntent);
        } catch (Exception e) {
            LogToSD.write(e.getMessage(), HelpFunctions.getStackTrace(e));
            Toast.makeText(activity, activity.getString(R.string.errSendSMS), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shares the short form of the person (toString with false) as plain text through a chooser;
     * unlike the SMS and e-mail helpers, there is no try/catch here.
     */
    static public void sendPersonAsText(Context context, String sSubject, Person person) {
        Intent myIntent = new Intent(Intent.ACTION_SEND);
        myIntent.setType("text/plain");
        myIntent.putExtra(Intent.EXTRA_TEXT, person.toString(context, false));
        myIntent.putExtra(
                Intent.EXTRA_SUBJECT,
                sSubject);
        myIntent.addCategory(Intent.CATEGORY_DEFAULT);
        context.startActivity(
                Intent.createChooser(myIntent,
                        context.getString(R.string.lblShare))
        );
    }

    /**
     * Wraps getTerritoryAsText in a plain-text chooser share, passing bArInfo through unchanged.
     */
    static public void sendTerritoryAsText(Realm realm, Context context, String sSubject, Territory territory, boolean[] bArInfo) {
        Intent myIntent = new Intent(Intent.ACTION_SEND);
        myIntent.setType("text/plain");
        myIntent.putExtra(Intent.EXTRA_TEXT, getTerritoryAsText(realm, context, territory, bArInfo));
        myIntent.putExtra(
                Intent.EXTRA_SUBJECT,
                sSubject);
        myIntent.addCategory(Intent.CATEGORY_DEFAULT);
        context.startActivity(
                Intent.createChooser(myIntent,
                        context.getString(R.string.lblShare))
        );
    }

    /**
     * Builds the listing as the territory name, then for each street its name, each address and
     * each visit line. bArInfo must have at least four entries: [0] prints visit dates, [1] gives
     * a gender/age summary for linked persons, [2] gives person details, and [3] gives coordinates
     * for visits without a person. [1] and [2] together switch to the long person text.
     */
    static public String getTerritoryAsText(Realm realm, Context context, Territory territory, boolean[] bArInfo) {
        StringBuilder sb = new StringBuilder();
        // When true, coordinates go through PositionUtils in degree form; otherwise they print as
        // decimals with four places, e.g. (48.1372,11.5754).
        boolean bUseMinutes = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("checkGpsAsMinutes", false);

        if ((territory.getName() != null) && (territory.getName().length() > 0)) {
            sb.append(territory.getName());
            sb.append("\n");
        }

        // Indexes 0, 1 and 3 are read below, so the array needs at least four entries; index 2 is
        // never used.
        String[] sArGender = context.getResources().getStringArray(R.array.genderList);
        for (Street street : territory.getStreets()) {
            sb.append(street.getName());
            // Per street, only the first non-building address adds a line break after the street
            // name. Each building address always adds its own name (if any) and a break, so
            // buildings start on their own lines.
            boolean bNewLine = false;
            for (Address address : street.getAddresses()) {
                if (address.isBuilding()) {
                    if (address.getName() != null && address.getName().length() > 0) {
                        sb.append(" ");
                        sb.append(address.getName());
                    }
                    sb.append("\n");
                } else if (!bNewLine) {
                    sb.append("\n");
                    bNewLine = true;
                }
                // -1 means no floor header printed yet for this address. Inside buildings, a
                // header is written each time the floor differs from the previous visit, with a
                // blank line between groups. For example, floors 0,0,1 give header 0, two visits,
                // a blank line, then header 1. Floors that alternate get repeated headers.
                int iCurrentFloor = -1;
                for (Visit visit : address.getVisits()) {
                    String sVisitText = new String();
                    if (iCurrentFloor != visit.getFloor() && address.isBuilding()) {
                        if (iCurrentFloor != -1)
                            sb.append("\n");
                        iCurrentFloor = visit.getFloor();
                        sb.append(HelpFunctions.getFloorString(context, iCurrentFloor));
                        sb.append("\n");
                    }
                    // A visit without a name shows the address name. A named visit outside a
                    // building lacking home or cell number shows "address, name". Otherwise, if
                    // any number exists, it shows the address name, ", " and the name (just the
                    // name when the address name is empty). A named building visit with no numbers
                    // shows only the name.
                    if ((visit.getName() == null) || (visit.getName().length() == 0))
                        sVisitText = visit.getParent().getName();
                    else {
                        if ((visit.getName() != null) && (visit.getName().length() > 0) &&
                                ((visit.getParent().isBuilding() == false) &&
                                        ((visit.getPhoneNumber() == null) || (visit.getPhoneNumber().isEmpty()) ||
                                                (visit.getCellNumber() == null) || (visit.getCellNumber().isEmpty()))))
                            sVisitText = visit.getParent().getName() + ", " + visit.getName();
                        else if (((visit.getPhoneNumber() != null) && (!visit.getPhoneNumber().isEmpty())) ||
                                ((visit.getCellNumber() != null) && (!visit.getCellNumber().isEmpty()))) {
                            sVisitText = visit.getParent().getName();
                            if (sVisitText.length() > 0 && visit.getName().length() > 0)
                                sVisitText += ", ";
                            sVisitText += visit.getName();
                        } else
                            sVisitText = visit.getName();
                    }
                    // The home number comes before the cell number. Both are formatted and
                    // appended as ", <abbr> home, cell", and the leading comma is dropped when the
                    // visit text is empty.
                    List<String> arPhoneNumbers = new ArrayList<>();
                    if (visit.getPhoneNumber() != null && visit.getPhoneNumber().length() > 0)
                        arPhoneNumbers.add(visit.getPhoneNumber());
                    if (visit.getCellNumber() != null && visit.getCellNumber().length() > 0)
                        arPhoneNumbers.add(visit.getCellNumber());
                    if (!arPhoneNumbers.isEmpty()) {
                        StringBuilder sbTelephone = new StringBuilder();
                        if (!sVisitText.isEmpty())
                            sbTelephone.append(", ");
                        sbTelephone.append(context.getString(R.string.abbrTelephone));
                        sbTelephone.append(" ");
                        sbTelephone.append(HelpFunctions.formatPhoneNumber(arPhoneNumbers.get(0)));
                        if (arPhoneNumbers.size() > 1) {
                            sbTelephone.append(", ");
                            sbTelephone.append(HelpFunctions.formatPhoneNumber(arPhoneNumbers.get(1)));
                        }
                        sVisitText += sbTelephone.toString();
                    }
                    // A householder id of 0 means no linked person; any other id is resolved
                    // through MinistryManager and may still yield null.
                    Person person = null;
                    if (visit.getHouseHolder() != 0)
                        person = MinistryManager.getInstance(realm).getPerson(realm, visit.getHouseHolder());
                    sb.append(sVisitText);
                    sb.append("\n");
                    // Coordinates are printed only for visits without a resolved person and only
                    // when bArInfo[3] is set.
                    if (bArInfo[3] == true && person == null && visit.getPosition() != null) {
                        if (bUseMinutes)
                            sb.append(String.format("\n(%s)\n", PositionUtils.getGPSCoordinatesAsDegrees(visit.getPosition().latitude, visit.getPosition().longitude)));
                        else// Do not translate (GPS Coordinates)
                            sb.append(String.format("\n(%.4f,%.4f)\n", visit.getPosition().latitude, visit.getPosition().longitude));
                    }
                    // A person's block is framed by "------" lines, opened here and closed after
                    // the person details below.
                    if (person != null)
                        sb.append("------\n");
                    // Visit type 5 gets no date
                    if (visit.getVisitType() != 5 && (visit.getHouseHolder() == 0 || !bArInfo[1]) && bArInfo[0])
                        sb.append(DateFormat.getDateInstance().format(visit.getDate()));

                    // The short summary is used only with [1] on and [2] off. Type 1 maps to
                    // genderList[0], type 0 to genderList[1], and any other type to genderList[3],
                    // followed by the age.
                    if (person != null && bArInfo[1] && !bArInfo[2]) {
                        sb.append(", ");
                        if (person.getType() == 1)
                            sb.append(sArGender[0]);
                        else if (person.getType() == 0)
                            sb.append(sArGender[1]);
                        else
                            sb.append(sArGender[3]);
                        sb.append(" ");
                        sb.append(person.getAge());
                    }
                    // The note for the visit type is added only to visits without a person; a
                    // visit count above one is appended, e.g. ", <note> (3)".
                    String sNote = MinistryManager.getInstance(realm).getNote(visit.getVisitType(), context);
                    boolean bAdded = false;
                    if (sNote != null && person == null) {
                        sb.append(", ");
                        sb.append(sNote);
                        if (visit.getNumberOfVisits() > 1) {
                            sb.append(" (");
                            sb.append(visit.getNumberOfVisits());
                            sb.append(")");
                        }
                        bAdded = true;
                    }
                    // The comment is printed only for visits without a householder, and skipped
                    // when it equals the note so the same text isn't shown twice. bAdded then ends
                    // the visit with a line break.
                    if (visit.getHouseHolder() == 0 && visit.getComment() != null && visit.getComment().length() > 0) {
                        if (sNote == null || !sNote.equals(visit.getComment())) {
                            sb.append(" ");
                            sb.append(visit.getComment());
                            bAdded = true;
                        }
                    }
                    // With [2] alone, each VisitInfo prints its info, scriptures, publications and
                    // next-time fields on separate lines, skipping empty ones. With [1] and [2]
                    // both on, the long person text replaces this. Neither branch prints anything
                    // when no person was found.
                    if (person != null && bArInfo[2] && !bArInfo[1]) {
                        List<VisitInfo> arInfo = person.getInfo();
                        if (arInfo != null) {
                            for (VisitInfo visitInfo : arInfo) {
                                sb.append("\n");
                                if (visitInfo.getInfo() != null && visitInfo.getInfo().length() > 0)
                                    sb.append(visitInfo.getInfo());
                                if (visitInfo.getScriptures() != null && visitInfo.getScriptures().length() > 0) {
                                    sb.append("\n");
                                    sb.append(visitInfo.getScriptures());
                                }
                                if (visitInfo.getPublications() != null && visitInfo.getPublications().length() > 0) {
                                    sb.append("\n");
                                    sb.append(visitInfo.getPublications());
                                }
                                if (visitInfo.getNextTime() != null && visitInfo.getNextTime().length() > 0) {
                                    sb.append("\n");
                                    sb.append(visitInfo.getNextTime());
                                }
                                sb.append("\n");
                            }
                        }
                    } else if (visit.getHouseHolder() != 0 && bArInfo[2] && bArInfo[1] && person != null)
                        sb.append(person.toString(context, true));
                    if (person != null)
                        sb.append("\n------");
                    if (bAdded)
                        sb.append("\n");
                }
                // Each address ends with an extra line break, leaving a blank line between
                // addresses.
                sb.append("\n");
            }
        }
        return sb.toString();
    }

    /**
     * Writes the person as Smile into a gzip stream over an in-memory buffer and returns the
     * compressed bytes. It returns null when exportData reports failure, or after logging any
     * exception.
     */
    public static byte[] getPersonAsBytes(Realm realm, Person person) {
        byte[] retVal;
        try {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            OutputStream outputStream = new GZIPOutputStream(os);
            SmileFactory f = new SmileFactory();
            JsonGenerator generator = f.createJsonGenerator(outputStream, JsonEncoding.UTF8);
            if (!MinistryManager.getInstance(realm).exportData(generator, person))
                return null;
            // Order matters: closing the generator flushes its buffered Smile output into the gzip
            // stream, and closing the gzip stream writes the gzip trailer. Reading toByteArray
            // before both would return a truncated archive.
            generator.close();
            outputStream.close();
            retVal = os.toByteArray();
            os.close();
        } catch (IOException e) {
            LogToSD.write("getPersonAsBytes", e.getMessage() + HelpFunctions.getStackTrace(e));
            retVal = null;
        } catch (Exception e1) {
            LogToSD.write("getPersonAsBytes", e1.getMessage() + HelpFunctions.getStackTrace(e1));
            retVal = null;
        }
        return retVal;
    }

    @SuppressLint("NewApi")
    static public void sendPersonAsData(Realm realm, Context context, String sSubject, Person person) {
        try {
            File tempFile = File.createTempFile("MAPerson-", ".maexport", new File(StorageUtils.getTempFileDirectory(context)));
            tempFile.deleteOnExit();
            GZIPOutputStream outputStream = new GZIPOutputStream(new FileOutputStream(tempFile));
            BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(outputStream);
            SmileFactory f = new SmileFactory();
            JsonGenerator generator = f.createGenerator(bufferedOutputStream, JsonEncoding.UTF8);
            if (!MinistryManager.getInstance(realm).exportData(generator, person))
                Toast.makeText(context, context.getString(R.string.strExportFail), Toast.LENGTH_SHORT).show();
            // Jackson closes the target stream by default, so this also closes the buffered and
            // gzip streams and completes the file before its URI is handed out.
            generator.close();
            Uri uri = ContentUriProvider.getUriForFile(context, tempFile);
            Intent myIntent = new Intent(Intent.ACTION_SEND);
            myIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
            myIntent.putExtra(Intent.EXTRA_SUBJECT, sSubject);
            myIntent.putExtra(Intent.EXTRA_STREAM, uri);
            myIntent.setType("application/vnd.maexportbin");
            // The URI is also placed in ClipData so the read-permission flag on the intent covers
            // the stream being shared.
            ClipData clipData = new ClipData("MAExport", new String[]{"application/vnd.maexportbin"}, new ClipData.Item(uri));
            myIntent.setClipData(clipData);
            context.startActivity(
                    Intent.createChooser(myIntent,
                            context.getString(R.string.lblShare))
            );
        } catch (Exception e) {
            LogToSD.write(e.getMessage(), HelpFunctions.getStackTrace(e));
            Toast.makeText(context, context.getString(R.string.errSendMail), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds a vCard 3.0 in which the name is both the formatted name and the family name. It adds
     * geo, one address, phones typed HOME, CELL or VIDEO, a home e-mail and one note per
     * VisitInfo. It writes the card to the cache directory and launches the share directly,
     * without a chooser. Only IOException and ActivityNotFoundException are caught, and both are
     * logged without a toast.
     */
    static public void sendPersonAsvCard(Context context, String sSubject, Person person) {
        try {
            VCard vcard = new VCard();
            StructuredName n = new StructuredName();
            if (person.getName() != null) {
                vcard.setFormattedName(person.getName());
                n.setFamily(person.getName());
            }
            vcard.setStructuredName(n);
            ezvcard.property.Address adr = new ezvcard.property.Address();
            LatLng ll = person.getPosition();
            if (ll != null)
                vcard.setGeo(ll.latitude, ll.longitude);

            String str = person.getAddress();
            if (str != null)
                adr.setStreetAddress(str);

            str = person.getCity();
            if (str != null)
                adr.setLocality(str);
            str = person.getPostalCode();
            if (str != null)
                adr.setPostalCode(str);
            // The address is always added, even when street, city and postal code are all null.
            vcard.addAddress(adr);
            str = person.getHomePhone();
            if (str != null && str.length() > 0)
                vcard.addTelephoneNumber(str, TelephoneType.HOME);
            str = person.getCellPhone();
            if (str != null && str.length() > 0)
                vcard.addTelephoneNumber(str, TelephoneType.CELL);
            str = person.getVideoPhone();
            if (str != null && str.length() > 0)
                vcard.addTelephoneNumber(str, TelephoneType.VIDEO);
            str = person.getEmail();
            if (str != null && str.length() > 0)
                vcard.addEmail(str, EmailType.HOME);
            List<VisitInfo> arVisiInfo = person.getInfo();
            for (VisitInfo visitInfo : arVisiInfo) {
                vcard.addNote(visitInfo.toString());
            }
            // The file name comes from the person's name, else the address, else a fixed default.
            // Reserved file-name characters are then stripped, e.g. "A/B: C" becomes "AB C". A
            // name made only of such characters, like "//", falls back to the default after
            // stripping.
            String sName = person.getName();
            if (sName == null || sName.length() <= 0)
                sName = null;

            if (sName == null) {
                sName = person.getAddress();
                if (sName == null || sName.length() <= 0)
                    sName = null;
            }
            if (sName == null)
                sName = "MinistryAssistantExport";

            String[] strChars = {"|", "\\", "/", "?", "*", "<", "\"", ":", ">"}; // Do not translate (ASCII symbols)
            for (int i = 0; i < strChars.length; i++)
                sName = sName.replace(strChars[i], "");

            if (sName.length() == 0)
                sName = "MinistryAssistantExport";
            // getCacheDir's result is joined without a separator, so it must end with one. Two
            // persons with the same cleaned name write to the same path.
            String sPath = HelpFunctions.getCacheDir(context) + sName + ".vcf";
            File file = new File(sPath);
            Ezvcard.write(vcard).version(VCardVersion.V3_0).go(file);
            Intent sharedIntent = new Intent(Intent.ACTION_SEND);
            sharedIntent.setType("text/x-vcard");
            sharedIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
            // The authority must match the FileProvider declared for the app, and the file must
            // lie in a path that provider exposes, otherwise getUriForFile throws.
            sharedIntent.putExtra(Intent.EXTRA_STREAM, androidx.core.content.FileProvider.getUriForFile(context,
                    "com.caldanix.fieldservice.fileprovider",
                    file));
            context.startActivity(sharedIntent);
        } catch (IOException | android.content.ActivityNotFoundException e) {
            LogToSD.write("sendPersonAsvCard", HelpFunctions.getStackTrace(e));
        }
    }

    /**
     * Same gzip-over-Smile pipeline as getPersonAsBytes, applied to a territory; it returns null
     * on export failure or any exception.
     */
    public static byte[] getTerritoryAsBytes(Realm realm, Territory territory) {
        byte[] retVal;
        try {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            OutputStream outputStream = new GZIPOutputStream(os);
            SmileFactory f = new SmileFactory();
            JsonGenerator generator = f.createJsonGenerator(outputStream, JsonEncoding.UTF8);
            if (!MinistryManager.getInstance(realm).exportData(generator, territory))
                return null;
            generator.close();
            outputStream.close();
            retVal = os.toByteArray();
            os.close();
        } catch (IOException e) {
            LogToSD.write("getTerritorynAsBytes", e.getMessage() + HelpFunctions.getStackTrace(e));
            retVal = null;
        } catch (Exception e1) {
            LogToSD.write("getTerritorynAsBytes", e1.getMessage() + HelpFunctions.getStackTrace(e1));
            retVal = null;
        }
        return retVal;
    }

    /**
     * Same temp-file export and share as sendPersonAsData, but for a territory. The URI comes from
     * the androidx FileProvider and no ClipData is set.
     */
    static public void sendTerritoryAsData(Realm realm, Context context, String sSubject, Territory territory) {
        try {

            File tempFile = File.createTempFile("MATerritory-", ".maexport", new File(StorageUtils.getTempFileDirectory(context)));
            tempFile.deleteOnExit();
            GZIPOutputStream outputStream = new GZIPOutputStream(new FileOutputStream(tempFile));
            BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(outputStream);
            SmileFactory f = new SmileFactory();
            JsonGenerator generator = f.createGenerator(bufferedOutputStream, JsonEncoding.UTF8);
            if (!MinistryManager.getInstance(realm).exportData(generator, territory))
                Toast.makeText(context, context.getString(R.string.strExportFail), Toast.LENGTH_SHORT).show();
            generator.close();
            Intent myIntent = new Intent(Intent.ACTION_SEND);
            myIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
            myIntent.putExtra(Intent.EXTRA_SUBJECT, sSubject);
            myIntent.putExtra(Intent.EXTRA_STREAM, androidx.core.content.FileProvider.getUriForFile(context, "com.caldanix.fieldservice.fileprovider", tempFile));
            myIntent.setType("application/vnd.maexportbin");
            context.startActivity(
                    Intent.createChooser(myIntent,
                            context.getString(R.string.lblShare))
            );
        } catch (Exception e) {
            LogToSD.write(e.getMessage(), HelpFunctions.getStackTrace(e));
            Toast.makeText(context, context.getString(R.string.errSendMail), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Sends plain text to a single recipient through a chooser titled "Email:". A positive code
     * starts it for a result; failures show the errSendMail toast.
     */
    static public void sendStringAsEMail(Activity activity, String sSubject, String sText, String sEMail, int code) {
        try {
            Intent myIntent = new Intent(Intent.ACTION_SEND);
            myIntent.setType("text/plain");
            String[] to = {sEMail};
            myIntent.putExtra(Intent.EXTRA_EMAIL, to);
            myIntent.putExtra(
                    Intent.EXTRA_SUBJECT,
                    sSubject);
            myIntent.putExtra(Intent.EXTRA_TEXT, sText);
            if (code > 0)
                activity.startActivityForResult(Intent.createChooser(myIntent, "Email:"), code);
            else
                activity.startActivity(Intent.createChooser(myIntent, "Email:"));
        } catch (Exception e) {
            LogToSD.write(e.getMessage(), HelpFunctions.getStackTrace(e));
            Toast.makeText(activity, activity.getString(R.string.errSendMail), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * First offers the file as application/octet-stream to any app that can handle it. Only when
     * no activity resolves that intent does it fall back to sendBackupAsEMail with the backup MIME
     * type.
     */
    static public void sendAsBinaryOrEmail(Context context, File file, String sEMail) {
        try {
            String[] to = {sEMail};

            Intent myIntent = new Intent(Intent.ACTION_SEND);
            myIntent.putExtra(Intent.EXTRA_EMAIL, to);
            myIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
            myIntent.putExtra(
                    Intent.EXTRA_SUBJECT,
                    "Ministry Assistant Backup");
            myIntent.putExtra(Intent.EXTRA_STREAM, androidx.core.content.FileProvider.getUriForFile(context, "com.caldanix.fieldservice.fileprovider", file));
            myIntent.setType("application/octet-stream");
            if (myIntent.resolveActivity(context.getPackageManager()) != null)
                context.startActivity(Intent.createChooser(myIntent,
                        context.getString(R.string.strBackup)));
            else
                sendBackupAsEMail(context, file, sEMail);
        } catch (Exception e) {
            LogToSD.write(e.getMessage(), HelpFunctions.getStackTrace(e));
            Toast.makeText(context, context.getString(R.string.strError), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shares a backup file under the custom backup MIME type with a fixed subject, one recipient
     * and an "Email:" chooser.
     */
    static public void sendBackupAsEMail(Context context, File file, String sEMail) {
        try {
            Intent myIntent = new Intent(Intent.ACTION_SEND);
            myIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
            myIntent.putExtra(
                    Intent.EXTRA_SUBJECT, "Ministry Assistant Backup");
            String[] to = {sEMail};
            myIntent.putExtra(Intent.EXTRA_EMAIL, to);
            myIntent.putExtra(Intent.EXTRA_STREAM, androidx.core.content.FileProvider.getUriForFile(context, "com.caldanix.fieldservice.fileprovider", file));
            myIntent.setType("application/vnd.mabackupbin");
            context.startActivity(Intent.createChooser(myIntent, "Email:"));
        } catch (Exception e) {
            LogToSD.write(e.getMessage(), HelpFunctions.getStackTrace(e));
            Toast.makeText(context, context.getString(R.string.errSendMail), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Uses the default subject; the Android version is appended in the overload.
     */
    static public void sendErrorFilesAsEMail(Context context, String sEMail) {
        sendErrorFilesAsEMail(context, sEMail, "Ministry Assistant Error files");
    }

    /**
     * Collects every error file from ConsistancyChecks and attaches only those modified within the
     * last 14 days. The Android version is added to the subject. A toast reports when there are no
     * files, or none recent enough.
     */
    static public void sendErrorFilesAsEMail(Context context, String sEMail, String subject) {
        try {
            String[] arEMail = {sEMail};
            ArrayList<String> arFilenames = new ArrayList<String>();

            arFilenames.addAll(ConsistancyChecks.getAllErrorFiles(context));
            subject += String.format(" (Android %s)", HelpFunctions.getAndroidVersion()); // Do not translate
            if (!arFilenames.isEmpty()) {
                Calendar calendar = Calendar.getInstance();
                // Calendar handles year boundaries, e.g. January 5 minus 14 days gives December 22
                // of the previous year, and files older than that instant are left out.
                calendar.add(Calendar.DAY_OF_YEAR, -14);
                long millis = calendar.getTimeInMillis();
                Intent myIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                myIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
                myIntent.putExtra(
                        Intent.EXTRA_SUBJECT,
                        subject);
                myIntent.putExtra(
                        Intent.EXTRA_EMAIL, arEMail);
                ArrayList<Uri> arFileUri = new ArrayList<>();
                for (String file : arFilenames) {
                    File filePath = new File(file);
                    if (filePath.lastModified() > millis) {
                        Uri uri = androidx.core.content.FileProvider.getUriForFile(context, "com.caldanix.fieldservice.fileprovider", filePath);
                        arFileUri.add(uri);
                    }
                }
                if (arFileUri.size() > 0) {
                    myIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, arFileUri);
                    myIntent.setType("vnd.android.cursor.dir/email");
                    context.startActivity(Intent.createChooser(myIntent, "Email:"));
                } else
                    Toast.makeText(context, context.getString(R.string.errNoErrFiles), Toast.LENGTH_SHORT).show();
            } else
                Toast.makeText(context, context.getString(R.string.errNoErrFiles), Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            LogToSD.write(e.getMessage(), HelpFunctions.getStackTrace(e));
            Toast.makeText(context, context.getString(R.string.errSendMail), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Maps visit type 9 to the not-at-home label, 3 to not interested, 2 to no time, 0 to letter
     * and 17 to per phone. The first four labels come from menuTerritoryList entries 17, 0, 1 and
     * 5. They are cached on the first call and never refreshed, so later locale changes aren't
     * reflected.
     */
    static public String visitTypeToText(Context context, int visitType) {
        if (msNotAtHome == null) {
            String[] sStates = context.getResources().getStringArray(R.array.menuTerritoryList);
            msNotAtHome = sStates[17];
            msNotInterested = sStates[0];
            msNoTime = sStates[1];
            msLetter = sStates[5];
            msPerPhone = context.getString(R.string.strPerPhone);
        }
        switch (visitType) {
            case 9:
                return msNotAtHome;
            case 3:
                return msNotInterested;
            case 2:
                return msNoTime;
            case 0:
                return msLetter;
            case 17:
                return msPerPhone;
        }
        // Any other type, such as 5, yields an empty string rather than null.
        return "";
    }
}
