/*
 * Builds the member picker for a group chat: a ListView of every user except oneself, with the
 * picked users mirrored as horizontal chips. Each pick keeps three collections in step: the
 * parallel selected_userids and selected_names lists, which the chip adapter is also given, and
 * the users adapter's selectedusers map from bare user id to full jabber id, which createGroup
 * sends. A second tap on a picked user and a removed chip both go through participantRemoved. With
 * a jabber id argument, the name field is hidden and the button adds members to that room instead
 * of making a new one.
 */
package srimax.outputmessenger;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.jivesoftware.smack.util.StringUtils;

import java.util.ArrayList;

import adapters.SelectedParticipantAdapter;
import adapters.UsersAdapter;
import chats.ChatType;
import chats.GroupChat;
import database.DataBaseAdapter;
import srp.livehelp.R;
import xmpp.MyInfo;

/**
 * A new group chat: the users picked from the list show as chips above it (removing a chip
 * unpicks the user); creating makes the group chat, joins it, invites the picked users and opens
 * the chat. Given a room's jabber id (the room info screen), the picked users are added to the
 * room's members instead.
 */
public class Fragment_NewGroup extends Fragment {

    /**
     * Implemented by an anonymous class in onCreateView; the argument is the bare user id, the
     * same key used in all three selection collections.
     */
    public interface MyGroupParticipantListener {
        void participantRemoved(String userid);
    }

