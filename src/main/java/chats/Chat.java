/*
 * Every message or file row is built as ContentValues by messageValues or fileValues and passes
 * through store. store adds a header row for each new day, writes live rows at once or hands log
 * rows to the subclass through saveToBulkInsert, and keeps topmsgid and the messageInfo summary
 * current. Later edits rewrite a row by messageid, and continuations are appended into one merged
 * row with separators. Replies travel as JSON built by itemsToJsonString and read back by
 * parseJSonMessage. The constructor reads counts and the oldest row from the database.
 */
package chats;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.text.format.Formatter;

import database.DataBaseAdapter;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jivesoftware.smack.util.StringUtils;

import srimax.outputmessenger.MyApplication;

import xmpp.filetransfer.OutgoingFileTransferMonitor;

/**
 * State and Messages-table storage shared by single chats, group chats and rooms.
 */
public abstract class Chat {

    /**
     * Set by the chat screen while it shows this chat.
     */
    public interface ChatListener {
        void refreshlist();

        void refreshlist(Runnable runnable);

        void scrollTobottom();
    }

    /**
     * Joins the parts of a merged row in both message and messageids, so the nth text part matches
     * the nth id.
     */
    private static final String SPLIT = "code000split0";
    /**
     * Sits between a continuation's text and its epoch-millisecond time when that part came in a
     * later minute.
     */
    private static final String TIME_MARK = "code000t";
    /**
     * The leading space separates the text from SYMBOL_DELETE, which removeMessage puts in front.
     */
    private static final String REMOVED_TEXT = " This message has been removed.";
    /**
     * Has no zone and no milliseconds, so parent times in reply JSON keep whole seconds in the
     * device's default zone.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";

    protected MyApplication app;
    protected DataBaseAdapter dbAdapter;
    /**
     * Summary of the newest row for the chat list; store sets it, and the update methods patch it
     * when they touch the same messageid.
     */
    public MessageInfo messageInfo = new MessageInfo();
    public ChatListener listener = null;
    /**
     * Messageid of the oldest stored row; empty until the chat has one.
     */
    public String topmsgid = "";
    protected boolean mute = false;
    /**
     * These copy-on-write sets let writers on other threads add while the screen iterates a
     * snapshot.
     */
    protected final Set<String> unreadMsgids = new CopyOnWriteArraySet<String>();

    private final Set<String> ackmessageids = new CopyOnWriteArraySet<String>();
    private final Set<String> ackedmessageids = new CopyOnWriteArraySet<String>();
    private final Set<String> sentmessageids = new CopyOnWriteArraySet<String>();
    private String chatid;
    private String name;
    private String subject = null;
    private String typingMessage = "";
    private final ChatType chattype;
    private short unreadMessageCount, ackmessagecount;
    /**
     * bufferedHeaderDay is the midnight of the last header handed to saveToBulkInsert. Buffered
     * rows are not yet in the table, so isDateHeaderThere cannot see them.
     */
    private long toptime = 0, bufferedHeaderDay = 0;
    private boolean ackchat = false, chatFunctioning = true, newChat = false, typing = false;

    public Chat(MyApplication app, String chatid, ChatType chattype) {
        this.app = app;
        this.chatid = chatid;
        this.name = chatid;
        this.chattype = chattype;
        // Must be set before the reads below, which all go through it.
        this.dbAdapter = app.getDataBaseAdapter();
        dbAdapter.fillLastMessageInfo(this);
        unreadMessageCount = dbAdapter.getUnreadCount(chatid);
        // Single chats and all other chat types count pending acknowledgements with different
        // queries.
        ackmessagecount = chattype == ChatType.SINGLE_CHAT ? dbAdapter.getAckCount(chatid) : dbAdapter.getGroupAckCount(chatid);
        // Ordered by time ascending, so the first row is the oldest message; header rows and
        // deleted rows are skipped.
        Cursor cursor = dbAdapter.getMessages(new String[]{"messageid", "time"}, "jabberid = ? and deleted = 0 and messagetype != ?",
                new String[]{chatid, "" + MessageType.HEADER.ordinal()}, "time");
        if (cursor.moveToFirst()) {
            topmsgid = cursor.getString(0);
            toptime = cursor.getLong(1);
        }
        cursor.close();
    }

