/*
 * Keeps rooms in step with the server over one connection, using blocking IQ round trips.
 * updateRoomMember sends name, owners, admins, members and optional photo as one MUCOwner submit
 * form. Only after a RESULT reply does it update the Rooms row and the loaded GroupChat.
 * requestRooms lists the rooms through disco items, calls requestRoom for each and removes rooms
 * the server no longer lists. requestRoom reads one room's form into its row, opening and joining
 * the room when asked or when it is not yet loaded. Removing a room leaves a loaded one and
 * deletes the row of one that is not loaded.
 */
package xmpp.rooms;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.FormField;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.packet.DataForm;
import org.jivesoftware.smackx.packet.DiscoverItems;
import org.jivesoftware.smackx.packet.MUCOwner;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import chats.GroupChat;
import database.DataBaseAdapter;
import srimax.outputmessenger.MyApplication;
import xmpp.MyInfo;

/**
 * Changes a room's name, photo and member lists: the whole configuration goes to the server as
 * one MUCOwner form, and once the server accepts it the Rooms row and the loaded room follow.
 * It also keeps the Rooms table from what the server says: after sign-in the room list (disco
 * items of the conference service, "muted" as the node of a muted room), and each room's
 * configuration (a MUCOwner form) when the list or a room changes (a custom notice, mt 16).
 */
public class RoomHandler {

    private MyApplication app;
    /**
     * updateRoomMember checks this for null and sign-in; requestRooms and requestRoom do not.
     */
    private XMPPConnection connection;
    private DataBaseAdapter dbAdapter;

    public RoomHandler(MyApplication app, XMPPConnection connection) {
        this.app = app;
        this.connection = connection;
        this.dbAdapter = app.getDataBaseAdapter();
    }

    public boolean updateRoomMember(String room, String name, String owner, ArrayList<String> members, ArrayList<String> admins) {
        return updateRoomMember(room, name, owner, members, admins, null);
    }

    /**
     * A null photo keeps the current one; "" removes it.
     */
    public boolean updateRoomMember(String room, String name, String owner, ArrayList<String> members, ArrayList<String> admins, String photo) {
        if (connection == null || !connection.isAuthenticated())
            return false;

        // An empty owner sends an owners field with no values.
        List<String> owners = owner.isEmpty() ? Collections.<String>emptyList() : Collections.singletonList(owner);
        DataForm form = new DataForm("submit");
        addField(form, "muc#roomconfig_roomname", Collections.singletonList(name));
        addField(form, "muc#roomconfig_roomowners", owners);
        addField(form, "muc#roomconfig_roomadmins", admins);
        addField(form, "muc#roomconfig_members", members);
        if (photo != null)
            addField(form, "muc#roomconfig_photo", Collections.singletonList(photo));

        MUCOwner iq = new MUCOwner();
        iq.setTo(room);
        iq.setType(IQ.Type.SET);
        iq.addExtension(form);
        PacketCollector collector = connection.createPacketCollector(new PacketIDFilter(iq.getPacketID()));
        connection.sendPacket(iq);
        Packet reply = collector.nextResult(SmackConfiguration.getPacketReplyTimeout());
        collector.cancel();
        // A timeout (null) or an error reply returns false before anything local changes.
        if (!(reply instanceof IQ) || ((IQ) reply).getType() != IQ.Type.RESULT)
            return false;

        try {
            ContentValues values = roomValues(room, name, owners, admins, members);
            if (photo != null)
                values.put("pkey", photo);
            dbAdapter.updateRoom(room, values);
        } catch (JSONException e) {
            return false;
        }

        // Only a loaded room is renamed and has its member list refreshed.
        GroupChat groupChat = app.getRoom(room);
        if (groupChat != null) {
            groupChat.setName(name);
            groupChat.refreshRoomMember();
        }
        if (photo != null)
            GroupChat.updatePhotoKey(app, room, photo);
        app.sendBroadcast(new Intent("Refresh Room list"));
        return true;
    }

