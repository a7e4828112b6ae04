/*
 * Holds the custom map-receiving permission name as a string constant.
 */
package com.caldanix.fieldservice;

public final class Manifest {
    public static final class permission {

        public static final String MAPS_RECEIVE = "com.caldanix.fieldservice.permission.MAPS_RECEIVE";
    }

}
