/*
 * Wraps the app's SQLite database. It covers settings, the logged-in identity, contact users and
 * their groups, chat messages, offline messages, mails, recent chats, rooms, file hashes, delivery
 * and per-user status records, notes and reminders, and custom member groups. open() must run
 * before any method that touches the database: it obtains the writable database and loads the
 * settings row and login row into public fields, and close() releases it. Most methods are thin
 * query, insert, update or delete calls that hand back a Cursor (which the caller must close), a
 * row id or an affected-row count. Several helpers reuse scratch instance fields such as
 * ContentValues, cursors and a two-flag array, so each call overwrites the scratch state of the
 * previous one. deleteAll and deleteMessages clear tables together with the related app
 * preferences and log data.
 */
package database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import chats.Acknowledge;
import chats.Chat;
import chats.ChatType;
import chats.FileStatus;
import chats.GroupChat;
import chats.MessageStatus;
import chats.MessageType;

import com.srimax.outputtaskkotlinlib.OutputTask;

import config.OutputWallConfig;

import database.messengermodel.MyGroup;

import general.Util;

import java.util.ArrayList;
import java.util.Arrays;

import notes.Entry;
import notes.Notes;
import notes.Reminder;

import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;

import srimax.outputmessenger.MyApplication;

import xmpp.RoomAvatar;

/**
 * The public fields further down mirror the settings and login rows once open() has run, and each
 * update_* setter changes its field and the stored column together.
 */
public class DataBaseAdapter {

    /**
     * Supplies the table-name constants used in every query and opens the underlying database.
     */
    private DataBaseHelper dbHelper = null;
    /**
     * Scratch values for writes to the groups table; setGroupVisibility and hideGroup clear it
     * before filling it.
     */
    private ContentValues contentvalues = null;
    /**
     * Used only by isUserThere, to rewrite a contact's jabberid in the users and messages tables.
     */
    private ContentValues values_update = null;
    /**
     * Shared by every update_* setter, each of which clears it first so that only its own column
     * goes into the update.
     */
    private ContentValues values_settings = null;
    /**
     * Shared by updateLastMessageid and clearLastMessageid, which both write the messageid and
     * time columns of the fixed MESSAGEIDS row.
     */
    private ContentValues values_messageids = null;
    private SQLiteDatabase db = null;
    private MyApplication app = null;

    /**
     * Selection for getGroups(true): visible, unfiltered group rows, including the
     * zzzzofflineusers row; query_withoutoffline adds a clause that drops that row, and
     * query_onlinegroup drops it with no visibility test.
     */
    private String query_withoffline = null;
    private String query_withoutoffline = null;
    private String query_onlinegroup = null;
    /**
     * Sort order for getAllGroups: rows with a higher filter value come first, then rows ordered
     * by groupname; mail_sortorder lists the highest mail _id, the newest inserted, first.
     */
    private String query_sortorder = null;
    private String mail_sortorder = null;
    /**
     * Keeps a reference only to the last thread started by deleteMessageOnBackground; earlier
     * threads are not tracked.
     */
    private Thread thread_delete = null;

    /**
     * Reusable projection arrays handed to db.query; each lookup reads its column(s) by index 0
     * (and 1), so the order inside each array matters.
     */
    private String[] column_visible = {"visible"};
    private String[] column_GroupAndPresence = {"usergroup", "presencetype"};
    private String[] column_filepath = {"filepath"};
    private String[] columns_messages = {"messageid", "jabberid", "messageids", "isyou"};
    private String[] columns_deliveredMsgid = {"messageid"};
    private String[] columns_filepath = {"filepath"};
    private String[] columns_rooms = {"room"};
    private String[] columns_msg_jabberid = {"jabberid"};
    private String[] columns_title = {"title"};
    private String[] columns_presencetype = {"presencetype"};
    private String[] columns_messageid = {"messageid"};
    private String[] columns_id = {"_id"};
    /**
     * Cursor fields are opened and closed within a single call; they live on the instance only to
     * be reused, not to carry state between calls.
     */
    private Cursor cursor_deletegroup = null;
    private Cursor cursor_isupdate = null;
    private Cursor cursor_messagethere = null;
    private String[] column_name = {"name"};
    private String[] column_jabberid = {"jabberid"};
    private String[] column_userid = {"userid"};
    private Cursor cursor_group = null;
    /**
     * Holds the group found by getGroup; updateUser sets it back to null after each use so the
     * next call does not see an older group.
     */
    private String _group = null;
    /**
     * Filled by groupValues: index 0 tells whether a groups row exists for the name, and index 1
     * whether its visible column is non-zero; setGroupVisibility reads both right after filling
     * them.
     */
    private boolean[] booleanvalues = new boolean[2];
    private Cursor cursor_isgroup = null;
    private Cursor cursor_isuserthere = null;
    /**
     * Server parts of the incoming and the stored jabberid, which isUserThere compares to spot a
     * contact that now appears under another server.
     */
    private String linkserver1 = null;
    private String linkserver2 = null;
    private String isUserThere_userid = null;
    private boolean isuserthere = false;
    /**
     * Holds the selection string built by the most recent getUsers overload that sets it.
     */
    private String getusers_where = null;
    private boolean value_messagethere;

    /**
     * The context is cast to MyApplication, so it must be the application object; any other
     * Context throws ClassCastException here. No database is opened until open() is called.
     */
    public DataBaseAdapter(Context context) {
        this.contentvalues = new ContentValues();
        this.values_update = new ContentValues();
        this.values_settings = new ContentValues();
        this.values_messageids = new ContentValues();
        this.dbHelper = new DataBaseHelper(context);
        this.app = (MyApplication) context;

        this.query_withoffline = "visible = 1 and filter = 0 ";
        this.query_withoutoffline = "groupname != 'zzzzofflineusers' and visible = 1 and filter = 0";
        this.query_onlinegroup = "groupname != 'zzzzofflineusers'";
        this.query_sortorder = "filter desc,groupname";
        this.mail_sortorder = "_id desc";
    }

    public void open() {
        // Every later query goes through this handle, so calling any data method before open()
        // fails on the null db field.
        db = dbHelper.getWritableDatabase();
        // Settings are loaded before the login info; both fill public fields that callers read
        // directly afterwards.
        readsettings();
        readLoggedInfo();
    }

    public SQLiteDatabase getDb() {
        // Returns null until open() has run, and a closed handle after close().
        return db;
    }

    public void close() {
        // Closes the shared handle; any Cursor still open from it should be closed before this.
        db.close();
    }

    //Settings
    public void insertsettings(ContentValues Initialvalues) {
        // Adds a settings row; readsettings only ever reads the first row, so extra rows have no
        // effect on the cached fields.
        db.insert(dbHelper.SETTINGS, null, Initialvalues);
    }

    public void deleteLocalMessage() {
        // Status values are stored as enum ordinals, so the match depends on the position of LOCAL
        // within MessageStatus; reordering that enum would change which rows are removed.
        db.delete(dbHelper.MESSAGES, "status = ?", new String[]{String.valueOf(MessageStatus.LOCAL.ordinal())});
    }

    public void updatesettings(ContentValues values) {
        // With no where clause this updates every settings row, as all the update_* setters below
        // do too.
        db.update(dbHelper.SETTINGS, values, null, null);
    }

    public void readsettings() {
        // Reads only the first row; on an empty table nothing is assigned, so every public field
        // keeps its current value, or its declared default on first load.
        Cursor cursor = db.query(dbHelper.SETTINGS, null, null, null, null, null, null);
        if (cursor.moveToFirst()) {
            host = cursor.getString(cursor.getColumnIndex("host"));
            username = cursor.getString(cursor.getColumnIndex("username"));
            password = cursor.getString(cursor.getColumnIndex("password"));
            personalmsg = cursor.getString(cursor.getColumnIndex("personalmsg"));
            // Flags are stored as integers and any non-zero value reads as true: 0 gives false,
            // while 1 or 2 give true.
            showofflineuser = !(cursor.getShort(cursor.getColumnIndex("showofflineusers")) == 0);
            showofflinegroup = !(cursor.getShort(cursor.getColumnIndex("separateofflinegroup")) == 0);
            vibrate = !(cursor.getShort(cursor.getColumnIndex("vibrate")) == 0);
            pushnotification = !(cursor.getShort(cursor.getColumnIndex("pushnotification")) == 0);
            // Kept as the raw stored number; this class attaches no meaning to the individual
            // values.
            downloadsettings = cursor.getShort(cursor.getColumnIndex("download"));
            // A null column gives a null Uri field; any other text is parsed as is, with no check
            // that it points to an existing ringtone or file.
            String uri = cursor.getString(cursor.getColumnIndex("crturi"));
            if (uri != null)
                uri_chat = Uri.parse(uri);
            else
                uri_chat = null;
            String guri = cursor.getString(cursor.getColumnIndex("gcrturi"));
            if (guri != null)
                uri_gchat = Uri.parse(guri);
            else
                uri_gchat = null;

            popupalert = !(cursor.getShort(cursor.getColumnIndex("popupalert")) == 0);
            conversationtone = !(cursor.getShort(cursor.getColumnIndex("conversationtone")) == 0);
            compress = !(cursor.getShort(cursor.getColumnIndex("compress")) == 0);
            preventautodisconnect = !(cursor.getShort(cursor.getColumnIndex("preventautodisconnect")) == 0);

            // If a column is missing from the table, getColumnIndex returns -1 and the read throws
            // IllegalStateException; the exception is caught, so the field keeps its previous
            // value and loading goes on.
            try {
                showMy = !(cursor.getShort(cursor.getColumnIndex("showmy")) == 0);
            } catch (IllegalStateException e) {
            }

            try {
                autobackupnotes = !(cursor.getShort(cursor.getColumnIndex("autobackupnotes")) == 0);
            } catch (IllegalStateException e) {
            }

            try {
                backupnotespassword = !(cursor.getShort(cursor.getColumnIndex("backupnotespassword")) == 0);
            } catch (IllegalStateException e) {
            }
        }
        cursor.close();
    }

    public boolean isSettingsEmpty() {
        // True only when the settings table has no rows at all; it counts the rows of a full
        // select rather than asking the database for a count.
        Cursor cursor = db.rawQuery("select * from " + dbHelper.SETTINGS, null);
        boolean bool = cursor.getCount() == 0;
        cursor.close();
        return bool;
    }

    /**
     * Cached copies of the settings columns, valid once open() has run; compress and
     * preventautodisconnect default to true until a stored row overrides them.
     */
    public String host;
    public String username;
    public String password;
    public String personalmsg;
    public Uri uri_chat = null;
    public Uri uri_gchat = null;
    public short downloadsettings = 0;
    public boolean showofflineuser = false;
    public boolean showofflinegroup = false;
    public boolean vibrate = false;
    public boolean pushnotification = false;
    public boolean popupalert = false;
    public boolean conversationtone = false;
    public boolean compress = true;
    public boolean preventautodisconnect = true;
    public boolean showMy = false;
    public boolean autobackupnotes = false;
    public boolean backupnotespassword = false;

    public void update_showofflineusers(boolean show) {
        // Updates the cached flag first, then writes that one column to every settings row;
        // ContentValues stores the boolean as 1 or 0, which readsettings turns back into a
        // boolean.
        this.showofflineuser = show;
        values_settings.clear();
        values_settings.put("showofflineusers", show);
        db.update(dbHelper.SETTINGS, values_settings, null, null);
    }


    public void update_showofflinegroup(boolean off) {
        // Persisted in the separateofflinegroup column, which readsettings loads into
        // showofflinegroup.
        this.showofflinegroup = off;
        values_settings.clear();
        values_settings.put("separateofflinegroup", off);
        db.update(dbHelper.SETTINGS, values_settings, null, null);
    }

    public void update_vibrate(boolean vib) {
        this.vibrate = vib;
        values_settings.clear();
        values_settings.put("vibrate", vib);
        db.update(dbHelper.SETTINGS, values_settings, null, null);
    }

    public void update_download(short download) {
        // Stored as the given short with no range check; readsettings reads it back unchanged.
        this.downloadsettings = download;
        values_settings.clear();
        values_settings.put("download", download);
        db.update(dbHelper.SETTINGS, values_settings, null, null);
    }

    public void update_compress(boolean compress) {
        this.compress = compress;
        values_settings.clear();
        values_settings.put("compress", compress);
        db.update(dbHelper.SETTINGS, values_settings, null, null);
    }

