package com.calsavex.sticknfind.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class SignInTest extends AppTestBase {

    @Test
    public void signInThroughTheDialogListsTheAccountsStickers() throws Exception {
        launch();
        signInThroughDialog("demo", "secret", false);

        assertTrue(Singleton.getInstance().isLoggedIn());
        assertEquals("Sign out", ((Button) activity.findViewById(R.id.signinButton)).getText().toString());
        click(activity.findViewById(R.id.registeredStickersButton));
        ListView list = (ListView) latestDialog().findViewById(R.id.listView);
        assertEquals(2, list.getAdapter().getCount());
        java.util.Set<String> names = new java.util.TreeSet<String>();
        for (int i = 0; i < 2; i++)
            names.add(((TextView) row(list, i).findViewById(R.id.nameTV)).getText().toString());
        assertEquals("[Bag, Keys]", names.toString());
    }
}
