/*
 * Shown once the sticker has been seen: building the dialog asks the service handler to connect to
 * the device and the radar fragment to focus on it. The Next button replaces this dialog with
 * Search_3_Dialog, sized to 7/8 width by 5/8 height of the activity's content view.
 */
package com.calsavex.sticknfind.android;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.Button;

public class Search_2_Dialog extends Dialog{
    
    private Button nextButton;
    
    public Search_2_Dialog(final Activity context, final UiDevice dev) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        setContentView(R.layout.search_2_dialog);
        // Not cancelable, so Next is the only way out of this step.
        setCancelable(false);
        
        // The connection starts when the dialog is built, before Search_1_Dialog calls show() on
        // it.
        Singleton.getInstance().getServiceMainHandler().connect(dev);
        Singleton.getInstance().getRadarFragment().bringToVisualFocus(dev);
        
        nextButton = (Button)findViewById(R.id.nextButton);
        nextButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Search_3_Dialog dialog = new Search_3_Dialog(context, dev);
                dialog.show();
                dialog.getWindow().setLayout(context.getWindow().getDecorView().findViewById(android.R.id.content).getWidth() * 7 / 8,
                                             context.getWindow().getDecorView().findViewById(android.R.id.content).getHeight() * 5 / 8);
                
                dismiss();
            }
        }); 
        
    }
    
}
