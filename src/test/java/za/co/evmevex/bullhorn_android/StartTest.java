package za.co.evmevex.bullhorn_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends WithApiStandIn {

    @Test
    public void appStartsIntoRegistrationAndEachScreenOpens() {
        assertNotNull(app.db);
        assertNotNull(BullhornApp.volley);
        assertNotNull(BullhornApp.apiInterface);
        assertEquals(21, BullhornApp.APP_VERSION);
        assertEquals(app.UDID, app.getDeviceUDID());

        assertTrue(phone.launch() instanceof RegisterActivity);
        assertNotNull(phone.current().findViewById(R.id.edt_register_number));
        assertNotNull(Robolectric.setupActivity(PinActivity.class).findViewById(R.id.btn_pin));
        assertNotNull(Robolectric.setupActivity(SettingsActivity.class).findViewById(R.id.btn_unlink));
        assertNotNull(Robolectric.setupActivity(InboxActivity.class).findViewById(R.id.lst_inbox));
    }
}
