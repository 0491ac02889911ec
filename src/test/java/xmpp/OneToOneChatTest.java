/*
 * Each test gets a new ServerFixture and stops it in @After. The program is driven through its
 * SingleChat for the peer, from fixture.app.getSingleChat, or through its views, and the peer is
 * played by the Smack connection from fixture.peer(). Results are checked in the packets the peer
 * receives or in Messages columns read with fixture.column. Status, mode and ack columns hold enum
 * ordinals as text, so expected values are built as "" + ordinal, and asynchronous outcomes are
 * waited for with ServerFixture.await.
 */
package xmpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static xmpp.ServerFixture.PEER;
import static xmpp.ServerFixture.await;
import static xmpp.ServerFixture.jid;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import org.jivesoftware.smack.AbstractConnectionListener;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.packet.MessageEvent;
import org.jivesoftware.smackx.packet.VCard;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.BindException;
import java.time.Duration;
import java.util.Base64;

import chats.Acknowledge;
import chats.ChatMode;
import chats.MessageInfo;
import chats.MessageMode;
import chats.MessageStatus;
import chats.SingleChat;
import srimax.outputmessenger.Activity_Chat;
import srp.livehelp.R;

/**
 * Sign-in, the roster and one-to-one chat from the program's start, against the messaging-server
 * stand-in, with a plain Smack client as the peer.
 */
@RunWith(RobolectricTestRunner.class)
public class OneToOneChatTest {

    private final ServerFixture fixture;

    public OneToOneChatTest() throws Exception {
        fixture = new ServerFixture();
    }

    @After
    public void stop() {
        fixture.stop();
    }

    private SingleChat chat() {
        return fixture.app.getSingleChat(jid(PEER));
    }
    /**
     * Fills a field of the launcher activity by view id.
     */
    private void type(int id, String text) {
        ((EditText) fixture.activity.findViewById(id)).setText(text);
    }

    @Test
    public void signInFromTheFormShowsTheRosterAndAWrongPasswordIsRefused() throws Exception {
        // Launching with a bad password must leave an error text showing while the sign-in form
        // stays visible.
        fixture.launch(ServerFixture.ME, "wrong");
        TextView error = fixture.activity.findViewById(R.id.activity_list_txtview_error);
        await(() -> error.getText().length() > 0);
        assertEquals(View.VISIBLE, fixture.activity.findViewById(R.id.activity_list_layout_signin).getVisibility());

        type(R.id.activity_list_edittext_server, "localhost");
        type(R.id.activity_list_edittext_username, ServerFixture.ME);
        type(R.id.activity_list_edittext_password, ServerFixture.PASSWORD);
        fixture.activity.findViewById(R.id.activity_list_button_signin).performClick();
        // After signing in from the form, the peer must be stored as a user and myuserid must be
        // set to the account name.
        await(fixture::signedIn);
        assertTrue(fixture.app.getDataBaseAdapter().isUpdateUser(PEER));
        assertEquals(ServerFixture.ME, fixture.app.getDataBaseAdapter().myuserid);

        // Called for its effect alone, before the roster is checked.
        fixture.peer();
        ExpandableListView list = fixture.activity.findViewById(R.id.activity_list_listview);
        await(() -> rosterNames(list.getExpandableListAdapter()).contains(fixture.app.getDataBaseAdapter().getName(jid(PEER))));
        // Collapsing and expanding each group makes the list rebuild its children, and the name
        // must still be there afterwards.
        for (int group = 0; group < list.getExpandableListAdapter().getGroupCount(); group++) {
            list.collapseGroup(group);
            list.expandGroup(group);
        }
        assertTrue(rosterNames(list.getExpandableListAdapter()).contains(fixture.app.getDataBaseAdapter().getName(jid(PEER))));
    }

    /**
     * Joins the name column of every child across all groups with commas; callers use contains, so
     * this is a substring match, and a name "Bo" would also match "Bob,".
     */
    private static String rosterNames(ExpandableListAdapter adapter) {
        StringBuilder names = new StringBuilder();
        for (int group = 0; group < adapter.getGroupCount(); group++)
            for (int child = 0; child < adapter.getChildrenCount(group); child++) {
                Cursor cursor = (Cursor) adapter.getChild(group, child);
                names.append(cursor.getString(cursor.getColumnIndex("name"))).append(',');
            }
        return names.toString();
    }

