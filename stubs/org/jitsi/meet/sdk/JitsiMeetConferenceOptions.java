// Stand-in for the Jitsi Meet SDK (video conferences): the server, room and user of a conference.
package org.jitsi.meet.sdk;

import java.net.URL;

public class JitsiMeetConferenceOptions {

    URL serverURL;
    String room;
    JitsiMeetUserInfo userInfo;
    boolean welcomePageEnabled;

    public static class Builder {

        private final JitsiMeetConferenceOptions options = new JitsiMeetConferenceOptions();

        public Builder setServerURL(URL serverURL) {
            options.serverURL = serverURL;
            return this;
        }

        public Builder setRoom(String room) {
            options.room = room;
            return this;
        }

        public Builder setUserInfo(JitsiMeetUserInfo userInfo) {
            options.userInfo = userInfo;
            return this;
        }

        public Builder setWelcomePageEnabled(boolean enabled) {
            options.welcomePageEnabled = enabled;
            return this;
        }

        public JitsiMeetConferenceOptions build() {
            // Returns the builder's own instance, so later setter calls still change options that
            // were already built; the SDK builds a separate object.
            return options;
        }
    }
}
