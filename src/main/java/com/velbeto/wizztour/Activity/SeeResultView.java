/*
 * Shows the result of one match. onCreate fills a header from Intent extras, binds two
 * RecyclerViews to ResultAdapters over the winners and participants lists, shows a blocking
 * progress dialog and calls fetchResults. fetchResults sends a GET with the match number and an
 * API-Key header, then rebuilds both lists from the JSON reply and notifies the adapters. A parse
 * failure or network error closes the dialog and shows a toast, and whatever the lists hold at
 * that point stays on screen.
 */
package com.velbeto.wizztour.Activity;

import network.RequestQueueProvider;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.velbeto.encryptlib.StringEncryptionUtil;
import com.velbeto.wizztour.Model.NativeUtils;
import com.velbeto.wizztour.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import adapters.ResultAdapter;

import models.ResultEntry;

public class SeeResultView extends AppCompatActivity {

    // Base address comes encrypted from native code.
    public static final String RESULT_URL_PREFIX  =  StringEncryptionUtil.decrypt(NativeUtils.getWebsiteURL()) + "/show_result.php?matchno=";

    public ImageView backButton;

    public TextView titleText;
    public TextView organisedText;
    public TextView prizeText;
    public TextView perKillText;
    public TextView entryFeeText;
    public Button actionButton;

    /**
     * Filled from Intent extras in onCreate; each is -1 when its extra is absent.
     */
    public int winPrize;
    public int perKill;
    public int entryFee;

    /**
     * Sent to the server as the matchno query value. A missing extra still produces a request,
     * ending in matchno=-1.
     */
    public int matchNo;

    public String matchTitle;
    public String matchTime;
    public String matchDate;

    public RecyclerView winnersList;
    public RecyclerView participantsList;

    /**
     * Backing data for the two adapters. fetchResults clears and refills these lists in place,
     * then calls notifyDataSetChanged, rather than assigning new lists.
     */
    public List<ResultEntry> winners = new ArrayList<>();
    public List<ResultEntry> participants = new ArrayList<>();
    public ResultAdapter winnersAdapter;
    public ResultAdapter participantsAdapter;

    /**
     * Created non-cancelable in onCreate, so only the response and error callbacks close it.
     */
    public ProgressDialog progressDialog;

