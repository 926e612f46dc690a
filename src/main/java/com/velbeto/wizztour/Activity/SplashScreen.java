/*
 * Runs a chain of startup checks, each started from the previous one's network callback. The chain
 * is a device ban check keyed on ANDROID_ID, then an app update and maintenance check, then
 * validation of a remembered login token. The ban check decides whether anything else runs, and
 * the update check comes before login state is examined. Outcomes lead to MainActivity, LoginPage,
 * DownloadNewActivity or AppMaintenance, each opened with finish() on this screen. A ban instead
 * closes the screen after a toast, and a ban-check network error leaves it open.
 */
package com.velbeto.wizztour.Activity;

import network.RequestQueueProvider;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.velbeto.encryptlib.StringEncryptionUtil;
import com.velbeto.wizztour.Model.NativeUtils;
import com.velbeto.wizztour.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashScreen extends AppCompatActivity {

    // Base address comes encrypted from native code.
    public static final String TOKEN_VALIDATION_URL = StringEncryptionUtil.decrypt(NativeUtils.getWebsiteURL()) + "/validate_token.php";
    /**
     * Like TOKEN_VALIDATION_URL, this is fixed when the class loads; checkForUpdate instead builds
     * its address on each call.
     */
    public static final String BAN_CHECK_URL = StringEncryptionUtil.decrypt(NativeUtils.getWebsiteURL()) + "/check_ban.php";

    /**
     * Device ANDROID_ID, read in onCreate and sent as the ban check's body.
     */
    public String androidId;
    /**
     * The 'MyAppPrefs' file; checkRememberedLogin reads 'remember_me' and 'token' from it.
     */
    public SharedPreferences preferences;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_splash_screen);
        // Pad the root view so content stays clear of the system bars.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });
        // Forces light mode as the app-wide default, regardless of the system setting.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        preferences = getSharedPreferences("MyAppPrefs", MODE_PRIVATE);
        // Starts the chain; every later step runs from a network callback.
        checkBanStatus();
    }

    /**
     * finish removes the splash so that pressing back on the next screen does not return here; the
     * other open methods do the same.
     */
    private void openMainActivity() {
        startActivity(new Intent(SplashScreen.this, MainActivity.class));
        finish();
    }

    /**
     * First network step. If building the body fails, it returns without sending anything, so no
     * later step runs and the splash stays open.
     */
    public final void checkBanStatus() {
        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("android_id", androidId);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.POST,
                BAN_CHECK_URL,
                jsonBody,
                response -> handleBanResponse(response),
                error -> handleBanError(error)
        ) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json");
                headers.put("API-Key", StringEncryptionUtil.decrypt(NativeUtils.getApiKey()));
                return headers;
            }
        };

        RequestQueueProvider.getRequestQueue(this).add(request);
    }

    /**
     * Sends the stored token plus the API key in the body as well as in the header. A failure
     * while filling the body is only logged, and the request is still sent with whatever fields
     * were added.
     */
    private void validateToken(String token) {
        Log.d("HomePage", "validateToken started");

        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("token", token);
            jsonBody.put("api_key", StringEncryptionUtil.decrypt(NativeUtils.getApiKey()));
        } catch (Exception e) {
            e.printStackTrace();
        }

        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.POST,
                TOKEN_VALIDATION_URL,
                jsonBody,
                response -> handleTokenResponse(response),
                error -> handleTokenError(error)
        ) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json");
                headers.put("API-Key", StringEncryptionUtil.decrypt(NativeUtils.getApiKey()));
                return headers;
            }
        };

        RequestQueueProvider.getRequestQueue(this).add(request);
    }

    /**
     * Second step, reached only when the ban check passes. It is a GET with no body.
     */
    public final void checkForUpdate() {
        String url = StringEncryptionUtil.decrypt(NativeUtils.getWebsiteURL()) + "/get_app_update.php";
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null,
                response -> handleUpdateResponse(response),
                error -> handleUpdateError(error)
        ) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json");
                headers.put("API-Key", StringEncryptionUtil.decrypt(NativeUtils.getApiKey()));
                return headers;
            }
        };
        RequestQueueProvider.getRequestQueue(this).add(request);
    }

    /**
     * Passes version, changelog, link and date to DownloadNewActivity under the keys shown, then
     * closes the splash.
     */
    public final void openDownloadScreen(String applink, String changes, String appversion, String message, String timeanddate) {
        Intent intent = new Intent(SplashScreen.this, DownloadNewActivity.class);
        intent.putExtra("version", appversion);
        intent.putExtra("changelogs", changes);
        intent.putExtra("link", applink);
        intent.putExtra("date", timeanddate);
        startActivity(intent);
        finish();
    }

    /**
     * Only remember_me true with a stored token leads to validateToken. Either remember_me false,
     * or true with no token, opens LoginPage.
     */
    public final void checkRememberedLogin() {
        boolean rememberMe = preferences.getBoolean("remember_me", false);
        if (rememberMe) {
            String token = preferences.getString("token", null);
            Log.d("HomePage", "Token from SharedPreferences present: " + (token != null));
            if (token != null) {
                validateToken(token);
            } else {
                openLoginPage();
            }
        } else {
            openLoginPage();
        }
    }

    public final void handleBanResponse(JSONObject response) {
        Log.d("Splash", "Response from checkBanDevices: " + response.toString());
        // A missing 'success' defaults to true, so only an explicit false blocks. For example,
        // {"success":false} shows the message and closes the splash, while {} moves on to
        // checkForUpdate.
        if (!response.optBoolean("success", true)) {
            String message = response.optString("message", "Your device is banned from using this app.");
            Toast.makeText(SplashScreen.this, message, Toast.LENGTH_LONG).show();
            finish();
        } else {
            checkForUpdate();
        }
    }

    /**
     * Nothing navigates from here; after the toast the splash stays on screen.
     */
    public final void handleBanError(VolleyError error) {
        Log.e("Splash", "Network Error in checkBanDevices: " + error.getMessage());
        Toast.makeText(SplashScreen.this, "Network error. Please try again.", Toast.LENGTH_SHORT).show();
    }

    public final void handleUpdateResponse(JSONObject response) {
        Log.d("Splash", "Response from checkForUpdate: " + response.toString());
        // Here a missing 'success' counts as false, which skips the update checks and goes
        // straight to the login check.
        if (response.optBoolean("success", false)) {
            JSONObject updateInfo = response.optJSONObject("update_info");
            if (updateInfo != null) {
                String applink = updateInfo.optString("applink");
                String changes = updateInfo.optString("changes");
                String appversion = updateInfo.optString("appversion");
                boolean appmaintenance = updateInfo.optBoolean("appmaintenance", false);
                String message = updateInfo.optString("message");
                String timeanddate = updateInfo.optString("timeanddate");

                // Maintenance is tested before the version, so it wins when both apply. The
                // version check is exact string equality, so any difference, such as a local '1.2'
                // against a server '1.3' or the reverse, opens the download screen.
                String currentVersion = getString(R.string.app_version);
                if (appmaintenance) {
                    openMaintenancePage(message);
                } else if (!currentVersion.equals(appversion)) {
                    openDownloadScreen(applink, changes, appversion, message, timeanddate);
                } else {
                    checkRememberedLogin();
                }
            }
        } else {
            checkRememberedLogin();
        }
    }

    /**
     * A failed update lookup does not block the user; the flow continues to the login check.
     */
    public final void handleUpdateError(VolleyError error) {
        Log.e("Splash", "Error fetching update info: " + error.getMessage());
        checkRememberedLogin();
    }

    public final void handleTokenResponse(JSONObject response) {
        Log.d("HomePage", "Response from validateToken: " + response.toString());
        // A missing 'valid' counts as false and sends the user to login.
        boolean isValid = response.optBoolean("valid", false);
        if (isValid) {
            openMainActivity();
        } else {
            openLoginPage();
        }
    }

    /**
     * Any network or server error during validation also falls back to the login page.
     */
    public final void handleTokenError(VolleyError error) {
        Log.e("HomePage", "Error in validateToken: " + error.getMessage());
        openLoginPage();
    }

    public final void openLoginPage() {
        startActivity(new Intent(SplashScreen.this, LoginPage.class));
        finish();
    }

    public final void openMaintenancePage(String message) {
        Intent intent = new Intent(SplashScreen.this, AppMaintenance.class);
        // The maintenance text travels under the extra key 'Message'.
        intent.putExtra("Message", message);
        startActivity(intent);
        finish();
    }
}
