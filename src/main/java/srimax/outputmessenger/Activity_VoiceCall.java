package srimax.outputmessenger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import outputcall.VoiceChat;
import srp.livehelp.R;

/**
 * The current call: who, its state, answer while it rings, and decline or hang up. The screen
 * closes when the call ends.
 */
public class Activity_VoiceCall extends AppCompatActivity implements View.OnClickListener {

    private TextView txtview_name = null,
                     txtview_state = null;
    private Button   button_answer = null,
                     button_end = null;

    private BroadcastReceiver receiver_state = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showCall();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voicecall);
        txtview_name = (TextView) findViewById(R.id.activity_voicecall_txtview_name);
        txtview_state = (TextView) findViewById(R.id.activity_voicecall_txtview_state);
        button_answer = (Button) findViewById(R.id.activity_voicecall_button_answer);
        button_end = (Button) findViewById(R.id.activity_voicecall_button_end);
        button_answer.setOnClickListener(this);
        button_end.setOnClickListener(this);
        ContextCompat.registerReceiver(this, receiver_state, new IntentFilter("VoiceCall State"), ContextCompat.RECEIVER_NOT_EXPORTED);
        showCall();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(receiver_state);
        super.onDestroy();
    }

    private void showCall() {
        VoiceChat call = VoiceChat.getCurrentCall();
        if (call == null) {
            finish();
            return;
        }
        txtview_name.setText(call.getChat().getName());
        boolean ringing = call.getState() == VoiceChat.State.RINGING;
        switch (call.getState()) {
            case CALLING:
                txtview_state.setText(R.string.ringing);
                break;
            case RINGING:
                txtview_state.setText(R.string.calling);
                break;
            default:
                txtview_state.setText(R.string.ongoing_call);
                break;
        }
        button_answer.setVisibility(ringing ? View.VISIBLE : View.GONE);
        button_end.setText(ringing ? R.string.decline : R.string.hang_up);
    }

    @Override
    public void onClick(View view) {
        VoiceChat call = VoiceChat.getCurrentCall();
        if (call == null)
            return;
        if (view == button_answer)
            call.answer();
        else if (call.getState() == VoiceChat.State.RINGING)
            call.decline();
        else
            call.hangup();
    }
}