    /**
     * Sends a GET for one match and refills winners and participants from the JSON arrays
     * 'winners' and 'allParticipants'. Volley delivers the listeners on the main thread. Both
     * listeners use progressDialog and both adapters, so those must exist first; onCreate creates
     * them before calling this.
     */
    public final void fetchResults(int matchno) {
        String url = RESULT_URL_PREFIX + matchno;
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.GET,
                url,
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // getJSONArray throws if the key is missing or not an array. Control
                            // then jumps to the catch before winners is cleared, so the old winner
                            // rows stay.
                            JSONArray winnersArray = response.getJSONArray("winners");
                            winners.clear();
                            // The dialog closes as soon as the winners array is found. The catch
                            // dismisses it too, which covers a failure before this line.
                            progressDialog.dismiss();
                            for (int i = 0; i < winnersArray.length(); i++) {
                                JSONObject winnerObj = winnersArray.getJSONObject(i);
                                // Winner rows always get 1 as the last argument, whereas
                                // participant rows take it from the 'winner' field. Every field
                                // read with getInt or getString must be present, or the catch
                                // runs.
                                winners.add(new ResultEntry(
                                        winnerObj.getInt("user_id"),
                                        winnerObj.getString("player_name"),
                                        winnerObj.getInt("wonamount"),
                                        winnerObj.getInt("totalkill"),
                                        winnerObj.getString("status"),
                                        1
                                ));
                            }
                            winnersAdapter.notifyDataSetChanged();

                            // Read only after the winners are shown, so a missing
                            // 'allParticipants' still leaves the new winner list on screen.
                            JSONArray participantsArray = response.getJSONArray("allParticipants");
                            // Clearing before the loop means a failure partway leaves only the
                            // entries parsed so far, which the catch shows.
                            participants.clear();
                            for (int i = 0; i < participantsArray.length(); i++) {
                                JSONObject participantObj = participantsArray.getJSONObject(i);
                                participants.add(new ResultEntry(
                                        participantObj.getInt("user_id"),
                                        participantObj.getString("player_name"),
                                        participantObj.getInt("wonamount"),
                                        participantObj.getInt("totalkill"),
                                        participantObj.getString("status"),
                                        participantObj.getInt("winner")
                                ));
                            }
                            participantsAdapter.notifyDataSetChanged();
                        } catch (Exception e) {
                            // Both adapters are notified because either list may hold a partial
                            // refill when parsing stops.
                            winnersAdapter.notifyDataSetChanged();
                            participantsAdapter.notifyDataSetChanged();
                            progressDialog.dismiss();
                            Toast.makeText(SeeResultView.this, "Error parsing data", Toast.LENGTH_SHORT).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progressDialog.dismiss();
                        Toast.makeText(SeeResultView.this, "Error fetching results", Toast.LENGTH_SHORT).show();
                    }
                }
        ){
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json");
                // The API key is decrypted again on each call to getHeaders.
                headers.put("API-Key", StringEncryptionUtil.decrypt(NativeUtils.getApiKey()));
                return headers;
            }
        };
        // Only queues the request. The listeners above run later, after the network call finishes.
        RequestQueueProvider.getRequestQueue(this).add(jsonObjectRequest);
    }

    @Override
    @SuppressLint("MissingInflatedId")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_see_result_view);
        // Pad the root view so content stays clear of the system bars.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });
        // Shown before the fetch starts and closed by whichever callback runs.
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Please Wait...");
        progressDialog.show();
        backButton = findViewById(R.id.backButton);
        backButton.setOnClickListener(view -> {
            finish();
        });

        // Missing extras fall back to -1 for numbers and null for strings. String concatenation
        // below renders a null as the text null, e.g. 'Organised on null at null'.
        winPrize = getIntent().getIntExtra("winprize", -1);
        perKill = getIntent().getIntExtra("perkill", -1);
        entryFee = getIntent().getIntExtra("entryfee", -1);
        matchNo = getIntent().getIntExtra("matchno", -1);
        matchTitle = getIntent().getStringExtra("matchtitle");
        matchTime = getIntent().getStringExtra("time");
        matchDate = getIntent().getStringExtra("date");

        titleText = findViewById(R.id.resultMatchTitle);
        organisedText = findViewById(R.id.resultMatchSchedule);
        prizeText = findViewById(R.id.resultWinPrize);
        perKillText = findViewById(R.id.resultPerKill);
        entryFeeText = findViewById(R.id.resultEntryFee);

        titleText.setText(matchTitle);
        organisedText.setText("Organised on " + matchDate + " at " + matchTime);
        // With winprize 500 this shows '500 TK'; a missing extra shows '-1 TK'.
        prizeText.setText(String.valueOf(winPrize) + " TK");
        perKillText.setText(String.valueOf(perKill) + " TK");
        entryFeeText.setText(String.valueOf(entryFee) + " TK");

        winnersList = findViewById(R.id.winnersRecyclerView);
        participantsList = findViewById(R.id.participantsRecyclerView);

        winnersList.setLayoutManager(new LinearLayoutManager(this));
        participantsList.setLayoutManager(new LinearLayoutManager(this));

        // The adapters receive the winners and participants lists that fetchResults later clears
        // and refills.
        winnersAdapter = new ResultAdapter(winners);
        participantsAdapter = new ResultAdapter(participants);

        winnersList.setAdapter(winnersAdapter);
        participantsList.setAdapter(participantsAdapter);

        // Called last so the dialog, both adapters and matchNo are all ready before any callback
        // can run.
        fetchResults(matchNo);
    }
}
