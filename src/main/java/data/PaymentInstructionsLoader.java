/*
 * Fetches the payment instructions from the server.
 */
package data;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.velbeto.encryptlib.StringEncryptionUtil;
import com.velbeto.wizztour.Model.NativeUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

import network.RequestQueueProvider;

/**
 * Fetches the payment numbers (bKash, Nagad, Rocket) and their notes from the server.
 */
public final class PaymentInstructionsLoader {

    /**
     * Each load ends in exactly one of these two calls, whether the request succeeds or fails.
     */
    public interface InstructionsCallback {
        void onSuccess(JSONArray instructionsArray);

        void onError(String errorMessage);
    }

    public static void load(Context context, InstructionsCallback callback) {
        // Appends the endpoint path to the decrypted base address.
        String url = StringEncryptionUtil.decrypt(NativeUtils.getWebsiteURL()) + "/get_payment_instructions.php";
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null,
                response -> {
                    // optJSONArray returns null when "instructions" is missing or is not an array.
                    // That case reports the server's "error" text, or the fallback when there is
                    // none.
                    JSONArray instructions = response.optJSONArray("instructions");
                    if (instructions != null) {
                        callback.onSuccess(instructions);
                    } else {
                        callback.onError(response.optString("error", "No payment instructions"));
                    }
                },
                error -> callback.onError(String.valueOf(error.getMessage()))
        ) {
            @Override
            public Map<String, String> getHeaders() {
                // Volley calls this when it sends the request, so the key is decrypted per
                // request.
                Map<String, String> headers = new HashMap<>();
                headers.put("API-Key", StringEncryptionUtil.decrypt(NativeUtils.getApiKey()));
                return headers;
            }
        };
        // Volley delivers the listeners on the main thread, so callbacks may touch views.
        RequestQueueProvider.getRequestQueue(context).add(request);
    }
}
