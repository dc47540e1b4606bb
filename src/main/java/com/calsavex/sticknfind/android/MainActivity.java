/*
 * Runs the app's main screen: four pages in a pager, each paired with a radio button and a title,
 * kept in step in both directions. onCreate checks the platform level, and on supported devices
 * turns Bluetooth on, checks Google Play services and starts the MainHandler service; it then
 * shows the EULA if needed and builds the pages, which are also stored in the shared Singleton.
 * Other parts of the app reach this activity through Singleton and call the firmware and screen
 * methods, which post their UI work with runOnUiThread. When the app is stopped, either an ongoing
 * notification keeps it alive or a 30-second timer finishes it; onResume undoes both, and
 * onDestroy stops the service and resets Singleton.
 */
package com.calsavex.sticknfind.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Display;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.calsavex.sticknfind.sdk.LeSnfDevice;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends FragmentActivity {

    private static final String TAG = "MainActivity";
    private MyViewPager pager;
    private TextView titleTextView;
    /**
     * Indexed by page position 0 to 3, in the same order as titles and the list from
     * createFragments.
     */
    private RadioButton[] buttons = new RadioButton[4];

    private ArrayList<Fragment> fragments;
    private PageAdapter pageAdapter;
    /**
     * Titles by page position; the order must match the pages and buttons, or the header shows the
     * wrong text.
     */
    private int[] titles = new int[]{R.string.Start_It,
            R.string.Radar,
            R.string.Alerts,
            R.string.Settings};
    /**
     * Set true in onResume and false in onPause, so it is true only while the activity is in the
     * foreground.
     */
    private boolean isVisible;
    /**
     * Built on the UI thread by showUpdateDialog; setProgressUpdateDialog only forwards progress
     * while it is showing.
     */
    FirmwareUpdateDialog firmwareDialog;
    /**
     * Holds the most recent firmware question dialog and stays null until the first one is built.
     */
    private Dialog mFwQuestion = null;
    /**
     * Null until startFinishTimer runs, so each cancel call sits in a try block that absorbs the
     * null case.
     */
    private Timer finishTimer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        getActionBar().hide();
        // Registered first because the methods below, and other classes, reach this activity
        // through Singleton.getInstance().getActivity().
        Singleton.getInstance().setActivity(this);
        // Below API 18 the platform has no Bluetooth Low Energy API; the dialog cannot be
        // dismissed except by Close, and the rest of onCreate still runs underneath it.
        if (Build.VERSION.SDK_INT < 18) {
            new AlertDialog.Builder(this).setTitle(R.string.Unsupported_Device)
                    .setMessage(R.string.Unfortunately_your_device_Android_system_build_is_not_supported)
                    .setPositiveButton(R.string.Close, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                            dialog.cancel();
                        }
                    }).setCancelable(false).show();
        } else if (Build.VERSION.SDK_INT == 18 && Build.MODEL.toLowerCase().equals("nexus 4")) {
            // Nexus 4 && Android 18
            new AlertDialog.Builder(this).setTitle(R.string.Unsupported_Device)
                    .setMessage(
                            R.string.Please_update_your_Nexus_to_Android_4_4_in_order_to_use_StickNFind_due_to_Bluetooth_enhancements_required)
                    .setPositiveButton(R.string.Close, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                            dialog.cancel();
                        }
                    }).setCancelable(false).show();
        } else {
            // Only this branch enables Bluetooth, checks Play services and starts the MainHandler
            // service.
            checkBluetoothOn();
            checkGoogleSrvicesConnected();
            startService(new Intent(this, MainHandler.class));
        }

        Eula eula = new Eula(this);
        if (!eula.isEulaAgreed()) {
            eula.show();
            // size the dialog to the screen width and 5/6 of its height
            Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int width = size.x;
            int height = size.y;
            // The layout is set after show(), sized full width and 5/6 of the height; a 1080x1920
            // screen gives 1080x1600.
            eula.getWindow().setLayout(width, height * 5 / 6);
        }
        titleTextView = (TextView) findViewById(R.id.titleTV);
        pager = (MyViewPager) findViewById(R.id.viewPager);

        fragments = createFragments();
        pageAdapter = new PageAdapter(getSupportFragmentManager(), fragments);
        pager.setAdapter(pageAdapter);
        pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            public void onPageSelected(int position) {
                // Turning the pager by swipe updates the title and checks the matching button,
                // which runs that button's listener below.
                titleTextView.setText(titles[position]);
                // If value set false OnCheckedChangeListener not triggered
                buttons[position].setChecked(true);
            }

        });

        buttons[0] = (RadioButton) findViewById(R.id.startButton);
        buttons[1] = (RadioButton) findViewById(R.id.radarButton);
        buttons[2] = (RadioButton) findViewById(R.id.alertsButton);
        buttons[3] = (RadioButton) findViewById(R.id.settingsButton);

        // Each listener, on becoming checked, sets the title, moves the pager to its index and
        // unchecks every other checked button, so at most one stays checked; the unchecked
        // buttons' listeners get isChecked false and do nothing.
        for (int i = 0; i < buttons.length; i++) {
            // Copied into a final local so the anonymous listener can capture the loop index.
            final int ind = i;
            buttons[i].setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        titleTextView.setText(titles[ind]);
                        pager.setCurrentItem(ind);
                        // uncheck all other
                        for (int j = 0; j < buttons.length; j++) {
                            if (j != ind) {
                                if (buttons[j].isChecked()) {
                                    buttons[j].setChecked(false);
                                }
                            }
                        }
                    }
                }
            });
        }
    }

    public boolean isVisible() {
        return isVisible;
    }

    /**
     * Any exception from the pager, such as a call made before onCreate has set it, is silently
     * ignored.
     */
    public void setCurrentTab(int tabIdx) {
        try {
            pager.setCurrentItem(tabIdx);
        } catch (Exception e) {
        }
    }

    /**
     * Serves the list it is given by position; the list is never changed after onCreate, so the
     * count stays at four.
     */
    class PageAdapter extends FragmentPagerAdapter {
        private ArrayList<Fragment> fragments;

        public PageAdapter(FragmentManager fm, ArrayList<Fragment> fragments) {
            super(fm);
            this.fragments = fragments;
        }

        @Override
        public Fragment getItem(int pos) {
            return fragments.get(pos);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

    }

    /**
     * Creates five fragments and stores each in Singleton, replacing any earlier ones, but only
     * four become pages; the map fragment is reached only through Singleton in onResume and
     * onPause.
     */
    private ArrayList<Fragment> createFragments() {
        ArrayList<Fragment> ret = new ArrayList<Fragment>();
        Singleton.getInstance().setStartFragment(new StartFragment());
        Singleton.getInstance().setRadarFragment(new RadarFragment());
        Singleton.getInstance().setMapFragment(new MapFragment());
        Singleton.getInstance().setAlertsFragment(new AlertsFragment());
        Singleton.getInstance().setSettingsFragment(new SettingsFragment());

        ret.add(Singleton.getInstance().getStartFragment());
        ret.add(Singleton.getInstance().getRadarFragment());
        ret.add(Singleton.getInstance().getAlertsFragment());
        ret.add(Singleton.getInstance().getSettingsFragment());

        return ret;
    }

    /**
     * May be called from any thread; the dialog is posted to the UI thread of the activity held by
     * Singleton. Yes starts the device's firmware update; No resumes setup with
     * onCharDiscoveryDone(true). If posting itself fails, neither happens.
     */
    public void showFirmwareUpdateQuestion(final LeSnfDevice dev) {
        try {
            Singleton.getInstance().getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        mFwQuestion = new AlertDialog.Builder(Singleton.getInstance().getActivity())
                                .setTitle(R.string.update_sticker)
                                .setMessage(
                                        getResources().getString(R.string.This_Sticker_requires_an_update) + " "
                                                + getResources().getString(R.string.Proceed))
                                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dev.startFirmwareUpdate();
                                        dialog.cancel();
                                    }
                                }).setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dev.onCharDiscoveryDone(true);
                                        dialog.cancel();
                                    }
                                }).show();
                    } catch (Exception e1) {
                        // With no question shown, setup goes on as if the user had declined.
                        dev.onCharDiscoveryDone(true);
                    }
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * Cancels only the last question built, not earlier ones.
     */
    public void cancelFirmwareUpdateQuestion() {
        mFwQuestion.cancel();
    }

    /**
     * With progress false nothing happens. Otherwise the dialog is built for the sticker found in
     * Singleton's local stickers by the device's Bluetooth address; if that lookup or the dialog
     * fails, no dialog appears and the error is ignored.
     */
    public void showUpdateDialog(final LeSnfDevice dev, boolean progress) {
        if (progress) {
            try {
                Singleton.getInstance().getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            firmwareDialog = (new FirmwareUpdateDialog(Singleton.getInstance()
                                    .getActivity(), Singleton.getInstance().getLocalStickers()
                                    .get(dev.getBtDevice().getAddress())));
                            firmwareDialog.show();
                        } catch (Exception e1) {
                        }
                    }
                });
            } catch (Exception e) {
            }
        }
    }

    public void setProgressUpdateDialog(final LeSnfDevice dev, final float progress) {
        // Checked on the calling thread before posting, so progress reported before the dialog is
        // showing is dropped.
        if ((firmwareDialog != null) && firmwareDialog.isShowing()) {
            try {
                Singleton.getInstance().getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            firmwareDialog.changeProgess(dev, progress);
                        } catch (Exception e1) {
                        }
                    }
                });
            } catch (Exception e) {
            }
        }
    }

    /**
     * Window flags are changed on the UI thread, so callers on other threads can use this
     * directly.
     */
    public void keepScreenOn(final boolean flag) {
        Singleton.getInstance().getActivity().runOnUiThread(new Runnable() {
            public void run() {
                if (flag) {
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } else {
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        SnfLog.i(TAG, "OnResume");
        isVisible = true;

        try {
            // Cancels the finish timer from onStop, so returning within 30 seconds keeps the
            // activity alive.
            finishTimer.cancel();
        } catch (Exception e) {
        }

        // Clears the alarm, every notification of this app (including the ongoing one posted in
        // onStop) and any tones that are playing.
        Alarm.getInstance().CancelAlarm(getApplicationContext());

        try {
            NotificationManager nm = (NotificationManager) Singleton.getInstance().getActivity()
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            nm.cancelAll();
        } catch (Exception e) {
        }
        Singleton.getInstance().stopTones();

        try {
            // Only the page now shown gets onCustomResume: position 1 is the radar, 2 the alerts;
            // positions 0 and 3 get none.
            switch (pager.getCurrentItem()) {
            case 1:
                Singleton.getInstance().getRadarFragment().onCustomResume();
                break;
            case 10:
                Singleton.getInstance().getMapFragment().onCustomResume();
                break;
            case 2:
                Singleton.getInstance().getAlertsFragment().onCustomResume();
                break;
            default:
                break;
            }

        } catch (Exception e) {
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        isVisible = false;
        // All three are paused whatever page is shown; an exception from one skips the ones after
        // it.
        try {
            Singleton.getInstance().getRadarFragment().onCustomPause();
            Singleton.getInstance().getMapFragment().onCustomPause();
            Singleton.getInstance().getAlertsFragment().onCustomPause();
        } catch (Exception e) {
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // While Singleton says finishing is not safe, an ongoing notification with id 98 is
        // posted; tapping it reopens this activity with SINGLE_TOP instead of stacking a new copy.
        // Otherwise the activity finishes itself 30 seconds later unless it is resumed first.
        if (!Singleton.getInstance().isSafeToFinish()) {
            Notification noti = new Notification.Builder(this)
                    .setContentTitle("StickNFind")
                    .setContentText(
                            getResources().getString(
                                    R.string.Leash_or_FindIt_is_active_StickNFind_will_be_running_to_monitor))
                    .setContentIntent(
                            PendingIntent.getActivity(this, 0,
                                    new Intent(this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                                    0)).setOngoing(true).setSmallIcon(R.drawable.icon).build();
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(98, noti);
        } else {
            startFinishTimer();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        SnfLog.d(TAG, "onDestroy");
        try {
            finishTimer.cancel();
        } catch (Exception e) {
        }

        try {
            // Stops the service started in onCreate, then clears Singleton so a new activity
            // starts from fresh state.
            Singleton.getInstance().getServiceMainHandler().stopSelf();
        } catch (Exception e) {
        }
        Singleton.getInstance().reset();
    }

    @Override
    public void onBackPressed() {
        // When finishing is not safe, back only moves the task behind other apps, so the activity
        // and its monitoring keep running.
        if (Singleton.getInstance().isSafeToFinish()) {
            super.onBackPressed();
        } else {
            moveTaskToBack(true);
        }
    }

    /**
     * Any configuration change re-requests portrait.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // ignore orientation change
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    private void checkGoogleSrvicesConnected() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        // On any result other than SUCCESS, the Play services error dialog is shown; the code does
        // not wait for it.
        if (resultCode != ConnectionResult.SUCCESS) {
            Dialog dialog = GooglePlayServicesUtil.getErrorDialog(resultCode, this, 69);
            dialog.show();
        }
    }

    private void checkBluetoothOn() {
        if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            // Turns Bluetooth on directly, without asking the user.
            BluetoothAdapter.getDefaultAdapter().enable();
        }
    }

    private void startFinishTimer() {
        try {
            // Cancels any earlier timer so only one finish is ever pending.
            finishTimer.cancel();
        } catch (Exception e) {
        }

        finishTimer = new Timer();
        // The task runs on the Timer's own background thread and calls finish() from there after
        // 30000 ms, that is 30 seconds.
        finishTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                finish();
            }
        }, 30000);
    }
}
