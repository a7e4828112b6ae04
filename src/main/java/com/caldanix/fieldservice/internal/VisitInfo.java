/*
 * Keeps the notes for one visit (free-text fields, a date, three integer codes and a study flag)
 * as a Realm object, with three serialized forms: Parceler, a fixed-order binary stream, and
 * compact JSON with short keys. Every setter assigns its field inside a RealmHelper.Writer
 * callback together with isManaged(), whereas the stream and JSON loaders assign the public fields
 * directly. The JSON form leaves out empty strings and any value equal to its default, and the
 * loader relies on the constructor's defaults to fill in what was left out. getVisitDate fills a
 * missing date with the current time.
 */
package com.caldanix.fieldservice.internal;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.caldanix.fieldservice.helpfunctions.LogToSD;
import com.caldanix.fieldservice.helpfunctions.RealmHelper;

import io.realm.RealmObject;

import java.util.Date;

import org.parceler.Parcel;

@Parcel
public class VisitInfo extends RealmObject
{
	/**
	 * saveToFileRaw omits any field equal to these defaults and the constructor restores them on
	 * load, so changing a default changes what omitted fields in saved JSON mean; hasVisitType
	 * also compares against DEFAULT_VISIT_TYPE.
	 */
	private static final int DEFAULT_AGE = 40;
	private static final int DEFAULT_TYPE = 4;
	private static final int DEFAULT_VISIT_TYPE = 5;
    private static final boolean DEFAULT_COUNT_STUDY = false;
	
	public String info;

	public Date visitDate;
	public String scriptures;
	public String publications;
	public String movies;
	public String nextTime;

	public int type;
	public int visitType;
	public int age;
    public boolean countStudy;

	/**
	 * Fields missing from JSON keep these values, since loadFromFileRaw only assigns the keys it
	 * finds.
	 */
	public VisitInfo()
	{
		super();
		
		info = null;
		visitDate = null;
		scriptures = null;
		publications = null;
		movies = null;
		nextTime = null;

		type = DEFAULT_TYPE;
		visitType = DEFAULT_VISIT_TYPE;
		age = DEFAULT_AGE;
        countStudy = DEFAULT_COUNT_STUDY;
	}

    public boolean isCountStudy()
    {
        return countStudy;
    }

    /**
     * Same pattern as every setter here: the assignment runs inside a RealmHelper.Writer callback,
     * and isManaged() is passed along with it.
     */
    public void setCountStudy(final boolean count)
    {
        RealmHelper.write(new RealmHelper.Writer()
        {
            @Override
            public void write()
            {
                countStudy = count;
            }
        }, isManaged());
    }

	public int getVisitType()
	{
		return visitType;
	}

	public void setVisitType(final int type)
	{
        RealmHelper.write(new RealmHelper.Writer()
        {
            @Override
            public void write()
            {
                visitType = type;
            }
        }, isManaged());
	}
	
	public boolean hasVisitType()
	{
		return visitType != DEFAULT_VISIT_TYPE;
	}

	public String getInfo()
	{
		return info;
	}

	public void setInfo(final String info)
	{
        RealmHelper.write(new RealmHelper.Writer()
        {
            @Override
            public void write()
            {
                VisitInfo.this.info = info;
            }
        }, isManaged());
	}

	public int getAge()
	{
		return age;
	}

	public void setAge(final int age)
	{
        RealmHelper.write(new RealmHelper.Writer()
        {
            @Override
            public void write()
            {
                VisitInfo.this.age = age;
            }
        }, isManaged());
	}

	public int getType()
	{
		return type;
	}
	
	public void setType(final int type)
	{
        RealmHelper.write(new RealmHelper.Writer()
        {
            @Override
            public void write()
            {
                VisitInfo.this.type = type;
            }
        }, isManaged());
	}

