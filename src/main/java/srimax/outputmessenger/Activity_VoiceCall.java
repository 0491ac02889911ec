package srimax.outputmessenger;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import srp.livehelp.R;

public class Activity_VoiceCall extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voicecall);
    }
}
