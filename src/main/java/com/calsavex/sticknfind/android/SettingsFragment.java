/*
 * Builds the settings screen. Three rows cycle through a choice: each reads the stored value from
 * Singleton, uses it to pick a label from a string-resource array, and writes the new value back
 * on every tap. The other rows open the pairing, forget, help or about screens, or force-close the
 * app after a confirmation. The index fields mirror the stored settings, so a stored value must
 * fall within its array's range, or building the view throws.
 */
package com.calsavex.sticknfind.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SettingsFragment extends Fragment {

    /**
     * Index 0 is Fahrenheit and 1 is Celsius; tempIndex selects from this array.
     */
    private static final int[] TEMPUNITS = { R.string.Fahrenheit, R.string.Celsius };
    /**
     * Index 0 is Off and 1 is On; serviceIndex selects from this array.
     */
    private static final int[] SERVICEMODE = { R.string.Off, R.string.On };
    /**
     * Order matches connectionIndex values 0, 1 and 2 as cycled in the connection row's handler.
     */
    private static final int[] CONNECTIONMODE = { 
      R.string.faster_connection, R.string.regular_connection, R.string.slower_connection };
    
    private LinearLayout tempLout;
    private LinearLayout serviceLout;
    private LinearLayout connectionLout;
    private LinearLayout pairLout;
    private LinearLayout forgetLout;
    private LinearLayout forceCloseLout;
    private LinearLayout helpLout;
    private LinearLayout aboutLout;
    
    private TextView tempTV;
    private TextView serviceTV;
    private TextView connectionTV;
    
    /**
     * These hold the current choices between taps; each tap updates the field, the stored setting
     * and the label together.
     */
    private int tempIndex;
    private int serviceIndex;
    private int connectionIndex;
        
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.settings_layout, container, false);
        
        tempLout = (LinearLayout)v.findViewById(R.id.tempLout);
        serviceLout = (LinearLayout)v.findViewById(R.id.serviceLout);
        connectionLout = (LinearLayout)v.findViewById(R.id.connectionLout);
        pairLout = (LinearLayout)v.findViewById(R.id.pairNewLout);
        forgetLout = (LinearLayout)v.findViewById(R.id.forgetStickerLout);
        forceCloseLout = (LinearLayout)v.findViewById(R.id.forceCloseLout);
        helpLout = (LinearLayout)v.findViewById(R.id.helpLout);
        aboutLout = (LinearLayout)v.findViewById(R.id.aboutLout);   
        
        tempTV = (TextView)v.findViewById(R.id.tempTV);
        serviceTV = (TextView)v.findViewById(R.id.serviceTV);
        connectionTV = (TextView)v.findViewById(R.id.connectionTV);
        
        tempIndex = Singleton.getInstance().getTemperatureUnit();
        tempTV.setText(TEMPUNITS[tempIndex]);
        tempLout.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View arg0) {  
                // The modulo wraps the unit around the array, e.g. (1 + 1) % 2 gives 0, back to
                // Fahrenheit.
                tempIndex = (tempIndex + 1) % TEMPUNITS.length;
                tempTV.setText(TEMPUNITS[tempIndex]);
                Singleton.getInstance().setTemperatureUnit(tempIndex);
            }
        });
        
        serviceIndex = Singleton.getInstance().getServiceStartmode();
        serviceTV.setText(SERVICEMODE[serviceIndex]);
        serviceLout.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Toggles between 0 and 1; any other stored value becomes 0 only if it was 1,
                // otherwise it becomes 1.
                if (serviceIndex == 1) serviceIndex = 0;
                else serviceIndex = 1;
                Singleton.getInstance().setServiceStartmode(serviceIndex);
                serviceTV.setText(SERVICEMODE[serviceIndex]);
            }
        });
        
        connectionIndex = Singleton.getInstance().getConnectionStartmode();
        connectionTV.setText(CONNECTIONMODE[connectionIndex]);
        connectionLout.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Cycles 0 to 1 to 2 to 0; a value outside 0..2 matches no case and is written
                // back unchanged.
                switch(connectionIndex) {
                    case 0:
                        connectionIndex = 1;
                        break;
                    case 1:
                        connectionIndex = 2;
                        break;
                    case 2:
                        connectionIndex = 0;
                        break;
                }      
                Singleton.getInstance().setConnectionStartmode(connectionIndex);
                connectionTV.setText(CONNECTIONMODE[connectionIndex]);
            }
        });
        
        
        pairLout.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Dialogs are built on Singleton's activity rather than the fragment's host, and
                // sized after show() from that activity's content view.
                AddStickerDialog dialog = new AddStickerDialog(Singleton.getInstance().getActivity());
                dialog.show();
                // 7/8 width by 5/8 height, e.g. a 1080 by 1600 content view gives 945 by 1000.
                dialog.getWindow().setLayout(Singleton.getInstance().getActivity().getWindow().getDecorView().findViewById(android.R.id.content).getWidth() * 7 / 8, 
                                             Singleton.getInstance().getActivity().getWindow().getDecorView().findViewById(android.R.id.content).getHeight() * 5 / 8);
            }
        });
        
        forgetLout.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                ForgetStickerDialog dialog = new ForgetStickerDialog(Singleton.getInstance().getActivity());
                dialog.show();
                dialog.getWindow().setLayout(Singleton.getInstance().getActivity().getWindow().getDecorView().findViewById(android.R.id.content).getWidth() * 7 / 8, 
                                             Singleton.getInstance().getActivity().getWindow().getDecorView().findViewById(android.R.id.content).getHeight() * 5 / 8);
            }
        });
               
        forceCloseLout.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // The confirmation is posted to the UI thread of Singleton's activity before it is
                // built and shown.
                Singleton.getInstance().getActivity().runOnUiThread(new Runnable() {        
                    public void run () {
                        new AlertDialog.Builder(Singleton.getInstance().getActivity())
                        .setTitle(R.string.Force_close)
                        .setMessage(R.string.Are_you_sure)
                        .setPositiveButton(R.string.yes,                                    
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {   
                                        // The service is stopped before the activity finishes,
                                        // then the dialog is closed.
                                        Singleton.getInstance().getServiceMainHandler().stopSelf();
                                        Singleton.getInstance().getActivity().finish();
                                        dialog.cancel();
                                    } })
                        .setNegativeButton(R.string.No,                                            
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                    } }).show();
                    }
                });             
            }
        });
        
        helpLout.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Opens the help page in whatever app handles ACTION_VIEW for a web address.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.support-site.example/support/instructions.html"));
                startActivity(browserIntent);
            }
        });
        
        aboutLout.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                AboutDialog dialog = new AboutDialog(Singleton.getInstance().getActivity());
                dialog.show();
                // The about dialog is taller than the others, 6/8 of the height, e.g. 1600 gives
                // 1200.
                dialog.getWindow().setLayout(Singleton.getInstance().getActivity().getWindow().getDecorView().findViewById(android.R.id.content).getWidth() * 7 / 8, 
                                             Singleton.getInstance().getActivity().getWindow().getDecorView().findViewById(android.R.id.content).getHeight() * 6 / 8);
            }
        });
        
        return v;
    }
    
    
}
