package za.co.evmevex.bullhorn_android.network;

import android.content.Context;

import com.android.volley.NoConnectionError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

import za.co.evmevex.bullhorn_android.R;

/**
 * Turns a Volley error into the message that a user reads.
 */
public class VolleyErrorHelper {

    public static String getMessage(VolleyError error, Context context) {
        if (error instanceof NoConnectionError) {
            return context.getString(R.string.no_internet);
        }
        if (error instanceof TimeoutError) {
            return context.getString(R.string.server_timeout);
        }
        if (error instanceof ServerError && error.networkResponse != null
                && error.networkResponse.data != null) {
            try {
                // A server error whose body carries the API's error_string shows that string.
                return new JSONObject(new String(error.networkResponse.data, StandardCharsets.UTF_8))
                        .getString("error_string");
            } catch (JSONException e) {
                // not the API's error body: fall through to the generic message
            }
        }
        return context.getString(R.string.generic_error);
    }
}
