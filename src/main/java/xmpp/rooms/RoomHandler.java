package xmpp.rooms;

import android.content.ContentValues;
import android.content.Intent;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.FormField;
import org.jivesoftware.smackx.packet.DataForm;
import org.jivesoftware.smackx.packet.MUCOwner;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import chats.GroupChat;
import database.DataBaseAdapter;
import srimax.outputmessenger.MyApplication;
import xmpp.MyInfo;

/**
 * Changes a room's name, photo and member lists: the whole configuration goes to the server as
 * one MUCOwner form, and once the server accepts it the Rooms row and the loaded room follow.
 */
public class RoomHandler {

    private MyApplication app;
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
        if (!(reply instanceof IQ) || ((IQ) reply).getType() != IQ.Type.RESULT)
            return false;

        try {
            ContentValues values = new ContentValues();
            values.put("name", name);
            values.put("owner", toMemberJson(room, owners).toString());
            values.put("admins", toMemberJson(room, admins).toString());
            values.put("members", toMemberJson(room, members).toString());
            values.put("count", owners.size() + admins.size() + members.size());
            if (photo != null)
                values.put("pkey", photo);
            dbAdapter.updateRoom(room, values);
        } catch (JSONException e) {
            return false;
        }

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
        for (String value : values)
            field.addValue(value);
        form.addField(field);
    }

    /**
     * The Rooms row keeps each role as {"room/nick":"jid"}, where our own nick is our display name
     * and the others' come from the Users table.
     */
    private JSONObject toMemberJson(String room, List<String> jids) throws JSONException {
        JSONObject object = new JSONObject();
        for (String jid : jids) {
            String userid = StringUtils.parseName(jid);
            String nick = userid.equals(dbAdapter.myuserid) ? MyInfo.getName() : dbAdapter.getNameFromUserid(userid);
            object.put(room + "/" + nick, jid);
        }
        return object;
    }
}
