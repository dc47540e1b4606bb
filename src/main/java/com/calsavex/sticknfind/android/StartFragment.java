/*
 * Builds the start screen: it inflates start_layout and wires buttons that sign in or out and open
 * the search, sticker-management and add-sticker dialogs. It keeps the sign-in button label in
 * step with Singleton's login state. All shared state (activity, login token, username, registered
 * stickers, preferences context) is read from Singleton.getInstance(), so the fragment itself
 * holds only view references and one flag. The inner SignInDialog prefills the username saved in
 * the "account" preferences, hashes the typed password, and runs Singleton's signIn on a
 * background thread before returning to the UI thread. adjustSignInButtonText lets other threads
 * refresh the label after a login change.
 */
package com.calsavex.sticknfind.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Timer;
import java.util.TimerTask;

public class StartFragment extends Fragment {
	private Button mSigninButton;
	private Button mManageStickersButton;
	private Button mPairButton;
	private Button mInRangeButton;
	private Button mLeashButton;
	private Button mFindWizardButton;
	private ProgressBar pb;
	/**
	 * Read only when the view is inflated: true makes the progress bar visible in the new view,
	 * false hides it.
	 */
	private boolean isAutoLogInProcess = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflate the layout for this fragment
		View v = inflater.inflate(R.layout.start_layout, container, false);
		mSigninButton = (Button)v.findViewById(R.id.signinButton);
		// One button toggles: when signed out it opens SignInDialog, and when signed in it signs
		// the user out in place.
		mSigninButton.setOnClickListener(new View.OnClickListener() {
			public void onClick (View v) {
				if (Singleton.getInstance().isLoggedIn()==false) {
					SignInDialog dialog = new SignInDialog(Singleton.getInstance().getActivity());
					dialog.show();
				}
				else {
					Toast.makeText(Singleton.getInstance().getActivity(), R.string.You_are_signed_out, Toast.LENGTH_LONG).show();
					mSigninButton.setText(R.string.Sign_in);
					// Sign-out clears the in-memory session first, then removes the stored
					// password and token from the "account" preferences; the stored "username" is
					// kept, so the next SignInDialog prefills it.
					Singleton.getInstance().setUsername(null);
					Singleton.getInstance().setLoginToken(null);
					Singleton.getInstance().getRegisteredStickers().clear();
					SharedPreferences mPrefs = Singleton.getInstance().getContext().getSharedPreferences("account",0); 
					SharedPreferences.Editor editor = mPrefs.edit();
					editor.remove("password");
					editor.remove("login_token");
	    			editor.commit();
				}
			}
		});
		// The label is set once here from the current login state; later changes go through
		// adjustSignInButtonText or the click handler above.
		if (Singleton.getInstance().isLoggedIn()==true)
			mSigninButton.setText(R.string.Sign_out);
		else
			mSigninButton.setText(R.string.Sign_in);		
		
		pb = (ProgressBar)v.findViewById(R.id.progressBar);
		if (isAutoLogInProcess == true)
			pb.setVisibility(View.VISIBLE);
		else
			pb.setVisibility(View.INVISIBLE);		
		
