/*
 * Holds the constant name of the app's map-receive permission.
 */
package com.calsavex.sticknfind.android;

public final class Manifest {
    public static final class permission {
        public static final String MAPS_RECEIVE="com.calsavex.sticknfind.permission.MAPS_RECEIVE";
    }
}
