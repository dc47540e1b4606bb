/*
 * Keeps the app-side state of one tracked sticker, keyed by its address: its display name, alert
 * tone, last-seen time, RSSI filter, and the linked SDK device that supplies temperature, battery
 * and tap count. Two alarm modes are driven by periodic tick calls. leashTick keeps a connection
 * open and raises an alarm when the sticker goes unseen too long. findItTick raises an alarm once
 * a scanned-for sticker is seen again. Both read mLastSeen, which the RSSI updates and markSeenNow
 * refresh, and report through a dialog when the activity is visible or a notification otherwise.
 * Settings are loaded from the "Devices" preferences in the constructor, and commit and
 * removeFromPref write or erase them on background threads.
 */
package com.calsavex.sticknfind.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.widget.Toast;

import com.calsavex.sticknfind.sdk.LeSnfDevice;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class UiDevice{
	/**
	 * Readings equal to this value count as no reading: updateRSSI still refreshes the last-seen
	 * time but keeps them out of the filter.
	 */
	public static final int BAD_RSSI_DEFAULT_REPORTING_VALUE = 99;
	public static final int DEVICE_FLAG_NEW_MFG_DATA = 128; // 0x80 the 7th bit
	/**
	 * isCloseEnoughToPair needs a filtered RSSI strictly above this, so -55 passes while -60 or
	 * -65 fail.
	 */
	public static final int PAIR_THRESHOULD = -60;

	/**
	 * requestRegisterationStatus starts a server check only while the status is NONE.
	 */
	public static enum RegisterationStatus{
		REGISTERED,
		CHECKING,
		NONE,
		NOT_REGISTERED
	};
	
	private String mAddress;
	private String mName;
	private Dialog mFindItDialog;
	private Dialog mLeashDialog;
	private Dialog mLeashLateDialog;
	private boolean mIsFindit= false;
	private boolean mWasFound = false;
	private Uri mAlertRingToneURI =null;
	/**
	 * Label for the chosen alert tone; it stays "Default" until a stored or set tone replaces it.
	 */
	private String mAlertRingtoneName = "Default";
	/**
	 * Millisecond time of the last sighting; 0 means never seen, so the freshness checks fail
	 * until the first update.
	 */
	private long mLastSeen = 0;

	//leash attributes
	private int mWhereToLeash = 0;
	private boolean mIsLeash = false;
    private boolean mIsNowLeashed = false;
    private boolean mIsLeashAlerted = false;
    /**
     * Long.MAX_VALUE means no connect attempt is being timed; now minus this value is then
     * negative, so isLeashConnectionLate stays false.
     */
    private long mLatestLeashConnectTrialStartTime = Long.MAX_VALUE;
    private boolean mIsLeashBeepPlayed = false;
    /**
     * Milliseconds without a sighting before the leash alarm fires; 90000 is 90 s.
     */
    private long mLeashOffTime = 90000;
    private boolean mIsOnRadar = false;
    private MediaPlayer mLeashMediaPlayer = null;
    private MediaPlayer mFinditMediaPlayer = null;
    private Vibrator mVibrator;

    /**
     * Smooths RSSI samples and yields the distance and absolute RSSI this class reports.
     */
    public Filter mFilter = new Filter();
    
    private LeSnfDevice mLeSnfDevice;
    
    private RegisterationStatus registerationStatus = RegisterationStatus.NONE;
    private boolean isRegisterationAlerted = false;
    
	/**
	 * The name comes from the registered sticker list first, then the stored "Name_" key, then a
	 * generated name, each step only if the previous one gave null or empty.
	 */
	public UiDevice(String addr) {
		mAddress= addr;
		SharedPreferences mPrefs = Singleton.getInstance().getContext().getSharedPreferences("Devices", Activity.MODE_PRIVATE);
		RegisteredSticker stk = Singleton.getInstance().getRegisteredStickers().get(addr);
		if (stk!=null) {
			this.mName = stk.name;
		}
		if ((this.mName==null) || (this.mName.isEmpty())) {
			mName = mPrefs.getString("Name_"+addr, null);	
		}
		if ((this.mName==null) || (this.mName.isEmpty())) {
			mName = Singleton.getInstance().findGoodName();			
		}
		// A tone label is read only when a tone URI is stored; if its key is missing, the label
		// becomes null instead of "Default".
		String str  = mPrefs.getString("AlertTone_"+addr, null);
		if (str!=null) {
			mAlertRingToneURI= Uri.parse(str);
			mAlertRingtoneName = mPrefs.getString("AlertToneName_"+addr, null) ;				
		}
		isRegisterationAlerted = mPrefs.getBoolean("RegisterationAlerted_"+addr, false);
		
	}
	
	public LeSnfDevice getLeSnfDevice() {
		return mLeSnfDevice;
	}
	
	public void setLeSnfDevice(LeSnfDevice d) {
		mLeSnfDevice=d;
	}	
	
	public String getLocalName() {return mName;}
	public void setLocalName(String x) { this.mName = x;}
	public String getMacAddress() {return mAddress;}
	public void setMacAddress(String x) {mAddress = x;}
	/**
	 * Temperature, battery and tap count return -1 while no SDK device is linked, and
	 * setTapCounter does nothing then.
	 */
	public int getTemperature() {
		return (mLeSnfDevice == null ? -1 : mLeSnfDevice.mTemperature);
	}
	
	public int getBattery() {
		return (mLeSnfDevice == null ? -1 : mLeSnfDevice.mBatteryLevel);
	}
	
	public void setTapCounter(int c) {
		if (getLeSnfDevice() != null) {
			getLeSnfDevice().mTapCounter = c;
		}
	}
	
	public int getTapCounter() {
		return getLeSnfDevice() == null ? -1 : getLeSnfDevice().mTapCounter;
	}

	// radar
	public void putOnRadar() { mIsOnRadar = true;}
	public void removeFromRadar() { mIsOnRadar = false;}
	public boolean isOnRadar() { return mIsOnRadar;}
	public void markSeenNow() { 
		this.mLastSeen  =  System.currentTimeMillis(); 
	}
	
	/**
	 * True when the last sighting is at most seen ms old; a null argument fails on unboxing.
	 */
	public boolean isSeenWithin(Long seen){ 
		long diff = System.currentTimeMillis() - mLastSeen;
		if (diff<=seen) return true;
		else return false;
	}

	public  void setWhereToLeash (int x) {
		mWhereToLeash = x;
	}
	
	public  int getWhereToLeash ( ) {
		return mWhereToLeash ;
	}
	
	public  boolean isLeash ( ) {
		return mIsLeash ;
	}
	
	/**
	 * Calls made while already leashed do nothing. All leash flags reset before starting. On SDK
	 * 18 the sticker is watched by scanning and counted as leashed at once. On other versions a
	 * connection is requested, and leashTick marks the sticker leashed once it is connected with
	 * an active sync feed.
	 */
	public void startLeash() {
		if (!mIsLeash) {
			mIsLeash = true;
			mIsNowLeashed = false;
			mIsLeashBeepPlayed = false;
			mIsLeashAlerted = false;
			mLatestLeashConnectTrialStartTime = Long.MAX_VALUE;	
			if (Build.VERSION.SDK_INT ==18) { 
				Singleton.getInstance().getServiceMainHandler().startScan(0,this);
				mIsNowLeashed = true;				
			} else {
				Singleton.getInstance().getServiceMainHandler().connect(this);
				Singleton.getInstance().getRadarFragment().bringToVisualFocus(this);
			}
		}
	}
	
	/**
	 * Undoes the scan or connection that startLeash made in the same SDK branch, so the version
	 * check must match startLeash.
	 */
	public void stopLeash() {
		if (mIsLeash) {
			mIsLeash = false;
			mIsNowLeashed = false;
			mIsLeashBeepPlayed = false;
			mIsLeashAlerted = false;
			mLatestLeashConnectTrialStartTime = Long.MAX_VALUE;	
			if (Build.VERSION.SDK_INT ==18) { 
				Singleton.getInstance().getServiceMainHandler().stopScan(0,this);
			} else {
				Singleton.getInstance().getServiceMainHandler().disconnect(this);
				Singleton.getInstance().getRadarFragment().removeFromVisualFocus(this);					
			}
		}
	}

	/**
	 * Exceptions are ignored, so this can be called when nothing is playing or no vibrator has
	 * been fetched.
	 */
	public void stopLeashRingTone() {
		try {
			if (mLeashMediaPlayer != null) {
				mLeashMediaPlayer.setLooping(false);
				mLeashMediaPlayer.stop();
				mLeashMediaPlayer.release();
			}
		} catch (Exception e) {}
		try {
			mVibrator.cancel();
		} catch (Exception e) {}
	}
	
	/**
	 * Any earlier leash dialog is cancelled first so only one stays open. The new dialog is built
	 * on the UI thread, and its Dismiss button also silences the alarm tone and vibration.
	 */
	private void showLeashDialog(final String message) {
		try {
			mLeashDialog.cancel();
		} catch (Exception e) {}

		try {
			Singleton.getInstance().getActivity().runOnUiThread(new Runnable() {
				public void run() {
					mLeashDialog = new AlertDialog.Builder(Singleton.getInstance().getActivity())
					.setTitle(R.string.StickNFind_Alert)
					.setMessage(message)
					.setNeutralButton(R.string.Dismiss, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							stopLeashRingTone();
							dialog.cancel();
						}
					})	
					.show();
				}
			});
		} catch (Exception e) {}
	}

	/**
	 * Dismissing this dialog leaves sound alone, since it only reports a slow connection.
	 */
	private void showLeashLateDialog() {
		try {
			mLeashLateDialog.cancel();
		} catch (Exception e) {}

		try {
			Singleton.getInstance().getActivity().runOnUiThread(new Runnable() {
				public void run() {
					mLeashLateDialog = new AlertDialog.Builder(Singleton.getInstance().getActivity())
					.setTitle(R.string.StickNFind_Alert)
					.setMessage(R.string.Leashing_is_not_going_smooth)
					.setNeutralButton(R.string.Dismiss, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					})	
					.show();
				}
			});
		} catch (Exception e) {}
	}
	
	
	private void dismissLeashDialog() {
		try {
			mLeashDialog.cancel();
		} catch (Exception e){}
	}

	private void dismissLeashLateDialog() {
		try {
			mLeashLateDialog.cancel();
		} catch (Exception e){}
	}
	
	/**
	 * Called periodically while leashed. The first half tracks the connection: a missing
	 * connection is requested again on every tick, and once an attempt has been timed past 45 s
	 * the beep and the late dialog fire once. The second half checks range by the last-seen time.
	 */
	public void leashTick() {
		if (!mIsLeash) return;
		if (!((mLeSnfDevice != null) && mLeSnfDevice.isConnected() && getLeSnfDevice().isSyncFeedActive())) {
			Singleton.getInstance().getServiceMainHandler().connect(this);
			// Lateness is checked before the trial start is recorded, so the first failing tick
			// only stamps the time and the warning comes at least 45 s later.
			if (isLeashConnectionLate()) {
				if (!mIsLeashBeepPlayed) {
					mIsLeashBeepPlayed= true;
					playLeashNotCreatedBeep();

					try {
						Singleton.getInstance().getActivity().runOnUiThread(new Runnable() {
							public void run() {
							try {
								showLeashLateDialog();
								Toast.makeText(Singleton.getInstance().getActivity(),  R.string.Leashing_is_not_going_smooth, Toast.LENGTH_SHORT).show();
							} catch (Exception e) {}
							}
						});
					} catch (Exception e) {}
				}
			}
			if (mLatestLeashConnectTrialStartTime== Long.MAX_VALUE) {
				mLatestLeashConnectTrialStartTime = System.currentTimeMillis();
			}
		} else {
			mLatestLeashConnectTrialStartTime = Long.MAX_VALUE;	
			mIsNowLeashed = true;
			// Marking the beep as played keeps a later drop of the connection from raising the
			// late warning until the leash is restarted.
			mIsLeashBeepPlayed = true;
			dismissLeashLateDialog(); 
		}
		// Example: with the default 90000 ms, a sticker last seen 100 s ago triggers the alarm,
		// and mIsLeashAlerted keeps later ticks from playing it again.
		if ((System.currentTimeMillis() - mLastSeen)> mLeashOffTime) {
			if (mIsNowLeashed && !mIsLeashAlerted ) {
				mIsLeashAlerted = true;
				playLeashTone();
				vibrate();
				try {
					if ((Singleton.getInstance().getActivity()!= null) && (Singleton.getInstance().getActivity().isVisible())) {
						showLeashDialog(getLocalName()+": "+Singleton.getInstance().getContext().getResources().getString(R.string.Out_of_range));
					} else {
						Singleton.getInstance().getServiceMainHandler().showNotification(
								Singleton.getInstance().getContext().getResources().getString(R.string.StickNFind_Alert), 
								getLocalName()+": "+Singleton.getInstance().getContext().getResources().getString(R.string.Out_of_range));
					}
				} catch (Exception e){}
			}
		} else {
			// Back in range, the alert is re-armed and any alarm still sounding is silenced.
			mIsLeashAlerted = false;
			stopLeashRingTone();
			dismissLeashDialog();
		}
	}
	
	/**
	 * The off time is stored in ms but exposed in seconds: setLeashOffTime(30) stores 30000 and
	 * getLeashOffTime returns 30.
	 */
	public long getLeashOffTime(){ return mLeashOffTime/1000;}
	public void setLeashOffTime(int threashould) { this.mLeashOffTime = 1000*threashould; }	
	
	/**
	 * Plays the chosen tone, or the system alarm default, looping on the alarm stream until
	 * stopLeashRingTone.
	 */
	private void playLeashTone() {
		Uri tmp;
		tmp = mAlertRingToneURI;
		if (tmp==null) {
			tmp = RingtoneManager.getDefaultUri(AudioManager.STREAM_ALARM);
		} 
		try {
			mLeashMediaPlayer = new MediaPlayer();
			mLeashMediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
			mLeashMediaPlayer.setDataSource(Singleton.getInstance().getContext(), tmp);
			mLeashMediaPlayer.prepare();
			mLeashMediaPlayer.setLooping(true);
			mLeashMediaPlayer.setVolume(1,1); // set volume here
			mLeashMediaPlayer.start();
		} catch (Exception e) {}
	}
	
	/**
	 * The pattern waits 0 ms, then alternates 1 s on and 1 s off; repeat index 1 loops from the
	 * first on-phase until cancel.
	 */
	private void vibrate() {
		try {
			mVibrator.cancel();
		} catch (Exception e) {}

		try {
			mVibrator = (Vibrator) Singleton.getInstance().getContext().getSystemService(Context.VIBRATOR_SERVICE);	
			long[] pattern = {0, 1000, 1000, 1000,1000 };
			mVibrator.vibrate(pattern, 1);
		} catch (Exception e) {}		
	}
	/**
	 * One-shot beep from the app assets; the player releases itself on completion, so no field
	 * holds it.
	 */
	private void playLeashNotCreatedBeep() {
		// get our beep
		AssetFileDescriptor afd;
		try {
			afd = Singleton.getInstance().getContext().getAssets().openFd("beep.mp3");
			MediaPlayer player = new MediaPlayer();
			player.setAudioStreamType(AudioManager.STREAM_ALARM);
			player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			afd.close();
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				public void onCompletion(MediaPlayer mp) {
					mp.release();
				}
			});
			player.prepare();
			player.setVolume(1,1); // set volume here
			player.setLooping(false);
			player.start();
		} catch (Exception e) {}
	}

	/**
	 * True once more than 45000 ms have passed since the recorded connect attempt began.
	 */
	public boolean isLeashConnectionLate() {
		return ((System.currentTimeMillis()-mLatestLeashConnectTrialStartTime)>45000);	
	}
	
	public void setAlertRingToneURI(Uri uri, String name) {
		mAlertRingToneURI = uri;
		mAlertRingtoneName = name;
	}
	
	public Uri getAlertTone() {
		return mAlertRingToneURI;
	}
	
	public String getAlertToneName() {
		return mAlertRingtoneName;
	}
	
	//find it code
	public boolean isFindIt() { return mIsFindit;}
	
	public void stopFindIt() {
		if (mIsFindit) {
			Singleton.getInstance().getServiceMainHandler().stopScan(0,this);
			mIsFindit = false;
			mWasFound = false;
		}
	}
	
	/**
	 * Starts a scan and arms the found alert; calls made while already active do nothing.
	 */
	public void startFindIt() {
		if (!mIsFindit){
			Singleton.getInstance().getServiceMainHandler().startScan(0,this);
			if (!mIsFindit){
				mIsFindit = true;
				mWasFound = false;
			}
		}
	}
	
	/**
	 * Find-it counts the sticker as present if it was seen within the last 60 s.
	 */
	private boolean  isSeenForFindIt() {
		return (System.currentTimeMillis() - mLastSeen <60000);
	}
	private void playFindItTone() {
		Uri tmp;

		tmp = mAlertRingToneURI;
		if (tmp==null) {
			tmp = RingtoneManager.getDefaultUri(AudioManager.STREAM_ALARM);
		} 
		// A non-null player means the tone is already playing, so a second tick starts no other
		// player; stopFinditRingTone clears the field to allow the next play.
		if ( (tmp!=null) && (mFinditMediaPlayer==null)) {
			try {
				mFinditMediaPlayer = new MediaPlayer();
				mFinditMediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
				mFinditMediaPlayer.setDataSource(Singleton.getInstance().getContext(), tmp);
				mFinditMediaPlayer.prepare();
				mFinditMediaPlayer.setLooping(true);
				mFinditMediaPlayer.start();
			} catch (Exception e) {}
		} 
	}
	public void stopFinditRingTone() {
		try {
			if (mFinditMediaPlayer != null) {
				mFinditMediaPlayer.setLooping(false);
				mFinditMediaPlayer.stop();
				mFinditMediaPlayer.release();
				mFinditMediaPlayer = null;
				}
		} catch (Exception e) {}
	}
	
	private void showFindItDialog() {
		try {
			mFindItDialog.cancel();
		} catch (Exception e) {}

		try {
			Singleton.getInstance().getActivity().runOnUiThread(new Runnable() {
				public void run() {
					mFindItDialog = new AlertDialog.Builder(Singleton.getInstance().getActivity())
					.setTitle(R.string.StickNFind_Alert)
					.setMessage(getLocalName() + ": "+ Singleton.getInstance().getContext().getResources().getString(R.string.Your_sticker_has_been_found))
					.setNeutralButton(R.string.Dismiss, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							stopFinditRingTone();
							dialog.cancel();
						}
					})	
					.show();
				}
			});
		} catch (Exception e) {}
	}

	private void dismissFindItDialog() {
		try {
			mFindItDialog.cancel();
		} catch (Exception e){}
	}
	
	/**
	 * Acts on changes of mWasFound. The first tick that sees the sticker plays the tone and shows
	 * the dialog or a notification. The first tick after 60 s unseen stops the tone, closes the
	 * dialog and shows a toast. Ticks in between change nothing.
	 */
	public void findItTick() {
		if (!mIsFindit) return;
		if (isSeenForFindIt()){
			if (!mWasFound) {
				mWasFound = true;
				playFindItTone();
				try {
					if ((Singleton.getInstance().getActivity()!= null) && (Singleton.getInstance().getActivity().isVisible())) {
						showFindItDialog();
					} else {
						Singleton.getInstance().getServiceMainHandler().showNotification(
								Singleton.getInstance().getContext().getResources().getString(R.string.StickNFind_Alert), 
								getLocalName()+": "+Singleton.getInstance().getContext().getResources().getString(R.string.Your_sticker_has_been_found));
					}
				} catch (Exception e){}
			}
			
		} else {
			if (mWasFound) {
				mWasFound= false;
				stopFinditRingTone();
				dismissFindItDialog(); 
				try {
					Singleton.getInstance().getActivity().runOnUiThread(new Runnable() {
						public void run() {
							try {
							Toast.makeText(Singleton.getInstance().getActivity(), 
							getLocalName()+": "+Singleton.getInstance().getContext().getResources().getString(R.string.no_more_in_range), Toast.LENGTH_LONG).show();
							} catch (Exception e) {}
						}});		
				} catch (Exception e) {}
			}
		}
	}
	
	/**
	 * Needs both a strong filtered signal and a sighting under 5 s old: RSSI -50 seen 2 s ago
	 * passes, while the same RSSI seen 6 s ago fails.
	 */
	public boolean isCloseEnoughToPair() {
		if (mFilter.getAbsoluteRssi()>PAIR_THRESHOULD) {
			if ((System.currentTimeMillis()- mLastSeen) < 5000) {
				return true;
			}
		}
		return false;
	}
	
	public float getDistance() {
		return mFilter.getDistance();
	}
	
	public float getAbsoluteRssi() {
		return mFilter.getAbsoluteRssi();
	}

	/**
	 * Every call counts as a sighting, even with a bad reading, and then reports this address to
	 * the location update.
	 */
	public void updateRSSI(int rssi, int rssiMsCharFlags) {
		mLastSeen  =  System.currentTimeMillis(); 
		if (rssi!=BAD_RSSI_DEFAULT_REPORTING_VALUE) {
			mFilter.updateRSSI(rssi, rssiMsCharFlags);
		}
		Singleton.getInstance().updateLocalLocation(mAddress);
	}
	
	public void updateRssiWithPacketCounter(int rssi, int rssiMsCharFlags, int packetCounter) {
		
		mLastSeen = System.currentTimeMillis();
		if ( rssi!=BAD_RSSI_DEFAULT_REPORTING_VALUE)
			mFilter.updateRSSI(rssi,  rssiMsCharFlags);
		
		Singleton.getInstance().updateLocalLocation(mAddress);
	}
	
	/**
	 * Runs on a new thread so the caller never waits. The address is added as slot N of the "Mac"
	 * list, with NDevices raised by one, only if no existing slot holds it, so repeated commits
	 * add no duplicate.
	 */
	public void commit() {
		Thread t  = new Thread(new Runnable() {
			public void run() {
				try {
					SharedPreferences mPrefs = Singleton.getInstance().getContext().getSharedPreferences("Devices", Activity.MODE_PRIVATE);
					Editor editor = mPrefs.edit();
					int N  = mPrefs.getInt("NDevices", 0);
					boolean isThere = false;
					for (int i=0;i<N;i++) {
						String mac = mPrefs.getString("Mac"+i, null);
						if (mac.equals(mAddress)) {
							isThere = true;
							break;
						}
					}
					if (!isThere) {
						editor.putInt("NDevices", N+1);
						editor.putString("Mac"+N, mAddress);
					}
					editor.putString("Name_"+mAddress, getLocalName());
					try {
						// With no chosen tone, getAlertTone() is null and the catch skips only
						// this key.
						editor.putString("AlertTone_"+mAddress, getAlertTone().toString());
					} catch (Exception e) {}
					try {
						editor.putString("AlertToneName_"+mAddress, getAlertToneName());
					} catch (Exception e) {}
					try {
						editor.putBoolean("RegisterationAlerted_"+mAddress, isRegisterationAlerted);
					} catch (Exception e) {}
					editor.commit();
				} catch (Exception e) {}
			}
		});
		t.start();
	}
	
	/**
	 * Rewrites the address list compactly: every old slot is removed, then the kept addresses are
	 * written back from 0. Example: Mac0=A, Mac1=B, Mac2=C minus B leaves NDevices 2, Mac0=A,
	 * Mac1=C. A later put on the same key overrides the earlier remove in one editor.
	 */
	public void removeFromPref() {
		Thread t  = new Thread(new Runnable() {
			public void run() {
				try {
					SharedPreferences mPrefs = Singleton.getInstance().getContext().getSharedPreferences("Devices", Activity.MODE_PRIVATE);
					Editor editor = mPrefs.edit();
					int N  = mPrefs.getInt("NDevices", 0);
					Vector<String>  macs = new Vector<String>();
					for (int i=0;i<N;i++) {
						String mac = mPrefs.getString("Mac"+i, null);
						if (mac!=null) {
							if (!mac.equals(mAddress)) {
								macs.add(mac);
							}
						}
						editor.remove("Mac"+i);
					}
					editor.putInt("NDevices", macs.size());
					for (int i=0;i<macs.size();i++){
						editor.putString("Mac"+i, macs.get(i));
					}
					// Clears each per-device key stored under this address.
					editor.remove("Name_"+mAddress);
					editor.remove("LeashTone_"+mAddress);
					editor.remove("FinditTone_"+mAddress);
					editor.remove("LeashToneName_"+mAddress);
					editor.remove("FinditToneName_"+mAddress);
					editor.remove("AlertTone_"+mAddress);
					editor.remove("AlertToneName_"+mAddress);
					editor.remove("IsSecured_"+mAddress);
					editor.remove("RegisterationAlerted_"+mAddress);
					editor.commit();
				} catch (Exception e) {}
			}
		});
		t.start();
	}
	
	public RegisterationStatus getRegisterationStatus() {
		return registerationStatus;
	}
	
	public boolean isRegisterationAlerted() {
		return isRegisterationAlerted;
	}

	/**
	 * Persists the flag at once through commit.
	 */
	public void setIsRegisterationAlerted(boolean val) {
		isRegisterationAlerted = val;
		commit();
	}

	
	public void setRegisterationStatus(RegisterationStatus s) {
		registerationStatus = s;
	}
	
	/**
	 * Runs only with a linked device that has an id and no status yet. The status is set before
	 * the request, so further calls skip. The thread then overwrites it only on a "success" reply.
	 */
	public void requestRegisterationStatus() {
		if ( (mLeSnfDevice!=null) && (mLeSnfDevice.mDeviceId!= null) &&
		     (registerationStatus==RegisterationStatus.NONE)) {
			
			registerationStatus = RegisterationStatus.REGISTERED;
			Thread t = new Thread(new Runnable() {
				public void run() {
					try {
						String id =  "";
						// Builds the id from the first 14 bytes, each masked to 0..255 and turned
						// into one char.
						for (int i =0;i<14;i++) {
							id  += (char)(mLeSnfDevice.mDeviceId[i]&0xff);
						}
						List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
					    nameValuePairs.add(new BasicNameValuePair("id", id));

						String res = NetworkInterface.getInstance().execute("https://api.tracker.example/app/check_sticker_registered.php", nameValuePairs);
						JSONObject jsonObj = new JSONObject(res);
						String status = jsonObj.getString("status");

						if (status.equals("success")) {
							// A message of "1" means registered; any other value marks the sticker
							// as not registered.
							boolean isRegistered = (jsonObj.getString("message").equals("1"));
							if (isRegistered) {
								registerationStatus = RegisterationStatus.REGISTERED;
							} else {
								registerationStatus = RegisterationStatus.NOT_REGISTERED;							
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			t.start();
		
		}
	}
	
	/**
	 * Returns false while no SDK device is linked.
	 */
	public boolean isFirmwareLoadActive() {
		return (mLeSnfDevice==null?false:mLeSnfDevice.isFirmwareLoadActive());
	}
}
