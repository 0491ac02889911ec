// Stand-in for the Jitsi Meet SDK (video conferences): the user shown in a conference.
package org.jitsi.meet.sdk;

public class JitsiMeetUserInfo {

    String displayName;

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }
}
