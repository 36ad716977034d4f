/*
 * Shows the inbox and keeps it in step with the server: each resume requests the message feed, new
 * messages are stored locally by their server message_id, and the list is rebuilt from the
 * database. The activity is the listener for every Volley call it makes, and onResponse picks the
 * branch from the reply's "request" field. While the activity is in the foreground, a local
 * broadcast receiver plays a sound on a push and reloads the list, opening the first message.
 * Tapping a message opens a dialog; both its buttons mark the message seen locally and on the
 * server, and Delete also removes it. The title and the launcher badge show the number of new
 * messages.
 */
package za.co.evmevex.bullhorn_android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

import za.co.evmevex.bullhorn_android.adapters.BullMessageAdapter;
import za.co.evmevex.bullhorn_android.models.BullMessage;
import za.co.evmevex.bullhorn_android.network.VolleyErrorHelper;

/**
 * One onResponse and one onErrorResponse serve both the feed and the delete requests.
 */
public class InboxActivity extends Activity implements Response.Listener<JSONObject>, Response.ErrorListener {

    private Context context;
    private String TAG = "InboxActivity";
    private BullhornApp bullhorn;
    private ListView listInbox;
    private TextView txtInboxTitle;
    private TextView emptyText;
    private ImageButton btnRefresh;
    private ImageButton btnSettings;
    private BullMessageAdapter messageAdapt;
    private BullMessage selectedMessage;
    private Dialog messageDialog;
    public ProgressDialog progressDialog;
    private BroadcastReceiver broadcastReceiver;
    private int selectedMessageNum = -1;
    /**
     * Decides whether the feed request carries last_sync_date; at 0 the whole feed is asked for.
     */
    private int totalMessageCount = 0;
    /**
     * Timestamp taken when the feed request is sent, and saved as the last sync date only after a
     * successful feed reply.
     */
    private String pendingSyncDate;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets the default font set in BullhornApp apply to this
        // activity's views.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inbox);

        context = this;

        bullhorn = (BullhornApp) getApplicationContext();
        listInbox = (ListView) findViewById(R.id.lst_inbox);

        emptyText = (TextView) findViewById(R.id.empty);
        // The empty view is shown whenever the adapter has no items.
        listInbox.setEmptyView(emptyText);

        txtInboxTitle = (TextView) findViewById(R.id.txt_inbox_title);

