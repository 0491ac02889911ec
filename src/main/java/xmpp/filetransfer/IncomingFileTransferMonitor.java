/*
 * Receives one offered file into the path of its Messages row. forceaccept does all the work on a
 * new thread: it rejects the offer if it was cancelled, otherwise accepts it and receives through
 * watch, then writes the end status and path with finish. Last, it reports to the download queue
 * through the callback. cancel can come from another thread at any point and is honoured before
 * accepting, after accepting or during the stream.
 */
package xmpp.filetransfer;

import android.content.ContentValues;
import android.database.Cursor;

import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.filetransfer.FileTransferRequest;
import org.jivesoftware.smackx.filetransfer.IncomingFileTransfer;

import java.io.File;

import chats.FileStatus;
import manager.DownloadCallback;
import srimax.outputmessenger.MyApplication;

/**
 * An offered file. Accepting receives it on its own thread into the path of its message row; the
 * end is reported to the download queue as Successful or Canceled, so the queue always moves on
 * (a cancel from the row releases the queue through DownloadManager.removeFromQueue instead).
 */
public class IncomingFileTransferMonitor extends FileTransferMonitor {

    private FileTransferRequest request;
    private IncomingFileTransfer transfer = null;
    private DownloadCallback callback = null;
    /**
     * Volatile because cancel() runs on a different thread from the one receiving.
     */
    private volatile boolean canceled = false;

    public IncomingFileTransferMonitor(MyApplication app, FileTransferRequest request, String hash) {
        super(app);
        this.request = request;
        this.hash = hash;
        // Looked up once here; the row must already exist, as FileTransferHandler creates it
        // before queueing.
        this.position = app.getDataBaseAdapter().getMessageRowId(hash);
    }

    public void setCallback(DownloadCallback callback) {
        this.callback = callback;
    }

    public void accept(boolean isSingleChat) {
        // Both entry points accept the same way.
        forceaccept();
    }

    public void forceaccept() {
        new Thread() {
            @Override
            public void run() {
                // The stored row's path wins over one built from the offered name, so a re-sent
                // file lands where its row already points.
                String path = app.getDataBaseAdapter().getFilePath(hash);
                if (path == null)
                    path = app.getFullPathForFile(request.getFileName());
                File file = new File(path);
                // Starts as Canceled, so a rejected offer or one cancelled during accept ends as
                // Canceled.
                FileStatus status = FileStatus.Canceled;
                try {
                    // Either way of cancelling, the flag or the row's status, rejects the offer
                    // before any stream is opened.
                    if (canceled || isCanceledInQueue())
                        request.reject();
                    else {
                        transfer = request.accept();
                        // A cancel that arrived while accept() was running skips receiving.
                        if (!canceled) {
                            transfer.recieveFile(file);
                            status = watch(transfer);
                        }
                    }
                } catch (XMPPException e) {
                    // A failed accept or receive start ends as Error, which the callback below
                    // still reports as Canceled.
                    status = FileStatus.Error;
                }
                ContentValues values = new ContentValues();
                // The path is written whatever the end status, so the row keeps the path the next
                // attempt uses.
                values.put("filepath", file.getAbsolutePath());
                finish(status, values);
                // A cancel from the row releases the queue itself (DownloadManager.removeFromQueue).
                if (callback != null && !canceled)
                    callback.downloadStatus(IncomingFileTransferMonitor.this,
                            status == FileStatus.Successful ? FileStatus.Successful : FileStatus.Canceled);
            }
        }.start();
    }

    /**
     * A row cancelled while its request waited in the queue has no monitor to cancel, only its status.
     */
    private boolean isCanceledInQueue() {
        Cursor cursor = app.getDataBaseAdapter().getMessages(new String[]{"filestatus"}, "messageid = ?", new String[]{hash});
        boolean canceledInQueue = cursor.moveToFirst() && cursor.getShort(0) == FileStatus.Canceled.ordinal();
        cursor.close();
        return canceledInQueue;
    }

    @Override
    public void cancel() {
        canceled = true;
        // transfer stays null until accept() returns; a cancel before that only sets the flag,
        // which forceaccept checks.
        if (transfer != null)
            transfer.cancel();
    }
}
