/*
 * Shows a paged list of matches for one game type, loaded from a results endpoint as the user
 * scrolls. Picking a chip sets gameType, empties the shared matches list and asks for page 1;
 * reaching the last row in onScrolled raises page and asks for the next one. fetchMatches sets the
 * loading flag and queues a GET tagged with the fragment, and onMatchesResponse appends parsed
 * rows to the same list the adapter holds. Both callbacks clear loading, so only one page request
 * is pending at a time. The tag lets chip changes and onDestroyView cancel pages still on their
 * way.
 */
package app.home;

import network.RequestQueueProvider;

import app.adapter.MatchAdapter;
import app.model.MatchModel;
import com.velbeto.wizztour.R;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.material.chip.ChipGroup;
import com.velbeto.encryptlib.StringEncryptionUtil;
import com.velbeto.wizztour.Model.NativeUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MatchListFragment2 extends Fragment {

    public static final String ARG_PARAM1 = "param1";
    public static final String ARG_PARAM2 = "param2";
    /**
     * Built once, when the class loads, by decrypting the base address from NativeUtils and
     * appending the script path; each request adds its own query string to it.
     */
    public static final String RESULTS_URL = StringEncryptionUtil.decrypt(NativeUtils.getWebsiteURL())+"/get_results.php";
    public RecyclerView matchList;
    public View rootView;
    public ChipGroup gameChips;
    public MatchAdapter matchAdapter;
    /**
     * Same list object the adapter receives in onCreateView; it is only cleared and appended in
     * place, never replaced, so notifyDataSetChanged sees every change.
     */
    public List<MatchModel> matches = new ArrayList<>();
    /**
     * True while a page request is queued; fetchMatches returns at once while it is set, and
     * responses, errors and chip changes clear it.
     */
    public boolean loading = false;
    /**
     * 1-based page number sent to the server; the scroll listener raises it before each request
     * and a chip change resets it to 1.
     */
    public int page = 1;
    public ImageView bannerImage;
    public String cachedGameType;
    /**
     * Rows asked for per request, sent as the limit parameter.
     */
    public final int PAGE_LIMIT = 5;
    public String paramOne;
    public String paramTwo;
    /**
     * Server-side game type from the last matched chip; empty until a chip has been chosen.
     */
    public String gameType ="";
    public LinearLayout progressLayout;

    public MatchListFragment2() {
        // Required empty public constructor
    }

    /**
     * Stores both strings in the arguments bundle so they survive re-creation of the fragment;
     * onCreate reads them back into paramOne and paramTwo.
     */
    public static MatchListFragment2 newInstance(String param1, String param2) {
        MatchListFragment2 fragment = new MatchListFragment2();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            paramOne = getArguments().getString(ARG_PARAM1);
            paramTwo = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_match_list, container, false);
        matchList = rootView.findViewById(R.id.matchlist);
        matchList.setLayoutManager(new LinearLayoutManager(getContext()));
        // Keeps up to 20 off-screen rows bound, so scrolling back to them does not bind them
        // again.
        matchList.setItemViewCacheSize(20);
        matchAdapter = new MatchAdapter(matches);
        matchList.setAdapter(matchAdapter);
        gameChips = rootView.findViewById(R.id.gamechipgroup);
        progressLayout = rootView.findViewById(R.id.progressbar);
        gameChips.setOnCheckedChangeListener(new ChipGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(@NonNull ChipGroup group, int checkedId) {
                // Choosing a chip starts over: the list is emptied, page goes back to 1, and
                // loading is cleared so the guard in fetchMatches does not drop the first request
                // for the new type. A page of the previous type still on its way is cancelled.
                RequestQueueProvider.getRequestQueue(getContext()).cancelAll(MatchListFragment2.this);
                matches.clear();
                matchAdapter.notifyDataSetChanged();
                loading=false;
                page=1;
                // Each chip id maps to the gametype value the server expects, and the id and value
                // need not share a name; for example R.id.pubgmobile sends "tournament".
                if (checkedId == R.id.freefire) {
                    gameType = "freefire";
                    progressLayout.setVisibility(View.VISIBLE);
                } else if (checkedId == R.id.freefirecs) {
                    gameType = "freefirecs";
                    progressLayout.setVisibility(View.VISIBLE);
                } else if (checkedId == R.id.freefirelw) {
                    gameType = "pubg";
                    progressLayout.setVisibility(View.VISIBLE);
                } else if (checkedId == R.id.freefirepc) {
                    gameType = "pubgtdm";
                    progressLayout.setVisibility(View.VISIBLE);
                } else if (checkedId == R.id.efootball) {
                    gameType = "efootball";
                    progressLayout.setVisibility(View.VISIBLE);
                } else if (checkedId == R.id.pubgmobile) {
                    gameType = "tournament";
                    progressLayout.setVisibility(View.VISIBLE);
                } else if (checkedId == R.id.rovgame) {
                    gameType = "valorant";
                    progressLayout.setVisibility(View.VISIBLE);
                }
                // If checkedId matches no branch, such as when a chip is unchecked, gameType keeps
                // its previous value and that type is reloaded from page 1; nothing is fetched
                // only while no chip has ever matched.
                if (!gameType.isEmpty()) {
                    fetchMatches(page, PAGE_LIMIT,gameType);
                }
            }
        });
        matchList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                LinearLayoutManager layoutManager =
                        (LinearLayoutManager) recyclerView.getLayoutManager();

                if (layoutManager != null) {
                    int lastVisibleItem = layoutManager.findLastVisibleItemPosition();

                    // Load the next page once the last item is reached
                    if (lastVisibleItem == matches.size() - 1) {
                        // With 5 rows loaded, reaching position 4 while idle moves page from 1 to
                        // 2 and requests page 2; further scroll events at the same position are
                        // dropped until the answer clears loading.
                        if (!loading) {
                            page++;
                            fetchMatches(page, PAGE_LIMIT,gameType);
                        }
                    }
                }
            }
        });
        return rootView;
    }
    /**
     * Queues one GET for the given page. Example: page 2, limit 5 and gametype "freefire" give
     * RESULTS_URL + "?gametype=freefire&page=2&limit=5".
     */
    public final void fetchMatches(int page, int limit,String gametype) {
        // Another page is pending, so this call is dropped; loading is cleared again in the
        // finally block of onMatchesResponse or in onMatchesError.
        if (loading) return;
        loading = true;
        String url =  RESULTS_URL + "?gametype=" + gametype + "&page=" + page + "&limit=" + limit;

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.GET,
                url,
                null,
                response -> onMatchesResponse(page, response),
                error -> onMatchesError(error)
        ) {
            // Sends the decrypted API key in an API-Key header with this request.
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("API-Key", StringEncryptionUtil.decrypt(NativeUtils.getApiKey()));
                return headers;
            }
        };

        // The fragment itself is the tag, which is what cancelAll(this) and
        // cancelAll(MatchListFragment2.this) match.
        jsonObjectRequest.setTag(this);
        RequestQueueProvider.getRequestQueue(getContext()).add(jsonObjectRequest);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Answers still on their way would call back into a fragment that has left its screen.
        RequestQueueProvider.getRequestQueue(requireContext()).cancelAll(this);
    }
    /**
     * page is the value captured when the request was built, not the current field.
     */
    public final void onMatchesResponse(int page, JSONObject response) {
        try {
            // Parse the response
            JSONArray matchesArray = response.getJSONArray("matches");

            matchList.setVisibility(View.VISIBLE);
            // An empty first page shows a toast and leaves the list empty; an empty later page
            // adds nothing and stays silent. For example, page 1 with 0 rows shows the toast,
            // while page 3 with 0 rows does not.
            if (matchesArray.length() != 0 || page != 1) {
                // Add new items to the list
                for (int i = 0; i < matchesArray.length(); i++) {
                    JSONObject match = matchesArray.getJSONObject(i);
                    MatchModel matchData = MatchModel.fromJson(match);
                    matches.add(matchData);
                }

                // Notify the adapter of changes
                matchAdapter.notifyDataSetChanged();
                loading=false;
                progressLayout.setVisibility(View.GONE);
            } else {
                Toast.makeText(getContext(), "No Matches to load", Toast.LENGTH_SHORT).show();
                loading=false;
                progressLayout.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            // Any exception, such as a missing "matches" key or a row MatchModel.fromJson cannot
            // read, ends parsing; rows appended before the failure stay in the list.
            e.printStackTrace();
            matchAdapter.notifyDataSetChanged();
            Toast.makeText(getContext(), "Error parsing data", Toast.LENGTH_SHORT).show();
            if (e.getMessage() != null) {
                loading=false;
                progressLayout.setVisibility(View.GONE);
            }
        } finally {
            // Runs after either branch and after the catch, so loading and the progress bar are
            // reset whatever happened while parsing.
            loading=false;
            progressLayout.setVisibility(View.GONE);
        }
    }
    /**
     * Clears loading so a later scroll can try again; page keeps the value the scroll listener
     * gave it, and the next scroll raises it once more.
     */
    public final void onMatchesError(VolleyError error) {
        Toast.makeText(getContext(), "Login failed. Please check your network or try again.", Toast.LENGTH_SHORT).show();
        loading=false;
    }
}
