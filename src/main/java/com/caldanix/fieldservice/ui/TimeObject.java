/*
 * An immutable value holding display text together with a start time and an end time.
 */
package com.caldanix.fieldservice.ui;

public class TimeObject {
    public final CharSequence text;
    public final long startTime, endTime;

    public TimeObject(CharSequence text, long startTime, long endTime) {
        this.text = text;
        this.startTime = startTime;
        this.endTime = endTime;
    }
}
