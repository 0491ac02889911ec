/*
 * Holds the MyGroup table's name, column names and create and clear helpers for the messenger
 * database, plus the member types used for group entries. A member carries a display name, chat
 * type and Jabber id. The user-member variant is fixed to single chat and derives its userid from
 * the Jabber id.
 */
package database.messengermodel;

import android.database.sqlite.SQLiteDatabase;

import chats.ChatType;

import org.jivesoftware.smack.util.StringUtils;

public class MyGroup {

    public static final String TABLE_NAME = "MyGroup";
    public static final String C_SERVERGROUPID = "servergroupid";
    public static final String C_MYFAVORITEID = "myfavoriteid";
    public static final String C_FAVORITE = "favorite";
    public static final String C_CUSTOMGROUPNAME = "customgroupname";
    public static final String C_TYPE = "type";

    public static void createTable(SQLiteDatabase db) {
        // IF NOT EXISTS lets this run on every open without failing; favorite starts at 0 when not
        // given.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (_id integer primary key autoincrement, "
                + C_SERVERGROUPID + " integer, " + C_MYFAVORITEID + " text, " + C_FAVORITE + " integer default 0, "
                + C_CUSTOMGROUPNAME + " text, " + C_TYPE + " integer)");
    }

    public static void deleteTable(SQLiteDatabase db) {
        // Removes every row but keeps the table.
        db.delete(TABLE_NAME, null, null);
    }

    public static class MyGroupMember {
        public String displayname;
        public ChatType chatType;
        public String jabberid;

        public MyGroupMember(String displayname, ChatType chatType, String jabberid) {
            this.displayname = displayname;
            this.chatType = chatType;
            this.jabberid = jabberid;
        }

        /**
         * Copies only the name and Jabber id, so the result is single-chat whatever this member's
         * chatType was.
         */
        public MyGroupUserMember convertToMyGroupUserMember() {
            return new MyGroupUserMember(displayname, jabberid);
        }
    }

    public static class MyGroupUserMember extends MyGroupMember {
        public String userid;

        public MyGroupUserMember(String displayname, String jabberid) {
            super(displayname, ChatType.SINGLE_CHAT, jabberid);
            // StringUtils.parseName takes the part before '@', so user7@host/res gives user7.
            this.userid = StringUtils.parseName(jabberid);
        }
    }
}
