/*
 * Keeps the wall's users, posts and comments in the SQLite file outputwall.db and gives the models
 * narrow reads and writes over one writable connection opened at construction. createInstance must
 * run before getInstance, which otherwise returns null. Posts and comments are keyed by the
 * server's unique post_id and comment_id text, so saving one again replaces its row. Comments link
 * to posts only through that post_id text, so deletePost removes both.
 */
package database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import database.models.Comment;
import database.models.Post;
import database.models.User;

import srimax.outputmessenger.MyApplication;

/**
 * The wall's own database, separate from the messenger's DataBaseAdapter.
 */
public class DatabaseAdapter extends SQLiteOpenHelper {

    private static DatabaseAdapter databaseAdapter = null;
    private SQLiteDatabase db = null;

    private DatabaseAdapter(Context context) {
        super(context, "outputwall.db", null, 1);
        // Opening here runs onCreate when the file is new, so the tables exist before the first
        // query; every method then shares this handle.
        db = getWritableDatabase();
    }

    /**
     * Each call builds a new adapter and opens another connection, replacing the one getInstance
     * returns.
     */
    public static void createInstance(MyApplication myApplication) {
        databaseAdapter = new DatabaseAdapter(myApplication);
    }

    public static DatabaseAdapter getInstance() {
        return databaseAdapter;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Booleans are stored as integers 0 and 1, and the liked, ack and award_username columns
        // hold JSON array text. The unique text ids are what CONFLICT_REPLACE in savePost and
        // saveComment matches on.
        db.execSQL("CREATE TABLE " + User.TABLE_NAME + " (_id integer primary key autoincrement, user_id text unique, "
                + "group_name text, first_name text, uid text, user_role text, user_image text, email text)");
        db.execSQL("CREATE TABLE " + Post.TABLE_NAME + " (_id integer primary key autoincrement, post_id text unique, "
                + "post_type text, post_by text, name text, post_subject text, post_message text, post_date text, "
                + "post_content text, post_input text, attachments text, comments_count integer, like_count integer, "
                + "is_liked integer, liked text, is_voted integer, award_username text, ack_count integer, "
                + "is_acknowledge integer, ack text)");
        db.execSQL("CREATE TABLE " + Comment.TABLE_NAME + " (_id integer primary key autoincrement, comment_id text unique, "
                + "post_id text, name text, message text, created_by text, created_date text, is_liked integer, "
                + "like_count integer, liked text)");
    }

    /**
     * The helper is opened at version 1, so this runs only once that number is raised. Until then,
     * onCreate alone shapes the schema, and only on a new file.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public String getUserImage(String user_id) {
        Cursor cursor = db.query(User.TABLE_NAME, new String[]{User.USER_IMAGE}, User.USER_ID + " = ?",
                new String[]{user_id}, null, null, null);
        String image = "";
        // Gives "" both for an unknown user and for a NULL image, so callers can't tell the two
        // apart.
        if (cursor.moveToFirst() && !cursor.isNull(0))
            image = cursor.getString(0);
        cursor.close();
        return image;
    }

    public boolean isUser(String user_id) {
        Cursor cursor = db.query(User.TABLE_NAME, new String[]{User.USER_ID}, User.USER_ID + " = ?",
                new String[]{user_id}, null, null, null);
        // user_id is unique, so the count is 0 or 1.
        boolean isUser = cursor.getCount() != 0;
        cursor.close();
        return isUser;
    }

    public void updateUser(ContentValues values, String user_id) {
        db.update(User.TABLE_NAME, values, User.USER_ID + " = ?", new String[]{user_id});
    }

    /**
     * Plain insert. When the user_id already exists, the unique constraint makes
     * SQLiteDatabase.insert return -1 without throwing, so pair it with isUser and updateUser to
     * upsert.
     */
    public void insertUser(ContentValues values) {
        db.insert(User.TABLE_NAME, null, values);
    }

    public void savePost(ContentValues values) {
        // CONFLICT_REPLACE deletes any row with the same post_id and inserts a new one, so _id
        // changes and columns missing from values become NULL.
        db.insertWithOnConflict(Post.TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void deletePost(String post_id) {
        db.delete(Post.TABLE_NAME, "post_id = ?", new String[]{post_id});
        // The schema has no foreign keys to cascade, so comments are removed here by post_id.
        db.delete(Comment.TABLE_NAME, "post_id = ?", new String[]{post_id});
    }

    // post_by null: every user's posts
    public Cursor getPosts(String post_by) {
        if (post_by == null)
            return db.query(Post.TABLE_NAME, null, null, null, null, null, "post_date desc");
        return db.query(Post.TABLE_NAME, null, "post_by = ?", new String[]{post_by}, null, null, "post_date desc");
    }

    public void saveComment(ContentValues values) {
        db.insertWithOnConflict(Comment.TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void deleteComment(String comment_id) {
        db.delete(Comment.TABLE_NAME, "comment_id = ?", new String[]{comment_id});
    }

    /**
     * Oldest first by created_date text. The caller owns the returned cursor and must close it.
     */
    public Cursor getComments(String post_id) {
        return db.query(Comment.TABLE_NAME, null, "post_id = ?", new String[]{post_id}, null, null, "created_date");
    }

    /**
     * Empties all three tables but keeps them, so the adapter stays usable afterwards.
     */
    public void deleteAll() {
        db.delete(User.TABLE_NAME, null, null);
        db.delete(Post.TABLE_NAME, null, null);
        db.delete(Comment.TABLE_NAME, null, null);
    }
}
