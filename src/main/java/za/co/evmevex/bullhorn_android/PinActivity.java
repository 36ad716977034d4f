/*
 * Handles the PIN step of registration using the msisdn stored earlier: a five-character PIN is
 * sent to verify_pin, the user can ask for the PIN again with resend_pin, or go back to
 * registration. The resend link is disabled for five seconds when the screen opens and after each
 * resend, and a Timer and a main-thread Handler together turn it back on. A successful
 * verification stores the returned user_id and moves to the inbox. The activity is its own Volley
 * listener, and onResponse picks the branch from the reply's "request" field.
 */
package za.co.evmevex.bullhorn_android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

import za.co.evmevex.bullhorn_android.network.VolleyErrorHelper;

public class PinActivity extends Activity implements Response.Listener<JSONObject>, Response.ErrorListener {

    private Context context;
    private String TAG = "PinActivity";
    private TextView txtResendPin;
    private TextView txtReenterMobile;
    private EditText edtPin;
    private ImageButton btnPin;
    public ProgressDialog progressDialog;
    private BullhornApp bullhorn;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pin);

        context = this;

        bullhorn = (BullhornApp) getApplicationContext();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Falls back to "", in which case the label reads just "Resend PIN to ".
        String msisdn = prefs.getString(BullhornApp.SHARED_PREF_MSISDN, "");

        txtResendPin = (TextView) findViewById(R.id.pin_resend);
        txtResendPin.setText("Resend PIN to " + msisdn);
        txtReenterMobile = (TextView) findViewById(R.id.reenter_mobile);

        edtPin = (EditText) findViewById(R.id.edt_pin_number);

        btnPin = (ImageButton) findViewById(R.id.btn_pin);
        btnPin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Only the length is checked, and it must be exactly 5; "1234" or "123456" shows
                // the error dialog and sends nothing.
                if (String.valueOf(edtPin.getText()).length() == 5) {
                    verifyPinNumber();
                } else {

                    new AlertDialog.Builder(context)
                        .setTitle("Pin Error")
                        .setMessage("The pin must be 5 characters.")
                        .setNeutralButton("Close", null).show();
                }

            }
        });

        edtPin.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                // The keyboard is hidden when the PIN field loses focus.
                if (!b) {
                    hideKeyboard(view);
                }
            }
        });

        txtResendPin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resendPinSMS();
            }
        });

        txtReenterMobile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goBackToRegister();
            }
        });


        // The resend link starts disabled, so the user cannot ask for another PIN within five
        // seconds of arriving.
        tempDisableResendPINBtn();


    }

    private void tempDisableResendPINBtn() {
        // Quickly disable the text
        txtResendPin.setTextColor(getResources().getColor(R.color.text_box_color));
        txtResendPin.setClickable(false);

        // TimerTask runs on the Timer's own thread, so the view change is posted through
        // timerHandler rather than done here. The one-shot Timer is then cancelled, ending its
        // thread.
        final Timer timer = new Timer();
        // The delay is in milliseconds, so the link comes back after 5 seconds.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                enablePINBtn();
                timer.cancel();
            }
        }, 5000);

    }

    /**
     * Created during construction with no Looper given, so it posts to the main thread, where the
     * text view can be changed.
     */
    final Handler timerHandler = new Handler();
    final Runnable runnableEnablePINBtn = new Runnable() {
        @Override
        public void run() {
            // Restores the colour and clickability that tempDisableResendPINBtn turned off.
            txtResendPin.setTextColor(getResources().getColor(R.color.white));
            txtResendPin.setClickable(true);
        }
    };

    private void enablePINBtn() {
        timerHandler.post(runnableEnablePINBtn);
    }


    /**
     * Sends the stored msisdn with the typed PIN; the reply is handled in onResponse under the
     * request name verify_pin.
     */
    private void verifyPinNumber() {

        String pin = String.valueOf(edtPin.getText());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String msisdn = prefs.getString(BullhornApp.SHARED_PREF_MSISDN, "");

        showProgressDialog("Verifying pin. Please wait...");

        HashMap<String, String> args = new HashMap<>();
        args.put("msisdn", msisdn);
        args.put("pin", pin);

        bullhorn.apiInterface.makeCall("verify_pin", args, this, this);

    }


    private void resendPinSMS() {

        showProgressDialog("Resending pin SMS. Please wait...");

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String msisdn = prefs.getString(BullhornApp.SHARED_PREF_MSISDN, "");

        HashMap<String, String> args = new HashMap<>();
        args.put("msisdn", msisdn);

        bullhorn.apiInterface.makeCall("resend_pin", args, this, this);

        // The link is disabled again as soon as the request is queued, without waiting for the
        // server's reply.
        tempDisableResendPINBtn();

    }


    public void goInbox() {

        startActivity(new Intent(PinActivity.this, InboxActivity.class));
        // Finishing removes the PIN screen, so Back from the inbox does not return here.
        finish();
    }

    public void goBackToRegister() {
        // logoutUser clears the stored msisdn, so registration starts over with a new number.
        bullhorn.logoutUser();
        startActivity(new Intent(PinActivity.this, RegisterActivity.class));
        finish();
    }


    private void showProgressDialog(String msg) {

        progressDialog = new ProgressDialog(context, R.style.Theme_MyDialog);
        // Not cancelable, so the user waits until a reply or an error dismisses the spinner.
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        progressDialog.setMessage(msg);
        progressDialog.show();
    }


    private void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    public void hideKeyboard(View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(
            Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * A successful verify_pin stores the user ID and opens the inbox, and a successful resend_pin
     * only closes the spinner. Any other reply shows its error_string.
     */
    @Override
    public void onResponse(JSONObject response) {
        try {
            Log.d(TAG, "Volley response is: " + response.toString(4));

            boolean success = response.getBoolean("success");
            String request = response.getString("request");

            if (success && request.equalsIgnoreCase("verify_pin")) {

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(PinActivity.this);
                // A reply without user_id throws JSONException, which closes the spinner and shows
                // the generic error instead of moving on.
                prefs.edit().putString(BullhornApp.SHARED_PREF_USER_ID, response.getString("user_id")).apply();

                dismissProgressDialog();

                goInbox();


            } else if (success && request.equalsIgnoreCase("resend_pin")) {

                dismissProgressDialog();

            } else {
                dismissProgressDialog();

                // Throws JSONException when error_string is absent, which leads to the generic
                // error in the catch block.
                String errStr = response.getString("error_string");

                new AlertDialog.Builder(context)
                    .setTitle("Server Error")
                    .setMessage(errStr)
                    .setNeutralButton("Close", null).show();

            }

        } catch (JSONException e) {
            e.printStackTrace();

            this.dismissProgressDialog();

            new AlertDialog.Builder(context)
                .setTitle("Pin Verification Error")
                .setMessage(context.getResources().getString(R.string.generic_error))
                .setNeutralButton("Close", null).show();

        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Reached on network or HTTP failures for both verify_pin and resend_pin;
        // VolleyErrorHelper turns the error into the text that is shown.
        VolleyLog.e("Error: ", error.getMessage());

        dismissProgressDialog();

        String errString = VolleyErrorHelper.getMessage(error, context);

        new AlertDialog.Builder(context)
            .setTitle("Pin Verification Error")
            .setMessage(errString)
            .setNeutralButton("Close", null).show();

    }
}
