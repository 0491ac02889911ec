/*
 * Activity that shows wall posts from the local database and keeps them current. onCreate binds
 * the post list to a database cursor, registers a receiver for Model.ACTION_REFRESH and calls
 * Post.fetch. Each refresh broadcast re-queries the posts and, while a comments dialog is open,
 * that post's comments. comments_postid links the receiver and the dialog: it is set when the
 * dialog opens and cleared on dismiss. Subclasses set userid before calling onCreate to narrow the
 * feed to one user.
 */
package com.srimax.outputwall;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import adapters.CommentAdapter;
import adapters.PostAdapter;

import callback.PostCallback;

import config.OutputWallConfig;

import database.DatabaseAdapter;
import database.models.Comment;
import database.models.Model;
import database.models.Post;
import database.models.PostAttachments;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The wall feed: every user's posts, fetched from the wall server. A header tap opens the author's
 * wall; the comment icon opens the post's comments, where a tap on one's own comment offers delete.
 */
public class Activity_Wall extends AppCompatActivity implements PostCallback {

    // whose posts are shown; null for every user's
    protected String userid = null;
    /**
     * Protected so subclasses can insert views, such as a header, above the list.
     */
    protected LinearLayout layout = null;
    protected PostAdapter postAdapter = null;
    private DatabaseAdapter databaseAdapter = null;
    private CommentAdapter commentAdapter = null;
    /**
     * Id of the post whose comments dialog is open, or null when none is open.
     */
    private String comments_postid = null;

    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Runs on the main thread, so requerying here updates the list directly.
            postAdapter.changeCursor(databaseAdapter.getPosts(userid));
            // Without this check, a refresh arriving after the dialog closed would push a new
            // cursor into the stale comment adapter.
            if (comments_postid != null)
                commentAdapter.changeCursor(databaseAdapter.getComments(comments_postid));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.wall);
        databaseAdapter = DatabaseAdapter.getInstance();
        layout = (LinearLayout) getLayoutInflater().inflate(R.layout.activity_wall, null);
        setContentView(layout);

        postAdapter = new PostAdapter(this);
        postAdapter.setPostCallback(this);
        // User posting is allowed only on the all-users feed, where userid is null.
        postAdapter.setAllowUserPost(userid == null);
        ListView listView = (ListView) findViewById(R.id.activity_wall_listview);
        listView.setAdapter(postAdapter);

        // Must stay paired with unregisterReceiver in onDestroy, or the activity leaks the
        // receiver.
        registerReceiver(refreshReceiver, new IntentFilter(Model.ACTION_REFRESH));
        // Local rows appear at once. Post.fetch then runs, and later refresh broadcasts replace
        // the cursor.
        postAdapter.changeCursor(databaseAdapter.getPosts(userid));
        Post.fetch(userid);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(refreshReceiver);
        // The adapter gets a null cursor because the list is going away.
        postAdapter.changeCursor(null);
        super.onDestroy();
    }

    @Override
    public void showComments(String post_id) {
        // Set before the dialog is built, so any refresh from now on also updates the comments.
        comments_postid = post_id;
        // A new adapter for each dialog; the field is reused for the receiver and the dismiss
        // handler.
        commentAdapter = new CommentAdapter(this);
        commentAdapter.setPostCallback(this);
        commentAdapter.changeCursor(databaseAdapter.getComments(post_id));
        ListView listView = new ListView(this);
        listView.setAdapter(commentAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ((CommentAdapter.ViewHolder) view.getTag()).showDeleteIcon();
            }
        });
        new AlertDialog.Builder(this).setTitle(R.string.wall_comments).setView(listView)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Cleared first, so the receiver stops touching the comment adapter before
                        // its cursor is dropped.
                        comments_postid = null;
                        commentAdapter.changeCursor(null);
                    }
                }).show();
        // Cached comments are already showing; the fetch follows once the dialog is up.
        Comment.fetch(post_id);
    }

    @Override
    public void showUsers(String users) {
        try {
            // Expects a JSON array of objects. For example, [{"name":"A"},{"name":"B"}] yields the
            // list A, B, and an entry with no name shows as an empty string.
            JSONArray array = new JSONArray(users);
            String[] names = new String[array.length()];
            for (int i = 0; i < names.length; i++)
                names[i] = array.getJSONObject(i).optString("name");
            // A read-only list: no click listener is set.
            new AlertDialog.Builder(this).setItems(names, null).show();
        } catch (JSONException je) {
            // For malformed text no dialog is shown; only the stack trace is printed.
            je.printStackTrace();
        }
    }

    @Override
    public void openAttachment(PostAttachments attachment) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The attachment's encrypt_key is turned into a URL by OutputWallConfig. The MIME type
        // tells the system viewer to treat it as a video or an image. If no installed app handles
        // it, startActivity throws ActivityNotFoundException.
        intent.setDataAndType(Uri.parse(OutputWallConfig.getInstance().getAttachmentUrl(attachment.encrypt_key)),
                attachment.isVideo() ? "video/*" : "image/*");
        startActivity(intent);
    }
}
