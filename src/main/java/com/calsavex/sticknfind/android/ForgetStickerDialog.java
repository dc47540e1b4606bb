/*
 * A dialog lists all local stickers, each with a signal bar, and the user picks one to forget. A
 * Timer refills the list every two seconds by handing the work to the activity's UI thread, and
 * the timer is cancelled when the dialog is dismissed. Picking a sticker that has a leash first
 * asks for confirmation. proceedToDelete then opens a second dialog whose forget button removes
 * the sticker from preferences, the service, the radar and the shared collection, and restarts the
 * timer so the list updates at once.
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
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class ForgetStickerDialog extends Dialog{

	private class UserArrayAdapter extends ArrayAdapter<UiDevice>{
		
		private Vector<UiDevice> list;
		public UserArrayAdapter(Activity context, Vector<UiDevice> list) {
			super(context, R.layout.forget_device_item, list);
			this.list = list;
		}
		
		public View getView(int position, View convertView, ViewGroup parent) {
			
			LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.forget_device_item, parent, false);
			UiDevice dev = list.get(position);
			TextView nameTV = (TextView) view.findViewById(R.id.nameTV);
			nameTV.setText(dev.getLocalName());
			
			// signal bar width in percent of the RSSI range
			TextView signalTV = (TextView) view.findViewById(R.id.signalTV);
			// Width 0 with a weight, so the bar's width comes from the weight.
			LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
			// For example, an RSSI of -75 gives (35 × 100) / 70 = 50.
			param.weight = (float) ((dev.getAbsoluteRssi() - Filter.MIN_RSSI)*100.0 / (Filter.MAX_RSSI-Filter.MIN_RSSI) );
			signalTV.setLayoutParams(param);


			return view;
		}
		
	}
	
	private Activity activity;
	
	private Button cancelButton;
	
	private ListView listView;
	private UserArrayAdapter listAdapter;
	private TextView noStickersTV;
	
	private Timer updateTimer;
	
	public ForgetStickerDialog(Activity context) {
		super(context);
		activity = context;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		
		setContentView(R.layout.forget_sticker_layout);
		
		cancelButton = (Button)findViewById(R.id.cancelButton);
		
		listView = (ListView)findViewById(R.id.listView);
		noStickersTV = (TextView)findViewById(R.id.noStickersTV);
		
		listAdapter = new UserArrayAdapter(context, new Vector<UiDevice>());
		listView.setAdapter(listAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				// Final so the confirm dialog's listener can pass it on.
				final UiDevice dev = listAdapter.getItem(position);
				if(dev.isLeash()){
					new AlertDialog.Builder(Singleton.getInstance().getActivity()).
							setTitle(R.string.Leash_Alert).
							setMessage(R.string.sticker_has_an_active_leash).
							setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
							    @Override
							    public void onClick(DialogInterface dialog, int which) {
							    	proceedToDelete(dev);
							    	dialog.cancel();
							    }
							}).
							setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
							    @Override
							    public void onClick(DialogInterface dialog, int which) {
							    	dialog.cancel();
							    }
							}).show();
				}else{
					proceedToDelete(dev);
				}
			}
		});

		cancelButton.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	       	 	dismiss();
	        }
		});
		
		// Stops the refresh task so it no longer posts to the activity once the dialog is gone;
		// any exception from cancel is dropped.
		this.setOnDismissListener(new OnDismissListener(){
			@Override
			public void onDismiss(DialogInterface arg0) {
				try{
					updateTimer.cancel();
				}catch(Exception e){}
			}
		});

        restartUpdateTimer();
	}
	
	private void proceedToDelete(final UiDevice dev){
		final Dialog dialog = new Dialog(activity);
	    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	    dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
	    
	    dialog.setContentView(R.layout.forget_sticker_step2_layout);
	    
	    TextView nameTV = (TextView)dialog.findViewById(R.id.nameTV);
	    nameTV.setText(dev.getLocalName());
	    
   	 	Button cancelButton = (Button) dialog.findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
	         @Override
	         public void onClick(View v) {
	        	dialog.dismiss();
	         }
   	 	});
   	 	
   	 	Button forgetButton = (Button) dialog.findViewById(R.id.forgetButton);
   	 	forgetButton.setOnClickListener(new View.OnClickListener() {
	         @Override
	         public void onClick(View v) {
	        	// The saved entry and the connection are removed first, then the sticker leaves
	        	// the shared collection keyed by its MAC address, so the restarted timer's
	        	// immediate run no longer lists it.
	        	dev.removeFromPref();
	        	Singleton.getInstance().getServiceMainHandler().disconnect(dev);
			 	Singleton.getInstance().getRadarFragment().removeFromVisualFocus(dev);
	        	Singleton.getInstance().getLocalStickers().remove(dev.getMacAddress());
	        	dialog.dismiss();
	        	restartUpdateTimer();
	         }
   	 	});
	 	
	    dialog.show();
	    dialog.getWindow().setLayout(activity.getWindow().getDecorView().findViewById(android.R.id.content).getWidth()*7/8, WindowManager.LayoutParams.WRAP_CONTENT);
	}
	
	/**
	 * Cancels any running timer, then schedules a refill at once and every 2000 ms after. The try
	 * around cancel covers the first call, made before any timer exists, when the field is still
	 * null. The TimerTask runs on the timer's own thread, so the refill of the adapter and the
	 * empty-list message is posted to the UI thread.
	 */
	private void restartUpdateTimer(){
		try{
			updateTimer.cancel();
		}catch(Exception e){}

		updateTimer = new Timer();
		updateTimer.schedule( new TimerTask(){
			public void run(){
				ForgetStickerDialog.this.activity.runOnUiThread(new Runnable(){
				@Override
				public void run() {
					listAdapter.clear();
					listAdapter.addAll(Singleton.getInstance().getLocalStickers().values());
					if(listAdapter.isEmpty()){
						noStickersTV.setVisibility(View.VISIBLE);
					}else{
						noStickersTV.setVisibility(View.INVISIBLE);
					}
				}});
			}
		}, 0, 2000);
	}

}
