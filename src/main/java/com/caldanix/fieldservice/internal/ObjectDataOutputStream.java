/*
 * Writes nullable strings and dates in the format ObjectDataInputStream reads back. A null string
 * becomes a sentinel UTF string, and a null date is written as 0.
 */
package com.caldanix.fieldservice.internal;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;

public class ObjectDataOutputStream extends DataOutputStream {
    public final void writeString(String str) throws IOException {
        if (str == null) {
            writeUTF("$Nu!|");
        } else {
            writeUTF(str);
        }
    }

    public final void writeDate(Date date) throws IOException {
        if (date == null) writeLong(0);
        else writeLong(date.getTime());
    }

    /**
     * Passes null as the underlying stream. A subclass must set the inherited out field before
     * anything is written.
     */
    protected ObjectDataOutputStream() {
        super(null);
    }
}
