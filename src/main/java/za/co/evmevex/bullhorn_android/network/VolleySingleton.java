package za.co.evmevex.bullhorn_android.network;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * Owns the app's one Volley request queue. BullhornApp creates it once and keeps it in
 * BullhornApp.volley.
 */
public class VolleySingleton {

    private final RequestQueue requestQueue;

    public VolleySingleton(Context context) {
        requestQueue = Volley.newRequestQueue(context.getApplicationContext());
    }

    public RequestQueue getRequestQueue() {
        return requestQueue;
    }
}