    @Test
    public void aSentMessageReachesThePeerAndIsStored() throws Exception {
        fixture.signIn();
        fixture.peer();
        chat().sendMessage("hi bob");
        Message received = fixture.peerReceives();
        assertEquals("hi bob", received.getBody());
        // isyou "0" marks a message the program sent itself.
        assertEquals("0", fixture.column(received.getPacketID(), "isyou"));
    }

    @Test
    public void aReceivedMessageIsStoredUnreadAndCounted() throws Exception {
        fixture.signIn();
        Message sent = fixture.fromPeer("hello alice");
        assertEquals("hello alice", fixture.column(sent.getPacketID(), "message"));
        // isyou "1" marks a received message, which also raises the chat's unread count to 1.
        assertEquals("1", fixture.column(sent.getPacketID(), "isyou"));
        assertEquals(1, chat().getUnreadMessageCount());
    }

    @Test
    public void messagesWrittenOfflineGoOutAfterSignIn() throws Exception {
        fixture.signIn();
        fixture.peer();
        // With the connection dropped, the message is queued; after sign-in it must reach the
        // peer, be confirmed by the server, and leave the offline queue empty.
        ServerFixture.drop(fixture.app.client.getConnection());
        chat().sendMessage("written offline");
        fixture.signIn();
        Message received = fixture.peerReceives();
        assertEquals("written offline", received.getBody());
        await(() -> ("" + MessageStatus.DELIVERD_TO_SERVER.ordinal()).equals(fixture.column(received.getPacketID(), "status")));
        Cursor queued = fixture.app.getDataBaseAdapter().readAllOfflineMessage();
        assertEquals(0, queued.getCount());
        queued.close();
    }

    @Test
    public void editsReachThePeerAndThePeersRemovalRemovesTheRow() throws Exception {
        fixture.signIn();
        fixture.peer();
        chat().sendMessage("tpyo");
        String id = fixture.peerReceives().getPacketID();
        chat().sendEditMessage(id, "typo", null);
        Message edit = fixture.peerReceives();
        // An edit carries the original packet ID as its existing packet ID, with the new text as
        // the body.
        assertEquals(id, edit.getExistPacketId());
        assertEquals("typo", edit.getBody());
        // a chat made while signed out, as getSingleChat makes it, has no Smack chat yet
        new SingleChat(fixture.app, jid(PEER), false).sendRemoveFile(id);
        assertEquals(id, fixture.peerReceives().getExistPacketId());

        Message sent = fixture.fromPeer("oops");
        // Its value is unused; the read comes before the removal so that the row is stored when
        // the removal arrives.
        fixture.column(sent.getPacketID(), "message");
        Message remove = new Message(jid(ServerFixture.ME), Message.Type.chat);
        remove.setExistPacketId(sent.getPacketID());
        // An empty body together with an existing packet ID is the removal; the stored row's mode
        // must become REMOVED.
        remove.setBody("");
        fixture.peer().sendPacket(remove);
        await(() -> ("" + MessageMode.REMOVED.ordinal()).equals(fixture.column(sent.getPacketID(), "mode")));
    }

    @Test
    public void aReplyCarriesItsParentAndAForwardIsStored() throws Exception {
        fixture.signIn();
        Message parent = fixture.fromPeer("lunch?");
        fixture.column(parent.getPacketID(), "message");
        MessageInfo info = new MessageInfo();
        info.setMessageid(parent.getPacketID());
        info.setMessage("lunch?");
        info.setName("Bob");
        info.setTime(System.currentTimeMillis());
        chat().sendReplyMessage("sure", info);
        Message reply = fixture.peerReceives();
        // The reply's rid names the parent message, and its body includes the quoted parent text.
        assertEquals(parent.getPacketID(), reply.getRid());
        assertTrue(reply.getBody().contains("lunch?"));

        Message forward = new Message(jid(ServerFixture.ME), Message.Type.chat);
        // A message with rid set and a body made by itemsToJsonString is stored under the plain
        // text taken from that JSON.
        forward.setRid("1");
        forward.setBody(chats.Chat.itemsToJsonString("", "from carol", "Carol", System.currentTimeMillis(), false, "from carol"));
        fixture.peer().sendPacket(forward);
        assertEquals("from carol", fixture.column(forward.getPacketID(), "message"));
    }

