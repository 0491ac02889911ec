/*
 * Creates and migrates the app's local SQLite database through Android's SQLiteOpenHelper. On a
 * new file the framework calls onCreate, which runs the base create statements, then the column
 * and table steps, and then seeds one row each in the settings, groups and logged-info tables. On
 * an older file it calls onUpgrade, which replays only the steps that came after the stored
 * version: first an if-chain brings the file up to version 32, then a falling-through switch
 * applies the rest. The table-name fields feed both the create strings and the ALTER helpers, so
 * helpers and create strings name the same tables. Most helpers issue one CREATE TABLE or ALTER
 * TABLE that fails if run twice, so the choice and order of steps on each path is what keeps new
 * and upgraded files alike.
 */
package database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;

import chats.ChatType;

import database.messengermodel.MyGroup;

import notes.Reminder;

/**
 * SQLiteOpenHelper runs onCreate or onUpgrade inside one transaction the first time a database is
 * requested. A thrown SQLException from any step rolls back every step of that call and leaves the
 * stored version unchanged, so the next open retries from the same old version.
 */
public class DataBaseHelper extends SQLiteOpenHelper {
    /**
     * Passed to the superclass as an int. When the version stored in the file is lower, onUpgrade
     * receives the stored value and this one. Raising it needs a matching new case at the end of
     * the switch in onUpgrade and the same step in onCreate, or fresh and upgraded files diverge.
     */
    private static final short DATABASE_VERSION = 38;
    /**
     * Used as the database file name, space included. A different name opens a different file,
     * which starts empty and goes through onCreate.
     */
    private static final String DATABASE_NAME = "OUTPUT MESSENGER";
    public static final Uri Uri_Message = Uri
            .parse("content://srimax.OutputMessenger//messages");
    /**
     * The table-name fields are instance fields read by the create strings below. Java runs field
     * initializers in declaration order, so each name must be declared above any create string
     * that uses it, or the string is built with null in place of the name, as in "create table
     * null (...)". Changing a value renames nothing in an existing file; it only points later
     * statements at a different table.
     */
    protected String SETTINGS = "Settings"; // Username, Password, Server
    // Details
    protected String USERS = "Users"; // To store Contacts from Server
    protected String GROUPS = "UserGroups"; // Saves the Group Names (Roster
    // Groups);
    public String MESSAGES = "Messages";
    protected String USERINFO = "UserInfo";
    protected String LOGGEDINFO = "LoggedInfo";
    protected String OFFLINEMESSAGES = "OfflineMessages";
    protected String MAILS = "Mails";
    protected String GROUPCHATID = "GroupChats";
    protected String RECENT = "Recent";
    protected String ROOMS = "Rooms";
    protected String FILEHASH = "FileHash";
    protected String DELIVERED = "Delivered";
    protected String MESSAGEIDS = "MESSAGEIDS";
    protected String MESSAGESTATUS = "MessageStatus";
    protected String NOTES = "Notes";
    protected String NOTES_SHAREDUSERS = "NotesSharedUsers";
    /**
     * Version-1 shape of the settings table, with the numbered comments giving column positions as
     * created. Later columns such as download, crturi and separateofflinegroup are appended by the
     * ALTER helpers. recreateSettingsTable also rebuilds the table from this string.
     */
    private String table_settings = "create table " + SETTINGS
            + " (_id integer primary key autoincrement," + "host text," // 1 - SERVER
            // IP ADDRESS
            + "username text," // 2 - Username
            + "password text," // 3 - Password
            + "personalmsg text," // 4 - Personal Msg
            + "showofflineusers boolean," // 5 - Show Offline Users
            + "vibrate boolean," // 6 - Vibrate
            + "pushnotification boolean" // 7 - PushNotification
            + ")";
    /**
     * The unique constraint on jabberid makes a second row with the same value fail, which
     * SQLiteDatabase.insert reports by returning -1 rather than throwing. NULL jabberids are not
     * limited by it, since SQLite treats each NULL as distinct.
     */
    private String table_users = "create table " + USERS
            + " (_id integer primary key autoincrement," + "userid text," // 1
            + "jabberid text unique," // 2
            + "name text," // 3
            + "usergroup text," // 4 - Contains the IDs of Groups where he
            // belongs to
            // for eg: 1:5
            + "presencetype integer," // 5 - could be of 3 types
            + "presencemode text,"
            + "presencestatus text"
            //0 - Offline user
            //1 - Online User
            //2 - Status Message
            + ")";
    /**
     * Rows inserted without visible or filter get 1 and 0 from these defaults. The seed row that
     * onCreate inserts relies on that, since it supplies only groupname.
     */
    private String table_groups = "create table "
            + GROUPS
            + " (_id integer primary key autoincrement,"
            + "groupname text,"
            + "visible boolean default 1,"
            + "filter boolean default 0" + ")";
    /**
     * SQLite has no boolean type: columns declared boolean or date get NUMERIC affinity, and Java
     * booleans put into ContentValues are bound as 1 or 0. The declared type of messagetype
     * contains the letters INT, which under SQLite's affinity rules gives it INTEGER affinity like
     * the other integer columns.
     */
    private String table_messages = "create table " + MESSAGES
            + " (_id integer primary key autoincrement," + "jabberid text,"
            + "title text," + "message text," + "messagetype intenger,"
            + "time integer," + "isyou boolean," + "isleft boolean,"
            + "isunread boolean," + "messageid text,"
            + "status integer,"
            + "showtitle boolean,"
            + "mode integer,"// audio= 1 video = 2 location =3 image = 4 sd
            // card
            + "filestatus integer," // o =download or upload progress 1 =
            // saved in sdcard 2 = File not found
            + "filesize text," // to store the file size for loation or audio
            // for
            // eg : file size:ddd gps44:2424:43243:2434
            + "filepath text" + ")"; // To store image path and file path
    /**
     * Created only by onCreate. No upgrade step in this class alters it, so its columns are the
     * same in fresh and upgraded files.
     */
    private String table_userinfo = "create table " + USERINFO
            + " (_id integer primary key autoincrement," + "name text,"
            + "gender text," + "groupname text," + "userid text,"
            + "email text," + "mobile text," + "photokey text,"
            + "device text," + "lastupdated date" + ")";
    /**
     * Declares a column literally named rowid. In SQLite a declared column with that name hides
     * the implicit row key, so rowid in queries on this table reads this column. The row key
     * itself is reachable as _id, because an integer primary key is the table's row key.
     */
    private String table_offlinemessage = "create table "
            + OFFLINEMESSAGES
            + " (_id integer primary key autoincrement," + "_to text,"
            + "_from text," + "message text," + "rowid integer" + ")";
    /**
     * onCreate seeds one row here with an empty jabberid and exit false, and nothing in this class
     * adds a second row.
     */
    private String table_loggedinfo = "create table " + LOGGEDINFO
            + " (_id integer primary key autoincrement," + "jabberid text,"
            + "exit boolean" + ")";
    private String table_mails = "create table " + MAILS
            + " (_id integer primary key autoincrement," + "fromaddress text,"
            + "cc text," + "date text," + "message text," + "subject text,"
            + "name text," + "unread boolean," + "myid text" + ")";
    private String table_groupchat = "create table " + GROUPCHATID
            + " (_id integer primary key autoincrement," + "groupchatid text"
            + ")";
    /**
     * Has no _id column and no key, so duplicate chatid rows are not prevented and rows differ
     * only by SQLite's implicit rowid. addSortOrder and addMessageIdFieldToRecents append columns
     * to it, so they must run after addRecentTable.
     */
    private String table_recent = "create table " + RECENT + " ("
            + "chatid text," + "chattype integer"
            + ")";
    /**
     * Built by addRoomsTable and, on the version-9 upgrade path, built again after a drop.
     * LeaveRoom and pkey are appended by the steps at cases 34 and 35.
     */
    private String table_rooms = "create table " + ROOMS + " ("
            + "_id integer primary key autoincrement,"
            + "name text,"
            + "key text,"
            + "admins text,"
            + "owner text,"
            + "members text,"
            + "date text," + "count integer"
            + ")";
    /**
     * No constraint on hash, so the same hash can appear with several file paths.
     */
    private String table_filehash = "create table "
            + FILEHASH
            + " ("
            + "hash text,"
            + "filepath text" + ")";
    /**
     * Like MESSAGEIDS below, it has only plain text columns and no key. addReadedFieldToDelivered
     * appends readed here and addTimeFieldToMessageIds appends time to MESSAGEIDS, so each of
     * those ALTERs needs its table created first.
     */
    private String table_delivered = "create table " + DELIVERED + " ("
            + "jabberid text," + "messageid text"
            + ")";
    private String table_messagids = "create table " + MESSAGEIDS + " ("
            + "jabberid text,"
            + "messageid text"
            + ")";
    /**
     * Created only by addMessageStatusTable, which onCreate and each upgrade branch from version 1
     * to 27 call once.
     */
    private String table_messagestatus = "create table "
            + MESSAGESTATUS
            + "("
            + "_id integer primary key autoincrement,"
            + "jabberid text,"
            + "userid text,"
            + "messageid text,"
            + "messagestatus integer,"
            + "statustime integer" + ")";

