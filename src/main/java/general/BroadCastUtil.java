/*
 * Sends intents as global broadcasts through the application object, so callers need no Context of
 * their own.
 */
package general;

import android.content.Intent;

import srimax.outputmessenger.MyApplication;

public class BroadCastUtil {

    private static BroadCastUtil broadCastUtil = null;

    public static synchronized BroadCastUtil getInstance() {
        if (broadCastUtil == null)
            broadCastUtil = new BroadCastUtil();
        return broadCastUtil;
    }

    public void sendBroadCast(Intent intent) {
        MyApplication.appInstance.sendBroadcast(intent);
    }
}
