/*
 * Registers a sticker with the server and, on success, writes the returned key to the device and
 * records the sticker locally. The constructor shows the layout, then starts a worker thread that
 * posts the device's details through requestData, checks the reply and sends the two key parts
 * through the service handler. Results reach the screen only through setResultMessage, which
 * switches to the UI thread, removes the progress bar and relabels the cancel button as OK.
 */
package com.calsavex.sticknfind.android;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.location.Location;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class RegisterStickerDialog extends Dialog {

	private Button cancelButton = null;
	private ProgressBar pb = null;
	private TextView resultTV = null;

	private Activity activity = null;

	/**
	 * The registration request starts as soon as the dialog is constructed, before and regardless
	 * of show().
	 */
	public RegisterStickerDialog(Activity context, final UiDevice dev) {
		super(context);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		setContentView(R.layout.register_sticker_layout);

		this.activity = context;

		cancelButton = (Button) findViewById(R.id.cancelButton);
		pb = (ProgressBar) findViewById(R.id.progressBar);
		resultTV = (TextView) findViewById(R.id.resultTV);

		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				try {
					dismiss();
				} catch (Exception e) {
				}
			}
		});

		new Thread(new Runnable() {

			@Override
			public void run() {

				try {
					// requestData returns null when there is no device or the request failed. The
					// JSONObject constructor then throws, and the catch reports a connection
					// error.
					JSONObject jsonObj = new JSONObject(requestData(dev));

					String status = jsonObj.getString("status");
					String message = jsonObj.getString("message");

					if (status.equals("success")) {
						// On success the message field carries the key as text, and its ASCII
						// bytes must number exactly 24.
						byte[] mRemoteLocationKey = message.getBytes("US-ASCII");

						if (mRemoteLocationKey.length != 24) {
							setResultMessage(R.string.We_encounterd_a_security_issue_Invalid_key, Color.RED);
							return;
						}

						dev.commit();

						// Bytes 0–15 go to setBoradcastKey and bytes 16–23 go to
						// enableRemoteTracking.
						Singleton.getInstance().getServiceMainHandler().setBoradcastKey(dev.getLeSnfDevice(),
								Arrays.copyOfRange(mRemoteLocationKey, 0, 16));
						Singleton.getInstance().getServiceMainHandler().enableRemoteTracking(dev.getLeSnfDevice(),
								Arrays.copyOfRange(mRemoteLocationKey, 16, 24));

						try {
							// Fixed 3-second pause before the connection check; an interrupt only
							// ends the wait early.
							Thread.sleep(3000);
						} catch (Exception e) {
						}

						// The local record and REGISTERED status are saved only while the device
						// is connected with its sync feed active. By then the key writes above
						// have already been issued.
						if (dev.getLeSnfDevice().isConnected() && dev.getLeSnfDevice().isSyncFeedActive()) {
							Location loc = Singleton.getInstance().getLocation();

							// -200 lies outside every valid latitude and longitude and marks "no
							// position"; a timestamp of 0 does the same.
							double lat = -200;
							double lng = -200;
							long timeStamp = 0;

							if (loc != null) {
								lat = loc.getLatitude();
								lng = loc.getLongitude();
								timeStamp = loc.getTime();
							}

							// Stored under the MAC address with the first 14 device-id bytes and
							// the full 24-byte key; trackable is true, lost and personal are
							// false.
							Singleton.getInstance().getRegisteredStickers().put(
									dev.getMacAddress(),
									new RegisteredSticker(dev.getMacAddress(), dev.getLocalName(),
											Arrays.copyOfRange(dev.getLeSnfDevice().mDeviceId, 0, 14), mRemoteLocationKey, true, false, false, lat, lng, timeStamp));

							dev.setRegisterationStatus(UiDevice.RegisterationStatus.REGISTERED);
							setResultMessage(R.string.Sticker_has_been_registered, Color.DKGRAY);
						} else {
							setResultMessage(R.string.Sticker_is_disconnected_Please_reconnect_and_try_again,
									Color.RED);
						}
					} else {
						setResultMessage(message, Color.RED);
					}

				} catch (Exception e) {
					e.printStackTrace();
					setResultMessage(R.string.Connection_error, Color.RED);
				}

			} // run
		}).start();

	}

	/**
	 * Turns each device-id byte into a char from 0 to 255, so byte -1 becomes char 255. Returns
	 * null when there is no device.
	 */
	private String requestData(UiDevice dev) throws Exception {
		if (dev == null || dev.getLeSnfDevice() == null)
			return null;

		String id = "";

		for (int i = 0; i < dev.getLeSnfDevice().mDeviceId.length; i++)
			id += (char) (dev.getLeSnfDevice().mDeviceId[i] & 0xFF);

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("username", Singleton.getInstance().getUsername()));
		nameValuePairs.add(new BasicNameValuePair("login_token", Singleton.getInstance().getLoginToken()));
		nameValuePairs.add(new BasicNameValuePair("id", id));
		nameValuePairs.add(new BasicNameValuePair("name", dev.getLocalName()));
		nameValuePairs.add(new BasicNameValuePair("mDeviceFlags", "" + dev.getLeSnfDevice().mDeviceFlags));
		nameValuePairs.add(new BasicNameValuePair("DEVICE_FLAG_NEW_MFG_DATA", "128"));

		Location loc = Singleton.getInstance().getLocation();

		if (loc != null) {
			nameValuePairs.add(new BasicNameValuePair("latitude", "" + loc.getLatitude()));
			nameValuePairs.add(new BasicNameValuePair("longitude", "" + loc.getLongitude()));
			// time_stamp is the current time in seconds, not the location's own fix time.
			nameValuePairs.add(new BasicNameValuePair("time_stamp", ""
					+ (System.currentTimeMillis() / 1000)));
		}

		return NetworkInterface.getInstance().execute("https://locate.tracker.example/app/register_sticker.php",
				nameValuePairs);
	}

	/**
	 * On a repeat call pb is already detached, so getParent is null and the caught exception skips
	 * the removal.
	 */
	private void setResultMessage(final int message, final int color) {
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				try {
					((ViewGroup) pb.getParent()).removeView(pb);
				} catch (Exception e) {
				}

				resultTV.setTextColor(color);
				resultTV.setText(message);

				cancelButton.setText("OK");
			}
		});
	}

	private void setResultMessage(final String message, final int color) {
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				try {
					((ViewGroup) pb.getParent()).removeView(pb);
				} catch (Exception e) {
				}

				resultTV.setTextColor(color);
				resultTV.setText(message);

				cancelButton.setText("OK");
			}
		});
	}

}
