/*
 * Lets the user view and edit their profile and change their password through one endpoint, where
 * each JSON POST body picks the operation with its action field. onCreate reads the stored user
 * id, fetches the profile into the three inputs and wires the two buttons. Each operation shows a
 * non-cancelable progress dialog, queues a Volley request and passes that same dialog to its
 * success and error callbacks. Those callbacks dismiss the dialog before reporting the result in a
 * toast. The API key travels inside each request body rather than in a header.
 */
package com.velbeto.wizztour.Activity;

import network.RequestQueueProvider;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Button;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;

import com.velbeto.wizztour.R;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.material.textfield.TextInputEditText;
import com.velbeto.encryptlib.StringEncryptionUtil;
import com.velbeto.wizztour.Model.NativeUtils;

import org.json.JSONObject;

public class MyProfileSection extends AppCompatActivity {

    public TextInputEditText usernameInput, phoneInput, emailInput;
    public TextInputEditText currentPasswordInput, newPasswordInput, confirmPasswordInput;
    public Button saveButton, changePasswordButton;
    /**
     * Both constants are static, so they are computed once when the class is loaded, before any
     * instance of the activity exists, and every instance shares them.
     */
    public static final String apiKey = StringEncryptionUtil.decrypt(NativeUtils.getApiKey());
    public static final String profileUrl = StringEncryptionUtil.decrypt(NativeUtils.getWebsiteURL()) + "/fetch_user_update.php";

