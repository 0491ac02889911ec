/*
 * Robolectric end-to-end tests for group chats and configured rooms, run with the app signed in to
 * ServerFixture's server and a second Smack connection acting as the peer. Helpers drive the
 * peer's side: bob() returns that connection and installs an invitation listener once, while
 * bobCreatesRoom joins ROOM and submits an owner form. bobAsks sends an IQ and waits for its
 * reply. Tests then check the app's chats, Messages table, preferences and info screens, polling
 * with await because results arrive on other threads.
 */
package chats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static xmpp.ServerFixture.await;
import static xmpp.ServerFixture.jid;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.text.TextUtils;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.srimax.outputtaskkotlinlib.OutputTask;
import com.srimax.outputtaskkotlinlib.database.model.Followers;
import com.srimax.outputtaskkotlinlib.database.model.Task;
import com.srimax.srimaxutility.FileCache;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smackx.FormField;
import org.jivesoftware.smackx.muc.Affiliate;
import org.jivesoftware.smackx.muc.InvitationListener;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.packet.DataForm;
import org.jivesoftware.smackx.packet.DiscoverItems;
import org.jivesoftware.smackx.packet.MUCAdmin;
import org.jivesoftware.smackx.packet.MUCOwner;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import dataprovider.DataProvider;
import srimax.outputmessenger.Activity_Chat;
import srimax.outputmessenger.Activity_GroupInfo;
import srimax.outputmessenger.MyApplication;
import srp.livehelp.R;
import xmpp.MyInfo;
import xmpp.ServerFixture;
import xmpp.rooms.RoomHandler;

