package za.co.evmevex.bullhorn_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;

import za.co.evmevex.bullhorn_android.models.BullMessage;

public class PinTest extends WithApiStandIn {

    @Before
    public void openPinScreen() {
        phone.launch();
        register("0821234567");
    }

    private void verify(String pin) {
        ((EditText) phone.current().findViewById(R.id.edt_pin_number)).setText(pin);
        phone.current().findViewById(R.id.btn_pin).performClick();
        phone.settle();
    }

    @Test
    public void pinIsCheckedAndTheRightOneOpensInbox() {
        verify("1234");
        assertEquals("The pin must be 5 characters.", alertMessage());

        verify(lastPin().equals("00000") ? "11111" : "00000");
        assertEquals("The PIN is not correct.", alertMessage());
        assertEquals("", prefs.getString("user_id", ""));

        verify(lastPin());
        assertFalse(prefs.getString("user_id", "").isEmpty());
        assertTrue(phone.current() instanceof InboxActivity);
    }

    @Test
    public void resendLinkWaitsFiveSecondsAfterOpeningAndAfterEachResend() throws Exception {
        TextView resend = (TextView) phone.current().findViewById(R.id.pin_resend);
        assertEquals("Resend PIN to " + MSISDN, resend.getText().toString());
        assertFalse(resend.isClickable());
        assertEquals(app.getResources().getColor(R.color.text_box_color), resend.getCurrentTextColor());

        Thread.sleep(3000);
        phone.settle();
        assertFalse(resend.isClickable());
        Thread.sleep(2500);
        phone.settle();
        assertTrue(resend.isClickable());
        assertEquals(app.getResources().getColor(R.color.white), resend.getCurrentTextColor());

        resend.performClick();
        phone.settle();
        assertEquals(2, console.toString().split("SMS to ").length - 1);
        assertFalse(resend.isClickable());
        verify(lastPin());
        assertTrue(phone.current() instanceof InboxActivity);
    }

    @Test
    public void reenteringTheNumberLogsOutAndReturnsToRegistration() {
        app.db.insertBullMessage(new BullMessage());
        phone.current().findViewById(R.id.reenter_mobile).performClick();
        phone.settle();

        assertTrue(phone.current() instanceof RegisterActivity);
        assertFalse(prefs.contains("user_msisdn"));
        assertEquals(0, app.db.countAllMessages());
    }
}
