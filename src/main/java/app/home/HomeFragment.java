/*
 * Builds the home screen: a banner carousel that advances by itself, a scrolling notice line, and
 * game cards that show match counts and open MatchActivity with a game type. onCreateView inflates
 * the layout, binds the views and sends three Volley GET requests (counts, banners, notice). Each
 * request is tagged with the fragment, so onDestroyView can cancel all of them together. Two
 * handlers drive the repeating work: bannerRunnable moves the pager every 3 s and refreshRunnable
 * reloads the counts every 5 s. onResume starts both loops and onPause removes both.
 */
package app.home;

import network.RequestQueueProvider;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.velbeto.encryptlib.StringEncryptionUtil;
import com.velbeto.wizztour.Activity.MatchActivity;
import com.velbeto.wizztour.Model.NativeUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.relex.circleindicator.CircleIndicator3;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.velbeto.wizztour.R;

import adapters.BannerAdapter;

import models.Banner;

public class HomeFragment extends Fragment {
    /**
     * Count labels filled by setMatchCount, each from one key of the server's matches object.
     */
    public TextView freefireCount, freefireCsCount, pubgCount, pubgTdmCount, efootballCount, tournamentCount ;
    /**
     * The same list instance is handed to bannerAdapter in onCreateView, and onBannersLoaded
     * appends to it.
     */
    public List<Banner> banners;
    public ViewPager2 bannerPager;
    public BannerAdapter bannerAdapter;
    public Handler bannerHandler;
    public CircleIndicator3 indicator;
    /**
     * Built once when the fragment object is created, by decrypting the base address from
     * NativeUtils and adding the count path; every refresh reuses it.
     */
    public String MATCH_COUNT_URL=StringEncryptionUtil.decrypt(NativeUtils.getWebsiteURL())+"/get_total_match_count.php";
    /**
     * Decrypted once and sent as the API-Key header on each count request.
     */
    public String apiKey = StringEncryptionUtil.decrypt(NativeUtils.getApiKey());

    /**
     * Created with no looper argument, so it posts to the looper of the thread that constructs the
     * fragment.
     */
    public final android.os.Handler refreshHandler = new android.os.Handler();
    /**
     * Count refresh period; at 5000 ms a visible screen asks for counts about twelve times a
     * minute.
     */
    public final int REFRESH_INTERVAL_MS = 5000;


    /**
     * Reschedules itself 3000 ms after each run, so one post keeps it going until removeCallbacks
     * stops it. It reads banners and bannerPager, which only exist after onCreateView.
     */
    public final Runnable bannerRunnable = new Runnable() {
        @Override
        public void run() {
            // Only advance once banners are loaded
            if (!banners.isEmpty()) {
                // Wraps back to the first banner: with 4 banners and item 3 shown, (3 + 1) % 4 =
                // 0. The isEmpty check keeps the modulo from dividing by zero.
                int next = (bannerPager.getCurrentItem() + 1) % banners.size();
                bannerPager.setCurrentItem(next, true);
            }
            // Posted even while the list is empty, so the carousel starts moving once banners
            // arrive without another start call.
            bannerHandler.postDelayed(this, 3000);
        }
    };
    public TextView noticeText;

    /**
     * Tappable game cards; each listener set in onCreateView opens MatchActivity with its own type
     * extra.
     */
    public LinearLayout freefireCsCard, freefireCard, valorantCard, pubgCard, pubgTdmCard, efootballCard, tournamentCard;
    public String param1;
    public String param2;
    public static final String ARG_PARAM1 = "param1";
    public static final String ARG_PARAM2 = "param2";
    public View rootView;

    /**
     * The framework recreates fragments through this no-argument constructor, so data must go
     * through newInstance and the arguments Bundle.
     */
    public HomeFragment() { }

