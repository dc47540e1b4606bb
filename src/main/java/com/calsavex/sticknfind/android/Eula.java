/*
 * A dialog that can't be cancelled shows the license text from the app's eula.html asset, titled
 * with a key made from a fixed prefix and the app's version name. Whether the user has already
 * agreed is read once in the constructor from private preferences under that key, so agreement is
 * tracked per version name. Agreeing stores true under the key and closes the dialog; declining
 * stops the MainHandler service and finishes the hosting activity.
 */
package com.calsavex.sticknfind.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

public class Eula extends Dialog {
    /**
     * Joined with the app's version name to form both the preferences key and the title text.
     */
    private String EULA_PREFIX = "StickNFind ";
    private Activity mActivity;
    private PackageInfo versionInfo;
    private boolean hasBeenShown = false;

    public Eula(Activity context) {
        super(context);
        mActivity = context;
        
        // The back key can't close it, so the user has to press one of the two buttons.
        setCancelable(false);
        
        PackageInfo pi = null;
		try {
			pi = mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), PackageManager.GET_ACTIVITIES);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		versionInfo = pi;
		
        // Check against the stored EULA key
        final String eulaKey = EULA_PREFIX + versionInfo.versionName;

        // Check if the EULA has been displayed and agreed to
        final SharedPreferences prefs = Singleton.getInstance().getContext().getSharedPreferences("EulaSnF", Activity.MODE_PRIVATE);
        // Read only here, so agreeing later does not change what isEulaAgreed returns for this
        // instance.
        hasBeenShown = prefs.getBoolean(eulaKey, false);
        
	        requestWindowFeature(Window.FEATURE_NO_TITLE);
	        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
	
	        setContentView(R.layout.eula_layout);        
	        
	        TextView title = (TextView)findViewById(R.id.title);
	        title.setText(eulaKey);
	        
	        WebView wv = (WebView) findViewById(R.id.webview);
	
	        wv.loadUrl("file:///android_asset/eula.html");
	        
	        wv.setBackgroundColor(Color.GRAY);
	        wv.getSettings().setDefaultTextEncodingName("utf-8");
	        wv.getSettings().setUseWideViewPort(false);
	        wv.getSettings().setLoadWithOverviewMode(true);
	
	            Button okButton = (Button) findViewById(R.id.agreeButton);

	            okButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Mark this version as read
                        SharedPreferences.Editor editor = prefs.edit();
                        // commit writes synchronously, so the flag is stored before the dialog
                        // closes.
                        editor.putBoolean(eulaKey, true);
                        editor.commit();

                        dismiss();
                    }

                });

                Button cancelButton = (Button) findViewById(R.id.cancelButton);

                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Close the activity as they have declined the EULA
                    	Intent service = new Intent(mActivity, MainHandler.class);
                    	mActivity.stopService(service);
                        
                    	mActivity.finish();

                    }
                });
    }
    
    /**
     * Returns the value read at construction time.
     */
    public boolean isEulaAgreed(){
    	return hasBeenShown;
    }
}
