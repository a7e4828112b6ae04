/*
 * Realm-stored entry holding a name, an hour count and a flag. It can be copied from another
 * entry, read from a binary stream, or written to JSON and read back. In JSON it is an object
 * under key "S" with fields H, N and B. Every load and save path logs a failure and rethrows it.
 */
package com.caldanix.fieldservice.internal.report;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.caldanix.fieldservice.utils.LogToSD;
import com.caldanix.fieldservice.utils.ObjectDataInputStream;

import io.realm.RealmObject;

public class SchoolInfoItem extends RealmObject
{
	//variables
	//---------
	public String msName;
	public int miHours;
	public boolean mbCanHaveMoreThanAmmount;

	//ctor
	//----
	public SchoolInfoItem()
	{
		msName = null;
		miHours = 0;
		// The default and the text-and-hours constructors set the flag to true; only the copy
		// constructor carries over the source's value.
		mbCanHaveMoreThanAmmount = true;
	}

	public SchoolInfoItem(SchoolInfoItem schoolInfoItem)
	{
		msName = schoolInfoItem.msName;
		miHours = schoolInfoItem.miHours;
		mbCanHaveMoreThanAmmount = schoolInfoItem.mbCanHaveMoreThanAmmount;
	}

	public SchoolInfoItem(String text, int hours)
	{
		msName = text;
		miHours = hours;
		mbCanHaveMoreThanAmmount = true;

	}

	public String realmGet$msName() { return msName; }
	public int realmGet$miHours() { return miHours; }

	public void loadFromDataStream(ObjectDataInputStream in) throws Exception
	{
		try
		{
			// The fields are read as hours, then name, then flag, so the stream must have been
			// written in exactly that order.
			miHours = in.readInt();
			msName = in.readString();
			mbCanHaveMoreThanAmmount = in.readBoolean();
		}
		catch (Exception e)
		{
			LogToSD.write("MonthReport.loadFromDataStream 1", e.getMessage());
			throw e;
		}
	}

	public void saveToFileRaw(JsonGenerator jsonGen) throws Exception
	{
		try
		{
			jsonGen.writeObjectFieldStart("S");
				jsonGen.writeNumberField("H",miHours);
				jsonGen.writeStringField("N", msName);
				jsonGen.writeBooleanField("B", mbCanHaveMoreThanAmmount);
			jsonGen.writeEndObject();
		}
		catch (Exception e)
		{
			LogToSD.write("SchoolInfoItem.saveToFileRaw 1", e.getMessage());
			throw e;
		}
	}

	public void loadFromFileRaw(JsonParser parser) throws Exception
	{
		try
		{
			String field;
			// The START_OBJECT token is consumed without being checked, so the caller must already
			// have read the "S" field name.
			parser.nextToken(); //START_OBJECT

			while (JsonToken.END_OBJECT != parser.nextToken())
			{
				field = parser.getCurrentName();
				parser.nextToken(); // value
				if ("H".equals(field))
				{
					miHours = parser.getIntValue();
				}
				else if ("N".equals(field))
				{
					// A JSON null becomes a Java null rather than the text "null", matching what
					// writeStringField emits for a null name.
					msName = parser.getCurrentToken() == JsonToken.VALUE_NULL ? null : parser.getText();
				}
				else if ("B".equals(field))
				{
					mbCanHaveMoreThanAmmount = parser.getBooleanValue();
				}
				else
				{
					// Any key other than H, N or B aborts the load. Keys that are missing simply
					// leave their current values in place.
					throw new IllegalStateException("Unrecognized field '" + field + "'!");
				}
			}
		}
		catch (Exception e)
		{
			LogToSD.write("SchoolInfoItem.loadFromFileRaw 1", e.getMessage());
			throw e;
		}
	}
}
