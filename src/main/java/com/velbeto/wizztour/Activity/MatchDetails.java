/*
 * Shows one match's details, which arrive through the launching intent, and fetches that match's
 * participants and the rules for its game type. onCreate fills the header views from the extras
 * and shows any room id in a dialog. It then sends two independent Volley POST requests, whose
 * replies can arrive in either order. The participants reply fills the list behind
 * participantsAdapter through showParticipants. The rules reply is rendered as HTML text into
 * rulesText by showRules. Only the rules callbacks ever hide loadingLayout, so the spinner depends
 * on that request and not on the participants one.
 */
package com.velbeto.wizztour.Activity;

import network.RequestQueueProvider;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velbeto.wizztour.R;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.velbeto.encryptlib.StringEncryptionUtil;
import com.velbeto.wizztour.Model.NativeUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import adapter.ParticipantAdapter;

import data.Participant;
import data.Rule;

public class MatchDetails extends AppCompatActivity {

    public TextView titleText, entryTypeText, versionText, mapText, entryFeeText, dateText, winPrizeText, perKillText;
    public TextView emptyParticipantsText;

    public TextView rulesText;

    public LinearLayout loadingLayout;

    public LinearLayout rulesContainer;

    public RecyclerView participantsView;
    public ParticipantAdapter participantsAdapter;
    /**
     * This is the same list instance given to participantsAdapter. showParticipants appends to it
     * and then notifies the adapter.
     */
    public List<Participant> participants = new ArrayList<>();

    /**
     * Copies of the intent string extras. isEmpty() is called on version and roomId in onCreate,
     * so the launching intent has to supply both.
     */
    public String title, mapName, version, gameType, roomId, entryType, dateTime;
    /**
     * Integer extras fall back to -1 when absent. A missing entry fee then shows as "-1 TK", and a
     * missing match number is sent to the participants endpoint as -1.
     */
    public int entryFee, perKillReward, matchNumber,winPrize;

    /**
     * The stored user id, or -1 if there is none. It is read in onCreate before
     * requestParticipants runs, because that request puts it into its body.
     */
    public int userId;
    public SharedPreferences prefs;

