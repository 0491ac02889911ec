/*
 * signIn builds a new connection, adds the message and presence listeners, logs in, and only then
 * makes it the connection in use. It then loads the roster, rebinds the open chats, announces
 * presence, asks for the log, sends what was written offline and rejoins rooms, in that order. A
 * connection closed by error starts a reconnect thread that keeps calling signIn while that
 * connection is still the one in use. disconnect, or a newer connection, ends it. Presences go to
 * updatePresence, and messages to the application's message handler.
 */
package xmpp;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.text.TextUtils;

import org.jivesoftware.smack.AbstractConnectionListener;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.RosterGroup;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.StreamError;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.filetransfer.FileTransferManager;
import org.jivesoftware.smackx.filetransfer.FileTransferNegotiator;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.packet.VCard;

import java.util.ArrayList;
import java.util.HashMap;

import chats.Chat;
import chats.GroupChat;
import chats.SingleChat;
import database.DataBaseAdapter;
import location.LocationTracker;
import permission.AppPermission;
import srimax.outputmessenger.MessengerService;
import srimax.outputmessenger.MyApplication;
import xmpp.filetransfer.FileTransferHandler;
import xmpp.log.LogFinished;
import xmpp.rooms.GroupInvitationListener;
import xmpp.rooms.RoomHandler;

/**
 * Holds the connection to the messaging server (null until connected) and sends what the chats
 * ask for on it. Sign-in takes the host and the account from the Settings table; from then on
 * presence keeps the Users table current and messages go to the message handler.
 */
public class XmppClient {

    public static final int PORT = 5222;
    public static final String RESOURCE = "Android";
    /**
     * Milliseconds between reconnect attempts.
     */
    private static final long RECONNECT_DELAY = 2000;

    private MyApplication app;
    private XMPPConnection connection = null;
    /**
     * Reset at each signIn and set once requestSingleChatLog has sent its request.
     */
    private boolean logrequested = false;
    /**
     * Our other resources, cleared at each sign-in and filled from the presences of our own
     * account.
     */
    public final MyDevices devices = new MyDevices();

    public XmppClient(MyApplication app) {
        this.app = app;
    }

    public XMPPConnection getConnection() {
        return connection;
    }

    public boolean isConnected() {
        return connection != null && connection.isConnected();
    }

    public boolean isAuthenticated() {
        return connection != null && connection.isAuthenticated();
    }

    public String getUser() {
        return connection == null ? null : connection.getUser();
    }

    /**
     * True once the history log has been requested for this session.
     */
    public boolean isLogrequested() {
        return logrequested;
    }

