// Stand-in for the Jitsi Meet SDK (video conferences): a screen that shows the server and room it was given.
package org.jitsi.meet.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

public class JitsiMeetActivity extends Activity {

    public static void launch(Context context, JitsiMeetConferenceOptions options) {
        Intent intent = new Intent(context, JitsiMeetActivity.class);
        // Only the server and room travel in the intent, as strings. The SDK puts the whole
        // options object in the intent, so the user info and welcome-page flag are lost here.
        intent.putExtra("server", String.valueOf(options.serverURL));
        intent.putExtra("room", options.room);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This screen only shows the server and room as text and joins no conference, unlike the
        // SDK's activity, which opens the meeting.
        TextView txtview_conference = new TextView(this);
        txtview_conference.setText(getIntent().getStringExtra("server") + "\n" + getIntent().getStringExtra("room"));
        setContentView(txtview_conference);
    }
}
