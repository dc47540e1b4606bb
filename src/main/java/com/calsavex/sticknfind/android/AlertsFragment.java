/*
 * Shows every locally known sticker as a list row with switches for find-it and leash, a button
 * that sets the leash off time and a button that picks an alert ringtone. Rows are refilled from
 * the shared sticker collection on the UI thread when the view is created and again each time the
 * fragment becomes visible to the user. Turning a leash on goes through startLeashIfShould, which
 * keeps a single sticker on leash and asks before taking the leash away from another one. The
 * ringtone picker's result arrives in onActivityResult, which relies on selectedSticker having
 * been set by the row button that launched it.
 */
package com.calsavex.sticknfind.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import java.util.Enumeration;
import java.util.Vector;

public class AlertsFragment extends Fragment {

	/**
	 * Row adapter that keeps the same Vector it hands to ArrayAdapter, so clear and addAll on the
	 * adapter change the list that getView reads by position.
	 */
	private class UserArrayAdapter extends ArrayAdapter<UiDevice> {
		private Vector<UiDevice> list;
		
		public UserArrayAdapter(Context context, Vector<UiDevice> list) {
			super(context, R.layout.alerts_listitem, list);
			this.list = list;
		}

		/**
		 * Inflates a fresh row on every call and ignores convertView, so each redraw, including
		 * those from notifyDataSetChanged, rebuilds the switches and labels from the device's
		 * current state.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			final UiDevice dev = list.get(position);
			
			LayoutInflater inflater = (LayoutInflater) Singleton.getInstance().getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);			
			View view = inflater.inflate(R.layout.alerts_listitem, parent, false);
			
			TextView nameTV = (TextView)view.findViewById(R.id.nameTV);			
			
			Switch finditSwitch = (Switch)view.findViewById(R.id.finditSwitch);
			// The stored state is shown before the listeners are attached, so a redraw starts
			// nothing.
			finditSwitch.setChecked(list.get(position).isFindIt());
			finditSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					if(isChecked){
						dev.startFindIt();
					}else{
						dev.stopFindIt();
					}
				}
			});
			
			Switch leashSwitch = (Switch)view.findViewById(R.id.leashSwitch);
			leashSwitch.setChecked(list.get(position).isLeash());
			leashSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					if(isChecked){
						// Goes through the single-leash check instead of starting the leash
						// directly; if the user cancels there, the redraw sets this switch back to
						// the device's state.
						startLeashIfShould(dev);
					}else{
						dev.stopLeash();
					}
				}
			});
			
			ImageButton rangeSelectButton = (ImageButton)view.findViewById(R.id.adjustDistanceButton);
			rangeSelectButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// Opens a dialog for editing the device's leash off time in seconds; the
					// stored value changes only when OK is pressed, and Cancel leaves it
					// unchanged.
					final Dialog dialog = new Dialog(Singleton.getInstance().getActivity());
			        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
			        
			        dialog.setContentView(R.layout.leash_range_layout);
			        

			        	ImageButton infoButton = (ImageButton)dialog.findViewById(R.id.infoButton3);
			        	infoButton.setOnClickListener(new View.OnClickListener() {
			 			@Override
			 			public void onClick(View arg0) {
			 				new AlertDialog.Builder(Singleton.getInstance().getActivity()).
			 				setTitle(R.string.Adjust_Leash_Time_Off).
			 				setMessage(R.string.Leash_time_off_description).
			 				setNeutralButton(R.string.Close, new DialogInterface.OnClickListener() {
			 				    @Override
			 				    public void onClick(DialogInterface dialog, int which) {
			 				        dialog.cancel();
			 				    }
			 				}).show();
			 			}
			        	});

			        	// the seek bar starts at 45 seconds
			        	final TextView secondsTV = (TextView)dialog.findViewById(R.id.secondsTV);
			        	secondsTV.setText(dev.getLeashOffTime()+" s");
			        	final SeekBar seekBar = (SeekBar)dialog.findViewById(R.id.seekBar3);
			        	// Progress is the stored time minus 45, so a stored 60 s puts the bar at
			        	// 15, and onProgressChanged adds 45 back for the label.
			        	seekBar.setProgress((int)(dev.getLeashOffTime()-45));
			        	seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

							@Override
							public void onStopTrackingTouch(SeekBar arg0) {
							}
		
							@Override
							public void onStartTrackingTouch(SeekBar arg0) {
							}
		
							@Override
							public void onProgressChanged(SeekBar arg0,
									int arg1, boolean arg2) {
								secondsTV.setText((seekBar.getProgress()+45)+" s");
							}
			        		
			        	});
			        	
			        	Button cancelButton = (Button) dialog.findViewById(R.id.cancelButton);
			        	cancelButton.setOnClickListener(new View.OnClickListener() {
			    	         @Override
			    	         public void onClick(View v) {
			    	        	dialog.dismiss();
			    	         }
			        	});
			        	
			        	Button okButton = (Button) dialog.findViewById(R.id.okButton);
			        	okButton.setOnClickListener(new View.OnClickListener() {
			    	         @Override
			    	         public void onClick(View v) {
			    	        	// Stores what the label shows, so progress 15 is saved as 60.
			    	        	dev.setLeashOffTime(seekBar.getProgress() + 45);
			    	        	dialog.dismiss();
			    	         }
			        	});
			        	
			        	dialog.show();
			        	// Sized to seven eighths of the activity's content width, so 800 px wide
			        	// content gives a 700 px dialog, with the height fitted to its content.
			        	dialog.getWindow().setLayout(Singleton.getInstance().getActivity().getWindow().getDecorView().findViewById(android.R.id.content).getWidth()*7/8, WindowManager.LayoutParams.WRAP_CONTENT);
					
				}
			});
			
			ImageButton ringButton = (ImageButton)view.findViewById(R.id.ringButton);
			ringButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					
					// The picker's result carries no device, so the row's device is kept here for
					// onActivityResult.
					selectedSticker = dev;
					
					Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
				    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Select Findit Alarm:");
				    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
				    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
				    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALL);
					
					// The result comes back to this fragment's onActivityResult, which checks only
					// the result code and not this request code.
					startActivityForResult(intent, 999);
				}
			});

			TextView ringToneTV = (TextView)view.findViewById(R.id.ringToneTV);
			
			nameTV.setText(dev.getLocalName());
			ringToneTV.setText(dev.getAlertToneName());
			
			return view;
		}
	}

	private ListView listView;
	private UserArrayAdapter listAdapter;
	private TextView noStickersTV;
	private UiDevice selectedSticker;
	
	private ImageButton infoButton;

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View v = inflater.inflate(R.layout.alerts_layout, container, false);
		
		listView = (ListView) v.findViewById(R.id.listView);
		noStickersTV = (TextView) v.findViewById(R.id.noStickersTV);
		
		infoButton = (ImageButton) v.findViewById(R.id.infoButton);
		infoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				new AlertDialog.Builder(Singleton.getInstance().getActivity()).
				setTitle(R.string.Virtual_Leash_Info).
				setMessage(R.string.Virtual_leash_description).
				setPositiveButton(R.string.Close, new DialogInterface.OnClickListener() {
				    @Override
				    public void onClick(DialogInterface dialog, int which) {
				        dialog.cancel();
				    }
				}).show();
			}
		
		});
		
		// Starts empty; refreshList fills it once its task runs on the UI thread.
		listAdapter = new UserArrayAdapter(Singleton.getInstance().getActivity(), new Vector<UiDevice>());
		listView.setAdapter(listAdapter);

		refreshList();

		return v;

	}

	/**
	 * Posts the refill to the UI thread; any exception while posting is dropped and the list stays
	 * as it was.
	 */
	private void refreshList() {
		try {
			Singleton.getInstance().getActivity().runOnUiThread(new RefreshListTask());
		} catch (Exception e) {
		}
	}
	
