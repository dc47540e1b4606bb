/*
 * Tests MainActivity's start-up: the four-tab pager and its title, and the link between the radio
 * buttons and the pager in both directions. It also tests the EULA dialog, both agreed (stored for
 * this version and not shown again) and declined (service stopped, activity finishing). Most tests
 * use startActivity so the EULA is still unanswered.
 */
package com.calsavex.sticknfind.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class MainActivityTest extends AppTestBase {

    @Test
    public void firstStartShowsFourTabsAndTheEula() {
        startActivity();

        MyViewPager pager = (MyViewPager) activity.findViewById(R.id.viewPager);
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals("Start", ((TextView) activity.findViewById(R.id.titleTV)).getText().toString());
        // With no EULA key stored, the latest dialog is the Eula.
        assertTrue(latestDialog() instanceof Eula);
        assertTrue(latestDialog().isShowing());
    }

    @Test
    public void radioButtonsAndPagerFollowEachOtherAndTheTitleFollows() {
        launch();
        MyViewPager pager = (MyViewPager) activity.findViewById(R.id.viewPager);
        TextView title = (TextView) activity.findViewById(R.id.titleTV);
        RadioButton start = (RadioButton) activity.findViewById(R.id.startButton);
        RadioButton radar = (RadioButton) activity.findViewById(R.id.radarButton);

        click(radar);
        assertEquals(1, pager.getCurrentItem());
        assertEquals("Radar", title.getText().toString());
        assertFalse(start.isChecked());

        // Moving the pager directly must update the radio group and the title as well, so the link
        // works both ways.
        pager.setCurrentItem(3);
        assertTrue(((RadioButton) activity.findViewById(R.id.settingsButton)).isChecked());
        assertFalse(radar.isChecked());
        assertEquals("Settings", title.getText().toString());
    }

    @Test
    public void agreeingToTheEulaStoresItForThisVersion() {
        startActivity();
        Dialog eula = latestDialog();
        click(eula.findViewById(R.id.agreeButton));
        assertFalse(eula.isShowing());
        assertTrue(prefs("EulaSnF").getBoolean("StickNFind 1.0", false));

        activityController.pause().stop().destroy();
        // Comparing the count of shown dialogs before and after a second start shows that no EULA
        // was raised again.
        int shown = ShadowDialog.getShownDialogs().size();
        startActivity();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void decliningTheEulaStopsTheServiceAndFinishes() {
        startActivity();
        click(latestDialog().findViewById(R.id.cancelButton));
        // Declining records a stop request for MainHandler on the shadow application.
        Intent stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
        assertEquals(MainHandler.class.getName(), stopped.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
