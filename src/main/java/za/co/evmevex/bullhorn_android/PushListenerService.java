/*
 * Handles a pushed GCM message. The local database is checked for its message_id, and a duplicate
 * push does nothing. A new message is inserted and announced twice: once as a notification whose
 * id is the new row id, and once as an in-process broadcast that asks the open inbox to refresh.
 */
package za.co.evmevex.bullhorn_android;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.gcm.GcmListenerService;

import za.co.evmevex.bullhorn_android.models.BullMessage;

/**
 * Receives a pushed message (message_id, message, created_at, as in the feed), stores it when it is
 * new, posts a notification that opens the app and tells an open inbox to refresh.
 */
public class PushListenerService extends GcmListenerService {

    @Override
    public void onMessageReceived(String from, Bundle data) {
        BullhornApp bullhorn = (BullhornApp) getApplicationContext();
        String messageId = data.getString("message_id");

        if (!bullhorn.db.checkMessageExistsViaForeignId(messageId)) {
            BullMessage msg = new BullMessage();
            msg.setForeignId(messageId);
            msg.setMessageText(data.getString("message"));
            msg.setMessageDate(data.getString("created_at"));
            long rowId = bullhorn.db.insertBullMessage(msg);

            // Using the row id as the notification id gives each stored message its own
            // notification rather than replacing the last one.
            showNotification((int) rowId, msg.getMessageText());

            Intent update = new Intent(BullhornApp.PUSH_MESSAGE_RESULT);
            update.putExtra(BullhornApp.PUSH_ACTION, BullhornApp.PUSH_UPDATE_UI);
            // LocalBroadcastManager delivers only inside this app's process, to receivers
            // registered for PUSH_MESSAGE_RESULT.
            LocalBroadcastManager.getInstance(this).sendBroadcast(update);
        }
    }

    private void showNotification(int id, String text) {
        Intent open = new Intent(this, RegisterActivity.class);
        // CLEAR_TOP brings an existing RegisterActivity to the top and closes the activities above
        // it.
        open.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_ONE_SHOT);

        Notification notification = new Notification.Builder(this)
            .setSmallIcon(android.R.drawable.stat_notify_chat)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(text)
            .setAutoCancel(true)
            .setContentIntent(contentIntent)
            .build();

        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(id, notification);
    }
}