    /**
     * Stores both strings in the arguments Bundle, which survives recreation, so onCreate can read
     * them back.
     */
    public static HomeFragment newInstance(String param1, String param2) {
        HomeFragment fragment = new HomeFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }
    /**
     * Writes "<n> matches found" when the key exists and "No Matches Found" when it does not. For
     * example, {"pubg":7} with "pubg" gives "7 matches found". Only the six listed keys get a
     * number, and any other key that is present leaves the label unchanged. A value that can't be
     * read as an int throws, and the label then reads, for example, "pubg: Error".
     */
    public final void setMatchCount(TextView textView, JSONObject matches, String gameType) {
        try {
            if (matches.has(gameType)) {
                if (gameType.equals("freefire")) {
                    textView.setText(matches.getInt(gameType) + " matches found");
                } else if (gameType.equals("freefirecs")) {
                    textView.setText(matches.getInt(gameType) + " matches found");
                } else if (gameType.equals("pubg")) {
                    textView.setText(matches.getInt(gameType) + " matches found");
                } else if (gameType.equals("pubgtdm")) {
                    textView.setText(matches.getInt(gameType) + " matches found");
                } else if (gameType.equals("efootball")) {
                    textView.setText(matches.getInt(gameType) + " matches found");
                } else if (gameType.equals("tournament")) {
                    textView.setText(matches.getInt(gameType) + " matches found");
                }
            } else {
                textView.setText("No Matches Found");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            textView.setText(gameType + ": Error");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are null when the fragment was built with the plain constructor rather than
        // newInstance.
        if (getArguments() != null) {
            param1 = getArguments().getString(ARG_PARAM1);
            param2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With false the view is not attached to the container here; the fragment manager attaches
        // it.
        rootView = inflater.inflate(R.layout.fragment_home, container, false);
        noticeText = rootView.findViewById(R.id.notice_text);
        // A TextView with marquee ellipsizing only scrolls while it is selected, so this keeps a
        // long notice moving.
        noticeText.setSelected(true);

        // Inicializar banners
        bannerPager = rootView.findViewById(R.id.banner_pager);
        indicator = rootView.findViewById(R.id.indicator);
        // The adapter starts on an empty list; onBannersLoaded fills it later and notifies the
        // adapter.
        banners = new ArrayList<>();
        bannerAdapter = new BannerAdapter(getContext(), banners);

        // Associar indicador ao ViewPager2
        bannerAdapter.registerAdapterDataObserver(indicator.getAdapterDataObserver());
        bannerPager.setAdapter(bannerAdapter);
         // Bound to the main looper, so the page changes made by bannerRunnable run on the UI
         // thread.
         bannerHandler = new Handler(Looper.getMainLooper());

        freefireCsCard = rootView.findViewById(R.id.freefire_cs_card);
        freefireCard = rootView.findViewById(R.id.freefire_card);
        valorantCard = rootView.findViewById(R.id.valorant_card);
        freefireCount = rootView.findViewById(R.id.freefire_count);
        freefireCsCount = rootView.findViewById(R.id.freefire_cs_count);
        pubgCount = rootView.findViewById(R.id.pubg_count);
        pubgTdmCount = rootView.findViewById(R.id.pubg_tdm_count);
        efootballCount = rootView.findViewById(R.id.efootball_count);
        tournamentCount = rootView.findViewById(R.id.tournament_count);
        // The first count load happens here so counts show at once; refreshRunnable only repeats
        // it, starting 5 s after onResume.
        loadMatchCounts();

        // Each card listener differs only in the "type" extra it passes to MatchActivity.
        freefireCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(HomeFragment.this.getContext(), MatchActivity.class);
                intent.putExtra("type", "freefire");
                startActivity(intent);
            }
        });

        freefireCsCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(HomeFragment.this.getContext(), MatchActivity.class);
                intent.putExtra("type", "freefirecs");
                startActivity(intent);
            }
        });

        valorantCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(HomeFragment.this.getContext(), MatchActivity.class);
                intent.putExtra("type", "valorant");
                startActivity(intent);
            }
        });

        pubgCard = rootView.findViewById(R.id.pubg_card);
        pubgCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(HomeFragment.this.getContext(), MatchActivity.class);
                intent.putExtra("type", "pubg");
                startActivity(intent);
            }
        });

        pubgTdmCard = rootView.findViewById(R.id.pubg_tdm_card);
        pubgTdmCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(HomeFragment.this.getContext(), MatchActivity.class);
                intent.putExtra("type", "pubgtdm");
                startActivity(intent);
            }
        });

        efootballCard = rootView.findViewById(R.id.efootball_card);
        efootballCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(HomeFragment.this.getContext(), MatchActivity.class);
                intent.putExtra("type", "efootball");
                startActivity(intent);
            }
        });

        tournamentCard = rootView.findViewById(R.id.tournament_card);
        tournamentCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(HomeFragment.this.getContext(), MatchActivity.class);
                intent.putExtra("type", "tournament");
                startActivity(intent);
            }
        });

        // Volley delivers the banner and notice answers to the main thread later, after this
        // method has returned.
        loadBanners();
        loadNotice();

        indicator.setViewPager(bannerPager); // Vincular o indicador


        // Every page change, automatic or by swipe, restarts the 3 s wait, so a swipe is not
        // followed at once by an automatic step.
        bannerPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                // Removing first keeps a single pending bannerRunnable. Because the runnable
                // reposts itself, each extra post would start another chain and speed up the
                // carousel.
                bannerHandler.removeCallbacks(bannerRunnable);
                bannerHandler.postDelayed(bannerRunnable, 3000); // 3 segundos
            }
        });

        return rootView;
    }



    /**
     * Repeats loadMatchCounts by reposting itself every REFRESH_INTERVAL_MS. loadMatchCounts calls
     * requireContext, so this loop must stop before the fragment detaches, and onPause stops it.
     */
    public final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            loadMatchCounts(); // carrega contadores
            refreshHandler.postDelayed(this, REFRESH_INTERVAL_MS);
        }
    };

    @Override
    public void onPause() {
        super.onPause();
        // removeCallbacks drops every pending post of a runnable, so one call per loop is enough.
        bannerHandler.removeCallbacks(bannerRunnable);             // banner slider
        refreshHandler.removeCallbacks(refreshRunnable);           // status dos cards
    }

    @Override
    public void onResume() {
        // Each resume adds one new chain of each loop, relying on onPause having removed the
        // earlier ones.
        super.onResume();
        bannerHandler.postDelayed(bannerRunnable, 3000);
        refreshHandler.postDelayed(refreshRunnable, REFRESH_INTERVAL_MS);
    }

    @Override
    public void onDestroyView() {
        // cancelAll matches the tag each loader sets, so it covers count, banner and notice
        // requests alike.
        super.onDestroyView();
        // Answers still on their way would call back into a fragment that has left its screen.
        RequestQueueProvider.getRequestQueue(requireContext()).cancelAll(this);
    }
    /**
     * Sends the banner request with no API-Key header, unlike the count request; the answer goes
     * to onBannersLoaded.
     */
    public final void loadBanners() {
        String url = StringEncryptionUtil.decrypt(NativeUtils.getWebsiteURL())+"/get_banners.php";

        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.GET,
                url,
                null,
                this::onBannersLoaded,
                error -> logBannerError(error)
        );

        // The fragment itself is the tag, the same object onDestroyView passes to cancelAll.
        request.setTag(this);
        RequestQueueProvider.getRequestQueue(requireContext()).add(request);
    }

    /**
     * The body is empty, so a failed banner load leaves the carousel empty and shows nothing to
     * the user.
     */
    public static void logBannerError(com.android.volley.VolleyError error) {
    }
    /**
     * Sends one GET to MATCH_COUNT_URL per call. It is called once from onCreateView and then
     * every 5 s by refreshRunnable.
     */
    public final void loadMatchCounts() {
        Response.Listener<JSONObject> listener = this::onSuccess;

        Response.ErrorListener errorListener = error -> {
            // Shown on every failed refresh, which can mean one toast every 5 s while the server
            // is unreachable. A server's refusal or failure has no message, so the error is named.
            Toast.makeText(requireContext(), error.toString(), Toast.LENGTH_SHORT).show();
        };
        // JsonObjectRequest takes no headers in its constructor, so an anonymous subclass supplies
        // them. Each call builds a fresh map holding only API-Key.
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, MATCH_COUNT_URL, null, listener, errorListener) {
            @Override
            public java.util.Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("API-Key", apiKey);
                return headers;
            }
        };

        request.setTag(this);
        RequestQueueProvider.getRequestQueue(requireContext()).add(request);
    }
    /**
     * Needs a "status" key and a "matches" object. "status" is only checked for presence, so
     * {"status":"error","matches":{...}} still fills the labels. A "status" with no "matches"
     * throws and is only logged.
     */
    private void onSuccess(JSONObject response) {
        try {
            if (response.has("status")) {
                JSONObject matchesObj = response.getJSONObject("matches");

                setMatchCount(freefireCount, matchesObj, "freefire");
                setMatchCount(freefireCsCount, matchesObj, "freefirecs");
                setMatchCount(pubgCount, matchesObj, "pubg");
                setMatchCount(pubgTdmCount, matchesObj, "pubgtdm");
                setMatchCount(efootballCount, matchesObj, "efootball");
                setMatchCount(tournamentCount, matchesObj, "tournament");
            } else {
                Toast.makeText(requireContext(), "Error Fetching Match", Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Appends to the shared list, so a second call adds to the banners already there. An item
     * missing a field stops the loop: earlier items stay in the list, but notifyDataSetChanged is
     * skipped.
     */
    public final void onBannersLoaded(JSONObject response) {
        try {
            JSONArray jsonArray = response.getJSONArray("banners");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject obj = jsonArray.getJSONObject(i);
                int id = obj.getInt("id");
                String imagelink = obj.getString("imagelink");
                String menuID = obj.getString("menuID");

                banners.add(new Banner(id, imagelink, menuID));
            }
            bannerAdapter.notifyDataSetChanged();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Sends the notice request with no header; the answer goes to onNoticeLoaded or onNoticeError.
     */
    private void loadNotice() {
        String url = StringEncryptionUtil.decrypt(NativeUtils.getWebsiteURL())+"/get_notice.php";

        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.GET,
                url,
                null,
                this::onNoticeLoaded,
                this::onNoticeError
        );

        request.setTag(this);
        RequestQueueProvider.getRequestQueue(getContext()).add(request);
    }
    /**
     * A missing "notice_text" key leaves the label's text as it is and shows a toast. The catch
     * covers JSON errors and anything setText throws.
     */
    public final void onNoticeLoaded(JSONObject response) {
        try {
            if (response.has("notice_text")) {
                String noticeMessage = response.getString("notice_text");
                noticeText.setText(noticeMessage);
            } else {
                Toast.makeText(getContext(), "No Notice Found", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getContext(), "Error parsing notice", Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Every Volley failure gives the same toast, and the error detail is not shown.
     */
    public final void onNoticeError(com.android.volley.VolleyError error) {
        Toast.makeText(getContext(), "Network error fetching notice", Toast.LENGTH_SHORT).show();
    }



}
