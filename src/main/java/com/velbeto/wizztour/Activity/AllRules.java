/*
 * Shows game rules fetched from the server for the category chosen with a chip. onCreate checks
 * the Free Fire chip and fetches its rules directly, then registers a listener that maps each chip
 * id to a category key for fetchRules. fetchRules posts the key as JSON, handleRulesResponse pulls
 * out the "rules" array, and displayRules renders each rule's HTML into a single text view,
 * replacing what was shown before.
 */
package com.velbeto.wizztour.Activity;

import network.RequestQueueProvider;

import com.velbeto.wizztour.R;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.ViewCompat;

import androidx.core.graphics.Insets;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.velbeto.encryptlib.StringEncryptionUtil;
import com.velbeto.wizztour.Model.NativeUtils;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import data.Rule;

public class AllRules extends AppCompatActivity {

    public TextView rulesText;

    public ChipGroup rulesChipGroup;
    public Chip defaultChip;

    /**
     * Pads the root by the system bar insets and passes the insets on unchanged.
     */
    private static WindowInsetsCompat applyInsetPadding(View v, WindowInsetsCompat insets) {
        Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
        return insets;
    }

    /**
     * Clears the text view before the loop, so every response replaces the previous category's
     * rules instead of adding to them.
     */
    public final void displayRules(JSONArray rulesArray) {
        List<Rule> rules = new ArrayList<>();
        rulesText.setText("");
        for (int i = 0; i < rulesArray.length(); i++) {
            JSONObject ruleObj = rulesArray.optJSONObject(i);
            // Entries that are not JSON objects are skipped; missing fields fall back to
            // optInt/optString defaults of 0 and "".
            if (ruleObj != null) {
                int id = ruleObj.optInt("id");
                String ruleText = ruleObj.optString("rule_text");
                String ruleCategory = ruleObj.optString("rule_category");
                String createdAt = ruleObj.optString("created_at");
                String updatedAt = ruleObj.optString("updated_at");

                // Create Rule object
                Rule rule = new Rule(id, ruleText, ruleCategory, createdAt, updatedAt);
                rules.add(rule);
                // Display in TextView, below the rules before it
                rulesText.setVisibility(View.VISIBLE);
                // Adds a blank line only between rules. For example, with three rules the text
                // becomes rule1, "\n\n", rule2, "\n\n", rule3.
                if (rulesText.length() > 0) rulesText.append("\n\n");
                rulesText.append(Html.fromHtml(ruleText, Html.FROM_HTML_MODE_LEGACY));
            }
        }
    }
    /**
     * The category key is sent as "game_type". If the body cannot be built, a toast is shown and
     * nothing is sent.
     */
    public final void fetchRules(String ruleCategory) {
        // Construct the URL
        String url = StringEncryptionUtil.decrypt(NativeUtils.getWebsiteURL()) + "/get_rules.php";

        // Create the POST data

        JSONObject requestData = new JSONObject();
        try {
            requestData.put("game_type", ruleCategory);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "Error creating request data", Toast.LENGTH_SHORT).show();
            return;
        }

        // Create the request
        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.POST,
                url,
                requestData,
                this::handleRulesResponse,  // Success listener
                this::handleRulesError      // Error listener
        ) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json");
                headers.put("API-Key", StringEncryptionUtil.decrypt(NativeUtils.getApiKey()));

                return headers;
            }
        };

        // Send the request
        RequestQueueProvider.getRequestQueue(this).add(request);
    }
    /**
     * A missing or false "success" shows the server's "error" text, or a fixed fallback. On
     * success with no "rules" array, the previous text stays.
     */
    public final void handleRulesResponse(JSONObject response) {
        // Check if success is true
        boolean success = response.optBoolean("success", false);

        if (success) {
            JSONArray rulesArray = response.optJSONArray("rules");

            if (rulesArray != null) {
                displayRules(rulesArray);

            }
        } else {
            // Handle error response
            String errorMessage = response.optString("error", "Failed to fetch rules");
            Toast.makeText(this, "Error: " + errorMessage, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Ignores the error details and shows a fixed connection message.
     */
    public final void handleRulesError(VolleyError error) {


        Toast.makeText(this, "Failed to load rules. Check your connection.", Toast.LENGTH_SHORT).show();
    }

    @SuppressLint("MissingInflatedId")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_all_rules);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), AllRules::applyInsetPadding);
        rulesText = findViewById(R.id.rules_text);
        defaultChip = findViewById(R.id.freefire_chip);
        // The chip is checked before the listener below is registered, so no callback fires; that
        // is why the first fetch is called explicitly.
        defaultChip.setChecked(true);
        fetchRules("freefire");

        rulesChipGroup = findViewById(R.id.rules_chip_group);
        rulesChipGroup.setOnCheckedChangeListener(new ChipGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(@NonNull ChipGroup group, int checkedId) {
                // Ids not listed here, such as -1 when no chip is checked, trigger no request and
                // leave the current rules shown.
                if (checkedId == R.id.freefire_chip) {
                    // Free Fire chip selected
                    fetchRules("freefire");
                } else if (checkedId == R.id.freefire_cs_chip) {
                    // CS chip selected
                    fetchRules("freefirecs");
                } else if (checkedId == R.id.efootball_chip) {
                    // E-Football chip selected
                    fetchRules("efootball");
                } else if (checkedId == R.id.tournament_chip) {
                    // Tournament chip selected
                    fetchRules("tournament");
                }
                else if (checkedId == R.id.pubg_chip) {
                    // PUBG chip selected
                    fetchRules("pubg");
                } else if (checkedId == R.id.pubg_tdm_chip) {
                    // PUBG TDM chip selected
                    fetchRules("pubgtdm");
                }
            }
        });
    }
}
