package xmpp;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.packet.MessageEvent;

import database.DataBaseAdapter;
import srimax.outputmessenger.MyApplication;

/**
 * Single-chat message handling. Read receipts: the ids waiting in the Delivered table for a chat
 * are sent back as "displayed" events, either when asked directly or on the "Displayed Status"
 * broadcast a chat sends when it is viewed.
 */
public class SCMessageHandler {

    private MyApplication app;

    public SCMessageHandler(MyApplication app) {
        this.app = app;
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sendDispalyedStatusToJabberid(intent.getStringExtra("xmpp.jabberid"));
            }
        }, new IntentFilter("Displayed Status"));
    }

    /**
     * Offline, the rows are only marked read, so they can be sent after the next sign-in.
     */
    public void sendDispalyedStatusToJabberid(String jabberid) {
        DataBaseAdapter dbAdapter = app.getDataBaseAdapter();
        if (!app.client.isAuthenticated()) {
            ContentValues values = new ContentValues();
            values.put("readed", true);
            dbAdapter.updateDeliveredTable(values, "jabberid=?", new String[]{jabberid});
            return;
        }
        Cursor cursor = dbAdapter.getMessageIdsFromDeliveredTable(jabberid);
        if (cursor.moveToFirst()) {
            do {
                MessageEvent event = new MessageEvent();
                event.setDisplayed(true);
                event.setPacketID(cursor.getString(0));
                Message message = new Message(jabberid, Message.Type.chat);
                message.setFrom(app.client.getUser());
                message.addExtension(event);
                app.client.sendPacket(message);
            } while (cursor.moveToNext());
        }
        cursor.close();
        dbAdapter.deleteJabberidFromDeliveredTable(jabberid);
    }
}