		mFindWizardButton = (Button)v.findViewById(R.id.findWizardButton);
		mFindWizardButton.setOnClickListener(new View.OnClickListener() {
			public void onClick (View v) {
				Search_0_Dialog dialog = new Search_0_Dialog(Singleton.getInstance().getActivity());
				dialog.show();

				// Sizes the dialog to 7/8 of the content view's width and 5/8 of its height,
				// multiplying before the integer division; a 1080x1600 content area gives
				// 945x1000.
				dialog.getWindow().setLayout(Singleton.getInstance().getActivity().getWindow().getDecorView().findViewById(android.R.id.content).getWidth()*7/8,
						Singleton.getInstance().getActivity().getWindow().getDecorView().findViewById(android.R.id.content).getHeight()*5/8);				
			}
		});
		mManageStickersButton = (Button)v.findViewById(R.id.registeredStickersButton);
		mManageStickersButton.setOnClickListener(new View.OnClickListener() {
			public void onClick (View v) {
				// Managing stickers needs a session, so a tap while signed out only shows a toast.
				if (Singleton.getInstance().isLoggedIn()==false) {
			        Toast.makeText(Singleton.getInstance().getActivity(), R.string.Please_sign_in_first,
			            Toast.LENGTH_LONG).show();					
				}
				else {
					ManageStickersDialog dialog = new ManageStickersDialog(Singleton.getInstance().getActivity());
					dialog.show();
					
					dialog.getWindow().setLayout(Singleton.getInstance().getActivity().getWindow().getDecorView().findViewById(android.R.id.content).getWidth()*7/8,
							Singleton.getInstance().getActivity().getWindow().getDecorView().findViewById(android.R.id.content).getHeight()*5/8);
				}
			}
		});
		mPairButton = (Button)v.findViewById(R.id.pairButton);
		mPairButton.setOnClickListener(new View.OnClickListener() {
			public void onClick (View v) {
        		// Switches the activity to the settings tab before opening AddStickerDialog over
        		// it.
        		Singleton.getInstance().getActivity().setCurrentTab(Singleton.SETTINGS_INDEX);	
        		
				AddStickerDialog asd = new AddStickerDialog(Singleton.getInstance().getActivity());
				asd.show();				
				asd.getWindow().setLayout(Singleton.getInstance().getActivity().getWindow().getDecorView().findViewById(android.R.id.content).getWidth()*7/8,
						Singleton.getInstance().getActivity().getWindow().getDecorView().findViewById(android.R.id.content).getHeight()*5/8);				        		
			}
		});
		
