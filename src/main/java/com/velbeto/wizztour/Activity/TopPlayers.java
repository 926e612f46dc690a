/*
 * Shows a leaderboard plus the current user's own standing. onCreate binds the views, sets a
 * PlayerAdapter over the players list, reads the username extra and calls fetchTopPlayers. That
 * method POSTs the username with an API-Key header. On success the handler refills the list from
 * 'top_users' and fills the user's name, amount and rank from 'current_user'; failures are logged
 * and shown as toasts.
 */
package com.velbeto.wizztour.Activity;

import network.RequestQueueProvider;

import android.os.Bundle;
import android.util.Log;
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

import adapters.PlayerAdapter;

import models.PlayerEntry;

public class TopPlayers extends AppCompatActivity {

    // Base address comes encrypted from native code.
    public static final String TOP_PLAYERS_URL = StringEncryptionUtil.decrypt(NativeUtils.getWebsiteURL()) + "/topusers.php";

    /**
     * Row for the signed-in user, filled from 'current_user' in the response.
     */
    public TextView amountText, nameText, positionText;
    public RecyclerView playersList;
    /**
     * Backing list for playersAdapter, refilled in place before notifyDataSetChanged.
     */
    public List<PlayerEntry> players = new ArrayList<>();
    public PlayerAdapter playersAdapter;

    /**
     * Taken from the 'username' extra and sent as the only field of the request body.
     */
    public String username;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_top_players);
        // Pad the root view so content stays clear of the system bars.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });
        amountText = findViewById(R.id.currentUserAmount);
        nameText = findViewById(R.id.currentUserName);
        positionText = findViewById(R.id.currentUserPosition);

        playersList = findViewById(R.id.topPlayersRecyclerView);

        playersList.setLayoutManager(new LinearLayoutManager(this));
        playersAdapter = new PlayerAdapter(players);
        playersList.setAdapter(playersAdapter);

        username = getIntent().getStringExtra("username");

        // Runs after the adapter and text views exist, because the response handler writes to
        // them.
        fetchTopPlayers();
    }

    public final void fetchTopPlayers() {
        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("username", username);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "Username missing", Toast.LENGTH_SHORT).show();
            return;
        }

        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.POST,
                TOP_PLAYERS_URL,
                jsonBody,
                response -> handleTopPlayersResponse(response),
                error -> handleTopPlayersError(error)
        ) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("API-Key", StringEncryptionUtil.decrypt(NativeUtils.getApiKey()));
                headers.put("Content-Type", "application/json");
                return headers;
            }
        };

        RequestQueueProvider.getRequestQueue(this).add(request);
    }

    public final void handleTopPlayersResponse(JSONObject response) {
        try {
            Log.d("theresponsedata", "Response: " + response.toString());
            if (response.optBoolean("success", false)) {
                JSONArray topPlayersArray = response.optJSONArray("top_users");
                // The list is replaced only when the array is present and non-empty; a missing or
                // empty 'top_users' keeps the previous rows.
                if (topPlayersArray != null && topPlayersArray.length() > 0) {
                    players.clear();
                    for (int i = 0; i < topPlayersArray.length(); i++) {
                        // An element that is not a JSON object throws here and ends in the catch
                        // below.
                        JSONObject playerObj = topPlayersArray.getJSONObject(i);
                        // Missing fields fall back to 'Unknown' and 0 rather than failing the
                        // whole list.
                        String name = playerObj.optString("username", "Unknown");
                        int amountWon = playerObj.optInt("amount_won", 0);
                        players.add(new PlayerEntry(name, amountWon));
                    }
                    playersAdapter.notifyDataSetChanged();
                }
                // Handled independently of the list, so the user's row updates even when
                // 'top_users' is empty.
                JSONObject currentUser = response.optJSONObject("current_user");
                if (currentUser != null) {
                    String currentUserName = currentUser.optString("username", "Me");
                    int currentUserAmount = currentUser.optInt("amount_won", 0);
                    // With no 'position' the label shows ' #-1'; position 3 shows ' #3'.
                    int currentUserPosition = currentUser.optInt("position", -1);
                    nameText.setText("" + currentUserName);
                    amountText.setText(currentUserAmount + " TK");
                    positionText.setText(" #" + currentUserPosition);
                }
            } else {
                // A reply without success shows the server's message, or a default text when none
                // is sent.
                String message = response.optString("message", "Failed to fetch data");
                Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Log.e("theresponsedataerror", "Error parsing response: " + e.getMessage());
            Toast.makeText(this, "Error parsing response", Toast.LENGTH_SHORT).show();
        }
    }

    public final void handleTopPlayersError(VolleyError error) {
        Log.e("theresponsedataerror", "Volley Error: " + error.toString());
        // networkResponse is set only when the server replied. Timeouts and connection failures
        // leave it null, so the status code and body are logged only in the first case.
        if (error.networkResponse != null) {
            Log.e("theresponsedataerror", "Status Code: " + error.networkResponse.statusCode);
            // The body bytes are decoded with the platform default charset.
            Log.e("theresponsedataerror", "Response Data: " + new String(error.networkResponse.data));
        }
        Toast.makeText(this, "Network error: " + error.getMessage(), Toast.LENGTH_SHORT).show();
    }
}
