package za.co.evmevex.bullhorn_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SettingsTest extends WithApiStandIn {

    private void openSettingsAndConfirm(int button) throws Exception {
        signUp();
        server.addMessage("Hello");
        phone.launch();
        phone.current().findViewById(R.id.btn_logout).performClick();
        phone.settle();
        phone.current().findViewById(button).performClick();
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        phone.settle();
    }

    @Test
    public void withNothingStoredSettingsShowNotAvailable() {
        SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
        assertEquals("Linked number: n/a", ((TextView) settings.findViewById(R.id.set_txt_msisdn)).getText().toString());
        assertEquals("Registered at: n/a", ((TextView) settings.findViewById(R.id.set_txt_reg_at)).getText().toString());
    }

    @Test
    public void unlinkUnregistersLogsOutAndStartsRegistrationAfresh() throws Exception {
        openSettingsAndConfirm(R.id.btn_unlink);

        assertEquals("The number " + MSISDN + " is not registered.",
            call("get_message_feed", "{\"msisdn\":\"" + MSISDN + "\"}").getString("error_string"));
        assertFalse(prefs.contains("user_id"));
        assertFalse(prefs.contains("user_msisdn"));
        assertEquals(0, app.db.countAllMessages());
        assertTrue(phone.current() instanceof RegisterActivity);
        Intent started = phone.current().getIntent();
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    @Test
    public void deleteAllEmptiesInboxHereAndOnTheServer() throws Exception {
        openSettingsAndConfirm(R.id.btn_delete_all);

        assertEquals("Messages Deleted", shadowOf(latestAlert()).getTitle().toString());
        assertEquals(0, app.db.countAllMessages());
        assertEquals(0, call("get_message_feed", "{\"msisdn\":\"" + MSISDN + "\"}").getJSONArray("messages").length());
    }
}
