/*
 * Represents one wall post and moves it between server JSON, the local Post table and the server's
 * post actions. fetch stores the users and posts a reply carries. like, unlike, pollVote and
 * acknowledge each send one action and store, through SAVE, the post the server returns.
 * deleterequest drops the local post and its comments once the server answers. Three pending sets
 * record which post ids have a like, vote or acknowledgement request running, so the UI can block
 * repeats.
 */
package database.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import config.OutputWallConfig;

import database.DatabaseAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import util.Award;

public class Post extends Model {

    public static final String TABLE_NAME = "Post";

    // ids of posts with a like/unlike, vote or acknowledgement request still running
    private static final Set<String> likeCollection = Collections.synchronizedSet(new HashSet<String>());
    /**
     * Each kind of action has its own set, so a vote can run while a like on the same post is
     * pending.
     */
    private static final Set<String> voteCollection = Collections.synchronizedSet(new HashSet<String>());
    private static final Set<String> ackCollection = Collections.synchronizedSet(new HashSet<String>());

    // the wall server answers like, unlike, vote and acknowledge with the post as it now stands
    private static final Reply SAVE = new Reply() {
        @Override
        public void received(JSONObject reply) throws JSONException {
            // A fresh object per reply, so concurrent requests never share fields.
            Post post = new Post();
            post.bind(reply);
            post.save();
        }
    };

    public String post_id = "";
    public String post_type = "";
    public String post_by = "";
    public String name = "";
    public String post_subject = "";
    public String post_message = "";
    public String post_date = "";
    public String post_content = "";
    public String post_input = "";
    /**
     * Holds the attachments JSON array as text, or "" when the post has none; its column is named
     * attachments.
     */
    public String attchments = "";
    public int comments_count;
    public int like_count;
    public int ack_count;
    public boolean is_liked;
    public boolean is_voted;
    public boolean is_acknowledge;
    // JSON arrays of {"user_id", "name"}
    public String liked = "[]";
    public String ack = "[]";
    public String award_username = "[]";

    public static Post getInstance() {
        return new Post();
    }

    public static boolean containsInLike(String post_id) {
        return likeCollection.contains(post_id);
    }

    public static boolean containsInVoteCollection(String post_id) {
        return voteCollection.contains(post_id);
    }

    public static boolean containsInAck(String post_id) {
        return ackCollection.contains(post_id);
    }

    /**
     * Stores the posts of one user (post_by null: of every user), and the wall users the reply
     * names, from the wall server.
     */
    public static void fetch(String post_by) {
        // With post_by null, request leaves the key out of the body, so the server gets no user
        // filter.
        request("posts", null, null, new Reply() {
            @Override
            public void received(JSONObject reply) throws JSONException {
                // users is optional, and each entry is written through User.save before any post.
                JSONArray users = reply.optJSONArray("users");
                for (int i = 0; users != null && i < users.length(); i++) {
                    User user = User.getInstance();
                    user.bind(users.getJSONObject(i));
                    user.save();
                }
                // posts is required: without it getJSONArray throws after the users are already
                // stored, and no post is saved.
                JSONArray posts = reply.getJSONArray("posts");
                for (int i = 0; i < posts.length(); i++)
                    SAVE.received(posts.getJSONObject(i));
            }
        }, "post_by", post_by);
    }

    /**
     * Turns NULL columns into "", so calls on the fields such as trim in isSubjectEmpty or equals
     * in permissionToDelete don't meet null.
     */
    private static String text(Cursor cursor, String column) {
        String value = cursor.getString(cursor.getColumnIndex(column));
        return value == null ? "" : value;
    }

    private static int number(Cursor cursor, String column) {
        return cursor.getInt(cursor.getColumnIndex(column));
    }

    @Override
    public void bind(Cursor cursor) {
        post_id = text(cursor, "post_id");
        post_type = text(cursor, "post_type");
        post_by = text(cursor, "post_by");
        name = text(cursor, "name");
        post_subject = text(cursor, "post_subject");
        post_message = text(cursor, "post_message");
        post_date = text(cursor, "post_date");
        post_content = text(cursor, "post_content");
        post_input = text(cursor, "post_input");
        attchments = text(cursor, "attachments");
        comments_count = number(cursor, "comments_count");
        like_count = number(cursor, "like_count");
        ack_count = number(cursor, "ack_count");
        // The flags were stored as 1 or 0, so only 1 reads as true.
        is_liked = number(cursor, "is_liked") == 1;
        is_voted = number(cursor, "is_voted") == 1;
        is_acknowledge = number(cursor, "is_acknowledge") == 1;
        liked = text(cursor, "liked");
        ack = text(cursor, "ack");
        award_username = text(cursor, "award_username");
    }

