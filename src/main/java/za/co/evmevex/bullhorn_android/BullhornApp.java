/*
 * Sets up the app-wide objects once, when the process starts: the local database helper, the
 * Volley wrapper, the API interface, a stable device ID, the installed version code and the
 * default font. The activities reach the static volley and apiInterface fields and call makeCall
 * on them, so onCreate must finish before any of them is used. The preference key constants are
 * shared with the activities, which read the stored msisdn to build their requests. logoutUser
 * clears the local messages, the registration preferences and the notifications, and
 * markMessageAsRead tells the server that a message was seen.
 */
package za.co.evmevex.bullhorn_android;

import android.app.Application;
import android.app.NotificationManager;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.HashMap;
import java.util.UUID;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

import za.co.evmevex.bullhorn_android.database.DatabaseHelper;
import za.co.evmevex.bullhorn_android.models.BullMessage;
import za.co.evmevex.bullhorn_android.models.User;
import za.co.evmevex.bullhorn_android.network.ApiInterface;
import za.co.evmevex.bullhorn_android.network.VolleySingleton;

public class BullhornApp extends Application {

    public static String API_URL = "https://api.example/api_v2";

    /**
     * Static and null until onCreate assigns it, so every activity shares the one instance built
     * here.
     */
    public static VolleySingleton volley;
    public static ApiInterface apiInterface;

    // Shared preference keys
    public static final String SHARED_PREF_MSISDN               = "user_msisdn";
    public static final String SHARED_PREF_REG_DATE             = "registered_at";
    public static final String SHARED_PREF_LAST_SYNC_DATE       = "last_sync_date";
    public static final String SHARED_PREF_USER_ID              = "user_id";
    public static final String SHARED_PREF_UUID                 = "uuid";

    // Google Push Notifications
    public static final String PUSH_ACTION                    = "BULL_ACTION";
    public static final String PUSH_UPDATE_UI                 = "UPDATE_UI";
    public static final String SHARED_PREF_GCM_REG_ID         = "gcm_reg_id";
    public static final String SHARED_PREF_REGISTRATION_COMPLETE = "registration_complete";
    public static final String SHARED_PREF_SENT_TOKEN_TO_SERVER  = "sent_token_to_server";
    public static final String PUSH_MESSAGE_RESULT            = "BULL_MESSAGE_RECEIVED";

    public User currentUser;
    public DatabaseHelper db;
    /**
     * Empty until onCreate fills it from getDeviceUDID.
     */
    public String UDID = "";
    /**
     * Stays -1 when the package lookup in onCreate fails.
     */
    public static int APP_VERSION = -1;
    private String TAG = "GMNotification Application";

    @Override
    public void onCreate() {
        super.onCreate();

        // The database, Volley and API objects are built before anything else in onCreate, so they
        // exist before any activity of this app is created.
        db = new DatabaseHelper(getApplicationContext());
        volley = new VolleySingleton(BullhornApp.this);
        apiInterface = new ApiInterface(BullhornApp.this);

        UDID = getDeviceUDID();

        try {
            // Read from the installed package, so it reports the versionCode of the running build.
            APP_VERSION = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        Log.d(TAG, "Setting custom font.");
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
            .setDefaultFontPath(getApplicationContext().getString(R.string.font))
            .setFontAttrId(R.attr.fontPath)
            .build()
        );

    }

    public void logoutUser() {
        // Only the msisdn, last sync date and user ID keys are removed. The device UUID, the
        // registration date and the push keys are kept, so re-registering on the same install
        // reuses the same device ID.
        db.resetDBForUnlink();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(BullhornApp.this);
        prefs.edit()
            .remove(SHARED_PREF_MSISDN)
            .remove(SHARED_PREF_LAST_SYNC_DATE)
            .remove(SHARED_PREF_USER_ID)
            .apply();

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Clears every notification this app has posted, so none are left pointing at messages
        // that were just wiped.
        notificationManager.cancelAll();

    }

    /**
     * Uses the two-argument makeCall, with no listeners, so nothing here reacts to the server's
     * reply. The msisdn is sent as "" when none is stored.
     */
    public void markMessageAsRead(BullMessage msg) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(BullhornApp.this);
        String msisdn = prefs.getString(SHARED_PREF_MSISDN, "");

        HashMap<String, String> args = new HashMap<>();
        args.put("msisdn", msisdn);
        args.put("message_id", msg.getForeignId());

        BullhornApp.apiInterface.makeCall("confirm_message_seen", args);
    }


    /**
     * Returns the stored UUID, or creates a random one and saves it on first use. The value then
     * stays the same across launches until the app data is cleared.
     */
    public String getDeviceUDID() {
        String UDID_return = "";
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(BullhornApp.this);

        UDID_return = settings.getString(SHARED_PREF_UUID, "");
        if (UDID_return.equalsIgnoreCase("")) {
            UDID_return = UUID.randomUUID().toString();
            // apply writes in the background, but the new value is returned to the caller
            // directly, so the caller never waits on the write.
            settings.edit().putString(SHARED_PREF_UUID, UDID_return).apply();
        }
        return UDID_return;
    }


}
