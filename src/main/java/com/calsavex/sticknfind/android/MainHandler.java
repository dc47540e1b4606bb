/*
 * Runs as a background Android service that owns the Bluetooth LE device manager for stickers and
 * keeps a partial wake lock while it lives. onCreate loads saved sticker addresses, builds the
 * manager with the delegates below, and forwards adapter and device broadcasts to it.
 * onStartCommand starts a 2-second timer that exchanges locations, retries sign-in and ticks every
 * local sticker. Callers switch the manager's scan flag through startScan and stopScan, which
 * count requests. Delegate callbacks match scan results to stickers in Singleton's tables, attach
 * device objects, and drive firmware-update and advertisement setup. They forward any UI work to
 * the current activity when one exists.
 */
package com.calsavex.sticknfind.android;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;
import android.widget.Toast;

import com.calsavex.sticknfind.sdk.LeDevice;
import com.calsavex.sticknfind.sdk.LeDeviceManager;
import com.calsavex.sticknfind.sdk.LeDeviceManagerDelegate;
import com.calsavex.sticknfind.sdk.LeSnfDevice;
import com.calsavex.sticknfind.sdk.LeSnfDeviceDelegate;
import com.calsavex.sticknfind.sdk.LogDelegate;
import com.calsavex.sticknfind.sdk.NexusDeviceManager;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

public class MainHandler extends Service {
	private static final String TAG = "MainHandler";
	private Timer mainTimer;
	private LeDeviceManager leDeviceManager = null;
	/**
	 * Bit flags, one per index passed to startScan. Scanning stays requested while this mask or
	 * deviceScanRequests is non-empty.
	 */
	private int scanRequestsMask = 0;
	private Hashtable<UiDevice, Boolean> deviceScanRequests = new Hashtable<UiDevice, Boolean>();
	
	/**
	 * Latency chosen by the last setConnectionSpeed call. didUpdateBroadcastData also gives it to
	 * devices attached after that call.
	 */
	private int mLatency = 0;
	/**
	 * Last sticker handed to connect. It is cleared only when that same sticker is disconnected.
	 */
	private UiDevice connectDev = null;
	
	private PowerManager.WakeLock wl = null;
	
	/**
	 * All counters are in milliseconds. elapsedTime wraps at CommonTimeFactor, so each event fires
	 * when elapsedTime is a multiple of its counter within one 6-minute cycle.
	 */
	private static final int CommonTimeFactor = (6 * 60 * 1000);		//	6 min base to any event timer cycle.
	private static final int SendLocCounter = (150 * 1000);
	private static final int GetLocCounter = (2 * 60 * 1000);
	private static final int LoginCounter = (30 * 1000);
	/**
	 * Advanced by 2000 on each timer tick and read only inside the timer task.
	 */
	private int elapsedTime = 0;
	
