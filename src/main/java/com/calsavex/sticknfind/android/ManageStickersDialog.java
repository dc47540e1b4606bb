/*
 * Lists every sticker in the shared registered-sticker map, one row each, and lets the user open a
 * per-sticker options dialog or unregister a sticker on the server. refresh rebuilds the adapter
 * from the shared map and shows or collapses the empty-list label. It runs when the dialog is
 * built, after an options dialog is dismissed and after a successful delete. Rows come from the
 * inner adapter, whose click handlers close over that row's sticker and controls. The delete
 * request runs on its own thread and posts its outcome back to the UI thread.
 */
package com.calsavex.sticknfind.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class ManageStickersDialog extends Dialog {
	
	/**
	 * Kept as an Activity rather than a plain Context because the delete handler needs
	 * runOnUiThread and the row inflater is taken from it.
	 */
	private Activity context;

	/**
	 * Static, so it is shared by every instance of the dialog; each constructor call repoints it
	 * to the newly inflated list.
	 */
	private static ListView listView;
	private UserArrayAdapter listAdapter;
	private TextView noStickersTV;

	private Button mCancelButton;

	public ManageStickersDialog(Activity context) {
		super(context);
		this.context = context;
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		setContentView(R.layout.my_stickers_layout);

		noStickersTV = (TextView) findViewById(R.id.noStickersTV);
		listView = (ListView) findViewById(R.id.listView);
		mCancelButton = (Button) findViewById(R.id.cancelButton);

		// Starts empty; refresh fills it from the shared map once the listeners are set.
		listAdapter = new UserArrayAdapter(context, new Vector<RegisteredSticker>());

		listView.setAdapter(listAdapter);

		mCancelButton.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
		});

		refresh();
	}

	/**
	 * Clears and repopulates, so the rows mirror the shared map's current values in that map's
	 * iteration order.
	 */
	private void refresh() {
		listAdapter.clear();
		// list all registered stickers
		Iterator<Map.Entry<String, RegisteredSticker>> it = Singleton.getInstance().getRegisteredStickers().entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, RegisteredSticker> entry = it.next();
			listAdapter.add(entry.getValue());
		}
		// The label is collapsed by giving it zero height rather than by changing visibility; with
		// no stickers it gets its natural height back.
		if (!listAdapter.isEmpty()) noStickersTV.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0));
		else noStickersTV.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

	}
	
	private class UserArrayAdapter extends ArrayAdapter<RegisteredSticker> {
		/**
		 * The same vector is handed to the superclass, so get(position) here sees the items added
		 * through add().
		 */
		private Vector<RegisteredSticker> list;

		public UserArrayAdapter(Activity context, Vector<RegisteredSticker> list) {
			super(context, R.layout.sticker_item, list);
			this.list = list;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final RegisteredSticker dev = list.get(position);
			LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = layoutInflater.inflate(R.layout.sticker_item, parent, false);
			final TextView nameTV = (TextView) view.findViewById(R.id.nameTV);
			final ImageButton rightButton = (ImageButton) view.findViewById(R.id.rightButton);
			final ImageButton deleteButton = (ImageButton) view.findViewById(R.id.deleteButton);
			final ProgressBar pb = (ProgressBar) view.findViewById(R.id.progressBar);
			nameTV.setText(dev.name);
			nameTV.setOnClickListener(new android.view.View.OnClickListener() {
				public void onClick(View v) {
					// Collapses this row's delete button to zero width before the options dialog
					// opens.
					deleteButton.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT));

					final StickerMoreOptionsDialog dialog = new StickerMoreOptionsDialog(context, dev);
					dialog.show();
					// Sizes the dialog to 7/8 of the activity content width and 5/8 of its height;
					// an 800 by 1200 content area gives 700 by 750.
					dialog.getWindow().setLayout(Singleton.getInstance().getActivity().getWindow().getDecorView().findViewById(android.R.id.content).getWidth() * 7 / 8, Singleton.getInstance().getActivity().getWindow().getDecorView().findViewById(android.R.id.content).getHeight() * 5 / 8);
					dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						public void onDismiss(DialogInterface dlg) {
							// Rebuilds the list on dismiss so the rows pick up whatever the shared
							// map holds by then.
							refresh();
						}
					});
				}
			});

			rightButton.setOnClickListener(new android.view.View.OnClickListener() {
				public void onClick(View v) {
					// Zero width means the delete button is collapsed, so each tap toggles it
					// between hidden and its natural width.
					if (deleteButton.getWidth() == 0) deleteButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
					else deleteButton.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT));
				}
			});

			deleteButton.setOnClickListener(new android.view.View.OnClickListener() {
				public void onClick(View v) {
					// Stays visible until the server reply or the failure is handled on the UI
					// thread.
					pb.setVisibility(View.VISIBLE);
					(new Thread(new Runnable() {
						public void run() {
							try {
								// Builds the request id one char per byte, masking to 0..255 so a
								// byte of -1 becomes char 255 instead of a sign-extended value.
								String id = "";
								for (int i = 0; i < dev.id.length; ++i)
									id += (char) (dev.id[i] & 0xFF);
								// Setup POST
								final List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
								nameValuePairs.add(new BasicNameValuePair("username", Singleton.getInstance().getUsername()));
								nameValuePairs.add(new BasicNameValuePair("login_token", Singleton.getInstance().getLoginToken()));
								nameValuePairs.add(new BasicNameValuePair("id", id));

								// A blocking call, which is why it runs off the UI thread; a reply
								// that is not valid JSON throws and lands in the outer catch.
								final JSONObject jsonObj = new JSONObject(NetworkInterface.getInstance().execute("https://locate.tracker.example/app/unregister_sticker.php", nameValuePairs));

								// Views and the shared map are only touched back on the UI thread.
								context.runOnUiThread(new Runnable() {
									public void run() {
										try {
											pb.setVisibility(View.INVISIBLE);
											if (jsonObj.getString("status").equals("success")) {
												// The shared map is keyed by the sticker's address,
												// not by the id sent to the server.
												Singleton.getInstance().getRegisteredStickers().remove(dev.address);
												refresh();
											} else {
												Toast.makeText(context, jsonObj.getString("message"), Toast.LENGTH_LONG).show();
											}
										} catch (Exception e) {
											// Reached when the reply lacks the status or message
											// field.
											Toast.makeText(context, R.string.Connection_error, Toast.LENGTH_LONG).show();
										}
									}
								});

							} catch (Exception e) {
								// Network or parse failure: the spinner is hidden and a connection
								// error is shown on the UI thread.
								e.printStackTrace();
								context.runOnUiThread(new Runnable() {
									public void run() {
										pb.setVisibility(View.INVISIBLE);
										Toast.makeText(context, R.string.Connection_error, Toast.LENGTH_LONG).show();
									}
								});
							}

						}
					})).start();
				}
			});
			return view;
		}
	}
}
