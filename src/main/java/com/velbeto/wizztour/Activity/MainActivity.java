/*
 * Hosts the signed-in screen: a bottom navigation that swaps fragments into one container, a
 * toolbar showing the wallet total, a scrolling notice ticker and a support button. onCreate sets
 * up OneSignal and notification permission and gets DAOs from three database classes. It then
 * fires four Volley requests through the shared queue: device registration, home notice, wallet
 * balance and support contact. Each response is handled on its own. The wallet response also
 * replaces the cached WalletEntity on a background thread. The "user_id" that LoginPage saves in
 * "MyAppPrefs" keys the wallet and device requests, and logout clears that file and returns to
 * LoginPage.
 */
package com.velbeto.wizztour.Activity;

import network.RequestQueueProvider;

import com.velbeto.wizztour.R;

import app.home.HomeFragment;
import app.home.WalletFragment;

import data.PaymentRepository;
import app.data.SupportDao;
import app.data.WalletDao;
import app.data.WalletEntity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.velbeto.encryptlib.StringEncryptionUtil;
import com.velbeto.wizztour.Model.ApiDatabase;
import com.velbeto.wizztour.Model.NativeUtils;
import com.velbeto.wizztour.Model.PaymentDatabase;
import com.velbeto.wizztour.Model.SupportDatabase;
import com.onesignal.Continue;
import com.onesignal.OneSignal;
import com.onesignal.debug.LogLevel;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    /**
     * Static finals are evaluated once, when the class is initialized, so this decrypt runs then
     * and not per request.
     */
    public static final String REGISTER_DEVICE_URL = StringEncryptionUtil.decrypt(NativeUtils.getWebsiteURL()) + "/register_device.php";
    public static final String ONESIGNAL_APP_ID = "YOUR_ONESIGNAL_APP_ID";
    public static final int NOTIFICATION_PERMISSION_REQUEST_CODE = 102;

    public Button matchButton, logoutButton;
    public TextView tickerText, balanceView;
    public Toolbar toolbar;
    public SharedPreferences prefs;
    public static long lastExitTime = 0;
    public static final String SUPPORT_URL = StringEncryptionUtil.decrypt(NativeUtils.getWebsiteURL()) + "/get_support.php";
    /**
     * Decrypted once at class initialization and used only by fetchSupportNumber's headers; the
     * other requests decrypt the key again on each call.
     */
    public static final String API_KEY = StringEncryptionUtil.decrypt(NativeUtils.getApiKey());
    public FloatingActionButton supportFab;
    /**
     * Stays null until fetchSupportNumber succeeds. It is parsed as a URI for ACTION_VIEW, so the
     * server must return a URI string that an installed app can open.
     */
    public String supportNumber;

    // Dao
    public SupportDatabase supportDatabase;
    public SupportDao supportDao;

    public ApiDatabase apiDatabase;
    public WalletDao apiDao;


    public PaymentDatabase paymentDatabase;
    public PaymentRepository paymentDao;

    /** Settings open once: a request asked again on resume and denied at once doesn't reopen them. */
    public boolean notificationSettingsOpened;

    @SuppressLint({"MissingInflatedId", "ResourceType"})
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_main);


        OneSignal.getDebug().setLogLevel(LogLevel.VERBOSE);
        // Initialization must come before the getNotifications call below and the getUser call in
        // registerDevice.
        OneSignal.initWithContext(this, ONESIGNAL_APP_ID);

        toolbar = findViewById(R.id.toolbar);
        balanceView = toolbar.findViewById(R.id.balanceView);


        // Passing false asks OneSignal not to fall back to the settings screen;
        // requestNotificationPermission below also asks through the platform API.
        OneSignal.getNotifications().requestPermission(false, Continue.none());

        requestNotificationPermission();

        supportFab = findViewById(R.id.supportFab);
        supportFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Support number is loaded asynchronously and may be missing
                if (supportNumber == null) {
                    return;
                }
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(supportNumber));
                startActivity(intent);
            }
        });



        prefs = getSharedPreferences("MyAppPrefs", MODE_PRIVATE);
        // Falls back to -1 when LoginPage stored no id, for example when the login response lacked
        // "user_id"; the requests then carry -1.
        int userId = prefs.getInt("user_id", -1); // save this at login

        logoutButton = findViewById(R.id.logoutButton);

        matchButton = findViewById(R.id.matchButton);
        matchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, MatchActivity.class);
                startActivity(intent);
            }
        });

        // onResume also calls registerDevice and always follows onCreate, so a fresh launch sends
        // two registrations.
        registerDevice();

        supportDatabase = SupportDatabase.getInstance(this);
        supportDao = supportDatabase.supportDao();

        apiDatabase = ApiDatabase.getInstance(this);
        apiDao = apiDatabase.walletDao();

        paymentDatabase = PaymentDatabase.getInstance(this);
        paymentDao = paymentDatabase.paymentRepository();

        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logout();
            }
        });


        tickerText = findViewById(R.id.tickerText);
        // A TextView's marquee scrolls only while the view is selected, so this starts the ticker.
        tickerText.setSelected(true);


        fetchNotice();
        // The userId read once above is captured by the navigation listener and reused on every
        // tab switch.
        fetchWalletBalance(userId);
        fetchSupportNumber(); // Trigger the API call

        BottomNavigationView bottomNav = findViewById(R.id.bottomNav);
        // Enable tab labels
        bottomNav.setItemIconTintList(null);
        bottomNav.setLabelVisibilityMode(BottomNavigationView.LABEL_VISIBILITY_LABELED);

