/*
 * Drives the settings fragment through its clickable rows and checks both the text shown and the
 * values stored in the Devices preferences. It covers the temperature unit, service start,
 * connection mode, forgetting a sticker, force close, about, help and pairing. settings() clicks
 * the settings button and returns the fragment's view, so each test calls it once and reuses the
 * view.
 */
package com.calsavex.sticknfind.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class SettingsTest extends AppTestBase {

    private View settings() {
        click(activity.findViewById(R.id.settingsButton));
        return Singleton.getInstance().getSettingsFragment().getView();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void unitServiceStartAndConnectionModeStepThroughTheirValuesAndAreStored() {
        launch();
        View v = settings();
        // Fahrenheit is the default, and each click toggles the unit, storing TempUnit 1 for
        // Celsius and 0 for Fahrenheit.
        assertEquals("Fahrenheit", text(v, R.id.tempTV));
        click(v.findViewById(R.id.tempLout));
        assertEquals("Celsius", text(v, R.id.tempTV));
        assertEquals(1, prefs("Devices").getInt("TempUnit", -1));
        click(v.findViewById(R.id.tempLout));
        assertEquals(0, prefs("Devices").getInt("TempUnit", -1));

        // Service start defaults to on, and one click turns it off and stores ServiceStartmode 0.
        assertEquals("On", text(v, R.id.serviceTV));
        click(v.findViewById(R.id.serviceLout));
        assertEquals("Off", text(v, R.id.serviceTV));
        assertEquals(0, prefs("Devices").getInt("ServiceStartmode", -1));

        String[] modes = { "Regular connection", "Slower connection", "Faster connection" };
        // Click i shows modes[i] and stores (i + 1) % 3, so 1 means Regular, 2 Slower and 0
        // Faster, and each click advances the mode by one, wrapping from 2 to 0.
        for (int i = 0; i < 3; i++) {
            click(v.findViewById(R.id.connectionLout));
            assertEquals(modes[i], text(v, R.id.connectionTV));
            assertEquals((i + 1) % 3, prefs("Devices").getInt("ConnectionStartmode", -1));
        }
    }

    @Test
    public void forgetStickerRemovesItFromTheAppAndItsStoredList() throws Exception {
        storeStickers("AA:BB:CC:DD:EE:01", "Wallet", "AA:BB:CC:DD:EE:02", "Umbrella", "AA:BB:CC:DD:EE:03", "Bike");
        launch();
        click(settings().findViewById(R.id.forgetStickerLout));
        ListView list = (ListView) latestDialog().findViewById(R.id.listView);
        // The adapter must hold all three stickers before any row is read.
        assertTrue(Host.waitUntil(() -> list.getAdapter().getCount() == 3));
        // Row order is not assumed, so the Umbrella row is found by its name.
        int umbrella = -1;
        for (int i = 0; i < 3; i++)
            if (((UiDevice) list.getAdapter().getItem(i)).getLocalName().equals("Umbrella"))
                umbrella = i;
        list.performItemClick(row(list, umbrella), umbrella, umbrella);
        Dialog confirm = latestDialog();
        assertEquals("Umbrella", text(confirm.getWindow().getDecorView(), R.id.nameTV));
        click(confirm.findViewById(R.id.forgetButton));

        assertFalse(Singleton.getInstance().getLocalStickers().containsKey("AA:BB:CC:DD:EE:02"));
        // Forgetting the middle sticker compacts the stored list: Wallet and Bike end up in Mac0
        // and Mac1, NDevices becomes 2, and Mac2 is removed rather than left behind.
        assertTrue(Host.waitUntil(() -> prefs("Devices").getInt("NDevices", 0) == 2));
        assertEquals("AA:BB:CC:DD:EE:01", prefs("Devices").getString("Mac0", null));
        assertEquals("AA:BB:CC:DD:EE:03", prefs("Devices").getString("Mac1", null));
        assertFalse(prefs("Devices").contains("Mac2"));
    }

    @Test
    public void forceCloseStopsTheServiceAndFinishes() {
        launch();
        click(settings().findViewById(R.id.forceCloseLout));
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        click(confirm.getButton(DialogInterface.BUTTON_POSITIVE));
        // isStoppedBySelf is true only after the service has called stopSelf.
        assertTrue(shadowOf(serviceController.get()).isStoppedBySelf());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aboutShowsTheVersionAndHelpOpensTheBrowser() {
        launch();
        View v = settings();
        click(v.findViewById(R.id.aboutLout));
        assertTrue(latestDialog() instanceof AboutDialog);
        assertEquals("Version 1.0", text(latestDialog().getWindow().getDecorView(), R.id.titleTV));
        click(latestDialog().findViewById(R.id.cancelButton));

        click(v.findViewById(R.id.helpLout));
        // getNextStartedActivity takes the next intent started from the app, here the browser that
        // help opened.
        Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());

        click(v.findViewById(R.id.pairNewLout));
        assertTrue(latestDialog() instanceof AddStickerDialog);
    }
}
