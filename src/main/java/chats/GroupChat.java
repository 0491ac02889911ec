/*
 * Keeps one multi-user chat, either a short-lived group chat or a persistent room, in step with
 * the XMPP server and the local message database. Packets from the Smack MultiUserChat arrive in
 * processPacket, which tells live traffic apart from top and bottom log replays, drops echoes and
 * repeats using id lists kept in memory and in small files, and stores the rest through the
 * saveMessage overloads; refresh then decides on list updates, unread counts and notifications.
 * Room and task-chat sends are saved locally first and their ids recorded, so the server echo only
 * marks them delivered. Members sit in users, filled from a JSON blob in preferences for group
 * chats, from the Rooms table for rooms and from task followers for task chats.
 */
package chats;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;

import com.srimax.outputtaskkotlinlib.OutputTask;
import com.srimax.outputtaskkotlinlib.database.model.Followers;
import com.srimax.outputtaskkotlinlib.database.model.Task;
import com.srimax.srimaxutility.DispatchQueue;
import com.srimax.srimaxutility.FileCache;
import com.srimax.srimaxutility.Util;

import conversationtone.ConversationTone;

import dataprovider.DataProvider;

import general.BroadCastUtil;
import general.RequestTimer;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Scanner;
import java.util.Set;
import java.util.TimeZone;

import notification.NotificationSetting;
import notification.OutputNotification;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.ParticipantStatusListener;
import org.jivesoftware.smackx.muc.UserStatusListener;
import org.jivesoftware.smackx.packet.MUCAdmin;
import org.jivesoftware.smackx.packet.MUCOwner;
import org.jivesoftware.smackx.packet.MessageEvent;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import srimax.outputmessenger.MyApplication;

import srp.livehelp.R;

import timertask.DownloadTimerTask;
import timertask.LoadMessageTimerTask;

import xmpp.MyInfo;
import xmpp.XmppClient;
import xmpp.filetransfer.OutgoingFileTransferMonitor;
import xmpp.log.LogFinished;
import xmpp.rooms.RoomHandler;

/**
 * Registered on its MultiUserChat as message, participant-status and user-status listener by init
 * or setMuc; setMuc unregisters from any earlier MultiUserChat first, so its packets are not
 * handled twice.
 */
public class GroupChat extends Chat implements PacketListener, ParticipantStatusListener, UserStatusListener {

    /**
     * Starting name for a group chat in bindGroupChat, replaced by a stored or default name when
     * group info exists; nothing in this class assigns it, so it stays null unless it is set from
     * outside.
     */
    public static String DEFAULT_NAME;
    /**
     * Used by getRoomSendLogMessageidFileName: a chat id with local part abc gives the sent-ids
     * file name abc__sendmsg, next to the stored-ids file named abc.
     */
    private static final String FILE_NAME_SUFFIX_SENDMSG = "_sendmsg";
    /**
     * Subfolder of the FileCache that holds both per-room id files.
     */
    private static final String FOLDER_NAME_LOGS = "Logs";
    /**
     * Prefix that marks a task chat: isTaskChat checks whether the second underscore-separated
     * part of the chat id starts with it.
     */
    private static final String OT = "OT";
    /**
     * Shared by every instance; requestRoomDetail appends the room id after sending each owner
     * configuration request.
     */
    public static ArrayList<String> updateRoomRequest = new ArrayList<String>();
    /**
     * Night-mode palette for sender names; setRandomColor draws from it with Random.nextInt over
     * its size.
     */
    private static ArrayList<Integer> arrayList_colorcode_dark = new ArrayList<Integer>();
    /**
     * Day palette, used the same way when night mode is off.
     */
    private static ArrayList<Integer> arrayList_colorcode = new ArrayList<Integer>();
    /**
     * Reason text passed to MultiUserChat.decline.
     */
    private final String DECLINE_MESSAGE = "Bye";
    private final Short MAX_COUNT = 7;
    private final String JSONKEY_CREATED_TIME_IN_MILLS = "createdTime";
    private final String JSONKEY_MEMBERS = "members";
    private final String JSONKEY_GNAME = "gname";
    private final String ELEMENT_NAME = "x";
    private final String NAMESPACE = "jabber:x:delay";
    /**
     * Both formats read timestamps as GMT; processPacket parses the dt attribute with format, and
     * getDateFromXml picks format or format2 by whether the delay stamp contains " - ".
     */
    private SimpleDateFormat format = null;
    private SimpleDateFormat format2 = null;
    /**
     * Room messages held back by saveToBulkInsert until the bottom log is done, then written in
     * one transaction by bottomLogFinished; accessed under its own lock. Only the room
     * constructors create it, so it is null for group chats.
     */
    private ArrayList<ContentValues> list_contentvalues = null;
    private boolean requestedLastMsgEmpty;
    private SharedPreferences sharedpreferences = null;
    /**
     * Set by the four-argument constructors or by setMuc; text, buzz, typing, mute and forward
     * sends and join all go through it, so it has to be set before those calls.
     */
    private MultiUserChat muc = null;
    /**
     * Inviter address stored by setInviter and used by decline.
     */
    private String inviter = null;
    private Random rnd = null;
    /**
     * True while the packet being processed came from our own nick.
     */
    private boolean ownMessage;
    /**
     * Notification slot from the app for this chat id, reused for every notification the chat
     * fires.
     */
    private int notificationid;
    /**
     * Large icon for notifications; enableDeskChat swaps it for the desk icon.
     */
    private Bitmap bmp = null;
    /**
     * Delay extension of the last packet, or null; refresh clears unread state for outgoing-side
     * messages only while it is null.
     */
    private PacketExtension extension = null;
    private RefreshRunnable runnable_refresh = new RefreshRunnable();
    /**
     * Set by the room constructors from their confstatus argument before initObjects reads it for
     * the notification chat type.
     */
    private boolean isRoom = false;
    /**
     * Makes forceExit do its work only once per instance.
     */
    private boolean forceExit = false;
    /**
     * Last message built by sendMessage.
     */
    private Message msgsend = null;
    /**
     * Our occupant address, chat id plus "/" plus our display name, built in init. It is the
     * to-address of outgoing groupchat messages here and the preference key under which
     * saveJsonInfo stores the group info.
     */
    private String to;
    /**
     * Text shown in the last notification; set by showNotification.
     */
    private String popupMessage = null;
    /**
     * Set by enableDeskChat and read by isOutputDesk.
     */
    private boolean outdeskchat = false;
    private boolean odChatNotification = false;
    /**
     * Whether saved messages may move the chat's last message id; processPacket clears it only for
     * cmd 62 top-log packets, so older history never becomes the newest entry.
     */
    private boolean updateLstMsgId = true;
    /**
     * True when the current packet carried a delay extension; such packets skip the incoming tone
     * and unread-id tracking.
     */
    private boolean historyMsg = false;
    /**
     * Set by setAutoJoin; autoJoin joins once and clears it only after join returns without the
     * exceptions it catches.
     */
    private boolean autojoin = false;
    /**
     * Replay mode of the current packet, set from its cmd attribute before any read: LOG_TOP for
     * cmd 62, LOG_BOTTOM for cmd 11, LOG_NONE otherwise.
     */
    private ChatLog log = ChatLog.LOG_NONE;
    /**
     * Mode of the previous packet that ran to the end; the receive-side saveMessage groups into
     * the previous block only when both this and the current mode are LOG_NONE.
     */
    private ChatLog last_log = ChatLog.LOG_NONE;
    /**
     * Plays the incoming and outgoing tones.
     */
    private ConversationTone cTone = null;
    /**
     * Set by left() when our own nick leaves, cleared by join; while it is set, sendMessage
     * refuses to send.
     */
    private boolean removed;
    /**
     * Edits and removals from log replays whose target row was not found yet, keyed by message id
     * with the new text as value, empty text meaning removed; updatePendingEditedMessage writes
     * them and clears the map. Guarded by its own lock.
     */
    private HashMap<String, String> pendingMessageid = null;
    private boolean leaveFromRoom = true;
    /**
     * editedMsg and editedMsgName are scratch values for one editMessage call and are reset to
     * null at its end.
     */
    private String editedMsg = null;
    private String editedMsgName = null;
    /**
     * Column read by getNameFromMessageId; cursor_name and editedMsg_tmp_name are its scratch
     * fields.
     */
    private String[] column_name = {"title"};
    private Cursor cursor_name = null;
    private String editedMsg_tmp_name = null;
    /**
     * Scratch values for parsing one file message in processPacket.
     */
    private String[] filemessages = null;
    private String fname = null;
    private String fsize = null;
    /**
     * One namespace-aware pull parser reused by getDateFromXml; if creating it fails, xpp stays
     * null and getDateFromXml returns null.
     */
    private XmlPullParserFactory factory = null;
    private XmlPullParser xpp = null;
    /**
     * Role maps read from the Rooms table by Members, keyed by full occupant address; left()
     * removes entries and writes them back with a fresh count. Null until a room row is read.
     */
    private JSONObject room_admin;
    private JSONObject room_member;
    private JSONObject room_owner;

    /**
     * File message id to transfer stream id; clearAllFileNotification cancels each stored id as a
     * notification.
     */
    private HashMap<String, Integer> map = null;
    /**
     * Nick to display colour, filled lazily by setRandomColor.
     */
    private HashMap<String, Integer> colors = null;
    private HashMap<String, String> ackmessageids = null;
    /**
     * Nick to user id, read and written under its own lock.
     */
    private HashMap<String, String> map_userids = null;
    /**
     * Occupant full address to MemberInfo in insertion order; group chats mirror it into
     * jsonObject_ginfo, rooms rebuild it from the Rooms table, and several methods lock on it.
     */
    private LinkedHashMap<String, MemberInfo> users = null;
    /**
     * Text built by kicked(actor, reason) and broadcast to the open chat.
     */
    public String msg_removed = null;
    /**
     * One Intent reused for every broadcast; each use overwrites the action, and join also sets
     * the jabberid extra that later broadcasts then carry.
     */
    private Intent intent = null;
    /**
     * Carries the chat id, the chat type and, per notification, the message type as extras.
     */
    private Intent chatintent = null;
    /**
     * Body of the last sendMessage call; processPacket compares our echoed message with it and
     * refresh compares outgoing notification text with it.
     */
    private String textToSend = "";
    private String photoKey = null;
    /**
     * Creation time read from or written to the group info; a group chat that is not a task chat
     * counts as expired one full day after it.
     */
    private long createdTimeInMillis = 0;
    /**
     * Group info saved under the key to: createdTime, a members array of one-key objects mapping
     * occupant address to member JSON, and an optional gname. Built only for group chats.
     */
    private JSONObject jsonObject_ginfo = null;
    /**
     * Set when bindGroupChat finds the group chat expired; it chooses the warning text.
     */
    private boolean gcExpired = false;
    /**
     * True when the chat id has the task prefix; task chats never expire and
     * disableChatFunctioning leaves them usable.
     */
    private boolean taskChat = false;
    /**
     * Time of the last full task member re-invite; 0 lets the next reJoinAndInviteAllMembers run
     * at once, otherwise it waits out 30 seconds.
     */
    private long lastTaskMemberInvitedTime = 0;
    /**
     * Message ids we sent in task or group chats that the server has not echoed yet; bindGroupChat
     * seeds it with our LOCAL rows, and containsTaskMessageid consumes a match.
     */
    private ArrayList<String> listUndeliverMsgid = null;
    /**
     * Newest bottom-log message id seen for a room; saveLastMessageid stores it under bottomLogKey
     * and clears it.
     */
    private String last_logmessageid = null;
    private boolean activeProfile = false;
    /**
     * Room-only switch for saveToBulkInsert between buffering and direct insert; false until
     * setBottomLogFinished(true).
     */
    private boolean roomBottomLogFinished = false;
    /**
     * Comma-separated ids of room messages already stored, appended to as they are saved.
     */
    private File fileMessageidLog = null;
    /**
     * Comma-separated ids sent from this device that have not yet come back from the server;
     * rewritten whole on each change.
     */
    private File fileSendMessageidLog = null;
    /**
     * In-memory view of stored room message ids used to drop bottom-log repeats; each match is
     * removed when found.
     */
    private ArrayList<String> listMessageid = null;
    /**
     * In-memory copy of the sent-ids file, loaded in initLogFile and kept in step through
     * updateSendMessageIdFile.
     */
    private ArrayList<String> listSendMessageids = null;
    /**
     * Started in initLogFile; receives each sent-ids file rewrite as a Runnable.
     */
    private DispatchQueue dispatchQueue = null;

    static {
        // Twenty night-mode colours, filled once when the class loads.
        arrayList_colorcode_dark.add(Color.parseColor("#f7dc6f"));
        arrayList_colorcode_dark.add(Color.parseColor("#d2b4de"));
        arrayList_colorcode_dark.add(Color.parseColor("#a3e4d7"));
        arrayList_colorcode_dark.add(Color.parseColor("#82e0aa"));
        arrayList_colorcode_dark.add(Color.parseColor("#f5cba7"));
        arrayList_colorcode_dark.add(Color.parseColor("#b3b6b7"));
        arrayList_colorcode_dark.add(Color.parseColor("#d2b4de"));
        arrayList_colorcode_dark.add(Color.parseColor("#f5b7b1"));
        arrayList_colorcode_dark.add(Color.parseColor("#e6b0aa"));
        arrayList_colorcode_dark.add(Color.parseColor("#ffa07a"));
        arrayList_colorcode_dark.add(Color.parseColor("#f96585"));
        arrayList_colorcode_dark.add(Color.parseColor("#fdb93a"));
        arrayList_colorcode_dark.add(Color.parseColor("#fc9666"));
        arrayList_colorcode_dark.add(Color.parseColor("#c28af7"));
        arrayList_colorcode_dark.add(Color.parseColor("#f78aea"));
        arrayList_colorcode_dark.add(Color.parseColor("#f78ab5"));
        arrayList_colorcode_dark.add(Color.parseColor("#d7c9c9"));
        arrayList_colorcode_dark.add(Color.parseColor("#f79f81"));
        arrayList_colorcode_dark.add(Color.parseColor("#81F79f"));
        arrayList_colorcode_dark.add(Color.parseColor("#f7819f"));
        // Twenty day colours for the same purpose.
        arrayList_colorcode.add(Color.parseColor("#cd6155"));
        arrayList_colorcode.add(Color.parseColor("#ec7063"));
        arrayList_colorcode.add(Color.parseColor("#af7ac5"));
        arrayList_colorcode.add(Color.parseColor("#a569bd"));
        arrayList_colorcode.add(Color.parseColor("#5499c7"));
        arrayList_colorcode.add(Color.parseColor("#5dade2"));
        arrayList_colorcode.add(Color.parseColor("#48c9b0"));
        arrayList_colorcode.add(Color.parseColor("#16a085"));
        arrayList_colorcode.add(Color.parseColor("#52be80"));
        arrayList_colorcode.add(Color.parseColor("#58d68d"));
        arrayList_colorcode.add(Color.parseColor("#f1c40f"));
        arrayList_colorcode.add(Color.parseColor("#f5b041"));
        arrayList_colorcode.add(Color.parseColor("#e67e22"));
        arrayList_colorcode.add(Color.parseColor("#d35400"));
        arrayList_colorcode.add(Color.parseColor("#99a3a4"));
        arrayList_colorcode.add(Color.parseColor("#566573"));
        arrayList_colorcode.add(Color.parseColor("#641e16"));
        arrayList_colorcode.add(Color.parseColor("#0b5345"));
        arrayList_colorcode.add(Color.parseColor("#7d6608"));
        arrayList_colorcode.add(Color.parseColor("#873600"));
    }

    /**
     * Plain group chat: init runs first because it sets to, which bindGroupChat uses as the
     * preference key for group info, and creates users, which bindGroupChat fills. No
     * MultiUserChat is attached yet, so no listener is registered here.
     */
    public GroupChat(MyApplication app, String jid) {
        super(app, jid, ChatType.GROUP_CHAT);
        init();
        initObjects(jid);
        bindGroupChat();
    }

    /**
     * Room without a MultiUserChat yet, so listeners come later through setMuc. isRoom is set
     * before initObjects so the notification intent carries the ROOM type, and sharedpreferences
     * is assigned before muteChat, which writes through it.
     */
    public GroupChat(MyApplication app, String jid, boolean confstatus) {
        super(app, jid, ChatType.ROOM);
        this.isRoom = confstatus;
        init();
        initObjects(jid);
        initLogFile();
        this.list_contentvalues = new ArrayList<ContentValues>();
        refreshRoomMember();
        sharedpreferences = app.getSharedPreferences("MutePrefs", Context.MODE_PRIVATE);
        muteChat(sharedpreferences.contains(jid));
    }

