/*
 * Last step of the search: a non-cancelable dialog whose Find button switches the activity to the
 * radar tab and then closes the dialog.
 */
package com.calsavex.sticknfind.android;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.Button;

public class Search_3_Dialog extends Dialog{
    
    private Button findButton;
    
    public Search_3_Dialog(Activity context, final UiDevice dev) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        setContentView(R.layout.search_3_dialog);
        setCancelable(false);
        
        findButton = (Button)findViewById(R.id.findButton);
        findButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // The tab index comes from Singleton; the tab switches before this dialog is
                // dismissed.
                Singleton.getInstance().getActivity().setCurrentTab(Singleton.RADAR_INDEX);
                dismiss();
            }
        }); 
        
    }
    
}
