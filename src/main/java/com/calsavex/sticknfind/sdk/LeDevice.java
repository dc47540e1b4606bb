/*
 * Drives one Bluetooth LE tag over GATT through three inner services. A command service queues
 * commands on one I/O characteristic and runs the key handshake. A link-info service decodes RSSI
 * notifications. A firmware loader runs as a state machine. Every queued read, acknowledged write
 * and descriptor write from any service goes into the single shared mLeTagData queue, so only one
 * is in flight. Each completion callback ends in nextChar(false), which drops the finished head
 * and issues the next entry. Discovery moves from service to service: each sets its bit in
 * mServiceFlags, and when that equals mRequestedServiceFlags, onCharDiscoveryDone either starts a
 * firmware update or runs command setup.
 */
package com.calsavex.sticknfind.sdk;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.UUID;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

/**
 * Holds the device state the inner services share: keys, firmware progress, connection timing and
 * service flags. Subclasses supply connection handling, bonding state, discovery checks and the
 * mapping of GATT services to LeTagService objects.
 */
public abstract class LeDevice {
	static final String TAG = "Service.LeDevice";
	//Common
	protected static final String[] mServiceUUIDs = {
			"",
            "",
            "",
    };
	/**
	 * These three values tag LeTagData entries, and nextChar switches on them to choose
	 * readCharacteristic, writeCharacteristic or writeDescriptor.
	 */
	public static final int CHARACTERISTIC_READ = 0;
	public static final int CHARACTERISTIC_WRITE = 1;
	public static final int DESCRITPOR_WRITE = 2;
	/**
	 * Passed to finishCommand to choose whether a finished command's callback gets onRead or
	 * onWrite.
	 */
	protected static final int ON_READ = 0;
	protected static final int ON_WRITE = 1;
	protected static final int SERVICE_COUNT = 3;

	protected static final int USER_ADV_DATA_MAX_COUNT = 29;
	protected static final int USER_ADV_DATA_MAX_COUNT_RAW = 31;
	protected static final int USER_ADV_DATA_NUM_PACKETS = 4;
	protected static final int USER_ADV_DATA_NUM_RAW_PACKETS = 6;

	/**
	 * Indexes into mManager.getFirmwareImages(). While the type is still 255, onReadRevision
	 * queues 50 on mReadList instead of activating the firmware loader.
	 */
	protected static final int leFirmwareUnkown = 255;
	protected static final int LeFirmwareCR2016a2032 = 0;
	protected static final int LeFirmwareCR2477 = 1;

	/**
	 * Service ids index mServiceUUIDs and also give the bit (1 << id) that a service owns in
	 * mRequestedServiceFlags and mServiceFlags.
	 */
	protected static final int UUID_LINK_INFO = 0;
	protected static final int UUID_FW_LOADER = 1;
	protected static final int UUID_CSVC = 2;

	static byte CSCMD_CEMU_KEY = 48;
	static byte CSCMD_CEMU_DATA = 49;

	/**
	 * Collects every firmware block as it is written, so that after the last block its array can
	 * be compared with the image slice that was meant to be sent.
	 */
	ByteBuffer buf;

	protected LeSnfDeviceDelegate mDelegate = null;
	//Firmware Update
	protected int mConnectionAttemptCnt;
	protected long mConnectionWaitTime = 0;
	protected int mStateChangeFail = 0;
	protected long mServiceDiscoveryTime = 0;
	protected long mDisconnectTimeout = 0;
	protected Object lockBluetoothGatt = new Object();

	protected boolean mForceFirmwareUpdate = false;
	protected boolean mRequestFirmwareUpdate = false;
	protected boolean mIsPending;
	protected short mFirmwareType;
	protected String mAddress;
	protected boolean mWasInDiscovery = false;
	protected boolean mFakeAuth = false;
    public boolean mDeviceIdSet = false;
    public int mCharRetries = 0;
    public boolean mOldSticker = false;
    public boolean mRequestBond = false;
    public boolean inQueue = false;
	
	/**
	 * mLastAuthKey is not a copy; it refers to whichever of mAuthKey or mDeviceAuthKey the
	 * handshake is currently trying.
	 */
	protected byte[] mLastAuthKey = null;
	protected byte[] mAuthKey = null;
	protected byte[] mDeviceAuthKey = null;
	protected byte[] mAdvertisementKey = new byte[16];
	protected boolean mFirmwareChecksumPassed = false;
	/**
	 * Percent of the firmware data written, from 0 to 100; it holds -1 until an update starts.
	 */
	protected float mFirmwareProgress = -1.0F;
	protected boolean mFirmwareLoadActive = false;
	int mFirmwareSize;
	int mFwLoadProcess;
	int mFwLoadState;
	
    /**
     * Set to 30 when an update is requested, and back to 0 when the update starts or discovery
     * finishes without one.
     */
    protected int mIgnoreDisconnects = 0;
    
    //Broadcast
	public int mRssi;
    
    protected boolean mResetSticker = false; 
    
    BluetoothGatt mBluetoothGatt = null;
	protected LeDeviceManager mManager;
	public LinkedList<Integer> mReadList = null;
	public String mName;
	String mDeviceDescription;
	String mUUID;

	/**
	 * mRequestedServiceFlags has one bit for each service that must finish discovery;
	 * mServiceFlags gains the same bit as each one finishes. mDiscoverCharIndex goes to -1 after
	 * the final service, which stops further chaining.
	 */
	protected int mConnectionState = BluetoothGatt.STATE_DISCONNECTED;
	protected int mRequestedServiceFlags;
	protected int mServiceFlags;
	protected int mDiscoverCharIndex;
	Timer mDiscoveryTimer;

    protected int mReadCharFail = 0;
    protected int mWriteCharFail = 0;

	boolean mIsConnected = false;
	boolean mShouldBeConnected = false;
	boolean mConnectionPending = false;
	int mSwRevision = -1;

	public void setResetSticker(boolean res) {
		mResetSticker = res;
	}
	
	public void setForceFirmwareUpdate(boolean res) {
		mForceFirmwareUpdate = res;
	}
	
	//CmdService
	public boolean isResetSticker() {
		return mResetSticker;
	}
	/**
	 * The public command methods below only queue work on mCmdService. The actual GATT write
	 * happens later, when the command reaches the head of mCmdList.
	 */
	public void readBattery() {
        
		mCmdService.readBattery();
	}
	
	public void readAdvertisementSettings() {
        
		mCmdService.readAdvertisementSettings();
	}
	
    public void setAlertLevel(int level) {
        mCmdService.setImmediateAlertLevel(level);
    }

	public void setPowerOffTimer(int timer) {
    	mCmdService.setPowerOffTimer(timer);
	}
	
	public void readTemperature() {
    	mCmdService.readTemperature();
	}

	public void setBroadcastRate(int timeout, int rate) {
    	mCmdService.setBaseRate(timeout, rate);
	}

	int mLatency = 0;
	/**
	 * Default base rate that startNotifications reapplies whenever no firmware load is active or
	 * requested.
	 */
	int mBaseRate = 120;
    /**
     * Kept in mLatency so that startNotifications can send the same latency again after
     * notifications are enabled.
     */
    public void setLatency (int latency) {
        mLatency = latency;
    	mCmdService.setLatency(latency);
    }
    
    public void setBaseInterval(int interval) {
    	// Out-of-range intervals are dropped silently. For example, 100 is stored and sent as
    	// connection settings with minimum 90, maximum 120 and timeout 400.
    	if(interval < 20 || interval > 400) {
    		return;
    	}
		mBaseRate = interval;
        mCmdService.setBaseRate(400, interval);	
    }

    public void setPairingRssi(int level) {
		mCmdService.setPairingRssi(level);	
	}
	
	/**
	 * Only 16-byte keys are accepted. A local copy is kept only when bit 0x80 of offset is set,
	 * and setAdvertisementKey does the range check on offset.
	 */
	public boolean writeAdvertisementKey(byte[] value, byte offset) {
		boolean result = false;
		
		if(value.length == 16) {
			if((offset & 0x80) != 0) {
				System.arraycopy(value, 0, mAdvertisementKey, 0, 16);
			}
			result = mCmdService.setAdvertisementKey(value, offset);
		}

		return result;
	}

	public void readAdvertisementKey() {
		mCmdService.sendReadCommand(CmdService.CSCMD_USER_ADV_KEY, null);
	}

	public void disableBroadcastKey() {
		mCmdService.disableBroadcastKey();	
	}
	
	/**
	 * Stores the key locally without writing it. mFakeAuth makes the handshake seed an all-zero
	 * auth characteristic with this key.
	 */
	public void setAuthenticationKey(byte[] value) {
		if(value.length == 16) {
			mFakeAuth = true;
			if(null == mAuthKey) {
				mAuthKey = new byte[16];
			}
			System.arraycopy(value, 0, mAuthKey, 0, 16);
		}
	}
	
	public void setDeviceAuthenticationKey(byte[] value) {
		if(value.length == 16) {
			if(null == mDeviceAuthKey) {
				mDeviceAuthKey = new byte[16];
			}
			System.arraycopy(value, 0, mDeviceAuthKey, 0, 16);
		}
	}
	
	/**
	 * Marks authentication as done and a key write as pending, makes mLastAuthKey refer to the
	 * stored device key, then queues CSCMD_DEV_AUTH_KEY. setDeviceAuthKey skips the send on
	 * revision 354 or later.
	 */
	public void writeDeviceAuthenticationKey(byte[] value) {
		if(value.length == 16) {
			mCmdService.mWriteKey = true;
			mCmdService.mAuthDone = true;
			if(null == mDeviceAuthKey) {
				mDeviceAuthKey = new byte[16];
			}
			System.arraycopy(value, 0, mDeviceAuthKey, 0, 16);
			mLastAuthKey = mDeviceAuthKey;
			
			mCmdService.setDeviceAuthKey(value);
		}
	}

	/**
	 * Returns the stored array itself, not a copy, or null when no 16-byte key is held.
	 */
	public byte[] getAuthenticationKey() {
		if(null != mAuthKey && mAuthKey.length == 16) {
			return mAuthKey;
		}
		return null;
	}
	/**
	 * Same steps as writeDeviceAuthenticationKey, but for the user key, which is sent with
	 * CSCMD_AUTH_KEY.
	 */
	public void writeAuthenticationKey(byte[] value) {
		if(value.length == 16) {
			mCmdService.mWriteKey = true;
			mCmdService.mAuthDone = true;
			if(null == mAuthKey) {
				mAuthKey = new byte[16];
			}
			System.arraycopy(value, 0, mAuthKey, 0, 16);
			mLastAuthKey = mAuthKey;
			
			mCmdService.setAuthKey(mAuthKey);
		}
	}

	public boolean setDeviceTime(int value) {
		return mCmdService.setDeviceTime(value);
	}
	
	public void getDeviceTime() {
		mCmdService.readDeviceTime();
	}

    public void closeConnection() {
    	mCmdService.closeConnection();	
	}

	/**
	 * continueFwUpdate only queues link-tuning commands and marks the load active. The delegate is
	 * told afterwards.
	 */
	public void startFirmwareUpdate() {
		mIgnoreDisconnects = 0;
		mFwLoadService.continueFwUpdate();
		mDelegate.didStartFirmwareUpdate(this);
	}

