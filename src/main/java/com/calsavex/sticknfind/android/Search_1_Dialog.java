/*
 * Runs the search step for one sticker: building the dialog starts a scan, shows the sticker's
 * local name, and polls the device every 500 ms after a 1 s delay. If the device was seen within
 * the last 8000 ms, the dialog replaces itself with Search_2_Dialog. If it is not seen and 30
 * seconds have passed since construction, it replaces itself with Search_4_Dialog. The Back button
 * returns to Search_0_Dialog. Each of these paths cancels the timer and dismisses, and the dismiss
 * listener stops the scan, so the scan lasts exactly as long as this dialog.
 */
package com.calsavex.sticknfind.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

public class Search_1_Dialog extends Dialog{
    
    private TextView stickerNameTV;
    private Button backButton;
    
    /**
     * Wall-clock start of the search in milliseconds, set right after the scan starts; the
     * 30-second timeout is measured from it.
     */
    private long time;
    
    /**
     * Drives the poll on its own background thread; every exit path cancels it so no further ticks
     * open another step.
     */
    private Timer timer;
    
    public Search_1_Dialog(final Activity context, final UiDevice dev) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        setContentView(R.layout.search_1_dialog);
        // Not cancelable, so the system back key cannot close it; only the Back button or a poll
        // result leaves this step.
        setCancelable(false);
        
        // The scan starts as soon as the dialog is built, before show(); the dismiss listener
        // calls stopScan with the same arguments.
        Singleton.getInstance().getServiceMainHandler().startScan(4, null);
        time = System.currentTimeMillis();
        
        stickerNameTV = (TextView)findViewById(R.id.stickerNameTV);
        stickerNameTV.setText(dev.getLocalName());
        
        backButton = (Button)findViewById(R.id.backButton);
        backButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Cancelling first stops a pending tick from opening the next step after this one
                // is gone; any exception from cancel is ignored.
                try {timer.cancel();} catch(Exception e) {}
                        
                Search_0_Dialog dialog = new Search_0_Dialog(context);
                dialog.show();
                // The new dialog is sized after show() from the activity's content view, e.g. a
                // 1080 by 1600 view gives 945 by 1000.
                dialog.getWindow().setLayout(context.getWindow().getDecorView().findViewById(android.R.id.content).getWidth() * 7 / 8,
                                             context.getWindow().getDecorView().findViewById(android.R.id.content).getHeight() * 5 / 8);
                
                dismiss();
            }
        }); 
        
        // Poll until the sticker has been seen or the search times out
        timer = new Timer();
        // Timer callbacks run off the UI thread, so every dialog change is posted through
        // runOnUiThread.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                
                if (dev.isSeenWithin(8000L)) {
                    
                    context.runOnUiThread(new Runnable() {          
                        public void run () {
                            
                            try {timer.cancel();} catch(Exception e) {}
                            // Back or an earlier tick may have closed this step already.
                            if (!isShowing()) return;
                            
                            Search_2_Dialog dialog = new Search_2_Dialog(context, dev);
                            dialog.show();
                            dialog.getWindow().setLayout(context.getWindow().getDecorView().findViewById(android.R.id.content).getWidth() * 7 / 8,
                                                         context.getWindow().getDecorView().findViewById(android.R.id.content).getHeight() * 5 / 8);
                            dismiss();
                        }                   
                    });     
                    
                }
                
                else {
                    
                    // The timeout is only checked while the device is unseen, e.g. 30500 ms
                    // elapsed is over 30000, so Search_4_Dialog opens.
                    if (System.currentTimeMillis() - time > 30*1000) {
                        
                        context.runOnUiThread(new Runnable() {          
                            public void run () {
                                
                                try {timer.cancel();} catch(Exception e) {}
                                if (!isShowing()) return;
                                
                                Search_4_Dialog dialog = new Search_4_Dialog(context, dev);
                                dialog.show();
                                dialog.getWindow().setLayout(context.getWindow().getDecorView().findViewById(android.R.id.content).getWidth() * 7 / 8,
                                                             context.getWindow().getDecorView().findViewById(android.R.id.content).getHeight() * 5 / 8);
                                
                                dismiss();
                                
                            }
                        });
                                                        
                    }
                }
                
            }
        }, 1000L, 500L);
        
        // Every dismissal passes through here, including those made by the handlers above, so the
        // timer and scan are always released.
        setOnDismissListener(new OnDismissListener() {
            
            @Override
            public void onDismiss(DialogInterface arg0) {
                
                try {timer.cancel();} catch(Exception e) {}
                
                Singleton.getInstance().getServiceMainHandler().stopScan(4, null);    
            }
        });
        
    }
    
}