    private void addField(DataForm form, String variable, List<String> values) {
        FormField field = new FormField(variable);
        // A field with no values still goes into the form, so an empty admins list sends an empty
        // admins field.
        for (String value : values)
            field.addValue(value);
        form.addField(field);
    }

    private ContentValues roomValues(String room, String name, List<String> owners, List<String> admins, List<String> members)
            throws JSONException {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("owner", toMemberJson(room, owners).toString());
        values.put("admins", toMemberJson(room, admins).toString());
        values.put("members", toMemberJson(room, members).toString());
        // The three list sizes are added: 1 owner, 2 admins and 5 members give 8, and a JID in two
        // lists counts twice.
        values.put("count", owners.size() + admins.size() + members.size());
        return values;
    }

    /**
     * The Rooms row keeps each role as {"room/nick":"jid"}, where our own nick is our display name
     * and the others' come from the Users table.
     */
    private JSONObject toMemberJson(String room, List<String> jids) throws JSONException {
        JSONObject object = new JSONObject();
        for (String jid : jids) {
            String userid = StringUtils.parseName(jid);
            // userid is the local part of the JID; only our own is named from MyInfo.
            String nick = userid.equals(dbAdapter.myuserid) ? MyInfo.getName() : dbAdapter.getNameFromUserid(userid);
            // Two JIDs with the same nick share one key, so only the later one is kept.
            object.put(room + "/" + nick, jid);
        }
        return object;
    }

    /**
     * After sign-in: every room the server lists is read, opened (MyApplication.newRoom), joined
     * and asked for the messages missed; rooms it no longer lists go.
     */
    public void requestRooms() {
        DiscoverItems iq = new DiscoverItems();
        // The room list comes from the conference subdomain of the service.
        iq.setTo("conference." + connection.getServiceName());
        Packet reply = ask(iq);
        // With no reply, nothing is opened and no local room is removed.
        if (!(reply instanceof DiscoverItems))
            return;
        ArrayList<String> listed = new ArrayList<String>();
        for (Iterator<DiscoverItems.Item> it = ((DiscoverItems) reply).getItems(); it.hasNext(); ) {
            DiscoverItems.Item item = it.next();
            listed.add(item.getEntityID());
            GroupChat room = app.getRoom(item.getEntityID());
            // The loaded room gets a new MultiUserChat before requestRoom joins it.
            if (room != null)
                room.setMuc(new MultiUserChat(connection, item.getEntityID()));
            requestRoom(item.getEntityID(), true);
            // Read again because requestRoom may have created the room or removed it.
            room = app.getRoom(item.getEntityID());
            if (room != null)
                room.muteChat("muted".equals(item.getNode()));
        }
        Cursor cursor = dbAdapter.getAllRooms(new String[]{"key"});
        ArrayList<String> gone = new ArrayList<String>();
        // Any stored room key missing from the server's list is removed.
        while (cursor.moveToNext())
            if (!listed.contains(cursor.getString(0)))
                gone.add(cursor.getString(0));
        cursor.close();
        for (String room : gone)
            removeRoom(room);
    }

