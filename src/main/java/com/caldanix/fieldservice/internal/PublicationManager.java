/*
 * Keeps one stored record of publication names in six category lists, plus three alias tables that
 * map a year-and-month key to a label, and moves that record to and from a Jackson token stream.
 * getInstance finds or creates the shared row with primary key 1. The add, delete and alias setter
 * methods change that row inside RealmHelper.write, and most of them stamp the date field. save
 * writes every list and alias table as one object in a fixed field layout, and load empties the
 * lists and refills them from that same layout; loadFromFile feeds load from a Smile-encoded file.
 * merge loads a stream into a detached instance, then folds it into this record, replacing aliases
 * by key and uniting the name lists.
 */
package com.caldanix.fieldservice.internal;

import android.content.Context;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.dataformat.smile.SmileFactory;
import com.caldanix.fieldservice.helpfunctions.AlphanumRealmStringComparator;
import com.caldanix.fieldservice.helpfunctions.HelpFunctions;
import com.caldanix.fieldservice.helpfunctions.LogToSD;
import com.caldanix.fieldservice.helpfunctions.PerfToSD;
import com.caldanix.fieldservice.helpfunctions.RealmHelper;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.com_caldanix_fieldservice_internal_PublicationManagerRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

import java.io.File;
import java.io.FileInputStream;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Implements the generated proxy interface itself, and every method reaches state through the
 * realmGet$/realmSet$ accessors rather than the fields, so the same code works on a managed row
 * and on a detached instance such as the one merge builds.
 */