    /**
     * Connects and signs in with the Settings account (blocking; call it off the main thread). A
     * refused sign-in throws the server's answer and leaves no connection.
     */
    public synchronized void signIn() throws XMPPException {
        logrequested = false;
        DataBaseAdapter dbAdapter = app.getDataBaseAdapter();
        // The Settings host serves as both the host to reach and the service name.
        ConnectionConfiguration config = new ConnectionConfiguration(dbAdapter.host, PORT, dbAdapter.host);
        config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
        // Presence is not sent on login; it goes out by hand below, after the roster rows exist
        // and are all set unavailable.
        config.setSendPresence(false);
        // Smack's own reconnection is off because reconnect below does the job and rebuilds the
        // chats on each new connection.
        config.setReconnectionAllowed(false);
        XMPPConnection xmppConnection = new XMPPConnection(config);
        xmppConnection.connect();
        // The listeners are added before login, so packets the server sends right after login are
        // not missed.
        xmppConnection.addPacketListener(messageListener, new PacketTypeFilter(Message.class));
        xmppConnection.addPacketListener(presenceListener, new PacketTypeFilter(Presence.class));
        MultiUserChat.addInvitationListener(xmppConnection, new GroupInvitationListener(app));
        try {
            xmppConnection.login(dbAdapter.username, dbAdapter.password, RESOURCE);
        } catch (XMPPException e) {
            xmppConnection.disconnect();
            // On a refused login the connection field keeps its previous value, so a reconnect
            // loop waiting on a dropped connection goes on trying.
            throw e;
        }
        connection = xmppConnection;
        // The listener holds this connection, so a later drop is only acted on while it is still
        // the one in use.
        connection.addConnectionListener(new AbstractConnectionListener() {
            @Override
            public void connectionClosedOnError(Exception e) {
                // Not when this resource signed in elsewhere (a conflict).
                StreamError error = e instanceof XMPPException ? ((XMPPException) e).getStreamError() : null;
                // A conflict means the same resource signed in elsewhere, and reconnecting would
                // push that session out in turn.
                if (error == null || !"conflict".equals(error.getCode()))
                    reconnect(xmppConnection);
            }
        });
        // Files travel over in-band bytestreams, which pass through the server.
        FileTransferNegotiator.IBB_ONLY = true;
        app.filetransfermanager = new FileTransferManager(connection);
        app.filetransfermanager.addFileTransferListener(new FileTransferHandler(app));
        // The bare jid saved here is what the handlers compare senders with through
        // dbAdapter.myjabberid.
        dbAdapter.updateLoggedInfo_jabberid(StringUtils.parseBareAddress(connection.getUser()));
        dbAdapter.updateLoggedInfo_exit(false);
        // Runs before presence goes out, so every user row exists and reads unavailable before the
        // server's presences arrive.
        loadRoster(connection.getRoster());
        synchronized (app.chatusers) {
            // Open single chats and non-room group chats get handles on the new connection; rooms
            // are rejoined by requestRooms below.
            for (Chat chat : app.chatusers.values())
                if (chat instanceof SingleChat) {
                    ((SingleChat) chat).setSmackChat(app.getSmackChat(chat.getChatId()));
                    ((SingleChat) chat).setPresenceType(false); // as its roster row
                } else if (!chat.isRoom()) // rooms: RoomHandler.requestRooms
                    ((GroupChat) chat).setMuc(new MultiUserChat(connection, chat.getChatId()));
        }
        devices.clear();
        // Our presence, with the personal message as status and priority 1.
        connection.sendPacket(new Presence(Presence.Type.available, dbAdapter.personalmsg, 1, Presence.Mode.available));
        // The log is requested before offline messages go out.
        requestSingleChatLog();
        sendOfflineMessages();
        new FileTransferHandler(app).sendOfflineFiles();
        saveMyDetails(connection);
        MessengerService.start(app);
        new RoomHandler(app, connection).requestRooms();
        // After the rooms are joined again.
        synchronized (app.chatusers) {
            for (Chat chat : app.chatusers.values())
                chat.retryPendingLocalMessages();
        }
        // Location tracking starts only when the app already holds the permission; nothing asks
        // for it here.
        if (AppPermission.isLocationPermissionEnabled(app))
            LocationTracker.start(app);
    }

    /**
     * Signs out of the server; the next signIn starts a new connection.
     */
    public synchronized void disconnect() {
        if (connection != null)
            connection.disconnect();
        // Clearing the field also ends any reconnect loop, which runs only while connection is the
        // dropped one.
        connection = null;
    }

    /**
     * Users and their groups as the server lists them; users the server no longer lists go.
     */
    private void loadRoster(Roster roster) {
        DataBaseAdapter dbAdapter = app.getDataBaseAdapter();
        ArrayList<String> userids = new ArrayList<String>();
        for (RosterEntry entry : roster.getEntries()) {
            String userid = StringUtils.parseName(entry.getUser());
            userids.add(userid);
            ContentValues values = new ContentValues();
            values.put("name", entry.getName() == null ? userid : entry.getName());
            String group = "";
            // A user in several groups keeps only the last one listed; a user in none gets "".
            for (RosterGroup rosterGroup : entry.getGroups())
                group = rosterGroup.getName();
            values.put("usergroup", group);
            // Everyone starts unavailable; the server's presences then tell who is there.
            values.put("presencetype", Presence.Type.unavailable.ordinal());
            // A known user is updated by userid; a new one is inserted with its userid and bare
            // jid.
            if (dbAdapter.isUpdateUser(userid)) {
                dbAdapter.updateUser(values, userid);
            } else {
                values.put("userid", userid);
                values.put("jabberid", StringUtils.parseBareAddress(entry.getUser()));
                dbAdapter.insertUser(values, false);
            }
        }
        // Every user whose id was not in this roster is removed.
        dbAdapter.deleteUnwantedUsers(userids.toArray(new String[0]));
        app.sendBroadcast(new Intent("Roster Refresh"));
    }