    /**
     * Reads one room's configuration into its Rooms row. A room we are not in (the server
     * refuses, or we are in none of its lists) goes; a room not yet open is opened and joined,
     * and so is any room when join is set.
     */
    public void requestRoom(String room, boolean join) {
        MUCOwner iq = new MUCOwner();
        iq.setTo(room);
        iq.setType(IQ.Type.GET);
        Packet reply = ask(iq);
        // A timeout returns without removing, so only a refusal or a missing form drops the room.
        if (reply == null)
            return;
        // The form is read before the type check; an error reply or a reply without the form
        // removes the room.
        DataForm form = (DataForm) reply.getExtension("x", "jabber:x:data");
        if (!(reply instanceof IQ) || ((IQ) reply).getType() != IQ.Type.RESULT || form == null) {
            removeRoom(room);
            return;
        }
        Map<String, List<String>> config = new HashMap<String, List<String>>();
        for (Iterator<FormField> it = form.getFields(); it.hasNext(); ) {
            FormField field = it.next();
            List<String> values = new ArrayList<String>();
            for (Iterator<String> v = field.getValues(); v.hasNext(); )
                values.add(v.next());
            // The prefix is stripped, so "muc#roomconfig_roomowners" is stored as "roomowners".
            config.put(field.getVariable().replace("muc#roomconfig_", ""), values);
        }
        List<String> owners = value(config, "roomowners"), admins = value(config, "roomadmins"), members = value(config, "members");
        // Our stored jabber id, reduced to its bare address, must appear in one of the three
        // lists.
        String me = StringUtils.parseBareAddress(dbAdapter.myjabberid);
        if (!owners.contains(me) && !admins.contains(me) && !members.contains(me)) {
            removeRoom(room);
            return;
        }
        String name = value(config, "roomname").isEmpty() ? StringUtils.parseName(room) : value(config, "roomname").get(0);
        try {
            ContentValues values = roomValues(room, name, owners, admins, members);
            // A missing photo field stores "" as the photo key.
            values.put("pkey", value(config, "photo").isEmpty() ? "" : value(config, "photo").get(0));
            Cursor cursor = dbAdapter.getRoom(room, new String[]{"key"});
            boolean exists = cursor.moveToFirst();
            cursor.close();
            // Updates the existing row, or inserts a new one with the room JID as key.
            if (exists) {
                dbAdapter.updateRoom(room, values);
            } else {
                values.put("key", room);
                dbAdapter.insertRoom(values);
            }
            GroupChat.updatePhotoKey(app, room, values.getAsString("pkey"));
        } catch (JSONException e) {
            return;
        }

        GroupChat groupChat = app.getRoom(room);
        if (groupChat == null) {
            app.newRoom(room);
            groupChat = app.getRoom(room);
            // newRoom is expected to make the room that getRoom then returns.
            groupChat.setPhotoKey(value(config, "photo").isEmpty() ? "" : value(config, "photo").get(0));
            // A newly opened room is always joined.
            join = true;
        }
        groupChat.setName(name);
        groupChat.refreshRoomMember();
        if (join) {
            // The room joins, restores its stored message id and marks its bottom log unfinished
            // before the log is requested. Rows that arrive before logFinished are therefore
            // handled as log rows.
            groupChat.setAutoJoin(true);
            groupChat.autoJoin();
            groupChat.loadRoomMessageIdFromFile();
            groupChat.setBottomLogFinished(false);
            app.requestRoomLog(room);
        }
        app.sendBroadcast(new Intent("Refresh Room list"));
    }

    /**
     * The end of a room's bottom log (cmd 12): the buffered rows are written, the position is
     * kept, and edits that came before their messages are applied.
     */
    public static void logFinished(GroupChat room) {
        // The flag is set before the buffered rows are written, and edits are applied after, so
        // the messages they change already exist.
        room.setBottomLogFinished(true);
        room.bottomLogFinished();
        room.updatePendingEditedMessage();
        MyApplication.appInstance.sendRefreshMessageBroadcast();
        MyApplication.appInstance.sendRefreshChatsBroadcast();
    }

    private void removeRoom(String room) {
        GroupChat groupChat = app.getRoom(room);
        if (groupChat != null) {
            // A loaded room is left through leaveChat; only a room that is not loaded has its row
            // deleted here.
            groupChat.leaveChat();
        } else {
            dbAdapter.deleteRoom(room);
            app.sendBroadcast(new Intent("Refresh Room list"));
        }
    }

    private static List<String> value(Map<String, List<String>> config, String name) {
        List<String> values = config.get(name);
        // A missing field gives a new empty list, so callers can use isEmpty, contains and get(0)
        // without null checks.
        return values == null ? new ArrayList<String>() : values;
    }

    private Packet ask(IQ iq) {
        // The collector exists before sending, and the reply is null if none comes within the
        // reply timeout.
        PacketCollector collector = connection.createPacketCollector(new PacketIDFilter(iq.getPacketID()));
        connection.sendPacket(iq);
        Packet reply = collector.nextResult(SmackConfiguration.getPacketReplyTimeout());
        collector.cancel();
        return reply;
    }
}
