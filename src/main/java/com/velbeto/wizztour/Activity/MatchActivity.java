/*
 * Shows a paged list of matches for one game type and loads more as the user scrolls. onCreate
 * reads the type from the launching intent, titles the screen by it and asks for page 1. After
 * that, the scroll listener and the refresh button both call loadMatches, whose Volley GET hands
 * the JSON to onMatchesLoaded or onMatchesError. All of them share currentPage, isLoading and the
 * matches list that the adapter displays: a load sets isLoading and each callback clears it, and
 * the scroll listener asks for another page only when it is clear. Requests are tagged with the
 * activity so a refresh can cancel those still in flight.
 */
package com.velbeto.wizztour.Activity;

import network.RequestQueueProvider;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.annotation.NonNull;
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

import app.model.MatchModel;

import adapter.MatchAdapter;

public class MatchActivity extends AppCompatActivity {

    public String matchType;
    public RecyclerView recyclerView;
    public MatchAdapter adapter;
    /**
     * The same list object is handed to the adapter and is only ever appended to or cleared, never
     * reassigned, so the adapter keeps seeing every page.
     */
    public List<MatchModel> matches = new ArrayList<>();
    public LinearLayout loadingView;
    public LinearLayoutManager layoutManager;

    public SharedPreferences prefs;

    /**
     * Set by loadMatches and cleared by every callback path. The scroll listener ignores scrolls
     * while it is set, so scrolling queues at most one page request at a time.
     */
    public boolean isLoading = false;
    /**
     * 1-based page number sent to the server. It is raised before each scroll-triggered load,
     * lowered again when that load fails, and reset to 1 by refresh.
     */
    public int currentPage = 1;
    public final int PAGE_SIZE = 20;
    public long lastFetchTime = 0;
    /**
     * Minimum gap in milliseconds between two scroll-triggered loads, measured against
     * lastFetchTime.
     */
    public final long FETCH_DEBOUNCE_MS = 500;

    public ImageView backButton;
    public ImageView refreshBtn;
    public TextView matchTitle;


