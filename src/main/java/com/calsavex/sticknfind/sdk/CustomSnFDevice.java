/*
 * Drives one Bluetooth LE tag through bonding, GATT connection, service discovery and
 * disconnection, and builds the tag's extended command payloads. A manager polls handleUpdate or
 * handleConnect under its shared lock. Each poll checks the adapter, discovery and bond state,
 * counts retries, and then waits, starts connectGatt or tears the link down. The inner GATT
 * callback reports back by updating mConnectionState, mBluetoothGatt and the failure counters, and
 * hands characteristic events to the service object whose UUID matches, while mConnectionWaitTime
 * and the manager's busy flag space and serialize connection attempts.
 */
package com.calsavex.sticknfind.sdk;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.util.Log;

import java.lang.reflect.Method;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class CustomSnFDevice extends LeSnfDevice {
	
	/**
	 * Set after repeated failed connect attempts; the next poll clears discovery state, asks the
	 * manager to search again and returns false.
	 */
	boolean mResetBt = false;
	/**
	 * Consecutive polls in handleUpdate that found the device still bonding; drives the progress
	 * error there.
	 */
	int mBondingCount =0;
	/**
	 * Consecutive createBond requests made by handleUpdate; cleared once the device is bonded or
	 * by reset.
	 */
	int mCreateBondCount =0;
	/**
	 * Target of connectGatt and of every bond-state query made through getBtDevice.
	 */
	BluetoothDevice mDevice  = null;
	
	static final String TAG = "CustomSnfDevice";
	
	/* Commands */
	public final static int CSCMD_G_EXT = 55;

	/* Get Command Opcodes */
	public final static int GCMD_NONE				= 0;
	/**
	 * Sub-opcodes are sent as the first payload byte after a command byte.
	 */
	public final static int GCMD_PROVISION_PRESENCE_TOKEN = 1;
	public final static int GCMD_RESPONSE_F			= 128;
	public final static int GCMD_BEACON_ID		    = 16;
	public final static int GCMD_BEACON_NSID		= 17;
	public final static int GCMD_BEACON_ROT_KEY	    = 18;
	public final static int GCMD_BEACON_ROT_INTERVAL= 19;
	public final static int GCMD_BEACON_TLM_KEY	    = 20;
	public final static int GCMD_TIME_SINCE_TAP = 24; 
	
	/**
	 * Maps each service UUID to its handler so GATT callbacks can route events by
	 * characteristic.getService().
	 */
	HashMap<UUID, LeTagService> mLeTagUUIDMap = null;
	CustomGattCallback mGattCallback = null;
	/**
	 * Returns null when the service UUID is not one of the three registered in the constructor.
	 */
	LeDevice.LeTagService getLeTagService(BluetoothGattService gattService){
		return mLeTagUUIDMap.get(gattService.getUuid());
	}
	
	public CustomSnFDevice(CustomDeviceManager manager, LeSnfDeviceDelegate delegate, BluetoothDevice dev) {
		super(manager, delegate);
		
		mDevice = dev;
		
		// The index given to each service matches the mServiceUUIDs slot used for it in the map
		// below, so the two must be kept in step.
		mCmdService = new LeSnfDevice.SnfCmdService(2, this);
		mLinkInfoService = new LinkInfoService(0, this);
		mFwLoadService = new FirmwareLoaderService(1, this);
		
		mLeTagUUIDMap = new HashMap<UUID, LeTagService>();
		mLeTagUUIDMap.put(UUID.fromString(mServiceUUIDs[0]), mLinkInfoService);
		mLeTagUUIDMap.put(UUID.fromString(mServiceUUIDs[1]), mFwLoadService);
		mLeTagUUIDMap.put(UUID.fromString(mServiceUUIDs[2]), mCmdService);
	}
	
	/**
	 * Set the alert pattern that is played when alert is signaled.
	 * 
	 * @param melody
	 *            The alert pattern.
	 * @return the result of writing the melody.
	 */
	public boolean setAlertPattern(byte melody[]) {
		return writeMelody(melody);
	}
	
	/**
	 * Sets the advertisement rate
	 */
	public void setAdvRate(int pwrFst, int perFst, int tmFstRst, int prdSlw, int tmSlwRst, int numChan, int pwrCon) {
		setAdvertisementSettings(pwrFst, perFst, tmFstRst, prdSlw, tmSlwRst, numChan, pwrCon);
	}
	
	public void getAdvRate() {
		readAdvertisementSettings();
	}
	
	public void setAuthKey(byte[] newKey) {
		setAuthenticationKey(newKey);
	}
	
	public byte[] getAuthKey() {
		return getAuthenticationKey();
	}
	
	public void submitAuthKey(byte[] key) {
		writeAuthenticationKey(key);
	}
	
	
	/**
	 * Set the 6 byte beacon instance identifier.
	 * 
	 * @param bytes
	 */
	public void setInstanceId(byte[] bytes) {
		
		// Payload is one opcode byte plus the 6-byte identifier; a longer array makes put throw
		// BufferOverflowException, and a shorter one leaves trailing zero bytes.
		ByteBuffer buff = ByteBuffer.allocate(7);
		((Buffer) buff).position(0);
		buff.put((byte) GCMD_BEACON_ID);
		buff.put(bytes);
		sendCSVCCommand((byte) CSCMD_G_EXT, buff.array(), 7);
	}

	/**
	 * Get the beacon instance identifier.
	 */
	public void getInstanceId() {
		ByteBuffer buff = ByteBuffer.allocate(1);
		((Buffer) buff).position(0);
		buff.put((byte) GCMD_BEACON_ID);
		// Read requests send the same sub-opcode under command byte 0xB7 instead of CSCMD_G_EXT.
		sendCSVCCommand((byte) 0xB7, buff.array(), 1);
	}
	
	/**
	 * Set the 10 byte beacon namespace identifier.
	 * 
	 * @param bytes
	 */
	public void setNamespaceId(byte[] bytes) {
		
		// One opcode byte plus 10 identifier bytes, with the same overflow and zero-padding
		// behaviour as setInstanceId.
		ByteBuffer buff = ByteBuffer.allocate(11);
		((Buffer) buff).position(0);
		buff.put((byte) GCMD_BEACON_NSID);
		buff.put(bytes);
		sendCSVCCommand((byte) CSCMD_G_EXT, buff.array(), 11);
	}
	
	
	/**
	 * Get the beacon namespace identifier.
	 */
	public void getNamespaceId() {
		ByteBuffer buff = ByteBuffer.allocate(1);
		((Buffer) buff).position(0);
		buff.put((byte) GCMD_BEACON_NSID);
		sendCSVCCommand((byte) 0xB7, buff.array(), 1);
	}
	
	
	/**
	 * Set the 16 byte beacon rotation key. Other lengths are ignored.
	 * 
	 * @param bytes
	 */
	public void setRotationKey(byte[] bytes) {
		
		ByteBuffer buff = ByteBuffer.allocate(17);
		
		// Any other length sends nothing and reports nothing to the caller.
		if (16 == bytes.length) {
			((Buffer) buff).position(0);
			buff.put((byte) GCMD_BEACON_ROT_KEY);
			buff.put(bytes);
			sendCSVCCommand((byte) CSCMD_G_EXT, buff.array(), 17);
		}
	}
	
	
	/**
	 * Get the beacon rotation key.
	 */
	public void getRotationKey() {
		ByteBuffer buff = ByteBuffer.allocate(1);
		((Buffer) buff).position(0);
		buff.put((byte) GCMD_BEACON_ROT_KEY);
		sendCSVCCommand((byte) 0xB7, buff.array(), 1);
	}
	
	
	/**
	 * Set the rotation interval as a 24 bit value 
	 * 
	 * @param time
	 */
	public void setTimeInterval(int time) {
		
		byte[] buff = new byte[6];
		
		// Only 1 to 86399 is accepted; other values are dropped silently.
		if (0 < time && time < 86400) {
			buff[0] = (byte) GCMD_BEACON_ROT_INTERVAL;
			// Little-endian 24-bit value; for example 3600 (0x000E10) becomes 0x10, 0x0E, 0x00.
			buff[1] = (byte) (time & 0xFF);		
			buff[2] = (byte) ((time >> 8) & 0xFF);
			buff[3] = (byte) ((time >> 16) & 0xFF);
			buff[4] = 0;
			
			// Sends the first five bytes: the opcode, the three value bytes and the zero in
			// buff[4].
			sendCSVCCommand((byte) CSCMD_G_EXT, buff, 5);
		}
	}
	
	
	/**
	 * Get the rotation interval
	 */
	public void getTimeInterval() {
		byte[] buff = new byte[1];
		buff[0] = (byte) GCMD_BEACON_ROT_INTERVAL;
		sendCSVCCommand((byte) 0xB7, buff, 1);
	}
	
	public void readTapTimer(){
		// The request goes out only when handleConnect returns true, which includes its early true
		// return when the device is not in discovery.
		if (handleConnect()) {
    		byte buff[] = {(byte) GCMD_TIME_SINCE_TAP};
    		sendCSVCCommand((byte) CSCMD_G_EXT, buff, 1);
    	}
	}
	
	public void setTimeCount(int timeCount) {
		setDeviceTime(timeCount);
	}
	
	public void getTimeCount() {
		mCmdService.readDeviceTime();
	}
	
	public void getBatteryVoltage() {
		readBattery();
	}
	
	/**
	 * Whether this device was in discovery
	 * @return boolean
	 */
	public boolean wasInDiscovery() {
		return mWasInDiscovery;
	}
	
	/**
	 * Sets whether this device was in discovery
	 * @param wasInDiscovery
	 */
	public void setWasInDiscovery(boolean wasInDiscovery) {
		this.mWasInDiscovery = wasInDiscovery;
	}
	
	/**
	 * Create a bond
	 */
	public void createBond() {
		try {
			// Invoked by reflection; any lookup or invocation exception is printed and swallowed,
			// so callers get no failure signal.
			Method mi = BluetoothDevice.class.getDeclaredMethod("createBond");
			mi.invoke(this.getBtDevice());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Remove a bond
	 */
	public void removeBond() {
		try {
			Method mi = BluetoothDevice.class.getDeclaredMethod("removeBond");
			mi.invoke(this.getBtDevice());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Returns true when a GATT handle existed. While connected it only calls disconnect(), leaving
	 * close and clearing the handle to the STATE_DISCONNECTED callback. In any other state the
	 * handle is closed and dropped at once.
	 */
	protected boolean disconnect() {
		synchronized (lockBluetoothGatt) {
			
			boolean retVal = false;
			
		    if (mBluetoothGatt != null) {
		    	
		    	if (mConnectionState == BluetoothProfile.STATE_CONNECTED) {
		    		mBluetoothGatt.disconnect();
		    	} else {
		    		mBluetoothGatt.disconnect();
		    		mBluetoothGatt.close();
		    		Log.d(TAG, "Null mBluetoothGatt");
		    		mBluetoothGatt = null;
		    	}
		    	
		    	// Pushes the next allowed connect about 2083 ms out, but only if the previous wait
		    	// has already passed, so repeated calls do not keep extending it.
		    	if (System.currentTimeMillis() > mConnectionWaitTime) {
					mConnectionWaitTime = System.currentTimeMillis() + 2083;
		    	}
		    	
		    	retVal = true;
		    } else {
		    	// With no handle nothing can be pending, so the state is forced to disconnected.
		    	mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
		    }
		    
		    return retVal;
        }
	}
	
	/**
	 * Clears only the bonding counters; the connection counters are untouched.
	 */
	@Override
	public void reset(){
		mCreateBondCount = 0;
		mBondingCount = 0;
	}
	
	
	/**
	 * Bonded connection poll. It returns true only when the device is out of discovery (after
	 * asking the manager to search), or when discovery is done, the id is set and mLeTagData is
	 * empty; every wait, retry or teardown returns false.
	 */
	public boolean handleUpdate() {
		
		// The polling state below is shared with the GATT callback, so the poll reads and changes
		// it under the manager lock.
		synchronized (mManager.mLock) {
			
			
			if(!mManager.mConnectDevices.contains(this)){
				return false;
			}
			
			if(mGattCallback == null){
				mGattCallback = new CustomGattCallback();
			}
			
			((CustomDeviceManager)mManager).mSearchDevice = false;
			
			if (!mManager.mBta.isEnabled()) {
				return false;
	    	}
			
			if (!mWasInDiscovery) {
				((CustomDeviceManager)mManager).mSearchDevice = true;
				return true;
			}
			
			if(isBonding()){
				Log.d(TAG, "Bonding");
				
				// Post-increment: from zero, the 15th consecutive bonding poll raises the error,
				// then the count restarts at 7, so the error repeats on every 8th poll after that.
				if(13 < mBondingCount ++){
					mBondingCount = 7;
					mDelegate.internalError(this, 2, "Connection progress is experiencing problems.");
				} 
				
			}else{
				mBondingCount = 0;
			}
			
			// Honours the spacing set by disconnect and by the disconnect callback.
			if (System.currentTimeMillis() < mConnectionWaitTime) {
				Log.i(TAG, "Wait for Reconnect");
				return false;
			}
			
			//Bluetooth Adaptor Error
			//Full Reset here
			if(mResetBt){
				mWasInDiscovery = false;
				mResetBt = false;
				((CustomDeviceManager)mManager).mSearchDevice = true;
				
				mConnectionAttemptCnt = 0;
				
				// Blocks the poll, and the manager lock, for one second before the next attempt.
				try {
		    		Thread.sleep(1000);
		    	} catch(Exception e) {}
				return false;
			}
				
			
			// When the device is neither bonded nor bonding, a live link is dropped; otherwise
			// bonding is requested.
			if (!(isBonded() || isBonding())){	
				if (isConnected()) {
					//Dont retry connect here
					setConnBusy(false);
					disconnect();
				}else{
					Log.d(TAG, "CreateBond");
					// From the 7th request onward each poll also reports the error, yet createBond
					// is still tried.
					if(5 < mCreateBondCount ++){
						mDelegate.internalError(this, 2, "Connection progress is experiencing problems.");
					}
					createBond();
				}
			}else if(!isConnected() && isBonded()) {
				
				mCreateBondCount = 0;
				
				if (mBluetoothGatt != null){
					//Try connect a few times and timeout
				
					if(mConnectionAttemptCnt-- <= 0){
						setConnBusy(false);
						disconnect();
					}
				} else {
					
					// Counts polls that find no handle, together with failed status callbacks.
					// Once it has reached 3, the next such poll schedules the full reset instead
					// of connecting.
					if(2 < mStateChangeFail++){
						mStateChangeFail = 0;
						mResetBt = true;
						return false;
					}
					
					// Only one device may connect at a time, through the manager's busy flag.
					if (!mManager.mConnBusy) {
						
						setConnBusy(true);
						//Number of attempts before giving up
						mConnectionAttemptCnt = 31;
						
						// Ensure Disconnect before Reconnect
						
						disconnect();
			      		// Discovery flags are cleared so isDiscoveryDone stays false until the new
			      		// link rediscovers services.
			      		mServiceFlags = 0;
			      		mRequestedServiceFlags = 0;
			      		
			      		
			      		// autoConnect is true here, so the stack waits for the bonded device to
			      		// appear.
			      		mBluetoothGatt = mDevice.connectGatt(((CustomDeviceManager)mManager).mContext, true, mGattCallback);
			      		Log.d(TAG, "After connect: " + mBluetoothGatt);
					} else {
						Log.i(TAG, "Another Dev busy");
					}
				}	
			} else if(mServiceDiscoveryTime != 0 && mServiceDiscoveryTime + 30000L < System.currentTimeMillis()){
				mServiceDiscoveryTime = 0;
				disconnect();
			}else if(isDiscoveryDone() && mDeviceIdSet){
				
				if(mLeTagData.isEmpty()){
					return true;
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Unbonded connection poll with the same return rules as handleUpdate; it removes any existing
	 * bond rather than creating one.
	 */
	@Override
	public boolean handleConnect() {
		
		
		synchronized (mManager.mLock) {
			
			
			if(!mManager.mConnectDevices.contains(this)){
				return false;
			}
			
			if(mGattCallback == null){
				mGattCallback = new CustomGattCallback();
			}
			
			((CustomDeviceManager)mManager).mSearchDevice = false;
			
			if (!mManager.mBta.isEnabled()) {
				return false;
	    	}
			
			if (!mWasInDiscovery) {
				((CustomDeviceManager)mManager).mSearchDevice = true;
				return true;
			}
			
			
			if (System.currentTimeMillis() < mConnectionWaitTime) {
				Log.i(TAG, "Wait for Reconnect");
				return false;
			}
			
			if(mResetBt){
				mWasInDiscovery = false;
				mResetBt = false;
				((CustomDeviceManager)mManager).mSearchDevice = true;
				
				mConnectionAttemptCnt = 0;
				
				try {
		    		Thread.sleep(1000);
		    	} catch(Exception e) {}
				return false;
			}
			
			
			// A bonded device is unbonded first, and this poll connects only once the bond is
			// gone.
			if (isBonded()) {
				
				removeBond();
				
			}else if (!isConnected()) {
				
				// Unlike handleUpdate, a pending STATE_CONNECTING with no handle yet also counts
				// as an attempt in progress.
				if (mBluetoothGatt != null || mConnectionState == BluetoothProfile.STATE_CONNECTING){
					
					//Try connect a few times and timeout
					
					if(mConnectionAttemptCnt-- <= 0){
						setConnBusy(false);
						disconnect();
					}
				} else {
					
					if(2 < mStateChangeFail++){
						mStateChangeFail = 0;
						mResetBt = true;		
						return false;
					}
					
					if (!mManager.mConnBusy) {
						
						setConnBusy(true);
						//Number of attempts before giving up
						mConnectionAttemptCnt = 31;
						
						// Ensure Disconnect before Reconnect
						
						if (disconnect()) {
							return false;
						} 
						
			      		mServiceFlags = 0;
			      		mRequestedServiceFlags = 0;
			      		
			      		final CustomSnFDevice device = this;
			      		
						// connectGatt runs on a new thread while the poll returns, and that thread
						// writes mBluetoothGatt and mConnectionState outside the manager lock.
						Thread test = new Thread() {
							@Override
							public void run() {
								
								mConnectionState = BluetoothProfile.STATE_CONNECTING;
								// mConnectCounter is post-incremented, so autoConnect is false
								// only for this object's first attempt and true for every later
								// one.
								mBluetoothGatt = mDevice.connectGatt(((CustomDeviceManager)mManager).mContext, mConnectCounter++ != 0, mGattCallback);
								Log.d(TAG, "After connect: " + mBluetoothGatt);
								
								if (mBluetoothGatt == null) {
									mDelegate.internalError(device,
											0,
											"There are too many Bluetooth LE devices nearby for a connection. This is due to Samsung limitations.");
								}
								
								// The connection callback calls setConnBusy(false). If the busy
								// flag is already clear when connectGatt returns, this thread
								// reports an error and disconnects.
								if (!mManager.mConnBusy) {
									mDelegate.internalError(device,
										1,
										"Please restart phone");
									disconnect();
								}
								
							}
						};
						test.start();			      		
					} else {
						Log.i(TAG, "Another Dev busy");
					}
				}	
			} else if(mServiceDiscoveryTime != 0 && mServiceDiscoveryTime + 30000L < System.currentTimeMillis()){
				mServiceDiscoveryTime = 0;
				disconnect();
			}else if(isDiscoveryDone() && mDeviceIdSet){
				
				if(mLeTagData.isEmpty()){
					return true;
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Cause a device to start disconnecting unless disconnects are being ignored.
	 * 
	 * @return true if there was nothing left to disconnect.
	 */
	@Override
	public boolean handleDisconnect() {
		
		Log.i(TAG, "checkForDisconnect: " + this.mIgnoreDisconnects);
		
		// If the disconnect callback has not arrived 4 seconds after the disconnect started, the
		// state is forced to disconnected.
		if(mDisconnectTimeout != 0 && mDisconnectTimeout + 4000L < System.currentTimeMillis()){
			Log.e(TAG, "Error disconnecting cb missing");
			mDisconnectTimeout = 0;
			
			mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
		}
		
		// Each call during an ignore period uses up one count; the call that reaches zero reports
		// a firmware update timeout instead of disconnecting.
		if (this.mIgnoreDisconnects > 0) {
    		this.mIgnoreDisconnects--;
    		if (this.mIgnoreDisconnects == 0) {
    			mDelegate.didTimeoutFirmwareUpdate(this);
    		}
    	} else {
    		
    		// Notifications are stopped before disconnecting, and the one-second sleep gives that
    		// request time before the link is torn down.
    		if (mBluetoothGatt != null)
    			Log.i(TAG, "startNotifications: " + startNotifications(false));
    		
    		try {
	    		Thread.sleep(1000);
	    	} catch(Exception e) {}
    		if (disconnect()) {
				mDisconnectTimeout = System.currentTimeMillis();
				return false;
			}
    		return true;
    	}
		
		return false;
	}
	
	
	/**
	 * Called when services on a device that were previously scheduled for discovery are discovered.
	 */
	public void discoveredServices(List<BluetoothGattService> gs) {
		// A caller may pass the list directly; null means the services are read from the live
		// handle.
		List<BluetoothGattService> sList = null;
		
		if(gs != null) {
			sList = gs;
		} else {
			if (mBluetoothGatt == null) {
				// Reached when the handle was closed before these discovery results were
				// processed.
				mDelegate.internalError(this, 0, "BluetoothGatt destroyed by stack.");
				handleDisconnect();
				return;
			}
			
			sList = mBluetoothGatt.getServices();
			
			// The manager keeps the first service list seen, and this code never replaces it.
			if(((CustomDeviceManager)mManager).sList == null) {
				((CustomDeviceManager)mManager).sList = sList;
			}
		}
		
		// The delegate sees the raw list before any service is initialized.
		mDelegate.didDiscoverLeSnfDevice(this, sList.toArray());
		
		mDiscoverCharIndex = 0;
        mLeTagData.clear();
        
        mIsPending = false;
        
        for (int i = 0; i < sList.size(); i++) {
        	
        	Log.i(TAG, sList.get(i).getUuid().toString());
        	
        	// Matching is exact string equality against UUID.toString(), which Java renders in
        	// lowercase, so mServicePath must use that form.
        	if (mCmdService.mServicePath.equals(sList.get(i).getUuid().toString())) {
        		Log.i(TAG, "Service Enabled");
 
        		mCmdService.init(sList.get(i), true);
        	} else if (mLinkInfoService.mServicePath.equals(sList.get(i).getUuid().toString())) {
        		Log.i(TAG, "Service Enabled");
 
        		mLinkInfoService.init(sList.get(i), true);
        	}
        	
        	if (mFwLoadService.mServicePath.equals(sList.get(i).getUuid().toString())) {
        		Log.i(TAG, "Service Enabled");

        		// The firmware loader is initialized with false, unlike the other two services.
        		mFwLoadService.init(sList.get(i), false);
        	}
        }
        
        // Handle Firmware Version issues with older firmware
        if (mCmdService.mGattService != null) {
        	mCmdService.onDiscoverCharacteristics();
        } else {
        	Log.i(TAG, "Service Restore");
        	
        	BluetoothGattService tempGatt = new BluetoothGattService(UUID.fromString(mCmdService.mServicePath), 0);
        	BluetoothGattCharacteristic cmdRspCharacteristic = new BluetoothGattCharacteristic(UUID.fromString("8ebe9041-413b-4641-8efa-d922470dd636"), BluetoothGattCharacteristic.PROPERTY_READ, 0);
        	BluetoothGattCharacteristic writeCharacteristic = new BluetoothGattCharacteristic(UUID.fromString("673e2b62-5b2c-4bb0-876d-87bcaa06d66f"), 0x0E, 0);
        	BluetoothGattCharacteristic readCharacteristic = new BluetoothGattCharacteristic(UUID.fromString("8da71352-6804-4fc0-b8dd-34a5389ed0d0"), 0x0E, 0);
        	
        	tempGatt.addCharacteristic(cmdRspCharacteristic);
        	tempGatt.addCharacteristic(writeCharacteristic);
        	tempGatt.addCharacteristic(readCharacteristic);
        	
        	mCmdService.init(tempGatt, true);
        	mCmdService.onDiscoverCharacteristics();
        	
        	mDelegate.internalError(this, 0, "Sticker firmware is too old.");
        }
	}
	
		
	@Override
	public boolean isConnecting() {
		// True whenever a handle exists, including while already connected.
		return mBluetoothGatt != null || mConnectionState == BluetoothProfile.STATE_CONNECTING;
	}
	
	@Override
	public boolean isConnected() {
		return mConnectionState == BluetoothProfile.STATE_CONNECTED;
	}
	
	@Override
	public boolean isDisconnected() {
		return mConnectionState == BluetoothProfile.STATE_DISCONNECTED;
	}
	
	@Override
	public boolean isBonding() {
		return getBtDevice().getBondState() == BluetoothDevice.BOND_BONDING;
	}
	
	@Override
	public boolean isBonded() {
		return getBtDevice().getBondState() == BluetoothDevice.BOND_BONDED;
	}
	
	@Override
	public boolean isFirmwareLoadActive() {
		return mFirmwareLoadActive;
	}
	
	@Override
	public boolean isDiscoverCharExpired() {
		return mLinkInfoService.isDiscoverTimeStampExpired() ||
				mCmdService.isDiscoverTimeStampExpired() || 
				mFwLoadService.isDiscoverTimeStampExpired();
	}
	
	@Override
	public boolean isDiscoveryDone() {
		// True only when every requested service has reported and at least one was requested; both
		// flags at zero means discovery has not started.
		return mServiceFlags == mRequestedServiceFlags && mServiceFlags != 0;
	}

	public void setBtDevice(BluetoothDevice dev) {
		mDevice = dev;
	}

	@Override
	public BluetoothDevice getBtDevice() {
		return mDevice;
	}
	
	/**
	 * Runs on the Bluetooth stack's callback thread, not under the manager lock; events for
	 * services missing from mLeTagUUIDMap are logged or ignored.
	 */
	class CustomGattCallback extends BluetoothGattCallback {
		
		@Override
	    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			Log.e(TAG, "Connection State Change: " + status + " :: " + newState);
			
			((CustomDeviceManager)mManager).getDeviceDelegate().didChangeState(CustomSnFDevice.this, status);
			
			// All three services are reset on every state change, so any discovery or command
			// sequence in flight starts over.
			mLinkInfoService.reset();
			mCmdService.reset();
			mFwLoadService.reset();
			
			// Clearing the busy flag lets another device begin connecting.
			setConnBusy(false);
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				if (status == BluetoothGatt.GATT_SUCCESS) {
					// A repeated connected event is ignored, so service discovery is not started
					// twice.
					if(mConnectionState == BluetoothProfile.STATE_CONNECTED){ //Already connected
						return;
					}
					mDeviceIdSet = false;
					Log.i(TAG, "Connected to LE server: " + gatt);
				    mConnectionState = BluetoothProfile.STATE_CONNECTED;
				    mStateChangeFail = 0;
				    // Starts the 30-second discovery watchdog that handleUpdate and handleConnect
				    // check.
				    mServiceDiscoveryTime= System.currentTimeMillis();
				    // Both branches call discoverServices on the callback's gatt argument; the
				    // check only picks the log message and guards against a null gatt.
				    if (mBluetoothGatt != null) {
				    	Log.i(TAG, "Attempting to start bluetothGatt service discovery:" + gatt.discoverServices()); 
				    } else {
				    	if (gatt != null) {
				    		Log.i(TAG, "Attempting to start gatt service discovery:" + gatt.discoverServices());
				    	}
				    }
				} else {
					// A connect event with a failure status is treated as a disconnect; the
					// counter cleared here is raised to 1 again by the non-zero status check
					// below.
					mStateChangeFail = 0;
					mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
					disconnect();
				}
			    
		    } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
		    	
		    	// The callback did arrive, so the handleDisconnect timeout is cleared.
		    	mDisconnectTimeout = 0;
		    	mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
		        Log.i(TAG, "Disconnected from GATT server.");
		    	mConnectionAttemptCnt = 0;
		    	
		    	// The handle is closed here when disconnect() left it open for a connected link.
		    	synchronized(lockBluetoothGatt) {
		    		if(mBluetoothGatt  != null){
				        mBluetoothGatt.close();
				        Log.d(TAG, "Null mBluetoothGatt");
                        mBluetoothGatt = null;

		    		}
			    	if (System.currentTimeMillis() > mConnectionWaitTime) {
						mConnectionWaitTime = System.currentTimeMillis() + 2083;
			    	}
					
		    	}
		    	// The bond is removed after every disconnect, so the next handleConnect poll
		    	// starts from an unbonded device.
		    	if (isBonded()) {
					removeBond();
				}
		    } else {
		    	// Unexpected state, stop connecting for now
		    	Log.i(TAG, "Failed State.");
		    	mConnectionAttemptCnt = 0;
		    }
			// Any non-zero status counts toward the reset threshold used by the connect polls, on
			// disconnects as well as connects.
			if(status != 0)
	    		mStateChangeFail++;

		    ((CustomDeviceManager)mManager).getDeviceDelegate().didChangeState(CustomSnFDevice.this, status);
		}
	 	    
	    @Override
	    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
	    	// On failure nothing else happens here; the 30-second watchdog is what ends a stuck
	    	// discovery.
	    	if (status == BluetoothGatt.GATT_SUCCESS) {
	    		mServiceDiscoveryTime = 0;
	    		// Passing null makes discoveredServices read the list from mBluetoothGatt.
	    		discoveredServices(null);
	    	} else {
	            Log.w(TAG, "onServicesDiscovered received: " + status);
	        }
	    }

	    @Override
	    // Result of a characteristic read operation
	    public void onCharacteristicRead(BluetoothGatt gatt,
	                                     BluetoothGattCharacteristic characteristic,
	                                     int status) {
	    	LeTagService dataService = getLeTagService(characteristic.getService());
	    	
	    	if(dataService != null){
	    		
	    		if(status == BluetoothGatt.GATT_SUCCESS){
		    		mReadCharFail = 0;
		    		dataService.onCharacteristicRead(characteristic);
	    		}else{
	    			Log.i(TAG, "onCharacteristicRead failed");
	    			// The first four consecutive failures go to the service's failure handler; the
	    			// fifth resets the count and calls disconnectWaitReconnect(1000). Any
	    			// successful read resets the count.
	    			if(3 < mReadCharFail ++){
	    				mReadCharFail = 0;
	    				disconnectWaitReconnect(1000);
	    			}else{
	    				onCharacteristicReadFail(dataService, status);
	    			}
		    	}
	    	}else{
	    		Log.i(TAG, "LeTagService unkown");
	    	}
	    }

		@Override
	    public void onCharacteristicWrite(BluetoothGatt gatt,
	                                      BluetoothGattCharacteristic characteristic,
	                                      int status) {
	    	LeTagService dataService = getLeTagService(characteristic.getService());
	    	
	    	if(dataService != null){
		    	if(status == BluetoothGatt.GATT_SUCCESS){
		    		mWriteCharFail = 0;
		    		dataService.onCharacteristicWrite(characteristic);
		    	}else{
		    		Log.i(TAG, "onCharacteristicWrite failed");
		    		// Same policy as reads, using its own counter.
		    		if(3 < mWriteCharFail ++){
	    				mWriteCharFail = 0;
	    				disconnectWaitReconnect(1000);
	    			}else{
	    				onCharacteristicWriteFail(dataService, status);
	    			}
		    	}
	    	}else{
	    		Log.i(TAG, "LeTagService unkown");
	    	}
	    }

	    @Override
	    public void onCharacteristicChanged(BluetoothGatt gatt,
	                                        BluetoothGattCharacteristic characteristic) {
	    	// Notifications are delivered only for registered services; all others are dropped
	    	// silently.
	    	LeTagService dataService = getLeTagService(characteristic.getService());
	    	
	    	if(dataService != null){
	    		dataService.onValueChanged(characteristic);
	    	}
	    }

	    @Override
	    public void onDescriptorRead(BluetoothGatt gatt,
	                                 BluetoothGattDescriptor descriptor,
	                                 int status) {
	    }

	    @Override
	    public void onDescriptorWrite(BluetoothGatt gatt,
	                                  BluetoothGattDescriptor descriptor,
	                                  int status) {
	    	
	    	LeTagService dataService = getLeTagService(descriptor.getCharacteristic().getService());
	    	
	    	if(dataService != null){
	    		// Failed descriptor writes are not reported to the service.
	    		if(status == BluetoothGatt.GATT_SUCCESS){
	    			dataService.onSetDescriptorValueResult(descriptor);
	    		}
	    	}
	    }

	    @Override
	    public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
	    }

	    @Override
	    public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
	    }
	 };
	 
	@Override
	protected void addGattService(Object obj, LeTagService leTagService) {
		// Does nothing when there is no manager.
		if (this.mManager != null){
			mManager.mServiceGattMap.put(obj, leTagService);
		}
	}
	
};
