/*
 * Base for the rows of the Notes table: it reads the shared columns from a cursor and writes them
 * back through the application's DataBaseAdapter. save builds the values with toContentValues,
 * which subclasses extend. It then updates the row with the same messageid, or inserts one when
 * none exists. Every save stamps the current time and the current user's id.
 */
package notes;

import android.content.ContentValues;
import android.database.Cursor;

import database.DataBaseAdapter;
import srimax.outputmessenger.MyApplication;

/**
 * One row of the Notes table. The type column tells a note ("") from a reminder ("R").
 */
public class Entry {

    public static final String COLUMN_TYPE = "type";

    protected MyApplication app;
    public String messageid;
    public String title = "";
    public String description = "";
    public String userid;
    public boolean deleted = false;

    protected Entry(MyApplication app) {
        this.app = app;
    }

    protected Entry(MyApplication app, Cursor cursor) {
        this.app = app;
        // getColumnIndex gives -1 for a missing column, so the cursor must select every column
        // read here.
        messageid = cursor.getString(cursor.getColumnIndex("messageid"));
        title = cursor.getString(cursor.getColumnIndex("title"));
        description = cursor.getString(cursor.getColumnIndex("description"));
        userid = cursor.getString(cursor.getColumnIndex("userid"));
        // The flag is stored as an integer, and any nonzero value reads as true.
        deleted = cursor.getInt(cursor.getColumnIndex("deleted")) != 0;
    }

    protected ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("messageid", messageid);
        values.put("title", title);
        values.put("description", description);
        values.put("userid", userid);
        // Deleting only sets this flag, so the row stays in the table and is written back like any
        // other change.
        values.put("deleted", deleted);
        values.put("lastmodifieddate", System.currentTimeMillis());
        values.put("lastmodifiedby", app.getDataBaseAdapter().myuserid);
        // -1 marks a local change that the next sync sends to the server
        values.put("revision", -1);
        return values;
    }

    protected void save() {
        DataBaseAdapter dbAdapter = app.getDataBaseAdapter();
        ContentValues values = toContentValues();
        // messageid is the row key that decides between update and insert.
        if (dbAdapter.isContainsEntry(messageid))
            dbAdapter.updateEntry(values, messageid);
        else
            dbAdapter.insertEntry(values);
    }
}