	public void onCharacteristicReadFail(LeTagService service, int status) {
		// 5: insufficient authentication, 137: authentication failed
		if(status != 5 && status != 137) {
			service.retryChar();
		} else {
			mDelegate.didFailAuthentication(service.mDevice, new byte[0]);
			handleDisconnect();
		}
	}

	public void onCharacteristicWriteFail(LeTagService service, int status) {
		// A write status of 13 is passed to the delegate as a required firmware update and is not
		// retried.
		if(status == 13) {
			mDelegate.requireFirmwareUpdate(this);
		} else {
			service.retryChar();
		}
	}

	/**
	 * resetWatcher sends only when its guard passes, so a timer tick can produce no command at
	 * all.
	 */
	public void onStackTimer() {
		mCmdService.resetWatcher();
	}

	public void onCharDiscoveryDone(boolean noUpdate) {
		setSyncFeed();
		// Because of short-circuiting, noUpdate skips the update check. When requestFirmwareUpdate
		// returns true, command setup is not run on this pass.
		if(noUpdate || !mFwLoadService.requestFirmwareUpdate()) {
			Log.i(TAG, "Discovery Done");
			mIgnoreDisconnects = 0;
			mCmdService.doSetup();
		}
	}
	

	/**
	 * Normal path: IDLE, INIT_CHECK_VERSION, INIT_READ_CS_SET_ADDR, then a checksum check
	 * (INIT_WRITE_CS and INIT_CHECK_CS on revision 160 or later, INIT_READ_CS below that), then
	 * WRITE_DATA_SET_ADDR, WRITE_DATA_SET_SETTINGS, WRITE_DATA, a final checksum check,
	 * WRITE_DEV_SEND_COMMAND and WAIT_DISCONNECT_DEV. ERASE_DEV_SEND_COMMAND replaces writing when
	 * the first checksum is rejected.
	 */
	enum FWS {
		IDLE,
		INIT_CHECK_VERSION,
		INIT_READ_CS_SET_ADDR,
		INIT_READ_CS_SEND_COMMAND,
		INIT_WRITE_CS,
		INIT_READ_CS, // remote revision < 160
		INIT_CHECK_CS, // remote revision >= 160
		WRITE_DATA_SET_ADDR,
		WRITE_DATA_SET_SETTINGS,
		WRITE_DATA,
		READ_CS_SEND_COMMAND,
		WRITE_CS,
		READ_CS, // remote revision < 160
		CHECK_CS, // remote revision >= 160
		WRITE_DEV_SEND_COMMAND,
		WAIT_DISCONNECT_DEV,
		ERASE_DEV_SEND_COMMAND
	};
	
	
    /**
     * Moves mState forward from two places: write completions in onCharacteristicWrite and
     * finished read batches in onDiscoverCharacteristicsResult. Each step queues the next write.
     * From the image it uses bytes 0-2 as a 24-bit little-endian data size, bytes 4-5 as the
     * revision, and 16-byte checksum fields at offsets 16, 32, 48, 64, 80 and 96.
     */
    protected class FirmwareLoaderService extends LeTagService {

	    public static final String fwLoadCommandUUID = "";
	    public static final String fwLoadDataUUID = "";
	    public static final String fwLoadAddressUUID = "";
	    public static final String fwLoadChecksumUUID = "";
	    public static final String fwLoadSettingsUUID = "";
	    BluetoothGattCharacteristic mCmdChar;
		private BluetoothGattCharacteristic mDataChar;
		private BluetoothGattCharacteristic mAddrChar;
		private BluetoothGattCharacteristic mChecksumChar;
		private BluetoothGattCharacteristic mSettingsChar;
	    /**
	     * Length of the image header, which ends right after the 16-byte field at offset 96. Data
	     * offsets are measured from the image start.
	     */
	    private static final int FIRMWARE_DATA_OFS = 112;
	    /**
	     * Where the data sent to the device starts in the image, and how many bytes are sent; both
	     * are set by the loader version reply.
	     */
	    private int mFirmwareDataOfs = 0;
	    private int mFirmwareDataSize = 0;
	    private int mFirmwareLoadVersion = 0;
		boolean mRetryFirmwareChecksum = false;
	    
	    /**
	     * Byte position in the data region of the next block to send; progress is mAddr * 100 /
	     * mFirmwareDataSize.
	     */
	    int mAddr = 0;

	    FWS mState = FWS.IDLE;

		public FirmwareLoaderService(int id, LeSnfDevice dev) {
			super(id, dev);
		}
		
		@Override
		public void init(BluetoothGattService service, boolean startup) {
			super.init(service, startup);			
			// Added to mServices whether or not startup is set, so the scan over mServices in
			// onDiscoveryCharacteristicsDone reaches this service.
			mServices.add(this);
			mState = FWS.IDLE;
		}
		
		@Override
		public void activate() {
			// The state is reset before super.activate requests this service's bit, so a
			// rediscovery starts from IDLE again.
			mState = FWS.IDLE;
			super.activate();
		}
		
		@Override
		public void onDiscoverCharacteristics() {
			super.onDiscoverCharacteristics();
			// Lowers the expected count by one, so onCharacteristicRead marks discovery done when
			// mUuidValueMap holds one fewer entry than the service lists.
			mCharCnt--;
		}
		
		public void discoverChars() {
			try {
				// Blocks the calling thread for one second before the reads are queued.
				// Interruptions are ignored.
				Thread.sleep(1000);
			} catch (Exception e) {
			}

			Log.i(TAG, "discoverChars");
			// Cleared so that the flag can become true only after a fresh checksum pass.
			mFirmwareChecksumPassed = false;	
			// Queues reads of four characteristics but not the data one. readChars skips any
			// characteristic without the read property, and the result comes in
			// onDiscoverCharacteristicsResult once the queue empties.
			readChars(mCmdChar);
			readChars(mChecksumChar);
			readChars(mAddrChar);
			readChars(mSettingsChar);
		}
		
		@Override
		public void onDiscoverCharacteristicsResult() {
			switch(mState) {
			// In IDLE the read batch only binds each characteristic by UUID; the state does not
			// change.
			case IDLE:
			    Log.i(TAG, "Fw Idle");
				for (BluetoothGattCharacteristic c : mCharList
						) {
					String us = c.getUuid().toString();
					if (us.equals(fwLoadAddressUUID)) {
						mAddrChar = c;
					} else if (us.equals(fwLoadDataUUID)) {
						mDataChar = c;
					} else if (us.equals(fwLoadChecksumUUID)) {
						mChecksumChar = c;
					} else if (us.equals(fwLoadCommandUUID)) {
						mCmdChar = c;
					} else if (us.equals(fwLoadSettingsUUID)) {
						mSettingsChar = c;
					}
				}
				break;
			// A one-byte reply on the command characteristic selects the loader version. For
			// example, size bytes 00 10 00 give 4096. Version 1 gives offset 4208 and size 4112,
			// version 2 gives offset 8320 and size 4112, and the old loader gives offset 112 and
			// size 4096.
			case INIT_CHECK_VERSION: {
				byte[] data = mCmdChar.getValue();

				// Any other reply leaves the state unchanged and writes nothing.
				if(data != null && 1 == data.length) {
					switch(data[0] & 0xff) {
					case 0x90:
					case 0x91:
						// Firmware loader version 1
						mFirmwareLoadVersion = 1;
						mFirmwareDataSize = (mManager.getFirmwareImages()[mFirmwareType][0] & 0xff) |
								((mManager.getFirmwareImages()[mFirmwareType][1] & 0xff) << 8) |
								((mManager.getFirmwareImages()[mFirmwareType][2] & 0xff) << 16);
						mFirmwareDataOfs = mFirmwareDataSize + FIRMWARE_DATA_OFS;
						mFirmwareDataSize += 16;
						break;
					case 0x92:
						// Firmware loader version 2
						mFirmwareLoadVersion = 2;
						mFirmwareDataSize = (mManager.getFirmwareImages()[mFirmwareType][0] & 0xff) |
								((mManager.getFirmwareImages()[mFirmwareType][1] & 0xff) << 8) |
								((mManager.getFirmwareImages()[mFirmwareType][2] & 0xff) << 16);
						mFirmwareDataOfs = (2 * mFirmwareDataSize) + FIRMWARE_DATA_OFS + 16;
						mFirmwareDataSize += 16;
						break;
					default:
						// Old Firmware
						mFirmwareLoadVersion = 0;
						mFirmwareDataSize = (mManager.getFirmwareImages()[mFirmwareType][0] & 0xff) |
								((mManager.getFirmwareImages()[mFirmwareType][1] & 0xff) << 8) |
								((mManager.getFirmwareImages()[mFirmwareType][2] & 0xff) << 16);
						mFirmwareDataOfs = FIRMWARE_DATA_OFS;
						break;
					}
					mState = FWS.INIT_READ_CS_SET_ADDR;
					// The completion of this address write continues in onCharacteristicWrite
					// under INIT_READ_CS_SET_ADDR.
					writeCharInt32Value(mAddrChar, mFirmwareDataSize);
				}
				} break;
			// For revisions below 160, the device checksum is compared with image bytes 16-31. A
			// match starts writing at address 0. A mismatch resends command 0x22 once while a
			// retry is armed, and otherwise erases with 0x1A.
			case INIT_READ_CS: {
			    Log.i(TAG, "Fw Init_Read_Cs");
				byte[] data = mChecksumChar.getValue();

				byte[] empty = new byte[16];
				System.arraycopy(mManager.getFirmwareImages()[mFirmwareType], 16, empty, 0, 16);

				Log.d(TAG, "Empty Checksum Value:" + hexDump(data) + " "+ hexDump(empty));

				if(Arrays.equals(data, empty) ) {
					mState = FWS.WRITE_DATA_SET_ADDR;
					mAddr = 0;
					mFirmwareProgress = 0f;
					writeCharInt32Value(mAddrChar, 0);
				} else {
					if(mRetryFirmwareChecksum) {
						writeCharInt8Value(mCmdChar, 0x22);
						mState = FWS.INIT_READ_CS_SEND_COMMAND;
					} else {
						mState = FWS.ERASE_DEV_SEND_COMMAND;
						writeCharInt8Value(mCmdChar, 0x1A);
					}
				}
				// Disarming here means a second mismatch leads to the erase branch.
				mRetryFirmwareChecksum = false;
			} break;
			// For revision 160 or later, the device puts its verdict in the command
			// characteristic. A reply that is not one byte leaves res at 0 and goes to the default
			// branch.
			case INIT_CHECK_CS: {
				int res = 0;
				byte[] data = mCmdChar.getValue();
				if (data != null && 1 == data.length) {
					res = data[0] & 0xff;
				}
			    Log.i(TAG, "Fw Init_Check_Cs " + data + " : " + res);
				switch(res) {
				case 0xa4: // checksum accepted
				case 0xa2:
					mState = FWS.WRITE_DATA_SET_ADDR;
					mAddr = 0;
					mFirmwareProgress = 0f;
					writeCharInt32Value(mAddrChar, 0);
					break;
				case 0xa3: // checksum rejected
				case 0xa5:
					mState = FWS.ERASE_DEV_SEND_COMMAND;
					writeCharInt8Value(mCmdChar, 0x1A);
					break;
				case 0x22: // send checksum command still pending
					Log.e(TAG, mRetryFirmwareChecksum+"");
					// On retry, writing 0 to the address characteristic leads back to a re-read
					// through INIT_READ_CS_SEND_COMMAND. Without a retry, the link is dropped,
					// with reconnect allowed after one second.
					if(mRetryFirmwareChecksum) {
						writeCharInt8Value(mAddrChar, 0);
						mState = FWS.INIT_READ_CS_SEND_COMMAND;
					} else {
				    	disconnectWaitReconnect(1000);	
						return;
					}
					break;
				default: 
					// An unknown verdict is retried only while the retry is armed. Otherwise the
					// state stays as it is and nothing more is written.
					Log.e(TAG, mRetryFirmwareChecksum+"");
					if(mRetryFirmwareChecksum) {
						writeCharInt8Value(mCmdChar, 0x22);
						mState = FWS.INIT_READ_CS_SEND_COMMAND;
					}
					break;
				}
				mRetryFirmwareChecksum = false;
			} break;
			// For revisions below 160, after the data the device checksum is compared with image
			// bytes 32-47. A match sends command 0x33, and its completion ends the update. Before
			// that, the power-off timer is zeroed when device flag 0x40 is set.
			case READ_CS: {
			    Log.i(TAG, "");
				byte[] data = mChecksumChar.getValue();

				byte[] empty = new byte[16];
				System.arraycopy(mManager.getFirmwareImages()[mFirmwareType], 32, empty, 0, 16);
				// Read only so it can be logged next to the two checksums.
				int len = getCharInt32Value(mAddrChar);

				Log.d(TAG, "Checksum Value["+len+"]:" + hexDump(data) + " "+ hexDump(empty));
				if(Arrays.equals(data, empty) ) {
					mState = FWS.WRITE_DEV_SEND_COMMAND;
					if((mCmdService.mDeviceFlags & 0x40) != 0) {
						mCmdService.setPowerOffTimer(0);
					}
					writeCharInt8Value(mCmdChar, 0x33);
					mFirmwareChecksumPassed = true;
				} else { 
					if(mRetryFirmwareChecksum) {
						writeCharInt8Value(mCmdChar, 0x22);
						mState = FWS.READ_CS_SEND_COMMAND;
					} else {
					    Log.i(TAG, "1st Firmware Checksum Failed");
						mFirmwareLoadActive=false;
					}
				}
				mRetryFirmwareChecksum = false;
				} break;
			// Same verdict codes as INIT_CHECK_CS. Here a rejection only ends the load, without
			// erasing, and 0x22 is retried whether or not the retry is armed.
			case CHECK_CS: {
				int res = 0;
				byte[] data = mCmdChar.getValue();
				if (data != null && 1 == data.length) {
					res = data[0] & 0xff;
				}
			    Log.i(TAG, "");
				switch(res) {
				case 0xa4: // checksum accepted
				case 0xa2:
					mState = FWS.WRITE_DEV_SEND_COMMAND;
					if((mCmdService.mDeviceFlags & 0x40) != 0) {
						mCmdService.setPowerOffTimer(0);
					}
					writeCharInt8Value(mCmdChar, 0x33);
					mFirmwareChecksumPassed = true;
					break;
				case 0xa3: // checksum rejected
				case 0xa5:
				    Log.i(TAG, "1st Firmware Checksum Failed");
		    		mFirmwareLoadActive=false;
					break;
				case 0x22: // send checksum command still pending
					writeCharInt8Value(mAddrChar, 0);
					mState = FWS.READ_CS_SEND_COMMAND;
					break;
				default: 
					if(mRetryFirmwareChecksum) {
						writeCharInt8Value(mCmdChar, 0x22);
						mState = FWS.READ_CS_SEND_COMMAND;
					}
					break;
				}
				mRetryFirmwareChecksum = false;
			} break;
			}
		}
		
