/*
 * Checks SDK rules that need no Bluetooth hardware. It tests which verbosity levels let
 * LogDelegate pass a message to log and how LeDeviceManager.checkIfBroadcastMode reads the flags
 * field of an advertising record. It also tests that destroy cancels the connection and stack
 * timers of NexusDeviceManager and CustomDeviceManager.
 */
package com.calsavex.sticknfind.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

@RunWith(RobolectricTestRunner.class)
public class SdkRulesTest {

    @Test
    public void setVerboseKeepsOnlyMediumAndAllAndFeedPassesLevelsUpToIt() {
        final List<String> logged = new ArrayList<String>();
        LogDelegate log = new LogDelegate(5) {
            @Override
            public void log(long millis, String date, int pid, String tag, String msg) {
                logged.add(msg);
            }
        };
        // Starting at level 5, the medium message is dropped and the low one logged, and after
        // setVerbose(-1) a medium message is dropped again; only after setVerbose(VERBOSE_MED)
        // does one pass.
        log.feed(LogDelegate.VERBOSE_MED, "t", "medium at 5");
        log.feed(LogDelegate.VERBOSE_LOW, "t", "low at 5");
        log.setVerbose(LogDelegate.VERBOSE_ALL);
        log.feed(LogDelegate.VERBOSE_ALL, "t", "all at all");
        log.setVerbose(-1);
        log.feed(LogDelegate.VERBOSE_MED, "t", "medium at -1");
        log.setVerbose(LogDelegate.VERBOSE_MED);
        log.feed(LogDelegate.VERBOSE_MED, "t", "medium at medium");
        assertEquals("[low at 5, all at all, medium at medium]", logged.toString());
    }

    /**
     * Packs the int arguments into bytes so values such as 0xFF need no casts, then calls
     * checkIfBroadcastMode on a manager built from nulls whose other methods do nothing.
     */
    private static boolean broadcastMode(int... record) {
        byte[] bytes = new byte[record.length];
        for (int i = 0; i < record.length; i++)
            bytes[i] = (byte) record[i];
        LeDeviceManager manager = new LeDeviceManager(null, null, null) {
            public void destroy() {}
            public void startScan() {}
            public void stopScan() {}
            public void receiveAdapterIntent(Context context, Intent intent) {}
            public void receiveDeviceIntent(Context context, Intent intent) {}
            public void connect(LeDevice dev) {}
            public void disconnect(LeDevice dev) {}
        };
        return manager.checkIfBroadcastMode(bytes);
    }

    @Test
    public void checkIfBroadcastModeReadsTheFlagsField() {
        // Each field is a length byte that counts the type and data, followed by a type byte,
        // where 1 is Flags. Broadcast mode means neither discoverable bit (0x01 limited, 0x02
        // general) is set, so 0x06 and 0x05 give false and 0x04 gives true.
        assertFalse("general discoverable", broadcastMode(2, 1, 0x06, 0, 0));
        assertFalse("limited discoverable", broadcastMode(2, 1, 0x05, 0, 0));
        assertTrue("neither", broadcastMode(2, 1, 0x04, 0, 0));
        // The 3-byte 0xFF field must be skipped by its length, which puts the flags field at index
        // 4.
        assertTrue("flags after another field", broadcastMode(3, 0xFF, 7, 7, 2, 1, 0x00, 0));
        assertFalse("no flags field", broadcastMode(3, 0xFF, 7, 7, 0, 0));
        // A zero length ends the record, so the flags after it are never read.
        assertFalse("length 0 ends the record", broadcastMode(0, 1, 0x00, 0));
    }

    @Test
    public void destroyStopsTheManagersTimers() {
        LogDelegate log = new LogDelegate(0) {
            @Override
            public void log(long millis, String date, int pid, String tag, String msg) {}
        };
        LeDeviceManagerDelegate started = new LeDeviceManagerDelegate() {
            public void didStartService(LeDeviceManager manager) {}
            public void didAddNewDevice(LeDeviceManager manager, LeDevice dev) {}
        };
        NexusDeviceManager nexus = new NexusDeviceManager(RuntimeEnvironment.getApplication(), started, null, log, 1);
        CustomDeviceManager custom = new CustomDeviceManager(RuntimeEnvironment.getApplication(), started, null, log, 1);
        nexus.destroy();
        custom.destroy();
        // Timer.schedule throws IllegalStateException on a cancelled timer, so every timer must
        // throw for the test to pass.
        for (Timer timer : new Timer[] {nexus.connectionTimer, nexus.stackTimer, custom.connectionTimer, custom.stackTimer}) {
            try {
                timer.schedule(new TimerTask() { public void run() {} }, 0);
                fail("a timer still runs after destroy");
            } catch (IllegalStateException cancelled) {
            }
        }
    }
}
