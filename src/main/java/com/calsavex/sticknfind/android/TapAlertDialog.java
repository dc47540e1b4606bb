/*
 * An activity laid out as an alert. Its only button finishes the activity, which returns the user
 * to whatever was underneath.
 */
package com.calsavex.sticknfind.android;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

/**
 * Started when a sticker is tapped: says so, and Dismiss closes it.
 */
public class TapAlertDialog extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tap_alert_layout);

        Button okButton = (Button) findViewById(R.id.okButton);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                finish();
            }
        });
    }
}
