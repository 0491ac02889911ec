/*
 * Handles one-to-one file offers from peers and queues our own stored files for sending. An
 * incoming offer is stored once as a Messages row keyed by its stream id. Its filestatus is then
 * set to match the choice: accepted offers go to DownloadManager as an
 * IncomingFileTransferMonitor, and the rest are rejected. Outgoing files come from stored rows,
 * either one a peer asked for again or every offline one. Each becomes an
 * OutgoingFileTransferMonitor on the app's outgoing queue, and app.sendfiles() is called after
 * queueing.
 */
package xmpp.filetransfer;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.format.Formatter;

import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.filetransfer.FileTransferListener;
import org.jivesoftware.smackx.filetransfer.FileTransferRequest;

import java.io.File;

import chats.ChatLog;
import chats.ChatType;
import chats.FileStatus;
import chats.MessageType;
import chats.SingleChat;
import database.DataBaseAdapter;
import manager.DownloadManager;
import srimax.outputmessenger.MyApplication;

/**
 * One-to-one file offers and sends. An offer's stream id is the file's message id (hash) on both
 * sides. An offer is queued for download when the download setting accepts files or the user asked
 * for it; otherwise it is refused and its row offers "Download", which asks the owner to send it
 * again (mt 5, cmd 66).
 */
public class FileTransferHandler implements FileTransferListener {

    private MyApplication app;

    public FileTransferHandler(MyApplication app) {
        this.app = app;
    }

    @Override
    public void fileTransferRequest(FileTransferRequest request) {
        DataBaseAdapter dbAdapter = app.getDataBaseAdapter();
        String hash = request.getStreamID();
        SingleChat chat = app.getSingleChat(StringUtils.parseBareAddress(request.getRequestor()));
        // A repeated offer for a hash already stored keeps its row, so only the first offer
        // creates the row and posts the notification. The new row starts Waiting and is unread
        // unless the chat reads on arrival.
        if (!dbAdapter.isMessageThere(hash)) {
            chat.saveFileInfo(chat.getName(), request.getFileName(), app.getFullPathForFile(request.getFileName()),
                    Formatter.formatShortFileSize(app, request.getFileSize()), hash, System.currentTimeMillis(), true, !chat.isReadOnArrival(),
                    (short) FileStatus.Waiting.ordinal(), ChatLog.LOG_NONE, request.getDescription());
            chat.fileNotification();
        }
        ContentValues values = new ContentValues();
        // Only audio MIME types change the message type; other offers keep the type saveFileInfo
        // stored.
        if (request.getMimeType() != null && request.getMimeType().startsWith("audio/"))
            values.put("messagetype", MessageType.AUDIO.ordinal());
        // The row is Waiting before the queue may look at it.
        boolean accept = app.isAutoAccept() || app.isDownloadRequested(hash);
        values.put("filestatus", (accept ? FileStatus.Waiting : FileStatus.Canceled).ordinal());
        // The update matches by messageid, so it also sets the status of a row that existed before
        // this offer.
        dbAdapter.updateMessage(values, "messageid = ?", new String[]{hash});
        if (accept)
            DownloadManager.getInstance().addToQueue(new IncomingFileTransferMonitor(app, request, hash));
        else
            request.reject();
        app.sendRefreshMessageBroadcast();
        app.sendRefreshChatsBroadcast();
    }

    /**
     * The server passed on a peer's download request for one of our files: it is offered again.
     */
    public void sendRequestedFile(String requestor, String hash) {
        Cursor cursor = app.getDataBaseAdapter().getMessages(new String[]{"_id", "filepath", "fdescription"},
                "messageid = ? and isyou = 0", new String[]{hash});
        // Only our own sent rows (isyou = 0) match; an unknown hash queues nothing, but sendfiles
        // still runs.
        if (cursor.moveToFirst())
            queue(requestor, cursor.getLong(0), cursor.getString(1), cursor.getString(2), false);
        cursor.close();
        app.sendfiles();
    }

    /**
     * After sign-in: the one-to-one files stored while offline go out.
     */
    public void sendOfflineFiles() {
        Cursor cursor = app.getDataBaseAdapter().readSingleChatOfflineFiles(new String[]{"_id", "filepath", "fdescription", "jabberid"});
        // Each offline row goes to the jabberid stored with it and is marked offline, so its
        // monitor moves the row to Waiting when it starts.
        while (cursor.moveToNext())
            queue(cursor.getString(3), cursor.getLong(0), cursor.getString(1), cursor.getString(2), true);
        cursor.close();
        app.sendfiles();
    }

    private void queue(String jid, long rowid, String path, String fdescription, boolean offline) {
        // A null path becomes an empty File, which fails exists() and is skipped like a missing or
        // zero-length file.
        File file = new File(path == null ? "" : path);
        if (!file.exists() || file.length() == 0)
            return;
        OutgoingFileTransferMonitor monitor = new OutgoingFileTransferMonitor(app, file,
                app.filetransfermanager.createOutgoingFileTransfer(jid), false);
        // setPosition looks up the row's messageid and rebuilds the transfer with it as stream id,
        // so it has to run before the monitor is started.
        monitor.setPosition(rowid);
        monitor.setOffline(offline);
        monitor.setFdescription(fdescription == null ? "" : fdescription);
        monitor.setChatType(ChatType.SINGLE_CHAT);
        // The monitor is only queued here; the callers run app.sendfiles() after queueing.
        app.getOutGoingQueue().add(monitor);
    }
}
