/*
 * Runs Bluetooth LE scanning and a connection queue on the state shared with LeDeviceManager. Scan
 * callbacks create or refresh CustomSnFDevice entries keyed by MAC address, report them to the
 * delegates and re-arm a ten-second check that ends the scan. connect and disconnect move devices
 * between mConnectDevices and mDisconnectDevices. A one-second timer then calls connectDevice,
 * which tears down stale links before working on queued ones, and starts or stops scanning by its
 * result. Too many start or stop requests in a row disable the adapter, and receiveAdapterIntent
 * switches it back on.
 */
package com.calsavex.sticknfind.sdk;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class CustomDeviceManager extends LeDeviceManager {

	private static String TAG = "Custom.DeviceHandler";
	/**
	 * Set by connect when the first device is queued and no pending state exists; disconnect(null)
	 * reads it to decide whether to set mConnectionStatePending.
	 */
	public boolean mConnectionStateUpdated = false;
	public boolean mConnectionStatePending = false;
	
	public boolean mBluetoothRestartRequest = true;
	/**
	 * Lets connectDevice call handleConnect while a scan runs; the connection timer clears it once
	 * the queue is empty.
	 */
	public boolean mSearchDevice = false;

	/**
	 * Set from startLeScan's result and by every scan result, so scan activity keeps it true;
	 * cleared by stopScan, the ten-second check and the connection timer.
	 */
	boolean mDiscoveryRunning = false;
	
	/**
	 * Counts unbroken runs of stop and start requests; each direction resets the other, and
	 * STATE_ON resets both.
	 */
	int mStopCallCnt;
	int mStartCallCnt;
	
	Timer connectionTimer;
	Timer scanResultTimer = null;
	Timer stackTimer;
	
	BroadcastReceiver receiverDevice;
	
	protected Context mContext;

	protected BluetoothAdapter.LeScanCallback mLeScanCallback;
    protected List<BluetoothGattService> sList;

	/**
	 * mBta must be set before connectionController starts the timers, because both timer tasks
	 * read it.
	 */
	public CustomDeviceManager(Context context, LeDeviceManagerDelegate delManager, LeSnfDeviceDelegate delDevice, LogDelegate logDel, int deviceType)  {
		super(delManager, delDevice, logDel);

		mContext = context;
		
		loadFirmwareFile(mContext, deviceType);
		mStopCallCnt = 0;
		mStartCallCnt = 0;
		
		mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
			
			@Override
			public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
				
				LeDevice leDevice = null;

				mLogDelegate.feed(2, TAG, "onScanResult() - LeDevice=" + device+ ", rssi=" + rssi);

				mDiscoveryRunning = true;
				
				// Devices whose flags field has neither discoverable bit set are logged and left
				// out of the device table.
				if( false == checkIfBroadcastMode(scanRecord) ){
					
					// One entry per MAC address, so repeated advertisements refresh the stored
					// BluetoothDevice instead of adding duplicates.
					if (null == (leDevice = mMacToLeDeviceHash.get(device.getAddress()))) {
						
						leDevice = new CustomSnFDevice(CustomDeviceManager.this, mDeviceDelegate, device);
						((CustomSnFDevice)leDevice).setWasInDiscovery(true);
						mMacToLeDeviceHash.put(device.getAddress(), leDevice);
						
						mDelegateManager.didAddNewDevice(CustomDeviceManager.this, leDevice);
						mDeviceDelegate.didUpdateBroadcastData((LeSnfDevice)leDevice, rssi, scanRecord);
						
					}else{
						((CustomSnFDevice)leDevice).setWasInDiscovery(true);
						((CustomSnFDevice)leDevice).setBtDevice(device);
						mDeviceDelegate.didUpdateBroadcastData((LeSnfDevice)leDevice, rssi, scanRecord);
					}
				}
				else{
					Log.i(TAG, "device =" + device +" is in Brodacast mode, hence not displaying");
		    		mLogDelegate.feed(2, TAG, "device =" + device +" is in Brodacast mode, hence not displaying");
		    	}		
				
				// Every result re-arms the ten-second check, so the scan is stopped only after ten
				// seconds with no result.
				forceScan(500);
			}
		};
		
		BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
		mBta = bluetoothManager.getAdapter();

		mDelegateManager.didStartService(this);

		connectionController();
	}
	

	/**
	 * Returns startLeScan's result for a start and false for a stop. Starts 1 to 7 in a row scan
	 * (counter 0 to 6 is below 7); the eighth disables the adapter and sets mBtRestartRequest.
	 * Stops work the same way with a limit of 5.
	 */
	boolean handleStartStopScan(boolean start)  {
		
		boolean returnVal = false;
		
		Log.i(TAG, "Start-Stop: " + start);
		
		if(null != mBta && null != mLeScanCallback){
		
			if(start ){
				
				mStopCallCnt = 0;
				if(7 >  mStartCallCnt++){
					returnVal = mBta.startLeScan(mLeScanCallback);
				}else{
					mBta.disable();
					mBtRestartRequest = true;
				}
			}else {
				
				mStartCallCnt = 0;
				
				if( 5 > mStopCallCnt++ ){	
					mBta.stopLeScan(mLeScanCallback);
				}else{
					mBta.disable();
					mBtRestartRequest = true;
				}
			}
		}
		
		return returnVal;
	}
	
	/**
	 * Only on API level 18 does this return true, and only while some queued device is connected
	 * or connecting. Scan start and stop are held off then.
	 */
	boolean blockScanReset(){
		
		boolean retVal = false;
		
		if( Build.VERSION.SDK_INT == 18 ){
			
			if( ! mConnectDevices.isEmpty() ){
				
				for(int i = 0; i < mConnectDevices.size(); i++)
					
					if( mConnectDevices.get(i).isConnected() || mConnectDevices.get(i).isConnecting() ){
						retVal = true;
						break;
					}
			}
		}
		
		return retVal;
	}
	
	/**
	 * Cancelling the previous timer keeps one pending check. After 10000 ms it stops a running
	 * scan unless blocked, and it clears mDiscoveryRunning either way.
	 */
	void forceScan(int interval){
	
		
		if(null != scanResultTimer){
			scanResultTimer.cancel();
		}
		
		scanResultTimer = new Timer();
		scanResultTimer.schedule(new TimerTask() {

			@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
			@Override
			public void run() {

				if(mDiscoveryRunning){
	
					if( ! blockScanReset() ) {	
				    	
						mDeviceDelegate.didScanForDevices(false);
						handleStartStopScan(false);
					}
			   	}
				
				mDiscoveryRunning = false;
			}
		}, 10000);
	}
	
	/**
	 * mShouldScan is recorded even without an adapter, so the connection timer can start the scan
	 * later.
	 */
	public void startScan() {

		Log.e(TAG, "called");
		mShouldScan = true;
		
		if(mBta == null)
		{
			Log.e(TAG, "null");
			return;
		}
		
		// A running or blocked scan is left alone; if startLeScan fails, no timeout is armed.
		if( !mDiscoveryRunning  && ! blockScanReset() ){

			mDeviceDelegate.didScanForDevices(true);
			mDiscoveryRunning = handleStartStopScan(true);
			
			Log.i(TAG, "Start Discovery: " + mDiscoveryRunning);
	    	mLogDelegate.feed(0, TAG, "Start Discovery");	
			
	    	if(mDiscoveryRunning){
	    		forceScan(2000);
	    	}	
		}
	}
	
	/**
	 * Clearing mShouldScan stops the connection timer from restarting the scan.
	 */
	public void stopScan() {
		
		mShouldScan = false;
		
		if (mBta != null && mDiscoveryRunning) {
			
			mDeviceDelegate.didScanForDevices(false);
			Log.i(TAG, "Stop Discovery");
			mDiscoveryRunning = false;
			mLogDelegate.feed(0, TAG, "Stop Discovery");	
			handleStartStopScan(false);
		}
	}

	/**
	 * The timers are cancelled before the scan is stopped, so no task restarts it. The sleep then
	 * blocks the caller for one second, and an interrupt is ignored.
	 */
	public void destroy() {

		Log.i(TAG, "Destroy BLE Service");
		mLogDelegate.feed(0, TAG, "Destroy BLE Service");
		
		if(null != connectionTimer) connectionTimer.cancel();
		if(null != stackTimer) stackTimer.cancel();
		if(null != scanResultTimer) scanResultTimer.cancel();
		
		if (mBta != null && mDiscoveryRunning) {
			handleStartStopScan(false);
		}
		
		try{
			Thread.sleep(1000);
		}catch(Exception ex){
			
		}
	}
	
	
	/**
	 * ORs isConnected over the queue; an empty queue gives false.
	 */
	boolean isDeviceConnected(){
		
		boolean result = false;
		
		for(int i = 0; i < mConnectDevices.size(); i++)
			result |= mConnectDevices.get(i).isConnected();
		
		return result;
	}
	
	public LeSnfDeviceDelegate getDeviceDelegate(){
		return mDeviceDelegate;
	}
	
	/**
	 * Devices already queued are ignored. The devices queued before are copied into
	 * mDisconnectDevices, so the next connectDevice pass returns false while any of them is
	 * bonding.
	 */
	public void connect(LeDevice dev) {
		
		Log.d(TAG, "Connect: " + dev.mName  );
		
		if( ! mConnectDevices.contains( dev ) ){
			
			if( mDiscoveryRunning ){
				
				Log.i(TAG, "Added Device -> Cancel Discovery");
		    	mLogDelegate.feed(1, TAG, "Added Device -> Cancel Discovery");
			}
			
	    	if( mConnectDevices.isEmpty() && ! mConnectionStatePending )
				mConnectionStateUpdated = true;
	    	else{
	    		
	    		Log.i(TAG, "addConnWait: " + mConnectDevices.isEmpty() + " :: " + mConnectionStatePending );
	    		mLogDelegate.feed(2, TAG, "addConnWait: " + mConnectDevices.isEmpty() + " :: " + mConnectionStatePending);	
	    	}
	    	
	    	
			mDisconnectDevices.addAll(mConnectDevices);
			
			Log.i(TAG, "Add Device: " + dev.mName );
	    	mLogDelegate.feed(1, TAG, "Add Device: " + dev.mName);	
	    	
			if(mConnectDevices.isEmpty())
				mConnBusy = false;
			
			// dev must be a CustomSnFDevice, because it is cast to one right after it is added.
			mConnectDevices.add( dev );
			
			((CustomSnFDevice)dev).mConnectionAttemptCnt = 0;
		}
	}
	
	/**
	 * A given dev moves to the disconnect list only if it was queued. With null, every queued
	 * device is dropped except those loading firmware. Example: queue [A loading, B] leaves [A]
	 * queued and B awaiting disconnect.
	 */
	public void disconnect(LeDevice dev) {
		
		boolean change = false;
		Vector<LeDevice> keepDevices = new Vector<LeDevice>();
		
		if( dev != null ){
			
			if( mConnectDevices.contains( dev ) ){
				change = true;
				mConnectDevices.remove( dev );
				mDisconnectDevices.add( dev );
			}
		}else{
			
			if( mConnectDevices.isEmpty() )
				return;

			change = true;
			
			for( int i = 0; i < mConnectDevices.size(); i++)
				if(mConnectDevices.get(i).isFirmwareLoadActive()){
					keepDevices.add(mConnectDevices.get(i));
				}
			
			if(! mConnectionStateUpdated && ! mConnectDevices.isEmpty()){
				
				mConnectionStatePending = true;
			}
			
			mDisconnectDevices.addAll(mConnectDevices);
			mConnectDevices.clear();
			
			for(LeDevice keep : keepDevices){
				mConnectDevices.add(keep);
				mDisconnectDevices.remove(keep);
			}
		}
		
		// While a scan runs, the work waits for the connection timer; otherwise connectDevice runs
		// at once.
		if( change ){
			
			if( mDiscoveryRunning ){
				
				Log.i(TAG, "Added Device -> Cancel Discovery");
		    	mLogDelegate.feed(1, TAG, "Added Device -> Cancel Discovery");
			}else{
				connectDevice();
			}
		}	
	}
	
	/**
	 * Returns true only when nothing needed doing. The first pass handles one device per call. A
	 * device that is still linked, no longer queued and not loading firmware gets handleDisconnect
	 * and returns false. Any other device that is bonding also returns false. Only after a clean
	 * pass is mDisconnectDevices cleared.
	 */
	public boolean connectDevice(){
		
		boolean result = false;
		boolean retVal = true;
		
		for( int i = 0; i < mDisconnectDevices.size(); i++){
			
			CustomSnFDevice nexusDevice = (CustomSnFDevice)mDisconnectDevices.get(i);
			
			if(nexusDevice.getBtDevice() == null)
				continue;
			
			if( ! nexusDevice.isFirmwareLoadActive() && ( nexusDevice.isConnected() || nexusDevice.isConnecting() ) &&
					! mConnectDevices.contains(nexusDevice) ){
				
				if(nexusDevice.isConnected() || nexusDevice.isConnecting()){
					
					retVal &= false;
					retVal &= nexusDevice.handleDisconnect();
					return false;
				}
			}else{
				
				if(nexusDevice.isBonding()){
					
					Log.i(TAG, "Bonding in Process");
			    	mLogDelegate.feed(2, TAG, "Bonding in Progress");
			    	return false;
				}
			}
		}
		
		mDisconnectDevices.clear();	
		
		// The queue is worked in order. An expired or idle connected device is disconnected and
		// ends the loop. An update, bond or reset goes to handleUpdate. Otherwise handleConnect
		// runs.
		for( int i = 0; i < mConnectDevices.size(); i++){
			
			CustomSnFDevice nexusDevice = (CustomSnFDevice)mConnectDevices.get(i);
			
			if( nexusDevice.isConnected() && nexusDevice.isDiscoverCharExpired() ){	
				
				Log.i(TAG, "Service Expired: " + nexusDevice.isDiscoveryDone() );
				mLogDelegate.feed(2, TAG, "Service Expired: " + nexusDevice.isDiscoveryDone());
				
				retVal &= false;
				nexusDevice.handleDisconnect();
				break;
				
			}else if( nexusDevice.isConnected() && nexusDevice.isDiscoveryDone() && 
					! nexusDevice.isSyncFeedActive() && !nexusDevice.isFirmwareLoadActive() ){
				
				Log.i(TAG, "Missed: " + nexusDevice.isDiscoveryDone() + " - " + 
						nexusDevice.isSyncFeedActive() );
				mLogDelegate.feed(2, TAG, "Missed: " + nexusDevice.isDiscoveryDone() + " - " + 
						nexusDevice.isSyncFeedActive() );
				
				retVal &= false;
				nexusDevice.handleDisconnect();
				break;
				
			}else if( nexusDevice.mOldSticker || nexusDevice.mRequestBond || nexusDevice.isResetSticker() ){
				
				
				// A false from handleUpdate is reported as state -1 and counted as pending work.
				if( ! nexusDevice.handleUpdate() ){
					
					mDeviceDelegate.didChangeState(nexusDevice, -1);

					
					if( nexusDevice.isResetSticker()){
						Log.i(TAG, "Reseting: " + nexusDevice.mName );
					}
					else{
						Log.i(TAG, "Updating: " + nexusDevice.mName );
					}
					
					mLogDelegate.feed(2, TAG, "Updating: " + nexusDevice.mName);
				

					
					retVal &= false;
				}
			}else if( ! mDiscoveryRunning || mSearchDevice ){

				if( ! nexusDevice.handleConnect() ){
					
					mDeviceDelegate.didChangeState(nexusDevice, -1);
					Log.i(TAG, "Connecting: " + nexusDevice.mName );
					mLogDelegate.feed(2, TAG, "Connecting: " + nexusDevice.mName);
					retVal &= false;
				}
			}else{
				// A running scan without search mode defers the connect. The false result makes
				// the timer stop the scan.
				retVal &= false;
			}
		}
		
		result = retVal;
	
		return result;
	}

	/**
	 * Every second while the adapter is on, a false from connectDevice stops the scan so links can
	 * proceed. A true resumes scanning if wanted or stops it.
	 */
	private void connectionController(){
		
		if(null != connectionTimer){
			connectionTimer.cancel();
		}
		
		connectionTimer = new Timer();
		connectionTimer.schedule(new TimerTask() {
			
			@Override
			public void run() {
				
				if(mBta != null && mBta.isEnabled()){
					
					// An empty queue ends search mode.
					if( mConnectDevices.isEmpty() )
						mSearchDevice = false;
					
					if( ! connectDevice() ){
						
						if(mDiscoveryRunning){
							mDeviceDelegate.didScanForDevices(false);
							mDiscoveryRunning = false;
							handleStartStopScan(false);
						}
					}else{
						
						// A scan for search mode alone leaves mShouldScan as it was, so it ends
						// with search mode.
						if( mShouldScan || mSearchDevice ) {
							boolean shouldScan = mShouldScan;
							startScan();
							mShouldScan = shouldScan;
						} else if( ! mShouldScan )
							stopScan();
					}
				}
			}
		}, 0, 1000);
		
		// After one second, then every ten seconds, onStackTimer runs on each queued device.
		stackTimer = new Timer();
		stackTimer.schedule(new TimerTask() {
			
			@Override
			public void run() {
				
				for(LeDevice dev: mConnectDevices){
					if(null != dev)
						dev.onStackTimer();
				}
			}
			
		}, 1000, 10000);
	}
	
	/**
	 * Device intents are ignored.
	 */
	public void receiveDeviceIntent(Context context, Intent intent) {
	}

	
	public void receiveAdapterIntent(Context context, Intent intent) {
		
		
		String action = intent.getAction();
		
		if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {

			// A missing state extra reads as 0, which matches neither branch.
			int state = intent.getIntExtra( BluetoothAdapter.EXTRA_STATE, 0);

			Log.i(TAG, "State Change: " + state);

			if( BluetoothAdapter.STATE_ON == state ){
 
				mStopCallCnt = 0;
				mStartCallCnt = 0;
			}else if( ( BluetoothAdapter.STATE_OFF == state ) && mBtRestartRequest ){
  
				mBtRestartRequest = false;
				BluetoothAdapter.getDefaultAdapter().enable();
			}
		}
	}
}
