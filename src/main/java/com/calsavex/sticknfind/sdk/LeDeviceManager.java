package com.calsavex.sticknfind.sdk;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This is the Generic BLE device manager agent which supports batch of functionalities for
 * scanning operation - both for Nexus discovery as well as for Sticker Discovery.
 * This is an abstract implementation and cannot be instantiated as an independent object. 
 * The extended versions of this object will be instantiated based on type of a device being discovered.
 */
public abstract class LeDeviceManager {

    /**
     * AD type codes from the Bluetooth advertising data format.
     */
    protected static final int ADTYPE_FLAGS = 1;
    protected static final int ADTYPE_FLAGS_LIMITED = 1;
    protected static final int ADTYPE_FLAGS_GENERAL = 2;
    protected static final int ADV_DATA_FLAG = 1;
    protected static final int ADTYPE_FLAGS_BREDR_NOT_SUPPORTED = 4;
    /**
     * Bit 0 is limited and bit 1 is general discoverable in the Flags byte.
     */
    protected static final int LIMITED_AND_GENERAL_DISC_MASK = 0x03;
    protected static final int ADTYPE_16BIT_MORE = 2;
    protected static final int ADTYPE_16BIT_COMPLETE = 3;
    protected static final int ADTYPE_32BIT_MORE = 4;
    protected static final int ADTYPE_32BIT_COMPLETE = 5;
    protected static final int ADTYPE_128BIT_MORE = 6;
    protected static final int ADTYPE_128BIT_COMPLETE = 7;
    protected static final int ADTYPE_LOCAL_NAME_SHORT = 8;
    protected static final int ADTYPE_LOCAL_NAME_COMPLETE = 9;
    protected static final int ADTYPE_POWER_LEVEL = 10;
    protected static final int ADTYPE_OOB_CLASS_OF_DEVICE = 13;
    protected static final int ADTYPE_OOB_SIMPLE_PAIRING_HASHC = 14;
    protected static final int ADTYPE_OOB_SIMPLE_PAIRING_RANDR = 15;
    protected static final int ADTYPE_SM_TK = 16;
    protected static final int ADTYPE_SM_OOB_FLAG = 17;
    protected static final int ADTYPE_SLAVE_CONN_INTERVAL_RANGE = 18;
    protected static final int ADTYPE_SIGNED_DATA = 19;
    protected static final int ADTYPE_SERVICES_LIST_16BIT = 20;
    protected static final int ADTYPE_SERVICES_LIST_128BIT = 21;
    protected static final int ADTYPE_SERVICE_DATA = 22;
    protected static final int ADTYPE_MANUFACTURER_SPECIFIC = 255;
    
	
	/**
	 * This selects which firmware asset pair loadFirmwareFile reads.
	 */
	public static final int TYPE_BEACON = 0;
	public static final int TYPE_STICKER = 1;

	// this is the thread and object signalling mechanism.
	protected Object mLock = new Object();
	protected boolean mConnBusy = false;
	public BluetoothAdapter mBta;
    protected byte[] mFirmwareImage = null;
    protected byte[] mFirmwareImageExtended = null;
	
	// TODO: User List of Devices with Name as The Key - Multiple Devices reporting MAC 00:00:00:00:00:00
	public Vector<Object> mDevList = new Vector<Object>();
	public Hashtable<String, LeDevice> mMacToLeDeviceHash = new Hashtable<String, LeDevice>();
	
	protected LeDeviceManagerDelegate mDelegateManager = null;
	protected LeSnfDeviceDelegate mDeviceDelegate = null;
	protected LogDelegate mLogDelegate = null;

	public HashMap<Object, LeDevice.LeTagService> mServiceGattMap = 
			new HashMap<Object, LeDevice.LeTagService>();
	
	public boolean mBtRestartRequest = false;
	public boolean mShouldScan = false;
	
	/**
	 * Devices the manager should connect, and devices to tear down before the next connection
	 * pass.
	 */
	Vector<LeDevice> mConnectDevices = new Vector<LeDevice>();
	Vector<LeDevice> mDisconnectDevices = new Vector<LeDevice>();


	/**
	 * Returns the loaded firmware images (standard and extended).
	 */
	public byte[][] getFirmwareImages(){
		
		// The inner arrays are the fields themselves; either is null when loading failed.
		return new byte[][]{ mFirmwareImage, mFirmwareImageExtended };
	}
	
	public boolean isDeviceInConnVector(LeDevice dev){
		return mConnectDevices.contains(dev);
	}
	
