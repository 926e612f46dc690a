package com.velbeto.wizztour;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import androidx.lifecycle.LiveData;

import app.home.WalletFragment;

import com.velbeto.wizztour.Activity.AddMoneyPage;
import com.velbeto.wizztour.Activity.AllHistory;
import com.velbeto.wizztour.Activity.AllRules;
import com.velbeto.wizztour.Activity.LoginPage;
import com.velbeto.wizztour.Activity.MyProfileSection;
import com.velbeto.wizztour.Activity.MyWithdraw;
import com.velbeto.wizztour.Activity.ReferandEarn;
import com.velbeto.wizztour.Activity.TopPlayers;
import com.velbeto.wizztour.Activity.WalletLandingView;
import com.velbeto.wizztour.Model.PaymentDatabase;

import data.PaymentEntity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The wallet tab and the account screens it opens.
 */
public class WalletTest extends AppTestCase {

    /**
     * Logs in with the given account and selects the wallet navigation item. The cast only holds
     * if that item's tab is a WalletFragment.
     */
    public static WalletFragment walletTab(String username, String password) throws Exception {
        return (WalletFragment) HomeTabsTest.tab(login(username, password), R.id.navWallet);
    }

    /**
     * The add-money button lives on the landing view, not on the tab, so the wallet row must be
     * clicked first.
     */
    public static AddMoneyPage addMoneyPage(WalletFragment wallet) {
        wallet.walletLayout.performClick();
        follow(WalletLandingView.class).findViewById(R.id.add_money_button).performClick();
        return follow(AddMoneyPage.class);
    }

