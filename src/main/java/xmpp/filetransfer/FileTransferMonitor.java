/*
 * Shared base for incoming and outgoing transfers. A subclass sets hash and position, runs watch
 * on its own worker thread to poll the Smack transfer until it is done, then passes the end status
 * to finish. Progress and end-of-transfer view changes are posted to the main looper. They touch
 * the attached holder only while its position equals this row's id, so a holder now showing
 * another row is left alone.
 */
package xmpp.filetransfer;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.jivesoftware.smackx.filetransfer.FileTransfer;

import adapters.MessageHistoryAdapter;
import chats.FileStatus;
import srimax.outputmessenger.MyApplication;

/**
 * Follows one file transfer for the Messages row whose messageid is the hash: progress goes to
 * the row's view while it shows that row, the end status to the row itself.
 */
public abstract class FileTransferMonitor {

    protected MyApplication app;
    protected String hash;
    /**
     * Row id (_id) of the Messages row, compared with the holder's position.
     */
    protected long position;
    /**
     * Last whole percent posted, 0 to 100.
     */
    private int progress = 0;
    private MessageHistoryAdapter.Holder holder = null;
    private Handler handler = new Handler(Looper.getMainLooper());

    protected FileTransferMonitor(MyApplication app) {
        this.app = app;
    }

    public String getHash() {
        return hash;
    }

    public int getProgress() {
        return progress;
    }

    public void setFileViewHolder(MessageHistoryAdapter.Holder holder) {
        this.holder = holder;
    }

    public abstract void cancel();

    /**
     * Blocks until the transfer is done, then gives its end status.
     */
    protected FileStatus watch(FileTransfer transfer) {
        // Polls every 300 ms and posts only when the whole percent changes: 0.514 gives 51, and
        // nothing more is posted until the value reaches 52.
        while (!transfer.isDone()) {
            int value = (int) (transfer.getProgress() * 100);
            if (value != progress) {
                progress = value;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The runnable reads the field when it runs, so it may show a newer value
                        // than the one that queued it.
                        if (holder != null && holder.position == position) {
                            holder.pbar.setIndefinite(false);
                            holder.pbar.setActualProgress(progress);
                        }
                    }
                });
            }
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                // An interrupt cancels the transfer, but the loop keeps polling until isDone
                // reports the end.
                transfer.cancel();
            }
        }
        // Every byte through is done: Smack 3.2.1's in-band stream can report the peer closing it
        // right after the last byte as an error.
        if (transfer.getStatus() == FileTransfer.Status.complete || transfer.getAmountWritten() == transfer.getFileSize())
            return FileStatus.Successful;
        // Any other end, such as error or refused, is reported as Error.
        if (transfer.getStatus() == FileTransfer.Status.cancelled)
            return FileStatus.Canceled;
        return FileStatus.Error;
    }

    protected void finish(FileStatus status, ContentValues values) {
        // Locked on the same map that OutgoingFileTransferMonitor.start locks to add the monitor.
        synchronized (app.filetransfers) {
            app.filetransfers.remove(hash);
        }
        values.put("filestatus", status.ordinal());
        app.getDataBaseAdapter().updateMessage(values, "messageid = ?", new String[]{hash});
        // The row's file path is read again after the status write and its thumbnail is dropped.
        app.removeThumbnail(app.getDataBaseAdapter().getFilePath(hash));
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (holder != null && holder.position == position)
                    holder.deactivate();
            }
        });
        app.sendBroadcast(new Intent("Message Refresh not Scroll"));
    }
}
