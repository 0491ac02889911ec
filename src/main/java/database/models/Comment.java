/*
 * Represents one wall comment and moves it between the wall server's JSON, the local Comment table
 * and server actions. Server calls go through Model.request. fetch stores every comment of a post,
 * like and unlike store the comment the server sends back, and deleterequest removes the local row
 * only after the server replies. While a like or unlike runs, its comment_id sits in
 * likeCollection, which containsInLikeCollection exposes.
 */
package database.models;

import android.content.ContentValues;
import android.database.Cursor;

import config.OutputWallConfig;

import database.DatabaseAdapter;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Comment extends Model {

    public static final String TABLE_NAME = "Comment";

    // ids of comments with a like/unlike request still running
    private static final Set<String> likeCollection = Collections.synchronizedSet(new HashSet<String>());

    // the wall server answers with the comment as it now stands
    private static final Reply SAVE = new Reply() {
        @Override
        public void received(JSONObject reply) throws JSONException {
            // A fresh object per reply, so concurrent requests never share fields.
            Comment comment = new Comment();
            comment.bind(reply);
            comment.save();
        }
    };

    public String comment_id = "";
    public String post_id = "";
    public String name = "";
    public String message = "";
    public String created_by = "";
    public String created_date = "";
    public boolean is_liked;
    public int like_count;
    // JSON array of {"user_id", "name"}
    public String liked = "[]";

    public static Comment getInstance() {
        return new Comment();
    }

    public static boolean containsInLikeCollection(String comment_id) {
        return likeCollection.contains(comment_id);
    }

    /**
     * Stores each comment the server returns for post_id. Rows missing from the reply are left in
     * the table, since nothing here deletes them.
     */
    public static void fetch(String post_id) {
        request("comments", null, null, new Reply() {
            @Override
            public void received(JSONObject reply) throws JSONException {
                JSONArray comments = reply.getJSONArray("comments");
                for (int i = 0; i < comments.length(); i++)
                    SAVE.received(comments.getJSONObject(i));
            }
        }, "post_id", post_id);
    }

    @Override
    public void bind(Cursor cursor) {
        comment_id = cursor.getString(cursor.getColumnIndex("comment_id"));
        post_id = cursor.getString(cursor.getColumnIndex("post_id"));
        name = cursor.getString(cursor.getColumnIndex("name"));
        message = cursor.getString(cursor.getColumnIndex("message"));
        created_by = cursor.getString(cursor.getColumnIndex("created_by"));
        created_date = cursor.getString(cursor.getColumnIndex("created_date"));
        is_liked = cursor.getInt(cursor.getColumnIndex("is_liked")) == 1;
        like_count = cursor.getInt(cursor.getColumnIndex("like_count"));
        liked = cursor.getString(cursor.getColumnIndex("liked"));
    }

    @Override
    public void bind(JSONObject jsonObject) throws JSONException {
        // comment_id, post_id and created_by are required: a missing one throws JSONException,
        // which stops the reply inside request. The other fields fall back to "", false, 0 or
        // "[]".
        comment_id = jsonObject.getString("comment_id");
        post_id = jsonObject.getString("post_id");
        name = jsonObject.optString("name");
        message = jsonObject.optString("message");
        created_by = jsonObject.getString("created_by");
        created_date = jsonObject.optString("created_date");
        is_liked = jsonObject.optBoolean("is_liked");
        like_count = jsonObject.optInt("like_count");
        liked = jsonObject.optString("liked", "[]");
    }

    @Override
    public void save() {
        ContentValues values = new ContentValues();
        values.put("comment_id", comment_id);
        values.put("post_id", post_id);
        values.put("name", name);
        values.put("message", message);
        values.put("created_by", created_by);
        values.put("created_date", created_date);
        // The boolean is stored by SQLite as 1 or 0, which bind(Cursor) compares with 1.
        values.put("is_liked", is_liked);
        values.put("like_count", like_count);
        values.put("liked", liked);
        DatabaseAdapter.getInstance().saveComment(values);
    }

    @Override
    public void delete() {
        DatabaseAdapter.getInstance().deleteComment(comment_id);
    }

    @Override
    public void deleterequest() {
        // The local row goes only after an HTTP 200 reply. On any failure it stays, though the
        // refresh broadcast still fires.
        request("delete_comment", null, null, new Reply() {
            @Override
            public void received(JSONObject reply) {
                delete();
            }
        }, "comment_id", comment_id);
    }

    public String getCreatedDate() {
        return created_date;
    }

    public boolean permissionToDelete() {
        // True only when the comment's author matches the current wall user id.
        return created_by.equals(OutputWallConfig.getInstance().getUserid());
    }

    public void like() {
        // comment_id is the pending key, so repeat taps can be checked while this runs. The
        // server's reply replaces the stored comment, giving like_count and is_liked from the
        // server.
        request("like_comment", likeCollection, comment_id, SAVE, "comment_id", comment_id);
    }

    public void unlike() {
        request("unlike_comment", likeCollection, comment_id, SAVE, "comment_id", comment_id);
    }
}
