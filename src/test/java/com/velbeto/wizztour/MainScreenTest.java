/*
 * Tests MainActivity after login: the toolbar balance and the wallet row written to the local
 * database, the notice popup and ticker, the support button, logout, device registration, the
 * notification permission flow, the exit confirmation, and the match list of all types. The last
 * test checks that every screen sends through one Volley request queue by counting its network
 * threads. Tests that change server.data restore it, because the server is shared by every test in
 * the JVM.
 */
package com.velbeto.wizztour;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import androidx.lifecycle.LiveData;

import app.data.WalletDao;
import app.home.HomeFragment;
import app.data.WalletEntity;

import com.velbeto.wizztour.Activity.LoginPage;
import com.velbeto.wizztour.Activity.MainActivity;
import com.velbeto.wizztour.Activity.MatchActivity;
import com.velbeto.wizztour.Activity.MatchDetails;
import com.velbeto.wizztour.Activity.MyProfileSection;
import com.velbeto.wizztour.Activity.SeeResultView;
import com.velbeto.wizztour.Activity.TopPlayers;
import com.velbeto.wizztour.Model.ApiDatabase;

import com.android.volley.NetworkDispatcher;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class MainScreenTest extends AppTestCase {

    @Test
    public void toolbarShowsTheBalanceAndTheWalletRowIsStored() throws Exception {
        // The database outlives a test: empty it so that only this login's row can be read back.
        WalletDao dao = ApiDatabase.getInstance(app()).walletDao();
        // The delete runs on its own thread and is joined, so the table is empty before this login
        // starts writing to it.
        Thread empty = new Thread(dao::deleteAll);
        empty.start();
        empty.join();
        MainActivity main = login("rahim", "rahim123");
        waitFor(() -> main.balanceView.getText().toString().equals("200 TK"));
        LiveData<WalletEntity> stored = dao.getApi();
        // The no-op observer keeps the LiveData active, so its value gets loaded and can be polled
        // by waitFor.
        stored.observeForever(wallet -> { });
        waitFor(() -> stored.getValue() != null && stored.getValue().username.equals("rahim"));
        // The stored row keeps the user's amount won, the same 650 the top players screen shows.
        assertEquals(650, stored.getValue().amountWon);
    }

    @Test
    public void noticeSupportAndLogout() throws Exception {
        MainActivity main = login("rahim", "rahim123");
        // LoginPage's progress dialog is shown first; wait for the one that holds the notice.
        Dialog[] shown = new Dialog[1];
        waitFor(() -> (shown[0] = ShadowDialog.getShownDialogs().stream()
                .filter(dialog -> dialog.findViewById(R.id.noticeText) != null).findFirst().orElse(null)) != null);
        Dialog notice = shown[0];
        // The popup shows the notice's popup text. Clicking OK dismisses that dialog.
        assertEquals("Welcome! Verify your payment with its transaction ID.", text(notice.getWindow().getDecorView(), R.id.noticeText));
        notice.findViewById(R.id.noticeOkButton).performClick();
        assertFalse(notice.isShowing());

        // The support button is clicked only once the support number has loaded, because the
        // started intent is built from it.
        waitFor(() -> main.supportNumber != null);
        main.supportFab.performClick();
        // The support button starts a view intent for a chat link made from the support number.
        Intent support = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, support.getAction());
        assertEquals("https://wa.me/8801700000000", support.getDataString());

        main.logoutButton.performClick();
        // Logout clears every stored preference, not only the token, and then starts LoginPage.
        assertTrue(app().getSharedPreferences("MyAppPrefs", 0).getAll().isEmpty());
        follow(LoginPage.class);
    }

    @Test
    public void aNoticeWithOneOfItsTwoTextsShowsThatOne() throws Exception {
        JSONObject notice = server.data.getJSONObject("notice");
        try {
            // With only the popup text set, the dialog shows it. With only the ticker text set,
            // the home fragment's notice shows it instead. Each login clears the preferences and
            // relaunches.
            server.data.put("notice", new JSONObject().put("notice_home", "Only the popup"));
            login("rahim", "rahim123");
            waitFor(() -> ShadowDialog.getShownDialogs().stream().anyMatch(dialog -> dialog.findViewById(R.id.noticeText) != null
                    && text(dialog.getWindow().getDecorView(), R.id.noticeText).equals("Only the popup")));

            server.data.put("notice", new JSONObject().put("notice_text", "Only the ticker"));
            HomeFragment home = (HomeFragment) login("rahim", "rahim123").getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
            waitFor(() -> home.noticeText.getText().toString().equals("Only the ticker"));
        } finally {
            // The original notice object is put back, so later logins see both texts again.
            server.data.put("notice", notice);
        }
    }

    @Test
    public void deviceIsRegisteredAndADeniedPermissionOpensNotificationSettings() throws Exception {
        JSONObject karim = server.data.getJSONArray("users").getJSONObject(1);
        // With the id removed, this login must register the device again. The wait passes once the
        // server has stored a new id on the user's record.
        karim.remove("one_signal_id");
        MainActivity main = login("karim", "karim123");
        waitFor(() -> karim.has("one_signal_id"));
        // Robolectric answers the permission request as a denial.
        waitForToast("Notifications are required! Please enable them.");
        // Other intents may be started first. The condition takes each one off the queue until the
        // notification settings intent appears.
        Intent[] settings = new Intent[1];
        waitFor(() -> (settings[0] = shadowOf(app()).getNextStartedActivity()) != null
                && Settings.ACTION_APP_NOTIFICATION_SETTINGS.equals(settings[0].getAction()));
        // The settings intent points at this app's own package.
        assertEquals("com.velbeto.wizztour", settings[0].getStringExtra(Settings.EXTRA_APP_PACKAGE));

        // Back from settings, the request asked on resume is denied at once: settings don't open again.
        main.onRequestPermissionsResult(MainActivity.NOTIFICATION_PERMISSION_REQUEST_CODE,
                new String[] {Manifest.permission.POST_NOTIFICATIONS}, new int[] {PackageManager.PERMISSION_DENIED});
        // Every start still queued after the denied result is drained, and none may be the
        // notification settings screen.
        for (Intent next; (next = shadowOf(app()).getNextStartedActivity()) != null; ) {
            assertNotEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, next.getAction());
        }
    }

    @Test
    public void backAsksBeforeExiting() throws Exception {
        MainActivity main = login("rahim", "rahim123");
        // The first back press asks with an "Exit App" dialog, and its negative button keeps the
        // activity running. The second press is confirmed with the positive button, which finishes
        // it.
        main.onBackPressed();
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Exit App", shadowOf(exit).getTitle());
        exit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(() -> !exit.isShowing());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(main::isFinishing);
    }

    @Test
    public void matchButtonOpensTheMatchesOfEveryType() throws Exception {
        MainActivity main = login("rahim", "rahim123");
        main.matchButton.performClick();
        MatchActivity matches = follow(MatchActivity.class);
        // The match button opens MatchActivity for every type under the title "Matches". Its first
        // page of 20 begins with a Free Fire match.
        waitFor(() -> matches.matches.size() == 20);
        assertEquals("Matches", matches.matchTitle.getText().toString());
        assertEquals("freefire", matches.matches.get(0).gameType);
    }

    /** Volley's network threads in this JVM: each request queue starts four that never stop. */
    public static long networkThreads() {
        // Volley's network threads are found by their class among all live threads.
        return Thread.getAllStackTraces().keySet().stream().filter(thread -> thread instanceof NetworkDispatcher).count();
    }

    @Test
    public void everyScreenSendsThroughOneRequestQueue() throws Exception {
        login("rahim", "rahim123");
        // The first login creates the shared queue, so its threads are already counted. Every
        // later screen must add none; a second queue would start four more.
        long threads = networkThreads();
        MainActivity main = login("rahim", "rahim123");
        launch();
        follow(MainActivity.class);
        main.matchButton.performClick();
        follow(MatchActivity.class);
        // These screens are started directly with only the extras they need, so each one issues
        // its own requests.
        Robolectric.buildActivity(MatchDetails.class, new Intent(app(), MatchDetails.class)
                .putExtra("version", "").putExtra("roomid", "").putExtra("matchno", 101)).setup();
        Robolectric.buildActivity(SeeResultView.class, new Intent(app(), SeeResultView.class).putExtra("matchno", 138)).setup();
        Robolectric.buildActivity(TopPlayers.class, new Intent(app(), TopPlayers.class).putExtra("username", "rahim")).setup();
        Robolectric.buildActivity(MyProfileSection.class).setup();
        // The efootball chip issues a results request from the fragment's view.
        HomeTabsTest.tab(main, R.id.navMatches2).getView().findViewById(R.id.efootball).performClick();
        HomeTabsTest.tab(main, R.id.navWallet);
        assertEquals(threads, networkThreads());
    }
}
