/*
 * Runs the app against servers that fail, and checks the alert text the user sees. It also checks
 * VolleyErrorHelper's mapping directly. It relies on WithApiStandIn for phone, prefs, server, app
 * and the helpers signUp, register, latestAlert and alertMessage.
 */
package za.co.evmevex.bullhorn_android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.android.volley.NetworkResponse;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

import za.co.evmevex.bullhorn_android.network.VolleyErrorHelper;

public class ErrorPathsTest extends WithApiStandIn {

    @Test
    public void serverDownShowsNoConnection() throws Exception {
        signUp();
        // A known sync mark is stored first, so the test can check that a failed sync leaves it
        // unchanged.
        prefs.edit().putString("last_sync_date", "2026-12-01 10:00:00").apply();
        // With the server stopped before launch, the inbox's sync request cannot connect, and
        // VolleyErrorHelper maps the error to the no_internet string.
        server.stop();
        phone.launch();

        assertEquals("Inbox Error", shadowOf(latestAlert()).getTitle().toString());
        assertEquals(app.getString(R.string.no_internet), alertMessage());
        assertEquals("2026-12-01 10:00:00", prefs.getString("last_sync_date", ""));
    }

    @Test
    public void replyWithoutItsFieldsShowsGenericError() throws Exception {
        // Port 0 lets the system pick a free port, and the server listens on loopback only.
        HttpServer broken = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        broken.createContext("/", exchange -> {
            // The reply says success but carries none of the fields that registering expects,
            // which should lead to the generic error.
            byte[] body = "{\"success\":true,\"request\":\"register\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        broken.start();
        try {
            phone.launch();
            // This is switched after launch, and ApiInterface reads API_URL on each call, so only
            // the register call reaches this server.
            BullhornApp.API_URL = "http://127.0.0.1:" + broken.getAddress().getPort() + "/api_v2";
            register("0821234567");
            assertEquals(app.getString(R.string.generic_error), alertMessage());
        } finally {
            // Stopping in finally frees the port even when an assertion fails; 0 means no wait for
            // open exchanges.
            broken.stop(0);
        }
    }

    @Test
    public void volleyErrorMessages() {
        byte[] apiError = "{\"success\":false,\"error_string\":\"Try later\"}".getBytes(StandardCharsets.UTF_8);
        byte[] html = "<html>502</html>".getBytes(StandardCharsets.UTF_8);

        assertEquals(app.getString(R.string.server_timeout), VolleyErrorHelper.getMessage(new TimeoutError(), app));
        // A server error whose body is JSON with error_string shows that string as it is.
        assertEquals("Try later", VolleyErrorHelper.getMessage(new ServerError(new NetworkResponse(500, apiError, null, false)), app));
        // A body that is not JSON makes JSONObject throw, so the message falls through to
        // generic_error.
        assertEquals(app.getString(R.string.generic_error), VolleyErrorHelper.getMessage(new ServerError(new NetworkResponse(502, html, null, false)), app));
    }
}