    /**
     * Keeps a user's row and open chat in step with the presence the server passed on.
     */
    private void updatePresence(Presence presence) {
        String userid = StringUtils.parseName(presence.getFrom());
        DataBaseAdapter dbAdapter = app.getDataBaseAdapter();
        // Presences from our own account describe our other devices and never touch the Users
        // table.
        if (presence.getFrom() != null && StringUtils.parseBareAddress(presence.getFrom()).equalsIgnoreCase(dbAdapter.myjabberid)) {
            devices.update(presence);
            return;
        }
        // Presences from users not in the Users table are dropped.
        if (presence.getFrom() == null || !dbAdapter.isUpdateUser(userid))
            return;
        boolean available = presence.isAvailable();
        ContentValues values = new ContentValues();
        values.put("presencetype", available ? Presence.Type.available.ordinal() : Presence.Type.unavailable.ordinal());
        Presence.Mode mode = presence.getMode();
        // For example, away is stored as "away", while available or no mode is stored as "".
        values.put("presencemode", mode == null || mode == Presence.Mode.available ? "" : mode.name());
        values.put("presencestatus", presence.getStatus() == null ? "" : presence.getStatus());
        // The type is passed again as a short, the width UserViewHolder reads it back with.
        dbAdapter.updateUser(values, userid, (short) (available ? Presence.Type.available.ordinal() : Presence.Type.unavailable.ordinal()));
        // An open chat for the sender mirrors the new type and mode, so its screen need not reread
        // the row.
        Chat chat = app.getChat(StringUtils.parseBareAddress(presence.getFrom()));
        if (chat instanceof SingleChat) {
            ((SingleChat) chat).setPresenceType(available);
            ((SingleChat) chat).setPresenceMode(values.getAsString("presencemode"));
        }
        app.sendBroadcast(new Intent("Roster Refresh"));
    }

    /**
     * Asks the server for the one-to-one messages after the last one received; until it says the log
     * is done, the chats buffer their rows (LogFinished).
     */
    private void requestSingleChatLog() {
        // Marked unfinished before the request goes out, so rows from the log are buffered from
        // the first one; processNotice clears it on mt 15 cmd 12.
        LogFinished.setSingleChatLogFinished(false);
        logrequested = true;
        Message message = new Message(connection.getServiceName(), Message.Type.custom);
        message.setFrom(connection.getUser());
        message.setMt("15");
        // The last stored message id tells the server where the log should start.
        message.setMid(app.getDataBaseAdapter().lastMessageid());
        sendPacket(message);
    }

