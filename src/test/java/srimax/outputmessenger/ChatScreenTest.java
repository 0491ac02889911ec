/*
 * Exercises Activity_Chat for one-to-one chats, rooms and group chats. Some tests seed rows
 * directly through SingleChat, GroupChat and DataBaseAdapter, then open the screen offline to
 * check how each stored kind is drawn. Others sign in with ServerFixture, talk with a Smack peer,
 * and check what reaches the peer, the server, or the Messages table. Rows are found by their
 * visible text through the recursive text helper, touches are sent as MotionEvents, and the main
 * looper is idled so posted work runs. The h2000dp qualifier makes the screen tall enough for
 * every row to be a laid-out child of the ListView.
 */
package srimax.outputmessenger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static xmpp.ServerFixture.ME;
import static xmpp.ServerFixture.PEER;
import static xmpp.ServerFixture.await;
import static xmpp.ServerFixture.jid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import chats.Acknowledge;
import chats.Chat;
import chats.ChatLog;
import chats.FileStatus;
import chats.GroupChat;
import chats.MessageStatus;
import chats.MessageType;
import chats.SingleChat;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jitsi.meet.sdk.JitsiMeetActivity;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.filetransfer.FileTransferManager;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.packet.VCard;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToneGenerator;
import org.robolectric.shadows.util.DataSource;

import srp.livehelp.R;
import xmpp.ServerFixture;

