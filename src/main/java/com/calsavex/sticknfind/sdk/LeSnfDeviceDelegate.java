/*
 * Abstract set of callbacks through which the device layer reports scan results, connection state,
 * reads and writes, authentication and firmware update progress to the application. In the code
 * shown, NexusDeviceManager calls didUpdateBroadcastData, didScanForDevices and didChangeState on
 * the instance it is given. Every method except didSetInvalidKey is a void notification.
 * didSetInvalidKey returns a value, so an implementation must supply the replacement key itself.
 */
package com.calsavex.sticknfind.sdk;

import java.util.HashMap;

public abstract class LeSnfDeviceDelegate {

	/**
	 * Three distinct error-level codes, 0 through 2. The errorLevel parameter of internalError is
	 * the int that carries such a level.
	 */
	public final static int ERR_VERBOSE_CRITICAL = 0;
	public final static int ERR_VERBOSE_WARNING  = 1;
	public final static int ERR_VERBOSE_FAILED   = 2;
	
	public abstract void didDiscoverLeSnfDevice( LeDevice device );

	public abstract void didDiscoverLeSnfDevice( LeDevice device, Object[] scanRecord );

	/**
	 * NexusDeviceManager passes -1 as newState when handleConnect or handleUpdate on a queued
	 * device returns false, that is, while a connect or update attempt is still under way.
	 */
	public abstract void didChangeState(LeSnfDevice device, int newState);

	public abstract void didReadDeviceId( LeDevice device, byte[] ret );

	public abstract void didReadUserTemperatureCal( LeSnfDevice device, byte[] byteArray1 );

	public abstract void didWriteUserTemperatureCalChar( LeSnfDevice device );

	public abstract void didEnableAlertForLeSnfDevice( LeDevice device, boolean bSuccess );

	public abstract void didReadAdvertisementSettings( LeSnfDevice device, int iStatus, int iBasicAdvertisement, int iBoostedAdvertisement,
			int iRssi, int iAlertEnable, int iLinkLoss, int iTemperatureMeasurementMode );

	public abstract void didReadRemoteRevision( LeDevice device );

	public abstract void didReadBroadcastData( LeDevice device, byte[] mScanRecord );

	public abstract void didSetBroadcastDataForLeSnfDevice( LeDevice device, int frameType, boolean bSuccess );

	public abstract void didSetAuthenticationKey( LeDevice device );

	public abstract void didSetDeviceAuthenticationKey( LeDevice device, byte[] mCurrentKey );

	public abstract void didFailAuthentication( LeDevice device, byte[] authKey );

	/**
	 * Unlike the other callbacks, the result is used: the returned array is the new key, as the
	 * trailing comment says. A null return is passed on to whatever unshown code called this.
	 */
	public abstract byte[] didSetInvalidKey( LeSnfDevice device, byte[] oldKey ); // Return New Key as byte[]

	public abstract void didGrantAuthentication( LeSnfDevice device, byte[] oldKey  );

	public abstract void didReadDeviceTime(LeSnfDevice device, int iTime);

	public abstract void didUpdateTemperatureLog( LeSnfDevice device, HashMap<String, Object>[] log);

	public abstract void didRequestFirmwareUpdate( LeDevice device );

	public abstract void didFinishFirmwareUpdate( LeDevice device );

	public abstract void didTimeoutFirmwareUpdate( LeDevice device );

	public abstract void didStartFirmwareUpdate( LeDevice device );

	public abstract void didEnableConnectionLossAlertForLeSnfDevice( LeSnfDevice device, boolean aBoolean );

	public abstract void didReadDeviceFlags( LeDevice device );

	/**
	 * Receives true just before NexusDeviceManager starts an LE scan. It receives false when the
	 * scan is stopped by stopScan, by the 10-second watchdog, or by the connection timer because a
	 * connect is pending.
	 */
	public abstract void didScanForDevices( boolean bEnabled );

	public abstract void didChangeFirmwareUpdateProgress( LeDevice device, float progress );

	public abstract void requireFirmwareUpdate( LeDevice device );

	public abstract void didReadTemperateLog( int[] log , LeSnfDevice device);

	public abstract void didSetTemperatureCalibrationForLeSnfDevice( LeDevice device, boolean aBoolean );

	public abstract void didSetPairingRssiForLeSnfDevice( LeDevice device, boolean aBoolean );

	public abstract void didSetBroadcastRateForLeSnfDevice( LeDevice device, boolean aBoolean );

	public abstract void didReadBroadcastRate( LeDevice device );

	public abstract void didSetBroadcastKeyForLeSnfDevice( LeDevice device, boolean aBoolean );

	public abstract void didReadTemperature( LeDevice device );
	
	public abstract void didReadBattery( LeDevice device );
	
	public abstract void internalError( LeDevice device, int errorLevel, String errorMsg );

	/**
	 * Called from the scan callback for every result that is not in broadcast mode, for both newly
	 * created and already known devices, with the raw RSSI and scan record bytes.
	 */
	public abstract void didUpdateBroadcastData( LeDevice device, int rssi, byte[] getmScanRecord );

	public abstract void didReadCSVCValue( LeSnfDevice leSnfDevice, byte[] newValue );

	public abstract void didReadTemperatureLog( LeSnfDevice device,
			HashMap<String, Object>[] hashMaps );

	public abstract void didReceiveRemoteRssi(LeDevice leDevice, int rssi,
			int status);

}
