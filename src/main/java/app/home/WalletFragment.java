/*
 * Shows the signed-in user's wallet stats and links to the wallet, withdraw, profile, rules, top
 * players, refer-and-earn and share screens. onCreateView reads user_id from shared preferences,
 * posts a request for that user's wallet and starts observing the local wallet store. A successful
 * answer is decrypted, written straight to the views and saved through the DAO on a background
 * thread. The observer shows whatever the store holds, so stored data can appear before the
 * network answers, and it alone sets the refer-and-earn link. Logout clears all preferences and
 * restarts the app at the login screen.
 */
package app.home;

import network.RequestQueueProvider;

import app.data.WalletDao;
import app.data.WalletEntity;
import com.velbeto.wizztour.R;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.velbeto.encryptlib.StringEncryptionUtil;
import com.velbeto.wizztour.Activity.AllRules;
import com.velbeto.wizztour.Activity.LoginPage;
import com.velbeto.wizztour.Activity.MyProfileSection;
import com.velbeto.wizztour.Activity.MyWithdraw;
import com.velbeto.wizztour.Activity.ReferandEarn;
import com.velbeto.wizztour.Activity.TopPlayers;
import com.velbeto.wizztour.Activity.WalletLandingView;
import com.velbeto.wizztour.Model.ApiDatabase;
import com.velbeto.wizztour.Model.NativeUtils;

import org.json.JSONObject;

public class WalletFragment extends Fragment {

    public static final String ARG_PARAM1 = "param1";
    public static final String ARG_PARAM2 = "param2";
    public LinearLayout withdrawLayout,walletLayout,referEarnLayout,profileLayout,topPlayersLayout,rulesLayout,shareLayout;
    /**
     * Set in onCreateView before the first request, because the response handler and the observer
     * both go through walletDao.
     */
    public ApiDatabase database;
    public WalletDao walletDao;
    public View rootView;

    public Button logoutButton;
    public SharedPreferences prefs;
    public TextView amountWonView;
    public TextView usernameView;
    public TextView matchesPlayedView;
    public TextView killsView;
    /**
     * Filled from the latest wallet response and passed to TopPlayers; the observer does not set
     * it, so it stays null until the network answers.
     */
    public String username;
    public String paramOne;
    public String paramTwo;

    public WalletFragment() {
        // Required empty public constructor
    }

