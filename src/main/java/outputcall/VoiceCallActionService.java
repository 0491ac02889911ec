/*
 * Carries out the buttons of the voice call notification. Each start brings an action string,
 * which is applied to the current VoiceChat, and the service stops after each command.
 */
package outputcall;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import notification.OutputNotification;
import srimax.outputmessenger.Activity_VoiceCall;

/**
 * Runs the actions of the call notification on the current call.
 */
public class VoiceCallActionService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        VoiceChat call = VoiceChat.getCurrentCall();
        if (call == null) {
            // With no current call, whatever the action, a leftover call notification is simply
            // removed.
            OutputNotification.getInstance().clearVoiceCallNotification();
        } else {
            switch (intent.getAction()) {
                case "voicecallaction_answer":
                    call.answer();
                    // Answering also opens the call screen; a service needs FLAG_ACTIVITY_NEW_TASK
                    // to start an activity.
                    Intent activity = new Intent(this, Activity_VoiceCall.class);
                    activity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(activity);
                    break;

                case "voicecallaction_decline":
                    call.decline();
                    break;

                case "voicecallaction_hangup":
                    call.hangup();
                    break;

                default:
                    break;
            }
        }
        // stopSelf(startId) stops the service only if no newer start has arrived, so a quick
        // second tap is still handled.
        stopSelf(startId);
        // If the process dies, the service is not restarted afterwards.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Not bindable; it works only through start commands.
        return null;
    }
}