    @Override
    public void bind(JSONObject jsonObject) throws JSONException {
        // post_id, post_type and post_by are required. A missing one throws, which in fetch stops
        // the remaining posts of the reply as well.
        post_id = jsonObject.getString("post_id");
        post_type = jsonObject.getString("post_type");
        post_by = jsonObject.getString("post_by");
        name = jsonObject.optString("name");
        post_subject = jsonObject.optString("post_subject");
        post_message = jsonObject.optString("post_message");
        post_date = jsonObject.optString("post_date");
        post_content = jsonObject.optString("post_content");
        post_input = jsonObject.optString("post_input");
        JSONArray attachments = jsonObject.optJSONArray("attachments");
        // A missing or empty array is stored as "", not "[]". For example, [] gives "" while
        // [{"file_name": ...}] keeps its JSON text.
        attchments = attachments == null || attachments.length() == 0 ? "" : attachments.toString();
        comments_count = jsonObject.optInt("comments_count");
        like_count = jsonObject.optInt("like_count");
        ack_count = jsonObject.optInt("ack_count");
        is_liked = jsonObject.optBoolean("is_liked");
        is_voted = jsonObject.optBoolean("is_voted");
        is_acknowledge = jsonObject.optBoolean("is_acknowledge");
        liked = jsonObject.optString("liked", "[]");
        ack = jsonObject.optString("ack", "[]");
        award_username = jsonObject.optString("award_username", "[]");
    }

    @Override
    public void save() {
        // Every column is written, since CONFLICT_REPLACE in savePost replaces the whole row.
        ContentValues values = new ContentValues();
        values.put("post_id", post_id);
        values.put("post_type", post_type);
        values.put("post_by", post_by);
        values.put("name", name);
        values.put("post_subject", post_subject);
        values.put("post_message", post_message);
        values.put("post_date", post_date);
        values.put("post_content", post_content);
        values.put("post_input", post_input);
        values.put("attachments", attchments);
        values.put("comments_count", comments_count);
        values.put("like_count", like_count);
        values.put("ack_count", ack_count);
        values.put("is_liked", is_liked);
        values.put("is_voted", is_voted);
        values.put("is_acknowledge", is_acknowledge);
        values.put("liked", liked);
        values.put("ack", ack);
        values.put("award_username", award_username);
        DatabaseAdapter.getInstance().savePost(values);
    }

    @Override
    public void delete() {
        DatabaseAdapter.getInstance().deletePost(post_id);
    }

    @Override
    public void deleterequest() {
        // Only after an HTTP 200 reply; deletePost then removes the post's comments too.
        request("delete_post", null, null, new Reply() {
            @Override
            public void received(JSONObject reply) {
                delete();
            }
        }, "post_id", post_id);
    }

    public String getPost_date() {
        return post_date;
    }

    public boolean isSubjectEmpty() {
        // trim makes a subject of only spaces count as empty.
        return post_subject.trim().isEmpty();
    }

    // post_content of an award post: {"award": "gold" | "silver" | "bronze"}
    public Award getAward() {
        // Unparsable post_content or a missing award key falls to the catch and gives an Award
        // built from empty text.
        try {
            return new Award(new JSONObject(post_content).getString("award"));
        } catch (JSONException je) {
            return new Award("");
        }
    }

    public boolean permissionToDelete() {
        // True only when the post's author matches the current wall user id.
        return post_by.equals(OutputWallConfig.getInstance().getUserid());
    }

    public void like() {
        // The server's reply replaces the stored post, so like_count and is_liked come from the
        // server rather than from a local change.
        request("like", likeCollection, post_id, SAVE, "post_id", post_id);
    }

    public void unlike() {
        request("unlike", likeCollection, post_id, SAVE, "post_id", post_id);
    }

    /**
     * A single-choice poll keeps every pick in the list, the latest first, so only that one is sent.
     */
    public void pollVote(ArrayList<String> answerids) {
        // By default every pick is sent comma-joined: [a3, a1] gives "a3,a1".
        String answers = TextUtils.join(",", answerids);
        try {
            String choice = new JSONObject(post_content).optString("multiple_choice");
            // multiple_choice "0" or "false" means single choice, so only the first pick goes:
            // [a3, a1] gives "a3". Any other value, a missing key or unparsable post_content keeps
            // the joined list. With single choice an empty list throws on the calling thread.
            if (choice.equals("0") || choice.equals("false"))
                answers = answerids.get(0);
        } catch (JSONException je) {
        }
        request("vote", voteCollection, post_id, SAVE, "post_id", post_id, "answers", answers);
    }

    public void acknowledge() {
        // Pending under ackCollection by post_id; the reply stores the updated ack_count and ack
        // list.
        request("acknowledge", ackCollection, post_id, SAVE, "post_id", post_id);
    }
}
