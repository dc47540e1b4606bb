/*
 * Checks the lifecycle and background entry points: what stopping the activity does with and
 * without a leash, and that the service registers for Bluetooth bond changes. It also checks that
 * a boot broadcast sets a one-minute repeating alarm only while ServiceStartmode is on. The last
 * test checks that an Alarm broadcast signs in from stored credentials and reports the phone
 * position. Idling the main looper delivers queued broadcasts before the asserts run.
 */
package com.calsavex.sticknfind.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class ServiceAndBootTest extends AppTestBase {

    private static final String WALLET = "AA:BB:CC:DD:EE:01";

    @Test
    public void withALeashOnStoppingPostsTheOngoingNotificationAndBackOnlyMovesTheTaskBack() {
        storeStickers(WALLET, "Wallet");
        launch();
        Singleton.getInstance().getLocalStickers().get(WALLET).startLeash();
        activityController.pause().stop();
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // While the leash runs, the notification posted with id 98 must carry FLAG_ONGOING_EVENT.
        Notification ongoing = shadowOf(nm).getNotification(98);
        assertTrue((ongoing.flags & Notification.FLAG_ONGOING_EVENT) != 0);

        activityController.start().resume();
        // With the leash still on, back must leave the activity running instead of finishing it.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
    }

    @Test
    public void withoutALeashTheActivityFinishesItself30SecondsAfterStopping() throws Exception {
        launch();
        activityController.pause().stop();
        // At 25 s the activity must still be running, and the wait that follows then sees it
        // finish, at 30 s per the test name.
        Host.runFor(25000);
        assertFalse(activity.isFinishing());
        assertTrue(Host.waitUntil(() -> activity.isFinishing()));
    }

    @Test
    public void theServiceListensForBluetoothDeviceChanges() {
        launch();
        // A non-empty receiver list means something registered for ACTION_BOND_STATE_CHANGED.
        assertFalse(shadowOf(RuntimeEnvironment.getApplication())
                .getReceiversForIntent(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)).isEmpty());
    }

    private AlarmManager alarms() {
        return (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
    }

    @Test
    public void bootSetsTheRepeatingAlarmOnlyWhenTheServiceStartIsOn() {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // With no ServiceStartmode stored, boot must schedule an alarm that repeats every 60000
        // ms.
        assertEquals(60000, shadowOf(alarms()).peekNextScheduledAlarm().getIntervalMs());

        // Cancelling first makes the null check see only what the second boot schedules.
        Alarm.getInstance().CancelAlarm(RuntimeEnvironment.getApplication());
        prefs("Devices").edit().putInt("ServiceStartmode", 0).commit();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(alarms()).peekNextScheduledAlarm());
    }

    @Test
    public void anAlarmSessionSignsInWithTheStoredCredentialsAndSendsThePositionWhenItEnds() throws Exception {
        prefs("account").edit().putString("username", "demo")
                .putString("password", "5eb65d433a752f20d1da4eb86c784c8a").commit();
        BluetoothAdapter.getDefaultAdapter().enable();
        // An explicit intent to the Alarm class reaches it the way a scheduled alarm would.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(RuntimeEnvironment.getApplication(), Alarm.class));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Host.waitUntil(() -> Singleton.getInstance().isLoggedIn()));
        assertTrue(Host.waitUntil(15000, () -> webService.lastRequest("update_user_location.php") != null));
        assertEquals("" + phoneLocation.getLatitude(), webService.lastRequest("update_user_location.php").get("latitude"));
        // The upload must carry the token that sign-in stored in the account preferences.
        assertEquals(prefs("account").getString("login_token", null), webService.lastRequest("update_user_location.php").get("login_token"));
    }
}
