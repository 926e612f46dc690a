/*
 * Tests one game's match list, opened from the home tab's Free Fire card, then a match's details
 * with its room dialog, participants and rules, and the results screen of a finished match. The
 * freeFireMatches helper logs in, taps the card and returns the list once its first page of twenty
 * has arrived. The other screens are reached by tapping a list row or are started directly with
 * the extras they need.
 */
package com.velbeto.wizztour;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.home.HomeFragment;
import app.home.MatchListFragment2;

import com.velbeto.wizztour.Activity.MainActivity;
import com.velbeto.wizztour.Activity.MatchActivity;
import com.velbeto.wizztour.Activity.MatchDetails;
import com.velbeto.wizztour.Activity.SeeResultView;

import java.util.concurrent.locks.LockSupport;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/**
 * The match list of a game, a match's details and a finished match's results.
 */
public class MatchScreensTest extends AppTestCase {

    public static MatchActivity freeFireMatches() throws Exception {
        MainActivity main = login("rahim", "rahim123");
        ((HomeFragment) main.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer)).freefireCard.performClick();
        MatchActivity list = follow(MatchActivity.class);
        // Twenty is the size of the first page.
        waitFor(() -> list.matches.size() == 20);
        return list;
    }

    @Test
    public void aGamesMatchesLoadPageByPageAndRefreshFromTheFirst() throws Exception {
        MatchActivity list = freeFireMatches();
        assertEquals("BR MATCHES", list.matchTitle.getText().toString());
        // Scrolling to the last row loads the next page, which brings the list to its full 23.
        list.recyclerView.scrollToPosition(19);
        waitFor(() -> list.matches.size() == 23);
        // After a 0.6-second pause, scrolling to the last row asks for another page. The server
        // answers with none, so the toast shows and the count stays at 23.
        LockSupport.parkNanos(600_000_000L);
        list.recyclerView.scrollToPosition(22);
        waitForToast("No More Matches to load");
        assertEquals(23, list.matches.size());

        // Refresh empties the list at once and then loads the first page again.
        list.refreshBtn.performClick();
        assertEquals(0, list.matches.size());
        waitFor(() -> list.matches.size() == 20);
        list.backButton.performClick();
        assertTrue(list.isFinishing());
    }

    @Test
    public void aMatchRowOpensItsDetailsParticipantsAndRules() throws Exception {
        MatchActivity list = freeFireMatches();
        waitFor(() -> list.recyclerView.getChildCount() > 0);
        list.recyclerView.getChildAt(0).performClick();
        MatchDetails details = follow(MatchDetails.class);
        // Opening details shows the room dialog, whose room and password text sits in the standard
        // message view. Its OK button dismisses it.
        Dialog room = ShadowDialog.getLatestDialog();
        assertEquals("Room 5521 / Pass 77", ((TextView) room.findViewById(android.R.id.message)).getText().toString());
        ((AlertDialog) room).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> !room.isShowing());

        assertEquals("BR Match #101", details.titleText.getText().toString());
        assertEquals("Solo", details.entryTypeText.getText().toString());
        assertEquals("Mobile", details.versionText.getText().toString());
        assertEquals("Bermuda", details.mapText.getText().toString());
        assertEquals("20 TK", details.entryFeeText.getText().toString());
        assertEquals("2026-12-20 10:00", details.dateText.getText().toString());
        assertEquals("200 TK", details.winPrizeText.getText().toString());
        assertEquals("5 TK", details.perKillText.getText().toString());
        // Participants and rules come from separate requests, so the test waits for both before
        // reading either.
        waitFor(() -> details.participants.size() == 3 && details.rulesContainer.getVisibility() == View.VISIBLE);
        assertEquals("RahimFF", details.participants.get(0).playerName);
        assertTrue(details.rulesText.getText().toString().startsWith("BR rules"));
        assertTrue(details.rulesText.getText().toString().contains("BR prizes: paid within 24 hours"));
    }

    @Test
    public void aMatchNobodyJoinedSaysSo() {
        // The extras match what a list row passes, with an empty room id. For this match no
        // participants are registered and no dialog is shown.
        Intent intent = new Intent(app(), MatchDetails.class).putExtra("Title", "BR Match #113").putExtra("map", "Bermuda")
                .putExtra("version", "").putExtra("matchno", 113).putExtra("type", "freefire").putExtra("roomid", "");
        MatchDetails details = Robolectric.buildActivity(MatchDetails.class, intent).setup().get();
        waitFor(() -> details.emptyParticipantsText.getText().toString().equals("No Participants Registered"));
        assertEquals(0, details.participants.size());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void aResultRowShowsWinnersAndEveryParticipant() throws Exception {
        MatchListFragment2 results = (MatchListFragment2) HomeTabsTest.tab(login("rahim", "rahim123"), R.id.navMatches2);
        results.rootView.findViewById(R.id.efootball).performClick();
        // The efootball results have a single row, and tapping it opens that match's results.
        waitFor(() -> results.matchList.getChildCount() == 1);
        results.matchList.getChildAt(0).performClick();
        SeeResultView result = follow(SeeResultView.class);
        assertEquals("Ludo #138", result.titleText.getText().toString());
        assertEquals("Organised on 2026-12-10 at 16:00", result.organisedText.getText().toString());
        assertEquals("100 TK", result.prizeText.getText().toString());
        assertEquals("2 TK", result.perKillText.getText().toString());
        assertEquals("10 TK", result.entryFeeText.getText().toString());
        waitFor(() -> result.participants.size() == 3);
        // Of the three participants, exactly one is listed as a winner.
        assertEquals(1, result.winners.size());
        assertEquals("KarimFF", result.winners.get(0).playerName);
        assertFalse(result.progressDialog.isShowing());
    }

    @Test
    public void aBadResultAnswerSaysSoAndClosesTheProgress() {
        // The answer for this match number cannot be parsed by the screen. It shows an error
        // toast, closes the progress dialog and lists no winners.
        SeeResultView result = Robolectric.buildActivity(SeeResultView.class, new Intent(app(), SeeResultView.class)
                .putExtra("matchno", 4242)).setup().get();
        waitForToast("Error parsing data");
        assertFalse(result.progressDialog.isShowing());
        assertEquals(0, result.winners.size());
    }
}