    @Test
    public void aBuzzIsStoredAsBuzzAndTypingReachesThePeer() throws Exception {
        fixture.signIn();
        Message buzz = new Message(jid(ServerFixture.ME), Message.Type.chat);
        buzz.setBody("BUZZ!");
        buzz.setBuzz(true);
        fixture.peer().sendPacket(buzz);
        // The buzz flag is stored as "1" in the buzz column.
        assertEquals("1", fixture.column(buzz.getPacketID(), "buzz"));

        chat().sendTypingMessage();
        Message typing = fixture.peerReceives();
        // The typing notice reaches the peer as a message with no body.
        assertNull(typing.getBody());
    }

    @Test
    public void receiptsMoveTheRowToDeliveredThenDisplayed() throws Exception {
        fixture.signIn();
        fixture.peer();
        chat().sendMessage("did you read it?");
        String id = fixture.peerReceives().getPacketID();
        // A delivered event and then a displayed event for the same packet ID move the status
        // through DELIVERD to DISPLAYED, in that order.
        receipt(id, false);
        await(() -> ("" + MessageStatus.DELIVERD.ordinal()).equals(fixture.column(id, "status")));
        receipt(id, true);
        await(() -> ("" + MessageStatus.DISPLAYED.ordinal()).equals(fixture.column(id, "status")));
    }

    /**
     * Sets exactly one of the two flags on the event, and the event names the message it answers
     * by packet ID.
     */
    private void receipt(String id, boolean displayed) throws Exception {
        MessageEvent event = new MessageEvent();
        if (displayed)
            event.setDisplayed(true);
        else
            event.setDelivered(true);
        event.setPacketID(id);
        Message message = new Message(jid(ServerFixture.ME), Message.Type.chat);
        message.addExtension(event);
        fixture.peer().sendPacket(message);
    }

    @Test
    public void anAcknowledgementMarksTheRequestAcknowledged() throws Exception {
        fixture.signIn();
        fixture.peer();
        // With ackchat on, the sent message asks for acknowledgement; an acknowledged event from
        // the peer sets the ack column to ACKNOWLEDGED.
        chat().setAckchat(true);
        chat().sendMessage("please confirm");
        Message received = fixture.peerReceives();
        assertTrue(received.isAck());
        MessageEvent event = new MessageEvent();
        event.setAcknowledged(true);
        event.setPacketID(received.getPacketID());
        Message message = new Message(jid(ServerFixture.ME), Message.Type.chat);
        message.addExtension(event);
        fixture.peer().sendPacket(message);
        await(() -> ("" + Acknowledge.ACKNOWLEDGED.ordinal()).equals(fixture.column(received.getPacketID(), "ack")));
    }

    @Test
    public void olderHistoryComesBackFromTheServer() throws Exception {
        fixture.signIn();
        Message old = fixture.fromPeer("from last week");
        // The reads wait for each row in turn, so the older message is stored before the recent
        // one is sent.
        fixture.column(old.getPacketID(), "message");
        Message recent = fixture.fromPeer("from today");
        fixture.column(recent.getPacketID(), "message");
        // a device that kept only the recent message: its chat starts from what is stored
        fixture.app.getDataBaseAdapter().getDb().delete("Messages", "messageid = ?", new String[]{old.getPacketID()});
        // Removing the cached chat makes getSingleChat build a new one from the rows still stored,
        // so requestLog has to fetch the deleted message from the server.
        fixture.app.chatusers.remove(jid(PEER));
        assertTrue(chat().requestLog());
        assertEquals("from last week", fixture.column(old.getPacketID(), "message"));
    }

    @Test
    public void messagesSentWhileSignedOutArriveWithTheLogAfterSignIn() throws Exception {
        // The peer sends while the program is signed out; the message must then be stored through
        // the log fetched at sign-in.
        fixture.peer();
        Message missed = fixture.fromPeer("while you were out");
        fixture.signIn();
        assertEquals("while you were out", fixture.column(missed.getPacketID(), "message"));
    }