		public void continueFwUpdate() {
			// Queues a connection update of 0, a base rate of 20 with timeout 400, and a latency
			// override of 0. The empty latency array sends nothing.
			mCmdService.setConnectionConnUpdate(0);

    		mCmdService.setBaseRate(400, 20);
    		mCmdService.setLatencyControl(new byte[0]);
    		mCmdService.setLatencyOverride(0);
			
    	    mFirmwareLoadActive = true;
			// Raw size from the header; INIT_CHECK_VERSION later adds the 16-byte checksum
			// according to the loader version.
			mFirmwareDataSize = (mManager.getFirmwareImages()[mFirmwareType][0] & 0xff) |
				((mManager.getFirmwareImages()[mFirmwareType][1] & 0xff) << 8) |
				((mManager.getFirmwareImages()[mFirmwareType][2] & 0xff) << 16);
		}

		public boolean requestFirmwareUpdate() {
			boolean result = false;
			
			// mFirmwareType must be a valid index into getFirmwareImages(). For example, remote
			// revision 150 with local revision 160 requests an update. A remote revision of 100 is
			// never updated unless forced.
			if( mIsValid && 
				mDiscoveryDone &&
				mManager.getFirmwareImages()[mFirmwareType] != null &&
				mManager.getFirmwareImages()[mFirmwareType].length > 0) {
				mAddr = 0;
				mFirmwareProgress=0f;
				int mLocalRevision = (mManager.getFirmwareImages()[mFirmwareType][4] & 0xff) |
						((mManager.getFirmwareImages()[mFirmwareType][5] & 0xff) << 8);
			    Log.i(TAG, "Fw Start_Update " + mDevice.mAvoidUpdate + " - " + mDevice.mRemoteRevision + " - " + mLocalRevision);
				if((!mDevice.mAvoidUpdate && 
						mDevice.mRemoteRevision != 100 &&
						mDevice.mRemoteRevision < mLocalRevision) ||
						mForceFirmwareUpdate) {
					// Updates requested this way skip command setup in onCharDiscoveryDone.
					mIgnoreDisconnects = 30;
					mDevice.mDelegate.didRequestFirmwareUpdate(mDevice);
					result = true;
			    }
			}
			return result;
		}
		
		/**
		 * Sends remaining/16 blocks, but 1 when that count is above 2. For example, 4112 remaining
		 * sends 1 block and 40 remaining sends 2. With two blocks, the first goes without response
		 * and mAddr gains 16 here; the write callback adds the other 16.
		 */
		public void writeFirmwareBlock() {
			byte[] data = new byte[16];
			byte[] fw = mManager.getFirmwareImages()[mFirmwareType];
			int ofs = mFirmwareDataOfs;
			int length = mFirmwareDataSize - mAddr;
			length >>= 4;
			if (length > 2) {
				length = 1;
			}
			if(LeDevice.this.buf == null) {
				// Sized on first use to the full data size, so every block put since the last
				// clear must fit.
				LeDevice.this.buf = ByteBuffer.allocate(mFirmwareDataSize);
			}
			for (int i = 0; i < length; i++) {
				System.arraycopy(fw, ofs + mAddr + (i << 4),
						 data, 0, 16);
				LeDevice.this.buf.put(data);
				if (i + 1 < length) {
					writeCharValue(mDataChar, data, false);
				} else {
					writeCharValue(mDataChar, data, true);
					mAddr += i << 4;
				}
			}
			mFirmwareProgress = ((float)(mAddr*100)) / ((float)mFirmwareDataSize);
			mDevice.mDelegate.didChangeFirmwareUpdateProgress(mDevice, mFirmwareProgress);
		}

		@Override
		public void onCharacteristicWrite(BluetoothGattCharacteristic charac) {
			Log.d(TAG, "FwLoadWriteCharValue ");
			if (mAddrChar.equals(charac)) {
			    Log.i(TAG, "fwLoadAddressUUID: "+mState);
				switch (mState) {
				// On revision 160 or later, the expected checksum goes to the checksum
				// characteristic: image bytes 80 for loader 2, bytes 48 otherwise. Older devices
				// get command 0x22 with the retry armed.
				case INIT_READ_CS_SET_ADDR: {
					if (mDevice.mRemoteRevision >= 160) {
						byte[] data = new byte[16];
						if(mFirmwareLoadVersion == 2) {
							// Firmware loader version 2
							System.arraycopy(mManager.getFirmwareImages()[mFirmwareType], 80, data, 0, 16);
						} else {
							// Firmware loader version 1 or old Firmware
							System.arraycopy(mManager.getFirmwareImages()[mFirmwareType], 48, data, 0, 16);
						}
						writeCharValue(mChecksumChar, data, true);
						mState = FWS.INIT_WRITE_CS;
					} else {
						mRetryFirmwareChecksum = true;
						writeCharInt8Value(mCmdChar, 0x22);
						mState = FWS.INIT_READ_CS_SEND_COMMAND;
					}
				} break;
				// Setting 3 follows the address write; its completion sends the first data block.
				case WRITE_DATA_SET_ADDR: {
					mState = FWS.WRITE_DATA_SET_SETTINGS;
			   		writeCharInt8Value(mSettingsChar, 3);
				}  break;
				// Reached from the 0 written to the address characteristic in the 0x22 branches;
				// the re-read goes to the matching check state.
				case INIT_READ_CS_SEND_COMMAND:
					if (mDevice.mRemoteRevision >= 160) {
						mState = FWS.INIT_CHECK_CS;
					} else {
						mState = FWS.INIT_READ_CS;
					}
			    	discoverChars();
			    	break;
				case READ_CS_SEND_COMMAND:
					if (mDevice.mRemoteRevision >= 160) {
						mState = FWS.CHECK_CS;
					} else {
						mState = FWS.READ_CS;
					}
			    	discoverChars();
			    	break;
				}
			} else if( mDataChar.equals(charac)) { //fwLoadData characteristic
			    Log.i(TAG, "fwLoadDataUUID: "+mState);
				if(mState == FWS.WRITE_CS) {
					byte[] data = new byte[16];
					if(mFirmwareLoadVersion == 2) {
						// Firmware loader version 2
						System.arraycopy(mManager.getFirmwareImages()[mFirmwareType], 96, data, 0, 16);
					} else {
						// Firmware loader version 1 or old Firmware
						System.arraycopy(mManager.getFirmwareImages()[mFirmwareType], 64, data, 0, 16);
					}
					writeCharValue(mChecksumChar, data, true);
					mState = FWS.WRITE_CS;
				} else if(FWS.WRITE_DATA == mState) {
					mAddr += 16;
					mFirmwareProgress = ((float)(100*mAddr)) / ((float)mFirmwareDataSize);
					if(mAddr < mFirmwareDataSize) {
						writeFirmwareBlock();
					} else {
						if(LeDevice.this.buf != null) {
							byte[] temp = new byte[mFirmwareDataSize];
							System.arraycopy(mManager.getFirmwareImages()[mFirmwareType], mFirmwareDataOfs, temp, 0, mFirmwareDataSize);
							if(Arrays.equals(LeDevice.this.buf.array(), temp)) {
						    	Log.e(TAG, "FITS");
							} else {
						    	Log.e(TAG, "FAILED");
							}
						}
						if (mDevice.mRemoteRevision >= 160) {
							byte[] data = new byte[16];
							if(mFirmwareLoadVersion == 2) {
								// Firmware loader version 2
								System.arraycopy(mManager.getFirmwareImages()[mFirmwareType], 96, data, 0, 16);
							} else {
								// Firmware loader version 1 or old Firmware
								System.arraycopy(mManager.getFirmwareImages()[mFirmwareType], 64, data, 0, 16);
							}
							writeCharValue(mChecksumChar, data, true);
							mState = FWS.WRITE_CS;
						} else {
							mRetryFirmwareChecksum = true;
							writeCharInt8Value(mCmdChar, 0x22);
							mState = FWS.READ_CS_SEND_COMMAND;
						}
					}
				}	
			} else if (mChecksumChar.equals(charac)) { //fwLoadChecksum characteristic
			    Log.i(TAG, "fwLoadChecksumUUID: "+mState);
				if(FWS.INIT_WRITE_CS == mState) {
					mRetryFirmwareChecksum = true;
					writeCharInt8Value(mCmdChar, 0x22);
					mState = FWS.INIT_READ_CS_SEND_COMMAND;
				} else if(FWS.WRITE_CS == mState) {
					mRetryFirmwareChecksum = true;
					writeCharInt8Value(mCmdChar, 0x22);
					mState = FWS.READ_CS_SEND_COMMAND;
				}
			} else if( mCmdChar.equals(charac)) {
			    Log.i(TAG, "fwLoadCommandUUID: "+mState);
				switch (mState) {
				// The completion of the version command leads to reading back its one-byte reply.
				case INIT_CHECK_VERSION:
			    	discoverChars();
					break;
				case INIT_READ_CS_SEND_COMMAND:
					if (mDevice.mRemoteRevision >= 160) {
						mState = FWS.INIT_CHECK_CS;
					} else {
						mState = FWS.INIT_READ_CS;
					}
			    	discoverChars();
			    	break;
				case READ_CS_SEND_COMMAND:
					if (mDevice.mRemoteRevision >= 160) {
						mState = FWS.CHECK_CS;
					} else {
						mState = FWS.READ_CS;
					}
			    	discoverChars();
			    	break;
				// Commit and erase both end the load and set mRemoveBond. They then drop the link,
				// allowing reconnect after 10 s when the revision is above 200 and after 25 s
				// otherwise; only commit tells the delegate the update finished.
				case WRITE_DEV_SEND_COMMAND:
					mState = FWS.WAIT_DISCONNECT_DEV;
	   				mFirmwareLoadActive=false;
			        mDevice.mRemoveBond= true;
			        mDevice.mDelegate.didFinishFirmwareUpdate(mDevice);
					if(mDevice.mRemoteRevision > 200) {
			    		disconnectWaitReconnect(10000);
			    	} else {
			    		disconnectWaitReconnect(25000);
			    	}
		    		break;
				case ERASE_DEV_SEND_COMMAND:
					mState = FWS.WAIT_DISCONNECT_DEV;
	   				mFirmwareLoadActive=false;
			        mDevice.mRemoveBond = true;
					if(mDevice.mRemoteRevision > 200) {
			    		disconnectWaitReconnect(10000);
			    	} else {
			    		disconnectWaitReconnect(25000);
			    	}
			    	break;
				}
			} else if( mSettingsChar.equals(charac)) {
			    Log.i(TAG, "fwLoadSettingsUUID: "+mState);
				switch (mState) {
				// The buffer position is reset so that the comparison after the last block starts
				// from the first block.
				case WRITE_DATA_SET_SETTINGS:
					mState = FWS.WRITE_DATA;
					
					if(LeDevice.this.buf != null)
						((Buffer) LeDevice.this.buf).clear();
					writeFirmwareBlock();
					break;
				}
			}
			// Must come last: until nextChar(false) removes the finished write from the queue
			// head, the writes queued above cannot be issued.
			super.onCharacteristicWrite(charac);
		}
	}

