// Stand-in for the maker's modified Smack 3.2.1 MultiUserChat (leave(boolean), forceleave, invite with a display name).
package org.jivesoftware.smackx.muc;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.FromMatchesFilter;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.filter.PacketExtensionFilter;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.packet.MUCAdmin;
import org.jivesoftware.smackx.packet.MUCInitialPresence;
import org.jivesoftware.smackx.packet.MUCUser;

public class MultiUserChat {

    private static final String NS_USER = "http://jabber.org/protocol/muc#user";

    private final Connection connection;
    private final String room;
    private String nickname = null;
    private boolean joined = false;
    private final Set<String> occupants = ConcurrentHashMap.newKeySet();
    private final List<ParticipantStatusListener> participantStatusListeners = new CopyOnWriteArrayList<ParticipantStatusListener>();
    private final List<UserStatusListener> userStatusListeners = new CopyOnWriteArrayList<UserStatusListener>();
    private final PacketFilter messageFilter;

    public MultiUserChat(Connection connection, String room) {
        this.connection = connection;
        this.room = room;
        messageFilter = new AndFilter(new FromMatchesFilter(this.room), new MessageTypeFilter(Message.Type.groupchat));
        connection.addPacketListener(new PacketListener() {
            public void processPacket(Packet packet) {
                occupantPresence((Presence) packet);
            }
        }, new AndFilter(new FromMatchesFilter(this.room), new PacketTypeFilter(Presence.class)));
    }

    public void join(String nickname) throws XMPPException {
        if (joined) {
            leave(false);
        }
        Presence presence = new Presence(Presence.Type.available);
        presence.setTo(room + "/" + nickname);
        presence.addExtension(new MUCInitialPresence());
        reply(presence, new AndFilter(new FromMatchesFilter(room + "/" + nickname), new PacketTypeFilter(Presence.class)));
        this.nickname = nickname;
        joined = true;
    }

    public boolean isJoined() {
        return joined;
    }

    /**
     * Leaves the room if joined. permanent (a room rather than a group chat) also gives up the
     * membership: the unavailable presence then carries a muc#user item with affiliation "none".
     */
    public synchronized void leave(boolean permanent) {
        if (joined) {
            sendUnavailable(permanent);
        }
    }

    /** Leaves even when this side does not know itself joined, e.g. for a room that is gone. */
    public synchronized void forceleave() {
        sendUnavailable(false);
    }

    private void sendUnavailable(boolean permanent) {
        Presence presence = new Presence(Presence.Type.unavailable);
        presence.setTo(nickname != null ? room + "/" + nickname : room);
        if (permanent) {
            MUCUser user = new MUCUser();
            user.setItem(new MUCUser.Item("none", null));
            presence.addExtension(user);
        }
        connection.sendPacket(presence);
        occupants.clear();
        // The nickname is kept after leaving, so a later forceleave goes to the same room/nickname
        // address. Smack's leave sets the nickname to null.
        joined = false;
    }

    public void invite(String user, String reason) {
        invite(user, null, reason);
    }

    /** The invitee's display name travels as the message attribute "name". */
    public void invite(String user, String name, String reason) {
        Message message = new Message(room);
        MUCUser mucUser = new MUCUser();
        MUCUser.Invite invite = new MUCUser.Invite();
        invite.setTo(user);
        invite.setReason(reason);
        mucUser.setInvite(invite);
        message.addExtension(mucUser);
        if (name != null) {
            HashMap<String, String> attribute = new HashMap<String, String>();
            attribute.put("name", name);
            message.setAttribute(attribute);
        }
        connection.sendPacket(message);
    }

    public static void decline(Connection connection, String room, String inviter, String reason) {
        Message message = new Message(room);
        MUCUser mucUser = new MUCUser();
        MUCUser.Decline decline = new MUCUser.Decline();
        decline.setTo(inviter);
        decline.setReason(reason);
        mucUser.setDecline(decline);
        message.addExtension(mucUser);
        connection.sendPacket(message);
    }

    public static void addInvitationListener(final Connection connection, final InvitationListener listener) {
        connection.addPacketListener(new PacketListener() {
            public void processPacket(Packet packet) {
                Message message = (Message) packet;
                MUCUser mucUser = (MUCUser) message.getExtension("x", NS_USER);
                if (mucUser.getInvite() != null && message.getType() != Message.Type.error) {
                    listener.invitationReceived(connection, message.getFrom(), mucUser.getInvite().getFrom(),
                            mucUser.getInvite().getReason(), mucUser.getPassword(), message);
                }
            }
        }, new AndFilter(new PacketTypeFilter(Message.class), new PacketExtensionFilter("x", NS_USER)));
    }