    public void update_preventautodisconnect(boolean preventautodisconnect) {
        this.preventautodisconnect = preventautodisconnect;
        values_settings.clear();
        values_settings.put("preventautodisconnect", preventautodisconnect);
        db.update(dbHelper.SETTINGS, values_settings, null, null);
    }

    public void update_showmy(boolean showmy) {
        this.showMy = showmy;
        values_settings.clear();
        values_settings.put("showmy", showmy);
        db.update(dbHelper.SETTINGS, values_settings, null, null);
    }

    public void update_autobackupnotes(boolean autobackupnotes) {
        this.autobackupnotes = autobackupnotes;
        values_settings.clear();
        values_settings.put("autobackupnotes", autobackupnotes);
        db.update(dbHelper.SETTINGS, values_settings, null, null);
    }

    public void update_backupnotespassword(boolean passwordEnabled) {
        this.backupnotespassword = passwordEnabled;
        values_settings.clear();
        values_settings.put("backupnotespassword", passwordEnabled);
        db.update(dbHelper.SETTINGS, values_settings, null, null);
    }

    public void update_chaturi(Uri uri) {
        // A null uri is stored as SQL NULL; the cast to String selects the matching
        // ContentValues.put overload, so readsettings later restores a null Uri.
        this.uri_chat = uri;
        values_settings.clear();
        if (uri != null)
            values_settings.put("crturi", uri.toString());
        else
            values_settings.put("crturi", (String) null);
        db.update(dbHelper.SETTINGS, values_settings, null, null);
    }

    public void update_gchaturi(Uri uri) {
        // Works like update_chaturi, but for the group chat tone stored in gcrturi.
        this.uri_gchat = uri;
        values_settings.clear();
        if (uri != null)
            values_settings.put("gcrturi", uri.toString());
        else
            values_settings.put("gcrturi", (String) null);
        db.update(dbHelper.SETTINGS, values_settings, null, null);
    }

    public void update_pushnotification(boolean pushnotification) {
        this.pushnotification = pushnotification;
        values_settings.clear();
        values_settings.put("pushnotification", pushnotification);
        db.update(dbHelper.SETTINGS, values_settings, null, null);
    }

    public void update_personalmessage(String personalmsg) {
        // A null message is stored as NULL and is read back as null by readsettings.
        this.personalmsg = personalmsg;
        values_settings.clear();
        values_settings.put("personalmsg", personalmsg);
        db.update(dbHelper.SETTINGS, values_settings, null, null);
    }

    public void update_popupalert(boolean popupalert) {
        this.popupalert = popupalert;
        values_settings.clear();
        values_settings.put("popupalert", popupalert);
        db.update(dbHelper.SETTINGS, values_settings, null, null);
    }

    public void update_conversationtone(boolean conversationtone) {
        this.conversationtone = conversationtone;
        values_settings.clear();
        values_settings.put("conversationtone", conversationtone);
        db.update(dbHelper.SETTINGS, values_settings, null, null);
    }

    //logininfo
    public void updateLoggedInfo_jabberid(String jabberid) {
        // Writes the jabberid to every LOGGEDINFO row, then refreshes the cache; myuserid is the
        // local part, so "alice@host/phone" gives "alice". Because this is an update, an empty
        // table stays empty while the cached fields still change.
        ContentValues values = new ContentValues();
        values.put("jabberid", jabberid);
        db.update(dbHelper.LOGGEDINFO, values, null, null);
        values.clear();
        myjabberid = jabberid;
        myuserid = StringUtils.parseName(jabberid);
    }

    public void updateLoggedInfo_exit(boolean exit) {
        // Updates every LOGGEDINFO row and then the cached exit flag; like the jabberid setter, it
        // never inserts a row.
        ContentValues values = new ContentValues();
        values.put("exit", exit);
        db.update(dbHelper.LOGGEDINFO, values, null, null);
        this.exit = exit;
    }

    public void updatePendingFileTransferToCancel() {
        // Marks every message whose filestatus is neither Successful nor Local as Canceled; this
        // includes rows already in Error, which also become Canceled.
        ContentValues values = new ContentValues();
        values.put("filestatus", FileStatus.Canceled.ordinal());
        db.update(dbHelper.MESSAGES, values, "filestatus != " + FileStatus.Successful.ordinal() + "  and filestatus != " + FileStatus.Local.ordinal(), null);
    }

    /**
     * Identity loaded by readLoggedInfo; readAllOfflineMessage, deleteOfflineMessage and
     * getAllMails filter by myjabberid.
     */
    public String myjabberid;
    public String myuserid;
    public boolean exit;

    private void readLoggedInfo() {
        // Uses only the first LOGGEDINFO row; when there is none, the identity becomes two empty
        // strings and exit becomes false.
        Cursor cursor = db.query(dbHelper.LOGGEDINFO, null, null, null, null, null, null);
        if (cursor.moveToFirst()) {
            this.myjabberid = cursor.getString(cursor.getColumnIndex("jabberid"));
            this.exit = !(cursor.getShort(cursor.getColumnIndex("exit")) == 0);
            // A NULL stored jabberid becomes an empty string, so callers never see null in
            // myjabberid or myuserid after open().
            if (this.myjabberid == null) {
                this.myjabberid = "";
                myuserid = "";
            } else
                myuserid = StringUtils.parseName(myjabberid);
        } else {
            this.myjabberid = "";
            myuserid = "";
            this.exit = false;
        }
        cursor.close();
    }

    /**
     * Makes sure the group has a row with the wanted visibility: if the row exists it is updated
     * only when the flag differs, and if not a new row is inserted. For example, a hidden existing
     * group with visible=true gets one update, an already visible one gets none, and an unknown
     * name gets inserted.
     */
    private void setGroupVisibility(String chatid, boolean visible) {
        groupValues(chatid);
        contentvalues.clear();
        if (booleanvalues[0]) {
            if (booleanvalues[1] != visible) {
                contentvalues.put("visible", visible);
                db.update(dbHelper.GROUPS, contentvalues, "groupname = ?", new String[]{chatid});
            }
        } else {
            contentvalues.put("groupname", chatid);
            contentvalues.put("visible", visible);
            db.insert(dbHelper.GROUPS, null, contentvalues);
        }
    }

    /**
     * Hides a group only when none of its users is available, and never hides the zzzzofflineusers
     * row.
     */
    private void hideGroup(String chatid) {
        if (isPossibleToHideGroup(chatid)) {
            if (!chatid.equalsIgnoreCase("zzzzofflineusers")) {
                contentvalues.clear();
                contentvalues.put("visible", false);
                db.update(dbHelper.GROUPS, contentvalues, "groupname = ?", new String[]{chatid});
            }
        }
    }

    /**
     * Counts the users of the group whose presencetype equals the Presence.Type.available ordinal;
     * the group counts as hideable only when that number is 0.
     */
    private boolean isPossibleToHideGroup(String chatid) {
        int count = 0;
        cursor_deletegroup = db.rawQuery("select count(name) from " + dbHelper.USERS + " where usergroup = ? and presencetype = ?", new String[]{chatid, String.valueOf(Presence.Type.available.ordinal())});
        if (cursor_deletegroup.moveToFirst())
            count = cursor_deletegroup.getInt(0);
        cursor_deletegroup.close();
        return count == 0;
    }

    /**
     * Looks up the visible column for the group and stores the outcome in booleanvalues; a missing
     * row leaves visible at 0, so index 1 becomes false too.
     */
    private void groupValues(String chatid) {
        cursor_isgroup = db.query(dbHelper.GROUPS, column_visible, "groupname = ?", new String[]{chatid}, null, null, null);
        short visible = 0;
        if (cursor_isgroup.moveToFirst()) {
            visible = cursor_isgroup.getShort(0);
            booleanvalues[0] = true;
        } else
            booleanvalues[0] = false;
        cursor_isgroup.close();

        if (visible != 0)
            booleanvalues[1] = true;
        else
            booleanvalues[1] = false;
    }

    //**************** Truncate tables
    public void deleteAll() {
        // Order matters: rooms, reminders and other data are read and cleaned up first, because
        // the tables they are read from are emptied further down.
        Cursor cursor = getAllRooms(new String[]{"key", "pkey"});
        if (cursor.moveToFirst()) {
            String key, ackKey;
            // For each room, the app preferences derived from its key, its stored avatar, its
            // bottom-log preference and its log file are removed.
            RoomAvatar avatar = RoomAvatar.getSharedInstance();
            do {
                key = cursor.getString(0);
                ackKey = app.ackKeyFromkey(key);
                app.removeValueFromPreference(ackKey);
                app.removeValueFromPreference(Util.statusKeyForRoomid(cursor.getString(0)));

                // A failed avatar delete is ignored so that the remaining rooms are still cleaned
                // up.
                try {
                    avatar.delete(cursor.getString(1));
                } catch (Exception err) {
                }
                app.removeValueFromPreference(GroupChat.bottomLogKey(key));
                GroupChat.deleteLogFile(app, key);
            } while (cursor.moveToNext());
        }
        cursor.close();

        //cancel reminder notification.
        Cursor reminder = getAllActiveReminder();
        if (reminder.moveToFirst()) {
            Reminder rem;
            do {
                rem = new Reminder(app, reminder);
                rem.cancelReminder();
            } while (reminder.moveToNext());
        }

        reminder.close();

        db.delete(dbHelper.USERS, null, null);
        // The zzzzofflineusers group row survives the reset; every other group row is removed.
        db.delete(dbHelper.GROUPS, "groupname != 'zzzzofflineusers'", null);
        db.delete(dbHelper.USERINFO, null, null);
        db.delete(dbHelper.MESSAGES, null, null);

        db.delete(dbHelper.RECENT, null, null);
        db.delete(dbHelper.ROOMS, null, null);
        // The custom member-group table is emptied through its own helper.
        MyGroup.deleteTable(db);
        deleteAllDeliveredTable();
        deleteAllRecordsFromMessageStatus();
        deleteAllEntry();

        app.deleteAllThumbnails();

        // Clears the stored and cached identity, so myjabberid and myuserid become empty strings.
        updateLoggedInfo_jabberid("");
        OutputWallConfig.deleteAll();
        // Also clears the data held by the task library's shared instance.
        OutputTask.Companion.getInstance().clearAll();//delete all the data from the OutputTask Library

        // Removes the sync dates, revisions and cached account details kept in app preferences, so
        // the next login starts without them.
        app.removeLastUpdateStatusPreference();
        app.removeLastReadedPreference();
        app.removeLastAcknowlededPrefrence();
        app.removeValueFromPreference("messagestatuscateogryid");
        app.removeValueFromPreference("userupdateddate");
        app.removeValueFromPreference("groupupdateddate");
        app.removeValueFromPreference("refreshdate");
        app.removeValueFromPreference("PreferenceWallUrl");
        app.removeValueFromPreference("PreferenceDeskConfig");
        app.removeValueFromPreference("pref_outputtask_confg");
        app.removeValueFromPreference("notes_revision");
        app.removeValueFromPreference("sharenotes_revision");
        // Resets the fixed MESSAGEIDS row to an empty id with the current time, before the server
        // sync marker preference is removed.
        clearLastMessageid();
        app.removeValueFromPreference("serverlastsyncedmessageid");
        app.removeValueFromPreference("pref_mygroup_refreshdate");
        app.removeValueFromPreference("pref_mygroup_updateddate");
        app.removeValueFromPreference("pref_last_login_date");
        app.removeValueFromPreference("pref_emailaddress");
        app.removeValueFromPreference("pref_phoneno");
        app.removeValueFromPreference("pref_companyname");

        //delete the IP range information
        app.removeValueFromPreference("pref_iprange_udate");
        app.removeValueFromPreference("pref_iprange_info");

    }


    public void deleteExistingMessage() {
        // Hard-deletes single-chat, group-chat and announcement rows; rows of any other chat type,
        // such as rooms, remain.
        db.delete(dbHelper.MESSAGES, "chattype = ? or chattype = ? or chattype = ?", new String[]{ChatType.SINGLE_CHAT.ordinal() + "", ChatType.GROUP_CHAT.ordinal() + "", ChatType.ANNOUNCEMENT.ordinal() + ""});
    }