    /**
     * Commands wait in mCmdList and only the head is in flight on the I/O characteristic. A
     * command with one byte, or with bit 7 set in its first byte, is a read: after its write
     * completes, the I/O value is read until the reply byte 0x80|cmd appears. Other commands
     * finish on their write completion.
     */
    public abstract class CmdService extends LeTagService {
		public static final int CSCMD_NONE = 0;
		public static final int CSCMD_ALERT = 1;
		public static final int CSCMD_ALERT_LL = 2;
		public static final int CSCMD_ALERT_TIMEOUT = 3;
		public static final int CSCMD_CON_SETTINGS = 4;
		public static final int CSCMD_LATENCY_OVERRIDE = 5;
		public static final int CSCMD_LATENCY_RSSI_CTRL = 6;
		public static final int CSCMD_LATENCY_OFF = 7;
		public static final int CSCMD_CON_WATCHER = 8;
		public static final int CSCMD_POWER_OFF_TIMER = 9;
		public static final int CSCMD_CHQ_SETTINGS = 10;
		public static final int CSCMD_AUTH_KEY = 11;
		public static final int CSCMD_BATTERY = 18;
		public static final int CSCMD_NAME = 19;
		public static final int CSCMD_CON_POWER = 21;
		public static final int CSCMD_CONNECT_CON_UPDATE = 0x16;
		public static final int CSCMD_RSSI_CAL = 0x17;
		public static final int CSCMD_RSSI_CAL_IC = 0x18;
		public static final int CSCMD_ADV_SETTINGS = 25;
		public static final int CSCMD_ADV_RSSI_SETTINGS = 29;
		public static final int CSCMD_USER_ADV_KEY = 0x1b;
		public static final int CSCMD_CLOSE_CONNECTION = 0x1e;
		public static final int CSCMD_TEMPERATURE_LOG = 0x1f;
		public static final int CSCMD_TEMPERATURE_CAL = 0x21;
		public static final int CSCMD_DEV_AUTH_KEY = 0x22;
		public static final int CSCMD_PAIRING_RSSI = 0x20;
		public static final int CSCMD_BATTERY_TYPE = 0x26; 
		public static final int CSCMD_ACCEL_CONFIG = 0x32;
		public static final int CSCMD_TAP_SETTINGS = 0x28;
		public static final int CSCMD_BEACON_ADV = 0x29;
		public static final int CSCMD_SYSTEM_TIME = 0x10;
		public static final int CSCMD_MELODY = 0x14;
		public static final int CSCMD_TEMPERATURE = 0x11;
		public static final int CSCMD_USER_ADV_DATA = 0x1A;
		public static final int CSCMD_OFFSET_IO = 0x78;
	    /**
	     * Commands longer than 20 bytes are sent in chunks of a 3-byte header plus at most 17
	     * bytes of payload.
	     */
	    private static final int CSCMD_MTU = 4+16;
	    public static final String mStatusCharUuid = "";
	    public static final String mIOCharUuid = "";
		public static final String mAuthCharUuid = "";
		/**
		 * Holds the id of the read command awaiting its reply, or -1 when no read is waiting.
		 */
		private int mReadCommandPending = -1;

	    /**
	     * Taken from byte 0 of the status characteristic; the firmware loader checks bit 0x40.
	     */
	    public int mDeviceFlags = 0;
	    public boolean mAuthDone = false;
	    
		abstract void initCommunication();
		abstract void doCommonSetup();
		abstract void callbackCommand(Command cmd);
		abstract void didReadCmdValue(byte[] value);

		public CmdService(int service, LeSnfDevice dev) {
			super(service, dev);
		}

	    boolean mSetupDone = false;
		public boolean mWriteKey = false;
	    LinkedList<Command> mCmdList;
	    int mDiscoveryCounter = 0;

	    boolean mBroadcastKeyCheckSent = false;
	    
		/**
		 * buf[0] is the command id, and bit 7 set in it requests a read-back. offset tracks how
		 * far a chunked command has been sent. doSetup sets info to 1 on the last command queued
		 * during setup.
		 */
		class Command {
			public int info = 0;
			public int offset = 0;
			byte[] buf;
			GattCallback cb = null;

			Command(byte[] b, GattCallback callback) {
				buf = b;
				info = 0;
				offset = 0;
				cb = callback;
			}
		}

		
		@Override
		public void init(BluetoothGattService service, boolean startup) {
			super.init(service, startup);			
			mReadCommandPending = -1;
			mDiscoveryCounter = 0;
			mAuthDone = false;
			mSetupDone = false;
			mCmdList = new LinkedList<Command>();
			mBroadcastKeyCheckSent = false;
			
			if(mAuthKey != null || mDeviceAuthKey != null) {
				mWriteKey = true;
			}
			initCommunication();
		}
		
		@Override
		public void onDiscoverCharacteristics() {
			Log.d(TAG, "onDiscoverCharacteristics " + mServicePath);

			mDiscoverTimeStamp = System.currentTimeMillis();
	    	// Only the status characteristic is read here, but mCharCnt is set to the full count.
	    	// Discovery therefore finishes only after discoverChars has read the rest.
	    	mCharList = mGattService.getCharacteristics();
	    	for(int i = 0; i < mCharList.size(); i++) {
	    		BluetoothGattCharacteristic c = mCharList.get(i);
	    		if(0 == c.getUuid().compareTo(UUID.fromString(CmdService.mStatusCharUuid))) {
		    		readChars(c);
	    		}
	    	}
			mCharCnt = mCharList.size();
		}
		
		/**
		 * Blocks one second, then queues a read of every characteristic the service lists.
		 */
		public void discoverChars() {
			try {
				Thread.sleep(1000);
			} catch (Exception e) {
			}

			Log.i(TAG, "discoverChars");

			mDevice.mFirmwareChecksumPassed = false;	
	    	for(int i = 0; i < mCharList.size(); i++) {
	    		readChars(mCharList.get(i));
	    	}
		}

		void SendNextCommand() {
			if(!mCmdList.isEmpty()) {
				Command c = mCmdList.getFirst();
				Log.d(TAG, "next cmd[" + (int) (byte) c.buf.length + "]: " + (c.buf[0] & 0x7f));
				
				// For example, a 25-byte command first sends 78 00 id followed by buf[1..17],
				// which is 20 bytes, and offset becomes 18. Then it sends 78 11 id|0x80 followed
				// by buf[18..24]. Byte 1 is the payload offset, and only the last chunk has bit 7
				// forced on.
				if(c.buf.length > CSCMD_MTU) {
					if(0 == c.offset) {
						c.offset = 1;
					}
					int r = c.buf.length - c.offset;

					if(r > CSCMD_MTU - 3) {
						r = CSCMD_MTU - 3;
					}
					byte[] b = new byte[3+r];
					System.arraycopy(c.buf, c.offset, b, 3, r);
					b[0] = (byte) CSCMD_OFFSET_IO;
					b[1] = (byte) (c.offset-1);
					b[2] = (byte) (c.buf[0] & 0x7f);
					c.offset+=r;
					if(c.offset == c.buf.length) {
						b[2] = (byte) (c.buf[0] | 0x80); //run cmd;
					} else {
						b[2] = c.buf[0];
					}
			    	Log.e(TAG, "Len: " + b.length);
					writeCharValue(mUuidValueMap.get(CmdService.mIOCharUuid), b, true);
				} else {
					// Short commands go in a single write of a copy of buf, with bit 7 of the id
					// cleared.
					byte[] command = new byte[c.buf.length];
					System.arraycopy(c.buf, 0, command, 0, c.buf.length);
					command[0] = (byte) (c.buf[0] & 0x7f);
					writeCharValue(mUuidValueMap.get(CmdService.mIOCharUuid), command, true);
				}
			}
		}
		
		/**
		 * Needs a non-empty list. A chunked command stays at the head until its last chunk has
		 * gone, so the SendNextCommand that follows sends its next chunk.
		 */
		void finishCommand(int op) {
			Command c = mCmdList.getFirst();
			if(c.buf.length <= CSCMD_MTU || (c.offset == c.buf.length)) {
				Log.d(TAG, "finish cmd[" + c.buf.length + "]: " + (c.buf[0] & 0x7f));
				if(c.cb != null) {
					switch (op) {
						case ON_READ: 
							c.cb.onRead(c.buf); 
							break;
						case ON_WRITE:
							c.cb.onWrite(c.buf); 
							break;
					}
				}
				callbackCommand(c);
				mCmdList.removeFirst();
			}
		}
		
