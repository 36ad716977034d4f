package za.co.evmevex.bullhorn_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;

public class RegisterTest extends WithApiStandIn {

    @Test
    public void localNumberIsRegisteredAndPinScreenOpens() {
        phone.launch();
        register("0821234567");

        assertEquals(MSISDN, prefs.getString("user_msisdn", ""));
        assertFalse(prefs.getString("registered_at", "").isEmpty());
        assertTrue(console.toString().contains("SMS to " + MSISDN));
        assertTrue(phone.current() instanceof PinActivity);
    }

    @Test
    public void numberRules() {
        phone.launch();
        EditText number = (EditText) phone.current().findViewById(R.id.edt_register_number);
        for (char key : "278212345678".toCharArray()) {
            number.append(String.valueOf(key));
        }
        assertEquals("27821234567", number.getText().toString());

        register("082 123 4567");
        assertEquals("The number you entered is invalid.", alertMessage());

        // Other lengths and leading digits go to the server unchanged, which refuses them.
        register("12345");
        assertEquals("The number 12345 is not a valid international number.", alertMessage());
        assertTrue(phone.current() instanceof RegisterActivity);

        register("27821234567");
        assertEquals(MSISDN, prefs.getString("user_msisdn", ""));
    }

    @Test
    public void withoutDeviceTokenNothingIsSent() {
        // Opened without the host, the token service that the screen starts never runs.
        RegisterActivity register = Robolectric.setupActivity(RegisterActivity.class);
        ((EditText) register.findViewById(R.id.edt_register_number)).setText("0821234567");
        register.findViewById(R.id.btn_register).performClick();
        Phone.awaitReplies();

        assertEquals("We could not register a GCM token for your device. Check your internet connection.", alertMessage());
        assertEquals("", console.toString());
    }
}
