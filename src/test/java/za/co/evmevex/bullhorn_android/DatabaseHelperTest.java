/*
 * Tests DatabaseHelper against the Robolectric application's database. Each test inserts messages
 * through the helper and then checks counts, newest-first ordering, paging from a given row,
 * lookup by foreign id, updates and deletes.
 */
package za.co.evmevex.bullhorn_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import za.co.evmevex.bullhorn_android.database.DatabaseHelper;
import za.co.evmevex.bullhorn_android.models.BullMessage;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

    private final DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());

    /**
     * The helper writes the returned row id back into the object, so later updates and deletes
     * target the right row.
     */
    private BullMessage message(String foreignId, long time, boolean seen) {
        BullMessage msg = new BullMessage();
        msg.setForeignId(foreignId);
        msg.setMessageText("text " + foreignId);
        // The times are milliseconds since the epoch, so 1000, 2000 and 3000 give a clear date
        // order: b is newest, then c, then a.
        msg.setMessageDate(new Date(time));
        msg.setSeen(seen);
        msg.setId((int) db.insertBullMessage(msg));
        return msg;
    }

    @Test
    public void countsAndOrder() {
        message("a", 1000, true);
        BullMessage b = message("b", 3000, false);
        message("c", 2000, false);

        assertEquals(3, db.countAllMessages());
        // Three rows but two new ones, because a was inserted as seen.
        assertEquals(2, db.countNewMessages());

        // With 0 as the first argument, the two newest rows come back by date: b (3000) then c
        // (2000).
        List<BullMessage> newest = db.getMessages(0, 2);
        assertEquals("b", newest.get(0).getForeignId());
        assertEquals("c", newest.get(1).getForeignId());
        assertEquals(new Date(3000), newest.get(0).getMessageDate());

        // a was inserted before b and c after it; with b's row id as the first argument the
        // assertions expect c alone.
        List<BullMessage> after = db.getMessages(b.getId(), 10);
        assertEquals(1, after.size());
        assertEquals("c", after.get(0).getForeignId());
    }

    @Test
    public void findUpdateAndDelete() {
        BullMessage a = message("a", 1000, false);
        assertTrue(db.checkMessageExistsViaForeignId("a"));
        assertFalse(db.checkMessageExistsViaForeignId("z"));
        assertNull(db.getMessageByForeignId("z"));

        a.setSeen(true);
        // The update returns the number of rows changed, here 1.
        assertEquals(1, db.updateBullMessage(a));
        assertTrue(db.getMessageByForeignId("a").getSeen());
        // a was the only unseen row, so marking it seen leaves no new messages.
        assertEquals(0, db.countNewMessages());

        db.deleteMessage(a.getId());
        assertFalse(db.checkMessageExistsViaForeignId("a"));

        message("b", 2000, false);
        db.deleteAllMessages();
        assertEquals(0, db.countAllMessages());
    }
}
