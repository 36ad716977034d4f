/*
 * Runs first-time registration of a mobile number against the app's server. onCreate either
 * forwards straight to the inbox when a user id is already stored, or wires the number field,
 * register button and a receiver for the token broadcast. onResume starts
 * RegistrationIntentService when no token is stored under "gcm_reg_id", and listens for
 * "registration_complete" until onPause. A valid tap normalises the number and posts it with the
 * token through bullhorn.apiInterface. The Volley callbacks below store the returned number and
 * date, then open PinActivity, or show an error dialog.
 */
package za.co.evmevex.bullhorn_android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

import za.co.evmevex.bullhorn_android.network.VolleyErrorHelper;

public class RegisterActivity extends Activity implements Response.Listener<JSONObject>, Response.ErrorListener {

    private String TAG = "RegisterActivity";
    /**
     * Request code handed to the Play Services error dialog so its result can be matched to this
     * screen.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    private static final int MY_PERMISSIONS_REQUEST_READ_CONTACTS = 1;
    private EditText edtMobile;
    private ImageButton btnRegister;
    /**
     * Holds only the most recently shown dialog, since each showProgressDialog call replaces it;
     * dismissProgressDialog acts on that one.
     */
    public ProgressDialog progressDialog;
    private Context context;
    private BullhornApp bullhorn;
    private BroadcastReceiver broadcastReceiver;
    /**
     * Set when the token failure dialog is shown by the receiver.
     */
    public boolean GCMTokenErrorShowing = false;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so Calligraphy can apply its fonts to this activity's views.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        this.context = this;
        // The application object gives access to apiInterface, which makes the server call.
        this.bullhorn = (BullhornApp) this.getApplicationContext();

        /*
        *  Check to see if there is a valid user id
        *  If there is, go to InboxActivity
        * */

        String userId = PreferenceManager.getDefaultSharedPreferences(this).getString("user_id", "");

