package xmpp;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.util.StringUtils;

import java.util.HashMap;

import srimax.outputmessenger.MyApplication;

/**
 * Holds the connection to the messaging server (null until connected) and sends what the chats
 * ask for on it.
 */
public class XmppClient {

    public static final int PORT = 5222;

    private MyApplication app;
    private XMPPConnection connection = null;
    private boolean logrequested = false;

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

    public void setLogrequested(boolean logrequested) {
        this.logrequested = logrequested;
    }

    public void sendPacket(Packet packet) {
        connection.sendPacket(packet);
    }

    /**
     * Sends the message and waits for the server's answer carrying the same packet id. With no
     * answer in time, the returned message is an empty one that reports no success.
     */
    public Message sendEditedMessage(Message message) {
        PacketCollector collector = connection.createPacketCollector(new PacketIDFilter(message.getPacketID()));
        connection.sendPacket(message);
        Packet reply = collector.nextResult(SmackConfiguration.getPacketReplyTimeout());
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
        return userid + "@" + StringUtils.parseServer(MyApplication.appInstance.getDataBaseAdapter().myjabberid);
    }

    /**
     * Asks the server to sign out one of our other devices.
     */
    public void sendSignoutToDevice(String deviceid, String myjabberid) {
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
