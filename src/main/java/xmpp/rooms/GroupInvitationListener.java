/*
 * Joins a group chat when an invitation arrives. The chat is fetched or created, given a new
 * MultiUserChat on the inviting connection, and joined under our display name. Invitations for
 * rooms already loaded are ignored.
 */
package xmpp.rooms;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.muc.InvitationListener;
import org.jivesoftware.smackx.muc.MultiUserChat;

import chats.GroupChat;
import srimax.outputmessenger.MyApplication;
import xmpp.MyInfo;

/**
 * An invitation to a group chat opens it and joins it under our display name, on a new MultiUserChat
 * (a chat we were removed from has let go of its old one). Rooms are not joined here: the room
 * list notice that follows an invitation to a room brings them.
 */
public class GroupInvitationListener implements InvitationListener {

    private MyApplication app;

    public GroupInvitationListener(MyApplication app) {
        this.app = app;
    }

    @Override
    public void invitationReceived(Connection conn, String room, String inviter, String reason, String password, Message message) {
        // A loaded room with this JID means the invitation is for a room, which is not handled
        // here.
        if (app.getRoom(room) != null)
            return;
        GroupChat chat = app.getGroupChat(room);
        // A new MultiUserChat is made every time, even for a chat that existed before.
        chat.setMuc(new MultiUserChat(conn, room));
        chat.setInviter(inviter);
        chat.join(MyInfo.getName());
        // Moves the chat to the top of the chat list.
        app.moveToFirst(chat);
    }
}