/**
 * The chat screen opened the way the roster and the notifications open it, with the chat's id.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class ChatScreenTest {

    /**
     * The room jid used by the group-chat tests.
     */
    private static final String TEAM = "team@conference.localhost";

    private final MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
    /**
     * One timestamp for all seeded rows, so they fall under one day heading, "Today".
     */
    private final long now = System.currentTimeMillis();
    private ServerFixture fixture;

    @After
    public void stop() {
        // Offline tests never create a fixture, so it may be null here.
        if (fixture != null)
            fixture.stop();
    }

    /** Signed in with the peer online, the peer's chat opened. */
    private Activity_Chat openSignedIn() throws Exception {
        fixture = new ServerFixture();
        fixture.signIn();
        fixture.peer();
        return open(jid(PEER));
    }

    /** Typed and sent; the message the peer gets after the typing notice. */
    private Message send(Activity_Chat activity, String text) throws Exception {
        write(activity, text);
        Message received = fixture.peerReceives();
        // The peer may first get a body-less typing notice; in that case the message after it is
        // the sent text. Only one such notice is skipped.
        return received.getBody() == null ? fixture.peerReceives() : received;
    }

    /** Typed and sent. */
    private static void write(Activity_Chat activity, String text) {
        ((EditText) activity.findViewById(R.id.activity_chat_edittext_message)).setText(text);
        activity.findViewById(R.id.activity_chat_imgview_send).performClick();
        idle();
    }

    /** The chat screen's options menu as it is offered now. */
    private static Menu menu(Activity_Chat activity) {
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        // Create and then prepare, as the system does, so the visibility rules applied in
        // onPrepareOptionsMenu are included.
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    /** Signed in, in Bob's group chat on his invitation; he asks, we reply from its screen, and he gets the reply. */
    private Activity_Chat replyInGroup(LinkedBlockingQueue<Message> bobGets, String reply) throws Exception {
        fixture = new ServerFixture();
        fixture.signIn();
        MultiUserChat bobs = new MultiUserChat(fixture.peer(), TEAM);
        // Collects every group message Bob receives, so the reply can be looked for later.
        bobs.addMessageListener(packet -> bobGets.add((Message) packet));
        bobs.join("Bob Carter");
        bobs.invite(jid(ME), "Alice Morgan", "");
        // The room and Bob's entry in it must exist before he asks, or the question could be
        // missed.
        await(() -> app.getChat(TEAM) != null && ((GroupChat) app.getChat(TEAM)).getUsersCollection().containsKey(TEAM + "/Bob Carter"));
        Message asked = new Message(TEAM, Message.Type.groupchat);
        asked.setBody("lunch on friday?");
        bobs.sendMessage(asked);
        fixture.column(asked.getPacketID(), "message");
        Activity_Chat activity = open(TEAM);
        longPress(row(activity, "lunch on friday?"));
        // Long press selects the question, and the reply menu item turns the next send into a
        // reply to it.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_chat_reply));
        write(activity, reply);
        // Bob also gets the question's echo and other group traffic, so messages are read until
        // one contains the reply.
        for (Message got = bobGets.poll(10, TimeUnit.SECONDS); !String.valueOf(got.getBody()).contains(reply); )
            got = bobGets.poll(10, TimeUnit.SECONDS);
        return activity;
    }

    private Activity_Chat open(String jabberid) {
        Intent intent = new Intent(app, Activity_Chat.class).putExtra("srimax.outputmessenger.jabberid", jabberid);
        // visible() attaches and lays out the window, so the ListView has child rows to search.
        Activity_Chat activity = Robolectric.buildActivity(Activity_Chat.class, intent).setup().visible().get();
        idle();
        return activity;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The text a row shows, its visible text views one per line. */
    private static String text(View view) {
        // Hidden views add no text, so only what the user sees is matched.
        if (view.getVisibility() != View.VISIBLE)
            return "";
        // Each TextView ends with a newline, so a "first\nsecond" check proves two labels sit side
        // by side in order.
        if (view instanceof TextView)
            return ((TextView) view).getText() + "\n";
        StringBuilder builder = new StringBuilder();
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                builder.append(text(((ViewGroup) view).getChildAt(i)));
        return builder.toString();
    }

    private static ListView list(Activity_Chat activity) {
        return activity.findViewById(R.id.activity_chat_listview);
    }

    private static View row(Activity_Chat activity, String shown) {
        ListView list = list(activity);
        // Only laid-out children are searched, which is why the tall screen qualifier is used.
        for (int i = 0; i < list.getChildCount(); i++)
            if (text(list.getChildAt(i)).contains(shown))
                return list.getChildAt(i);
        throw new AssertionError("no row shows " + shown);
    }

    private static void touch(View view, int action) {
        // The event is placed at (1, 1) with a down time of 0; it is recycled after dispatch.
        MotionEvent event = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 1, 1, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private static void tap(View view) {
        touch(view, MotionEvent.ACTION_DOWN);
        touch(view, MotionEvent.ACTION_UP);
        idle();
    }

    private static void longPress(View view) {
        touch(view, MotionEvent.ACTION_DOWN);
        // Idling past the long-press timeout plus 50 ms fires the pending long-press callback
        // before the finger goes up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 50));
        touch(view, MotionEvent.ACTION_UP);
        idle();
    }

    private void say(SingleChat chat, String text, String messageid, String rid, Acknowledge ack) {
        // Saves an incoming row titled Bob at now, with the given message id, reply id and
        // acknowledge state; all other arguments stay fixed.
        chat.saveMessage(text, "Bob", true, false, now, messageid, true, ChatLog.LOG_NONE, false, rid, ack, false);
    }

    @Test
    public void rowsOfEveryKindAreDrawnFromTheStoredRows() {
        SingleChat chat = app.getSingleChat("bob@localhost");
        // Saved with ACKNOWLEDGE, so its row shows the acknowledge frame checked below.
        say(chat, "hello from bob", "m1", null, Acknowledge.ACKNOWLEDGE);
        chat.saveMessage("hi bob", "Me", false, false, now, "m2", false, ChatLog.LOG_NONE, false, null, Acknowledge.NONE, false);
        // A reply to m1: the quoted item built by itemsToJsonString, with rid "m1".
        chat.saveMessage(Chat.itemsToJsonString("m1", "hello from bob", "Bob", now, false, "my answer"), "Me", false, false, now,
                "m3", false, ChatLog.LOG_NONE, false, "m1", Acknowledge.NONE, false);
        // rid "1" with a quoted item from Carol that has no parent id; it is drawn with "passed
        // along" and Carol's name.
        say(chat, Chat.itemsToJsonString(null, "", "Carol", now, false, "passed along"), "m4", "1", Acknowledge.NONE);
        say(chat, "first wording", "m5", null, Acknowledge.NONE);
        // The edit and the removal are drawn with SYMBOL_EDIT and SYMBOL_DELETE in front of the
        // text.
        chat.editMessage("m5", "second wording", false, ChatLog.LOG_NONE, null);
        say(chat, "regretted", "m6", null, Acknowledge.NONE);
        chat.removeMessage("m6");
        chat.saveMessage("BUZZ!", "Bob", true, false, now, "m7", false, ChatLog.LOG_NONE, true, null, Acknowledge.NONE, false);
        chat.saveVoiceCallMessage("Missed call", "m8", "Bob", true, now, ChatLog.LOG_NONE);
        chat.saveFileInfo("Bob", "photo.png", "/nowhere/photo.png", "1 KB", "m9", now, true, false,
                (short) FileStatus.Canceled.ordinal(), ChatLog.LOG_NONE, "holiday");
        // The audio row has no save helper here, so it is inserted as raw column values; a
        // Canceled status shows its size, "3 KB".
        ContentValues audio = new ContentValues();
        audio.put("jabberid", "bob@localhost");
        audio.put("messagetype", MessageType.AUDIO.ordinal());
        audio.put("title", "Bob");
        audio.put("message", "voice.m4a");
        audio.put("messageid", "m10");
        audio.put("time", now);
        audio.put("isyou", true);
        audio.put("filepath", "/nowhere/voice.m4a");
        audio.put("filesize", "3 KB");
        audio.put("filestatus", FileStatus.Canceled.ordinal());
        app.getDataBaseAdapter().insertMessages(audio);
        // A JSON body with rid "2" is drawn as a meeting row showing the FileID as the room id,
        // plus a join link.
        say(chat, "{\"UsersMessages\":[{\"Displayname\":\"Bob\",\"Message\":\"\"}],\"Message\":\"http://localhost:8443/x\","
                + "\"FileID\":\"room42\"}", "m11", "2", Acknowledge.NONE);

        Activity_Chat activity = open("bob@localhost");
        assertEquals("bob@localhost", ((TextView) activity.findViewById(R.id.activity_chat_txtview_title)).getText().toString());
        String shown = text(list(activity));
        for (String expected : new String[]{" Today ", "hello from bob", "hi bob", "my answer", "passed along", "Carol",
                MyApplication.SYMBOL_EDIT + " second wording", MyApplication.SYMBOL_DELETE + " This message has been removed.",
                "BUZZ!", "bob@localhost: Missed call", "photo.png\n\nholiday", " Download ", "3 KB", "voice.m4a",
                "Room ID: room42", "Click here to join"})
            assertTrue("shows " + expected + " in\n" + shown, shown.contains(expected));
        assertFalse("opened, the rows are read: no unread bullet", shown.contains("\u2022"));
        assertEquals(View.VISIBLE, row(activity, "hello from bob").findViewById(R.id.leftmessageview_ackframe).getVisibility());

        row(activity, "Click here to join").findViewById(R.id.layout_meeting_txtview_join).performClick();
        Intent conference = shadowOf(activity).getNextStartedActivity();
        assertEquals(JitsiMeetActivity.class.getName(), conference.getComponent().getClassName());
        assertEquals("http://localhost:8443", conference.getStringExtra("server"));
        assertEquals("room42", conference.getStringExtra("room"));
    }

    @Test
    public void aLongPressSelectsRowsAndCopyPutsTheirTextOnTheClipboard() {
        SingleChat chat = app.getSingleChat("dora@localhost");
        chat.saveMessage("first line", "Dora", true, false, now, "d1", false, ChatLog.LOG_NONE, false, null, Acknowledge.NONE, false);
        chat.saveMessage("second line", "Dora", true, false, now + 1, "d2", false, ChatLog.LOG_NONE, false, null, Acknowledge.NONE, false);
        Activity_Chat activity = open("dora@localhost");

        // A long press starts selection, and a tap on another row adds it to the selection.
        longPress(row(activity, "first line"));
        tap(row(activity, "second line"));
        assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_chat_copy));

        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // Copied rows are joined with a blank line between them.
        assertEquals("first line\n\nsecond line", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void tappingAQuoteFlashesItsParentOrShowsTheQuotedText() {
        SingleChat chat = app.getSingleChat("erin@localhost");
        chat.saveMessage("the question", "Erin", true, false, now, "e1", false, ChatLog.LOG_NONE, false, null, Acknowledge.NONE, false);
        chat.saveMessage(Chat.itemsToJsonString("e1", "the question", "Erin", now, false, "the answer"), "Erin", true, false, now + 1,
                "e2", false, ChatLog.LOG_NONE, false, "e1", Acknowledge.NONE, false);
        chat.saveMessage(Chat.itemsToJsonString("gone", "an old word", "Erin", now, false, "about that"), "Erin", true, false, now + 2,
                "e3", false, ChatLog.LOG_NONE, false, "gone", Acknowledge.NONE, false);
        Activity_Chat activity = open("erin@localhost");

        // row returns the first matching child, and the parent comes above its reply.
        View parent = row(activity, "the question\n");
        row(activity, "the answer").findViewById(R.id.leftreplymessageview_replyview).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Tapping a quote whose parent is in the chat flashes the parent by giving it a
        // ColorDrawable background; 100 ms of looper time lets that be applied.
        assertTrue(parent.getBackground() instanceof ColorDrawable);

        row(activity, "about that").findViewById(R.id.leftreplymessageview_replyview).performClick();
        idle();
        // The parent "gone" is not stored, so the quoted text is shown in a dialog instead.
        assertEquals("an old word", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void aRoomShowsEveryPartAndASenderTapOpensTheSendersChat() {
        ContentValues room = new ContentValues();
        room.put("key", "team@conference.localhost");
        room.put("name", "Team");
        room.put("owner", "{}");
        room.put("admins", "{}");
        room.put("members", "{}");
        app.getDataBaseAdapter().insertRoom(room);
        ContentValues alice = new ContentValues();
        alice.put("userid", "alice");
        alice.put("jabberid", "alice@localhost");
        alice.put("name", "Alice");
        alice.put("usergroup", "Staff");
        // The user row gives "Alice" a jabberid, which the sender's options use to open her chat.
        app.getDataBaseAdapter().insertUser(alice, true);
        Activity_Chat activity = open("team@conference.localhost");
        // The title comes from the room's stored name, not its jid.
        assertEquals("Team", ((TextView) activity.findViewById(R.id.activity_chat_txtview_title)).getText().toString());

        GroupChat chat = app.getRoom("team@conference.localhost");
        chat.saveMessage("part one", "Alice", true, false, now, "t1", false, ChatLog.LOG_NONE, false, Acknowledge.NONE);
        chat.saveMessage("part two", "Alice", true, false, now + 1, "t2", false, ChatLog.LOG_NONE, false, Acknowledge.NONE);
        chat.saveMessage(Chat.itemsToJsonString(null, "", "Carol", now, false, "passed along"), "Alice", true, false, now + 2, "t3",
                false, ChatLog.LOG_NONE, false, "1", Acknowledge.NONE, MessageStatus.DELIVERD_TO_SERVER);
        // The rows are saved after the screen is open, so idling lets the list redraw.
        idle();
        // Two consecutive messages from one sender are drawn in one row, one text under the other.
        assertTrue(text(row(activity, "Alice")).contains("part one\npart two"));
        // The forwarded row shows the sender first, then the original author.
        assertTrue(text(row(activity, "passed along")).startsWith("Alice\nCarol\n"));

        tap(row(activity, "Alice").findViewById(R.id.multiplemessageview_chatbubble));
        AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
        // The first option in the sender's dialog opens a chat with that sender.
        shadowOf(options).clickOnItem(0);
        idle();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Activity_Chat.class.getName(), opened.getComponent().getClassName());
        assertEquals("alice@localhost", opened.getStringExtra("srimax.outputmessenger.jabberid"));
    }

    @Test
    public void thePeersVCardNameTitlesTheChatAndTypedTextReachesThePeer() throws Exception {
        fixture = new ServerFixture();
        fixture.signIn();
        VCard card = new VCard();
        card.setField("NICKNAME", "Bobby");
        card.save(fixture.peer());
        Activity_Chat activity = open(jid(PEER));
        TextView title = activity.findViewById(R.id.activity_chat_txtview_title);
        // The vCard is fetched after the screen opens, so the NICKNAME title is awaited.
        await(() -> title.getText().toString().equals("Bobby"));
        assertEquals("see you at noon", send(activity, "see you at noon").getBody());
        // A sent message clears the input field and adds its own row.
        assertEquals("", ((EditText) activity.findViewById(R.id.activity_chat_edittext_message)).getText().toString());
        assertNotNull(row(activity, "see you at noon"));
    }

    @Test
    public void thePeersTypingShowsUntilTheNextNoticeWouldBeDue() throws Exception {
        Activity_Chat activity = openSignedIn();
        // carol typed while her chat was closed; her screen shows no other chat's notice
        ServerFixture.connect("carol", "carol123", "Peer").sendPacket(new Message(jid(ME), Message.Type.chat));
        await(() -> app.getSingleChat(jid("carol")).isTyping());
        TextView carols = open(jid("carol")).findViewById(R.id.activity_chat_txtview_typing);
        fixture.peer().sendPacket(new Message(jid(ME), Message.Type.chat));
        TextView typing = activity.findViewById(R.id.activity_chat_txtview_typing);
        await(() -> typing.getVisibility() == View.VISIBLE);
        assertEquals("Bob Carter Typing...", typing.getText().toString());
        // Bob's notice must not appear on Carol's screen.
        assertEquals(View.GONE, carols.getVisibility());
        // Five seconds with no new notice hides the typing line.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(View.GONE, typing.getVisibility());
    }

    @Test
    public void messagesSentWhileAskingForAcknowledgementCarryTheRequest() throws Exception {
        Activity_Chat activity = openSignedIn();
        assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_chat_ackchat));
        Message received = send(activity, "please confirm");
        // Ack mode marks the sent message as an ack request, and its stored ack column is
        // ACKNOWLEDGE's ordinal.
        assertTrue(received.isAck());
        assertEquals("" + Acknowledge.ACKNOWLEDGE.ordinal(), fixture.column(received.getPacketID(), "ack"));
    }

    @Test
    public void acknowledgingThePeersRequestStoresTheRowAcknowledged() throws Exception {
        Activity_Chat activity = openSignedIn();
        Message asked = new Message(jid(ME), Message.Type.chat);
        asked.setBody("confirm receipt");
        asked.setAck(true);
        fixture.peer().sendPacket(asked);
        // setAck(true) makes the incoming message ask for acknowledgement; its row is awaited
        // before the click.
        await(() -> text(list(activity)).contains("confirm receipt"));
        row(activity, "confirm receipt").findViewById(R.id.leftmessageview_ack).performClick();
        idle();
        assertEquals("" + Acknowledge.ACKNOWLEDGED.ordinal(), fixture.column(asked.getPacketID(), "ack"));
        // Once acknowledged, the row stores ACKNOWLEDGED and hides its ack bar.
        assertEquals(View.GONE, row(activity, "confirm receipt").findViewById(R.id.leftmessageview_cbar).getVisibility());
    }

    @Test
    public void secureChatIsSwitchedOnFromTheMenu() throws Exception {
        Activity_Chat activity = openSignedIn();
        assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_chat_securechat));
        idle();
        // Secure chat puts "(SC) " before the title.
        assertEquals("(SC) Bob Carter", ((TextView) activity.findViewById(R.id.activity_chat_txtview_title)).getText().toString());
        Message received = fixture.peerReceives();
        assertEquals(Message.Type.securechat, received.getType());
        // The peer receives a securechat message carrying the "se" attribute set to "1".
        assertEquals("1", received.getAttribute("se"));
    }

    @Test
    public void inSmsModeTypedTextGoesToThePeersMobile() throws Exception {
        Activity_Chat activity = openSignedIn();
        // The peer's mobile number arrives from the server after sign-in, and SMS mode needs it.
        await(() -> "5550102".equals(app.getSingleChat(jid(PEER)).getMobileNumber()));
        assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_chat_sms));
        ((EditText) activity.findViewById(R.id.activity_chat_edittext_message)).setText("call me");
        activity.findViewById(R.id.activity_chat_imgview_send).performClick();
        await(() -> !fixture.server.getSmsSent().isEmpty());
        String[] sms = fixture.server.getSmsSent().get(0);
        // The server keeps each SMS as an array; element 1 is the number and element 3 is the
        // text.
        assertEquals("5550102", sms[1]);
        assertEquals("call me", sms[3]);
    }

    @Test
    public void smsTextsAreEachDrawnAndNotSentAgainAsChat() throws Exception {
        Activity_Chat activity = openSignedIn();
        await(() -> "5550102".equals(app.getSingleChat(jid(PEER)).getMobileNumber()));
        assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_chat_sms));
        write(activity, "on my way");
        write(activity, "ten minutes");
        await(() -> fixture.server.getSmsSent().size() == 2);
        // SMS texts are drawn as rows, just like chat messages.
        assertTrue(text(list(activity)).contains("on my way") && text(list(activity)).contains("ten minutes"));

        ServerFixture.drop(app.client.getConnection());
        // Reconnecting must not send the earlier SMS texts again as chat messages.
        app.client.signIn();
        // A second click on the SMS item turns SMS mode off, so the next text goes out as chat.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_chat_sms));
        write(activity, "back to chat");
        Message got = fixture.peerReceives();
        while (got.getBody() == null)
            got = fixture.peerReceives();
        // The first body the peer gets is the new text, which shows the SMS texts were not resent.
        assertEquals("back to chat", got.getBody());
    }

    @Test
    public void secureChatIsNotOfferedToAPlainUser() throws Exception {
        fixture = new ServerFixture();
        // dave signs in through the launcher as a plain user.
        fixture.launch("dave", "dave123");
        await(fixture::signedIn);
        assertFalse(menu(open(jid(PEER))).findItem(R.id.menu_chat_securechat).isVisible());
    }

    @Test
    public void ownReplyInAGroupChatIsOneRowThatOffersEdit() throws Exception {
        LinkedBlockingQueue<Message> bobGets = new LinkedBlockingQueue<Message>();
        Activity_Chat activity = replyInGroup(bobGets, "count me in");
        // Bob's typing notice, sent once he has the reply, comes to us after the reply's echo.
        fixture.peer().sendPacket(new Message(TEAM, Message.Type.groupchat));
        // Bob sends the typing notice only after he has the reply, so once it is seen the reply's
        // echo has been handled as well.
        await(app.getChat(TEAM)::isTyping);
        Cursor rows = app.getDataBaseAdapter().getDb().rawQuery("select count(*) from Messages where message = ?", new String[]{"count me in"});
        rows.moveToFirst();
        // The echo of the user's own reply must not add a second row.
        assertEquals(1, rows.getInt(0));
        rows.close();
        longPress(row(activity, "count me in"));
        assertTrue(menu(activity).findItem(R.id.menu_chat_edit).isVisible());
    }

    @Test
    public void anEditedReplyInAGroupChatShowsItsNewText() throws Exception {
        Activity_Chat activity = replyInGroup(new LinkedBlockingQueue<Message>(), "count me in");
        longPress(row(activity, "count me in"));
        assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_chat_edit));
        // The special characters &, < and > must come back in the row exactly as typed.
        write(activity, "Great, thanks & see you <Friday>");
        await(() -> text(list(activity)).contains(MyApplication.SYMBOL_EDIT + " Great, thanks & see you <Friday>"));
    }

    @Test
    public void anAttachedFileIsCopiedAndReachesThePeer() throws Exception {
        Activity_Chat activity = openSignedIn();
        File got = new File(app.getCacheDir(), "got.pdf");
        new FileTransferManager(fixture.peer()).addFileTransferListener(request -> {
            try {
                // The peer accepts every transfer and writes it to got, whose length the test
                // awaits.
                request.accept().recieveFile(got);
            } catch (XMPPException e) {
                throw new AssertionError(e);
            }
        });
        assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_chat_attach));
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        Uri picked = Uri.parse("content://downloads/document/report.pdf");
        byte[] bytes = "quarterly figures".getBytes();
        // The content resolver serves these bytes for the picked URI, standing in for a document
        // picker.
        shadowOf(activity.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(bytes));
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        await(() -> got.length() == bytes.length);
        assertArrayEquals(bytes, Files.readAllBytes(got.toPath()));
        assertNotNull(row(activity, "report.pdf"));
    }

    @Test
    public void aPickedFileIsKeptUnderANameNoKeptFileHas() throws Exception {
        Activity_Chat activity = openSignedIn();
        Uri picked = Uri.parse("content://downloads/document/plan-B.csv");
        // The same URI is picked twice with different contents, so a second copy stored under the
        // same name would overwrite the first.
        for (String version : new String[]{"first", "second"}) {
            assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_chat_attach));
            Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
            shadowOf(activity.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(version.getBytes()));
            shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        }
        // Ordering by _id pairs each row with its pick: the first row must hold "first" and the
        // second "second".
        Cursor rows = app.getDataBaseAdapter().getDb().rawQuery("select filepath from Messages where filepath like ? order by _id", new String[]{"%plan-B%"});
        for (String version : new String[]{"first", "second"}) {
            assertTrue(rows.moveToNext());
            assertEquals(version, new String(Files.readAllBytes(new File(rows.getString(0)).toPath())));
        }
        rows.close();
    }

    @Test
    @Config(qualifiers = "h400dp")
    public void aPageOfOlderHistoryKeepsTheListWhereItWas() throws Exception {
        fixture = new ServerFixture();
        fixture.signIn();
        SingleChat chat = app.getSingleChat(jid(PEER));
        String[] ids = new String[12];
        // Even lines come from the peer and odd lines are sent by the user; the id of each is kept
        // for the deletion below.
        for (int i = 0; i < ids.length; i++) // alternate sides, one row each
            if (i % 2 == 0)
                fixture.column(ids[i] = fixture.fromPeer("line " + i).getPacketID(), "message");
            else {
                chat.sendMessage("line " + i);
                ids[i] = fixture.peerReceives().getPacketID();
            }
        // a device that kept only the newest rows
        for (int i = 0; i < 10; i++) // so few that they all fit on the screen
            app.getDataBaseAdapter().getDb().delete("Messages", "messageid = ?", new String[]{ids[i]});
        // Dropping the cached chat makes the screen load from the table, not from memory.
        app.chatusers.remove(jid(PEER));
        Activity_Chat activity = open(jid(PEER));
        ListView list = list(activity);
        int rows = list.getCount();
        list.setSelection(0);
        idle();
        // An idle scroll state at the top is what asks the server for older history.
        activity.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        await(() -> list.getCount() > rows);
        idle();
        // After the older rows are inserted above, the last row must not be visible, so the list
        // holds its place instead of jumping to the bottom.
        assertTrue(list.getLastVisiblePosition() < list.getCount() - 1);
    }

    @Test
    public void aForwardReachesEveryPickedChat() {
        for (String name : new String[]{"Gina", "Hugo"}) {
            ContentValues user = new ContentValues();
            user.put("userid", name.toLowerCase());
            user.put("jabberid", name.toLowerCase() + "@localhost");
            user.put("name", name);
            user.put("usergroup", "Staff");
            app.getDataBaseAdapter().insertUser(user, true);
        }
        ContentValues room = new ContentValues();
        room.put("key", "plans@conference.localhost");
        room.put("name", "Plans");
        for (String role : new String[]{"owner", "admins", "members"})
            room.put(role, "{}");
        app.getDataBaseAdapter().insertRoom(room);
        SingleChat chat = app.getSingleChat("ivy@localhost");
        chat.saveMessage("worth passing on", "Ivy", true, false, now, "i1", false, ChatLog.LOG_NONE, false, null, Acknowledge.NONE, false);
        Activity_Chat activity = open("ivy@localhost");

        longPress(row(activity, "worth passing on"));
        assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_chat_forward));
        idle();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        ExpandableListView choices = (ExpandableListView) shadowOf(picker).getView();
        for (int i = 0; i < choices.getChildCount(); i++) {
            View choice = choices.getChildAt(i);
            // Selects only the rows for the two users and the room; other chats stay unpicked.
            if (text(choice).contains("Gina") || text(choice).contains("Hugo") || text(choice).contains("Plans"))
                choices.performItemClick(choice, i, choices.getItemIdAtPosition(i));
        }
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        // Each picked chat must hold a MESSAGE_FORWARD row with the original text and "Ivy" as its
        // parent title.
        for (String jabberid : new String[]{"gina@localhost", "hugo@localhost", "plans@conference.localhost"}) {
            Cursor rows = app.getDataBaseAdapter().getMessagesWithDistinctMessageid(jabberid);
            boolean forwarded = false;
            while (rows.moveToNext())
                forwarded |= rows.getInt(rows.getColumnIndexOrThrow("messagetype")) == MessageType.MESSAGE_FORWARD.ordinal()
                        && "worth passing on".equals(rows.getString(rows.getColumnIndexOrThrow("message")))
                        && "Ivy".equals(rows.getString(rows.getColumnIndexOrThrow("parenttitle")));
            rows.close();
            assertTrue("forwarded to " + jabberid, forwarded);
        }
    }

    @Test
    public void anUnreadArrivalPlaysTheChatToneAndCountsInTheTitleWhileTheOpenChatPlaysConversationTones() throws Exception {
        ArrayList<MediaPlayer> players = new ArrayList<>();
        // Records every MediaPlayer the app creates, so the number of tones played through players
        // can be checked.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // A 500 ms duration is registered for the chat tone URI, so the shadow player can prepare
        // and start it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, app.getDataBaseAdapter().uri_chat), new ShadowMediaPlayer.MediaInfo(500, 0));
        fixture = new ServerFixture();
        fixture.signIn();
        fixture.column(fixture.fromPeer("are you there?").getPacketID(), "message");
        // With one unread message, the launcher's title gains " (1)".
        await(() -> fixture.activity.getTitle().toString().equals("LiveHelp (1)"));
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.get(0)).getState());
        // A newly built list activity shows the same count.
        assertEquals("LiveHelp (1)", Robolectric.buildActivity(Activity_list.class).setup().get().getTitle().toString());

        app.getDataBaseAdapter().update_conversationtone(true);
        Activity_Chat activity = open(jid(PEER));
        // Opening the chat reads the message, so the launcher's title loses its count.
        assertEquals("LiveHelp", fixture.activity.getTitle().toString());
        fixture.column(fixture.fromPeer("hello?").getPacketID(), "message");
        send(activity, "here");
        // With conversation tones on, no new MediaPlayer is made; the open chat plays
        // ToneGenerator tones instead.
        assertEquals(1, players.size());
        assertEquals(ToneGenerator.TONE_PROP_BEEP2, ShadowToneGenerator.getPlayedTones().get(0).type());
        // The incoming "hello?" plays BEEP2 first, and the sent "here" then plays ACK.
        assertEquals(ToneGenerator.TONE_PROP_ACK, ShadowToneGenerator.getPlayedTones().get(1).type());
    }
}
