/*
 * First step of a sticker search: lists the local stickers as buttons and opens Search_1_Dialog
 * for the chosen one. A sticker already on radar goes straight on. Otherwise the other stickers
 * are disconnected first, and an active leash needs the user's confirmation before it is stopped.
 * A separate button opens AddStickerDialog on the settings tab. Follow-on dialogs are sized to 7/8
 * of the width and 5/8 of the height of the activity's content view.
 */
package com.calsavex.sticknfind.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.Enumeration;
import java.util.Vector;

public class Search_0_Dialog extends Dialog {

	private ListView devicesListView;
	private Activity context;
	private Button noStickersButton;
	private UserArrayAdapter devicesListAdapter;
	private Button backButton;

	public Search_0_Dialog(Activity context) {
		super(context);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		setContentView(R.layout.search_0_dialog);

		// The back key no longer closes the dialog; the user leaves through backButton or a
		// choice.
		setCancelable(false);

		this.context = context;

		noStickersButton = (Button) findViewById(R.id.noStickersButton);
		noStickersButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Singleton.getInstance().getActivity().setCurrentTab(Singleton.SETTINGS_INDEX);
				Search_0_Dialog.this.dismiss();
				AddStickerDialog dialog = new AddStickerDialog(context);
				dialog.show();
				// Sized after show(); a 1080x1920 content view gives 945x1200.
				dialog.getWindow().setLayout(context.getWindow().getDecorView().findViewById(android.R.id.content).getWidth() * 7 / 8,
						context.getWindow().getDecorView().findViewById(android.R.id.content).getHeight() * 5 / 8);
			}

		});

		devicesListView = (ListView) findViewById(R.id.devicesListView);

		// ArrayAdapter uses this Vector as its backing list, so the addAll below fills the same
		// Vector that getView indexes through list.
		devicesListAdapter = new UserArrayAdapter(context, new Vector<UiDevice>());
		devicesListView.setAdapter(devicesListAdapter);

		devicesListAdapter.addAll(Singleton.getInstance().getLocalStickers().values());

		// With no stickers listed, the add button spans the full width with 16-pixel margins.
		if (devicesListAdapter.isEmpty()) {
			LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			parms.setMargins(16, 16, 16, 16);
			noStickersButton.setLayoutParams(parms);
		}

		backButton = (Button) findViewById(R.id.backButton);
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				dismiss();
			}
		});
	}

	private class UserArrayAdapter extends ArrayAdapter<UiDevice> {
		private Vector<UiDevice> list;

		public UserArrayAdapter(Activity context, Vector<UiDevice> list) {
			super(context, R.layout.wizard_device_item, list);
			this.list = list;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row view is inflated on every call, and convertView is never reused.
			final UiDevice dev = list.get(position);

			LayoutInflater inflater = (LayoutInflater) Search_0_Dialog.this.context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.wizard_device_item, parent, false);

			Button nameButton = (Button) view.findViewById(R.id.nameButton);
			nameButton.setText(dev.getLocalName());

			nameButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {

					if (dev.isOnRadar()) {
						next(dev);
					} else {
						disconnectAllStickersIfShouldAndProceed(dev);
					}
				}
			});

			return view;
		}
	}

	private void next(UiDevice dev) {
		Search_1_Dialog dialog = new Search_1_Dialog(context, dev);

		dialog.show();

		dialog.getWindow().setLayout(context.getWindow().getDecorView().findViewById(android.R.id.content).getWidth() * 7 / 8,
				context.getWindow().getDecorView().findViewById(android.R.id.content).getHeight() * 5 / 8);

		dismiss();
	}

	/**
	 * Disconnects every local sticker except the selected one and removes it from radar focus; on
	 * API 18 the selected one is included too. A leash sticker is remembered instead of
	 * disconnected, and when there are several, the last one enumerated wins.
	 */
	private void disconnectAllStickersIfShouldAndProceed(final UiDevice selected) {
		UiDevice onLeash = null;

		Enumeration<UiDevice> devs = Singleton.getInstance().getLocalStickers().elements();

		while (devs.hasMoreElements()) {
			UiDevice dev = devs.nextElement();

			if (dev != selected || Build.VERSION.SDK_INT == 18) {
				if (dev.isLeash()) {
					onLeash = dev;
					continue;
				}

				Singleton.getInstance().getServiceMainHandler().disconnect(dev);
				Singleton.getInstance().getRadarFragment().removeFromVisualFocus(dev);
			}
		}

		final UiDevice onLeashFin = onLeash;

		// Without a leash it proceeds at once. Otherwise OK stops the leash, disconnects it and
		// proceeds. Cancel keeps this dialog open, but the other stickers stay disconnected.
		if (onLeash == null) {
			next(selected);
		} else {
			new AlertDialog.Builder(Singleton.getInstance().getActivity())
					.setTitle(R.string.Leash_Alert)
					.setMessage(context.getResources().getString(R.string.This_will_disable_the_leash_on) + " "
							+ onLeash.getLocalName() + ". " + context.getResources().getString(R.string.Please_confirm))
					.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int arg1) {
							onLeashFin.stopLeash();

							Singleton.getInstance().getServiceMainHandler().disconnect(onLeashFin);
							Singleton.getInstance().getRadarFragment().removeFromVisualFocus(onLeashFin);

							// next shows the following dialog and also dismisses this one.
							next(selected);

							dialog.cancel();
						}

					}).setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int arg1) {
							dialog.cancel();
						}
					}).show();

		}
	}

}
