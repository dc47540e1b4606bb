package com.calsavex.sticknfind.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void firstStartShowsFourTabsAndTheEula() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        MyViewPager pager = (MyViewPager) activity.findViewById(R.id.viewPager);
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals("Start", ((TextView) activity.findViewById(R.id.titleTV)).getText().toString());
        assertTrue(ShadowDialog.getLatestDialog() instanceof Eula);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
