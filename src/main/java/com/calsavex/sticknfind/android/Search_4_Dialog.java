/*
 * Last step of the find wizard when the sticker was not found. It shows the sticker's name and
 * offers only a back button, which opens a fresh Search_0_Dialog and closes this one.
 */
package com.calsavex.sticknfind.android;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

/**
 * The sticker was not seen within 30 s: back returns to Search_0_Dialog.
 */
public class Search_4_Dialog extends Dialog {

    private TextView stickerNameTV;
    private Button backButton;

    public Search_4_Dialog(final Activity context, final UiDevice dev) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        setContentView(R.layout.search_4_dialog);
        setCancelable(false);

        stickerNameTV = (TextView) findViewById(R.id.stickerNameTV);
        stickerNameTV.setText(dev.getLocalName());

        backButton = (Button) findViewById(R.id.backButton);
        backButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // The new dialog is shown first and sized afterwards, to 7/8 of the width and 5/8
                // of the height of the activity's content view. For example, a 640x480 content
                // area gives 560x300.
                Search_0_Dialog dialog = new Search_0_Dialog(context);
                dialog.show();
                dialog.getWindow().setLayout(context.getWindow().getDecorView().findViewById(android.R.id.content).getWidth() * 7 / 8,
                                             context.getWindow().getDecorView().findViewById(android.R.id.content).getHeight() * 5 / 8);

                // This dialog is dismissed only after the next one is up, so a wizard dialog stays
                // on screen throughout.
                dismiss();
            }
        });
    }
}
