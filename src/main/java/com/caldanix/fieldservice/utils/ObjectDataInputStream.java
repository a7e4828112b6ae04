/*
 * Extends DataInputStream with readers that turn sentinel encodings back into null: a marker
 * string, a zero timestamp or a false presence flag.
 */
package com.caldanix.fieldservice.utils;

import com.caldanix.fieldservice.internal.ministry.LatLngEx;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

public class ObjectDataInputStream extends DataInputStream {
	public ObjectDataInputStream(InputStream in)
    {
    	super(in);
    }

    public final String readString() throws IOException {
    	String str = readUTF();
    	// A string equal to the marker reads as null, so that exact text can't come back as data.
    	return str.equals("$Nu!|") ? null : str;
    }

    public final Date readDate() throws IOException
    {
    	long t = readLong();
    	
    	if(t == 0)
    		return null;
    	else
    		return new Date(t);
    }
    
    public final LatLngEx readLatLng() throws IOException
    {
    	boolean hasLatLng = readBoolean();
    	
    	if(hasLatLng)
    		return new LatLngEx(readDouble(), readDouble());
    	else
    		return null;
    }
}
