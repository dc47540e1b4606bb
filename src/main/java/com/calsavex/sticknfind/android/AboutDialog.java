/*
 * Builds a borderless dialog that shows the installed package's version name, with a button that
 * closes it. All the work happens in the constructor, and the layout has to be set before any view
 * is looked up.
 */
package com.calsavex.sticknfind.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

/**
 * Shows the app's name and version, with a close button.
 */
public class AboutDialog extends Dialog {

    public AboutDialog(Activity context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The transparent window background leaves the layout's own drawable as the dialog's
        // visible shape.
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        setContentView(R.layout.about_layout);

        String version = "";
        try {
            // If the package lookup throws, the exception is swallowed and the label shows no
            // version number after the word.
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        ((TextView) findViewById(R.id.titleTV)).setText("Version " + version);

        Button cancelButton = (Button) findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                dismiss();
            }
        });
    }
}
