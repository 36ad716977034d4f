/*
 * Tests GCM from both ends. On the launch screen it checks that the token is fetched and stored,
 * and what happens when sending it failed. For pushes it delivers messages through Phone.push to
 * the manifest's listener and checks storage, deduplication by message_id, the open inbox's
 * dialog, and the notification posted while the inbox is hidden.
 */
package za.co.evmevex.bullhorn_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class GcmTest extends WithApiStandIn {

    @Test
    public void registrationScreenGetsAndStoresTheDeviceToken() {
        phone.launch();

        // Launching lets Phone.settle run the started registration service, so the token and the
        // flag are already stored when these lines run.
        assertFalse(prefs.getString("gcm_reg_id", "").isEmpty());
        assertTrue(prefs.getBoolean("sent_token_to_server", false));
        RegisterActivity register = (RegisterActivity) phone.current();
        assertFalse(register.progressDialog.isShowing());
        assertFalse(register.GCMTokenErrorShowing);
    }

    @Test
    public void tokenNotSentShowsErrorAndClosingItEndsTheScreen() {
        // A token is present but the flag says it was not sent, so the screen is expected to show
        // its error when the completion broadcast arrives.
        prefs.edit().putString("gcm_reg_id", "t1").putBoolean("sent_token_to_server", false).apply();
        phone.launch();

        // The broadcast is sent by hand so that the screen reacts to the false flag seeded above.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("registration_complete"));
        phone.settle();

        assertEquals("GCM Register Error", shadowOf(latestAlert()).getTitle().toString());
        // Pressing the neutral button is expected to finish the screen, which leaves Phone's stack
        // empty, so current() returns null.
        latestAlert().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        phone.settle();
        assertNull(phone.current());
    }

    @Test
    public void pushIntoOpenInboxIsStoredAndOpened() throws Exception {
        signUp();
        phone.launch();
        // Settling after the push lets the inbox refresh and open the new message before the
        // checks run.
        phone.push(push("m-1", "Fire drill at noon"));
        phone.settle();

        assertTrue(app.db.checkMessageExistsViaForeignId("m-1"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Fire drill at noon", ((TextView) dialog.findViewById(R.id.txt_message_text)).getText().toString());
        assertEquals("Inbox [1 new]", ((TextView) phone.current().findViewById(R.id.txt_inbox_title)).getText().toString());

        // A second push with the same message_id finds the stored row and inserts nothing, so the
        // count stays at 1.
        phone.push(push("m-1", "Fire drill at noon"));
        assertEquals(1, app.db.countAllMessages());
    }

    @Test
    public void pushWhileInboxIsHiddenPostsNotification() throws Exception {
        signUp();
        phone.launch();
        // The logout button opens SettingsActivity (see InboxTest), which hides the inbox before
        // the push arrives.
        phone.current().findViewById(R.id.btn_logout).performClick();
        phone.settle();

        phone.push(push("m-2", "Office closed"));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        // getSavedIntent reads the intent held inside the notification's PendingIntent, which
        // shows what tapping it opens.
        Intent opens = shadowOf(shadowOf(notifications).getAllNotifications().get(0).contentIntent).getSavedIntent();
        assertEquals(RegisterActivity.class.getName(), opens.getComponent().getClassName());

        // Going back to the inbox is expected to clear the notification while the pushed message
        // stays stored.
        phone.back();
        assertTrue(phone.current() instanceof InboxActivity);
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());
        assertNotNull(app.db.getMessageByForeignId("m-2"));
    }

    /**
     * created_at follows the server's pattern so that BullMessage can parse it.
     */
    private static Bundle push(String id, String text) {
        Bundle data = new Bundle();
        data.putString("from", "0");
        data.putString("message_id", id);
        data.putString("message", text);
        data.putString("created_at", "2026-12-17 09:00:00");
        return data;
    }
}
