/*
 * Holds the app-wide state shared by the activity, its fragments and the background handlers: the
 * signed-in account, the local, pending and account-registered stickers, and small settings kept
 * in the "Devices" preferences. signIn posts the credentials, keeps the returned token and
 * rebuilds registeredStickers from the reply, renaming matching local and pending stickers and
 * pushing keys to them. Advertisement packets flow from updateAdvertisementName into
 * updateTapCounter, which decrypts the tap counter with the sticker's stored key and opens the tap
 * alert when the count changes. Most methods need getContext to find a live activity, handler or
 * alarm context first.
 */
package com.calsavex.sticknfind.android;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Build;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.calsavex.sticknfind.sdk.LeDevice;
import com.calsavex.sticknfind.sdk.LeSnfDevice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class Singleton {

	/**
	 * Holder idiom: the JVM creates INSTANCE once, the first time getInstance touches this class.
	 */
	private static class SingletonHolder {
		public static Singleton INSTANCE = new Singleton();
	}

	public enum MODEL {Samsung, Motorola, HTC, Sony, UNKOWN};
	

	public static final long ALARM_RUN_INTERVAL = 20000;
	public static final long ALARM_INTERVAL = 60000;
	
	
	public static final int START_INDEX		= 0;
	public static final int RADAR_INDEX		= 1;
	public static final int MAP_INDEX		= 2;
	public static final int ALERTS_INDEX	= 3;
	public static final int SETTINGS_INDEX	= 4;


	public static final int SPEED_SLOW = 0;
	public static final int SPEED_HIGH = 1;


	// Connection states
	public static final int S_CONN_FAST						= 0;
	public static final int S_CONN_REG						= 1;
	public static final int S_CONN_SLOW						= 2;


	// SnF notification service id headers
	public static final String mRemoteLocationNameHeader = "sL";  // "snfL"   sL  		- New name. old is snfL.
	/**
	 * updateAdvertisementName tests only mRemoteLocationNameHeader, not this older form.
	 */
	public static final String mRemoteLocationNameHeader_old = "snfL";
	public static final byte[] mRemoteLocationNameTrailer = new byte[]{(byte)0xAA, (byte)0x55}; // AA 55 in Hex


	public static final String REQUEST_LINK = "https://api.service.example/app/";


	private MainActivity activity;
	private MainHandler serviceMainHandler;
	private Context serviceAlarmHandler;
	
	public byte[] firmwareImage = null;
	
	private StartFragment startFragment;
	private RadarFragment radarFragment;
	private MapFragment mapFragment;
	private AlertsFragment alertsFragment;
	private SettingsFragment settingsFragment;

	private String mUsername;
	private String mLoginToken;
	/**
	 * Keyed by the Bluetooth address string that getBtDevice().getAddress() returns; findGoodName,
	 * stopTones and isSafeToFinish walk these tables.
	 */
	private Hashtable<String, UiDevice> localStickers = new Hashtable<String, UiDevice>();
	private Hashtable<String, UiDevice> newStickers = new Hashtable<String, UiDevice>();

	/**
	 * Keyed by the colon-separated upper-case MAC that signIn rebuilds, so lookups by getAddress()
	 * match only when the address uses that same form.
	 */
	private Hashtable<String, RegisteredSticker> registeredStickers = new Hashtable<String, RegisteredSticker>();

	private Locator locator;


	// LOG Print
	static void logData(String subTag, byte[] rec, int offset, int length, boolean enable ) {
		// Prints length bytes of rec from offset as space-separated lower-case hex at error level;
		// callers pass enable=false to silence a call in place. Example: bytes 0x0A, 0xFF print as
		// "0a ff ".
		if (!enable)
			return;
		
		StringBuffer output = new StringBuffer();
		for (int i = 0; i < length; i++) {
			output.append(String.format("%02x", (rec[offset + i] & 0xFF)));
			output.append(" ");	
		}
		Log.e("T2", subTag + output);
	}
	
	/**
	 * Prefers the activity's application context, then the main handler's, then the alarm context;
	 * returns null when none is set, and the preference helpers below then throw
	 * NullPointerException.
	 */
	public Context getContext() {
		if (activity != null) 				return activity.getApplicationContext();
		if (serviceMainHandler != null)		return serviceMainHandler.getApplicationContext();
		if (serviceAlarmHandler != null)	return serviceAlarmHandler;
		return null;
	}

	public MainActivity getActivity() {
		return activity;
	}

	public void setActivity(MainActivity activity) {
		this.activity = activity;
	}

	public MainHandler getServiceMainHandler(){
		return serviceMainHandler;
	}
	public void setServiceMainHandler(MainHandler service){
		serviceMainHandler = service;
	}

	public Context getServiceAlarmHandler(){
		return serviceAlarmHandler;
	}
	public void setServiceAlarmHandler(Context service){
		serviceAlarmHandler = service;
	}

	public void setStartFragment(StartFragment frg) {
		startFragment = frg;
	}
	
	public StartFragment getStartFragment() {
		return startFragment;
	}

	public void setRadarFragment(RadarFragment frg) {
		radarFragment = frg;
	}

	public RadarFragment getRadarFragment() {
		return radarFragment;
	}

	public void setMapFragment(MapFragment frg) {
		mapFragment = frg;
	}

	public MapFragment getMapFragment() {
		return mapFragment;
	}

	public void setAlertsFragment(AlertsFragment frg) {
		alertsFragment = frg;
	}

	public AlertsFragment getAlertsFragment() {
		return alertsFragment;
	}

	public void setSettingsFragment(SettingsFragment frg) {
		settingsFragment = frg;
	}

	public SettingsFragment getSettingsFragment() {
		return settingsFragment;
	}

	
	public void updateAdvnameBroadcast(LeDevice dev) {
		
		// Acts only for devices flagged for an advname update that are also registered to the
		// account.
		if (! ((LeSnfDevice)dev).mAdvNameUpdate) 
			return;
		
		RegisteredSticker stk = getInstance().getRegisteredStickers().get(dev.getBtDevice().getAddress());
		if (stk == null)
			return;
		
		// The 24-byte key holds the advertisement key (16 bytes) followed by the advname key (8 bytes)
		if (stk.key != null) {
			// A key of any other length leaves the device untouched and nothing is written.
			if (stk.key.length != 24) {
				return;
			}
			((LeSnfDevice)dev).mAdvertisementKey = new byte[16];
			((LeSnfDevice)dev).mAdvnameKey = new byte[8];
			System.arraycopy(stk.key, 0, ((LeSnfDevice)dev).mAdvertisementKey, 0, 16);
			System.arraycopy(stk.key, 16, ((LeSnfDevice)dev).mAdvnameKey, 0, 8);				
		}
		// When stk.key is null, whatever mAdvertisementKey the device object already holds is
		// written, then readAdvertisementKey is called.
		dev.writeAdvertisementKey(((LeSnfDevice)dev).mAdvertisementKey, (byte) 0x80);
		dev.readAdvertisementKey();
	}
	
	public boolean isSingleConnectSticker() {
		// Returns false only when the build manufacturer contains "motorola" in any letter case.
		return (!Build.MANUFACTURER.toLowerCase().contains("motorola"));
	}
	
	public void requestBroadcastAdvnameUpdate(LeDevice dev, boolean true_false) {
		// Stored per device under "AdvUpdate_" plus its address; commit writes synchronously
		// before returning.
		SharedPreferences mPrefs = getContext().getSharedPreferences("Devices", Context.MODE_PRIVATE);
        SharedPreferences.Editor e = mPrefs.edit(); 
        e.putBoolean("AdvUpdate_" + dev.getBtDevice().getAddress(), true_false);
        e.commit();
	}
	
	public boolean getBroadcastAdvnameUpdate(LeDevice dev) {
		SharedPreferences mPrefs = getContext().getSharedPreferences("Devices", Context.MODE_PRIVATE);
		// Defaults to false for a device never flagged.
		return mPrefs.getBoolean("AdvUpdate_" + dev.getBtDevice().getAddress(), false);
	}
	
	public void saveTapCounter(LeDevice dev, int tapCounter) {
		SharedPreferences mPrefs = getContext().getSharedPreferences("Devices", Context.MODE_PRIVATE);
        SharedPreferences.Editor e = mPrefs.edit(); 
        e.putInt("TapCount_" + dev.getBtDevice().getAddress(), tapCounter);
        e.commit();
	}
	
	public int restoreTapCounter(LeDevice dev) {
		SharedPreferences mPrefs = getContext().getSharedPreferences("Devices", Context.MODE_PRIVATE);
		// Returns -1 when none has been saved, the same marker updateTapCounter uses for an
		// unknown count.
		return mPrefs.getInt("TapCount_" + dev.getBtDevice().getAddress(), -1);
	}
	
	public void setTemperatureUnit(int unit) {
		SharedPreferences mPrefs = getContext().getSharedPreferences("Devices", Context.MODE_PRIVATE);
        SharedPreferences.Editor e = mPrefs.edit(); 
        e.putInt("TempUnit", unit);
        e.commit();
	}

	public int getTemperatureUnit() {
		SharedPreferences mPrefs = getContext().getSharedPreferences("Devices", Context.MODE_PRIVATE);
		return mPrefs.getInt("TempUnit", 0);
	}

	public void setRadarUnit(int unit) {
		SharedPreferences mPrefs = getContext().getSharedPreferences("Devices", Context.MODE_PRIVATE);
        SharedPreferences.Editor e = mPrefs.edit(); 
        e.putInt("RadarUnit", unit);
        e.commit();
	}

	public int getRadarUnit() {
		SharedPreferences mPrefs = getContext().getSharedPreferences("Devices", Context.MODE_PRIVATE);
		return mPrefs.getInt("RadarUnit", 0);
	}

	public void setServiceStartmode(int enable) {
		SharedPreferences mPrefs = getContext().getSharedPreferences("Devices", Context.MODE_PRIVATE);
        SharedPreferences.Editor e = mPrefs.edit(); 
        e.putInt("ServiceStartmode", enable);
        e.commit();
	}

	public int getServiceStartmode() {
		SharedPreferences mPrefs = getContext().getSharedPreferences("Devices", Context.MODE_PRIVATE);
		// Defaults to 1 when never set, unlike the other settings here, which default to 0.
		return mPrefs.getInt("ServiceStartmode", 1);
	}

	public void setConnectionStartmode(int value) {
		SharedPreferences mPrefs = getContext().getSharedPreferences("Devices", Context.MODE_PRIVATE);
        SharedPreferences.Editor e = mPrefs.edit(); 
        e.putInt("ConnectionStartmode", value);
        e.commit();
	}

	public int getConnectionStartmode() {
		SharedPreferences mPrefs = getContext().getSharedPreferences("Devices", Context.MODE_PRIVATE);
		return mPrefs.getInt("ConnectionStartmode", 0);
	}

	public void setLanguage(int lang) {
		SharedPreferences mPrefs = getContext().getSharedPreferences("Devices", Context.MODE_PRIVATE);
        SharedPreferences.Editor e = mPrefs.edit(); 
        e.putInt("Language", lang);
        e.commit();
	}

	public int getLanguage() {
		SharedPreferences mPrefs = getContext().getSharedPreferences("Devices", Context.MODE_PRIVATE);
		return mPrefs.getInt("Language", 0);
	}

	public void stopTones() {
		// Stops both ring tones on every local sticker; stickers in newStickers are not touched.
		Enumeration<UiDevice> devs = localStickers.elements();
		while(devs.hasMoreElements()){
			UiDevice dev = devs.nextElement();
			dev.stopFinditRingTone();
			dev.stopLeashRingTone();
		}
	}

	/**
	 * Returns the first local sticker with a firmware load running, or null; Hashtable order is
	 * unspecified, so with several running the pick is arbitrary.
	 */
	public UiDevice isDeviceUpdating() {
		Enumeration<UiDevice> devs = localStickers.elements();
		UiDevice dev;
		while(devs.hasMoreElements()) {
			dev = devs.nextElement();
			if ( dev.isFirmwareLoadActive() ) {
				return dev;
			}
		}
		return null;
	}

	public boolean isLoggedIn() {
		// Signed in means a token is held; a username alone does not count.
		return mLoginToken != null;
	}

	public String getUsername() {
		return mUsername;
	}

	public String getLoginToken() {
		return mLoginToken;
	}

	public void setUsername(String username) {
		mUsername = username;
	}

	public void setLoginToken(String loginToken) {
		mLoginToken = loginToken;
	}

	/**
	 * Returns an empty string on success, otherwise the server's message or the connection-error
	 * text; an exception anywhere outside the per-item loop yields the connection-error text.
	 */
	public String signIn(String username, String password, boolean rememberMe, boolean showMsg) {
		String err = "";
		try {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("username", username));
			nameValuePairs.add(new BasicNameValuePair("password", password));
			NetworkInterface network = NetworkInterface.getInstance();
			String executeString = network.execute(REQUEST_LINK + "login.php", nameValuePairs);
			// A null reply from execute is treated as a connection failure.
			if (executeString == null) {
				err = getContext().getResources().getString(R.string.Connection_error);
			} else {
				JSONObject jsonObj = new JSONObject(executeString);

				// Any status other than "success" returns the server's message; on success the
				// message field carries the login token.
				if (! jsonObj.getString("status").equals("success")) {
					err = jsonObj.getString("message");
				} else {		
					mLoginToken = jsonObj.getString("message");
					mUsername = username;
					// The editor is opened before the branch so both the remember and the forget
					// paths commit through it.
					SharedPreferences.Editor accountPrefsEditor = getContext().getSharedPreferences("account", Context.MODE_PRIVATE).edit();
					if (startFragment != null)
						startFragment.adjustSignInButtonText();
					if (showMsg) {
						try {
							// The toast must be shown on the UI thread; the empty catch absorbs
							// failures such as a null activity when signing in from a handler.
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(activity, R.string.You_are_now_signed_in, Toast.LENGTH_LONG).show();
								}
							});						
						} catch (Exception ex) {
						}
					}
					// Remember stores username, password and token together; otherwise all three
					// stored keys are removed.
					if (rememberMe) {
						accountPrefsEditor.putString("username", username);
						accountPrefsEditor.putString("password", password);
						accountPrefsEditor.putString("login_token", mLoginToken);
						accountPrefsEditor.commit();
					} else {
						accountPrefsEditor.remove("username");
						accountPrefsEditor.remove("password");
						accountPrefsEditor.remove("login_token");
						accountPrefsEditor.commit();
					}
					
					// Rebuild the registered stickers from the items saved in the account
					registeredStickers.clear();
					JSONArray jsonArr = jsonObj.getJSONArray("items");
					for (int i = 0; i < jsonArr.length(); i++) {
						// Each item is parsed on its own; a malformed item is dropped by the empty
						// catch and the rest still load.
						try {
							JSONObject obj = jsonArr.getJSONObject(i);
							boolean trackable = obj.getInt("trackable") == 1;
							boolean lost = obj.getInt("lost") == 1;
							boolean personal = obj.getInt("personal") == 1;
							double latitude = obj.getDouble("latitude");
							double longitude = obj.getDouble("longitude");
							long timeStamp = obj.getLong("time_stamp");
							String name = obj.getString("name");
							String secret = obj.getString("secret");
							JSONArray macArr = obj.getJSONArray("id");
							// Each id element is cast to a byte, so values above 127 wrap to
							// negative bytes.
							byte[] bmac = new byte[macArr.length()];
							for (int j = 0; j < macArr.length(); j++)
								bmac[j] = (byte) macArr.getInt(j);
							// Bytes 8..13 of the id hold the MAC address in reverse order
							String mac = hexDump(Arrays.copyOfRange(bmac, 8, 14));
							// Example: if id bytes 8..13 are 01 02 03 04 05 06, hexDump gives
							// "010203040506" and this yields "06:05:04:03:02:01". An id with 8 to
							// 13 bytes is zero-padded by copyOfRange; fewer than 8 throws and the
							// item is skipped.
							mac = mac.substring(10, 12) + ":" + mac.substring(8, 10) + ":" + mac.substring(6, 8) + ":" + mac.substring(4, 6) + ":" + mac.substring(2, 4) + ":" + mac.substring(0, 2);
							registeredStickers.put(mac, new RegisteredSticker(mac, name, bmac, secret.getBytes("US-ASCII"), trackable, lost, personal, latitude, longitude, timeStamp));

							UiDevice dv = localStickers.get(mac);
							if ( dv != null ) {
								dv.setLocalName(name);
								dv.commit();
							}

							// A sticker still being added stands in newStickers; otherwise the local one is updated.
							UiDevice newDv = newStickers.get(mac);
							// When both exist, the pending sticker replaces the local one as the
							// device whose advname broadcast is updated.
							if ( newDv != null ) {
								newDv.setLocalName(name);
								dv = newDv;
							}


							if ( dv != null )
								updateAdvnameBroadcast(dv.getLeSnfDevice());
						} catch (Exception e) {
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			err = getContext().getResources().getString(R.string.Connection_error);
		}
		return err;
	}

	/**
	 * Upper-case hex, two digits per byte, no separators; %02X on a negative Byte still prints
	 * just its two digits, so 0xFF gives "FF".
	 */
	private String hexDump(byte[] ba) {
		StringBuffer result = new StringBuffer();
		for (byte b : ba)
			result.append(String.format("%02X", b));
		return result.toString();
	}

	public Hashtable<String, RegisteredSticker> getRegisteredStickers() {
		return registeredStickers;
	}

	public Hashtable<String, UiDevice> getLocalStickers() {
		return localStickers;
	}

	public Hashtable<String, UiDevice> getNewStickers() {
		return newStickers;
	}

	/**
	 * Returns null until initLocator has run.
	 */
	public Location getLocation() {
		if (locator == null) {
			return null;
		}
		return locator.getLocation();
	}

	public void initLocator(Context context) {
		locator = new Locator(context.getApplicationContext());
	}

	public void finishLocator() {
		if (locator != null) {
			locator.finish();
		}
	}

	/**
	 * Records the counter on the device and in preferences; with startTapAlert set it opens
	 * TapAlertDialog with FLAG_ACTIVITY_NEW_TASK, which Android requires when starting an activity
	 * from a non-activity context.
	 */
	void ringTapRing(LeDevice dev, int tapCounter, boolean startTapAlert) {
		/*
		 *  TAP-Alert
		 */
		Log.e("T4","TAP-ALERT");

		((LeSnfDevice)dev).mTapCounter = tapCounter;
		
		Singleton.getInstance().saveTapCounter(dev, tapCounter);
		
		if (startTapAlert) {
			Intent alarmIntent = new Intent(Intent.ACTION_MAIN);
			alarmIntent.setClass(Singleton.getInstance().getContext(), TapAlertDialog.class);
			alarmIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			Singleton.getInstance().getContext().startActivity(alarmIntent);				
		}
	}
	
	/**
	 * Returns false when no usable key is found or the decrypted block fails the advname check,
	 * and true otherwise, even when decryption threw.
	 */
	boolean updateTapCounter(LeDevice dev, byte[] rec) {
		Log.e("T1","TapCounter");
		
		// Keys are loaded lazily from the registered sticker, split 16 and 8 bytes as in
		// updateAdvnameBroadcast.
		if ( (((LeSnfDevice)dev).mAdvertisementKey == null) || (((LeSnfDevice)dev).mAdvnameKey == null)) {
			
			RegisteredSticker stk = registeredStickers.get(dev.getBtDevice().getAddress());
			if (stk == null)
				return false;
			if (stk.key == null)
				return false;
			if (stk.key.length != 24)
				return false;
			
			((LeSnfDevice)dev).mAdvertisementKey = new byte[16];
			((LeSnfDevice)dev).mAdvnameKey = new byte[8];
			System.arraycopy(stk.key, 0, ((LeSnfDevice)dev).mAdvertisementKey, 0, 16);
			System.arraycopy(stk.key, 16, ((LeSnfDevice)dev).mAdvnameKey, 0, 8);
		}				

		logData("Raw: ", rec, 0, rec.length, true);

        // Bytes 2..25 of the packet are read as 24 Base64 characters, which decode to at most 18
        // bytes; only the first 16 are used as one AES block.
        String str64 = new String (Arrays.copyOfRange(rec, 2, 26));
		Log.e("T1", "B64: " + str64);
		byte[] decodedString = Base64.decode(str64, Base64.DEFAULT);

        byte[] trimedKey = ((LeSnfDevice)dev).mAdvertisementKey;
     
        SecretKeySpec ks = new SecretKeySpec(trimedKey, "AES/ECB/NoPadding");
        int tapCounter = -1;

        try{
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, ks);

            // On any exception below, tapCounter stays -1 and no alert logic runs.
            byte[] outb = cipher.doFinal(Arrays.copyOfRange(decodedString, 0, 16));                        
            
            // The second half of the decrypted block must match the advname key
            if (!Arrays.equals(((LeSnfDevice)dev).mAdvnameKey, Arrays.copyOfRange(outb, 8, 16))) {
				Log.e("Err", "Advname ID mismatch");

            	return false;
            }
            
            // Byte 3 of the plaintext, read unsigned, is the counter, so it ranges 0 to 255.
            tapCounter = outb[3] & 0xFF;
    		Log.e("T3","Tap: " + tapCounter);
            logData("Decode Val: ", outb, 0, outb.length, false);
        }
        catch(Exception e){
            e.printStackTrace();
        }
        
        // On first sighting (device counter -1) the count is only recorded; afterwards any change,
        // up or down, opens the alert. Example: stored 4, new 5 gives an alert; stored -1, new 5
        // only saves 5.
        if (tapCounter != -1) {
 			if (((LeSnfDevice)dev).mTapCounter == -1) {
 				ringTapRing(dev, tapCounter, false);
 			} else {
 				if (tapCounter != ((LeSnfDevice)dev).mTapCounter) {
 					ringTapRing(dev, tapCounter, true);
 				}
 			}
        }
  
        return true;
	}

	/**
	 * Every packet goes through the tap-counter check first and its result is ignored; only
	 * packets starting with mRemoteLocationNameHeader are submitted, with the current location,
	 * which may be null.
	 */
	public void updateAdvertisementName(LeDevice dev, byte[] rec) {
		
		String packet = new String(rec);
		String address = dev.getBtDevice().getAddress();
		
		updateTapCounter(dev, rec);
		
		Location loc = Singleton.getInstance().getLocation();

		if (packet != null && packet.startsWith(mRemoteLocationNameHeader)) {
			NetworkInterface.getInstance().submitLocation(address, packet, loc);
		}
	}

	public void updateLocalLocation(String address) {
		Location loc = Singleton.getInstance().getLocation();
		if (loc == null) {
			return;
		} else {
			RegisteredSticker stk = registeredStickers.get(address);
			// Only a newer fix overwrites the stored position: a fix timed 1000 replaces a stored
			// 900 but not a stored 1000.
			if (stk != null && loc.getTime() > stk.timeStamp) {
				stk.latitude = loc.getLatitude();
				stk.longitude = loc.getLongitude();
				stk.timeStamp = loc.getTime();
			}
		}
	}

	/**
	 * Returns the lowest-numbered default name not used by any local or pending sticker; with
	 * numbers 1 and 3 taken it returns number 2.
	 */
	public String findGoodName() {
		int i = 1;
		while(true) {
			boolean ok = true;
			Enumeration<UiDevice> devs = localStickers.elements();
			while(ok && devs.hasMoreElements()) {
				UiDevice dev = devs.nextElement();
				if (dev.getLocalName().equals("StickNFind " + i)) {
					ok = false;
				}
			}
			if (ok) {
				devs = newStickers.elements();
				while(ok && devs.hasMoreElements()) {
					UiDevice dev = devs.nextElement();
					if (dev.getLocalName().equals("StickNFind " + i)) {
						ok = false;
					}
				}
			}
			if (ok) {
				return "StickNFind " + i;
			}
			i++;
		}
	}

	

	public static Singleton getInstance() {
		return SingletonHolder.INSTANCE;
	}

	/**
	 * Returns false while any local sticker reports isLeash, isFindIt or isFirmwareLoadActive.
	 */
	public boolean isSafeToFinish() {
		Enumeration<UiDevice> devs = getInstance().getLocalStickers().elements();
		while(devs.hasMoreElements()) {
			UiDevice dev = devs.nextElement();
			if (dev.isLeash() || dev.isFindIt() || dev.isFirmwareLoadActive()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Clears all sticker tables and the account, so isLoggedIn turns false; saved preferences, the
	 * locator and fragment references are left as they are.
	 */
	public void reset() {
		localStickers.clear();
		newStickers.clear();
		registeredStickers.clear();
		mUsername = null;
		mLoginToken = null;
	}

}
