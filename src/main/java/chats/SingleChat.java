/*
 * Runs a one-to-one chat over an XMPP connection: it sends, stores and updates messages and tracks
 * their delivery state. The send paths build a Smack Message, record it locally through the
 * saveMessage family, and then send it through the Smack chat sc, or write an offline row when
 * there is no usable connection. Each save picks a status and decides whether the message starts a
 * new visual group by comparing minute and side with messageInfo. Live messages then update the
 * last-message bookkeeping and refresh listeners; history messages are only counted. State shared
 * across calls includes the static bulk-insert buffer, the reused values_offlinemessage, msgstatus
 * and the reused intents.
 */
package chats;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;

import conversationtone.ConversationTone;

import general.RequestTimer;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import notification.OutputNotification;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.packet.MessageEvent;
import org.jivesoftware.smackx.packet.VCard;
import org.jivesoftware.smackx.packet.VCardListener;
import org.json.JSONArray;
import org.json.JSONObject;

import srimax.outputmessenger.MyApplication;

import srp.livehelp.R;

import timertask.DownloadTimerTask;
import timertask.LoadMessageTimerTask;

import xmpp.MyInfo;
import xmpp.log.LogFinished;
import xmpp.vcard.UserVCard;
import xmpp.vcard.UserVCardListener;

/**
 * Adds one-to-one behaviour on top of Chat. The UserVCardListener callbacks are left empty;
 * profile data is fetched through requestInfo's own VCardListener instead.
 */
public class SingleChat extends Chat implements UserVCardListener {

    /**
     * Can be null after the second and third constructors; sendMessage, sendCallMessage,
     * sendEditCommand and sendForwardMessage fill it from app.getSmackChat(jabberid) before use.
     */
    private org.jivesoftware.smack.Chat sc;
    private ChatMode chatmode = null;
    /**
     * True while the contact is online. Besides display, it picks DELIVERD versus
     * DELIVERD_TO_SERVER for history status and gates secure chat, buzz, typing packets and peer
     * downloads when files are not kept on the server.
     */
    private boolean presencetype = false;
    private int networkid;
    /**
     * ismychat switches refresh from per-chat listener handling to a single app-wide refresh
     * broadcast.
     */
    private boolean denied = false, ismychat = false, infofilled;
    private String mode = "", mobileNumber = "";
    /**
     * message holds the last packet built by sendMessage; msg_buzz is set only for the length of a
     * buzz send and reset to null once it succeeds.
     */
    private Message message = null, msg_buzz = null;
    /**
     * The status values cache enum ordinals once in init. msgstatus is scratch state that every
     * save overwrites just before its insert call.
     */
    private short status_local, status_delivered, status_displayed, status_none, msgstatus, status_deliveredToClient;
    /**
     * Reused for every offline row and cleared before each use, so keys from a previous row never
     * carry over.
     */
    private ContentValues values_offlinemessage = null;
    /**
     * Static, so all SingleChat instances share one buffer of rows waiting for bulk insertion;
     * every access locks the list object itself.
     */
    private static ArrayList<ContentValues> list_contentvalues = new ArrayList<ContentValues>();
    private String jabberid = null;
    private boolean securedChat = false;
    /**
     * intent_status carries the chat id for the displayed-status broadcast; intent is reused for
     * the "Show message" and "Securemode" broadcasts, so its extras persist between uses.
     */
    private Intent intent_status, intent = null;
    /**
     * History message counters, incoming in log_inm and outgoing in log_outm; as shorts they wrap
     * past 32767.
     */
    private short log_inm = 0, log_outm = 0;


    //----------------------------------------------------------------------

    public SingleChat(MyApplication app, String jabberid, org.jivesoftware.smack.Chat smackchat, boolean taskChat) {
        // Passes SINGLE_CHAT to the base class; init runs only after the fields are set because it
        // reads getChatId.
        super(app, jabberid, ChatType.SINGLE_CHAT, taskChat);
        this.sc = smackchat;
        this.jabberid = jabberid;
        chatmode = ChatMode.CHAT;
        setName(this.jabberid);
        init();
        // A pending secure-chat flag in app.schat_ids is consumed once: first the full jabber id
        // is checked, then the user part. For "alice@host/res", StringUtils.parseName gives
        // "alice", so an entry under either form enables secure mode and is removed.
        if (app.schat_ids.contains(jabberid)) {
            setSecureChatEnabled(true);
            app.schat_ids.remove(jabberid);
        } else {
            String userid = StringUtils.parseName(jabberid);
            if (app.schat_ids.contains(userid)) {
                setSecureChatEnabled(true);
                app.schat_ids.remove(userid);
            }
        }
    }

    /**
     * Leaves sc null until setSmackChat or a lazy lookup, and skips the schat_ids check.
     */
    public SingleChat(MyApplication app, String jabberid, boolean taskChat) {
        super(app, jabberid, ChatType.SINGLE_CHAT, taskChat);
        chatmode = ChatMode.CHAT;
        this.jabberid = jabberid;
        setName(this.jabberid);
        init();
    }

    /**
     * Lets callers pass a different ChatType to the base while keeping single-chat behaviour.
     */
    public SingleChat(MyApplication app, String jabberid, ChatType chattype, boolean taskChat) {
        super(app, jabberid, chattype, taskChat);
        chatmode = ChatMode.CHAT;
        this.jabberid = jabberid;
        setName(this.jabberid);
        init();
    }

    //----------------------------------------------------------------------

    @Override
    protected void saveToBulkInsert(ContentValues values) {
        // After the single-chat log has finished, rows are inserted at once and their ids
        // recorded. Before that they wait in the shared buffer, which is drained through
        // getMessagesToBulkInsert and clearBulkInsert; buffered rows skip saveMessageidToLog here.
        if (LogFinished.isSingleChatLogFinished()) {
            dbAdapter.insertMessages(values);
            saveMessageidToLog(values.getAsString("messageid"));
        } else
            synchronized (list_contentvalues) {
                list_contentvalues.add(values);
            }
    }

    /**
     * Returns the shared list itself, not a copy, so the lock covers only the return and rows
     * added later show up in it.
     */
    public static ArrayList<ContentValues> getMessagesToBulkInsert() {
        synchronized (list_contentvalues) {
            return list_contentvalues;
        }
    }

    public static void clearBulkInsert() {
        synchronized (list_contentvalues) {
            list_contentvalues.clear();
        }
    }

    /**
     * Adds to the same shared buffer without checking whether the log has finished.
     */
    public static void saveGCMessageToBulkInsert(ContentValues values) {
        synchronized (list_contentvalues) {
            list_contentvalues.add(values);
        }
    }

    //----------------------------------------------------------------------

    private void init() {
        intent = new Intent();
        values_offlinemessage = new ContentValues();
        status_local = (short) MessageStatus.LOCAL.ordinal();
        status_displayed = (short) MessageStatus.DISPLAYED.ordinal();
        status_delivered = (short) MessageStatus.DELIVERD_TO_SERVER.ordinal();
        status_deliveredToClient = (short) MessageStatus.DELIVERD.ordinal();
        status_none = (short) MessageStatus.NONE.ordinal();
        intent_status = new Intent("Displayed Status");
        // The chat id is captured here once, so a later setSmackChat that changes the chat id does
        // not change this extra.
        intent_status.putExtra("xmpp.jabberid", getChatId());
    }