	/**
	 * A getter with a side effect: when no date is set, the current time is stored through the
	 * same write path as the setters, so the first call fixes the date.
	 */
	public Date getVisitDate()
	{
		if (this.visitDate == null)
		{
            RealmHelper.write(new RealmHelper.Writer() {

                @Override
                public void write() {
                    visitDate = new Date();
                }
            }, isManaged());
		}
		return this.visitDate;
	}

	public void setVisitDate(final Date date)
	{
        RealmHelper.write(new RealmHelper.Writer()
        {
            @Override
            public void write()
            {
                visitDate = date;
            }
        }, isManaged());
	}

	public String getScriptures()
	{
		return scriptures;
	}
	
	public void setScriptures(final String scriptures)
	{
        RealmHelper.write(new RealmHelper.Writer()
        {
            @Override
            public void write()
            {
                VisitInfo.this.scriptures = scriptures;
            }
        }, isManaged());
	}

	public String getPublications()
	{
		return publications;
	}
	
	public void setPublications(final String publications)
	{
        RealmHelper.write(new RealmHelper.Writer()
        {
            @Override
            public void write()
            {
                VisitInfo.this.publications = publications;
            }
        }, isManaged());
	}

	public String getMovies()
	{
		return movies;
	}
	
	public void setMovies(final String movies)
	{
        RealmHelper.write(new RealmHelper.Writer()
        {
            @Override
            public void write()
            {
                VisitInfo.this.movies = movies;
            }
        }, isManaged());
	}

	public String getNextTime()
	{
		return nextTime;
	}

	public void setNextTime(final String nextTime)
	{
        RealmHelper.write(new RealmHelper.Writer()
        {
            @Override
            public void write()
            {
                VisitInfo.this.nextTime = nextTime;
            }
        }, isManaged());
	}

	/**
	 * Field order is the file format; loadFromFileObjectStream reads the same sequence, so both
	 * must change together. Failures are logged and rethrown.
	 */
	public void saveToFileObjectStream(ObjectDataOutputStream outputStream) throws Exception
	{
		try
		{
			outputStream.writeString(info);
			outputStream.writeDate(visitDate);
			outputStream.writeString(scriptures);
			outputStream.writeString(publications);
			outputStream.writeString(movies);
			outputStream.writeString(nextTime);

			outputStream.writeInt(type);
			outputStream.writeInt(visitType);
			outputStream.writeInt(age);
            outputStream.writeBoolean(countStudy);
		}
		catch(Exception exc)
		{
			LogToSD.write("VisitInfo.saveToFileObjectStream 1", exc.getMessage());
			throw exc;
		}
	}

	/**
	 * Assigns fields directly, not through the setters, in the order saveToFileObjectStream wrote
	 * them.
	 */
	public void loadFromFileObjectStream(ObjectDataInputStream inputStream) throws Exception
	{
		try
		{
			info = inputStream.readString();
			visitDate = inputStream.readDate();
			scriptures = inputStream.readString();
			publications = inputStream.readString();
			movies = inputStream.readString();
			nextTime = inputStream.readString();

			type = inputStream.readInt();
			visitType = inputStream.readInt();
			age = inputStream.readInt();
            countStudy = inputStream.readBoolean();
		}
		catch(Exception exc)
		{
			LogToSD.write("VisitInfo.loadFromFileObjectStream 1", exc.getMessage());
			throw exc;
		}
	}