    @Override
    @SuppressLint("MissingInflatedId")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_match_details);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        rulesText = findViewById(R.id.rules_text);
        rulesContainer = findViewById(R.id.rules_container);
        loadingLayout = findViewById(R.id.loading_layout);
        emptyParticipantsText = findViewById(R.id.empty_participants_text);


        titleText = findViewById(R.id.title_text);
        entryTypeText = findViewById(R.id.entry_type_text);
        versionText = findViewById(R.id.version_text);
        mapText = findViewById(R.id.map_text);
        entryFeeText = findViewById(R.id.entry_fee_text);
        dateText = findViewById(R.id.date_text);
        winPrizeText = findViewById(R.id.win_prize_text);
        perKillText = findViewById(R.id.per_kill_text);

        // Get extras from intent
        title = getIntent().getStringExtra("Title");
        mapName = getIntent().getStringExtra("map");
        version = getIntent().getStringExtra("version");
        entryFee = getIntent().getIntExtra("entry", -1);
        perKillReward = getIntent().getIntExtra("perkill", -1);
        matchNumber = getIntent().getIntExtra("matchno", -1);
        gameType = getIntent().getStringExtra("type");
        roomId = getIntent().getStringExtra("roomid");
        entryType = getIntent().getStringExtra("entrytype");
        dateTime = getIntent().getStringExtra("timeanddate");
        winPrize = getIntent().getIntExtra("winprize", -1);

        titleText.setText(title);
        entryTypeText.setText(entryType);

        prefs = getSharedPreferences("MyAppPrefs", Context.MODE_PRIVATE);
        userId = prefs.getInt("user_id", -1);
        // An empty version leaves the text the layout already shows.
        if(!version.isEmpty())
        {
            versionText.setText(version);
        }

        mapText.setText(mapName);
        entryFeeText.setText(String.valueOf(entryFee) + " TK");
        dateText.setText(dateTime);
        winPrizeText.setText(String.valueOf(winPrize) + " TK");
        perKillText.setText(String.valueOf(perKillReward) + " TK");


        participantsView = findViewById(R.id.participants_recycler);
        participantsView.setLayoutManager(new LinearLayoutManager(this));
        participantsAdapter = new ParticipantAdapter(participants);
        participantsView.setHasFixedSize(true);
        participantsView.setAdapter(participantsAdapter);


        // A non-empty room id is shown in a dialog that is not cancelable, so only its Okay button
        // closes it.
        if (!roomId.isEmpty()) {
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
            alertBuilder.setMessage(roomId);
            alertBuilder.setCancelable(false);
            alertBuilder.setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });

            // Create and show the AlertDialog
            alertBuilder.show();
        }

        // The two requests are independent: neither waits for the other, and nothing orders their
        // replies.
        requestParticipants(matchNumber);
        requestRules(gameType);

    }

    /**
     * Posts the game type as a JSON body to the rules endpoint. If building that body fails, the
     * user gets a toast and nothing is sent, which also leaves the spinner showing.
     */
    private void requestRules(String matchtype) {
        String reqUrl = StringEncryptionUtil.decrypt(NativeUtils.getWebsiteURL()) + "/get_rules.php";
        JSONObject jsonRequest = new JSONObject();
        try {
            jsonRequest.put("game_type", matchtype);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "Error creating request data", Toast.LENGTH_SHORT).show();
            return;
        }
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, reqUrl, jsonRequest,
                response -> onRulesResponse(response),
                error -> onRulesError(error)
        )
        {
            @Override
            public Map<String, String> getHeaders()
            {
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json");
                headers.put("API-Key", StringEncryptionUtil.decrypt(NativeUtils.getApiKey()));
                return headers;
            }
        };
        RequestQueueProvider.getRequestQueue(this).add(request);
    }



    /**
     * Hides the spinner when a rules array comes back or when the server reports failure. A
     * success reply with no rules array leaves everything as it was.
     */
    private void onRulesResponse(JSONObject response) {
        if (response.optBoolean("success",false)) {
            JSONArray rulesArray = response.optJSONArray("rules");
            if (rulesArray != null) {
                loadingLayout.setVisibility(View.GONE);
                showRules(rulesArray);
            }
        } else {
            loadingLayout.setVisibility(View.GONE);
            Toast.makeText(this, "Error: " + response.optString("error", "Failed to fetch rules"), Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Turns each object in the array into a Rule and appends its rule_text to rulesText, parsed as
     * legacy-mode HTML. Entries that are not objects are skipped, and rulesContainer becomes
     * visible only once at least one real rule is found.
     */
    private void showRules(JSONArray rulesArray) {
        List<Rule> rulesList = new ArrayList<>();
        for (int i = 0; i < rulesArray.length(); i++) {
            JSONObject ruleObj = rulesArray.optJSONObject(i);
            if (ruleObj != null) {
                int id = ruleObj.optInt("id");
                String ruleText = ruleObj.optString("rule_text");
                String ruleCategory = ruleObj.optString("rule_category");
                String createdAt = ruleObj.optString("created_at");
                String updatedAt = ruleObj.optString("updated_at");

                rulesContainer.setVisibility(View.VISIBLE);



                Rule rule = new Rule(id, ruleText, ruleCategory, createdAt, updatedAt);
                rulesList.add(rule);

                // A blank line is added only when rulesText already holds text, so the first rule
                // starts at the top and later ones are separated.
                if (rulesText.length() > 0) rulesText.append("\n\n");
                rulesText.append(Html.fromHtml(ruleText,Html.FROM_HTML_MODE_LEGACY));
            }
        }
    }

    private void onRulesError(VolleyError error) {
        loadingLayout.setVisibility(View.GONE);
        Toast.makeText(this, "Failed to load rules. Check your connection.", Toast.LENGTH_SHORT).show();
    }


    /**
     * A zero-length array shows the empty-participants message. Otherwise each object entry
     * becomes a Participant appended to the shared list, non-object entries are skipped, and the
     * list view is made visible. The adapter is notified in both cases.
     */
    public final void showParticipants(JSONArray participantsPayload) {

        if (participantsPayload.length() == 0) {
            emptyParticipantsText.setText("No Participants Registered");

        } else {
            for (int i = 0; i < participantsPayload.length(); i++) {
                JSONObject obj = participantsPayload.optJSONObject(i);
                if (obj == null) continue;
                String playerName = obj.optString("player_name");
                // Missing numeric fields become 0 through optInt, and missing strings become
                // empty.
                int parUserId = obj.optInt("user_id");
                String status = obj.optString("status");
                int wonamount = obj.optInt("wonamount");
                int kills = obj.optInt("totalkill");

                participantsView.setVisibility(View.VISIBLE);

                Participant pd = new Participant(playerName, parUserId, status, wonamount, kills);
                participants.add(pd);
            }
        }

        participantsAdapter.notifyDataSetChanged();
    }

    /**
     * Posts the match number together with the userId field. That field must already hold the
     * stored id when this is called, as onCreate ensures by reading prefs first.
     */
    public final void requestParticipants(int matchno) {
        String reqUrl = StringEncryptionUtil.decrypt(NativeUtils.getWebsiteURL()) + "/get_participants.php";
        JSONObject jsonRequest = new JSONObject();
        try {
            jsonRequest.put("matchno", matchno);
            jsonRequest.put("user_id", userId);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "Error creating request data", Toast.LENGTH_SHORT).show();
            return;
        }
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, reqUrl, jsonRequest,
                response -> onParticipantsResponse(response),
                error -> onParticipantsError(error)
        )
        {
            @Override
            public Map<String, String> getHeaders()
            {
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json");
                headers.put("API-Key", StringEncryptionUtil.decrypt(NativeUtils.getApiKey()));
                return headers;
            }
        };
        RequestQueueProvider.getRequestQueue(this).add(request);
    }



    /**
     * Failure replies are reported with the server's error text when it has one. A success reply
     * with no participants array changes nothing on screen.
     */
    public final void onParticipantsResponse(JSONObject response) {

        if (response.optBoolean("success", false)) {
            JSONArray participantsArray = response.optJSONArray("participants");
            if (participantsArray != null) {

                showParticipants(participantsArray);
            }
        } else {
            Toast.makeText(this, "Error: " + response.optString("error", "Failed to fetch participants"), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Prefers the error field from the failed response's JSON body, decoded as UTF-8. A body that
     * is not JSON falls back to a generic toast, and a failure with no response at all is reported
     * as a network problem.
     */
    public final void onParticipantsError(VolleyError error) {
        if (error.networkResponse != null && error.networkResponse.data != null) {
            try {
                String responseBody = new String(error.networkResponse.data, "UTF-8");
                JSONObject errorObj = new JSONObject(responseBody);
                String errorMessage = errorObj.optString("error", "Unknown server error");

                Toast.makeText(this, "Error: " + errorMessage, Toast.LENGTH_LONG).show();

            } catch (Exception e) {
                Toast.makeText(this, "Something went wrong. Try again.", Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(this, "Network error. Please check your connection.", Toast.LENGTH_SHORT).show();
        }
    }


}
