/*
 * Lets the user pick one of three payment methods, shows the receiving number for each, copies it
 * to the clipboard and sends a transaction id to the server for verification. The numbers come
 * from two sources: a network loader whose first result is written to a local repository on a
 * background thread, and an observer on that repository that fills the number fields whenever a
 * stored row appears. A verify click goes through verifyPayment, which checks that the chosen card
 * matches the button, then submitVerification, which posts JSON whose reply reaches
 * handleVerifyResponse or handleVerifyError. selectedMethod is shared state set by the card
 * listeners and read at verification time.
 */
package com.velbeto.wizztour.Activity;

import network.RequestQueueProvider;

import com.velbeto.wizztour.R;

import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.lifecycle.Observer;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.textfield.TextInputEditText;
import com.velbeto.encryptlib.StringEncryptionUtil;
import com.velbeto.wizztour.Model.NativeUtils;
import com.velbeto.wizztour.Model.PaymentDatabase;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import data.PaymentEntity;
import data.PaymentInstructionsLoader;
import data.PaymentRepository;

public class AddMoneyPage extends AppCompatActivity {

    //=================================Main Layout===============================================
    public LinearLayout bkashLayout, nagadLayout, rocketLayout;
    /**
     * All six are CardViews that act as buttons through listeners set in bindVerifyButtons and
     * bindCopyButtons, not through layout onClick attributes.
     */
    public CardView bkashVerifyButton, nagadVerifyButton, rocketVerifyButton, bkashCopyButton, nagadCopyButton, rocketCopyButton;
    public TextView bkashNumberText, nagadNumberText, rocketNumberText;
    public MaterialCardView bkashMethodCard, rocketMethodCard, nagadMethodCard;
    public String currentDate, currentTime;

    //=================================Toolbar===================================================
    public Toolbar toolbar;

    //=================================Copy Number===============================================
    public ClipboardManager clipboardManager;
    /**
     * Replaced on every copy, so it only ever holds the most recently copied number.
     */
    public ClipData clipData;

    //=================================User===================================================
    public String selectedMethod = null;
    public SharedPreferences sharedPreferences;
    /**
     * Read once in onCreate and sent in the body of each verification request alongside the user
     * id.
     */
    public String password;
    /**
     * -1 when no user id was saved; that value is still sent, because nothing here checks it.
     */
    public int userId;
    public PaymentRepository paymentRepository;
    public PaymentDatabase paymentDatabase;
    public ProgressDialog progressDialog;
    /**
     * Built once when the activity object is created, by appending the script path to the base URL
     * returned from StringEncryptionUtil.decrypt.
     */
    public String verifyUrl = StringEncryptionUtil.decrypt(NativeUtils.getWebsiteURL()) + "/addmoneyauto.php";

    //=================================Input layout===============================================

    public TextInputEditText bkashTxnIdInput, bkashExtraInput, nagadTxnIdInput, nagadExtraInput, rocketTxnIdInput, rocketExtraInput;

    //=================================DateTime===================================================
    public Calendar calendar;

