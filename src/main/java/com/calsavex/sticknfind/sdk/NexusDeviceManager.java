/*
 * Manages Bluetooth LE scanning and the connection queue for NexusSnfDevice objects, using the
 * lists and map inherited from LeDeviceManager. The constructor installs a scan callback that
 * creates or refreshes devices from scan results, then starts two timers. A 1-second timer calls
 * connectDevice, which first tears down devices left in mDisconnectDevices and then connects or
 * updates each device in mConnectDevices. Scanning resumes only after a tick where connectDevice
 * returns true. The 10-second timer runs each queued device's onStackTimer. All scan starts and
 * stops pass through handleStartStopScan, which counts consecutive calls and disables the adapter
 * after too many; receiveAdapterIntent turns it back on.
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

public class NexusDeviceManager extends LeDeviceManager
{
	private static String TAG = "Nexus.DeviceHandler";
	BroadcastReceiver receiverDevice;
	protected BluetoothAdapter.LeScanCallback mLeScanCallback;
	/**
	 * connect sets mConnectionStateUpdated only when the queue is empty and no state is pending.
	 * disconnect(null) sets mConnectionStatePending when no update has been recorded.
	 */
	public boolean mConnectionStateUpdated = false;
	public boolean mConnectionStatePending = false;
	public boolean mBluetoothRestartRequest = true;
	public boolean mSearchDevice = false;
	Timer connectionTimer, stackTimer;
	/**
	 * Set by each scan result and by a successful start. Cleared by the watchdog, stopScan and the
	 * connection timer.
	 */
	boolean mDiscoveryRunning  = false;
	Timer scanResultTimer = null;
	protected Context mContext;
	/**
	 * Counts of consecutive start and stop requests. Each request resets the other count, and
	 * STATE_ON resets both.
	 */
	int mStopCallCnt, mStartCallCnt;
    protected List<BluetoothGattService> sList = null;

	public NexusDeviceManager(Context context, LeDeviceManagerDelegate delManager, LeSnfDeviceDelegate delDevice, LogDelegate logDel, int deviceType)
	{
		super( delManager, delDevice, logDel );
		mContext = context;
		
		loadFirmwareFile(mContext, deviceType);
		mStopCallCnt = 0;
		mStartCallCnt =0;
		mLeScanCallback = new BluetoothAdapter.LeScanCallback(){

			@Override
			public void onLeScan(BluetoothDevice device, int device_rssi, byte[] scanRecord)
	        {
				mLogDelegate.feed(LogDelegate.VERBOSE_ALL, TAG, "onScanResult() - LeDevice="+device+", rssi=" +device_rssi);
				// Every result marks discovery as running, even when the scan was not started
				// through startScan.
				mDiscoveryRunning = true;
				if( checkIfBroadcastMode(scanRecord)==false)
				{
					LeDevice leDevice = mMacToLeDeviceHash.get( device.getAddress() );
					if ( leDevice == null ) {
						// New addresses are wrapped, flagged as discovered and stored by MAC
						// address, so later results for the same address take the else branch.
						leDevice = new NexusSnfDevice( NexusDeviceManager.this, mDeviceDelegate, device);
						((NexusSnfDevice)leDevice).setWasInDiscovery( true );
						mMacToLeDeviceHash.put( device.getAddress(), leDevice );
						mDelegateManager.didAddNewDevice( NexusDeviceManager.this, leDevice );
						
						// After reporting, three entries are pushed to the front of mReadList.
						// Each addFirst goes ahead of the previous one, so the list then begins
						// 50, 38, 23.
						mDeviceDelegate.didUpdateBroadcastData( (LeSnfDevice) leDevice, device_rssi, scanRecord);
						((LeSnfDevice) leDevice).mReadList.addFirst( 23 );
						((LeSnfDevice) leDevice).mReadList.addFirst( 38 );
						((LeSnfDevice) leDevice).mReadList.addFirst( 50 );
						
					} else {
						((NexusSnfDevice) leDevice).setWasInDiscovery( true );
						((NexusSnfDevice) leDevice).setBtDevice(device);
						// A known device gets its BluetoothDevice replaced with the one from this
						// result before the data is reported.
						mDeviceDelegate.didUpdateBroadcastData( (LeSnfDevice) leDevice, device_rssi, scanRecord );
					}
				}
				else
				{
					Log.i(TAG,"device ="+device+" is in Brodacast mode, hence not displaying");
					mLogDelegate.feed(LogDelegate.VERBOSE_ALL, TAG, "device ="+device+" is in Brodacast mode, hence not displaying");
				}
				
				// Each result pushes the watchdog stop back, so scanning continues while results
				// keep arriving.
				forceScan( 500 );
	        }
		};

		BluetoothManager bluetoothManager =
		        (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
		// mBta may stay null; the scan methods check for this before use.
		mBta = bluetoothManager.getAdapter();
			mDelegateManager.didStartService( this );
		// Starts the polling timers at the end of construction, so connectDevice may run on a
		// timer thread before the caller gets the instance.
		connectionController();
			
	}

	/**
	 * Only a start returns a value; a stop always yields false. Because of the post-increment,
	 * starts 1 to 7 in a row call startLeScan and the 8th disables the adapter. Setting
	 * mBtRestartRequest lets receiveAdapterIntent re-enable it at STATE_OFF.
	 */
	boolean handleStartStopScan(boolean start){
		boolean ret = false;
		Log.i(TAG, "Start-Stop: "+start);
			if(mBta!=null&&mLeScanCallback!=null){
				if(start){
					mStopCallCnt = 0;
					// after too many consecutive start calls, restart the adapter
					if(7 > mStartCallCnt++){
						ret = mBta.startLeScan(mLeScanCallback);
					}
					else{
                        mBta.disable();
                        mBtRestartRequest = true;
					}
				}
				else{
					mStartCallCnt = 0;
					// Stops 1 to 5 in a row call stopLeScan. The 6th disables the adapter instead.
					if(5 > mStopCallCnt++){
						mBta.stopLeScan(mLeScanCallback);
					}
					else{
                        mBta.disable();
                        mBtRestartRequest = true;
					}
				}	
			}
		return ret;
	}
	
	boolean blockScanReset(){
		boolean bFlag = false;
		// Only on API 18 does an active or pending connection in the queue block scan changes.
		// Elsewhere this always returns false.
		if(Build.VERSION.SDK_INT!=18)
			return bFlag;
		else{
			if(!mConnectDevices.isEmpty()){
					for( int i = 0; i < mConnectDevices.size(); i++ ) {
						if(mConnectDevices.get(i).isConnected()||mConnectDevices.get(i).isConnecting()) {
							bFlag = true;
							break;
						}	
				}
			}
			return bFlag;
		}
		
	}
	
	/**
	 * Every call cancels the pending task and schedules a new one 10000 ms out. If discovery is
	 * still running and nothing blocks it, the task reports and stops the scan. Either way, it
	 * then clears mDiscoveryRunning.
	 */
	void forceScan(int interval){
		if(null!=scanResultTimer)
			scanResultTimer.cancel();
		scanResultTimer = new Timer();
		scanResultTimer.schedule(new TimerTask(){
			@Override
			@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
			public void run(){
				if(mDiscoveryRunning&&!blockScanReset())
				{
					mDeviceDelegate.didScanForDevices( false );
					handleStartStopScan(false);
				}
				mDiscoveryRunning = false;

			}
		}, 10000);
	}

	@Override
	public void startScan(){
		Log.e(TAG, "called");
		// mShouldScan is set even when no scan starts, so the connection timer will try again
		// later.
		mShouldScan  = true;
		if(null == mBta){
			Log.e(TAG, "null");
		}
		else if(!mDiscoveryRunning&&!blockScanReset()) 
		{
			mDeviceDelegate.didScanForDevices( true );
			// Discovery is marked running only if startLeScan succeeded. Only then is the watchdog
			// armed.
			mDiscoveryRunning = handleStartStopScan(true);
			Log.i( TAG, "Start Discovery: " + mDiscoveryRunning);
			mLogDelegate.feed(LogDelegate.VERBOSE_LOW, TAG, "Start Discovery");
			if( mDiscoveryRunning ) {
				forceScan( 2000 );
			}
		}
	}

	@Override
	public void stopScan(){
		mShouldScan = false;
		if(mBta != null&&mDiscoveryRunning)
		{
			mDeviceDelegate.didScanForDevices( false );
			Log.i( TAG, "Stop Discovery" );
			// The flag is cleared before the stop call, so the watchdog task and the timer see
			// discovery as stopped.
			mDiscoveryRunning = false;
			mLogDelegate.feed(LogDelegate.VERBOSE_LOW, TAG, "Stop Discovery");
			handleStartStopScan(false);
		}
	}

	@Override
	public void destroy(){
		Log.i( TAG, "Destroy BLE Service" );
		mLogDelegate.feed(LogDelegate.VERBOSE_LOW, TAG, "Destroy BLE Service");
		if(null != connectionTimer) connectionTimer.cancel();
		if(null != stackTimer) stackTimer.cancel();
		if(null != scanResultTimer) scanResultTimer.cancel();
		// After all three timers are cancelled, a running scan is stopped and the caller's thread
		// then blocks for one second. An interruption during that wait is ignored.
		if(mBta!=null&&mDiscoveryRunning) 
			handleStartStopScan(false);
		try	{
			Thread.sleep( 1000 );
		} catch (Exception e)
		{
			
		}
	}

	boolean isDeviceConnected() {
		boolean result = false;
		for( int i = 0; i < mConnectDevices.size(); i++ ) {
			// Returns true if any queued device is connected; an empty queue gives false.
			result |= mConnectDevices.get(i).isConnected();
		}

		return result;
	}

	
	public LeSnfDeviceDelegate getDeviceDelegate() {
		return mDeviceDelegate;
	}
	
	@Override
	public void connect( LeDevice dev ) {
		Log.d( TAG, "Connect: " + dev.mName );
		if( !mConnectDevices.contains( dev ) ) {
			if(mDiscoveryRunning){
				Log.i(TAG, "Added Device -> Cancel Discovery");
				mLogDelegate.feed(LogDelegate.VERBOSE_MED, TAG, "Added Device -> Cancel Discovery");
			}
				
				// The else branch runs only when the queue is empty and no disconnect-all is
				// pending.
				if(!(mConnectDevices.isEmpty()&&!mConnectionStatePending)) {
					Log.i(TAG, "addConnWait: " + mConnectDevices.isEmpty() +" :: "+ mConnectionStatePending);
					mLogDelegate.feed(LogDelegate.VERBOSE_ALL, TAG, "addConnWait: " + mConnectDevices.isEmpty()  +" :: "+ mConnectionStatePending);
				}
				else {
					mConnectionStateUpdated = true;
				}
				
				// The existing queue is copied into mDisconnectDevices. connectDevice disconnects
				// only entries no longer in mConnectDevices, so these stay connected but still get
				// its bonding check.
				mDisconnectDevices.addAll(mConnectDevices);
				Log.i(TAG, "Add Device: "+dev.mName);
				mLogDelegate.feed(LogDelegate.VERBOSE_MED, TAG, "Add Device: "+dev.mName);
			 // mConnBusy is cleared only when this device becomes the first in the queue.
			 if(mConnectDevices.isEmpty())	
				mConnBusy = false;			
			dev.inQueue = true;
			mConnectDevices.add(dev);
			((NexusSnfDevice)dev).mConnectionAttemptCnt = 0;
		}
	}
  
	@Override
	public void disconnect( LeDevice dev ) {
		boolean change = false;
		Vector<LeDevice> keepDevices = new Vector<>();
		// A single device is moved from the connect list to the disconnect list only if it was
		// queued. With null, every queued device is moved except those with an active firmware
		// load, which are put back.
		if(dev != null) {
			if( mConnectDevices.contains( dev ) ) {
				change = true;
				dev.inQueue = false;
				mConnectDevices.remove(dev);
				mDisconnectDevices.add(dev);				
			}
		} else {
				if(mConnectDevices.isEmpty()) return;
				change = true;
				// devices with an active firmware load stay queued
				for(int i =0; i<mConnectDevices.size();i++)
				{
					if(mConnectDevices.get(i).isFirmwareLoadActive()==true)
						keepDevices.add(mConnectDevices.get(i));
				}
				// Marks a disconnect-all as pending when connect has not recorded a state update.
				if(!mConnectionStateUpdated && !mConnectDevices.isEmpty()) {
					mConnectionStatePending = true;
				}
				mDisconnectDevices.addAll(mConnectDevices);
				mConnectDevices.clear();
				for(LeDevice d : keepDevices) {
					d.inQueue = true;
					mConnectDevices.add(d);
					mDisconnectDevices.remove(d);
				}
			}
		
		if(change){
			if(mDiscoveryRunning) {
				Log.i(TAG, "Added Device -> Cancel Discovery");
				mLogDelegate.feed(LogDelegate.VERBOSE_MED, TAG, "Added Device -> Cancel Discovery");
			}else{
				// While no discovery is running, the teardown starts at once. Otherwise the next
				// timer tick handles it.
				connectDevice();
			}
		}
	}
	
	/**
	 * Returns true only when nothing is in progress. One pending teardown or bonding device, or
	 * any queued device that is disconnected, updating, connecting or deferred by a running scan,
	 * makes it return false. At most one device is disconnected per call, and the disconnect list
	 * is cleared only after a pass finds nothing to tear down.
	 */
	public boolean connectDevice()
	{
			NexusSnfDevice nexusDevice;
			boolean retVal = true;
			for(int i=0; i < mDisconnectDevices.size(); i++) {
				nexusDevice = (NexusSnfDevice) mDisconnectDevices.get(i);
				if(nexusDevice.getBtDevice() ==null)
					continue;
				if(!nexusDevice.isFirmwareLoadActive()) {
					if( (nexusDevice.isConnected() || nexusDevice.isConnecting() ) && !mConnectDevices.contains( nexusDevice ) ) 
					{
						if( nexusDevice.isConnected() || nexusDevice.isConnecting() )
						{
							retVal &= nexusDevice.handleDisconnect();
							return false;
						}
						else
							continue; 
					}
				}
				
				if(nexusDevice.isBonding()){
					Log.i(TAG, "Bonding in Process");
					mLogDelegate.feed(LogDelegate.VERBOSE_ALL, TAG, "Bonding in Progress");
					return false;
				}
			}
			
				mDisconnectDevices.clear();

				for(int i=0; i < mConnectDevices.size(); i++) 
				{
					nexusDevice = (NexusSnfDevice) mConnectDevices.get(i);
						// A connected device whose characteristic discovery expired, or one that
						// finished discovery but has no sync feed or firmware load running, is
						// disconnected so a later tick can connect it again.
						if( nexusDevice.isConnected() && nexusDevice.isDiscoverCharExpired() ) 
						{
							Log.i(TAG, "Service Expired: "+nexusDevice.isDiscoveryDone());
							mLogDelegate.feed(LogDelegate.VERBOSE_ALL, TAG, "Service Expired: "+nexusDevice.isDiscoveryDone());
							nexusDevice.handleDisconnect();
							return false;
						}
						else if(nexusDevice.isConnected()&&nexusDevice.isDiscoveryDone()&&!nexusDevice.isSyncFeedActive()&& !nexusDevice.isFirmwareLoadActive()){
							Log.i(TAG, "Missed: "+nexusDevice.isDiscoveryDone()+" - "+nexusDevice.isSyncFeedActive());
							mLogDelegate.feed(LogDelegate.VERBOSE_ALL, TAG, "Missed: "+nexusDevice.isDiscoveryDone()+" - "+nexusDevice.isSyncFeedActive());
							nexusDevice.handleDisconnect();  
							return false;
						}
					
					if( nexusDevice.mOldSticker || nexusDevice.mRequestBond || nexusDevice.isResetSticker()) {
						if( !nexusDevice.handleUpdate() )
						{
							mDeviceDelegate.didChangeState(nexusDevice,-1);
							if(nexusDevice.isResetSticker())
								Log.i(TAG, "Reseting: "+nexusDevice.mName);
							else
								Log.i(TAG, "Updating: "+nexusDevice.mName);
							
							mLogDelegate.feed(LogDelegate.VERBOSE_ALL, TAG, "Updating: "+nexusDevice.mName);
							retVal &= false;
						}
					} else {

						// A running discovery defers the connect unless search mode is on.
						if(mDiscoveryRunning&&!mSearchDevice) 
						{
							retVal &= false;
						} 
						else 
						{
							if( !nexusDevice.handleConnect() )
							{
								mDeviceDelegate.didChangeState(nexusDevice,-1);
								Log.i(TAG, "Connecting: "+nexusDevice.mName);
								mLogDelegate.feed(LogDelegate.VERBOSE_ALL, TAG, "Connecting: "+nexusDevice.mName);
								retVal &= false;
							}
						}
					}

				}	
			
		return retVal;
	}

	/**
	 * Polls every second from the start, but only while the adapter is enabled. A false result
	 * from connectDevice stops a running scan; a true result resumes scanning if requested or in
	 * search mode, or else stops it.
	 */
	private void connectionController(){
			if(null != connectionTimer)
				connectionTimer.cancel();
			connectionTimer = new Timer();
			connectionTimer.schedule(new TimerTask()
			{
				@Override
				public void run()
				{
					if(mBta != null && mBta.isEnabled())
					{
						if(mConnectDevices.isEmpty()) {
							mSearchDevice = false;
						}
						if(!connectDevice()){
							if(mDiscoveryRunning){
								mDeviceDelegate.didScanForDevices(false);
								mDiscoveryRunning = false;
								handleStartStopScan(mDiscoveryRunning);
							}
						}
						else {
							// A scan for search mode alone leaves mShouldScan as it was, so it ends
							// with search mode.
							if(mShouldScan||mSearchDevice) {
								boolean shouldScan = mShouldScan;
								startScan();
								mShouldScan = shouldScan;
							} else if(!mShouldScan)  stopScan();
						}
					}
				}

			}, 0, 1000);
			
			// Starts after 1 second, then every 10 seconds. It calls onStackTimer on each queued
			// device from the timer thread.
			stackTimer = new Timer();
			stackTimer.schedule(new TimerTask(){
				@Override
				public void run() {
					for( LeDevice dev : mConnectDevices ) {
						if( dev!=null ) {
							dev.onStackTimer();
						}
					}
				}
				
			}, 1000, 10000 );
		}

	@Override
	public void receiveDeviceIntent( Context context, Intent intent ) {

	}

	@Override
	public void receiveAdapterIntent( Context context, Intent intent ) {
		final String action = intent.getAction();
        if ( BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
			// A missing extra reads as 0, which is neither STATE_ON nor STATE_OFF, so nothing
			// happens.
			int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
			Log.i(TAG, "State Change: "+state);
			if(BluetoothAdapter.STATE_ON == state) {
				mStopCallCnt = 0;
				mStartCallCnt = 0;
			}else if(BluetoothAdapter.STATE_OFF == state && mBtRestartRequest){
				mBtRestartRequest = false;
				BluetoothAdapter.getDefaultAdapter().enable();
			}
        }
	}

}