		/**
		 * Sends at once only when the queue was empty; otherwise the next completion sends it.
		 * Before init the list is null and the command is dropped.
		 */
		void addCommand(Command cmd) {
			if(mCmdList != null) {
				boolean start = mCmdList.isEmpty();
				mCmdList.add(cmd);
				if(start) {
					SendNextCommand();
				}
			}
		}
		
		void sendReadCommand(int cmd, GattCallback callback) {
			byte[] command = new byte[1];
			command[0] = (byte) cmd;

			addCommand(new Command(command, callback));
		}

		void sendInt8Command(int cmd, int value, GattCallback callback) {
			byte[] command = new byte[2];
			command[0] = (byte) cmd;
			command[1] = (byte) (value & 0xff);

			addCommand(new Command(command, callback));
		}
		void sendInt16Command(int cmd, int value, GattCallback callback) {
			// The value follows the command byte, low byte first.
			byte[] command = new byte[3];
			command[0] = (byte) cmd;
			command[1] = (byte) (value & 0xff);
			command[2] = (byte) ((value >> 8) & 0xff);

			addCommand(new Command(command, callback));
		}
		/**
		 * Little-endian, so 0x12345678 is sent as 10 78 56 34 12.
		 */
		void sendInt32Command(int cmd, int value, GattCallback callback) {
			byte[] command = new byte[5];
			command[0] = (byte) cmd;
			command[1] = (byte) (value & 0xff);
			command[2] = (byte) ((value >> 8) & 0xff);
			command[3] = (byte) ((value >> 16) & 0xff);
			command[4] = (byte) ((value >> 24) & 0xff);

			addCommand(new Command(command, callback));
		}
		void sendRawCommand(byte[] buf, GattCallback callback) {
			addCommand(new Command(buf, callback));
		}
		
