/*
 * Checks the sign-in dialog and what signing in and out changes: the button label, the
 * registered-stickers list and the account preferences kept with remember-me. It also checks the
 * guard against an empty user name, the server's message on a wrong password, and the buttons that
 * open web pages. signInThroughDialog fills in and submits the dialog, and webService records each
 * request, so a test can prove that nothing was sent.
 */
package com.calsavex.sticknfind.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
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
        // While signed in, the sign-in button reads Sign out and signs out when clicked.
        assertEquals("Sign out", ((Button) activity.findViewById(R.id.signinButton)).getText().toString());
        click(activity.findViewById(R.id.registeredStickersButton));
        ListView list = (ListView) latestDialog().findViewById(R.id.listView);
        assertEquals(2, list.getAdapter().getCount());
        // Names go into a TreeSet so the check does not depend on row order.
        java.util.Set<String> names = new java.util.TreeSet<String>();
        for (int i = 0; i < 2; i++)
            names.add(((TextView) row(list, i).findViewById(R.id.nameTV)).getText().toString());
        assertEquals("[Bag, Keys]", names.toString());
    }

    @Test
    public void anEmptyUserNameSendsNothingAndAWrongPasswordShowsTheServersMessage() throws Exception {
        launch();
        signInThroughDialog("", "secret", false);
        // runFor leaves time for any request to go out, so the null check proves none was sent.
        Host.runFor(300);
        assertNull(webService.lastRequest("login.php"));

        // The first dialog is dismissed so that latestDialog then returns the one opened by the
        // second attempt.
        latestDialog().dismiss();
        signInThroughDialog("demo", "wrong", false);
        Dialog dialog = latestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Wrong user name or password", ((TextView) dialog.findViewById(R.id.resultTV)).getText().toString());
        assertFalse(Singleton.getInstance().isLoggedIn());
    }

    @Test
    public void rememberMeStoresTheCredentialsAndSigningOutDropsPasswordAndToken() throws Exception {
        launch();
        signInThroughDialog("demo", "secret", true);
        SharedPreferences account = prefs("account");
        assertEquals("demo", account.getString("username", null));
        // The stored password is not the typed one, and this is the form the alarm and service
        // tests store so the app can sign in on its own.
        assertEquals("5eb65d433a752f20d1da4eb86c784c8a", account.getString("password", null));
        assertEquals(Singleton.getInstance().getLoginToken(), account.getString("login_token", null));

        click(activity.findViewById(R.id.signinButton));
        assertFalse(Singleton.getInstance().isLoggedIn());
        assertEquals("Sign in", ((Button) activity.findViewById(R.id.signinButton)).getText().toString());
        // Sign-out keeps the user name but removes the password and token, and empties the
        // registered stickers.
        assertEquals("demo", account.getString("username", null));
        assertNull(account.getString("password", null));
        assertNull(account.getString("login_token", null));
        assertTrue(Singleton.getInstance().getRegisteredStickers().isEmpty());
    }

    @Test
    public void signUpForgotPasswordAndUpdateOpenTheBrowser() {
        launch();
        click(activity.findViewById(R.id.signinButton));
        Dialog dialog = latestDialog();
        String[] pages = { "register.php", "forgot_password.php", "settings.php" };
        int[] buttons = { R.id.signupButton, R.id.forgetPasswordButton, R.id.updateButton };
        for (int i = 0; i < buttons.length; i++) {
            click(dialog.findViewById(buttons[i]));
            Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, browser.getAction());
            // The URL must end with the page at the same index in pages.
            assertTrue(browser.getDataString().endsWith("/" + pages[i]));
        }
    }
}
