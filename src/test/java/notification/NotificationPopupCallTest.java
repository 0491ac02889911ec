/*
 * Starts the whole app under Robolectric with ServerFixture and signs in. A second Smack
 * connection, fixture.peer(), sends chats, group messages and call signals. The tests inspect what
 * the app posts to the notification manager, what PopupDialog shows and sends back, and the
 * foreground service. The ShadowNotificationManager wraps the app's nmgr and is taken once in the
 * constructor. Tests that expect notifications pause and stop the launcher first, so no screen is
 * in front. Call signals are chat messages with a "call" attribute of "1" and bodies from
 * VoiceChat's constants.
 */
package notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static xmpp.ServerFixture.ME;
import static xmpp.ServerFixture.PEER;
import static xmpp.ServerFixture.await;
import static xmpp.ServerFixture.jid;
import static xmpp.ServerFixture.find;

import android.app.Dialog;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.filter.PacketExtensionFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.packet.MessageEvent;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;

import java.time.Duration;
import java.util.HashMap;

import chats.GroupChat;
import general.NotificationHelper;
import outputcall.VoiceCallActionService;
import outputcall.VoiceChat;
import popup.PopupDialog;
import popup.PopupPagerAdapter;
import srimax.outputmessenger.Activity_Chat;
import srimax.outputmessenger.Activity_VoiceCall;
import srimax.outputmessenger.MessengerService;
import srimax.outputmessenger.MyApplication;
import srp.livehelp.R;
import xmpp.ServerFixture;