    /**
     * Room with its MultiUserChat: muc is assigned before init so init registers this instance as
     * listener.
     */
    public GroupChat(MyApplication app, String jid, boolean confstatus, MultiUserChat muc) {
        super(app, jid, ChatType.ROOM);
        this.muc = muc;
        this.isRoom = confstatus;
        init();
        initObjects(jid);
        initLogFile();
        refreshRoomMember();
        sharedpreferences = app.getSharedPreferences("MutePrefs", Context.MODE_PRIVATE);
        muteChat(sharedpreferences.contains(jid));
        // Both room constructors create list_contentvalues for saveToBulkInsert, clearBulkInsert
        // and bottomLogFinished.
        this.list_contentvalues = new ArrayList<ContentValues>();
    }

    /**
     * Group chat with an existing MultiUserChat; as in the room variant, muc is set before init so
     * listeners attach, and isExist goes to the base Chat constructor.
     */
    public GroupChat(MyApplication app, String jid, MultiUserChat muc, boolean isExist) {
        super(app, jid, ChatType.GROUP_CHAT, isExist);
        this.muc = muc;
        init();
        initObjects(jid);
        bindGroupChat();
    }

    /**
     * Updates the photo key of the GroupChat the app holds for jid; does nothing when app.getRoom
     * finds none.
     */
    public static void updatePhotoKey(MyApplication app, String jid, String photoKey) {
        GroupChat gchat = app.getRoom(jid);
        if (gchat != null) {
            gchat.setPhotoKey(photoKey);
        }
    }

    /**
     * For "abc_OT12_x" the split gives ["abc", "OT12", "x"] and the result is true; an id with no
     * underscore gives a single part and false. A null id throws.
     */
    public static boolean isTaskChat(String chatid) {
        String[] chatidarr = chatid.split("_");
        if (chatidarr.length >= 2) {
            return chatidarr[1].startsWith(OT);
        }
        return false;
    }

    /**
     * Builds a MUC admin set request that gives the target nick the role none, which under the MUC
     * protocol removes that occupant, and sends it as ourselves; any send error is swallowed.
     */
    public static void removeUserFromChat(String chatid, String jid) {
        MUCAdmin iq = new MUCAdmin();
        iq.setFrom(chatid + "/" + MyApplication.appInstance.getMyDisplayName());
        iq.setTo(chatid);
        iq.setType(IQ.Type.SET);
        MUCAdmin.Item item = new MUCAdmin.Item(null, "none");
        item.setNick(jid);
        item.setReason("Removed");
        iq.addItem(item);
        try {
            MyApplication.appInstance.client.sendPacket(iq);
        } catch (Exception e) {

        }
    }

    /**
     * Name of the room's stored-ids file: the local part of the chat id.
     */
    public static String getRoomLogMessageidFileName(String chatid) {
        return StringUtils.parseName(chatid);
    }

    public static String getRoomSendLogMessageidFileName(String chatid) {
        return StringUtils.parseName(chatid) + "_" + FILE_NAME_SUFFIX_SENDMSG;
    }

    /**
     * Deletes both id files for a chat; leaveChat calls it for rooms.
     */
    public static void deleteLogFile(MyApplication app, String chatid) {
        FileCache fc = new FileCache(app, FOLDER_NAME_LOGS);
        fc.deleteFile(getRoomLogMessageidFileName(chatid));
        fc.deleteFile(getRoomSendLogMessageidFileName(chatid));
    }

    /**
     * Rooms insert at once after the bottom log has finished and otherwise buffer under the list's
     * lock. Group chats insert at once, recording the id in the log, when the single-chat log is
     * done, and otherwise pass the values to SingleChat's buffer.
     */
    @Override
    protected void saveToBulkInsert(ContentValues cv_message) {
        if (this.isRoom()) {
            if (isBottomLogFinished()) {
                dbAdapter.insertMessages(cv_message);
            } else {
                synchronized (list_contentvalues) {
                    list_contentvalues.add(cv_message);
                }
            }
        } else {
            if (LogFinished.isSingleChatLogFinished()) {
                dbAdapter.insertMessages(cv_message);
                saveMessageidToLog(cv_message.getAsString("messageid"));
            } else {
                SingleChat.saveGCMessageToBulkInsert(cv_message);
            }
        }

    }

    public ArrayList<ContentValues> getMessagesToBulkInsert() {
        return null;
    }

    /**
     * Sets the flag saveToBulkInsert reads to choose between buffering and direct insert for
     * rooms.
     */
    public void setBottomLogFinished(boolean isFinished) {
        this.roomBottomLogFinished = isFinished;
    }

    private boolean isBottomLogFinished() {
        return this.roomBottomLogFinished;
    }

    /**
     * Drops buffered room messages without inserting them; only rooms have this buffer.
     */
    public void clearBulkInsert() {
        this.list_contentvalues.clear();
    }

    /**
     * Creates both id files when missing, ignoring failures, then loads only the sent ids into
     * memory; the stored-ids list stays empty until loadRoomMessageIdFromFile is called.
     */
    private void initLogFile() {
        FileCache fc = new FileCache(app, FOLDER_NAME_LOGS);
        this.fileMessageidLog = fc.getFile(getRoomLogMessageidFileName(getChatId()));
        if (!fileMessageidLog.exists()) {
            try {
                fileMessageidLog.createNewFile();
            } catch (Exception e) {
            }
        }

        this.fileSendMessageidLog = fc.getFile(getRoomSendLogMessageidFileName(getChatId()));
        if (!fileSendMessageidLog.exists()) {
            try {
                fileSendMessageidLog.createNewFile();
            } catch (Exception e) {
            }
        }

        this.listMessageid = new ArrayList<>();
        this.listSendMessageids = new ArrayList<>();
        this.dispatchQueue = new DispatchQueue();
        this.dispatchQueue.start();
        loadSendMessageIdsFromFile();
    }