        btnRefresh = (ImageButton) findViewById(R.id.btn_refresh);
        btnRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Passing -1, -1 leaves out the from and size paging arguments.
                refreshMessageFeedFromServer(-1, -1);

            }
        });

        btnSettings = (ImageButton) findViewById(R.id.btn_logout);
        btnSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goSettings();
            }
        });


        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only intents whose PUSH_ACTION extra equals UPDATE_UI, ignoring case, trigger
                // the sound and the reload.
                if (intent.getStringExtra(BullhornApp.PUSH_ACTION).equalsIgnoreCase(BullhornApp.PUSH_UPDATE_UI)) {
                    try {
                        // Builds an android.resource URI to the bundled raw sound, so the packaged
                        // file is played rather than a system tone.
                        Uri notification = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.notification);
                        Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
                        r.play();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Passing true opens the dialog for position 0 of the rebuilt list.
                    refreshInbox(true);
                }
            }
        };


        // Counted once here so that the first feed request in onResume knows whether the local
        // store is empty.
        totalMessageCount = bullhorn.db.countAllMessages();


    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registering here and unregistering in onPause means only the visible inbox reacts to
        // pushes. The feed is also requested again on every resume.
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, new IntentFilter(BullhornApp.PUSH_MESSAGE_RESULT));
        refreshMessageFeedFromServer(-1, -1);
    }

    @Override
    protected void onPause() {
        // The receiver is removed before super.onPause, so no push is handled once pausing has
        // begun.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
        super.onPause();

        // Dismissed so that no message dialog stays open after the activity leaves the foreground.
        if (messageDialog != null) {
            messageDialog.dismiss();
        }

    }

    /**
     * Relies on selectedMessage being set first, either by the item click listener or by
     * refreshInbox when openFirst is true.
     */
    private void showMessageDialog() {

        if (messageDialog != null && messageDialog.isShowing()) {
            messageDialog.dismiss();
        }

        messageDialog = new Dialog(this);
        messageDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        messageDialog.setContentView(R.layout.dialog_message);

        TextView messageText = (TextView) messageDialog.findViewById(R.id.txt_message_text);
        TextView messageTimestamp = (TextView) messageDialog.findViewById(R.id.txt_message_timestamp);

        Button btnDelete = (Button) messageDialog.findViewById(R.id.btn_delete);
        Button btnClose = (Button) messageDialog.findViewById(R.id.btn_close);

        messageText.setText(selectedMessage.getMessageText());
        messageTimestamp.setText("Received at: " + selectedMessage.getMessageDateStr());

        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The message is marked seen locally and on the server before it is deleted, the
                // same steps the Close button takes.
                selectedMessage.setSeen(true);
                bullhorn.markMessageAsRead(selectedMessage);
                bullhorn.db.updateBullMessage(selectedMessage);

                deleteMessage(selectedMessage);

                messageDialog.dismiss();

                // The list is rebuilt right away from the database; deleteMessage has already
                // removed the row there, so the message disappears before the server replies.
                refreshInbox(false);
            }
        });

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Closing counts as reading, so the seen flag is saved even if the user only
                // glances at the message.
                selectedMessage.setSeen(true);
                bullhorn.markMessageAsRead(selectedMessage);
                bullhorn.db.updateBullMessage(selectedMessage);

                messageDialog.dismiss();

                refreshInbox(false);
            }
        });

        messageDialog.show();

    }


    /**
     * Rebuilds the list from the database, not from the server reply. The title shows the
     * new-message count, for example "[3 new]".
     */
    private void refreshInbox(boolean openFirst) {
        int count = bullhorn.db.countNewMessages();
        totalMessageCount = bullhorn.db.countAllMessages();
        // The list is built from getMessages(0, 1000), so any rows outside those bounds are not
        // shown.
        List<BullMessage> messages = bullhorn.db.getMessages(0, 1000);

        txtInboxTitle.setText(getResources().getString(R.string.inb_txt_title) + " [" + count + " new]");

        // The launcher badge gets the same new-message count as the title.
        setBadge(getApplicationContext(), count);
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notifications are cleared because the inbox now shows their messages.
        notificationManager.cancelAll();

        messageAdapt = new BullMessageAdapter(messages, InboxActivity.this);

        listInbox.setAdapter(messageAdapt);
        listInbox.invalidate();

        // The listener is set again on every rebuild and reads messageAdapt when clicked, so it
        // always uses the current adapter.
        listInbox.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                selectedMessageNum = position;
                selectedMessage = messageAdapt.getItem(position);

                Log.d(TAG, "Opening custom dialog form...");
                showMessageDialog();
            }
        });

        if (openFirst) {
            // Guards the empty case: with no messages, no dialog opens even when openFirst is
            // true.
            if (messageAdapt.getCount() > 0) {
                selectedMessage = messageAdapt.getItem(0);
                Log.d(TAG, "Opening custom dialog form...");
                showMessageDialog();
            }
        }
    }


    /**
     * Broadcasts a launcher badge-count intent naming this package and its launcher activity, and
     * returns without sending when no launcher activity is found. Nothing checks whether any
     * receiver handled it.
     */
    public static void setBadge(Context context, int count) {
        String launcherClassName = getLauncherClassName(context);
        if (launcherClassName == null) {
            return;
        }
        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        intent.putExtra("badge_count", count);
        intent.putExtra("badge_count_package_name", context.getPackageName());
        intent.putExtra("badge_count_class_name", launcherClassName);
        context.sendBroadcast(intent);
    }

    /**
     * Lists all MAIN/LAUNCHER activities on the device and returns the first one whose package
     * name matches this app's, ignoring case, or null when none does.
     */
    public static String getLauncherClassName(Context context) {

        PackageManager pm = context.getPackageManager();

        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);

        List<ResolveInfo> resolveInfos = pm.queryIntentActivities(intent, 0);
        for (ResolveInfo resolveInfo : resolveInfos) {
            String pkgName = resolveInfo.activityInfo.applicationInfo.packageName;
            if (pkgName.equalsIgnoreCase(context.getPackageName())) {
                return resolveInfo.activityInfo.name;
            }
        }
        return null;
    }


    /**
     * The local row is removed right after the request is queued, whether or not the server later
     * reports success.
     */
    private void deleteMessage(BullMessage msg) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String msisdn = prefs.getString(BullhornApp.SHARED_PREF_MSISDN, "");

        showProgressDialog("Deleting message...");

        HashMap<String, String> args = new HashMap<>();
        args.put("msisdn", msisdn);
        args.put("message_id", msg.getForeignId());

        bullhorn.apiInterface.makeCall("delete_message", args, this, this);

        // Remove locally
        bullhorn.db.deleteMessage(msg.getId());

    }

    /**
     * Both values must differ from -1 to add paging; for example (2, 20) sends from=2 and size=20,
     * while (-1, -1) sends neither. The reply arrives in onResponse under the request name
     * get_message_feed.
     */
    private void refreshMessageFeedFromServer(int fromPage, int limitPageCount) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String msisdn = prefs.getString(BullhornApp.SHARED_PREF_MSISDN, "");
        String lastSyncDate = prefs.getString(BullhornApp.SHARED_PREF_LAST_SYNC_DATE, "");

        showProgressDialog("Loading feed. Please wait...");

        HashMap<String, String> args = new HashMap<>();
        args.put("msisdn", msisdn);

        if (fromPage != -1 && limitPageCount != -1) {
            args.put("from", String.valueOf(fromPage));
            args.put("size", String.valueOf(limitPageCount));
        }

        // last_sync_date is added only when a date is stored and the local count is above zero, so
        // an empty local inbox asks for the whole feed.
        if (lastSyncDate != "" && totalMessageCount > 0) {
            args.put("last_sync_date", lastSyncDate);
        }

        bullhorn.apiInterface.makeCall("get_message_feed", args, this, this);

        // The pattern uses the device's default time zone, so the saved date is device-local time.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        // This becomes the last sync date once the feed reply succeeds, so a failed sync is asked
        // for again.
        pendingSyncDate = dateFormat.format(new Date());

    }

    public void goSettings() {

        startActivity(new Intent(InboxActivity.this, SettingsActivity.class));
    }


    /**
     * A new dialog is made on each call and the field keeps only the newest one, so any earlier
     * dialog is dismissed first.
     */
    private void showProgressDialog(String msg) {

        dismissProgressDialog();
        progressDialog = new ProgressDialog(context, R.style.Theme_MyDialog);
        // Cancelable, so the user can close the spinner while the request goes on; the reply is
        // still handled when it arrives.
        progressDialog.setCancelable(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        progressDialog.setMessage(msg);
        progressDialog.show();
    }


    private void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * A reply with success false, or with an unrecognised request name, falls to the error branch.
     * A missing field throws JSONException, which closes the spinner and shows the generic error.
     */
    @Override
    public void onResponse(JSONObject response) {
        try {
            Log.d(TAG, "Volley response is: " + response.toString(4));

            boolean success = response.getBoolean("success");
            String request = response.getString("request");

            if (success && request.equalsIgnoreCase("get_message_feed")) {

                JSONArray jsonMessages = response.getJSONArray("messages");

                for (int i = 0; i < jsonMessages.length(); i++) {

                    JSONObject jsonMessage = jsonMessages.getJSONObject(i);
                    Log.d(TAG, ">>>>>> GOT A MESSAGE NUMBER : " + i);

                    // Messages already stored under the same server message_id are skipped, so
                    // fetching the same feed twice adds nothing twice.
                    if (!bullhorn.db.checkMessageExistsViaForeignId(jsonMessage.getString("message_id"))) {
                        Log.d(TAG, ">>>>>> INSERTING MESSAGE OF ID : " + jsonMessage.getString("message_id"));
                        BullMessage msg = new BullMessage();

                        msg.setForeignId(jsonMessage.getString("message_id"));
                        msg.setMessageText(jsonMessage.getString("message"));
                        // The seen flag comes from the server, so messages read on another device
                        // arrive already marked as read.
                        msg.setSeen(jsonMessage.getBoolean("seen"));
                        msg.setMessageDate(jsonMessage.getString("created_at"));

                        bullhorn.db.insertBullMessage(msg);

                    }
                }

                PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .putString(BullhornApp.SHARED_PREF_LAST_SYNC_DATE, pendingSyncDate).apply();

                dismissProgressDialog();
                // Refresh our inbox
                refreshInbox(false);


            } else if (success && request.equalsIgnoreCase("delete_message")) {

                dismissProgressDialog();
                // Refresh our inbox
                refreshInbox(false);

            } else {
                dismissProgressDialog();

                // Throws JSONException when error_string is absent, which leads to the generic
                // error in the catch block.
                String errStr = response.getString("error_string");

                new AlertDialog.Builder(context)
                    .setTitle("Inbox Error")
                    .setMessage(errStr)
                    .setNeutralButton("Close", null).show();

            }

        } catch (JSONException e) {
            e.printStackTrace();

            InboxActivity.this.dismissProgressDialog();

            new AlertDialog.Builder(context)
                .setTitle("Inbox Error")
                .setMessage(context.getResources().getString(R.string.generic_error))
                .setNeutralButton("Close", null).show();

        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Reached on network or HTTP failures; VolleyErrorHelper turns the error into the text
        // that is shown.
        VolleyLog.e("Error: ", error.getMessage());

        dismissProgressDialog();

        String errString = VolleyErrorHelper.getMessage(error, context);

        new AlertDialog.Builder(context)
            .setTitle("Inbox Error")
            .setMessage(errString)
            .setNeutralButton("Close", null).show();

    }
}
