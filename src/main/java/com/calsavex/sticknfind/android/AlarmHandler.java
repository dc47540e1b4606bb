/*
 * Runs one background Bluetooth LE scan per wake-up alarm and sends the stored location when it
 * ends. The constructor, only when Bluetooth is enabled, creates the device manager with the
 * delegates below, registers with the Singleton, starts the locator and, if saved credentials
 * exist, signs in on a worker thread and lists registered sticker addresses in mScanStickers.
 * During the scan, didUpdateBroadcastData parses each advertisement, passes a matching name record
 * to the Singleton and drops the sender's address from that list. finish() stops the manager and,
 * when the constructor got past the Bluetooth check, posts the location and stops the locator.
 */
package com.calsavex.sticknfind.android;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.calsavex.sticknfind.sdk.LeDevice;
import com.calsavex.sticknfind.sdk.LeDeviceManager;
import com.calsavex.sticknfind.sdk.LeDeviceManagerDelegate;
import com.calsavex.sticknfind.sdk.LeSnfDevice;
import com.calsavex.sticknfind.sdk.LeSnfDeviceDelegate;
import com.calsavex.sticknfind.sdk.LogDelegate;
import com.calsavex.sticknfind.sdk.NexusDeviceManager;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

public class AlarmHandler {

    private String TAG = "AlarmHandler";

    /**
     * Starts at 0 and is reset in the constructor; Alarm compares it with 2 after ten seconds to
     * choose between ending and extending the scan.
     */
    private int stickersFound = 0;
    /**
     * Stays null when Bluetooth was off at construction; the try blocks in finish absorb the
     * resulting exception.
     */
    private LeDeviceManager leDeviceManager = null;
    /**
     * Addresses of registered stickers not yet heard announcing a name in this scan. A Vector,
     * whose methods are synchronized, because the sign-in thread adds entries and the scan
     * callback removes them.
     */
    private Vector<String> mScanStickers = new Vector<String>();


    private Context context;


    /**
     * Accepts VERBOSE level but discards every line it receives.
     */
    LogDelegate logDelegate = new LogDelegate(Log.VERBOSE)
    {
        @Override
        public void log(long currentTime, String dateFormat, int pid, String tag, String content) {
        }
    };

    LeDeviceManagerDelegate leDeviceManagerDelegate = new LeDeviceManagerDelegate() {
        @Override
        public void didAddNewDevice(LeDeviceManager mgr, LeDevice dev) {
            // The cast expects every device this manager adds to be an LeSnfDevice; its tap
            // counter is taken from the Singleton's stored value.
            LeSnfDevice device = (LeSnfDevice) dev;
            int counter = Singleton.getInstance().restoreTapCounter(dev);
            device.mTapCounter = counter;
        }

        @Override
        public void didStartService(LeDeviceManager mgr) {
        }
    };

