// Stand-in for Google Play services' location client: connects when Play services are installed and
// hands getLastLocation on to Android's LocationManager.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;

public class LocationClient implements GooglePlayServicesClient {
    private final Context context;
    private final ConnectionCallbacks callbacks;
    private final OnConnectionFailedListener failedListener;
    private boolean connected;

    public LocationClient(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener) {
        this.context = context;
        this.callbacks = callbacks;
        this.failedListener = failedListener;
    }

    /**
     * Connects at once and calls onConnected or onConnectionFailed before returning, whereas Play
     * services connects asynchronously.
     */
    public void connect() {
        int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        connected = result == ConnectionResult.SUCCESS;
        if (connected) {
            callbacks.onConnected(null);
        } else {
            failedListener.onConnectionFailed(new ConnectionResult(result));
        }
    }

    public void disconnect() {
        if (connected) {
            connected = false;
            callbacks.onDisconnected();
        }
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * Always false here, since connect finishes at once.
     */
    public boolean isConnecting() {
        return false;
    }

    /** The newest last-known fix of all the device's location providers, or null. */
    public Location getLastLocation() {
        if (!connected) {
            throw new IllegalStateException("Not connected");
        }
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location newest = null;
        for (String provider : lm.getAllProviders()) {
            Location loc = lm.getLastKnownLocation(provider);
            if (loc != null && (newest == null || loc.getTime() > newest.getTime())) {
                newest = loc;
            }
        }
        return newest;
    }
}
