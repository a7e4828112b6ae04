/*
 * Reads values in the encoding that ObjectDataOutputStream writes. Nullable strings use a sentinel
 * UTF string, dates are stored as long milliseconds with 0 meaning null, and a location is a
 * presence boolean followed by two doubles.
 */
package com.caldanix.fieldservice.internal;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

public class ObjectDataInputStream extends DataInputStream {
    public ObjectDataInputStream(InputStream in) {
        super(in);
    }

    public final String readString() throws IOException {
        String str = readUTF();
        // Any stored string equal to the sentinel reads back as null, whether it was written as
        // null or not.
        if (str.equals("$Nu!|"))
            return null;
        else
            return str;
    }

    public final java.util.Date readDate() throws IOException {
        long lDate = readLong();
        // A stored 0 always becomes null, so a date at exactly epoch zero cannot be told apart
        // from a missing one.
        if(lDate == 0) {
            return null;
        } else {
            return new Date(lDate);
        }
    }

    public final LatLngEx readLatLng() throws IOException {
        boolean blVal = readBoolean();
        if(blVal) {
            // Java evaluates arguments left to right, so the first double read becomes the first
            // constructor argument.
            return new LatLngEx(readDouble(), readDouble());
        }
        return null;
    }
}