	/**
	 * Called from a row's leash switch. Walks all local stickers: each other sticker without a
	 * leash is disconnected and removed from the radar's focus, and one already on leash is
	 * remembered. The given sticker is itself disconnected only when the SDK level is exactly 18.
	 * If none was on leash, the leash starts at once; otherwise the user must confirm taking the
	 * leash off the other sticker. With more than one on leash, only the last one the enumeration
	 * reaches is named and stopped.
	 */
	public void startLeashIfShould(final UiDevice sticker){
		
		final UiDevice onLeashFin;
		
		UiDevice onLeash = null;
		
		// only one sticker may be on leash; all other stickers are disconnected
		Enumeration<UiDevice> devs = Singleton.getInstance().getLocalStickers().elements();
		while(devs.hasMoreElements()){
			UiDevice dev = devs.nextElement();
			if(dev == sticker){
				if(Build.VERSION.SDK_INT == 18){
					Singleton.getInstance().getServiceMainHandler().disconnect(dev);
					Singleton.getInstance().getRadarFragment().removeFromVisualFocus(dev);
				}
				continue;
			}
			if(dev.isLeash()){
				onLeash = dev;
			}else{
				Singleton.getInstance().getServiceMainHandler().disconnect(dev);
				Singleton.getInstance().getRadarFragment().removeFromVisualFocus(dev);
			}
		}
		
		// Final copy so the dialog's click listener can read it.
		onLeashFin = onLeash;

		if(onLeash == null){
			sticker.startLeash();
		}else{
			new AlertDialog.Builder(Singleton.getInstance().getActivity()).
				setTitle(R.string.Leash_Alert).
				setMessage(Singleton.getInstance().getContext().getResources().getString(R.string.This_will_disable_the_leash_on) + " " + onLeash.getLocalName() + ". " + Singleton.getInstance().getContext().getResources().getString(R.string.Please_confirm)).
				setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
				    @Override
				    public void onClick(DialogInterface dialog, int which) {
				    	// The old leash is stopped and its sticker disconnected before the new
				    	// leash starts, and the redraw then shows both switches in their new
				    	// states.
				    	onLeashFin.stopLeash();
				    	Singleton.getInstance().getServiceMainHandler().disconnect(onLeashFin);
				    	Singleton.getInstance().getRadarFragment().removeFromVisualFocus(onLeashFin);

				    	sticker.startLeash();
				    	listAdapter.notifyDataSetChanged();
			    		dialog.cancel();
				    }
				}).
				setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Redraws the rows so this sticker's leash switch shows off again.
						listAdapter.notifyDataSetChanged();
						dialog.cancel();
					}
				}).show();
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent){
		// Only a confirmed pick changes anything; a null URI still redraws the list, and any
		// exception inside the block is dropped.
		if (resultCode == Activity.RESULT_OK) {
			try{
			    Uri uri = (Uri) intent.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
			    if (uri != null) {
			        Ringtone rt = RingtoneManager.getRingtone(Singleton.getInstance().getActivity(), uri);
			        // The tone's title is looked up here and passed along with its URI.
			        String name = rt.getTitle(Singleton.getInstance().getActivity());
			        selectedSticker.setAlertRingToneURI(uri, name);
			        selectedSticker.commit();
			    } 
			    listAdapter.notifyDataSetChanged();
			}catch(Exception e){}
		}
	}

	/**
	 * Replaces the adapter's contents with the current local stickers and shows the empty-list
	 * message only when there are none; it touches views, so it must run on the UI thread, which
	 * refreshList arranges.
	 */
	private class RefreshListTask implements Runnable {

		public RefreshListTask() {
		}

		public void run() {
			try {
				listAdapter.clear();
				listAdapter.addAll(Singleton.getInstance().getLocalStickers().values());
				if (listAdapter.isEmpty()) {
					noStickersTV.setVisibility(View.VISIBLE);
				} else {
					noStickersTV.setVisibility(View.INVISIBLE);
				}
			} catch (Exception ev) {
			}
		}
	};

	public void onCustomPause() {
	}

	public void onCustomResume() {
		refreshList();
	}

	/**
	 * Each time the fragment becomes visible to the user, the list is rebuilt, so stickers added
	 * or forgotten elsewhere show up.
	 */
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser) {
			onCustomResume(); // this fragment only visible - came visible
		} else {
			onCustomPause(); // this fragment not visible - went invisible
		}
	}

	


}
