/*
 * Reads one messenger message row: its id, whether isyou is 1, and its acknowledgement state.
 */
package database.messengermodel;

import android.database.Cursor;

import chats.Acknowledge;

public class Message {

    public String messageid;
    public boolean isyou;
    public Acknowledge acknowledge;

    public Message(Cursor cursor) {
        this.messageid = cursor.getString(cursor.getColumnIndex("messageid"));
        this.isyou = cursor.getInt(cursor.getColumnIndex("isyou")) == 1;
        // The ack column holds an ordinal of Acknowledge, so reordering that enum changes what
        // stored values mean, and an out-of-range number throws.
        this.acknowledge = Acknowledge.values()[cursor.getInt(cursor.getColumnIndex("ack"))];
    }
}
