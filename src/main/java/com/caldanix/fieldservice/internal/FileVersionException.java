/*
 * Checked exception thrown when a data file declares a newer format version than the code
 * supports.
 */
package com.caldanix.fieldservice.internal;

public class FileVersionException extends Exception {
    public FileVersionException(String msg) {
        super(msg);
    }
}
