/*
 * Sends one of our files and records the result on its Messages row. setPosition must run before
 * start. It finds the row's messageid and rebuilds the Smack transfer so the stream id equals that
 * hash. start registers the monitor in app.filetransfers, sends on a new thread and waits in
 * watch. It then hands the end status to finish, marking the message delivered only on success.
 */
package xmpp.filetransfer;

import android.content.ContentValues;
import android.database.Cursor;

import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.filetransfer.FileTransferNegotiator;
import org.jivesoftware.smackx.filetransfer.OutgoingFileTransfer;

import java.io.File;

import chats.ChatType;
import chats.FileStatus;
import chats.MessageStatus;
import srimax.outputmessenger.MyApplication;

/**
 * Sends one of our files for the Messages row at the given position. A single-chat file reaches
 * the peer itself, so success marks it delivered; in group chats and rooms it reached the server.
 */
public class OutgoingFileTransferMonitor extends FileTransferMonitor {

    private File file;
    private OutgoingFileTransfer transfer;
    /**
     * When set, the retry request for this hash is removed once the send ends, whatever the
     * result.
     */
    private boolean retry;
    /**
     * Rows stored while offline are moved to Waiting when the send starts.
     */
    private boolean offline = false;
    private String fdescription = "";
    private ChatType chatType = ChatType.SINGLE_CHAT;

    public OutgoingFileTransferMonitor(MyApplication app, File file, OutgoingFileTransfer transfer, boolean retry) {
        super(app);
        this.file = file;
        this.transfer = transfer;
        this.retry = retry;
    }

    public void setPosition(long rowid) {
        this.position = rowid;
        // If no row has this id, hash stays null.
        Cursor cursor = app.getDataBaseAdapter().getMessages(new String[]{"messageid"}, "_id = ?", new String[]{String.valueOf(rowid)});
        if (cursor.moveToFirst())
            hash = cursor.getString(0);
        cursor.close();
        // The offer's stream id is the row's message id, so the peer files it under the same hash.
        transfer = new OutgoingFileTransfer(app.client.getUser(), transfer.getPeer(), hash,
                FileTransferNegotiator.getInstanceFor(app.client.getConnection())) {
        };
    }

    public void setOffline(boolean offline) {
        this.offline = offline;
    }

    public void setFdescription(String fdescription) {
        this.fdescription = fdescription;
    }

    public void setChatType(ChatType chatType) {
        this.chatType = chatType;
    }

    /**
     * Starts the transfer on its own thread. A row stored while offline leaves the Local state.
     */
    public void start() {
        synchronized (app.filetransfers) {
            // Registered under the hash before the thread starts; finish removes it.
            app.filetransfers.put(hash, this);
        }
        new Thread() {
            @Override
            public void run() {
                if (offline) {
                    ContentValues waiting = new ContentValues();
                    waiting.put("filestatus", FileStatus.Waiting.ordinal());
                    app.getDataBaseAdapter().updateMessage(waiting, "messageid = ?", new String[]{hash});
                }
                FileStatus status;
                try {
                    transfer.sendFile(file, fdescription);
                    status = watch(transfer);
                } catch (XMPPException e) {
                    status = FileStatus.Error;
                }
                ContentValues values = new ContentValues();
                // The message status changes only on success; other ends update filestatus alone.
                if (status == FileStatus.Successful)
                    values.put("status", (chatType == ChatType.SINGLE_CHAT ? MessageStatus.DELIVERD : MessageStatus.DELIVERD_TO_SERVER).ordinal());
                finish(status, values);
                if (retry)
                    app.removeRetryRequest(hash);
            }
        }.start();
    }

    @Override
    public void cancel() {
        // The cancel reaches the Smack transfer; watch then reports Canceled once its status reads
        // cancelled.
        transfer.cancel();
    }
}