        // An empty value, the default when no id is stored, means not registered; otherwise the
        // activity finishes and the form below is never set up.
        if(!userId.equalsIgnoreCase("")) {
            goInbox();
        } else {

            // Else do the standard thing

            // Input mobile number
            edtMobile = (EditText)findViewById(R.id.edt_register_number);
            // Restrict length to 11
            InputFilter filters = new InputFilter() {
                @Override
                public CharSequence filter(CharSequence charSequence, int i, int i1, Spanned spanned, int i2, int i3) {
                    // Any new input is rejected once the field already holds 11 characters;
                    // returning null keeps the typed text as is.
                    if (spanned.length() == 11) {
                        return "";
                    }
                    // don't change what already have
                    return null;
                }
            };
            edtMobile.setFilters(new InputFilter[] { filters });

            // Register button
            btnRegister = (ImageButton) findViewById(R.id.btn_register);

            // Action register
            btnRegister.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    String mobileNumber = String.valueOf(edtMobile.getText());

                    // Empty text fails the digits-only regex, so registerMobileNumber always
                    // receives a non-empty, all-digit string of at most 11 characters.
                    if(!mobileNumber.matches("[0-9]+") || mobileNumber.length() > 11) {
                        // error
                        new AlertDialog.Builder(context)
                                .setTitle("Register Error")
                                .setMessage("The number you entered is invalid.")
                                .setNeutralButton("Close", null).show();
                    } else {
                        // everything is fine
                        registerMobileNumber();
                    }
                }
            });

            // hide keyboard if user clicks away from EditText
            edtMobile.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean b) {
                    if (!b) {
                        // Runs when the field loses focus, so the soft keyboard closes when the
                        // user moves elsewhere.
                        hideKeyboard(view);
                    }
                }
            });

            // Fires when the "registration_complete" broadcast arrives; it closes the progress
            // dialog from onResume, then reads the flag to decide whether to fail.
            broadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    dismissProgressDialog();

                    // Reads the "sent_token_to_server" preference, which defaults to false when it
                    // has never been written.
                    boolean isTokenSet = PreferenceManager.getDefaultSharedPreferences(context)
                            .getBoolean("sent_token_to_server", false);

                    if(!isTokenSet) {
                        Log.e(TAG, "Token was not set. Terminating.");
                        new AlertDialog.Builder(RegisterActivity.this.context)
                                .setTitle("GCM Register Error")
                                .setMessage("We could not register your device on GCM. PYour device may not support push notifications.")
                                .setNeutralButton("Close", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        // Closing the failure dialog ends the activity, since
                                        // registration can't go on without a token.
                                        finish();
                                    }
                                })
                                .show();

                        GCMTokenErrorShowing = true;
                    }
                }
            };

        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Clears any progress dialog left from before the activity was paused.
        dismissProgressDialog();

        /*
        *  Check if we have a GCM Token
        * */

        SharedPreferences shPref = PreferenceManager.getDefaultSharedPreferences(this);

        // The default "null" string stands for a missing token; an empty value is treated the same
        // way.
        String tkn = shPref.getString("gcm_reg_id", "null");
        // checkPlayServices runs only when the token is missing, and short-circuiting stops the
        // service from starting if it returns false.
        if ((tkn.equalsIgnoreCase("null") || tkn.equalsIgnoreCase("")) && checkPlayServices()) {
            showProgressDialog("Registering your device. Please wait...");
            // The progress dialog stays up until the receiver is called.
            startService(new Intent(this, RegistrationIntentService.class));
        }

        /*
        *  Catch the token complete broadcast
        **/

        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver,
                new IntentFilter("registration_complete"));

    }

    @Override
    protected void onPause() {
        // Unregistering here pairs with the registration in onResume, so broadcasts are handled
        // only while the activity is in the foreground.
        LocalBroadcastManager.getInstance(this)
                .unregisterReceiver(broadcastReceiver);
        super.onPause();
    }

    private void registerMobileNumber() {
        String msisdn = String.valueOf(edtMobile.getText());

        // A 10-digit number with a leading 0 becomes "+27" plus the rest, e.g. "0123456789"
        // becomes "+27123456789"; an 11-digit number starting with 2 just gets "+" in front. Any
        // other digit string is sent unchanged. charAt(0) can't fail because the click handler
        // rejects empty input.
        if (msisdn.charAt(0) == '0' && msisdn.length() == 10) {
            // assume numbers start with '0'
            msisdn = "+27" + msisdn.substring(1, msisdn.length());
        } else if (msisdn.charAt(0) == '2' && msisdn.length() == 11) {
            // assume numbers start with '2'
            // user probably omitted '+'
            msisdn = "+" + msisdn;
        }

        /*
        *  Grab the GCM token first
        **/

        SharedPreferences shPref = PreferenceManager.getDefaultSharedPreferences(this);

        String tkn = shPref.getString("gcm_reg_id", "null");

        /*
        *  If there is no token, show an error and do not call the server
        **/

        showProgressDialog("Registering your number. Please wait...");

        // The dialog shown just above is dismissed at once here, so the user sees only the error.
        if(tkn.equalsIgnoreCase("null") || tkn.equalsIgnoreCase("")) {
            dismissProgressDialog();
            new AlertDialog.Builder(context)
                    .setTitle("Register Error")
                    .setMessage("We could not register a GCM token for your device. Check your internet connection.")
                    .setNeutralButton("Close", null).show();
        } else { // Put the call in here so we dont register a null token

            /*
            *  Create an HashMap to hold the POST values
            **/

            HashMap<String, String> params = new HashMap<String, String>();
            // The server receives the normalised number and the stored token as POST values.
            params.put("msisdn", msisdn);
            params.put("gcm_reg_id", tkn);

            // This activity is both the success and the error listener, so the reply ends in
            // onResponse or onErrorResponse.
            bullhorn.apiInterface.makeCall("register", params, this, this);
        }
    }

    public void goPin() {
        startActivity(new Intent(this, PinActivity.class));
        // Finishing removes this screen from the back stack, so Back doesn't return to
        // registration.
        finish();
    }

    public void goInbox() {
        startActivity(new Intent(this, InboxActivity.class));
        finish();
    }

    private void showProgressDialog( String message ) {
        // Not cancelable, so the user can't dismiss it while a request or token registration is in
        // progress.
        progressDialog = new ProgressDialog( context, R.style.Theme_MyDialog );
        progressDialog.setCancelable(false);
        progressDialog.setMessage( message );
        progressDialog.show();
    }

    private void dismissProgressDialog() {
        // Guards the case where no dialog has been shown yet, as in the first onResume.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * Check the device to make sure it has the Google Play Services APK. If
     * it doesn't, display a dialog that allows users to download the APK from
     * the Google Play Store or enable it in the device's system settings.
     */
    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        // Returns true only when Play Services report SUCCESS; every other code returns false
        // after showing a dialog.
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                // Recoverable codes get the library's own dialog, which lets the user install or
                // enable Play Services.
                GooglePlayServicesUtil.getErrorDialog(resultCode, this,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.e(TAG, "This device is not supported.");

                AlertDialog.Builder builder = new AlertDialog.Builder(context);

                builder.setTitle("GCM Register Error");
                builder.setMessage("Your device does not support push notifications and will not receive messages.");
                builder.setNeutralButton("Close", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // An unsupported device gets an alert whose Close button ends the
                        // activity.
                        finish();
                    }
                });

                builder.show();

            }
            return false;
        }
        return true;
    }

    public void hideKeyboard(View view) {
        InputMethodManager imm =
                (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the window token of the view that lost focus to close the soft keyboard.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /*
     *  Implement Volley Response Listeners
     **/
     @Override
     public void onResponse( JSONObject response ) {
        try {
            Log.d( TAG, "Volley response is: " + response.toString(4) );

            // A reply missing "success", "request", "msisdn", "register_date" or "error_string"
            // where read throws JSONException and falls to the generic error below.
            boolean success = response.getBoolean("success");
            String request = response.getString("request");

            if(success && request.equalsIgnoreCase("register") ) {

                SharedPreferences shPref = PreferenceManager.getDefaultSharedPreferences(this);

                String msisdn = response.getString("msisdn");
                // These two values are what SettingsActivity later shows and sends as the user's
                // number.
                shPref.edit().putString("user_msisdn", msisdn).apply();
                String regDate = response.getString("register_date");
                shPref.edit().putString("registered_at", regDate).apply();

                dismissProgressDialog();
                goPin();

            } else {

                dismissProgressDialog();

                // Any failed or non-"register" reply is shown with the server's own error text.
                String errorString = response.getString("error_string");

                    new AlertDialog.Builder(context)
                            .setTitle("Register Error")
                            .setMessage(errorString)
                            .setNeutralButton("Close", null).show();
            }

        } catch (JSONException e) {
            e.printStackTrace();

            dismissProgressDialog();

            new AlertDialog.Builder(context)
                    .setTitle("Register Error")
                    .setMessage(context.getResources().getString(R.string.generic_error))
                    .setNeutralButton("Close", null).show();
        }
    }

    @Override
    public void onErrorResponse( VolleyError error ) {
            // Logs the error before turning it into a user message.
            VolleyLog.e("Error: ", error.getMessage());
            VolleyLog.e("Error Type: ", error.getCause());
            VolleyLog.e("Error Stack Trace: ", error.getLocalizedMessage());

            dismissProgressDialog();

            // show generic response based on volley error
            String errorString = VolleyErrorHelper.getMessage(error, this.context);
                // VolleyErrorHelper maps the Volley error type to the text shown here.
                new AlertDialog.Builder(context)
                        .setTitle("Register Error")
                        .setMessage(errorString)
                        .setNeutralButton("Close", null).show();
    }
}