// Set item text color
        bottomNav.setItemTextColor(ContextCompat.getColorStateList(this, R.color.nav_item_text_color));

        // The Home and wallet tabs refetch the balance and show the toolbar, and both match tabs
        // hide it. Any id not matched falls through to WalletFragment.
        bottomNav.setOnNavigationItemSelectedListener(item -> {
            int itemId = item.getItemId();
            Fragment selectedFragment = null;

            if (itemId == R.id.navHome){
                selectedFragment = new app.home.HomeFragment();
                fetchWalletBalance(userId);
                toolbar.setVisibility(View.VISIBLE);
            } else if (itemId == R.id.navMatches) {
                selectedFragment = new app.home.MatchListFragment();
                toolbar.setVisibility(View.GONE);
            }
            else if (itemId == R.id.navMatches2) {
                selectedFragment = new app.home.MatchListFragment2();
                toolbar.setVisibility(View.GONE);
            } else {
                selectedFragment = new WalletFragment();
                toolbar.setVisibility(View.VISIBLE);
                fetchWalletBalance(userId);
            }

            // Returning true marks the tapped item as selected.
            return swapFragment(selectedFragment);
        });


// Load default fragment
        if (savedInstanceState == null) {
            swapFragment(new HomeFragment());
        }


    }


    public final void requestNotificationPermission() {
        // Below API 33, notifications need no runtime grant, so nothing is requested.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Android 13+ - Runtime permission
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.POST_NOTIFICATIONS},
                        NOTIFICATION_PERMISSION_REQUEST_CODE);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == NOTIFICATION_PERMISSION_REQUEST_CODE) {
            // An empty result array, which happens when the request is interrupted, is treated as
            // a denial.
            if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "Notification Permission Granted", Toast.LENGTH_SHORT).show();


            } else {
                Toast.makeText(this, "Notifications are required! Please enable them.", Toast.LENGTH_LONG).show();


                if (!notificationSettingsOpened) {
                    notificationSettingsOpened = true;
                    openNotificationSettings();
                }
            }
        }
    }

    public final void openNotificationSettings() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
        // Targets this app's own notification page in system settings.
        intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
        startActivity(intent);
    }


    @Override
    public void onResume() {
        super.onResume();

        // Runs after every return to the screen, including from settings, so registration and the
        // permission check repeat. The settings screen still opens at most once per activity
        // instance.
        registerDevice();

        requestNotificationPermission(); // ensure permission available
    }


    @Override
    public void onStart() {
        super.onStart();
    }

    public final void registerDevice() {
        // The push subscription id is read fresh on each call, not cached.
        String onesignalId = OneSignal.getUser().getPushSubscription().getId().toString();

        // Also reassigns the prefs field, so the value set in onCreate is replaced by the same
        // file handle.
        prefs = getSharedPreferences("MyAppPrefs", MODE_PRIVATE);
        int userId = prefs.getInt("user_id", -1);

        JSONObject postBody = new JSONObject();
        try {
            postBody.put("user_id", userId);
            postBody.put("one_signal_id", onesignalId);
        } catch (JSONException e) {
            e.printStackTrace();
            // If the body cannot be built, nothing is sent.
            return;
        }

        JsonObjectRequest jsonRequest = new JsonObjectRequest(
                Request.Method.POST,
                REGISTER_DEVICE_URL,
                postBody,
                MainActivity::onDeviceRegistered,
                MainActivity::logRegistrationError
        ) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                String apiKey = StringEncryptionUtil.decrypt(NativeUtils.getApiKey());
                headers.put("Content-Type", "application/json");
                headers.put("API-Key", apiKey);
                return headers;
            }
        };

        RequestQueueProvider.getRequestQueue(this).add(jsonRequest);
    }

    public static void onDeviceRegistered(JSONObject response) {
        if (response.optBoolean("success", false)) {

        } else {
            response.optString("error", "Unknown error");
        }
    }

    public static void logRegistrationError(VolleyError error) {
    }

    public final void fetchNotice() {


        String baseUrl = StringEncryptionUtil.decrypt(NativeUtils.getWebsiteURL());
        String NOTICE_URL = baseUrl + "/get_notice.php";

        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.GET,
                NOTICE_URL,
                (JSONObject) null,  // no body for GET
                this::handleNoticeResponse,
                this::handleNoticeError
        );

        RequestQueueProvider.getRequestQueue(this).add(request);
    }

    public final void fetchSupportNumber() {
        JsonObjectRequest supportRequest = new JsonObjectRequest(Request.Method.GET, SUPPORT_URL, (JSONObject) null,
                response -> {
                    try {
                        // A missing "success" makes getBoolean throw, which lands in the
                        // parse-error toast. Only the first entry of the "support" array is used.
                        if (response.getBoolean("success")) {
                            JSONArray supportArray = response.getJSONArray("support");
                            if (supportArray.length() > 0) {
                                JSONObject supportObject = supportArray.getJSONObject(0);
                                supportNumber = supportObject.getString("support_number");
                            } else {
                                Toast.makeText(MainActivity.this, "No support number found", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(MainActivity.this, response.getString("message"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        Toast.makeText(MainActivity.this, "Error parsing response", Toast.LENGTH_SHORT).show();
                    }
                },
                error -> {
                    Toast.makeText(MainActivity.this, "Failed to fetch support number", Toast.LENGTH_SHORT).show();
                }
        ){
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json");
                headers.put("API-Key",API_KEY);
                return headers;
            }
        };

        RequestQueueProvider.getRequestQueue(this).add(supportRequest);
    }

    public final void handleNoticeResponse(JSONObject response) {
        try {
            // The dialog appears each time fetchNotice succeeds, which is once per onCreate.
            if (response.has("notice_home")) {
                String notice = response.getString("notice_home");

                showNoticeDialog(notice);
            } else {
                Toast.makeText(MainActivity.this, "No Notice Found", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(MainActivity.this, "Error parsing notice", Toast.LENGTH_SHORT).show();
        }
    }

    public final void handleNoticeError(VolleyError error) {
        Toast.makeText(MainActivity.this, "Network error fetching notice", Toast.LENGTH_SHORT).show();
    }

    public final void handleWalletError(VolleyError error) {
        error.printStackTrace();
        Toast.makeText(MainActivity.this, "Error fetching wallet data", Toast.LENGTH_SHORT).show();
    }

    /**
     * Returns false for null, so the navigation listener would leave the selection unchanged.
     */
    public final boolean swapFragment(Fragment selectedFragment) {
        if (selectedFragment != null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragmentContainer, selectedFragment)
                    .commit();
            return true;
        }
        return false;
    }


    public final void showNoticeDialog(String noticeText) {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        // Inflated without a parent because the dialog supplies its own container.
        View dialogView = getLayoutInflater().inflate(R.layout.notice_dialog, null);
        builder.setView(dialogView);

        TextView tvNoticeText = dialogView.findViewById(R.id.noticeText);
        Button btnOk = dialogView.findViewById(R.id.noticeOkButton);

        tvNoticeText.setText(noticeText);

        AlertDialog dialog = builder.create();

        // The layout has its own OK button, and the builder defines none, so this is the only way
        // besides Back to close the dialog.
        btnOk.setOnClickListener(v -> dialog.dismiss());

        dialog.show();
    }



    public final void fetchWalletBalance(int userId) {

        String baseUrl = StringEncryptionUtil.decrypt(NativeUtils.getWebsiteURL());
        // The user id travels in the query string, while the body carries only "k".
        String WALLET_URL = baseUrl + "/get_wallet_balance.php?user_id=" + userId;

        long time = System.currentTimeMillis();

        String api = StringEncryptionUtil.decrypt(NativeUtils.getApiKey());

        // The decrypted key and the current epoch milliseconds are joined with "_" (key "A" at
        // time 1000 gives "A_1000"). The result is Base64-encoded with NO_WRAP, so no line breaks
        // enter the value.
        String raw = api + "_" + time;

        String encoded = android.util.Base64.encodeToString(
                raw.getBytes(),
                android.util.Base64.NO_WRAP
        );

        JSONObject postData = new JSONObject();
        try {
            postData.put("k", encoded);
        } catch (JSONException e) {
            // JSONException is checked, so it is rethrown unchecked, which would propagate out of
            // this call.
            throw new RuntimeException(e);
        }

        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.POST,
                WALLET_URL,
                postData,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {

                            // "data" is decrypted with the same utility and parsed as JSON. Every
                            // getInt key below must be present, or the catch shows the parse-error
                            // toast and nothing is cached.
                            if (response.optBoolean("success", false)) {

                                String encryptedData = response.getString("data");

                                String decryptedJsonString = StringEncryptionUtil.decrypt(encryptedData);

                                JSONObject walletObject = new JSONObject(decryptedJsonString);

                                String username = walletObject.getString("username");
                                int balance = walletObject.getInt("balance");
                                int amountwon = walletObject.getInt("amountwon");
                                int bonus = walletObject.getInt("bonus");
                                int kill = walletObject.getInt("kill");
                                int paid = walletObject.getInt("paid");
                                int totalplayed = walletObject.getInt("totalplayed");
                                int transaction = walletObject.getInt("transaction");
                                int withdrawableamount = walletObject.getInt("withdrawableamount");
                                // Optional field, so it falls back to -1 when absent.
                                int referer_id = walletObject.optInt("referer_id", -1);


                                // The shown total is balance plus withdrawableamount, and bonus is
                                // left out: 150 and 50 display as "200 TK".
                                int totalBalance = balance + withdrawableamount;
                                balanceView.setText(String.valueOf(totalBalance) + " TK");
                                balanceView.setVisibility(View.VISIBLE);

                                WalletEntity wallet = new WalletEntity(

                                        userId,
                                        username,
                                        amountwon,
                                        balance,
                                        bonus,
                                        kill,
                                        paid,
                                        totalplayed,
                                        transaction,
                                        withdrawableamount,
                                        referer_id
                                );

                                // Database work runs off the main thread. Deleting before
                                // inserting on the same thread leaves only the latest wallet row.
                                new Thread(() -> {

                                    apiDao.deleteAll(); // delete old one
                                    apiDao.insert(wallet);  // insert new one

                                }).start();




                                } else {
                                Toast.makeText(MainActivity.this, "No wallet data found", Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(MainActivity.this, "Error parsing wallet data" + e.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }
                },
                this::handleWalletError
        ){
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                String apiKey = StringEncryptionUtil.decrypt(NativeUtils.getApiKey());
                headers.put("API-Key",apiKey);
                return headers;
            }
        };

        RequestQueueProvider.getRequestQueue(this).add(request);
    }


    public final void logout() {
        // Clear Remember Me
        SharedPreferences.Editor editor = getSharedPreferences("MyAppPrefs", MODE_PRIVATE).edit();
        editor.clear();
        editor.apply();

        // Redirect to LoginPage
        Intent intent = new Intent(MainActivity.this, LoginPage.class);
        // Clearing the task removes MainActivity and anything under it, so Back cannot return to
        // the signed-in screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back never navigates directly. Because the dialog is not cancelable, only Yes or No
        // closes it.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Exit App");
        builder.setMessage("Are you sure you want to exit?");
        builder.setCancelable(false);

        // Yes button
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // finishAffinity finishes this activity and those below it that share its task
                // affinity.
                finishAffinity(); // Close all activities and exit the app
            }
        });

        // No button
        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss(); // Just close the popup, stay in app
            }
        });

        builder.show();
    }


}