	/**
	 * Tears down in dependency order: timer, scan, per-device disconnects, manager, receivers,
	 * then the wake lock.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		SnfLog.d(TAG, "onDestroy");
		// Stops ticks before devices are disconnected. The catch covers a timer that was never
		// created because onStartCommand did not run.
		try { mainTimer.cancel(); } catch(Exception e) {}
		leDeviceManager.stopScan();
		Enumeration<UiDevice> devs = Singleton.getInstance().getLocalStickers().elements();
		while(devs.hasMoreElements()) {
			UiDevice dev = devs.nextElement();
			if(dev.getLeSnfDevice()!=null) {
				leDeviceManager.disconnect(dev.getLeSnfDevice());
			}
		}
		leDeviceManager.destroy();
		try { unregisterReceiver(receiverAdapter); } catch(Exception e) {}
		try { unregisterReceiver(receiverDevice); } catch(Exception e) {}
		// The lock is reached through the handler that onCreate stored in Singleton. A failed
		// release is ignored.
		try { Singleton.getInstance().getServiceMainHandler().wl.release(); } catch(Exception e) {}
	}
	
	/**
	 * Registers this instance in Singleton before anything else, so code reached from later steps
	 * can find the handler.
	 */
	@Override
	public void onCreate() {
		SnfLog.e(TAG, "Service OnCreate");
		Singleton.getInstance().setServiceMainHandler(this);
		Singleton.getInstance().initLocator(this);
		
		try {
            // A fresh instance has no lock yet. This guard only matters if onCreate runs again on
            // the same object.
            if ( wl != null ) {
                wl.release();
            }
		} catch(Exception e) {}

        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// A partial wake lock keeps the CPU running with the screen off. Its tag comes from a
		// string resource.
		wl=pm.newWakeLock( PowerManager.PARTIAL_WAKE_LOCK, getResources().getString(R.string.Leash_or_FindIt_is_active_StickNFind_will_be_running_to_monitor));
		wl.acquire();
		
		// Fills the local sticker table before the manager exists, so the first broadcasts can be
		// matched to saved stickers.
		pullDevicesFromPref();
		
		receiverDevice = new BroadcastReceiver()
		{
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				Log.d(TAG, "ActionDevice    " + action);
				
				// The intent is dropped if no manager has been created yet.
				if ( leDeviceManager != null ) 
				{
					leDeviceManager.receiveDeviceIntent(context, intent);
				}
			} 
		};
			