    @Test
    public void theVCardGivesTheChatItsNameAndTheRosterItsAvatar() throws Exception {
        fixture.app.getDataBaseAdapter().update_showofflineusers(false);
        fixture.signIn();
        VCard vcard = new VCard();
        vcard.setField("NICKNAME", "Bobby");
        vcard.setEncodedImage(Base64.getEncoder().encodeToString(png()));
        vcard.setType(IQ.Type.SET);
        // The collector is made before sending, so the server's reply to this vCard cannot be
        // missed; nextResult waits up to five seconds for it.
        PacketCollector saved = fixture.peer().createPacketCollector(new PacketIDFilter(vcard.getPacketID()));
        fixture.peer().sendPacket(vcard);
        saved.nextResult(5000);
        await(() -> rosterIcon() != null);
        await(() -> "Bobby".equals(chat().getName()));
        // The peer's avatar must differ from the common one, and the roster row must show that
        // same Bitmap, compared by identity.
        assertNotSame(fixture.app.getCommonAvatar(), fixture.app.getAvatar(PEER));
        await(() -> ((BitmapDrawable) rosterIcon().getDrawable()).getBitmap() == fixture.app.getAvatar(PEER));
    }

    /** The peer's avatar in the roster, once his row is drawn. */
    private ImageView rosterIcon() {
        ViewGroup roster = fixture.activity.findViewById(R.id.activity_list_listview);
        for (int i = 0; i < roster.getChildCount(); i++)
            if (jid(PEER).equals(roster.getChildAt(i).getTag(R.id.layout_child_name)))
                return roster.getChildAt(i).findViewById(R.id.layout_user_icon);
        return null;
    }

