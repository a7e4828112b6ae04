/*
 * A checked exception that carries only a message and adds nothing to Exception.
 */
package com.caldanix.fieldservice.utils;

public class FileVersionException extends Exception {
    public FileVersionException(String message){
        super(message);
    }
}
