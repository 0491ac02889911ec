package srimax.outputmessenger;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import chats.Chat;
import srp.livehelp.R;

public class Activity_Chat extends AppCompatActivity {

    private MyApplication app = null;
    private String jabberid = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        app = (MyApplication) getApplication();
        jabberid = getIntent().getStringExtra("srimax.outputmessenger.jabberid");
        Chat chat = jabberid == null ? null : app.getChat(jabberid);
        if (chat != null)
            ((TextView) findViewById(R.id.activity_chat_txtview_title)).setText(chat.getName());
    }

    @Override
    protected void onResume() {
        super.onResume();
        app.setActiveMember(jabberid);
    }

    @Override
    protected void onPause() {
        super.onPause();
        app.setActiveMember(null);
    }
}