    public Chat(MyApplication app, String chatid, ChatType chattype, boolean taskChat) {
        this(app, chatid, chattype);
    }

    //----------------------------------------------------------------------

    protected abstract void saveToBulkInsert(ContentValues values);

    /**
     * Called by sendFile after the new row is written, whether or not a transfer was queued.
     */
    protected abstract void refresh();

    public abstract void fileNotification();

    public abstract boolean isSecuredChat();

    public abstract void enableSecureChat(boolean status);

    public abstract boolean requestLog();

    public abstract void muteChat(boolean status);

    public abstract void sendMessage(String message);

    public abstract void saveMessage(String message);

    public abstract void saveMessage(String message, String fullname, boolean isyou, boolean isleft, long time, String messageid,
                                     boolean isunread, ChatLog chatlog, boolean buzz, Acknowledge acknowledge);

    public abstract void saveMessage(String message, String fullname, boolean isyou, boolean isleft, long time, String messageid,
                                     boolean isunread, ChatLog chatlog, boolean buzz, String rid, Acknowledge acknowledge,
                                     boolean saveToRestore);

    public abstract void sendCallMessage(String message);

    public abstract void sendEditMessage(String messageid, String message, String rid);

    public abstract void editMessage(String messageid, String message, boolean isyou, ChatLog chatlog, String rid);

    public abstract void sendReplyMessage(String text, DataInfo dataInfo);

    public abstract void sendForwardMessage(String message);

    public abstract void sendForwardFileMessage(JSONObject message);

    public abstract void sendRemoveFile(String messageid);

    public abstract void sendBuzz();

    public abstract void sendTypingMessage();

    public abstract boolean sendMuteMessage(boolean mute);

    public abstract void sendDisplayedStatus();

    public abstract boolean sendAcknowledged(String packetId);

    public abstract Result sendDownloadRequest(String hash, String filename, String filedate, String rid, String fileid,
                                               String parentFileHash, String parentKey);

    public abstract void updateSentMessageidsToDisplayed();

    public abstract void requestStatusAvailable();

    public abstract boolean isTaskChat();

    public abstract boolean isOutputDesk();

    public abstract void enableDeskChat();

    public abstract void addStreamId(String messageid, int streamid);

    public abstract void removeStreamId(String messageid);

    public abstract void clearAllFileNotification();

    /**
     * After sign-in: single chats resend their LOCAL rows here; rooms and task chats through
     * GroupChat.sendLocalMessage.
     */
    public void retryPendingLocalMessages() {
    }

    /**
     * Only group chats queue edits received during a log replay.
     */
    public void updatePendingEditedMessage() {
    }

    //---------------------------------------------------------------------- identity and state

    public String getChatId() {
        return chatid;
    }

