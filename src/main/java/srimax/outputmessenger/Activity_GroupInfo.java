/*
 * Shows a group chat's or room's members and lets the user mute, leave, rename, clear the photo,
 * change a member's role, remove members or add them. The list shows a copy of the chat's member
 * map, taken again on every refresh. Each server change goes through background(): a new thread
 * runs the Work, then the main thread reloads the name field and the list from the chat, whatever
 * the outcome. "GroupChatCount" and "Refresh Room list" broadcasts reload the list, and
 * "YouRemoved" toasts its reason and closes the screen. Controls that only rooms use are hidden
 * when isRoom is false.
 */
package srimax.outputmessenger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import adapters.GroupUsersAdapter;

import chats.GroupChat;
import chats.MemberInfo;
import chats.Role;

import java.util.LinkedHashMap;

import srp.livehelp.R;

/**
 * The info screen of a group chat or room: its members with their roles, mute and leave. A member
 * tapped in a group chat is removed from it; in a room, the owner and admins change the name,
 * photo, admins and members (through RoomHandler) and add members picked as New group picks them.
 * Closes with its message when we are removed.
 */
public class Activity_GroupInfo extends AppCompatActivity implements GroupChat.MemberCallback {

    private MyApplication app = null;
    private GroupChat chat = null;
    private GroupUsersAdapter adapter = null;
    private EditText edittext_name = null;