/**
 * Group chats and rooms from the program's start against the messaging-server stand-in; bob is a
 * plain Smack client with the stubbed MultiUserChat.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupChatTest {

    /**
     * ROOM is configured by the peer and opened as a room, while TEAM is used as a plain group
     * chat. BOB is the peer's nickname and becomes the resource in occupant keys such as TEAM +
     * "/" + BOB.
     */
    private static final String ROOM = "sales@conference.localhost", TEAM = "team@conference.localhost", BOB = "Bob Carter";

    /**
     * JUnit builds one instance per test method, so every test gets a fresh fixture, and stop()
     * tears it down afterwards.
     */
    private final ServerFixture fixture;
    /**
     * Filled on the Smack listener thread and read with a timed poll, so the blocking queue hands
     * room jids across threads.
     */
    private final LinkedBlockingQueue<String> bobInvitedTo = new LinkedBlockingQueue<String>();
    /**
     * Keeps repeated bob() calls within one test from adding a second invitation listener.
     */
    private boolean bobListens = false;

    public GroupChatTest() throws Exception {
        fixture = new ServerFixture();
    }

    @After
    public void stop() {
        fixture.stop();
    }

    /** Bob joins every group chat he is invited to. */
    private XMPPConnection bob() throws Exception {
        final XMPPConnection peer = fixture.peer();
        // The assignment inside the condition sets the flag and evaluates to true, so the listener
        // is added on the first call only.
        if (!bobListens && (bobListens = true))
            MultiUserChat.addInvitationListener(peer, new InvitationListener() {
                public void invitationReceived(Connection conn, String room, String inviter, String reason, String password, Message message) {
                    try {
                        // The join finishes before the room is queued, so a test that receives the
                        // jid from bobInvitedTo knows the join call has returned.
                        new MultiUserChat(peer, room).join(BOB);
                    } catch (Exception e) {
                        // The listener method cannot throw checked exceptions, so the failure is
                        // wrapped, and the room is then not queued.
                        throw new RuntimeException(e);
                    }
                    bobInvitedTo.add(room);
                }
            });
        return peer;
    }

    /** Bob makes the room and configures it (which makes it a room, not a group chat). */
    private MultiUserChat bobCreatesRoom(String owner, String member) throws Exception {
        MultiUserChat muc = new MultiUserChat(bob(), ROOM);
        muc.join(BOB);
        // Owners and members come from the arguments, so each test chooses whether the app's user
        // or the peer owns the room.
        DataForm form = new DataForm("submit");
        field(form, "muc#roomconfig_roomname", "Sales");
        field(form, "muc#roomconfig_roomowners", owner);
        field(form, "muc#roomconfig_members", member);
        MUCOwner iq = new MUCOwner();
        iq.setTo(ROOM);
        iq.setType(IQ.Type.SET);
        iq.addExtension(form);
        // Sent as a raw MUCOwner IQ through bobAsks, and the reply is not inspected.
        bobAsks(iq);
        return muc;
    }

    private Packet bobAsks(IQ iq) throws Exception {
        // The collector is created before sending so that a fast reply is not missed; it matches
        // only this IQ's packet id.
        PacketCollector collector = bob().createPacketCollector(new PacketIDFilter(iq.getPacketID()));
        bob().sendPacket(iq);
        // Returns null if no reply arrives within 5000 ms; cancel removes the collector from the
        // connection in either case.
        Packet answer = collector.nextResult(5000);
        collector.cancel();
        return answer;
    }

    /** Bob opens a group chat and invites us; the chat opens on our side with him in it. */
    private GroupChat bobInvitesMe(MultiUserChat bobsChat) throws Exception {
        bobsChat.join(BOB);
        // Invites the app's own user; the awaits then wait for the app to create the chat and for
        // the peer's occupant key TEAM/BOB to appear in its users.
        bobsChat.invite(jid(ServerFixture.ME), "Alice Morgan", "");
        await(() -> fixture.app.getChat(TEAM) != null);
        GroupChat chat = (GroupChat) fixture.app.getChat(TEAM);
        await(() -> chat.getUsersCollection().containsKey(TEAM + "/" + BOB));
        return chat;
    }

    private void bobRemovesMe() throws Exception {
        // A MUCAdmin set whose item has role "none" and the app user's nick removes it from TEAM,
        // with the reason text "Removed".
        MUCAdmin kick = new MUCAdmin();
        kick.setTo(TEAM);
        kick.setType(IQ.Type.SET);
        MUCAdmin.Item item = new MUCAdmin.Item(null, "none");
        item.setNick(jid(ServerFixture.ME));
        item.setReason("Removed");
        kick.addItem(item);
        bobAsks(kick);
    }

    /** Taps the user in a New group list, as a user picks one. */
    private static void pick(ListView users, String jabberid) {
        // populateItems makes Robolectric create the list's child views, so getChildAt(position)
        // below returns a view.
        shadowOf(users).populateItems();
        int position = 0;
        // Column 1 of each row's cursor holds the jabberid being matched.
        while (!jabberid.equals(((Cursor) users.getItemAtPosition(position)).getString(1)))
            position++;
        // performItemClick with the found child and position runs the list's item click listener
        // just as a tap would.
        users.performItemClick(users.getChildAt(position), position, 0);
    }

    private int count(String where, String... args) {
        // Callers pass a where fragment with ? placeholders bound from args; count(*) always
        // yields one row, so moveToFirst succeeds even when nothing matches.
        Cursor cursor = fixture.app.getDataBaseAdapter().getDb().rawQuery("select count(*) from Messages where " + where, args);
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();
        return count;
    }

    private static void field(DataForm form, String variable, String value) {
        FormField field = new FormField(variable);
        field.addValue(value);
        form.addField(field);
    }

    private GroupChat openedRoom() throws Exception {
        // The room counts as open only once the app has it and its user list holds both occupants,
        // the app user and the peer, so callers do not race the joins.
        await(() -> fixture.app.getRoom(ROOM) != null && fixture.app.getRoom(ROOM).getUsersCollection().size() == 2);
        return fixture.app.getRoom(ROOM);
    }

    private Message bobSays(MultiUserChat muc, String body) throws Exception {
        // Always addressed to ROOM; the returned message's packet id lets tests find its stored
        // row.
        Message message = new Message(ROOM, Message.Type.groupchat);
        message.setBody(body);
        muc.sendMessage(message);
        return message;
    }

    private String roomColumn(String column) {
        Cursor cursor = fixture.app.getDataBaseAdapter().getRoom(ROOM, new String[]{column});
        // Returns null while the database has no row for ROOM.
        String value = cursor.moveToFirst() ? cursor.getString(0) : null;
        cursor.close();
        return value;
    }

    private Activity_GroupInfo info(String chatid) {
        Intent intent = new Intent(fixture.app, Activity_GroupInfo.class);
        // The info screen reads the chat id from this extra, and setup() takes the activity
        // through creation and resume so its views are ready.
        intent.putExtra("srimax.outputmessenger.jabberid", chatid);
        return Robolectric.buildActivity(Activity_GroupInfo.class, intent).setup().get();
    }

    @Test
    public void aNewGroupFromTheMenuInvitesThePickedUsersAndListsThemWhenTheyJoin() throws Exception {
        fixture.signIn();
        bob();
        shadowOf(fixture.activity).clickMenuItem(R.id.menu_list_newgroup);
        ServerFixture.idle();
        ListView users = fixture.activity.findViewById(R.id.fragment_newgroup_listview_users);
        pick(users, jid(ServerFixture.PEER));
        RecyclerView chips = fixture.activity.findViewById(R.id.fragment_newgroup_recyclerview_selected);
        // The RecyclerView is measured and laid out by hand so that the first chip view exists for
        // getChildAt(0).
        chips.measure(0, 0);
        chips.layout(0, 0, 1000, 200);
        assertEquals(1, chips.getAdapter().getItemCount());
        // Closing the chip deselects the user, so the count drops to 0 and the same user is picked
        // again before the group is created.
        chips.getChildAt(0).findViewById(R.id.layout_messenger_selected_participant_imgview_close).performClick();
        assertEquals(0, chips.getAdapter().getItemCount());
        pick(users, jid(ServerFixture.PEER));
        ((EditText) fixture.activity.findViewById(R.id.fragment_newgroup_edittext_name)).setText("Launch");
        fixture.activity.findViewById(R.id.fragment_newgroup_button_create).performClick();

        // The room jid is not known in advance, so it comes from the peer's invitation listener,
        // waiting up to ten seconds.
        String room = bobInvitedTo.poll(10, TimeUnit.SECONDS);
        GroupChat chat = (GroupChat) fixture.app.getChat(room);
        assertEquals("Launch", chat.getName());
        await(() -> chat.getUsersCollection().containsKey(room + "/" + BOB));
        ListView members = info(room).findViewById(R.id.activity_groupinfo_listview);
        // The two listed members are the app user and the peer.
        assertEquals(2, members.getAdapter().getCount());
    }

    @Test
    public void groupMessagesReachEveryOccupantAndTheEchoAndUnreadAreKept() throws Exception {
        fixture.signIn();
        bob();
        GroupChat chat = fixture.app.getGroupChat("team@conference.localhost");
        chat.join(MyInfo.getName());
        chat.invite(jid(ServerFixture.PEER));
        String room = bobInvitedTo.poll(10, TimeUnit.SECONDS);
        await(() -> chat.getUsersCollection().containsKey(room + "/" + BOB));
        LinkedBlockingQueue<Packet> bobGets = new LinkedBlockingQueue<Packet>();
        MultiUserChat bobsChat = new MultiUserChat(bob(), room);
        bobsChat.addMessageListener(bobGets::add);

        // The body holds characters that XML must escape; the peer has to receive it and the
        // stored text must stay unchanged.
        chat.sendMessage("Don't forget the <slides> & notes");
        Message got = (Message) bobGets.poll(10, TimeUnit.SECONDS);
        // The message reaches the peer from the room, with the app user's nickname as resource.
        assertEquals(room + "/" + MyInfo.getName(), got.getFrom());
        // Once the peer has received it, the stored row's status is DELIVERD_TO_SERVER, compared
        // as ordinal text.
        assertEquals("" + MessageStatus.DELIVERD_TO_SERVER.ordinal(), fixture.column(got.getPacketID(), "status"));
        assertEquals("Don't forget the <slides> & notes", fixture.column(got.getPacketID(), "message"));

        Message hers = new Message(room, Message.Type.groupchat);
        hers.setBody("hi alice");
        // Sent as a raw packet from the peer's connection; the app stores it with BOB as title,
        // counts one unread message and maps the nickname back to the peer's user id.
        bob().sendPacket(hers);
        assertEquals(BOB, fixture.column(hers.getPacketID(), "title"));
        assertEquals(1, chat.getUnreadMessageCount());
        assertEquals(ServerFixture.PEER, chat.getUserid(BOB));
    }

    @Test
    public void roomsFromTheServerAreJoinedAndTheirLogComesAfterSignIn() throws Exception {
        fixture.signIn();
        MultiUserChat bobsRoom = bobCreatesRoom(jid(ServerFixture.PEER), jid(ServerFixture.ME));
        GroupChat room = openedRoom();
        assertEquals("Sales", roomColumn("name"));
        Message live = bobSays(bobsRoom, "hi room");
        fixture.column(live.getPacketID(), "message");

        // Once the connection is dropped, the peer's next message is missed live and the app's own
        // send cannot go out; the later signIn must fetch the missed message from the room log.
        ServerFixture.drop(fixture.app.client.getConnection());
        Message missed = bobSays(bobsRoom, "while you were away");
        room.sendMessage("written while away");
        fixture.app.client.signIn();
        assertEquals("while you were away", fixture.column(missed.getPacketID(), "message"));
        // The message already seen live must not be stored again when the log is read, so exactly
        // one row has its id.
        assertEquals(1, count("messageid = ?", live.getPacketID()));
        // The preference under bottomLogKey(ROOM) holds the id of the last message read from the
        // log, here the missed one.
        assertEquals(missed.getPacketID(), fixture.app.valueForKeyFromPreference(GroupChat.bottomLogKey(ROOM)));
        // The log is also kept as a file named after the room's local part in the Logs cache.
        assertTrue(new FileCache(fixture.app, "Logs").getFile("sales").exists());

        room.sendMessage("back again");
        // The message written while disconnected and the one sent after reconnecting must both
        // reach DELIVERD_TO_SERVER, so each is polled until its row shows that status.
        for (String text : new String[]{"written while away", "back again"})
            await(() -> {
                Cursor sent = fixture.app.getDataBaseAdapter().getDb().rawQuery(
                        "select status from Messages where jabberid = ? and message = ?", new String[]{ROOM, text});
                boolean delivered = sent.moveToFirst() && sent.getInt(0) == MessageStatus.DELIVERD_TO_SERVER.ordinal();
                sent.close();
                return delivered;
            });
    }

    @Test
    public void anEditedReplyReadFromTheRoomLogShowsItsNewTextAndQuote() throws Exception {
        fixture.signIn();
        MultiUserChat bobsRoom = bobCreatesRoom(jid(ServerFixture.PEER), jid(ServerFixture.ME));
        openedRoom();
        Message asked = bobSays(bobsRoom, "Q3 deck?");
        fixture.column(asked.getPacketID(), "message");
        ServerFixture.drop(fixture.app.client.getConnection());
        Message reply = new Message(ROOM, Message.Type.groupchat);
        // setRid links the reply to the asked message, and the body packs the quote and the reply
        // text with itemsToJsonString.
        reply.setRid(asked.getPacketID());
        reply.setBody(Chat.itemsToJsonString(asked.getPacketID(), "Q3 deck?", BOB, 1700000000000L, false, "Sent: Q3 deck"));
        bobsRoom.sendMessage(reply);
        Message edit = new Message(ROOM, Message.Type.groupchat);
        edit.setRid(asked.getPacketID());
        // setExistPacketId marks this message as an edit of the reply's packet. Its body is
        // HTML-encoded, so the app has to decode it back to a plain & for the check below.
        edit.setExistPacketId(reply.getPacketID());
        edit.setBody(TextUtils.htmlEncode(Chat.itemsToJsonString(asked.getPacketID(), "Q3 deck?", BOB, 1700000000000L, false, "Sent: Q3 deck v2 & notes")));
        bobsRoom.sendMessage(edit);

        fixture.app.client.signIn();
        // The edited row keeps the reply's packet id, and its text becomes SYMBOL_EDIT, a space
        // and the new text; the quote stays the original question.
        await(() -> (MyApplication.SYMBOL_EDIT + " Sent: Q3 deck v2 & notes").equals(fixture.column(reply.getPacketID(), "message")));
        assertEquals("Q3 deck?", fixture.column(reply.getPacketID(), "parentmessage"));
    }

    @Test
    public void theRoomInfoScreenMakesAnAdminAndRenamesTheRoomThroughTheServer() throws Exception {
        fixture.signIn();
        // Here the app user is the owner and the peer a member.
        MultiUserChat bobsRoom = bobCreatesRoom(jid(ServerFixture.ME), jid(ServerFixture.PEER));
        GroupChat room = openedRoom();
        Activity_GroupInfo screen = info(ROOM);
        // saveRole on the peer's occupant entry sends the change; afterwards the room row's admins
        // column and the server's admin list must both name the peer's jid.
        screen.saveRole(room.getUsersCollection().get(ROOM + "/" + BOB), Role.ADMIN);
        await(() -> roomColumn("admins").contains(jid(ServerFixture.PEER)));
        ArrayList<String> admins = new ArrayList<String>();
        for (Affiliate admin : bobsRoom.getAdmins())
            admins.add(admin.getJid());
        assertEquals(Arrays.asList(jid(ServerFixture.PEER)), admins);

        ((EditText) screen.findViewById(R.id.activity_groupinfo_edittext_name)).setText("Sales team");
        screen.findViewById(R.id.activity_groupinfo_button_rename).performClick();
        // The rename has to come back through the server: both the stored room name and the chat
        // object's name must change.
        await(() -> "Sales team".equals(roomColumn("name")) && "Sales team".equals(room.getName()));
    }

    @Test
    public void beingRemovedClosesTheInfoScreenWithWhoRemovedUs() throws Exception {
        fixture.signIn();
        GroupChat chat = bobInvitesMe(new MultiUserChat(bob(), TEAM));
        Activity_GroupInfo screen = info(chat.getChatId());

        bobRemovesMe();
        // The screen finishes itself on removal, and the latest toast ends with the nickname of
        // the occupant who removed us.
        await(screen::isFinishing);
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(BOB));
        // chat.getTo() is the app user's key in the users collection, which is gone after removal.
        assertFalse(chat.getUsersCollection().containsKey(chat.getTo()));
    }

    @Test
    public void aNewInvitationAfterBeingRemovedGivesAChatThatSendsAndReceives() throws Exception {
        fixture.signIn();
        MultiUserChat bobsChat = new MultiUserChat(bob(), TEAM);
        GroupChat chat = bobInvitesMe(bobsChat);
        // The composer's enabled state follows membership: it is disabled after removal and
        // enabled again after the new invitation.
        EditText composer = Robolectric.buildActivity(Activity_Chat.class, new Intent(fixture.app, Activity_Chat.class)
                .putExtra("srimax.outputmessenger.jabberid", TEAM)).setup().get().findViewById(R.id.activity_chat_edittext_message);
        bobRemovesMe();
        await(() -> !chat.getUsersCollection().containsKey(chat.getTo()) && !composer.isEnabled());

        bobsChat.invite(jid(ServerFixture.ME), "Alice Morgan", "");
        await(() -> chat.getUsersCollection().containsKey(chat.getTo()) && composer.isEnabled());
        chat.sendMessage("back again");
        // Exactly one row with this text shows the message was stored once after rejoining.
        await(() -> count("jabberid = ? and message = ?", TEAM, "back again") == 1);
    }

    @Test
    public void theMuteOfAGroupChatIsKeptAndReadBack() throws Exception {
        fixture.signIn();
        bobInvitesMe(new MultiUserChat(bob(), TEAM));
        // Clicking the mute box stores TEAM in MutePrefs, and a freshly built info screen then
        // shows the box checked.
        info(TEAM).findViewById(R.id.activity_groupinfo_checkbox_mute).performClick();
        await(() -> fixture.app.getSharedPreferences("MutePrefs", Context.MODE_PRIVATE).contains(TEAM));
        assertTrue(((CheckBox) info(TEAM).findViewById(R.id.activity_groupinfo_checkbox_mute)).isChecked());
    }

    @Test
    public void theRoomInfoScreenAddsAMemberPickedAsNewGroupPicksThem() throws Exception {
        fixture.signIn();
        bobCreatesRoom(jid(ServerFixture.ME), jid("carol"));
        openedRoom();
        Activity_GroupInfo screen = info(ROOM);
        screen.findViewById(R.id.activity_groupinfo_button_addmembers).performClick();
        ServerFixture.idle();
        // The add-members button opens the same new-group picker inside the info screen; picking
        // the peer and creating adds them to the room's members.
        pick(screen.findViewById(R.id.fragment_newgroup_listview_users), jid(ServerFixture.PEER));
        screen.findViewById(R.id.fragment_newgroup_button_create).performClick();

        await(() -> roomColumn("members").contains(jid(ServerFixture.PEER)));
        ListView members = screen.findViewById(R.id.activity_groupinfo_listview);
        // Three listed: the app user, the member set when the room was created, and the peer.
        await(() -> members.getAdapter().getCount() == 3);
        DiscoverItems rooms = new DiscoverItems();
        rooms.setTo("conference.localhost");
        // A disco items query to the conference service must list ROOM as its first item.
        assertEquals(ROOM, ((DiscoverItems) bobAsks(rooms)).getItems().next().getEntityID());
    }

    @Test
    public void theEchoOfOwnForwardToARoomUpdatesItsRow() throws Exception {
        fixture.signIn();
        bobCreatesRoom(jid(ServerFixture.PEER), jid(ServerFixture.ME));
        GroupChat room = openedRoom();
        // A forward has a null parent id and empty parent text. After the log file gets content,
        // exactly one MESSAGE_FORWARD row exists, so the echo updated the sent row instead of
        // adding another.
        room.sendForwardMessage(Chat.itemsToJsonString(null, "", BOB, System.currentTimeMillis(), false, "pass it on"));
        File received = new FileCache(fixture.app, "Logs").getFile("sales");
        await(() -> new String(Files.readAllBytes(received.toPath())).length() > 0);
        assertEquals(1, count("jabberid = ? and messagetype = ?", ROOM, "" + MessageType.MESSAGE_FORWARD.ordinal()));
    }

    @Test
    public void muteGoesToTheServerAndComesBackWithTheRoomList() throws Exception {
        fixture.signIn();
        MultiUserChat bobsRoom = bobCreatesRoom(jid(ServerFixture.PEER), jid(ServerFixture.ME));
        GroupChat room = openedRoom();
        info(ROOM).findViewById(R.id.activity_groupinfo_checkbox_mute).performClick();
        android.content.SharedPreferences mutes = fixture.app.getSharedPreferences("MutePrefs", Context.MODE_PRIVATE);
        await(() -> mutes.contains(ROOM));
        Message quiet = bobSays(bobsRoom, "shh");
        fixture.column(quiet.getPacketID(), "message");
        // A muted room does not count the incoming message as unread.
        assertEquals(0, room.getUnreadMessageCount());

        // muteChat(false) is followed by a fresh room request; ROOM must still be in MutePrefs
        // afterwards, the mute coming back with the room list.
        room.muteChat(false);
        new RoomHandler(fixture.app, fixture.app.client.getConnection()).requestRooms();
        assertTrue(mutes.contains(ROOM));
    }

    @Test
    public void aTaskChatInvitesTheAssigneeAndFollowersOfItsTask() throws Exception {
        fixture.signIn();
        bob();
        ArrayList<Followers> followers = new ArrayList<Followers>();
        followers.add(new Followers("D", 0, "Support"));
        // A task with one follower is registered under OT7, and a group chat whose jid has the
        // form alice_OT7_1 at the conference service is recognised as a task chat.
        OutputTask.Companion.getInstance().addTask("OT7", new Task(1005, followers));
        GroupChat chat = fixture.app.getGroupChat("alice_OT7_1@conference.localhost");
        assertTrue(chat.isTaskChat());
        // updateTaskChat for id 7 leads the app to invite the task's people, so the peer's
        // listener receives this chat's id.
        new DataProvider().updateTaskChat(new ArrayList<Long>(Arrays.asList(7L)));
        assertEquals(chat.getChatId(), bobInvitedTo.poll(10, TimeUnit.SECONDS));

        // updateFollower adds occupant entries for the followers, so both the follower's nickname
        // and BOB must be keys in the users collection.
        chat.updateFollower(followers);
        assertTrue(chat.getUsersCollection().containsKey(chat.getChatId() + "/Erin Fox"));
        assertTrue(chat.getUsersCollection().containsKey(chat.getChatId() + "/" + BOB));
    }
}
