/*
 * Tests the profile, top players and rules screens. Each test logs in, opens the wallet tab, taps
 * one of its rows, and then follows the activity the app starts. The profile helper is shared by
 * the two profile tests. Changes made through the app land in server.data, which lives for the
 * whole JVM. So the new password set by the password test stays in effect for any later login of
 * that user.
 */
package com.velbeto.wizztour;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velbeto.wizztour.Activity.AllRules;
import com.velbeto.wizztour.Activity.MyProfileSection;
import com.velbeto.wizztour.Activity.TopPlayers;

import app.home.WalletFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/**
 * Profile, top players and rules, each opened from the wallet tab.
 */
public class AccountScreensTest extends AppTestCase {

    public static MyProfileSection profile(String username, String password) throws Exception {
        WalletTest.walletTab(username, password).profileLayout.performClick();
        MyProfileSection profile = follow(MyProfileSection.class);
        // Waiting for the loaded username, not just for the activity to start, means the server's
        // profile answer has filled the fields. Without it, the phone and email assertions could
        // run before the request returns.
        waitFor(() -> profile.usernameInput.getText().toString().equals(username));
        return profile;
    }

    @Test
    public void passwordChangesOnlyWithMatchingFieldsAndTheRightCurrentPassword() throws Exception {
        MyProfileSection profile = profile("nadia", "nadia123");
        assertEquals("01711000004", profile.phoneInput.getText().toString());
        assertEquals("nadia@example.com", profile.emailInput.getText().toString());

        // All three password fields are still empty, so the check fails on the device before any
        // request. The toast exists at once, which is why it is read directly instead of waited
        // for.
        profile.changePasswordButton.performClick();
        assertEquals("Please fill all fields", ShadowToast.getTextOfLatestToast());
        profile.currentPasswordInput.setText("nadia123");
        profile.newPasswordInput.setText("nadia456");
        profile.confirmPasswordInput.setText("nadia789");
        profile.changePasswordButton.performClick();
        assertEquals("New password and confirm password do not match", ShadowToast.getTextOfLatestToast());
        // A wrong current password with matching new fields passes the local checks. The server
        // then refuses it, and the failure toast arrives later through the main looper.
        profile.currentPasswordInput.setText("wrong");
        profile.confirmPasswordInput.setText("nadia456");
        profile.changePasswordButton.performClick();
        waitForToast("Failed to update password");
        profile.currentPasswordInput.setText("nadia123");
        profile.changePasswordButton.performClick();
        waitForToast("Password updated successfully");

        // Logging in with the new password shows the server stored it, because login only returns
        // once MainActivity is started.
        login("nadia", "nadia456");
    }

    @Test
    public void saveSendsTheProfileFields() throws Exception {
        MyProfileSection profile = profile("karim", "karim123");
        profile.phoneInput.setText("01799999999");
        profile.saveButton.performClick();
        waitForToast("Profile updated successfully");
        // Index 1 of the users array is the user logged in above. The save must change the phone
        // and keep the username as it was.
        JSONObject karim = server.data.getJSONArray("users").getJSONObject(1);
        assertEquals("01799999999", karim.getString("phone"));
        assertEquals("karim", karim.getString("username"));
    }

    @Test
    public void topPlayersRankTheUsersAndPlaceTheCurrentOne() throws Exception {
        WalletFragment wallet = WalletTest.walletTab("rahim", "rahim123");
        // The top players row is tapped only after the wallet has its username, because the
        // current-user row checked below belongs to that user.
        waitFor(() -> wallet.username != null);
        wallet.topPlayersLayout.performClick();
        TopPlayers top = follow(TopPlayers.class);
        // The five players are ranked by amount won. The logged-in user's own row shows that
        // user's total and second place.
        waitFor(() -> top.players.size() == 5);
        assertEquals("karim", top.players.get(0).name);
        assertEquals(900, top.players.get(0).amountWon);
        assertEquals("rahim", top.nameText.getText().toString());
        assertEquals("650 TK", top.amountText.getText().toString());
        // The position text keeps the leading space the screen writes before the hash.
        assertEquals(" #2", top.positionText.getText().toString());
    }

    @Test
    public void rulesOpenOnFreeFireAndEachChipLoadsItsGame() throws Exception {
        WalletTest.walletTab("rahim", "rahim123").rulesLayout.performClick();
        AllRules rules = follow(AllRules.class);
        // The rules screen shows the Free Fire text without any chip tap, and the prize section is
        // part of the same text.
        waitFor(() -> rules.rulesText.getText().toString().startsWith("BR rules"));
        assertTrue(rules.rulesText.getText().toString().contains("BR prizes: paid within 24 hours"));
        // The efootball chip loads the Ludo rules, and the assertFalse shows the earlier text was
        // replaced rather than appended to.
        rules.findViewById(R.id.efootball_chip).performClick();
        waitFor(() -> rules.rulesText.getText().toString().startsWith("Ludo rules"));
        assertFalse(rules.rulesText.getText().toString().contains("BR"));
        // The pubg tdm chip loads the CS rules.
        rules.findViewById(R.id.pubg_tdm_chip).performClick();
        waitFor(() -> rules.rulesText.getText().toString().startsWith("CS 1v1 2v2 rules"));
    }
}