public class PublicationManager extends RealmObject
        implements com_caldanix_fieldservice_internal_PublicationManagerRealmProxyInterface {
    /**
     * Shared by every caller of getInstance so that the find, refresh and create steps run on one
     * thread at a time; without it, two threads could both see no row and both try to create the
     * object with primary key 1.
     */
    private static Lock instanceLock = new ReentrantLock();
    
    @PrimaryKey
    public long  id     ;
    /**
     * Last-change stamp. It is set to the current time by the constructor and by each write block
     * except deletePublicationNoSync, written by save as milliseconds since the epoch and restored
     * by load from the Date field.
     */
    private Date  date   ;
    
    /**
     * Name lists, one per category. The switch-based methods map category 0 to marrBooks, 1 to
     * marrBroschures, 3 to marrTracts, 4 to marrVideos, 5 to marrOther and 6 to marrMovies;
     * category 2 has no list anywhere in this class.
     */
    RealmList<String>		marrBooks			            ;
    RealmList<String>		marrTracts			            ;
    RealmList<String>		marrVideos	                    ;
    RealmList<String>		marrBroschures	                ;
    RealmList<String>		marrOther			            ;
    RealmList<String>		marrMovies			            ;
    /**
     * Alias tables whose AliasesMap id is the year*100+month key built in getMagazineAlias.
     * magazineMap is used when both magazine flags are true; watchtowerMap and awakeMap are used
     * when only their own flag is true.
     */
    RealmList<AliasesMap>	awakeMap						;
    RealmList<AliasesMap>	watchtowerMap					;
    RealmList<AliasesMap>	magazineMap					    ;
    
    /**
     * Written as FileVersion into every saved stream; load refuses any stream whose FileVersion is
     * greater than this value.
     */
    private static int					fileVersion	= 5;
    
    public static int getLatestFileVersion(){ 
        return fileVersion; 
    }
    
    /**
     * Runs both for plain instances, such as the detached copy in merge, and for instances Realm
     * creates. Each list is created only when its accessor returns null, so lists that already
     * exist are kept and the methods below can iterate every list without null checks.
     */
    public PublicationManager() {
        super();
        
        // A proxy needs its object context injected before the realmGet$/realmSet$ calls below can
        // run; a plain instance skips this step.
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        
        // Every instance starts with the shared primary key 1, the same key getInstance uses.
        realmSet$id(1L);
        
        if(realmGet$marrBooks() == null)
            realmSet$marrBooks(new RealmList<>());
        if(realmGet$marrTracts() == null)
            realmSet$marrTracts(new RealmList<>());
        if(realmGet$marrVideos() == null)
            realmSet$marrVideos(new RealmList<>());
        if(realmGet$marrBroschures() == null)
            realmSet$marrBroschures(new RealmList<>());
        if(realmGet$marrOther() == null)
            realmSet$marrOther(new RealmList<>());
        if(realmGet$marrMovies() == null)
            realmSet$marrMovies(new RealmList<>());
        if(realmGet$awakeMap() == null)
            realmSet$awakeMap(new RealmList<>());
        if(realmGet$watchtowerMap() == null)
            realmSet$watchtowerMap(new RealmList<>());
        if(realmGet$magazineMap() == null)
            realmSet$magazineMap(new RealmList<>());
        
        // A new instance is stamped with its creation time; load replaces this value when the
        // stream contains a Date field.
        realmSet$date(new Date());
        
    }
    
    /**
     * Returns the alias stored for the month of TheDate in the table chosen by the two flags, or
     * an empty string when no entry has that key or when both flags are false. The search stops at
     * the first entry with a matching key, so if setMagazineAlias has appended several entries for
     * one month, only the earliest is returned.
     */
    public String getMagazineAlias(boolean bWakeTower, boolean bAwake, Date TheDate){
        String strAlias = "";
        AliasesMap magAlias = null;
        
        Calendar cal = GregorianCalendar.getInstance();
        cal.setTime(TheDate);
        // From 2018 on, months are paired by rounding the zero-based month down to an even value.
        // March 2019 gives month 2 and 2-0=2, and April 2019 gives month 3 and 3-1=2, so both map
        // to key 201902. Before 2018 every month keeps its own key, so May 2017 gives 201704.
        if (cal.get(Calendar.YEAR) >= 2018){
            cal.set(Calendar.MONTH, cal.get(Calendar.MONTH) - (cal.get(Calendar.MONTH) % 2));    
        }
        
        // Calendar months are zero-based, so January contributes 00 and December 11; the key
        // therefore ranges from YYYY00 to YYYY11.
        int id = cal.get(Calendar.YEAR) * 100 + cal.get(Calendar.MONTH);
        
        
        // Both flags together select the combined table. A single flag selects its own table, and
        // with neither flag set no table is searched.
        if(bWakeTower && bAwake){
            for(AliasesMap am : realmGet$magazineMap())
            {
                if(am.realmGet$id() == id){
                    magAlias = am;
                    break;
                }
            }
        }
        else if(bWakeTower){
            for(AliasesMap am : realmGet$watchtowerMap())
            {
                if(am.realmGet$id() == id){
                    magAlias = am;
                    break;
                }
            }
            
        }
        else if(bAwake){
            for(AliasesMap am : realmGet$awakeMap())
            {
                if(am.realmGet$id() == id){
                    magAlias = am;
                    break;
                }
            }
            
        }
        
        if(magAlias == null)
            strAlias = "";
        else
            strAlias = magAlias.realmGet$alias();
        
        return strAlias;
    }
    
    /**
     * Inside one Realm write, appends a new alias entry under the same month key that
     * getMagazineAlias computes. An existing entry for that month is not replaced. With both flags
     * false nothing is added, but the date is still updated.
     */
    public void setMagazineAlias(final boolean bWakeTower, final boolean bAwake, final Date TheDate, final String sAlias){
        
        RealmHelper.write(new RealmHelper.Writer() {
            @Override
            public void write() {
                // This key calculation must stay identical to the one in getMagazineAlias; if the
                // two differ, stored aliases can no longer be found by date.
                Calendar cal = GregorianCalendar.getInstance();
                cal.setTime(TheDate);
                if (cal.get(Calendar.YEAR) >= 2018){
                    cal.set(Calendar.MONTH, cal.get(Calendar.MONTH) - (cal.get(Calendar.MONTH) % 2));    
                }

                int id = cal.get(Calendar.YEAR) * 100 + cal.get(Calendar.MONTH);


                if(bWakeTower && bAwake){
                    realmGet$magazineMap().add(new AliasesMap(id, sAlias));
                }
                else if(bWakeTower){
                    realmGet$watchtowerMap().add(new AliasesMap(id, sAlias));
                }
                else if(bAwake){
                    realmGet$awakeMap().add(new AliasesMap(id, sAlias));
                }
                
                realmSet$date(new Date());
            }
        });
    }
    
    /**
     * Returns the stored list itself, not a copy, so any change through it changes the record and
     * must happen inside a write when the object is managed. Category 2 and any value outside 0 to
     * 6 return null.
     */
    public List<String> getPublications(int eType)
    {
        switch(eType){
            case 0:
                return realmGet$marrBooks();
            case 1:
                return realmGet$marrBroschures();
            case 3:
                return realmGet$marrTracts();
            case 4:
                return realmGet$marrVideos();
            case 5:
                return realmGet$marrOther();
            case 6:
                return realmGet$marrMovies();
            default:
                return null;
        }
    }
    
    /**
     * Returns the zero-based position of the trimmed name in the category's list, or -1 when the
     * name is absent or the category has no list. Matching uses equals, so it is exact and
     * case-sensitive, and a null Search throws from trim before any lookup.
     */
    public int getPublicationIndex(int eType, String Search){
        Search = Search.trim();
        int i = 0;
        // Categories 0, 1 and 3 to 6 each scan their own list; any other value falls through to
        // -1.
        switch(eType){
            case 0:
                for(String s : realmGet$marrBooks()){
                    if(s.equals(Search)){
                        return i;
                    }
                    i++;
                }
                break;
            case 1:
                for(String s : realmGet$marrBroschures()){
                    if(s.equals(Search)){
                        return i;
                    }
                    i++;
                }
                break;
            case 3:
                for(String s : realmGet$marrTracts()){
                    if(s.equals(Search)){
                        return i;
                    }
                    i++;
                }
                break;
            case 4:
                for(String s : realmGet$marrVideos()){
                    if(s.equals(Search)){
                        return i;
                    }
                    i++;
                }
                break;
            case 5:
                for(String s : realmGet$marrOther()){
                    if(s.equals(Search)){
                        return i;
                    }
                    i++;
                }
                break;
            case 6:
                for(String s : realmGet$marrMovies()){
                    if(s.equals(Search)){
                        return i;
                    }
                    i++;
                }
                break;
        }
        return -1;
    }
    
    /**
     * Adds a trimmed name to one category when it is not already there, then re-sorts that list.
     * Null or empty input returns before any write is opened; an unknown category or category 2
     * adds nothing but still updates the date.
     */
    public void addPublication(final Context context, final int eType, final String publicationItem){
        if(publicationItem == null || publicationItem.isEmpty())
            return;
        
        RealmHelper.write(new RealmHelper.Writer() {
            @Override
            public void write() {
                // Whitespace-only input becomes empty after trim and is dropped here, inside the
                // write, so the date is not stamped in that case.
                String publi = publicationItem.trim();
                if (publi == null || publi.trim().length() <= 0) {
                    return;
                }
                // The duplicate check compares the trimmed name with each stored entry using
                // equals, so names that differ only in case are both kept.
                boolean bFound = false;
                switch(eType){
                    case 0:
                        for(String s : realmGet$marrBooks()){
                            if(s.equals(publi)){
                                bFound = true;
                                break;
                            }
                        }
                        if(!bFound) {
                            // Before the new name is stored, it is taken off the DeletionManager
                            // list for this category and that list is saved. The codes are 9 for
                            // books, 10 for brochures, 11 for other, 12 for tracts, 13 for videos
                            // and 14 for movies, matching deletePublication below.
                            DeletionManager.getInstance(context).removeFromList(publi, 9).save(context);
                            realmGet$marrBooks().add(publi);
                            // After each insert the list is reordered with
                            // AlphanumRealmStringComparator, so the new name does not stay at the
                            // end.
                            sort(realmGet$marrBooks());
                            for (Iterator it = realmGet$marrBooks().iterator(); it.hasNext();) {
                                if (((String) it.next()).equals(publi)) {
                                    break;
                                }
                            }
                        }
                        break;
                    case 1:
                        for(String s : realmGet$marrBroschures()){
                            if(s.equals(publi)){
                                bFound = true;
                                break;
                            }
                        }
                        if(!bFound) {
                            DeletionManager.getInstance(context).removeFromList(publi, 10).save(context);
                            realmGet$marrBroschures().add(publi);
                            sort(realmGet$marrBroschures());
                            for (Iterator it = realmGet$marrBroschures().iterator(); it.hasNext();) {
                                if (((String) it.next()).equals(publi)) {
                                    break;
                                }
                            }
                        }
                        break;
                    case 3:
                        for(String s : realmGet$marrTracts()){
                            if(s.equals(publi)){
                                bFound = true;
                                break;
                            }
                        }
                        if(!bFound) {
                            DeletionManager.getInstance(context).removeFromList(publi, 12).save(context);
                            realmGet$marrTracts().add(publi);
                            sort(realmGet$marrTracts());
                            for (Iterator it = realmGet$marrTracts().iterator(); it.hasNext();) {
                                if (((String) it.next()).equals(publi)) {
                                    break;
                                }
                            }
                        }
                        break;
                    case 4:
                        for(String s : realmGet$marrVideos()){
                            if(s.equals(publi)){
                                bFound = true;
                                break;
                            }
                        }
                        if(!bFound) {
                            DeletionManager.getInstance(context).removeFromList(publi, 13).save(context);
                            realmGet$marrVideos().add(publi);
                            sort(realmGet$marrVideos());
                            for (Iterator it = realmGet$marrVideos().iterator(); it.hasNext();) {
                                if (((String) it.next()).equals(publi)) {
                                    break;
                                }
                            }
                        }
                        break;
                    case 5:
                        for(String s : realmGet$marrOther()){
                            if(s.equals(publi)){
                                bFound = true;
                                break;
                            }
                        }
                        if(!bFound) {
                            DeletionManager.getInstance(context).removeFromList(publi, 11).save(context);
                            realmGet$marrOther().add(publi);
                            sort(realmGet$marrOther());
                            for (Iterator it = realmGet$marrOther().iterator(); it.hasNext();) {
                                if (((String) it.next()).equals(publi)) {
                                    break;
                                }
                            }
                        }
                        break;
                    case 6:
                        for(String s : realmGet$marrMovies()){
                            if(s.equals(publi)){
                                bFound = true;
                                break;
                            }
                        }
                        if(!bFound) {
                            DeletionManager.getInstance(context).removeFromList(publi, 14).save(context);
                            realmGet$marrMovies().add(publi);
                            sort(realmGet$marrMovies());
                            for (Iterator it = realmGet$marrMovies().iterator(); it.hasNext();) {
                                if (((String) it.next()).equals(publi)) {
                                    break;
                                }
                            }
                        }
                        break;
                }
                // Stamped even when the name was already present and nothing was added.
                realmSet$date(new Date());
            }
        });
    }
    
    /**
     * Removes only the first element exactly equal to Item, by its index, through
     * RealmList.deleteFromRealm; when nothing matches, the list is unchanged.
     */
    private void deletePublication(RealmList<String> list, String Item){
        for(int i = 0; i < list.size(); i++){
            if(list.get(i).equals(Item))
            {
                list.deleteFromRealm(i);
                break;
            }
        }
    }
    
    /**
     * Removes the name from its category list and passes it to DeletionManager.deleteString with
     * the same code that addPublication clears, so the removal is also recorded by category. Item
     * is not trimmed here, and category 2 or an unknown value only updates the date.
     */
    public void deletePublication(final Context context, final int eType, final String Item){
        RealmHelper.write(new RealmHelper.Writer() {
            @Override
            public void write() {
                switch(eType){
                    case 0:
                        deletePublication(realmGet$marrBooks(), Item);
                        DeletionManager.getInstance(context).deleteString(Item, 9);
                        break;
                    case 1:
                        deletePublication(realmGet$marrBroschures(), Item);
                        DeletionManager.getInstance(context).deleteString(Item, 10);
                        break;
                    case 3:
                        deletePublication(realmGet$marrTracts(), Item);
                        DeletionManager.getInstance(context).deleteString(Item, 12);
                        break;
                    case 4:
                        deletePublication(realmGet$marrVideos(), Item);
                        DeletionManager.getInstance(context).deleteString(Item, 13);
                        break;
                    case 5:
                        deletePublication(realmGet$marrOther(), Item);
                        DeletionManager.getInstance(context).deleteString(Item, 11);
                        break;
                    case 6:
                        deletePublication(realmGet$marrMovies(), Item);
                        DeletionManager.getInstance(context).deleteString(Item, 14);
                        break;
                }
                realmSet$date(new Date());
            }
        });
    }
    
    /**
     * Removes the first equal element through RealmList.remove without calling DeletionManager and
     * without updating the date, which is how it differs from deletePublication. Unknown
     * categories leave every list unchanged.
     */
    public void deletePublicationNoSync(final int eType, final String Item)
    {
        RealmHelper.write(new RealmHelper.Writer() {
            @Override
            public void write() {
                switch(eType){
                    case 0:
                        realmGet$marrBooks().remove(Item);
                        break;
                    case 1:
                        realmGet$marrBroschures().remove(Item);
                        break;
                    case 3:
                        realmGet$marrTracts().remove(Item);
                        break;
                    case 4:
                        realmGet$marrVideos().remove(Item);
                        break;
                    case 5:
                        realmGet$marrOther().remove(Item);
                        break;
                    case 6:
                        realmGet$marrMovies().remove(Item);
                        break;
                }
            }
        });
    }
    
    /**
     * Writes the record as one object, in this order: FileVersion, Date, the six string arrays,
     * then the Magazines, Watchtower and Awake objects. Any exception, including a null date, is
     * logged and returns false; the generator is flushed, but closing it is left to the caller.
     */
    public boolean save(JsonGenerator gen)
    {
        try {
            PerfToSD.start();
            
            gen.writeStartObject();
            
            // Always writes the current format version, so load accepts this output unless that
            // value is later raised in the writing code but not in the reader.
            gen.writeNumberField("FileVersion", getLatestFileVersion());
            gen.writeNumberField("Date", realmGet$date().getTime());
            
            gen.writeArrayFieldStart("Books");
            if(realmGet$marrBooks() != null)
                for(String item : realmGet$marrBooks()){
                gen.writeString(item);
            }
            gen.writeEndArray();
            
            gen.writeArrayFieldStart("Broschures");
            if(realmGet$marrBroschures() != null)
                for(String item : realmGet$marrBroschures()){
                gen.writeString(item);
            }
            gen.writeEndArray();
            
            gen.writeArrayFieldStart("Other");
            if(realmGet$marrOther() != null)
                for(String item : realmGet$marrOther()){
                gen.writeString(item);
            }
            gen.writeEndArray();
            
            gen.writeArrayFieldStart("Movies");
            if(realmGet$marrMovies() != null)
                for(String item : realmGet$marrMovies()){
                gen.writeString(item);
            }
            gen.writeEndArray();
            
            gen.writeArrayFieldStart("Videos");
            if(realmGet$marrVideos() != null)
                for(String item : realmGet$marrVideos()){
                gen.writeString(item);
            }
            gen.writeEndArray();
            
            gen.writeArrayFieldStart("Tracts");
            if(realmGet$marrTracts() != null)
                for(String item : realmGet$marrTracts()){
                gen.writeString(item);
            }
            gen.writeEndArray();
            
            // Each alias table becomes one object holding repeated K and N fields, one pair per
            // entry. The same names therefore occur many times in one object, and load reads them
            // back pair by pair in stream order rather than as a map.
            gen.writeObjectFieldStart("Magazines");
            if(realmGet$magazineMap() != null){
                int iKey;
                String strLabel;
                for(AliasesMap map : realmGet$magazineMap()){
                    iKey = map.realmGet$id();
                    strLabel = map.realmGet$alias();
                    
                    gen.writeNumberField("K", iKey);
                    gen.writeStringField("N", strLabel);
                }
            }
            gen.writeEndObject();
            
            gen.writeObjectFieldStart("Watchtower");
            if(realmGet$watchtowerMap() != null){
                int iKey;
                String strLabel;
                for(AliasesMap map : realmGet$watchtowerMap()){
                    iKey = map.realmGet$id();
                    strLabel = map.realmGet$alias();
                    
                    gen.writeNumberField("K", iKey);
                    gen.writeStringField("N", strLabel);
                }
            }
            gen.writeEndObject();
            
            gen.writeObjectFieldStart("Awake");
            if(realmGet$awakeMap() != null){
                int iKey;
                String strLabel;
                for(AliasesMap map : realmGet$awakeMap()){
                    iKey = map.realmGet$id();
                    strLabel = map.realmGet$alias();
                    
                    gen.writeNumberField("K", iKey);
                    gen.writeStringField("N", strLabel);
                }
            }
            gen.writeEndObject();
            
            gen.writeEndObject();
            
            // Pushes buffered output to the underlying target; without it, a caller that reads the
            // target before closing the generator could miss the tail.
            gen.flush();
            
            PerfToSD.stop("Save publication file");
            return true;
        } catch (Exception e) {
            LogToSD.write("PublicManager.save", "Exception cought: " + e.getMessage() + (e.getCause() != null ? e.getCause().toString() : ""));
            LogToSD.write("Stacktrace", HelpFunctions.getStackTrace(e));
            return false;
        }
    }
    
    /**
     * Reads Publications.bin from the app's files directory as Smile-encoded data and applies it
     * through load inside its own transaction. Returns false when the file is missing, cannot be
     * opened or fails to load. Only after a successful load does the finally block delete the
     * file.
     */
    public boolean loadFromFile(Context context) {
        JsonParser parser = null;
        FileInputStream defaultPublicationRAW = null;
        
        File f = new File(context.getFilesDir() + "/Publications.bin");
        boolean bStop = false;
        
        try {
            if(!f.exists())
                return false;
            
            // The file holds binary Smile data, so a SmileFactory is needed to parse it; a plain
            // text JSON factory would not read it.
            JsonFactory factory = new SmileFactory();
            
            defaultPublicationRAW = context.openFileInput("Publications.bin");
            if(defaultPublicationRAW == null)
                return false;
            parser = factory.createParser(defaultPublicationRAW);
            
            // bStop carries load's result into the finally block, which decides whether to delete
            // the file. A failed load keeps the file so that a later call can try again.
            bStop = load(parser,true);
            
            return bStop;
        } catch (Exception e) {
            LogToSD.write("PublicationManager.load", "Exception cought: " + e.getMessage() + (e.getCause() != null ? e.getCause().toString() : ""));
            LogToSD.write("PublicationManager.load", HelpFunctions.getStackTrace(e));
            return bStop;
        }
        finally {
            if(defaultPublicationRAW != null){
                try{ defaultPublicationRAW.close(); }catch(Exception e){ }
            }
            if(parser != null) {
                try{ parser.close(); }catch(Exception e){ }
            }
            
            // The file is only needed until it has been loaded once
            if(bStop)
                f.delete();
        }
    }
    
    /**
     * Replaces this object's lists with the contents of a stream laid out like save's output. With
     * bWithinTransaction true it opens and commits its own transaction on the default Realm unless
     * one is already open; with false it requires that no transaction is open, as merge does for a
     * detached instance. A parse error, an unknown field or a newer FileVersion cancels its own
     * transaction, logs, and returns false.
     */
    public boolean load(JsonParser parser, boolean bWithinTransaction) {
        Realm realm = Realm.getDefaultInstance();
        // Remembers whether a caller already opened a transaction, so this method begins, commits
        // or cancels only a transaction it opened itself.
        boolean bExternalTransaction = realm.isInTransaction();
        try {
            if(!bExternalTransaction && bWithinTransaction)
                realm.beginTransaction();
            
            HelpFunctions.debugLoading("Start loading publications");
            
            // Managed lists are emptied in the Realm, while a detached instance only needs clear.
            // This happens before parsing, so if a detached instance then fails to load it stays
            // empty or only partly filled.
            if(isManaged()){
                realmGet$marrVideos().deleteAllFromRealm();
                realmGet$magazineMap().deleteAllFromRealm();
                realmGet$marrBooks().deleteAllFromRealm();
                realmGet$marrBroschures().deleteAllFromRealm();
                realmGet$marrMovies().deleteAllFromRealm();
                realmGet$marrOther().deleteAllFromRealm();
                realmGet$marrTracts().deleteAllFromRealm();
                realmGet$awakeMap().deleteAllFromRealm();
                realmGet$watchtowerMap().deleteAllFromRealm();
            } else {
                realmGet$marrVideos().clear();
                realmGet$magazineMap().clear();
                realmGet$marrBooks().clear();
                realmGet$marrBroschures().clear();
                realmGet$marrMovies().clear();
                realmGet$marrOther().clear();
                realmGet$marrTracts().clear();
                realmGet$awakeMap().clear();
                realmGet$watchtowerMap().clear();
            }
            
            
            // Read once before the loop and compared with each FileVersion field found in the
            // stream.
            int latestVersion = PublicationManager.getLatestFileVersion();
            
            String strField = null;
            
            // Read the main tag
            parser.nextToken();
            // Start of the object
            while (parser.nextToken() != JsonToken.END_OBJECT) {
                // Each pass reads a field name, then advances to its value. Array and object
                // branches consume their value up to its closing token, so the next pass lands on
                // the following field name.
                strField = parser.getCurrentName();
                parser.nextToken();
                
                if("FileVersion".equals(strField))
                {
                    int iFileVersion = parser.getIntValue();
                    // A stream in a newer format is refused instead of being half-read; the
                    // exception is caught below, and load returns false.
                    if(iFileVersion > latestVersion){
                        throw new FileVersionException("Newer file version");
                    }
                }
                else if("Date".equals(strField))
                    realmSet$date(new Date(parser.getLongValue()));
                else if("Books".equals(strField))
                {
                    // Array elements are appended in stream order, without sorting or removing
                    // duplicates.
                    while (parser.nextToken() != JsonToken.END_ARRAY) {
                        realmGet$marrBooks().add(parser.getText());
                    }
                }
                else if("Videos".equals(strField))
                {
                    while (parser.nextToken() != JsonToken.END_ARRAY) {
                        realmGet$marrVideos().add(parser.getText());
                    }
                }
                else if("Tracts".equals(strField))
                {
                    while (parser.nextToken() != JsonToken.END_ARRAY) {
                        realmGet$marrTracts().add(parser.getText());
                    }
                }
                else if("Broschures".equals(strField))
                {
                    while (parser.nextToken() != JsonToken.END_ARRAY) {
                        realmGet$marrBroschures().add(parser.getText());
                    }
                }
                else if("Other".equals(strField))
                {
                    while (parser.nextToken() != JsonToken.END_ARRAY) {
                        realmGet$marrOther().add(parser.getText());
                    }
                }
                else if("Movies".equals(strField))
                {
                    while (parser.nextToken() != JsonToken.END_ARRAY) {
                        realmGet$marrMovies().add(parser.getText());
                    }
                }
                else if("Magazines".equals(strField)){
                    int iKey;
                    String strLabel;
                    String strSubField;
                    strLabel = null;
                    iKey = -1;

                    // K and N may come in either order. Once both are set, the entry is added and
                    // both markers reset, so K 201902 followed by N "x" stores (201902, "x").
                    // Because -1 also marks a key that has not been read yet, an entry whose key
                    // is -1 is never stored.
                    while (parser.nextToken() != JsonToken.END_OBJECT) {
                        strSubField = parser.getCurrentName();
                        parser.nextToken();

                        if("K".equals(strSubField)) iKey = parser.getIntValue();
                        else if("N".equals(strSubField)) strLabel = parser.getText();
                        else
                            throw new IllegalStateException("Unrecognized field '"+strField+"'!");

                        if(iKey != -1 && strLabel != null){
                            realmGet$magazineMap().add(new AliasesMap(iKey, strLabel));
                            strLabel = null;
                            iKey = -1;
                        }
                    }
                }
                else if("Watchtower".equals(strField)){
                    int iKey;
                    String strLabel;
                    String strSubField;
                    strLabel = null;
                    iKey = -1;

                    while (parser.nextToken() != JsonToken.END_OBJECT) {
                        strSubField = parser.getCurrentName();
                        parser.nextToken();

                        if("K".equals(strSubField)) iKey = parser.getIntValue();
                        else if("N".equals(strSubField)) strLabel = parser.getText();
                        else
                            throw new IllegalStateException("Unrecognized field '"+strField+"'!");

                        if(iKey != -1 && strLabel != null){
                            realmGet$watchtowerMap().add(new AliasesMap(iKey, strLabel));
                            strLabel = null;
                            iKey = -1;
                        }
                    }
                }
                else if("Awake".equals(strField)){
                    int iKey;
                    String strLabel;
                    String strSubField;
                    strLabel = null;
                    iKey = -1;

                    while (parser.nextToken() != JsonToken.END_OBJECT) {
                        strSubField = parser.getCurrentName();
                        parser.nextToken();

                        if("K".equals(strSubField)) iKey = parser.getIntValue();
                        else if("N".equals(strSubField)) strLabel = parser.getText();
                        else
                            throw new IllegalStateException("Unrecognized field '"+strField+"'!");

                        if(iKey != -1 && strLabel != null){
                            realmGet$awakeMap().add(new AliasesMap(iKey, strLabel));
                            strLabel = null;
                            iKey = -1;
                        }
                    }
                }
                else
                    throw new IllegalStateException("Unrecognized field '"+strField+"'!");

            }
            
            // With bWithinTransaction true the Realm must be in a transaction at this point, and
            // with false it must not be. A mismatch throws and goes through the same cancel, log
            // and false path.
            if(realm.isInTransaction() != bWithinTransaction){
                throw new RuntimeException();
            }
            
            if(!bExternalTransaction && bWithinTransaction)
                realm.commitTransaction();
            
            HelpFunctions.debugLoading("End loading publications");
            
            return true;
        }
        catch (Exception e) {
            // Cancelling only the transaction this method opened rolls the managed lists back to
            // their state before the clearing above; a caller's transaction is left for the caller
            // to handle.
            if(!bExternalTransaction && bWithinTransaction)
                realm.cancelTransaction();
            
            LogToSD.write("PublicationManager.load", "Exception cought: " + e.getMessage() + (e.getCause() != null ? e.getCause().toString() : ""));
            LogToSD.write("PublicationManager.load", HelpFunctions.getStackTrace(e));
            
            return false;
        }
        finally {
            // Balances the getDefaultInstance call above on every path, including early failures.
            realm.close();
        }
    }
    
    /**
     * Returns the stored record from the given Realm, creating it with key 1 when none exists. If
     * no transaction is open and no row is found, a refresh is tried first so that a row committed
     * on another thread becomes visible. Creation joins the caller's transaction when one is open;
     * otherwise it opens and commits its own.
     */
    public static PublicationManager getInstance(Realm r){
        PublicationManager pui = null;
        
        try{
            instanceLock.lock();
            pui = r.where(PublicationManager.class).findFirst();
            if(pui == null && !r.isInTransaction()){
                r.refresh();
                pui = r.where(PublicationManager.class).findFirst();
            }

            if(pui == null){
                boolean bExternalTransaction = r.isInTransaction();

                if(!bExternalTransaction)
                    r.beginTransaction();

                pui = r.createObject(PublicationManager.class,1);

                if(!bExternalTransaction)
                    r.commitTransaction();
            }

        } finally{
            // Released in finally so that an exception from the query or from createObject does
            // not leave later callers blocked.
            instanceLock.unlock();
        }

        return pui;
    }
    
    /**
     * Parses the stream into a new detached instance and, only if that succeeds, folds it into
     * this record in one write. Returns load's result; when it is false, this record is left
     * untouched.
     */
    public boolean merge(final JsonParser parser)
    {
        boolean success = false;
        HelpFunctions.syncLog("Data 7");
        final PublicationManager rhs = new PublicationManager();
        
        // false means load neither opens nor expects a transaction, which fits a detached instance
        // that is not stored in the Realm.
        success = rhs.load(parser, false);
        
        if(success)
        {
            RealmHelper.write(new RealmHelper.Writer() {
                @Override
                public void write() {
                    int iAliasAwakeID;
                    boolean bFoundMatch = false;
                    int index = 0;
                    // For each incoming alias, the first local entry with the same key is
                    // replaced, otherwise the alias is appended. For example, an incoming 201902
                    // overwrites a local 201902, while a local 201904 with no incoming match
                    // stays.
                    for(index = 0; index < rhs.realmGet$awakeMap().size(); index++)
                    {
                        iAliasAwakeID = rhs.realmGet$awakeMap().get(index).realmGet$id();
                        bFoundMatch = false;
                        // Replace all old aliases to new ones
                        for(int i = 0; i < realmGet$awakeMap().size(); i++)
                        {
                            if(realmGet$awakeMap().get(i).realmGet$id() == iAliasAwakeID)
                            {
                                realmGet$awakeMap().set(i,rhs.realmGet$awakeMap().get(index));
                                bFoundMatch = true;
                                break;
                            }
                        }
                        if(!bFoundMatch){
                            realmGet$awakeMap().add(rhs.realmGet$awakeMap().get(index));
                        }
                    }

                    for(index = 0; index < rhs.realmGet$watchtowerMap().size(); index++){
                        iAliasAwakeID = rhs.realmGet$watchtowerMap().get(index).realmGet$id();
                        bFoundMatch = false;
                        for(int i = 0; i < realmGet$watchtowerMap().size(); i++){
                            if(realmGet$watchtowerMap().get(i).realmGet$id() == iAliasAwakeID)
                            {
                                realmGet$watchtowerMap().set(i, rhs.realmGet$watchtowerMap().get(index));
                                bFoundMatch = true;
                                break;
                            }
                        }
                        
                        if(!bFoundMatch){
                            realmGet$watchtowerMap().add(rhs.realmGet$watchtowerMap().get(index));
                        }
                    }

                    for(index = 0; index < rhs.realmGet$magazineMap().size(); index++){
                        iAliasAwakeID = rhs.realmGet$magazineMap().get(index).realmGet$id();
                        bFoundMatch = false;
                        for(int i = 0; i < realmGet$magazineMap().size(); i++){
                            if(realmGet$magazineMap().get(i).realmGet$id() == iAliasAwakeID)
                            {
                                realmGet$magazineMap().set(i, rhs.realmGet$magazineMap().get(index));
                                bFoundMatch = true;
                                break;
                            }
                        }

                        if(!bFoundMatch){
                            realmGet$magazineMap().add(rhs.realmGet$magazineMap().get(index));
                        }
                    }

                    // Names are united through a TreeSet, so duplicates collapse and the rebuilt
                    // list follows natural String order, e.g. "Item 10" before "Item 2", rather
                    // than the comparator used by sort.
                    TreeSet<String> tArray;
                    tArray = new TreeSet<>();
                    for(String s : realmGet$marrBooks())
                        tArray.add(s);

                    for(String s : rhs.realmGet$marrBooks())
                        tArray.add(s);

                    // The list is emptied and rebuilt from the set, so local names missing from
                    // the stream are kept and a merge never removes a name.
                    realmGet$marrBooks().deleteAllFromRealm();
                    for(String s : tArray)
                        realmGet$marrBooks().add(s);

                    tArray = new TreeSet<>();
                    for(String s : realmGet$marrVideos())
                        tArray.add(s);

                    for(String s : rhs.realmGet$marrVideos())
                        tArray.add(s);

                    realmGet$marrVideos().deleteAllFromRealm();
                    for(String s : tArray)
                        realmGet$marrVideos().add(s);

                    tArray = new TreeSet<>();
                    for(String s : realmGet$marrTracts())
                        tArray.add(s);

                    for(String s : rhs.realmGet$marrTracts())
                        tArray.add(s);

                    realmGet$marrTracts().deleteAllFromRealm();
                    for(String s : tArray)
                        realmGet$marrTracts().add(s);

                    tArray = new TreeSet<>();
                    for(String s : realmGet$marrBroschures())
                        tArray.add(s);

                    for(String s : rhs.realmGet$marrBroschures())
                        tArray.add(s);

                    realmGet$marrBroschures().deleteAllFromRealm();
                    for(String s : tArray)
                        realmGet$marrBroschures().add(s);

                    tArray = new TreeSet<>();
                    for(String s : realmGet$marrOther())
                        tArray.add(s);

                    for(String s : rhs.realmGet$marrOther())
                        tArray.add(s);

                    realmGet$marrOther().deleteAllFromRealm();
                    for(String s : tArray)
                        realmGet$marrOther().add(s);

                    tArray = new TreeSet<>();
                    for(String s : realmGet$marrMovies())
                        tArray.add(s);

                    for(String s : rhs.realmGet$marrMovies())
                        tArray.add(s);

                    realmGet$marrMovies().deleteAllFromRealm();
                    for(String s : tArray)
                        realmGet$marrMovies().add(s);


                    // Stamped with the merge time; the Date field read from the stream into the
                    // detached instance is not copied over.
                    realmSet$date(new Date());
                }
            });
        }
        
        HelpFunctions.syncLog("Data 8");
        
        return success;
    }
    
    /**
     * Sorts in place with Collections.sort, which writes the new order back through the list; for
     * a managed RealmList that requires an open write, as in addPublication.
     */
    private void sort(List<String> list)
    {
        Collections.sort(list, new AlphanumRealmStringComparator());
    }
    /**
     * @return the id
     */
    @Override
    public long realmGet$id() {
        // Plain field accessors satisfy the proxy interface; the rest of the class calls these
        // accessors instead of touching the fields directly.
        return id;
    }

    /**
     * @param id the id to set
     */
    @Override
    public void realmSet$id(long id) {
        this.id = id;
    }

    /**
     * @return the date
     */
    @Override
    public Date realmGet$date() {
        return date;
    }

    /**
     * @param date the date to set
     */
    @Override
    public void realmSet$date(Date date) {
        // Called from inside the write blocks above, so when the object is managed the new date is
        // stored as part of that write.
        this.date = date;
    }

    /**
     * @return the marrBooks
     */
    @Override
    public RealmList<String> realmGet$marrBooks() {
        return marrBooks;
    }

    /**
     * @param marrBooks the marrBooks to set
     */
    @Override
    public void realmSet$marrBooks(RealmList<String> marrBooks) {
        // Within this class, list references are replaced only by the constructor when a list is
        // missing; every other method changes the lists in place.
        this.marrBooks = marrBooks;
    }

    /**
     * @return the marrTracts
     */
    @Override
    public RealmList<String> realmGet$marrTracts() {
        return marrTracts;
    }

    /**
     * @param marrTracts the marrTracts to set
     */
    @Override
    public void realmSet$marrTracts(RealmList<String> marrTracts) {
        this.marrTracts = marrTracts;
    }

    /**
     * @return the marrVideos
     */
    @Override
    public RealmList<String> realmGet$marrVideos() {
        return marrVideos;
    }

    /**
     * @param marrVideos the marrVideos to set
     */
    @Override
    public void realmSet$marrVideos(RealmList<String> marrVideos) {
        this.marrVideos = marrVideos;
    }

    /**
     * @return the marrBroschures
     */
    @Override
    public RealmList<String> realmGet$marrBroschures() {
        return marrBroschures;
    }

    /**
     * @param marrBroschures the marrBroschures to set
     */
    @Override
    public void realmSet$marrBroschures(RealmList<String> marrBroschures) {
        this.marrBroschures = marrBroschures;
    }

    /**
     * @return the marrOther
     */
    @Override
    public RealmList<String> realmGet$marrOther() {
        return marrOther;
    }

    /**
     * @param marrOther the marrOther to set
     */
    @Override
    public void realmSet$marrOther(RealmList<String> marrOther) {
        this.marrOther = marrOther;
    }

    /**
     * @return the marrMovies
     */
    @Override
    public RealmList<String> realmGet$marrMovies() {
        return marrMovies;
    }

    /**
     * @param marrMovies the marrMovies to set
     */
    @Override
    public void realmSet$marrMovies(RealmList<String> marrMovies) {
        this.marrMovies = marrMovies;
    }

    /**
     * @return the awakeMap
     */
    @Override
    public RealmList<AliasesMap> realmGet$awakeMap() {
        // Read by getMagazineAlias, setMagazineAlias, save, load and merge; its entries are
        // AliasesMap objects keyed by the month key.
        return awakeMap;
    }

    /**
     * @param awakeMap the awakeMap to set
     */
    @Override
    public void realmSet$awakeMap(RealmList<AliasesMap> awakeMap) {
        this.awakeMap = awakeMap;
    }

    /**
     * @return the watchtowerMap
     */
    @Override
    public RealmList<AliasesMap> realmGet$watchtowerMap() {
        return watchtowerMap;
    }

    /**
     * @param watchtowerMap the watchtowerMap to set
     */
    @Override
    public void realmSet$watchtowerMap(RealmList<AliasesMap> watchtowerMap) {
        this.watchtowerMap = watchtowerMap;
    }

    /**
     * @return the magazineMap
     */
    @Override
    public RealmList<AliasesMap> realmGet$magazineMap() {
        return magazineMap;
    }

    /**
     * @param magazineMap the magazineMap to set
     */
    @Override
    public void realmSet$magazineMap(RealmList<AliasesMap> magazineMap) {
        // Like the other list setters, this is called only from the constructor, when magazineMap
        // is still null.
        this.magazineMap = magazineMap;
    }
}