    /**
     * The own vCard, loaded on its own thread, gives the details kept for the task library, as My
     * profile does.
     */
    private void saveMyDetails(final XMPPConnection connection) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                VCard vcard = new VCard();
                try {
                    // A failed load is only logged, and the details saved before stay as they
                    // were.
                    vcard.load(connection, app.getDataBaseAdapter().myjabberid);
                    app.saveMyDetails(vcard);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * The messages written while offline go out with their stored ids, and their rows leave LOCAL.
     */
    private void sendOfflineMessages() {
        DataBaseAdapter dbAdapter = app.getDataBaseAdapter();
        Cursor cursor = dbAdapter.readAllOfflineMessage();
        // A new cursor starts before the first row, so moveToNext alone walks every row.
        while (cursor.moveToNext()) {
            Message message = new Message(cursor.getString(cursor.getColumnIndex("_to")), Message.Type.chat);
            message.setPacketID(cursor.getString(cursor.getColumnIndex("messageid")));
            message.setRid(cursor.getString(cursor.getColumnIndex("rid")));
            // A plain text is kept as typed; a reply's JSON already carries its texts encoded.
            String body = cursor.getString(cursor.getColumnIndex("message"));
            // A plain text is HTML-encoded here because SCMessageHandler decodes incoming bodies.
            message.setBody(message.getRid() == null ? TextUtils.htmlEncode(body) : body);
            // Each message goes out with its stored id, so the server's later answer and the
            // peer's events match its row.
            sendPacket(message);
            ContentValues values = new ContentValues();
            values.put("status", chats.MessageStatus.DELIVERD_TO_SERVER.ordinal());
            dbAdapter.updateMessageWithMessageid(message.getPacketID(), values);
        }
        // The refresh is sent only when at least one message went out.
        if (cursor.getCount() > 0)
            app.sendRefreshMessageBroadcast();
        cursor.close();
        // The offline table is emptied only after every row has been sent.
        dbAdapter.deleteOfflineMessage();
    }

    /**
     * A screen came to the front: a connection the idle timer closed is signed in again, as a dropped
     * one is.
     */
    public void reconnectIfClosed() {
        // The field is read once, so the check and the reconnect see the same connection.
        XMPPConnection closed = connection;
        if (closed != null && !closed.isConnected())
            reconnect(closed);
    }

    /**
     * A connection the network dropped (a sign-out closes it instead) is signed in again once the
     * server answers, while it is still the connection in use.
     */
    private void reconnect(final XMPPConnection dropped) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The loop ends when a signIn has put in a new connection or disconnect has
                // cleared the field.
                while (connection == dropped) {
                    try {
                        Thread.sleep(RECONNECT_DELAY);
                        // Rechecking under the client lock, the same lock signIn and disconnect
                        // take, stops a disconnect during the sleep from being undone. When two
                        // loops run for one drop, only one of them signs in.
                        synchronized (XmppClient.this) {
                            if (connection == dropped)
                                signIn();
                        }
                    } catch (Exception e) {
                        // not yet: tried again
                    }
                }
            }
        }).start();
    }

    private PacketListener presenceListener = new PacketListener() {
        @Override
        public void processPacket(Packet packet) {
            updatePresence((Presence) packet);
        }
    };

    private PacketListener messageListener = new PacketListener() {
        @Override
        public void processPacket(Packet packet) {
            app.getMessageHandler().processMessage((Message) packet);
        }
    };

    public void sendPacket(Packet packet) {
        connection.sendPacket(packet);
    }

    /**
     * Sends the message and waits for the server's answer carrying the same packet id. With no
     * answer in time, the returned message is an empty one that reports no success.
     */
    public Message sendEditedMessage(Message message) {
        // The collector is made before the message goes out, so a fast reply cannot arrive before
        // it exists.
        PacketCollector collector = connection.createPacketCollector(new PacketIDFilter(message.getPacketID()));
        connection.sendPacket(message);
        Packet reply = collector.nextResult(SmackConfiguration.getPacketReplyTimeout());
        // Cancelled whether or not a reply came, so the collector stops gathering packets.
        collector.cancel();
        if (reply instanceof Message)
            return (Message) reply;
        return new Message();
    }

    /**
     * The jabber id of a user from the Users table, or null when the user is unknown.
     */
    public String jidFromUserid(String userid) {
        return app.getDataBaseAdapter().getJabberid(userid);
    }

    public static String makeFullJabberid(String userid) {
        // The userid plus "@" plus the server part of our own jid, so it only fits users on our
        // own server.
        return userid + "@" + StringUtils.parseServer(MyApplication.appInstance.getDataBaseAdapter().myjabberid);
    }

    /**
     * Asks the server to sign out one of our other devices.
     */
    public void sendSignoutToDevice(String deviceid, String myjabberid) {
        // Sent to our own bare jid as mt 5 cmd 122, with the device to sign out in the deviceid
        // attribute.
        Message message = new Message(StringUtils.parseBareAddress(myjabberid), Message.Type.custom);
        message.setFrom(getUser());
        message.setMt("5");
        message.setCmd("122");
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("deviceid", deviceid);
        message.setAttribute(map);
        sendPacket(message);
    }
}
