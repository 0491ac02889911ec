package xmpp.notes;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.util.StringUtils;

import java.util.HashMap;

import srimax.outputmessenger.MyApplication;

/**
 * Tells our other devices, through the server, that a task reminder has been seen.
 */
public class ReminderSeenListener {

    public static void sendTaskReminderSeen(MyApplication app, String local_taskid) {
        if (!app.client.isAuthenticated())
            return;
        Message message = new Message(StringUtils.parseBareAddress(app.client.getUser()), Message.Type.custom);
        message.setFrom(app.client.getUser());
        message.setMt("5");
        message.setCmd("121");
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("local_taskid", local_taskid);
        message.setAttribute(map);
        app.client.sendPacket(message);
    }
}
