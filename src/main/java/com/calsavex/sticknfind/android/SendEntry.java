/*
 * Pairs a secret string with a location in mutable, package-private fields.
 */
package com.calsavex.sticknfind.android;

import android.location.Location;

class SendEntry {
    
    String secret;
    Location loc;
    
    public SendEntry(String secret, Location loc) {
        this.secret = secret;
        this.loc = loc;
    }

}
