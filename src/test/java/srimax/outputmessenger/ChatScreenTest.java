package srimax.outputmessenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import chats.Acknowledge;
import chats.Chat;
import chats.ChatLog;
import chats.FileStatus;
import chats.GroupChat;
import chats.MessageType;
import chats.SingleChat;

import java.time.Duration;

import org.jitsi.meet.sdk.JitsiMeetActivity;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.packet.VCard;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import srp.livehelp.R;
import xmpp.ServerFixture;

/**
 * The chat screen opened the way the roster and the notifications open it, with the chat's id.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class ChatScreenTest {

    private final MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
    private final long now = System.currentTimeMillis();

    private Activity_Chat open(String jabberid) {
        Intent intent = new Intent(app, Activity_Chat.class).putExtra("srimax.outputmessenger.jabberid", jabberid);
        Activity_Chat activity = Robolectric.buildActivity(Activity_Chat.class, intent).setup().visible().get();
        idle();
        return activity;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The text a row shows, its visible text views one per line. */
    private static String text(View view) {
        if (view.getVisibility() != View.VISIBLE)
            return "";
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
        for (int i = 0; i < list.getChildCount(); i++)
            if (text(list.getChildAt(i)).contains(shown))
                return list.getChildAt(i);
        throw new AssertionError("no row shows " + shown);
    }

    private static void touch(View view, int action) {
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
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 50));
        touch(view, MotionEvent.ACTION_UP);
        idle();
    }

    private void say(SingleChat chat, String text, String messageid, String rid, Acknowledge ack) {
        chat.saveMessage(text, "Bob", true, false, now, messageid, false, ChatLog.LOG_NONE, false, rid, ack, false);
    }

    @Test
    public void rowsOfEveryKindAreDrawnFromTheStoredRows() {
        SingleChat chat = app.getSingleChat("bob@localhost");
        say(chat, "hello from bob", "m1", null, Acknowledge.ACKNOWLEDGE);
        chat.saveMessage("hi bob", "Me", false, false, now, "m2", false, ChatLog.LOG_NONE, false, null, Acknowledge.NONE, false);
        chat.saveMessage(Chat.itemsToJsonString("m1", "hello from bob", "Bob", now, false, "my answer"), "Me", false, false, now,
                "m3", false, ChatLog.LOG_NONE, false, "m1", Acknowledge.NONE, false);
        say(chat, Chat.itemsToJsonString(null, "", "Carol", now, false, "passed along"), "m4", "1", Acknowledge.NONE);
        say(chat, "first wording", "m5", null, Acknowledge.NONE);
        chat.editMessage("m5", "second wording", false, ChatLog.LOG_NONE, null);
        say(chat, "regretted", "m6", null, Acknowledge.NONE);
        chat.removeMessage("m6");
        chat.saveMessage("BUZZ!", "Bob", true, false, now, "m7", false, ChatLog.LOG_NONE, true, null, Acknowledge.NONE, false);
        chat.saveVoiceCallMessage("Missed call", "m8", "Bob", true, now, ChatLog.LOG_NONE);
        chat.saveFileInfo("Bob", "photo.png", "/nowhere/photo.png", "1 KB", "m9", now, true, false,
                (short) FileStatus.Canceled.ordinal(), ChatLog.LOG_NONE, "holiday");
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

        longPress(row(activity, "first line"));
        tap(row(activity, "second line"));
        assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_chat_copy));

        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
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

        View parent = row(activity, "the question\n");
        row(activity, "the answer").findViewById(R.id.leftreplymessageview_replyview).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(parent.getBackground() instanceof ColorDrawable);

        row(activity, "about that").findViewById(R.id.leftreplymessageview_replyview).performClick();
        idle();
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
        app.getDataBaseAdapter().insertUser(alice, true);
        Activity_Chat activity = open("team@conference.localhost");
        assertEquals("Team", ((TextView) activity.findViewById(R.id.activity_chat_txtview_title)).getText().toString());

        GroupChat chat = app.getRoom("team@conference.localhost");
        chat.saveMessage("part one", "Alice", true, false, now, "t1", false, ChatLog.LOG_NONE, false, Acknowledge.NONE);
        chat.saveMessage("part two", "Alice", true, false, now + 1, "t2", false, ChatLog.LOG_NONE, false, Acknowledge.NONE);
        idle();
        assertTrue(text(row(activity, "Alice")).contains("part one\npart two"));

        tap(row(activity, "Alice").findViewById(R.id.multiplemessageview_chatbubble));
        AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(options).clickOnItem(0);
        idle();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Activity_Chat.class.getName(), opened.getComponent().getClassName());
        assertEquals("alice@localhost", opened.getStringExtra("srimax.outputmessenger.jabberid"));
    }

    @Test
    public void thePeersVCardNameTitlesTheChatAndTypedTextReachesThePeer() throws Exception {
        ServerFixture fixture = new ServerFixture();
        try {
            fixture.signIn();
            VCard card = new VCard();
            card.setField("NICKNAME", "Bobby");
            card.save(fixture.peer());
            Activity_Chat activity = open(ServerFixture.jid(ServerFixture.PEER));
            TextView title = activity.findViewById(R.id.activity_chat_txtview_title);
            ServerFixture.await(() -> title.getText().toString().equals("Bobby"));
            EditText composer = activity.findViewById(R.id.activity_chat_edittext_message);
            composer.setText("see you at noon");
            activity.findViewById(R.id.activity_chat_imgview_send).performClick();
            idle();

            assertEquals("", composer.getText().toString());
            assertNotNull(row(activity, "see you at noon"));
            Message received = fixture.peerReceives();
            if (received.getBody() == null) // the typing notice comes first
                received = fixture.peerReceives();
            assertEquals("see you at noon", received.getBody());
        } finally {
            fixture.stop();
        }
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
            if (text(choice).contains("Gina") || text(choice).contains("Hugo") || text(choice).contains("Plans"))
                choices.performItemClick(choice, i, choices.getItemIdAtPosition(i));
        }
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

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
}