    @Override
    @SuppressLint("MissingInflatedId")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_match);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        // The match button sends no type: an empty one lists the matches of every type.
        matchType = java.util.Objects.toString(getIntent().getStringExtra("type"), "");
        loadingView = findViewById(R.id.loading_layout);

        layoutManager = new LinearLayoutManager(this);
        recyclerView = findViewById(R.id.match_recycler);
        recyclerView.setHasFixedSize(true);
        // Keeps up to one page's worth of off-screen item views cached, 20 with the current
        // PAGE_SIZE.
        recyclerView.setItemViewCacheSize(PAGE_SIZE);
        layoutManager.setInitialPrefetchItemCount(10);
        recyclerView.setLayoutManager(layoutManager);

        adapter = new MatchAdapter(matches, this, matchType);
        recyclerView.setAdapter(adapter);

        recyclerView.setNestedScrollingEnabled(true);

        matchTitle = findViewById(R.id.match_title);
        refreshBtn = findViewById(R.id.refresh_button);
        prefs = getSharedPreferences("MyAppPrefs", Context.MODE_PRIVATE);
        // Is -1 when no id is stored, and is then sent to the server unchanged in the query
        // string.
        int userId = prefs.getInt("user_id", -1);


        // Any other type, including the empty one, leaves the title the layout already shows.
        if (matchType.equals("freefire")) {
            matchTitle.setText("BR MATCHES");
        } else if (matchType.equals("pubg")) {
            matchTitle.setText("Lone Wolf 1v1");
        } else if (matchType.equals("freefirecs")) {
            matchTitle.setText("CS MATCH");
        } else if (matchType.equals("pubgtdm")) {
            matchTitle.setText("CS 1v1 2v2");
        } else if (matchType.equals("efootball")) {
            matchTitle.setText("Ludo Matches");
        } else if (matchType.equals("tournament")) {
            matchTitle.setText("Free Match");
        } else if (matchType.equals("valorant")) {
            matchTitle.setText("Valorant");
        }

        backButton = findViewById(R.id.back_button);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        refreshBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Refresh resets the paging without checking isLoading, so it can start a new page
                // 1 while an earlier load is still marked as running.
                currentPage = 1;
                // A page still on its way would land in the emptied list.
                RequestQueueProvider.getRequestQueue(MatchActivity.this).cancelAll(MatchActivity.this);
                matches.clear();
                adapter.notifyDataSetChanged();
                loadMatches(userId, currentPage, PAGE_SIZE, matchType);
            }
        });

        loadMatches(userId, currentPage, PAGE_SIZE, matchType);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView rv, int dx, int dy) {
                super.onScrolled(rv, dx, dy);
                LinearLayoutManager lm = (LinearLayoutManager) rv.getLayoutManager();
                // While a load is in progress, no scroll can start another one.
                if (lm == null || isLoading) return;

                int visibleCount = lm.getChildCount();
                int totalCount = lm.getItemCount();
                int firstVisible = lm.findFirstVisibleItemPosition();
                long now = System.currentTimeMillis();

                // Triggers when the last visible row is within three rows of the end. For example,
                // with 20 items, the first visible row at 12 and 6 rows on screen, 6 + 12 = 18,
                // which is at least 20 - 3 = 17, so the next page is requested.
                boolean nearBottom = visibleCount + firstVisible >= totalCount - 3;
                // firstVisible is -1 when nothing is laid out yet. The time check drops a second
                // trigger that comes within 500 ms of the previous one.
                if (nearBottom && firstVisible >= 0 && (now - lastFetchTime) > FETCH_DEBOUNCE_MS) {
                    lastFetchTime = now;
                    // The page number is advanced before the request is sent, so a failure has to
                    // step it back.
                    currentPage++;
                    loadMatches(userId, currentPage, PAGE_SIZE, matchType);
                }
            }
        });
    }


    /**
     * Marks a load as in progress and queues a GET for one page, with user id, type, page and
     * limit in the query. The type is appended as given, so the empty type becomes an empty
     * gametype parameter. Volley delivers the reply to onMatchesLoaded or onMatchesError on the
     * main thread.
     */
    public final void loadMatches(int userid, final int page, final int limit, String type) {
        isLoading = true;
        String reqUrl = StringEncryptionUtil.decrypt(NativeUtils.getWebsiteURL()) + "/get_matches.php?user_id=" + userid + "&gametype=" + type + "&page=" + page + "&limit=" + limit;

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, reqUrl,
                null,
                response -> onMatchesLoaded(response),
                error -> onMatchesError(error)
        ) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("API-Key", StringEncryptionUtil.decrypt(NativeUtils.getApiKey()));
                return headers;
            }
        };
        // The tag is what lets the refresh button's cancelAll(this) find and drop this request.
        request.setTag(this);
        RequestQueueProvider.getRequestQueue(this).add(request);
    }



    /**
     * Appends each parsed match to the shared list and redraws the whole list once at the end. An
     * empty matches array is treated as the end of the data, and the items already shown stay
     * where they are.
     */
    public final void onMatchesLoaded(JSONObject response) {
        try {
            // A missing matches key or an item that fails to parse throws into the catch. The
            // finally block still clears isLoading, so scrolling is not locked out.
            JSONArray matchArray = response.getJSONArray("matches");

            if (matchArray.length() == 0) {
                Toast.makeText(this, "No More Matches to load", Toast.LENGTH_SHORT).show();
                isLoading = false;
                loadingView.setVisibility(View.GONE);
                return;
            }

            for (int i = 0; i < matchArray.length(); i++) {
                JSONObject obj = matchArray.getJSONObject(i);
                MatchModel match = MatchModel.fromJson(obj);
                matches.add(match);
                recyclerView.setVisibility(View.VISIBLE);
                loadingView.setVisibility(View.GONE);
            }

            adapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();

            Toast.makeText(this, "Error parsing data", Toast.LENGTH_SHORT).show();
        } finally {
            isLoading = false;
        }
    }



    /**
     * Shows the Volley message, hides the spinner and releases isLoading, so a later scroll can
     * try the request again.
     */
    public final void onMatchesError(VolleyError error) {
        error.printStackTrace();
        Toast.makeText(this, "Network error: " + error.getMessage(), Toast.LENGTH_SHORT).show();
        isLoading = false;
        loadingView.setVisibility(View.GONE);
        // The next scroll asks for the failed page again.
        if (currentPage > 1) currentPage--;
    }
}
