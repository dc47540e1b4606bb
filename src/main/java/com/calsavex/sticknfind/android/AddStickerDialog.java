/*
 * Shows a list of newly discovered stickers while a scan runs, and walks the user through naming
 * and adopting one of them. The constructor starts the scan and a two-second refresh that copies
 * the Singleton's new-sticker map into the list; dismissing the dialog, by any route, stops both.
 * Tapping an entry goes through addStickerIfShould, which warns first when any local sticker has
 * its leash on. doTheAdd then opens a naming dialog whose save button takes every other local
 * sticker off the radar, stores the new one as local, connects to it and closes both dialogs.
 */
package com.calsavex.sticknfind.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Enumeration;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class AddStickerDialog extends Dialog {
	private Activity activity;
	private ListView listView;
	private TextView noStickersTV;
	private AddStickerDialog.UserArrayAdapter listAdapter;
	/**
	 * Holds the naming dialog from the latest doTheAdd call; its save and cancel handlers refer to
	 * this field rather than to a local copy.
	 */
	private Dialog nameStickerDialog;
	/**
	 * Null until restartUpdateTimer first runs; it is cancelled in the dismiss listener.
	 */
	private Timer updateTimer;
	private Dialog rootDialog;
	public AddStickerDialog(Activity context)
	{
		// Custom dialog
        super(context);

        activity = context;
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        setContentView(R.layout.pair_new_layout);
		// Inside the anonymous listeners below, this refers to the listener, so the save handler
		// needs this field to dismiss the outer dialog.
		rootDialog = this;
        
		// Scanning starts as soon as the dialog is built and is stopped with the same arguments in
		// the dismiss listener, so each constructed dialog must be dismissed to end its scan.
		Singleton.getInstance().getServiceMainHandler().startScan(1, null);
		
        Button cancelButton = (Button)findViewById(R.id.cancelButton);
        
        listView = (ListView)findViewById(R.id.listView);
        noStickersTV = (TextView)findViewById(R.id.noStickersTV);
        // The adapter starts empty; the timer refresh fills it.
        listAdapter = new UserArrayAdapter(context, new Vector<UiDevice>());
        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int pos,
					long arg3) {
				UiDevice dev = listAdapter.getItem(pos);
				addStickerIfShould(dev);
			}
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v)
          {
            dismiss();
          }
        });
        
		// The cancel button, the back key and the save path all end here, so this is the one place
		// that stops the refresh timer and the scan; the catch covers a timer that is still null.
		this.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface arg0) {
				try {
					updateTimer.cancel();
				} catch (Exception e) {}
				Singleton.getInstance().getServiceMainHandler().stopScan(1, null);
			}});
        
		// The first refresh runs at once, then every two seconds.
		restartUpdateTimer();
	}
	
	/**
	 * Builds and shows the naming step for the chosen device, prefilled with its current local
	 * name.
	 */
	private void doTheAdd(final UiDevice dev) {
        nameStickerDialog = new Dialog(activity);
        nameStickerDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        nameStickerDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        nameStickerDialog.setContentView(R.layout.pair_new_step2_layout);
        
        // With cancelable off, the back key and outside touches do not close this dialog; only its
        // buttons do. The cancel listener therefore runs only when the save handler calls
        // cancel(), while the cancel button uses dismiss() and leaves the current tab alone.
        nameStickerDialog.setCancelable(false);
        nameStickerDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				Singleton.getInstance().getActivity().setCurrentTab(Singleton.RADAR_INDEX);
			}});
        
        final EditText nameET = (EditText)nameStickerDialog.findViewById(R.id.nameET);
        nameET.setText(dev.getLocalName());
        
        Button cancelButton = (Button)nameStickerDialog.findViewById(R.id.cancelButton);
        
        cancelButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v)
          {
        	  nameStickerDialog.dismiss();
          }
        });
        
        Button saveButton = (Button)nameStickerDialog.findViewById(R.id.saveButton);
        
        saveButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v)
          {
				InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(nameET.getWindowToken(), 0);
				
				// With an empty name nothing changes and the dialog stays open.
				String name = nameET.getText().toString();
				if(!name.equals("")) {
					// Each existing local sticker has its leash stopped and is removed from the
					// radar; this runs before the new device enters the local map, so the new one
					// is untouched.
					Enumeration<UiDevice> devs = Singleton.getInstance().getLocalStickers().elements();
					while(devs.hasMoreElements()) {
						UiDevice localDev = devs.nextElement();
						if(localDev.isLeash()) {
							localDev.stopLeash();
						}
						localDev.removeFromRadar();
					}
				
					dev.setLocalName(name);
					dev.commit();
					// The sticker moves from the new-sticker map to the local map under its MAC
					// address; adding the same address again replaces the earlier entry.
					Singleton.getInstance().getLocalStickers().put(dev.getMacAddress(), dev);
					Singleton.getInstance().getNewStickers().remove(dev.getMacAddress());
					Singleton.getInstance().getServiceMainHandler().connect(dev);
					Singleton.getInstance().getRadarFragment().bringToVisualFocus(dev);
					// cancel() fires the listener above that switches to the radar tab, and
					// dismissing the root dialog stops the refresh timer and the scan.
					nameStickerDialog.cancel();
					rootDialog.dismiss();
				}
          }
        });
        
        nameStickerDialog.show();
        // Width is seven eighths of the activity's content view, computed as an integer: 1080
        // pixels gives 1080 * 7 / 8 = 945; height wraps the content.
        nameStickerDialog.getWindow().setLayout(activity.getWindow().getDecorView().findViewById(android.R.id.content).getWidth() * 7 / 8, ViewGroup.LayoutParams.WRAP_CONTENT);
	}
	
	/**
	 * Collects the names of local stickers whose leash is on, each followed by ", ", for example
	 * "Keys, Bag, ". An empty string means no leash is active and the naming step opens directly;
	 * otherwise an alert shows the names between two string resources and only OK proceeds.
	 */
	private void addStickerIfShould(final UiDevice device) {
		
		String names = "";
		
		Enumeration<UiDevice> devs = Singleton.getInstance().getLocalStickers().elements();
		while(devs.hasMoreElements()) {
			UiDevice dev = devs.nextElement();
			if(dev.isLeash()) {
				names = names + dev.getLocalName() + ", ";
			}
		}
		
		if(names.length() == 0) {
			doTheAdd(device);
		}
		else {
			new AlertDialog.Builder(Singleton.getInstance().getActivity())
		    .setTitle(R.string.Leash_Alert)
		    .setMessage(getContext().getString(R.string.Leash_Alert_File_Deleted_beg)
		    		+ " " + names + ". " +
		    		getContext().getString(R.string.Leash_Alert_File_Deleted_end))
		    .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int which) { 
		        	doTheAdd(device);
		        	dialog.cancel();
		        }
		     })
		    .setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
		         public void onClick(DialogInterface dialog, int which) { 
		            // Cancel closes only the alert, leaving the list dialog, its timer and its
		            // scan running.
		            dialog.cancel();
		         }
		     })
		    .show();
		}
	}
	
	/**
	 * Row adapter that draws each device's name and a signal bar sized by weight.
	 */
	private class UserArrayAdapter extends ArrayAdapter<UiDevice> {

		private Vector<UiDevice> list;

		public UserArrayAdapter(Activity context, Vector<UiDevice> list) {
			super(context, R.layout.new_device_item, list);
			this.list = list;
		}

		/**
		 * Inflates a fresh row on every call and reads the device from the Vector handed to the
		 * ArrayAdapter, so it relies on clear and addAll in the refresh changing that same Vector.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			UiDevice dev = list.get(position);
			LayoutInflater inflater = (LayoutInflater) activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.new_device_item, parent, false);
			TextView nameTV = (TextView) view.findViewById(R.id.nameTV);
			nameTV.setText(dev.getLocalName());
			TextView signalTV = (TextView) view.findViewById(R.id.signalTV);
			// Width 0 lets the weight alone decide the bar's share of the row.
			LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(0,  ViewGroup.LayoutParams.MATCH_PARENT);
			// Map RSSI from the -110..-40 range onto a 0..100 weight
			param.weight = (float)(((dev.getAbsoluteRssi() - (-110.0f)) * 100.0 /70.0));
			signalTV.setLayoutParams(param);
			return view;
		}

	}
	
	/**
	 * Replaces any running refresh timer so only one schedule updates the list; on the first call
	 * the field is null and the thrown exception is swallowed.
	 */
	private void restartUpdateTimer() {
		try {
			updateTimer.cancel();
		} catch (Exception e) {}
		
		updateTimer = new Timer();
		
		updateTimer.schedule(new TimerTask() {

		@Override
		public void run() {
			// Timer tasks run on the timer's own thread, so the adapter and label changes are
			// posted to the activity's UI thread.
			activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// Each tick rebuilds the whole list from the current values of the
						// new-sticker map, so stickers gone from the map vanish and order follows
						// the map's iteration.
						listAdapter.clear();
						listAdapter.addAll(Singleton.getInstance().getNewStickers().values());
						
						if(listAdapter.isEmpty()) {
							noStickersTV.setVisibility(View.VISIBLE);
						}
						else {
							// INVISIBLE hides the label but keeps its space in the layout.
							noStickersTV.setVisibility(View.INVISIBLE);
						}
						}});
					}}, 0, 2000);
				}
	
		}
