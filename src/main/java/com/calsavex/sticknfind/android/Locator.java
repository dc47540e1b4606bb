/*
 * Wraps a Google Play services LocationClient to return the device's last known location on
 * demand. The constructor starts connecting, and getLocation restarts a connection that is neither
 * up nor in progress but returns a location only when the client is already connected, so it gives
 * null until the connection comes up. finish disconnects the client.
 */
package com.calsavex.sticknfind.android;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;

public class Locator implements
	GooglePlayServicesClient.ConnectionCallbacks,
	GooglePlayServicesClient.OnConnectionFailedListener{
	
	private LocationClient mLocationClient;
	
	public Locator(Context context){
		mLocationClient = new LocationClient(context, this, this);
		mLocationClient.connect();
	}
	
	public void finish(){
		mLocationClient.disconnect();
	}
	
	public Location getLocation(){
		Location loc = null;
		try{
			// A reconnect started here completes later, so this same call usually still finds the
			// client not connected and returns null; any exception also yields null.
			if(!mLocationClient.isConnected() && !mLocationClient.isConnecting() ){
				mLocationClient.connect();
			}
			if(mLocationClient.isConnected()){
				loc = mLocationClient.getLastLocation();
			}
		}catch(Exception e){}
		return loc;
	}

	/**
	 * These callbacks do nothing; getLocation checks isConnected itself instead.
	 */
	@Override
	public void onConnectionFailed(ConnectionResult result) {}

	@Override
	public void onConnected(Bundle connectionHint) {}

	@Override
	public void onDisconnected() {}
	
}
