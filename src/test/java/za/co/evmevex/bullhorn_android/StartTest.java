package za.co.evmevex.bullhorn_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void appStartsAndOpensEachScreen() {
        BullhornApp app = (BullhornApp) RuntimeEnvironment.getApplication();
        assertNotNull(app.db);
        assertNotNull(BullhornApp.volley);
        assertNotNull(BullhornApp.apiInterface);
        assertEquals(21, BullhornApp.APP_VERSION);

        Activity register = Robolectric.setupActivity(RegisterActivity.class);
        assertNotNull(register.findViewById(R.id.btn_register));
        assertNotNull(Robolectric.setupActivity(PinActivity.class).findViewById(R.id.btn_pin));
        assertNotNull(Robolectric.setupActivity(InboxActivity.class).findViewById(R.id.lst_inbox));
        assertNotNull(Robolectric.setupActivity(SettingsActivity.class).findViewById(R.id.btn_unlink));
    }
}