    /**
     * Group chat setup: restores mute state, task status and unsent ids, then loads the group info
     * stored under to. Missing info means a new chat, so a fresh record with the current time and
     * no members is saved. A JSON error leaves whatever was set before it.
     */
    private void bindGroupChat() {
        sharedpreferences = app.getSharedPreferences("MutePrefs", Context.MODE_PRIVATE);
        muteChat(sharedpreferences.contains(getChatId()));
        this.taskChat = isTaskChat(this.getChatId());
        listUndeliverMsgid = new ArrayList<>();
        loadLocalMessageidIntoCollection();

        try {
            String infoString = this.app.valueForKeyFromPreference(this.to);
            this.setName(DEFAULT_NAME);
            if (infoString != null) {
                jsonObject_ginfo = new JSONObject(infoString);
                createdTimeInMillis = jsonObject_ginfo.getLong(JSONKEY_CREATED_TIME_IN_MILLS);
                // Whole days since creation: 36 hours gives 129600000 / 86400000 = 1 and expires a
                // non-task chat, while 23 hours gives 0.
                long timeIntervel = ((System.currentTimeMillis() - createdTimeInMillis) / (1000 * 60 * 60 * 24));
                if (jsonObject_ginfo.has(JSONKEY_GNAME)) {
                    this.setName(jsonObject_ginfo.getString(JSONKEY_GNAME));
                } else {
                    this.setName(app.getResources().getString(R.string.groupchat));
                }

                // Expired chats skip loading members; task chats ignore age.
                if (!taskChat && timeIntervel >= 1) {
                    disableChatFunctioning();
                    gcExpired = true;
                } else {
                    JSONArray arr = jsonObject_ginfo.getJSONArray(JSONKEY_MEMBERS);
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject data = arr.getJSONObject(i);
                        // Each members entry is a one-key object, so its only key is the occupant
                        // address.
                        String jid = data.keys().next();
                        MemberInfo memberInfo = new MemberInfo(data.getJSONObject(jid));
                        users.put(jid, memberInfo);
                        setUserid(StringUtils.parseResource(jid), memberInfo.userid);
                    }
                }
            } else {
                jsonObject_ginfo = new JSONObject();
                createdTimeInMillis = System.currentTimeMillis();
                jsonObject_ginfo.put(JSONKEY_CREATED_TIME_IN_MILLS, createdTimeInMillis);
                jsonObject_ginfo.put(JSONKEY_MEMBERS, new JSONArray());
                saveJsonInfo();
            }
        } catch (JSONException e) {
        }

    }

    /**
     * Sets up notification and lookup state; the chat type extra is the enum ordinal, so a
     * receiver decodes it with the same enum order.
     */
    private void initObjects(String jid) {
        bmp = BitmapFactory.decodeResource(app.getResources(), R.drawable.icon_notify_groupchat);
        chatintent = app.NewChatIntent();
        chatintent.putExtra("srimax.outputmessenger.jabberid", jid);
        if (isRoom) {
            chatintent.putExtra("srimax.outputmessenger.chattype", ChatType.ROOM.ordinal());
        } else {
            chatintent.putExtra("srimax.outputmessenger.chattype", ChatType.GROUP_CHAT.ordinal());
        }

        notificationid = app.getGroupChatNotificationId(jid);
        rnd = new Random();
        map = new HashMap<String, Integer>();
        colors = new HashMap<String, Integer>();
        map_userids = new HashMap<String, String>();

        try {
            factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            xpp = factory.newPullParser();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        }

    }

    /**
     * Builds to from our display name, taken from preferences or else from the info table by our
     * own user name, and creates the formats, maps and intent used later.
     */
    private void init() {
        String name = app.valueForKeyFromPreference("displayname");
        if (name != null) {
            to = getChatId() + "/" + name;
        } else {
            to = getChatId() + "/" + dbAdapter.getNameFromInfoTable(StringUtils.parseName(dbAdapter.myjabberid));
        }

        format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        format2 = new SimpleDateFormat("yyyyMMdd'T'HH:mm:ss", Locale.ENGLISH);
        format2.setTimeZone(TimeZone.getTimeZone("GMT"));
        users = new LinkedHashMap<String, MemberInfo>();
        pendingMessageid = new HashMap<String, String>();
        intent = new Intent();
        // Only constructors that set muc before calling init get listeners here.
        if (muc != null) {
            muc.addMessageListener(this);
            muc.addParticipantStatusListener(this);
            muc.addUserStatusListener(this);
        }

        cTone = ConversationTone.getInstance(app);
        ackmessageids = new HashMap<String, String>();
    }

    public void setAutoJoin(boolean join) {
        this.autojoin = join;
    }

    /**
     * Joins with our display name when a join was requested; the flag is cleared only after join
     * returns, so an IllegalStateException or NullPointerException leaves it set for another try.
     */
    public void autoJoin() {
        if (autojoin) {
            try {
                this.join(app.MyDisplayName);
                autojoin = false;
            } catch (IllegalStateException e) {
            } catch (NullPointerException e1) {

            }
        }
    }

    /**
     * Replaces the MultiUserChat, removing our listeners from the old one first so its packets no
     * longer reach this instance. A null argument throws when adding listeners.
     */
    public void setMuc(MultiUserChat muc) {
        if (this.muc != null) {
            removeListeners();
        }
        this.muc = muc;
        this.muc.addMessageListener(this);
        this.muc.addParticipantStatusListener(this);
        this.muc.addUserStatusListener(this);
    }

    private void setDeskBitmap() {
        bmp = BitmapFactory.decodeResource(app.getResources(), R.drawable.icon_outputdesk);
    }

    public String getTo() {
        return this.to;
    }

    /**
     * Unregisters listeners, cancels file notifications and forgets their ids; synchronized, so
     * two callers do not interleave these steps.
     */
    private synchronized void clearAll() {
        this.removeListeners();
        this.clearAllFileNotification();
        this.map.clear();
    }

    private void clearMessages() {
        dbAdapter.deleteMessageOnBackground(getChatId());
    }

    /**
     * Constructing Members reloads users and the room role maps from the Rooms table; the object
     * itself is not kept.
     */
    public void refreshRoomMember() {
        new Members();
    }

    public void setODChatNotification(boolean notification) {
        this.odChatNotification = notification;
    }

    /**
     * Empty here, so the resetCount calls in join and the saveMessage overloads do nothing for
     * this class.
     */
    protected void resetCount() {
    }

    /**
     * Empty here; deleteOnlyInRecent calls it.
     */
    public void clearCount() {
    }

    /**
     * No-op when no MultiUserChat was ever attached.
     */
    private void removeListeners() {
        if (muc == null) {
            return;
        }

        muc.removeMessageListener(this);
        muc.removeParticipantStatusListener(this);
        muc.removeUserStatusListener(this);
    }

    @Override
    public void fileNotification() {
    }

    private void sendunreadBroadCast() {
        app.sendUnReadWindowBroadcast();
    }

    /**
     * Returns false when not authenticated or when a load timer already exists for this chat's
     * local part. Otherwise it registers a LoadMessageTimerTask timer if topmsgid is non-empty,
     * sends a custom request for older messages and returns true.
     */
    @Override
    public boolean requestLog() {
        if (app.client.isAuthenticated()) {
            String firstKey = StringUtils.parseName(getChatId());
            if (app.containsChatid(firstKey)) {
                return false;
            } else {
                if (!topmsgid.isEmpty()) {
                    app.addChatid(firstKey, new RequestTimer(new LoadMessageTimerTask(app, firstKey), LoadMessageTimerTask.INTERVEL));
                }

            }

            Message msg = new Message();
            msg.setFrom(app.getDataBaseAdapter().myjabberid);
            msg.setTo(getChatId());
            msg.setType(Message.Type.custom);
            msg.setMt("15");
            msg.setChatRoom(isRoom());
            HashMap<String, String> attri = new HashMap<String, String>();
            attri.put("tmsg", "20");
            msg.setAttribute(attri);
            // Task chats send topmsgid alone; others prefix it with the chat id and a bar, as in
            // "<chat id>|m1".
            if (isTaskChat()) {
                msg.setMid(topmsgid);
            } else {
                msg.setMid(getChatId() + "|" + topmsgid);
            }

            app.client.getConnection().sendPacket(msg);
        } else {
            return false;
        }
        return true;
    }

    /**
     * With a chat window listening, it refreshes the list and, when the app is in background and
     * the message is incoming, counts it and notifies. Without one, incoming unread messages raise
     * the count when not acknowledge-type, play the tone and move the chat to the top; outgoing
     * text that differs from the last typed text may clear unread state.
     */
    @Override
    protected void refresh() {
        if (listener != null) {
            listener.refreshlist(runnable_refresh);

            if (!app.isApplicationOpen() && messageInfo.isYou()) {
                setUnreadMessageCount((short) (getUnreadMessageCount() + 1));
                this.showNotification(messageInfo.getNotificationMessage(), messageInfo.getName(), messageInfo.getTime(), messageInfo.getLastMessageId());
            }

        } else {
            boolean isyou = messageInfo.isYou();
            String notificationMessage = messageInfo.getNotificationMessage();
            String name = messageInfo.getName();
            if (isyou) {
                if (messageInfo.isUnread()) {
                    // Acknowledge-type messages do not add to the unread count here.
                    if (messageInfo.getAcknowledge() == Acknowledge.NONE) {
                        setUnreadMessageCount((short) (getUnreadMessageCount() + 1));
                        sendunreadBroadCast();
                    }
                    OutputNotification.getInstance().playGChatTone();
                    app.moveToFirst(this);
                } else {
                    app.sendRefreshChatsBroadcast();
                }

                if (!app.isApplicationOpen()) {
                    if (isyou) {
                        if (messageInfo.isUnread()) {
                            this.showNotification(notificationMessage, name, messageInfo.getTime(), messageInfo.getLastMessageId());
                        }
                    }

                }

            } else {
                // Text equal to our last sendMessage body is our own send and changes nothing
                // here.
                if (!notificationMessage.equalsIgnoreCase(this.textToSend)) {
                    if (extension == null) {
                        if (NotificationSetting.isEnableNotification()) {
                            new ClearUnRead(app).start();
                        }
                        app.sendRefreshChatsBroadcast();
                    }

                }
            }
        }
    }

    /**
     * Fires the chat notification; with more than one unread message the body shows the count, as
     * in "3 Message", instead of the text. File messages show a fixed file text, with an accept
     * hint when auto-accept is off.
     */
    private void showNotification(String message, String name, long time, String messageid) {
        popupMessage = message;
        MessageType message_type = MessageType.MESSAGE;
        if (messageInfo.isFile()) {
            chatintent.putExtra("srimax.outputmessenger.messagetype", MessageType.FILE.ordinal());
            popupMessage = "Sent a file ";
            if (!app.isAutoAccept()) {
                popupMessage = popupMessage + ", need to click accept";
            }
            message_type = MessageType.FILE;
        } else {
            chatintent.putExtra("srimax.outputmessenger.messagetype", MessageType.MESSAGE.ordinal());
        }

        ChatType chatType = isRoom() ? ChatType.ROOM : ChatType.GROUP_CHAT;
        if (getUnreadMessageCount() > 1) {
            OutputNotification.getInstance().fireNotification(name + " Says", getName(), getUnreadMessageCount() + " Message", bmp,
                    R.drawable.icon_message_chat_you, notificationid, dbAdapter.uri_gchat, time, name, popupMessage, messageid, getChatId(), chatType, message_type);
        } else {
            OutputNotification.getInstance().fireNotification(name + " Says", getName(), message, bmp,
                    R.drawable.icon_message_chat_you, notificationid, dbAdapter.uri_gchat, time, name, popupMessage, messageid, getChatId(), chatType, message_type);
        }
    }

    /**
     * Applies an incoming edit or removal, where empty text means removed and a reply's text is
     * item 4 of its parsed body. The last message, when it is a combined row, is rewritten
     * directly; otherwise the id is tried as a whole row and then as a part inside a combined row.
     * For live packets it then refreshes, marks unread and notifies as for a new message.
     */
    @Override
    public void editMessage(String messageid, String message, boolean isyou, ChatLog chatLog, String rid) {
        if (rid != null) {
            message = Chat.parseMessage(message).get(4);
        }
        if (message.equalsIgnoreCase("")) {
            // Combined row that is the chat's last message: its first part is replaced with the
            // removal text before the parts are rejoined.
            if (messageInfo.getMessageid() != null && messageInfo.getMessageid().equals(messageid)
                    && messageInfo.getMessage().contains("code000split0")) {
                String[] parts = messageInfo.getMessage().split("code000split0");
                parts[0] = "This message has been removed.";
                message = joinString(parts);
                editedMsg = MyApplication.SYMBOL_DELETE + " " + message;
                editedMsgName = messageInfo.getName();
                updateMessage(editedMsg, messageid, (short) MessageMode.REMOVED.ordinal());
            } else {
                editedMsg = MyApplication.SYMBOL_DELETE + " This message has been removed.";
                // A result of 0 means the id is a part of a combined row or not stored yet; during
                // a replay it is also queued so updatePendingEditedMessage can apply it later.
                if (removeMessage(messageid) == 0) {
                    if (chatLog != ChatLog.LOG_NONE) {
                        synchronized (pendingMessageid) {
                            pendingMessageid.put(messageid, message);
                        }
                    }
                    editedMsgName = updateSubMessage(messageid, "This message has been removed.",
                            (short) MessageMode.REMOVED.ordinal(), MyApplication.SYMBOL_DELETE);
                } else {
                    editedMsgName = getNameFromMessageId(messageid);
                }
            }
        } else if (messageInfo.getMessageid() != null && messageInfo.getMessageid().equals(messageid)
                && messageInfo.getMessage().contains("code000split0")) {
            String[] parts = messageInfo.getMessage().split("code000split0");
            parts[0] = message;
            message = joinString(parts);
            editedMsg = MyApplication.SYMBOL_EDIT + " " + message;
            editedMsgName = messageInfo.getName();
            updateMessage(editedMsg, messageid, (short) MessageMode.EDITED.ordinal());
        } else {
            editedMsg = MyApplication.SYMBOL_EDIT + " " + message;
            // A result of 0 means no whole row carries this id, so the same pending and
            // part-of-row handling applies.
            if (updateMessage(editedMsg, messageid, (short) MessageMode.EDITED.ordinal()) == 0) {
                if (chatLog != ChatLog.LOG_NONE) {
                    synchronized (pendingMessageid) {
                        pendingMessageid.put(messageid, message);
                    }
                }
                editedMsgName = updateSubMessage(messageid, message, (short) MessageMode.EDITED.ordinal(), MyApplication.SYMBOL_EDIT);
            } else {
                editedMsgName = getNameFromMessageId(messageid);
            }
        }

        // Only live edits touch unread state and notifications; an id already in the unread set is
        // not counted twice.
        if (chatLog == ChatLog.LOG_NONE) {
            if (listener != null) {
                listener.refreshlist(runnable_refresh);
                if (isyou) {
                    if (app.isApplicationOpen()) {
                        sendDisplayedStatus(messageid);
                    } else if (!isContainsUnreadMessageid(messageid)) {
                        addUnreadMessageid(messageid);
                        setUnreadMessageCount((short) (getUnreadMessageCount() + 1));
                        app.sendUnReadWindowBroadcast();
                        app.sendRefreshChatsBroadcast();
                        showNotification(message, editedMsgName, System.currentTimeMillis(), messageid);
                    }
                }
            } else if (isyou) {
                if (!isContainsUnreadMessageid(messageid)) {
                    addUnreadMessageid(messageid);
                    setUnreadMessageCount((short) (getUnreadMessageCount() + 1));
                    app.sendUnReadWindowBroadcast();
                    app.sendRefreshChatsBroadcast();
                }
                if (!app.isApplicationOpen()) {
                    showNotification(message, editedMsgName, System.currentTimeMillis(), messageid);
                }
            }
        }
        // Scratch fields are cleared so the next call starts clean.
        editedMsg = null;
        editedMsgName = null;
    }

    // Replaces one part of a combined message (parts joined with code000split0) and returns the sender name
    private String updateSubMessage(String messageid, String message, short mode, String symbol) {
        // Cursor columns: 0 the row's joined ids, 1 its joined texts, 2 the row's own id, 3 the
        // sender name.
        Cursor cursor = dbAdapter.getMessageInfo(messageid, isRoom);
        String name;
        if (cursor.moveToFirst()) {
            String messageids = cursor.getString(0);
            String messages = cursor.getString(1);
            String parent_messageid = cursor.getString(2);
            name = cursor.getString(3);
            String[] messageid_parts = messageids.split("code000split0");
            String[] message_parts = messages.split("code000split0");
            // Position of this id among the joined ids picks the text part to replace; for ids
            // "a", "b", "c" and id "b" the index is 1.
            short index = (short) Arrays.asList(messageid_parts).indexOf(messageid);
            String old_message = message_parts[index];
            String new_message;
            // A trailing part after code000t in the old text is kept: old "hicode000tX" edited to
            // "yo" with symbol S becomes "S yocode000tX".
            if (old_message.contains("code000t")) {
                new_message = symbol + " " + message + "code000t" + old_message.split("code000t")[1];
            } else {
                new_message = symbol + " " + message;
            }
            message_parts[index] = new_message;
            // Passes the rejoined texts under the row's own id together with the single new part
            // and the mode.
            updateMessage(joinString(message_parts), parent_messageid, new_message, mode);
        } else {
            name = null;
        }
        cursor.close();
        return name;
    }

    /**
     * Inverse of a split on code000split0: ["a", "b", "c"] becomes
     * "acode000split0bcode000split0c"; an empty array gives an empty string.
     */
    private String joinString(String[] parts) {
        StringBuilder builder = new StringBuilder();
        short last = (short) (parts.length - 1);
        for (short i = 0; i <= last; i++) {
            if (i == last) {
                builder.append(parts[i]);
            } else {
                builder.append(parts[i] + "code000split0");
            }
        }
        return builder.toString();
    }

    /**
     * Draws a fresh colour for a nick and overwrites any earlier one, so repeat calls can change
     * it; the palette depends on night mode at the time of the call.
     */
    private void setRandomColor(String name) {
        if (app.isNightMode()) {
            short index = (short) rnd.nextInt(arrayList_colorcode_dark.size());
            colors.put(name, arrayList_colorcode_dark.get(index));
        } else {
            short index = (short) rnd.nextInt(arrayList_colorcode.size());
            colors.put(name, arrayList_colorcode.get(index));
        }
    }

    /**
     * Unboxing a missing entry throws NullPointerException, which is caught to assign and return a
     * random colour, so the first lookup of any nick creates its colour.
     */
    public int getColors(String name) {
        try {
            return colors.get(name);
        } catch (NullPointerException e) {
            setRandomColor(name);
            return colors.get(name);
        }
    }

    public void setUserid(String name, String userid) {
        synchronized (map_userids) {
            map_userids.put(name, userid);
        }
    }

    public String getUserid(String name) {
        synchronized (map_userids) {
            return map_userids.get(name);
        }
    }

    /**
     * Refuses with an alert when the chat is disabled or we are not authenticated; send errors are
     * swallowed.
     */
    @Override
    public void sendBuzz() {
        if (!isChatFunctioning()) {
            sendMessageBoxAlertToUser("Current group chat can not be continued. Create a new one.");
            return;
        }
        if (!app.client.isAuthenticated()) {
            sendMessageBoxAlertToUser("Unable to send BUZZ now !");
            return;
        }
        try {
            Message msg = new Message(to, Message.Type.groupchat);
            msg.setFrom(dbAdapter.myjabberid);
            msg.setBody("BUZZ!");
            msg.setBuzz(true);
            msg.setChatRoom(isRoom);
            muc.sendMessage(msg);
        } catch (Exception e) {
        }
    }

    /**
     * A groupchat message with no body; processPacket on the receiving side treats such a packet
     * as typing.
     */
    @Override
    public void sendTypingMessage() {
        try {
            Message msg = new Message(to, Message.Type.groupchat);
            msg.setFrom(dbAdapter.myjabberid);
            msg.setChatRoom(isRoom());
            muc.sendMessage(msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Registers a room in the app's chat list the first time it carries live traffic; group chats
     * are not added here.
     */
    public void addToChats() {
        if (isRoom) {
            if (!app.chatusers.containsKey(getChatId())) {
                app.newRoom(getChatId());
            }
        }
    }

    /**
     * Broadcasts GroupChatCount only when this chat is the one on screen; a null active member
     * throws.
     */
    private void updateMemberCount() {
        if (app.getActiveMemeber().equalsIgnoreCase(getChatId())) {
            intent.setAction("GroupChatCount");
            this.app.sendBroadcast(intent);
        }
    }

    public void setInviter(String s) {
        inviter = s;
    }

    /**
     * Declines the pending invitation with the reason Bye; needs setInviter first.
     */
    public void decline(XMPPConnection connection) {
        MultiUserChat.decline(connection, super.getChatId(), inviter, DECLINE_MESSAGE);
    }

    /**
     * Task chats only drop listeners and notifications; others also leave the MultiUserChat,
     * passing isRoom, and log failures.
     */
    private void leave() {
        this.clearAll();
        if (!isTaskChat()) {
            try {
                muc.leave(isRoom);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Leaving runs on a new thread and then removes the group info stored under to. Rooms are also
     * removed at once from the app and the database, and their id files and bottom-log key are
     * deleted. The base leaveChat runs last on the calling thread.
     */
    @Override
    public void leaveChat() {
        new Thread() {
            public void run() {
                leave();
                app.removeValueFromPreference(to);
            }
        }.start();
        if (isRoom) {
            app.rooms.remove(getChatId());
            dbAdapter.deleteRoom(getChatId());
            intent.setAction("Refresh Room list");
            this.app.sendBroadcast(intent);
            deleteLogFile(app, getChatId());
            app.removeValueFromPreference(bottomLogKey(getChatId()));
        }
        super.leaveChat();
    }

    /**
     * Removes the chat from the recent list through the base class but stays joined and keeps its
     * data.
     */
    public void deleteOnlyInRecent() {
        super.leaveChat();
        setNewChat(true);
        clearCount();
    }

    /**
     * Leaves without removing stored data or the app's entries.
     */
    public void exitChat() {
        leave();
    }

    /**
     * Drops listeners and force-leaves once per instance; later calls return at once.
     */
    public void forceExit() {
        if (forceExit) {
            return;
        }
        forceExit = true;
        this.clearAll();
        muc.forceleave();
        updateMemberCount();
    }

    /**
     * Joins with the given nick, clears removed and broadcasts gcjoined or gcnotjoined for this
     * chat id, then records ourselves as member for group chats. An XMPPException is logged and
     * skips the broadcast.
     */
    public void join(String me) {
        try {
            muc.join(me);
            removed = false;
            intent.putExtra("srimax.outputmessenger.jabberid", getChatId());
            resetCount();
            if (muc.isJoined()) {
                intent.setAction("gcjoined");
            } else {
                intent.setAction("gcnotjoined");
            }
            this.app.sendBroadcast(intent);
            this.addMyinfo();
        } catch (XMPPException e) {
            e.printStackTrace();
        }
    }

    /**
     * Kicks on a new thread; failures are logged.
     */
    public void kickuser(final String nickname) {
        new Thread() {
            public void run() {
                try {
                    muc.kickParticipant(nickname, null);
                } catch (XMPPException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Sends a displayed receipt for each unread id and then empties the set.
     */
    @Override
    public void sendDisplayedStatus() {
        for (String id : unreadMsgids) {
            sendDisplayedStatus(id);
        }
        clearAllUnreadMessageid();
    }

    /**
     * The map is returned as is, so changes made through it reach this chat.
     */
    public LinkedHashMap<String, MemberInfo> getUsersCollection() {
        return users;
    }

    /**
     * Handles one incoming MUC message. Checks run in order: edits with an error and typing
     * packets end first, then desk and subject updates, then the replay mode from cmd, then the
     * room and group chat echo checks, and only then timing, storage, tones and unread tracking.
     * Any exception is logged and ends the packet.
     */
    @Override
    public void processPacket(Packet packet) {
        try {
            // A packet that is not a Message throws here and is only logged by the outer catch.
            Message message = (Message) packet;
            // The decode flag is true for replies that are not edits.
            message.setBody(decodeHtml(message.getBody(), message.getRid() != null && message.getExistPacketId() == null));
            // Edits that come back with an error are dropped.
            if (message.getExistPacketId() != null && message.getErrmsg() != null) {
                return;
            }
            if (message.getExistPacketId() == null) {
                if (message.getTitle() == null) {
                    // A plain message with no title and no body is a typing notice; ours is
                    // ignored and others set the typing line.
                    if (message.getBody() == null || message.getBody().isEmpty()) {
                        String them = StringUtils.parseResource(message.getFrom());
                        if (!them.equalsIgnoreCase(MyInfo.getName())) {
                            setTypingMessage(them + " Typing...");
                            setTyping(true);
                        }
                        return;
                    }
                }
            }

            // Java groups this as (plain group chat with the desk title) or (any message with a
            // subject), so a subject alone turns on desk mode even in a room or task chat. The
            // packet updates name and subject and is not stored as a message.
            if (!isTaskChat() && !isRoom() && message.getTitle() != null && message.getTitle().equals("Output Desk") || message.getSubject() != null) {
                enableDeskChat();

                if (message.getTitle() != null) {
                    setName(message.getTitle());
                }

                String subject = message.getSubject();
                if (subject != null) {
                    setSubject(subject);
                    app.addDeskChatidToPref(getChatId(), subject);
                }

                // The open chat screen is told to update its title, turn off attachments and show
                // the subject.
                if (app.getActiveMemeber().equals(getChatId())) {
                    intent.setAction("Update Title");
                    this.app.sendBroadcast(intent);
                    intent.setAction("Disable Attachments");
                    this.app.sendBroadcast(intent);
                    intent.setAction("OutputDesk Update Subject");
                    this.app.sendBroadcast(intent);
                }

                app.sendRefreshChatsBroadcast();
                return;
            }
            // Arrival time, unless the packet carries its own time below.
            long localmessagetime = System.currentTimeMillis();
            // cmd 62 marks a top-log replay and 11 a bottom-log replay; only top-log packets stop
            // updating the last message id.
            if (message.getCmd() != null && (message.getCmd().equals("62") || message.getCmd().equals("11"))) {
                if (message.getCmd().equals("62")) {
                    log = ChatLog.LOG_TOP;
                } else {
                    log = ChatLog.LOG_BOTTOM;
                }
                if (message.getCmd().equals("11")) {
                    updateLstMsgId = true;
                } else {
                    updateLstMsgId = false;
                }
            } else {
                log = ChatLog.LOG_NONE;
                updateLstMsgId = true;
            }

            if (isRoom()) {
                // Live and bottom-log room messages that are not edits: one found in the sent-ids
                // list is our own echo and is marked delivered and recorded as stored.
                if (log != ChatLog.LOG_TOP && message.getExistPacketId() == null) {
                    boolean isFile_contains = isFileContainsSendMessageId(packet.getPacketID());
                    if (isFile_contains) {
                        ContentValues values = new ContentValues();
                        values.put("status", MessageStatus.DELIVERD_TO_SERVER.ordinal());
                        dbAdapter.updateMessage(values, "messageid = ?", new String[]{packet.getPacketID()});
                        updateLastMessageStatus(message.getPacketID(), MessageStatus.DELIVERD_TO_SERVER);
                        app.sendRefreshMessageBroadcast();
                        app.sendRefreshChatsBroadcast();
                        saveRoomMessageIdToFile(packet.getPacketID());
                    }
                    // In a bottom log, an id already stored or just echoed is remembered as replay
                    // progress and dropped; live echoes are dropped too.
                    if (log == ChatLog.LOG_BOTTOM) {
                        boolean isLogMessageid = isFileContainsMessageid(packet.getPacketID());
                        if (isLogMessageid || isFile_contains) {
                            last_logmessageid = message.getPacketID();
                            return;
                        }
                    } else if (isFile_contains) {
                        return;
                    }
                }
            }
            // Live traffic registers the room with the app.
            if (log == ChatLog.LOG_NONE) {
                addToChats();
            }

            if (!isRoom()) {
                if (isGroupChat()) {
                    // Task chats track their own pending sends in listUndeliverMsgid. A live echo
                    // only updates status and returns; a bottom-log replay of the same id goes on
                    // and is saved. Plain group chats keep their own replies there too.
                    if (log != ChatLog.LOG_TOP && message.getExistPacketId() == null && containsTaskMessageid(message.getPacketID())) {
                        ContentValues values = new ContentValues();
                        values.put("status", MessageStatus.DELIVERD_TO_SERVER.ordinal());
                        dbAdapter.updateMessage(values, "messageid = ?", new String[]{packet.getPacketID()});
                        updateLastMessageStatus(message.getPacketID(), MessageStatus.DELIVERD_TO_SERVER);
                        app.sendRefreshMessageBroadcast();
                        app.sendRefreshChatsBroadcast();

                        if (log == ChatLog.LOG_NONE) {
                            return;
                        }
                    }
                }

                // Group chat ids already in the app's log-file collection are repeats and dropped;
                // a bottom-log repeat still advances lastSyncedmessageid.
                if (message.getExistPacketId() == null && dbAdapter.isMessagidInLogFileCollection(message.getPacketID())) {
                    if (log == ChatLog.LOG_BOTTOM) {
                        app.lastSyncedmessageid = message.getPacketID();
                    }
                    return;
                }
            }
            // With a delay extension its stamp becomes the time and the packet counts as history;
            // a stamp ahead of the clock is cut back to now.
            extension = message.getExtension(ELEMENT_NAME, NAMESPACE);
            if (extension != null) {
                try {
                    localmessagetime = this.getDateFromXml(extension.toXML()).getTime();
                    if (localmessagetime > System.currentTimeMillis()) {
                        localmessagetime = System.currentTimeMillis();
                    }
                    historyMsg = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // Without delay, replayed packets take their time from dt, and live ones only when
                // dt is present; parse failures keep the arrival time. A dt one minute ahead of
                // the phone clock is cut to now.
                if (log != ChatLog.LOG_NONE) {
                    historyMsg = false;
                    try {

                        localmessagetime = format.parse(message.getDt()).getTime();
                        long cur = System.currentTimeMillis();
                        if (localmessagetime > System.currentTimeMillis()) {
                            localmessagetime = cur;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    historyMsg = false;
                    try {
                        if (message.getDt() != null) {
                            localmessagetime = format.parse(message.getDt()).getTime();
                            long cur = System.currentTimeMillis();
                            if (localmessagetime > System.currentTimeMillis()) {
                                localmessagetime = cur;
                            }
                        }

                    } catch (Exception e) {

                    }

                }
            }
            //'right' Notification...

            if (message.isRightNotify()) {
                // Right-side notices are stored from the sender nick with isyou and isleft set and
                // no unread mark.
                saveMessage(message.getBody(), StringUtils.parseResource(message.getFrom()), true, true, localmessagetime, message.getPacketID(), false, log, false, null, Acknowledge.NONE, MessageStatus.DELIVERD_TO_SERVER);
            } else {

                // The resource of a MUC from-address is the sender's nick. Matching our display
                // name means this is our own message echoed back, and ownMessage carries that
                // through the rest of the method.
                String candidate_id = StringUtils.parseResource(message.getFrom());
                ownMessage = candidate_id.equalsIgnoreCase(app.MyDisplayName);
                if (message.getExistPacketId() == null) {
                    String messageid = message.getPacketID();
                    // Unread only for live, non-delayed messages from others in an unmuted chat,
                    // and not when the chat window is open in the foreground.
                    boolean isunread = true;
                    boolean buzz = message.isBuzz();
                    if (ownMessage) {
                        isunread = false;
                    } else if (extension == null && log == ChatLog.LOG_NONE && !mute) {
                        if (listener != null && app.isApplicationOpen()) {
                            isunread = false;
                        }
                    } else {
                        isunread = false;
                    }

                    // Files are saved through saveFileInfo with a Successful status; our own files
                    // get no notification.
                    if (message.isFile()) {
                        filemessages = message.getBody().split(":");
                        try {
                            // For a body "x:report.pdf - 12 KB)" part 1 is "report.pdf - 12 KB)",
                            // pos is 10, fname is "report.pdf" and fsize, taken from pos+2 up to
                            // the last character, is "12 KB". Without ":" or " - " the catch uses
                            // part 0 as name and 0 as size.
                            short pos = (short) filemessages[1].lastIndexOf(" - ");
                            fname = filemessages[1].substring(0, pos).trim();
                            fsize = filemessages[1].substring(pos + 2, filemessages[1].length() - 1).trim();
                        } catch (Exception e) {
                            fname = filemessages[0];
                            fsize = "0";
                        }


                        saveFileInfo(candidate_id, fname, app.getFullPathForFile(fname), fsize, message.getPacketID(), localmessagetime, !ownMessage, false, (short) FileStatus.Successful.ordinal(), log, message.getFdescription());

                        filemessages = null;
                    } else {

                        // A replayed message the app still lists as unread is taken off that list
                        // and then handled as live, so it notifies and refreshes like a new one.
                        if (log != ChatLog.LOG_NONE) {
                            isunread = app.isMessageIdInCollection(message.getPacketID());
                            if (isunread) {
                                app.removeFromUnreadCollection(message.getPacketID());
                                log = ChatLog.LOG_NONE;
                            }

                        } else {
                            // Live group chat text advances the stored last message id; a buzz
                            // vibrates instead.
                            if (!buzz && isGroupChat()) {
                                dbAdapter.updateLastMessageid(message.getPacketID());
                            } else {
                                if (buzz) {
                                    OutputNotification.getInstance().vibrate();

                                }
                            }

                            app.expandTimer();
                        }

                        // you means the message came from someone else.
                        boolean you = true;
                        if (ownMessage) {
                            you = false;
                        }

                        // In a bottom log a stored acked key marks it ACKNOWLEDGED; otherwise an
                        // ack flag or a pending ack id marks it ACKNOWLEDGE. Rooms use this chat's
                        // own ack collections and consume matches; group chats use the app's
                        // collections and leave them.
                        Acknowledge acknowledge = Acknowledge.NONE;
                        if (isRoom()) {
                            if (log == ChatLog.LOG_BOTTOM) {
                                boolean out = isMessageAcknowledgedInRoom(you, messageid);
                                if (out) {
                                    acknowledge = Acknowledge.ACKNOWLEDGED;
                                    removeAckedmessageid(messageid);
                                } else if (message.isAck() || isConatinsAckmessageid(messageid)) {
                                    acknowledge = Acknowledge.ACKNOWLEDGE;
                                    removeAckmessageid(messageid);
                                }
                            } else {
                                if (message.isAck() || isConatinsAckmessageid(messageid)) {
                                    acknowledge = Acknowledge.ACKNOWLEDGE;
                                    removeAckmessageid(messageid);
                                }
                            }
                        } else {
                            if (log == ChatLog.LOG_BOTTOM) {
                                boolean bool = isMessageAcknowledgedInGC(you, messageid);
                                if (bool) {
                                    acknowledge = Acknowledge.ACKNOWLEDGED;
                                } else if (message.isAck() || app.isAckmessageids(messageid)) {
                                    acknowledge = Acknowledge.ACKNOWLEDGE;
                                }
                            } else {
                                if (message.isAck() || app.isAckmessageids(messageid)) {
                                    acknowledge = Acknowledge.ACKNOWLEDGE;
                                }
                            }
                        }

                        // Our own messages are stored with the name Me.
                        saveMessage(message.getBody(), ownMessage ? "Me" : candidate_id, you, false, localmessagetime, messageid, isunread, log, message.isBuzz(), message.getRid(), acknowledge, MessageStatus.DELIVERD_TO_SERVER);
                        // Live room messages are recorded as stored so a later bottom log drops
                        // them.
                        if (isRoom() && log == ChatLog.LOG_NONE) {
                            saveRoomMessageIdToFile(messageid);
                        }
                    }
                    // Live, non-delayed messages from others play the tone in the open chat and
                    // are either marked displayed at once or kept as unread.
                    if (!ownMessage) {
                        if (log == ChatLog.LOG_NONE) {
                            if (!historyMsg) {
                                if (this.isActiveChat()) {
                                    cTone.playIncomingTone();
                                    if (app.isApplicationOpen()) {
                                        this.sendDisplayedStatus(message.getPacketID());
                                    } else {
                                        addUnreadMessageid(message.getPacketID());
                                    }
                                } else {
                                    addUnreadMessageid(message.getPacketID());
                                }
                            }
                        }
                    }
                    // Our echo reports whether it matches the last text passed to sendMessage.
                    if (ownMessage) {
                        if (textToSend.equals(message.getBody())) {
                            sendMessageFromMyDevice(true);
                        } else {
                            sendMessageFromMyDevice(false);
                        }
                    }

                    // Replay progress: group chats keep it in the app, rooms in last_logmessageid
                    // for saveLastMessageid.
                    if (log == ChatLog.LOG_BOTTOM) {
                        if (isGroupChat()) {
                            app.lastSyncedmessageid = message.getPacketID();
                        } else {
                            last_logmessageid = message.getPacketID();
                        }
                    }

                } else {
                    // Edits first advance the group chat's last id, then go to editedEvent with
                    // the target id.
                    if (isGroupChat()) {
                        dbAdapter.updateLastMessageid(message.getExistPacketId());
                    }
                    editedEvent(message.getExistPacketId(), message.getBody(), !ownMessage, log, message.getRid());
                }

            }

            // A live message in a disabled group chat rejoins and re-enables it.
            if (isGroupChat()) {
                if (log == ChatLog.LOG_NONE) {
                    if (!isChatFunctioning()) {
                        join(app.MyDisplayName);
                        enableChatFunctioning();
                    }
                }
            }
            // Remembered for the next packet's grouping check.
            last_log = log;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reset after a packet that reaches the end, including one that threw.
        log = ChatLog.LOG_NONE;

    }

    /**
     * Reads the first attribute of the first start tag in the extension XML and parses it with
     * format when it contains " - " and with format2 otherwise. Returns null when there is no
     * start tag or parsing fails; the caller's catch then keeps the arrival time.
     */
    private Date getDateFromXml(String data) {
        try {
            xpp.setInput(new StringReader(data));
            int eventType = xpp.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_DOCUMENT) {
                } else if (eventType == XmlPullParser.END_DOCUMENT) {
                } else if (eventType == XmlPullParser.START_TAG) {
                    String value = xpp.getAttributeValue(0);
                    if (value.contains(" - ")) {
                        return format.parse(value);
                    }
                    return format2.parse(value);
                }
                eventType = xpp.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Logs the admin list size; failures are logged.
     */
    public void getParticipents() {
        try {
            Log.v(" size of occupant", " " + muc.getAdmins().size());
        } catch (XMPPException e) {
            e.printStackTrace();
        }
    }

    public void removeusers(String key) {
        users.remove(key);
    }

    /**
     * Nick of the first entry in insertion order; throws NoSuchElementException when users is
     * empty.
     */
    public String getLastUserName() {
        return StringUtils.parseResource(users.keySet().iterator().next());
    }

    public short getGroupUserCount() {
        return (short) users.size();
    }

    @Override
    public boolean isOutputDesk() {
        return outdeskchat;
    }

    @Override
    public void enableDeskChat() {
        outdeskchat = true;
        setDeskBitmap();
    }

    /**
     * Quoted, comma-separated nicks: members <chat>/Ann and <chat>/Bob give 'Ann','Bob'. Returns
     * null with no members.
     */
    public String getAllUsers() {
        Iterator it = users.keySet().iterator();
        String ids = "";
        while (it.hasNext()) {
            ids = ids + "'" + StringUtils.parseResource((String) it.next()) + "',";
        }
        if (ids.length() != 0) {
            return ids.substring(0, ids.length() - 1);
        }
        return null;
    }

    /**
     * Invites an address, adding the display name found for its local part when there is one.
     */
    public void invite(String name) {

        String usrDipName = dbAdapter.getNameFromUserid(StringUtils.parseName(name));
        if (usrDipName.isEmpty()) {
            muc.invite(name, "");
        } else {
            muc.invite(name, usrDipName, "");
        }
    }

    /**
     * Invites with a display name already known to the caller.
     */
    private void invite(String name, String usrDipName) {
        muc.invite(name, usrDipName, "");
    }

    /**
     * On a new thread: joins as ourselves, then invites every user of the group whose stored
     * presence is available.
     */
    public void addUsersFrom(final String group) {
        new Thread() {
            public void run() {
                GroupChat.this.join(MyInfo.getName());
                Cursor userscursor = dbAdapter.getUsers(new String[]{"jabberid", "name"},
                        "usergroup = ? and presencetype = " + Presence.Type.available.ordinal(), new String[]{group});
                if (userscursor.moveToFirst()) {
                    do {
                        invite(userscursor.getString(0));
                    } while (userscursor.moveToNext());
                }
                userscursor.close();

                Log.v("invited done", "yes");
            }
        }.start();


    }

    /**
     * Title column of the stored message, or null when the id is unknown.
     */
    private String getNameFromMessageId(String messageid) {
        editedMsg_tmp_name = null;
        cursor_name = dbAdapter.getMessage(messageid, column_name);
        if (cursor_name.moveToFirst()) {
            editedMsg_tmp_name = cursor_name.getString(0);
        }
        cursor_name.close();
        return editedMsg_tmp_name;
    }

    /**
     * Refuses with a warning when the chat is disabled or we were removed, and broadcasts a
     * failure for a plain group chat while disconnected. Room and task-chat messages are stored as
     * LOCAL before sending and their ids recorded so the echo marks them delivered; plain group
     * chat messages are stored when the echo arrives.
     */
    @Override
    public void sendMessage(String textToSend) {
        if (!isChatFunctioning()) {
            sendMessageBoxAlertToUser(getGroupChatWarningMessage());
            return;
        }
        if (removed) {
            sendMessageBoxAlertToUser(getGroupChatWarningMessage());
            return;
        }

        if (!isTaskChat() && !isRoom() && !app.client.isConnected()) {
            intent.setAction("Message not Delivered");
            this.app.sendBroadcast(intent);
            return;
        }

        try {
            // Kept so processPacket can tell whether the echo matches this text.
            this.textToSend = textToSend;
            msgsend = new Message(to, Message.Type.groupchat);
            msgsend.setBody(encodeHtml(textToSend));
            msgsend.setChatRoom(isRoom);
            msgsend.setAck(isAckchat());
            if (isTaskChat() || this.isRoom()) {
                saveMessage(textToSend, MyInfo.getName(), false, false, System.currentTimeMillis(),
                        msgsend.getPacketID(), false, ChatLog.LOG_NONE, false, isAckchat() ? Acknowledge.ACKNOWLEDGE : Acknowledge.NONE);
                if (isTaskChat()) {
                    saveTaskMessageid(msgsend.getPacketID());
                } else {
                    saveSendMessageIdToFile(msgsend.getPacketID());
                }

            }
            muc.sendMessage(msgsend);
            cTone.playOutgoingTone();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends an edit of messageid, empty text meaning removal. When compareToCurrentVersion returns
     * -1 and the text is empty, the removal goes through sendEditedMessage and a failed result
     * shows a warning; every other case sends the packet directly.
     */
    @Override
    public void sendEditMessage(String messageid, String s, String rid) {
        try {
            Message message = new Message(to, Message.Type.groupchat);
            message.setBody(encodeHtml(s));
            message.setChatRoom(isRoom);
            message.setExistPacketId(messageid);
            message.setRid(rid);
            boolean oldVersion = app.compareToCurrentVersion("1.9.40") == -1;
            if (!s.isEmpty() || !oldVersion) {
                app.client.getConnection().sendPacket(message);
            } else {
                if (!app.client.sendEditedMessage(message).isSuccess()) {
                    showEditMessageWarningInfo(s.isEmpty());
                }
            }

        } catch (IllegalStateException e) {
        }
    }

    /**
     * Save path without reply ids. Same side, same minute and same sender as the last message,
     * with neither marked left, continues that block: an incoming continuation whose last message
     * has no acknowledge goes to updateMessage under the last message's id instead of inserting.
     * Otherwise a new LOCAL row is inserted and may become the last message.
     */
    @Override
    public void saveMessage(String msg, String displayname, boolean isyou, boolean isleft,
                            long l, String messageid, boolean showNotification, ChatLog chatLog, boolean isbuzz, Acknowledge acknowledge) {
        long time = this.messageInfo.getTime();
        boolean is_you = this.messageInfo.isYou();
        boolean isLeft = this.messageInfo.getIsLeft();
        boolean notify = true;
        // notify starts true only when the new message is on the same side as the last one; the
        // next step makes it false for a continuation, so false means continue the previous block.
        if (isyou) {
            notify = is_you;
        } else {
            notify = !is_you;
        }

        boolean isSameMinute = MyApplication.isMinuteSame(l, time);
        if (messageInfo.isFile()) {
            notify = true;
        } else if (isSameMinute && notify && displayname.equalsIgnoreCase(messageInfo.getName()) && !isleft && !isLeft) {
            notify = false;
        } else {
            notify = true;
        }

        if (!isbuzz && isyou && !notify && messageInfo.getAcknowledge() == Acknowledge.NONE) {
            if (MyApplication.isMinuteSame(l, time)) {
                updateMessage(msg, this.messageInfo.getMessageid(), showNotification, messageid);
            } else {
                updateMessage(msg, this.messageInfo.getMessageid(), l, showNotification, messageid);
            }

        } else {
            resetCount();
            messageInfo.setMessageIds("");
            insertmessage(msg, displayname, l, isyou, isleft, notify, messageid, showNotification, (short) MessageStatus.LOCAL.ordinal(), isbuzz, chatLog, acknowledge);

            // Incoming messages that need acknowledging raise the pending-ack count.
            if (acknowledge == Acknowledge.ACKNOWLEDGE && isyou) {
                setAckmessagecount((short) (getAckmessagecount() + 1));
            }

            // Only a message not older than the current last one becomes the last message id; a
            // replayed message from 10:00 does not replace a last message from 10:05.
            if (updateLstMsgId && !isleft) {
                if (messageInfo.getTime() <= l) {
                    this.updateMessageid(messageid);
                }
            }
        }

        // Live messages refresh; muted chats refresh the list or broadcast without notifying.
        if (chatLog == ChatLog.LOG_NONE) {
            if (mute) {
                if (this.listener != null) {
                    this.listener.refreshlist(runnable_refresh);
                } else {
                    app.sendRefreshChatsBroadcast();
                }
            } else {
                refresh();
            }
        }

    }

    /**
     * Receive-side save used by processPacket. Grouping also needs the previous packet to be live
     * and the last message not a file; an incoming plain message with no reply id, no acknowledge
     * on either side and a last message that is not a reply is inserted with notify false instead
     * of starting a new block. Reply bodies are split into parent and reply parts, and replays
     * clear the table's unread count.
     */
    public void saveMessage(String msg, String displayname, boolean isyou, boolean isleft,
                            long l, String messageid, boolean showNotification, ChatLog chatLog, boolean isbuzz, String rid,
                            Acknowledge acknowledge, MessageStatus messageStatus) {
        long time = this.messageInfo.getTime();
        boolean is_you = this.messageInfo.isYou();
        boolean isLeft = this.messageInfo.getIsLeft();
        // Stored status comes from the caller; processPacket passes DELIVERD_TO_SERVER.
        short status = (short) messageStatus.ordinal();

        boolean notify = true;
        if (isyou) {
            notify = is_you;
        } else {
            notify = !is_you;
        }

        boolean isSameMinute = MyApplication.isMinuteSame(l, time);
        if (chatLog == ChatLog.LOG_NONE && last_log == ChatLog.LOG_NONE && !messageInfo.isFile() && isSameMinute && notify && displayname.equalsIgnoreCase(messageInfo.getName()) && !isleft && !isLeft) {
            notify = false;
        } else {
            notify = true;
        }

        if (rid == null && !isbuzz && isyou && !notify && messageInfo.getAcknowledge() == Acknowledge.NONE && messageInfo.getType() != MessageType.MESSAGE_REPLY && acknowledge == Acknowledge.NONE) {
            insertmessage(msg, displayname, l, isyou, isleft, notify, messageid, showNotification, status, isbuzz, chatLog, acknowledge);
        } else {
            resetCount();
            messageInfo.setMessageIds("");

            // Reply body items: 0 parent title, 1 parent text, 2 "1" for a file parent, 3 parent
            // time, 4 reply text, and for rid 2 a fifth extra value at index 5.
            if (rid != null) {
                ArrayList<String> items = Chat.parseMessage(msg);
                String parent_title = items.get(0);
                String parent_message = items.get(1);
                boolean isFileReply = items.get(2).equals("1");
                long parent_time = Long.parseLong(items.get(3));
                String reply_message = items.get(4);
                // rid "1" is a forward. rid "2" needs at least six parsed items, or nothing is
                // inserted.
                if (rid.equals("1")) {
                    insertReplyMessage(reply_message, displayname, l, isyou, isleft, notify, messageid, showNotification, status, isbuzz, chatLog,
                            MessageType.MESSAGE_FORWARD, parent_title, parent_message, rid, parent_time, acknowledge, null);
                } else {
                    if (rid.equals("2")) {
                        if (items.size() >= 6) {
                            insertReplyMessage(reply_message, displayname, l, isyou, isleft, notify, messageid, showNotification, status, isbuzz, chatLog,
                                    MessageType.MESSAGE_VIDEO_CONFERENCE, parent_title, parent_message, rid, parent_time, acknowledge, items.get(5));
                        }
                    } else if (isFileReply) {
                        // File replies look up the parent's file path by rid.
                        insertFileReplyMessage(reply_message, displayname, l, isyou, isleft, notify, messageid, showNotification, status, isbuzz, chatLog,
                                parent_title, dbAdapter.getFilePath(rid), rid, parent_time, acknowledge);
                    } else {
                        insertReplyMessage(reply_message, displayname, l, isyou, isleft, notify, messageid, showNotification, status, isbuzz, chatLog,
                                MessageType.MESSAGE_REPLY, parent_title, parent_message, rid, parent_time, acknowledge, null);
                    }
                }
            } else {
                insertmessage(msg, displayname, l, isyou, isleft, notify, messageid, showNotification, status, isbuzz, chatLog, acknowledge);
            }

            if (acknowledge == Acknowledge.ACKNOWLEDGE && isyou) {
                setAckmessagecount((short) (getAckmessagecount() + 1));
            }

            // Unlike the other two overloads, left messages may also move the last message id
            // here.
            if (updateLstMsgId) {
                if (messageInfo.getTime() <= l) {
                    this.updateMessageid(messageid);
                }
            }
        }

        if (chatLog == ChatLog.LOG_NONE) {
            if (mute) {
                if (this.listener != null) {
                    this.listener.refreshlist(runnable_refresh);
                } else {
                    app.sendRefreshChatsBroadcast();
                }
            } else {
                refresh();
            }
        } else {
            // Replayed messages clear any unread count left in the table.
            if (getUnreadMessageCount() != 0) {
                clearUnreadMessageInTable();
            }
        }

    }

    /**
     * Send-side save for replies and forwards, grouping as the first overload does. Replayed
     * incoming messages get DELIVERD_TO_SERVER, or DISPLAYED when they need acknowledging and our
     * status row exists; live ones get DELIVERD_TO_SERVER when connected and LOCAL otherwise. The
     * pending-ack count grows only for a delivered incoming message that needs acknowledging.
     */
    @Override
    public void saveMessage(String msg, String displayname, boolean isyou, boolean isleft,
                            long l, String messageid, boolean showNotification, ChatLog chatLog, boolean isbuzz, String rid,
                            Acknowledge acknowledge, boolean show_timestamp) {
        long time = this.messageInfo.getTime();
        boolean is_you = this.messageInfo.isYou();
        boolean isLeft = this.messageInfo.getIsLeft();
        boolean notify = true;
        if (isyou) {
            notify = is_you;
        } else {
            notify = !is_you;
        }

        boolean isSameMinute = MyApplication.isMinuteSame(l, time);
        if (messageInfo.isFile()) {
            notify = true;
        } else if (isSameMinute && notify && displayname.equalsIgnoreCase(messageInfo.getName()) && !isleft && !isLeft) {
            notify = false;
        } else {
            notify = true;
        }

        if (rid == null && !isbuzz && isyou && !notify && messageInfo.getAcknowledge() == Acknowledge.NONE) {
            if (MyApplication.isMinuteSame(l, time)) {
                updateMessage(msg, this.messageInfo.getMessageid(), showNotification, messageid);
            } else {
                updateMessage(msg, this.messageInfo.getMessageid(), l, showNotification, messageid);
            }

        } else {

            resetCount();
            messageInfo.setMessageIds("");


            int msgStatus;
            if ((chatLog != ChatLog.LOG_NONE) && isyou) {
                if (acknowledge == Acknowledge.ACKNOWLEDGE) {
                    // A status row for this message under our user id makes it DISPLAYED.
                    Cursor cursor = dbAdapter.getMessageStatus(new String[]{"messageid"},
                            "jabberid = ? and userid = ? and messageid = ?",
                            new String[]{this.getChatId(), dbAdapter.myuserid, messageid});
                    msgStatus = cursor.getCount() > 0 ? MessageStatus.DISPLAYED.ordinal() : MessageStatus.DELIVERD_TO_SERVER.ordinal();
                    cursor.close();
                } else {
                    msgStatus = MessageStatus.DELIVERD_TO_SERVER.ordinal();
                }

            } else {
                msgStatus = (app.client.isConnected() ? MessageStatus.DELIVERD_TO_SERVER : MessageStatus.LOCAL).ordinal();
            }
            short status = (short) msgStatus;

            if (rid != null) {
                ArrayList<String> items = Chat.parseMessage(msg);
                String parent_title = items.get(0);
                String parent_message = items.get(1);
                boolean isFileReply = items.get(2).equals("1");
                long parent_time = Long.parseLong(items.get(3));
                String reply_message = items.get(4);
                // Same rid rules as the receive path: "1" is a forward, and "2" needs six parsed
                // items.
                if (rid.equals("1")) {
                    insertReplyMessage(reply_message, displayname, l, isyou, isleft, notify, messageid, showNotification, status, isbuzz, chatLog,
                            MessageType.MESSAGE_FORWARD, parent_title, parent_message, rid, parent_time, acknowledge, null);
                } else {
                    if (rid.equals("2")) {
                        if (items.size() >= 6) {
                            insertReplyMessage(reply_message, displayname, l, isyou, isleft, notify, messageid, showNotification, status, isbuzz, chatLog,
                                    MessageType.MESSAGE_VIDEO_CONFERENCE, parent_title, parent_message, rid, parent_time, acknowledge, items.get(5));
                        }
                    } else if (isFileReply) {
                        insertFileReplyMessage(reply_message, displayname, l, isyou, isleft, notify, messageid, showNotification, status, isbuzz, chatLog,
                                parent_title, dbAdapter.getFilePath(rid), rid, parent_time, acknowledge);
                    } else {
                        insertReplyMessage(reply_message, displayname, l, isyou, isleft, notify, messageid, showNotification, status, isbuzz, chatLog,
                                MessageType.MESSAGE_REPLY, parent_title, parent_message, rid, parent_time, acknowledge, null);
                    }
                }
            } else {
                insertmessage(msg, displayname, l, isyou, isleft, notify, messageid, showNotification, status, isbuzz, chatLog, acknowledge);
            }

            if (acknowledge == Acknowledge.ACKNOWLEDGE && isyou) {
                if (msgStatus == MessageStatus.DELIVERD_TO_SERVER.ordinal()) {
                    setAckmessagecount((short) (getAckmessagecount() + 1));
                }
            }

            if (updateLstMsgId && !isleft) {
                if (messageInfo.getTime() <= l) {
                    this.updateMessageid(messageid);
                }
            }
        }

        if (chatLog == ChatLog.LOG_NONE) {
            if (mute) {
                if (this.listener != null) {
                    this.listener.refreshlist(runnable_refresh);
                } else {
                    app.sendRefreshChatsBroadcast();
                }
            } else {
                refresh();
            }
        }
    }

    /**
     * Rooms only: stores a local note from us with a random five-character id, makes it the last
     * message and refreshes; nothing is sent.
     */
    @Override
    public void saveMessage(String message) {
        if (this.isRoom()) {
            resetCount();
            String messageid = StringUtils.randomString(5);
            insertmessage(message, "Me", System.currentTimeMillis(), false, false, true, messageid, false, (short) MessageStatus.LOCAL.ordinal(), false, ChatLog.LOG_NONE, isAckchat() ? Acknowledge.ACKNOWLEDGE : Acknowledge.NONE);
            this.updateMessageid(messageid);
            refresh();
        }
    }

    /**
     * After the base save, a live group chat file becomes the stored last id when the app's id
     * collection is empty; otherwise it becomes the last message only when not older. Live files
     * in the open chat play the incoming tone for others' files and the outgoing tone for ours
     * when authenticated, and others' files are marked displayed or unread.
     */
    @Override
    @Deprecated
    public void saveFileInfo(String displayname, String filename, String filepath,
                             String filesize, String messageid, long l, boolean showNotification,
                             boolean update_messageid, short status, ChatLog log, String fdescription) {
        super.saveFileInfo(displayname, filename, filepath, filesize, messageid, l, showNotification, update_messageid, status, log, fdescription);
        if (log == ChatLog.LOG_NONE && isGroupChat() && app.isMessageidCollectionEmpty()) {
            dbAdapter.updateLastMessageid(messageid);
            this.updateMessageid(messageid);
        } else if (updateLstMsgId) {
            if (messageInfo.getTime() <= l) {
                this.updateMessageid(messageid);
            }
        }

        if (log == ChatLog.LOG_NONE) {
            if (app.getActiveMemeber() != null && app.getActiveMemeber().equals(getChatId())) {
                if (showNotification) {
                    cTone.playIncomingTone();
                } else if (app.client != null && app.client.isAuthenticated()) {
                    cTone.playOutgoingTone();
                }
            }
        }

        if (log == ChatLog.LOG_NONE) {
            if (showNotification) {
                app.expandTimer();
                if (app.isApplicationOpen()) {
                    if (this.isActiveChat()) {
                        sendDisplayedStatus(messageid);
                    } else {
                        addUnreadMessageid(messageid);
                    }
                } else {
                    addUnreadMessageid(messageid);
                }
            }
        }
    }

    @Override
    public void addStreamId(String messageid, int streamid) {
        map.put(messageid, streamid);
    }

    @Override
    public void removeStreamId(String messageid) {
        map.remove(messageid);
    }

    /**
     * Cancels every stored notification id; clearAll clears the map afterwards.
     */
    @Override
    public void clearAllFileNotification() {
        Iterator<Integer> it = map.values().iterator();
        while (it.hasNext()) {
            app.nmgr.cancel(it.next());
        }
    }

    /**
     * Stores the mute flag under the chat id in MutePrefs, removing the key when unmuted, so the
     * constructors' contains check restores it; commit writes before returning.
     */
    @Override
    public void muteChat(boolean mute) {
        this.mute = mute;
        SharedPreferences.Editor editor = sharedpreferences.edit();
        if (this.mute) {
            editor.putBoolean(getChatId(), this.mute);
        } else {
            editor.remove(getChatId());
        }
        editor.commit();
        if (this.isActiveChat()) {
            app.sendBroadcast(new Intent("Refresh Popup Items"));
        }
    }

    /**
     * Builds a reply as JSON: UsersMessages holds one parent entry with Displayname, Date, Message
     * and IsFile, and Message holds the new text. The reply id is the parent's second id for our
     * own messages and its id otherwise, or the file hash for files. The reply is saved as ours
     * first and its id recorded, in the sent-ids file for rooms and in the pending task list
     * otherwise, then sent.
     */
    @Override
    public void sendReplyMessage(String s, DataInfo info) {
        // Date is formatted in the device time zone, unlike the GMT formats used for parsing.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        if (info instanceof MessageInfo) {
            MessageInfo replyInfo = (MessageInfo) info;
            Message msg = new Message(to, Message.Type.groupchat);
            msg.setFrom(dbAdapter.myjabberid);
            msg.setAck(isAckchat());
            if (replyInfo.isYou()) {
                msg.setRid(replyInfo.getMessageid2());
            } else {
                msg.setRid(replyInfo.getMessageid());
            }
            if (isRoom()) {
                msg.setChatRoom(true);
            }
            try {
                JSONObject parent = new JSONObject();
                parent.put("Displayname", replyInfo.getFullName());
                parent.put("Date", dateFormat.format(Long.valueOf(replyInfo.getTime())));
                // Symbols are stripped from the quoted text.
                parent.put("Message", app.clearSymbol(replyInfo.getMessage()));
                parent.put("IsFile", "0");
                JSONArray array = new JSONArray();
                array.put(parent);
                JSONObject body = new JSONObject();
                body.put("UsersMessages", array);
                body.put("Message", s);
                msg.setBody(body.toString());
                saveMessage(body.toString(), MyInfo.getName(), false, false, System.currentTimeMillis(),
                        msg.getPacketID(), false, ChatLog.LOG_NONE, false, msg.getRid(),
                        isAckchat() ? Acknowledge.ACKNOWLEDGE : Acknowledge.NONE, false);
                if (isRoom()) {
                    saveSendMessageIdToFile(msg.getPacketID());
                } else {
                    saveTaskMessageid(msg.getPacketID());
                }
                muc.sendMessage(msg);
                cTone.playOutgoingTone();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            FileInfo fileInfo = (FileInfo) info;
            Message msg = new Message(to, Message.Type.groupchat);
            msg.setRid(fileInfo.hash);
            msg.setFrom(dbAdapter.myjabberid);
            msg.setAck(isAckchat());
            if (isRoom()) {
                msg.setChatRoom(true);
            }
            try {
                JSONObject parent = new JSONObject();
                parent.put("Displayname", fileInfo.getFullName());
                parent.put("Date", dateFormat.format(Long.valueOf(fileInfo.date)));
                parent.put("Message", fileInfo.filename);
                parent.put("IsFile", "1");
                JSONArray array = new JSONArray();
                array.put(parent);
                JSONObject body = new JSONObject();
                body.put("UsersMessages", array);
                body.put("Message", s);
                String json_string = body.toString();
                msg.setBody(json_string);
                saveMessage(json_string, "Me", false, false, System.currentTimeMillis(), msg.getPacketID(), false,
                        ChatLog.LOG_NONE, false, msg.getRid(),
                        isAckchat() ? Acknowledge.ACKNOWLEDGE : Acknowledge.NONE, false);
                if (isRoom()) {
                    saveSendMessageIdToFile(msg.getPacketID());
                } else {
                    saveTaskMessageid(msg.getPacketID());
                }
                // File replies go out on the raw connection instead of through the MultiUserChat.
                app.client.getConnection().sendPacket(msg);
                cTone.playOutgoingTone();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Tells the server to mute or unmute this chat, body 0 to mute and 1 to unmute, then applies
     * it locally; a send failure returns false and leaves the local flag unchanged.
     */
    @Override
    public boolean sendMuteMessage(boolean mute) {
        try {
            Message message = new Message();
            message.setType(Message.Type.custom);
            message.setFrom(dbAdapter.myjabberid);
            message.setTo(getChatId());
            message.setCmd("86");
            message.setMt("5");
            message.setBody(mute ? "0" : "1");
            muc.sendMessage(message);
            this.muteChat(mute);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Displayed receipt for one message id, sent as a message event extension on a groupchat
     * message.
     */
    private void sendDisplayedStatus(String pid) {
        MessageEvent event = new MessageEvent();
        event.setDisplayed(true);
        event.setPacketID(pid);

        Message message = new Message(to);
        message.setFrom(dbAdapter.myjabberid);
        message.setType(Message.Type.groupchat);
        message.addExtension(event);
        app.client.getConnection().sendPacket(message);
    }

    /**
     * Sends an acknowledged event and marks it locally when authenticated; otherwise alerts and
     * returns false.
     */
    @Override
    public boolean sendAcknowledged(String pid) {
        if (app.client != null && app.client.isAuthenticated()) {
            MessageEvent event = new MessageEvent();
            event.setAcknowledged(true);
            event.setPacketID(pid);

            Message message = new Message(to);
            message.setFrom(dbAdapter.myjabberid);
            message.setType(Message.Type.groupchat);
            message.setChatRoom(isRoom());
            message.addExtension(event);
            app.client.getConnection().sendPacket(message);
            acknowledged(pid);
            return true;
        }
        sendMessageBoxAlertToUser("Unable to send acknowledge!");
        return false;
    }

    @Override
    public void sendForwardFileMessage(JSONObject message) {

    }

    /**
     * rid 1 marks a forward, the value the save paths store as MESSAGE_FORWARD. Only rooms store
     * it before sending.
     */
    @Override
    public void sendForwardMessage(String s) {
        Message msg = new Message(to, Message.Type.groupchat);
        msg.setType(Message.Type.groupchat);
        msg.setBody(s);
        msg.setRid("1");
        msg.setChatRoom(isRoom);
        if (this.isRoom()) {
            saveMessage(s, MyInfo.getName(), false, false, System.currentTimeMillis(),
                    msg.getPacketID(), false, ChatLog.LOG_NONE, false, msg.getRid(), Acknowledge.NONE, false);
            saveSendMessageIdToFile(msg.getPacketID());
        }
        try {
            muc.sendMessage(msg);
            cTone.playOutgoingTone();
        } catch (Exception e) {
        }
    }

    @Override
    public void sendCallMessage(String s) {
    }

    /**
     * Removal is an edit with empty text.
     */
    @Override
    public void sendRemoveFile(String messageid) {
        this.sendEditMessage(messageid, "", null);
    }

    /**
     * Sends an owner configuration get request on a new thread and records the room id in
     * updateRoomRequest after the send; failures are swallowed.
     */
    public void requestRoomDetail() {
        new Thread() {
            public void run() {
                try {
                    MUCOwner iq = new MUCOwner();
                    iq.setTo(getChatId());
                    iq.setType(IQ.Type.GET);
                    app.client.getConnection().sendPacket(iq);
                    updateRoomRequest.add(getChatId());
                } catch (Exception e) {
                }
            }
        }.start();
    }

    /**
     * Acked keys have the form messageid|userid. For a message from someone else (isYou) only a
     * two-part key with our user id counts; for our own message any key starting with the id
     * counts. Key m1|42 with our id 42 matches either way; with our id 7 it matches only our own
     * message.
     */
    public boolean isMessageAcknowledgedInGC(boolean isYou, String messageid) {
        for (String key : app.getAckedAllKeys()) {
            if (key.startsWith(messageid)) {
                String[] str = key.split("\\|", -1);

                if (isYou) {
                    if (str.length == 2 && str[1].equals(dbAdapter.myuserid)) {
                        return true;
                    }
                } else {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * Same test over this chat's own acked ids instead of the app's.
     */
    public boolean isMessageAcknowledgedInRoom(boolean isYou, String messageid) {
        for (String key : getAllAckedmessageidsAsArray()) {
            if (key.startsWith(messageid)) {
                String[] str = key.split("\\|", -1);

                if (isYou) {
                    if (str.length == 2 && str[1].equals(dbAdapter.myuserid)) {
                        return true;
                    }
                } else {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Bottom-log only: every acked key starting with the id is removed, and for a two-part key the
     * stored message is marked ACKNOWLEDGED unless it is someone else's message acked by another
     * user. Returns whether any two-part key was found.
     */
    public boolean updateAckedMessage(ChatLog chatLog, boolean isYou, String messageid) {
        boolean isExistKey = false;
        if (chatLog == ChatLog.LOG_BOTTOM) {

            ContentValues values = new ContentValues();
            values.put("ack", Acknowledge.ACKNOWLEDGED.ordinal());

            for (String key : getAllAckedmessageidsAsArray()) {
                if (key.startsWith(messageid)) {
                    String[] str = key.split("\\|", -1);
                    if (str.length == 2) {
                        String userid = str[1];


                        if (isYou) {
                            if (userid.equals(dbAdapter.myuserid)) {
                                dbAdapter.updateMessageWithMessageid(messageid, values);
                            }
                        } else {
                            dbAdapter.updateMessageWithMessageid(messageid, values);
                        }
                        isExistKey = true;
                    }

                    removeAckedmessageid(key);
                }
            }
        }
        return isExistKey;
    }

    /**
     * Marks a pending-ack message ACKNOWLEDGED in the database and drops it from the pending set;
     * returns false.
     */
    public boolean updateAckmessage(String messageid) {

        if (isConatinsAckmessageid(messageid)) {
            ContentValues values = new ContentValues();
            values.put("ack", Acknowledge.ACKNOWLEDGED.ordinal());
            dbAdapter.updateMessageWithMessageid(messageid, values);
            removeAckmessageid(messageid);
        }
        return false;
    }


    @Override
    public boolean isSecuredChat() {
        return false;
    }

    @Override
    public void enableSecureChat(boolean enable) {

    }

    /**
     * Adds ourselves as group chat member, saves it unless an entry exists, colours our nick and
     * refreshes the count.
     */
    private void addMyinfo() {
        if (isRoom()) {
            return; // rooms: members and roles come from the Rooms table
        }
        String me = getChatId() + "/" + app.MyDisplayName;
        MemberInfo inf = new MemberInfo();
        inf.userid = dbAdapter.myuserid;
        inf.role = Role.NONE;
        users.put(me, inf);
        saveGroupChatMember(me, inf.toJsonObject());
        setRandomColor(StringUtils.parseResource(me));
        updateMemberCount();
    }

    /**
     * Like addMyinfo without the room and duplicate checks; updateFollower uses it after
     * rebuilding the members array.
     */
    private void forceAddMyInfo() {
        String me = getChatId() + "/" + app.MyDisplayName;
        MemberInfo inf = new MemberInfo();
        inf.userid = dbAdapter.myuserid;
        inf.role = Role.NONE;
        users.put(me, inf);
        forceSaveGroupChatMember(me, inf.toJsonObject());
    }

    /**
     * Writes queued edits once their rows exist: empty text becomes the removal line with mode
     * REMOVED, other text gets the edit symbol with mode EDITED. The map is cleared even when an
     * id still matches no row.
     */
    @Override
    public void updatePendingEditedMessage() {
        ContentValues values = new ContentValues();
        synchronized (pendingMessageid) {
            for (Map.Entry<String, String> entry : pendingMessageid.entrySet()) {
                String message = entry.getValue();
                String messageid = entry.getKey();
                values.clear();
                MessageMode mode;
                String text;
                if (message.isEmpty()) {
                    mode = MessageMode.REMOVED;
                    text = MyApplication.SYMBOL_DELETE + " This message has been removed.";
                } else {
                    mode = MessageMode.EDITED;
                    text = MyApplication.SYMBOL_EDIT + " " + message;
                }
                values.put("message", text);
                values.put("mode", mode.ordinal());
                dbAdapter.updateMessage(values, "messageid = ?", new String[]{messageid});
            }
            pendingMessageid.clear();
        }
    }

    public void setLeaveFromRoom(boolean leaveFromRoom) {
        this.leaveFromRoom = leaveFromRoom;
    }

    public boolean isLeaveFromRoom() {
        return leaveFromRoom;
    }

    /**
     * In group chats others are added with a color and a user id, and our own join re-adds us
     * where our entry is missing. Rooms take their members from the Rooms table.
     */
    @Override
    public void joined(String participant) {
        Log.v("Participant", " new :" + participant);
        String name = StringUtils.parseResource(participant);
        // Rooms and our own nick skip this; others get a user id looked up by display name.
        if (!isRoom() && !name.equalsIgnoreCase(app.MyDisplayName)) {
            MemberInfo inf = new MemberInfo();
            inf.userid = dbAdapter.getUserId(name);
            inf.role = Role.NONE;
            users.put(participant, inf);
            saveGroupChatMember(participant, inf.toJsonObject());
            this.setRandomColor(name);
            this.setUserid(name, inf.userid);
            updateMemberCount();
        } else {
            // Our own join in a group chat where we are missing re-adds us and re-enables the
            // chat.
            if (isGroupChat()) {
                String me = getChatId() + "/" + app.MyDisplayName;
                if (!users.containsKey(me)) {
                    addMyinfo();
                    enableChatFunctioning();
                }
            }
        }
    }

    /**
     * Removes a leaving occupant. In rooms the nick is looked up as a user id to get the display
     * name and role entry, which is removed from its role map and written back with the new total.
     * Our own leaving sets removed.
     */
    @Override
    public void left(String participant) {
        String name = StringUtils.parseResource(participant);
        // Our own nick is our display name.
        boolean iamremoved = name.equalsIgnoreCase(app.MyDisplayName);

        if (isRoom() && !iamremoved) {
            name = dbAdapter.getNameFromUserid(name);
            participant = StringUtils.parseBareAddress(participant) + "/" + name;
            MemberInfo info = users.get(participant);
            if (info != null) {
                ContentValues values = new ContentValues();
                switch (info.role) {

                    case OWNER:
                        room_owner.remove(participant);
                        values.put("owner", room_owner.toString());
                        break;

                    case ADMIN:
                        room_admin.remove(participant);
                        values.put("admins", room_admin.toString());
                        break;

                    case MEMBER:
                        room_member.remove(participant);
                        values.put("members", room_member.toString());
                        break;

                    default:
                        break;
                }
                // Count is the sum of all three maps, e.g. 1 owner, 2 admins and 5 members give 8.
                values.put("count", room_owner.length() + room_admin.length() + room_member.length());
                dbAdapter.updateRoom(getChatId(), values);
                app.sendBroadcast(new Intent("Refresh Room list"));
            }
        }
        users.remove(participant);
        if (iamremoved) {
            removed = true;
        } else {
            String message = name + " has left the chat";
        }

        // Count refresh for the open chat; a null active member throws.
        if (app.getActiveMemeber().equalsIgnoreCase(super.getChatId())) {
            intent.setAction("GroupChatCount");
            this.app.sendBroadcast(intent);
        }

    }

    /**
     * Another occupant was kicked: removes them from users and the in-memory members array, then
     * refreshes the count.
     */
    @Override
    public void kicked(String participant, String actor, String reason) {
        Log.v(" kicked ", " " + participant);
        Log.v(" Actor ", " " + actor);
        Log.v(" Reason ", " " + reason);
        StringUtils.parseResource(participant);
        removeGroupChatMember(participant);
        updateMemberCount();
    }

    @Override
    public void adminGranted() {

    }

    @Override
    public void adminGranted(String participant) {

    }

    @Override
    public void adminRevoked() {

    }

    @Override
    public void adminRevoked(String participant) {

    }

    @Override
    public void banned(String participant, String actor, String reason) {

    }

    @Override
    public void banned(String actor, String reason) {

    }

    @Override
    public void membershipGranted() {

    }

    @Override
    public void membershipGranted(String participant) {

    }

    @Override
    public void membershipRevoked() {

    }

    @Override
    public void membershipRevoked(String participant) {

    }

    @Override
    public void moderatorGranted() {

    }

    @Override
    public void moderatorGranted(String participant) {

    }

    @Override
    public void moderatorRevoked() {

    }

    @Override
    public void moderatorRevoked(String participant) {

    }

    @Override
    public void nicknameChanged(String participant, String newNickname) {
    }

    @Override
    public void ownershipGranted() {

    }

    @Override
    public void ownershipGranted(String participant) {

    }

    @Override
    public void ownershipRevoked() {

    }

    @Override
    public void ownershipRevoked(String participant) {

    }

    @Override
    public void voiceGranted() {

    }

    @Override
    public void voiceGranted(String participant) {
    }

    @Override
    public void voiceRevoked() {

    }

    @Override
    public void voiceRevoked(String participant) {

    }

    @Override
    public void requestStatusAvailable() {
    }

    @Override
    public void updateSentMessageidsToDisplayed() {
    }

    /**
     * We were kicked: listeners and notifications go, and the open chat is told who removed us by
     * name, or null when the actor is unknown locally.
     */
    @Override
    public void kicked(String actor, String reason) {
        clearAll();
        String[] columns = new String[]{"name"};
        Cursor cursor = dbAdapter.getUserInfo(StringUtils.parseBareAddress(actor), columns);
        String name = null;
        if (cursor.moveToFirst()) {
            name = cursor.getString(0);
        }
        cursor.close();

        msg_removed = "You removed from the Group Chat by the following user " + "\n\n" + name;
        if (app.getActiveMemeber().equalsIgnoreCase(super.getChatId())) {
            intent.setAction("YouRemoved");
            intent.putExtra("srimax.outputmessenger.info", msg_removed);
            this.app.sendBroadcast(intent);
        }
    }

    public void putSelectedUsers(HashMap<String, String> map) {

    }

    /**
     * Asks for a file download. Returns NONE when already requested or on error, FAILED_1 when not
     * authenticated, FAILED_2 when files are not kept on the server and the sender is not
     * available, and SUCCESSFUL after sending, with a 30000 ms DownloadTimerTask timer registered
     * under the hash.
     */
    @Override
    public Result sendDownloadRequest(String hash, String filename, String time, String rid, String fileid, String parentFileHash, final String parentKey) {
        try {
            if (app.isDownloadRequested(hash)) {
                return Result.NONE;
            }

            if (!app.client.isAuthenticated()) {
                return Result.FAILED_1;
            }

            // The target is the user named by the stored message title for this hash; with no
            // match we address ourselves.
            String jabberid = dbAdapter.getJabberidFromName(dbAdapter.getTitleForMessage(hash));
            if (app.fileSavedInServer || dbAdapter.getPresenceType(jabberid) == Presence.Type.available.ordinal()) {
                if (jabberid == null) {
                    jabberid = dbAdapter.myjabberid;
                }

                Message msg = new Message(jabberid, Message.Type.custom);
                msg.setFrom(dbAdapter.myjabberid);
                msg.setMt("5");
                msg.setCmd("66");
                msg.setHash(hash);
                msg.setFileName(filename);
                msg.setDt(time);
                // The request carries the room id in a chatroomkey attribute.
                msg.setPacketID("ID_NOT_AVAILABLE");
                final HashMap<String, String> map = new HashMap<String, String>();
                map.put("chatroomkey", getChatId());
                msg.setAttribute(map);
                app.client.getConnection().sendPacket(msg);
                app.addDownloadRequest(hash, new RequestTimer(new DownloadTimerTask(app, hash), 30000L));

                return Result.SUCCESSFUL;
            }
            return Result.FAILED_2;
        } catch (Exception e) {
        }

        return Result.NONE;
    }

    /**
     * Loads room members from the Rooms row, whose owner, admins and members columns hold JSON
     * objects mapping occupant address to member address. users is cleared first, so a missing row
     * leaves no members.
     */
    private class Members {
        private JSONArray keys = null;
        private MemberInfo info = null;
        private String[] columns = {"owner", "admins", "members", "count"};

        public Members() {
            addMemebers();
        }

        private Object addMemebers() {
            try {
                users.clear();

                Cursor cursor = dbAdapter.getRoom(getChatId(), columns);
                if (cursor.moveToFirst()) {
                    room_owner = parseJSONString(cursor.getString(0), Role.OWNER);
                    room_admin = parseJSONString(cursor.getString(1), Role.ADMIN);
                    room_member = parseJSONString(cursor.getString(2), Role.MEMBER);

                    updateMemberCount();

                }
                cursor.close();

            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Adds one MemberInfo per key with the given role, its user id taken from the local part
         * of the value, plus a colour and id under the key's nick; returns the parsed object for
         * the role maps. Invalid JSON throws and leaves users partly filled.
         */
        private JSONObject parseJSONString(String jsonstring, Role role) throws JSONException {
            JSONObject object = new JSONObject(jsonstring);
            if (object.length() != 0) {
                keys = object.names();
                for (short i = 0; i < keys.length(); i++) {
                    info = new MemberInfo();
                    info.role = role;
                    info.userid = StringUtils.parseName(object.getString(keys.getString(i)));
                    users.put(keys.getString(i), info);
                    setRandomColor(StringUtils.parseResource(keys.getString(i)));
                    setUserid(StringUtils.parseResource(keys.getString(i)), info.userid);
                }
            }
            return object;
        }

    }

    /**
     * Handed to listener.refreshlist; when run it reloads the list and scrolls to the bottom if a
     * listener is still attached.
     */
    private class RefreshRunnable implements Runnable {

        @Override
        public void run() {
            if (listener != null) {
                listener.refreshlist();
                listener.scrollTobottom();
            }
        }
    }

    /**
     * Role and removal hooks whose shapes match saveMember(MemberInfo, Role) and removeMember.
     */
    public interface MemberCallback {
        void saveRole(MemberInfo info, Role role);

        void removeMember(MemberInfo info);
    }

    /**
     * Adds a member to the saved group info unless an entry with that address exists; JSON errors
     * are ignored.
     */
    private void saveGroupChatMember(String key, JSONObject info) {
        try {
            JSONArray members = jsonObject_ginfo.getJSONArray(JSONKEY_MEMBERS);
            for (int i = 0; i < members.length(); i++) {
                JSONObject obj = members.getJSONObject(i);
                if (obj.has(key)) {
                    return;
                }
            }
            forceSaveGroupChatMember(key, info);
        } catch (JSONException e) {
        }
    }

    /**
     * Appends without checking for duplicates and saves the whole group info.
     */
    private void forceSaveGroupChatMember(String key, JSONObject info) {
        try {
            JSONObject obj = new JSONObject();
            obj.put(key, info);
            jsonObject_ginfo.getJSONArray(JSONKEY_MEMBERS).put(obj);
            saveJsonInfo();
        } catch (JSONException e) {
        }
    }

    /**
     * Empties users and the members array in memory only; nothing is saved until the next
     * saveJsonInfo.
     */
    private void removeAllGroupChatMember() {
        synchronized (users) {

            jsonObject_ginfo.remove(JSONKEY_MEMBERS);
            try {
                jsonObject_ginfo.put(JSONKEY_MEMBERS, new JSONArray());
            } catch (JSONException e) {
            }
            users.clear();
        }
    }

    /**
     * Removes the first matching entry in memory only; the stored info changes with the next
     * saveJsonInfo.
     */
    private void removeGroupChatMember(String jid) {
        try {
            users.remove(jid);
            JSONArray members = jsonObject_ginfo.getJSONArray(JSONKEY_MEMBERS);
            int index = -1;
            for (int i = 0; i < members.length(); i++) {
                JSONObject obj = members.getJSONObject(i);
                if (obj.has(jid)) {
                    index = i;
                    break;
                }
            }

            if (index != -1) {
                members.remove(index);
            }

        } catch (JSONException e) {
        }
    }

    /**
     * Writes the whole group info under the key to.
     */
    private synchronized void saveJsonInfo() {
        this.app.saveToPreference(to, jsonObject_ginfo.toString());
    }

    /**
     * Expired chats get the new-chat text; otherwise the not-connected text when disconnected,
     * else the same new-chat text.
     */
    public String getGroupChatWarningMessage() {
        if (gcExpired) {
            return "Current group chat can not be continued. Create a new one.";
        }
        if (!app.client.isConnected()) {
            return app.msg_not_connected_toserver;
        }
        return "Current group chat can not be continued. Create a new one.";
    }

    /**
     * Stores the current name as gname unless it is null or empty.
     */
    public void saveName() {
        String gname = this.getName();
        if (gname == null || gname.isEmpty()) {
            return;
        }
        try {
            jsonObject_ginfo.put(JSONKEY_GNAME, gname);
            saveJsonInfo();
        } catch (JSONException e) {
        }
    }

    /**
     * Also tells the open chat to update its name.
     */
    public void saveName(String name) {
        this.setName(name);
        saveName();
        if (this.isActiveChat()) {
            app.sendBroadcast(new Intent("UpateName"));
        }
    }

    public boolean isGcExpired() {
        return gcExpired;
    }

    public void setPhotoKey(String photoKey) {
        this.photoKey = photoKey;
    }

    public String getPhotoKey() {
        return this.photoKey;
    }

    /**
     * Preference key of a room's last bottom-log id: the fixed prefix plus the jid.
     */
    public static String bottomLogKey(String jid) {
        return "pref_prefix_room_bottomlog_" + jid;
    }

    /**
     * Only a non-empty id is stored, and the field is cleared after.
     */
    public void saveLastMessageid() {
        if (last_logmessageid != null && !last_logmessageid.isEmpty()) {
            app.saveToPreference(bottomLogKey(this.getChatId()), last_logmessageid);
            last_logmessageid = null;
        }
    }

    /**
     * Inserts buffered room messages in one transaction: if an insert throws, endTransaction
     * without success rolls them all back and the list is kept. The last bottom-log id is saved
     * afterwards under the same lock.
     */
    public void bottomLogFinished() {
        synchronized (list_contentvalues) {
            if (list_contentvalues.size() > 0) {
                SQLiteDatabase db = dbAdapter.getDb();
                try {
                    db.beginTransaction();
                    for (ContentValues cv : list_contentvalues) {
                        dbAdapter.insertMessages(cv);
                    }
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                list_contentvalues.clear();
            }
            saveLastMessageid();
        }
    }

    public void resetLogFile() {
        resetRoomMessageIdFile();
    }

    /**
     * First owner address from getMembers, or empty when there is none.
     */
    private String getOwner() {
        ArrayList<String> owners = getMembers(Role.OWNER);

        if (owners.isEmpty()) {
            return "";
        }

        return owners.get(0);
    }

    /**
     * Sends the full member and admin lists with the new members appended; returns the server
     * update's result.
     */
    public boolean saveMember(ArrayList<String> members_id) {
        ArrayList<String> jids = this.getMembers(Role.MEMBER);
        ArrayList<String> admins = this.getMembers(Role.ADMIN);
        jids.addAll(members_id);
        return new RoomHandler(app, app.client.getConnection()).updateRoomMember(this.getChatId(), getName(), getOwner(), jids, admins);
    }

    /**
     * Moves one user to admins or to members, removing it from the other list, and sends both
     * lists.
     */
    public boolean saveMember(MemberInfo info, Role role) {
        ArrayList<String> jids = this.getMembers(Role.MEMBER);
        ArrayList<String> admins = this.getMembers(Role.ADMIN);
        String jid = StringUtils.parseBareAddress(dbAdapter.getJabberid(info.userid));
        switch (role) {
            case ADMIN:
                admins.add(jid);
                jids.remove(jid);
                break;

            default:
                jids.add(jid);
                admins.remove(jid);
                break;
        }
        return new RoomHandler(app, app.client.getConnection()).updateRoomMember(this.getChatId(), getName(), getOwner(), jids, admins);
    }

    /**
     * Removes a member or admin from its list; other roles leave both lists unchanged.
     */
    public boolean removeMember(MemberInfo info) {
        ArrayList<String> jids = this.getMembers(Role.MEMBER);
        ArrayList<String> admins = this.getMembers(Role.ADMIN);
        String jid = StringUtils.parseBareAddress(dbAdapter.getJabberid(info.userid));
        switch (info.role) {
            case ADMIN:
                admins.remove(jid);
                break;

            case MEMBER:
                jids.remove(jid);
                break;

            default:
                break;
        }
        return new RoomHandler(app, app.client.getConnection()).updateRoomMember(this.getChatId(), getName(), getOwner(), jids, admins);
    }

    /**
     * Same update with an empty photo value.
     */
    public boolean clearRoomPhoto() {
        ArrayList<String> jids = this.getMembers(Role.MEMBER);
        ArrayList<String> admins = this.getMembers(Role.ADMIN);
        return new RoomHandler(app, app.client.getConnection()).updateRoomMember(this.getChatId(), getName(), getOwner(), jids, admins, "");
    }

    /**
     * Same update with a new name; the local name is not changed here.
     */
    public boolean setRoomName(String name) {
        ArrayList<String> jids = this.getMembers(Role.MEMBER);
        ArrayList<String> admins = this.getMembers(Role.ADMIN);
        return new RoomHandler(app, app.client.getConnection()).updateRoomMember(this.getChatId(), name, getOwner(), jids, admins);
    }

    /**
     * Bare addresses of members with the role: ours from our own address, others by looking up
     * their user ids in the users table. Holds the users lock throughout.
     */
    private ArrayList<String> getMembers(Role role) {
        synchronized (users) {
            ArrayList<String> temp = new ArrayList<String>();
            ArrayList<String> member_jids = new ArrayList<String>();
            for (MemberInfo info : users.values()) {
                if (info.role == role) {
                    temp.add(info.userid);
                    if (info.userid.equals(dbAdapter.myuserid)) {
                        member_jids.add(StringUtils.parseBareAddress(dbAdapter.myjabberid));
                    }
                }
            }

            if (temp.size() > 0) {
                String[] columns = new String[]{"jabberid"};
                String selection = "userid in (" + dbAdapter.makePlaceHolder((short) temp.size()) + ")";
                Cursor cursor = dbAdapter.getUsers(columns, selection, temp.toArray(new String[temp.size()]));
                if (cursor.moveToFirst()) {
                    do {
                        member_jids.add(StringUtils.parseBareAddress(cursor.getString(0)));
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
            return member_jids;
        }
    }

    public void setActiveProfile(boolean active) {
        this.activeProfile = active;
    }

    public boolean isActiveProfile() {
        return this.activeProfile;
    }

    /**
     * User ids of all members, read under the users lock.
     */
    public ArrayList<String> getAllUserAsList() {
        synchronized (users) {
            ArrayList<String> list = new ArrayList<String>();
            for (MemberInfo info : users.values()) {
                list.add(info.userid);
            }
            return list;
        }
    }

    /**
     * Invites the task's followers: single users by id, departments through their group addresses
     * and rooms through their members, leaving out us and the assignee. Known users are invited by
     * address, unknown ids through DataProvider names, and each invited id is removed from
     * allUserids.
     */
    private void addFollowerToGroup(ArrayList<Followers> followers, Map<String, String> allUserids, String assigneid) {
        Set<String> userid_collection = new HashSet<>();
        ArrayList<String> name_collection = new ArrayList<>();
        for (Followers follower : followers) {
            if (follower.isUser()) {
                userid_collection.add("" + follower.getUser_id());
            } else if (follower.isDepartment()) {
                name_collection.addAll(dbAdapter.getJabberidFromGroup(follower.getKey()));
            } else if (follower.isChatRoom()) {
                GroupChat followers_room = app.getRoom(follower.getKey());
                if (followers_room != null) {
                    for (Map.Entry<String,MemberInfo> entry : followers_room.getUsersCollection().entrySet()) {
                        userid_collection.add(entry.getValue().userid);
                    }
                }
            }
        }
        // We and the assignee never get an invite from this step.
        userid_collection.remove(dbAdapter.myuserid);
        userid_collection.remove(assigneid);
        name_collection.remove(dbAdapter.myjabberid);
        if (!assigneid.equals(dbAdapter.myuserid)) {
            String assignee_jabberid = app.client.jidFromUserid(assigneid);
            if (assignee_jabberid != null) {
                name_collection.remove(assignee_jabberid);
            }
        }

        if (userid_collection.size() > 0) {
            String[] columns = new String[]{"jabberid", "userid"};
            String selection = "userid in (" + dbAdapter.makePlaceHolder((short) userid_collection.size()) + ")";
            Cursor cursor = dbAdapter.getUsers(columns, selection, userid_collection.toArray(new String[userid_collection.size()]));
            if (cursor.moveToFirst()) {
                do {
                    String jid = cursor.getString(0);
                    String userid = cursor.getString(1);
                    invite(jid);
                    allUserids.remove(StringUtils.parseName(jid));
                    name_collection.remove(jid);
                    userid_collection.remove(userid);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        // Ids missing from the users table are invited by a built address when DataProvider knows
        // a name.
        DataProvider provider = new DataProvider();
        for (String d : userid_collection) {
            String name = provider.getName(d);
            if (!name.isEmpty()) {
                invite(XmppClient.makeFullJabberid(d), name);
            }

            allUserids.remove(d);
        }

        for (String name : name_collection) {
            invite(name);
            allUserids.remove(StringUtils.parseName(name));
        }
    }

    /**
     * Lets the next re-invite run at once.
     */
    public void invalidatedTaskMembersInvitedTime() {
        this.lastTaskMemberInvitedTime = 0;
    }

    public void setUpTaskMembersInvitedTime() {
        this.lastTaskMemberInvitedTime = System.currentTimeMillis();
    }

    /**
     * Re-invites on a new thread when authenticated.
     */
    public void addTaskMembersToChat() {
        if (!app.client.isAuthenticated()) {
            return;
        }
        new Thread() {
            public void run() {
                reJoinAndInviteAllMembers();
            }
        }.start();
    }

    private synchronized void reJoinAndInviteAllMembers() {
        // Only a task chat's members come from its task; a room keeps its own.
        if (!isTaskChat()) {
            return;
        }
        // At most one run every 30 seconds, as counted by Util.numberOfSeconds.
        if (lastTaskMemberInvitedTime != 0) {
            if (Util.numberOfSeconds(this.lastTaskMemberInvitedTime, System.currentTimeMillis()) <= 30) {
                return;
            }
        }

        if (!app.client.isAuthenticated()) {
            return;
        }

        // The open chat shows a loading state while members are rebuilt.
        if (isActiveChat()) {
            BroadCastUtil.getInstance().sendBroadCast(new Intent("ChatShowLoading"));
        }

        Task task = OutputTask.Companion.getInstance().getTask(getTaskGroupChatKey());
        if (task != null) {
            try {
                // Earlier members other than us, kept by user id before the member list is wiped.
                Map<String, String> allUserids = new HashMap<>();
                synchronized (users) {
                    for (Map.Entry<String, MemberInfo> entry : users.entrySet()) {
                        String name = StringUtils.parseResource(entry.getKey());
                        String userid = entry.getValue().userid;
                        if (userid != null && !dbAdapter.myuserid.equals(userid)) {
                            allUserids.put(userid, name);
                        }
                    }
                }
                removeAllGroupChatMember();
                this.join(app.MyDisplayName);
                // Pauses a second after joining before sending invites.
                try {
                    Thread.sleep(1000);
                } catch (Exception ee) {
                }
                // The assignee is invited first unless it is us.
                String secondary_assignee_id = "" + task.getAssignee_id();
                if (!secondary_assignee_id.equals(dbAdapter.myuserid)) {
                    String jid = app.client.jidFromUserid(secondary_assignee_id);
                    this.invite(jid);
                }
                allUserids.remove(secondary_assignee_id);
                ArrayList<Followers> followers = task.getAllFollowers();
                addFollowerToGroup(followers, allUserids, secondary_assignee_id);
                setUpTaskMembersInvitedTime();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }

        } else {
            // No task means the chat is dropped: members are wiped and we force-leave.
            removeAllGroupChatMember();
            forceExit();
        }

        // Keeps the loading state a second longer before dismissing it.
        if (isActiveChat()) {
            try {
                Thread.sleep(1000);
            } catch (Exception ee) {
            }
            BroadCastUtil.getInstance().sendBroadCast(new Intent("ChatDimissLoading"));
        }
    }

    @Override
    public boolean isTaskChat() {
        return taskChat;
    }

    /**
     * Second underscore-separated part, e.g. OT12 from abc_OT12_x, or empty.
     */
    public String getTaskGroupChatKey() {
        String[] chatidarr = getChatId().split("_");
        if (chatidarr.length >= 2) {
            return chatidarr[1];
        }
        return "";
    }

    public Task getTask() {
        return OutputTask.Companion.getInstance().getTask(getTaskGroupChatKey());
    }

    /**
     * Rebuilds members from followers: names from users, departments and rooms, minus our own
     * name, each saved with a user id looked up by name; then we are added back and the open
     * chat's count refreshed.
     */
    public void updateFollower(ArrayList<Followers> followers) {
        ArrayList<String> userids = new ArrayList<>();
        Set<String> displaynames = new HashSet<>();
        for (Followers follower : followers) {
            if (follower.isUser()) {
                userids.add("" + follower.getUser_id());
            } else if (follower.isDepartment()) {
                displaynames.addAll(dbAdapter.getNameFromGroup(follower.getKey()));
            } else if (follower.isChatRoom()) {
                GroupChat room = app.getRoom(follower.getKey());
                if (room != null) {
                    for (Map.Entry<String,MemberInfo> entry : room.getUsersCollection().entrySet()) {
                        String display_name = StringUtils.parseResource(entry.getKey());
                        if (display_name != null && !display_name.isEmpty()) {
                            displaynames.add(display_name);
                        }
                    }
                }
            }
        }

        String[] columns = new String[]{"name"};
        String selection = "userid in (" + dbAdapter.makePlaceHolder((short) userids.size()) + ")";
        Cursor cursor = dbAdapter.getUsers(columns, selection, userids.toArray(new String[userids.size()]));
        if (cursor.moveToFirst()) {
            do {
                displaynames.add(cursor.getString(0));
            } while (cursor.moveToNext());
        }
        cursor.close();

        displaynames.remove(app.MyDisplayName);

        synchronized (users) {
            users.clear();
            jsonObject_ginfo.remove(JSONKEY_MEMBERS);
            try {
                jsonObject_ginfo.put(JSONKEY_MEMBERS, new JSONArray());
            } catch (JSONException e) {

            }
            for (String displayname : displaynames) {
                String jid = this.getChatId() + "/" + displayname;
                MemberInfo inf = new MemberInfo();
                inf.role = Role.NONE;
                inf.userid = dbAdapter.getUserId(displayname);
                users.put(jid, inf);
                forceSaveGroupChatMember(jid, inf.toJsonObject());
            }
            forceAddMyInfo();
        }

        if (this.isActiveChat()) {
            app.sendBroadcast(new Intent("GroupChatCount"));
        }
    }

    /**
     * Task chats stay usable; others disable through the base class.
     */
    @Override
    public void disableChatFunctioning() {
        if (!taskChat) {
            super.disableChatFunctioning();
        }
    }

    /**
     * Adds without duplicates under the list's lock.
     */
    private void saveTaskMessageid(String messageid) {
        synchronized (listUndeliverMsgid) {
            if (!listUndeliverMsgid.contains(messageid)) {
                listUndeliverMsgid.add(messageid);
            }
        }
    }

    /**
     * Consumes a match, so a second echo of the same id is not matched.
     */
    private boolean containsTaskMessageid(String messageid) {
        synchronized (listUndeliverMsgid) {
            if (listUndeliverMsgid.contains(messageid)) {
                listUndeliverMsgid.remove(messageid);
                return true;
            }
        }
        return false;
    }

    /**
     * Our own LOCAL rows for this chat, so their later echoes are recognised.
     */
    private void loadLocalMessageidIntoCollection() {
        String[] columns = new String[]{"messageid"};
        String selection = "jabberid = ? and isyou = ? and status = ?";
        Cursor cursor = this.dbAdapter.getMessages(columns, selection, new String[]{getChatId()
                , "0", "" + MessageStatus.LOCAL.ordinal()});
        if (cursor.moveToFirst()) {
            do {
                listUndeliverMsgid.add(cursor.getString(0));
            } while (cursor.moveToNext());
        }
        cursor.close();
    }

    /**
     * Retries on a new thread for rooms and task chats only.
     */
    @Override
    public void retryPendingLocalMessages() {
        if (isRoom() || isTaskChat())
            new Thread() {
                public void run() {
                    sendLocalMessage();
                }
            }.start();
    }

    /**
     * Resends our LOCAL text rows after re-inviting task members, reusing each row's id so echoes
     * match, then queues LOCAL files. Replies rebuild their JSON body from parent columns. Errors
     * end the pass silently.
     */
    public void sendLocalMessage() {
        try {
            String[] columns = new String[]{"messageid",
                    "message", "jabberid",
                    "pid", "parenttitle", "parentmessage",
                    "parenttime", "messagetype",
                    "_id", "ack"};
            String selection = "jabberid = ? and isyou = ? and status = ?";
            Cursor cursor = dbAdapter.getMessages(columns, selection, new String[]{getChatId()
                    , "0", "" + MessageStatus.LOCAL.ordinal()});
            if (cursor.moveToFirst()) {
                Log.v("GroupChat", "Send local message to server " + getName());

                reJoinAndInviteAllMembers();
                Log.v("GroupChat", "Send local message to server after delay " + getName());

                String key;
                String messsage;
                Acknowledge acknowledge;
                String pid;
                String parent_message;
                boolean isFileReply;
                Message msg;
                short key_index = (short) cursor.getColumnIndex("messageid");
                short message_index = (short) cursor.getColumnIndex("message");
                short ack_index = (short) cursor.getColumnIndex("ack");
                short pid_index = (short) cursor.getColumnIndex("pid");
                short pname_index = (short) cursor.getColumnIndex("parenttitle");
                short pmessage_index = (short) cursor.getColumnIndex("parentmessage");
                short ptime_index = (short) cursor.getColumnIndex("parenttime");
                short message_type_index = (short) cursor.getColumnIndex("messagetype");
                MessageType messagetype;
                do {
                    key = cursor.getString(key_index);
                    messsage = cursor.getString(message_index);
                    acknowledge = Acknowledge.ackfromValue(cursor.getShort(ack_index));
                    pid = cursor.getString(pid_index);
                    messagetype = MessageType.fromValue(cursor.getShort(message_type_index));

                    // Files and audio go through sendLocalFileToServer instead.
                    if (messagetype != MessageType.FILE && messagetype != MessageType.AUDIO) {
                        msg = new Message(to, Message.Type.groupchat);
                        msg.setPacketID(key);
                        msg.setChatRoom(isRoom());
                        if (pid != null) {
                            msg.setRid(pid);
                            // The pid column value is passed as itemsToJsonString's first
                            // argument.
                            String parent_jabberid = cursor.getString(pid_index);
                            parent_message = cursor.getString(pmessage_index);
                            String parent_title = cursor.getString(pname_index);
                            isFileReply = messagetype == MessageType.FILE_REPLY;
                            long parent_time = cursor.getLong(ptime_index);
                            String json_string = Chat.itemsToJsonString(parent_jabberid, parent_message, parent_title, parent_time, isFileReply, messsage);
                            msg.setBody(json_string);
                        } else {
                            msg.setBody(encodeHtml(messsage));
                        }
                        // The ack flag stays set unless the row's acknowledge is NONE.
                        if (acknowledge == Acknowledge.NONE) {
                            msg.setAck(false);
                        } else {
                            msg.setAck(true);
                        }
                        try {
                            muc.sendMessage(msg);
                            // Each id is recorded in the log once sent.
                            saveMessageidToLog(key);
                        } catch (Exception e) {
                        }
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();

            sendLocalFileToServer();
        } catch (Exception e) {
        }
    }


    /**
     * Queues each offline file that still exists and is non-empty, with its row position and
     * description, then starts sending.
     */
    private void sendLocalFileToServer() {
        String[] columns = new String[]{"_id", "filepath"
                , "jabberid", "fdescription"};
        Cursor cursor = dbAdapter.readOfflineFilesFromChatid(this.getChatId(), columns);
        if (cursor.moveToFirst()) {
            reJoinAndInviteAllMembers();
            do {
                File file = new File(cursor.getString(1));
                if (file.exists() && file.length() > 0) {
                    OutgoingFileTransferMonitor mon = new OutgoingFileTransferMonitor(app, file, app.filetransfermanager.createOutgoingFileTransfer(getChatId()), false);
                    mon.setPosition(cursor.getLong(0));
                    mon.setOffline(true);
                    mon.setFdescription(cursor.getString(3));
                    mon.setChatType(getChatType());
                    app.getOutGoingQueue().add(mon);
                }

            } while (cursor.moveToNext());

            app.sendfiles();
        }
        cursor.close();
    }

    /**
     * Appends the id and a comma to the stored-ids file, then to the list.
     */
    protected void saveRoomMessageIdToFile(String messageid) {
        try {
            FileWriter fileWriter = new FileWriter(this.fileMessageidLog, true);
            BufferedWriter bufferedWriter = new BufferedWriter(fileWriter);
            bufferedWriter.write(messageid + ",");
            bufferedWriter.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A log already asked for may still replay it.
        synchronized (listMessageid) {
            listMessageid.add(messageid);
        }
    }

    /**
     * Consuming check over the stored-ids list.
     */
    private boolean isFileContainsMessageid(String messageid) {
        if (listMessageid.contains(messageid)) {
            listMessageid.remove(messageid);
            return true;
        }
        return false;
    }

    /**
     * Reads the whole file as one token and adds its ids: "a,b," gives a and b, since split drops
     * the trailing empty part. An empty file throws on next and the catch leaves the list
     * unchanged.
     */
    public void loadRoomMessageIdFromFile() {
        try (Scanner s = new Scanner(fileMessageidLog)) {
            String data = s.useDelimiter("\\A").next();

            synchronized (listMessageid) {
                listMessageid.addAll(Arrays.asList(data.split(",")));
            }

        } catch (Exception e) {
        }
    }

    /**
     * Truncates the stored-ids file; the in-memory list is kept.
     */
    private void resetRoomMessageIdFile() {
        try {
            FileWriter fileWriter = new FileWriter(this.fileMessageidLog);
            BufferedWriter bufferedWriter = new BufferedWriter(fileWriter);
            bufferedWriter.write("");
            bufferedWriter.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds the id and writes the whole list as one comma-joined string, built under the lock so
     * each queued write carries a full snapshot.
     */
    private void saveSendMessageIdToFile(String messageid) {
        synchronized (listSendMessageids) {
            listSendMessageids.add(messageid);
            updateSendMessageIdFile(TextUtils.join(",", listSendMessageids));
        }
    }

    /**
     * Consuming check that also rewrites the file without the id.
     */
    private boolean isFileContainsSendMessageId(String messageid) {
        synchronized (listSendMessageids) {
            if (listSendMessageids.contains(messageid)) {
                listSendMessageids.remove(messageid);
                updateSendMessageIdFile(TextUtils.join(",", listSendMessageids));
                return true;
            }
        }
        return false;
    }

    /**
     * Overwrites the sent-ids file with the given text through dispatchQueue; errors are logged.
     */
    private void updateSendMessageIdFile(final String messageids) {
        dispatchQueue.add(new Runnable() {
            @Override
            public void run() {
                try {
                    FileWriter fileWriter = new FileWriter(fileSendMessageidLog);
                    BufferedWriter bufferedWriter = new BufferedWriter(fileWriter);
                    bufferedWriter.write(messageids);
                    bufferedWriter.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Fills the sent ids from the file; an empty file throws on next and leaves the list empty.
     */
    private void loadSendMessageIdsFromFile() {
        try (Scanner s = new Scanner(fileSendMessageidLog)) {
            String data = s.useDelimiter("\\A").next();

            synchronized (listSendMessageids) {
                listSendMessageids.addAll(Arrays.asList(data.split(",")));
            }
        } catch (Exception e) {
        }
    }

    /**
     * Clears the file only; listSendMessageids keeps its ids.
     */
    public void resetSendMessageIdsFile() {
        updateSendMessageIdFile("");
    }

    public void resetAllLogFile() {
        resetRoomMessageIdFile();
        resetSendMessageIdsFile();
    }

    /**
     * Posts a task that deletes this room's stored messages, clears both id files and the
     * bottom-log key, then requests the log again; an IllegalStateException from the request is
     * ignored.
     */
    public void resetAndRequestMessage() {
        Util.postRunnable(new Runnable() {
            @Override
            public void run() {
                dbAdapter.deleteRoomMessagesForJabberId(getChatId());
                resetAllLogFile();
                app.removeValueFromPreference(bottomLogKey(getChatId()));
                try {
                    app.requestRoomLog(getChatId());
                } catch (IllegalStateException e) {
                }
            }
        }, 0);
    }

    public void setRequestedLastMsgEmpty(boolean requestedLastMsgEmpty) {
        this.requestedLastMsgEmpty = requestedLastMsgEmpty;
    }

    public boolean isRequestedLastMsgEmpty() {
        return requestedLastMsgEmpty;
    }
}