    /**
     * Of these callbacks only didUpdateBroadcastData does any work; every other one is empty
     * except didSetInvalidKey, which returns null.
     */
    LeSnfDeviceDelegate leSnfDeviceDelegate = new LeSnfDeviceDelegate() {

        @Override
        public void didReadRemoteRevision(LeDevice dev) {

        }

        @Override
        public void didSetAuthenticationKey(LeDevice dev) {
        }

        @Override
        public void didReadBattery(LeDevice dev) {

        }

        @Override
        public void didReadTemperature(LeDevice dev) {

        }

        @Override
        public void didReadBroadcastRate(LeDevice dev) {

        }

        @Override
        public void didUpdateBroadcastData(LeDevice dev, int rssi, byte[] broadcast_data) {
            // Walk the advertisement records: each is [length][type][data...]
            int c = 0;
            // The bound length - 1 keeps index i + 1 valid for the type byte, and a zero length or
            // a record longer than the bytes left stops parsing. Example: 02 01 06 1B 09 then 26
            // bytes; at i = 0 len is 2 and type 1, so i moves to 3; at i = 3 len is 27 and type 9,
            // which matches, and the copy takes bytes 5 to 30; then i becomes 31.
            for (int i = 0; i < broadcast_data.length - 1; ) {
                int len = 0xFF & broadcast_data[i];
                if (len == 0 || len > broadcast_data.length - i - 1) {
                    break;
                }
                int type = 0xFF & broadcast_data[i + 1];

                SnfLog.d(TAG, "scan rec [" + c + "][" + len + "]: " + type);

                // Only a record whose length byte is exactly 0x1B (27, type byte included) with
                // type 0x09 is used; its payload is the len - 1 = 26 bytes after the type byte.
                if (len == 0x1B && type == 0x09)
                {
                    byte[] name = Arrays.copyOfRange(broadcast_data, i + 2, i + 2 + len - 1);
                    Singleton.getInstance().updateAdvertisementName(dev, name);
                    // Removing the address marks that registered sticker as seen during this scan.
                    if (mScanStickers.contains(dev.getBtDevice().getAddress())) {
                        mScanStickers.remove(dev.getBtDevice().getAddress());
                    }
                }
                i += len + 1;
                c++;
            }

            // Dumps the remaining unseen addresses after every advertisement, at error level under
            // tag "T".
            Log.e("T", "Dump: " + mScanStickers.toString());
        }

        @Override
        public void requireFirmwareUpdate(LeDevice dev) {
        }

        @Override
        public void internalError(LeDevice dev, int verbose, String error_message) {

        }

        @Override
        public void didReadCSVCValue(LeSnfDevice dev, byte[] data) {

        }

        @Override
        public void didScanForDevices(boolean scanning) {

        }

        @Override
        public void didDiscoverLeSnfDevice(LeDevice dev) {
        }

        @Override
        public void didDiscoverLeSnfDevice(LeDevice dev, Object[] devices) {

        }

        @Override
        public void didReadDeviceId(LeDevice dev, byte[] device_id) {

        }

        @Override
        public void didReadBroadcastData(LeDevice dev, byte[] broadcast_data) {

        }

        @Override
        public void didSetBroadcastDataForLeSnfDevice(LeDevice dev, int broadcast_slot, boolean success) {

        }

        @Override
        public void didSetDeviceAuthenticationKey(LeDevice dev, byte[] auth_key) {

        }

        @Override
        public void didSetBroadcastKeyForLeSnfDevice(LeDevice dev, boolean success) {

        }

        @Override
        public void didGrantAuthentication(LeSnfDevice device, byte[] auth_key) {

        }

        @Override
        public void didFailAuthentication(LeDevice dev, byte[] auth_key) {

        }

        @Override
        public byte[] didSetInvalidKey(LeSnfDevice device, byte[] key) {
            return null;
        }

        @Override
        public void didReadUserTemperatureCal(LeSnfDevice device, byte[] value) {

        }

        @Override
        public void didWriteUserTemperatureCalChar(LeSnfDevice device) {

        }

        @Override
        public void didReadTemperatureLog(LeSnfDevice device, HashMap<String, Object>[] temperatureLogs) {

        }

        @Override
        public void didUpdateTemperatureLog(LeSnfDevice device, HashMap<String, Object>[] temperatureLogs) {

        }

        @Override
        public void didReadAdvertisementSettings(LeSnfDevice dev, int broadcastActiveInterval, int timeToBroadcastSlow, int broadcastSlowInterval, int timeToBroadcastPowerSave, int broadCastPowerSaveInterval, int txPowerNonConnectable, int txPowerConnectable) {

        }

        @Override
        public void didChangeState(LeSnfDevice device, int state) {

        }

        @Override
        public void didEnableAlertForLeSnfDevice(LeDevice dev, boolean success) {

        }

        @Override
        public void didSetPairingRssiForLeSnfDevice(LeDevice dev, boolean success) {

        }

        @Override
        public void didSetTemperatureCalibrationForLeSnfDevice(LeDevice dev, boolean success) {

        }

        @Override
        public void didRequestFirmwareUpdate(LeDevice dev) {

        }

        @Override
        public void didSetBroadcastRateForLeSnfDevice(LeDevice dev, boolean success) {

        }

        @Override
        public void didReceiveRemoteRssi(LeDevice dev, int rssi, int status) {

        }

        @Override
        public void didTimeoutFirmwareUpdate(LeDevice dev) {

        }

        @Override
        public void didStartFirmwareUpdate(LeDevice dev) {

        }

        @Override
        public void didChangeFirmwareUpdateProgress(LeDevice dev, float percentage) {

        }

        @Override
        public void didReadTemperateLog(int[] temperatures, LeSnfDevice devices) {

        }

        @Override
        public void didEnableConnectionLossAlertForLeSnfDevice(LeSnfDevice device, boolean success) {

        }

        @Override
        public void didReadDeviceFlags(LeDevice dev) {

        }

        @Override
        public void didFinishFirmwareUpdate(LeDevice dev) {

        }

        @Override
        public void didReadDeviceTime(LeSnfDevice device, int time) {

        }
    };

