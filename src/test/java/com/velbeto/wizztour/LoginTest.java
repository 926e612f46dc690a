/*
 * Tests the login screen. A successful login stores the session in the "MyAppPrefs" preferences
 * and opens MainActivity. An empty field or a wrong password leaves the user on login with nothing
 * stored. A saved token skips login only while the server accepts it. The register and forgot
 * password links open their own screens.
 */
package com.velbeto.wizztour;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;

import com.velbeto.wizztour.Activity.ForgetPassword;
import com.velbeto.wizztour.Activity.LoginPage;
import com.velbeto.wizztour.Activity.MainActivity;
import com.velbeto.wizztour.Activity.RegistrationActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends AppTestCase {

    @Test
    public void goodCredentialsStoreTheSessionAndOpenMain() throws Exception {
        login("rahim", "rahim123");
        SharedPreferences prefs = app().getSharedPreferences("MyAppPrefs", 0);
        // The session holds the remember flag, a token, the user id 1 of this user, and the
        // password as typed.
        assertTrue(prefs.getBoolean("remember_me", false));
        assertNotNull(prefs.getString("token", null));
        assertEquals(1, prefs.getInt("user_id", -1));
        assertEquals("rahim123", prefs.getString("password", null));
    }

    @Test
    public void emptyFieldOrWrongPasswordKeepsTheUserOnLogin() throws Exception {
        // LoginPage is started directly, not through launch(), so no earlier activity or login is
        // involved.
        LoginPage login = Robolectric.setupActivity(LoginPage.class);
        login.usernameField.setText("rahim");
        login.loginButton.performClick();
        // A username without a password fails on the device: the toast is there at once, and the
        // progress dialog is not left showing.
        assertEquals("Please fill in all fields", ShadowToast.getTextOfLatestToast());
        assertFalse(login.progressDialog.isShowing());

        login.passwordField.setText("wrong");
        login.loginButton.performClick();
        waitForToast("Invalid username or password");
        assertFalse(login.isFinishing());
        // After the refusal, no activity was started and no token was stored.
        assertNull(shadowOf(app()).getNextStartedActivity());
        assertFalse(app().getSharedPreferences("MyAppPrefs", 0).contains("token"));
    }

    @Test
    public void savedTokenSkipsLoginOnlyWhileValid() throws Exception {
        login("rahim", "rahim123");
        // With the token saved by the login above, opening LoginPage goes straight to
        // MainActivity, which follow checks.
        Robolectric.setupActivity(LoginPage.class);
        follow(MainActivity.class);

        SharedPreferences prefs = app().getSharedPreferences("MyAppPrefs", 0);
        prefs.edit().putString("token", "forgotten-token").apply();
        // The started-activity queue is emptied, so the null check below sees only what this last
        // LoginPage starts.
        shadowOf(app()).clearNextStartedActivities();
        Robolectric.setupActivity(LoginPage.class);
        // The server rejects the unknown token. The page then removes it from the preferences and
        // starts no activity.
        waitFor(() -> !prefs.contains("token"));
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void linksOpenRegistrationAndForgetPassword() {
        LoginPage login = Robolectric.setupActivity(LoginPage.class);
        login.registerLink.performClick();
        assertEquals("Registration", text(follow(RegistrationActivity.class), R.id.message_text));
        login.forgotPasswordLink.performClick();
        assertEquals("Forgot Password", text(follow(ForgetPassword.class), R.id.message_text));
    }
}
