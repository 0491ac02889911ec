/*
 * A TimerTask that, when it runs, drops the app's download request for its hash and broadcasts a
 * refresh.
 */
package timertask;

import java.util.TimerTask;

import srimax.outputmessenger.MyApplication;

/**
 * Fires when the owner did not start sending a requested file in time: the request is dropped so
 * the row offers the download again.
 */
public class DownloadTimerTask extends TimerTask {

    private MyApplication app;
    private String hash;

    public DownloadTimerTask(MyApplication app, String hash) {
        this.app = app;
        this.hash = hash;
    }

    @Override
    public void run() {
        // The request is removed before the broadcast, so anything that refreshes already sees it
        // gone.
        app.removeDownloadRequest(hash);
        app.sendRefreshMessageBroadcast();
    }
}