    /**
     * Takes both the jabber id and the chat id from the participant so the two stay consistent.
     */
    public void setSmackChat(org.jivesoftware.smack.Chat chat) {
        sc = chat;
        this.jabberid = chat.getParticipant();
        setChatId(chat.getParticipant());
    }

    public org.jivesoftware.smack.Chat getSC() {
        return sc;
    }

    public void setJabberid(String jabberid) {
        this.jabberid = jabberid;
    }

    public void setMyChat(boolean ismychat) {
        this.ismychat = ismychat;
    }

    public boolean isMyChat() {
        return ismychat;
    }

    public String getJabberid() {
        return jabberid;
    }

    public void clearLogCount() {
        log_inm = log_outm = 0;
    }

    public short getInComingMessageLogCount() {
        return log_inm;
    }

    public short getOutGoingMessageLogCount() {
        return log_outm;
    }

    /**
     * isyou true means the message came from the contact, so it counts as incoming; messages saved
     * with "Me" pass false and count as outgoing.
     */
    private void logCountProcess(boolean isyou) {
        if (isyou) {
            ++log_inm;
        } else {
            ++log_outm;
        }
    }

    public void setNetworkid(int networkid) {
        this.networkid = networkid;
    }

    public void setMobileNumber(String num) {
        mobileNumber = num;
    }

    public void setChatMode(ChatMode chatmode) {
        this.chatmode = chatmode;
    }

    public void setDeniedChat(boolean denied) {
        this.denied = denied;
    }

    public void setInfoFilled(boolean filled) {
        infofilled = filled;
    }

    /**
     * Going offline drops secure mode locally only; no packet is sent to the contact.
     */
    public void setPresenceType(boolean status) {
        presencetype = status;
        if (status == false) {
            setSecureChatEnabled(false);
        }
    }

    public void setPresenceMode(String mode) {
        this.mode = mode;
    }

    public boolean isDenied() {
        return denied;
    }

    public int getNetworkid() {
        return networkid;
    }

    public ChatMode getChatMode() {
        return chatmode;
    }

    public String getMobileNumber() {
        return mobileNumber;
    }

    public String getPresenceMode() {
        return mode;
    }

    public boolean getPresenceType() {
        return presencetype;
    }

    public boolean isInfoFilled() {
        return infofilled;
    }

    //----------------------------------------------------------------------

    private void offlineMessage(String message, String rid) {
        String messageid = StringUtils.randomString(5);
        saveMessage(message, "Me", false, false, System.currentTimeMillis(), messageid, false, ChatLog.LOG_NONE, false, rid,
                Acknowledge.NONE, false);

        // Cleared first because the same ContentValues also serves the file-reply offline path in
        // sendReplyMessage.
        values_offlinemessage.clear();
        values_offlinemessage.put("_from", dbAdapter.myjabberid);
        values_offlinemessage.put("_to", getChatId());
        values_offlinemessage.put("message", message);
        values_offlinemessage.put("rowid", messageInfo.getId());
        values_offlinemessage.put("messageid", messageid);
        values_offlinemessage.put("rid", rid);

        dbAdapter.insertOfflineMessage(values_offlinemessage);
    }

    //----------------------------------------------------------------------

    @Override
    public void leaveChat() {
        // Deletes this chat's stored secured messages, tells the contact secure mode is ending if
        // it was on, and only then runs the base leave.
        dbAdapter.deleteSecuredMessage(getChatId());
        if (isSingleChat() && securedChat)
            enableSecureChat(false);
        super.leaveChat();
    }

    @Override
    public void fileNotification() {
        // Notifies only while the app is in the background. The ticker reads "Sent a file" and
        // gains ", need to click accept" when auto-accept is off.
        if (app.isApplicationOpen() == false) {
            Intent intent = app.NewChatIntent();
            intent.putExtra("srimax.outputmessenger.jabberid", getChatId());
            intent.putExtra("srimax.outputmessenger.chattype", ChatType.SINGLE_CHAT.ordinal());
            intent.putExtra("srimax.outputmessenger.messagetype", MessageType.FILE.ordinal());
            String ticker = "Sent a file";
            if (app.isAutoAccept() == false)
                ticker += ", need to click accept";
            OutputNotification.getInstance().fireNotification(getName() + " Says", getName(), ticker,
                    app.getBitmapFromMemCache(getChatId()), R.drawable.icon_message_chat_you, app.getNotificationId(getChatId()),
                    app.getDataBaseAdapter().uri_chat,
                    messageInfo.getTime(), getName(), ticker, messageInfo.getMessageid(), getChatId(),
                    ChatType.SINGLE_CHAT, MessageType.FILE);
        }
    }

    @Override
    public boolean isSecuredChat() {
        return securedChat;
    }

    @Override
    public boolean requestLog() {
        // Returns false when not authenticated or when a log request for this user part is already
        // pending, and true once the request packet is sent.
        if (app.client.isAuthenticated()) {
            String jabberid = StringUtils.parseName(getChatId());
            // jabberid here is a local holding only the user part, which shadows the field.
            if (app.containsChatid(jabberid))
                return false;
            else {
                // A pending timer is registered only when topmsgid is non-empty, so with an empty
                // topmsgid containsChatid will not block a repeat request.
                if (topmsgid.isEmpty() == false)
                    app.addChatid(jabberid, new RequestTimer(new LoadMessageTimerTask(app, jabberid),
                            LoadMessageTimerTask.INTERVEL));

                Message message = new Message();
                message.setFrom(app.getDataBaseAdapter().myjabberid);
                message.setTo(getChatId());
                message.setType(Message.Type.custom);
                // The request is anchored at topmsgid and sends the mt and tmsg values exactly as
                // given.
                message.setMid(topmsgid);
                message.setMt("15");
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("tmsg", "20");
                message.setAttribute(map);
                XMPPConnection connection = app.client.getConnection();
                connection.sendPacket(message);
                return true;
            }
        } else
            return false;
    }

    @Override
    public void muteChat(boolean status) {
        mute = status;
    }

    //----------------------------------------------------------------------

    public void setSecureChatEnabled(boolean status) {
        securedChat = status;
    }

    @Override
    public void enableSecureChat(boolean status) {
        // Guards run in order. No connection or role "U" (case-insensitive) returns silently; an
        // OTR block by the server or an offline contact returns after broadcasting a message for
        // the user.
        if (app.client.isConnected() == false)
            return;

        String role = app.MyRole;
        if (role.equalsIgnoreCase("U"))
            return;

        if (app.otrenabled == false) {
            intent.setAction("Show message");
            intent.putExtra("srimax.outputmessenger.msg", "Off-the-Record is blocked by Server.");
            app.sendBroadcast(intent);
            return;
        } else if (presencetype == false) {
            intent.setAction("Show message");
            intent.putExtra("srimax.outputmessenger.msg", "Off-the-Record is not for Offline User.");
            app.sendBroadcast(intent);
            return;
        }

        // The local flag changes before the packet goes out, so sendMessage routes through the
        // securechat type as soon as this returns.
        setSecureChatEnabled(status);
        Message message = new Message();
        message.setType(Message.Type.securechat);
        message.setTo(sc.getParticipant());
        HashMap<String, String> map = new HashMap<String, String>();
        // The se attribute carries "1" to enable and "0" to disable.
        map.put("se", status ? "1" : "0");
        message.setAttribute(map);
        sc.send(message);

        intent.setAction("Securemode");
        app.sendBroadcast(intent);
    }

