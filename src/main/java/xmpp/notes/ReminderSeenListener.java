/*
 * Marks a task reminder as seen, here and on our other devices. Clearing walks all active
 * reminders and clears the notification of the one whose local_taskid matches. Sending does the
 * same locally, then tells the server with a custom message (mt 5, cmd 121) carrying that id.
 */
package xmpp.notes;

import android.database.Cursor;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.util.StringUtils;

import java.util.HashMap;

import notes.Reminder;
import srimax.outputmessenger.MyApplication;

/**
 * Tells our other devices, through the server, that a task reminder has been seen, and clears the
 * reminder's notification here, whether it was seen here or another device tells us (cmd 121).
 */
public class ReminderSeenListener {

    public static void sendTaskReminderSeen(MyApplication app, String local_taskid) {
        // Cleared here first, so it is cleared even when we are not signed in.
        reminderSeen(app, local_taskid);
        if (!app.client.isAuthenticated())
            return;
        // Addressed to our own bare JID, with our full JID as sender.
        Message message = new Message(StringUtils.parseBareAddress(app.client.getUser()), Message.Type.custom);
        message.setFrom(app.client.getUser());
        message.setMt("5");
        message.setCmd("121");
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("local_taskid", local_taskid);
        message.setAttribute(map);
        app.client.sendPacket(message);
    }

    public static void reminderSeen(MyApplication app, String local_taskid) {
        Cursor cursor = app.getDataBaseAdapter().getAllActiveReminder();
        if (cursor.moveToFirst()) {
            do {
                Reminder reminder = new Reminder(app, cursor);
                // Every active reminder is checked; a null id clears nothing.
                if (local_taskid != null && local_taskid.equals(reminder.local_taskid))
                    reminder.clearNotification();
            } while (cursor.moveToNext());
        }
        cursor.close();
    }
}
