/*
 * Plays the chat's short beeps through one shared ToneGenerator on the notification stream at
 * volume 60. The messenger database's conversationtone flag is read on every call, so a change of
 * the setting takes effect at once.
 */
package conversationtone;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;

import database.DataBaseAdapter;

import srimax.outputmessenger.MyApplication;

/**
 * Short tones for messages arriving in and leaving from the open chat, played only while the
 * conversation-tone setting is on.
 */
public class ConversationTone {

    private static ConversationTone conversationTone = null;

    private DataBaseAdapter dbAdapter;
    private ToneGenerator toneGenerator;

    private ConversationTone(Context context) {
        // Only the adapter is kept, taken from the application object, so the singleton holds no
        // caller's context.
        dbAdapter = ((MyApplication) context.getApplicationContext()).getDataBaseAdapter();
        toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 60);
    }

    public static synchronized ConversationTone getInstance(Context context) {
        if (conversationTone == null)
            conversationTone = new ConversationTone(context);
        return conversationTone;
    }

    public void playIncomingTone() {
        // The incoming tone lasts 150 ms and the outgoing one 100 ms; startTone returns at once
        // while the tone plays.
        if (dbAdapter.conversationtone)
            toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP2, 150);
    }

    public void playOutgoingTone() {
        if (dbAdapter.conversationtone)
            toneGenerator.startTone(ToneGenerator.TONE_PROP_ACK, 100);
    }
}
