/*
 * Holds one Volley request queue that every caller shares, built on first use.
 */
package network;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * The one Volley queue the screens share.
 */
public final class RequestQueueProvider {
    private static RequestQueue queue;

    /**
     * synchronized keeps concurrent first calls from creating two queues. The application context
     * lets the queue outlive any screen.
     */
    public static synchronized RequestQueue getRequestQueue(Context context) {
        if (queue == null) {
            queue = Volley.newRequestQueue(context.getApplicationContext());
        }
        return queue;
    }
}
