/*
 * Mutable record of one registered sticker: address, name, id bytes, key, the
 * trackable/lost/personal flags and the last known position with a millisecond timestamp. Its
 * public fields are changed in place elsewhere.
 */
package com.calsavex.sticknfind.android;

public class RegisteredSticker {
	public boolean lost;
	public boolean trackable;
	public boolean personal;

	public double latitude;
	public double longitude;
	public long timeStamp;
	public String address;
	public String name;

	public byte[] key;

	public byte[] id;

	public RegisteredSticker(String address, String name, byte[] leashId, byte[] key, boolean trackable, boolean lost,
			boolean personal, double lat, double lng, long tm) {
		this.address = address;
		this.name = name;
		this.id = leashId;
		this.key = key;
		this.trackable = trackable;
		this.lost = lost;
		this.personal = personal;
		this.latitude = lat;
		this.longitude = lng;
		this.timeStamp = tm;
	}
}