    @Test
    public void walletShowsTheStatsAndOpensTheAccountScreens() throws Exception {
        WalletFragment wallet = walletTab("rahim", "rahim123");
        // The stats are bound after the wallet request answers, so the test waits for the username
        // before reading the views. The expected numbers are those in rahim's record in the server
        // data.
        waitFor(() -> "rahim".equals(wallet.username));
        assertEquals("rahim", wallet.usernameView.getText().toString());
        assertEquals("34", wallet.killsView.getText().toString());
        assertEquals("650", wallet.amountWonView.getText().toString());
        assertEquals("12", wallet.matchesPlayedView.getText().toString());

        // These entries are checked only by the class of the intent they start; the top-players
        // one must also pass the username.
        wallet.rulesLayout.performClick();
        nextIntent(AllRules.class);
        wallet.topPlayersLayout.performClick();
        assertEquals("rahim", nextIntent(TopPlayers.class).getStringExtra("username"));
        wallet.withdrawLayout.performClick();
        nextIntent(MyWithdraw.class);
        wallet.profileLayout.performClick();
        nextIntent(MyProfileSection.class);
        // The refer entry is bound once the stored wallet row comes back from WalletDao.
        waitFor(() -> wallet.referEarnLayout.hasOnClickListeners());
        wallet.referEarnLayout.performClick();
        assertEquals("rahim", text(follow(ReferandEarn.class), R.id.message_text));

        // The share text sits inside the chooser's EXTRA_INTENT, not on the chooser itself.
        wallet.shareLayout.performClick();
        Intent chooser = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        String shared = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(shared.contains("Try out WizzTour, an eSports Platform"));
        assertTrue(shared.endsWith("Download Link: https://wizztour.example/download"));

        wallet.walletLayout.performClick();
        WalletLandingView landing = follow(WalletLandingView.class);
        landing.findViewById(R.id.history_button).performClick();
        assertEquals("History", text(follow(AllHistory.class), R.id.main));

        // Logout asks for confirmation first. Confirming must empty MyAppPrefs and return to the
        // login page, and the test polls because the clearing can finish after the click returns.
        wallet.logoutButton.performClick();
        assertEquals("Are you sure ?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> app().getSharedPreferences("MyAppPrefs", 0).getAll().isEmpty());
        follow(LoginPage.class);
    }

    @Test
    public void aReceivedPaymentIsAddedOnceWithItsMethod() throws Exception {
        AddMoneyPage page = addMoneyPage(walletTab("tanvir", "tanvir123"));
        // The numbers come from get_payment_instructions.php after the page opens, so the test
        // waits for them before clicking.
        waitFor(() -> page.bkashNumberText.getText().toString().equals("01800000001"));
        assertEquals("01800000002", page.nagadNumberText.getText().toString());

        // The order matters. Verifying with no method chosen, then with the Nagad card chosen but
        // the bKash button pressed, each gives its own toast before the correct card is picked.
        page.bkashVerifyButton.performClick();
        assertEquals("Please select a payment method.", ShadowToast.getTextOfLatestToast());
        page.nagadMethodCard.performClick();
        page.bkashVerifyButton.performClick();
        assertEquals("Selected method does not match. Please select the correct payment method.", ShadowToast.getTextOfLatestToast());

        page.bkashMethodCard.performClick();
        assertTrue(page.bkashMethodCard.isChecked());
        assertEquals(View.VISIBLE, page.bkashLayout.getVisibility());
        assertEquals(View.GONE, page.nagadLayout.getVisibility());
        page.bkashCopyButton.performClick();
        assertEquals("Copied", ShadowToast.getTextOfLatestToast());
        ClipboardManager clipboard = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("01800000001", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // The server has no unused bKash payment with this ID, so addmoneyauto.php returns an
        // error, which the app shows as this toast.
        page.bkashTxnIdInput.setText("BK7777");
        page.bkashVerifyButton.performClick();
        waitForToast("ভুল ট্রানজেকশন নাম্বার অথবা আপনার আপনার টাকা পাঠানো সফল হইনি");

        // BK1001 matches a received bKash payment. The server marks it used, so it can be added
        // only once, and adds its amount to the user's balance. The fifth user record is expected
        // to end at 160.
        page.bkashTxnIdInput.setText("BK1001");
        page.bkashVerifyButton.performClick();
        waitForToast("Successfully Added Your Money");
        assertTrue(page.isFinishing());
        assertEquals(160, server.data.getJSONArray("users").getJSONObject(4).getInt("balance"));
    }

    @Test
    public void storedPaymentNumbersShowWhenTheServerHasNone() throws Exception {
        WalletFragment wallet = walletTab("tanvir", "tanvir123");
        AddMoneyPage first = addMoneyPage(wallet);
        // getValue can stay null while the LiveData has no active observer, so an observer that
        // does nothing is attached.
        LiveData<PaymentEntity> stored = PaymentDatabase.getInstance(app()).paymentRepository().getApi();
        stored.observeForever(entity -> { });
        // Waiting here makes sure the first page has stored the server's numbers locally before
        // the server's list is emptied.
        waitFor(() -> stored.getValue() != null && "01800000003".equals(stored.getValue().rocketNumber));
        first.finish();

        JSONObject numbers = server.data.getJSONArray("payment_numbers").getJSONObject(0);
        // With no numbers on the server, the next page can only show the rocket number from the
        // stored row. The saved entry is put back in finally.
        server.data.put("payment_numbers", new JSONArray());
        try {
            AddMoneyPage next = addMoneyPage(wallet);
            waitFor(() -> next.rocketNumberText.getText().toString().equals("01800000003"));
        } finally {
            server.data.getJSONArray("payment_numbers").put(numbers);
        }
    }

    @Test
    public void anAddMoneyRequestIsPostedAndAnswered() throws Exception {
        AddMoneyPage page = addMoneyPage(walletTab("tanvir", "tanvir123"));
        // This calls the request method directly, bypassing the form. The server appends the
        // request with status pending, so the new one is the last array entry.
        page.submitAddMoneyRequest("bkash", "BK8888", 250);
        waitForToast("Request submitted successfully: Your request is pending review");
        JSONArray requests = server.data.getJSONArray("addmoney_requests");
        assertEquals("BK8888", requests.getJSONObject(requests.length() - 1).getString("txnid"));
        // An amount of 0 fails the server's amount > 0 check, and the app prefixes the server's
        // error with "Error: ".
        page.submitAddMoneyRequest("bkash", "BK8889", 0);
        waitForToast("Error: User, transaction ID and amount are required");
    }
}
