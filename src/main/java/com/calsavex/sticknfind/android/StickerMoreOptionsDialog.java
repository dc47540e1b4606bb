/*
 * Shows a dialog for one registered sticker where the user can rename it, set its lost, trackable
 * and personal flags, or unregister it. The switch listeners keep lost and personal off whenever
 * trackable is off, and the submit handler applies the same rule before sending. Each server call
 * runs on its own thread with the username, login token and the sticker id from dev, and results
 * come back to the UI thread through context.runOnUiThread. On success the dialog updates shared
 * state: after an update it changes dev's fields and the local sticker name, and after
 * unregistering it removes the sticker from Singleton's registered stickers.
 */
package com.calsavex.sticknfind.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class StickerMoreOptionsDialog extends Dialog {
	private Activity context;
	/**
	 * The sticker being edited; its fields are written only after the server reports success.
	 */
	private RegisteredSticker dev;
	private Switch lostSwitch, trackableSwitch, personalSwitch;
	private TextView nameTV, resultTV, renameTV;
	private Button unregisterButton, submitButton, cancelButton;
	private ImageButton infoButton;
	private EditText nameET;
	private ProgressBar progressBar;
	
	public StickerMoreOptionsDialog(final Activity context, RegisteredSticker dev) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    	getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        setContentView(R.layout.sticker_more_info); 
        this.context = context;
        this.dev = dev;
        
        lostSwitch = (Switch)findViewById(R.id.lostSwitch);
        trackableSwitch = (Switch)findViewById(R.id.trackableSwitch);
        personalSwitch = (Switch)findViewById(R.id.personalSwitch);
        nameTV = (TextView)findViewById(R.id.nameTV);
        renameTV = (TextView)findViewById(R.id.renameTV);
        resultTV = (TextView)findViewById(R.id.resultTV);
        infoButton = (ImageButton)findViewById(R.id.infoButton);
        progressBar = (ProgressBar)findViewById(R.id.progressBar);
        submitButton = (Button)findViewById(R.id.submitButton);
        unregisterButton = (Button)findViewById(R.id.unregisterButton);
        cancelButton = (Button)findViewById(R.id.cancelButton);
        nameET = (EditText)findViewById(R.id.nameET);

        // The switches start from dev's stored flags, and nameTV and nameET both show the current
        // name.
        lostSwitch.setChecked(dev.lost);
		trackableSwitch.setChecked(dev.trackable);
		personalSwitch.setChecked(dev.personal);
        nameTV.setText(dev.name);
        nameET.setText(dev.name);
        
        // Lost and personal both require the sticker to be trackable
        lostSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Turning this on forces trackable on; the trackable listener acts only on
				// unchecking, so the two calls do not loop.
				if (isChecked)
					trackableSwitch.setChecked(true);
			}
		});
        
        personalSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked)
					trackableSwitch.setChecked(true);
			}
		});        
        
        trackableSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Unchecking trackable clears lost and personal; their listeners act only when
				// checked, so the cascade stops here.
				if (isChecked==false) {
					lostSwitch.setChecked(false);	
					personalSwitch.setChecked(false);
				}
			}
		});
        
		unregisterButton.setOnClickListener(new View.OnClickListener() {
			public void onClick (View v) {
				progressBar.setVisibility(View.VISIBLE);
				new Thread(new Runnable() {
					public void run () {
						try {					
							String id = "";
							// Builds the id string one char per byte, masking so each byte maps to
							// 0..255; a byte of -1 becomes char 255 rather than a negative value.
							for(int i=0; i<dev.id.length; i++)
								id = id + (char)(dev.id[i] & 0xFF);
							List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
							nameValuePairs.add(new BasicNameValuePair("username", Singleton.getInstance().getUsername()));
							nameValuePairs.add(new BasicNameValuePair("login_token", Singleton.getInstance().getLoginToken()));
							nameValuePairs.add(new BasicNameValuePair("id", id));
							NetworkInterface ni = NetworkInterface.getInstance();
							final JSONObject jsonObj = new JSONObject(ni.execute("https://locate.service.example/app/unregister_sticker.php", nameValuePairs));						
							context.runOnUiThread(new Runnable() {
								public void run() {
									try {
										progressBar.setVisibility(View.INVISIBLE);
										// Only "success" removes the sticker by address and closes
										// the dialog; the server message is toasted either way,
										// and a missing key falls through to the connection-error
										// toast.
										if (jsonObj.getString("status").equals("success")) {
											Singleton.getInstance().getRegisteredStickers().remove(dev.address);
											dismiss();
										}
										Toast.makeText(context, jsonObj.getString("message"), Toast.LENGTH_LONG).show();
									}
									catch (Exception e) {
										Toast.makeText(context, R.string.Connection_error, Toast.LENGTH_LONG).show();										
									}
								}
							});								
						} catch (Exception e) {
							// Network or JSON parse failures land here, and the progress bar is
							// still hidden.
							e.printStackTrace();
							context.runOnUiThread(new Runnable() {
								public void run() {
									progressBar.setVisibility(View.INVISIBLE);
									Toast.makeText(context, R.string.Connection_error, Toast.LENGTH_LONG).show();										
								}
							});								
						}
					}
				}).start();
			}
		});
		
		infoButton.setOnClickListener(new View.OnClickListener() {
			public void onClick (View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setMessage(R.string.lost_trackable_personal_description)
				   .setNeutralButton(R.string.Dismiss, new DialogInterface.OnClickListener() {
					  public void onClick(DialogInterface dialog, int id) {
					  }
				 });
				builder.create().show();
			}
		});
        
		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick (View v) {
				dismiss();
			}
		});		
        
        submitButton.setOnClickListener(new View.OnClickListener() {
			public void onClick (View v) {
				// An empty name blocks the submit and instead blinks the rename label five times
				// with the same 100 ms delay and 200 ms period timer used by the sign-in dialog.
				if (nameET.getText().length()==0) {
					// Blink the rename label to point at the empty name
					Timer timer = new Timer();
					timer.schedule(new TimerTask() {
						private int counter=0;
						public void run() {
							Singleton.getInstance().getActivity().runOnUiThread(new Runnable() {
    					  		public void run() {
		    						renameTV.setVisibility(View.INVISIBLE);
    						}});
						   	try {
		    					Thread.sleep(100);
		    				} catch (Exception e) {
		    				}					   	
						   	Singleton.getInstance().getActivity().runOnUiThread(new Runnable() {
						   		public void run() {
						   			renameTV.setVisibility(View.VISIBLE);
						   	}});
					  	if (++counter==5)
						   	timer.cancel();
					  	}
					}, 100, 200);
				}
				else {
					int trackable=0, lost=0, personal=0;
					if (trackableSwitch.isChecked())
						trackable=1;
					if (lostSwitch.isChecked())
						lost=1;
					if (personalSwitch.isChecked())
						personal=1;
					// Repeats the listeners' rule so the request never carries lost or personal
					// without trackable; for example, switches 0/1/1 are sent as 0/0/0.
					if (trackable==0) {
						lost = 0;
						personal = 0;
					}
					
					submitStickerUpdates(trackable, lost, personal, nameET.getText().toString());
				}	
			}
		});
	}
	
	/**
	 * Sends the new name and 0/1 flags for dev to the server, then mirrors them locally on
	 * success; the caller has already normalised the flags.
	 */
	private void submitStickerUpdates(final int trackable, final int lost, final int personal, final String name) {
		progressBar.setVisibility(View.VISIBLE);
		new Thread(new Runnable() {
			public void run () {
				try {
	            	String id = "";
					for(int i=0; i<dev.id.length; i++)
						id = id + (char)(dev.id[i] & 0xFF);
	            	List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
	            	nameValuePairs.add(new BasicNameValuePair("username", Singleton.getInstance().getUsername()));
	            	nameValuePairs.add(new BasicNameValuePair("login_token", Singleton.getInstance().getLoginToken()));
	            	nameValuePairs.add(new BasicNameValuePair("id", id));						
	            	nameValuePairs.add(new BasicNameValuePair("name", name));
	            	nameValuePairs.add(new BasicNameValuePair("trackable", trackable + ""));
	            	nameValuePairs.add(new BasicNameValuePair("lost", lost + ""));
	            	nameValuePairs.add(new BasicNameValuePair("personal", personal + ""));
		        	NetworkInterface ni = NetworkInterface.getInstance();
					final JSONObject jsonObj = new JSONObject(ni.execute("https://locate.service.example/app/update_sticker_info.php", nameValuePairs));
					
					try {
						// The local sticker is renamed on the background thread, before the UI
						// update, and only when a local entry exists for this address; any failure
						// here is ignored so the UI result still shows.
						UiDevice temp = Singleton.getInstance().getLocalStickers().get(dev.address);
						if (temp != null && jsonObj.getString("status").equals("success")) {
							temp.setLocalName(name);
							temp.commit();
						}
					}
					catch (Exception e) {
					}
					
					context.runOnUiThread(new Runnable() {
						public void run() {
							try {
								progressBar.setVisibility(View.INVISIBLE);
								// dev is changed only on success; a failure status leaves the
								// dialog open with the server message in resultTV.
								if (jsonObj.getString("status").equals("success")) {
									dev.name = name;
									dev.trackable = (trackable==1);
									dev.lost = (lost==1);
									dev.personal = (personal==1);
									Toast.makeText(context, R.string.Sticker_settings_have_been_submitted, Toast.LENGTH_LONG).show();
									dismiss();
								}
								else
									resultTV.setText(jsonObj.getString("message"));
							}
							catch (Exception e) {
								resultTV.setText(R.string.Connection_error);
							}
						}
					});					
				} catch (Exception e) {
					// Network or JSON parse failures reach here; the bar is hidden and the error
					// is shown without touching dev.
					e.printStackTrace();
					context.runOnUiThread(new Runnable() {
						public void run() {
							progressBar.setVisibility(View.INVISIBLE);
							resultTV.setText(R.string.Connection_error);
						}
					});
				}
			}
		}).start();
	}
}
