/*
 * getName reads the display name afresh on each call, so a change to MyApplication's name shows at
 * once.
 */
package xmpp;

import srimax.outputmessenger.MyApplication;

/**
 * Our own identity as the chats see it. The display name has one source: MyApplication's
 * MyDisplayName, which mirrors the "displayname" preference.
 */
public class MyInfo {

    public static String getName() {
        return MyApplication.appInstance.getMyDisplayName();
    }
}