    public void kickParticipant(String nickname, String reason) throws XMPPException {
        MUCAdmin.Item item = new MUCAdmin.Item(null, "none");
        item.setNick(nickname);
        item.setReason(reason);
        admin(IQ.Type.SET, item);
    }

    public Collection<Affiliate> getAdmins() throws XMPPException {
        MUCAdmin answer = (MUCAdmin) admin(IQ.Type.GET, new MUCAdmin.Item("admin", null));
        List<Affiliate> affiliates = new ArrayList<Affiliate>();
        for (Iterator it = answer.getItems(); it.hasNext(); ) {
            affiliates.add(new Affiliate((MUCAdmin.Item) it.next()));
        }
        return affiliates;
    }

    private Packet admin(IQ.Type type, MUCAdmin.Item item) throws XMPPException {
        MUCAdmin iq = new MUCAdmin();
        iq.setTo(room);
        iq.setType(type);
        iq.addItem(item);
        return reply(iq, new PacketIDFilter(iq.getPacketID()));
    }

    private Packet reply(Packet request, PacketFilter filter) throws XMPPException {
        PacketCollector collector = connection.createPacketCollector(filter);
        connection.sendPacket(request);
        Packet answer = collector.nextResult(SmackConfiguration.getPacketReplyTimeout());
        collector.cancel();
        if (answer == null) {
            throw new XMPPException("No response from " + room);
        }
        if (answer.getError() != null) {
            throw new XMPPException(answer.getError());
        }
        return answer;
    }

    public void sendMessage(Message message) throws XMPPException {
        connection.sendPacket(message);
    }

    public void addMessageListener(PacketListener listener) {
        connection.addPacketListener(listener, messageFilter);
    }

    public void removeMessageListener(PacketListener listener) {
        connection.removePacketListener(listener);
    }

    public void addParticipantStatusListener(ParticipantStatusListener listener) {
        participantStatusListeners.add(listener);
    }

    public void removeParticipantStatusListener(ParticipantStatusListener listener) {
        participantStatusListeners.remove(listener);
    }

    public void addUserStatusListener(UserStatusListener listener) {
        userStatusListeners.add(listener);
    }

    public void removeUserStatusListener(UserStatusListener listener) {
        userStatusListeners.remove(listener);
    }

    /** Occupant arrivals and departures, with muc#user status 307 (kicked) and 301 (banned). */
    private void occupantPresence(Presence presence) {
        String from = presence.getFrom();
        boolean me = from.equalsIgnoreCase(room + "/" + nickname);
        if (presence.getType() == Presence.Type.available) {
            // Our own arrival also reaches the participant listeners as joined, whereas Smack
            // fires joined only for other occupants.
            if (occupants.add(from)) {
                for (ParticipantStatusListener l : participantStatusListeners) {
                    l.joined(from);
                }
            }
            return;
        }
        // An unavailable presence from an address not in occupants is dropped with no callback.
        // Smack removes and reports such a presence anyway.
        if (presence.getType() != Presence.Type.unavailable || !occupants.remove(from)) {
            return;
        }
        MUCUser mucUser = (MUCUser) presence.getExtension("x", NS_USER);
        String code = mucUser != null && mucUser.getStatus() != null ? mucUser.getStatus().getCode() : "";
        String actor = mucUser != null && mucUser.getItem() != null ? mucUser.getItem().getActor() : null;
        String reason = mucUser != null && mucUser.getItem() != null ? mucUser.getItem().getReason() : null;
        // For our own removal, the callbacks here fire even when the presence carries no status
        // code, and the nickname is kept. When our own unavailable presence has no status, Smack
        // fires no callback.
        if (me) {
            joined = false;
            occupants.clear();
            // Removed by the room (kicked, banned or gone): the participant listeners see us leave too.
            for (ParticipantStatusListener l : participantStatusListeners) {
                l.left(from);
            }
            for (UserStatusListener l : userStatusListeners) {
                if ("307".equals(code)) {
                    l.kicked(actor, reason);
                } else if ("301".equals(code)) {
                    l.banned(actor, reason);
                }
            }
            return;
        }
        // Any status other than 307 or 301, including 303 for a nickname change, reaches the
        // listeners as left. Smack reports 303 through nicknameChanged instead.
        for (ParticipantStatusListener l : participantStatusListeners) {
            if ("307".equals(code)) {
                l.kicked(from, actor, reason);
            } else if ("301".equals(code)) {
                l.banned(from, actor, reason);
            } else {
                l.left(from);
            }
        }
    }
}