    // Notes
    private String table_notes = "create table " + NOTES
            + " (_id integer primary key autoincrement," //1
            + "title text," //2
            + "description text," //3
            + "deleted boolean," //4
            + "lastmodifieddate date," //5
            + "lastmodifiedby text," //6
            + "revision integer," //7
            + "messageid text," //8
            + "userid text"//9
            + ")";
    /**
     * No foreign key ties messageid here to Notes, so rows are not checked or removed when a note
     * changes.
     */
    private String table_notessharedusers = "create table " + NOTES_SHAREDUSERS
            + " (_id integer primary key autoincrement," //1
            + "messageid text," //2
            + "role text," //3
            + "userid text," //4
            + "active boolean" //5
            + ")";

    /**
     * Passes no cursor factory, so default cursors are used. The file is not opened here:
     * SQLiteOpenHelper opens it on the first getWritableDatabase or getReadableDatabase call and
     * runs onCreate or onUpgrade at that point.
     */
    public DataBaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Runs only when the file has no schema yet, that is, stored version 0. Base tables come first
     * because the ALTER steps that follow need them, then the steps that onUpgrade applies, so a
     * new file ends with the same tables and columns as a fully upgraded one.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(table_settings);
        db.execSQL(table_users);
        db.execSQL(table_groups);
        db.execSQL(table_messages);
        db.execSQL(table_userinfo);
        db.execSQL(table_loggedinfo);
        db.execSQL(table_offlinemessage);
        db.execSQL(table_mails);
        db.execSQL(table_groupchat);
        // The same call runs at case 33 in onUpgrade, so both paths create whatever this builds.
        MyGroup.createTable(db);
        // Each ALTER needs its table to exist. That is why addSortOrder and
        // addMessageIdFieldToRecents come after addRecentTable, addTimeFieldToMessageIds after
        // addMessageIdsTable, and addReadedFieldToDelivered after addDeliveredTable.
        addFavouriteGroup(db);
        addDownloadSetting(db);
        addRingToneField(db);
        addRecentTable(db);
        addRoomsTable(db);
        addSortOrder(db);
        addFileHashTable(db);
        addDeletedField(db);
        addRoomField(db);
        addMessageIdsField(db);
        addDeliveredTable(db);
        addMessageIdsTable(db);
        addSeparateGroupField(db);
        addPopupAlertSetting(db);
        addMessageStatusDateField(db);
        addMessageIdFieldToRecents(db);
        addBuzzFieldToMessages(db);
        addChatTypeFieldToMessages(db);
        addConversationToneFieldToSettings(db);
        addTimeFieldToMessageIds(db);
        addReadedFieldToDelivered(db);
        addMessageIdToOfflineMessages(db);
        addCompressFieldToSettings(db);
        // Here the four parent columns are added before ack and secure, while upgrade branches 1
        // to 23 add them after secure. Column positions in Messages therefore differ between fresh
        // and upgraded files, so its columns should be read by name, not by index.
        addAdditionalFieldsToMessages(db);
        addPreventAutoDisconnectFieldToSettings(db);
        addAckFieldToMessages(db);
        addMessageStatusTable(db);
        addRidFieldToOfflineMessage(db);
        addSecureFieldToMessages(db);
        addExtraFieldsToMessages(db);
        createNotesTable(db);
        addFdescriptionToMessages(db);
        addPresenceNidToUsers(db);
        addShowMyFieldToSettings(db);
        addLeaveRoomFieldToRooms(db);
        addPkeyRoomFieldToRooms(db);
        addBackUpNotesFieldToSettings(db);
        addPasswordProtectionFieldToSettngs(db);
        addNotesExtraField(db);
        // Seeds the single settings row. The keys download, separateofflinegroup, popupalert and
        // conversationtone exist only because the steps above added them; a key with no matching
        // column makes insert fail and return -1 with no row written. download is 2 here while its
        // column default is 0, so an upgraded file that gained the column through
        // addDownloadSetting holds 0 instead.
        ContentValues values = new ContentValues();
        values.put("host", "");
        values.put("username", "");
        values.put("password", "");
        values.put("personalmsg", "");
        values.put("showofflineusers", true);
        values.put("vibrate", false);
        values.put("pushnotification", true);
        values.put("download", 2);
        values.put("separateofflinegroup", true);
        values.put("popupalert", false);
        values.put("conversationtone", false);
        db.insert(SETTINGS, null, values);
        // The same ContentValues is reused, so it is emptied first; leftover settings keys would
        // make the group insert fail on unknown columns.
        values.clear();
        // Stored in lower case, the same spelling that updateOfflineGroup writes on the version-13
        // path.
        values.put("groupname", "zzzzofflineusers");
        db.insert(GROUPS, null, values);
        values.clear();
        values.put("jabberid", "");
        values.put("exit", false);
        db.insert(LOGGEDINFO, null, values);
    }

    /**
     * SQLiteOpenHelper calls this only when the stored version is above 0 and below
     * DATABASE_VERSION, so oldVersion is 1 to 37 here. The constructor always passes
     * DATABASE_VERSION, so every newVersion check below holds and keeps holding if the constant is
     * raised. Most steps throw if run twice, which rolls back the whole upgrade.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // These branches match only when newVersion is exactly 38. For a given oldVersion n, the
        // branch runs the steps that first appeared after version n, up to version 32. The switch
        // below then runs the steps after version 32, from case 32 for these and from oldVersion
        // for 32 to 37.
        if (oldVersion == 1 && newVersion == DATABASE_VERSION) {
            // Only the version-1 branch adds favourite to the groups table. Worked case: a
            // version-1 file runs these 31 calls, then nine more from case 32 in the switch.
            addFavouriteGroup(db);
            addDownloadSetting(db);
            addRingToneField(db);
            addRecentTable(db);
            addRoomsTable(db);
            addSortOrder(db);
            addFileHashTable(db);
            addDeletedField(db);
            addRoomField(db);
            addMessageIdsField(db);
            addDeliveredTable(db);
            addMessageIdsTable(db);
            addSeparateGroupField(db);
            addPopupAlertSetting(db);
            addMessageStatusDateField(db);
            addMessageIdFieldToRecents(db);
            addBuzzFieldToMessages(db);
            addChatTypeFieldToMessages(db);
            addConversationToneFieldToSettings(db);
            addTimeFieldToMessageIds(db);
            addReadedFieldToDelivered(db);
            addMessageIdToOfflineMessages(db);
            addCompressFieldToSettings(db);
            addPreventAutoDisconnectFieldToSettings(db);
            addAckFieldToMessages(db);
            addMessageStatusTable(db);
            addRidFieldToOfflineMessage(db);
            addSecureFieldToMessages(db);
            addAdditionalFieldsToMessages(db);
            addExtraFieldsToMessages(db);
            createNotesTable(db);

        } else if (oldVersion == 2 && newVersion == DATABASE_VERSION) {
            // Starts at addDownloadSetting, one step later than the version-1 list.
            addDownloadSetting(db);
            addRingToneField(db);
            addRecentTable(db);
            addRoomsTable(db);
            addSortOrder(db);
            addFileHashTable(db);
            addDeletedField(db);
            addRoomField(db);
            addMessageIdsField(db);
            addDeliveredTable(db);
            addMessageIdsTable(db);
            addSeparateGroupField(db);
            addPopupAlertSetting(db);
            addMessageStatusDateField(db);
            addMessageIdFieldToRecents(db);
            addBuzzFieldToMessages(db);
            addChatTypeFieldToMessages(db);
            addConversationToneFieldToSettings(db);
            addTimeFieldToMessageIds(db);
            addReadedFieldToDelivered(db);
            addMessageIdToOfflineMessages(db);
            addCompressFieldToSettings(db);
            addPreventAutoDisconnectFieldToSettings(db);
            addAckFieldToMessages(db);
            addMessageStatusTable(db);
            addRidFieldToOfflineMessage(db);
            addSecureFieldToMessages(db);
            addAdditionalFieldsToMessages(db);
            addExtraFieldsToMessages(db);
            createNotesTable(db);
        } else if (oldVersion == 3 && newVersion == DATABASE_VERSION) {
            addRingToneField(db);
            addRecentTable(db);
            addRoomsTable(db);
            addSortOrder(db);
            addFileHashTable(db);
            addDeletedField(db);
            addRoomField(db);
            addMessageIdsField(db);
            addDeliveredTable(db);
            addMessageIdsTable(db);
            addSeparateGroupField(db);
            addPopupAlertSetting(db);
            addMessageStatusDateField(db);
            addMessageIdFieldToRecents(db);
            addBuzzFieldToMessages(db);
            addChatTypeFieldToMessages(db);
            addConversationToneFieldToSettings(db);
            addTimeFieldToMessageIds(db);
            addReadedFieldToDelivered(db);
            addMessageIdToOfflineMessages(db);
            addCompressFieldToSettings(db);
            addPreventAutoDisconnectFieldToSettings(db);
            addAckFieldToMessages(db);
            addMessageStatusTable(db);
            addRidFieldToOfflineMessage(db);
            addSecureFieldToMessages(db);
            addAdditionalFieldsToMessages(db);
            addExtraFieldsToMessages(db);
            createNotesTable(db);
        } else if (oldVersion == 4 && newVersion == DATABASE_VERSION) {
            addRecentTable(db);
            addRoomsTable(db);
            addSortOrder(db);
            addFileHashTable(db);
            addDeletedField(db);
            addRoomField(db);
            addMessageIdsField(db);
            addDeliveredTable(db);
            addMessageIdsTable(db);
            addSeparateGroupField(db);
            addPopupAlertSetting(db);
            addMessageStatusDateField(db);
            addMessageIdFieldToRecents(db);
            addBuzzFieldToMessages(db);
            addChatTypeFieldToMessages(db);
            addConversationToneFieldToSettings(db);
            addTimeFieldToMessageIds(db);
            addReadedFieldToDelivered(db);
            addMessageIdToOfflineMessages(db);
            addCompressFieldToSettings(db);
            addPreventAutoDisconnectFieldToSettings(db);
            addAckFieldToMessages(db);
            addMessageStatusTable(db);
            addRidFieldToOfflineMessage(db);
            addSecureFieldToMessages(db);
            addAdditionalFieldsToMessages(db);
            addExtraFieldsToMessages(db);
            createNotesTable(db);
        } else if (oldVersion == 5 && newVersion == DATABASE_VERSION) {
            addRoomsTable(db);
            addSortOrder(db);
            addFileHashTable(db);
            addDeletedField(db);
            addRoomField(db);
            addMessageIdsField(db);
            addDeliveredTable(db);
            addMessageIdsTable(db);
            addSeparateGroupField(db);
            addPopupAlertSetting(db);
            addMessageStatusDateField(db);
            addMessageIdFieldToRecents(db);
            addBuzzFieldToMessages(db);
            addChatTypeFieldToMessages(db);
            addConversationToneFieldToSettings(db);
            addTimeFieldToMessageIds(db);
            addReadedFieldToDelivered(db);
            addMessageIdToOfflineMessages(db);
            addCompressFieldToSettings(db);
            addPreventAutoDisconnectFieldToSettings(db);
            addAckFieldToMessages(db);
            addMessageStatusTable(db);
            addRidFieldToOfflineMessage(db);
            addSecureFieldToMessages(db);
            addAdditionalFieldsToMessages(db);
            addExtraFieldsToMessages(db);
            createNotesTable(db);
        } else if (oldVersion == 6 && newVersion == DATABASE_VERSION) {
            addSortOrder(db);
            addFileHashTable(db);
            addDeletedField(db);
            addRoomField(db);
            addMessageIdsField(db);
            addDeliveredTable(db);
            addMessageIdsTable(db);
            addSeparateGroupField(db);
            addPopupAlertSetting(db);
            addMessageStatusDateField(db);
            addMessageIdFieldToRecents(db);
            addBuzzFieldToMessages(db);
            addChatTypeFieldToMessages(db);
            addConversationToneFieldToSettings(db);
            addTimeFieldToMessageIds(db);
            addReadedFieldToDelivered(db);
            addMessageIdToOfflineMessages(db);
            addCompressFieldToSettings(db);
            addPreventAutoDisconnectFieldToSettings(db);
            addAckFieldToMessages(db);
            addMessageStatusTable(db);
            addRidFieldToOfflineMessage(db);
            addSecureFieldToMessages(db);
            addAdditionalFieldsToMessages(db);
            addExtraFieldsToMessages(db);
            createNotesTable(db);
        } else if (oldVersion == 7 && newVersion == DATABASE_VERSION) {
            addFileHashTable(db);
            addDeletedField(db);
            addRoomField(db);
            addMessageIdsField(db);
            addDeliveredTable(db);
            addMessageIdsTable(db);
            addSeparateGroupField(db);
            addPopupAlertSetting(db);
            addMessageStatusDateField(db);
            addMessageIdFieldToRecents(db);
            addBuzzFieldToMessages(db);
            addChatTypeFieldToMessages(db);
            addConversationToneFieldToSettings(db);
            addTimeFieldToMessageIds(db);
            addReadedFieldToDelivered(db);
            addMessageIdToOfflineMessages(db);
            addCompressFieldToSettings(db);
            addPreventAutoDisconnectFieldToSettings(db);
            addAckFieldToMessages(db);
            addMessageStatusTable(db);
            addRidFieldToOfflineMessage(db);
            addSecureFieldToMessages(db);
            addAdditionalFieldsToMessages(db);
            addExtraFieldsToMessages(db);
            createNotesTable(db);
        } else if (oldVersion == 8 && newVersion == DATABASE_VERSION) {
            // Versions 8 and 9 both begin with the deleted and room columns on Messages. The
            // version-9 branch differs only by also rebuilding Rooms and Settings right after
            // them.
            addDeletedField(db);
            addRoomField(db);
            addMessageIdsField(db);
            addDeliveredTable(db);
            addMessageIdsTable(db);
            addSeparateGroupField(db);
            addPopupAlertSetting(db);
            addMessageStatusDateField(db);
            addMessageIdFieldToRecents(db);
            addBuzzFieldToMessages(db);
            addChatTypeFieldToMessages(db);
            addConversationToneFieldToSettings(db);
            addTimeFieldToMessageIds(db);
            addReadedFieldToDelivered(db);
            addMessageIdToOfflineMessages(db);
            addCompressFieldToSettings(db);
            addPreventAutoDisconnectFieldToSettings(db);
            addAckFieldToMessages(db);
            addMessageStatusTable(db);
            addRidFieldToOfflineMessage(db);
            addSecureFieldToMessages(db);
            addAdditionalFieldsToMessages(db);
            addExtraFieldsToMessages(db);
            createNotesTable(db);
        } else if (oldVersion == 9 && newVersion == DATABASE_VERSION) {
            addDeletedField(db);
            addRoomField(db);
            // Drops Rooms together with its rows and builds it again from table_rooms, so room
            // rows stored before the upgrade are not kept.
            recreteRoomsTable(db);
            // Rebuilds Settings while carrying over the first row's main values. The
            // separateofflinegroup column and later ones are then added to the new table by the
            // calls below.
            recreateSettingsTable(db);
            addMessageIdsField(db);
            addDeliveredTable(db);
            addMessageIdsTable(db);
            addSeparateGroupField(db);
            addPopupAlertSetting(db);
            addMessageStatusDateField(db);
            addMessageIdFieldToRecents(db);
            addBuzzFieldToMessages(db);
            addChatTypeFieldToMessages(db);
            addConversationToneFieldToSettings(db);
            addTimeFieldToMessageIds(db);
            addReadedFieldToDelivered(db);
            addMessageIdToOfflineMessages(db);
            addCompressFieldToSettings(db);
            addPreventAutoDisconnectFieldToSettings(db);
            addAckFieldToMessages(db);
            addMessageStatusTable(db);
            addRidFieldToOfflineMessage(db);
            addSecureFieldToMessages(db);
            addAdditionalFieldsToMessages(db);
            addExtraFieldsToMessages(db);
            createNotesTable(db);
        } else if (oldVersion == 10 && newVersion == DATABASE_VERSION) {
            addMessageIdsField(db);
            addDeliveredTable(db);
            addMessageIdsTable(db);
            addSeparateGroupField(db);
            addPopupAlertSetting(db);
            addMessageStatusDateField(db);
            addMessageIdFieldToRecents(db);
            addBuzzFieldToMessages(db);
            addChatTypeFieldToMessages(db);
            addConversationToneFieldToSettings(db);
            addTimeFieldToMessageIds(db);
            addReadedFieldToDelivered(db);
            addMessageIdToOfflineMessages(db);
            addCompressFieldToSettings(db);
            addPreventAutoDisconnectFieldToSettings(db);
            addAckFieldToMessages(db);
            addMessageStatusTable(db);
            addRidFieldToOfflineMessage(db);
            addSecureFieldToMessages(db);
            addAdditionalFieldsToMessages(db);
            addExtraFieldsToMessages(db);
            createNotesTable(db);
        } else if (oldVersion == 11 && newVersion == DATABASE_VERSION) {
            addDeliveredTable(db);
            addMessageIdsTable(db);
            addSeparateGroupField(db);
            addPopupAlertSetting(db);
            addMessageStatusDateField(db);
            addMessageIdFieldToRecents(db);
            addBuzzFieldToMessages(db);
            addChatTypeFieldToMessages(db);
            addConversationToneFieldToSettings(db);
            addTimeFieldToMessageIds(db);
            addReadedFieldToDelivered(db);
            addMessageIdToOfflineMessages(db);
            addCompressFieldToSettings(db);
            addPreventAutoDisconnectFieldToSettings(db);
            addAckFieldToMessages(db);
            addMessageStatusTable(db);
            addRidFieldToOfflineMessage(db);
            addSecureFieldToMessages(db);
            addAdditionalFieldsToMessages(db);
            addExtraFieldsToMessages(db);
            createNotesTable(db);
        } else if (oldVersion == 12 && newVersion == DATABASE_VERSION) {
            addMessageIdsTable(db);
            addSeparateGroupField(db);
            addPopupAlertSetting(db);
            addMessageStatusDateField(db);
            addMessageIdFieldToRecents(db);
            addBuzzFieldToMessages(db);
            addChatTypeFieldToMessages(db);
            addConversationToneFieldToSettings(db);
            addTimeFieldToMessageIds(db);
            addReadedFieldToDelivered(db);
            addMessageIdToOfflineMessages(db);
            addCompressFieldToSettings(db);
            addPreventAutoDisconnectFieldToSettings(db);
            addAckFieldToMessages(db);
            addMessageStatusTable(db);
            addRidFieldToOfflineMessage(db);
            addSecureFieldToMessages(db);
            addAdditionalFieldsToMessages(db);
            addExtraFieldsToMessages(db);
            createNotesTable(db);
        } else if (oldVersion == 13 && newVersion == DATABASE_VERSION) {
            addSeparateGroupField(db);
            // Only the version-13 branch renames the offline group, right after the
            // separateofflinegroup column is added to Settings.
            updateOfflineGroup(db);
            addPopupAlertSetting(db);
            addMessageStatusDateField(db);
            addMessageIdFieldToRecents(db);
            addBuzzFieldToMessages(db);
            addChatTypeFieldToMessages(db);
            addConversationToneFieldToSettings(db);
            addTimeFieldToMessageIds(db);
            addReadedFieldToDelivered(db);
            addMessageIdToOfflineMessages(db);
            addCompressFieldToSettings(db);
            addPreventAutoDisconnectFieldToSettings(db);
            addAckFieldToMessages(db);
            addMessageStatusTable(db);
            addRidFieldToOfflineMessage(db);
            addSecureFieldToMessages(db);
            addAdditionalFieldsToMessages(db);
            addExtraFieldsToMessages(db);
            createNotesTable(db);
        } else if (oldVersion == 14 && newVersion == DATABASE_VERSION) {
            addPopupAlertSetting(db);
            addMessageStatusDateField(db);
            addMessageIdFieldToRecents(db);
            addBuzzFieldToMessages(db);
            addChatTypeFieldToMessages(db);
            addConversationToneFieldToSettings(db);
            addTimeFieldToMessageIds(db);
            addReadedFieldToDelivered(db);
            addMessageIdToOfflineMessages(db);
            addCompressFieldToSettings(db);
            addPreventAutoDisconnectFieldToSettings(db);
            addAckFieldToMessages(db);
            addMessageStatusTable(db);
            addRidFieldToOfflineMessage(db);
            addSecureFieldToMessages(db);
            addAdditionalFieldsToMessages(db);
            addExtraFieldsToMessages(db);
            createNotesTable(db);
        } else if (oldVersion == 15 && newVersion == DATABASE_VERSION) {
            addMessageStatusDateField(db);
            addMessageIdFieldToRecents(db);
            addBuzzFieldToMessages(db);
            addChatTypeFieldToMessages(db);
            addConversationToneFieldToSettings(db);
            addTimeFieldToMessageIds(db);
            addReadedFieldToDelivered(db);
            addMessageIdToOfflineMessages(db);
            addCompressFieldToSettings(db);
            addPreventAutoDisconnectFieldToSettings(db);
            addAckFieldToMessages(db);
            addMessageStatusTable(db);
            addRidFieldToOfflineMessage(db);
            addSecureFieldToMessages(db);
            addAdditionalFieldsToMessages(db);
            addExtraFieldsToMessages(db);
            createNotesTable(db);
        } else if (oldVersion == 16 && newVersion == DATABASE_VERSION) {
            addMessageIdFieldToRecents(db);
            addBuzzFieldToMessages(db);
            addChatTypeFieldToMessages(db);
            addConversationToneFieldToSettings(db);
            addTimeFieldToMessageIds(db);
            addReadedFieldToDelivered(db);
            addMessageIdToOfflineMessages(db);
            addCompressFieldToSettings(db);
            addPreventAutoDisconnectFieldToSettings(db);
            addAckFieldToMessages(db);
            addMessageStatusTable(db);
            addRidFieldToOfflineMessage(db);
            addSecureFieldToMessages(db);
            addAdditionalFieldsToMessages(db);
            addExtraFieldsToMessages(db);
            createNotesTable(db);
        } else if (oldVersion == 17 && newVersion == DATABASE_VERSION) {
            addBuzzFieldToMessages(db);
            addChatTypeFieldToMessages(db);
            addConversationToneFieldToSettings(db);
            addTimeFieldToMessageIds(db);
            addReadedFieldToDelivered(db);
            addMessageIdToOfflineMessages(db);
            addCompressFieldToSettings(db);
            addPreventAutoDisconnectFieldToSettings(db);
            addAckFieldToMessages(db);
            addMessageStatusTable(db);
            addRidFieldToOfflineMessage(db);
            addSecureFieldToMessages(db);
            addAdditionalFieldsToMessages(db);
            addExtraFieldsToMessages(db);
            createNotesTable(db);
        } else if (oldVersion == 18 && newVersion == DATABASE_VERSION) {
            addChatTypeFieldToMessages(db);
            addConversationToneFieldToSettings(db);
            addTimeFieldToMessageIds(db);
            addReadedFieldToDelivered(db);
            addMessageIdToOfflineMessages(db);
            addCompressFieldToSettings(db);
            addPreventAutoDisconnectFieldToSettings(db);
            addAckFieldToMessages(db);
            addMessageStatusTable(db);
            addRidFieldToOfflineMessage(db);
            addSecureFieldToMessages(db);
            addAdditionalFieldsToMessages(db);
            addExtraFieldsToMessages(db);
            createNotesTable(db);

        } else if (oldVersion == 19 && newVersion == DATABASE_VERSION) {
            addConversationToneFieldToSettings(db);
            addTimeFieldToMessageIds(db);
            addReadedFieldToDelivered(db);
            addMessageIdToOfflineMessages(db);
            addCompressFieldToSettings(db);
            addPreventAutoDisconnectFieldToSettings(db);
            addAckFieldToMessages(db);
            addMessageStatusTable(db);
            addRidFieldToOfflineMessage(db);
            addSecureFieldToMessages(db);
            addAdditionalFieldsToMessages(db);
            addExtraFieldsToMessages(db);
            createNotesTable(db);
        } else if (oldVersion == 20 && newVersion == DATABASE_VERSION) {
            addTimeFieldToMessageIds(db);
            addReadedFieldToDelivered(db);
            addMessageIdToOfflineMessages(db);
            addCompressFieldToSettings(db);
            addPreventAutoDisconnectFieldToSettings(db);
            addAckFieldToMessages(db);
            addMessageStatusTable(db);
            addRidFieldToOfflineMessage(db);
            addSecureFieldToMessages(db);
            addAdditionalFieldsToMessages(db);
            addExtraFieldsToMessages(db);
            createNotesTable(db);
        } else if (oldVersion == 21 && newVersion == DATABASE_VERSION) {
            addReadedFieldToDelivered(db);
            addMessageIdToOfflineMessages(db);
            addCompressFieldToSettings(db);
            addPreventAutoDisconnectFieldToSettings(db);
            addAckFieldToMessages(db);
            addMessageStatusTable(db);
            addRidFieldToOfflineMessage(db);
            addSecureFieldToMessages(db);
            addAdditionalFieldsToMessages(db);
            addExtraFieldsToMessages(db);
            createNotesTable(db);
        } else if (oldVersion == 22 && newVersion == DATABASE_VERSION) {
            addMessageIdToOfflineMessages(db);
            addCompressFieldToSettings(db);
            addPreventAutoDisconnectFieldToSettings(db);
            addAckFieldToMessages(db);
            addMessageStatusTable(db);
            addRidFieldToOfflineMessage(db);
            addSecureFieldToMessages(db);
            addAdditionalFieldsToMessages(db);
            addExtraFieldsToMessages(db);
            createNotesTable(db);
        } else if (oldVersion == 23 && newVersion == DATABASE_VERSION) {
            addCompressFieldToSettings(db);
            addPreventAutoDisconnectFieldToSettings(db);
            addAckFieldToMessages(db);
            addMessageStatusTable(db);
            addRidFieldToOfflineMessage(db);
            addSecureFieldToMessages(db);
            addAdditionalFieldsToMessages(db);
            addExtraFieldsToMessages(db);
            createNotesTable(db);
        } else if (oldVersion == 24 && newVersion == DATABASE_VERSION) {
            // This branch starts with the parent columns and does not call
            // addCompressFieldToSettings, unlike branch 23. In this order Messages gets pid
            // through parenttitle before ack and secure, as on a fresh file.
            addAdditionalFieldsToMessages(db);
            addPreventAutoDisconnectFieldToSettings(db);
            addAckFieldToMessages(db);
            addMessageStatusTable(db);
            addRidFieldToOfflineMessage(db);
            addSecureFieldToMessages(db);
            addExtraFieldsToMessages(db);
            createNotesTable(db);
        } else if (oldVersion == 25 && newVersion == DATABASE_VERSION) {
            addPreventAutoDisconnectFieldToSettings(db);
            addAckFieldToMessages(db);
            addMessageStatusTable(db);
            addRidFieldToOfflineMessage(db);
            addSecureFieldToMessages(db);
            addExtraFieldsToMessages(db);
            createNotesTable(db);
        } else if (oldVersion == 26 && newVersion == DATABASE_VERSION) {
            addAckFieldToMessages(db);
            addMessageStatusTable(db);
            addRidFieldToOfflineMessage(db);
            addSecureFieldToMessages(db);
            addExtraFieldsToMessages(db);
            createNotesTable(db);
        } else if (oldVersion == 27 && newVersion == DATABASE_VERSION) {
            addMessageStatusTable(db);
            addRidFieldToOfflineMessage(db);
            addSecureFieldToMessages(db);
            addExtraFieldsToMessages(db);
            createNotesTable(db);
        } else if (oldVersion == 28 && newVersion == DATABASE_VERSION) {
            addRidFieldToOfflineMessage(db);
            addSecureFieldToMessages(db);
            addExtraFieldsToMessages(db);
            createNotesTable(db);
        } else if (oldVersion == 29 && newVersion == DATABASE_VERSION) {
            addSecureFieldToMessages(db);
            addExtraFieldsToMessages(db);
            createNotesTable(db);
        } else if (oldVersion == 30 && newVersion == DATABASE_VERSION) {
            addExtraFieldsToMessages(db);
            createNotesTable(db);
        } else if (oldVersion == 31 && newVersion == DATABASE_VERSION) {
            // A version-31 file needs only the notes tables before the switch applies case 32
            // onward.
            createNotesTable(db);
        }
        // Cases fall through so every later step is applied in order
        switch (Math.max(oldVersion, 32)) {
            // Worked case: oldVersion 35 matches no branch above, enters at case 35, and runs
            // pkey, the two notes-backup settings and the seven Reminder columns. oldVersion 5
            // runs its branch, then all nine calls from here down.
            case 32:
                addFdescriptionToMessages(db);
                addPresenceNidToUsers(db);
            case 33:
                // Runs for files older than version 34, matching the same call in onCreate.
                MyGroup.createTable(db);
                addShowMyFieldToSettings(db);
            case 34:
                addLeaveRoomFieldToRooms(db);
            case 35:
                addPkeyRoomFieldToRooms(db);
            case 36:
                addBackUpNotesFieldToSettings(db);
                addPasswordProtectionFieldToSettngs(db);
            case 37:
                addNotesExtraField(db);
                break;
            // Reached only for oldVersion above 37, which the framework does not pass here because
            // it calls onUpgrade only when the stored version is lower than DATABASE_VERSION.
            default:
                break;
        }

    }

    /**
     * ADD COLUMN with a constant default fills every existing row with it, so existing groups read
     * favourite 0.
     */
    private void addFavouriteGroup(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE " + GROUPS + " ADD COLUMN favourite boolean default 0");
    }

    /**
     * Existing settings rows get 0 here, whereas onCreate writes 2 into its seed row.
     */
    private void addDownloadSetting(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE " + SETTINGS + " ADD COLUMN download integer default 0");
    }

    /**
     * Reads the platform's default notification sound URI and fixes its string, as it is at the
     * moment this runs, into both column defaults. Existing rows, and later inserts that omit
     * crturi or gcrturi, get that string.
     */
    private void addRingToneField(SQLiteDatabase db) {
        String ringtone = Settings.System.DEFAULT_NOTIFICATION_URI.toString();
        db.execSQL("ALTER TABLE " + SETTINGS + " ADD COLUMN crturi " +
                "text default '" + ringtone + "'");
        db.execSQL("ALTER TABLE " + SETTINGS + " ADD COLUMN gcrturi " +
                "text default '" + ringtone + "'");
    }

    /**
     * Default 0 matches the false that onCreate seeds.
     */
    private void addPopupAlertSetting(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE " + SETTINGS + " ADD COLUMN popupalert boolean default 0");
    }

    /**
     * A plain create table with no IF NOT EXISTS, so a second call on the same file throws.
     */
    private void addRecentTable(SQLiteDatabase db) {
        db.execSQL(table_recent);
    }

    /**
     * Also called by recreteRoomsTable right after its drop, the one case where it runs on a file
     * that already had Rooms.
     */
    private void addRoomsTable(SQLiteDatabase db) {
        db.execSQL(table_rooms);
    }

    /**
     * Needs Recent to exist; existing recent rows get sortorder 0.
     */
    private void addSortOrder(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE " + RECENT + " ADD COLUMN sortorder integer default 0");
    }

    private void addFileHashTable(SQLiteDatabase db) {
        db.execSQL(table_filehash);
    }

    /**
     * Existing messages read deleted 0 and, from the next step, room 0, while messageids has no
     * default and stays NULL.
     */
    private void addDeletedField(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE " + MESSAGES + " ADD COLUMN deleted boolean default 0");
    }

    private void addRoomField(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE " + MESSAGES + " ADD COLUMN room boolean default 0");
    }

    private void addMessageIdsField(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE " + MESSAGES + " ADD COLUMN messageids text");
    }

    private void addDeliveredTable(SQLiteDatabase db) {
        db.execSQL(table_delivered);
    }

    /**
     * Creates MESSAGEIDS and seeds one row with the fixed jabberid "single@jabberid" and an empty
     * messageid, so the table holds a row from the moment it is created. addTimeFieldToMessageIds
     * later gives that row time 0.
     */
    private void addMessageIdsTable(SQLiteDatabase db) {
        db.execSQL(table_messagids);
        ContentValues values = new ContentValues();
        values.put("jabberid", "single@jabberid");
        values.put("messageid", "");
        db.insert(MESSAGEIDS, null, values);
    }

    /**
     * Default 1 turns the option on for the existing settings row, matching the true seeded by
     * onCreate.
     */
    private void addSeparateGroupField(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE " + SETTINGS + " ADD COLUMN separateofflinegroup boolean default 1");
    }

    /**
     * Renames the offline group to the lower-case name onCreate uses. The where clause compares
     * with SQLite's default case-sensitive collation, so only a row spelled exactly
     * 'ZZZZOfflineUsers' changes. If none matches, update changes zero rows and nothing fails.
     */
    private void updateOfflineGroup(SQLiteDatabase db) {
        ContentValues values = new ContentValues();
        values.put("groupname", "zzzzofflineusers");
        db.update(GROUPS, values, "groupname = 'ZZZZOfflineUsers'", null);
    }

    /**
     * Existing messages get statusdate 0.
     */
    private void addMessageStatusDateField(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE " + MESSAGES +
                " ADD COLUMN statusdate integer default 0");
    }

    private void addMessageIdFieldToRecents(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE " + RECENT + " ADD COLUMN messageid text");
    }

    private void addBuzzFieldToMessages(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE " + MESSAGES + " ADD COLUMN buzz boolean default 0");
    }

    /**
     * The default is the ordinal ChatType.NONE has when this runs, and it is fixed into the
     * schema. Reordering the enum later changes what the stored number means for every row,
     * including rows filled by this default.
     */
    private void addChatTypeFieldToMessages(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE " + MESSAGES + " ADD COLUMN chattype integer default " + ChatType.NONE.ordinal());
    }

    private void addConversationToneFieldToSettings(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE " + SETTINGS + " ADD COLUMN conversationtone boolean default 0");
    }

    /**
     * Needs MESSAGEIDS to exist; the seed row from addMessageIdsTable gets time 0.
     */
    private void addTimeFieldToMessageIds(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE " + MESSAGEIDS + " ADD COLUMN time integer default 0");
    }

    /**
     * Needs Delivered to exist; existing rows get readed 0.
     */
    private void addReadedFieldToDelivered(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE " + DELIVERED + " ADD COLUMN readed boolean default 0");
    }

    /**
     * No default, so existing offline messages hold NULL here.
     */
    private void addMessageIdToOfflineMessages(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE " + OFFLINEMESSAGES + " ADD COLUMN messageid text");
    }

    /**
     * Default 1 turns compress on both for the existing settings row and for the seed row of a
     * fresh file, since onCreate does not set it.
     */
    private void addCompressFieldToSettings(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE " + SETTINGS + " ADD COLUMN compress boolean default 1");
    }

    /**
     * SQLite's ALTER TABLE adds one column per statement, hence four statements. Existing messages
     * get NULL for pid, parentmessage and parenttitle and 0 for parenttime. If one statement
     * throws, the enclosing transaction undoes the ones before it.
     */
    private void addAdditionalFieldsToMessages(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE " + MESSAGES + " ADD COLUMN pid text");
        db.execSQL("ALTER TABLE " + MESSAGES + " ADD COLUMN parentmessage text");
        db.execSQL("ALTER TABLE " + MESSAGES + " ADD COLUMN parenttime integer default 0");
        db.execSQL("ALTER TABLE " + MESSAGES + " ADD COLUMN parenttitle text");
    }

    /**
     * Default 1, so the option starts on for existing and freshly seeded settings rows alike.
     */
    private void addPreventAutoDisconnectFieldToSettings(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE " + SETTINGS + " ADD COLUMN preventautodisconnect boolean default 1");
    }

    /**
     * Existing messages get ack 0.
     */
    private void addAckFieldToMessages(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE " + MESSAGES + " ADD COLUMN ack integer default 0");
    }

    private void addMessageStatusTable(SQLiteDatabase db) {
        db.execSQL(table_messagestatus);
    }

    private void addRidFieldToOfflineMessage(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE " + OFFLINEMESSAGES + " ADD COLUMN rid text");
    }

    /**
     * No default, so existing messages hold NULL for secure, while the earlier Messages flags are
     * filled with 0.
     */
    private void addSecureFieldToMessages(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE " + MESSAGES + " ADD COLUMN secure boolean");
    }

    /**
     * Three more text columns with no default, so they are NULL on existing rows.
     */
    private void addExtraFieldsToMessages(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE " + MESSAGES + " ADD COLUMN fileid text");
        db.execSQL("ALTER TABLE " + MESSAGES + " ADD COLUMN filehash text");
        db.execSQL("ALTER TABLE " + MESSAGES + " ADD COLUMN parentkey text");
    }


    /**
     * Used only on the version-9 path.
     */
    private void recreteRoomsTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + ROOMS);
        addRoomsTable(db);
    }

    /**
     * Copies the first Settings row, rebuilds the table from table_settings plus the download and
     * ringtone columns, and writes the copied values back as its only row. Columns not copied,
     * such as download, come back at their defaults.
     */
    private void recreateSettingsTable(SQLiteDatabase db) {
        Cursor cursor = db.query(SETTINGS, null, null, null, null, null, null);
        String host = "", username = "", password = "", personalmsg = "";
        String crturi = "", gcrturi = "";
        short vibrate = 0, pushnotification = 0, showofflineusers = 0;
        // With no row, the table is left as it is: nothing is dropped and nothing is inserted.
        if (cursor.moveToFirst()) {
            // Column indexes are looked up by name, so the copy does not depend on where the
            // ALTERs placed each column.
            host = cursor.getString(cursor.getColumnIndex("host"));
            username = cursor.getString(cursor.getColumnIndex("username"));
            password = cursor.getString(cursor.getColumnIndex("password"));
            personalmsg = cursor.getString(cursor
                    .getColumnIndex("personalmsg"));
            crturi = cursor.getString(cursor.getColumnIndex("crturi"));
            gcrturi = cursor.getString(cursor.getColumnIndex("gcrturi"));
            // The flags are read as shorts because they are stored as 0 or 1.
            vibrate = cursor.getShort(cursor.getColumnIndex("vibrate"));
            pushnotification = cursor.getShort(cursor.getColumnIndex("pushnotification"));
            showofflineusers = cursor.getShort(cursor.getColumnIndex("showofflineusers"));
            Log.v("values", "host " + host + "," + username);
            Log.v("values", "psnlmsg " + personalmsg);
            Log.v("values", "curi " + crturi + ", " + gcrturi);
            Log.v("value ", "vibrate " + vibrate + "," + pushnotification
                    + "," + showofflineusers);
            ContentValues values = new ContentValues();
            values.put("host", host);
            values.put("username", username);
            values.put("password", password);
            values.put("personalmsg", personalmsg);
            values.put("crturi", crturi);
            values.put("gcrturi", gcrturi);
            values.put("vibrate", vibrate);
            values.put("pushnotification", pushnotification);
            values.put("showofflineusers", showofflineusers);
            // The drop comes only after every value is held in ContentValues, so the old row's
            // data survives the rebuild in memory.
            db.execSQL("DROP TABLE IF EXISTS " + SETTINGS);
            db.execSQL(table_settings);
            // Re-adds download and both ringtone columns so that the copied crturi and gcrturi
            // keys have columns to go into. Without them the insert would fail and return -1,
            // leaving Settings empty.
            addDownloadSetting(db);
            addRingToneField(db);
            // The returned id is only logged; -1 here means the row was not written.
            long id = db.insert(SETTINGS, null, values);
            Log.v("values ", "inserted " + id);
        }
        // Closed on both the empty and the non-empty path.
        cursor.close();
    }

    /**
     * Both create statements run without IF NOT EXISTS, and each path calls this once; case 37
     * later appends the Reminder columns to Notes.
     */
    private void createNotesTable(SQLiteDatabase db) {
        db.execSQL(table_notes);
        db.execSQL(table_notessharedusers);
    }

    /**
     * The steps from here on are the ones the switch cases in onUpgrade apply. Each one except
     * addNotesExtraField adds a column with no default, so existing rows read NULL.
     */
    private void addFdescriptionToMessages(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE " + MESSAGES + " ADD COLUMN fdescription text");
    }

    /**
     * Adds to Users, not Messages; case 32 runs it right after fdescription.
     */
    private void addPresenceNidToUsers(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE " + USERS + " ADD COLUMN presencenid integer");
    }

    /**
     * The seed row in onCreate does not set showmy, so it is NULL even on a fresh file.
     */
    private void addShowMyFieldToSettings(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE " + SETTINGS + " ADD COLUMN showmy boolean");
    }

    private void addLeaveRoomFieldToRooms(SQLiteDatabase db) {
        // The column name is mixed case, but SQLite matches column names regardless of case, so
        // queries may spell it either way.
        db.execSQL("ALTER TABLE " + ROOMS + " ADD COLUMN LeaveRoom boolean");
    }

    private void addPkeyRoomFieldToRooms(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE " + ROOMS + " ADD COLUMN pkey text");
    }

    /**
     * autobackupnotes and the backupnotespassword column from the next step both go on Settings.
     * Both start NULL, including in onCreate's seed row.
     */
    private void addBackUpNotesFieldToSettings(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE " + SETTINGS + " ADD COLUMN autobackupnotes boolean");
    }

    private void addPasswordProtectionFieldToSettngs(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE " + SETTINGS + " ADD COLUMN backupnotespassword boolean");
    }

    /**
     * Column names come from Reminder's constants as they are when this runs, and changing a
     * constant later does not rename the column in existing files. Unlike the other late steps,
     * every column here has a default, so existing notes read '' or 0 rather than NULL.
     */
    private void addNotesExtraField(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE " + NOTES + " ADD COLUMN " + Reminder.COLUMN_MSGFORMAT + " text default ''");
        db.execSQL("ALTER TABLE " + NOTES + " ADD COLUMN " + Reminder.COLUMN_TYPE + " text default ''");
        db.execSQL("ALTER TABLE " + NOTES + " ADD COLUMN " + Reminder.COLUMN_ARG1 + " text default ''");
        db.execSQL("ALTER TABLE " + NOTES + " ADD COLUMN " + Reminder.COLUMN_ARG2 + " text default ''");
        // Declared date, which gives NUMERIC affinity, yet the default is an empty string. SQLite
        // keeps that value as text because it cannot be read as a number.
        db.execSQL("ALTER TABLE " + NOTES + " ADD COLUMN " + Reminder.COLUMN_CREATEDDATE + " date default ''");
        db.execSQL("ALTER TABLE " + NOTES + " ADD COLUMN " + Reminder.COLUMN_MODULETYPE + " text default ''");
        db.execSQL("ALTER TABLE " + NOTES + " ADD COLUMN " + Reminder.COLUMN_MODULEID + " integer default 0");
        Log.v("DatabaseHelper", "Notes field added");
    }

}
