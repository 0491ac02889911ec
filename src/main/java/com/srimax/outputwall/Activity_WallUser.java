/*
 * Narrows the wall activity to a single user. It reads the user id and display name from intent
 * extras before the base onCreate runs, so the base query, fetch and posting rule all use that id.
 * It then puts a header row with the avatar and name above the base layout's content.
 */
package com.srimax.outputwall;

import android.os.Bundle;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import backend.AvatarLoader;

/**
 * One user's wall: avatar, name and the user's posts, fetched from the wall server.
 */
public class Activity_WallUser extends Activity_Wall {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must come before super.onCreate. Without it userid stays null, and the base class would
        // show everyone's posts and allow posting.
        userid = getIntent().getStringExtra("com.srimax.outputwall.userid");
        String displayname = getIntent().getStringExtra("com.srimax.outputwall.displayname");
        super.onCreate(savedInstanceState);
        // Replaces the generic wall title that the base onCreate set.
        setTitle(displayname);

        // Dimension values come back in pixels and are truncated to short for the padding and
        // layout calls.
        short padding = (short) getResources().getDimension(R.dimen.wall_value_8);
        short size = (short) getResources().getDimension(R.dimen.wall_value_45);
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
        // Index 0 puts the header above the list inside the inflated layout.
        layout.addView(header, 0);
    }
}
