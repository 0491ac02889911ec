/*
 * Checks the app's SQLite schema three ways: the database the running application opens, the
 * UserInfo emptiness test, and the upgrade path. The upgrade test rebuilds databases as older
 * versions left them. It does so by reading DataBaseHelper's private create strings and calling
 * its private step methods through ReflectionHelpers. It then runs onUpgrade to 38 and compares
 * every table.column with a freshly created database. atVersion depends on its step list being in
 * version order, and schema gives both sides of the comparison.
 */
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
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import srimax.outputmessenger.MyApplication;

@RunWith(RobolectricTestRunner.class)
public class DataBaseAdapterTest {

    @Test
    public void theStartedApplicationOpensTheFullSchema() {
        // Robolectric creates the application before the test, and the application has already
        // opened the database.
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        SQLiteDatabase db = app.getDataBaseAdapter().getDb();
        assertEquals(38, db.getVersion());
        Set<String> tables = new HashSet<String>();
        // sqlite_master holds one row per table, and its name column holds the table names.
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
        // Fails if the settings row was not seeded when the database was created.
        assertTrue(settings.moveToFirst());
        assertEquals(1, settings.getInt(0));
        assertEquals(2, settings.getInt(1));
        settings.close();
    }

    @Test
    public void userInfoIsEmptyOnlyWithoutRows() {
        DataBaseAdapter adapter = ((MyApplication) RuntimeEnvironment.getApplication()).getDataBaseAdapter();
        // A newly created database has no UserInfo rows.
        assertTrue(adapter.isUserInfoEmpty());
        adapter.getDb().execSQL("insert into UserInfo (name, userid) values (?, ?)", new Object[]{"Bob", "bob"});
        assertTrue(!adapter.isUserInfoEmpty());
        // The recursive CTE inserts user2 through user65536, which is 65535 rows, on top of Bob's
        // row. That makes 65536 in all: past a short's maximum of 32767, and 0 if the count were
        // cut to 16 bits.
        adapter.getDb().execSQL("with recursive n(i) as (select 2 union all select i + 1 from n where i < 65536) "
                + "insert into UserInfo (name, userid) select 'user' || i, 'user' || i from n");
        assertTrue("a count past a short's range", !adapter.isUserInfoEmpty());
    }

    /** Every table.column of a database. */
    private static Set<String> schema(SQLiteDatabase db) {
        Set<String> columns = new HashSet<String>();
        Cursor tables = db.rawQuery("select name from sqlite_master where type = 'table'", null);
        while (tables.moveToNext()) {
            Cursor info = db.rawQuery("pragma table_info('" + tables.getString(0) + "')", null);
            while (info.moveToNext())
                columns.add(tables.getString(0) + "." + info.getString(1));
            info.close();
        }
        tables.close();
        return columns;
    }

    /** A file as that version left it: the first tables, then the steps of onUpgrade's version 1 branch before it. */
    private static SQLiteDatabase atVersion(DataBaseHelper helper, int version) {
        // A null path gives an in-memory database, which is discarded on close.
        SQLiteDatabase db = SQLiteDatabase.create(null);
        // These fields hold the CREATE statements a version 1 install ran; each is read from the
        // helper by reflection and executed.
        for (String table : new String[]{"table_settings", "table_users", "table_groups", "table_messages", "table_userinfo",
                "table_loggedinfo", "table_offlinemessage", "table_mails", "table_groupchat"})
            db.execSQL((String) ReflectionHelpers.getField(helper, table));
        // The steps are listed in order, so applying the first n of them leaves a database as
        // version n+1 left it; there are sixteen.
        String[] steps = {"addFavouriteGroup", "addDownloadSetting", "addRingToneField", "addRecentTable", "addRoomsTable",
                "addSortOrder", "addFileHashTable", "addDeletedField", "addRoomField", "addMessageIdsField", "addDeliveredTable",
                "addMessageIdsTable", "addSeparateGroupField", "addPopupAlertSetting", "addMessageStatusDateField",
                "addMessageIdFieldToRecents"};
        // Version 1 applies no steps, version 12 applies eleven, and version 17 applies all
        // sixteen.
        for (int i = 0; i < version - 1; i++)
            ReflectionHelpers.callInstanceMethod(helper, steps[i], ClassParameter.from(SQLiteDatabase.class, db));
        return db;
    }

    @Test
    public void anUpgradedFileEndsWithTheColumnsAndTablesOfAFreshOne() {
        DataBaseHelper helper = new DataBaseHelper(RuntimeEnvironment.getApplication());
        SQLiteDatabase fresh = SQLiteDatabase.create(null);
        // onCreate on an empty database gives the reference schema that every upgraded file must
        // match.
        helper.onCreate(fresh);
        for (int version : new int[]{1, 12, 17}) {
            SQLiteDatabase db = atVersion(helper, version);
            // Each file is upgraded from its own version straight to 38.
            helper.onUpgrade(db, version, 38);
            // The sets must be equal, so a missing column or an extra one both fail, and the
            // message names the starting version.
            assertEquals("from version " + version, schema(fresh), schema(db));
            db.close();
        }
        fresh.close();
    }
}
