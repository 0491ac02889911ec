/*
 * Finds a room row's icon and name views once, when the holder is made. Each bind then copies the
 * row's name, key and pkey columns into the one Room the holder keeps. bindView sets no view, so
 * whoever shows the row reads room to fill them.
 */
package viewholder;

import android.database.Cursor;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import srp.livehelp.R;

/**
 * A row of layout_child bound from a Rooms row.
 */
public class RoomViewHolder extends ViewHolder {

    protected ImageView imgview         = null;
    protected TextView  txtview_name    = null;
    /**
     * One Room per holder, overwritten in place on every bind, so a reference kept from it changes
     * when the holder is bound to another row.
     */
    protected Room      room            = new Room();

    public RoomViewHolder(View view) {
        imgview         = (ImageView) view.findViewById(R.id.layout_child_icon);
        txtview_name    = (TextView) view.findViewById(R.id.layout_child_name);
    }

    @Override
    public void bindView(Cursor cursor) {
        // Columns are looked up by name on every bind, so the cursor may order its columns any way
        // as long as it has name, key and pkey.
        room.rname  = cursor.getString(cursor.getColumnIndex("name"));
        room.rkey   = cursor.getString(cursor.getColumnIndex("key"));
        room.pkey   = cursor.getString(cursor.getColumnIndex("pkey"));
    }

    public static class Room {
        public String rname, rkey, pkey;
    }
}
