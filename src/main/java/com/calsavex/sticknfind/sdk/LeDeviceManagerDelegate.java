package com.calsavex.sticknfind.sdk;

/**
 * This class provides the infrastructure for Device Handling and additional callbacks
 * invoked from different threads to specific Application/device when an user
 * performs a discovery operation the BLE networks.
 */
public abstract class LeDeviceManagerDelegate {

	/**
	 * Called once from the manager's constructor, after the adapter is obtained.
	 */
	public abstract void didStartService(LeDeviceManager manager);
	/**
	 * Called when a scan sees an address not yet known.
	 */
	public abstract void didAddNewDevice(LeDeviceManager manager, LeDevice dev);
}
