package com.calsavex.sticknfind.sdk;

/**
 * Callbacks for read and write results on a device.
 */
public interface GattCallback {

	/**
	 * Receives the image bytes of a write result.
	 */
	void onWrite(byte []image);
	/**
	 * Receives the bytes of a read result.
	 */
	void onRead(byte []data);
}
