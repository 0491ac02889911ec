/*
 * Robolectric tests that write messages through SingleChat and GroupChat and read the resulting
 * rows back from the application's database adapter, checking the columns the message adapters
 * consume. Each test builds a chat on the shared MyApplication and calls saveMessage or
 * sendMessage. It then locates the row by chat id and message id through row(), or finds it with
 * raw SQL. Enum-valued columns hold ordinals, so expectations compare
 * String.valueOf(enum.ordinal()) with the text read from the cursor.
 */
package chats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import srimax.outputmessenger.MyApplication;

@RunWith(RobolectricTestRunner.class)
public class ChatStoreTest {

    /**
     * Robolectric supplies the application instance; the cast holds only if the manifest's
     * application class is MyApplication.
     */
    private final MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();

    /** The row the message adapters read back for a chat, one per message id. */
    private Cursor row(String chatid, String messageid) {
        // Walks the cursor from before the first row until a row's messageid matches, and returns
        // the cursor positioned on that row, so callers read columns directly and must close it.
        // If no row matches, the loop runs out and the test fails naming the missing id.
        Cursor cursor = app.getDataBaseAdapter().getMessagesWithDistinctMessageid(chatid);
        while (cursor.moveToNext())
            if (messageid.equals(cursor.getString(cursor.getColumnIndexOrThrow("messageid"))))
                return cursor;
        throw new AssertionError("no row for " + messageid);
    }

    /**
     * getColumnIndexOrThrow makes a misspelt column name fail the test with an exception instead
     * of yielding index -1.
     */
    private static String text(Cursor cursor, String column) {
        return cursor.getString(cursor.getColumnIndexOrThrow(column));
    }

    @Test
    public void aSingleChatMessageLandsAsTheRowTheAdaptersRead() {
        SingleChat chat = new SingleChat(app, "bob@localhost", false);
        chat.saveMessage("hello bob", "Bob", true, false, System.currentTimeMillis(), "m1", false,
                ChatLog.LOG_NONE, false, null, Acknowledge.ACKNOWLEDGE, false);
        Cursor cursor = row("bob@localhost", "m1");
        assertEquals("hello bob", text(cursor, "message"));
        // The flag is read back as the text "1" here and "0" for the offline send below, so isyou
        // is stored as an integer.
        assertEquals("1", text(cursor, "isyou"));
        // MessageType.MESSAGE is stored as its ordinal, compared here as text.
        assertEquals(String.valueOf(MessageType.MESSAGE.ordinal()), text(cursor, "messagetype"));
        assertEquals(String.valueOf(Acknowledge.ACKNOWLEDGE.ordinal()), text(cursor, "ack"));
        cursor.close();
    }

    @Test
    public void aMessageSentOfflineIsStoredLocalAndQueuedForTheServer() {
        SingleChat chat = new SingleChat(app, "dave@localhost", false);
        // No sign-in happens in this test, so the send has to be kept both as a local row and as a
        // queued offline entry.
        chat.sendMessage("are you there?");
        // The row limit is passed as a short; moveToLast relies on the newest message coming last
        // in this cursor.
        Cursor messages = app.getDataBaseAdapter().getMessages("dave@localhost", (short) 20);
        assertTrue(messages.moveToLast());
        assertEquals("are you there?", text(messages, "message"));
        assertEquals("0", text(messages, "isyou"));
        // A message not yet sent carries status LOCAL.
        assertEquals(String.valueOf(MessageStatus.LOCAL.ordinal()), text(messages, "status"));
        // The queued entry is tied to the local message: the OfflineMessages rowid must equal the
        // Messages _id, and both rows must share the same messageid.
        Cursor queued = app.getDataBaseAdapter().getDb().rawQuery(
                "select message, rowid, messageid from OfflineMessages where _to = ?", new String[]{"dave@localhost"});
        assertTrue(queued.moveToFirst());
        assertEquals("are you there?", queued.getString(0));
        assertEquals(text(messages, "_id"), queued.getString(1));
        assertEquals(text(messages, "messageid"), queued.getString(2));
        queued.close();
        messages.close();
    }

    @Test
    public void theThirdSingleChatConstructorKeepsItsJabberid() {
        // The constructor that takes a ChatType must still keep the jabberid, and getName returns
        // that same jid in this setup.
        SingleChat chat = new SingleChat(app, "carol@localhost", ChatType.SINGLE_CHAT, false);
        assertEquals("carol@localhost", chat.getJabberid());
        assertEquals("carol@localhost", chat.getName());
    }

    @Test
    public void aGroupChatMessageLandsAsTheRowTheAdaptersRead() {
        GroupChat chat = new GroupChat(app, "team@conference.localhost");
        // Unlike the SingleChat overload, the group saveMessage ends with a MessageStatus, which
        // lands in the status column, while the sender string lands in title.
        chat.saveMessage("hello team", "alice", true, false, System.currentTimeMillis(), "g1", false,
                ChatLog.LOG_NONE, false, null, Acknowledge.NONE, MessageStatus.DELIVERD);
        Cursor cursor = row("team@conference.localhost", "g1");
        assertEquals("hello team", text(cursor, "message"));
        assertEquals("alice", text(cursor, "title"));
        assertEquals(String.valueOf(MessageStatus.DELIVERD.ordinal()), text(cursor, "status"));
        cursor.close();
    }

    @Test
    public void aGroupAcknowledgementStoresTheAcknowledgedState() {
        GroupChat chat = new GroupChat(app, "team@conference.localhost");
        chat.saveMessage("please ack", "alice", true, false, System.currentTimeMillis(), "g2", false,
                ChatLog.LOG_NONE, false, null, Acknowledge.ACKNOWLEDGE, MessageStatus.DELIVERD);
        // The id is registered with addAckmessageid first; updateAckmessage then turns the stored
        // ack from ACKNOWLEDGE to ACKNOWLEDGED.
        chat.addAckmessageid("g2");
        chat.updateAckmessage("g2");
        Cursor cursor = row("team@conference.localhost", "g2");
        assertEquals(String.valueOf(Acknowledge.ACKNOWLEDGED.ordinal()), text(cursor, "ack"));
        cursor.close();
    }

    @Test
    public void aGroupReplyKeepsItsParentNameTextAndTime() {
        GroupChat chat = new GroupChat(app, "team@conference.localhost");
        // itemsToJsonString packs the parent id, parent text, parent sender, parent time, a
        // boolean and the reply text into one body. Saved with parent id g0, the body is split
        // back into the message, parentmessage, parenttitle and parenttime columns.
        String body = Chat.itemsToJsonString("g0", "the question", "bob", 1700000000000L, false, "the answer");
        chat.saveMessage(body, "alice", true, false, System.currentTimeMillis(), "g3", false,
                ChatLog.LOG_NONE, false, "g0", Acknowledge.NONE, MessageStatus.DELIVERD);
        Cursor cursor = row("team@conference.localhost", "g3");
        assertEquals("the answer", text(cursor, "message"));
        assertEquals("bob", text(cursor, "parenttitle"));
        assertEquals("the question", text(cursor, "parentmessage"));
        // The parent time is read back as the same millisecond value written as text.
        assertEquals("1700000000000", text(cursor, "parenttime"));
        // The stored type for this reply body is MESSAGE_REPLY rather than MESSAGE.
        assertEquals(String.valueOf(MessageType.MESSAGE_REPLY.ordinal()), text(cursor, "messagetype"));
        cursor.close();
    }
}