		@Override
		public void onDiscoverCharacteristicsResult() {
			// The labelled block decides authentication. break auth skips to the status and I/O
			// handling below.
			auth: {
		    	// A bonded device needs no handshake, and authentication counts as done as soon as
		    	// the auth characteristic is present.
		    	if(LeDevice.this.isBonded()) {
		    		mWriteKey = true;
		    		if(mUuidValueMap.containsKey(CmdService.mAuthCharUuid)) {
			    		mAuthDone = true;
			    	}
		    	} else if(mUuidValueMap.containsKey(CmdService.mAuthCharUuid) && 
	    			(null != mDevice.mAuthKey || null != mDevice.mDeviceAuthKey) && 
	    			1 == mUuidValueMap.size()) {
		    		byte[] data = mUuidValueMap.get(CmdService.mAuthCharUuid).getValue();
					// The device key is tried first. If it was the last key tried and the reply is
					// neither 2 bytes nor zero in its first 16 bytes, the user key is tried
					// instead, with authentication marked as not done.
					if(mDevice.mLastAuthKey == null) {
						if(mDevice.mDeviceAuthKey != null) {
							mDevice.mLastAuthKey = mDevice.mDeviceAuthKey;
						} else if(mDevice.mAuthKey != null) {
							mDevice.mLastAuthKey = mDevice.mAuthKey;
						}
					} else if(Arrays.equals(mDevice.mLastAuthKey, mDevice.mDeviceAuthKey)) {
						int i;
						for(i = 0; i < 16 && i < data.length && 0 == data[i]; i++);
						if(2 != data.length && 16 != i) {
							mDevice.mLastAuthKey = mDevice.mAuthKey;
							mAuthDone = false;
						}
						
					}
					
					// With no key to try, a bond is requested and the link is dropped.
					if(mDevice.mLastAuthKey == null) {
						mRequestBond = true;
						handleDisconnect();
						return;
					} else {
						// An all-zero key is refused and the delegate is asked for another one.
						// After two all-zero keys in a row, authentication fails.
						int retry = 2;
						do {
							if(!Arrays.equals(mDevice.mLastAuthKey,  new byte[]{0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0})) {
								logData("Auth Key: ", mDevice.mLastAuthKey, 0, 16, false);
								// mAuthDone here means a response was already written. A two-byte
								// reply 0xAA 0x55 grants access and leads to reading every
								// characteristic; any other reply fails.
								if(mAuthDone) {
									int i;
									for(i = 0; i < data.length && 0 == data[i]; i++);
									logData("", data, 0, data.length, true);
									if(2 == data.length && (data[0] & 0xff) == 0xaa &&
											(data[1] & 0xff) == 0x55) {
										mDelegate.didGrantAuthentication(mDevice, mDevice.mLastAuthKey);
										mRequestBond = false;
										discoverChars();
										return;
									} 
									mDelegate.didFailAuthentication(mDevice, mDevice.mLastAuthKey);
									handleDisconnect();
								} else if (16 != data.length && 17 != data.length) {
									mAuthDone = true;
									mWriteKey = true;
								}
								else {
									// A zero challenge with mFakeAuth set gets the 18-byte seed
									// 0xAA 0x55 followed by the key. mDiscoveryDone goes false so
									// the reply is read again after this write.
									int i;
									for(i = 0; i < 16 && data[i] == 0; i++);
									if(16 == i) {
										if (mFakeAuth) {
											byte[] auth = {
													(byte) 0xaa,(byte) 0x55,
													0,0,0,0,0,0,
													0,0,0,0,0,0,
													0,0,0,0
											};
									    	Log.e(TAG, "Init Auth Key");
											System.arraycopy(mDevice.mLastAuthKey, 0, auth, 2, 16);
											writeCharValue(mUuidValueMap.get(CmdService.mAuthCharUuid), auth, true);
											mDiscoveryDone = false;
											return;
										} else {
											mAuthDone = true;
											mWriteKey = true;
										}
									} else {
										// A non-zero challenge has its first 16 bytes encrypted
										// with AES-ECB under the key, and the result is written
										// back in place, so a 17th byte stays. Exceptions are only
										// printed.
										Cipher cipher;
										SecretKeySpec ks = new SecretKeySpec(mDevice.mLastAuthKey, "AES/ECB/NoPadding");
										try {
											cipher = Cipher.getInstance("AES/ECB/NoPadding");
											cipher.init(Cipher.ENCRYPT_MODE, ks);
											byte[] auth = cipher.doFinal(Arrays.copyOf(data, 16));
									    	Log.d("le auth key", "len: " + auth.length);
											System.arraycopy(auth, 0, data, 0, 16);
											writeCharValue(mUuidValueMap.get(CmdService.mAuthCharUuid), data, true);
											mDiscoveryDone = false;
										} catch (NoSuchAlgorithmException e) {
											e.printStackTrace();
										} catch (NoSuchPaddingException e) {
											e.printStackTrace();
										} catch (InvalidKeyException e) {
											e.printStackTrace();
										} catch (IllegalBlockSizeException e) {
											e.printStackTrace();
										} catch (BadPaddingException e) {
											e.printStackTrace();
										}
									}
								}
								break auth;
							} else {
								mDevice.mLastAuthKey = mDevice.mDelegate.didSetInvalidKey(mDevice, mDevice.mLastAuthKey);
								continue;
							}
						} while(--retry != 0);

						mDevice.mDelegate.didFailAuthentication(mDevice, mDevice.mLastAuthKey);
						handleDisconnect();
						return;
					}
	    		} else if (null == mDevice.mAuthKey && null == mDevice.mDeviceAuthKey) {
					mWriteKey = true;
					mAuthDone = true;
				}
			}
	    	
			// After authentication, the first batch without the I/O characteristic leads to
			// reading every characteristic.
			if(mAuthDone && mDiscoveryCounter == 0 && !mUuidValueMap.containsKey(CmdService.mIOCharUuid)) {
	    		mDiscoveryDone = false;
	    		discoverChars();
	    	} else {
	    		byte[] data;
				if(mUuidValueMap.containsKey(CmdService.mStatusCharUuid)) {
					data = mUuidValueMap.get(CmdService.mStatusCharUuid).getValue();
					// For example, bytes 2-3 of 64 00 give 100, and an offset of 20 from bytes 4-5
					// leaves 80, so 20 is reported. An offset outside 0-64 is replaced by 54.
					// Bytes 17-18 of 60 01 give revision 352.
					if(data.length >= 19) {
						mDeviceFlags = data[0] & 0xff;
						int battery = data[1] & 0xff;
						mDevice.mRemoteRevision = (data[17] & 0xff) | ((data[18] & 0xff) << 8);
						
						short temp =  (short) ((data[2] & 0xff) | ((data[3] & 0xff) << 8));
						short d =  (short) ((data[4] & 0xff) | ((data[5] & 0xff) << 8));
						if(d > 64 || d < 0) {
							d = 54;
						}
						temp -= d;
				
						mDevice.mBroadcastRate = ((data[8] & 0xff) | (data[9] << 8));

						Log.d("csvcStatus: ", "flags "+mDeviceFlags+""+mDevice.mRemoteRevision + " battery "+battery+ " temp "+(temp/4)+" speed "+mDevice.mBroadcastRate);
						mDevice.mTemperature = temp / 4;
						mDevice.mBatteryLevel = battery;
						mDevice.mDeviceFlags = mDeviceFlags;
						
						mDevice.mDelegate.didReadTemperature(mDevice);
						mDevice.mDelegate.didReadBattery(mDevice);
						mDevice.mDelegate.didReadRemoteRevision(mDevice);
						mDevice.mDelegate.didReadBroadcastRate(mDevice);
						mDevice.mDelegate.didReadDeviceFlags(mDevice);
						
						mDiscoveryCounter++;

						onReadRevision();
						// Removing the entry means each status read is parsed once;
						// mDiscoveryCounter counts those parses.
						mUuidValueMap.remove(CmdService.mStatusCharUuid);
					}
				}
				if(mUuidValueMap.containsKey(CmdService.mIOCharUuid)) {
					data = mUuidValueMap.get(CmdService.mIOCharUuid).getValue();

					// While the value still holds just the pending id, it is looked at up to 50
					// more times, 20 ms apart. After that, SendNextCommand sends the head again. A
					// value starting with 0x80|id is the reply and completes the command.
					if(mReadCommandPending > 0 && data != null) {
						int n = 0;
						while(data != null) {
							// Command not answered yet
							if(1 == data.length && data[0] == mReadCommandPending) {
						    	Log.d(TAG, "CSCMD Read again");
								try {
									Thread.sleep(20);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								if(n < 50) {
									n++;
									data = mUuidValueMap.get(CmdService.mIOCharUuid).getValue();
									continue;
								} else {
									SendNextCommand();
									return;
								}
							}

							// Answer to the pending read command
							if(data.length >= 1 && (data[0] & 0xff) == (0x80 | mReadCommandPending)) {
						    	Log.d(TAG, "CSCMD Read done ["+mDevice.mAddress+"]:" + hexDump(data));
								didReadCmdValue(data);
								mReadCommandPending = -1;
								finishCommand(ON_READ);
								SendNextCommand();
							}
							break;
						}
					}
				}
	    	}
		}
		
		/**
		 * Runs the authenticated setup once per init. When no device key is stored, mWriteKey
		 * stays set. Marking the last command needs at least one command queued after
		 * doCommonSetup.
		 */
		public void doSetup() {
	    	if(mAuthDone && !mSetupDone) {
	    		Log.d(TAG, "setup: auth");
				onReadRevision();
				
				mSetupDone = true;
				if(mWriteKey) {
					mWriteKey = false;
					if(mDevice.mAuthKey != null) {
						setAuthKey(mDevice.mAuthKey);
					}
					if(mDevice.mDeviceAuthKey != null) {
						setDeviceAuthKey(mDevice.mDeviceAuthKey);
					} else {
						mWriteKey = true;
					}
				}
		    	
		    	Log.i(TAG, "Enable Notification with Auth");
	    		setLatencyControl(new byte[0]);
				LeDevice.this.startNotifications(true);
				doCommonSetup();
				Command f = mCmdList.getLast();
				if(f != null) {
					f.info = 1;
				}
	    	} else {
	    		Log.d(TAG, "setup: no auth");
	    		doCommonSetup();
				Command f = mCmdList.getLast();
				if(f != null) {
					f.info = 1;
				}
	    	}
		}
		
		protected void testDecodeMfgID (byte[] u) {
			mDevice.mDeviceId = u;
		}
		
		public void readTemperature() {
			sendReadCommand(CSCMD_TEMPERATURE, null);
		}

		public void readBattery() {
			sendReadCommand(CSCMD_BATTERY, null);
		}
	
	    public void readAdvertisementSettings() {
	    	sendReadCommand(CSCMD_ADV_SETTINGS, null);
	    }

		public boolean setDeviceTime(int value) {
			if(mUuidValueMap == null)
				return false;
			
			sendInt32Command(CSCMD_SYSTEM_TIME, value, null);
	
			return true;
		}

		public boolean readDeviceTime() {
			if(mUuidValueMap == null)
				return false;
			
			sendReadCommand(CSCMD_SYSTEM_TIME, null);
	
			return true;
		}

		public void setPairingRssi(int level) {
			Log.e(TAG, "SetPairingRssi: "+level);
			// Levels outside -110 to -50 are ignored; the value is sent negated, so -70 goes out
			// as 70.
			if(level > -50 || level < -110) {
				return;
			}
			byte[] b = {CSCMD_PAIRING_RSSI, (byte) (-level)};
			sendRawCommand(b, null);	
		}
		
		public void writeConSettings (int[] con) {
    		if(con.length != 4)
    			return;
	
    	    // Four 16-bit values, low byte first, make a 9-byte command, which fits in one write.
    	    byte[] conCmd =
	    	{
	    	   (byte) CSCMD_CON_SETTINGS,
	    	   (byte) (con[0] & 0xff), 
	    	   (byte) (con[0] >> 8), 
	    	   (byte) (con[1] & 0xff), 
	    	   (byte) (con[1] >> 8), 
	    	   (byte) (con[2] & 0xff), 
	    	   (byte) (con[2] >> 8), 
	    	   (byte) (con[3] & 0xff), 
	    	   (byte) (con[3] >> 8) 
	    	};
    	    sendRawCommand(conCmd, null);
		}
		
		public void setBaseRate(int timeout, int rate)
		{
			if(mUuidValueMap == null || !mIsValid)
				return;
			
			if(mUuidValueMap.containsKey(CmdService.mAuthCharUuid)) {
				Log.e(TAG, "SetBaseRate: "+rate);
				
	    		// For example, rate 120 gives a range of 110 to 140. Timeouts above 400 are sent
	    		// as 600.
	    		int cmin = rate - 10;
	    		int cmax = rate + 20;
	    		if(timeout > 400) {
	    			timeout = 600;
	    		}
				writeConSettings (new int [] { 
		    		cmin,
		    		cmax,
		    		0,
		    		timeout 
					});
	    	}
		}
		
		public void setLatencyControl(byte[] latency) {
			// Setup passes no latency values, and then nothing is sent.
			if(latency.length < 2)
				return;
			byte[] cmd = new byte[3];
			cmd[0] = (byte) CSCMD_LATENCY_RSSI_CTRL;
			cmd[1] = latency[0];
			cmd[2] = latency[1];
			sendRawCommand(cmd, null);	
		}
		
	    public void setLatencyOverride(int override) {
			if(mUuidValueMap == null)
				return;
			
			Log.i(TAG, "LatencyOverride: "+mIsValid+" :: "+mUuidValueMap.containsKey(CmdService.mAuthCharUuid));
			if(mIsValid && mUuidValueMap.containsKey(CmdService.mAuthCharUuid)) {
				sendInt8Command(CSCMD_LATENCY_OVERRIDE, override, null);
			}
		}
		
		public void setLatency(int latency) {
			Log.e(TAG, "SetLatency: "+latency);
			setLatencyOverride(latency);	
		}

	    public void setConnectionConnUpdate(int interval) {
	    	sendInt8Command(CSCMD_CONNECT_CON_UPDATE, interval, null);	
	    }
	
		public void closeConnection() {
			sendInt8Command(CSCMD_CLOSE_CONNECTION, 0xAA, null);
		}

	
	    public void setLinkLossAlertLevel(int level) {
			if(mUuidValueMap == null)
				return;
			
			Log.i(TAG, "LinkLossAlert: "+mIsValid+" :: "+mUuidValueMap.containsKey(CmdService.mAuthCharUuid));
			if(mIsValid && mUuidValueMap.containsKey(CmdService.mAuthCharUuid)) {
				sendInt8Command(CSCMD_ALERT_LL, level, null);
			}
		}

	    public void setImmediateAlertLevel(int level) {
			if(mUuidValueMap == null)
				return;
			
			Log.i(TAG, "ImmediateAlert: "+mIsValid+" :: "+mUuidValueMap.containsKey(CmdService.mAuthCharUuid));
			if(mIsValid && mUuidValueMap.containsKey(CmdService.mAuthCharUuid)) {
				sendInt8Command(CSCMD_ALERT, level, null);
			}
		}
	    
	    public void setLinkLossAlertTimeout(int level) {
			if(mUuidValueMap == null || !mIsValid)
				return;
	
			if(mUuidValueMap.containsKey(CmdService.mAuthCharUuid)) {	    	
				sendInt8Command(CSCMD_ALERT_TIMEOUT, level, null);
			}
		}
	
	    public void resetWatcher()
		{
			if(mUuidValueMap == null)
				return;
			
			// Sends only when authenticated discovery is done and either a device id is set or a
			// firmware load is active. During a load it sends only while the state is WRITE_DATA.
			if(!mIsValid || !mUuidValueMap.containsKey(CmdService.mAuthCharUuid) ||
					!mDevice.isDiscoveryDone() || !(mDeviceIdSet || LeDevice.this.mFirmwareLoadActive) || 
					(LeDevice.this.mFirmwareLoadActive && !(FWS.WRITE_DATA == mDevice.mFwLoadService.mState))) {
				return;
			}
			
			// Devices below revision 247 get 120; later ones get -20, which is sent as the signed
			// byte 0xEC.
			int timeout = -20;
			if(mDevice.mRemoteRevision < 247) {
				timeout = 120;
			}
			byte[] b = {(byte) CSCMD_CON_WATCHER, (byte) timeout}; 
			sendRawCommand(b, null);
		}
	
		public boolean setAdvertisementKey(byte[] value, byte offset) {
			boolean result = false;
			
			if(mUuidValueMap == null || !mIsValid || !mUuidValueMap.containsKey(CmdService.mAuthCharUuid))
				return result;
			
			if(!(offset < 4 || (0x80 == offset) || (0x82 == offset)) || 
					!(16 == value.length || 0 == value.length)) {
				return result;
			}
			byte[] key = new byte[2+16];
			// An empty value sends an all-zero 16-byte key after the 2-byte header, making 18
			// bytes in one write.
			if(value.length == 0) {
				Arrays.fill(key, (byte) 0);
			} else if(16 == value.length) {
				System.arraycopy(value, 0, key, 2, value.length);
			} else {
				return result;
			}
			key[0] = (byte) CSCMD_USER_ADV_KEY;
			key[1] = offset;
			sendRawCommand(key, null);
			result = true;

			return result;
		}

		public void disableBroadcastKey() {
			if(mUuidValueMap == null || !mIsValid || !mUuidValueMap.containsKey(CmdService.mAuthCharUuid))
				return;

			byte[] key = { (byte) CSCMD_USER_ADV_KEY, (byte) 0x80};
			sendRawCommand(key, null);
		}
		
		public void setPowerOffTimer(int level) {
			sendInt32Command(CSCMD_POWER_OFF_TIMER, level, null);
		}

		public void setChqSettings(int level) {
			sendInt32Command(CSCMD_CHQ_SETTINGS, level, null);
		}

		public void setAuthKey(byte[] key) {
			// Skipped for revision 354 or later. A null key sends the command with 16 zero bytes.
			if(mUuidValueMap == null || mDevice.mRemoteRevision >= 354)
				return;

			logData("AUTH_KEY: ", key, 0, 16, false);
	
			if(!mIsValid || !mUuidValueMap.containsKey(CmdService.mAuthCharUuid))
				return;
			
			// Write Auth Key
	    	byte[] b = new byte[17];
	    	
			b[0] = (byte) CSCMD_AUTH_KEY;
			
	    	if(null == key) {
	    		sendRawCommand(b, null);
	    	} else if(16 == key.length) {
				System.arraycopy(key, 0, b, 1, 16);
	    		sendRawCommand(b, null);
	    	}
		}

		public void setDeviceAuthKey(byte[] v) {
			if(mUuidValueMap == null || mDevice.mRemoteRevision >= 354)
				return;

			logData("DEV_KEY: ", v, 0, 16, false);
	
			if(!mIsValid || !mUuidValueMap.containsKey(CmdService.mAuthCharUuid))
				return;
			
			// Write Device Auth Key
	    	byte[] b = new byte[17];
	    	
			b[0] = (byte) CSCMD_DEV_AUTH_KEY;
		
	    	if(null == v) {
	    		sendRawCommand(b, null);
	    	} else if(16 == v.length) {
	    		System.arraycopy(v, 0, b, 1, 16);
	    		sendRawCommand(b, null);
	    	}
		}
		
		@Override
		public void onCharacteristicWrite(BluetoothGattCharacteristic charac) {
			Log.d(TAG, "CmdService WriteCharValue "+ charac.getUuid().toString());
			if(mUuidValueMap.containsKey(CmdService.mAuthCharUuid) && 
				mUuidValueMap.get(CmdService.mAuthCharUuid).equals(charac)) {
				mAuthDone = true;
				readChars(charac);
			} else if(mUuidValueMap.containsKey(CmdService.mIOCharUuid) && mUuidValueMap.get(CmdService.mIOCharUuid).equals(charac)
					&& !mCmdList.isEmpty()) {
	    		Command c = mCmdList.getFirst();
	    		if(c.buf.length == 1 || (c.buf[0] & 0x80) > 0) {
					mReadCommandPending = c.buf[0] & 0x7f;
	    			Log.d(TAG, ""+mReadCommandPending);
		    		// The I/O value is read alone only once discovery is done; otherwise every
		    		// characteristic is read again.
		    		if(mDiscoveryDone) {
		    			readChars(charac);
		    		} else {
		    			discoverChars();
		    		}
		    	} else {
		    		finishCommand(ON_WRITE);
		    		SendNextCommand();
		    	}
			}
			super.onCharacteristicWrite(charac);
		}
	}
	
