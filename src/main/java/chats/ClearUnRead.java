/*
 * Background thread that resets unread state across every chat. It snapshots the app's chat map,
 * clears each chat's unread table rows and unread ids, then has the app drop notifications and
 * send its unread-window broadcast. Call start rather than run so the work stays off the caller's
 * thread.
 */
package chats;

import java.util.ArrayList;

import srimax.outputmessenger.MyApplication;

/**
 * Marks every chat read, as when our own message arrives from another session.
 */
public class ClearUnRead extends Thread {

    private final MyApplication app;

    public ClearUnRead(MyApplication app) {
        this.app = app;
    }

    @Override
    public void run() {
        ArrayList<Chat> chats;
        // The values are copied while the map's monitor is held, so the loop below runs without
        // holding the lock.
        synchronized (app.getAllChats()) {
            chats = new ArrayList<Chat>(app.getAllChats().values());
        }
        for (Chat chat : chats) {
            if (chat.getUnreadMessageCount() != 0)
                chat.clearUnreadMessageInTable();
            chat.clearAllUnreadMessageid();
        }
        app.clearAllNotification();
        app.sendUnReadWindowBroadcast();
    }
}
