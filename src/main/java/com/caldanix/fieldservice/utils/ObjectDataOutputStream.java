/*
 * Extends DataOutputStream without an underlying stream, adding a writeString method that never
 * returns normally.
 */
package com.caldanix.fieldservice.utils;

import java.io.DataOutputStream;
import java.io.IOException;

public class ObjectDataOutputStream extends DataOutputStream {

    protected ObjectDataOutputStream() {
        super(null);
    }

    public final void writeString(final String s) throws IOException {
        // Throwing null raises a NullPointerException on every call.
        throw null;
    }

}