    public void deleteMessages() {
        // Deletes every message, then clears the last-message marker, the log-file id list,
        // related preferences and each room's log state.
        db.delete(dbHelper.MESSAGES, null, null);
        clearLastMessageid();
        resetLogFilemessageids();
        app.removeValueFromPreference("serverlastsyncedmessageid");
        app.removeValueFromPreference("messagestatuscateogryid");
        resetAllRooms();
    }

    public void resetAllRooms() {
        // Walks the rooms the app currently holds in memory, not the ROOMS table, and resets each
        // one's log data and bottom-log preference.
        for (GroupChat chat : app.getAllRooms()) {
            chat.resetAllLogFile();//reset all the values from group chat.
            app.removeValueFromPreference(GroupChat.bottomLogKey(chat.getChatId()));
        }
    }

    public void deleteUnwantedUsers(String[] userid) {
        // Keeps only the listed user ids: with three ids the clause becomes "userid not in
        // (?,?,?)" with the ids bound as arguments.
        String placeholder = makePlaceHolder((short) userid.length);
        db.delete(dbHelper.USERS, "userid not in (" + placeholder + ")", userid);
    }

    /**
     * Builds a comma-separated list of question marks, one per value; size 1 gives "?" and size 3
     * gives "?,?,?". Any size below 2 still yields a single "?".
     */
    public String makePlaceHolder(short size) {
        final StringBuilder builder = new StringBuilder(size);
        builder.append("?");
        for (int i = 1; i < size; i++) {
            builder.append(",?");
        }
        return builder.toString();
    }

    public void deleteGroupChatIds() {
        db.delete(dbHelper.GROUPCHATID, null, null);
    }

    public void clearMessage() {
        // Thumbnails are deleted along with all messages and all offline messages; other tables
        // are not touched.
        app.deleteAllThumbnails();
        db.delete(dbHelper.MESSAGES, null, null);
        db.delete(dbHelper.OFFLINEMESSAGES, null, null);
    }

    //Groups
    public void updateGroup(ContentValues cv, String whereclause) {
        // whereclause is raw SQL with no bound arguments, so any value placed in it must already
        // be quoted by the caller.
        db.update(dbHelper.GROUPS, cv, whereclause, null);
    }

    public Cursor getGroups(boolean show) {
        // With show true the zzzzofflineusers row is included; both variants list favourites
        // first, then names ignoring case.
        if (show)
            return db.query(dbHelper.GROUPS, null, query_withoffline, null, null, null, "favourite desc,groupname COLLATE NOCASE ");
        else
            return db.query(dbHelper.GROUPS, null, query_withoutoffline, null, null, null, "favourite desc,groupname COLLATE NOCASE ");
    }

    public Cursor getAllGroups() {
        // Returns every group row except the offline one, with no visibility filter.
        return db.query(dbHelper.GROUPS, null, query_onlinegroup, null, null, null, query_sortorder);
    }

    public Cursor getAllGroupsFavouriteOrder() {
        return db.query(dbHelper.GROUPS, null, "groupname != 'zzzzofflineusers'", null, null, null, "favourite desc,groupname COLLATE NOCASE");
    }

    //Users
    private String getGroup(String userid) {
        // Returns the group of the user's row, or leaves _group as it was when no row matches;
        // updateUser is what resets it afterwards.
        cursor_group = db.rawQuery("select usergroup from " + dbHelper.USERS + " where userid = ?", new String[]{String.valueOf(userid)});
        if (cursor_group.moveToFirst())
            _group = cursor_group.getString(0);
        cursor_group.close();
        return _group;
    }

    public void insertUser(ContentValues cv, boolean show) {
        // The user's group row is created or updated first, using the given show flag, and the
        // user row is inserted after it.
        setGroupVisibility(cv.getAsString("usergroup"), show);
        db.insert(dbHelper.USERS, null, cv);
    }

    public void updateUser(ContentValues cv, String userid, short type) {
        // The old group is read before the update, so the visibility change applies to the group
        // the user was in. If the new type is available that group becomes visible; if it is
        // unavailable the group is hidden only when no available user is left in it.
        _group = getGroup(userid);
        db.update(dbHelper.USERS, cv, "userid = ?", new String[]{String.valueOf(userid)});
        if (_group != null) {
            if (type == Presence.Type.available.ordinal())
                setGroupVisibility(_group, true);
            else if (type == Presence.Type.unavailable.ordinal()) {
                hideGroup(_group);
            }
        }
        _group = null;
    }

    public int updateUser(ContentValues cv, String userid) {
        // Plain update with no group visibility change; returns the number of rows changed, 0 when
        // the userid is unknown.
        return db.update(dbHelper.USERS, cv, "userid = ?", new String[]{String.valueOf(userid)});
    }

    public void updateAllUser(short value) {
        // Sets every user's presencetype to the given value, then hides every group except the
        // offline one, whatever the value is.
        db.execSQL("update " + dbHelper.USERS + " SET presencetype = " + value);
        updateAllGroup();
    }


    public void updateAllGroup() {
        db.execSQL("update " + dbHelper.GROUPS + " SET visible = 0 where groupname != 'zzzzofflineusers'");

    }

    public boolean isUpdateUser(String userid) {
        // True when any users row has this userid; the jabberid column is fetched but not read.
        cursor_isupdate = db.rawQuery("select jabberid from " + dbHelper.USERS + " where userid = ?", new String[]{String.valueOf(userid)});
        boolean isnext = cursor_isupdate.moveToFirst();
        cursor_isupdate.close();
        return isnext;
    }

    public boolean isUserThere(String jabberid) {
        // Matches on the local part of the jabberid. If the stored contact's server differs, the
        // user row, the app's in-memory state and the contact's messages are moved to the new
        // jabberid: for example a stored "bob@a" and an incoming "bob@b/res" both give userid
        // "bob" but differ in server.
        isUserThere_userid = StringUtils.parseName(jabberid);
        cursor_isuserthere = db.rawQuery("select jabberid from " + dbHelper.USERS + " where userid = ?", new String[]{String.valueOf(isUserThere_userid)});
        if (cursor_isuserthere.moveToFirst()) {
            isuserthere = true;
            linkserver1 = StringUtils.parseServer(jabberid);
            linkserver2 = StringUtils.parseServer(cursor_isuserthere.getString(0));
            if (!linkserver1.equalsIgnoreCase(linkserver2)) {
                values_update.clear();
                values_update.put("jabberid", jabberid);
                db.update(dbHelper.USERS, values_update, "userid = ?", new String[]{String.valueOf(isUserThere_userid)});
                // The cursor still holds the jabberid read before the users update above, so both
                // this call and the messages update below receive the old value.
                app.changeJabberId(cursor_isuserthere.getString(0), jabberid);
                values_update.clear();
                values_update.put("jabberid", jabberid);
                db.update(dbHelper.MESSAGES, values_update, "jabberid = ?", new String[]{String.valueOf(cursor_isuserthere.getString(0))});
            }
        } else
            isuserthere = false;
        cursor_isuserthere.close();
        return isuserthere;
    }

    public Short getPresenceType(String jabberid) {
        // Returns a boxed -1 when no user has this exact jabberid; otherwise the stored
        // presencetype.
        short type = -1;
        Cursor cursor = db.query(dbHelper.USERS, columns_presencetype, "jabberid = ?", new String[]{String.valueOf(jabberid)}, null, null, null);
        if (cursor.moveToFirst())
            type = cursor.getShort(0);
        cursor.close();
        return type;
    }

    public Cursor getUsers(String chatid, short type) {
        // Users of one group with one presence type, sorted by name.
        getusers_where = "usergroup = ? and presencetype = ?";
        return db.query(dbHelper.USERS, null, getusers_where, new String[]{chatid, "" + type}, null, null, "name");
    }

    public short getUserCount(String chatid, short type) {
        short count = 0;
        // Number of users in the group with the given presence type; the count is read as a short.
        Cursor cursor = db.rawQuery("select count(name) from " + dbHelper.USERS + " where usergroup = ? and presencetype = ?", new String[]{chatid, type + ""});
        if (cursor.moveToFirst())
            count = cursor.getShort(0);
        cursor.close();
        return count;
    }

    public short getUserCount(short type) {
        short count = 0;
        // Counts users of one presence type across all groups; the type is concatenated into the
        // SQL.
        Cursor cursor = db.rawQuery("select count(name) from " + dbHelper.USERS + " where presencetype = " + type, null);
        if (cursor.moveToFirst())
            count = cursor.getShort(0);
        cursor.close();
        return count;
    }

    public short getUserCount(String groupname) {
        // Counts by fetching every matching row and taking the Cursor size, which is then cast to
        // short.
        Cursor cursor = db.query(dbHelper.USERS, new String[]{"name"}, "usergroup = ?", new String[]{groupname}, null, null, null);
        short count = (short) cursor.getCount();
        cursor.close();
        return count;

    }

    public Cursor getUsers(String chatid, short type, CharSequence constraint) {
        // The two patterns match a name that starts with the text or has a later word that starts
        // with it: "jo" matches "John Smith" through the first and "Mary Jones" through the
        // second. SQLite LIKE ignores ASCII case.
        getusers_where = "usergroup = ? and presencetype = ? and (name like ? or name like ?)";
        return db.query(dbHelper.USERS, null, getusers_where, new String[]{chatid, type + "", constraint + "%", "% " + constraint + "%"}, null, null, "name");
    }

    public Cursor getUsersFromGroup(String groupname) {
        return db.query(dbHelper.USERS, null, "usergroup = ?", new String[]{groupname}, null, null, "name COLLATE NOCASE ");
    }

    public Cursor getUsersFromGroup(String groupname, CharSequence constraint) {
        return db.query(dbHelper.USERS, null, "usergroup = ? and (name like ? or name like ?)", new String[]{groupname, constraint + "%", "% " + constraint + "%"}, null, null, "name COLLATE NOCASE ");
    }

    public Cursor getAllUsers(String[] projection) {
        return db.query(dbHelper.USERS, projection, null, null, null, null, null);
    }

    public Cursor getAllUsers(String[] projection, String sortorder) {
        return db.query(dbHelper.USERS, projection, null, null, null, null, sortorder);
    }

    public Cursor getUsers(short type) {
        // All users of one presence type, sorted by name.
        return db.query(dbHelper.USERS, null, "presencetype = " + type, null, null, null, "name");
    }

    public Cursor getUsers(short type, CharSequence constraint) {
        return db.query(dbHelper.USERS, null, "presencetype = " + type + " and (name like ? or name like ?)", new String[]{constraint + "%", "% " + constraint + "%"}, null, null, "name");
    }

    public Cursor getUsers(String selection, String[] projection) {
        // selection is inserted as raw SQL with no arguments; results are sorted by name.
        return db.query(dbHelper.USERS, projection, selection, null, null, null, "name");
    }

    public Cursor getUsers(String[] projection, String selection, String[] selectionArgs) {
        return db.query(dbHelper.USERS, projection, selection, selectionArgs, null, null, null);
    }

    public String getName(String jabberid) {
        String name = "";
        // Looks up by the local part, so "bob@host/res" and "bob@other" both find the row with
        // userid "bob"; returns an empty string when none matches.
        Cursor cursor = db.query(dbHelper.USERS, column_name, "userid = ?", new String[]{String.valueOf(StringUtils.parseName(jabberid))}, null, null, null);
        if (cursor.moveToFirst())
            name = cursor.getString(0);
        cursor.close();
        return name;
    }

    public String getJabberidFromName(String name) {
        // Returns the jabberid of the first row with this exact name, or null; if several users
        // share a name, the row that comes back first wins.
        String sjabberid = null;
        Cursor cursor = db.query(dbHelper.USERS, column_jabberid, "name = ?", new String[]{name}, null, null, null);
        if (cursor.moveToFirst())
            sjabberid = cursor.getString(0);
        cursor.close();
        return sjabberid;
    }

