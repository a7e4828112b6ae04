/*
 * Keeps a persistent log of deletions, each holding a numeric id or a string, the time it was
 * recorded and a type code, in the private file Deletion.bin encoded as Smile binary JSON. The
 * single instance is created with a context, loads that file at once and drops entries older than
 * two weeks. Every deleteItem, deletePersonItem or deleteString call appends one entry and
 * rewrites the whole file, while removeFromList drops an entry in memory only, without saving.
 * merge replays entries against a Realm inside one write block, removing matching objects through
 * MinistryManager and PublicationManager.
 */
package com.caldanix.fieldservice.internal.ministry;

import android.content.Context;

import com.fasterxml.jackson.core.JsonEncoding;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.dataformat.smile.SmileFactory;
import com.caldanix.fieldservice.helpfunctions.HelpFunctions;
import com.caldanix.fieldservice.internal.report.PublicationManager;
import com.caldanix.fieldservice.realm.RealmHelper;
import com.caldanix.fieldservice.utils.FileVersionException;
import com.caldanix.fieldservice.utils.LogToSD;
import com.caldanix.fieldservice.utils.PerfToSD;
import com.caldanix.fieldservice.utils.StorageUtils;

import io.realm.Realm;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class DeletionManager {
	/**
	 * Created once by getInstance, so the context given on the first call is the one kept;
	 * contexts passed later are ignored.
	 */
	static DeletionManager instance;
	private final Context context;

	/**
	 * Entries keep insertion order and are never deduplicated, so deleting the same id twice
	 * stores two entries.
	 */
	private ArrayList<DeletedItem> mlstDeletedItems;
	/**
	 * iID is -1 for string entries, which carry sString instead; eDeleteType is 1 territory, 2
	 * street, 3 address, 4 visit, 5 person, and 6 to 14 are the string kinds handled in merge.
	 */
	static class DeletedItem
	{
		long iID = 0;
		long lDate = 0;
		int eDeleteType = 0;
		String sString;
	}

	@SuppressWarnings("unused")
	private DeletionManager()
	{
		mlstDeletedItems = new ArrayList<>();
		this.context = null;
	}
	/**
	 * Reads Deletion.bin right away, so the first getInstance call does file I/O.
	 */
	private DeletionManager(Context context) {
		this.context = context;
		mlstDeletedItems = new ArrayList<>();
		load();
	}

	public static DeletionManager getInstance(Context context)
	{
		if (instance == null){
			instance = new DeletionManager(context);
		}
		return instance;
	}

	/**
	 * Each delete overload records the id, the current time in milliseconds and its type code,
	 * then rewrites the entire file through save().
	 */
	public void deleteItem(Visit theVisit) {
		DeletedItem deletedItem = new DeletedItem();
		deletedItem.iID = theVisit.getId();
		deletedItem.lDate = System.currentTimeMillis();
		deletedItem.eDeleteType = 4;
		mlstDeletedItems.add(deletedItem);
		save();
	}

	public void deleteItem(Territory theItem)
	{
		DeletedItem deletedItem = new DeletedItem();
		deletedItem.iID = theItem.getId();
		deletedItem.lDate = System.currentTimeMillis();
		deletedItem.eDeleteType = 1;
		mlstDeletedItems.add(deletedItem);
		save();
	}
	/**
	 * Takes a bare id; type 5 pairs with removeFromList(Person) and with case 5 in merge.
	 */
	public void deletePersonItem(long id)
	{
		DeletedItem deletedItem = new DeletedItem();
		deletedItem.iID = id;
		deletedItem.lDate = System.currentTimeMillis();
		deletedItem.eDeleteType = 5;
		mlstDeletedItems.add(deletedItem);
		save();
	}

	public void deleteItem(Address theItem)
	{
		DeletedItem deletedItem = new DeletedItem();
		deletedItem.iID = theItem.getId();
		deletedItem.lDate = System.currentTimeMillis();
		deletedItem.eDeleteType = 3;
		mlstDeletedItems.add(deletedItem);
		save();
	}

	public void deleteItem(Street theStreet) {
		DeletedItem deletedItem = new DeletedItem();
		deletedItem.iID = theStreet.getId();
		deletedItem.lDate = System.currentTimeMillis();
		deletedItem.eDeleteType = 2;
		mlstDeletedItems.add(deletedItem);
		save();
	}

	/**
	 * iID -1 makes save(JsonGenerator) write sString in the id slot; merge acts on the string only
	 * for types 6 to 14.
	 */
	public void deleteString(String sString, int deleteType) {
		DeletedItem deletedItem = new DeletedItem();
		deletedItem.iID = -1;
		deletedItem.lDate = System.currentTimeMillis();
		deletedItem.eDeleteType = deleteType;
		deletedItem.sString = sString;
		mlstDeletedItems.add(deletedItem);
		save();
	}

	/**
	 * Drops the first type 1 entry with this id only if the deletion is older than the item's last
	 * update, so a later edit wins; for example, deleted at 1000 and updated at 1500 removes the
	 * entry, updated at 900 keeps it. Nothing is saved, and this is returned so calls can be
	 * chained.
	 */
	public DeletionManager removeFromList(Territory theTerritory) {
		DeletedItem deleteThis = null;
		for(DeletedItem del : mlstDeletedItems){
			if (del.eDeleteType == 1 && del.iID == theTerritory.getId() && (del.lDate < theTerritory.getLastUpdated()
					.getTime())){
				deleteThis = del;
				break;
			}
		}
		if (deleteThis != null){
			mlstDeletedItems.remove(deleteThis);
		}
		return this;
	}

	/**
	 * Same rule as the Territory overload, but with type 3 and the address's last edited time.
	 */
	public DeletionManager removeFromList(Address theAddress) {
		DeletedItem deleteThis = null;
		for(DeletedItem del : mlstDeletedItems){
			if (del.eDeleteType == 3 && del.iID == theAddress.getId() && (del.lDate < theAddress.getLastEdited()
					.getTime())){
				deleteThis = del;
				break;
			}
		}
		if (deleteThis != null){
			mlstDeletedItems.remove(deleteThis);
		}
		return this;
	}

	/**
	 * Same rule with type 2 and the street's last edited time.
	 */
	public DeletionManager removeFromList(Street theStreet) {
		DeletedItem deleteThis = null;
		for(DeletedItem del : mlstDeletedItems){
			if (del.eDeleteType == 2 && del.iID == theStreet.getId() && (del.lDate < theStreet.getLastEdited()
					.getTime())){
				deleteThis = del;
				break;
			}
		}
		if (deleteThis != null){
			mlstDeletedItems.remove(deleteThis);
		}
		return this;
	}

	/**
	 * Compares against the visit's own date rather than an edit time.
	 */
	public DeletionManager removeFromList(Visit visit) {
		DeletedItem deleteThis = null;
		for(DeletedItem del : mlstDeletedItems){
			if (del.eDeleteType == 4 && del.iID == visit.getId() && (del.lDate < visit.getDate().getTime())){
				deleteThis = del;
				break;
			}
		}
		if (deleteThis != null){
			mlstDeletedItems.remove(deleteThis);
		}
		return this;
	}

	/**
	 * Same rule with type 5 and the person's last update time.
	 */
	public DeletionManager removeFromList(Person person) {
		DeletedItem deleteThis = null;
		for(DeletedItem del : mlstDeletedItems){
			if (del.eDeleteType == 5 && del.iID == person.getId() && (del.lDate < person.getLastUpdate().getTime())){
				deleteThis = del;
				break;
			}
		}
		if (deleteThis != null){
			mlstDeletedItems.remove(deleteThis);
		}
		return this;
	}


	/**
	 * Matches on type and string alone, with no date check; string must not be null because equals
	 * is called on it, while an entry whose sString is null simply does not match.
	 */
	public DeletionManager removeFromList(String string, int type) {
		DeletedItem deleteThis = null;

		for (DeletedItem del : mlstDeletedItems) {
			if (del.eDeleteType == type && string.equals(del.sString)) {
				deleteThis = del;
				break;
			}
		}

		if (deleteThis != null) {
			mlstDeletedItems.remove(deleteThis);
		}

		return this;
	}


	/**
	 * Replaces the file with the current list and returns the result of save(JsonGenerator), or
	 * false if opening or closing the stream throws.
	 */
	private boolean save() {
		boolean bResult = false;
		try {
			FileOutputStream outputStream = this.context.openFileOutput("Deletion.bin", Context.MODE_PRIVATE);
			SmileFactory f = new SmileFactory();
			JsonGenerator g = f.createGenerator(outputStream, JsonEncoding.UTF8);
			
			bResult = save(g);
			outputStream.flush();
			g.close();
			outputStream.close();
		} catch (Exception e) {
			LogToSD.write("DeletionManager.save", "Exception cought: " + e.getMessage() +
					((e.getCause() != null) ? e.getCause().toString() : ""));
			LogToSD.write("Stacktrace", HelpFunctions.getStackTrace(e));
		}

		return bResult;
	}

	/**
	 * Same as save() but writes through the caller's context instead of the stored one.
	 */
	public boolean save(Context theContext)
	{
		boolean bResult = false;
		try {
			FileOutputStream outputStream = theContext.openFileOutput("Deletion.bin", Context.MODE_PRIVATE);
			SmileFactory f = new SmileFactory();
			JsonGenerator g = f.createGenerator(outputStream, JsonEncoding.UTF8);

			bResult = save(g);
			outputStream.flush();
			g.close();
			outputStream.close();
		} catch (Exception e) {
			LogToSD.write("DeletionManager.save", "Exception cought: " + e.getMessage() +
					((e.getCause() != null) ? e.getCause().toString() : ""));
			LogToSD.write("Stacktrace", HelpFunctions.getStackTrace(e));
		}

		return bResult;
	}
	

	/**
	 * The layout is an object holding FileVersion and a flat "Del" array of triples in the order
	 * id, date, type, where entries with id -1 hold their sString in place of the id.
	 * load(JsonParser) reads them back by position, so the order must stay the same in both places.
	 */
	public boolean save(JsonGenerator g) {
		try{
			PerfToSD.start();
			
			g.writeStartObject();
			// load(JsonParser) rejects any file whose version is higher than this value.
			g.writeNumberField("FileVersion", getLatestFileVersion());
			
			g.writeArrayFieldStart("Del");
			for(DeletedItem item : mlstDeletedItems){
				if (item.iID == -1) {
					g.writeString(item.sString);
				} else {
					g.writeNumber(item.iID);
				}
				g.writeNumber(item.lDate);
				g.writeNumber(item.eDeleteType);
			}
			g.writeEndArray();
			
			g.writeEndObject();
			// Only flushes; the caller owns and closes the generator and the stream.
			g.flush();
			
			PerfToSD.stop("Save file");
		}
		catch (Exception e) {
			LogToSD.write("DeletionManager.save", "Exception cought: " + e.getMessage() +
			 ((e.getCause() != null) ? e.getCause().toString() : ""));
			LogToSD.write("Stacktrace", HelpFunctions.getStackTrace(e));
			return false;
		}
		
		return true;
	}
	
	/**
	 * Returns false when no file exists, leaving the list empty.
	 */
	private boolean load(){
		boolean bResult = false;
		FileInputStream inputStream = null;
		JsonParser parser = null;
		try {
			// Checking existence first avoids the exception openFileInput would throw before the
			// file has ever been written.
			File file = new File(this.context.getFilesDir() + "/Deletion.bin"); 
			if (file.exists()) {
				SmileFactory f = new SmileFactory();
				inputStream = this.context.openFileInput("Deletion.bin");

				if (inputStream != null) {
					parser = f.createParser(inputStream);
					
					bResult = load(parser);

					// Runs whether or not parsing succeeded, so any entries read before an error
					// are still pruned by age.
					removeOldValues();
				}
			}

		} catch (Exception e) {
			LogToSD.write("DeletionManager.load", "Exception cought: " + e.getMessage() +
					 ((e.getCause() != null) ? e.getCause().toString() : ""));
			LogToSD.write("DeletionManager.load", HelpFunctions.getStackTrace(e));
		}
		finally{
			if (inputStream != null){
				try{
					inputStream.close();
				}
				catch(Exception e){}
			}
			if (parser != null){
				try{
					parser.close();
				}
				catch(Exception e){}
			}
		}
		return bResult;
	}
	
	/**
	 * Clears the list first, so the parsed content replaces it rather than adding to it; returns
	 * false and logs on any exception, keeping the entries read up to that point.
	 */
	public boolean load(JsonParser p)
    {
        try
        {
            if (mlstDeletedItems == null)
            {
            	mlstDeletedItems = new ArrayList<>();
            }
            else
            {
            	mlstDeletedItems.clear();
            }
            

            int iCurrentFileVersion = getLatestFileVersion();
            // Stays 1 when the stream has no FileVersion field.
            int iFileVersion = 1;
            // Consumes START_OBJECT so the loop starts on the first field name.
            p.nextToken();

            while(p.nextToken() != JsonToken.END_OBJECT)
            {
            	long nfiid = -1;
            	long nfDate = -1;
            	int nfDelType = 0;
            	String sFieldName = p.getCurrentName();
                // move from field name to field value
                p.nextToken();
                if ("FileVersion".equals(sFieldName)) {
                    iFileVersion = p.getIntValue();

                    // Stop file is of a newer version
                    if (iFileVersion > iCurrentFileVersion)
                    {
                        throw new FileVersionException("Newer file version");
                    }
                }
                else if ("Del".equals(sFieldName)) {
                    while (p.nextToken() != JsonToken.END_ARRAY) {
                        String sString = null;
                        // A number token is the id, any other token is read as the string; for
                        // example, the triple "x", 5000, 7 gives iID -1, sString "x", lDate 5000
                        // and type 7.
                        if (p.getCurrentToken() == JsonToken.VALUE_NUMBER_INT) {
                            nfiid = p.getLongValue();
                        } else {
                            nfiid = -1;
                            sString = p.getValueAsString();
                        }
                        // Reads the date and type by position right after the id, matching the
                        // write order in save(JsonGenerator).
                        p.nextToken();

                        nfDate = p.getLongValue();
                        p.nextToken();
                        
                        nfDelType = p.getIntValue();
                        
                        // Entries without id or sString, date or type are skipped
                        if ((nfiid != -1 || sString != null) && (nfDate != -1) && (nfDelType != 0) )
                        {
                        	DeletedItem nItem = new DeletedItem(); 
                			nItem.iID = nfiid;
                			nItem.sString = sString;
                			nItem.lDate = nfDate;
                			nItem.eDeleteType = nfDelType;
                			mlstDeletedItems.add(nItem);
                        }
                    }
                }
                else
                {
                    // unknown field, abort loading
                    throw new Exception("Fieldname is null");
                }
            }

            
            return true;
        }
        catch(Exception e)
        {
            LogToSD.write("DeletionManager.load", "Exception cought: " + e.getMessage() +
                    ((e.getCause() != null) ? e.getCause().toString() : ""));
            LogToSD.write("DeletionManager.load", HelpFunctions.getStackTrace(e));
            return false;
        }
    }

	/**
	 * Parses a foreign stream into a throwaway manager and applies its entries, leaving this
	 * instance's list and file untouched.
	 */
	public boolean merge(final Realm realm, JsonParser parser){
		final DeletionManager other = new DeletionManager();
		other.load(parser);
		return merge(realm, other.mlstDeletedItems);
	}
	
	/**
	 * Replays this instance's own list.
	 */
	public boolean merge(final Realm realm){
		return merge(realm, mlstDeletedItems);
	}
	
	/**
	 * Applies every entry inside one RealmHelper.write block and always returns true; each case
	 * acts only on the first matching object, and unknown type codes are skipped.
	 */
	private boolean merge(final Realm realm, final ArrayList<DeletedItem> lstDeletedItems)
	{
		RealmHelper.write(new RealmHelper.Writer() {
			@Override
			public void write() {
				final MinistryManager manager = MinistryManager.getInstance(realm);
				
				Date dL;
				for(DeletedItem del : lstDeletedItems){
					dL = new Date(del.lDate);
					switch(del.eDeleteType){
					case 1:
						for(Territory territory : manager.getTerritories(realm)){
							if (territory.getId() == del.iID){
								// The territory card file is deleted only when its absolute path
								// contains the app's ministry directory.
								File f = new File(territory.getTerritoryCard());
								try {
									if (f.exists() && f.getAbsolutePath().contains(StorageUtils.getMinistryAssistantDirectory(context))) {
										f.delete();
									}
								} catch (Exception e1) {
									e1.printStackTrace();
								}
								
								manager.removeTerritoryNoSync(realm, territory);
								break;
							}
						}
						break;
					case 2:
						// foundStreet lets the search break out of both loops after the first
						// match.
						for (Territory territory : manager.getTerritories(realm)) {
							boolean foundStreet = false;
							for (Street street : territory.getStreets()) {
								if (street.getId() == del.iID) {
									
									foundStreet = true;
									territory.removeStreetNoSync(street);
									break;
								}
							}
							if (foundStreet) {
								break;
							}
						}
						break;
					case 3:

						// found carries the match out of the address, street and territory loops.
						for (Territory territory : manager.getTerritories(realm)) {

							boolean found = false;
							for (Street street : territory.getStreets()) {

								for (Address address : street.getAddresses()) {
									if (address.getId() == del.iID) {
										found = true;
										street.removeAddressNoDelete(address);
										break;
									}
								}
								if (found)
									break;
							}
							if (found)
								break;
						}
						break;
					case 4:
						// Same pattern one level deeper, searching visits within addresses.
						for (Territory territory : manager.getTerritories(realm)) {

							boolean found = false;

							for (Street street : territory.getStreets()) {
								for (Address address : street.getAddresses()) {
									for (Visit visit : address.getVisits()) {
										if (visit.getId() == del.iID) {
											found = true;
											address.removeVisitNoSync(visit);
											break;
										}
									}
									if (found)
										break;
								}
								if (found)
									break;
							}
							if (found)
								break;
						}
						break;
					case 5:
						for(Person person : manager.getPersons(realm)){
							if (person.getId() == del.iID) {
								// A person still referenced as householder by a Visit is kept with
								// its flags and priority cleared and that visit set to type 4;
								// otherwise the person is removed.
								Visit visit = personExistInTerritory(realm, person);
								if (null != visit) {
									person.setReturnVisit(false);
									person.setBibleStudy(false);
									person.setMagazineRoute(false);
									person.setFavorite(false);
									person.setPriority(0);
									visit.setType(4);
								} else {
									MinistryManager.getInstance(realm).removePersonNoSync(realm, person.getId());
								}
								break;
							}
						}
						break;
					case 6:
						// Types 6 to 8 remove cities, a scripture and a suburb by name; types 9 to
						// 14 delete publications, passing PublicationManager its own kind code.
						MinistryManager.getInstance(realm).removeCitiesNoSync(del.sString);
						break;
					case 7:
						MinistryManager.getInstance(realm).removeScripture(del.sString);
						break;
					case 8:
						MinistryManager.getInstance(realm).removeSuburbNoSync(del.sString);
						break;
					case 9:
						PublicationManager.getInstance(realm).deletePublicationNoSync(0, del.sString);
						break;
					case 10:
						PublicationManager.getInstance(realm).deletePublicationNoSync(1, del.sString);
						break;
					case 11:
						PublicationManager.getInstance(realm).deletePublicationNoSync(5, del.sString);
						break;
					case 12:
						PublicationManager.getInstance(realm).deletePublicationNoSync(3, del.sString);
						break;
					case 13:
						PublicationManager.getInstance(realm).deletePublicationNoSync(4, del.sString);
						break;
					case 14:
						PublicationManager.getInstance(realm).deletePublicationNoSync(6, del.sString);
						break;
					}
				}

				// Recounts studies once after all entries are applied, still inside the same write
				// block.
				HelpFunctions.updateNumberOfStudies(realm, context);
			}
		});
		return true;
	}

	/**
	 * Returns the first Visit whose houseHolder equals the person's id, or null.
	 */
	private Visit personExistInTerritory(Realm realm, Person person) {
		return realm.where(Visit.class).equalTo("houseHolder", person.getId()).findFirst();
	}

	/**
	 * Cutoff is now minus two weeks; iterating backwards keeps remove(i) from shifting entries not
	 * yet checked, so an entry recorded 15 days ago is removed and one from 13 days ago stays.
	 */
	private void removeOldValues(){
		
			Calendar c = Calendar.getInstance();
			c.add(Calendar.WEEK_OF_YEAR, -2);
			long lOldDate = c.getTimeInMillis();
			for(int i = mlstDeletedItems.size() - 1;i >= 0;i--){
				if (mlstDeletedItems.get(i).lDate < lOldDate){
					mlstDeletedItems.remove(i);
				}
			}
		
	}
	
	/**
	 * Written to each saved file and used by load(JsonParser) as the highest version it accepts.
	 */
	private int getLatestFileVersion(){
		return 1;
	}
	
	/**
	 * Empties the list and rewrites the file with an empty Del array.
	 */
	public void clear(){
		mlstDeletedItems.clear();
		save();
	}
}
