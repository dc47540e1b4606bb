package com.calsavex.sticknfind.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;

import stub.webservice.WebServiceStub;

/**
 * The host's part that Android plays on a phone: Play services installed, a last-known location,
 * the service that MainActivity asks for, the web service stand-in, and time passing.
 */
class Host {

    static WebServiceStub startWebService(int port) throws Exception {
        WebServiceStub stub = WebServiceStub.start(port, new File("stubs/webservice/accounts.txt"));
        System.setProperty("snf.server", "http://127.0.0.1:" + stub.getPort());
        return stub;
    }

    static Location givePhoneParts() {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        // Installing a package under the Play services name makes it appear installed to a package
        // lookup.
        shadowOf(app.getPackageManager()).installPackage(playServices);

        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(48.8584);
        location.setLongitude(2.2945);
        location.setAccuracy(20);
        // The fix is timestamped with the current time so it reads as recent.
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        return location;
    }

    /** Creates and starts the service that MainActivity asked for (Robolectric only records it). */
    static ServiceController<MainHandler> startRequestedService() {
        // Takes the next recorded start request. It must be called after MainActivity has asked
        // for the service.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        return Robolectric.buildService(MainHandler.class, intent).create().startCommand(0, 1);
    }

    /** Lets real time pass for the app's timers and threads, running what they post to the main thread. */
    static void runFor(long millis) throws InterruptedException {
        // Uses the nanosecond clock. The do-while sleeps at least once, so runFor(0) still takes
        // about 50 ms and drains the looper once.
        long end = System.nanoTime() + millis * 1000000L;
        do {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        } while (System.nanoTime() < end);
    }

    /** Runs until the condition holds or 10 s have passed; tells whether it held. */
    static boolean waitUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
        return waitUntil(10000, condition);
    }

    static boolean waitUntil(long millis, java.util.function.BooleanSupplier condition) throws InterruptedException {
        long end = System.nanoTime() + millis * 1000000L;
        while (!condition.getAsBoolean() && System.nanoTime() < end)
            runFor(50);
        // The condition is checked once more after the deadline, so a condition that was met in
        // the last slice still counts.
        return condition.getAsBoolean();
    }
}
