package za.co.evmevex.bullhorn_android.network;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.Map;

import org.json.JSONObject;

import za.co.evmevex.bullhorn_android.BullhornApp;

/**
 * Calls the API server: each call posts its params as a JSON object to BullhornApp.API_URL + "/" +
 * name and hands the JSON reply to the listeners.
 */
public class ApiInterface {

    public ApiInterface(Context context) {
        // Nothing to keep: requests go to the queue in BullhornApp.volley.
    }

    /** A call whose reply nobody reads. */
    public void makeCall(String name, Map<String, String> params) {
        makeCall(name, params, null, null);
    }

    public void makeCall(String name, Map<String, String> params,
                         Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // API_URL is read on each call, so it can be pointed at another server at run time.
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST,
                BullhornApp.API_URL + "/" + name, new JSONObject(params), listener, errorListener);
        BullhornApp.volley.getRequestQueue().add(request);
    }
}
