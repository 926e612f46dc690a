/*
 * Tests the main screen's bottom navigation and the four fragments it swaps into the fragment
 * container: home, the user's own matches, per-game results and the wallet. The tab helper selects
 * an item, drains the main looper so the transaction commits, and returns the fragment now in the
 * container. Other test classes reuse it. Tests that change server.data, such as the API key or
 * the matches list, undo the change in a finally block, because every test in the JVM shares the
 * server.
 */
package com.velbeto.wizztour;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.home.HomeFragment;
import app.home.MatchListFragment;
import app.home.MatchListFragment2;
import app.home.WalletFragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.velbeto.wizztour.Activity.MainActivity;
import com.velbeto.wizztour.Activity.MatchActivity;

import java.time.Duration;
import java.util.concurrent.locks.LockSupport;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

/**
 * The bottom navigation and its four tabs.
 */
public class HomeTabsTest extends AppTestCase {

    /** Selects a bottom navigation item and returns the fragment it shows. */
    public static Fragment tab(MainActivity main, int item) {
        ((BottomNavigationView) main.findViewById(R.id.bottomNav)).setSelectedItemId(item);
        // Selecting an item only queues the fragment transaction. Without draining the looper,
        // findFragmentById would still return the previous tab's fragment.
        shadowOf(Looper.getMainLooper()).idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    @Test
    public void bottomNavigationSwapsTheFourTabs() throws Exception {
        MainActivity main = login("rahim", "rahim123");
        // The toolbar is hidden on both match tabs and shown on the wallet and home tabs. Each
        // assertion checks it right after the switch.
        assertEquals(MatchListFragment.class, tab(main, R.id.navMatches).getClass());
        assertEquals(View.GONE, main.toolbar.getVisibility());
        assertEquals(MatchListFragment2.class, tab(main, R.id.navMatches2).getClass());
        assertEquals(View.GONE, main.toolbar.getVisibility());
        assertEquals(WalletFragment.class, tab(main, R.id.navWallet).getClass());
        assertEquals(View.VISIBLE, main.toolbar.getVisibility());
        assertEquals(HomeFragment.class, tab(main, R.id.navHome).getClass());
        assertEquals(View.VISIBLE, main.toolbar.getVisibility());
    }

    @Test
    public void leavingTabsWhoseRequestsThenFailKeepsTheAppRunning() throws Exception {
        MainActivity main = login("rahim", "rahim123");
        String key = server.data.getString("api_key");
        // With the key replaced, the server refuses every request from here on, so each tab's
        // loading fails while the user moves on.
        server.data.put("api_key", "refused");
        try {
            tab(main, R.id.navWallet);
            // Home stays while its count fails: the refusal's error has no message.
            tab(main, R.id.navHome);
            // The half-second pause lets the refused answers come back on Volley's threads.
            // Draining the looper then runs their error callbacks after their tab has been
            // replaced.
            LockSupport.parkNanos(500_000_000L);
            ShadowLooper.idleMainLooper();
            tab(main, R.id.navMatches);
            tab(main, R.id.navHome);
            ((MatchListFragment2) tab(main, R.id.navMatches2)).rootView.findViewById(R.id.freefire).performClick();
            tab(main, R.id.navWallet);
            LockSupport.parkNanos(500_000_000L);
            ShadowLooper.idleMainLooper();
        } finally {
            // The key is restored in finally, so a failed step does not leave the server refusing
            // requests for later tests.
            server.data.put("api_key", key);
        }
        // Passing means no failure callback finished or crashed the main activity.
        assertFalse(main.isFinishing());
    }

    @Test
    public void homeShowsBannersNoticeAndCountsAndItsCardsOpenMatches() throws Exception {
        MainActivity main = login("rahim", "rahim123");
        HomeFragment home = (HomeFragment) main.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        // The three banners and the first count both come from requests. Both must be present
        // before the indicator and the texts are checked.
        waitFor(() -> home.banners.size() == 3 && home.freefireCount.getText().length() > 0);
        assertEquals(3, home.indicator.getChildCount());
        RecyclerView pages = (RecyclerView) home.bannerPager.getChildAt(0);
        // The pager's first child is its inner RecyclerView. A drawable on its first page shows
        // that the banner image has loaded.
        waitFor(() -> pages.getChildCount() > 0 && ((ImageView) pages.getChildAt(0)).getDrawable() != null);
        assertEquals("Daily BR match at 8 PM, join now!", home.noticeText.getText().toString());
        assertEquals("23 matches found", home.freefireCount.getText().toString());
        assertEquals("No Matches Found", home.pubgTdmCount.getText().toString());

        // Advancing the clock by three seconds lets the pager's timed auto-advance move it from
        // page 0 to page 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(1, home.bannerPager.getCurrentItem());

        JSONArray matches = server.data.getJSONArray("matches");
        try {
            // An upcoming pubgtdm match is added to the shared data. The home counts refresh on a
            // timer, so five more seconds later the count goes from none to one.
            matches.put(new JSONObject().put("matchno", 999).put("title", "CS 1v1 #999").put("gametype", "pubgtdm").put("status", "upcoming"));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            waitFor(() -> home.pubgTdmCount.getText().toString().equals("1 matches found"));
        } finally {
            // Removing the last element undoes the put above, so the matches list is unchanged for
            // later tests.
            matches.remove(matches.length() - 1);
        }

        // Each game type is paired with its home card id. The ids are kept as strings to fit one
        // String array and are parsed back in the loop.
        String[][] cards = {{"freefire", "" + R.id.freefire_card}, {"freefirecs", "" + R.id.freefire_cs_card},
                {"valorant", "" + R.id.valorant_card}, {"pubg", "" + R.id.pubg_card}, {"pubgtdm", "" + R.id.pubg_tdm_card},
                {"efootball", "" + R.id.efootball_card}, {"tournament", "" + R.id.tournament_card}};
        for (String[] card : cards) {
            home.rootView.findViewById(Integer.parseInt(card[1])).performClick();
            // Each card opens the match list with its game type in the "type" extra. nextIntent
            // takes the intent off the queue, so the next card's intent is read fresh.
            assertEquals(card[0], nextIntent(MatchActivity.class).getStringExtra("type"));
        }
    }

    @Test
    public void aCountThatIsNotANumberShowsAnError() throws Exception {
        TextView count = new TextView(app());
        // The fragment is never attached here. A count value that is not a number makes
        // setMatchCount write the game key followed by ": Error".
        new HomeFragment().setMatchCount(count, new JSONObject().put("pubg", "many"), "pubg");
        assertEquals("pubg: Error", count.getText().toString());
    }

    @Test
    public void myMatchesLoadPageByPageAndAnEmptyFirstPageShowsTheEmptyView() throws Exception {
        MatchListFragment mine = (MatchListFragment) tab(login("rahim", "rahim123"), R.id.navMatches);
        // The first page holds at least ten matches. Scrolling to index 9, the tenth row, loads
        // the second page, for 20 in all.
        waitFor(() -> mine.matches.size() >= 10);
        mine.recyclerView.scrollToPosition(9);
        waitFor(() -> mine.matches.size() == 20);
        assertEquals("BR Match #101", mine.matches.get(0).title);
        // An empty answer for a later page (page 3 here) must not show the empty view, which is
        // only for an empty first page.
        mine.handleMatchesResponse(3, new JSONObject().put("matches", new JSONArray()));
        assertEquals(View.GONE, mine.emptyView.getVisibility());

        // A user with no matches gets the empty view, and the list itself is hidden.
        MatchListFragment none = (MatchListFragment) tab(login("sumi", "sumi123"), R.id.navMatches);
        waitFor(() -> none.emptyView.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, none.recyclerView.getVisibility());

        // Tanvir's one match comes without its title: the load fails and says so.
        JSONObject match = server.data.getJSONArray("matches").getJSONObject(0);
        // The removed title is put back in finally, because the match is shared with later tests.
        Object title = match.remove("title");
        try {
            MatchListFragment bad = (MatchListFragment) tab(login("tanvir", "tanvir123"), R.id.navMatches);
            waitForToast("Failed to load matches");
            // After the failed load, the progress layout is hidden rather than left showing.
            assertEquals(View.GONE, bad.progressLayout.getVisibility());
        } finally {
            match.put("title", title);
        }
    }

    @Test
    public void resultsLoadPerGameChipPageByPage() throws Exception {
        MatchListFragment2 results = (MatchListFragment2) tab(login("rahim", "rahim123"), R.id.navMatches2);
        results.rootView.findViewById(R.id.freefire).performClick();
        // The Free Fire results come five at a time. Scrolling to the fifth row loads two more,
        // seven in all.
        waitFor(() -> results.matches.size() == 5);
        results.matchList.scrollToPosition(4);
        waitFor(() -> results.matches.size() == 7);

        results.rootView.findViewById(R.id.freefirelw).performClick();
        // The freefirelw chip has no results: a toast says so and the list is emptied.
        waitForToast("No Matches to load");
        assertEquals(0, results.matches.size());

        // A chip tapped while the one before is still loading shows only its own game.
        results.rootView.findViewById(R.id.freefire).performClick();
        // The efootball chip is tapped right after the freefire one, before that game's answer can
        // arrive.
        results.rootView.findViewById(R.id.efootball).performClick();
        waitFor(() -> results.matches.size() == 1);
        // After the pause, a late Free Fire answer would have arrived and been drained. The list
        // must still hold only the single efootball match.
        LockSupport.parkNanos(500_000_000L);
        ShadowLooper.idleMainLooper();
        assertEquals("efootball", results.matches.get(0).gameType);
        assertEquals(1, results.matches.size());
    }
}