    public void setChatId(String chatid) {
        this.chatid = chatid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public ChatType getChatType() {
        return chattype;
    }

    public boolean isSingleChat() {
        return chattype == ChatType.SINGLE_CHAT;
    }

    public boolean isGroupChat() {
        return chattype == ChatType.GROUP_CHAT;
    }

    public boolean isRoom() {
        return chattype == ChatType.ROOM;
    }

    public boolean isAnnouncement() {
        return chattype == ChatType.ANNOUNCEMENT;
    }

    public boolean isActiveChat() {
        // equals is called on chatid, so a null active member gives false.
        return chatid.equals(app.getActiveMemeber());
    }

    /**
     * What arrives now is read at once: the chat's screen is open with the program in front.
     */
    public boolean isReadOnArrival() {
        return listener != null && app.isApplicationOpen();
    }

    public void setNewChat(boolean newChat) {
        this.newChat = newChat;
    }

    public boolean isAckchat() {
        return ackchat;
    }

    public void setAckchat(boolean ackchat) {
        this.ackchat = ackchat;
    }

    public boolean isChatFunctioning() {
        return chatFunctioning;
    }

    public void enableChatFunctioning() {
        chatFunctioning = true;
    }

    public void disableChatFunctioning() {
        chatFunctioning = false;
    }

    public boolean isTyping() {
        return typing;
    }

    /**
     * The chat screen shows the typing message while this is set; the "Typing" broadcast tells it which chat's.
     */
    public void setTyping(boolean typing) {
        this.typing = typing;
        // Broadcasts on every call, even when the flag did not change.
        app.sendBroadcast(new Intent("Typing").putExtra("srimax.outputmessenger.jabberid", getChatId()));
    }

    public String getTypingMessage() {
        return typingMessage;
    }

    public void setTypingMessage(String typingMessage) {
        this.typingMessage = typingMessage;
    }

    public MessageInfo getLastMessageInfo() {
        return messageInfo;
    }

    public long getLastMessageId() {
        // This is zero when the newest row went to the log buffer, because store records rowid 0
        // for those rows.
        return messageInfo.getId();
    }

    public Bitmap getBitmap() {
        return app.getBitmapFromMemCache(chatid);
    }

    /**
     * Takes the chat out of the recent chats.
     */
    public void leaveChat() {
        // The removal happens under the chatusers lock, and the refresh broadcast is sent after
        // the lock is released.
        synchronized (app.chatusers) {
            app.chatusers.remove(chatid);
        }
        app.sendRefreshChatsBroadcast();
    }

    //---------------------------------------------------------------------- counters and id sets

    public short getUnreadMessageCount() {
        return unreadMessageCount;
    }

    public void setUnreadMessageCount(short count) {
        unreadMessageCount = count;
    }

    public short getAckmessagecount() {
        return ackmessagecount;
    }

    public void setAckmessagecount(short count) {
        ackmessagecount = count;
    }

    public void addUnreadMessageid(String messageid) {
        unreadMsgids.add(messageid);
    }

    public boolean isContainsUnreadMessageid(String messageid) {
        return unreadMsgids.contains(messageid);
    }

    public void clearAllUnreadMessageid() {
        unreadMsgids.clear();
    }

    public void addAckmessageid(String messageid) {
        ackmessageids.add(messageid);
    }

    public boolean isConatinsAckmessageid(String messageid) {
        return ackmessageids.contains(messageid);
    }

    public void removeAckmessageid(String messageid) {
        ackmessageids.remove(messageid);
    }

    public void removeAckedmessageid(String key) {
        ackedmessageids.remove(key);
    }

    public String[] getAllAckedmessageidsAsArray() {
        return ackedmessageids.toArray(new String[0]);
    }

    public void addSentMessageid(String messageid) {
        sentmessageids.add(messageid);
    }

    public String[] getAllSentMessageid() {
        return sentmessageids.toArray(new String[0]);
    }

    public void removeAllSentMessageid() {
        sentmessageids.clear();
    }

    public void clearUnreadMessageInTable() {
        // Resets only the in-memory count; the ids in unreadMsgids stay until
        // clearAllUnreadMessageid is called.
        unreadMessageCount = 0;
        app.updateUnreadToRead(chatid);
    }

    public void saveMessageidToLog(String messageid) {
        app.addMessageidToLogFile(messageid);
    }

    public void updateMessageid(String messageid) {
        messageInfo.setLastMessageId(messageid);
    }

    public void updateLastMessageStatus(String messageid, MessageStatus status) {
        // Only the summary's own message carries a status here; messageid must not be null.
        if (messageid.equals(messageInfo.getMessageid()))
            messageInfo.setMessageStatus(status);
    }

    //---------------------------------------------------------------------- user feedback

    public void sendMessageBoxAlertToUser(String message) {
        Intent intent = new Intent("Show message");
        intent.putExtra("srimax.outputmessenger.msg", message);
        app.sendBroadcast(intent);
    }

    public void showEditMessageWarningInfo(boolean isRemove) {
        sendMessageBoxAlertToUser(isRemove ? "Unable to remove the message now. Please try again."
                : "Unable to edit the message now. Please try again.");
    }

    public void sendMessageFromMyDevice(boolean status) {
        app.messageSendFromCurrentDevice(status);
    }

    public void editedEvent(String messageid, String message, boolean isyou, ChatLog chatlog, String rid) {
        // A null edit text becomes an empty string before it reaches editMessage.
        editMessage(messageid, message == null ? "" : message, isyou, chatlog, rid);
    }

    public String encodeHtml(String text) {
        return TextUtils.htmlEncode(text);
    }

    /**
     * The text of a wire body, which encodeHtml made; in a reply's JSON (json set) a quote stays
     * escaped for the parser.
     */
    public static String decodeHtml(String body, boolean json) {
        // &amp; is replaced last so an escaped entity survives only once: &amp;lt; becomes &lt;,
        // not <. With json set, &quot; becomes a backslash and quote, so the result can sit inside
        // a JSON string.
        return body == null ? null : body.replace("&lt;", "<").replace("&gt;", ">").replace("&#39;", "'")
                .replace("&quot;", json ? "\\\"" : "\"").replace("&amp;", "&");
    }

    /**
     * Our acknowledgement of the peer's request is sent: the row is stored acknowledged and the request is done.
     */
    protected void acknowledged(String messageid) {
        // The row is updated before the pending request is dropped and the screen is told to
        // redraw without scrolling.
        dbAdapter.updateAcknowledgedToIncomingMessage(messageid, chattype.ordinal());
        app.removeAcknowledgedRequest(messageid);
        app.sendBroadcast(new Intent("Message Refresh not Scroll"));
    }

    //---------------------------------------------------------------------- files

    /**
     * Stores one of our files as a row and sends it; offline, the row stays Local until sign-in.
     */
    public String sendFile(String path, String fdescription) {
        File file = new File(path);
        // The ten-character random id becomes both messageid and messageids of the new row, and it
        // is returned to the caller.
        String messageid = StringUtils.randomString(10);
        // When signed in, the row starts as Waiting and a transfer is queued now; otherwise it
        // starts as Local and nothing is sent.
        boolean online = app.client != null && app.client.isAuthenticated();
        // The row is written before the monitor is built because setPosition needs its row id,
        // which is looked up by messageid.
        saveFileInfo("Me", file.getName(), path, Formatter.formatShortFileSize(app, file.length()), messageid,
                System.currentTimeMillis(), false, false, (short) (online ? FileStatus.Waiting : FileStatus.Local).ordinal(),
                ChatLog.LOG_NONE, fdescription);
        if (online) {
            OutgoingFileTransferMonitor monitor = new OutgoingFileTransferMonitor(app, file,
                    app.filetransfermanager.createOutgoingFileTransfer(chatid), false);
            monitor.setPosition(dbAdapter.getMessageRowId(messageid));
            monitor.setFdescription(fdescription);
            monitor.setChatType(chattype);
            app.getOutGoingQueue().add(monitor);
            app.sendfiles();
        }
        // Runs in both cases, so an offline file still appears in the list.
        refresh();
        return messageid;
    }

    /**
     * Sends one of our stored files again.
     */
    public Result retryToSendFile(String hash, String path, long rowid, MessageStatus status, String fdescription) {
        // Outcomes: FAILED_1 when not signed in, NONE when this hash already has a retry recorded,
        // FAILED_2 when the file is missing or empty, and otherwise SUCCESSFUL after queueing.
        if (app.client == null || !app.client.isAuthenticated())
            return Result.FAILED_1;
        if (app.isRetryRequested(hash))
            return Result.NONE;
        File file = new File(path);
        if (!file.exists() || file.length() == 0)
            return Result.FAILED_2;
        OutgoingFileTransferMonitor monitor = new OutgoingFileTransferMonitor(app, file,
                app.filetransfermanager.createOutgoingFileTransfer(chatid), true);
        monitor.setPosition(rowid);
        // A row still in Local status was never sent, and setOffline tells the monitor so.
        monitor.setOffline(status == MessageStatus.LOCAL);
        monitor.setFdescription(fdescription);
        monitor.setChatType(chattype);
        // Recorded before queueing, so a repeat call with the same hash returns NONE while the
        // hash stays recorded.
        app.addRetryRequest(hash);
        app.getOutGoingQueue().add(monitor);
        app.sendfiles();
        return Result.SUCCESSFUL;
    }

    public void saveFileInfo(String fullname, String filename, String filepath, String filesize, String messageid, long time,
                             boolean isyou, boolean isunread, short filestatus, ChatLog chatlog, String fdescription) {
        // Local file status maps to LOCAL; every other file status is stored as
        // DELIVERD_TO_SERVER.
        MessageStatus status = filestatus == FileStatus.Local.ordinal() ? MessageStatus.LOCAL : MessageStatus.DELIVERD_TO_SERVER;
        // This overload always shows the title.
        ContentValues cv = fileValues(fullname, filename, filepath, filesize, messageid, time, isyou, isunread, true,
                filestatus, status);
        cv.put("fdescription", fdescription);
        store(cv, chatlog);
    }

    public void saveFileInfo(String fullname, String filename, String filepath, String filesize, String messageid, long time,
                             boolean isyou, boolean isunread, boolean showtitle, short filestatus, ChatLog chatlog,
                             MessageStatus status, String ptitle, String pmessage, String rid, long ptime, String fileid,
                             String filehash, String parentkey) {
        ContentValues cv = fileValues(fullname, filename, filepath, filesize, messageid, time, isyou, isunread, showtitle,
                filestatus, status);
        // Reply parent columns: rid goes to pid, together with the parent's title, text and time.
        putParent(cv, ptitle, pmessage, rid, ptime);
        cv.put("fileid", fileid);
        cv.put("filehash", filehash);
        cv.put("parentkey", parentkey);
        store(cv, chatlog);
    }

    private ContentValues fileValues(String fullname, String filename, String filepath, String filesize, String messageid,
                                     long time, boolean isyou, boolean isunread, boolean showtitle, short filestatus,
                                     MessageStatus status) {
        // The file name is the row's message text; isleft and buzz are false, and no
        // acknowledgement is requested.
        ContentValues cv = messageValues(filename, fullname, time, MessageType.FILE, isyou, false, showtitle, messageid,
                isunread, (short) status.ordinal(), false, Acknowledge.NONE);
        cv.put("filepath", filepath);
        cv.put("filesize", filesize);
        cv.put("filestatus", filestatus);
        return cv;
    }

    //---------------------------------------------------------------------- Messages rows

    public void insertmessage(String message, String title, long time, boolean isyou, boolean isleft, boolean showtitle,
                              String messageid, boolean isunread, short status, boolean buzz, ChatLog chatlog,
                              Acknowledge acknowledge) {
        insertmessage(message, title, time, MessageType.MESSAGE, isyou, isleft, showtitle, messageid, isunread, status, buzz,
                chatlog, acknowledge);
    }

    public void insertmessage(String message, String title, long time, MessageType type, boolean isyou, boolean isleft,
                              boolean showtitle, String messageid, boolean isunread, short status, boolean buzz,
                              ChatLog chatlog, Acknowledge acknowledge) {
        store(messageValues(message, title, time, type, isyou, isleft, showtitle, messageid, isunread, status, buzz,
                acknowledge), chatlog);
    }

    public void insertReplyMessage(String message, String title, long time, boolean isyou, boolean isleft, boolean showtitle,
                                   String messageid, boolean isunread, short status, boolean buzz, ChatLog chatlog,
                                   MessageType type, String ptitle, String pmessage, String rid, long ptime,
                                   Acknowledge acknowledge, String fileid) {
        ContentValues cv = messageValues(message, title, time, type, isyou, isleft, showtitle, messageid, isunread, status,
                buzz, acknowledge);
        putParent(cv, ptitle, pmessage, rid, ptime);
        cv.put("fileid", fileid);
        store(cv, chatlog);
    }

    public void insertFileReplyMessage(String message, String title, long time, boolean isyou, boolean isleft,
                                       boolean showtitle, String messageid, boolean isunread, short status, boolean buzz,
                                       ChatLog chatlog, String ptitle, String filepath, String rid, long ptime,
                                       Acknowledge acknowledge) {
        ContentValues cv = messageValues(message, title, time, MessageType.FILE_REPLY, isyou, isleft, showtitle, messageid,
                isunread, status, buzz, acknowledge);
        // The file path is stored in the parentmessage column.
        putParent(cv, ptitle, filepath, rid, ptime);
        store(cv, chatlog);
    }

    private static void putParent(ContentValues cv, String ptitle, String pmessage, String rid, long ptime) {
        cv.put("pid", rid);
        cv.put("parenttitle", ptitle);
        cv.put("parentmessage", pmessage);
        cv.put("parenttime", ptime);
    }

    private ContentValues messageValues(String message, String title, long time, MessageType type, boolean isyou,
                                        boolean isleft, boolean showtitle, String messageid, boolean isunread, short status,
                                        boolean buzz, Acknowledge acknowledge) {
        boolean secure = isSecuredChat();
        // In a secured chat only plain messages become SECURE_MESSAGE; files, replies and other
        // types keep their type.
        if (secure && type == MessageType.MESSAGE)
            type = MessageType.SECURE_MESSAGE;
        ContentValues cv = new ContentValues();
        cv.put("jabberid", chatid);
        cv.put("title", title);
        cv.put("message", message);
        cv.put("messagetype", type.ordinal());
        cv.put("time", time);
        cv.put("isyou", isyou);
        cv.put("isleft", isleft);
        cv.put("showtitle", showtitle);
        cv.put("messageid", messageid);
        // messageids starts as the single id, and appendMessage extends it when continuations
        // merge into this row.
        cv.put("messageids", messageid);
        cv.put("isunread", isunread);
        cv.put("status", status);
        cv.put("buzz", buzz);
        cv.put("ack", acknowledge.ordinal());
        cv.put("chattype", chattype.ordinal());
        // room is a separate flag beside chattype, set from isRoom.
        cv.put("room", isRoom());
        cv.put("secure", secure);
        return cv;
    }

    /**
     * Live rows are written at once, log rows go to the subclass's buffer. A date header row is
     * added before the first row of each day.
     */
    private void store(ContentValues cv, ChatLog chatlog) {
        // cv must carry a time, because getAsLong returns null otherwise and unboxing it throws.
        long time = cv.getAsLong("time");
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        // Truncates to local midnight: any time on a day, say 14:30, maps to 00:00 of that day,
        // and that value keys the header.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        long day = calendar.getTimeInMillis();
        // A log row skips the header when its day was already buffered; otherwise the table is
        // asked. For two log rows on one day, the first buffers a header and sets
        // bufferedHeaderDay, and the second sees the same day and adds none.
        if (!(chatlog != ChatLog.LOG_NONE && day == bufferedHeaderDay) && !dbAdapter.isDateHeaderThere(day, chatid)) {
            ContentValues header = new ContentValues();
            header.put("jabberid", chatid);
            header.put("messagetype", MessageType.HEADER.ordinal());
            header.put("time", day);
            header.put("message", "");
            // One header id per day, so this key repeats only for the same midnight.
            header.put("messageid", "header" + day);
            header.put("chattype", chattype.ordinal());
            header.put("room", isRoom());
            // Live headers are inserted at once; log headers join the buffer ahead of their row.
            if (chatlog == ChatLog.LOG_NONE)
                dbAdapter.insertMessages(header);
            else {
                saveToBulkInsert(header);
                bufferedHeaderDay = day;
            }
        }

        // Stays 0 for buffered rows, which have no row id yet.
        long rowid = 0;
        if (chatlog == ChatLog.LOG_NONE)
            rowid = dbAdapter.insertMessages(cv);
        else
            saveToBulkInsert(cv);

        String messageid = cv.getAsString("messageid");
        // Tracks the oldest row seen: a row older than toptime, or the first row of an empty chat,
        // becomes the top.
        if (topmsgid.isEmpty() || time < toptime) {
            topmsgid = messageid;
            toptime = time;
        }
        // Older rows leave the summary alone. A row with an equal time replaces it, so the later
        // insert wins.
        if (time < messageInfo.getTime())
            return;
        // Read back from cv because messageValues may have turned MESSAGE into SECURE_MESSAGE.
        MessageType type = MessageType.values()[cv.getAsInteger("messagetype")];
        messageInfo.setId(rowid);
        messageInfo.setType(type);
        messageInfo.setMessage(cv.getAsString("message"));
        messageInfo.setName(cv.getAsString("title"));
        messageInfo.setTime(time);
        messageInfo.setIsYou(cv.getAsBoolean("isyou"));
        messageInfo.setIsLeft(cv.getAsBoolean("isleft"));
        messageInfo.setMessageid(messageid);
        messageInfo.setMessageIds(messageid);
        messageInfo.setIsUnread(cv.getAsBoolean("isunread"));
        messageInfo.setMessageStatus(MessageStatus.values()[cv.getAsInteger("status")]);
        messageInfo.setBuzz(cv.getAsBoolean("buzz"));
        messageInfo.setAcknowledge(Acknowledge.values()[cv.getAsInteger("ack")]);
        // Only FILE and AUDIO count as files in the summary; FILE_REPLY does not.
        messageInfo.setIsFile(type == MessageType.FILE || type == MessageType.AUDIO);
        messageInfo.setMessageMode(MessageMode.NORMAL);
    }

    /**
     * Rewrites the text and mode of the row with this messageid and returns how many rows changed.
     * The summary follows only when it shows that message.
     */
    public int updateMessage(String message, String messageid, short mode) {
        ContentValues cv = new ContentValues();
        cv.put("message", message);
        cv.put("mode", mode);
        int count = dbAdapter.updateMessageWithMessageid(messageid, cv);
        if (messageid.equals(messageInfo.getMessageid())) {
            messageInfo.setMessage(message);
            messageInfo.setMessageMode(MessageMode.fromShortValue(mode));
        }
        return count;
    }

    /**
     * Rewrites a merged row; part is the changed part, already in message.
     */
    public int updateMessage(String message, String messageid, String part, short mode) {
        return updateMessage(message, messageid, mode);
    }

    /**
     * Appends a continuation from the same minute to the merged row rowMessageid.
     */
    public void updateMessage(String message, String rowMessageid, boolean isunread, String messageid) {
        appendMessage(message, rowMessageid, isunread, messageid, 0);
    }

    /**
     * Appends a continuation from a later minute; the part carries its own time.
     */
    public void updateMessage(String message, String rowMessageid, long time, boolean isunread, String messageid) {
        // For the message hi at time 1000, the stored part is hi, then TIME_MARK, then 1000.
        appendMessage(message + TIME_MARK + time, rowMessageid, isunread, messageid, time);
    }

    private void appendMessage(String part, String rowMessageid, boolean isunread, String messageid, long time) {
        // Reads the current text and id list of the merged row; if no row has rowMessageid,
        // nothing changes.
        Cursor cursor = dbAdapter.getMessage(rowMessageid, new String[]{"message", "messageids"});
        if (cursor.moveToFirst()) {
            // A row without an id list starts the list from its own messageid.
            String messageids = cursor.getString(1) == null ? rowMessageid : cursor.getString(1);
            ContentValues cv = new ContentValues();
            // For example, row a holding hi gets part yo from id b, giving message hi SPLIT yo and
            // messageids a SPLIT b.
            cv.put("message", cursor.getString(0) + SPLIT + part);
            cv.put("messageids", messageids + SPLIT + messageid);
            // Only ever sets the unread flag; a read continuation leaves the row's flag as it was.
            if (isunread)
                cv.put("isunread", true);
            dbAdapter.updateMessageWithMessageid(rowMessageid, cv);
            if (rowMessageid.equals(messageInfo.getMessageid())) {
                messageInfo.setMessage(cv.getAsString("message"));
                messageInfo.setMessageIds(cv.getAsString("messageids"));
                messageInfo.setIsUnread(isunread);
                messageInfo.setLastMessageId(messageid);
                // time 0 marks a same-minute part, which keeps the summary's time.
                if (time != 0)
                    messageInfo.setTime(time);
            }
        }
        cursor.close();
    }

    /**
     * Keeps the row as a removed-message line; returns the number of rows changed.
     */
    public int removeMessage(String messageid) {
        // The row keeps its id and time; only its text and mode change, so it still appears in
        // place.
        return updateMessage(MyApplication.SYMBOL_DELETE + REMOVED_TEXT, messageid, (short) MessageMode.REMOVED.ordinal());
    }

    /**
     * A removed file row becomes a removed-message line.
     */
    public void removeFileMessage(String messageid) {
        ContentValues cv = new ContentValues();
        // The type changes first, so that once its text is replaced the row reads as a plain
        // message.
        cv.put("messagetype", MessageType.MESSAGE.ordinal());
        dbAdapter.updateMessageWithMessageid(messageid, cv);
        removeMessage(messageid);
        if (messageid.equals(messageInfo.getMessageid()))
            messageInfo.setIsFile(false);
    }

    //---------------------------------------------------------------------- reply JSON

    /**
     * Reads {"UsersMessages":[{"Displayname","Date","Message","IsFile",...}],"Message":text}. Date
     * comes back as epoch milliseconds. A body that is not such JSON is kept as the text.
     */
    public static HashMap<String, String> parseJSonMessage(String body) {
        HashMap<String, String> map = new HashMap<String, String>();
        try {
            JSONObject object = new JSONObject(body);
            // A body without UsersMessages, or with an empty array, throws here and falls to the
            // plain-text branch.
            JSONObject parent = object.getJSONArray("UsersMessages").getJSONObject(0);
            map.put("Message", object.optString("Message"));
            map.put("Displayname", parent.optString("Displayname"));
            map.put("ParentMessage", parent.optString("Message"));
            // IsFile defaults to 0 when the parent object lacks it.
            map.put("IsFile", parent.optString("IsFile", "0"));
            for (String key : new String[]{"FileID", "FileHash", "ParentKey"})
                map.put(key, parent.optString(key, object.optString(key, null)));
            String date = "0";
            try {
                // A missing or unparsable Date leaves 0.
                date = "" + new SimpleDateFormat(DATE_FORMAT, Locale.ENGLISH).parse(parent.optString("Date")).getTime();
            } catch (ParseException e) {
            }
            map.put("Date", date);
        } catch (JSONException e) {
            // The whole body becomes the reply text with empty parent fields, and no file keys are
            // set.
            map.put("Message", body);
            map.put("Displayname", "");
            map.put("ParentMessage", "");
            map.put("IsFile", "0");
            map.put("Date", "0");
        }
        return map;
    }

    /**
     * [Displayname, parent message, IsFile, parent time in ms, reply text] plus FileID when present.
     */
    public static ArrayList<String> parseMessage(String body) {
        HashMap<String, String> map = parseJSonMessage(body);
        ArrayList<String> items = new ArrayList<String>();
        items.add(map.get("Displayname"));
        items.add(map.get("ParentMessage"));
        items.add(map.get("IsFile"));
        items.add(map.get("Date"));
        items.add(map.get("Message"));
        // The list has six items only when a FileID was found.
        if (map.get("FileID") != null)
            items.add(map.get("FileID"));
        return items;
    }

    public static String itemsToJsonString(String pid, String pmessage, String ptitle, long ptime, boolean isFile,
                                           String message) {
        try {
            JSONObject parent = new JSONObject();
            parent.put("Displayname", ptitle);
            // Seconds precision: a ptime of 1500 ms is written as second 1 and parses back as
            // 1000.
            parent.put("Date", new SimpleDateFormat(DATE_FORMAT, Locale.ENGLISH).format(ptime));
            parent.put("Message", pmessage);
            parent.put("IsFile", isFile ? "1" : "0");
            JSONObject body = new JSONObject();
            // Wrapped in a one-element UsersMessages array, which is the shape parseJSonMessage
            // reads.
            body.put("UsersMessages", new JSONArray().put(parent));
            body.put("Message", message);
            return body.toString();
        } catch (JSONException e) {
            // On a JSON error the bare text is returned, and parseJSonMessage also accepts that
            // form.
            return message;
        }
    }
}
