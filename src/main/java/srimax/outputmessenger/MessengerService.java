/*
 * Keeps a foreground service alive for as long as start and stop bracket it. Each start promotes
 * the service with the shared foreground notification and asks the system to restart it if it is
 * killed.
 */
package srimax.outputmessenger;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import androidx.core.content.ContextCompat;

import notification.OutputNotification;

/**
 * Keeps the program, and so its connection, running while signed in: a foreground service from
 * sign-in to sign-out.
 */
public class MessengerService extends Service {

    public static void start(Context context) {
        // startForegroundService requires the service to call startForeground soon after it
        // starts; onStartCommand does so on every start.
        ContextCompat.startForegroundService(context, new Intent(context, MessengerService.class));
    }

    public static void stop(Context context) {
        context.stopService(new Intent(context, MessengerService.class));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        OutputNotification notification = OutputNotification.getInstance();
        startForeground(notification.getNotificationForegroundserviceId(), notification.getForegoundNotification());
        // START_STICKY has the service restarted after being killed, with a null intent, which
        // onStartCommand never reads.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