    private MyApplication app = null;
    private DataBaseAdapter dbAdapter = null;
    private EditText edittext_name = null;
    private String room = null;
    private UsersAdapter adapter_users = null;
    private SelectedParticipantAdapter adapter_selected = null;
    /**
     * Parallel to selected_names: index i of both lists belongs to the same user, so they are
     * always added to and removed from together.
     */
    private final ArrayList<String> selected_userids = new ArrayList<String>();
    private final ArrayList<String> selected_names = new ArrayList<String>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_newgroup, container, false);
        app = (MyApplication) getActivity().getApplication();
        dbAdapter = app.getDataBaseAdapter();
        edittext_name = (EditText) view.findViewById(R.id.fragment_newgroup_edittext_name);
        // The argument holds a room jid when this screen adds members to an existing room; null
        // means a new group is being made.
        room = getArguments() == null ? null : getArguments().getString("srimax.outputmessenger.jabberid");
        if (room != null) {
            edittext_name.setVisibility(View.GONE);
            ((Button) view.findViewById(R.id.fragment_newgroup_button_create)).setText(R.string.groupinfo_add_members);
        }

        adapter_selected = new SelectedParticipantAdapter(getActivity());
        // The lists are handed over only here; every later change to them is followed by
        // notifyDataSetChanged on this adapter.
        adapter_selected.setParticipants(selected_userids, selected_names);
        adapter_selected.setParticipantListener(new MyGroupParticipantListener() {
            @Override
            public void participantRemoved(String userid) {
                Fragment_NewGroup.this.participantRemoved(userid);
            }
        });
        RecyclerView recyclerview = (RecyclerView) view.findViewById(R.id.fragment_newgroup_recyclerview_selected);
        recyclerview.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        recyclerview.setAdapter(adapter_selected);

        // Every user whose userid is not one's own, with the columns _id, jabberid and name; the
        // cursor stays with the adapter until onDestroyView replaces it with null.
        Cursor cursor = dbAdapter.getUsers(new String[]{"_id", "jabberid", "name"}, "userid != ?", new String[]{dbAdapter.myuserid});
        adapter_users = new UsersAdapter(getActivity(), cursor, false);
        ListView listview = (ListView) view.findViewById(R.id.fragment_newgroup_listview_users);
        listview.setAdapter(adapter_users);
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                UsersAdapter.ViewHolder holder = (UsersAdapter.ViewHolder) v.getTag();
                // holder.userid is a full jabber id, and parseName keeps the part before '@', e.g.
                // "u1@host" gives "u1", which is the key in every collection here.
                String userid = StringUtils.parseName(holder.userid);
                // Tapping a user who is already picked unpicks them, so the lists never hold the
                // same user twice.
                if (selected_userids.contains(userid)) {
                    participantRemoved(userid);
                    return;
                }
                // The map keeps the full jabber id next to the bare one; its values are the ids
                // that get the invitations.
                adapter_users.selectedusers.put(userid, holder.userid);
                selected_userids.add(userid);
                selected_names.add(holder.name);
                // Marks the newest chip, which is at index size - 1, e.g. 0 after the first pick.
                adapter_selected.setLastAddedPosition(selected_userids.size() - 1);
                adapter_selected.notifyDataSetChanged();
                adapter_users.notifyDataSetChanged();
            }
        });
        view.findViewById(R.id.fragment_newgroup_button_create).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createGroup();
            }
        });
        return view;
    }

    @Override
    public void onDestroyView() {
        // Detaches the cursor before the view goes; the next onCreateView queries a fresh one.
        adapter_users.changeCursor(null);
        super.onDestroyView();
    }

    /**
     * A chip removed (or a picked user tapped again) unpicks the user. The fragment cannot
     * implement its own nested interface, so the chips reach this through a listener.
     */
    public void participantRemoved(String userid) {
        // One index serves both parallel lists; an id that was never picked gives -1, and then
        // nothing changes.
        int index = selected_userids.indexOf(userid);
        if (index == -1)
            return;
        selected_userids.remove(index);
        selected_names.remove(index);
        adapter_users.selectedusers.remove(userid);
        // After a removal no chip is marked as just added.
        adapter_selected.setLastAddedPosition(-1);
        adapter_selected.notifyDataSetChanged();
        adapter_users.notifyDataSetChanged();
    }

    /**
     * The network work runs off the main thread; the chat opens once the invitations are out.
     */
    private void createGroup() {
        final String name = edittext_name.getText().toString().trim();
        // A copy of the map's full jabber ids, so the background thread works on a fixed list even
        // if the picks change on screen.
        final ArrayList<String> jabberids = new ArrayList<String>(adapter_users.selectedusers.values());
        final Activity activity = getActivity();
        // With no picks, or when not signed in, nothing happens and the screen stays open.
        if (jabberids.isEmpty() || !app.client.isAuthenticated())
            return;
        if (room != null) {
            // Adding to an existing room closes this screen at once; saveMember then runs on its
            // own thread, and nothing waits for it.
            getParentFragmentManager().popBackStack();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    app.getRoom(room).saveMember(jabberids);
                }
            }).start();
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                String chatid = dbAdapter.myuserid + System.currentTimeMillis() + "@conference." + app.client.getConnection().getServiceName();
                final GroupChat chat = app.getGroupChat(chatid);
                // A name left blank or made only of spaces is not saved, so the chat keeps its
                // default name.
                if (!name.isEmpty())
                    chat.saveName(name);
                // Joins under one's own display name first, then sends one invitation per picked
                // jabber id.
                chat.join(MyInfo.getName());
                for (String jabberid : jabberids)
                    chat.invite(jabberid);
                // Puts the new chat at the top of the recent chats before the chat screen opens.
                app.moveToFirst(chat);
                // The activity is started on the main thread, once the join and the invitations
                // have gone out.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(activity, Activity_Chat.class);
                        intent.putExtra("srimax.outputmessenger.jabberid", chat.getChatId());
                        intent.putExtra("srimax.outputmessenger.chattype", ChatType.GROUP_CHAT.ordinal());
                        activity.startActivity(intent);
                        // The fragment may have been detached while the thread ran, and
                        // getParentFragmentManager would then throw, so the back stack is popped
                        // only while it is added.
                        if (isAdded())
                            getParentFragmentManager().popBackStack();
                    }
                });
            }
        }).start();
    }
}
