/*
 * Shows a sticker's firmware update as a progress bar and a text line, fed by repeated calls to
 * changeProgess from whatever runs the update. The dialog starts non-cancelable and becomes
 * cancelable only when a call reports the finish or a dropped connection. Values in between only
 * move the bar and the percentage.
 */
package com.calsavex.sticknfind.android;

import android.app.Activity;
import android.app.Dialog;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calsavex.sticknfind.sdk.LeSnfDevice;

/**
 * Shows the progress of a sticker's firmware update.
 */
public class FirmwareUpdateDialog extends Dialog {

    private ProgressBar progressBar;
    private TextView resultTV;

    public FirmwareUpdateDialog(Activity context, UiDevice dev) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        setContentView(R.layout.firmware_update_layout);
        // Only a finished or dropped update lets the dialog go.
        setCancelable(false);

        ((TextView) findViewById(R.id.nameTV)).setText(dev.getLocalName());
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        resultTV = (TextView) findViewById(R.id.resultTV);
    }

    /**
     * progress is 0..100 while updating, -1 when the update has finished and -2 when the sticker
     * dropped the connection.
     */
    public void changeProgess(LeSnfDevice dev, float progress) {
        // The exact float comparison works because the two sentinels are passed as whole numbers.
        // -1 fills the bar to its maximum whatever the last reported step was.
        if (progress == -1) {
            progressBar.setProgress(progressBar.getMax());
            resultTV.setText("The update has finished.");
            setCancelable(true);
        } else if (progress == -2) {
            resultTV.setText("The sticker dropped the connection.");
            setCancelable(true);
        } else {
            // Casting truncates, so a progress of 42.9 sets the bar to 42 and shows "42 %".
            progressBar.setProgress((int) progress);
            resultTV.setText((int) progress + " %");
        }
    }
}
