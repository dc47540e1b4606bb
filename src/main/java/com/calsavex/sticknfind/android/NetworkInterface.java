/*
 * Queues per-sticker locations in a shared table and posts them to a server in the background,
 * together with the user's own position. It also fetches server-held sticker locations and merges
 * them into the registered stickers. submitLocation fills sendHash, which sendLocations drains on
 * a worker thread. Every request goes through execute, which builds a fresh client with
 * getNewHttpClient, adds a Lang field and returns the body text or null. One shared instance is
 * reached through getInstance and created lazily by the holder class.
 */
package com.calsavex.sticknfind.android;

import android.location.Location;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class NetworkInterface {

	private final static String TAG = "Network Interface";

	/**
	 * Pending fixes are keyed by sticker address, so a newer fix for the same address replaces the
	 * older one until a send succeeds. Hashtable synchronizes each single call.
	 */
	private Hashtable<String, SendEntry> sendHash;

	public NetworkInterface() {
		sendHash = new Hashtable<String, SendEntry>();
	}

	/**
	 * Does nothing when not logged in. Otherwise the work runs on a new thread so the caller never
	 * waits on the network. The queued batch is sent first and the user's own fix second; each is
	 * in its own try, so a failure in one does not stop the other.
	 */
	public void sendLocations(final String username, final String loginToken, final Location userLocation) {

		if (!Singleton.getInstance().isLoggedIn())
			return;

		new Thread(new Runnable() {

			@Override
			public void run() {
				SnfLog.e(TAG, "Start send locations");

				if (!sendHash.isEmpty()) {

					try {

						List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

						// The index suffix groups each sticker's fields: two entries become
						// secret0/lat0/lng0/stamp0 and secret1/lat1/lng1/stamp1.
						int i = 0;

						for (Map.Entry<String, SendEntry> entry : sendHash.entrySet()) {
							// An entry whose fields cannot be read is skipped silently, but i
							// still advances, which leaves a gap in the numbering.
							try {
								nameValuePairs.add(new BasicNameValuePair("secret" + i, entry.getValue().secret));
								nameValuePairs.add(new BasicNameValuePair("lat" + i, "" + entry.getValue().loc.getLatitude()));
								nameValuePairs.add(new BasicNameValuePair("lng" + i, "" + entry.getValue().loc.getLongitude()));
								// Location times are in milliseconds, and dividing by 1000 sends
								// whole seconds, so 123456789 becomes 123456.
								nameValuePairs.add(new BasicNameValuePair("stamp" + i, "" + entry.getValue().loc.getTime() / 1000));
							} catch (Exception e) {
							}

							SnfLog.e(TAG, "entry    " + entry.getKey());

							i++;
						}

						String result = execute("https://locate.tracker.example/app/submit_location.php", nameValuePairs);

						SnfLog.e(TAG, "send locations result: " + result);

						// Any non-null body counts as delivered, whatever it says. When execute
						// fails it returns null, and the entries stay queued for the next call.
						if (result != null)
							sendHash.clear();

					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				SnfLog.e(TAG, "End send locations: ");

				// getAccuracy is a radius in meters, so a 50 m fix is sent and a 1000 m fix is
				// dropped.
				if (userLocation != null && userLocation.getAccuracy() < 800) {
					try {
						SnfLog.e(TAG, "Start send user location");

						List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

						nameValuePairs.add(new BasicNameValuePair("username", username));
						nameValuePairs.add(new BasicNameValuePair("login_token", loginToken));

						nameValuePairs.add(new BasicNameValuePair("latitude", "" + userLocation.getLatitude()));
						nameValuePairs.add(new BasicNameValuePair("longitude", "" + userLocation.getLongitude()));
						nameValuePairs.add(new BasicNameValuePair("time_stamp", "" + userLocation.getTime() / 1000));

						String result = execute("https://locate.tracker.example/app/update_user_location.php",
								nameValuePairs);

						SnfLog.e(TAG, "End send user location: " + result);

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}).start();		
	}

	/**
	 * Takes the session from Singleton rather than from parameters, and updates RegisteredSticker
	 * objects in place on its own thread.
	 */
	public void requestLocations() {
		if (!Singleton.getInstance().isLoggedIn())
			return;

		new Thread(new Runnable() {

			@Override
			public void run() {
				try {

					SnfLog.e(TAG ,"Start receive locations");

					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

					nameValuePairs.add(new BasicNameValuePair("username", Singleton.getInstance().getUsername()));
					nameValuePairs.add(new BasicNameValuePair("login_token", Singleton.getInstance().getLoginToken()));

					// If execute returns null, the JSONObject constructor throws, the outer catch
					// logs it and no sticker is updated.
					JSONObject json = new JSONObject(execute("https://locate.tracker.example/app/request_location.php", nameValuePairs));

					if (json.getString("status").equals("success")) {
						JSONArray jsonArr = json.getJSONArray("items");

						int sz = jsonArr.length();

						for (int i = 0; i < sz; i++) {
							// Each item is parsed inside its own try, so one malformed item does
							// not abort the rest.
							try {
								JSONObject entry = jsonArr.getJSONObject(i);

								double lat = entry.getDouble("lat");
								double lng = entry.getDouble("lng");
								// Server stamps are in seconds; multiplying by 1000 puts them on
								// the same millisecond scale as RegisteredSticker.timeStamp.
								long stamp = entry.getLong("stamp") * 1000;
								JSONArray macArr = entry.getJSONArray("id");

								// The id array must hold exactly 14 values. Only positions 8
								// through 13 are used, which gives 6 bytes.
								if (macArr.length() != 14) {
									SnfLog.e(TAG, "Invalid id retrieved...That is bad");
									continue;
								}

								byte[] bmac = new byte[6];

								// Each JSON number is narrowed to a byte, so values above 127 wrap
								// to negative.
								for (int j = 8; j < macArr.length(); j++)
									bmac[j - 8] = (byte) macArr.getInt(j);

								String id = new String(hexDump(bmac));

								// Reverses the byte order while inserting colons, so
								// "A1B2C3D4E5F6" becomes "F6:E5:D4:C3:B2:A1". This is the form the
								// registered-sticker map is keyed by.
								id = id.substring(10, 12) + ":" + id.substring(8, 10) + ":" + id.substring(6, 8) + ":" + id.substring(4, 6) + ":" + id.substring(2, 4) + ":" + id.substring(0, 2);

								// An id with no matching registered sticker is ignored.
								RegisteredSticker stk = Singleton.getInstance().getRegisteredStickers().get(id);

								if (stk != null) {								
									// Only a strictly newer stamp replaces the stored position, so
									// repeated or older server data never overwrites a fresher
									// reading.
									if (stamp > stk.timeStamp) {
										stk.timeStamp = stamp;
										stk.latitude = lat;
										stk.longitude = lng;
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						SnfLog.e(TAG, "End reciver locations");

					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * A null location is ignored, and a repeated address overwrites its pending entry. Nothing
	 * goes out until sendLocations runs.
	 */
	public void submitLocation(String address, String secret, Location loc) {
		if (loc != null)
			sendHash.put(address, new SendEntry(secret, loc));
	}

	/**
	 * Writes two uppercase, zero-padded hex digits per byte, so {0x0A, (byte) 0xFF} gives "0AFF".
	 * A negative byte prints in its unsigned form.
	 */
	private String hexDump(byte[] ba) {
		StringBuffer result = new StringBuffer();
		for (byte b : ba) {
			result.append(String.format("%02X", b));
		}
		return result.toString();
	}

	/**
	 * Builds a client for each call: HTTP/1.1, UTF-8, plain sockets on port 80 and TLS on 443,
	 * behind a thread-safe connection manager. If any setup step throws, it falls back to a
	 * default client.
	 */
	public HttpClient getNewHttpClient() {
		try {
			SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();
			sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

			HttpParams params = new BasicHttpParams();
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, "UTF-8");
			HttpProtocolParams.setHttpElementCharset(params, "UTF-8");

			SchemeRegistry registry = new SchemeRegistry();
			registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			registry.register(new Scheme("https", sf, 443));

			ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);

			return new DefaultHttpClient(ccm, params);
		} catch (Exception e) {
			return new DefaultHttpClient();
		}
	}

	/**
	 * Returns the response body decoded as UTF-8 whatever the HTTP status, or null when any step
	 * throws.
	 */
	public String execute(String url, List<NameValuePair> nameValuePairs) {

		String result = null;

		try {

			// The snf.server system property, when set, points every request at that base URL.
			String server = System.getProperty("snf.server");
			if (server != null)
				url = server + new java.net.URI(url).getPath();

			HttpClient httpclient = getNewHttpClient();

			HttpPost httppost = new HttpPost(url);

			// Adds the display name of the default language, such as "English", to the caller's
			// own list, so the list grows by one entry.
			nameValuePairs.add(new BasicNameValuePair("Lang", Locale.getDefault().getDisplayLanguage()));

			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

			HttpResponse response = httpclient.execute(httppost);

			result = EntityUtils.toString(response.getEntity(), "UTF-8");

		} catch (Exception e) {
			SnfLog.e(TAG, "Execute failed  " + e.getMessage());
		}
		return result;
	}

	/**
	 * The holder's static field is initialized on the first call, and class initialization makes
	 * that creation happen once.
	 */
	public static NetworkInterface getInstance() {
		return SingletonHolder.INSTANCE;
	}

	private static class SingletonHolder {
		public static final NetworkInterface INSTANCE = new NetworkInterface();
	}
}
