/*
 * Checks core app rules through public calls: Filter's RSSI clamping, smoothing and distance, how
 * UiDevice.commit stores stickers in the Devices preferences, how MainHandler keeps scanning while
 * any scan request is open, and how signIn keys the registered stickers. Host.waitUntil and
 * Host.runFor let pending work run before the asserts read its results.
 */
package com.calsavex.sticknfind.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.TreeSet;

public class RulesTest extends AppTestBase {

    @Test
    public void filterClampsSmoothsAndConvertsToDistance() {
        Filter filter = new Filter();
        // A reading of -20 must come back as -40 and one of -200 as -110, so the absolute RSSI
        // stays within -110 to -40.
        filter.updateRSSI(-20, 5);
        assertEquals(-40f, filter.getAbsoluteRssi(), 0);
        filter.updateRSSI(-200, 99);
        assertEquals(-110f, filter.getAbsoluteRssi(), 0);

        filter = new Filter();
        filter.updateRSSI(-80, 3);
        // Right after a -80 reading the smoothed value is -108.5, and 500 more getRssi calls
        // settle it at -80, so each call moves the smoothed value toward the reading.
        assertEquals(-108.5f, filter.getRssi(), 0.001);
        for (int i = 0; i < 500; i++)
            filter.getRssi();
        assertEquals(-80f, filter.getRssi(), 0.01);
        assertEquals(100f, filter.getDistance(), 0.5);
    }

    @Test
    public void commitAddsAStickerOnceAndKeepsItsName() throws Exception {
        storeStickers("AA:BB:CC:DD:EE:01", "Wallet");
        Singleton.getInstance().setServiceAlarmHandler(RuntimeEnvironment.getApplication());
        UiDevice dog = new UiDevice("AA:BB:CC:DD:EE:02");
        dog.setLocalName("Dog");
        dog.commit();
        // The new sticker is appended after the stored one, so NDevices goes from 1 to 2 and its
        // MAC lands in Mac1.
        assertTrue(Host.waitUntil(() -> prefs("Devices").getInt("NDevices", 0) == 2));
        // A second commit of the same MAC renames it in place and leaves NDevices and Mac1 as they
        // were.
        dog.setLocalName("Collar");
        dog.commit();
        assertTrue(Host.waitUntil(() -> "Collar".equals(prefs("Devices").getString("Name_AA:BB:CC:DD:EE:02", null))));
        assertEquals(2, prefs("Devices").getInt("NDevices", 0));
        assertEquals("AA:BB:CC:DD:EE:02", prefs("Devices").getString("Mac1", null));
        assertEquals("Wallet", new UiDevice("AA:BB:CC:DD:EE:01").getLocalName());
    }

    @Test
    public void scanningRunsWhileAnyFlagOrStickerRequestIsLeft() throws Exception {
        storeStickers("AA:BB:CC:DD:EE:01", "Wallet");
        launch();
        MainHandler service = serviceController.get();
        UiDevice wallet = Singleton.getInstance().getLocalStickers().get("AA:BB:CC:DD:EE:01");

        service.startScan(1, null);
        service.startScan(4, null);
        service.startScan(0, wallet);
        assertTrue(Host.waitUntil(5000, AppTestBase::scanning));
        // Stopping flag 1 twice does no harm, and with only flag 4 left, scanning must still run
        // 2.5 s later.
        service.stopScan(1, null);
        service.stopScan(1, null);
        service.stopScan(0, wallet);
        Host.runFor(2500);
        assertTrue(scanning());
        service.stopScan(4, null);
        assertTrue(Host.waitUntil(5000, () -> !scanning()));

        // Two starts for one sticker are undone by a single stop, so sticker requests are not
        // counted per call.
        service.startScan(0, wallet);
        service.startScan(0, wallet);
        assertTrue(Host.waitUntil(5000, AppTestBase::scanning));
        service.stopScan(0, wallet);
        assertTrue(Host.waitUntil(5000, () -> !scanning()));
    }

    @Test
    public void signInKeysTheStickersByTheReversedMacInTheirIdBytes() {
        launch();
        assertEquals("", Singleton.getInstance().signIn("demo", "5ebe2294ecd0e0f08eab7690d2a6ee69", false, false));
        assertEquals("[01:02:03:04:05:06, 11:12:13:14:15:16]",
                new TreeSet<String>(Singleton.getInstance().getRegisteredStickers().keySet()).toString());
        RegisteredSticker keys = Singleton.getInstance().getRegisteredStickers().get("01:02:03:04:05:06");
        assertEquals("Keys", keys.name);
        assertEquals(14, keys.id.length);
        assertTrue(keys.trackable);
        assertFalse(keys.lost);
    }
}
