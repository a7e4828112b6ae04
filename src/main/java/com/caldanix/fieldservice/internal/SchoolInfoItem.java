/*
 * Realm-stored record of a name, an hour count and a flag allowing more than that amount, with
 * binary loading plus JSON save and load. The binary reader expects an int, a string and a boolean
 * in that order. The JSON form is an object under field S with keys H, N and B. Every failure is
 * logged to SD and then rethrown to the caller.
 */
package com.caldanix.fieldservice.internal;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.caldanix.fieldservice.helpfunctions.LogToSD;

import io.realm.RealmObject;

public class SchoolInfoItem extends RealmObject {

	public String msName;

	public int miHours;

	public boolean mbCanHaveMoreThanAmmount;

	/**
	 * Both value constructors set the flag to true by default, and this one also leaves the name
	 * null.
	 */
	public SchoolInfoItem() {
		msName = null;
		miHours = 0;
		mbCanHaveMoreThanAmmount = true;
	}

	public SchoolInfoItem(String sName, int iHours) {
		msName = sName;
		miHours = iHours;
		mbCanHaveMoreThanAmmount = true;
	}

	/**
	 * Copies the three fields into a new object created with new.
	 */
	public SchoolInfoItem(SchoolInfoItem ii) {
		this.msName = ii.msName;
		this.miHours = ii.miHours;
		this.mbCanHaveMoreThanAmmount = ii.mbCanHaveMoreThanAmmount;
	}

	public void loadFromDataStream(ObjectDataInputStream ois) throws Exception {
		try {
			miHours = ois.readInt();
			msName = ois.readString();
			mbCanHaveMoreThanAmmount = ois.readBoolean();
		} catch (Exception e) {
			LogToSD.write("MonthReport.loadFromDataStream 1", e.getMessage());
			throw e;
		}
	}

	public void saveToFileRaw(JsonGenerator jg) throws Exception {
		try {
			jg.writeObjectFieldStart("S");
			jg.writeNumberField("H", miHours);
			jg.writeStringField("N", msName);
			jg.writeBooleanField("B", mbCanHaveMoreThanAmmount);
			jg.writeEndObject();
		} catch (Exception e) {
			LogToSD.write("SchoolInfoItem.saveToFileRaw 1", e.getMessage());
			throw e;
		}
	}

	public void loadFromFileRaw(JsonParser jp) throws Exception {
		try {
			// skip the start of the object
			jp.nextToken();
			while (jp.nextToken() != JsonToken.END_OBJECT) {
				String fieldName = jp.getCurrentName();
				jp.nextToken();
				if ("H".equals(fieldName)) {
					miHours = jp.getIntValue();
				} else if ("N".equals(fieldName)) {
					// A JSON null for N restores a null name instead of the text null.
					msName = jp.getCurrentToken() == JsonToken.VALUE_NULL ? null : jp.getText();
				} else if ("B".equals(fieldName)) {
					mbCanHaveMoreThanAmmount = jp.getBooleanValue();
				} else {
					// An unknown key aborts the load instead of being skipped.
					throw new IllegalStateException("Unrecognized field '" + fieldName + "'!");
				}
			}
		} catch (Exception e) {
			LogToSD.write("SchoolInfoItem.loadFromFileRaw 1", e.getMessage());
			throw e;
		}
	}

}