	/**
	 * Decodes RSSI notifications. A repeated frame number is ignored, so each frame is reported
	 * once.
	 */
	protected class LinkInfoService extends LeTagService {
		public boolean mWatcherEnabled = false;
		public LinkInfoService(int service, LeSnfDevice dev) {
			super(service, dev);
		}
		
		int frame;

		public static final String mChannelMapCharUUID = "";
	    public static final String mChannelQualityCountCharUUID = "";
	    public static final String mChannelQualityDataCharUUID = "";
	    
	    @Override
	    public void onValueChanged(BluetoothGattCharacteristic c) {
	    	Log.d(TAG, "onWatcherValueChanged " + c.getUuid().toString()+" - "+getStringValue(c.getValue()));

	    	mDevice.setSyncFeed(); 
			if(c != null) {
		    	List<Integer> rssiRaw = new ArrayList<Integer>();
	    		List<Integer> rssiValue = new ArrayList<Integer>();
    
			    for (int i=0; i<c.getValue().length; i++) {
		            int rssiInt = c.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, i);
		            rssiValue.add(rssiInt);
		        }
			    for (int i=0;i<c.getValue().length;i++) {
		            int rssiInt = c.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, i);
		            rssiValue.add(rssiInt);
		        }

		        Log.i(TAG, "Array[]: "+rssiValue.toString());
		        Log.i(TAG, "Int[]: "+rssiRaw.toString()+" :: "+rssiRaw.size());

				// The header is a 16-bit frame number, a sample count at byte 2 and a hop count at
				// byte 3.
				int fr = c.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0);

		    	int rcount = c.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 2);
		    	if(frame != fr) {
		    		frame = fr;
		    		// Six-bit samples are packed low bits first from byte 4. For example, 8A 03
		    		// with two samples gives 10 and 14, and (24/2)+40 = 52. The cases cover up to
		    		// eight samples.
		    		if(rcount != 0) { //new
		    			int rssi = 0;
		    			int hops = c.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 3);
		    			// Only the bytes after the 4-byte header hold the RSSI values.
		    			rssiValue.clear();
		    			for (int i=4;i<c.getValue().length;i++) {
		    	            int rssiInt = c.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, i);
		    	            rssiValue.add(rssiInt);
		    	        }

