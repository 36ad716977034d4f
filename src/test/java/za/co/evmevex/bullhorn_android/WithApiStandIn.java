package za.co.evmevex.bullhorn_android;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.EditText;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import api.ApiServer;

/**
 * Runs the app under Robolectric against the API stand-in, started on a free loopback port.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class WithApiStandIn {

    protected static final String MSISDN = "+27821234567";

    protected final ByteArrayOutputStream console = new ByteArrayOutputStream();
    protected ApiServer server;
    protected BullhornApp app;
    protected SharedPreferences prefs;
    protected Phone phone;

    @Before
    public void startStandIn() throws IOException {
        // The support library keeps one LocalBroadcastManager for the process, bound to the first
        // test's application; each test's app gets its own, as on a fresh phone.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        server = new ApiServer(0, new PrintStream(console, true));
        BullhornApp.API_URL = "http://127.0.0.1:" + server.getPort() + "/api_v2";
        app = (BullhornApp) RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        phone = new Phone();
    }

    @After
    public void stopStandIn() {
        BullhornApp.volley.getRequestQueue().stop();
        server.stop();
    }

    /** The PIN of the last "SMS" that the stand-in printed. */
    protected String lastPin() {
        Matcher m = Pattern.compile("PIN is (\\d{5})").matcher(console.toString());
        String pin = null;
        while (m.find()) {
            pin = m.group(1);
        }
        return pin;
    }

    /** A call to the stand-in from outside the app. */
    protected JSONObject call(String name, String json) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL(BullhornApp.API_URL + "/" + name).openConnection();
        http.setDoOutput(true);
        try (OutputStream out = http.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        return new JSONObject(new String(http.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    /** The state that registration and the PIN screen leave: a verified subscriber with a token. */
    protected void signUp() throws Exception {
        call("register", "{\"msisdn\":\"" + MSISDN + "\",\"gcm_reg_id\":\"t1\"}");
        String userId = call("verify_pin", "{\"msisdn\":\"" + MSISDN + "\",\"pin\":\"" + lastPin() + "\"}")
            .getString("user_id");
        prefs.edit().putString("gcm_reg_id", "t1").putString("user_msisdn", MSISDN)
            .putString("registered_at", "2026-12-01 10:00:00").putString("user_id", userId).apply();
    }

    /** Types a number on the registration screen and taps Register, as a user does. */
    protected void register(String number) {
        ((EditText) phone.current().findViewById(R.id.edt_register_number)).setText(number);
        phone.current().findViewById(R.id.btn_register).performClick();
        phone.settle();
    }

    protected static AlertDialog latestAlert() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    protected static String alertMessage() {
        return shadowOf(latestAlert()).getMessage().toString();
    }
}