	/**
	 * This method will indicate the status of a BLE Broadcast Mode or not 
	 * @param scanRecord the raw advertising data
	 * @return true if the flags field marks the device as neither limited nor general discoverable
	 */
	protected boolean checkIfBroadcastMode(byte[] scanRecord) {

		boolean isBroadcast = false;
		int offset = 0;

		// The loop stops when fewer than 3 bytes remain, too few for a length, a type and a flag.
		while (offset < (scanRecord.length - 2)) {
			// The length counts the type byte plus the data.
			int len = scanRecord[offset++] & 0xFF;
			if (len == 0)
				break;

			int type = scanRecord[offset++];
			switch (type) {
			case ADTYPE_FLAGS:
				if (len >= 2) {
					byte flag = scanRecord[offset++];
					if ((flag & LIMITED_AND_GENERAL_DISC_MASK) > 0) {
						isBroadcast = false;
						return isBroadcast;
					} else {
						isBroadcast = true;
						return isBroadcast;
					}
				} else if (1 == len) {
					// after ADTYPE_FLAGS parse ADTYPE_MANUFACTURER_SPECIFIC -
					// in those cases
					// not here.
					continue;
				}
			}
			// The type byte was already consumed, hence len - 1.
			offset += (len - 1);
		}
		return false;
	}

	/* Constructor */
	public LeDeviceManager(LeDeviceManagerDelegate delManager, LeSnfDeviceDelegate delDevice, LogDelegate logDel) {
		
		mDelegateManager = delManager;
		mDeviceDelegate = delDevice;
		mLogDelegate = logDel;
		
		mMacToLeDeviceHash.clear();
		mDevList.clear();
	}

	public abstract void destroy();
	
	public abstract void startScan();
	
	public abstract void stopScan();

	public abstract void receiveAdapterIntent(Context context, Intent intent);
	public abstract void receiveDeviceIntent(Context context, Intent intent);
	
	public abstract void connect(LeDevice dev);
	public abstract void disconnect(LeDevice dev);


    /**
     * Reads the standard and extended images for the given type. An unknown type leaves both
     * fields unchanged; a missing file or a failed listing sets both to null.
     */
    public void loadFirmwareFile(Context context, int type) {
		
        AssetFileDescriptor fd = null;
		AssetFileDescriptor fd_ex = null;
        InputStream fin = null;
		InputStream fin_ex = null;        

		String path = null;
		String filename = null;
		String filenameex = null;
		
		switch (type) {
			case TYPE_BEACON:
				path = "rel_no_auth";
				filename = "bleTag_enc.aac";
				filenameex = "bleTag27_enc.aac";
				break;
				
			case TYPE_STICKER:
				path = "";
				filename = "fwimage.aac";
				filenameex = "fwimage27.aac";
				break;
		}

        if( filename == null || filenameex == null ) 
			return;
		
        AssetManager am = context.getAssets();
        try {
        	// Bail if file doesn't exist
			if( !Arrays.asList(am.list(path)).contains(filename) || !Arrays.asList(am.list(path)).contains(filenameex)  )
			{
				mFirmwareImage = null;
				mFirmwareImageExtended = null;
            	return;
			}
		} catch (IOException e) {
			mFirmwareImage = null;
			mFirmwareImageExtended = null;
        	return;
		}
        
        try {
        	// An empty path means the asset root, so no separator is added.
        	if( path.length() > 0 )
        	{	fd = am.openFd(path + "/" + filename);
	        	fd_ex = am.openFd(path + "/" + filenameex); }
        	else
        	{	fd = am.openFd(filename);
	        	fd_ex = am.openFd(filenameex); }
        } catch (IOException e) {
            e.printStackTrace();
			mFirmwareImage = null;
			mFirmwareImageExtended = null;
            return;
        }

        // The size comes from the declared length, truncated to int.
        int size = (int)fd.getDeclaredLength();
        int size_ex = (int)fd_ex.getDeclaredLength();
		mFirmwareImage = new byte[size];
		mFirmwareImageExtended = new byte[size_ex];

        try {
            fin = fd.createInputStream();
            fin_ex = fd_ex.createInputStream();
        } catch (IOException e) {
            e.printStackTrace();
        }
        int read = 0;
        int extended = 0;
        
        try{
            // Each file is read in full; the log lines compare the declared size with the
            // bytes read.
            new DataInputStream(fin).readFully(mFirmwareImage);
            read = size;
			new DataInputStream(fin_ex).readFully(mFirmwareImageExtended);
			extended = size_ex;
        }catch(IOException e){
            e.printStackTrace();
        }
        // Closing each stream also closes its asset file descriptor.
        try {
            fin.close();
            fin_ex.close();
        } catch (Exception e) {}
        Log.d("Firmware", "size: " + size + " " + read);
		Log.d("Firmware Extended", "size: " + size_ex + " " + extended);
    }
}