    /**
     * Any action other than "YouRemoved" simply reloads the member list.
     */
    private BroadcastReceiver receiver_refresh = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("YouRemoved".equals(intent.getAction())) {
                Toast.makeText(Activity_GroupInfo.this, intent.getStringExtra("srimax.outputmessenger.info"), Toast.LENGTH_LONG).show();
                finish();
                return;
            }
            refresh();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_groupinfo);
        app = (MyApplication) getApplication();
        String jabberid = getIntent().getStringExtra("srimax.outputmessenger.jabberid");
        // A loaded room is preferred; otherwise the known chat is cast to GroupChat.
        chat = app.getRoom(jabberid) != null ? app.getRoom(jabberid) : (GroupChat) app.getChat(jabberid);
        edittext_name = (EditText) findViewById(R.id.activity_groupinfo_edittext_name);
        edittext_name.setText(chat.getName());
        adapter = new GroupUsersAdapter(this);
        // A copy: the adapter sorts the map it is given in place, and the chat's own map changes on
        // the connection's thread.
        adapter.setItems(new LinkedHashMap<String, MemberInfo>(chat.getUsersCollection()));
        ListView listview = (ListView) findViewById(R.id.activity_groupinfo_listview);
        listview.setAdapter(adapter);
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped row's item is used as a key into the chat's current member map, not
                // into the copy the list shows.
                memberSelected(chat.getUsersCollection().get(adapter.getItem(position)));
            }
        });

        CheckBox checkbox_mute = (CheckBox) findViewById(R.id.activity_groupinfo_checkbox_mute);
        // Muted means the chat id is present in the "MutePrefs" preferences; toggling only sends
        // the mute message off the main thread and does not write these preferences here.
        checkbox_mute.setChecked(getSharedPreferences("MutePrefs", MODE_PRIVATE).contains(chat.getChatId()));
        checkbox_mute.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
                background(new Work() {
                    public boolean run() {
                        // The checkbox keeps its new state whatever this call returns.
                        return chat.sendMuteMessage(isChecked);
                    }
                });
            }
        });
        findViewById(R.id.activity_groupinfo_button_leave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The screen closes at once without waiting for the leave to finish.
                chat.leaveChat();
                finish();
            }
        });
        // Name, rename, clear photo and add members show only for rooms.
        int roomOnly = chat.isRoom() ? View.VISIBLE : View.GONE;
        edittext_name.setVisibility(roomOnly);
        findViewById(R.id.activity_groupinfo_button_rename).setVisibility(roomOnly);
        findViewById(R.id.activity_groupinfo_button_clearphoto).setVisibility(roomOnly);
        findViewById(R.id.activity_groupinfo_button_addmembers).setVisibility(roomOnly);
        findViewById(R.id.activity_groupinfo_button_addmembers).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The new-group fragment gets this chat's id and replaces the whole content; back
                // returns to the info screen.
                Bundle arguments = new Bundle();
                arguments.putString("srimax.outputmessenger.jabberid", chat.getChatId());
                Fragment_NewGroup fragment = new Fragment_NewGroup();
                fragment.setArguments(arguments);
                getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).addToBackStack(null).commit();
            }
        });
        findViewById(R.id.activity_groupinfo_button_rename).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The name is read and trimmed on the main thread before the worker thread starts.
                final String name = edittext_name.getText().toString().trim();
                background(new Work() {
                    public boolean run() {
                        return chat.setRoomName(name);
                    }
                });
            }
        });
        findViewById(R.id.activity_groupinfo_button_clearphoto).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                background(new Work() {
                    public boolean run() {
                        return chat.clearRoomPhoto();
                    }
                });
            }
        });

        // Member changes for group chats and rooms, and removal of ourselves, all arrive here.
        IntentFilter filter = new IntentFilter("GroupChatCount");
        filter.addAction("Refresh Room list");
        filter.addAction("YouRemoved");
        ContextCompat.registerReceiver(this, receiver_refresh, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set while the screen is visible and cleared in onPause.
        app.setActiveMember(chat.getChatId());
    }

    @Override
    protected void onPause() {
        super.onPause();
        app.setActiveMember(null);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(receiver_refresh);
        super.onDestroy();
    }

    private void refresh() {
        // A fresh copy each time, because the adapter sorts what it gets in place.
        adapter.setItems(new LinkedHashMap<String, MemberInfo>(chat.getUsersCollection()));
        adapter.notifyDataSetChanged();
    }

    /**
     * Group chats: the member is removed. Rooms: admin, member or removal.
     */
    private void memberSelected(final MemberInfo info) {
        // A group chat removes the member right away, without asking; the member's userid is
        // mapped to a jabberid through the database first.
        if (!chat.isRoom()) {
            final String jabberid = app.getDataBaseAdapter().getJabberid(info.userid);
            background(new Work() {
                public boolean run() {
                    GroupChat.removeUserFromChat(chat.getChatId(), jabberid);
                    return true;
                }
            });
            return;
        }
        // The item order matters: 0 makes an admin, 1 a member, 2 removes.
        String[] items = {getString(R.string.groupinfo_make_admin), getString(R.string.groupinfo_make_member), getString(R.string.groupinfo_remove)};
        new AlertDialog.Builder(this).setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Goes through the same MemberCallback methods that other callers use.
                if (which == 2)
                    removeMember(info);
                else
                    saveRole(info, which == 0 ? Role.ADMIN : Role.MEMBER);
            }
        }).show();
    }

    /**
     * Implements MemberCallback; the role is saved off the main thread and the list reloaded
     * after.
     */
    @Override
    public void saveRole(final MemberInfo info, final Role role) {
        background(new Work() {
            public boolean run() {
                return chat.saveMember(info, role);
            }
        });
    }

    @Override
    public void removeMember(final MemberInfo info) {
        background(new Work() {
            public boolean run() {
                return chat.removeMember(info);
            }
        });
    }

    /**
     * One server action; its boolean result is ignored by background.
     */
    private interface Work {
        boolean run();
    }

    /**
     * The server is asked off the main thread; the list follows on it.
     */
    private void background(final Work work) {
        // Every action starts its own thread, so two taps can run at once.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The Work runs before the UI update, so the update sees the chat as the action
                // left it.
                work.run();
                // The name field is reset to the chat's name, which discards any unsaved text in
                // it.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        edittext_name.setText(chat.getName());
                        refresh();
                    }
                });
            }
        }).start();
    }
}
