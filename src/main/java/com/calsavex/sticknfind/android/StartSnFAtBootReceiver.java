/*
 * Starts the periodic alarm after the device boots, unless an activity is already registered in
 * Singleton.
 */
package com.calsavex.sticknfind.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

public class StartSnFAtBootReceiver extends BroadcastReceiver{

    @Override
    public void onReceive(Context context, Intent intent) {

    	if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
    		if (Singleton.getInstance().getActivity()==null) {
    			SharedPreferences mPrefs_local_stickers = context.getSharedPreferences("Devices", 0);
    		 	// A missing "ServiceStartmode" value defaults to 1, so autostart stays on until
    		 	// that preference holds another value.
    		 	if (mPrefs_local_stickers.getInt("ServiceStartmode", 1)==1) {
    				Alarm.getInstance().SetAlarm(context, Singleton.ALARM_INTERVAL);
    				Log.d("Autostart", "Service started on boot!");
    		 	}
    		} 
		}
    }
}