    /**
     * Puts both strings into the arguments bundle, where onCreate reads them back after the
     * fragment is created or re-created.
     */
    public static WalletFragment newInstance(String param1, String param2) {
        WalletFragment fragment = new WalletFragment();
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
        rootView = inflater.inflate(R.layout.wallet, container, false);

        amountWonView = rootView.findViewById(R.id.amountwon);
        matchesPlayedView = rootView.findViewById(R.id.totalmatches);
        killsView = rootView.findViewById(R.id.kills);
        usernameView = rootView.findViewById(R.id.profilename);
        logoutButton = rootView.findViewById(R.id.logout);
        walletLayout = rootView.findViewById(R.id.walletbutton);
        referEarnLayout = rootView.findViewById(R.id.refere);
        profileLayout = rootView.findViewById(R.id.profile);
        withdrawLayout = rootView.findViewById(R.id.withdrawbutton);
        topPlayersLayout = rootView.findViewById(R.id.topplayers);
        shareLayout = rootView.findViewById(R.id.share);
        rulesLayout = rootView.findViewById(R.id.platformrule);
        rulesLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getContext(), AllRules.class);
                startActivity(intent);
            }
        });
        topPlayersLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getContext(), TopPlayers.class);
                // username is the field set by onWalletResponse, so a tap before that answer
                // passes null.
                intent.putExtra("username",username);
                startActivity(intent);
            }
        });
        shareLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // Subject and message take the app name and the download link from string
                // resources of the host activity.
                intent.putExtra(Intent.EXTRA_SUBJECT, getActivity().getApplicationContext().getResources().getString(R.string.app_name));
                intent.putExtra(Intent.EXTRA_TEXT, "\nInterested to play Tounarments? Want to make some cash out of it?? Try out "+getActivity().getApplicationContext().getResources().getString(R.string.app_name)+", an eSports Platform. Join Daily Matches & Get Rewards.  Just Download the PlayZone Android App & Register and Prove your Skills \n\nDownload Link: "+getActivity().getApplicationContext().getResources().getString(R.string.urlone));
                startActivity(Intent.createChooser(intent, "Share using"));
            }
        });
        withdrawLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), MyWithdraw.class);
                startActivity(intent);
            }
        });
        database = ApiDatabase.getInstance(getContext());
        walletDao = database.walletDao();
        prefs = getActivity().getSharedPreferences("MyAppPrefs", Context.MODE_PRIVATE);
        // Holds -1 when no id is stored, as after logout has cleared the preferences; the request
        // is still sent with that value.
        int userId = prefs.getInt("user_id", -1);
        fetchWalletBalance(userId);
        observeWallet();
        walletLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getContext(), WalletLandingView.class);
                startActivity(intent);
            }
        });

        profileLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getContext(), MyProfileSection.class);
                startActivity(intent);
            }
        });
        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setMessage("Are you sure ?");
                builder.setCancelable(false);
                builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        SharedPreferences prefs = getActivity().getSharedPreferences("MyAppPrefs", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = prefs.edit();
                        // clear() removes every key in MyAppPrefs, user_id included.
                        editor.clear();
                        editor.apply();
                        Intent intent = new Intent(getContext(), LoginPage.class);
                        // NEW_TASK together with CLEAR_TASK empties the back stack, so Back from
                        // the login screen does not return here.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        getActivity().finish();
                        dialog.dismiss();
                    }
                });

                builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.show();
            }
        });
        return rootView;
    }

    /**
     * Posts to the wallet endpoint with user_id in the query string and a JSON body holding only
     * "k". The answer goes to onWalletResponse with the same userId, which becomes the id of the
     * stored row.
     */
    public final void fetchWalletBalance(int userId) {
        String apiUrl =  StringEncryptionUtil.decrypt(NativeUtils.getWebsiteURL())+"/get_wallet_balance.php?user_id=" + userId;

        // The body carries the API key joined with a timestamp, Base64-encoded
        long timestamp = System.currentTimeMillis();
        // The timestamp is in milliseconds since the epoch, so each call sends a different value.
        String keyValue = StringEncryptionUtil.decrypt(NativeUtils.getApiKey()) + "_" + timestamp;
        // NO_WRAP keeps the encoded value on one line, without the line breaks the default flags
        // insert.
        String encodedK = Base64.encodeToString(keyValue.getBytes(), Base64.NO_WRAP);
        JSONObject body = new JSONObject();
        try {
            body.put("k", encodedK);
        } catch (Exception e) {
            e.printStackTrace();
        }
        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.POST,
                apiUrl,
                body,
                response -> onWalletResponse(userId, response),
                error -> onWalletError(error)
        ) {
            // Sends the decrypted API key in an API-Key header alongside the body.
            @Override
            public java.util.Map<String, String> getHeaders() {
                java.util.Map<String, String> headers = new java.util.HashMap<>();
                headers.put("API-Key", StringEncryptionUtil.decrypt(NativeUtils.getApiKey()));
                return headers;
            }
        };

        // Tagging with the fragment lets onDestroyView cancel this request by the same object.
        request.setTag(this);
        RequestQueueProvider.getRequestQueue(getContext()).add(request);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Answers still on their way would call back into a fragment that has left its screen.
        RequestQueueProvider.getRequestQueue(requireContext()).cancelAll(this);
    }

    /**
     * Runs on the thread started in onWalletResponse, off the main thread that delivers the
     * response. Delete comes before insert so the new row is not removed along with the old ones.
     */
    public final void updateWallet(WalletEntity wallet) {
        walletDao.deleteAll();
        walletDao.insert(wallet);
    }

    public final void onWalletResponse(int userid,JSONObject response) {
        try {
            // A missing success field counts as false and leads to the no-data toast.
            boolean success = response.optBoolean("success", false);
            if (success) {
                // data holds an encrypted JSON string; it is decrypted before parsing, and any
                // exception from decrypting or parsing ends in the catch below.
                String encryptedData = response.getString("data");
                String decryptedJson = StringEncryptionUtil.decrypt(encryptedData);

                // PARSE FROM DECRYPTED
                JSONObject walletData = new JSONObject(decryptedJson);
                // Each getString and getInt throws if its key is missing or not a number, leading
                // to the parse-error toast with no view updated. username is assigned first, so it
                // keeps the new value even if a later key fails. Only referer_id is optional and
                // defaults to -1.
                username = walletData.getString("username");
                int balance = walletData.getInt("balance");
                int amountwon = walletData.getInt("amountwon");
                int bonus = walletData.getInt("bonus");
                int kill = walletData.getInt("kill");
                int paid = walletData.getInt("paid");
                int totalplayed = walletData.getInt("totalplayed");
                int transaction = walletData.getInt("transaction");
                int withdrawableamount = walletData.getInt("withdrawableamount");
                int refererId = walletData.optInt("referer_id", -1);

                // The row id is the userid the request was made for, not a value from the
                // response.
                WalletEntity wallet = new WalletEntity(userid, username, amountwon, balance, bonus, kill, paid, totalplayed, transaction, withdrawableamount, refererId);
                new Thread(() -> updateWallet(wallet)).start();
                // The views are also set here directly, so they update without waiting for the
                // stored row to reach the observer.
                killsView.setText(String.valueOf(kill));
                amountWonView.setText(String.valueOf(amountwon));
                matchesPlayedView.setText(String.valueOf(totalplayed));
                usernameView.setText(username);
            } else {
                Toast.makeText(getContext(), "No wallet data found", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getContext(), "Error parsing wallet data", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Only reports the failure; the views keep whatever the observer last showed.
     */
    public final void onWalletError(VolleyError error) {
        error.printStackTrace();
        Toast.makeText(getContext(), "Error fetching wallet data", Toast.LENGTH_SHORT).show();
    }
    /**
     * Observes with the view lifecycle owner, so updates stop when the view is destroyed and each
     * new view registers its own observer.
     */
    private void observeWallet() {
        walletDao.getApi().observe(getViewLifecycleOwner(), new Observer<WalletEntity>() {
            @Override
            public void onChanged(WalletEntity wallet) {
                // wallet is null when nothing is stored yet; the views then keep their layout text
                // until the network answer arrives.
                if (wallet != null) {
                    killsView.setText(String.valueOf(wallet.kill));
                    amountWonView.setText(String.valueOf(wallet.amountWon));
                    matchesPlayedView.setText(String.valueOf(wallet.totalPlayed));
                    usernameView.setText(wallet.username);
                    // The listener is replaced on each change so ReferandEarn gets the latest
                    // stored username; until a non-null wallet arrives, this layout has no click
                    // listener.
                    referEarnLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(getContext(), ReferandEarn.class);
                            intent.putExtra("name",wallet.username);
                            startActivity(intent);
                        }
                    });
                }
            }
        });
    }
}