		receiverAdapter = new BroadcastReceiver()
		{
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				Log.d(TAG, "ActionAdapter    " + action);
				
				if ( leDeviceManager != null )
				{
					leDeviceManager.receiveAdapterIntent(context, intent);
				}
			}
		};
		
		// Created before either receiver is registered, so forwarded intents normally find a
		// manager.
		leDeviceManager = new NexusDeviceManager(getApplicationContext(), leDeviceManagerDelegate, leSnfDeviceDelegate, logDelegate, 1);
		
		registerReceiver(receiverAdapter, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
		// Bond changes and ACL connect and disconnect events share one receiver. Adapter state
		// changes use the other.
		IntentFilter deviceFilter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		deviceFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
		deviceFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
		registerReceiver(receiverDevice, deviceFilter);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(TAG, "OnStart");
		// Each start command replaces the old timer, so repeated starts never run two timers at
		// once.
		try { mainTimer.cancel(); } catch(Exception e) {}
		mainTimer = new Timer();
		mainTimer.schedule(new TimerTask() {
			@Override public void run() {
				// elapsedTime steps 0, 2000, … 358000 and then wraps to 0. Locations are requested
				// at 0, 120000 and 240000, which is every 2 minutes. They are sent at 0, 150000
				// and 300000, so the gap before the wrap is only 60 s.
				if(elapsedTime % GetLocCounter == 0){
					NetworkInterface.getInstance().requestLocations();
				}
				if (elapsedTime % SendLocCounter == 0 ) {
					NetworkInterface.getInstance().sendLocations(Singleton.getInstance().getUsername(), 
							Singleton.getInstance().getLoginToken(), Singleton.getInstance().getLocation());
				}
				// Sign-in is retried every 30 s, but only while logged out.
				if (elapsedTime % LoginCounter == 0 && !Singleton.getInstance().isLoggedIn()) {
					autoSignIn();
				}
				Enumeration<UiDevice> devs = Singleton.getInstance().getLocalStickers().elements();
				while(devs.hasMoreElements()) {
					UiDevice dev = devs.nextElement();
					dev.leashTick();
					dev.findItTick();
				}
				
				elapsedTime = (elapsedTime + 2000) % (CommonTimeFactor);
			}
		}, 10*1000, 2000);
		// START_STICKY lets the system recreate the service after it is killed.
		return START_STICKY;
	}
	
	/**
	 * Reads stored credentials from the "account" preferences. It does nothing if either value is
	 * missing.
	 */
	private void autoSignIn() {
		SharedPreferences mPrefs = Singleton.getInstance().getContext().getSharedPreferences("account", 0);
		final String username = mPrefs.getString("username", null);
		final String md5_password = mPrefs.getString("password", null);
	
		if(username != null && md5_password != null){
			// signIn runs on its own thread so the timer's 2-second ticks are not held up by it.
			new Thread(new Runnable() {
				@Override
				public void run() {
					Singleton.getInstance().signIn(username, md5_password, true,true);
				
				}
			}).start();
			
		}
	}
	
	/**
	 * Posts a notification that opens MainActivity, and also shows the text as a toast when an
	 * activity is open.
	 */
	public void showNotification(String devTitle, String devMsg) {
		Notification noti = new Notification.Builder(MainHandler.this)
			.setContentTitle(devTitle)
	        .setContentText(devMsg)
	        .setSmallIcon(R.drawable.icon)
	        .setContentIntent(PendingIntent.getActivity(MainHandler.this, 0, new Intent(MainHandler.this,MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0)).build();
		noti.flags |= Notification.FLAG_AUTO_CANCEL;
	    ((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).notify("StickNFind!",1023, noti);
	    // With no activity, getActivity returns null and the call throws. The catch then skips
	    // only the toast.
	    try {
	    	Singleton.getInstance().getActivity().runOnUiThread(new Runnable() {
	    		@Override
	    		public void run() {
	    			try { Toast.makeText(Singleton.getInstance().getActivity(), devTitle + " " + devMsg, Toast.LENGTH_LONG).show(); } catch(Exception e) {}
	    		}
	    	});
	    } catch(Exception e) {}
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	/**
	 * Reads NDevices and keys Mac0 to Mac(N-1) from the "Devices" preferences. If NDevices is
	 * absent, N is 0 and nothing is added.
	 */
	public void pullDevicesFromPref() {
		SharedPreferences mPrefs = getApplicationContext().getSharedPreferences("Devices", Context.MODE_PRIVATE);
		int N = mPrefs.getInt("NDevices", 0);
		for(int i = 0; i < N; i ++) {
			String mac = mPrefs.getString("Mac" + i, null);
			if(mac != null) {
				// Keyed by address, so a duplicate address replaces the earlier UiDevice.
				Singleton.getInstance().getLocalStickers().put(mac, new UiDevice(mac));
			}
		}
	}
	
	/**
	 * Does nothing until a scan result has attached an LeSnfDevice to the sticker.
	 */
	public void connect(UiDevice dev) {
		if(dev != null) {
			if(dev.getLeSnfDevice() != null) {
				connectDev = dev;
				// The key and the cleared reset flag are set before connecting, so a reset flag
				// left by didFailAuthentication is dropped for this attempt.
				dev.getLeSnfDevice().setAuthenticationKey(mDefaultKey);
				dev.getLeSnfDevice().setResetSticker(false);
				leDeviceManager.connect(dev.getLeSnfDevice());
			}
		}
	}
	
	public void disconnect(UiDevice dev) {
		if(dev != null) {
			if(dev.getLeSnfDevice() != null) {
				leDeviceManager.disconnect(dev.getLeSnfDevice());
				// Only the sticker recorded by connect clears connectDev. Disconnecting another
				// sticker leaves it unchanged.
				if(connectDev == dev) {
					connectDev = null;
				}
			}
		}
	}

	/**
	 * Turns scanning on only for the first outstanding request. Example: startScan(1,null) sets
	 * the mask to 1 and the flag to true, then startScan(2,null) makes the mask 3 and leaves the
	 * flag alone. A non-positive index means the request is for sticker stk.
	 */
	public synchronized void startScan(int index, UiDevice stk) {
		if(index > 0) {
			if((scanRequestsMask & index) == 0) {
				scanRequestsMask |= index;
				// True only when this index is the sole request of either kind.
				if(deviceScanRequests.isEmpty() && scanRequestsMask == index) {
					leDeviceManager.mShouldScan = true;
				}
			}
		} else if(stk != null){
			if(!deviceScanRequests.containsKey(stk)) {
				deviceScanRequests.put(stk, true);
				if(scanRequestsMask == 0 && deviceScanRequests.size() == 1) {
					leDeviceManager.mShouldScan = true;
				}
			}
		}
	}

	/**
	 * Mirrors startScan: the flag goes off only when both the mask and the sticker table are
	 * empty. Continuing the example, stopScan(1,null) leaves mask 2, and stopScan(2,null) reaches
	 * 0 and stops scanning.
	 */
	public synchronized void stopScan(int index, UiDevice stk) {
		if(index > 0) {
			if((scanRequestsMask & index) != 0) {
				// The test above ensures the bits are set, so XOR here clears them.
				scanRequestsMask ^= index;
				if(scanRequestsMask == 0 && deviceScanRequests.isEmpty()) {
					leDeviceManager.mShouldScan = false;
				}
			}
		} else if(stk != null){
			if(deviceScanRequests.containsKey(stk)) {
				deviceScanRequests.remove(stk);
				if(scanRequestsMask == 0 && deviceScanRequests.isEmpty()) {
					leDeviceManager.mShouldScan = false;
				}
			}
		}

	}
	
	public void setConnectionSpeed(int speed) {
		// SPEED_SLOW selects latency 9. Any other value selects 0.
		mLatency = 0;
		if(speed == Singleton.SPEED_SLOW) {
			mLatency = 9;
		}
		// Applies the new latency to every local sticker that already has a device attached. The
		// rest get it on attachment.
		Enumeration<UiDevice> stks = Singleton.getInstance().getLocalStickers().elements();
		while(stks.hasMoreElements()) {
			UiDevice stk = stks.nextElement();
			if(stk.getLeSnfDevice() != null) {
				stk.getLeSnfDevice().setLatency(mLatency);
			}
		}
	}
	
	public void setBoradcastKey(LeDevice dev, byte[] key) {
		dev.writeAdvertisementKey(key, (byte) 0x80);
	}
	
	/**
	 * Copies 8 bytes into the fixed template at offset 15, the same layout that
	 * didSetBroadcastKeyForLeSnfDevice uses. A key shorter than 8 bytes throws, and dev must be an
	 * LeSnfDevice.
	 */
	public void enableRemoteTracking(LeDevice dev, byte[] upperEightByteOfOriginalKey) {
		byte[] base_data = new byte[]{2, 1, 6, 27, 9, 115, 76, 3, 2, 36, 60, 40, 41, 42, 43, 0, 0, 0, 0, 0, 0, 0, 0, (byte)0xAA, 0x55, 0, 0, 0, 0, 0, 0};
		System.arraycopy(upperEightByteOfOriginalKey, 0, base_data, 15, 8);
		Log.e(TAG, "enable broadcast: " + ((LeSnfDevice) dev).setAdvertisementData_v2(base_data, 5, 1, null, false, LeSnfDevice.ADV_TYPE.ADV_CONNECTABLE, 118, 7, 8, 5, 16, 7, 0));
	}
	
	protected BroadcastReceiver receiverDevice, receiverAdapter;
	// default authentication key (placeholder)
	final byte[] mDefaultKey = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
	
	/**
	 * Discards every log message from the SDK.
	 */
	LogDelegate logDelegate = new LogDelegate(0) {
		@Override
		public void log(long threadID, String date, int level, String tag, String msg) {
		}
	};
	
	LeDeviceManagerDelegate leDeviceManagerDelegate = new LeDeviceManagerDelegate() {
		@Override
		public void didStartService(LeDeviceManager manager) {
			
		}

		// Restores the per-device tap counter and the pending name-update flag from Singleton when
		// the manager first sees a device.
		@Override
		public void didAddNewDevice(LeDeviceManager sender, LeDevice device) {
			((LeSnfDevice) device).mTapCounter = Singleton.getInstance().restoreTapCounter(device);
			((LeSnfDevice) device).mAdvNameUpdate = Singleton.getInstance().getBroadcastAdvnameUpdate(device);
		}
	};

	LeSnfDeviceDelegate leSnfDeviceDelegate = new LeSnfDeviceDelegate() {
		@Override
		public void didReceiveRemoteRssi(LeDevice dev, int rssi, int rawBattByte) {
			// The RSSI is negated here, while the broadcast path passes it unchanged.
			UiDevice stk = Singleton.getInstance().getLocalStickers().get(dev.getBtDevice().getAddress());
			if(stk != null) {
				stk.updateRSSI(-rssi, rawBattByte);
			}

		}

		// Handles each scan result. It filters by device name, registers or refreshes the matching
		// sticker, and picks the 26-byte name field out of the raw scan record.
		@Override
		public void didUpdateBroadcastData(LeDevice dev, int rssi,
				byte[] scanRecord) {
			if (dev == null)
				return;
			if (dev.getBtDevice() == null)
				return;
			if (dev.getBtDevice().getName() == null)
				return;
			if (!isSNFName(dev.getBtDevice().getName())) {
				return;
			}
			
			String address = dev.getBtDevice().getAddress();
			
			// Runs for every accepted broadcast, including ones from unknown stickers.
			Singleton.getInstance().updateLocalLocation(address);
			
			UiDevice sticker = Singleton.getInstance().getLocalStickers().get(address);
			if(sticker == null) {
				SnfLog.d(TAG, "New Discovered Device " + address + " - " + rssi);
				// Unknown stickers are offered as new only when close. At -55 the sticker is added
				// to new stickers, while at -70 it is removed from that table and ignored.
				if(rssi >= -60) {
					sticker = Singleton.getInstance().getNewStickers().get(address);
					if(sticker == null) {
						sticker = new UiDevice(address);
						Singleton.getInstance().getNewStickers().put(address, sticker);
					}
				} else {
					sticker = null;
					Singleton.getInstance().getNewStickers().remove(address);
				}
			}
			if(sticker != null) {
				// A device object is attached once. Later broadcasts only refresh RSSI and the
				// name field.
				if(sticker.getLeSnfDevice() == null) {
					dev.setLatency(mLatency);
					sticker.setLeSnfDevice((LeSnfDevice) dev);
					dev.mName = sticker.getLocalName();
				}
				sticker.updateRSSI(rssi, -1);// no battery info in broadcast data.
				
				// Walks the record as length-prefixed fields, where the length counts the type
				// byte plus its data. A zero length or a field that would run past the array ends
				// the walk.
				int i = 0;
				while (i < scanRecord.length - 1) {
					int fieldSize = scanRecord[i] & 0xff;
					if (fieldSize == 0 || i + fieldSize >= scanRecord.length)
						break;
					int fieldType = scanRecord[i + 1] & 0xff;
					// Type 0x09 is the BLE complete local name. Length 0x1b gives 26 name bytes;
					// for example, a field at i=3 copies indices 5 through 30.
					if (fieldSize == 0x1b && fieldType == 0x09) {
						Singleton.getInstance().updateAdvertisementName(dev, Arrays.copyOfRange(scanRecord, i + 2, i + 2 + fieldSize - 1));
					}
					i += fieldSize + 1;
				}
			}
		}

		// Accepts 26-character names starting with "sL", or 3-character names starting with s, n
		// or f. Any other length is rejected.
		private boolean isSNFName(String bleName) {
			if (bleName.length() == 26 && bleName.startsWith("sL")) {
				return true;
			}
			if (bleName.length() == 3) {
				if (bleName.startsWith("s") || bleName.startsWith("n")
						|| bleName.startsWith("f")) {
					return true;
				}
			}
			return false;
		}

		@Override
		public void didReadTemperature(LeDevice dev) {
			Log.i(TAG, "didReadTemperature: " + dev.mName + " :: " + ((LeSnfDevice) dev).mTemperature);
		}

		@Override
		public void didReadBattery(LeDevice dev) {
			Log.i(TAG, "didReadBattery: " + dev.mName + " :: " + ((LeSnfDevice) dev).mBatteryLevel);
		}

		@Override
		public void didSetAuthenticationKey(LeDevice dev) {
			Log.i(TAG, "didSetAuthenticationKey:" + dev.mName);
		}

		@Override
		public void didReadRemoteRevision(LeDevice dev) {
			Log.i(TAG, "didReadRemoteRevision: " + dev.mName + " :: " + ((LeSnfDevice) dev).mRemoteRevision);
		}

		@Override
		public void didReadBroadcastRate(LeDevice dev) {
			Log.i(TAG, "didReadBroadcastRate: " + dev.mName + " :: " + ((LeSnfDevice) dev).mBroadcastRate);
		}

		@Override
		public void didDiscoverLeSnfDevice(LeDevice dev) {
			Log.i(TAG, "didDiscoverLeSnfDevice: " + dev.mName);
		}

		@Override
		public void didChangeState(LeSnfDevice dev, int state) {
			if(dev != null) {
				Log.i(TAG, "didChangeState: " + dev.getBtDevice().getAddress() + " :: " + state);
				
				// Connected, connecting, or state 12 counts as a sighting of a local sticker.
				if(state == BluetoothProfile.STATE_CONNECTED || state == BluetoothProfile.STATE_CONNECTING || state == 12) {
					UiDevice stk = Singleton.getInstance().getLocalStickers().get(dev.getBtDevice().getAddress());
					if(stk != null) {
						stk.markSeenNow();
					}
				}
				
				// -2 is the progress value sent to the update dialog on disconnect, next to 0 at
				// start and -1 at finish.
				if(state == BluetoothProfile.STATE_DISCONNECTED && Singleton.getInstance().getActivity() != null) {
					Singleton.getInstance().getActivity().setProgressUpdateDialog(dev, -2);
				}
			}
		}

		@Override
		public void didSetPairingRssiForLeSnfDevice(LeDevice dev, boolean bSuccess) {

		}

		@Override
		public void didSetBroadcastRateForLeSnfDevice(LeDevice dev, boolean bSuccess) {
			Log.i(TAG, "didSetBroadcastRateForLeSnfDevice: " + dev.mName);
		}

		// On success it writes the advertisement template with the first 8 bytes of mAdvnameKey,
		// then clears the pending name update in memory and in Singleton. It also sets the tap
		// counter to -1 in memory and in saved state.
		@Override
		public void didSetBroadcastKeyForLeSnfDevice(LeDevice dev, boolean bSuccess) {
			Log.i(TAG, "didSetBroadcastKeyForLeSnfDevice: " + dev.mName);
			if(bSuccess && ((LeSnfDevice) dev).mAdvnameKey != null) {
				byte[] base_data = new byte[]{2, 1, 6, 27, 9, 115, 76, 3, 2, 36, 60, 40, 41, 42, 43, 0, 0, 0, 0, 0, 0, 0, 0, (byte)0xAA, 0x55, 0, 0, 0, 0, 0, 0};	//	byte name 26.
				System.arraycopy(((LeSnfDevice)dev).mAdvnameKey, 0, base_data, 15, 8);
				Log.e(TAG, "Data: " + ((LeSnfDevice)dev).setAdvertisementData_v2(base_data, 5, 1, null, false, LeSnfDevice.ADV_TYPE.ADV_CONNECTABLE, 118, 7, 8, 5, 16, 7, 0));
				((LeSnfDevice)dev).mAdvNameUpdate = false;
				Singleton.getInstance().requestBroadcastAdvnameUpdate(dev, false);
				
				((LeSnfDevice) dev).mTapCounter = -1;
				Singleton.getInstance().saveTapCounter(dev, -1);
			}
		}

		@Override
		public void didSetBroadcastDataForLeSnfDevice(LeDevice dev, int index, boolean bSuccess) {
			Log.i(TAG, "didSetBroadcastDataForLeSnfDevice: " + dev.mName + " :: " + index);
		}

		@Override
		public void didReadTemperateLog(int[] log, LeSnfDevice dev) {

		}

		@Override
		public void didEnableConnectionLossAlertForLeSnfDevice(
				LeSnfDevice dev, boolean bSuccess) {

		}

		@Override
		public void didEnableAlertForLeSnfDevice(LeDevice dev, boolean bSuccess) {

		}

		@Override
		public void didDiscoverLeSnfDevice(LeDevice device, Object[] objpointers) {

		}

		// Requests a broadcast-name update when the sticker's revision is below 306 and the local
		// revision is 306 or above. For example, remote 305 with local 306 qualifies.
		@Override
		public void didRequestFirmwareUpdate(LeDevice dev) {
			if(((LeSnfDevice)dev).mRemoteRevision < 306 && ((LeSnfDevice)dev).mLocalRevision >= 306){
				Singleton.getInstance().requestBroadcastAdvnameUpdate(dev, true);
				((LeSnfDevice)dev).mAdvNameUpdate = true;
			}
			
			// When flag bit 0x40 is set, the power-off timer is written as 0.
			if((((LeSnfDevice)dev).mDeviceFlags & 0x40) != 0){
				dev.setPowerOffTimer(0);
			}
			
			// Stickers marked by requireFirmwareUpdate are updated without asking the user.
			// With no screen to ask on, setup goes on as if the user had declined.
			if(dev.mOldSticker) {
				dev.startFirmwareUpdate();
			} else if(Singleton.getInstance().getActivity() != null) {
				Singleton.getInstance().getActivity().showFirmwareUpdateQuestion((LeSnfDevice)dev);
			} else {
				dev.onCharDiscoveryDone(true);
			}
		}

		@Override
		public void didTimeoutFirmwareUpdate(LeDevice dev) {
			if(Singleton.getInstance().getActivity() != null)
				Singleton.getInstance().getActivity().cancelFirmwareUpdateQuestion();
		}

		@Override
		public void didStartFirmwareUpdate(LeDevice dev) {
			if(Singleton.getInstance().getActivity() != null) {
				Singleton.getInstance().getActivity().showUpdateDialog((LeSnfDevice)dev, true);
				Singleton.getInstance().getActivity().setProgressUpdateDialog((LeSnfDevice)dev, 0);
				Singleton.getInstance().getActivity().keepScreenOn(true);
			}
		}

		@Override
		public void didChangeFirmwareUpdateProgress(LeDevice dev, float mFirmwareProgress) {
			if(Singleton.getInstance().getActivity() != null)
				Singleton.getInstance().getActivity().setProgressUpdateDialog((LeSnfDevice)dev, mFirmwareProgress);
		}

		@Override
		public void didFinishFirmwareUpdate(LeDevice dev) {
			if(Singleton.getInstance().getActivity() != null)
				Singleton.getInstance().getActivity().setProgressUpdateDialog((LeSnfDevice)dev, -1);
			// Tested before mOldSticker is cleared below, so only stickers updated automatically
			// get mRequestBond set.
			if(dev.mOldSticker){
				dev.mRequestBond = true;
			}
			dev.mOldSticker = false;
			if(Singleton.getInstance().getActivity() != null)
				Singleton.getInstance().getActivity().keepScreenOn(false);
		}

		@Override
		public void didReadDeviceFlags(LeDevice dev) {

		}

		@Override
		public void didSetTemperatureCalibrationForLeSnfDevice(LeDevice dev,
				boolean bSuccess) {
			
		}
		
		// Marks the sticker for bonding and reset. didReadDeviceId later writes a zero power-off
		// timer unless connect clears the reset flag first.
		@Override
		public void didFailAuthentication(LeDevice dev, byte[] pass) {
			dev.mRequestBond = true;
			dev.setResetSticker(true);
		}

		// Sets the flag that makes didRequestFirmwareUpdate start the update without asking.
		@Override
		public void requireFirmwareUpdate(LeDevice dev) {
			Log.e(TAG, "Device: " + dev.mName + " needs firmware update");
			dev.mOldSticker = true;
		}

		// Shows msg as a toast when type is 1, otherwise as a dialog, but only if an activity is
		// open.
		@Override
		public void internalError(final LeDevice dev, int type, final String msg) {
			if(Singleton.getInstance().getActivity() == null) {
				// No screen is open to show the message on.
			} else if(1 == type) { //toast
				Singleton.getInstance().getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Checked again because the activity may close before the posted runnable
						// runs.
						if(Singleton.getInstance().getActivity() != null) {
							Toast.makeText(Singleton.getInstance().getActivity(), msg, 1).show();
						}
					}
				});
			} else { //	Dialog
				Singleton.getInstance().getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							(new AlertDialog.Builder(Singleton.getInstance().getActivity()))
								.setTitle("Important Information")
								.setMessage(msg)
								.setPositiveButton("Dimiss", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) { 
										dialog.cancel();
									}
								}).show();
						} catch(Exception e) {}
					}
				});
			}
			
			// The device is disconnected and reset whether or not a message was shown.
			leDeviceManager.disconnect(dev);
			dev.reset();
		}

		@Override
		public void didScanForDevices(boolean bScanning) {

		}
		
		// Start mode 0, 1 or 2 selects 0x404, 0x808 or 0xC0C for both intervals. Any other mode
		// keeps 1800.
		@Override
		public void didReadDeviceId(LeDevice dev, byte[] deviceId) {
			int fast_interval = 1800;
			int normal_interval = 1800;
			switch(Singleton.getInstance().getConnectionStartmode()) {
			case 0:
				fast_interval = normal_interval = 0x404;
				break;
			case 1:
				fast_interval = normal_interval = 0x808;
				break;
			case 2:
				fast_interval = normal_interval = 0xC0C;
				break;
			}
			((LeSnfDevice)dev).setAdvertisementSettings(fast_interval, 3000, normal_interval, 0, fast_interval, 0x76, 0x76);
			((LeSnfDevice)dev).setTapping(0x4, 0x5, 0x0A, 0);
			Singleton.getInstance().updateAdvnameBroadcast(dev);
			
			// A sticker flagged by didFailAuthentication and not cleared by connect gets a zero
			// power-off timer once its id has been read.
			if(dev.isResetSticker()) {
				dev.setPowerOffTimer(0);
			}
		}
		
		@Override
		public void didReadUserTemperatureCal(LeSnfDevice dev, byte[] tempCal) {

		}

		@Override
		public void didWriteUserTemperatureCalChar(LeSnfDevice dev) {

		}

		@Override
		public void didReadBroadcastData(LeDevice dev, byte[] data) {

		}

		@Override
		public void didUpdateTemperatureLog(LeSnfDevice sender,
				HashMap<String, Object>[] temperatureLog) {

		}

		@Override
		public void didReadTemperatureLog(LeSnfDevice sender,
				HashMap<String, Object>[] temperatureLog) {

		}

		@Override
		public void didReadAdvertisementSettings(LeSnfDevice dev,
				int connected_advertising_interval, int connected_timeout,
				int disconnected_advertising_interval,
				int disconnected_timeout,
				int txPower_24hr_advertising_interval,
				int advertising_channel_24hr, int conn_params) {

		}

		@Override
		public void didSetDeviceAuthenticationKey(LeDevice dev,
				byte[] authenticationKey) {

		}

		@Override
		public void didGrantAuthentication(LeSnfDevice dev, byte[] authKey) {

		}

		@Override
		public byte[] didSetInvalidKey(LeSnfDevice dev, byte[] invalidKey) {
			return null;
		}

		@Override
		public void didReadDeviceTime(LeSnfDevice dev, int timestamp) {

		}

		@Override
		public void didReadCSVCValue(LeSnfDevice dev, byte[] cmd) {

		}
	};
}
