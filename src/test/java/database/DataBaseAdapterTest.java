package database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import database.messengermodel.MyGroup;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import srimax.outputmessenger.MyApplication;

@RunWith(RobolectricTestRunner.class)
public class DataBaseAdapterTest {

    @Test
    public void theStartedApplicationOpensTheFullSchema() {
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        SQLiteDatabase db = app.getDataBaseAdapter().getDb();
        assertEquals(38, db.getVersion());
        Set<String> tables = new HashSet<String>();
        Cursor cursor = db.rawQuery("select name from sqlite_master where type = 'table'", null);
        while (cursor.moveToNext())
            tables.add(cursor.getString(0));
        cursor.close();
        for (String table : new String[]{"Settings", "Users", "UserGroups", "Messages", "UserInfo", "LoggedInfo",
                "OfflineMessages", "Mails", "GroupChats", MyGroup.TABLE_NAME, "Recent", "Rooms", "FileHash",
                "Delivered", "MESSAGEIDS", "MessageStatus", "Notes", "NotesSharedUsers"})
            assertTrue(table, tables.contains(table));
        // the seeded settings row is read into the adapter's fields
        Cursor settings = db.rawQuery("select showofflineusers, download from Settings", null);
        assertTrue(settings.moveToFirst());
        assertEquals(1, settings.getInt(0));
        assertEquals(2, settings.getInt(1));
        settings.close();
    }

    @Test
    public void userInfoIsEmptyOnlyWithoutRows() {
        DataBaseAdapter adapter = ((MyApplication) RuntimeEnvironment.getApplication()).getDataBaseAdapter();
        assertTrue(adapter.isUserInfoEmpty());
        adapter.getDb().execSQL("insert into UserInfo (name, userid) values (?, ?)", new Object[]{"Bob", "bob"});
        assertTrue(!adapter.isUserInfoEmpty());
    }
}
