package srimax.outputmessenger;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;

import androidx.appcompat.app.AppCompatActivity;

import adapters.SearchAdapter;
import srp.livehelp.R;

/**
 * Searches users, rooms and messages as the user types (SearchAdapter, matches highlighted); a tap
 * opens that user's chat, that room, or the chat at that message.
 */
public class Activity_Search extends AppCompatActivity {

    private ExpandableListView listview = null;
    private SearchAdapter adapter = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        setTitle(R.string.search);
        listview = (ExpandableListView) findViewById(R.id.activity_search_listview);
        adapter = new SearchAdapter(this);
        listview.setAdapter(adapter);
        listview.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                openChild(adapter.getChild(groupPosition, childPosition), groupPosition);
                return true;
            }
        });
        ((EditText) findViewById(R.id.activity_search_edittext)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                adapter.setSearchString(s.toString().trim());
                adapter.refresh();
                for (int group = 0; group < adapter.getGroupCount(); group++)
                    listview.expandGroup(group);
            }
        });
    }

    /**
     * Group 0 holds Users rows, 1 Rooms rows (the room's key is its jid), 2 Messages rows.
     */
    private void openChild(Cursor cursor, int groupPosition) {
        Intent intent = new Intent(this, Activity_Chat.class);
        if (groupPosition == 0) {
            intent.putExtra("srimax.outputmessenger.jabberid", cursor.getString(cursor.getColumnIndex("jabberid")));
        } else if (groupPosition == 1) {
            intent.putExtra("srimax.outputmessenger.jabberid", cursor.getString(cursor.getColumnIndex("key")));
        } else {
            intent.putExtra("srimax.outputmessenger.jabberid", cursor.getString(cursor.getColumnIndex("jabberid")));
            intent.putExtra("srimax.outputmessenger.messageid", cursor.getString(cursor.getColumnIndex("messageid")));
        }
        startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        adapter.changeCursor(null);
        super.onDestroy();
    }
}
