/*
 * Tests the radar tab with one stored sticker that never comes in range. It covers the sticker's
 * bar in the not-seen section of the options list, the refusal to connect, renaming by long press
 * and the info dialog's tutorial link. It also checks how a leashed sticker is shown and guarded.
 * barIn opens the options list and then waits, because the bars are filled in after the dialog
 * appears.
 */
package com.calsavex.sticknfind.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class RadarTest extends AppTestBase {

    private static final String WALLET = "AA:BB:CC:DD:EE:01";

    private View radar() {
        return Singleton.getInstance().getRadarFragment().getView();
    }

    /** Opens the radar's options list and waits for the sticker's bar in the given section. */
    private View barIn(int section) throws Exception {
        // Each call opens a new options dialog. The section is looked up in the newest one and
        // must end up with exactly one bar.
        click(radar().findViewById(R.id.optionsButton));
        LinearLayout lout = (LinearLayout) latestDialog().findViewById(section);
        assertTrue(Host.waitUntil(() -> lout.getChildCount() == 1));
        return lout.getChildAt(0);
    }

    @Test
    public void theOptionsListShowsAStoredStickerAsNotSeenRefusesItAndRenamesIt() throws Exception {
        storeStickers(WALLET, "Wallet");
        launch();
        click(activity.findViewById(R.id.radarButton));
        View bar = barIn(R.id.notSeenLout);
        View name = bar.findViewById(R.id.nameButton);
        assertEquals("Wallet", ((TextView) name).getText().toString());

        click(name);
        assertEquals("You can not connect to an out of range sticker", ShadowToast.getTextOfLatestToast());

        // performLongClick returns whether a listener consumed the press; true means no plain
        // click fires as well.
        assertTrue("the long press is consumed, so no click follows", name.performLongClick());
        AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(rename).getView()).setText("Purse");
        click(rename.getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals("Purse", Singleton.getInstance().getLocalStickers().get(WALLET).getLocalName());
        // The new name reaches the Devices preferences later, so the test waits for the Name_
        // entry of the mac to change.
        assertTrue(Host.waitUntil(() -> "Purse".equals(prefs("Devices").getString("Name_" + WALLET, null))));
    }

    @Test
    public void theInfoDialogsTutorialButtonOpensTheBrowser() {
        launch();
        click(activity.findViewById(R.id.radarButton));
        click(radar().findViewById(R.id.infoButton));
        click(latestDialog().findViewById(R.id.tutorialButton));
        Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
    }

    @Test
    public void aLeashedStickerIsShownWithItsNameAndTheWakeUpWaitAndAsksBeforeItsLeashIsDropped() throws Exception {
        storeStickers(WALLET, "Wallet");
        launch();
        click(activity.findViewById(R.id.alertsButton));
        // The leash is turned on from the alerts tab before the test switches to the radar.
        android.widget.ListView alerts = (android.widget.ListView) Singleton.getInstance().getAlertsFragment().getView()
                .findViewById(R.id.listView);
        ((Switch) row(alerts, 0).findViewById(R.id.leashSwitch)).setChecked(true);

        click(activity.findViewById(R.id.radarButton));
        TextView name = (TextView) radar().findViewById(R.id.nameTV);
        TextView wait = (TextView) radar().findViewById(R.id.connectWaitTV);
        // Waits until the radar shows the leashed sticker's name and the wake-up text becomes
        // visible.
        assertTrue(Host.waitUntil(() -> name.getText().toString().equals("Wallet") && wait.getVisibility() == View.VISIBLE));
        assertEquals("Trying to wake the sticker…", wait.getText().toString());

        // With the leash on, tapping the not-seen bar asks for confirmation to drop the leash,
        // instead of showing the out-of-range toast.
        click(barIn(R.id.notSeenLout).findViewById(R.id.nameButton));
        assertEquals("This will disable the leash on Wallet. Please confirm.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
