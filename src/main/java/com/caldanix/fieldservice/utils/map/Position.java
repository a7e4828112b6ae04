/*
 * Plain mutable holder for a latitude and longitude pair, defaulting to 0, 0.
 */
package com.caldanix.fieldservice.utils.map;

public class Position {
    public double dLat;
    public double dLong;

    public Position() {
        this.dLat = 0;
        this.dLong = 0;
    }

    public Position(double dLat, double dLong) {
        this.dLat = dLat;
        this.dLong = dLong;
    }
}
