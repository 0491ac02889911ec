/*
 * Finds the three text views of a search result row once. Each bind then copies the matching
 * message's text, title, jabber id, time and chat type into the one SearchMessage the holder
 * keeps. bindView sets no view; the caller fills them from message.
 */
package viewholder;

import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import chats.ChatType;

import srp.livehelp.R;

/**
 * A row of layout_searchmessage bound from a Messages row.
 */
public class SearchMessageHolder extends ViewHolder {

    protected TextView      txtview_name    = null,
                            txtview_message = null,
                            txtview_date    = null;
    /**
     * Reused for every row this holder shows, so its fields always describe the row bound last.
     */
    protected SearchMessage message         = new SearchMessage();

    public SearchMessageHolder(View view) {
        txtview_name    = (TextView) view.findViewById(R.id.layout_searchmessage_name);
        txtview_message = (TextView) view.findViewById(R.id.layout_searchmessage_message);
        txtview_date    = (TextView) view.findViewById(R.id.layout_searchmessage_date);
    }

    @Override
    public void bindView(Cursor cursor) {
        message.message     = cursor.getString(cursor.getColumnIndex("message"));
        message.title       = cursor.getString(cursor.getColumnIndex("title"));
        message.jabberid    = cursor.getString(cursor.getColumnIndex("jabberid"));
        // The time column is read as a long, as other code stores message times in milliseconds.
        message.time        = cursor.getLong(cursor.getColumnIndex("time"));
        // The chattype column holds an integer, and ChatType.fromValue maps it to the enum.
        message.chatType    = ChatType.fromValue(cursor.getInt(cursor.getColumnIndex("chattype")));
    }

    public static class SearchMessage {
        public String   message, title, jabberid;
        public long     time;
        public ChatType chatType;
    }
}
