/*
 * Smooths signal strength readings kept per channel and turns the result into a relative distance.
 * updateRSSI clamps each reading to [-110, -40] and stores it, with the time it arrived, in its
 * channel's slot. getRssi and getDistance each call recalculate first, which picks one slot and
 * moves the reported value part of the way toward it, so every read advances the smoothing.
 */
package com.calsavex.sticknfind.android;

public class Filter {

	public static final float MAX_DISTANCE = 1000f;
	/**
	 * Slots 0 to 37 hold the channels of those numbers, and slot 38 takes any channel outside that
	 * range.
	 */
	private static final int N_Ch = 39;
	public static final float MIN_RSSI = -110;
	public static final float MAX_RSSI = -40;
	private static final float initRSSI = -110;

	private float[] rssiReadings;
	private long[] rssiTime;
	private float lastReportedRssi = initRSSI;
	private float lastAbsoluteRssi = initRSSI;

	public Filter() {
		rssiReadings = new float[N_Ch];
		rssiTime = new long[N_Ch];
		for (int j = 0; j < N_Ch; j++) {
			rssiReadings[j] = initRSSI;
			rssiTime[j] = 0;
		}

	}

	private float convertRssiToDistance(float rssi) {
		// With -40 as one unit, each 20 below it multiplies the distance by ten: rssi -60 gives 10
		// and -80 gives 100.
		float distance = (float) Math.pow(10, (MAX_RSSI - rssi) / 20.0f);
		return distance;
	}

	public float getDistance() {
		recalculate();
		return convertRssiToDistance(lastReportedRssi);
	}

	public float getRssi() {
		recalculate();
		return lastReportedRssi;
	}
	
	/**
	 * The latest clamped reading, unsmoothed; it does not call recalculate.
	 */
	public float getAbsoluteRssi() {
		return lastAbsoluteRssi;
	}
	
	private void recalculate() {
		// pick the reading of the last second closest to the last reported value,
		// or else the most recent reading
		int ch = -1, timeCh = -1;
		float minDif = Float.MAX_VALUE;
		long curTime = System.currentTimeMillis();
		long minTimeDif = Long.MAX_VALUE;
		long timeDif;
		float dif;
		for (int i = 0; i < N_Ch; i++) {
			timeDif = curTime - rssiTime[i];
			if (timeDif < minTimeDif) {
				minTimeDif = timeDif;
				timeCh = i;
			}
			if( timeDif > 1000 ) continue;
			dif = Math.abs(rssiReadings[i] - lastReportedRssi);
			if (dif < minDif) {
				minDif = dif;
				ch = i;
			}
		}
		// With no reading from the last second, the most recently written slot is used; on a new
		// Filter, where all times are zero, that is slot 0.
		if (ch == -1)
			ch = timeCh;

		// The step shrinks as the signal weakens: a reading of -80 gives 20, so the value moves
		// one twentieth of the gap, while -40 gives 10, one tenth. Stored readings lie between
		// -110 and -40, so the divisor lies between 10 and 27.5.
		float smoothing = rssiReadings[ch] / (-4f);
		lastReportedRssi = lastReportedRssi + (rssiReadings[ch] - lastReportedRssi) / smoothing;
		
	}

	public synchronized void updateRSSI(float RSSI, int ch) {
		if (ch < 0 || ch > 37)
			ch = 38; // use slot 38 for an unknown channel
		if (RSSI < MIN_RSSI)
			RSSI = MIN_RSSI;
		if (RSSI > MAX_RSSI)
			RSSI = MAX_RSSI;
		rssiReadings[ch] = RSSI;
		rssiTime[ch] = System.currentTimeMillis();
		lastAbsoluteRssi = RSSI;
	}

}
