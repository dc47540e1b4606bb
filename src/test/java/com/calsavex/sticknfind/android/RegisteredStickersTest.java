package com.calsavex.sticknfind.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class RegisteredStickersTest extends AppTestBase {

    private static final String KEYS_MAC = "01:02:03:04:05:06";

    private ListView registeredList() throws Exception {
        launch();
        signInThroughDialog("demo", "secret", false);
        click(activity.findViewById(R.id.registeredStickersButton));
        return (ListView) latestDialog().findViewById(R.id.listView);
    }

    private Dialog openOptionsOfKeys() throws Exception {
        ListView list = registeredList();
        // Every row named Keys is clicked, and the latest dialog is then taken as its options.
        // Without a Keys row, whatever dialog was shown last is returned.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            android.view.View row = row(list, i);
            android.widget.TextView name = (android.widget.TextView) row.findViewById(R.id.nameTV);
            if (name.getText().toString().equals("Keys"))
                click(name);
        }
        return latestDialog();
    }

    @Test
    public void signedOutIsRefusedWithAToast() {
        launch();
        click(activity.findViewById(R.id.registeredStickersButton));
        assertEquals("Please sign in first", ShadowToast.getTextOfLatestToast());
        // No dialog is shown at all, since the sign-in dialog was never opened in this test.
        assertNull(latestDialog());
    }

    @Test
    public void optionsKeepTheirSwitchRulesAndSubmitChanges() throws Exception {
        Dialog options = openOptionsOfKeys();
        Switch trackable = (Switch) options.findViewById(R.id.trackableSwitch);
        Switch lost = (Switch) options.findViewById(R.id.lostSwitch);
        Switch personal = (Switch) options.findViewById(R.id.personalSwitch);

        // The rules under test: turning lost on turns trackable back on, and turning trackable off
        // clears both lost and personal.
        trackable.setChecked(false);
        lost.setChecked(true);
        assertTrue(trackable.isChecked());
        personal.setChecked(true);
        trackable.setChecked(false);
        assertFalse(lost.isChecked());
        assertFalse(personal.isChecked());

        EditText name = (EditText) options.findViewById(R.id.nameET);
        name.setText("");
        click(options.findViewById(R.id.submitButton));
        Host.runFor(300);
        assertNull(webService.lastRequest("update_sticker_info.php"));

        name.setText("House keys");
        personal.setChecked(true);
        click(options.findViewById(R.id.submitButton));
        assertTrue(Host.waitUntil(() -> !options.isShowing()));
        assertEquals("House keys", webService.lastRequest("update_sticker_info.php").get("name"));
        assertEquals("1", webService.lastRequest("update_sticker_info.php").get("trackable"));
        assertEquals("1", webService.lastRequest("update_sticker_info.php").get("personal"));
        RegisteredSticker keys = Singleton.getInstance().getRegisteredStickers().get(KEYS_MAC);
        assertEquals("House keys", keys.name);
        assertTrue(keys.personal);
        assertEquals("Sticker settings have been submitted", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void optionsUnregisterTheSticker() throws Exception {
        Dialog options = openOptionsOfKeys();
        click(options.findViewById(R.id.unregisterButton));
        assertTrue(Host.waitUntil(() -> !options.isShowing()));
        assertFalse(Singleton.getInstance().getRegisteredStickers().containsKey(KEYS_MAC));
        assertEquals("Sticker unregistered", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theRightButtonRevealsTheDeleteButtonThatUnregisters() throws Exception {
        ListView list = registeredList();
        // The delete button starts with zero width, and the right button widens it. getChildAt
        // reads the rows the list shows, unlike row().
        android.view.View delete = list.getChildAt(0).findViewById(R.id.deleteButton);
        assertEquals(0, delete.getWidth());
        click(list.getChildAt(0).findViewById(R.id.rightButton));
        assertTrue(delete.getWidth() > 0);
        click(delete);
        assertTrue(Host.waitUntil(() -> list.getAdapter().getCount() == 1));
        assertEquals(1, Singleton.getInstance().getRegisteredStickers().size());
        assertTrue(webService.lastRequest("unregister_sticker.php").containsKey("id"));
    }
}