				    	for(int i = 0; i < rcount; i++) {
				    		switch(i) {
				    		case 0:
				    			rssi = rssiValue.get(0) & 0x3f;
				    			break;
				    		case 1:
				    			int bits = (rssiValue.get(0) & 0xc0) >> 6;
				    			rssi += bits | ((rssiValue.get(1) & 0xf) << 2);
				    			break;
				    		case 2:
				    			bits = (rssiValue.get(1) & 0xf0) >> 4;
				    			rssi += bits | ((rssiValue.get(2) & 0x3) << 4);
				    			break;
				    		case 3:
				    			rssi += (rssiValue.get(2) & 0xfc) >> 2;
				    			break;
				    		case 4:
				    			rssi += rssiValue.get(3) & 0x3f;
				    			break;
				    		case 5:
				    			bits = (rssiValue.get(3) & 0xc0) >> 6;
				    			rssi += bits | ((rssiValue.get(4) & 0xf) << 2);
				    			break;
				    		case 6:
				    			bits = (rssiValue.get(4) & 0xf0) >> 4;
				    			rssi += bits | ((rssiValue.get(5) & 0x3) << 4);
				    			break;
				    		case 7:
				    			rssi += (rssiValue.get(5) & 0xfc) >> 2;
				    			break;
						
						    	}
		    	        }
				    	rssi = rssi / rcount + 40; //Average
				    	Log.i(TAG, "RSSI RX NEW: "+rssi+" :: "+rcount);
				    	mDevice.mDelegate.didReceiveRemoteRssi(mDevice, rssi, hops);
		    		} else { //old
				    	int hops = c.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 4);
				    	int rssi = c.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 5);
				    	Log.d(TAG, "RSSI RX OLD: " + rssi);
				    	mDevice.mDelegate.didReceiveRemoteRssi(mDevice, rssi, hops);
		    		}
		    	}
			}
	    }
	}

	/**
	 * One entry of the shared GATT queue: a type tag and the characteristic or descriptor it acts
	 * on.
	 */
	public class LeTagData {
		int mLeTagType;
		public Object mValue;
		public LeTagData(int type, Object value) {
			mLeTagType = type;
			mValue = value;
		}
	}

	protected LeDevice.CmdService mCmdService;
	protected LeDevice.LinkInfoService mLinkInfoService;
	protected LeDevice.FirmwareLoaderService mFwLoadService;
	ArrayList<LeTagService> mServices;
	
	
	protected LinkedList<LeTagData> mLeTagData = null;

	protected int mConnectCounter = 0;

	public LeDevice(LeDeviceManager manager, LeSnfDeviceDelegate delegate) {
		mManager = manager;
		mDelegate = delegate;
		mServices = new ArrayList<LeTagService>();
		mLeTagData = new LinkedList<LeTagData>();

		mRssi=-1;

		mConnectCounter = 0;
		mFirmwareType=leFirmwareUnkown;
		mReadList = new LinkedList<Integer>();
	}

	public abstract boolean handleConnect ();
	public abstract boolean handleDisconnect ();

	public abstract boolean isBonding();
	public abstract boolean isBonded();
	public abstract boolean isConnected();
	public abstract boolean isConnecting();
	public abstract boolean isDisconnected();
	
	public abstract boolean isSyncFeedActive();
	public abstract boolean isFirmwareLoadActive();

	public abstract BluetoothDevice getBtDevice();

	public abstract boolean isDiscoverCharExpired();
	
	public abstract void setSyncFeed();
	public abstract boolean isDiscoveryDone();

	protected abstract void addGattService (Object gattService, LeTagService s);

	/**
	 * Prints only when output is true; the format string decides what each byte shows.
	 */
	protected void logData (String string, byte[] rec, int offset, int i, boolean output) {
		if(output) {
			StringBuffer sb = new StringBuffer();
		    for (int j=0;j<i;j++) {
		    	sb.append(String.format("", (rec[offset+j]) & 0xff));
		    	sb.append(" ");
		    }
		    Log.e(TAG, string + sb);
		}
	}

	/**
	 * Little-endian reads, so bytes 34 12 give 0x1234.
	 */
	protected short getShortofByteArray (byte[] rec, int offset) {
	    int i=offset;

	    int tl = (rec[i+0] & 0xff) | ((rec[i+1] & 0xff) << 8);
		return (short) tl;
	}

	protected int getIntofByteArray (byte[] rec, int offset) {
	    int i=offset;

	    int tl = (rec[i+0] & 0xff) | ((rec[i+1] & 0xff) << 8) | 
	    		((rec[i+2] & 0xff) << 16) | ((rec[i+3] & 0xff) << 24);
		return tl;
	}
	
	protected void setConnBusy(boolean busy) {
		Log.d(TAG, "ConnBusy: "+busy);
		mManager.mConnBusy = busy;
	}
	
	/**
	 * Records the earliest time a reconnect may happen, then returns the inverse of
	 * handleDisconnect.
	 */
	protected boolean disconnectWaitReconnect(long waitReconnect) {
		mConnectionWaitTime = System.currentTimeMillis()+waitReconnect;
		return !handleDisconnect();
	}

	public abstract void reset ();

	/**
	 * When enabling, the base rate (20 during firmware work) and the latency are sent again first.
	 * Notifications are then set on the first link-info characteristic, and its first descriptor
	 * write goes through the service mapped in mServiceGattMap. Returns true once that
	 * characteristic exists, unless its descriptor is null.
	 */
	protected boolean startNotifications (boolean enable) {
		boolean res = false;
		
		if(mLinkInfoService != null && mLinkInfoService.mCharList != null) {
			if(enable) {
				if(mFirmwareLoadActive || mRequestFirmwareUpdate) {
					mCmdService.setBaseRate(400, 20);
				} else {
					mCmdService.setBaseRate(400, mBaseRate);
				}
				mCmdService.setLatency(mLatency);
			}

			BluetoothGattCharacteristic charac = mLinkInfoService.mCharList.get(0);
			
			if(charac != null) {
			    if(mBluetoothGatt.setCharacteristicNotification(charac, enable)) {
					List<BluetoothGattDescriptor> dList = charac.getDescriptors();
					if(dList.size() > 0) {
						BluetoothGattDescriptor c = dList.get(0);
		
				    	if(c == null)
				    		return res;
				    	
				        mLinkInfoService.mWatcherEnabled = enable;
		
				    	if(enable) {
					    	c.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
				    	} else {
							c.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
				    	}
						Log.i(TAG, "Write Descriptor");
				    	
				    	LeTagService s = mManager.mServiceGattMap.get(charac.getService());
				    	s.writeDescriptors(c);
					}
			    }
			    res=true;
			}
		}
		return res;
	}
	
	public void setFirmwareLoadActive(boolean active) {
		mFirmwareLoadActive = active;
	}
	
	/**
	 * Base for the three services. It reads characteristics into mUuidValueMap, queues every GATT
	 * call through the shared mLeTagData queue, and reports when its discovery is done.
	 */
	public class LeTagService {
		final String TAG = "LeTagService";

		public String mAddr;
		public int mId;
		public String mServicePath = "";
		public BluetoothGattService mGattService;
		public boolean mCharsRead = false;
		public boolean mDiscoveryDone = false;
		public LeSnfDevice mDevice = null;
	    public List<BluetoothGattCharacteristic> mCharList = null;
    	public int mCharCnt = -1;
	    public long mDiscoverTimeStamp = 0;
	    public boolean mIsValid = false;
	    public String[] mCharPaths;
	    
	    protected HashMap<String, BluetoothGattCharacteristic> mUuidValueMap = null;

	    public LeTagService(int service, LeSnfDevice dev) {
			mAddr = dev.getBtDevice().getAddress();
			mId = service;
			mIsValid = false;
			mDevice = dev;
			// A path of one character or less makes init mark the service invalid.
			mServicePath = LeDevice.mServiceUUIDs[service];
	    }
		
		public void init(BluetoothGattService service, boolean startup) {
			mGattService = service;
			addGattService(mGattService, this);
			mDiscoveryDone = false;
			mCharsRead = false;

			// Each init clears the firmware-active flag and mLastAuthKey, so key selection starts
			// over.
			LeDevice.this.mFirmwareLoadActive = false;
			if(mServicePath == null) {
				mIsValid = false;
			} else {
				mIsValid = (mServicePath.length() > 1);
			}

			if(mIsValid) {
				mDiscoverTimeStamp = 0;
				mUuidValueMap = new HashMap<String, BluetoothGattCharacteristic>();

				mDevice.mLastAuthKey = null;

				if(startup) {
					mDevice.mRequestedServiceFlags |= (1 << mId);
					mDevice.mServices.add(this);
				}
			}
		}
		
		public void reset() {
			mDiscoverTimeStamp = 0;
		}
		
		public void activate() {
			mDevice.mRequestedServiceFlags |= (1 << mId);
			mDevice.mServices.add(this);
		}

		public void onDiscoverCharacteristicsResult() {
			Log.d(TAG, "onDiscoverCharacteristicsResult " + mServicePath);
		}

		public String hexDump(byte[] ba) {
			StringBuffer sb = new StringBuffer();
			for(byte b : ba) {
				sb.append(String.format("", b));
			}
			return sb.toString();
		}
		
		public void onDiscoverCharacteristics() {
			Log.d(TAG, "onDiscoverCharacteristics " + mServicePath);

			mDiscoverTimeStamp = System.currentTimeMillis();
	    	mCharList = mGattService.getCharacteristics();
	    	for(int i = 0; i < mCharList.size(); i++) {
	    		readChars(mCharList.get(i));
	    	}
	    	if (mCharList.size() == 0) {
				onDiscoveryCharacteristicsDone();
			} 
			mCharCnt = mCharList.size();
		}
		
		/**
		 * A null value is ignored. The call is issued at once only when the queue was empty;
		 * otherwise it waits for the completion of the calls ahead of it.
		 */
		void addChar(int charType, Object value) {
			if(value != null) {
				mLeTagData.add(new LeTagData(charType, value));
				if(mLeTagData.size() == 1) {
					nextChar(true);
				}
		    	Log.i(TAG, "Add: "+charType+" :: "+value.toString());
			}
		}

		/**
		 * retry true reissues the head, and false first drops the finished head. When a read
		 * finishes and leaves the queue empty, onDiscoverCharacteristicsResult runs. When all
		 * characteristics have been read and nothing is pending, discovery is reported done,
		 * except during a firmware load.
		 */
		int nextChar(boolean retry) {
			Log.i(TAG, "Pending: "+mIsPending+" Size: "+mLeTagData.size()+" Retry: "+retry+" CharsRead: "+mCharsRead);
			int charType = -1;

			if(mBluetoothGatt != null) {
				LeTagData lastData = null;
				if(!retry) {
					if(!mLeTagData.isEmpty()) {
						lastData = mLeTagData.getFirst();
						mLeTagData.removeFirst();
					}
					mIsPending = false;
				}
				if(!mLeTagData.isEmpty()) {
					mIsPending = true;
					LeTagData charData = mLeTagData.getFirst();
	
					// Only one bluetooth call should be pending at the same time:
					switch (charData.mLeTagType) {
						case CHARACTERISTIC_READ:
							mBluetoothGatt.readCharacteristic((BluetoothGattCharacteristic) charData.mValue);
							break;
						case CHARACTERISTIC_WRITE:
							mBluetoothGatt.writeCharacteristic((BluetoothGattCharacteristic) charData.mValue); 
							break;
						case DESCRITPOR_WRITE:
							mBluetoothGatt.writeDescriptor((BluetoothGattDescriptor) charData.mValue);
							break;
					}
					charType = charData.mLeTagType;
				}

				if (lastData != null && lastData.mLeTagType == CHARACTERISTIC_READ && charType != CHARACTERISTIC_READ &&
						mLeTagData.isEmpty()) {
					onDiscoverCharacteristicsResult();
				}
							
				if(!mDevice.mFirmwareLoadActive && !mIsPending && mCharsRead && mLeTagData.isEmpty()) {
					mCharsRead = false;
					onDiscoveryCharacteristicsDone();
				}
		    }
			return charType;
		}

		public void retryChar () {
			nextChar(true);
		}
		public void writeDescriptors(BluetoothGattDescriptor c) {
			addChar(DESCRITPOR_WRITE, c);
		}

		public void writeChars(BluetoothGattCharacteristic c) {
			addChar(CHARACTERISTIC_WRITE, c);
		}

		/**
		 * 0x02 is the read property bit; characteristics without it are never queued.
		 */
		public void readChars(BluetoothGattCharacteristic c) {
		    if((c.getProperties() & 0x02) != 0) {
		    	addChar(CHARACTERISTIC_READ, c);
		    }
		}

		/**
		 * Values are keyed by UUID string, so a repeated read replaces its entry. Discovery is
		 * complete when the number of distinct entries reaches mCharCnt.
		 */
		public void onCharacteristicRead (BluetoothGattCharacteristic c) {
			Log.i(TAG, "Value: "+c.toString()+" :: "+mCharCnt+ " :: "+mUuidValueMap.size());
			mUuidValueMap.put(c.getUuid().toString(), c);
			if(mCharCnt == mUuidValueMap.size()) {
				mDiscoveryDone = true;
				mCharsRead = true;
			}
			nextChar(false);
		}
		
		public void onCharacteristicWrite(BluetoothGattCharacteristic charac) {
			Log.i(TAG, "SetCharacteristicValue");
			
			nextChar(false);
		}
		
		public void onSetDescriptorValueResult(BluetoothGattDescriptor desc) {
			Log.i(TAG, "SetDescriptorValue");
			nextChar(false);
		}
		
		/**
		 * For example, with requested flags 111 and only service 0 finished, the flags are 001, so
		 * the next undiscovered service in mServices starts. When they match, onCharDiscoveryDone
		 * runs once and the index goes to -1.
		 */
		public void onDiscoveryCharacteristicsDone () {
			mDevice.mServiceFlags |= (1 << mId);
	    	Log.d(TAG, "ServiceFlags: "+mId+" - "+Integer.toHexString(mDevice.mServiceFlags)+" - "+Integer.toHexString(mDevice.mRequestedServiceFlags));
	    	mDiscoverTimeStamp = 0;
			if(mDevice.mServiceFlags == (mDevice.mRequestedServiceFlags)) {
				if(mDevice.mDiscoverCharIndex >= 0) {
					mDevice.onCharDiscoveryDone(false);
				}
				mDevice.mDiscoverCharIndex = -1;
				return;
			} else 
				if(mDevice.mDiscoverCharIndex >= 0) {
				mDevice.mDiscoverCharIndex++;
				for(LeTagService s : mDevice.mServices) {
					if(!s.isDiscovered()) {
						s.onDiscoverCharacteristics();
						return;
					}
				}
			}
		}

		public void onValueChanged(BluetoothGattCharacteristic charac) {
		}
		
		public boolean isDiscovered() { 
			return  mDiscoveryDone;
		}
		
		public String getStringValue(byte[] v) {
	        String s = "";
			try {
				s = new String(v, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			return s;
		}
		
		public boolean canWrite() {
			return mIsValid  && mDevice.isConnected();
		}
		
		public boolean canRead() {
			return mIsValid  && mDevice.isConnected();
		}
		
		/**
		 * Writes that expect a response go through the shared queue. Writes without a response go
		 * straight to the Gatt and bypass the queue. Nothing is written unless the service is
		 * valid and the device is connected.
		 */
		public void writeCharValue(BluetoothGattCharacteristic charac, byte[] value, boolean waitRsp) {
			Log.i(TAG, "writeCharValue: "+mIsValid+" :: "+mDiscoveryDone+" :: "+mDevice.getBtDevice().getBondState()+" :: "+mDevice.isConnected());
			
			if(canWrite()) {
				charac.setValue(value);

				if(waitRsp) {
					charac.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
					writeChars(charac);
				} else {
					charac.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
					mBluetoothGatt.writeCharacteristic(charac);
				}
			}
		}
		
		/**
		 * The value is stored as a 4-byte little-endian integer before it is queued.
		 */
		public void writeCharInt32Value(BluetoothGattCharacteristic charac, int value) {
			Log.i(TAG, "writeCharInt32: "+mIsValid+" :: "+mDiscoveryDone+" :: "+mDevice.getBtDevice().getBondState()+" :: "+mDevice.isConnected());
			
			if(canWrite()) {
				charac.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
				charac.setValue(value, BluetoothGattCharacteristic.FORMAT_SINT32, 0);
				writeChars(charac);
			}
		}
		
		public void writeCharInt16Value(BluetoothGattCharacteristic charac, int value) {
			Log.i(TAG, "writeCharInt16: "+mIsValid+" :: "+mDiscoveryDone+" :: "+mDevice.getBtDevice().getBondState()+" :: "+mDevice.isConnected());
			
			if(canWrite()) {
				charac.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
				charac.setValue(value, BluetoothGattCharacteristic.FORMAT_SINT16, 0);
				writeChars(charac);
			}
		}
		
		public void writeCharInt8Value(BluetoothGattCharacteristic charac, int value) {
			Log.i(TAG, "writeCharInt8: "+mIsValid+" :: "+mDiscoveryDone+" :: "+mDevice.getBtDevice().getBondState()+" :: "+mDevice.isConnected());
			
			if(canWrite()) {
				charac.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
				charac.setValue(value, BluetoothGattCharacteristic.FORMAT_SINT8, 0);
				writeChars(charac);
			}
		}

		
		/**
		 * Returns 0 when the service is invalid or the device is not connected.
		 */
		int getCharInt32Value(BluetoothGattCharacteristic charac) {
			int val = 0;

			if(canRead()) {
				val =  charac.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT32, 0);
			}

			return val;
		}

		short getCharInt16Value(BluetoothGattCharacteristic charac) {
			short val = 0;

			if(canRead()) {
				val = (short) charac.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT16, 0).intValue();
			}

			return val;
		}

		public boolean isDiscoverTimeStampExpired() {
			boolean result = false;

			// Reports expiry once, after 10 seconds; clearing the timestamp stops repeated
			// reports.
			if(0 != mDiscoverTimeStamp && (System.currentTimeMillis() - mDiscoverTimeStamp) > 10000) { //10 sec
				Log.i(TAG, mServicePath);
				mDiscoverTimeStamp = 0;
				
				result = true;
			}
			
			return result;
		}
		
		/**
		 * Needs both images. The local revision is the higher of the two images' bytes 4-5.
		 * Devices below revision 140 are never updated. Otherwise the update test from
		 * requestFirmwareUpdate is applied, and an unknown firmware type queues 50 instead of
		 * activating the loader.
		 */
		protected void onReadRevision() {
			// Get the local firmware revision
			if(mManager.getFirmwareImages()[LeFirmwareCR2016a2032] != null &&
					mManager.getFirmwareImages()[LeFirmwareCR2477] != null) {
				mDevice.mLocalRevision = (mManager.getFirmwareImages()[LeFirmwareCR2016a2032][4] & 0xff) |
					((mManager.getFirmwareImages()[LeFirmwareCR2016a2032][5] & 0xff) << 8);
				int tempRevision = (mManager.getFirmwareImages()[LeFirmwareCR2477][4] & 0xff) |
					((mManager.getFirmwareImages()[LeFirmwareCR2477][5] & 0xff) << 8);
				if(tempRevision != mDevice.mLocalRevision && tempRevision > mDevice.mLocalRevision) {
					// Switch async if newer
					Log.i(TAG, "Firmware Files ASYNC");
					mDevice.mLocalRevision = tempRevision;
				}

				// Got local revision
				Log.i(TAG, ""+LeDevice.this.getBtDevice().getAddress()+"]:" + mDevice.mRemoteRevision + " :: " + mDevice.mLocalRevision+" :: "+mFirmwareType);
				if(mDevice.mRemoteRevision < 140) {
					Log.i(TAG, "To Old Sticker");
				} else if((!mDevice.mAvoidUpdate && 
						mDevice.mRemoteRevision != 100 && 
						mDevice.mRemoteRevision < mDevice.mLocalRevision) ||
						mForceFirmwareUpdate) {
					Log.e(TAG, "TEST1");
					if(mFirmwareType == leFirmwareUnkown) {
						mDevice.mRequestFirmwareUpdate= true;
						mReadList.addFirst(50);
					} else {
						Log.i(TAG, "Request Fw Characteristic");
						mFwLoadService.activate();
					}
				}
				Log.e(TAG, "TEST2");
			}
		}
	}
}
