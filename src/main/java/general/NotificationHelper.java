/*
 * Defines the notification channel ids and a notification group key, and registers four channels
 * with the system. createChannels must run before anything is posted on those channel ids on
 * Android 8 and later. Calling it again with the same ids creates no duplicate channels.
 */
package general;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import srp.livehelp.R;

public class NotificationHelper {

    /**
     * After a channel exists, the user's settings keep its importance and sound, so changing them
     * in this code takes effect only under a new id.
     */
    public static final String Notification_ChannelId = "srimax.outputmessenger.channel.chat";
    public static final String Notification_ChannelId_GROUP = "srimax.outputmessenger.channel.groupchat";
    public static final String Notification_ChannelId_Silent = "srimax.outputmessenger.channel.silent";
    public static final String Notification_ChannelId_Emergent = "srimax.outputmessenger.channel.emergent";
    public static final String Notification_Group = "srimax.outputmessenger.notificationgroup";

    /**
     * Channels exist only from Android 8; earlier versions take the settings from each builder.
     */
    public static void createChannels(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            return;
        // Channels of plain message and group chats use default importance; the silent channel
        // uses low and the emergent one high.
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(new NotificationChannel(Notification_ChannelId,
                context.getString(R.string.general_channel_messages), NotificationManager.IMPORTANCE_DEFAULT));
        manager.createNotificationChannel(new NotificationChannel(Notification_ChannelId_GROUP,
                context.getString(R.string.general_channel_groups), NotificationManager.IMPORTANCE_DEFAULT));
        NotificationChannel silent = new NotificationChannel(Notification_ChannelId_Silent,
                context.getString(R.string.general_channel_silent), NotificationManager.IMPORTANCE_LOW);
        // Clearing the sound with null attributes makes the channel play no sound.
        silent.setSound(null, null);
        manager.createNotificationChannel(silent);
        NotificationChannel emergent = new NotificationChannel(Notification_ChannelId_Emergent,
                context.getString(R.string.general_channel_emergent), NotificationManager.IMPORTANCE_HIGH);
        // Being high importance, the emergent channel can show as a heads-up notification, yet it
        // plays no sound either.
        emergent.setSound(null, null);
        manager.createNotificationChannel(emergent);
    }
}
