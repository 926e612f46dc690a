/*
 * Signs a user in against a remote login endpoint and, on success, keeps the session in the
 * "MyAppPrefs" shared preferences before handing off to MainActivity. On creation, if
 * "remember_me" is set and a token is stored, it posts that token to a validation endpoint. A
 * valid answer skips the form, while an invalid answer or a request failure clears every saved
 * preference. The login button runs attemptLogin, which queues a JSON POST on the shared Volley
 * queue. Either handleLoginResponse or handleLoginError then closes the progress dialog that
 * attemptLogin opened. Both request paths build their URLs by appending a path to the same
 * decrypted base value.
 */
package com.velbeto.wizztour.Activity;

import network.RequestQueueProvider;

import com.velbeto.wizztour.R;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.velbeto.encryptlib.StringEncryptionUtil;
import com.velbeto.wizztour.Model.NativeUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class LoginPage extends AppCompatActivity {
    public EditText usernameField, passwordField;
    public Button loginButton;
    /**
     * Opened in onCreate before validateToken is called or any click can happen, so every handler
     * can read and write session keys through it.
     */
    public SharedPreferences prefs;
    public CheckBox rememberMeCheckBox;
    public TextView registerLink, forgotPasswordLink;
    /**
     * Shown only by attemptLogin and dismissed by whichever login handler finishes the request.
     */
    public ProgressDialog progressDialog;

    @SuppressLint("MissingInflatedId")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);

        setContentView(R.layout.activity_login_page); // Set your layout having both EditText and Button

        registerLink = findViewById(R.id.registerLink);
        forgotPasswordLink = findViewById(R.id.forgotPasswordLink);

        forgotPasswordLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LoginPage.this, ForgetPassword.class);
                startActivity(intent); // Launch Forget Password activity
            }
        });

        registerLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LoginPage.this, RegistrationActivity.class);
                startActivity(intent); // Launch registration activity
            }
        });

        // The file name must match the one MainActivity reads, because the "user_id" stored here
        // is what it sends with its own requests.
        prefs = getSharedPreferences("MyAppPrefs", MODE_PRIVATE);

        rememberMeCheckBox = findViewById(R.id.rememberMeCheckBox);


        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Sign in....");
        // Not cancelable, so the user cannot close the dialog while a login is pending; only the
        // login handlers close it.
        progressDialog.setCancelable(false);

        // Adjust padding for system bars
        View loginRoot = findViewById(R.id.loginRoot);
        ViewCompat.setOnApplyWindowInsetsListener(loginRoot, (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        // If already logged in, validate and redirect to MainActivity
        if (prefs.getBoolean("remember_me", false)) {
            String token = prefs.getString("token", null);
            if (token != null) {
                validateToken(token);
            }
        }


        // These views are bound after validateToken queues its request; Volley delivers responses
        // on the main thread by default, so the handlers run only after onCreate has returned.
        usernameField = findViewById(R.id.usernameField);
        passwordField = findViewById(R.id.passwordField);
        loginButton = findViewById(R.id.loginButton);

        loginButton.setOnClickListener(v -> attemptLogin());
    }

    public final void attemptLogin() {

        // The URL is rebuilt on every attempt; a base value "B" yields "B/login.php".
        String baseUrl = StringEncryptionUtil.decrypt(NativeUtils.getWebsiteURL());
        String LOGIN_URL = baseUrl+"/login.php";

        String username = usernameField.getText().toString().trim();
        // Both fields are trimmed, so spaces at either end of the password are neither sent nor
        // stored.
        String password = passwordField.getText().toString().trim();

        // This check comes before the dialog is shown, so an empty field never leaves the dialog
        // open.
        if (username.isEmpty() || password.isEmpty()) {
            Toast.makeText(this, "Please fill in all fields", Toast.LENGTH_SHORT).show();
            return;
        }


        try {
            JSONObject postData = new JSONObject();
            postData.put("username", username);
            postData.put("password", password);

            progressDialog.show(); // Show loading spinner

            // Create Volley request
            JsonObjectRequest request = new JsonObjectRequest(
                    Request.Method.POST,
                    LOGIN_URL,
                    postData,
                    response -> handleLoginResponse(password,response),
                    this::handleLoginError) {

                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> headers = new HashMap<>();
                    String apiKey = StringEncryptionUtil.decrypt(NativeUtils.getApiKey());
                    headers.put("API-Key", apiKey); // Embed API key
                    return headers;
                }
            };

            // Add the request to the queue
            RequestQueueProvider.getRequestQueue(this).add(request);


        } catch (Exception e) {
            // The dialog may already be showing if queueing failed after show(), so it is
            // dismissed here as well.
            progressDialog.dismiss(); // Hide spinner
            e.printStackTrace();
            Toast.makeText(this, "Request error", Toast.LENGTH_SHORT).show();
        }
    }


    public final void handleLoginResponse(String password,JSONObject response) {
        try {
            // Success is judged by the presence of "message", not its value; "token" must also be
            // present, or getString throws and nothing is saved.
            if (response.has("message")) {
                String token = response.getString("token");

                // Store properly as int
                if (response.has("user_id")) {
                    int userId = response.getInt("user_id");
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt("user_id",userId); // ✅ store int as int
                    editor.putString("password",password); // store password
                    editor.apply();
                }

                // Save login state and token
                SharedPreferences.Editor editor = prefs.edit();
                // These are the two keys onCreate checks on the next launch to try automatic
                // sign-in.
                editor.putBoolean("remember_me", true);
                editor.putString("token", token);
                editor.apply();

                openMainActivity();
                Toast.makeText(LoginPage.this, "Login Successful", Toast.LENGTH_SHORT).show();

            } else if (response.has("error")) {
                String errorMessage = response.getString("error");
                Toast.makeText(LoginPage.this, errorMessage, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(LoginPage.this, "Response parsing error", Toast.LENGTH_SHORT).show();
        } finally {
            // Runs on every path, including parse failures, so the non-cancelable dialog cannot
            // stay stuck.
            progressDialog.dismiss(); // ✅ Always hide progress dialog
        }
    }

    public final void handleLoginError(VolleyError error) {
        // Check for response details
        if (error.networkResponse != null) {
            // The raw body is decoded with the platform default charset and shown first, followed
            // by the generic network message.
            String responseBody = new String(error.networkResponse.data); // Raw response body
            Toast.makeText(LoginPage.this, responseBody, Toast.LENGTH_SHORT).show();
        }

        Toast.makeText(LoginPage.this, "Please check your network or try again.", Toast.LENGTH_SHORT).show();
        progressDialog.dismiss();
    }


    public final void openMainActivity() {
        Intent intent = new Intent(LoginPage.this, MainActivity.class);
        startActivity(intent);
        // Finishing removes the login screen from the back stack, so Back from MainActivity does
        // not return here.
        finish();
    }


    /**
     * If a put fails, the exception is only logged and the request is still sent with whatever
     * fields were added.
     */
    public final void validateToken(String token) {

        String baseUrl = StringEncryptionUtil.decrypt(NativeUtils.getWebsiteURL());
        String VALIDATE_URL = baseUrl+"/validate_token.php";


        JSONObject postData = new JSONObject();
        try {
            postData.put("token", token);
            String apiKey = StringEncryptionUtil.decrypt(NativeUtils.getApiKey());
            // The key goes in the body and again in a header named "API_KEY" below, while
            // attemptLogin uses "API-Key".
            postData.put("api_key", apiKey);
        } catch (Exception e) {
            e.printStackTrace();
        }

        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.POST,
                VALIDATE_URL,
                postData,
                this::handleTokenValidation,
                this::handleTokenError
        ){
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json");
                String apiKey = StringEncryptionUtil.decrypt(NativeUtils.getApiKey());
                headers.put("API_KEY",apiKey);
                return headers;
            }
        };

        RequestQueueProvider.getRequestQueue(this).add(request);
    }


    public final void handleTokenValidation(JSONObject response) {
        try {
            // A missing or false "valid" counts as invalid; a non-boolean value makes getBoolean
            // throw, which is only logged, so the session stays saved.
            if (response.has("valid") && response.getBoolean("valid")) {
                // Token valid, redirect to MainActivity
                openMainActivity();
            } else {
                // Token invalid, stay on LoginPage
                clearSavedSession();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void handleTokenError(VolleyError error) {
        // Handle error appropriately
        Toast.makeText(LoginPage.this, "Token Validation failed. Please log in again", Toast.LENGTH_SHORT).show();
        // The toast is followed by a wipe of the whole preferences file, not just the token.
        clearSavedSession();
    }

    public final void clearSavedSession() {
        SharedPreferences.Editor editor = prefs.edit();
        // clear() removes every key in "MyAppPrefs", including "user_id" and the stored password
        // that MainActivity reads.
        editor.clear();
        editor.apply();
    }


}