    /**
     * Makes a 4×4 bitmap with no drawing on it and encodes it as PNG bytes to serve as the vCard
     * photo.
     */
    private static byte[] png() throws Exception {
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    @Test
    public void secureChatSwitchesThePeerAndSmsGoesToTheServer() throws Exception {
        fixture.signIn();
        fixture.peer();
        // The peer must show as present before secure chat is switched on.
        await(() -> chat().getPresenceType());
        chat().enableSecureChat(true);
        Message secure = fixture.peerReceives();
        assertEquals(Message.Type.securechat, secure.getType());
        assertEquals("1", secure.getAttribute("se"));
        assertTrue(chat().isSecuredChat());

        chat().setChatMode(ChatMode.SMS);
        chat().setMobileNumber("5550100");
        chat().sendMessage("by text");
        // Each entry of getSmsSent is an array: index 1 holds the number, index 3 the text, and
        // index 0 must not be empty.
        await(() -> !fixture.server.getSmsSent().isEmpty());
        assertEquals("5550100", fixture.server.getSmsSent().get(0)[1]);
        assertEquals("by text", fixture.server.getSmsSent().get(0)[3]);
        assertFalse(fixture.server.getSmsSent().get(0)[0].isEmpty());
    }

    @Test
    public void typedTextArrivesAndIsStoredAsTyped() throws Exception {
        fixture.signIn();
        fixture.peer();
        // Contains &, <, > and both quote kinds; sending the received body back and checking the
        // stored text shows that what the wire carries is read back exactly as typed.
        String typed = "Bring the Q3 numbers & the <draft> slides, don't \"forget\"";
        chat().sendMessage(typed);
        Message wire = fixture.peerReceives();
        // the peer's app, as this one, reads what came over the wire
        Message back = fixture.fromPeer(wire.getBody());
        assertEquals(typed, fixture.column(back.getPacketID(), "message"));
    }

    private String status(String messageid) throws Exception {
        return fixture.column(messageid, "status");
    }

    /**
     * Status values as stored: LOCAL for a message not yet confirmed, TAKEN for one the server has
     * confirmed.
     */
    private static final String LOCAL = "" + MessageStatus.LOCAL.ordinal(), TAKEN = "" + MessageStatus.DELIVERD_TO_SERVER.ordinal();

    @Test
    public void theServersConfirmTakesAnOwnMessageAndAnEditOutOfLocal() throws Exception {
        // The peer is never connected, so only the server's confirm can move the message, and then
        // its edit, out of LOCAL.
        fixture.signIn();
        chat().sendMessage("no one reads this");
        String id = chat().messageInfo.getMessageid();
        await(() -> TAKEN.equals(status(id)));
        chat().sendEditMessage(id, "still no one", null);
        await(() -> TAKEN.equals(status(id)));
    }

    @Test
    public void aRetriedMessageReachesThePeerOnce() throws Exception {
        fixture.signIn();
        fixture.peer();
        chat().sendMessage("only once");
        String id = fixture.peerReceives().getPacketID();
        await(() -> TAKEN.equals(status(id)));
        // its confirm lost: the row is LOCAL at the next sign-in, which sends it again
        ContentValues values = new ContentValues();
        values.put("status", MessageStatus.LOCAL.ordinal());
        fixture.app.getDataBaseAdapter().updateMessageWithMessageid(id, values);
        ServerFixture.drop(fixture.app.client.getConnection());
        fixture.signIn();
        await(() -> TAKEN.equals(status(id)));
        chat().sendMessage("and then this");
        // The peer's next packet must be the new message; a second copy of the retried one would
        // arrive first and fail this check.
        assertEquals("and then this", fixture.peerReceives().getBody());
    }

    @Test
    public void afterTheConnectionDropsTheProgramSignsInAgainAndSendsItsOutbox() throws Exception {
        fixture.signIn();
        // Stopping the server closes the program's connection; a message written then stays LOCAL
        // until the program signs in again on its own.
        fixture.server.stop();
        await(() -> !fixture.app.client.isConnected());
        chat().sendMessage("written while the server was gone");
        String id = chat().messageInfo.getMessageid();
        assertEquals(LOCAL, status(id));
        // the closed listener can hold the port a moment longer
        await(() -> {
            try {
                fixture.server.start(XmppClient.PORT);
                return true;
            } catch (BindException e) {
                return false;
            }
        });
        // No signIn is called here; the program must reconnect by itself and then send the queued
        // message.
        await(() -> fixture.signedIn() && TAKEN.equals(status(id)));
        Cursor queued = fixture.app.getDataBaseAdapter().readAllOfflineMessage();
        assertEquals(0, queued.getCount());
        queued.close();
    }

    @Test
    public void aMessageReadWithItsChatOpenIsNotUnread() throws Exception {
        fixture.signIn();
        Intent intent = new Intent(fixture.app, Activity_Chat.class).putExtra("srimax.outputmessenger.jabberid", jid(PEER));
        Robolectric.buildActivity(Activity_Chat.class, intent).setup();
        Message sent = fixture.fromPeer("seen at once");
        assertEquals("0", fixture.column(sent.getPacketID(), "isunread"));
    }

    @Test
    public void signingInAgainStartsEveryoneUnavailableUntilTheServerSaysOtherwise() throws Exception {
        fixture.signIn();
        fixture.peer();
        await(chat()::getPresenceType);
        ServerFixture.drop(fixture.app.client.getConnection());
        // the peer leaves while the program is away
        ServerFixture.drop(fixture.peer());
        fixture.signIn();
        // After signing in again, no stored user counts as available while the peer is offline,
        // and the chat shows the peer as absent.
        assertEquals(0, fixture.app.getDataBaseAdapter().getUserCount((short) Presence.Type.available.ordinal()));
        assertFalse(chat().getPresenceType());
    }

    @Test
    public void comingBackToTheFrontSignsInAgainAfterTheIdleTimerClosedTheConnection() throws Exception {
        // Automatic disconnect is allowed, so ten idle minutes in the background close the
        // connection.
        fixture.app.getDataBaseAdapter().update_preventautodisconnect(false);
        fixture.signIn();
        XMPPConnection closed = fixture.app.client.getConnection();
        Thread[] closedOn = new Thread[1];
        // Records the thread that runs connectionClosed, which must not be the main looper's
        // thread.
        closed.addConnectionListener(new AbstractConnectionListener() {
            @Override
            public void connectionClosed() {
                closedOn[0] = Thread.currentThread();
            }
        });
        fixture.launcher.pause().stop();
        // Advancing the main looper clock by ten minutes lets the idle timer fire without real
        // waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        await(() -> closedOn[0] != null);
        assertNotEquals(Looper.getMainLooper().getThread(), closedOn[0]);
        // Returning to the foreground must open a new connection, sign in, and receive messages
        // again.
        fixture.launcher.start().resume();
        await(() -> fixture.app.client.getConnection() != closed && fixture.signedIn());
        Message sent = fixture.fromPeer("welcome back");
        assertEquals("welcome back", fixture.column(sent.getPacketID(), "message"));
    }
}
