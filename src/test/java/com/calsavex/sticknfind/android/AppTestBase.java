package com.calsavex.sticknfind.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.view.View;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import stub.webservice.WebServiceStub;

/**
 * Runs the app as a phone would: the web service stand-in, Play services, a last-known location,
 * MainActivity and the service that it starts.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected WebServiceStub webService;
    protected Location phoneLocation;
    protected ActivityController<MainActivity> activityController;
    protected ServiceController<MainHandler> serviceController;
    protected MainActivity activity;

    @Before
    public void startHost() throws Exception {
        webService = Host.startWebService(0);
        phoneLocation = Host.givePhoneParts();
    }

    /** Leaves the app's statics as a new process has them. */
    @After
    public void stopHost() {
        // The service is destroyed first. The activity is torn down only if the test has not
        // already destroyed it.
        if (serviceController != null)
            serviceController.destroy();
        if (activityController != null && !activity.isDestroyed())
            activityController.pause().stop().destroy();
        Singleton.getInstance().setActivity(null);
        Singleton.getInstance().setServiceMainHandler(null);
        Singleton.getInstance().setServiceAlarmHandler(null);
        Singleton.getInstance().setStartFragment(null);
        Singleton.getInstance().setRadarFragment(null);
        Singleton.getInstance().setMapFragment(null);
        Singleton.getInstance().setAlertsFragment(null);
        Singleton.getInstance().setSettingsFragment(null);
        // Nulling every Singleton reference and then resetting it keeps this test's views and
        // handlers out of the next test in the same JVM.
        Singleton.getInstance().reset();
        webService.stop();
        System.clearProperty("snf.server");
    }

    /** Starts MainActivity (the EULA already agreed to) and the service that it asks for. */
    protected MainActivity launch() {
        // Marks the EULA as agreed under the key the app checks, so no EULA dialog covers the
        // screen.
        prefs("EulaSnF").edit().putBoolean("StickNFind 1.0", true).commit();
        startActivity();
        // Robolectric only records the service start, so the service is created here; without it
        // nothing would scan or connect.
        serviceController = Host.startRequestedService();
        return activity;
    }

    /** Starts MainActivity alone, as a tap on the launcher icon does. */
    protected MainActivity startActivity() {
        activityController = Robolectric.buildActivity(MainActivity.class).setup();
        activity = activityController.get();
        return activity;
    }

    protected static android.content.SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /** Stores stickers as pairing does, before launch. */
    protected static void storeStickers(String... macAndNames) {
        android.content.SharedPreferences.Editor e = prefs("Devices").edit();
        // Arguments must come in mac, name pairs. Two pairs give NDevices 2, Mac0 and Mac1, and
        // one Name_ entry per mac.
        e.putInt("NDevices", macAndNames.length / 2);
        for (int i = 0; i < macAndNames.length; i += 2) {
            e.putString("Mac" + i / 2, macAndNames[i]);
            e.putString("Name_" + macAndNames[i], macAndNames[i + 1]);
        }
        e.commit();
    }

    /** Whether the Bluetooth adapter has a Low Energy scan running. */
    protected static boolean scanning() {
        return !shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty();
    }

    protected static void click(View view) {
        view.performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    protected static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** The row view of a list, as the list's adapter makes it. */
    protected static View row(ListView list, int position) {
        // A null convertView makes a fresh row on every call. That row is not one of the views the
        // list shows, so changes to it reach the model only through its listeners.
        return list.getAdapter().getView(position, null, list);
    }

    protected void signInThroughDialog(String user, String password, boolean remember) throws Exception {
        click(activity.findViewById(R.id.signinButton));
        Dialog dialog = latestDialog();
        ((android.widget.EditText) dialog.findViewById(R.id.userNameET)).setText(user);
        ((android.widget.EditText) dialog.findViewById(R.id.passwordET)).setText(password);
        ((android.widget.CheckBox) dialog.findViewById(R.id.autoCheckBox)).setChecked(remember);
        click(dialog.findViewById(R.id.signinButton));
        // Returns once the dialog closes or shows a result text, or after 10 s; the outcome itself
        // is not checked here.
        Host.waitUntil(() -> !dialog.isShowing()
                || ((android.widget.TextView) dialog.findViewById(R.id.resultTV)).length() > 0);
    }
}
