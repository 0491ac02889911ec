package srimax.outputmessenger;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.HashMap;

import adapters.EditGroupMemberAdapter;
import chats.ChatType;
import database.DataBaseAdapter;
import database.messengermodel.MyGroup;
import srp.livehelp.R;

/**
 * Edits the members (users and rooms) of one of the user's own groups, named by the extra
 * srimax.outputmessenger.groupname; Save keeps them in the MyGroup table. A new name gets the next
 * free group id.
 */
public class Activity_MyGroup extends AppCompatActivity {

    private DataBaseAdapter dbAdapter = null;
    private String groupname = null;
    private int servergroupid = 0;
    private ArrayList<String> list_saved = new ArrayList<String>();
    private ArrayList<String> list_selected = new ArrayList<String>();
    /** member id (userid for users, jabberid for rooms) -> its chat type */
    private HashMap<String, ChatType> map_types = new HashMap<String, ChatType>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mygroup);
        dbAdapter = ((MyApplication) getApplication()).getDataBaseAdapter();
        groupname = getIntent().getStringExtra("srimax.outputmessenger.groupname");
        setTitle(groupname);
        servergroupid = dbAdapter.getMyServerGroupId(groupname);
        if (servergroupid == 0)
            servergroupid = nextGroupId();
        else
            readMembers();
        list_selected.addAll(list_saved);

        EditGroupMemberAdapter adapter = new EditGroupMemberAdapter(this);
        adapter.setList_selected(list_selected);
        adapter.setMembers(allMembers());
        ListView listview = (ListView) findViewById(R.id.activity_mygroup_listview);
        listview.setAdapter(adapter);
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ((EditGroupMemberAdapter.ViewHolder) view.getTag()).processSelection();
            }
        });
        findViewById(R.id.activity_mygroup_button_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
                finish();
            }
        });
    }

    private int nextGroupId() {
        int max = 0;
        Cursor cursor = dbAdapter.getMyGroup();
        while (cursor.moveToNext())
            max = Math.max(max, cursor.getInt(cursor.getColumnIndex(MyGroup.C_SERVERGROUPID)));
        cursor.close();
        return max + 1;
    }

    private void readMembers() {
        for (ChatType type : new ChatType[]{ChatType.SINGLE_CHAT, ChatType.ROOM}) {
            Cursor cursor = dbAdapter.getMyMemberFavoriteId(servergroupid, type);
            while (cursor.moveToNext())
                list_saved.add(cursor.getString(0));
            cursor.close();
        }
    }

    /**
     * Every user of the roster and every room can be a member.
     */
    private ArrayList<MyGroup.MyGroupMember> allMembers() {
        ArrayList<MyGroup.MyGroupMember> members = new ArrayList<MyGroup.MyGroupMember>();
        Cursor cursor = dbAdapter.getAllUsers(new String[]{"name", "jabberid"});
        while (cursor.moveToNext()) {
            MyGroup.MyGroupUserMember member = new MyGroup.MyGroupUserMember(cursor.getString(0), cursor.getString(1));
            map_types.put(member.userid, ChatType.SINGLE_CHAT);
            members.add(member);
        }
        cursor.close();
        cursor = dbAdapter.getAllRooms(new String[]{"name", "key"});
        while (cursor.moveToNext()) {
            map_types.put(cursor.getString(1), ChatType.ROOM);
            members.add(new MyGroup.MyGroupMember(cursor.getString(0), ChatType.ROOM, cursor.getString(1)));
        }
        cursor.close();
        return members;
    }

    private void save() {
        for (String memberid : list_saved)
            if (!list_selected.contains(memberid))
                dbAdapter.deleteMyMemberFromMyGroup(servergroupid, memberid);
        for (String memberid : list_selected) {
            if (list_saved.contains(memberid))
                continue;
            ContentValues values = new ContentValues();
            values.put(MyGroup.C_SERVERGROUPID, servergroupid);
            values.put(MyGroup.C_MYFAVORITEID, memberid);
            values.put(MyGroup.C_CUSTOMGROUPNAME, groupname);
            values.put(MyGroup.C_TYPE, map_types.get(memberid).ordinal());
            dbAdapter.insertMyGroup(values);
        }
    }
}