    public SharedPreferences prefs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_my_profile_section);


        usernameInput = findViewById(R.id.username_input);
        phoneInput = findViewById(R.id.phone_input);
        emailInput = findViewById(R.id.email_input);

        currentPasswordInput = findViewById(R.id.current_password_input);
        newPasswordInput = findViewById(R.id.new_password_input);
        confirmPasswordInput = findViewById(R.id.confirm_password_input);

        saveButton = findViewById(R.id.save_button);
        changePasswordButton = findViewById(R.id.change_password_button);


        prefs = getSharedPreferences("MyAppPrefs", Context.MODE_PRIVATE);
        // Is -1 when no id is stored. The password listener captures this value now, while
        // onSaveProfile reads prefs again at the moment of saving.
        int userId = prefs.getInt("user_id", -1);
        loadProfile(userId);
        changePasswordButton.setOnClickListener(v -> changePassword(userId));

        saveButton.setOnClickListener(v -> onSaveProfile());
    }

    /**
     * The dialog blocks the screen until onProfileLoaded or onProfileError dismisses it. If
     * building the request body throws, the dialog is dismissed here instead.
     */
    public final void loadProfile(int userid) {
        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage("Loading profile...");
        dialog.setCancelable(false);
        dialog.show();

        try {
            JSONObject req = new JSONObject();
            req.put("api_key", apiKey);
            req.put("action", "fetch_user");
            req.put("user_id", userid);

            JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.POST, profileUrl, req, response -> onProfileLoaded(dialog, response), error -> onProfileError(dialog, error));

            RequestQueueProvider.getRequestQueue(this).add(jsonRequest);

        } catch (Exception e) {
            dialog.dismiss();
            e.printStackTrace();
            Toast.makeText(this, "Error building request", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Dismisses the dialog first, so it closes whatever the reply holds. A missing or false
     * success shows the failure toast, and a user object missing any of its three fields throws
     * into the catch.
     */
    public final void onProfileLoaded(ProgressDialog dialog, JSONObject response) {
        dialog.dismiss();
        try {
            if (response.has("success") && response.getBoolean("success")) {
                JSONObject user = response.getJSONObject("user");

                usernameInput.setText(user.getString("username"));
                phoneInput.setText(user.getString("phone"));
                emailInput.setText(user.getString("email"));

            } else {
                Toast.makeText(this, "Failed to load profile", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "Error parsing profile response", Toast.LENGTH_SHORT).show();
        }
    }

    public final void onProfileError(ProgressDialog dialog, VolleyError error) {
        dialog.dismiss();
        Toast.makeText(this, "Failed to load profile", Toast.LENGTH_SHORT).show();
    }

    /**
     * Checks the input before sending anything: all three fields must be non-empty after trimming,
     * and the new password must equal the confirmation. Because both are trimmed, "abc " and "abc"
     * count as matching. Only the current and new passwords are sent.
     */
    public final void changePassword(int userId) {
        String currentPass = currentPasswordInput.getText().toString().trim();
        String newPass = newPasswordInput.getText().toString().trim();
        String confirmPass = confirmPasswordInput.getText().toString().trim();

        if (currentPass.isEmpty() || newPass.isEmpty() || confirmPass.isEmpty()) {
            Toast.makeText(this, "Please fill all fields", Toast.LENGTH_SHORT).show();
            return;
        }

        if (!newPass.equals(confirmPass)) {
            Toast.makeText(this, "New password and confirm password do not match", Toast.LENGTH_SHORT).show();
            return;
        }

        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage("Updating password...");
        dialog.setCancelable(false);
        dialog.show();

        try {
            JSONObject req = new JSONObject();
            req.put("api_key", apiKey);
            req.put("action", "update_password");
            req.put("user_id", userId);
            req.put("current_password", currentPass);
            req.put("new_password", newPass);

            JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, profileUrl, req, response -> onPasswordUpdated(dialog, response), error -> onPasswordError(dialog, error));

            RequestQueueProvider.getRequestQueue(this).add(request);

        } catch (Exception e) {
            dialog.dismiss();
            e.printStackTrace();
            Toast.makeText(this, "Error building request", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Only a success of true reports the change. The three password inputs stay filled whatever
     * the outcome.
     */
    public final void onPasswordUpdated(ProgressDialog dialog, JSONObject response) {
        dialog.dismiss();
        try {
            if (response.has("success") && response.getBoolean("success")) {
                Toast.makeText(this, "Password updated successfully", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, "Failed to update password", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "Error parsing response", Toast.LENGTH_SHORT).show();
        }
    }

    public final void onPasswordError(ProgressDialog dialog, VolleyError error) {
        dialog.dismiss();
        Toast.makeText(this, "Failed to update password", Toast.LENGTH_SHORT).show();
    }

    /**
     * Sends the trimmed text of all three inputs as it stands, with no local checks, along with
     * the user id read fresh from prefs.
     */
    public final void onSaveProfile()
    {
        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage("Saving profile...");
        dialog.setCancelable(false);
        dialog.show();

        try {
            JSONObject req = new JSONObject();
            req.put("api_key", apiKey);
            req.put("action", "update_profile");
            req.put("user_id", prefs.getInt("user_id", -1));
            req.put("username", usernameInput.getText().toString().trim());
            req.put("phone", phoneInput.getText().toString().trim());
            req.put("email", emailInput.getText().toString().trim());

            JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, profileUrl, req, response -> onProfileSaved(dialog, response), error -> onProfileSaveError(dialog, error));

            RequestQueueProvider.getRequestQueue(this).add(request);

        } catch (Exception e) {
            dialog.dismiss();
            e.printStackTrace();
            Toast.makeText(this, "Error building request", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Uses optBoolean, so a reply without success counts as a failure instead of throwing.
     */
    public final void onProfileSaved(ProgressDialog dialog, JSONObject response) {
        dialog.dismiss();
        if (response.optBoolean("success", false)) {
            Toast.makeText(this, "Profile updated successfully", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, "Failed to update profile", Toast.LENGTH_SHORT).show();
        }
    }

    public final void onProfileSaveError(ProgressDialog dialog, VolleyError error) {
        dialog.dismiss();
        Toast.makeText(this, "Failed to update profile", Toast.LENGTH_SHORT).show();
    }

}
