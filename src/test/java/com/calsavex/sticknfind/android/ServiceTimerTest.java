/*
 * Checks what MainHandler does on its own once launched. It signs in from stored account
 * credentials and, while signed in, posts the phone's position to update_user_location.php and
 * calls request_location.php with the login token. The asserts read the requests recorded by
 * webService and wait up to 15 s for them.
 */
package com.calsavex.sticknfind.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class ServiceTimerTest extends AppTestBase {

    @Test
    public void withStoredCredentialsTheServiceSignsInOnItsOwn() throws Exception {
        prefs("account").edit().putString("username", "demo")
                .putString("password", "5eb65d433a752f20d1da4eb86c784c8a").commit();
        launch();
        // Sign-in counts as done only once both stickers of the demo account are loaded.
        assertTrue(Host.waitUntil(15000, () -> Singleton.getInstance().isLoggedIn()
                && Singleton.getInstance().getRegisteredStickers().size() == 2));
        assertEquals("demo", webService.lastRequest("login.php").get("username"));
    }

    @Test
    public void whenSignedInTheServiceSendsThePhonesPositionAndRequestsTheStickers() throws Exception {
        launch();
        signInThroughDialog("demo", "secret", false);
        assertTrue(Host.waitUntil(15000, () -> webService.lastRequest("update_user_location.php") != null
                && webService.lastRequest("request_location.php") != null));
        assertEquals("" + phoneLocation.getLatitude(), webService.lastRequest("update_user_location.php").get("latitude"));
        assertEquals("" + phoneLocation.getLongitude(), webService.lastRequest("update_user_location.php").get("longitude"));
        assertEquals(Singleton.getInstance().getLoginToken(), webService.lastRequest("request_location.php").get("login_token"));
    }

    @Test
    public void snfLogWritesToTheLog() {
        launch();
        // Creating the service must log Service OnCreate under the MainHandler tag.
        assertTrue(ShadowLog.getLogsForTag("MainHandler").stream().anyMatch(l -> l.msg.equals("Service OnCreate")));
    }
}
