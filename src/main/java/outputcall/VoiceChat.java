/*
 * Holds the single current call in a static field guarded by the class lock, and moves it through
 * its states as local actions and the peer's messages arrive. call and received create the call;
 * answer, decline and hangup act on it. Every path that changes the state updates the call
 * notification and sends a broadcast. Incoming bodies are matched by their leading text, so a body
 * that starts with a key counts as that key.
 */
package outputcall;

import android.content.Intent;

import chats.Chat;
import notification.OutputNotification;
import srimax.outputmessenger.MyApplication;

/**
 * The one voice call at a time. Its signalling travels as call messages (attribute call=1) of
 * the chat with the peer, each stored as a voice-call row on both sides. No audio is carried.
 * Every change of state is broadcast as "VoiceCall State" for the call screen.
 */
public class VoiceChat {

    /**
     * These texts are sent as message bodies and matched with startsWith when received, so
     * changing one breaks calls with a peer that still uses the old text.
     */
    public static String MSG_KEY_CALL = "Voice call";
    public static String MSG_KEY_ANSWER = "Call answered";
    public static String MSG_KEY_DECLINE = "Call declined";
    public static String MSG_KEY_HANGUP = "Call ended";
    public static String MSG_KEY_MISSED = "Missed call";
    public static String MSG_ONGOINGCALL = "Ongoing call";

    public enum State {CALLING, RINGING, ONGOING}

    private static VoiceChat currentCall = null;

    private Chat chat;
    private State state;

    private VoiceChat(Chat chat, State state) {
        this.chat = chat;
        this.state = state;
    }

    public static synchronized VoiceChat getCurrentCall() {
        return currentCall;
    }

    public Chat getChat() {
        return chat;
    }

    public State getState() {
        return state;
    }

    public static synchronized void call(Chat chat) {
        // Only one call at a time: starting a second call while one exists does nothing.
        if (currentCall != null)
            return;
        currentCall = new VoiceChat(chat, State.CALLING);
        chat.sendCallMessage(MSG_KEY_CALL);
        OutputNotification.getInstance().fireOutputgoingCallNotification(chat.getName(), chat.getChatId());
        changed();
    }

    /**
     * A call message from the peer. A call while another one is going on is declined.
     */
    public static synchronized void received(Chat chat, String body) {
        // Any body not starting with MSG_KEY_CALL counts as a reply: an answer makes the call
        // ongoing, while decline, hang-up, missed or any other text ends it.
        if (body.startsWith(MSG_KEY_CALL)) {
            if (currentCall == null) {
                currentCall = new VoiceChat(chat, State.RINGING);
                OutputNotification.getInstance().fireIncomingCallNotification(chat.getName(), chat.getChatId());
                changed();
            } else
                signal(chat, MSG_KEY_DECLINE);
        } else if (currentCall != null && currentCall.chat == chat) {
            if (body.startsWith(MSG_KEY_ANSWER)) {
                currentCall.state = State.ONGOING;
                // Once the call is ongoing, the notification switches to the hang-up form on both
                // sides.
                OutputNotification.getInstance().fireVoiceCallHangUpNotification(chat.getName(), chat.getChatId());
                changed();
            } else
                currentCall.end();
        }
    }

    public synchronized void answer() {
        state = State.ONGOING;
        signal(chat, MSG_KEY_ANSWER);
        OutputNotification.getInstance().fireVoiceCallHangUpNotification(chat.getName(), chat.getChatId());
        changed();
    }

    public void decline() {
        signal(chat, MSG_KEY_DECLINE);
        end();
    }

    /**
     * Hanging up before the peer answered leaves them a missed call.
     */
    public void hangup() {
        // Hanging up while CALLING sends Missed call; while RINGING or ONGOING it sends Call
        // ended.
        signal(chat, state == State.CALLING ? MSG_KEY_MISSED : MSG_KEY_HANGUP);
        end();
    }

    private static void signal(Chat chat, String key) {
        // When the client is not authenticated the signal is dropped, but the caller's local state
        // change still happens.
        if (MyApplication.appInstance.client.isAuthenticated())
            chat.sendCallMessage(key);
    }

    private static void changed() {
        // The broadcast carries no extras; receivers read the state through getCurrentCall.
        MyApplication.appInstance.sendBroadcast(new Intent("VoiceCall State"));
    }

    private void end() {
        // Only clearing the field takes the class lock, the same one used by getCurrentCall, call
        // and received; the notification and broadcast run outside it. Once cleared, a new call
        // can start.
        synchronized (VoiceChat.class) {
            currentCall = null;
        }
        OutputNotification.getInstance().clearVoiceCallNotification();
        changed();
    }
}
