/*
 * Shows the registered number and date saved during registration, and offers two server actions,
 * unlinking the number and deleting all inbox messages. Each button opens a confirmation dialog;
 * only "Yes" sends the request through bullhorn.apiInterface with the stored number. This activity
 * handles every reply in onResponse, which branches on the "request" field: unlink logs the user
 * out and restarts at RegisterActivity in a fresh task, while delete clears the local message
 * database. Failed replies and network errors show a "Server Error" dialog.
 */
package za.co.evmevex.bullhorn_android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

import za.co.evmevex.bullhorn_android.network.VolleyErrorHelper;

public class SettingsActivity extends Activity implements Response.Listener<JSONObject>, Response.ErrorListener {

    private String TAG = "SettingsActivity";
    private BullhornApp bullhorn;
    private Context context;
    private TextView txtMSISDN, txtRegDate;
    private Button btnUnlink, btnDeleteAll;
    public ProgressDialog progressDialog;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        this.context = this;
        this.bullhorn = (BullhornApp) this.getApplicationContext();

        SharedPreferences shPref = PreferenceManager.getDefaultSharedPreferences(this);

        // "n/a" is shown when registration never stored these values.
        String msisdn = shPref.getString("user_msisdn", "n/a");
        String registeredOn = shPref.getString("registered_at", "n/a");

        txtMSISDN = (TextView)findViewById(R.id.set_txt_msisdn);
        // Each label joins a string resource, a space and the stored value.
        txtMSISDN.setText(getResources().getString(R.string.set_txt_active_msisdn) + " " + msisdn);

        txtRegDate = (TextView)findViewById(R.id.set_txt_reg_at);
        txtRegDate.setText(getResources().getString(R.string.set_txt_reg_at) + " " + registeredOn);

        btnUnlink = (Button)findViewById(R.id.btn_unlink);
        btnUnlink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The unlink request is sent only after the user confirms in the dialog.
                confirmUnregisterUser();
            }
        });

        btnDeleteAll = (Button)findViewById(R.id.btn_delete_all);
        btnDeleteAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmDeleteAllMessages();
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    private void confirmUnregisterUser() {
        new AlertDialog.Builder(context)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle("Unlink Your Mobile Number")
                .setMessage(getResources().getString(R.string.set_dialog_unlink_question))
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the positive button sends the request; Cancel just closes the
                        // dialog.
                        unregisterUser();
                    }

                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    private void confirmDeleteAllMessages() {
        new AlertDialog.Builder(context)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle("Delete all messages in inbox?")
                .setMessage(getResources().getString(R.string.set_dialog_del_all))
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteAllMessages();
                    }

                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    private void deleteAllMessages() {
        showProgressDialog("Deleting all your messages...");

        SharedPreferences shPref = PreferenceManager.getDefaultSharedPreferences(this);
        // Falls back to an empty number if none is stored, and that empty value is still sent to
        // the server.
        String msisdn = shPref.getString("user_msisdn", "");

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("msisdn", msisdn);

        // Local messages stay untouched here; they are deleted only once the server reports
        // success in onResponse.
        bullhorn.apiInterface.makeCall("delete_all_messages", params, this, this);
    }

    private void unregisterUser() {
        SharedPreferences shPref = PreferenceManager.getDefaultSharedPreferences(this);

        String msisdn = shPref.getString("user_msisdn", "");

        showProgressDialog("Unregistering your account...");

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("msisdn", msisdn);

        // The reply comes back as "unregister", which onResponse uses to choose the logout path.
        bullhorn.apiInterface.makeCall("unregister", params, this, this);
    }

    private void showProgressDialog( String message ) {
        progressDialog = new ProgressDialog( context, R.style.Theme_MyDialog );
        // Unlike the registration screen this dialog can be cancelled, which hides it but leaves
        // the request running.
        progressDialog.setCancelable(true);
        progressDialog.setProgressStyle( ProgressDialog.STYLE_SPINNER );
        progressDialog.setMessage( message );
        progressDialog.show();
    }

    private void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /*
     *  Implement Volley Response Listeners
     **/
    @Override
    public void onResponse( JSONObject response ) {
        try {
            Log.d( TAG, "Volley response is: " + response.toString(4) );

            boolean success = response.getBoolean("success");
            String request = response.getString("request");

            // Both success branches need the reply's "request" to match the call made, so one
            // listener can serve both buttons.
            if( success && request.equalsIgnoreCase("unregister") ) {

                // logoutUser runs before navigation, so the next RegisterActivity starts from the
                // app's logged-out state.
                this.bullhorn.logoutUser();

                dismissProgressDialog();
                // Take user back to RegisterActivity in a fresh task
                Intent intent = new Intent(this.context, RegisterActivity.class);
                // CLEAR_TASK with NEW_TASK clears every activity in the task, so Back can't return
                // to the inbox or settings.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();

            } else if ( success && request.equalsIgnoreCase("delete_all_messages") ) {

                // Deletes the local copies only after the server confirms its own deletion.
                this.bullhorn.db.deleteAllMessages();

                dismissProgressDialog();

                new AlertDialog.Builder(context)
                        .setTitle("Messages Deleted")
                        .setMessage("All messages in you inbox have been successfully deleted.")
                        .setNeutralButton("Close", null).show();

            } else {

                dismissProgressDialog();

                // Missing "error_string" throws JSONException, which leads to the generic message
                // instead.
                String errorString = response.getString("error_string");

                new AlertDialog.Builder(context)
                        .setTitle("Server Error")
                        .setMessage(errorString)
                        .setNeutralButton("Close", null).show();
            }

        } catch (JSONException e) {
            e.printStackTrace();

            dismissProgressDialog();

            new AlertDialog.Builder(context)
                    .setTitle("Server Error")
                    .setMessage(context.getResources().getString(R.string.generic_error))
                    .setNeutralButton("Close", null).show();

        }
    }

    @Override
    public void onErrorResponse( VolleyError error ) {
            VolleyLog.e("Error: ", error.getMessage());

            dismissProgressDialog();

            // show generic response based on volley error
            String errorString = VolleyErrorHelper.getMessage(error, this.context);
                // VolleyErrorHelper turns the Volley error into the message shown, and the
                // progress dialog is already closed.
                new AlertDialog.Builder(context)
                        .setTitle("Server Error")
                        .setMessage(errorString)
                        .setNeutralButton("Close", null).show();

    }
}