    public SimpleDateFormat dateFormat;
    public SimpleDateFormat timeFormat;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_add_money_page);

        // Non-cancellable, so the dialog stays up until a validation branch or a verification
        // handler dismisses it.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Verifying ....");
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);

        sharedPreferences = getSharedPreferences("MyAppPrefs", MODE_PRIVATE);
        userId = sharedPreferences.getInt("user_id", -1);
        password = sharedPreferences.getString("password", "");


        // The same repository is written by the loader callback and observed for display, so both
        // paths share one store.
        paymentDatabase = PaymentDatabase.getInstance(this);
        paymentRepository = paymentDatabase.paymentRepository();

        //=================================Copy Number===============================================
        clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        bkashCopyButton = findViewById(R.id.bkash_copy_button);
        nagadCopyButton = findViewById(R.id.nagad_copy_button);
        rocketCopyButton = findViewById(R.id.rocket_copy_button);



        //=================================Main Layout===================================================
        bkashMethodCard = findViewById(R.id.bkash_method_card);
        rocketMethodCard = findViewById(R.id.rocket_method_card);
        nagadMethodCard = findViewById(R.id.nagad_method_card);

        //=================================Visibility Handle===================================================
        bkashLayout = findViewById(R.id.bkash_layout);
        nagadLayout = findViewById(R.id.nagad_layout);
        rocketLayout = findViewById(R.id.rocket_layout);

        //=================================Method Chooser View===================================================

        bkashVerifyButton = findViewById(R.id.bkash_verify_button);
        nagadVerifyButton = findViewById(R.id.nagad_verify_button);
        rocketVerifyButton = findViewById(R.id.rocket_verify_button);

        //=================================Method Numbers View===================================================

        bkashNumberText = findViewById(R.id.bkash_number_text);
        nagadNumberText = findViewById(R.id.nagad_number_text);
        rocketNumberText = findViewById(R.id.rocket_number_text);

        //=================================Method Transaction Id===================================================

        bkashTxnIdInput = findViewById(R.id.bkash_txn_id_input);
        bkashExtraInput = findViewById(R.id.bkash_extra_input);
        nagadTxnIdInput = findViewById(R.id.nagad_txn_id_input);
        nagadExtraInput = findViewById(R.id.nagad_extra_input);
        rocketTxnIdInput = findViewById(R.id.rocket_txn_id_input);
        rocketExtraInput = findViewById(R.id.rocket_extra_input);


        // These calls must stay after every findViewById above, because each one dereferences the
        // view fields immediately.
        loadPaymentInstructions();
        bindCopyButtons();
        bindVerifyButtons();
        bindMethodSelectors();

    }
    /**
     * Each card sets selectedMethod to the same string its verify button later passes ("bkash",
     * "ROCKET", "Nagad"), checks only itself and shows only its own input layout. Until a card is
     * tapped, selectedMethod stays null and verification is refused.
     */
    public final void bindMethodSelectors() {
        bkashMethodCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set the selected method to "bkash"
                 selectedMethod = "bkash";
                bkashMethodCard.setChecked(true);
                rocketMethodCard.setChecked(false);
                nagadMethodCard.setChecked(false);

                // Show appropriate view, hide others
                bkashLayout.setVisibility(View.VISIBLE);
                rocketLayout.setVisibility(View.GONE);
                nagadLayout.setVisibility(View.GONE);
            }
        });

        rocketMethodCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set the selected method to "ROCKET"
                 selectedMethod = "ROCKET";
                rocketMethodCard.setChecked(true);
                bkashMethodCard.setChecked(false);
                nagadMethodCard.setChecked(false);

                // Show appropriate view, hide others
                rocketLayout.setVisibility(View.VISIBLE);
                bkashLayout.setVisibility(View.GONE);
                nagadLayout.setVisibility(View.GONE);
            }
        });

        nagadMethodCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set the selected method to "Nagad"
                 selectedMethod = "Nagad";
                nagadMethodCard.setChecked(true);
                rocketMethodCard.setChecked(false);
                bkashMethodCard.setChecked(false);

                // Show appropriate view, hide others
                nagadLayout.setVisibility(View.VISIBLE);
                bkashLayout.setVisibility(View.GONE);
                rocketLayout.setVisibility(View.GONE);
            }
        });
    }


    /**
     * Shows numbers from the network callback and from the stored row. A successful fetch also
     * replaces the stored row, which in turn triggers the observer below with the same values.
     */
    public final void loadPaymentInstructions() {
        // Fetch data from network
        PaymentInstructionsLoader.load(this, new PaymentInstructionsLoader.InstructionsCallback() {
            @Override
            public void onSuccess(JSONArray instructionsArray) {
                            try {
                                // An empty array leaves the text views as they are, and no row is
                                // saved.
                                if (instructionsArray.length() > 0) {
                                    // Only the first item is used
                                    JSONObject instruction = instructionsArray.getJSONObject(0);
                                    // getString throws when a key is absent, which jumps to the
                                    // catch: numbers already set stay on screen, but nothing is
                                    // saved.
                                    String bkashNumber = instruction.getString("bkash_number");
                                    bkashNumberText.setText(bkashNumber);
                                    String nagadNumber = instruction.getString("nagad_number");
                                    nagadNumberText.setText(nagadNumber);
                                    String rocketNumber = instruction.getString("rocket_number");
                                    rocketNumberText.setText(rocketNumber);

                                    // Additional fields stored with the numbers
                                    String addMoney = instruction.getString("addmoney");
                                    String roomId = instruction.getString("roomid");
                                    String matchJoin = instruction.getString("matchjoin");

                                    // Save the new data to local storage
                                    PaymentEntity newEntity = new PaymentEntity(bkashNumber, nagadNumber, rocketNumber, addMoney, roomId, matchJoin);
                                    // The delete and insert run on a new thread so the database
                                    // work stays off the main thread.
                                    new Thread(() -> saveInstructions(newEntity)).start();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
            }

            // Failures are ignored; whatever the observer filled from storage stays on screen.
            @Override
            public void onError(String errorMessage) {
            }

            // Clears first so that the new entity replaces any earlier instructions instead of
            // adding to them.
            public final void saveInstructions(PaymentEntity paymentEntity) {
                // Clear old data

                paymentRepository.deleteAll();

                paymentRepository.insert(paymentEntity);
            }
        });

        // Bound to this activity's lifecycle. It fires for an already stored row, which can show
        // numbers before or without the network reply, and again after saveInstructions inserts a
        // row.
        paymentRepository.getApi().observe(this, new Observer<PaymentEntity>() {
            @Override
            public void onChanged(PaymentEntity paymentEntity) {
                // A null value, such as when nothing is stored yet, leaves the current text
                // untouched.
                if (paymentEntity != null) {
                    // Use the stored data
                    bkashNumberText.setText(paymentEntity.bkashNumber);
                    nagadNumberText.setText(paymentEntity.nagadNumber);
                    rocketNumberText.setText(paymentEntity.rocketNumber);
                }
            }
        });
    }

    /**
     * Copies exactly what the text view shows, so a copy made before any number has loaded copies
     * the layout's initial text.
     */
    public final void copyToClipboard(String text) {
        clipData = ClipData.newPlainText("text", text);
        clipboardManager.setPrimaryClip(clipData);

        Toast.makeText(this,"Copied",Toast.LENGTH_SHORT).show();
    }

    public final void copyBkashNumber(View view) {
        copyToClipboard(bkashNumberText.getText().toString());
    }

    public final void copyNagadNumber(View view) {
        copyToClipboard(nagadNumberText.getText().toString());
    }

    public final void copyRocketNumber(View view) {
        copyToClipboard(rocketNumberText.getText().toString());
    }

    public final void verifyBkashPayment(View view) {
        String enteredTxnId = bkashTxnIdInput.getText().toString().trim();
        verifyPayment("bkash", enteredTxnId);
    }

    public final void verifyNagadPayment(View view) {
        String enteredTxnId = nagadTxnIdInput.getText().toString().trim();
        verifyPayment("Nagad", enteredTxnId);
    }

    public final void verifyRocketPayment(View view) {
        String enteredTxnId = rocketTxnIdInput.getText().toString().trim();
        verifyPayment("ROCKET", enteredTxnId);
    }


    /**
     * The dialog is shown first and dismissed in each early return. For example, with "ROCKET"
     * selected, tapping the bkash verify button compares "ROCKET" with "bkash", fails and shows
     * the mismatch toast. Comparison ignores case, so "rocket" would still match. The transaction
     * id is not checked, so an empty one is still submitted.
     */
    public final void verifyPayment(String verificationMethod, String enteredTxnId) {
        progressDialog.show();
        if (selectedMethod == null) { // No method selected yet

            progressDialog.dismiss();
            Toast.makeText(AddMoneyPage.this,"Please select a payment method.",Toast.LENGTH_SHORT).show();

            return;
        }
        if (!selectedMethod.equalsIgnoreCase(verificationMethod)) {
            progressDialog.dismiss();
            Toast.makeText(AddMoneyPage.this,"Selected method does not match. Please select the correct payment method.",Toast.LENGTH_SHORT).show();

            return;
        }

        submitVerification(userId, enteredTxnId, verificationMethod);
    }
    /**
     * If building the body throws, the error is only printed and the request is still sent with
     * whatever fields were set before the failure.
     */
    public final void submitVerification(int userId, String txnId, String method) {
        JSONObject postData = new JSONObject();
        try {
            postData.put("user_id", userId);
            postData.put("txnid", txnId);
            postData.put("method", method);
            postData.put("password", password);
        } catch (Exception e) {
            e.printStackTrace();
        }

        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.POST,
                verifyUrl,
                postData,
                this::handleVerifyResponse,
                this::handleVerifyError
        ) {
            // Headers are built per request, so the API key is fetched and passed through
            // StringEncryptionUtil.decrypt each time a request is sent.
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("API-Key", StringEncryptionUtil.decrypt(NativeUtils.getApiKey()));
                headers.put("Content-Type", "application/json");
                return headers;
            }
        };

        // The request is queued asynchronously; Volley delivers the reply to one of the two
        // handlers on the main thread.
        RequestQueueProvider.getRequestQueue(this).add(request);
    }

    /**
     * Only the presence of the "success" or "error" key is checked, not its value. A reply with
     * neither key shows nothing. The finally block dismisses the dialog on every path.
     */
    public final void handleVerifyResponse(JSONObject response) {
        try {
            if (response.has("success")) {
                Toast.makeText(AddMoneyPage.this, "Successfully Added Your Money", Toast.LENGTH_SHORT).show();
                // Closes the page only on success, so after an error the user can correct the id
                // and retry.
                finish();
            } else if (response.has("error")) {
                Toast.makeText(AddMoneyPage.this, "ভুল ট্রানজেকশন নাম্বার অথবা আপনার আপনার টাকা পাঠানো সফল হইনি", Toast.LENGTH_SHORT).show();

            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(AddMoneyPage.this, "Parsing error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
        finally {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }

    public final void handleVerifyError(VolleyError error) {

        String errorMessage = "Unknown Error";
        // networkResponse is null when no HTTP reply arrived, for example on a timeout, which
        // leaves "Unknown Error". Otherwise the raw body bytes are shown using the platform
        // default charset.
        if (error.networkResponse != null) {
            // Show the server's response body
            errorMessage = new String(error.networkResponse.data);
        }
        Toast.makeText(AddMoneyPage.this, errorMessage, Toast.LENGTH_LONG).show();
        progressDialog.dismiss();

    }

    public final void bindCopyButtons() {
        bkashCopyButton.setOnClickListener(view -> this.copyBkashNumber(view));
        nagadCopyButton.setOnClickListener(view -> this.copyNagadNumber(view));
        rocketCopyButton.setOnClickListener(view -> this.copyRocketNumber(view));

    }
    public final void bindVerifyButtons() {
        bkashVerifyButton.setOnClickListener(view -> this.verifyBkashPayment(view));
        nagadVerifyButton.setOnClickListener(view -> this.verifyNagadPayment(view));
        rocketVerifyButton.setOnClickListener(view -> this.verifyRocketPayment(view));


    }

    /**
     * Posts the method, transaction id, amount and the fixed type "AddMoney" to a different script
     * than verification. Unlike submitVerification, it returns without sending if the body cannot
     * be built.
     */
    public final void submitAddMoneyRequest(String method, String transactionId, int amount) {
        String url = StringEncryptionUtil.decrypt(NativeUtils.getWebsiteURL())+"/addmoney_request.php";

        JSONObject postData = new JSONObject();
        try {
            postData.put("user_id", userId);
            postData.put("amount", amount);
            postData.put("txnid", transactionId);
            postData.put("method", method);
            postData.put("type", "AddMoney");
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "Error creating request data", Toast.LENGTH_SHORT).show();
            return;
        }

        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.POST,
                url,
                postData,
                this::handleAddMoneyResponse,
                this::handleAddMoneyError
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
     * optBoolean defaults to false, so a reply without "success" takes the error branch. optString
     * yields "" for missing keys, so such a reply shows just "Error: ".
     */
    public final void handleAddMoneyResponse(JSONObject response) {
        boolean success = response.optBoolean("success", false);
        String message = response.optString("message");
        String error = response.optString("error");

        if (success) {
            Toast.makeText(this, "Request submitted successfully: " + message, Toast.LENGTH_SHORT).show();
            progressDialog.dismiss();
        } else {
            Toast.makeText(this, "Error: " + error, Toast.LENGTH_LONG).show();
            progressDialog.dismiss();
        }
    }

    /**
     * Shows Volley's exception message in a long toast.
     */
    public final void handleAddMoneyError(VolleyError error) {
        Toast.makeText(this, "Network error: " + error.getMessage(), Toast.LENGTH_LONG).show();
    }
}