		return v;
	}
	
    public void adjustSignInButtonText() {
		// Posted to the UI thread so callers on any thread can use it; mSigninButton is null until
		// onCreateView has run, and any exception from the view is swallowed.
		Singleton.getInstance().getActivity().runOnUiThread(new Runnable() {
			public void run() {
				try {
					if (mSigninButton != null) {
						if (Singleton.getInstance().isLoggedIn()==true)
							mSigninButton.setText(R.string.Sign_out);
						else
							mSigninButton.setText(R.string.Sign_in);
					}
				}
				catch (Exception ex){
				}				
			}
			});
    }    
	
	/**
	 * Sign-in popup with no title and a transparent window background, laid out from
	 * signin_layout.
	 */
	class SignInDialog extends Dialog {
		private Button signupButton, signinButton, updateButton, forgotPasswordButton;
		private EditText usernameET, passwordET;
		private ImageView userImage, passwordImage;
		private TextView resultTV;
		private CheckBox autoCheckBox;
		private ProgressBar pb;
				
		public SignInDialog(final Activity a) {
			super(a);
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().setBackgroundDrawableResource(android.R.color.transparent);
			setContentView(R.layout.signin_layout);

			userImage = (ImageView)findViewById(R.id.userImage);
			passwordImage = (ImageView)findViewById(R.id.passwordImage);
			signinButton = (Button) findViewById(R.id.signinButton);
			signupButton = (Button) findViewById(R.id.signupButton);
			forgotPasswordButton = (Button) findViewById(R.id.forgetPasswordButton);
			updateButton = (Button) findViewById(R.id.updateButton);
			usernameET = (EditText) findViewById(R.id.userNameET);
			passwordET = (EditText) findViewById(R.id.passwordET);
			autoCheckBox = (CheckBox) findViewById(R.id.autoCheckBox);
			resultTV = (TextView) findViewById(R.id.resultTV);
			pb = (ProgressBar)findViewById(R.id.progressBar);			
			SharedPreferences mPrefs = Singleton.getInstance().getContext().getSharedPreferences("account",0); 
			// Prefills the last stored username; an absent key leaves the field empty.
			usernameET.setText(mPrefs.getString("username", ""));
	    		
			signinButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					String username = usernameET.getText().toString();
					String password = passwordET.getText().toString();
					// An empty username is checked before an empty password, so only one icon
					// blinks per tap and no request is sent.
					if (username.isEmpty()) {
						// Blink the user icon to point at the empty field
						Timer timer = new Timer();
						// The first run comes after 100 ms, then one every 200 ms; each run hides
						// the icon, sleeps 100 ms on the timer thread and shows it again, and the
						// fifth run cancels the timer, giving five blinks in about a second. View
						// changes go through runOnUiThread because the timer thread cannot touch
						// views.
						timer.schedule(new TimerTask() {
							private int counter = 0;
							public void run() {
								a.runOnUiThread(new Runnable() {
									public void run() {
										userImage.setVisibility(View.INVISIBLE);
									}
								});
								try {
									Thread.sleep(100);
								} catch (Exception e) {
								}
								a.runOnUiThread(new Runnable() {
									public void run() {
										userImage.setVisibility(View.VISIBLE);
									}
								});
								if (++counter == 5)
									timer.cancel();
							}
						}, 100, 200);
					} else if (password.isEmpty()) {
						Timer timer = new Timer();
						timer.schedule(new TimerTask() {
							private int counter = 0;

							public void run() {
								a.runOnUiThread(new Runnable() {
									public void run() {
										passwordImage.setVisibility(View.INVISIBLE);
									}
								});
								try {
									Thread.sleep(100);
								} catch (Exception e) {
								}
								a.runOnUiThread(new Runnable() {
									public void run() {
										passwordImage.setVisibility(View.VISIBLE);
									}
								});
							
								if (++counter == 5)
										timer.cancel();
							}
						}, 100, 200);
					} else {
						// The password is hashed on the UI thread, and only the hex digest is
						// passed to signIn.
						final String md5_password = md5(password);
						pb.setVisibility(View.VISIBLE);
						resultTV.setText("");			
						new Thread(new Runnable() {
							public void run() {	
								// signIn runs on a fresh thread; an empty returned string counts
								// as success and closes the dialog, while any other string is
								// shown in red as the error text.
								final String result = Singleton.getInstance().signIn(username, md5_password, autoCheckBox.isChecked(), true);
								a.runOnUiThread(new Runnable() {
									public void run() {
										pb.setVisibility(View.INVISIBLE);
										if (result.isEmpty()) 
											dismiss();
										else {
											resultTV.setTextColor(Color.RED);
											resultTV.setText(result);
										}
									}
								});				
							}
						}).start();
					}
				}
			});
			
			forgotPasswordButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://locate.service.example/forgot_password.php"));
					// Dialog has no startActivity, so this calls the enclosing fragment's method
					// to open the page in a browser.
					startActivity(browserIntent);
				}
			});
	    		
			signupButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://locate.service.example/register.php"));
					startActivity(browserIntent);
				}
			});
			updateButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://locate.service.example/settings.php"));
					startActivity(browserIntent);
				}
			});			
		}
		
		/**
		 * Returns the MD5 digest of the string's default-charset bytes as 32 lowercase hex digits.
		 */
		private String md5(String s) {
			try {  
		        // Create MD5 Hash  
		        MessageDigest digest = MessageDigest.getInstance("MD5");  
		        byte[] bytes = s.getBytes();
		        digest.update(bytes, 0, bytes.length);  
		        // BigInteger with signum 1 reads the digest as unsigned, but toString(16) drops
		        // leading zeros, so a digest starting 0x0a yields 31 digits and the loop below
		        // pads one '0' back.
		        s = new BigInteger(1, digest.digest()).toString(16);  
		        while(s.length()<32)
		            s="0"+s;
		    } catch (Exception e)  
		    {  
		        e.printStackTrace();	     
		    }
			return s;
		}		
	}	
}
