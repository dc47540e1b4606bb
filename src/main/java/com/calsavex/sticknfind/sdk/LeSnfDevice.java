/*
 * Configures and reads a Bluetooth LE tag over its command service. The inner SnfCmdService
 * decodes values read back from the device and write acknowledgements, updates the shared battery,
 * type, capability, temperature and calibration fields, and reports to the delegate. The outer
 * class builds byte-array commands for advertising, beacon, temperature, name and melody settings.
 * Nearly every setter first checks that mCmdService is valid and that mUuidValueMap holds one
 * fixed UUID key, then sends one raw command whose byte 0 is the command id. Temperature log reads
 * and multi-step beacon setups continue from reply and acknowledgement handlers rather than in one
 * call.
 */
package com.calsavex.sticknfind.sdk;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public abstract class LeSnfDevice extends LeDevice {
	/**
	 * Its overrides read and write the enclosing device's fields directly, so the session state
	 * lives in LeSnfDevice and is shared with the outer command builders.
	 */
	public class SnfCmdService extends CmdService {
		public SnfCmdService(int serviceId, LeSnfDevice device) {
			super(serviceId, device);
		}

		/**
		 * Resets cached state to sentinels at the start of a session. The 0xffff block counter is
		 * what readTemperatureLog and eraseTemperatureLog require before they run. A temperature
		 * of 0x7fff makes setTemperatureCalibration refuse. Unknown battery and device type let
		 * the case 38 and case 50 replies fill them in.
		 */
		@Override
		void initCommunication() {
			Arrays.fill(mTemperatureUserCalibrationValue, (byte) 0);
			mTemperatureLogReadBlock = 0xffff;
			mTemperature = 0x7fff;
			mBatteryVoltage = -1;
			mBatteryType = (short) LeSnfDeviceBatteryTypeUnknown;
			mDeviceCaps = 0;
			mDeviceType = (byte) LeSnfDeviceTypeUnknown;
			mRssiCalDataReadDone = false;
			
		}
		
		/**
		 * Sends the common settings, then queues one read for every id in mReadList. The
		 * constructor adds 28, so each setup ends with a device id read, which is handled in case
		 * 28 below.
		 */
		@Override
		void doCommonSetup() {
			setChqSettings(1);
			// A pending reset sets the power-off timer to 45. Otherwise bit 0x40 of mDeviceFlags
			// sets it to 0 and repeats setChqSettings(1).
			if(mResetSticker) {
				setPowerOffTimer(45);
			} else 
			if((mDeviceFlags & 0x40) != 0) {
				setPowerOffTimer(0);
				setChqSettings(1);
			}
			for(int cmd : mReadList) {
				sendReadCommand(cmd,null);
			}
		}
		
		/**
		 * Dispatches on byte 0 with the top bit masked off, so ids sent with bit 7 set share a
		 * case with their low seven bits. For example, 0x9a gives 26, 0x9f gives 31 and 0xa9 gives
		 * 41, which are the request ids used by readAdvertisementData, sendTemperatureLogReadCmd
		 * and readBeaconTypeRate. Ids with no case go to the delegate's didReadCSVCValue.
		 */
		@Override
		void didReadCmdValue(byte[] cmdval) {
			switch(cmdval[0]&0x7f) {
	
			case 27:
				logData("USER_ADV_KEY ",cmdval,0,cmdval.length, true);
				// Reply length carries the broadcast key state. One byte is reported as not set
				// and two bytes as set. Longer replies carry a challenge starting at byte 3 that
				// has to be answered with the local key.
				if(cmdval.length == 1) {
					mDevice.mDelegate.didSetBroadcastKeyForLeSnfDevice(mDevice, false);
				} else if(cmdval.length == 2) {
					mDevice.mDelegate.didSetBroadcastKeyForLeSnfDevice(mDevice, true);
				} else if(cmdval.length > 2){
					// Answering the challenge needs a local key of exactly 16 bytes.
					if(mDevice.mAdvertisementKey == null || 16 !=mDevice.mAdvertisementKey.length) {
						Log.d("LeTagService","BROADCAST_KEY: enabled, no key");
						mDevice.mDelegate.didSetBroadcastKeyForLeSnfDevice(mDevice, false);					
					} else {
						// Second pass, after the answer was written and read back: byte 2 equal to
						// 1 means the key matched. In that case ADV_RSSI setting 4 is sent before
						// success is reported.
						if(mBroadcastKeyCheckSent) {
							if(0x01 == cmdval[2]) {
								Log.d("LeTagService","BROADCAST_KEY: enabled, key OK");
								this.sendInt8Command(CSCMD_ADV_RSSI_SETTINGS, 4, null);
								mDevice.mDelegate.didSetBroadcastKeyForLeSnfDevice(mDevice, true);				
							} else {
								Log.d("LeTagService","BROADCAST_KEY: enabled, wrong key");
								mDevice.mDelegate.didSetBroadcastKeyForLeSnfDevice(mDevice, false);									
							}
						} else {
							// First pass: bytes 3 to 18 are AES-encrypted under the local key and
							// written back with 0x81 in byte 1. The same id is then read again so
							// this branch reruns with mBroadcastKeyCheckSent set.
							// Arrays.copyOfRange pads with zeros when the reply is shorter than 19
							// bytes, so the cipher always gets one 16-byte block.
							byte[] myCmd;
							myCmd = new byte[18];
							myCmd[0] = CSCMD_USER_ADV_KEY;
							myCmd[1] = (byte)0x81;
							byte[] b2 =mDevice.aesEncryptBlock(Arrays.copyOfRange(cmdval, 3,19),Arrays.copyOfRange(mDevice.mAdvertisementKey, 0,16), false);
							System.arraycopy(b2, 0, myCmd,2,16);
							sendRawCommand(myCmd,null);
							sendReadCommand(CSCMD_USER_ADV_KEY, null);
							mBroadcastKeyCheckSent=true;
							
							Log.d("LeTagService","BROADCAST_KEY: enabled, checking key");
						}
					}
				}
				break;
			case 26:
				logData("ADV_DATA: ",cmdval,0,cmdval.length, true);				
				mDevice.mDelegate.didReadBroadcastData(mDevice, cmdval);
				break;
			// Any reply longer than one byte marks a still-unknown device as the 27mm type. A
			// pending firmware update then picks firmware type 1 for 27mm and 0 otherwise, and
			// disconnects. The flag is cleared before the disconnect so a later reply does not
			// repeat it.
			case 50:
				logData("accel_config read done: ",cmdval,0,cmdval.length, true);
				if(cmdval.length>1 && (byte)LeSnfDeviceTypeUnknown==mDeviceType) {
					mDeviceType = LeSnfDeviceTypeTag27mm;
				}
				if(mRequestFirmwareUpdate) {
					if(mDeviceType==LeSnfDeviceTypeTag27mm) {
						mFirmwareType = 1;
					} else {
						mFirmwareType = 0;
					}
					mRequestFirmwareUpdate=false;
					LeSnfDevice.this.handleDisconnect();
				}
				break;
			// Calibration record: magic at offset 1 and version at offset 5, then three 3-byte
			// tables at offsets 97, 100 and 103. setIBeaconAdvertisementDataAtIndex uses the TX
			// table only when both header values match MFG_RSSI_DATA_MAGIC and
			// MFG_RSSI_DATA_VERSION.
			case 23:
			{
				logData("rssi_cal read done: ",cmdval,0,cmdval.length, true);
	        	rssi_cal_magic=getIntofByteArray(cmdval, 1);
	        	rssi_cal_version=getIntofByteArray(cmdval, 5);
	        	
	        	System.arraycopy(cmdval, 97, tx_dBm_1m_adv, 0, 3);
	        	
	        	System.arraycopy(cmdval,100 , rx_dBm_1m_adv, 0, 3);
	        	System.arraycopy(cmdval,103 , rx_dBm_10m_adv, 0, 3);
	
	        	Log.i("LeTagService", "rssi_cal_magic: "+rssi_cal_magic+" :: "+rssi_cal_version);
	        	logData("tx_dBm_1m_adv: ",tx_dBm_1m_adv,0,tx_dBm_1m_adv.length, true);
	        	logData("rx_dBm_10m_adv: ",rx_dBm_10m_adv,0,rx_dBm_10m_adv.length, true);
	        	logData("rx_dBm_1m_adv: ",rx_dBm_1m_adv,0,rx_dBm_1m_adv.length, true);
	        	
	        	mRssiCalDataReadDone = true;
	        	break;
			}
			// Only a 17-byte reply is decoded, as unsigned little-endian shorts at offsets 1, 3,
			// 5, 7 and 9 and single bytes at 14 and 15. This mirrors the layout
			// setAdvertisementSettings writes, where offset 9 holds the low half of duration_slow.
			// For example, bytes 0x90 0x01 at offset 1 give an interval of 400.
			case 25: {
				if(cmdval.length == 17) {
					 ByteBuffer buf= ByteBuffer.wrap(cmdval);
			         buf.order(ByteOrder.LITTLE_ENDIAN);
			            
			         int interval=buf.getShort(1)&0x0ffff;
			         
			         int interval_fast=buf.getShort(3)&0x0ffff;
			         int interval_slow=buf.getShort(5)&0x0ffff;
			         int timeout_fast=buf.getShort(7)&0x0ffff;
			         int timeout_slow=buf.getShort(9)&0x0ffff;
			         int txpower_noconn=buf.get(14)&0x0ff;
			         int txpower_conn=buf.get(15)&0x0ff;
			         // The delegate gets the values in a different order than they are read: fast
			         // interval and timeout first, then interval, slow timeout and slow interval,
			         // then both TX powers.
			         mDevice.mDelegate.didReadAdvertisementSettings(mDevice, 
			        		 interval_fast,timeout_fast,interval,timeout_slow,
			        		 interval_slow,txpower_noconn,txpower_conn);  
				}
			}break;  
			// A 17-byte reply replaces the local 16-byte calibration in place. Later readings and
			// log samples converted by getCalibratedTemperatureValue therefore use the device's
			// stored calibration.
			case 33: 
				if(17 == cmdval.length) {
					System.arraycopy(cmdval,1,mDevice.mTemperatureUserCalibrationValue,0,16);
					mDevice.mDelegate.didReadUserTemperatureCal(mDevice, mDevice.mTemperatureUserCalibrationValue);
				}
				break;
			case 17: 
				if(cmdval.length >=3) {
					// Little-endian signed 16-bit value. The low byte is masked so it does not
					// sign-extend, while the high byte keeps its sign. For example, bytes 0x60
					// 0x00 give 96, which reads as 24.0 with no calibration.
					short temp= (short)((cmdval[1] &0x00ff)|(cmdval[2] << 8));
					LeSnfDevice.this.setRawTemperature(temp);
				}
				break;
			case 31: 
				didReadTemperatureLogData(cmdval);
				break;
			case 18: 
				if(cmdval.length >=2) {
					mDevice.mBatteryLevel=cmdval[1];
					mDevice.mDelegate.didReadBattery(mDevice);
				}
				break;
			// Bytes 1 to 4 form a packed int: bits 0-7 are the battery type, bits 8-15 the device
			// type, and bits 16-31 the capabilities. An all-ones int is ignored entirely. A device
			// type of 0xff or capabilities of 0xffff leave the current value in place.
			case 38: 
	        	logData("battery type read done: ",cmdval,0,cmdval.length, true);
	        	int header_elements=0;
	        	if(cmdval.length >= 5) {
	        		int t=LeSnfDevice.this.getIntofByteArray(cmdval, 1);
	        		if(-1!=t) {
	        			mBatteryType=(short)(t&0xff);
	        			if(LeSnfDeviceTypeUnknown!=((t>>8)&0xff)) {
	        				mDeviceType = (byte)((t>>8)&0xff);
	        			}
	        			if(0xffff!=(t>>>16)) {
	        				mDeviceCaps = (short)((t>>16));
	        			}
	        			
	        		}
	        		header_elements=5;
	        		// A seven-byte reply holds a raw reading scaled by 3600/1024; for example, 853
	        		// gives (853*3600)>>10 = 2998. A nine-byte reply holds the voltage directly at
	        		// offset 7.
	        		if(cmdval.length == 7) {
	        			t=getShortofByteArray(cmdval,header_elements);
	        			mBatteryVoltage=(t*3600)>>10;
	        		} else 
	        		if(cmdval.length == 9) {
	        			int t1=getShortofByteArray(cmdval,header_elements+2);
	        			mBatteryVoltage=t1;
	        		}
	        	}
	        	Log.e("LeTagService","Type: "+mBatteryType+" :: "+mDeviceType);
	        	break;
			// The bytes after the id go to testDecodeMfgID and to the delegate, and mDeviceIdSet
			// records that the id arrived.
			case 28: 
				testDecodeMfgID(Arrays.copyOfRange(cmdval,1,cmdval.length));
				mDeviceIdSet=true;
				mDevice.mDelegate.didReadDeviceId(mDevice,Arrays.copyOfRange(cmdval,1,cmdval.length));
				break;
			case 41:
				logData("beacon advertisement configuration: ",cmdval,0,cmdval.length, true);
				break;

			// Device time is the unsigned little-endian short at offset 1.
			case 16: {
				ByteBuffer buf= ByteBuffer.wrap(cmdval);
		        buf.order(ByteOrder.LITTLE_ENDIAN);
		        
		        int time=buf.getShort(1)&0x0ffff;
		        mDevice.mDelegate.didReadDeviceTime(mDevice, time);
				break;
			}
			case 9:
				logData("PowerOffTimer: ",cmdval,0,cmdval.length,true);
				break;
			default:
				mDevice.mDelegate.didReadCSVCValue(mDevice, cmdval);
			}			
		}
		
		/**
		 * Runs when a write is acknowledged and switches on byte 0 of the command that was sent.
		 * Id 11 also clears mRequestBond. Id 26 reports byte 1 of the sent command, or 0 if it had
		 * none. Id 5 starts firmware loading only when the loader service is discovered and a load
		 * is active: it moves the loader to INIT_CHECK_VERSION and writes 0x10 to its command
		 * characteristic.
		 */
		@Override
		void callbackCommand(final Command last) {
			
			switch(last.buf[0]) {

			case 11:
				mRequestBond = false;
				mDevice.mDelegate.didSetAuthenticationKey(mDevice);
				break;
			case 34:
				mDevice.mDelegate.didSetDeviceAuthenticationKey(mDevice, mDevice.mLastAuthKey);
				break;
			case 26:
				mDevice.mDelegate.didSetBroadcastDataForLeSnfDevice(mDevice, last.buf.length > 1 ? last.buf[1] : 0,true);
				break;
			case 4:
				mDevice.mDelegate.didSetBroadcastRateForLeSnfDevice(mDevice, true);
				break;
			case 33:
				mDevice.mDelegate.didWriteUserTemperatureCalChar(mDevice);
				break;
			case 5:
				if(mFwLoadService.isDiscovered()&&mFirmwareLoadActive) {
					mFwLoadService.mState=FWS.INIT_CHECK_VERSION;
					writeCharInt8Value(mFwLoadService.mCmdChar,0x10);
				}
			}
		}
	}
	
	/**
	 * Battery type codes found in the low byte of the case 38 reply; 255 is the sentinel set by
	 * initCommunication and read as "unknown" by getBatteryTypeString.
	 */
	public static final int LeSnfDeviceBatteryTypeCR2016=0;
	public static final int LeSnfDeviceBatteryTypeCR2032=1;
	public static final int LeSnfDeviceBatteryTypeCR2477=2;
	public static final int LeSnfDeviceBatteryTypeUnknown=255;
	
	/**
	 * Device type codes taken from bits 8-15 of the case 38 reply. 0xff means not yet known and is
	 * never copied over a known type.
	 */
	public static final int LeSnfDeviceTypeTag24mm			= 0x01;
	public static final int LeSnfDeviceTypeTag27mm			= 0x02;	
	public static final int LeSnfDeviceTypeTagCC24mm		= 0x21;
	public static final int LeSnfDeviceTypeTagCC27mm		= 0x22;
	public static final int LeSnfDeviceTypeBle2Wifi			= 0x28;
	public static final int LeSnfDeviceTypeUnknown			= 0xff;

	/**
	 * Capability bits, combined as flags in mDeviceCaps.
	 */
	public static final int LeSnfDeviceCapBuzzer			= 0x01;
	public static final int LeSnfDeviceCapLed			= 0x02;
	public static final int LeSnfDeviceCapAccel			= 0x04;	
	
	public static final int LeSnfDeviceCapExtTempSensor		= 0x08;	
	
	

	/**
	 * TX power indices. setAdvertisementData_v2 stores indices 0 to 7 as index+1, so Default (-1)
	 * leaves the field at 0.
	 */
	public static final int LeSnfDeviceTxPowerDefault=-1;
	public static final int LeSnfDeviceTxPowerNeg40dBm=0;
	public static final int LeSnfDeviceTxPowerNeg20dBm=1;
	public static final int LeSnfDeviceTxPowerNeg16dBm=2;
	public static final int LeSnfDeviceTxPowerNeg12dBm=3;
	public static final int LeSnfDeviceTxPowerNeg8dBm=4;
	public static final int LeSnfDeviceTxPowerNeg4dBm=5;
	public static final int LeSnfDeviceTxPower0dBm=6;
	public static final int LeSnfDeviceTxPowerPos4dBm=7;
	
	public static final int LeSnfDeviceBroadcastV2dynBatteryLevel=1;
	public static final int LeSnfDeviceBroadcastV2dynBatteryVoltage=2;
	public static final int LeSnfDeviceBroadcastV2dynTemperature=3;
	public static final int LeSnfDeviceBroadcastV2dynLinkLossCounter=4;
	public static final int LeSnfDeviceBroadcastV2dynScanDeviceCount=5;
	public static final int LeSnfDeviceBroadcastV2dynScanTime=6;
	public static final int LeSnfDeviceBroadcastV2dynStateTime=7;
	public static final int LeSnfDeviceBroadcastV2dynGbcnID=8;
	public static final int LeSnfDeviceBroadcastV2dynGbcnMAC=9;
	public static final int LeSnfDeviceBroadcastV2dynRssiValue=12;
	public static final int LeSnfDeviceBroadcastV2dynRssiCalibration=13;
	public static final int LeSnfDeviceBroadcastV2dynRssiCalibrationCh=14;
	public static final int LeSnfDeviceBroadcastV2dynRssiCalibrationChId=15;
	public static final int LeSnfDeviceBroadcastV2dynRssiValueDec3B=16;
	public static final int LeSnfDeviceBroadcastV2dynGbcnIDV2=17;
	public static final int LeSnfDeviceBroadcastV2dynButtonCounter=32;
	public static final int LeSnfDeviceBroadcastV2dynStartupCounter=36;
	public static final int LeSnfDeviceBroadcastV2dynPacketCounter=40;
	public static final int LeSnfDeviceBroadcastV2dynAdvCounter=44;
	public static final int LeSnfDeviceBroadcastV2dynScanCounter=48;
	public static final int LeSnfDeviceBroadcastV2dynFirmwareRevision=52;
	public static final int LeSnfDeviceBroadcastV2dynSystemTime=56;
	public static final int LeSnfDeviceBroadcastV2dynTapCounter=60;
	
	
	
	public short mBatteryType;
	public byte mDeviceType;
	public int mBatteryLevel;
	public int mDeviceFlags;
	public short mDeviceCaps;
	public int mBatteryVoltage;
	/**
	 * Calibrated temperature truncated to int; 0x7fff means no reading yet this session.
	 */
	public int mTemperature;
	/**
	 * Raw reading as received. setTemperatureCalibration derives its offset from this value.
	 */
	protected short mTemperatureRaw;
	public boolean mFirmwareChecksumPassed=false;	
	
	public static final int MFG_RSSI_DATA_MAGIC = 0xaa5543f1;
	public static final int MFG_RSSI_DATA_VERSION = 2;
	
	protected int rssi_cal_magic;
    protected int rssi_cal_version; 
	
	public byte[] mDeviceId=null;
	/**
	 * Stays -1 until set. getFirmwareVersion returns it, so every command gated on revision 0x14e
	 * is refused while it is unknown.
	 */
	public int mRemoteRevision=-1;
	public int mLocalRevision=-1;
	public int mBroadcastRate=-1;
	public boolean mAvoidUpdate=false;
	public boolean mRemoveBond=false;
	public boolean mBroadcastAdTypeRequest=false;
	public byte[] mAdvertisementKey=null;
	public byte[] mAdvnameKey=null;

	/**
	 * mTemperatureLogReadBlock counts log blocks. Its low two bits select a block within a group
	 * of four, where block 0 carries the header, and the higher bits select the group. 0xffff
	 * means no read is running.
	 */
	protected int mTemperatureStartups,mTemperatureTsDev,mTemperatureLogReadBlock;
    protected boolean mRssiCalDataReadDone;
    
	/**
	 * Byte 0 selects the mode used by getCalibratedTemperatureValue: 1 is a single offset in byte
	 * 1, 2 is a table in bytes 1 to 7, other positive values derive an offset, and zero or
	 * negative means none.
	 */
	protected byte[] mTemperatureUserCalibrationValue=new byte[16];
	/**
	 * Reference temperatures for mode 2. Entries pti-1 and pti pair with table bytes pti and
	 * pti+1.
	 */
	protected final float[] mTemperatureCalPoints=new float[]{-10.0f,0.0f,0.0f,10.0f,20.0f,30.0f,40.0f,50.0f};

	/**
	 * Finished log groups, each a map of date, interval, calibration bytes, and raw and calibrated
	 * value lists. readTemperatureLog replaces the list.
	 */
	protected List<HashMap<String, Object>> mTemperatureLog=new ArrayList<HashMap<String,Object>>();
	protected int mTemperatureTsUnix=-1;
	protected short mTemperatureInterval=0;
	protected List<Float> mTemperatureValues=null,mTemperatureValuesCal=null;
	
	

	protected byte[] tx_dBm_1m_adv=new byte[3];
	protected byte[] rx_dBm_1m_adv=new byte[3];
	protected byte[] rx_dBm_10m_adv=new byte[3];	
    
	public int mTapCounter=-1;
	
	long mLastSyncTimeFeed = 0L;
	
	/**
	 * Connection settings for writeConSettings. readTemperatureLog switches to
	 * con_settings_fwload, and the end-of-log branch restores con_settings.
	 */
	static int[] con_settings = {70, 90, 4, 600};
	static int[] con_settings_fwload = {12, 32, 0, 600};
	
	/**
	 * getValue() is shifted into bits 5 and up of the slot config byte.
	 */
	public enum ADV_TYPE {
		ADV_CONNECTABLE (0),
		ADV_NON_CONNECTABLE (1),
		ADV_SCANABLE (2);
		private final int id;
		ADV_TYPE(int id) { this.id = id; }
		int getValue() { return id; }
	};
    
	/**
	 * Offsets into the 31-byte beacon template. writeSnfBeaconPacketWithId puts the 4-byte id at
	 * 12 to 15 and the second id byte at 24, and marks bytes 16 to 23 as dynamic and 12 to 23 as
	 * encrypted.
	 */
	public static final int sBeaconPayload_adv_dynLength=8;
	public static final int sBeaconPayload_adv_dynOfs=16;
	
	public static final int sBeaconPayload_adv_encLength=12;
	public static final int sBeaconPayload_adv_encOfs=12;
	public static final int sBeaconPayload_adv_idOfs=12;
	public static final int sBeaconPayload_adv_id2Ofs=24;
    
	public static final byte BCN_ADV_TYPE_LEGACY=0;	
	public static final byte BCN_ADV_TYPE_SBCNV2=1;
	public static final byte BCN_ADV_TYPE_IBEACON=2;

	public static final byte BCN_ADV_TYPE_ACCEL_MOTION=3;
	public static final byte BCN_ADV_TYPE_ACCEL_SPEC=4;
	public static final byte BCN_ADV_TYPE_DF_DATA=5;
	public static final byte BCN_ADV_TYPE_IBEACON_LINK=6;
	public static final byte BCN_ADV_TYPE_SBCNV2_LIGHT=7;
	public static final byte BCN_ADV_TYPE_PIR_DATA=8;
	public static final byte BCN_ADV_TYPE_RAW_SENSORS=9;

	public static final byte BCN_ADV_TYPE_COUNT=10;

		
	static public byte[] mRemoteLocationNameTrailer={(byte)0xaa,(byte)0x55};
	public boolean mAdvNameUpdate = false;

	/**
	 * Sub-command ids carried in byte 1 of CSCMD_BEACON_ADV. The enableIbeaconBroadcast callback
	 * switches on that byte to choose its next write.
	 */
	public static final int BCN_CMD_VERSION=0x00;	
	public static final int BCN_CMD_CYCLE_TXPOWER=0x01;
	
	public static final int BCN_CMD_RSP_TYPES=0x02;

	public static final int BCN_CMD_SBEACON_CFG=0x08;
	public static final int BCN_CMD_IBEACON_UUID=0x10;
	
	public static final int BCN_CMD_IBEACON_MAJOR_MINOR_CFG=0x11;
	
	

	/**
	 * iBeaconBroadcastHeader is copied to the start of the 31-byte payload by
	 * setIBeaconAdvertisementDataAtIndex, and the template is copied by
	 * writeSnfBeaconPacketWithId.
	 */
	static byte advNameHeader[]={2,0x01,6,0x1b,9,'s','L'};
	static byte iBeaconBroadcastHeader[]={0x02,0x01,0x06,0x1a,(byte)0xff,0x4c,0x00,0x02,0x15};
	static byte sBeaconPayload_adv_template[]={2,0x01,6,3,(byte)2,(byte)4,0x19,0x17,(byte)0xff,(byte)0xf9,0,0x13,1,2,3,4,0x38,0x39,0x3a,0x3b,5,2,3,0xf,0,0,0,0,0,0,0};
		

	/**
	 * Records the current time; isSyncFeedActive reports true for 10 seconds afterwards.
	 */
	@Override
	public void setSyncFeed() {
		mLastSyncTimeFeed = System.currentTimeMillis();
	}
	
	@Override
	public boolean isSyncFeedActive() {
		return System.currentTimeMillis() - mLastSyncTimeFeed < 10000L;
	}
	
	/**
	 * Queuing id 28 makes each doCommonSetup read the device id.
	 */
	public LeSnfDevice(LeDeviceManager root, LeSnfDeviceDelegate delegate) {
		super(root,delegate);
		mBroadcastAdTypeRequest=false;
		mReadList.add(28);
	}

	/**
	 * One AES ECB pass without padding, so src must be a multiple of 16 bytes and key a valid AES
	 * length. Any exception is printed and null is returned instead.
	 */
	public byte[] aesEncryptBlock(byte[] src, byte[] key, boolean decrypt)
	{
	    SecretKeySpec ks = new SecretKeySpec(key, "AES/ECB/NoPadding");

	    try {
	        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
	        if(decrypt)
	            cipher.init(Cipher.DECRYPT_MODE, ks);
	        else
	            cipher.init(Cipher.ENCRYPT_MODE, ks);

	        byte[] outb =  cipher.doFinal(src);
	        return outb;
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
	    return null;
	}
	
	/**
	 * Command layout: 16 random bytes, then the word count, three fixed bytes, then count
	 * little-endian 32-bit words, zero-padded. The data area is ((count+4)&~3)*4 bytes; with count
	 * 5 that is 32, giving 49 bytes. The loop then encrypts the bytes at 1-16 and XORs the result
	 * into 17-32, then does the same from 17-32 into 33-48. A failed encryption leaves that block
	 * unchanged.
	 */
	public void sendCC(int[] dataArray,int count) {
		byte[] sesskeyB={0,0,0,0, 0,0,0,0, 0,0,0,0, 0,0,0,0};
		int blocklen= ((count+4)&0xfffffffc)*4;
		byte[] myCmd=new byte[blocklen+17];
		Arrays.fill(myCmd,(byte)0);
		myCmd[0]=CSCMD_CEMU_DATA;
		Random rand=new Random();
		int ofs=1;
		for(int i=0;i<16;++i,++ofs) {
			myCmd[ofs]=(byte)rand.nextInt();
		}
		myCmd[ofs++]=(byte)count;
		myCmd[ofs++]=(byte)0xCB;
		myCmd[ofs++]=(byte)0xA1;
		myCmd[ofs++]=(byte)0x58;
		for(int i = 0; i < count; i++,ofs+=4) {
			myCmd[ofs]=(byte)dataArray[i];
			myCmd[ofs+1]=(byte)(dataArray[i] >> 8);
			myCmd[ofs+2]=(byte)(dataArray[i] >> 16);
			myCmd[ofs+3]=(byte)(dataArray[i] >> 24);
		}
		
		
	    SecretKeySpec ks = new SecretKeySpec(sesskeyB, "AES/ECB/NoPadding");
	    // chain: XOR each 16-byte block with the encryption of the block before it
	    for(int pos=1;pos < blocklen+17-16; pos+=16) {		    
		    try {
		        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
		        cipher.init(Cipher.ENCRYPT_MODE, ks);
		        byte[] outb =  cipher.doFinal(Arrays.copyOfRange(myCmd, pos, 16+pos));
		        for(int k=0;k<16;++k) {		        				        
		        	myCmd[k+16+pos]^=outb[k];
		        }
		    } catch (Exception e) {		    	
		    }		    
	    }
		Log.e("Service.LeDevice","sendcc w:"+count+" b:"+myCmd.length);
		mCmdService.sendRawCommand(myCmd,null);					
	}
	
	/**
	 * Enabled sends 1 and the first byte parsed from valueString. Disabled sends 0 and 0x02, but
	 * still parses the string first, so it must hold at least two hex digits either way.
	 */
	public boolean enableAcceleration(String valueString, boolean enabled) {

		boolean accepted=false;
		if(mCmdService != null && mCmdService.mUuidValueMap != null && mCmdService.mIsValid && mCmdService.mUuidValueMap.containsKey("673e2b62-5b2c-4bb0-876d-87bcaa06d66f")) {

			byte[] bValue=toHexByteArray(valueString);

			byte[] myCmd=new byte[3];
			myCmd[0]=CmdService.CSCMD_ACCEL_CONFIG;
			myCmd[1]=1;
			myCmd[2]=bValue[0];

			if(!enabled) {
				myCmd[1]=0;
				myCmd[2]=0x02;
			}
			mCmdService.sendRawCommand(myCmd,null);
			accepted=true;
		}
		return accepted;
	}
	
	/**
	 * With a nonzero skip, slot 4 gets the filled template with interval skip skip-1, dynamic
	 * bytes 16-23, key 4 and 12 encrypted bytes at 12 plus 7 extra. Slots 20 and
	 * BCN_ADV_TYPE_DF_DATA are then written with empty payloads, and ADV_RSSI setting 3 follows.
	 * With skip 0, only slot 4 is written empty.
	 */
	public void writeSnfBeaconPacketWithId(String sID_msb, String sID_lsb, int tx_powerlevel, int skip) 
	{
		if(0!=skip) {
			byte[] pld=new byte[31];
			System.arraycopy(sBeaconPayload_adv_template,0,pld,0,sBeaconPayload_adv_template.length);
			// sID_msb needs at least eight hex digits, stored in reverse. For example, "01020304"
			// puts 04 03 02 01 at offsets 12 to 15.
			byte[] sid=toHexByteArray(sID_msb);

			pld[sBeaconPayload_adv_idOfs+3]=sid[0];
			pld[sBeaconPayload_adv_idOfs+2]=sid[1];
			pld[sBeaconPayload_adv_idOfs+1]=sid[2];
			pld[sBeaconPayload_adv_idOfs+0]=sid[3];
			
			// Only the first byte of sID_lsb is used; a null or empty string leaves 0.
			pld[sBeaconPayload_adv_id2Ofs]=0;
			if(null != sID_lsb) {
				sid=toHexByteArray(sID_lsb);
				if(sid.length > 0)
					pld[sBeaconPayload_adv_id2Ofs]=sid[0];
			}
			
			setAdvertisementData_v2(pld, 4,skip - 1, null,false,ADV_TYPE.ADV_CONNECTABLE,tx_powerlevel&0x0f,16,8,4,sBeaconPayload_adv_encOfs,sBeaconPayload_adv_encOfs,7);
			setAdvertisementData_v2(new byte[0],20,0,null,false,ADV_TYPE.ADV_CONNECTABLE,tx_powerlevel,0,0,0,0,0,0);
			setAdvertisementData_v2(new byte[0],BCN_ADV_TYPE_DF_DATA,0,null,false,ADV_TYPE.ADV_CONNECTABLE, tx_powerlevel,0,0,0,0,0,0);
			mCmdService.sendInt8Command(CmdService.CSCMD_ADV_RSSI_SETTINGS, 3,null);
		} else {
			setAdvertisementData_v2(new byte[0], 4,0,null,false,ADV_TYPE.ADV_CONNECTABLE,tx_powerlevel,0,0,0,0,0,0);
		}
		
	}
	
	/**
	 * Each rate becomes the interval 0.625*1280/rate, truncated, so rate 2 gives 400 and 0.1 gives
	 * 8000. time_sec becomes a count of fast intervals, time_sec*800/interval_fast with a minimum
	 * of 1, so 10 at rate 2 gives 20. The slow duration is fixed at 63072000 and batt_saver at
	 * 112|6 = 118.
	 */
	public boolean setAdvertisementRate(float rate_fast, float rate_slow, int time_sec, int tx_power) {
		boolean accepted=false;
		if(mCmdService != null && mCmdService.mUuidValueMap != null && mCmdService.mIsValid && mCmdService.mUuidValueMap.containsKey("673e2b62-5b2c-4bb0-876d-87bcaa06d66f")) {
			if((rate_fast > 100.0f) || (rate_fast < 0.1f) || (rate_slow > 100.0f) || (rate_slow < 0.1f) || (time_sec < 1.0f))
				return accepted;
			int interval_fast=(int)(0.625f*1280/rate_fast);
			int interval_slow=(int)(0.625f*1280/rate_slow);
			time_sec=(time_sec*800)/interval_fast;
			if(time_sec < 1)
				time_sec=1;
			int delay=63072000;
			setAdvertisementSettings(interval_fast, time_sec,interval_fast,delay,interval_slow,tx_power,112|6);
			accepted=true;
		}
		return accepted;
	}
	
	/**
	 * Channels whose low nibble is 6 or more are refused. A reply echoing 0x9a reaches
	 * didReadBroadcastData through case 26.
	 */
	public boolean readAdvertisementData(int channel) {
		boolean accepted=false;
		if(mCmdService != null && mCmdService.mUuidValueMap != null && (channel&0xf)<6 && mCmdService.mIsValid && mCmdService.mUuidValueMap.containsKey("673e2b62-5b2c-4bb0-876d-87bcaa06d66f")) {
			byte[] myCmd=new byte[2];
			
			myCmd[0]=(byte)0x9a;

			
			myCmd[1]= (byte) channel;
			mCmdService.sendRawCommand(myCmd,null);
			accepted=true;
		}
		return accepted;
	}
	
	/**
	 * Accepts idx with a low nibble below 6 and below 32, and rssi in -40 to 4. It derives the
	 * one-byte measured power, then writes a 31-byte iBeacon payload to the slot, or clears the
	 * slot when mintx is 0. It returns true whenever validation passes.
	 */
	public boolean setIBeaconAdvertisementDataAtIndex(int idx,String uuidString, String major, String minor, int rssi, int mintx, ADV_TYPE conType) {
		
		boolean accepted=false;
		if(mCmdService == null) {
			return accepted;
		}
		if(mCmdService.mUuidValueMap == null) {
			return accepted;
		}
		
		if(!mCmdService.mIsValid || !mCmdService.mUuidValueMap.containsKey("673e2b62-5b2c-4bb0-876d-87bcaa06d66f")) {
			return accepted;
		}
		
		if((idx&0xf) >= 6 || idx >= 32) {
			return accepted;
		}

		if(rssi > 4 || rssi < -40)
			return accepted;

		int rssi_signed=0;
		// The calibrated value is the negated average of the three 1 m TX bytes plus 10. Integer
		// division truncates the average. For example, 50, 52 and 54 give -(52+10) = -62, and rssi
		// -4 then makes it -66. Any 0xff byte falls back to the type defaults below.
		if((rssi_cal_magic == MFG_RSSI_DATA_MAGIC)
				&& (rssi_cal_version == MFG_RSSI_DATA_VERSION )
				&& ((byte)-1 != tx_dBm_1m_adv[0]) && ((byte)-1 != tx_dBm_1m_adv[1]) && ((byte)-1 != tx_dBm_1m_adv[2]) ) {
			rssi_signed = -(((tx_dBm_1m_adv[0]+tx_dBm_1m_adv[1]+tx_dBm_1m_adv[2])/3)+10);
		} else {
			// Without calibration, unknown and 24mm types use -70 and every other type uses -60.
			if((byte)LeSnfDeviceTypeUnknown==mDeviceType || LeSnfDeviceTypeTag24mm==mDeviceType || LeSnfDeviceTypeTagCC24mm==mDeviceType){
				rssi_signed = -70;
			} else if(LeSnfDeviceTypeTag27mm==mDeviceType || LeSnfDeviceTypeTagCC27mm==mDeviceType){
				rssi_signed = -60;
			} else {
				rssi_signed = -60;
			}
		}
		rssi_signed += rssi;

		Log.i("Service.LeDevice","iBeacon rssi cal: "+ rssi_signed);

		if(0==mintx) 
		{
			// Clearing goes through setAdvertisementData with idx as cfg_type, which
			// setEncryptedAdvertismentData only accepts below 4.
			setAdvertisementData(new byte[0],0,idx,0,0);
		} else {
			byte scfg_1=0,scfg_2=0;
			byte[] pld=new byte[31];
			Arrays.fill(pld, (byte)0);

			// scfg_2 stays 0 here, so the slot keeps the default TX power.
			scfg_1|=conType.getValue()<<5;

			System.arraycopy(iBeaconBroadcastHeader,0,pld,0,iBeaconBroadcastHeader.length);

			int pp = iBeaconBroadcastHeader.length;
			pld[1] = (byte) 0x81;
			UUID uuid = UUID.fromString(uuidString);

			// The UUID fills offsets 9 to 24, most significant byte first. Major and minor take
			// two bytes each from their hex strings in written order, so "0001" gives 00 01. The
			// power byte lands at offset 29.
			System.arraycopy(toByteArray(uuid),0,pld,pp,toByteArray(uuid).length);
			pp += toByteArray(uuid).length;

			byte[] sid=toHexByteArray(major);
			byte[] sid2=toHexByteArray(minor);
			pld[pp++]=sid[0];
			pld[pp++]=sid[1];
			pld[pp++]=sid2[0];
			pld[pp++]=sid2[1];
			pld[pp++]=(byte) (rssi_signed&0xff);

			// Same 45-byte slot layout as setAdvertisementData_v2. The config word is just payload
			// length 31 with no skip, dynamic or encrypted fields.
			byte[] myCmd=new byte[45];
			Arrays.fill(myCmd, (byte)0);
			myCmd[0]=CmdService.CSCMD_USER_ADV_DATA;
			myCmd[1]=(byte)idx;
			myCmd[2]=31;
			myCmd[3]=0;
			myCmd[4]=0;
			myCmd[5]=0;
			myCmd[6]=scfg_1;
			myCmd[38]=scfg_2;

			System.arraycopy(pld, 0, myCmd,7,31);
			mCmdService.sendRawCommand(myCmd,null);
		}
		
		accepted=true;
		return accepted;
	}

	/**
	 * Packs values little-endian into 17 bytes: three 16-bit intervals at 1, 3 and 5, a 16-bit
	 * duration_fast at 7, a 32-bit duration_slow at 9 to 12, two zero bytes, then TX power and
	 * batt_saver. It sends only when the service is valid and returns nothing either way.
	 */
	public void setAdvertisementSettings(int interval_fast, int duration_fast, int interval, int duration_slow,
			int interval_slow, int tx_power, int batt_saver) {
		if(mCmdService.mUuidValueMap != null && mCmdService.mIsValid && mCmdService.mUuidValueMap.containsKey("673e2b62-5b2c-4bb0-876d-87bcaa06d66f")) {
			byte[] myCmd=new byte[16+1];

			myCmd[0]=CmdService.CSCMD_ADV_SETTINGS;
			myCmd[1]=(byte)(interval&0xff);
			myCmd[2]=(byte)((interval>>8)&0xff);
			myCmd[3]=(byte)(interval_fast&0xff);
			myCmd[4]=(byte)((interval_fast>>8)&0xff);
			myCmd[5]=(byte)(interval_slow&0xff);
			myCmd[6]=(byte)((interval_slow>>8)&0xff);
			myCmd[7]=(byte)(duration_fast&0xff);
			myCmd[8]=(byte)((duration_fast>>8)&0xff);
			myCmd[9]=(byte)((duration_slow)&0xff);
			myCmd[10]=(byte)((duration_slow>>8)&0xff);
			myCmd[11]=(byte)((duration_slow>>16)&0xff);
			myCmd[12]=(byte)((duration_slow>>24)&0xff);
			myCmd[13]=0;
			myCmd[14]=0;
			myCmd[15]=(byte) tx_power;
			myCmd[16]=(byte) batt_saver;
			mCmdService.sendRawCommand(myCmd,null);
		}
	}

	/**
	 * Writes one slot as 45 bytes. cfg1 packs payload length from bit 0, interval skip from bit 5
	 * and dynamic offset from bit 10. When encrypting, it also packs encryption offset at 15,
	 * length at 20, rlen at 25 and key index at 29. Byte 6 holds the last dynamic index, the adv
	 * type in bits 5-6 and 0x80. Byte 38 holds TX power. An empty payload sends an all-zero
	 * config.
	 */
	public boolean setAdvertisementData_v2(byte[] data, int atIndex, int intervalSkip, byte[] hwAddr, boolean hwAddrPublic, ADV_TYPE advType, int txPower, int dynOfs,int dynLength, int kidx, int encrLength, int encrOfs, int rlen) {


		boolean accepted = false;
		if (mCmdService.mUuidValueMap == null) {
			return accepted;
		}
		if (!mCmdService.mIsValid || !mCmdService.mUuidValueMap.containsKey("673e2b62-5b2c-4bb0-876d-87bcaa06d66f")) {
			return accepted;
		}

		if ((atIndex & 0xf) >= 6 || atIndex >= 32) {
			return accepted;
		}

		if(kidx>=6)
			return accepted;

		// The dynamic range has to fit within 31 bytes; for example, offset 16 with length 8 ends
		// at 24.
		if((dynOfs + dynLength) > 31 || dynLength < 0 || dynOfs < 0)
			return accepted;

			int cfg1=0;

			int scfg_1=0;
			int scfg_2=0;

			if (0 != data.length) {
				int payload_len=data.length>0x1f?0x1f:data.length; 
				cfg1 = payload_len | intervalSkip<<5 | dynOfs<<10;
				if(encrLength > 0) {
					// The encrypted range has to lie inside the payload and, with rlen trailing
					// bytes, within 31. For example, 12+12+7 = 31 passes. A failed check returns
					// false before anything is sent.
					if(encrOfs + encrLength > payload_len) {
						return false;
					}
						
					if(encrOfs + encrLength + rlen > 31)
						return false;
					cfg1 |=(encrOfs<<15)|(encrLength<<20)|(rlen<<25)|(kidx<<29);
				}
				
				// For example, dynOfs 16 and dynLength 8 store 23, the index of the last dynamic
				// byte.
				if(dynOfs > 0 && dynLength >0) {
					scfg_1 = (byte) (dynOfs + dynLength - 1);
				}
				
				scfg_1|=advType.getValue()<<5|0x80;
				
				// Indices 0 to 7 are stored as 1 to 8 so that 0 keeps the default; any other value
				// leaves the field 0.
				if(txPower >=0 && txPower < 8) {
					scfg_2|=txPower+1;
				}
			}
			byte[] myCmd;
			
			myCmd = new byte[45];
		
			Arrays.fill(myCmd, (byte)0);
			myCmd[0] = CmdService.CSCMD_USER_ADV_DATA;
			myCmd[1] = (byte) atIndex;
			myCmd[2] = (byte) (cfg1&0xff);
			myCmd[3] = (byte) ((cfg1>>8)&0xff);
			myCmd[4] = (byte) ((cfg1>>16)&0xff);
			myCmd[5] = (byte) ((cfg1>>24)&0xff);
			
			myCmd[6] = (byte) scfg_1;
			myCmd[38] = (byte)  scfg_2;

			// At most 31 bytes are copied, filling offsets 7 to 37; longer data is cut.
			System.arraycopy(data, 0, myCmd,7,data.length>0x1f?0x1f:data.length);
			mCmdService.sendRawCommand(myCmd,null);

			accepted = true;

		return accepted;	
	}
	
	/**
	 * Refused when either bound is -1 or minTap exceeds maxTap. All four values are truncated to
	 * bytes.
	 */
	public boolean setTapping(int minTap, int maxTap, int interval, int tapNotifyThreshold) {
		boolean accepted=false;
		if(minTap <= maxTap && minTap != -1 && maxTap != -1) {
			byte[] tapcfg=new byte[5];
			tapcfg[0]=40;
			tapcfg[1]=(byte)minTap;
			tapcfg[2]=(byte)maxTap;
			tapcfg[3]=(byte)interval;
			tapcfg[4]=(byte)tapNotifyThreshold;
		
			mCmdService.sendRawCommand(tapcfg,null);
			accepted=true;
		}
		return accepted;
	}
	
	/**
	 * Unencrypted form: index becomes cfg_type and dynData fills the dynLen field.
	 */
	public boolean setAdvertisementData(byte[] data, int special_flags, int index, int dynData, int dynOfs) {
        return setEncryptedAdvertismentData(data, special_flags, index, dynData, dynOfs, 0, 0, 0, 0);
	}

	/**
	 * The only nonzero bytes are the id, the index and 0x80 in the slot config byte, with a zero
	 * payload length. It needs revision 0x14e or later, and cb receives the write acknowledgement.
	 */
	public boolean disableLegacyBroadcastAtIndex(int index, final GattCallback cb) {
		boolean accepted = false;
		if (mCmdService.mUuidValueMap != null && mCmdService.mIsValid && mCmdService.mUuidValueMap.containsKey("673e2b62-5b2c-4bb0-876d-87bcaa06d66f")
				&& getFirmwareVersion() >= 0x14e) {

			if((index & 0xf) >= 6 || index >= 32) {
				return accepted;
			}

			byte[] myCmd=new byte[45];
			Arrays.fill(myCmd, (byte)0);
			myCmd[0] = CmdService.CSCMD_USER_ADV_DATA;
			myCmd[1] = (byte) index;
			myCmd[6] = (byte) 0x80;

			mCmdService.sendRawCommand(myCmd,cb);

			accepted = true;	
		}
		return accepted;
	}
	
	/**
	 * Chains writes: the zeroed setBeaconInterleave goes first, its acknowledgement writes slot 0,
	 * and each slot acknowledgement writes the next slot. The return value only says whether the
	 * first write was sent.
	 */
	public boolean disableLegacyBroadcasting(final GattCallback cb) {
		boolean accepted = false;
		if (mCmdService.mUuidValueMap != null && mCmdService.mIsValid && mCmdService.mUuidValueMap.containsKey("673e2b62-5b2c-4bb0-876d-87bcaa06d66f")
				&& getFirmwareVersion() >= 0x14e) {

		GattCallback analyzeDisable = new GattCallback() {
			@Override
			public void onWrite(byte[] array) {
				Log.i("Service.LeDevice","Legacy Write Length: "+ array.length);
				
				// An acknowledgement that is not a 45-byte slot command is passed to cb first.
				if(array.length != 45) {
					cb.onWrite(array);
				}
				// Byte 1 of the acknowledged command is the slot just written. Slots 0 to 5 go in
				// turn, and after slot 5 cb is told.
				if(array[1] < 5) {
					disableLegacyBroadcastAtIndex(array[1]+1, cb);
				} else {
					cb.onWrite(array);
				}
			}
			@Override
			public void onRead(byte[] array) {}
		};

		accepted = setBeaconInterleave(0, 0, 0, new GattCallback() {
			@Override
			public void onWrite(byte[] array) {
				disableLegacyBroadcastAtIndex(0,analyzeDisable);
			}
			@Override
			public void onRead(byte[] array) {}
		});

		}
		return accepted;
	}

    /**
     * Sub-command 1 carrying type, interleave and TX power; setBeaconInterleaveDay extends it with
     * a second pair.
     */
    public boolean setBeaconInterleave(int interleave, int txPower, int type, final GattCallback cb) {
        boolean accepted = false;
        if (mCmdService.mUuidValueMap != null && mCmdService.mIsValid && mCmdService.mUuidValueMap.containsKey("673e2b62-5b2c-4bb0-876d-87bcaa06d66f")
                && getFirmwareVersion() >= 0x14e) {
            byte[] myCmd = new byte[5];
            myCmd[0] = CmdService.CSCMD_BEACON_ADV;
            myCmd[1] = 0x01;
            myCmd[2] = (byte) type;
            myCmd[3] = (byte) interleave;
            myCmd[4] = (byte) txPower;

            mCmdService.sendRawCommand(myCmd, cb);
            accepted = true;
        }
        return accepted;
    }

	/**
	 * Same sub-command 1 in seven bytes: the first pair goes in bytes 3-4 and the second in bytes
	 * 5-6.
	 */
	public boolean setBeaconInterleaveDay(int il_d, int txp_d, int il_n, int txp_n, int type, final GattCallback cb) {
		boolean accepted = false;
		if (mCmdService.mUuidValueMap != null && mCmdService.mIsValid && mCmdService.mUuidValueMap.containsKey("673e2b62-5b2c-4bb0-876d-87bcaa06d66f")
				&& getFirmwareVersion() >= 0x14e) {
			byte[] myCmd = new byte[7];
			myCmd[0] = CmdService.CSCMD_BEACON_ADV;
			myCmd[1] = 0x01;
			myCmd[2] = (byte) type;
			myCmd[3] = (byte) il_d;
			myCmd[4] = (byte) txp_d;

			myCmd[5] = (byte) il_n;
			myCmd[6] = (byte) txp_n;
			
			mCmdService.sendRawCommand(myCmd, cb);
			accepted = true;	
		}
		return accepted;
	}
	
	/**
	 * Sub-command 2. Bytes 2 to 5 hold cal, def_c, def_d and def_n, the reverse of the parameter
	 * order.
	 */
	public boolean setBeaconRsp(int def_n, int def_d, int def_c, int cal, final GattCallback cb) {
		boolean accepted = false;
		if (mCmdService.mUuidValueMap != null && mCmdService.mIsValid && mCmdService.mUuidValueMap.containsKey("673e2b62-5b2c-4bb0-876d-87bcaa06d66f")
				&& getFirmwareVersion() >= 0x14e) {
			byte[] myCmd = new byte[6];
			myCmd[0] = CmdService.CSCMD_BEACON_ADV;
			myCmd[1] = 0x02;
			myCmd[2] = (byte) cal;
			myCmd[3] = (byte) def_c;
			myCmd[4] = (byte) def_d;

			myCmd[5] = (byte) def_n;
			
			mCmdService.sendRawCommand(myCmd, cb);
			accepted = true;	
		}
		return accepted;
	}
	

   
	/**
	 * Four writes in sequence: the UUID (0x10), then major/minor (0x11), then interleave and power
	 * (0x01), then a fixed response-types write (0x02) whose acknowledgement goes to cb. It
	 * returns true once the first write is sent.
	 */
	public boolean enableIbeaconBroadcast(UUID uuid, int major, int minor, int ilv, int txp, final GattCallback cb) {
		boolean accepted = false;
            if (mCmdService.mUuidValueMap == null) {
                return accepted;
            }
            if (!mCmdService.mIsValid || !mCmdService.mUuidValueMap.containsKey("673e2b62-5b2c-4bb0-876d-87bcaa06d66f")) {
                return accepted;
            }
            
            if (getFirmwareVersion() < 0x14e) {
                return accepted;
            } 
            
            // each acknowledged step sends the next configuration command
            GattCallback iterate = new GattCallback() {
            	@Override
            	public void onRead(byte[] array) {}
				@Override
				public void onWrite(byte[] cmdval) {
					Log.i("Service.LeDevice","iBeacon: "+ (int)cmdval[1]);
					// The switch keys on byte 1 of the command just acknowledged, so each case
					// sends the step that follows it.
					switch(cmdval[1]) {
					case BCN_CMD_CYCLE_TXPOWER: {
						mCmdService.sendRawCommand(new byte[]{CmdService.CSCMD_BEACON_ADV, 2, 2, 100, 0, 1}, this);
						break;
						}
					case BCN_CMD_RSP_TYPES: {
						if(cb != null)
							cb.onWrite(cmdval);
						break;
						}
					case BCN_CMD_IBEACON_UUID:{
						byte[] myCmd = new byte[10];
						myCmd[0] = CmdService.CSCMD_BEACON_ADV;
						myCmd[1] = BCN_CMD_IBEACON_MAJOR_MINOR_CFG;
						
						// Major and minor go high byte first. They are followed by 1 and three
						// bytes of -10.
						myCmd[2] = (byte)(major >> 8);
						myCmd[3] = (byte)(major & 0xff);
						
						myCmd[4] = (byte)(minor >> 8);
						myCmd[5] = (byte)(minor & 0xff);

						myCmd[6] = (byte)1;
						myCmd[7] = (byte)-10;
						myCmd[8] = (byte)-10;
						myCmd[9] = (byte)-10;
						mCmdService.sendRawCommand(myCmd, this);
						break;
						}
					case BCN_CMD_IBEACON_MAJOR_MINOR_CFG:{
						byte[] myCmd = new byte[5];
						myCmd[0] = CmdService.CSCMD_BEACON_ADV;
						myCmd[1] = BCN_CMD_CYCLE_TXPOWER; 
						myCmd[2] = (byte)2;
						myCmd[3] = (byte)ilv;
						myCmd[4] = (byte)txp;
						mCmdService.sendRawCommand(myCmd, this);
						break;
						}
					}
				}
			};
			
			
            		// Written last in the method but first in the chain: 0x10 followed by the 16
            		// UUID bytes.
            		byte[] myCmd = new byte[2 + toByteArray(uuid).length];
            		myCmd[0] = CmdService.CSCMD_BEACON_ADV;
            		myCmd[1] = BCN_CMD_IBEACON_UUID; 
            		System.arraycopy(toByteArray(uuid), 0, myCmd,2,toByteArray(uuid).length);
                    mCmdService.sendRawCommand(myCmd, iterate);
                    
                accepted = true;
        
        return accepted;
    }
  
	/**
	 * Writes the two longs big-endian, so the bytes follow the UUID's textual order; for example,
	 * ...-000000000001 ends with byte 1.
	 */
	protected byte[] toByteArray(UUID uuid){
	    ByteArrayOutputStream byteArray = new ByteArrayOutputStream();
	    DataOutputStream dataOutputStream = new DataOutputStream(byteArray);
	    byte[] bytes = null;
	    try {
	        dataOutputStream.writeLong(uuid.getMostSignificantBits());
	        dataOutputStream.writeLong(uuid.getLeastSignificantBits());
	        bytes = byteArray.toByteArray();
	    } catch (IOException e) {
	    }
	    return bytes;
	}

	/**
	 * Reads pairs of hex digits, high digit first, so "0a1F" gives 0x0a, 0x1f. It expects an even
	 * number of digits.
	 */
	protected byte[] toHexByteArray(String str) {
		int len=str.length();
		byte[] data=new byte[len/2];
		for(int i=0;i<len;i+=2) {
			data[i/2]=(byte)((Character.digit(str.charAt(i),16)<<4)+Character.digit(str.charAt(i+1),16));
		}
		return data;
	}

	/**
	 * 0xa9 masked with 0x7f is 41, so an echoed reply is only logged by case 41 of
	 * didReadCmdValue.
	 */
	public boolean readBeaconTypeRate(byte index) {
		boolean accepted = false;

		if (mCmdService.mUuidValueMap != null && mCmdService.mIsValid && mCmdService.mUuidValueMap.containsKey("673e2b62-5b2c-4bb0-876d-87bcaa06d66f")) {
			byte[] myCmd = new byte[3];
			myCmd[0] = (byte)0xa9;
			myCmd[1] = 0x01;
			myCmd[2] = index;
			Log.e("Service.LeDevice","read tx settings");
			mCmdService.sendRawCommand(myCmd, null);
			accepted = true;
		}
		return accepted;
	}
	
    /**
     * Writes a 38-byte slot with no TX power byte. cfg_type and keyIdx are limited to 0 to 3 and
     * dynOfs to below 29. Bits 5-9 carry dynLen, and the encryption offset is stored plus 2, so
     * encOfs 10 is written as 12. A nonzero special_flags becomes the slot config byte even for an
     * empty payload.
     */
    public boolean setEncryptedAdvertismentData(byte[] data, int special_flags, int cfg_type, int dynLen, int dynOfs, int keyIdx, int encOfs, int encLen, int encExtra) {
        boolean accepted = false;

        if (mCmdService.mUuidValueMap == null) {
            return accepted;
        }
        if (!mCmdService.mIsValid || !mCmdService.mUuidValueMap.containsKey("673e2b62-5b2c-4bb0-876d-87bcaa06d66f")) {
            return accepted;
        }

        if (cfg_type >= 4) {
            return accepted;
        }
        if (keyIdx >= 4) {
            return accepted;
        }
        if (dynOfs >= 29) {
            return accepted;
        }
        
            int cfg1=0;
            int scfg1 = 0;
            if(special_flags != 0)
            	scfg1 = special_flags;
            if (0 != data.length) {
                int payload_len=data.length>0x1f?0x1f:data.length; 
                cfg1 = payload_len | (dynLen<<5) |(dynOfs<<10);
                if(encLen > 0) {
                    if(encOfs + encLen > payload_len)
                        return false;
                    if(encOfs + encLen + encExtra > 31)
                        return false;
                    cfg1 |=((encOfs+2)<<15)|(encLen<<20)|(encExtra<<25)|(keyIdx<<29);
                }
            }
            byte[] myCmd;
            
            myCmd = new byte[38];
            
            Arrays.fill(myCmd, (byte)0);
            myCmd[0] = CmdService.CSCMD_USER_ADV_DATA;
            myCmd[1] = (byte) cfg_type;
            myCmd[2] = (byte) (cfg1&0xff);
            myCmd[3] = (byte) ((cfg1>>8)&0xff);
            myCmd[4] = (byte) ((cfg1>>16)&0xff);
            myCmd[5] = (byte) ((cfg1>>24)&0xff);
            myCmd[6] = (byte) scfg1;

            System.arraycopy(data, 0, myCmd,7,data.length>0x1f?0x1f:data.length);

            mCmdService.sendRawCommand(myCmd,null);
            accepted = true;
        
        return accepted;
    }
	
	/**
	 * The calibrated value is truncated to int; for example, raw 97 with no calibration gives
	 * 24.25, stored as 24.
	 */
	void setRawTemperature(short temp) {
		mTemperatureRaw=temp;
		mTemperature=(int)getCalibratedTemperatureValue(temp);
		mDelegate.didReadTemperature(this);
	}
	
	/**
	 * Switches to mode 1 with offset byte raw - 4*temp, so a later raw v reads (v - offset)/4. For
	 * example, raw 100 with temp 20 stores offset 20, and raw 100 then reads 20.0. The byte cast
	 * wraps outside -128 to 127. The local array is changed before sending.
	 */
	public boolean setTemperatureCalibration(float temp) {
		boolean accepted=false;
		if (mCmdService.mUuidValueMap != null && mCmdService.mIsValid && mCmdService.mUuidValueMap.containsKey("673e2b62-5b2c-4bb0-876d-87bcaa06d66f") && 0x7fff!=mTemperature) {
			Arrays.fill(mTemperatureUserCalibrationValue,(byte)0);
			mTemperatureUserCalibrationValue[0]=1;
			mTemperatureUserCalibrationValue[1]=(byte)(mTemperatureRaw-4.0f*temp);
			byte[] myCmd=new byte[17];
			Arrays.fill(myCmd,(byte)0);
			myCmd[0]=CmdService.CSCMD_TEMPERATURE_CAL;
			System.arraycopy(mTemperatureUserCalibrationValue,0,myCmd,1,16);
			mCmdService.sendRawCommand(myCmd,null);
			accepted=true;
		}
		return accepted;
	}
	
	/**
	 * Resends the local 16-byte calibration unchanged, for example after case 33 has loaded it
	 * from the device.
	 */
	public boolean writeTemperatureCalibration() {
		boolean accepted=false;
		if (mCmdService.mUuidValueMap != null && mCmdService.mIsValid && mCmdService.mUuidValueMap.containsKey("673e2b62-5b2c-4bb0-876d-87bcaa06d66f") && null!=mTemperatureUserCalibrationValue) {
			byte[] myCmd=new byte[17];
			Arrays.fill(myCmd,(byte)0);
			myCmd[0]=CmdService.CSCMD_TEMPERATURE_CAL;
			System.arraycopy(mTemperatureUserCalibrationValue,0,myCmd,1,16);
			mCmdService.sendRawCommand(myCmd,null);
			accepted=true;
		}
		return accepted;
	}
	
	/**
	 * Byte 1 is the group (block>>2) and the high nibble of byte 2 is the block within the group.
	 * For example, block 6 gives group 1 and 0x20. 0x9f masked with 0x7f is 31, the case that
	 * feeds didReadTemperatureLogData.
	 */
	protected boolean sendTemperatureLogReadCmd() {
		boolean accepted=false;
		if (mCmdService.mUuidValueMap != null && mCmdService.mIsValid && mCmdService.mUuidValueMap.containsKey("673e2b62-5b2c-4bb0-876d-87bcaa06d66f")) {
			Log.e("Test1: ","sendTempLogRead "+mTemperatureLogReadBlock);
            byte[] myCmd=new byte[4];
			myCmd[0]=(byte)0x9f;
			myCmd[1]=(byte)(mTemperatureLogReadBlock>>2);
			myCmd[2]=(byte)((mTemperatureLogReadBlock&3)<<4);	
			myCmd[3]=(byte)16;
			mCmdService.sendRawCommand(myCmd,null);
			accepted=true;
		}
		return accepted;
	}

	/**
	 * Mode 1 gives (v - byte1)/4. Mode 2 interpolates over the table. Other positive modes use
	 * byte0 - byte1 as the offset, or -54 when that falls outside -64 to 0; for example, 3 and 50
	 * give (v-47)/4. Zero or negative modes give v/4, so 80 reads 20.0.
	 */
	protected float getCalibratedTemperatureValue(int v) {
		float tv;
        if(mTemperatureUserCalibrationValue[0] == 1) {           
            tv=0.25f*(v-mTemperatureUserCalibrationValue[1]);
        } else
        if(mTemperatureUserCalibrationValue[0] == 2) {	                
            // piecewise linear interpolation between the stored calibration points
            int tv_8=v*8;
            // Finds the first table entry at or above v*8. The clamping below keeps pti within 1
            // to 6 so both neighbours exist.
            int pti=0;
            while(pti < 7)
            {
                if(mTemperatureUserCalibrationValue[pti+1] >= tv_8)
                    break;
                ++pti;
            }
            if(pti==0)
                ++pti;
            if(7 == pti)
                --pti;
            // x0 and x1 are the table entries minus reference*32, and o interpolates them at v*8.
            // The result (v*8 - o)/32 equals v/4 minus the interpolated correction.
            float x0=mTemperatureUserCalibrationValue[pti]-mTemperatureCalPoints[pti-1]*32.0f;
            float x1=mTemperatureUserCalibrationValue[pti+1]-mTemperatureCalPoints[pti]*32.0f;
            float g=(x1-x0)/((float)mTemperatureUserCalibrationValue[pti+1]-(float)mTemperatureUserCalibrationValue[pti]);
            float o=x0+(tv_8-mTemperatureUserCalibrationValue[pti])*g;
            tv=0.03125f*(tv_8-o);
        } else
        if(mTemperatureUserCalibrationValue[0] > 0) {
        	int ofs=mTemperatureUserCalibrationValue[0]-mTemperatureUserCalibrationValue[1];
            if(ofs < -64 || ofs > 0) {
                ofs=-54;
            }
            tv=(float)((v+ofs)*0.25);
        } else {
        	tv=(float)(v*0.25);
        }
        return tv;
	}
	
	/**
	 * Status below 0xfc means data. The first block of each group holds a 16-byte header (device
	 * timestamp, Unix timestamp, startups, interval) and the remaining bytes are 16-bit samples. A
	 * group is stored after its fourth block or after a block without samples. Status 0xfc or
	 * above ends the read: it restores con_settings, reports the groups (sorted by date if any
	 * block was read) and returns the counter to 0xffff.
	 */
	protected void didReadTemperatureLogData(byte[] cmdval) {		
		
		if(cmdval.length >= 2) {
			int status=(cmdval[1]&0xff);
			int data_begin=2;
			if(status < 0xfc) {	
				if(0==(mTemperatureLogReadBlock & 3)) {
					mTemperatureTsDev=getIntofByteArray(cmdval,data_begin+0);
					mTemperatureTsUnix=getIntofByteArray(cmdval,data_begin+4);
					mTemperatureStartups=getIntofByteArray(cmdval,data_begin+8);
					mTemperatureInterval=getShortofByteArray(cmdval,data_begin+0xc);
					data_begin+=0x10;
					Log.d("Service.LeDevice","log read["+cmdval.length+"]:"+status+" ts: "+mTemperatureTsDev +" tsu: "+mTemperatureTsUnix+" su: "+mTemperatureStartups+" intvl: "+mTemperatureInterval);				
				}
				if(cmdval.length > data_begin) {
					// Lists are created only at a group start whose Unix timestamp is not -1.
					// Otherwise they stay null and the samples are only logged.
					if(-1!=mTemperatureTsUnix && 0==(mTemperatureLogReadBlock & 3)) {
						mTemperatureValues=new ArrayList<Float>();													
						mTemperatureValuesCal=new ArrayList<Float>();
					}


					StringBuffer strBuffer = new StringBuffer ();
					strBuffer.append(String.format("%02x",cmdval.length));
					// Each sample prints as integer part and hundredths; for example, 93 prints
					// "23.25".
					for(int i=data_begin;i<cmdval.length;i+=2) {						
						short tv=getShortofByteArray(cmdval,i);							
						// sign-extend the 12-bit sample
						tv=(short)(tv<<4);
						tv=(short)(tv>>4);

						if(null!=mTemperatureValues) mTemperatureValues.add(0.25f*tv);							
						if(null!=mTemperatureValuesCal) mTemperatureValuesCal.add(getCalibratedTemperatureValue(tv));
						strBuffer.append(String.format("%d.%d ",tv>>2,(tv&3)*25));
						
					}
					Log.d("Service.LeDevice",strBuffer.toString());										
				}
				
				if(null!=mTemperatureValues) {
					// Setting the low bits to 3 makes the increment below land on the next group's
					// block 0. For example, an empty block 5 becomes 7 and then 8.
					if(3==(mTemperatureLogReadBlock & 3) || cmdval.length <= data_begin) {				
						HashMap<String,Object> freshLog=new HashMap<String,Object>();
						freshLog.put("date", mTemperatureTsUnix);
						freshLog.put("interval", mTemperatureInterval);
						// Stores the calibration array itself, so later in-place changes to it
						// also show in saved groups.
						freshLog.put("calibrationValues", mTemperatureUserCalibrationValue);
						freshLog.put("values",mTemperatureValues);
						freshLog.put("values_cal",mTemperatureValuesCal);
						mTemperatureLog.add(freshLog);
						mTemperatureValues=null;
						mTemperatureValuesCal=null;
						mTemperatureLogReadBlock|=3;
						mDelegate.didUpdateTemperatureLog(this, mTemperatureLog.toArray(new HashMap[mTemperatureLog.size()]));
					}
				}
				// Each data reply requests the next block at once, so the read continues until a
				// status of 0xfc or higher arrives.
				mTemperatureLogReadBlock++;
				sendTemperatureLogReadCmd();
				
			} else {
				Log.d("Service.LeDevice",String.format("tlog read[%d]: %x",cmdval.length,status));	
				mCmdService.writeConSettings(con_settings);
				if(mTemperatureLogReadBlock > 0) {
					HashMap[] tempLogArray = mTemperatureLog.toArray(new HashMap[mTemperatureLog.size()]);
					Arrays.sort(tempLogArray, new LeSnfComparator());
					mDelegate.didReadTemperatureLog(this, tempLogArray);
				} else {
					mDelegate.didReadTemperatureLog(this, mTemperatureLog.toArray(new HashMap[mTemperatureLog.size()]));
				}	
				mTemperatureLogReadBlock=0xffff;
			}
		}
	}
	 
	/**
	 * Switches setChqSettings between 1 and 0; doCommonSetup sets it back to 1 at every setup.
	 */
	public boolean enableNewRervseRssi(boolean enabled) {
		boolean accepted=false;
		if (mCmdService.mUuidValueMap != null && mCmdService.mIsValid && mCmdService.mUuidValueMap.containsKey("673e2b62-5b2c-4bb0-876d-87bcaa06d66f")) {			
					
			mCmdService.setChqSettings(enabled?1:0);
			accepted=true;
		}
		return accepted;
	}
	
	/**
	 * Orders log groups ascending by the integer parsed from the text of their date entry.
	 */
	class LeSnfComparator implements Comparator<HashMap> {
		@Override
	    public int compare(HashMap lhs, HashMap rhs) {
	        int val1 = Integer.parseInt(lhs.get("date").toString());
	        int val2 = Integer.parseInt(rhs.get("date").toString());
	        return val1 < val2 ? -1 : (val1 == val2 ? 0 : 1);
	    }	
	}
	
	/**
	 * One-byte ADV_RSSI settings command, the same one the broadcast key check sends with 4 and
	 * writeSnfBeaconPacketWithId with 3.
	 */
	public void writeAdvRssiSettings(int index) {
		mCmdService.sendInt8Command(CmdService.CSCMD_ADV_RSSI_SETTINGS,index,null);
	}	
	
	/**
	 * Encodes with the platform default charset and keeps the first 27 bytes. An empty name is
	 * refused.
	 */
	public boolean writeDeviceName(String name) {
		boolean accepted=false;
		if (mCmdService.mUuidValueMap != null && mCmdService.mIsValid && mCmdService.mUuidValueMap.containsKey("673e2b62-5b2c-4bb0-876d-87bcaa06d66f")) {
			if(name.length()!=0) {

				byte[] nameArray=name.getBytes();
				int content_len=nameArray.length;
				if(content_len > 27) {
					content_len=27;
				}
				byte[] myCmd=new byte[1+content_len];
				myCmd[0]=CmdService.CSCMD_NAME;
				System.arraycopy(nameArray, 0, myCmd,1,content_len);
				mCmdService.sendRawCommand(myCmd,null);
				accepted=true;
			}
		}
		return accepted;
	}
	
	/**
	 * The melody must be 4 to 64 bytes long and end in a 0 byte; it is sent unchanged after the
	 * id.
	 */
	public boolean writeMelody(byte[] melody) {
		boolean accepted=false;
		if (mCmdService.mUuidValueMap != null && mCmdService.mIsValid && mCmdService.mUuidValueMap.containsKey("673e2b62-5b2c-4bb0-876d-87bcaa06d66f")) {
			if(melody.length>=4 && melody.length <= 64 && (byte)0==melody[melody.length-1]) {
	
				byte[] myCmd=new byte[1+melody.length];
				myCmd[0]=CmdService.CSCMD_MELODY;
				System.arraycopy(melody, 0, myCmd,1,melody.length);
				mCmdService.sendRawCommand(myCmd,null);
				accepted=true;
			}
		}
		return accepted;
	}
	/**
	 * The interval goes little-endian into bytes 1-2, keeping only the low 16 bits.
	 * eraseTemperatureLog uses the same id with a single 0xff byte.
	 */
	public boolean enableTemperatureLoggingWithInterval(int interval) {
		boolean accepted=false;
		if (mCmdService.mUuidValueMap != null && mCmdService.mIsValid && mCmdService.mUuidValueMap.containsKey("673e2b62-5b2c-4bb0-876d-87bcaa06d66f")) {
            byte[] myCmd=new byte[3];
			myCmd[0]=CmdService.CSCMD_TEMPERATURE_LOG;
			myCmd[1]=(byte)(interval&0xff);
			myCmd[2]=(byte)(interval>>8&0xff);
			mCmdService.sendRawCommand(myCmd,null);
			accepted=true;
		}
		return accepted;
	}

	/**
	 * Starts only when no read is running (counter 0xffff). It clears the collected groups,
	 * switches to con_settings_fwload and requests block 0; didReadTemperatureLogData drives the
	 * rest.
	 */
	public boolean readTemperatureLog() {
		boolean accepted=false;
		if (mCmdService.mUuidValueMap != null && mCmdService.mIsValid && mCmdService.mUuidValueMap.containsKey("673e2b62-5b2c-4bb0-876d-87bcaa06d66f") && 0xffff==mTemperatureLogReadBlock) {
				mTemperatureLog=new ArrayList<HashMap<String,Object>>();
				mTemperatureLogReadBlock=0;
				mCmdService.writeConSettings(con_settings_fwload);
				sendTemperatureLogReadCmd();
				accepted=true;
		}
		return accepted;
	}
	
	/**
	 * Refused while a log read is running, because that is when the counter differs from 0xffff.
	 */
	public boolean eraseTemperatureLog() {
		boolean accepted=false;
		if (mCmdService.mUuidValueMap != null && mCmdService.mIsValid && mCmdService.mUuidValueMap.containsKey("673e2b62-5b2c-4bb0-876d-87bcaa06d66f") && 0xffff==mTemperatureLogReadBlock) {
            byte[] myCmd=new byte[2];
			myCmd[0]=CmdService.CSCMD_TEMPERATURE_LOG;
			myCmd[1]=(byte)(0xff);
			mCmdService.sendRawCommand(myCmd,null);
			accepted=true;
		}
		return accepted;
	}

	
	
	public int getFirmwareVersion() {
		return mRemoteRevision;
	}
	
	/**
	 * Maps the case 38 battery code to text; 255 and any other code give "unknown".
	 */
	public String getBatteryTypeString() {
		String ByteArrayreturn="";
		switch(mBatteryType) {
		case LeSnfDeviceBatteryTypeCR2016:
			ByteArrayreturn="CR2016";
			break;
		case LeSnfDeviceBatteryTypeCR2032:
			ByteArrayreturn="CR2032";
			break;
		case LeSnfDeviceBatteryTypeCR2477:
			ByteArrayreturn="CR2477";
			break;
		default:
			ByteArrayreturn="unknown";
			break;
		}
		return ByteArrayreturn;
	}
	
	/**
	 * Sends the id followed by the first size bytes of cmdPayload, so size must not exceed its
	 * length. Size 0 sends only the id, and an empty payload with a positive size sends size zero
	 * bytes.
	 */
	public boolean sendCSVCCommand(byte cmdId,byte[] cmdPayload,int size){
		boolean accepted=false;
		if (mCmdService.mUuidValueMap != null && mCmdService.mIsValid && mCmdService.mUuidValueMap.containsKey("673e2b62-5b2c-4bb0-876d-87bcaa06d66f")) {
			byte[] myCmd =new byte[1+size];
			myCmd[0] = cmdId;
			if (cmdPayload.length > 0 && size>0) {
				System.arraycopy(cmdPayload, 0, myCmd, 1, size);
			}
			mCmdService.sendRawCommand(myCmd,null);
			accepted=true;
		}
		return accepted;
	}
}
