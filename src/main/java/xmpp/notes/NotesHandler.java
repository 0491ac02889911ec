/*
 * Two-way sync of the Notes table with the server, one sync at a time. Local personal and shared
 * entries are sent as a JSON array in a custom message (mt 5, cmd 119), along with the last
 * revision saved in preferences. The reply gives a new revision and the changed entries. The sent
 * rows are stamped with that revision, each returned entry is updated or inserted, the revision is
 * saved, and alarms are set again for every active reminder.
 */
package xmpp.notes;

import android.content.ContentValues;
import android.database.Cursor;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;

import database.DataBaseAdapter;
import notes.Reminder;
import srimax.outputmessenger.MyApplication;

/**
 * Syncs the Notes table with the server. The local changes (revision -1) go up with the last
 * revision we hold; the answer carries the new revision and the entries changed since.
 */
public class NotesHandler {

    /**
     * The revision is kept in preferences as a string.
     */
    private static final String PREF_REVISION = "notes_revision";
    private static NotesHandler instance = null;

    public static synchronized NotesHandler getInstance() {
        if (instance == null)
            instance = new NotesHandler();
        return instance;
    }

    /**
     * Runs on a new thread so callers never block on the network round trip.
     */
    public void syncNotes() {
        new Thread() {
            @Override
            public void run() {
                sync();
            }
        }.start();
    }

    /**
     * Synchronized, so a second sync waits and then sends with the revision saved by the first.
     */
    private synchronized void sync() {
        MyApplication app = MyApplication.appInstance;
        if (!app.client.isAuthenticated())
            return;
        DataBaseAdapter dbAdapter = app.getDataBaseAdapter();
        try {
            JSONArray local = new JSONArray();
            // Personal and shared local entries go up in the same array.
            addRows(local, dbAdapter.getLocalEntry());
            addRows(local, dbAdapter.getLocalSharedEntry());

            Message message = new Message();
            message.setType(Message.Type.custom);
            message.setFrom(app.client.getUser());
            message.setMt("5");
            message.setCmd("119");
            HashMap<String, String> map = new HashMap<String, String>();
            // "0" is sent until a revision has been saved.
            map.put("revision", app.valueForKeyFromPreference(PREF_REVISION, "0"));
            message.setAttribute(map);
            message.setBody(local.toString());

            // The collector is created before sending so the reply cannot arrive unseen; it
            // matches by packet id.
            PacketCollector collector = app.client.getConnection().createPacketCollector(new PacketIDFilter(message.getPacketID()));
            app.client.sendPacket(message);
            Packet packet = collector.nextResult(SmackConfiguration.getPacketReplyTimeout());
            collector.cancel();
            // On a timeout (null), a non-message or a failed reply nothing local changes, so the
            // same local rows are sent again next time.
            if (!(packet instanceof Message) || !((Message) packet).isSuccess())
                return;

            JSONObject result = new JSONObject(((Message) packet).getBody());
            int revision = result.getInt("revision");
            // Every row sent is stamped with the new revision, which marks it as synced.
            for (int i = 0; i < local.length(); i++) {
                ContentValues values = new ContentValues();
                values.put("revision", revision);
                dbAdapter.updateEntry(values, local.getJSONObject(i).getString("messageid"));
            }
            JSONArray entries = result.getJSONArray("entries");
            for (int i = 0; i < entries.length(); i++) {
                JSONObject entry = entries.getJSONObject(i);
                ContentValues values = new ContentValues();
                // Every key is copied as a string; the revision from the entry is then overwritten
                // with the reply's.
                Iterator<String> keys = entry.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    values.put(key, entry.getString(key));
                }
                values.put("revision", revision);
                String messageid = entry.getString("messageid");
                if (dbAdapter.isContainsEntry(messageid))
                    dbAdapter.updateEntry(values, messageid);
                else
                    dbAdapter.insertEntry(values);
            }
            // Saved only after every entry is applied; a JSONException midway leaves the old
            // revision, so the next sync asks from the old point again.
            app.saveToPreference(PREF_REVISION, String.valueOf(revision));

            // Alarms are set again for every active reminder, since returned entries may have
            // changed them.
            Cursor cursor = dbAdapter.getAllActiveReminder();
            if (cursor.moveToFirst()) {
                do {
                    new Reminder(app, cursor).setAlarm();
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void addRows(JSONArray array, Cursor cursor) throws JSONException {
        if (cursor.moveToFirst()) {
            do {
                JSONObject row = new JSONObject();
                for (String column : cursor.getColumnNames()) {
                    // _id and revision are local columns and are never sent.
                    if (!column.equals("_id") && !column.equals("revision"))
                        row.put(column, cursor.getString(cursor.getColumnIndex(column)));
                }
                array.put(row);
            } while (cursor.moveToNext());
        }
        cursor.close();
    }
}
