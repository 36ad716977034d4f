/*
 * Runs on the IntentService worker thread. It fetches the GCM token, saves it and records whether
 * this worked. It then broadcasts completion on both the success and the failure path, so the
 * waiting screen always hears back and reads the flag to learn the outcome.
 */
package za.co.evmevex.bullhorn_android;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

/**
 * Gets this device's GCM token, stores it under SHARED_PREF_GCM_REG_ID, records whether that worked
 * under SHARED_PREF_SENT_TOKEN_TO_SERVER and tells RegisterActivity with a
 * SHARED_PREF_REGISTRATION_COMPLETE broadcast.
 */
public class RegistrationIntentService extends IntentService {

    private static final String TAG = "RegIntentService";

    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        try {
            // getToken blocks on the network, which onHandleIntent allows because it runs off the
            // main thread.
            String token = InstanceID.getInstance(this).getToken(getString(R.string.gcm_defaultSenderId),
                    GoogleCloudMessaging.INSTANCE_ID_SCOPE);
            // The token and the flag are written in one edit so that they change together. apply
            // updates memory at once and writes to disk later.
            prefs.edit()
                .putString(BullhornApp.SHARED_PREF_GCM_REG_ID, token)
                .putBoolean(BullhornApp.SHARED_PREF_SENT_TOKEN_TO_SERVER, true)
                .apply();
        } catch (IOException e) {
            Log.e(TAG, "Failed to get a GCM token", e);
            // On failure only the flag is cleared, and any token stored earlier stays.
            prefs.edit().putBoolean(BullhornApp.SHARED_PREF_SENT_TOKEN_TO_SERVER, false).apply();
        }

        // This is sent after both paths so the receiver is never left waiting.
        LocalBroadcastManager.getInstance(this)
            .sendBroadcast(new Intent(BullhornApp.SHARED_PREF_REGISTRATION_COMPLETE));
    }
}
