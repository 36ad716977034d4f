/*
 * Tests InboxActivity for a user who signs up before each test, so launching lands on the inbox.
 * Messages are added on the server, and launch or refresh syncs them into the local database. The
 * tests check the badge broadcast, the title count, newest-first [NEW] rows in bold, marking
 * messages seen locally and on the server, deleting, and the settings screen.
 */
package za.co.evmevex.bullhorn_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Date;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import za.co.evmevex.bullhorn_android.models.BullMessage;

public class InboxTest extends WithApiStandIn {

    @Before
    public void signedUp() throws Exception {
        // Signing up before every test makes phone.launch open the inbox and not the registration
        // screen.
        signUp();
    }

    private ListView list() {
        return (ListView) phone.current().findViewById(R.id.lst_inbox);
    }

    private TextView rowText(int row) {
        // row is a child index of the list, which matches the adapter position while the list
        // starts at its first row.
        return (TextView) list().getChildAt(row).findViewById(R.id.txt_message_text);
    }

    private Dialog openRow(int row) {
        list().performItemClick(list().getChildAt(row), row, row);
        phone.settle();
        return ShadowDialog.getLatestDialog();
    }

    private JSONArray serverFeed() throws Exception {
        // Reading the server's feed directly shows the server's state without going through the
        // app.
        return call("get_message_feed", "{\"msisdn\":\"" + MSISDN + "\"}").getJSONArray("messages");
    }

    @Test
    public void syncListsNewMessagesNewestFirst() throws Exception {
        server.addMessage("First");
        // Dates carry only whole seconds, so a one-second gap gives the two messages different
        // times and a fixed order.
        Thread.sleep(1000);
        server.addMessage("Second");
        phone.launch();

        assertTrue(phone.current() instanceof InboxActivity);
        // The first broadcast after launch is the badge update: it names RegisterActivity and
        // carries the unseen count, 2.
        Intent badge = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(RegisterActivity.class.getName(), badge.getStringExtra("badge_count_class_name"));
        assertEquals(2, badge.getIntExtra("badge_count", -1));
        assertEquals("Inbox [2 new]", ((TextView) phone.current().findViewById(R.id.txt_inbox_title)).getText().toString());
        assertEquals("[NEW] Second", rowText(0).getText().toString());
        assertEquals("[NEW] First", rowText(1).getText().toString());
        // Unseen rows are drawn in bold.
        assertEquals(Typeface.BOLD, rowText(0).getTypeface().getStyle());
        assertFalse(prefs.getString("last_sync_date", "").isEmpty());

        server.addMessage("Third");
        // Refresh pulls the third message, so the list shows 3 rows and all three are still
        // unseen.
        phone.current().findViewById(R.id.btn_refresh).performClick();
        phone.settle();
        assertEquals(3, list().getCount());
        assertEquals(3, app.db.countNewMessages());
    }

    @Test
    public void unseenMessageOlderThanTwoMinutesIsMarkedReadWhenDrawn() throws Exception {
        BullMessage old = new BullMessage();
        old.setForeignId("old-1");
        old.setMessageText("Old news");
        // Three minutes old, which is past the two-minute limit that the test name gives.
        old.setMessageDate(new Date(System.currentTimeMillis() - 3 * 60 * 1000));
        app.db.insertBullMessage(old);
        phone.launch();

        // The row still shows [NEW] as it is drawn, but the stored row is already marked seen.
        assertEquals("[NEW] Old news", rowText(0).getText().toString());
        assertTrue(app.db.getMessageByForeignId("old-1").getSeen());
    }

    @Test
    public void closingAMessageMarksItSeenHereAndOnTheServer() throws Exception {
        server.addMessage("Read me");
        phone.launch();
        Dialog dialog = openRow(0);
        // getMessages(0, 1) returns the newest stored row, which is the one just opened.
        BullMessage stored = app.db.getMessages(0, 1).get(0);

        assertEquals("Read me", ((TextView) dialog.findViewById(R.id.txt_message_text)).getText().toString());
        assertEquals("Received at: " + stored.getMessageDateStr(),
            ((TextView) dialog.findViewById(R.id.txt_message_timestamp)).getText().toString());
        dialog.findViewById(R.id.btn_close).performClick();
        phone.settle();

        assertFalse(dialog.isShowing());
        assertTrue(app.db.getMessageByForeignId(stored.getForeignId()).getSeen());
        // Closing the dialog also marks the message seen on the server, as its feed shows.
        assertTrue(serverFeed().getJSONObject(0).getBoolean("seen"));
        // Once seen, the row loses its [NEW] prefix and its holder gets a plain colour background.
        assertEquals("Read me", rowText(0).getText().toString());
        assertTrue(list().getChildAt(0).findViewById(R.id.rel_holder).getBackground() instanceof ColorDrawable);
    }

    @Test
    public void deletingAMessageRemovesItHereAndOnTheServer() throws Exception {
        server.addMessage("Delete me");
        phone.launch();
        // The delete button is in the message dialog, not in the list row.
        openRow(0).findViewById(R.id.btn_delete).performClick();
        phone.settle();

        // Deleting removes the message from the server, the database and the list alike.
        assertEquals(0, serverFeed().length());
        assertEquals(0, app.db.countAllMessages());
        assertEquals(0, list().getCount());
    }

    @Test
    public void settingsShowTheLinkedNumber() {
        phone.launch();
        // The logout button leads to the settings screen.
        phone.current().findViewById(R.id.btn_logout).performClick();
        phone.settle();

        assertTrue(phone.current() instanceof SettingsActivity);
        assertEquals("Linked number: " + MSISDN,
            ((TextView) phone.current().findViewById(R.id.set_txt_msisdn)).getText().toString());
        // The expected time must match the registration time that signUp sets up on the server.
        assertEquals("Registered at: 2026-12-01 10:00:00",
            ((TextView) phone.current().findViewById(R.id.set_txt_reg_at)).getText().toString());
    }
}
