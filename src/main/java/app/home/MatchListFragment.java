/*
 * Shows the matches for the user id stored in shared preferences, in a list that loads more pages
 * as the user scrolls near its end. onCreate reads the id, and onCreateView sets up the
 * RecyclerView and requests page 1. A scroll listener then asks for the next page when the last
 * few rows come into view. Each GET carries user_id, page and limit plus an API-Key header, and
 * handleMatchesResponse appends the results to the list the adapter shows. The loading flag is set
 * by loadMatches and cleared by both handlers, so the scroll listener waits while a request is in
 * flight.
 */
package app.home;

import network.RequestQueueProvider;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.velbeto.encryptlib.StringEncryptionUtil;
import com.velbeto.wizztour.Model.NativeUtils;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import com.velbeto.wizztour.R;

import adapters.MatchAdapter2;

import models.Match;

public class MatchListFragment extends Fragment {

    public static final String ARG_PARAM1 = "param1";
    public static final String ARG_PARAM2 = "param2";
    /**
     * Built once when the class loads, from the decrypted base address; loadMatches adds the query
     * parameters to each request.
     */
    public static final String MATCHES_URL = StringEncryptionUtil.decrypt(NativeUtils.getWebsiteURL()) +"/get_my_matches.php";
    public String param1;
    public String param2;

    public RecyclerView recyclerView;
    public MatchAdapter2 adapter;
    /**
     * Shared with the adapter; pages are appended to this same list and it is never cleared.
     */
    public List<Match> matches = new ArrayList<>();
    public TextView emptyView;
    public LinearLayout progressLayout;
    /**
     * The page last requested, starting at 1. It advances before each scroll-triggered request and
     * stays advanced when that request fails or returns nothing.
     */
    public int currentPage = 1;
    public final int pageLimit = 10;
    public boolean loading = false;
    public final long scrollDelayMillis = 500; // 0.5s de delay
    /**
     * Together with scrollDelayMillis, this allows at most one scroll-triggered load per 500 ms.
     */
    public long lastLoadTime = 0;
    /**
     * -1 when no id was saved, and that value is still sent as user_id.
     */
    public int userId;
    public View rootView;
    public MatchListFragment() {}

    public static MatchListFragment newInstance(String param1, String param2) {
        MatchListFragment fragment = new MatchListFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read before onCreateView, so the first loadMatches already has the id.
        userId = getSavedUserId();
        if (getArguments() != null) {
            param1 = getArguments().getString(ARG_PARAM1);
            param2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
         rootView = inflater.inflate(R.layout.fragment_my_matches, container, false);
        recyclerView = rootView.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new MatchAdapter2(matches);
        recyclerView.setAdapter(adapter);

        progressLayout = rootView.findViewById(R.id.progress_layout);
        progressLayout.setVisibility(View.VISIBLE);
        recyclerView.setItemViewCacheSize(20);
        recyclerView.setHasFixedSize(true);
        emptyView = rootView.findViewById(R.id.empty_view);
        // Page 1 is requested before the scroll listener exists, and the progress layout stays
        // shown until an answer arrives.
        loadMatches(currentPage);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView rv, int dx, int dy) {
                super.onScrolled(rv, dx, dy);
                LinearLayoutManager layoutManager = (LinearLayoutManager) rv.getLayoutManager();
                if (layoutManager != null && !loading) {
                    int visibleItemCount = layoutManager.getChildCount();
                    int totalItemCount = layoutManager.getItemCount();
                    int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();

                    long currentTime = System.currentTimeMillis();
                    // Fires when the last visible row is within 3 of the end. With 10 items, first
                    // visible 5 and 3 visible, 5 + 3 = 8 >= 10 - 3 = 7, so the next page is
                    // requested. firstVisibleItem is -1 when no rows are laid out, and the check
                    // rejects that.
                    if (visibleItemCount + firstVisibleItem >= totalItemCount - 3 && firstVisibleItem >= 0
                            && (currentTime - lastLoadTime) > scrollDelayMillis) {
                        lastLoadTime = currentTime;
                        currentPage++;
                        loadMatches(currentPage);
                    }
                }
            }
        });

        return rootView;
    }

    public final void loadMatches(int page) {
        loading = true;

        // For example, userId 42 on page 2 gives "?user_id=42&page=2&limit=10" after MATCHES_URL.
        String url = MATCHES_URL + "?user_id=" + userId + "&page=" + page + "&limit=" + pageLimit;

        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.GET,
                url,
                null,
                response -> handleMatchesResponse(page, response),
                error -> handleLoadError(error)
        ) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                // The key is decrypted again on each request, when Volley asks for the headers.
                headers.put("API-Key", StringEncryptionUtil.decrypt(NativeUtils.getApiKey()));
                return headers;
            }
        };

        request.setTag(this);
        RequestQueueProvider.getRequestQueue(getContext()).add(request);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Answers still on their way would call back into a fragment that has left its screen.
        RequestQueueProvider.getRequestQueue(requireContext()).cancelAll(this);
    }

    public final int getSavedUserId() {
        // Reads the "user_id" int from the private "MyAppPrefs" file, or -1 if it was never
        // stored.
        SharedPreferences preferences = getActivity().getSharedPreferences("MyAppPrefs", Context.MODE_PRIVATE);
        return preferences.getInt("user_id", -1);
    }

    /**
     * Appends each parsed Match and switches the views to the list once any row arrives. An empty
     * array on a later page changes nothing; only an empty page 1 shows the empty view. A missing
     * "matches" key throws, which leads to the catch below.
     */
    public final void handleMatchesResponse(int page, JSONObject response) {
        try {
            JSONArray matchesArray = response.getJSONArray("matches");

            if (matchesArray != null && matchesArray.length() > 0) {
                for (int i = 0; i < matchesArray.length(); i++) {
                    JSONObject matchObj = matchesArray.getJSONObject(i);
                    Match match = Match.fromJson(matchObj);
                    matches.add(match);
                    recyclerView.setVisibility(View.VISIBLE);
                    progressLayout.setVisibility(View.GONE);
                    emptyView.setVisibility(View.GONE);
                }
            } else {
                if (page == 1) {
                    // Nenhuma partida encontrada na primeira página
                    emptyView.setVisibility(View.VISIBLE);
                    progressLayout.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.GONE);
                }
            }

            adapter.notifyDataSetChanged();

        } catch (Exception e) {
            // A bad answer shows the matches read before it and says that the load failed.
            adapter.notifyDataSetChanged();
            progressLayout.setVisibility(View.GONE);
            Toast.makeText(getContext(), "Failed to load matches", Toast.LENGTH_SHORT).show();
        } finally {
            // Cleared on success and on any parse failure, so scrolling can request again.
            loading = false;
        }
    }

    /**
     * A network failure leaves the progress layout as it was and only shows a toast.
     */
    public final void handleLoadError(VolleyError error) {
        Toast.makeText(getContext(), "Failed to load matches", Toast.LENGTH_SHORT).show();
        loading = false;
    }
}
