/*
 * Robolectric tests of the alerts tab, each starting from two stored stickers with the Wallet row
 * picked out of the list. They drive the leash, find-it, tone and off-time controls, then check
 * the sticker state in Singleton, the dialogs raised and the Bluetooth scan. Checks that depend on
 * time wait through Host, so the app's timers and threads get to run.
 */
package com.calsavex.sticknfind.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.media.RingtoneManager;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class AlertsTest extends AppTestBase {

    private static final String WALLET = "AA:BB:CC:DD:EE:01";

    /**
     * Stores two stickers before launch so the list has exactly two rows. The Wallet row is found
     * by its name rather than its position. The test fails if the count differs or no row matches.
     */
    private View walletRow() {
        storeStickers(WALLET, "Wallet", "AA:BB:CC:DD:EE:02", "Umbrella");
        launch();
        click(activity.findViewById(R.id.alertsButton));
        ListView list = (ListView) Singleton.getInstance().getAlertsFragment().getView().findViewById(R.id.listView);
        assertEquals(2, list.getAdapter().getCount());
        for (int i = 0; i < 2; i++) {
            View row = row(list, i);
            if (((TextView) row.findViewById(R.id.nameTV)).getText().toString().equals("Wallet"))
                return row;
        }
        throw new AssertionError("Wallet is not listed");
    }

    @Test
    public void aLeashThatNeverConnectsRaisesTheNotSmoothAlert() throws Exception {
        View row = walletRow();
        ((Switch) row.findViewById(R.id.leashSwitch)).setChecked(true);
        UiDevice wallet = Singleton.getInstance().getLocalStickers().get(WALLET);
        assertTrue(wallet.isLeash());
        // The leashed sticker never answers in this host, so the test waits up to 80 s of real
        // time for the alert dialog to show.
        assertTrue(Host.waitUntil(80000, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()));
        assertEquals("Leashing is not going smooth",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    /**
     * Unlike row(), this searches the views the list has actually laid out. It runs the main
     * looper first so the list has redrawn with the current switch states.
     */
    private static View shownRow(ListView list, String name) {
        shadowOf(android.os.Looper.getMainLooper()).idle();
        for (int i = 0; i < list.getChildCount(); i++)
            if (((TextView) list.getChildAt(i).findViewById(R.id.nameTV)).getText().toString().equals(name))
                return list.getChildAt(i);
        throw new AssertionError(name + " is not shown");
    }

    @Test
    public void redrawnRowsStartNothingAndACancelledLeashMoveShowsTheSwitchOff() {
        ((Switch) walletRow().findViewById(R.id.leashSwitch)).setChecked(true);
        UiDevice umbrella = Singleton.getInstance().getLocalStickers().get("AA:BB:CC:DD:EE:02");
        Singleton.getInstance().getRadarFragment().bringToVisualFocus(umbrella);
        ListView list = (ListView) Singleton.getInstance().getAlertsFragment().getView().findViewById(R.id.listView);
        // Asking the adapter for both rows imitates a redraw. The assert then checks that binding
        // the leashed row does not pull the other sticker off the radar.
        row(list, 0);
        row(list, 1);
        assertTrue("a redraw of the leashed row leaves the other sticker on the radar", umbrella.isOnRadar());

        ((Switch) shownRow(list, "Umbrella").findViewById(R.id.leashSwitch)).setChecked(true);
        // The negative button cancels the leash move. The test then checks both the model and the
        // switch in the redrawn list.
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_NEGATIVE));
        assertFalse(umbrella.isLeash());
        assertFalse(((Switch) shownRow(list, "Umbrella").findViewById(R.id.leashSwitch)).isChecked());
    }

    @Test
    public void theOffTimeIsStoredOnlyOnOk() {
        View row = walletRow();
        UiDevice wallet = Singleton.getInstance().getLocalStickers().get(WALLET);
        long before = wallet.getLeashOffTime();

        click(row.findViewById(R.id.adjustDistanceButton));
        Dialog dialog = latestDialog();
        ((SeekBar) dialog.findViewById(R.id.seekBar3)).setProgress(15);
        assertEquals("60 s", ((TextView) dialog.findViewById(R.id.secondsTV)).getText().toString());
        click(dialog.findViewById(R.id.cancelButton));
        assertEquals(before, wallet.getLeashOffTime());

        click(row.findViewById(R.id.adjustDistanceButton));
        dialog = latestDialog();
        ((SeekBar) dialog.findViewById(R.id.seekBar3)).setProgress(15);
        click(dialog.findViewById(R.id.okButton));
        assertEquals(60, wallet.getLeashOffTime());
    }

    /** The host makes no Ringtone (RingtoneManager.getRingtone answers null), so the picked tone's way back stays untested. */
    @Test
    public void theToneButtonOpensTheRingtonePicker() {
        View row = walletRow();
        click(row.findViewById(R.id.ringButton));
        // The picker is started for a result, so it is recorded on the activity's shadow rather
        // than the application's.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
    }

    @Test
    public void theFindItSwitchAsksTheServiceToScan() throws Exception {
        View row = walletRow();
        ((Switch) row.findViewById(R.id.finditSwitch)).setChecked(true);
        assertTrue(Singleton.getInstance().getLocalStickers().get(WALLET).isFindIt());
        // Scanning is read from the adapter's LE callbacks. The test waits up to 5 s for the
        // service to act on the request.
        assertTrue(Host.waitUntil(5000, AppTestBase::scanning));
    }
}
