/*
 * Builds one test setup per instance: a messaging server on loopback loaded from a demo-accounts
 * file, the application signed in through its launcher activity with its settings row written
 * first, and a plain Smack client as the peer, connected only when first needed. Every wait goes
 * through await, which polls a condition while draining Robolectric's main looper, so work the app
 * posts to the main thread runs while the test waits. The usual order is to construct it, then
 * call signIn or launch, then peer or fromPeer, and finally stop, which ends the server, the peer
 * and the app's client in that order.
 */
package xmpp;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.concurrent.Callable;

import conversationtone.ConversationTone;
import location.LocationTracker;
import srimax.outputmessenger.Activity_list;
import srimax.outputmessenger.MyApplication;
import xmpp.log.LogFinished;
import standin.messaging.MessagingServer;

/**
 * The messaging-server stand-in on loopback with the demo accounts, the program signed in to it
 * from its launcher, and a plain Smack client as the peer.
 */
public class ServerFixture {

    /**
     * Accounts the server loads from the accounts file: the app signs in with the first pair and
     * the peer client with the second.
     */
    public static final String ME = "alice", PASSWORD = "alice123", PEER = "bob", PEER_PASSWORD = "bob123";

    public final MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
    /**
     * The accounts path is relative to the working directory, so tests must run from the project
     * root.
     */
    public final MessagingServer server = new MessagingServer("localhost", new File("stubs/standin/messaging/demo-accounts.txt"));
    public ActivityController<Activity_list> launcher;
    public Activity_list activity;
    /**
     * Stays null until peer() first runs; stop checks for that.
     */
    private XMPPConnection peer;
    /**
     * Created right after the peer signs in, so messages that arrive before peerReceives is called
     * are still queued for it.
     */
    private PacketCollector peerMessages;

    /** Location was granted before; the tracker and the tones, one per process, start afresh for this application. */
    public ServerFixture() throws Exception {
        // The grant lets the tracker start at sign-in; a test can deny it again before signing in.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Both singletons are cleared so this test's application creates its own tracker and tone
        // rather than reusing ones tied to an earlier test's application.
        ReflectionHelpers.setStaticField(LocationTracker.class, "locationTracker", null);
        ReflectionHelpers.setStaticField(ConversationTone.class, "conversationTone", null);
        // The same port is used by connect and by the app's client, so every connection in a test
        // reaches this server.
        server.start(XmppClient.PORT);
    }

    public static String jid(String userid) {
        return userid + "@localhost";
    }

    /** Fills the Settings account as the sign-in form does and starts the launcher. */
    public Activity_list launch(String username, String password) {
        ContentValues values = new ContentValues();
        values.put("host", "localhost");
        values.put("username", username);
        values.put("password", password);
        // The settings are read back after the update so the adapter holds the new values before
        // the activity is created.
        app.getDataBaseAdapter().updatesettings(values);
        app.getDataBaseAdapter().readsettings();
        // setup() runs the create, start and resume steps, so sign-in starts from the launcher's
        // own lifecycle.
        launcher = Robolectric.buildActivity(Activity_list.class).setup();
        activity = launcher.get();
        return activity;
    }

    public Activity_list signIn() throws Exception {
        launch(ME, PASSWORD);
        // Waits for the full signedIn state, not just authentication, so tests do not race the
        // history download.
        await(this::signedIn);
        return activity;
    }

    /** Signed in and through the sign-in steps, up to the end of the history log asked for after them. */
    public boolean signedIn() {
        return app.client.isAuthenticated() && app.client.isLogrequested() && LogFinished.isSingleChatLogFinished();
    }

    public XMPPConnection peer() throws Exception {
        if (peer == null) {
            peer = connect(PEER, PEER_PASSWORD, "Peer");
            peerMessages = peer.createPacketCollector(new PacketTypeFilter(Message.class));
            // Waits until the app's users table shows at least one available contact, which means
            // the peer's presence has arrived; the not-authenticated branch returns at once when
            // the app is not signed in, instead of waiting out the timeout.
            await(() -> !app.client.isAuthenticated() || app.getDataBaseAdapter().getUserCount((short) Presence.Type.available.ordinal()) > 0);
        }
        return peer;
    }

    /** A plain Smack client signed in as that demo user, on that resource. */
    public static XMPPConnection connect(String userid, String password, String resource) throws Exception {
        ConnectionConfiguration config = new ConnectionConfiguration("localhost", XmppClient.PORT, "localhost");
        // TLS is off for the loopback server, and reconnection is off so a dropped connection
        // stays dropped.
        config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
        config.setReconnectionAllowed(false);
        XMPPConnection connection = new XMPPConnection(config);
        connection.connect();
        connection.login(userid, password, resource);
        return connection;
    }

    /** The next message the peer gets that is not a receipt or a server notice. */
    public Message peerReceives() throws Exception {
        peer();
        // Has its own ten-second deadline; each nextResult waits up to 100 ms and gives null on
        // timeout, and idle then lets the app run queued main-thread work.
        long deadline = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < deadline) {
            Packet packet = peerMessages.nextResult(100);
            if (packet != null && packet.getExtension("x", "jabber:x:event") == null
                    && ((Message) packet).getType() != Message.Type.custom)
                return (Message) packet;
            idle();
        }
        throw new AssertionError("the peer got nothing");
    }

    public Message fromPeer(String body) throws Exception {
        // Addressed to the bare JID of the signed-in user; the message is returned so callers can
        // use its packet id to find the stored row.
        Message message = new Message(jid(ME), Message.Type.chat);
        message.setBody(body);
        peer().sendPacket(message);
        return message;
    }

    /** The server goes first: Smack 3.2.1's disconnect can wait on a read that only the server ends. */
    /** A column of the stored row for a message id, once the row is there. */
    public String column(String messageid, String column) throws Exception {
        // A one-element array lets the lambda pass the value out.
        String[] value = new String[1];
        await(() -> {
            Cursor cursor = app.getDataBaseAdapter().getDb().rawQuery(
                    "select " + column + " from Messages where messageid = ? and deleted = 0", new String[]{messageid});
            boolean found = cursor.moveToFirst();
            if (found)
                value[0] = cursor.getString(0);
            // Closed on every attempt, whether or not a row was found.
            cursor.close();
            return found;
        });
        return value[0];
    }

    /** The first view of that type in a view tree. */
    public static <T> T find(View view, Class<T> type) {
        // Searches depth-first and checks the view itself before its children; returns null when
        // no view matches.
        if (type.isInstance(view))
            return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        return null;
    }

    public void stop() {
        server.stop();
        // peer is null unless peer() ran in this test.
        if (peer != null)
            peer.disconnect();
        app.client.disconnect();
    }

    /** The connection drops, as when the network goes; Smack 3.2.1's disconnect can hang on its reader, so it runs aside. */
    public static void drop(XMPPConnection connection) throws Exception {
        Thread thread = new Thread(connection::disconnect);
        // A daemon thread, so a disconnect that hangs cannot keep the JVM running after the tests.
        thread.setDaemon(true);
        thread.start();
        await(() -> !connection.isConnected());
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void await(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        // The condition is checked before any idling, so one that already holds returns at once;
        // each round drains the looper, then sleeps 20 ms to give the network threads time.
        while (!condition.call()) {
            if (System.currentTimeMillis() > deadline)
                throw new AssertionError("timed out");
            idle();
            Thread.sleep(20);
        }
    }
}