    /**
     * If the default adapter is off, the constructor returns at once, leaving context and
     * leDeviceManager null; finish then only reaches its catch blocks and skips the location step.
     */
    public AlarmHandler(Context context) {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if (!bluetoothAdapter.isEnabled()) {
            return;
        }

        // Stores the application context, which finish later uses to read the preferences.
        this.context = context.getApplicationContext();

        stickersFound = 0;

        leDeviceManager = new NexusDeviceManager(this.context, leDeviceManagerDelegate, leSnfDeviceDelegate, logDelegate, 1);

        // Scanning is switched on here and switched off again in finish.
        leDeviceManager.mShouldScan = true;

        // The Singleton is given this context and its locator is started before credentials are
        // read; finish stops the locator again.
        Singleton.getInstance().setServiceAlarmHandler(this.context);
        Singleton.getInstance().initLocator(this.context);

        // Credentials come from the "account" preferences with null defaults, and sign-in happens
        // only when both values are present.
        final SharedPreferences mPrefs = Singleton.getInstance().getContext().getSharedPreferences("account", 0);

        final String username = mPrefs.getString("username", null);
        final String md5_password = mPrefs.getString("password", null);

        if(username != null && md5_password != null) {
            // Sign-in runs off the caller's thread and only when the Singleton is not already
            // logged in, so mScanStickers stays empty when a session exists.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (!Singleton.getInstance().isLoggedIn()) {
                        Singleton.getInstance().signIn(username, md5_password, true, false);

                        // After signIn returns, each registered sticker's address is copied into
                        // the scan list for the broadcast callback to tick off.
                        if (!Singleton.getInstance().getRegisteredStickers().isEmpty()) {
                            Iterator<Map.Entry<String, RegisteredSticker>> it = Singleton.getInstance().getRegisteredStickers().entrySet().iterator();
                            while (it.hasNext()) {
                                Map.Entry<String, RegisteredSticker> entry = it.next();
                                mScanStickers.add(entry.getValue().address);
                            }
                        }
                    }
                }
            }).start();
        }
    }

    /**
     * Each manager step has its own try, so a missing manager does not stop the rest; the location
     * block runs only when context was set.
     */
    public void finish() {
        try {
            leDeviceManager.mShouldScan = false;
        } catch (Exception ex) {

        }

        try {
            leDeviceManager.destroy();
        } catch (Exception ex) {

        }

        if (null != context) {
            final SharedPreferences mPrefs = context.getSharedPreferences("account", 0);
            // Missing values default to empty strings here, unlike the constructor's null
            // defaults, so sendLocations is called even without saved credentials.
            final String username = mPrefs.getString("username", "");
            final String loginToken = mPrefs.getString("login_token", "");

            //Send location info before leaving
            NetworkInterface.getInstance().sendLocations(username, loginToken, Singleton.getInstance().getLocation());

            Singleton.getInstance().finishLocator();
        }
    }

    /**
     * Read by Alarm's ten-second check.
     */
    public int getStickersFound() {
        return stickersFound;
    }

}