/**
 * Notifications, the quick-reply popup, voice calls and the foreground service, from the program's
 * start against the messaging-server stand-in, with a plain Smack client as the peer.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationPopupCallTest {

    private final ServerFixture fixture;
    private ShadowNotificationManager notifications;

    /**
     * JUnit builds a new instance for every test, so each test gets its own fixture and its own
     * view of the notifications.
     */
    public NotificationPopupCallTest() throws Exception {
        fixture = new ServerFixture();
        notifications = shadowOf(fixture.app.nmgr);
    }

    @After
    public void stop() {
        fixture.stop();
    }

    /** Signs in from the launcher, then leaves it: no screen is in front. */
    private void signInAndLeave() throws Exception {
        fixture.signIn();
        // Connects the peer before the launcher leaves, so the peer's messages can be sent right
        // away.
        fixture.peer();
        // Pausing and stopping the launcher leaves no screen in front, which is the case in which
        // the app notifies.
        fixture.launcher.pause().stop();
    }

    private static String text(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    private static Intent lastIntent(PendingIntent pendingIntent) {
        // The last saved intent is the one a tap on the notification would start.
        Intent[] intents = shadowOf(pendingIntent).getSavedIntents();
        return intents[intents.length - 1];
    }

    @Test
    public void messagesWithNoScreenInFrontAreNotifiedAndTheTapOpensTheChat() throws Exception {
        signInAndLeave();
        fixture.fromPeer("are you there?");
        // The summary, posted under NOTIFICATION_ONGOING, appears together with the per-chat
        // child, which is keyed by the peer's jid hash code.
        await(() -> notifications.getNotification(MyApplication.NOTIFICATION_ONGOING) != null);
        Notification child = notifications.getNotification(jid(PEER).hashCode());
        assertEquals(NotificationHelper.Notification_ChannelId, child.getChannelId());
        assertEquals("are you there?", text(child));

        Intent tap = lastIntent(notifications.getNotification(MyApplication.NOTIFICATION_ONGOING).contentIntent);
        assertEquals(Activity_Chat.class.getName(), tap.getComponent().getClassName());
        assertEquals(jid(PEER), tap.getStringExtra("srimax.outputmessenger.jabberid"));
        // Opening the chat from the tap's intent has to clear every notification, the summary
        // included.
        Robolectric.buildActivity(Activity_Chat.class, tap).setup();
        assertEquals(0, notifications.size());
    }

    @Test
    public void aGroupMessageWithNoScreenInFrontIsNotifiedUnderItsGroup() throws Exception {
        signInAndLeave();
        String team = "team@conference.localhost";
        MultiUserChat bobs = new MultiUserChat(fixture.peer(), team);
        bobs.join("Bob Carter");
        bobs.invite(jid(ME), "Alice Morgan", "");
        // The group chat must exist and list Bob before he speaks, or his message could arrive
        // before the app has joined.
        await(() -> fixture.app.getChat(team) != null && ((GroupChat) fixture.app.getChat(team)).getUsersCollection().containsKey(team + "/Bob Carter"));
        Message said = new Message(team, Message.Type.groupchat);
        said.setBody("standup in 5");
        bobs.sendMessage(said);
        Notification[] shown = new Notification[2]; // the group's and the summary, read together: a rebuild clears and posts again
        // The assignments inside the condition read both notifications in the same pass, so a
        // clear-and-repost between two reads cannot pair stale values.
        await(() -> (shown[0] = notifications.getNotification(team.hashCode())) != null
                && (shown[1] = notifications.getNotification(MyApplication.NOTIFICATION_ONGOING)) != null);
        assertEquals("standup in 5", text(shown[0]));
        Intent tap = lastIntent(shown[1].contentIntent);
        assertEquals(team, tap.getStringExtra("srimax.outputmessenger.jabberid"));
        Robolectric.buildActivity(Activity_Chat.class, tap).setup();
        assertEquals(0, notifications.size());
    }

    @Test
    public void thePopupShowsTheMessagesPageByPageAndItsReplyAndCloseReachThePeer() throws Exception {
        // The popup alert setting is switched on before sign-in, so incoming messages open the
        // popup.
        fixture.app.getDataBaseAdapter().update_popupalert(true);
        signInAndLeave();
        fixture.fromPeer("first");
        // The second message is kept because its packet id is matched against the displayed
        // receipt at the end.
        Message second = fixture.fromPeer("second");
        await(() -> ShadowDialog.getLatestDialog() instanceof PopupDialog);
        Dialog popup = ShadowDialog.getLatestDialog();
        assertTrue(popup.isShowing());
        ViewPager pager = find(popup.getWindow().getDecorView(), ViewPager.class);
        // One page per unread message.
        assertEquals(2, pager.getAdapter().getCount());
        // Page 0 shows the newer message, "second".
        assertEquals("second", ((TextView) ((PopupPagerAdapter) pager.getAdapter()).getView(0)).getText().toString());
        // View 7 shows the page position as "1/2".
        assertEquals("1/2", ((TextView) popup.findViewById(7)).getText().toString());

        ((EditText) popup.findViewById(4)).setText("on my way");
        // View 4 is the reply field, and clicking view 5 sends what it holds.
        popup.findViewById(5).performClick();
        // 100 ms of main-looper time lets the reply be sent before the peer reads it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("on my way", fixture.peerReceives().getBody());
        // The page replied to is removed, which leaves one page.
        assertEquals(1, pager.getAdapter().getCount());

        // The collector is created before the popup closes, so no jabber:x:event packet sent on
        // close is missed.
        PacketCollector receipts = fixture.peer().createPacketCollector(new PacketExtensionFilter("x", "jabber:x:event"));
        ((ViewGroup) popup.findViewById(3)).getChildAt(0).performClick();
        ServerFixture.idle();
        assertTrue(shadowOf(popup).hasBeenDismissed());
        assertEquals(0, fixture.app.getSingleChat(jid(PEER)).getUnreadMessageCount());
        assertEquals(0, notifications.size());
        boolean displayed = false;
        // Each nextResult waits up to 5 s. The loop ends at the first displayed event for the
        // second message, or when a wait returns null.
        for (Message receipt; !displayed && (receipt = (Message) receipts.nextResult(5000)) != null; ) {
            MessageEvent event = (MessageEvent) receipt.getExtension("x", "jabber:x:event");
            displayed = event.isDisplayed() && second.getPacketID().equals(event.getPacketID());
        }
        assertTrue(displayed);
    }

    private static void runAction(Notification.Action action) {
        // The action must start a service; its saved intent is then delivered to a new
        // VoiceCallActionService through startCommand.
        assertTrue(shadowOf(action.actionIntent).isServiceIntent());
        Robolectric.buildService(VoiceCallActionService.class, shadowOf(action.actionIntent).getSavedIntent()).create().startCommand(0, 1);
    }

    private void callSignal(String body) throws Exception {
        Message message = new Message(jid(ME), Message.Type.chat);
        message.setBody(body);
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("call", "1");
        // The "call" attribute set to "1" is what makes this chat message a call signal rather
        // than a text.
        message.setAttribute(map);
        fixture.peer().sendPacket(message);
    }

    private void peerReceivesSignal(String body) throws Exception {
        // Reads the peer's next message, which must be a call signal with the expected body.
        Message message = fixture.peerReceives();
        assertEquals(body, message.getBody());
        assertEquals("1", message.getAttribute("call"));
    }

    @Test
    public void aCallIsSignalledToThePeerAndItsNotificationsAnswerAndHangUp() throws Exception {
        fixture.signIn();
        fixture.peer();
        Intent chat = new Intent(fixture.app, Activity_Chat.class).putExtra("srimax.outputmessenger.jabberid", jid(PEER));
        // The chat screen is paused before the menu click, so the call starts while it is in the
        // background.
        shadowOf(Robolectric.buildActivity(Activity_Chat.class, chat).setup().pause().get()).clickMenuItem(R.id.menu_chat_call);
        assertEquals(Activity_VoiceCall.class.getName(), shadowOf(fixture.app).getNextStartedActivity().getComponent().getClassName());
        // Starting the call sends the CALL signal to the peer.
        peerReceivesSignal(VoiceChat.MSG_KEY_CALL);
        // Outgoing, incoming and ongoing calls all use notification id 3.
        Notification outgoing = notifications.getNotification(3);
        // The outgoing call notifies on the silent channel.
        assertEquals(NotificationHelper.Notification_ChannelId_Silent, outgoing.getChannelId());
        callSignal(VoiceChat.MSG_KEY_DECLINE);
        // The peer's DECLINE removes the call notification.
        await(() -> notifications.getNotification(3) == null);

        callSignal(VoiceChat.MSG_KEY_CALL);
        await(() -> notifications.getNotification(3) != null);
        Notification incoming = notifications.getNotification(3);
        // An incoming call uses the emergent channel and offers two actions; the first one
        // answers.
        assertEquals(NotificationHelper.Notification_ChannelId_Emergent, incoming.getChannelId());
        assertEquals(2, incoming.actions.length);
        runAction(incoming.actions[0]);
        // Answering from the notification sends ANSWER to the peer and opens the call screen.
        peerReceivesSignal(VoiceChat.MSG_KEY_ANSWER);
        Intent screen = shadowOf(fixture.app).getNextStartedActivity();
        assertEquals(Activity_VoiceCall.class.getName(), screen.getComponent().getClassName());
        Activity_VoiceCall call = Robolectric.buildActivity(Activity_VoiceCall.class, screen).setup().get();
        assertEquals(fixture.app.getString(R.string.ongoing_call),
                ((TextView) call.findViewById(R.id.activity_voicecall_txtview_state)).getText().toString());

        // The same id 3 now shows the ongoing-call text, and its first action hangs up.
        Notification ongoing = notifications.getNotification(3);
        assertEquals(VoiceChat.MSG_ONGOINGCALL, text(ongoing));
        runAction(ongoing.actions[0]);
        peerReceivesSignal(VoiceChat.MSG_KEY_HANGUP);
        // After the hang-up signal has been sent, the notification is already gone.
        assertNull(notifications.getNotification(3));
        ServerFixture.idle();
        // Idling lets the hang-up reach the call screen, which then finishes.
        assertTrue(call.isFinishing());
    }

    @Test
    public void theForegroundServiceRunsAfterSignIn() throws Exception {
        fixture.signIn();
        // The service is started after sign-in, possibly later than signIn returns, so its start
        // is awaited.
        await(() -> shadowOf(fixture.app).peekNextStartedService() != null);
        Intent started = shadowOf(fixture.app).getNextStartedService();
        assertEquals(MessengerService.class.getName(), started.getComponent().getClassName());
        MessengerService service = Robolectric.buildService(MessengerService.class, started).create().startCommand(0, 1).get();
        // Once started, the service runs in the foreground under id 4 with the "Checking messages"
        // text.
        assertEquals(4, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("Checking messages", text(shadowOf(service).getLastForegroundNotification()));
    }
}
