package com.velbeto.wizztour;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;

import com.velbeto.wizztour.Activity.AppMaintenance;
import com.velbeto.wizztour.Activity.DownloadNewActivity;
import com.velbeto.wizztour.Activity.LoginPage;
import com.velbeto.wizztour.Activity.MainActivity;

import org.json.JSONObject;
import org.junit.Test;

/**
 * The start-up chain from the launcher: ban check, update check, remembered login.
 */
public class StartupTest extends AppTestCase {

    @Test
    public void launcherStartsSplashWhichOpensLoginForANewUser() throws Exception {
        Activity splash = launch();
        assertEquals("WizzTour", text(splash, R.id.main));
        follow(LoginPage.class);
        assertTrue(splash.isFinishing());
    }

    @Test
    public void bannedDeviceSeesTheServerMessageAndTheSplashCloses() throws Exception {
        // The ID has to equal an android_id in the server's banned_devices list; only then does
        // check_ban.php answer success false with that entry's message.
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, "banned-device-1");
        Activity splash = launch();
        waitForToast("This device is banned for cheating.");
        assertTrue(splash.isFinishing());
        // Nothing is started after the ban, so the chain stops at the splash.
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void aKeyTheServerRefusesStopsTheChainWithANetworkError() throws Exception {
        System.setProperty("wizztour.apiKey", "not-the-key");
        try {
            Activity splash = launch();
            waitForToast("Network error. Please try again.");
            assertFalse(splash.isFinishing());
        } finally {
            // The key is read from this property, so it must be restored or every later test would
            // get 401s.
            System.setProperty("wizztour.apiKey", server.data.getString("api_key"));
        }
    }

    @Test
    public void maintenanceAndOtherVersionsOpenTheirScreens() throws Exception {
        // This is the same object that get_app_update.php returns, so edits show on the next
        // launch without restarting the server.
        JSONObject update = server.data.getJSONObject("update");
        try {
            update.put("appmaintenance", true);
            launch();
            assertEquals("We are upgrading the servers.", text(follow(AppMaintenance.class), R.id.message_text));

            update.put("appmaintenance", false).put("appversion", "2.0");
            launch();
            DownloadNewActivity download = follow(DownloadNewActivity.class);
            assertEquals("Version 2.0\nFaster match lists\n2026-12-18 09:00", text(download, R.id.download_text));
            download.findViewById(R.id.download_button).performClick();
            Intent view = shadowOf(app()).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals("https://wizztour.example/wizztour.apk", view.getDataString());
        } finally {
            update.put("appmaintenance", false).put("appversion", "1.0");
        }
    }

    @Test
    public void rememberedLoginOpensMainWhileTheServerKnowsTheToken() throws Exception {
        login("karim", "karim123");
        launch();
        follow(MainActivity.class);

        // The server only knows tokens that login.php issued, so validate_token.php answers valid
        // false here and the chain falls back to the login page.
        app().getSharedPreferences("MyAppPrefs", 0).edit().putString("token", "forgotten-token").apply();
        launch();
        follow(LoginPage.class);
    }
}
