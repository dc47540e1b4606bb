/*
 * Tests the pairing dialog and the find wizard. Pairing starts a Bluetooth scan and stops it when
 * closed, and the wizard leads to pairing when no stickers are stored. A stored sticker that never
 * answers moves the wizard from its waiting step to the not-found step after about 30 s, and from
 * there back to the start.
 */
package com.calsavex.sticknfind.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

public class PairAndFindTest extends AppTestBase {

    @Test
    public void pairingAsksTheServiceToScanAndStopsWhenClosed() throws Exception {
        launch();
        click(activity.findViewById(R.id.pairButton));
        Dialog pairing = latestDialog();
        assertTrue(pairing instanceof AddStickerDialog);
        // The scan is started by the service, so it is awaited rather than checked at once.
        assertTrue(Host.waitUntil(5000, AppTestBase::scanning));

        click(pairing.findViewById(R.id.cancelButton));
        assertFalse(pairing.isShowing());
        assertTrue(Host.waitUntil(5000, () -> !scanning()));
    }

    @Test
    public void withNoStickersTheFindWizardLeadsToPairing() {
        launch();
        click(activity.findViewById(R.id.findWizardButton));
        Dialog first = latestDialog();
        assertTrue(first instanceof Search_0_Dialog);
        click(first.findViewById(R.id.noStickersButton));
        assertFalse(first.isShowing());
        assertTrue(latestDialog() instanceof AddStickerDialog);
    }

    @Test
    public void aStickerNotSeenIn30SecondsShowsTheNotFoundStepWhichLeadsBack() throws Exception {
        storeStickers("AA:BB:CC:DD:EE:01", "Wallet");
        launch();
        click(activity.findViewById(R.id.findWizardButton));
        ListView stickers = (ListView) latestDialog().findViewById(R.id.devicesListView);
        assertEquals(1, stickers.getAdapter().getCount());
        click(row(stickers, 0).findViewById(R.id.nameButton));
        Dialog waiting = latestDialog();
        assertTrue(waiting instanceof Search_1_Dialog);
        assertEquals("Wallet", ((TextView) waiting.findViewById(R.id.stickerNameTV)).getText().toString());

        // Waits 25 s of real time, short of 30, so the waiting step must still be showing.
        Host.runFor(25000);
        assertTrue(waiting.isShowing());
        // The following wait of up to 10 s covers the rest of the 30 s.
        assertTrue(Host.waitUntil(() -> latestDialog() instanceof Search_4_Dialog));
        assertFalse(waiting.isShowing());

        // Back opens a new Search_0_Dialog.
        click(latestDialog().findViewById(R.id.backButton));
        assertTrue(latestDialog() instanceof Search_0_Dialog);
    }
}