	/**
	 * Writes a nested object named "PI" containing only non-empty strings and non-default values;
	 * an empty string is dropped and so reads back as null. The date is stored as epoch
	 * milliseconds, and the two codes under "PtI" and "VtI".
	 */
	public void saveToFileRaw(JsonGenerator jsonGenerator) throws Exception
	{
		try
		{
			jsonGenerator.writeObjectFieldStart("PI");
			
			if (info != null && info.length() > 0)
				jsonGenerator.writeStringField("I", info);

			if (scriptures != null && scriptures.length() > 0)
				jsonGenerator.writeStringField("Sc", scriptures);

			if (publications != null && publications.length() > 0)
				jsonGenerator.writeStringField("Pub", publications);

			if (movies != null && movies.length() > 0)
				jsonGenerator.writeStringField("Mov", movies);

			if (nextTime != null && nextTime.length() > 0)
				jsonGenerator.writeStringField("Nx", nextTime);

			if (type != DEFAULT_TYPE)
				jsonGenerator.writeNumberField("PtI", type);
			
			if (visitType != DEFAULT_VISIT_TYPE)
				jsonGenerator.writeNumberField("VtI", visitType);

			if (visitDate != null)
				jsonGenerator.writeNumberField("D", visitDate.getTime());
			
			if (age != DEFAULT_AGE)
				jsonGenerator.writeNumberField("Ag", age);

            if (countStudy != DEFAULT_COUNT_STUDY)
                jsonGenerator.writeBooleanField("St", countStudy);
			
			jsonGenerator.writeEndObject();
		}
		catch(Exception exc)
		{
			throw exc;
		}
	}

	public void loadFromFileRaw(JsonParser jsonParser) throws Exception
	{
		try
		{
			// This first token must be the object's opening brace; each loop pass then reads a
			// field name and steps onto its value.
			jsonParser.nextToken();

			while (jsonParser.nextToken() != JsonToken.END_OBJECT)
			{
				String key = jsonParser.getCurrentName();
				jsonParser.nextToken();
				
				// Beyond the keys saveToFileRaw writes, "Pt" and "Vt" are accepted as names
				// converted through Person.getPersonType and Visit.getVisitType. Any other key
				// throws, so a field added to the writer must be added here too or loading fails.
				if ("I".equals(key))
					info = jsonParser.getText();
				else if ("Sc".equals(key))
					scriptures = jsonParser.getText();
				else if ("Pub".equals(key))
					publications = jsonParser.getText();
				else if ("Mov".equals(key))
					movies = jsonParser.getText();
				else if ("Nx".equals(key))
					nextTime = jsonParser.getText();

				else if ("Ag".equals(key))
					age = jsonParser.getIntValue();
				else if ("Pt".equals(key))
					type = Person.getPersonType(jsonParser.getText());
				else if ("Vt".equals(key))
					visitType = Visit.getVisitType(jsonParser.getText());

				else if ("PtI".equals(key))
					type = jsonParser.getIntValue();
				else if ("VtI".equals(key))
					visitType = jsonParser.getIntValue();
				else if ("D".equals(key))
					visitDate = new Date(jsonParser.getLongValue());
                else if ("St".equals(key))
                    countStudy = jsonParser.getBooleanValue();
				else
					throw new IllegalStateException("Unrecognized field '" + key + "'!");
			}
		}
		catch(Exception exc)
		{
			throw exc;
		}
	}
	
	/**
	 * Joins info, scriptures, publications and nextTime with ", ", skipping null or empty parts;
	 * movies, the date and the codes are left out. Example: null info, scriptures "A" and nextTime
	 * "B" give "A, B".
	 */
	@Override
	public String toString()
	{
		StringBuilder stringBuilder = new StringBuilder();
		
		if (getInfo() != null)
			stringBuilder.append(getInfo());
		
		if (getScriptures() != null && getScriptures().length() > 0)
		{
			if (stringBuilder.length() > 0)
				stringBuilder.append(", ");
			
			stringBuilder.append(getScriptures());
		}

		if (getPublications() != null && getPublications().length() > 0)
		{
			if (stringBuilder.length() > 0)
				stringBuilder.append(", ");
			
			stringBuilder.append(getPublications());
		}
			
		if (getNextTime() != null && getNextTime().length() > 0)
		{
			if (stringBuilder.length() > 0)
				stringBuilder.append(", ");
			
			stringBuilder.append(getNextTime());
		}

		return stringBuilder.toString();
	}
}
