package com.srimax.outputwall;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import adapters.CommentAdapter;
import adapters.PostAdapter;

import backend.AvatarLoader;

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
 * One user's wall: avatar, name and the user's posts, fetched from the wall server.
 */
public class Activity_WallUser extends AppCompatActivity implements PostCallback {

    private String userid = null;
    private DatabaseAdapter databaseAdapter = null;
    private PostAdapter postAdapter = null;
    private CommentAdapter commentAdapter = null;
    private String comments_postid = null;

    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            postAdapter.changeCursor(databaseAdapter.getPosts(userid));
            if (comments_postid != null)
                commentAdapter.changeCursor(databaseAdapter.getComments(comments_postid));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        userid = getIntent().getStringExtra("com.srimax.outputwall.userid");
        String displayname = getIntent().getStringExtra("com.srimax.outputwall.displayname");
        setTitle(displayname);
        databaseAdapter = DatabaseAdapter.getInstance();

        short padding = (short) getResources().getDimension(R.dimen.wall_value_8);
        short size = (short) getResources().getDimension(R.dimen.wall_value_45);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout header = new LinearLayout(this);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(padding, padding, padding, padding);
        ImageView imgview_avatar = new ImageView(this);
        header.addView(imgview_avatar, new LinearLayout.LayoutParams(size, size));
        AvatarLoader.getInstance().displayAvatar(userid, displayname, imgview_avatar);
        TextView txtview_name = new TextView(this);
        txtview_name.setPadding(padding, 0, 0, 0);
        txtview_name.setTextSize(18);
        txtview_name.setText(displayname);
        header.addView(txtview_name);
        layout.addView(header);

        postAdapter = new PostAdapter(this);
        postAdapter.setPostCallback(this);
        postAdapter.setAllowUserPost(false);
        ListView listView = new ListView(this);
        listView.setAdapter(postAdapter);
        layout.addView(listView);
        setContentView(layout);

        registerReceiver(refreshReceiver, new IntentFilter(Model.ACTION_REFRESH));
        postAdapter.changeCursor(databaseAdapter.getPosts(userid));
        Post.fetch(userid);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(refreshReceiver);
        postAdapter.changeCursor(null);
        super.onDestroy();
    }

    @Override
    public void showComments(String post_id) {
        comments_postid = post_id;
        commentAdapter = new CommentAdapter(this);
        commentAdapter.setPostCallback(this);
        commentAdapter.changeCursor(databaseAdapter.getComments(post_id));
        ListView listView = new ListView(this);
        listView.setAdapter(commentAdapter);
        new AlertDialog.Builder(this).setTitle("Comments").setView(listView)
                .setOnDismissListener(dialog -> {
                    comments_postid = null;
                    commentAdapter.changeCursor(null);
                }).show();
        Comment.fetch(post_id);
    }

    @Override
    public void showUsers(String users) {
        try {
            JSONArray array = new JSONArray(users);
            String[] names = new String[array.length()];
            for (int i = 0; i < names.length; i++)
                names[i] = array.getJSONObject(i).optString("name");
            new AlertDialog.Builder(this).setItems(names, null).show();
        } catch (JSONException je) {
            je.printStackTrace();
        }
    }

    @Override
    public void openAttachment(PostAttachments attachment) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(OutputWallConfig.getInstance().getAttachmentUrl(attachment.encrypt_key)),
                attachment.isVideo() ? "video/*" : "image/*");
        startActivity(intent);
    }
}