    public ArrayList<String> getJabberidFromGroup(String chatid) {
        // Collects every member jabberid of the group; an unknown group gives an empty list, never
        // null.
        ArrayList<String> alselectedmembers = new ArrayList<>();
        Cursor cursor = db.query(dbHelper.USERS, column_jabberid, "usergroup = ?", new String[]{chatid}, null, null, null);
        if (cursor.moveToFirst()) {
            do {
                alselectedmembers.add(cursor.getString(0));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return alselectedmembers;
    }

    public ArrayList<String> getNameFromGroup(String chatid) {
        ArrayList<String> alselectedmembers = new ArrayList<>();
        Cursor cursor = db.query(dbHelper.USERS, column_name, "usergroup = ?", new String[]{chatid}, null, null, null);
        if (cursor.moveToFirst()) {
            do {
                alselectedmembers.add(cursor.getString(0));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return alselectedmembers;
    }

    public String getNameFromUserid(String userid) {
        // Returns an empty string, not null, when the userid is unknown.
        String name = "";
        Cursor cursor = db.query(dbHelper.USERS, column_name, "userid = ?", new String[]{String.valueOf(userid)}, null, null, null);
        if (cursor.moveToFirst())
            name = cursor.getString(0);
        cursor.close();
        return name;
    }

    public String getUserId(String name) {
        String suserid = null;
        // Returns null when no user has the name; the first row wins when names repeat.
        Cursor cursor = db.query(dbHelper.USERS, column_userid, "name = ?", new String[]{name}, null, null, null);
        if (cursor.moveToFirst())
            suserid = cursor.getString(0);
        cursor.close();
        return suserid;
    }

    public String getJabberid(String userid) {
        String sjabberid = null;
        Cursor cursor = db.query(dbHelper.USERS, column_jabberid, "userid = ?", new String[]{String.valueOf(userid)}, null, null, null);
        if (cursor.moveToFirst())
            sjabberid = cursor.getString(0);
        cursor.close();
        return sjabberid;
    }

    public Cursor getGroupAndPresence(String userid) {
        // Cursor with usergroup at index 0 and presencetype at index 1, in the order of
        // column_GroupAndPresence.
        return db.query(dbHelper.USERS, column_GroupAndPresence, "userid = ?", new String[]{userid}, null, null, null);
    }

    public Cursor getUserInfo(String jabberid, String[] column) {
        return db.query(dbHelper.USERS, column, "jabberid =?", new String[]{jabberid}, null, null, null);
    }

    public Cursor getUserInfoFromUserid(String userid, String[] column) {
        return db.query(dbHelper.USERS, column, "userid = ?", new String[]{userid}, null, null, null);
    }

    public String getPersonalMessage(String jabberid) {
        // Returns the presencestatus column for the jabberid, or null when no user matches.
        String pmsg = null;
        Cursor cursor = db.query(dbHelper.USERS, new String[]{"presencestatus"}, "jabberid = ?", new String[]{String.valueOf(jabberid)}, null, null, null);
        if (cursor.moveToFirst())
            pmsg = cursor.getString(0);
        cursor.close();
        return pmsg;
    }

    public Cursor filter(CharSequence constraint) {
        // Lists each group with an available (presencetype 0) user whose name matches, and the
        // zzzzofflineusers group when any user with presencetype 1 matches. The second pattern
        // adds a space in front of the text so that it matches later words in a name.
        String subfilter = " " + constraint;
        return db.rawQuery("select groupname,favourite,_id from " + dbHelper.GROUPS + " where (groupname in  (select DISTINCT usergroup from " + dbHelper.USERS + " where (name like ? or name like ?) and presencetype = 0 )) or (groupname = 'zzzzofflineusers' and (select count(name) from " + dbHelper.USERS + " where presencetype = 1 and (name like ? or name like ?)) != 0) order by groupname", new String[]{constraint + "%", "%" + subfilter + "%", constraint + "%", "%" + subfilter + "%"});
    }

    public Cursor filterUser(CharSequence constraint, String[] columns) {
        // Matches only names that start with the text, unlike the two-pattern searches above.
        return db.query(dbHelper.USERS, columns, "name like ?", new String[]{constraint + "%"}, null, null, "name");
    }

    //Messages
    public long insertMessages(ContentValues cv) {
        // Returns the new row id, or -1 when the insert fails.
        return db.insert(dbHelper.MESSAGES, null, cv);
    }

    public int updateMessage(ContentValues cv, long id) {
        // Updates one message by row id and returns the number of rows changed.
        return db.update(dbHelper.MESSAGES, cv, "_id = " + id, null);
    }

    public boolean isMessageThere(String messageid) {
        // Checks only messages not marked deleted; a soft-deleted message with this id counts as
        // absent.
        cursor_messagethere = db.query(dbHelper.MESSAGES, null, "messageid = ? and deleted = 0", new String[]{String.valueOf(messageid)}, null, null, null);
        if (cursor_messagethere.getCount() != 0)
            value_messagethere = true;
        else
            value_messagethere = false;
        cursor_messagethere.close();
        return value_messagethere;
    }

    public boolean isMessageThere(String messageid, boolean isRoom) {
        short iroom = (short) (isRoom ? 1 : 0);
        // Also searches messageids, which can hold several ids joined in one column; the LIKE is a
        // substring test, so an id contained inside a longer id also counts as a match.
        Cursor cursor = db.rawQuery("select messageids from " + dbHelper.MESSAGES + " where room = " + iroom + " and deleted = 0 and (messageid = ? or messageids like ? )", new String[]{String.valueOf(messageid), "%" + messageid + "%"});
        boolean value = (cursor.getCount() != 0);
        cursor.close();
        return value;
    }

    public Cursor getRoomMessage(String messageid) {
        // Same match as the room check above, but returns the full rows.
        return db.rawQuery("select * from " + dbHelper.MESSAGES + " where room = 1 and deleted = 0 and (messageid = ? or messageids like ? )", new String[]{String.valueOf(messageid), "%" + messageid + "%"});
    }

    public Cursor getMessages(String[] projection, String where, String[] args) {
        return db.query(dbHelper.MESSAGES, projection, where, args, null, null, null);
    }

    public Cursor getMessages(String[] projection, String where, String[] args, String sortby) {
        return db.query(dbHelper.MESSAGES, projection, where, args, null, null, sortby);
    }

    public Cursor getMessages(String[] projection, short status) {
        // Incoming (isyou = 0) non-room messages whose status equals the given value.
        return db.query(dbHelper.MESSAGES, projection, "isyou = 0 and room = 0 and status = " + status, null, null, null, null);
    }

    public Cursor getRoomMessages(String chatid, String[] projection, short status) {
        // Incoming messages of one room with the given status.
        return db.query(dbHelper.MESSAGES, projection, "jabberid = ? and isyou = 0 and room = 1 and status = " + status, new String[]{String.valueOf(chatid)}, null, null, null);
    }


    public Cursor getRoomMessages(String[] projection, short status) {
        return db.query(dbHelper.MESSAGES, projection, "room = 1 and isyou = 0 and status = " + status, null, null, null, null);
    }


    public boolean isDateHeaderThere(long time, String chatid) {
        // The header's time must match exactly, so the caller has to pass the same normalized time
        // used when the header was inserted; soft-deleted headers do not count.
        Cursor cursor = db.query(dbHelper.MESSAGES, null, "time = " + time + " and jabberid = ? and messagetype = " + MessageType.HEADER.getvalue() + " and deleted = 0", new String[]{String.valueOf(chatid)}, null, null, null);
        boolean bool = (cursor.getCount() != 0);
        cursor.close();
        return bool;
    }

    public void updateAllMessageStatus(ContentValues values) {
        // Applies the values to every incoming message whose status is not LOCAL, NONE or
        // DISPLAYED.
        db.update(dbHelper.MESSAGES, values, "isyou = 0 and status != " + MessageStatus.LOCAL.ordinal() + " and status != " + MessageStatus.NONE.ordinal() + " and status != " + MessageStatus.DISPLAYED.ordinal(), null);
    }

    public void updateAllMessageStatusForJabberid(ContentValues values, String jabberid) {
        // Updates every incoming message for the jabberid, whatever its status.
        db.update(dbHelper.MESSAGES, values, "isyou = ? and jabberid = ? ", new String[]{"0", jabberid});
    }

    public void deleteMessageOnBackground(final String chatid) {
        // Runs the synchronized deleteMessage(String) on a new thread, so the caller returns
        // before the rows are marked.
        thread_delete = new Thread() {
            @Override
            public void run() {
                deleteMessage(chatid);
            }

        };
        thread_delete.start();
    }

    public int deleteSecuredMessage(String jabberid) {
        // Hard-deletes the jabberid's secure messages; the row count is returned.
        return db.delete(dbHelper.MESSAGES, "jabberid = ? and messagetype = " + MessageType.SECURE_MESSAGE.ordinal(), new String[]{String.valueOf(jabberid)});
    }

    public void deleteAllSecureMessage() {
        // Removes rows flagged secure as well as rows whose type is SECURE_MESSAGE, across all
        // chats.
        db.delete(dbHelper.MESSAGES, "secure = ? or messagetype = ?", new String[]{"1", MessageType.SECURE_MESSAGE.ordinal() + ""});
    }

    public int deleteMessage(long time) {
        // Deletes every message older than the given time, across all chats.
        return db.delete(dbHelper.MESSAGES, "time < " + time, null);
    }

    public int deleteMessage() {
        return db.delete(dbHelper.MESSAGES, null, null);
    }

    public int deleteMessage(long time, ChatType chattype) {
        // Deletes older messages of the given chat type and also older rows whose chat type is
        // NONE.
        return db.delete(dbHelper.MESSAGES, "time < " + time + " and (chattype = " + chattype.ordinal() + " or chattype = " + ChatType.NONE.ordinal() + ")", null);
    }

    public void forcedeleteMessage(final String chatid) {

        // Hard-deletes every row for the chat on a background thread, unlike
        // deleteMessage(String), which only marks rows.
        new Thread() {
            @Override
            public void run() {
                db.delete(dbHelper.MESSAGES, "jabberid = ?", new String[]{String.valueOf(chatid)});
            }
        }.start();
    }

    /**
     * Soft-deletes by setting deleted, and only for rows whose type is in the list or whose file
     * transfer has ended in Successful, Error, Canceled or Local; rows still being transferred
     * stay visible. Rows already marked are skipped.
     */
    public synchronized void deleteMessage(String chatid) {
        ContentValues cv = new ContentValues();
        cv.put("deleted", true);
        db.update(dbHelper.MESSAGES, cv,
                "(jabberid =  ?) and (messagetype = ? or messagetype = ? or messagetype = ? or messagetype = ? or messagetype = ? or messagetype = ? or messagetype = ? or filestatus =  ? or filestatus = ? or filestatus = ? or filestatus = ?) and (deleted != ?)",
                new String[]{chatid, MessageType.MESSAGE.ordinal() + "", MessageType.HEADER.ordinal() + "", MessageType.SECURE_MESSAGE.ordinal() + "", MessageType.MESSAGE_REPLY.ordinal() + "", MessageType.FILE_REPLY.ordinal() + "", MessageType.MESSAGE_FORWARD.ordinal() + "", MessageType.MESSAGE_VOICECALL.ordinal() + "", FileStatus.Successful.ordinal() + "", FileStatus.Error.ordinal() + "", FileStatus.Canceled.ordinal() + "", FileStatus.Local.ordinal() + "", "1"});
        // Pending offline messages addressed to the chat are removed outright.
        db.delete(dbHelper.OFFLINEMESSAGES, "_to = ?", new String[]{String.valueOf(chatid)});

    }

    public void deleteMessageFromMessageid(String messageid) {
        db.delete(dbHelper.MESSAGES, "messageid = ?", new String[]{String.valueOf(messageid)});
    }

    public int deleteSingleChatAndAnnouncement() {
        // Room and group-chat rows are kept.
        return db.delete(dbHelper.MESSAGES, "chattype = ? or chattype = ?", new String[]{ChatType.SINGLE_CHAT.ordinal() + "", ChatType.ANNOUNCEMENT.ordinal() + ""});
    }

    public int deleteRoomMessagesForJabberId(String jabberid) {
        // Removes only the room-type messages of that jabberid.
        return db.delete(dbHelper.MESSAGES, "chattype = ? and jabberid = ?", new String[]{ChatType.ROOM.ordinal() + "", jabberid});
    }

    public short getUnreadCount(String from) {
        short total = 0;
        // Counts rows flagged unread, including soft-deleted ones; the count is read as a short.
        Cursor cursor = db.rawQuery("select count(jabberid) from " + dbHelper.MESSAGES + " where isunread = 1 and jabberid = ?", new String[]{String.valueOf(from)});
        if (cursor.moveToFirst())
            total = cursor.getShort(0);
        cursor.close();
        return total;
    }

    public short getAckCount(String jabberid) {
        short total = 0;
        // Counts the user's own, non-deleted messages still waiting for acknowledgement in that
        // chat.
        Cursor cursor = db.rawQuery("select count(jabberid) from " + dbHelper.MESSAGES + " where deleted = ? and isyou = ? and ack = ? and jabberid = ?", new String[]{"0", "1", Acknowledge.ACKNOWLEDGE.ordinal() + "", jabberid});
        if (cursor.moveToFirst())
            total = cursor.getShort(0);
        cursor.close();
        return total;
    }

    public short getGroupAckCount(String jabberid) {
        short total = 0;
        // Variant for groups: the message must also have reached the server (DELIVERD_TO_SERVER);
        // deleted rows are not excluded.
        Cursor cursor = db.rawQuery("select count(jabberid) from " + dbHelper.MESSAGES + " where isyou = ? and jabberid = ? and ack = ? and status = ?", new String[]{"1", jabberid, Acknowledge.ACKNOWLEDGE.ordinal() + "", MessageStatus.DELIVERD_TO_SERVER.ordinal() + ""});
        if (cursor.moveToFirst())
            total = cursor.getShort(0);
        cursor.close();
        return total;
    }

    public Cursor getAckMessageid(String jabberid) {
        // ids of messages in the chat whose ack column is ACKNOWLEDGE, whoever sent them.
        return db.query(dbHelper.MESSAGES, columns_messageid, "ack = ? and jabberid = ? ", new String[]{Acknowledge.ACKNOWLEDGE.ordinal() + "", jabberid}, null, null, null);
    }

    public Cursor getUnreadMessageid(String jabberid) {
        return db.query(dbHelper.MESSAGES, columns_messageid, "isunread = ? and jabberid = ?", new String[]{"1", jabberid}, null, null, null);
    }

    public Cursor getMessage(String messageid, String[] projection) {
        // The test uses deleted != 1, so any other stored value counts as not deleted.
        return db.query(dbHelper.MESSAGES, projection, "messageid = ? and deleted != 1", new String[]{String.valueOf(messageid)}, null, null, null);
    }

    public Cursor getMessages(String chatid) {
        // All non-deleted messages of one chat, oldest first by time.
        return db.query(dbHelper.MESSAGES, null, "jabberid = ? and deleted = 0", new String[]{String.valueOf(chatid)}, null, null, "time");
    }

    /**
     * Returns the messages are distinct based on the messageid
     * @param[in] chatId - name of the group or individual
     * **/
    public Cursor getMessagesWithDistinctMessageid(String chatId){
        // parseBareAddress removes the resource, so "room@conf/res" also matches rows stored as
        // "room@conf"; when no bare part can be derived, only the exact id is matched.
        String baseJid = StringUtils.parseBareAddress(chatId);
        String condition;
        String[] args;
        if (baseJid.isEmpty()){
            condition = "jabberid = ? and deleted = 0";
            args = new String[]{String.valueOf(chatId)};
        } else {
            condition = "(jabberid = ? or jabberid = ?) and deleted = 0";
            args = new String[]{String.valueOf(chatId), baseJid};
        }
        // Grouping by messageid returns one row per id, so duplicate copies of a message show up
        // once, ordered by time.
        return db.query(true, dbHelper.MESSAGES, null, condition, args, "messageid", null, "time", null );
    }

    /**
     * Returns the messages are distinct based on the messageid
     * @param[in] chatId - name of the group or individual
     * @param[in] projection - required columns
     * **/
    public Cursor getMessagesWithDistinctMessageid(String chatId, String[] projection){
        String baseJid = StringUtils.parseBareAddress(chatId);
        String condition;
        String[] args;
        if (baseJid.isEmpty()){
            condition = "jabberid = ? and deleted = 0";
            args = new String[]{String.valueOf(chatId)};
        } else {
            condition = "(jabberid = ? or jabberid = ?) and deleted = 0";
            args = new String[]{String.valueOf(chatId), baseJid};
        }
        return db.query(true, dbHelper.MESSAGES, projection, condition, args, "messageid", null, "time", null );
    }


    public Cursor getMessages(String from, long tempid) {
        // Messages of the chat whose time is later than tempid, including soft-deleted ones.
        return db.query(dbHelper.MESSAGES, null, "jabberid = ? and time > " + tempid, new String[]{String.valueOf(from)}, null, null, null);
    }

    public synchronized Cursor getMessages(String from, short showmessage) {
        // The inner query takes the newest rows by _id and the outer one puts them back in
        // ascending order: with showmessage 20 it returns the last 20 rows, oldest first.
        return db.rawQuery("select * from (select * from " + dbHelper.MESSAGES + " where jabberid = ? order by _id desc limit " + showmessage + ") alias order by _id", new String[]{String.valueOf(from)});
    }

    public void updateMessage(String jabberid, ContentValues cv) {
        // Applies the values to every message of the jabberid.
        db.update(dbHelper.MESSAGES, cv, "jabberid = ?", new String[]{String.valueOf(jabberid)});
    }

    public int updateMessage(ContentValues cv, String where) {
        // where is raw SQL with no bound arguments.
        return db.update(dbHelper.MESSAGES, cv, where, null);
    }

    public int updateMessage(ContentValues cv, String where, String[] args) {
        return db.update(dbHelper.MESSAGES, cv, where, args);
    }


    //Outgoing Messages
    public int updateMessageStatus(String jabberid, String _messageid, ContentValues cv) {
        // Matches on messageid alone; a message already at DISPLAYED is never changed by this
        // method, so its status cannot be moved back.
        return db.update(dbHelper.MESSAGES, cv, "messageid = ? and status != " + MessageStatus.DISPLAYED.ordinal(), new String[]{String.valueOf(_messageid)});
    }

    public int updateMessageStatus(String selection, String selectionArgs[], ContentValues values) {// to update the message status in message table
        return db.update(dbHelper.MESSAGES, values, selection, selectionArgs);
    }

    public int updateMessageWithMessageid(String messageid, ContentValues cv) {
        return db.update(dbHelper.MESSAGES, cv, "messageid = ?", new String[]{String.valueOf(messageid)});
    }

    public int updateMessageStatus(ContentValues cv) {
        // Applies to incoming, non-deleted messages that are neither LOCAL nor DISPLAYED.
        return db.update(dbHelper.MESSAGES, cv, "deleted = 0 and isyou = 0 and status != " + MessageStatus.LOCAL.ordinal() + " and status != " + MessageStatus.DISPLAYED.ordinal(), null);
    }

    //For last messageid
    public String getLastMessageId() {
        String messageid = "";
        // Takes the newest non-room MESSAGE or FILE row that has an id and is not LOCAL, by time.
        Cursor cursor = db.query(dbHelper.MESSAGES, columns_messages, "(messagetype = " + MessageType.MESSAGE.ordinal() + " or messagetype = " + MessageType.FILE.ordinal() + ") and messageid != '' and room = 0 and status != " + MessageStatus.LOCAL.ordinal(), null, null, null, "time desc");
        if (cursor.moveToFirst()) {
            String jabberid = cursor.getString(1);
            String messageids = cursor.getString(2);
            // For the user's own rows in a conference chat, the last id in messageids is used:
            // "a1code000split0b2" splits into "a1" and "b2", so "b2" is returned. Otherwise the
            // row's messageid column is used, and an empty string is returned when nothing
            // matches.
            if (jabberid.contains("conference") && cursor.getShort(3) == 1 && messageids != null) {
                String[] split = messageids.split("code000split0");
                messageid = split[split.length - 1];
            } else {
                messageid = cursor.getString(0);
            }
        }
        cursor.close();
        return messageid;
    }


    public Cursor getLastMessagedetail(String from, String[] projection) {
        // Newest non-deleted, non-buzz message of the chat; rows with pid '1' count only when they
        // are not FILE or AUDIO, and rows with any other pid or a NULL pid always count.
        return db.query(dbHelper.MESSAGES, projection, "jabberid = ? and deleted != 1 and buzz = 0 and ((pid = '1' and (messagetype != ? and messagetype != ?)) or pid != ? or pid is null )", new String[]{from, MessageType.FILE.ordinal() + "", MessageType.AUDIO.ordinal() + "", "1"}, null, null, "time desc", "1");
    }

    public Cursor getLastMessageDetail(String jabberid, String[] columns) {
        // Newest non-deleted message of the chat, with no type filter; fillLastMessageInfo relies
        // on this.
        return db.query(dbHelper.MESSAGES, columns, "jabberid = ? and deleted != 1", new String[]{jabberid}, null, null, "time desc", "1");
    }

    public Cursor getLastMessage(String jabberid, String[] projection) {
        // Same pid and type filter as getLastMessagedetail, but buzz rows are included.
        return db.query(dbHelper.MESSAGES, projection, "jabberid = ? and deleted != 1 and ((pid = '1' and (messagetype != ? and messagetype != ?)) or pid != ? or pid is null )", new String[]{jabberid, MessageType.FILE.ordinal() + "", MessageType.AUDIO.ordinal() + "", "1"}, null, null, "time desc", "1");
    }

    public String getLastMessageId(String from) {
        String messageid = "";
        // Room-only variant: the newest non-LOCAL, non-buzz room message with an id; for the
        // user's own rows the last id in messageids is used, and an empty string is returned when
        // nothing matches.
        Cursor cursor = db.query(dbHelper.MESSAGES, columns_messages, "room = ? and jabberid = ? and buzz = ? and status != ? and messageid != ?", new String[]{"1", from, "0", "" + MessageStatus.LOCAL.ordinal(), ""}, null, null, "time desc");
        if (cursor.moveToFirst()) {
            String messageids = cursor.getString(2);
            if (cursor.getShort(3) == 1 && messageids != null) {
                String[] split = messageids.split("code000split0");
                messageid = split[split.length - 1];
            } else {
                messageid = cursor.getString(0);
            }

        }
        cursor.close();
        return messageid;
    }

    public Cursor getMessageInfo(String messageid, boolean isRoom) {
        short iRoom = (short) (isRoom ? 1 : 0);
        // Substring search in messageids, limited to non-deleted rows of the given room flag.
        return db.rawQuery("select messageids,message,messageid,title from " + dbHelper.MESSAGES + " where room = " + iRoom + " and deleted = 0 and messageids like ?", new String[]{"%" + messageid + "%"});
    }


    public String getFilePath(String messageid) {
        String path = null;
        // Returns the file path of the first row with this id, or null.
        Cursor cursor = db.query(dbHelper.MESSAGES, columns_filepath, "messageid = ?", new String[]{String.valueOf(messageid)}, null, null, null);
        if (cursor.moveToFirst())
            path = cursor.getString(0);
        cursor.close();
        return path;
    }

    public long getMessageRowId(String messageid) {
        long id = 0;
        String[] args = {messageid};
        // Returns 0 when no row has the id; SQLite row ids start at 1, so 0 never names a real
        // row.
        Cursor cursor = db.query(dbHelper.MESSAGES, columns_id, "messageid=?", args, null, null, null);
        if (cursor.moveToNext()) {
            id = cursor.getLong(0);
        }

        cursor.close();
        return id;
    }

    public boolean isRoomMessage(String messageid) {
        // False both when the message is not a room message and when no row has the id.
        boolean isroom = false;
        Cursor cursor = db.query(dbHelper.MESSAGES, columns_rooms, "messageid = ?", new String[]{String.valueOf(messageid)}, null, null, null);
        if (cursor.moveToFirst()) {
            isroom = (cursor.getShort(0) != 0 ? true : false);
        }
        cursor.close();
        return isroom;
    }

    public String getJabberidForMessage(String messageid) {
        String jabberid = null;
        Cursor cursor = db.query(dbHelper.MESSAGES, columns_msg_jabberid, "messageid = ?", new String[]{String.valueOf(messageid)}, null, null, null);
        if (cursor.moveToFirst())
            jabberid = cursor.getString(0);
        cursor.close();
        return jabberid;
    }

    public String getTitleForMessage(String messageid) {
        String title = null;
        Cursor cursor = db.query(dbHelper.MESSAGES, columns_title, "messageid = ?", new String[]{String.valueOf(messageid)}, null, null, null);
        if (cursor.moveToFirst())
            title = cursor.getString(0);
        cursor.close();
        return title;
    }

    //User info
    public void insertUserInfo(ContentValues cv) {
        db.insert(dbHelper.USERINFO, null, cv);
    }

    public void updateUserInfo(ContentValues cv, String whereclause) {
        // The whereclause parameter is bound as the userid value, not used as SQL.
        db.update(dbHelper.USERINFO, cv, "userid =?", new String[]{whereclause});
    }

    public boolean isUserInfoEmpty() {
        // True when the user info table has no rows (or only rows with a NULL name).
        Cursor cursor = db.rawQuery("select count(name) from " + dbHelper.USERINFO, null);
        boolean isempty = true;
        if (cursor.moveToFirst()) {
            int count = cursor.getInt(0);
            if (count > 0)
                isempty = false;
            else
                isempty = true;
        }
        cursor.close();
        return isempty;
    }

    public Cursor getUserInfo(String userid) {
        return db.query(dbHelper.USERINFO, null, "userid = ?", new String[]{String.valueOf(userid)}, null, null, null);
    }

    public Cursor getInfo(String userid, String[] column) {
        return db.query(dbHelper.USERINFO, column, "userid = ?", new String[]{String.valueOf(userid)}, null, null, null);
    }

    public String getNameFromInfoTable(String userid) {
        String name = "";
        Cursor cursor = db.query(dbHelper.USERINFO, new String[]{"name"}, "userid = ?", new String[]{String.valueOf(userid)}, null, null, null);
        if (cursor.moveToFirst())
            name = cursor.getString(0);
        cursor.close();
        return name;
    }

    public String getMobileNumber(String userid) {
        String mobile = "";
        Cursor cursor = db.query(dbHelper.USERINFO, new String[]{"mobile"}, "userid = ?", new String[]{String.valueOf(userid)}, null, null, null);
        if (cursor.moveToFirst())
            mobile = cursor.getString(0);
        cursor.close();
        return mobile;
    }

    public String getUserIdFromMobileNumber(String mobile) {
        String userid = null;
        // Substring match, so a short number can match a longer one; the first matching row is
        // returned, or null.
        Cursor cursor = db.rawQuery("select userid from " + dbHelper.USERINFO + " where mobile like ?", new String[]{"%" + mobile + "%"});
        if (cursor.moveToFirst())
            userid = cursor.getString(0);
        cursor.close();
        return userid;
    }

    public Cursor getAllUserInfo(String[] projection) {
        return db.query(dbHelper.USERINFO, projection, null, null, null, null, null);
    }

    public Cursor getAllUserInfo(String[] projection, String selection, String[] selectionArgs) {
        return db.query(dbHelper.USERINFO, projection, selection, selectionArgs, null, null, null);
    }

    //Offline Messages
    public void insertOfflineMessage(ContentValues cv) {
        db.insert(dbHelper.OFFLINEMESSAGES, null, cv);
    }

    public Cursor readAllOfflineMessage() {
        // Only offline messages sent from the current identity are returned, so entries queued
        // under an earlier jabberid stay unread.
        return db.query(dbHelper.OFFLINEMESSAGES, null, "_from = ?", new String[]{String.valueOf(myjabberid)}, null, null, null);
    }

    public void deleteOfflineMessage() {
        // Removes the current identity's offline messages in one call.
        db.delete(dbHelper.OFFLINEMESSAGES, "_from = ?", new String[]{String.valueOf(myjabberid)});
    }

    public void deleteOfflineMessage(String messageid) {
        db.delete(dbHelper.OFFLINEMESSAGES, "messageid = ?", new String[]{messageid});
    }

    public Cursor readOfflineFiles(String[] projection, boolean isRoom) {
        // Files still in Local state that were not deleted, split by the room flag.
        return db.query(dbHelper.MESSAGES, projection, "filestatus = " + FileStatus.Local.ordinal() + " and deleted != 1 and room = " + (isRoom ? 1 : 0), null, null, null, null);
    }

    public Cursor readSingleChatOfflineFiles(String[] projection) {
        // Same test, limited to single-chat rows.
        return db.query(dbHelper.MESSAGES, projection, "filestatus = " + FileStatus.Local.ordinal() + " and deleted != 1 and chattype = " + ChatType.SINGLE_CHAT.ordinal(), null, null, null, null);
    }

    public Cursor readOfflineFilesFromChatid(String jabberid, String[] projection) {
        return db.query(dbHelper.MESSAGES, projection, "filestatus = " + FileStatus.Local.ordinal() + " and jabberid = ? and deleted != 1", new String[]{String.valueOf(jabberid)}, null, null, null);
    }

    public Cursor readOfflineFilesFromJabberid(String[] projection, String jabberid) {
        // Room-only variant for one jabberid.
        return db.query(dbHelper.MESSAGES, projection, "filestatus = " + FileStatus.Local.ordinal() + " and deleted != 1 and room = 1 and jabberid = ?", new String[]{String.valueOf(jabberid)}, null, null, null);
    }

    //Mail
    public long insertMail(ContentValues values) {
        return db.insert(dbHelper.MAILS, null, values);
    }

    public Cursor getAllMails() {
        // Mails are scoped to the current identity and listed newest first.
        return db.query(dbHelper.MAILS, null, "myid = ?", new String[]{String.valueOf(myjabberid)}, null, null, mail_sortorder);
    }

    public Cursor getMailInfo(long id) {
        return db.query(dbHelper.MAILS, null, "_id = " + id, null, null, null, null);
    }

    public void deleteMail(long id) {
        db.delete(dbHelper.MAILS, "_id = " + id, null);
    }

    public void updateMail(ContentValues cv, long id) {
        db.update(dbHelper.MAILS, cv, "_id = " + id, null);
    }

    public Cursor filterMail(CharSequence constraint) {
        // Mail name search that matches prefixes only.
        return db.rawQuery("select * from " + dbHelper.MAILS + " where name like ?", new String[]{constraint + "%"});
    }

    //GroupChatId
    public boolean isGroupChatIdThere(String groupchatid) {
        // True when at least one GROUPCHATID row holds this id.
        Cursor cursor = db.rawQuery("select count(groupchatid) from " + dbHelper.GROUPCHATID + " where groupchatid = ?", new String[]{String.valueOf(groupchatid)});
        boolean isvalue = false;
        if (cursor.moveToFirst()) {
            short count = cursor.getShort(0);
            if (count > 0)
                isvalue = true;
            else
                isvalue = false;
        }
        cursor.close();
        return isvalue;
    }

    //Recent Chats
    public void insertRecentChat(ContentValues values) {
        // Inserts only when no recent row exists for the chatid, so repeated calls never create
        // duplicates and never update an existing row.
        Cursor cursor = getRecentChat(values.getAsString("chatid"));
        if (cursor.getCount() == 0)
            db.insert(dbHelper.RECENT, null, values);
        cursor.close();
    }

    public Cursor getRecentChat(String chatid) {
        return db.query(dbHelper.RECENT, null, "chatid = ?", new String[]{String.valueOf(chatid)}, null, null, null);
    }

    public boolean isRecentChat(String chatid) {
        // Counts rows with this chatid; true when there is at least one.
        Cursor cursor = db.rawQuery("select count(chatid) from " + dbHelper.RECENT + " where chatid = ?", new String[]{String.valueOf(chatid)});
        boolean isvalue = false;
        if (cursor.moveToFirst()) {
            short count = cursor.getShort(0);
            if (count > 0)
                isvalue = true;
            else
                isvalue = false;
        }
        cursor.close();
        return isvalue;
    }

    public short getRecentMaxOrder() {
        short order = 0;
        // max() on an empty table yields NULL, which getShort reads as 0, so the first order value
        // handed out starts from 0.
        Cursor cursor = db.rawQuery("select max(sortorder) from " + dbHelper.RECENT, null);
        if (cursor.moveToFirst())
            order = cursor.getShort(0);
        cursor.close();
        return order;
    }

    public Cursor readAllRecent() {
        return db.query(dbHelper.RECENT, null, null, null, null, null, null);
    }

    public int updateRecent(String chatid, ContentValues values) {
        return db.update(dbHelper.RECENT, values, "chatid = ?", new String[]{String.valueOf(chatid)});
    }

    public void deleteRecentFromOrder(short order) {
        // Drops every recent entry placed after the given position; the entry at that order itself
        // is kept.
        db.delete(dbHelper.RECENT, "sortorder > " + order, null);
    }

    public void deleteAllRecent() {
        db.delete(dbHelper.RECENT, null, null);
    }

    public void deleteRecent(String jabberid) {
        // When the id has a resource, both the full and the bare chatid rows are removed:
        // "room@conf/res" deletes rows for itself and for "room@conf".
        String ids = StringUtils.parseBareAddress(jabberid);//strip the resource part from jabberid
        String cond;
        String[] args;
        if (ids.isEmpty() || ids.equals(jabberid)) {
            cond = "chatid = ?";
            args = new String[]{String.valueOf(jabberid)};
        } else {
            cond = "chatid = ? or chatid = ?";
            args = new String[]{String.valueOf(jabberid), ids};
        }
        db.delete(dbHelper.RECENT, cond, args);
    }

    //Rooms
    public void insertRoom(ContentValues values) {
        db.insert(dbHelper.ROOMS, null, values);
    }

    public void updateRoom(String key, ContentValues values) {
        db.update(dbHelper.ROOMS, values, "key = ?", new String[]{String.valueOf(key)});
    }

    /**
     * Same update as updateRoom, but synchronized so that concurrent callers of this method write
     * one at a time.
     */
    public synchronized void updateLstMsgId(String key, ContentValues values) {
        db.update(dbHelper.ROOMS, values, "key = ?", new String[]{String.valueOf(key)});
    }

    public void deleteRoom(String key) {
        db.delete(dbHelper.ROOMS, "key = ?", new String[]{String.valueOf(key)});
    }

    public Cursor getAllRooms() {
        // Returns all columns of every room row, in no defined order.
        return getAllRooms(null);
    }

    public Cursor getAllRooms(String[] projection) {
        return db.query(dbHelper.ROOMS, projection, null, null, null, null, null);
    }

    public Cursor getAllRooms(String[] projection, String sortorder) {
        return db.query(dbHelper.ROOMS, projection, null, null, null, null, sortorder);
    }

    public Cursor getRoom(String key) {
        return getRoom(key, null);
    }

    public Cursor getRoom(String key, String[] projection) {
        return db.query(dbHelper.ROOMS, projection, "key = ?", new String[]{String.valueOf(key)}, null, null, null);
    }

    public Cursor getQueryRoom(String selection) {
        // selection is raw SQL; rows are sorted by name.
        return db.query(dbHelper.ROOMS, null, selection, null, null, null, "name");
    }

    //FileHash
    public void insertFileHash(ContentValues values) {
        db.insert(dbHelper.FILEHASH, null, values);
    }

    public String filePathFromHash(String hash) {
        String path = null;
        // Returns the stored path for a content hash, or null, so a file already on the device can
        // be reused.
        Cursor cursor = db.query(dbHelper.FILEHASH, column_filepath, "hash = ?", new String[]{String.valueOf(hash)}, null, null, null);
        if (cursor.moveToFirst())
            path = cursor.getString(0);
        cursor.close();
        return path;
    }

    //Delivered Table
    public void insertIntoDeliveredTable(ContentValues values) {
        db.insert(dbHelper.DELIVERED, null, values);
    }

    public int updateDeliveredTable(ContentValues values, String selection, String[] args) {
        return db.update(dbHelper.DELIVERED, values, selection, args);
    }

    public Cursor getMessageIdsFromDeliveredTable(String jabberid) {
        return db.query(dbHelper.DELIVERED, columns_deliveredMsgid, "jabberid = ?", new String[]{String.valueOf(jabberid)}, null, null, null);
    }

    public Cursor getFromDeliveredTable(String select, String[] where) {
        return db.query(dbHelper.DELIVERED, null, select, where, null, null, null);
    }

    public int deleteJabberidFromDeliveredTable(String jabberid) {
        int affectedCount = db.delete(dbHelper.DELIVERED, "jabberid = ?", new String[]{String.valueOf(jabberid)});
        // Logs how many delivered rows were removed for the jabberid before returning that count.
        app.printLog("DataBaseAdapter", "delete count " + affectedCount);
        return affectedCount;
    }

    public Cursor getDeliveredJabberids() {
        // One row per jabberid with its number of delivered records; the count is at index 1.
        return db.rawQuery("select jabberid,count(jabberid) from " + dbHelper.DELIVERED + " group by jabberid", null);
    }

    public int deleteMessageidFromDeliveredTable(String messageid) {
        return db.delete(dbHelper.DELIVERED, "messageid = ?", new String[]{messageid});
    }

    public void deleteAllDeliveredTable() {
        db.delete(dbHelper.DELIVERED, null, null);
    }

    /**
     * Store the last received message id in to db.
     * **/
    public synchronized void updateLastMessageid(String messageid) {
        // Writes only when the app allows it; the update targets the one row keyed
        // 'single@jabberid' and never inserts, so nothing is stored if that row does not exist.
        if (app.isEnableUpdateLastMessageid()) {
            values_messageids.clear();
            values_messageids.put("messageid", messageid);
            values_messageids.put("time", System.currentTimeMillis());
            db.update(dbHelper.MESSAGEIDS, values_messageids, "jabberid = 'single@jabberid'", null);

        }
    }

    /**
     * Resets the same fixed row to an empty id, stamping it with the current time.
     */
    private void clearLastMessageid() {
        values_messageids.clear();
        values_messageids.put("messageid", "");
        values_messageids.put("time", System.currentTimeMillis());
        db.update(dbHelper.MESSAGEIDS, values_messageids, "jabberid = 'single@jabberid'", null);
    }

    /*** Get the last received message id from db ***/
    public String lastMessageid() {
        String messageid = "";
        // Returns an empty string when the fixed row is absent.
        Cursor cursor = db.query(dbHelper.MESSAGEIDS, null, "jabberid = 'single@jabberid'", null, null, null, null);
        if (cursor.moveToFirst()) {
            messageid = cursor.getString(cursor.getColumnIndex("messageid"));
        }
        cursor.close();
        return messageid;
    }

    public long insertMessageStatus(ContentValues values) {
        boolean isNewMsgStatus = true;
        // Skips the insert when a row for the same message and user already exists: it returns 0
        // then, otherwise the new row id or -1 on failure.
        Cursor statusCursor = getMessageStatus(new String[]{"_id"}, "messageid = ? and userid = ?", new String[]{values.getAsString("messageid"), values.getAsString("userid")});
        if (statusCursor.getCount() > 0){
            isNewMsgStatus = false;
        }
        statusCursor.close();
        long rowId = 0;
        if(isNewMsgStatus)
            rowId = db.insert(dbHelper.MESSAGESTATUS, null, values);
        return rowId;
    }

    /**
     * saveStatusInfo stores the message status info into database.
     **/
    public void saveStatusInfo(String jabberId, String userId, String messageId, MessageStatus status, long time) {
        // Stores the status as its enum ordinal together with the given time; duplicates are
        // dropped by insertMessageStatus.
        ContentValues values = new ContentValues();
        values.put("jabberid", jabberId);
        values.put("userid", userId);
        values.put("messageid", messageId);
        values.put("messagestatus", status.ordinal());
        values.put("statustime", time);
        insertMessageStatus(values);
    }

    /**
     * returns the fetched message status
     * @param[in]projection - columns which should be fetched from the db
     * @param[in]selection - condition
     * @param[in]args - condition arguments
    **/
    public Cursor getMessageStatus(String[] projection, String selection, String[] args){
        return db.query(dbHelper.MESSAGESTATUS, projection, selection, args, null,null,null);
    }

    /**
     * returns the fetched message status
     * @param[in]projection - columns which should be fetched from the db
     * @param[in]selection - condition
     * @param[in]args - condition arguments
     * @param[in]sortBy - sort by column name
     * **/
    public Cursor getMessageStatus(String[] projection, String selection, String[] args, String sortBy){
        return db.query(dbHelper.MESSAGESTATUS, projection, selection, args, null,null, sortBy);
    }

    /**
     * deleteAllRecordsFromMessageStatus deletes all records from message status table.
     * @return int returns the number of rows deleted.
    **/
    public int deleteAllRecordsFromMessageStatus(){
        return db.delete(dbHelper.MESSAGESTATUS, null, null);
    }

    /**
     * delteRecordsFromMessageStatus deletes the fetched records from message status table.
     * @param[in]selection - Filter condition
     * @param[in]args - The values required for selection.
     * @return int returns the number of rows deleted.
     * **/
    public int delteRecordsFromMessageStatus(String selection, String[] args){
        return db.delete(dbHelper.MESSAGESTATUS, selection, args);
    }

    /**
     * updateAcknowledgedToIncomingMessage updates the ACKED status in to database for incoming messages.
     **/
    public int updateAcknowledgedToIncomingMessage(String messageId, int stausForChatType){
        // Sets ack to ACKNOWLEDGED on every row with the id, whatever its current value; the
        // chat-type argument does not affect the update.
        String where = "messageid = ?";
        String[] whereValues = {messageId};

        ContentValues values = new ContentValues();
        values.put("ack", Acknowledge.ACKNOWLEDGED.ordinal());

        return updateMessage(values, where, whereValues);
    }

    /**
     * updateAcknowledgedToOutgoingMessage updates the ACKED status in to database for outgoing messages.
     **/
    public int updateAcknowledgedToOutgoingMessage(String messageId, int stausForChatType) {
        // Only rows not already ACKNOWLEDGED are changed, so the returned count is 0 when the
        // message was acknowledged before.
        String where = "messageid = ? and ack != ?";
        String[] whereValues = {messageId, ""+Acknowledge.ACKNOWLEDGED.ordinal()};

        ContentValues values = new ContentValues();
        values.put("ack", Acknowledge.ACKNOWLEDGED.ordinal());

        return updateMessage(values, where, whereValues);
    }

    /**
     *  updateMessageToAcknowledge update the ACK status as required for outgoing messages.
     **/
    public int updateMessageToAcknowledge(String messageId) {
        // Marks the message as needing acknowledgement but never moves an ACKNOWLEDGED row back,
        // since those rows are excluded.
        String where = "messageid = ? and ack != ?";
        String[] whereValues = {messageId, ""+Acknowledge.ACKNOWLEDGED.ordinal()};

        ContentValues values = new ContentValues();
        values.put("ack", Acknowledge.ACKNOWLEDGE.ordinal());

        return updateMessage(values, where, whereValues);
    }



    /**
     * Insert a new entry to notes
     *
     * @param contentvalue
     * @return return long row id
     */
    public long insertEntry(ContentValues contentvalue) {
        // Returns the new notes row id, or -1 on failure.
        return db.insert(dbHelper.NOTES, null, contentvalue);
    }


    public int updateEntry(ContentValues contentvalue, String messageid) {
        // Updates every notes row with the messageid and returns the count.
        return db.update(dbHelper.NOTES, contentvalue, "messageid = ?", new String[]{messageid});
    }

    public boolean isContainsEntry(String messageid) {
        // Counts soft-deleted rows too.
        Cursor cursor = db.query(dbHelper.NOTES, null, "messageid = ?", new String[]{messageid}, null, null, null);
        boolean value = (cursor.getCount() > 0);
        cursor.close();
        return value;
    }

    public Cursor getLocalEntry() {
        // Entries with revision -1 that are not marked with userid "0"; getLocalSharedEntry
        // returns the ones that are.
        return db.query(dbHelper.NOTES, null, "revision = ? and userid != ?", new String[]{"-1", "0"}, null, null, null);
    }

    public Cursor getLocalSharedEntry() {
        return db.query(dbHelper.NOTES, null, "revision = ? and userid = ?", new String[]{"-1", "0"}, null, null, null);
    }

    public void deleteAllEntry() {
        // Clears both notes tables together.
        db.delete(dbHelper.NOTES, null, null);
        db.delete(dbHelper.NOTES_SHAREDUSERS, null, null);
    }

    public void deleteEntry(String messageid) {
        db.delete(dbHelper.NOTES, "messageid = ?", new String[]{messageid});
        // Also removes the entry's shared-user rows, which are keyed by the same messageid.
        deleteSharedUsers(messageid);
    }

    public Cursor getNotes(String messageid) {
        return db.query(dbHelper.NOTES, null, "messageid = ? and deleted = ?", new String[]{messageid, "0"}, null, null, null);
    }

    public Cursor getAllNotes() {
        // Non-deleted rows filtered on the type column, most recently modified first.
        return db.query(dbHelper.NOTES, null, "deleted = ? and " + Notes.COLUMN_TYPE + " = ?", new String[]{"0", ""}, null, null, "lastmodifieddate desc");
    }

    public Cursor getAllNotes(String[] projection) {
        return db.query(dbHelper.NOTES, projection, "deleted = ? and " + Notes.COLUMN_TYPE + " = ?", new String[]{"0", ""}, null, null, "lastmodifieddate desc");
    }

    public Cursor filterNotes(String search) {
        String search_first_word = search + "%";
        String search_next_word = "% " + search + "%";
        // Searches title and description by word prefix; the first pattern matches text at the
        // start and the second a word after a space. Newest rows by _id come first.
        return db.query(dbHelper.NOTES, null, "deleted = ? and " + Notes.COLUMN_TYPE + " = ? and (description like ? or description like ? or title like ? or title like ?)", new String[]{"0", "", search_first_word, search_next_word, search_first_word, search_next_word}, null, null, "_id desc");
    }

    public Cursor getAllActiveReminder() {
        // Reminders are the notes rows whose type is "R"; deleted ones are excluded.
        return db.query(dbHelper.NOTES, null, "deleted = ? and " + Notes.COLUMN_TYPE + " = ?", new String[]{"0", "R"}, null, null, null);
    }

    public Reminder getReminder(String messageid) {
        Reminder rem = null;
        // Finds the reminder whether or not it is deleted; returns null when none matches.
        Cursor reminder = db.query(dbHelper.NOTES, null, Entry.COLUMN_TYPE + " = ? and messageid = ?", new String[]{"R", messageid}, null, null, null);
        if (reminder.moveToFirst()) {
            rem = new Reminder(app, reminder);
        }
        reminder.close();
        return rem;
    }

    public Reminder getReminder(String moduleid, String moduletype) {
        Reminder rem = null;
        // Looks the reminder up by the module it belongs to instead of by its messageid, including
        // deleted rows.
        Cursor reminder = db.query(dbHelper.NOTES, null, Entry.COLUMN_TYPE + " = ? and " + Reminder.COLUMN_MODULEID + " = ? and " + Reminder.COLUMN_MODULETYPE + " = ?", new String[]{"R", moduleid, moduletype}, null, null, null);
        if (reminder.moveToFirst()) {
            rem = new Reminder(app, reminder);
        }
        reminder.close();
        return rem;
    }


    /**
     * get active reminder which was not deleted
     */
    public Reminder getActiveReminder(String messageid) {
        Reminder rem = null;
        // Same as getReminder(String) but skips deleted rows.
        Cursor reminder = db.query(dbHelper.NOTES, null, "deleted = ? and " + Entry.COLUMN_TYPE + " = ? and messageid = ?", new String[]{"0", "R", messageid}, null, null, null);
        if (reminder.moveToFirst()) {
            rem = new Reminder(app, reminder);
        }
        reminder.close();
        return rem;
    }

    public Reminder getActiveReminder(long moduleid, String moduletype) {
        Reminder rem = null;
        // The numeric module id is passed as text for binding.
        Cursor reminder = db.query(dbHelper.NOTES, null, "deleted = ? and " + Entry.COLUMN_TYPE + " = ? and " + Reminder.COLUMN_MODULEID + " = ? and " + Reminder.COLUMN_MODULETYPE + " = ? ", new String[]{"0", "R", "" + moduleid, moduletype}, null, null, null);
        if (reminder.moveToFirst()) {
            rem = new Reminder(app, reminder);
        }
        reminder.close();
        return rem;
    }


    /**
     * Insert a new entry to notes shared users
     *
     * @param contentvalue
     * @return return long row id
     */
    public long insertEntrySharedUsers(ContentValues contentvalue) {
        return db.insert(dbHelper.NOTES_SHAREDUSERS, null, contentvalue);
    }


    public int updateEntrySharedUsers(ContentValues contentvalue, String messageid) {
        return db.update(dbHelper.NOTES_SHAREDUSERS, contentvalue, "messageid = ?", new String[]{messageid});
    }

    public int updateEntrySharedUsers(ContentValues contentvalue, String messageid, String userid) {
        return db.update(dbHelper.NOTES_SHAREDUSERS, contentvalue, "userid = ? and messageid = ?", new String[]{userid, messageid});
    }

    public Cursor getNotesSharedUsers(String userid, String messageid) {
        // Rows for one user and entry, sorted by role.
        return db.query(dbHelper.NOTES_SHAREDUSERS, null, "userid = ? and messageid = ?", new String[]{userid, messageid}, null, null, "role");
    }

    public Cursor getEntrySharedUsers(String messageid) {
        return db.query(dbHelper.NOTES_SHAREDUSERS, null, "messageid = ?", new String[]{messageid}, null, null, null);
    }

    public String getEntrySharedUserRole(String messageid, String userid) {
        String role = "";
        // Returns an empty string when the user has no share row for the entry.
        Cursor cursor = db.query(dbHelper.NOTES_SHAREDUSERS, new String[]{"role"}, "userid = ? and messageid = ?", new String[]{userid, messageid}, null, null, null);
        if (cursor.moveToFirst()) {
            role = cursor.getString(0);
        }
        cursor.close();
        return role;
    }

    public int deleteNotesSharedUser(String messageid, String userid) {
        return db.delete(dbHelper.NOTES_SHAREDUSERS, "userid = ? and messageid = ?", new String[]{userid, messageid});
    }

    public int deleteEntrySharedInActiveUser(String messageid) {
        // Removes the entry's shared users whose active column is 0.
        return db.delete(dbHelper.NOTES_SHAREDUSERS, "messageid = ? and active = ?", new String[]{messageid, "0"});
    }

    public void deleteSharedUsers(String entryid) {
        db.delete(dbHelper.NOTES_SHAREDUSERS, "messageid = ?", new String[]{entryid});
    }

    public void fillLastMessageInfo(Chat chat) {

        //columns required to display the recent chats
        String[] projection = new String[]{
                "message",
                "status",
                "isyou",
                "time",
                "isleft",
                "title",
                "isunread",
                "messagetype",
                "_id",
                "messageid",
        };

        // Uses the newest non-deleted message of the chat; when it has none, the chat's message
        // info is left unchanged.
        Cursor lastMessage = getLastMessageDetail(chat.getChatId(), projection);

        if (lastMessage.moveToFirst()) {
            chat.messageInfo.setMessageid(lastMessage.getString(9));

            // Group and room rows pack several messages into one column, joined by
            // "code000split0", and each piece can end in "code000t" plus a time. With
            // "xcode000split0hicode000t123" the preview becomes "hi" and the time 123; a piece
            // without a time falls back to the row's time column.
            if (chat.getChatType() == ChatType.GROUP_CHAT || chat.getChatType() == ChatType.ROOM) {
                GroupChat groupChat = (GroupChat) chat;
                // The group's count is cleared before the preview is rebuilt.
                groupChat.clearCount();

                String lastMsg = lastMessage.getString(0);
                String[] msgDetails = lastMsg.split("code000split0");

                // The full packed text is kept as the message, while setLastMessage receives only
                // the last piece.
                chat.messageInfo.setMessage(lastMessage.getString(0));

                if (msgDetails.length > 0) {
                    String[] msgdetails = msgDetails[msgDetails.length - 1].split("code000t");
                    chat.messageInfo.setLastMessage(msgdetails[0]);
                    if (msgdetails.length > 1)
                        chat.messageInfo.setTime(Long.parseLong(msgdetails[1]));
                    else
                        chat.messageInfo.setTime(lastMessage.getLong(3));
                } else {
                    chat.messageInfo.setMessage(msgDetails[0]);
                    chat.messageInfo.setTime(lastMessage.getLong(3));
                }
                // Group previews always show DELIVERD_TO_SERVER instead of the row's own status.
                chat.messageInfo.setMessageStatus(MessageStatus.DELIVERD_TO_SERVER);

                // Chats the app recognises as desk chats get a fixed display name and the subject
                // the app stores for that chat id.
                if (app.isDeskChat(chat.getChatId())) {
                    chat.enableDeskChat();
                    chat.setName("Output Desk");
                    chat.setSubject(app.getSubjectFromDeskChatid(chat.getChatId()));
                }

            } else {
                // One-to-one rows use the message text, stored status and time as they are.
                chat.messageInfo.setMessage(lastMessage.getString(0));
                chat.messageInfo.setMessageStatus(MessageStatus.messageStatusFromValue(lastMessage.getShort(1)));
                chat.messageInfo.setTime(lastMessage.getLong(3));
            }

            // The remaining fields are read by index, in the order of the projection array above.
            chat.messageInfo.setIsYou(lastMessage.getShort(2) == 1);
            chat.messageInfo.setIsLeft(lastMessage.getShort(4) == 1);
            chat.messageInfo.setName(lastMessage.getString(5));

            chat.messageInfo.setIsUnread(lastMessage.getShort(6) == 1);

            chat.messageInfo.setType(MessageType.fromValue(lastMessage.getShort(7)));
            chat.messageInfo.setId(lastMessage.getLong(8));

        }

        lastMessage.close();

    }



    /* ****************MyGroup Table Handling*****************************/

    /*
    * Insert the MyGroup information to sqlite database.
    * **/
    public long insertMyGroup(ContentValues values){
        //Before insert the information check the group already inserted before if not insert the information to db.
        boolean groupAlreadyExist = isMyGroupThere(values.getAsInteger(MyGroup.C_SERVERGROUPID), values.getAsString(MyGroup.C_MYFAVORITEID));
        // Inserts only when no row has the same server group id and favourite id; an existing pair
        // returns 0 instead of a row id.
        if(!groupAlreadyExist) {
            return db.insert(MyGroup.TABLE_NAME, null, values);
        }
        return 0;
    }

    /**
     * Updates the existing MyGroup to db
     * **/
    public int updateMyGroup(ContentValues values, int serverGroupId, String memberFavoriteId){
        // Updates the row for one member of one server group and returns how many rows changed.
        String condition = MyGroup.C_SERVERGROUPID + " = ? and " + MyGroup.C_MYFAVORITEID + " = ?";
        String[] selectionArgs = {serverGroupId+"", memberFavoriteId};

        return db.update(MyGroup.TABLE_NAME, values, condition, selectionArgs);
    }

    /*
    * check whether the group is already exist in sqlite database or not.
    * @param serverGroupId - group id of server
    * @param memberFavoriteId - member in the group, whose details are checked.
    * */
    public boolean isMyGroupThere(int serverGroupId, String memberFavoriteId){
        final String condition = MyGroup.C_SERVERGROUPID + " = ? and " + MyGroup.C_MYFAVORITEID + " = ?";
        final String[] selectionArgs = {serverGroupId+"", memberFavoriteId};

        Cursor cursor = db.query(MyGroup.TABLE_NAME, new String[]{MyGroup.C_MYFAVORITEID}, condition, selectionArgs,null,null,null);

        // True when any row has this server group and member pair.
        boolean isGroupExist = (cursor.getCount() != 0) ? true: false;

        cursor.close();

        return isGroupExist;

    }
    /*
    * Get the myGroup information from db table.
    * **/
    public Cursor getMyGroup(){
        // Favourites first, then by custom group name.
        String sortOrder = MyGroup.C_FAVORITE + " desc," + MyGroup.C_CUSTOMGROUPNAME;
        return db.query(MyGroup.TABLE_NAME, null, null, null, null, null, sortOrder);
    }

    /*
    * Returns the MyGroup names, marked 1 where the given favorite id is a member and 0 otherwise.
    * @param name - favorite id of the member
    * */
    public Cursor getMyGroup(String name){
        // The first half returns the groups that contain the member, each with 1; the second
        // returns distinct group names that have rows for other members, each with 0. A group
        // holding this member and others therefore shows up in both halves.
        String selectQuery = "select " + MyGroup.C_CUSTOMGROUPNAME + ",1 from " + MyGroup.TABLE_NAME + " where "
                + MyGroup.C_MYFAVORITEID + " = ? union all select distinct(" + MyGroup.C_CUSTOMGROUPNAME + "),0 from "
                + MyGroup.TABLE_NAME + " where " + MyGroup.C_MYFAVORITEID + " != ?";

        return  db.rawQuery(selectQuery, new String[]{name, name});

    }

    /*
    * Get the queried myGroup information from db table.
    * @param[in] projection : columns that need to return
    * @param[in] selection :  condition - non fixed num of arguments
    * @param[in] selectionArgs : values for query selection
    * **/
    public Cursor getMyGroup(String[] projection, String selection, String[] selectionArgs){
        // Results are always sorted by custom group name.
        return db.query(MyGroup.TABLE_NAME, projection, selection, selectionArgs, null, null, MyGroup.C_CUSTOMGROUPNAME);
    }

    public int getMyServerGroupId(String name){
        int serverId = 0;

        final String condition = MyGroup.C_CUSTOMGROUPNAME + " = ?";
        final String[] selectionArgs = {name};

        // Returns the server id of the first group with this name, or 0 when none matches.
        Cursor cursor = db.query(MyGroup.TABLE_NAME, new String[]{MyGroup.C_SERVERGROUPID}, condition, selectionArgs, null, null, null,"1");

        if(cursor.moveToFirst()){
            serverId = cursor.getInt(0);
        }

        cursor.close();
        return serverId;
    }


    public Cursor getMyMemberFavoriteId(int serverGroupId, ChatType chatType){
        //projection parameters
        final String[] projection = {MyGroup.C_MYFAVORITEID};
        //selection parameter
        final String condition = MyGroup.C_SERVERGROUPID+"= ? and "+MyGroup.C_TYPE+" = ?";
        //selection args values
        final String[] selectionArgs = {serverGroupId+"", chatType.ordinal()+""};
        // Members of one server group with the given chat type; the type is compared as an enum
        // ordinal.
        return db.query(MyGroup.TABLE_NAME, projection,condition,
                selectionArgs,null,null,null);
    }

    /*
     * MyGroup - table deletion methods
    * **/
    public int deleteMyGroup(int serverGroupId){
        //delete parameter
        final String condition = MyGroup.C_SERVERGROUPID+"= ?";
        //delete parameter values
        final String[] selectionArgs = {serverGroupId+""};
        // Removes every member row of the server group.
        return db.delete(MyGroup.TABLE_NAME, condition, selectionArgs);
    }

    public int deleteMyGroup(String condition, String[] selectionArgs){
        return db.delete(MyGroup.TABLE_NAME, condition, selectionArgs);
    }

    public int deleteMyGroupMemberForChatType(int serverGroupId, ChatType chatType){
        final String clause = MyGroup.C_SERVERGROUPID+" = ? and "+MyGroup.C_TYPE+" = ?";
        final String[] selectionValues = {serverGroupId+"", chatType.ordinal()+""};
        // Removes only the rows of the server group with the given chat type.
        return deleteMyGroup(clause, selectionValues);
    }

    public int deleteMyMemberFromMyGroup(int serverGroupId, String jabberid){
        final String condition = MyGroup.C_SERVERGROUPID +" = ? and "+MyGroup.C_MYFAVORITEID+" = ?";

        final String[] selectionArgs = {serverGroupId+"", jabberid};
        // Removes one member, given by jabberid, from one server group.
        return db.delete(MyGroup.TABLE_NAME, condition, selectionArgs);
    }

    /******************** Handling the messageids of the log file *****************************/
   private ArrayList<String> list_logfilemessageids = new ArrayList<String>();
   /**
    * Loads the comma-separated ids saved by the app into a fresh list, replacing any earlier
    * contents.
    */
   public void loadLogFileMessageidsIntoCollection(){
       String logFileMsgids = app.getMessageidsFromLogFile();
       list_logfilemessageids = new ArrayList<String>(Arrays.asList(logFileMsgids.split(",")));//split the messageids based on comma
       // Removes one empty entry, for example the first piece of ",a1,b2", so the logged size
       // counts real ids; String.split already drops trailing empty pieces.
       list_logfilemessageids.remove(""); //remove the empty string from array list for provide the correct count
       Log.v("DataBaseAdapter","Messageids count "+list_logfilemessageids.size());
   }

    /**
     * Each successful check removes that id, so asking twice for the same id returns true and then
     * false.
     */
    public boolean isMessagidInLogFileCollection(String msgid){
        if(list_logfilemessageids.contains(msgid)){
            list_logfilemessageids.remove(msgid);//remove the element after check, for avoid the redundancy
            return true;
        }

        return false;
   }

    /**
     * Empties the in-memory list and the app's saved id string together, so a later load starts
     * empty.
     */
    public void resetLogFilemessageids(){
        list_logfilemessageids.clear();
        app.resetMessageidLogFile();//clear the saved string
    }

}