    //----------------------------------------------------------------------

    @Override
    public void sendMessage(String smessage) {
        // Three routes: no client or no connection stores an offline row; SMS mode texts the
        // mobile number; anything else goes over XMPP.
        if (app.client == null || app.client.isConnected() == false) {
            offlineMessage(smessage, null);
        } else if (chatmode == ChatMode.SMS) {
            app.sendSms(getMobileNumber(), MyInfo.getName(), smessage);
            // With rid null in SMS mode, the twelve-argument saveMessage gives status_delivered
            // rather than status_local.
            saveMessage(smessage, "Me", false, false, System.currentTimeMillis(), StringUtils.randomString(5), false, ChatLog.LOG_NONE, false, null,
                    Acknowledge.NONE, false);
        } else {
            try {
                message = new Message();
                // The packet body is HTML-encoded, while the saved row keeps the raw text.
                message.setBody(encodeHtml(smessage));
                message.setAck(isAckchat());
                // Saved before sending and keyed by the packet id, so later receipts can match the
                // row. As an outgoing live message it starts as LOCAL.
                saveMessage(smessage, "Me", false, false, System.currentTimeMillis(), message.getPacketID(), false, ChatLog.LOG_NONE, false, null,
                        isAckchat() ? Acknowledge.ACKNOWLEDGE : Acknowledge.NONE, false);

                if (sc == null)
                    sc = app.getSmackChat(jabberid);

                // Secure messages need an explicit recipient and the securechat type and go
                // through send; plain ones use sendMessage.
                if (securedChat) {
                    message.setTo(sc.getParticipant());
                    message.setType(Message.Type.securechat);
                    sc.send(message);
                } else
                    sc.sendMessage(message);
                sendMessageFromMyDevice(true);
                ConversationTone.getInstance(app).playOutgoingTone();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void sendCallMessage(String message) {
        try {
            Message msg = new Message();
            msg.setBody(message);
            if (sc == null)
                sc = app.getSmackChat(jabberid);
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("call", "1");
            msg.setAttribute(map);
            saveVoiceCallMessage(message, msg.getPacketID(), "Me", false, System.currentTimeMillis(), ChatLog.LOG_NONE);
            sc.sendMessage(msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reuses the original packet id so the edit targets that message. Only plain bodies are
     * HTML-encoded, because reply bodies carry JSON. Only XMPPException is caught here.
     */
    private void sendEditCommand(String msg_id, String message, String rid) {
        Message msg = new Message();
        msg.setExistPacketId(msg_id);
        msg.setBody(rid == null ? encodeHtml(message) : message);
        msg.setRid(rid);
        try {
            // LOCAL until the server's confirm, which can come back before the send returns.
            if (!message.isEmpty()) {
                String[] selectionArgs = new String[]{msg_id};
                ContentValues cv = new ContentValues();
                cv.put("status", MessageStatus.LOCAL.ordinal());
                dbAdapter.updateMessageStatus("messageid= ?", selectionArgs, cv);
            }
            if (sc == null)
                sc = app.getSmackChat(jabberid);
            sc.sendMessage(msg);
        } catch (XMPPException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void sendEditMessage(String msg_id, String message, String rid) {
        // isOldServer is true when app.compareToCurrentVersion returns -1 for that version string.
        boolean isOldServer = app.compareToCurrentVersion("1.9.40") == -1;
        // Only deletions on such servers go through client.sendEditedMessage and are applied
        // locally only on success. Every other case sends the edit command and applies it locally
        // without waiting.
        if (message.isEmpty() && isOldServer) {
            Message msg = new Message();
            msg.setExistPacketId(msg_id);
            msg.setBody(message);
            msg.setRid(rid);
            msg.setType(Message.Type.chat);
            msg.setTo(getChatId());
            msg.setFrom(app.client.getUser());
            if (app.client.sendEditedMessage(msg).isSuccess()) {
                editMessage(msg_id, message, false, ChatLog.LOG_NONE, rid);
            } else {
                showEditMessageWarningInfo(message.isEmpty());
            }
        } else {
            sendEditCommand(msg_id, message, rid);
            editMessage(msg_id, message, false, ChatLog.LOG_NONE, rid);
        }
    }

    /**
     * Picks the status: from the contact, DISPLAYED. Own bottom-of-history rows are DISPLAYED if
     * the app's last displayed id is empty or contains this id (which is then removed); otherwise
     * DELIVERD when the contact is online, else DELIVERD_TO_SERVER. Top history and hidden rows
     * are DISPLAYED; live visible rows are LOCAL.
     */
    @Override
    @Deprecated
    public void saveMessage(String message, String fullname, boolean isyou, boolean ismychat,
                            long time, String messageid, boolean isMerge, ChatLog chatlog, boolean hide,
                            Acknowledge acknowledge) {
        long mtime = messageInfo.getTime();
        boolean side = messageInfo.isYou();
        // true when the new message is on the same side as the last one
        boolean sameSide;

        if (isyou) {
            msgstatus = status_displayed;
            if (isMerge)
                addUnreadMessageid(messageid);
        } else if (chatlog != ChatLog.LOG_NONE) {
            if (chatlog == ChatLog.LOG_BOTTOM) {
                if (app.getLastDisplayedMessageId() != null && app.getLastDisplayedMessageId().isEmpty()) {
                    msgstatus = status_displayed;
                } else if (app.isContainsDisplayedMessageid(messageid)) {
                    msgstatus = status_displayed;
                    app.removeDisplayedMessageid(messageid);
                } else {
                    if (getPresenceType())
                        msgstatus = status_deliveredToClient;
                    else
                        msgstatus = status_delivered;
                }
            } else {
                msgstatus = status_displayed;
            }
        } else if (hide) {
            msgstatus = status_displayed;
        } else {
            msgstatus = status_local;
        }

        // messageInfo describes the last shown message. A new own message (isyou false) after an
        // own message (side false) gives !false, which is true, so both are on the same side.
        if (!isyou)
            sameSide = !side;
        else
            sameSide = side;

        // A row joins the previous group only when MyApplication.isMinuteSame reports the same
        // minute and the side matches. Two own messages in the same minute share a group; one from
        // the contact in between starts a new group.
        if (MyApplication.isMinuteSame(time, mtime) && sameSide) {
            insertmessage(message, fullname, time, isyou, ismychat, false, messageid, isMerge, msgstatus, hide, chatlog, acknowledge);
        } else {
            try {
                insertmessage(message, fullname, time, isyou, ismychat, true, messageid, isMerge, msgstatus, hide, chatlog, acknowledge);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Live rows update last-message ids and refresh the view; history rows only bump the log
        // counters.
        if (chatlog == ChatLog.LOG_NONE) {
            // A contact message updates the stored last message id only while the app's id
            // collection is empty. An own non-SMS message joins that collection. Hidden rows do
            // neither.
            if (isyou && app.isMessageidCollectionEmpty()) {
                if (hide == false)
                    dbAdapter.updateLastMessageid(messageid);
            } else if (isyou == false && chatmode != ChatMode.SMS) {
                if (hide == false)
                    app.addMessagid(messageid);
            }
            updateMessageid(messageid);
            refresh();
        } else {
            logCountProcess(isyou);
        }
    }


    /**
     * Like the deprecated overload, but it also records acknowledge ids, takes the bottom-history
     * status from messageStatusFromMessageid, and parses JSON bodies when rid is set.
     */
    @Override
    public void saveMessage(String message, String fullname, boolean isyou, boolean ismychat, long time, String messageid,
                            boolean isMerge, ChatLog chatlog, boolean hide, String rid, Acknowledge acknowledge, boolean saveToRestore) {
        long mtime = messageInfo.getTime();
        boolean side = messageInfo.isYou();
        // true when the new message is on the same side as the last one
        boolean sameSide;

        if (isyou) {
            if (isMerge)
                addUnreadMessageid(messageid);
            // Only contact messages that asked for acknowledgement are tracked for a later
            // acknowledge.
            if (acknowledge == Acknowledge.ACKNOWLEDGE)
                addAckmessageid(messageid);
            msgstatus = status_displayed;
        } else if (chatlog != ChatLog.LOG_NONE) {
            if (chatlog == ChatLog.LOG_BOTTOM) {
                msgstatus = (short) messageStatusFromMessageid(messageid).ordinal();
            } else
                msgstatus = status_displayed;
        } else {
            if (hide)
                msgstatus = status_displayed;
            else
                msgstatus = rid == null && chatmode == ChatMode.SMS ? status_delivered : status_local;
        }

        sameSide = isyou ? side : !side;

        boolean sameTime = MyApplication.isMinuteSame(time, mtime);
        // isMessageInsert is the reverse of the grouping test: it is true when either the minute
        // or the side differs.
        boolean isMessageInsert = sameTime == false || !sameSide;
        // With a rid, the body is JSON. Chat.parseJSonMessage supplies the IsFile, Message,
        // Displayname, Date and ParentMessage values, and the displayed text replaces the raw
        // body.
        if (rid != null) {
            HashMap<String, String> map = Chat.parseJSonMessage(message);
            boolean isFile = map.get("IsFile").equals("1");
            message = map.get("Message");
            String chat_displayname = map.get("Displayname");
            long date = Long.parseLong(map.get("Date"));
            String hash = map.get("ParentMessage");
            // A forward gets its own row. If the forwarded item is a file, a second file row
            // follows at time + 1 so it sorts just after. Its id is messageid + "@" + the
            // lowercase hash, for example "abc12" with hash "F00D" gives "abc12@f00d".
            if (rid.equals(MyApplication.SYMBOL_FORWARD)) {
                insertReplyMessage(message, fullname, time, isyou, ismychat, isMessageInsert, messageid, isMerge, msgstatus, hide,
                        chatlog, MessageType.MESSAGE_FORWARD, chat_displayname, hash, rid, date, acknowledge, null);

                if (isFile) {
                    long filestatus, imsgstatus;
                    String filepath, caption;
                    long msgtime = time + 1;
                    String fmessageid = messageid + "@" + hash.toLowerCase();
                    String fileid = map.get("FileID");
                    String filehash = map.get("FileHash");
                    String parent_key = map.get("ParentKey");
                    boolean needDownload = true;
                    // A live forwarded file from the contact is assumed to exist locally already:
                    // status Successful, path looked up by file hash, no download. Otherwise it is
                    // Canceled, with a path named by the hash under the received-files folder.
                    if (isyou == false && chatlog == ChatLog.LOG_NONE) {
                        filestatus = FileStatus.Successful.ordinal();
                        filepath = dbAdapter.getFilePath(filehash);
                        needDownload = false;
                    } else {
                        filestatus = FileStatus.Canceled.ordinal();
                        filepath = app.getReceivedFilePath() + File.separator + hash;
                    }
                    caption = "";
                    imsgstatus = MessageStatus.DISPLAYED.ordinal();
                    saveFileInfo(fullname, hash, filepath, caption, fmessageid, msgtime, isyou, false,
                            isMessageInsert, (short) filestatus, chatlog, MessageStatus.values()[(int) imsgstatus], chat_displayname, hash, rid, date, fileid, filehash, parent_key);
                    // A download is requested when restoring, or for a live incoming file while
                    // the server keeps files; the time goes out as yyyy-MM-dd'T'HH:mm:ss in the
                    // English locale.
                    if (needDownload) {
                        DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH);
                        String filedate = format.format(msgtime);
                        if (saveToRestore)
                            sendDownloadRequest(fmessageid, hash, filedate, rid, fileid, filehash, parent_key);
                        else if (isyou && app.fileSavedInServer && chatlog == ChatLog.LOG_NONE)
                            sendDownloadRequest(fmessageid, hash, filedate, rid, fileid, filehash, parent_key);
                    }
                }

            } else if (rid.equals("2")) // video call-2
            {

                // Stores a video-conference row that carries the FileID.
                String fileid = map.get("FileID");
                insertReplyMessage(message, fullname, time, isyou, ismychat, isMessageInsert, messageid, isMerge, msgstatus, hide,
                        chatlog, MessageType.MESSAGE_VIDEO_CONFERENCE, chat_displayname, hash, rid, date, acknowledge, fileid);
            } else if (isFile) {
                String filepath;
                String path = dbAdapter.getFilePath(rid);
                if (path != null)
                    filepath = path;
                else
                    filepath = hash;
                insertFileReplyMessage(message, fullname, time, isyou, ismychat, isMessageInsert, messageid, isMerge, msgstatus, hide, chatlog,
                        chat_displayname, filepath, rid, date, acknowledge);
            } else {
                insertReplyMessage(message, fullname, time, isyou, ismychat, isMessageInsert, messageid, isMerge, msgstatus, hide,
                        chatlog, MessageType.MESSAGE_REPLY, chat_displayname, hash, rid, date, acknowledge, null);
            }
        } else {
            insertmessage(message, fullname, time, isyou, ismychat, isMessageInsert, messageid, isMerge, msgstatus, hide, chatlog, acknowledge);
        }

        // Secure chats still refresh but skip all last-message-id bookkeeping. Own live non-SMS
        // messages also go into the sent ids that updateSentMessageidsToDisplayed later marks as
        // displayed.
        if (chatlog == ChatLog.LOG_NONE) {
            if (isSecuredChat() == false) {
                if (isyou && app.isMessageidCollectionEmpty()) {
                    if (hide == false)
                        dbAdapter.updateLastMessageid(messageid);
                } else if (isyou == false && chatmode != ChatMode.SMS) {
                    if (hide == false) {
                        app.addMessagid(messageid);
                        addSentMessageid(messageid);
                    }
                }
                updateMessageid(messageid);
            }
            refresh();
        } else {
            logCountProcess(isyou);
        }
    }

    /**
     * Call rows always start a new group and are stored as DELIVERD_TO_SERVER with no acknowledge;
     * refresh happens only for live rows.
     */
    public void saveVoiceCallMessage(String message, String messageid, String fullname, boolean isyou,
                                     long time, ChatLog chatlog) {
        insertmessage(message, fullname, time, MessageType.MESSAGE_VOICECALL, isyou, false, true, messageid, false, status_delivered, false,
                chatlog, Acknowledge.NONE);
        if (chatlog == ChatLog.LOG_NONE) {
            updateMessageid(messageid);
            refresh();
        }
    }

    /**
     * Same flow as the deprecated saveMessage, except that own bottom-history rows that are not
     * displayed are always DELIVERD_TO_SERVER, whatever the contact's presence.
     */
    @Deprecated
    public void saveReplyMessage(String message, String fullname, boolean isyou, boolean ismychat, long time,
                                 String messageid, boolean isMerge, ChatLog chatlog, boolean hide,
                                 String chat_displayname, String displayMessage, String rid, long date) {
        long mtime = messageInfo.getTime();
        boolean side = messageInfo.isYou();
        // true when the new message is on the same side as the last one
        boolean sameSide;

        if (isyou) {
            msgstatus = status_displayed;
            if (isMerge) {
                addUnreadMessageid(messageid);
            }
        } else if (chatlog != ChatLog.LOG_NONE) {
            if (chatlog == ChatLog.LOG_BOTTOM) {
                if (app.getLastDisplayedMessageId() != null && app.getLastDisplayedMessageId().isEmpty()) {
                    msgstatus = status_displayed;
                } else if (app.isContainsDisplayedMessageid(messageid)) {
                    msgstatus = status_displayed;
                    app.removeDisplayedMessageid(messageid);
                } else {
                    msgstatus = status_delivered;
                }
            } else {
                msgstatus = status_displayed;
            }
        } else if (hide) {
            msgstatus = status_displayed;
        } else {
            msgstatus = status_local;
        }

        if (!isyou)
            sameSide = !side;
        else
            sameSide = side;

        if (MyApplication.isMinuteSame(time, mtime) && sameSide) {
            insertReplyMessage(message, fullname, time, isyou, ismychat, false, messageid, isMerge, msgstatus,
                    hide, chatlog, MessageType.MESSAGE_REPLY, chat_displayname, displayMessage, rid, date, Acknowledge.NONE, null);
        } else {
            try {
                insertReplyMessage(message, fullname, time, isyou, ismychat, true, messageid, isMerge, msgstatus,
                        hide, chatlog, MessageType.MESSAGE_REPLY, chat_displayname, displayMessage, rid, date, Acknowledge.NONE, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (chatlog == ChatLog.LOG_NONE) {
            if (isyou && app.isMessageidCollectionEmpty()) {
                if (hide == false)
                    dbAdapter.updateLastMessageid(messageid);
            } else if (isyou == false && chatmode != ChatMode.SMS) {
                if (hide == false)
                    app.addMessagid(messageid);
            }
            updateMessageid(messageid);
            refresh();
        } else {
            logCountProcess(isyou);
        }
    }

    /**
     * Same status and grouping rules as saveReplyMessage, but it stores a file reply and passes
     * acknowledge through without adding it to the ack ids.
     */
    public void saveFileReplyMessage(String message, String fullname, boolean isyou, boolean ismychat, long time,
                                     String messageid, boolean isMerge, ChatLog chatlog, boolean hide, String displayname,
                                     String filepath, String fileHash, long fileDate, Acknowledge acknowledge) {
        long mtime = messageInfo.getTime();
        boolean side = messageInfo.isYou();
        // true when the new message is on the same side as the last one
        boolean sameSide;

        if (isyou) {
            msgstatus = status_displayed;
            if (isMerge) {
                addUnreadMessageid(messageid);
            }
        } else if (chatlog != ChatLog.LOG_NONE) {
            if (chatlog == ChatLog.LOG_BOTTOM) {
                if (app.getLastDisplayedMessageId() != null && app.getLastDisplayedMessageId().isEmpty()) {
                    msgstatus = status_displayed;
                } else if (app.isContainsDisplayedMessageid(messageid)) {
                    msgstatus = status_displayed;
                    app.removeDisplayedMessageid(messageid);
                } else {
                    msgstatus = status_delivered;
                }
            } else {
                msgstatus = status_displayed;
            }
        } else if (hide) {
            msgstatus = status_displayed;
        } else {
            msgstatus = status_local;
        }

        if (!isyou)
            sameSide = !side;
        else
            sameSide = side;

        if (MyApplication.isMinuteSame(time, mtime) && sameSide) {
            insertFileReplyMessage(message, fullname, time, isyou, ismychat, false, messageid, isMerge, msgstatus,
                    hide, chatlog, displayname, filepath, fileHash, fileDate, acknowledge);
        } else {
            try {
                insertFileReplyMessage(message, fullname, time, isyou, ismychat, true, messageid, isMerge, msgstatus,
                        hide, chatlog, displayname, filepath, fileHash, fileDate, acknowledge);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (chatlog == ChatLog.LOG_NONE) {
            if (isyou && app.isMessageidCollectionEmpty()) {
                if (hide == false)
                    dbAdapter.updateLastMessageid(messageid);
            } else if (isyou == false && chatmode != ChatMode.SMS) {
                if (hide == false)
                    app.addMessagid(messageid);
            }
            updateMessageid(messageid);
            refresh();
        } else {
            logCountProcess(isyou);
        }
    }

    /**
     * The base class stores the file first; this override then handles the counters and
     * bookkeeping.
     */
    @Override
    public void saveFileInfo(String fullname, String filename, String filepath, String caption,
                             String messageid, long time, boolean isyou, boolean isMerge,
                             short filestatus, ChatLog chatlog, String file_owner) {
        super.saveFileInfo(fullname, filename, filepath, caption, messageid, time, isyou, isMerge,
                filestatus, chatlog, file_owner);
        // History rows that are not merged only bump the log counters. Live or merged contact
        // files extend the app timer and may be marked unread.
        if (chatlog != ChatLog.LOG_NONE && !isMerge) {
            logCountProcess(isyou);
        } else {
            if (isyou) {
                app.expandTimer();
                if (isMerge)
                    addUnreadMessageid(messageid);
            }
            // The last message id advances only when a log was requested, the file came from the
            // contact and the app's id collection is empty.
            if (app.client != null && app.client.isLogrequested() && isyou && app.isMessageidCollectionEmpty())
                dbAdapter.updateLastMessageid(messageid);
            updateMessageid(messageid);
        }
    }


    @Override
    protected void refresh() {
        // A "my chat" gets a single app-wide broadcast. Otherwise an attached listener refreshes
        // its list, or, with no listener, an unread message bumps the unread count and the chat
        // list is refreshed by broadcast.
        if (ismychat) {
            app.sendRefreshMessageBroadcast();
        } else {
            if (listener != null) {
                listener.refreshlist(runnable_refresh);
            } else {
                if (messageInfo.isUnread()) {
                    setUnreadMessageCount((short) (getUnreadMessageCount() + 1));
                    app.sendUnReadWindowBroadcast();
                }
                app.sendRefreshChatsBroadcast();
            }
            // Runs whether or not a listener is attached, so every contact message that asks for
            // acknowledgement raises the ack count.
            if (messageInfo.getAcknowledge() == Acknowledge.ACKNOWLEDGE && messageInfo.isYou())
                setAckmessagecount((short) (getAckmessagecount() + 1));
        }
    }

    /**
     * Checks listener again because it may have been detached by the time the callback runs.
     */
    private Runnable runnable_refresh = new Runnable() {
        @Override
        public void run() {
            if (listener != null) {
                listener.refreshlist();
                listener.scrollTobottom();
            }
        }
    };

    //----------------------------------------------------------------------

    @Override
    public void editMessage(String msg_id, String message, boolean displaystatus, ChatLog chatlog, String rid) {
        // For replies the text is taken from the fifth element of Chat.parseMessage.
        if (rid != null) {
            ArrayList<String> list = Chat.parseMessage(message);
            message = list.get(4);
        }
        // An empty edit removes the message entirely.
        if (message.equalsIgnoreCase("")) {
            removeMessage(msg_id);
        } else {
            // The stored text gets the edit symbol as a prefix, so "hi" becomes SYMBOL_EDIT + "
            // hi". If no row matched, the edit is inserted as a new merged row marked DISPLAYED.
            int updatedCount = updateMessage(MyApplication.SYMBOL_EDIT + " " + message, msg_id, (short) MessageMode.EDITED.ordinal());
            if (updatedCount == 0) {
                insertmessage(message, getName(), System.currentTimeMillis(), displaystatus, false, true, msg_id, true, status_displayed, false, chatlog, Acknowledge.NONE);
            }
        }
        // A popup appears only when the edited message is the latest one shown, came from the
        // contact, display is requested and the edit is live.
        if (messageInfo.getMessageid() != null && messageInfo.getMessageid().equals(msg_id)) {
            if (messageInfo.isYou() && displaystatus && chatlog == ChatLog.LOG_NONE)
                OutputNotification.getInstance().showPopupDilaog(getName(), getName(), messageInfo.getMessage(),
                        messageInfo.getMessageid(), getChatId(), ChatType.SINGLE_CHAT.ordinal(), MessageType.MESSAGE.ordinal());
        }
        if (listener != null)
            listener.refreshlist(runnable_refresh);
        else if (displaystatus)
            app.sendRefreshChatsBroadcast();
    }

    //----------------------------------------------------------------------

    public void updateInfo() {
        requestInfo();
    }

    /**
     * Loads the vCard on a new thread with the listed filters; load errors are only printed. The
     * callback then refreshes the name, mobile number, avatar, stored titles and views.
     */
    private void requestInfo() {
        new Thread() {
            @Override
            public void run() {
                VCard vcard = new VCard(new VCardListener() {

                    private Intent intent = null;
                    private ContentValues values = null;

                    @Override
                    public void vCardreceived(VCard vcard) {
                        SingleChat.this.setName(vcard.getNickName());
                        // The mobile number is taken from the work phone of type "CELL".
                        setMobileNumber(vcard.getPhoneWork("CELL"));
                        byte[] bytes = vcard.getAvatar();
                        if (bytes != null) {
                            app.saveAvatar(StringUtils.parseName(getChatId()), bytes);
                        }

                        intent = new Intent();
                        intent.setAction("ChatListRefresh");
                        app.sendBroadcast(intent);

                        values = new ContentValues();
                        values.put("title", vcard.getNickName());
                        // Renames only rows whose title is still the raw jabber id, so a title
                        // that was already set stays.
                        dbAdapter.updateMessage(values, "jabberid = ? and title = ?",
                                new String[]{getChatId(), getChatId()});

                        intent.setAction("Message Refresh");
                        app.sendBroadcast(intent);

                        // Photo and name updates are broadcast only when this chat is the active
                        // member; the one intent is reused, with a new action for each broadcast.
                        if (app.getActiveMemeber() != null && app.getActiveMemeber().equals(getChatId())) {
                            intent.setAction("UpdatePhoto");
                            app.sendBroadcast(intent);

                            intent.setAction("UpateName");
                            app.sendBroadcast(intent);
                        }
                    }
                });

                ArrayList<String> filters = new ArrayList<String>();
                filters.add("GROUPNAME");
                filters.add("EMAIL");
                filters.add("MOBILE_PHONE");
                filters.add("GENDER");
                filters.add("HOSTIP");
                filters.add("HOSTNAME");
                filters.add("PHOTOKEY");
                filters.add("USERNAME");
                vcard.setFilter(filters);
                try {
                    vcard.load(app.client.getConnection(), getChatId());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    @Override
    public void sendDisplayedStatus() {
        // When offline, marks this contact's rows in the delivered table as read on a background
        // thread; when online, broadcasts the displayed-status intent instead.
        if (app.client == null || app.client.isAuthenticated() == false) {
            new Thread() {
                @Override
                public void run() {
                    ContentValues values = new ContentValues();
                    values.put("readed", true);
                    dbAdapter.updateDeliveredTable(values, "jabberid=?",
                            new String[]{jabberid});
                }
            }.start();
        } else
            app.sendBroadcast(intent_status);
    }

    @Override
    public boolean sendAcknowledged(String packetId) {
        boolean status = true;
        if (app.client == null || app.client.isAuthenticated() == false) {
            sendMessageBoxAlertToUser("Unable to send acknowledge!");
            status = false;
        } else {
            MessageEvent event = new MessageEvent();
            event.setAcknowledged(true);
            event.setPacketID(packetId);
            Message message = new Message(jabberid);
            message.setType(Message.Type.chat);
            message.addExtension(event);
            app.client.getConnection().sendPacket(message);
            acknowledged(packetId);
        }
        return status;
    }

    @Override
    public Result sendDownloadRequest(String filehash, String filename, String filedate, String rid, String fileid,
                                      String parentFileHash, String parentKey) {
        // Checks run in order: no client or not authenticated gives FAILED_1; files not kept on
        // the server with the contact offline gives FAILED_2; a request already pending for this
        // key gives NONE.
        if (app.client == null) {
            return Result.FAILED_1;
        } else if (app.client.isAuthenticated() == false) {
            return Result.FAILED_1;
        } else if (app.fileSavedInServer == false && getPresenceType() == false) {
            return Result.FAILED_2;
        } else if (app.isDownloadRequested(filehash)) {
            return Result.NONE;
        }
        try {
            Message message = new Message(getChatId(), Message.Type.custom);
            message.setFrom(dbAdapter.myjabberid);
            message.setMt("5");
            message.setCmd("66");
            message.setFileName(filename);
            message.setDt(filedate);
            message.setPacketID("ID_NOT_AVAILABLE");
            // A plain file is identified by its own hash. A reply or forward sends the parent hash
            // and uses the part of the key before "@" as the packet id, so "abc12@f00d" sends
            // "abc12", along with the rid, pkey and fileid attributes.
            if (rid == null)
                message.setHash(filehash);
            else {
                message.setHash(parentFileHash);
                message.setPacketID(filehash.split("@")[0]);
                HashMap<String, String> map = new HashMap<>();
                map.put("rid", rid);
                map.put("pkey", parentKey);
                map.put("fileid", fileid);
                message.setAttribute(map);
            }

            message.toXML();
            app.client.getConnection().sendPacket(message);
            // A 30000 ms timer keyed by the same value lets isDownloadRequested reject duplicates
            // while it runs.
            app.addDownloadRequest(filehash, new RequestTimer(new DownloadTimerTask(app, filehash), 30000L));

            return Result.SUCCESSFUL;
        } catch (Exception e) {
            return Result.NONE;
        }
    }

    @Override
    public void sendBuzz() {
        // Both guards show the same alert: the contact must be online and the client
        // authenticated.
        if (getPresenceType() == false) {
            sendMessageBoxAlertToUser(app.msg_unable_sendbuzz);
            return;
        }

        if (app.client.isAuthenticated() == false) {
            sendMessageBoxAlertToUser(app.msg_unable_sendbuzz);
            return;
        }

        try {
            msg_buzz = new Message(getChatId(), Message.Type.chat);
            msg_buzz.setFrom(dbAdapter.myjabberid);
            msg_buzz.setBody("BUZZ!");
            msg_buzz.setBuzz(true);
            // Sends a chat packet with the buzz flag set, then saves it with hide true, so the row
            // is DISPLAYED and its id stays out of the id collections.
            app.client.getConnection().sendPacket(msg_buzz);

            saveMessage("BUZZ!", "Me", false, false, System.currentTimeMillis(), msg_buzz.getPacketID(), false,
                    ChatLog.LOG_NONE, true, Acknowledge.NONE);

            OutputNotification.getInstance().vibrate();
            msg_buzz = null;
        } catch (Exception e) {
            sendMessageBoxAlertToUser(app.msg_unable_sendbuzz);
        }
    }

    @Override
    public void sendTypingMessage() {
        // An empty-body chat packet is sent only when the contact is online and the client is
        // authenticated; failures are only printed.
        try {
            if (getPresenceType() && app.client.isAuthenticated()) {
                Message message = new Message(getChatId(), Message.Type.chat);
                message.setFrom(dbAdapter.myjabberid);
                app.client.getConnection().sendPacket(message);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void saveMessage(String message) {
        // Texts the mobile number in SMS mode; otherwise stores the encoded text as an offline
        // message and does not try XMPP at all.
        if (chatmode == ChatMode.SMS) {
            app.sendSms(getMobileNumber(), MyInfo.getName(), message);
            saveMessage(message, "Me", false, false, System.currentTimeMillis(), "", false, ChatLog.LOG_NONE, false, null,
                    Acknowledge.NONE, false);
        } else {
            offlineMessage(encodeHtml(message), null);
        }
    }

    @Override
    public boolean sendMuteMessage(boolean mute) {
        return false;
    }

    @Override
    public void sendReplyMessage(String text, DataInfo dataInfo) {
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        if (dataInfo instanceof MessageInfo) {
            MessageInfo info = (MessageInfo) dataInfo;
            Message msg = new Message();
            msg.setTo(getChatId());
            if (isSecuredChat())
                msg.setType(Message.Type.securechat);
            else
                msg.setType(Message.Type.chat);
            // A text reply uses the quoted message's id as rid; the saved row is parsed from this
            // same JSON through the rid branch of saveMessage.
            msg.setRid(info.getMessageid());
            msg.setFrom(dbAdapter.myjabberid);
            msg.setAck(isAckchat());
            String message;
            try {
                JSONObject jObj = new JSONObject();
                jObj.put("Displayname", info.getFullName());
                jObj.put("Date", dateFormat.format(info.getTime()));
                message = encodeHtml(app.clearSymbol(info.getMessage()));
                jObj.put("Message", message);
                jObj.put("IsFile", "0");
                JSONArray array = new JSONArray();
                array.put(jObj);
                jObj = new JSONObject();
                jObj.put("UsersMessages", array);
                message = encodeHtml(text);
                jObj.put("Message", message);
                message = jObj.toString();
                msg.setBody(message);
                // Saves and sends when authenticated; otherwise only an offline row is written,
                // keeping the rid.
                if (app.client.isAuthenticated()) {
                    saveMessage(message, "Me", false, false, System.currentTimeMillis(), msg.getPacketID(), false,
                            ChatLog.LOG_NONE, false, info.getMessageid(), isAckchat() ? Acknowledge.ACKNOWLEDGE : Acknowledge.NONE, false);
                    sc.send(msg);
                    sendMessageFromMyDevice(true);
                } else
                    offlineMessage(message, msg.getRid());
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Any DataInfo that is not a MessageInfo is treated as a file, with the file hash as
            // rid.
            FileInfo info = (FileInfo) dataInfo;
            Message msg = new Message();
            msg.setTo(getChatId());
            msg.setRid(info.hash);
            msg.setFrom(dbAdapter.myjabberid);
            msg.setAck(isAckchat());
            if (isSecuredChat())
                msg.setType(Message.Type.securechat);
            else
                msg.setType(Message.Type.chat);
            try {
                text = encodeHtml(text);
                JSONObject jObj = new JSONObject();
                jObj.put("Displayname", info.getFullName());
                jObj.put("Date", dateFormat.format(info.date));
                jObj.put("Message", info.filename);
                jObj.put("IsFile", "1");
                JSONArray array = new JSONArray();
                array.put(jObj);
                jObj = new JSONObject();
                jObj.put("UsersMessages", array);
                jObj.put("Message", text);
                String message = jObj.toString();
                msg.setBody(message);
                // The file-reply row is saved before the authentication check, so it exists
                // whichever branch follows.
                saveFileReplyMessage(text, "Me", false, false, System.currentTimeMillis(), msg.getPacketID(), false, ChatLog.LOG_NONE,
                        false, info.getName(), info.filepath, info.hash, info.date, isAckchat() ? Acknowledge.ACKNOWLEDGE : Acknowledge.NONE);
                if (app.client.getConnection().isAuthenticated()) {
                    sc.send(msg);
                    sendMessageFromMyDevice(true);
                } else {
                    // The offline row is written inline and uses the packet id as messageid, where
                    // offlineMessage generates a random id.
                    values_offlinemessage.clear();
                    values_offlinemessage.put("_from", dbAdapter.myjabberid);
                    values_offlinemessage.put("_to", getChatId());
                    values_offlinemessage.put("message", msg.getBody());
                    values_offlinemessage.put("rowid", messageInfo.getId());
                    values_offlinemessage.put("messageid", msg.getPacketID());
                    values_offlinemessage.put("rid", msg.getRid());
                    dbAdapter.insertOfflineMessage(values_offlinemessage);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void sendForwardMessage(String message) {
        try {
            Message msg = new Message();
            msg.setBody(message);
            msg.setRid("1");
            if (app.client.isAuthenticated()) {
                saveMessage(message, "Me", false, false, System.currentTimeMillis(), msg.getPacketID(), false,
                        ChatLog.LOG_NONE, false, "1", Acknowledge.NONE, false);
                if (sc == null)
                    sc = app.getSmackChat(jabberid);
                if (securedChat) {
                    msg.setTo(sc.getParticipant());
                    msg.setType(Message.Type.securechat);
                    sc.send(msg);
                } else
                    sc.sendMessage(msg);
                sendMessageFromMyDevice(true);
            } else
                offlineMessage(message, "1");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void sendForwardFileMessage(JSONObject obj) {
    }

    @Override
    public void updateSentMessageidsToDisplayed() {
        ContentValues values = new ContentValues();
        values.put("statusdate", System.currentTimeMillis());
        values.put("status", status_displayed);
        String[] messageids = getAllSentMessageid();
        removeAllSentMessageid();
        short count = (short) (messageids.length - 1);
        StringBuilder str = new StringBuilder();
        for (short i = 0; i <= count; i++) {
            str.append("?");
            if (i != count)
                str.append(",");
        }
        dbAdapter.updateMessage(values, "messageid in (" + str + ")", messageids);
    }

    /**
     * Reads the last message's status and side on a background thread. A last message from the
     * contact, or a displayed last message, makes every own non-LOCAL, non-DISPLAYED row
     * DISPLAYED. A DELIVERD last message lifts own DELIVERD_TO_SERVER rows to DELIVERD. An empty
     * cursor changes nothing.
     */
    public void messagestatusValidationandUpdation() {
        new Thread() {
            @Override
            public void run() {
                try {
                    boolean status;
                    String col_message_status = "status";
                    String col_isyou = "isyou";
                    String[] col = new String[]{col_message_status, col_isyou};
                    short lmstatus = (short) MessageStatus.NONE.ordinal();
                    Cursor cursor = dbAdapter.getLastMessagedetail(getChatId(), col);
                    if (cursor.moveToFirst()) {
                        lmstatus = cursor.getShort(0);
                        status = cursor.getShort(1) != 0;
                    } else {
                        status = false;
                    }
                    cursor.close();
                    if (status || lmstatus == MessageStatus.DISPLAYED.ordinal()) {
                        ContentValues values = new ContentValues();
                        values.put("status", MessageStatus.DISPLAYED.ordinal());
                        int updatecount = dbAdapter.updateMessage(values,
                                "isyou = ? and jabberid = ? and status != ? and status != ? ",
                                new String[]{"0", getChatId(), "" + MessageStatus.LOCAL.ordinal(), "" + MessageStatus.DISPLAYED.ordinal()});
                        // Refreshes only when rows actually changed.
                        if (updatecount != 0)
                            refreshMessage();
                    } else if (lmstatus == MessageStatus.DELIVERD.ordinal()) {
                        ContentValues values = new ContentValues();
                        values.put("status", MessageStatus.DELIVERD.ordinal());
                        int updatecount = dbAdapter.updateMessage(values,
                                "isyou = ? and jabberid = ? and status = ?",
                                new String[]{"0", getChatId(), "" + MessageStatus.DELIVERD_TO_SERVER.ordinal()});
                        if (updatecount != 0)
                            refreshMessage();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Broadcasts only while this chat is active, and without scrolling.
     */
    private void refreshMessage() {
        if (isActiveChat())
            app.sendBroadcast(new Intent("Message Refresh not Scroll"));
    }

    @Override
    public void requestStatusAvailable() {
    }

    /**
     * Order matters: an id in the displayed set wins and is removed, so a second lookup for the
     * same id falls through. Next, when the version check passes and the last displayed id is
     * empty, the result is DISPLAYED; otherwise presence picks DELIVERD or DELIVERD_TO_SERVER.
     */
    protected MessageStatus messageStatusFromMessageid(String messageid) {
        MessageStatus status;
        if (app.isContainsDisplayedMessageid(messageid)) {
            status = MessageStatus.DISPLAYED;
            app.removeDisplayedMessageid(messageid);
        } else if (app.compareToCurrentVersion("1.5.0") != -1 && app.getLastDisplayedMessageId() != null
                && app.getLastDisplayedMessageId().isEmpty()) {
            status = MessageStatus.DISPLAYED;
        } else if (getPresenceType())
            status = MessageStatus.DELIVERD;
        else
            status = MessageStatus.DELIVERD_TO_SERVER;
        return status;
    }

    @Override
    public void sendRemoveFile(String messageId) {
        sendEditCommand(messageId, "", null);
        removeFileMessage(messageId);
        if (listener != null) {
            listener.refreshlist(runnable_refresh);
        }
    }

    @Override
    public void retryPendingLocalMessages() {
        if (app.client.isAuthenticated() == false)
            return;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String col_messageid = "messageid",
                            col_message = "message",
                            col_jabberid = "jabberid";
                    String[] columns = new String[]{col_messageid, col_message, col_jabberid};
                    String where = "isyou = ? and messagetype = ? and chattype = ? and status = ? and jabberid = ?";
                    String[] args = new String[]{"0", "" + MessageType.MESSAGE.ordinal(), "" + ChatType.SINGLE_CHAT.ordinal(), "" + MessageStatus.LOCAL.ordinal(), getChatId()};
                    Cursor cursor = dbAdapter.getMessages(columns, where, args);
                    if (cursor.moveToFirst()) {
                        String messageid, message, jabberid;
                        Message msg;
                        XMPPConnection connection = app.client.getConnection();
                        do {
                            messageid = cursor.getString(0);
                            message = cursor.getString(1);
                            jabberid = cursor.getString(2);
                            msg = new Message(jabberid, Message.Type.chat);
                            msg.setPacketID(messageid);
                            msg.setBody(encodeHtml(message));
                            msg.setRetry(true);
                            try {
                                // A failed packet is skipped so the remaining rows are still
                                // tried.
                                connection.sendPacket(msg);
                            } catch (Exception e) {
                            }
                        } while (cursor.moveToNext());
                    }
                    cursor.close();
                } catch (IllegalArgumentException e) {
                }
            }
        }).start();
    }

    //----------------------------------------------------------------------

    public String getUserid() {
        // Returns the user part of the chat id, for example "alice" from "alice@host/res".
        return StringUtils.parseName(getChatId());
    }

    @Override
    public boolean isTaskChat() {
        return false;
    }

    @Override
    public void enableDeskChat() {
    }

    @Override
    public boolean isOutputDesk() {
        return false;
    }

    @Override
    @Deprecated
    public void addStreamId(String streamId, int sId) {

    }

    @Override
    public void removeStreamId(String streamId) {

    }

    @Override
    public void clearAllFileNotification() {

    }

    /**
     * These listener callbacks do nothing; profile updates come through the VCardListener created
     * in requestInfo.
     */
    @Override
    public void infoReceived(VCard vcard, String from) {
    }

    @Override
    public void infoReceived(UserVCard vcard, String jid) {
    }

    @Override
    public void photoReceived(UserVCard vcard, String jid) {
    }

    @Override
    public void infofailed(UserVCard vcard, String msg_infofailed) {
    }

    @Override
    public void photofailed(UserVCard vcard, String msg_smthngwntwrng) {
    }
}
