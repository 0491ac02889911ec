/*
 * A TimerTask that holds a chat key; when it runs, it removes that key from the app's chat ids and
 * broadcasts a refresh.
 */
package timertask;

import java.util.TimerTask;

import srimax.outputmessenger.MyApplication;

/**
 * Fires when a history request got no answer in time: the request is dropped so it can be asked
 * again, and the chat screen refreshes.
 */
public class LoadMessageTimerTask extends TimerTask {

    /**
     * Thirty seconds, in milliseconds.
     */
    public static final long INTERVEL = 30000L;

    private MyApplication app;
    private String key;

    public LoadMessageTimerTask(MyApplication app, String key) {
        this.app = app;
        this.key = key;
    }

    @Override
    public void run() {
        app.removeChatid(key);
        app.sendRefreshMessageBroadcast();
    }
}
