/*
 * The process-wide hub, created before any screen. onCreate opens preferences, the database,
 * notification channels and the bitmap caches, then builds the XMPP client and message handler
 * last. Screens, chats and the XMPP layer reach shared state through appInstance or
 * getApplication(): chatusers orders the recent chats and is guarded by its own monitor, rooms
 * maps room jids to group chats, and concurrent maps and synchronized sets track requests and
 * message ids in flight. A lifecycle callback counts started activities to tell foreground from
 * background, which drives the ten-minute idle disconnect, the popup dismissal and reconnecting.
 * The rest wraps preferences, avatar and thumbnail storage, broadcasts and small text helpers.
 */
package srimax.outputmessenger;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.util.Log;
import android.util.LruCache;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.srimax.srimaxutility.FileCache;

import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.filetransfer.FileTransferManager;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.packet.VCard;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import audio.AudioPlayer;
import chats.Chat;
import chats.GroupChat;
import chats.SingleChat;
import database.DataBaseAdapter;
import database.DatabaseAdapter;
import general.NotificationHelper;
import general.RequestTimer;
import general.UserFormatUtils;
import manager.DownloadManager;
import notification.OutputNotification;
import srp.livehelp.R;
import thumbnail.Thumbnail;
import xmpp.SCMessageHandler;
import xmpp.XmppClient;
import xmpp.filetransfer.FileTransferMonitor;
import xmpp.filetransfer.OutgoingFileTransferMonitor;

public class MyApplication extends Application {

    /**
     * Set first thing in onCreate; null before that.
     */
    public static MyApplication appInstance = null;

    /**
     * Markers inside message text for edited and removed messages; clearSymbol strips both, along
     * with "(SC)".
     */
    public static final String SYMBOL_EDIT = "(ED)";
    public static final String SYMBOL_DELETE = "(RM)";
    public static final String SYMBOL_FORWARD = "1";

    /**
     * Notification id cancelled together with the per-chat ids in clearAllNotification.
     */
    public static final int NOTIFICATION_ONGOING = 1;
    public static final int PENDINGINTENT_CODE = 1001;
    public static final int CROPSIZE = 240;

    private static final String PREF_DISPLAYNAME = "displayname";
    public static final String PREF_LASTUPDATESTATUS = "pref_lastupdatestatus";
    public static final String PREF_LASTREADED = "pref_lastreaded";
    public static final String PREF_LASTACKNOWLEDGED = "pref_lastacknowledged";
    private static final String PREF_PREFIX_DESKCHAT = "pref_deskchat_";

    public NotificationManager nmgr = null;
    public XmppClient client = null;
    public FileTransferManager filetransfermanager = null;

    // Identity and server capabilities, filled at sign-in
    public String MyDisplayName = "";
    /**
     * Compared case-insensitively with "U" by isMemberRole, so the default counts as a member
     * until sign-in sets another role.
     */
    public String MyRole = "U";
    public String serverVersion = "";
    public boolean otrenabled = false;
    public boolean fileSavedInServer = false;
    public boolean editMailMobile = false;
    public boolean showIpRangeIcons = false;
    public boolean isTablet = false;
    public boolean enableUpdateLastMessageid = true;
    public boolean messagesendfromcurrentdevice = false;
    public String lastSyncedmessageid = null;

    public String msg_unable_sendbuzz;
    public String msg_not_connected_toserver;

    // Chats: chatusers is the recent list, newest first; rooms holds every joined room
    public final Map<String, Chat> chatusers = new LinkedHashMap<String, Chat>();
    /**
     * Room jid to GroupChat, filled by newRoom and read by getRoom; getGroupChat fills chatusers
     * only and never this map.
     */
    public final Map<String, GroupChat> rooms = new ConcurrentHashMap<String, GroupChat>();
    /**
     * A synchronized set: each single call locks it, while iterating it needs the set's own
     * monitor.
     */
    public final Set<String> schat_ids = Collections.synchronizedSet(new HashSet<String>());
    public final Map<String, FileTransferMonitor> filetransfers = new HashMap<String, FileTransferMonitor>();
    public final Map<String, AudioPlayer> file_audios = new HashMap<String, AudioPlayer>();
    /**
     * Insertion order decides which pattern emotion applies first.
     */
    public final Map<Pattern, Integer> emotions = new LinkedHashMap<Pattern, Integer>();
    /**
     * Transfers waiting for sendfiles; a concurrent queue, so they can be added from any thread
     * while another drains it.
     */
    private final Queue<OutgoingFileTransferMonitor> outgoingQueue = new ConcurrentLinkedQueue<OutgoingFileTransferMonitor>();

    private String activeMember = "";
    private boolean popupWindowOpen = false;
    /**
     * Started minus stopped activities, changed only on the main thread by lifecycleCallbacks;
     * above zero means a screen of the program is visible.
     */
    private int startedActivities = 0;

    private DataBaseAdapter dbAdapter = null;
    private SharedPreferences preferences = null;
    private SCMessageHandler messageHandler = null;

    // Pending requests and id sets shared by the chats and the XMPP layer
    private final Map<String, RequestTimer> logRequests = new ConcurrentHashMap<String, RequestTimer>();
    private final Map<String, RequestTimer> downloadRequests = new ConcurrentHashMap<String, RequestTimer>();
    /**
     * Hashes marked for retry, with no timer, unlike downloadRequests.
     */
    private final Set<String> retryRequests = Collections.synchronizedSet(new HashSet<String>());
    private final Set<String> acknowledgedRequests = Collections.synchronizedSet(new HashSet<String>());
    private final Set<String> sentMessageids = Collections.synchronizedSet(new HashSet<String>());
    private final Set<String> unreadMessageids = Collections.synchronizedSet(new HashSet<String>());
    private final Set<String> displayedMessageids = Collections.synchronizedSet(new HashSet<String>());
    private final Set<String> ackMessageids = Collections.synchronizedSet(new HashSet<String>());
    /**
     * Read only through getAckedAllKeys, which copies it under its own lock.
     */
    private final Set<String> ackedKeys = Collections.synchronizedSet(new HashSet<String>());

    /**
     * Avatars keyed by user id and thumbnails keyed by file path, each bounded in KB by
     * newBitmapCache.
     */
    private LruCache<String, Bitmap> avatarCache = null;
    private LruCache<String, Bitmap> thumbnailCache = null;
    /**
     * Built once by getCommonAvatar and then shared by every caller.
     */
    private Bitmap bmp_commonavatar = null;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first so that everything built below can already reach the application statically.
        appInstance = this;
        nmgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        preferences = getSharedPreferences("MessengerPrefs", Context.MODE_PRIVATE);
        dbAdapter = new DataBaseAdapter(this);
        // Opened before any later step reads settings from it, such as expandTimer's
        // preventautodisconnect or isAutoAccept's downloadsettings.
        dbAdapter.open();
        DatabaseAdapter.createInstance(this);
        NotificationHelper.createChannels(this);

        avatarCache = newBitmapCache();
        thumbnailCache = newBitmapCache();

        Resources resources = getResources();
        // The masked size is compared as a number, so both the large size (3) and the xlarge size
        // (4) count as tablets.
        isTablet = (resources.getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
        msg_unable_sendbuzz = resources.getString(R.string.app_unable_sendbuzz);
        msg_not_connected_toserver = resources.getString(R.string.app_not_connected_toserver);
        // Restores the name stored by setMyDisplayName; "" before one is saved.
        MyDisplayName = valueForKeyFromPreference(PREF_DISPLAYNAME, "");
        // A static default set before any GroupChat is made in this process.
        GroupChat.DEFAULT_NAME = resources.getString(R.string.groupchat);
        // From here on, activity starts and stops update startedActivities.
        registerActivityLifecycleCallbacks(lifecycleCallbacks);

        OutputNotification.newInstance(this);
        DownloadManager.createInstance(this);
        DownloadManager.getInstance().activate();
        UserFormatUtils.initialize(this);
        // The client and handler are made last, after the database, notifications and download
        // manager are in place.
        client = new XmppClient(this);
        messageHandler = new SCMessageHandler(this);
    }

    /**
     * Each cache may take a sixteenth of the heap, counted in KB.
     */
    private static LruCache<String, Bitmap> newBitmapCache() {
        // maxMemory / 1024 gives KB, so a heap of 268435456 bytes gives 262144 KB, and each cache
        // holds about 16384 KB of bitmaps.
        return new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 1024 / 16)) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // Counted in the same KB unit as the limit, rounded down: a 100 by 100 ARGB_8888
                // bitmap is 40000 bytes, counted as 39; a bitmap under 1 KB counts as 0.
                return bitmap.getByteCount() / 1024;
            }
        };
    }

    public DataBaseAdapter getDataBaseAdapter() {
        return dbAdapter;
    }

    public SCMessageHandler getMessageHandler() {
        return messageHandler;
    }

    public static boolean isMinuteSame(long time1, long time2) {
        // Integer division gives whole minutes since the epoch: 60000 and 119999 both give 1 and
        // match, while 59999 gives 0 and does not match 60000.
        return time1 / 60000 == time2 / 60000;
    }

    public void printLog(String tag, String msg) {
        Log.v(tag, msg);
    }

    //------------------------------------------------------------------ Preferences

    public String valueForKeyFromPreference(String key) {
        // null when the key was never saved or has been removed.
        return preferences.getString(key, null);
    }

    public String valueForKeyFromPreference(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public void saveToPreference(String key, String value) {
        // apply writes to disk asynchronously, but the next read in this process already sees the
        // new value.
        preferences.edit().putString(key, value).apply();
    }

    /**
     * The own e-mail, mobile and company from the own vCard, kept for the task library (DataProvider);
     * a field the vCard lacks is removed.
     */
    public void saveMyDetails(VCard vcard) {
        saveToPreference("pref_emailaddress", vcard.getEmailWork());
        saveToPreference("pref_phoneno", vcard.getPhoneWork("CELL"));
        saveToPreference("pref_companyname", vcard.getOrganization());
    }

    public void removeValueFromPreference(String key) {
        preferences.edit().remove(key).apply();
    }

    public void removeLastUpdateStatusPreference() {
        removeValueFromPreference(PREF_LASTUPDATESTATUS);
    }

    public void removeLastReadedPreference() {
        removeValueFromPreference(PREF_LASTREADED);
    }

    public void removeLastAcknowlededPrefrence() {
        removeValueFromPreference(PREF_LASTACKNOWLEDGED);
    }

    public String ackKeyFromkey(String key) {
        // The prefix keeps ack keys apart from other preference keys, e.g. key "42" becomes
        // "pref_ack_42".
        return "pref_ack_" + key;
    }

    public String getMyDisplayName() {
        return MyDisplayName;
    }

    public void setMyDisplayName(String name) {
        MyDisplayName = name;
        // Kept both in the field and in preferences, so onCreate restores it on the next start.
        saveToPreference(PREF_DISPLAYNAME, name);
    }

    public void addDeskChatidToPref(String chatid, String subject) {
        // The chat id is part of the key and the subject is the value, so isDeskChat is a key
        // check and getSubjectFromDeskChatid is a value read.
        saveToPreference(PREF_PREFIX_DESKCHAT + chatid, subject);
    }

    public boolean isDeskChat(String chatid) {
        return preferences.contains(PREF_PREFIX_DESKCHAT + chatid);
    }

    public String getSubjectFromDeskChatid(String chatid) {
        return valueForKeyFromPreference(PREF_PREFIX_DESKCHAT + chatid);
    }

    public boolean isEnableUpdateLastMessageid() {
        return enableUpdateLastMessageid;
    }

    public boolean isAutoAccept() {
        // 0 means ask; ListMenu stores 2 for automatic, and any non-zero value counts here.
        return dbAdapter.downloadsettings != 0;
    }

    public boolean isMemberRole() {
        return "U".equalsIgnoreCase(MyRole);
    }

    /**
     * -1 when the server is older than version, 0 when equal, 1 when newer; parts compare as numbers.
     */
    public int compareToCurrentVersion(String version) {
        // split takes a regex, so the dot is escaped; without it every character would be a
        // separator.
        String[] server = serverVersion.split("\\.");
        String[] other = version.split("\\.");
        for (int i = 0; i < Math.max(server.length, other.length); i++) {
            // A missing or empty server part counts as 0, so server "" against "1.0" compares 0
            // with 1 and gives -1, "5.2" against "5.2.0" gives 0, and "5.10" against "5.9" gives
            // 1. Every part of version must be digits for parseInt.
            int s = i < server.length && !server[i].isEmpty() ? Integer.parseInt(server[i]) : 0;
            int o = i < other.length ? Integer.parseInt(other[i]) : 0;
            if (s != o)
                return s < o ? -1 : 1;
        }
        return 0;
    }

    //------------------------------------------------------------------ Application state

    private final ActivityLifecycleCallbacks lifecycleCallbacks = new ActivityLifecycleCallbacks() {
        @Override
        public void onActivityStarted(Activity activity) {
            // Starts and stops are counted, not resumes: when one screen of the program opens
            // another, the new one starts before the old one stops, so the count never passes
            // through zero.
            startedActivities++;
            // The program comes to the front: no batch is posted, the popup goes and a closed connection opens.
            if (startedActivities == 1) {
                OutputNotification.getInstance().cancelTimer();
                sendBroadcast(new Intent("Popup Dismiss"));
                client.reconnectIfClosed();
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {
            startedActivities--;
            // The last screen is gone: the idle countdown starts, and OutputNotification's unread
            // count is set for the background.
            if (startedActivities == 0) {
                expandTimer();
                OutputNotification.getInstance().setUnreadCount();
            }
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    };

    public boolean isApplicationOpen() {
        return startedActivities > 0;
    }

    /**
     * Ten minutes: 10 * 60 * 1000 = 600000 ms.
     */
    private static final long IDLE_DISCONNECT = 10 * 60 * 1000L;
    /**
     * Bound to the main looper, so runnable_idle always runs on the main thread, whichever thread
     * calls expandTimer.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable runnable_idle = new Runnable() {
        @Override
        public void run() {
            // Off the main thread, as sign-out: Smack's shutdown can wait on the reader's lock.
            final XMPPConnection connection = client.getConnection();
            // Checked again when the timer fires, because starting a screen does not remove the
            // pending callback and the program may be open again.
            if (!isApplicationOpen() && client.isConnected())
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        connection.disconnect();
                    }
                }).start();
        }
    };

    /**
     * Restarts the idle countdown; once it runs out with no screen open, the connection is dropped
     * unless the settings prevent auto disconnect.
     */
    public void expandTimer() {
        // The pending check is always cancelled first, so each call restarts the full ten minutes
        // instead of adding a second check.
        handler.removeCallbacks(runnable_idle);
        // With auto disconnect prevented nothing is posted again, so the earlier check stays
        // cancelled.
        if (!dbAdapter.preventautodisconnect)
            handler.postDelayed(runnable_idle, IDLE_DISCONNECT);
    }

    public boolean isPopupWindowOpen() {
        return popupWindowOpen;
    }

    public void setPopupWindowOpen(boolean open) {
        popupWindowOpen = open;
    }

    public void messageSendFromCurrentDevice(boolean value) {
        messagesendfromcurrentdevice = value;
    }

    /**
     * The chat id of the chat screen in front, "" when none.
     */
    public String getActiveMemeber() {
        return activeMember;
    }

    public void setActiveMember(String chatid) {
        // null is kept as "", so callers can compare with a chat id without a null check.
        activeMember = chatid == null ? "" : chatid;
        // A chat opened takes the message notifications away.
        if (!activeMember.isEmpty())
            clearAllNotification();
    }

    public boolean isNightMode() {
        return isNightMode(getResources());
    }

    public boolean isNightMode(Resources resources) {
        return resources.getBoolean(R.bool.nightmode);
    }

    public boolean isSrpLightTheme(Resources resources) {
        return resources.getBoolean(R.bool.app_srplighttheme);
    }

    //------------------------------------------------------------------ Chats and rooms

    public Intent NewChatIntent() {
        Intent intent = new Intent(this, Activity_Chat.class);
        // Started from the application context, so NEW_TASK is required; CLEAR_TOP brings an
        // existing chat screen to the top and closes the screens above it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    /**
     * A chat to send on; what arrives is taken by the client's own packet listener.
     */
    public org.jivesoftware.smack.Chat getSmackChat(String jabberid) {
        // Each call makes a new Smack chat on the current connection, so there has to be one.
        return client.getConnection().getChatManager().createChat(jabberid, new MessageListener() {
            @Override
            public void processMessage(org.jivesoftware.smack.Chat chat, Message message) {
            }
        });
    }

    public Map<String, Chat> getAllChats() {
        return chatusers;
    }

    public Chat getChat(String chatid) {
        // chatusers is a LinkedHashMap, so every read and write of it in this class holds its
        // monitor.
        synchronized (chatusers) {
            return chatusers.get(chatid);
        }
    }

    /**
     * The one-to-one chat with that jabber id, made and kept in chatusers the first time it is asked for,
     * with the name and presence of the Users row; signed in, its name and avatar then come from the
     * user's vCard.
     */
    public SingleChat getSingleChat(String jabberid) {
        synchronized (chatusers) {
            Chat chat = chatusers.get(jabberid);
            if (chat == null) {
                // Signed out, the chat is made without a Smack chat, and updateInfo below is
                // skipped.
                chat = client.isAuthenticated() ? new SingleChat(this, jabberid, getSmackChat(jabberid), false)
                        : new SingleChat(this, jabberid, false);
                // Users rows are keyed by the bare user id, so the part of the jid before '@' is
                // looked up; with no row, the chat keeps the name its constructor gave it.
                Cursor cursor = dbAdapter.getUserInfoFromUserid(StringUtils.parseName(jabberid),
                        new String[]{"name", "presencetype", "presencemode"});
                if (cursor.moveToFirst()) {
                    chat.setName(cursor.getString(0));
                    ((SingleChat) chat).setPresenceType(cursor.getShort(1) == Presence.Type.available.ordinal());
                    ((SingleChat) chat).setPresenceMode(cursor.getString(2));
                }
                // Closed on both paths, whether or not a row was found.
                cursor.close();
                if (client.isAuthenticated())
                    ((SingleChat) chat).updateInfo();
                // Stored under the full jid it was asked for, so every later call returns this
                // same object.
                chatusers.put(jabberid, chat);
            }
            return (SingleChat) chat;
        }
    }

    public GroupChat getRoom(String chatid) {
        return rooms.get(chatid);
    }

    public Collection<GroupChat> getAllRooms() {
        return rooms.values();
    }

    /**
     * Puts a room into the recent chats, opening it from its Rooms row the first time (on the
     * connection when signed in).
     */
    public void newRoom(String chatid) {
        GroupChat room = rooms.get(chatid);
        if (room == null) {
            // Signed in, the room is built on a MultiUserChat over the current connection;
            // otherwise it is built without one.
            room = client.isAuthenticated() ? new GroupChat(this, chatid, true, new MultiUserChat(client.getConnection(), chatid))
                    : new GroupChat(this, chatid, true);
            rooms.put(chatid, room);
        }
        // moveToFirst puts the room at the top of chatusers, adding it if absent, and sends the
        // chat-list refresh.
        moveToFirst(room);
    }

    /**
     * The group chat (or task chat) with that room jid, made on the connection and kept in
     * chatusers the first time it is asked for.
     */
    public GroupChat getGroupChat(String chatid) {
        synchronized (chatusers) {
            Chat chat = chatusers.get(chatid);
            if (chat == null) {
                // Unlike getSingleChat, this always builds on client.getConnection(), even when
                // signed out.
                chat = new GroupChat(this, chatid, new MultiUserChat(client.getConnection(), chatid), false);
                chatusers.put(chatid, chat);
            }
            return (GroupChat) chat;
        }
    }

    public void moveToFirst(Chat chat) {
        synchronized (chatusers) {
            // Rebuilds the map with the chat first: copy, drop the chat's old place, clear, put
            // it, then the rest in their old order. Order B, A, C with A moved gives A, B, C; a
            // chat not yet present is simply added at the front.
            Map<String, Chat> rest = new LinkedHashMap<String, Chat>(chatusers);
            rest.remove(chat.getChatId());
            chatusers.clear();
            chatusers.put(chat.getChatId(), chat);
            chatusers.putAll(rest);
        }
        // Sent after the lock is released.
        sendRefreshChatsBroadcast();
    }

    /**
     * A contact moved to another server: its chat is kept under the new id.
     */
    public void changeJabberId(String oldjid, String newjid) {
        synchronized (chatusers) {
            Chat chat = chatusers.remove(oldjid);
            if (chat != null) {
                // The chat is put again, so besides its new key it moves to the end of the recent
                // order.
                chat.setChatId(newjid);
                chatusers.put(newjid, chat);
            }
        }
    }

    public short getUnreadMessageCount() {
        // A short sum: += narrows at each step, so a total above 32767 wraps to a negative value.
        short count = 0;
        synchronized (chatusers) {
            for (Chat chat : chatusers.values())
                count += chat.getUnreadMessageCount();
        }
        return count;
    }

    public short unreadwindowCount() {
        short count = 0;
        synchronized (chatusers) {
            for (Chat chat : chatusers.values())
                if (chat.getUnreadMessageCount() > 0)
                    count++;
        }
        return count;
    }

    /**
     * The first chat in recent order that has unread messages; null when none has.
     */
    public Chat getUnreadChat() {
        synchronized (chatusers) {
            for (Chat chat : chatusers.values())
                if (chat.getUnreadMessageCount() > 0)
                    return chat;
        }
        return null;
    }

    public void updateUnreadToRead(String chatid) {
        ContentValues values = new ContentValues();
        values.put("isunread", 0);
        // Marks every unread message of that chat as read in one update, then refreshes the
        // notification count, the unread-window receivers and the chat list.
        dbAdapter.updateMessage(values, "jabberid = ? and isunread = 1", new String[]{chatid});
        OutputNotification.getInstance().setUnreadCount();
        sendUnReadWindowBroadcast();
        sendRefreshChatsBroadcast();
    }

    public void sendSms(String mobilenumber, String myname, String message) {
        Message sms = new Message();
        sms.setType(Message.Type.custom);
        // Addressed to one's own server domain, the part of one's own jid after '@', not to a
        // user.
        sms.setTo(StringUtils.parseServer(dbAdapter.myjabberid));
        sms.setBody(message);
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("sms", mobilenumber);
        map.put("name", myname);
        // The number and the sender name go as message attributes, and the text as the body.
        sms.setAttribute(map);
        client.sendPacket(sms);
    }

    /**
     * Asks for the room messages after the last one synced (all of them when none is stored).
     */
    public void requestRoomLog(String chatid) {
        // Throws rather than queueing when signed out, so callers have to check authentication
        // first.
        if (!client.isAuthenticated())
            throw new IllegalStateException("not signed in");
        String lastid = valueForKeyFromPreference(GroupChat.bottomLogKey(chatid), "");
        Message message = new Message();
        message.setFrom(dbAdapter.myjabberid);
        message.setTo(chatid);
        message.setType(Message.Type.custom);
        message.setMt("15");
        message.setCmd("11");
        message.setChatRoom(true);
        message.setMid(chatid + "|" + lastid);
        client.sendPacket(message);
    }

    public Queue<OutgoingFileTransferMonitor> getOutGoingQueue() {
        return outgoingQueue;
    }

    public void sendfiles() {
        OutgoingFileTransferMonitor monitor;
        // Drains the queue: poll removes each monitor, so each transfer starts once, and monitors
        // added while draining are started too.
        while ((monitor = outgoingQueue.poll()) != null)
            monitor.start();
    }

    //------------------------------------------------------------------ Broadcasts and notifications

    /**
     * Each broadcast goes out as its Intent and extras are now, written out and read back as
     * Android's own delivery takes them: the chats reuse one Intent, and the popup clears the list
     * it sends.
     */
    @Override
    public void sendBroadcast(Intent intent) {
        // Writing to a parcel and reading it back makes a separate Intent whose extras hold the
        // values of this moment.
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        // Rewinds to the start so the Intent is read back from what was just written.
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        // Recycled only after the copy has been read out of it.
        parcel.recycle();
        // Extras of the program's own Parcelable classes need the program's class loader to be
        // unparceled.
        copy.setExtrasClassLoader(getClassLoader());
        super.sendBroadcast(copy);
    }

    public void sendRefreshChatsBroadcast() {
        sendBroadcast(new Intent("ChatListRefresh"));
    }

    public void sendRefreshMessageBroadcast() {
        sendBroadcast(new Intent("Message Refresh"));
    }

    public void sendUnReadWindowBroadcast() {
        sendBroadcast(new Intent("Unread Window"));
    }

    public int getNotificationId(String chatid) {
        // The chat id's hash is the notification id, the same value clearAllNotification cancels;
        // chat ids with equal hashes share one notification slot.
        return chatid.hashCode();
    }

    public int getGroupChatNotificationId(String chatid) {
        return chatid.hashCode();
    }

    public void clearAllNotification() {
        // Only chats present in chatusers have their notifications cancelled.
        nmgr.cancel(NOTIFICATION_ONGOING);
        synchronized (chatusers) {
            for (String chatid : chatusers.keySet())
                nmgr.cancel(chatid.hashCode());
        }
    }

    /**
     * The unread count on the launcher icon, for launchers that take the badge broadcast.
     */
    public void setBadge(short count) {
        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        intent.putExtra("badge_count", (int) count);
        intent.putExtra("badge_count_package_name", getPackageName());
        intent.putExtra("badge_count_class_name", Activity_list.class.getName());
        // Goes through the override above, so the copy is what gets broadcast.
        sendBroadcast(intent);
    }

    //------------------------------------------------------------------ Requests in flight

    public boolean containsChatid(String key) {
        return logRequests.containsKey(key);
    }

    public void addChatid(String key, RequestTimer timer) {
        logRequests.put(key, timer);
    }

    public void removeChatid(String key) {
        // The timer is cancelled as the entry is removed, so it does not fire for a key that is no
        // longer tracked.
        RequestTimer timer = logRequests.remove(key);
        if (timer != null)
            timer.cancel();
    }

    public boolean isDownloadRequested(String hash) {
        return downloadRequests.containsKey(hash);
    }

    public void addDownloadRequest(String hash, RequestTimer timer) {
        downloadRequests.put(hash, timer);
    }

    public void removeDownloadRequest(String hash) {
        // Same pattern as removeChatid, keyed by the file hash.
        RequestTimer timer = downloadRequests.remove(hash);
        if (timer != null)
            timer.cancel();
    }

    public boolean isRetryRequested(String hash) {
        return retryRequests.contains(hash);
    }

    public void addRetryRequest(String hash) {
        retryRequests.add(hash);
    }

    public void removeRetryRequest(String hash) {
        retryRequests.remove(hash);
    }

    public boolean isContainsAcknowledgedRequest(String messageid) {
        return acknowledgedRequests.contains(messageid);
    }

    public void addToAcknowledgedRequest(String messageid) {
        acknowledgedRequests.add(messageid);
    }

    public void removeAcknowledgedRequest(String messageid) {
        acknowledgedRequests.remove(messageid);
    }

    //------------------------------------------------------------------ Message id sets

    /**
     * Own messages not yet confirmed by the server.
     */
    public void addMessagid(String messageid) {
        // Only added to here; isMessageidCollectionEmpty reads the same set.
        sentMessageids.add(messageid);
    }

    public boolean isMessageidCollectionEmpty() {
        return sentMessageids.isEmpty();
    }

    public boolean isMessageIdInCollection(String messageid) {
        // Looks up unreadMessageids, the set removeFromUnreadCollection takes ids out of.
        return unreadMessageids.contains(messageid);
    }

    public void removeFromUnreadCollection(String messageid) {
        unreadMessageids.remove(messageid);
    }

    public boolean isContainsDisplayedMessageid(String messageid) {
        return displayedMessageids.contains(messageid);
    }

    public void removeDisplayedMessageid(String messageid) {
        displayedMessageids.remove(messageid);
    }

    /**
     * "" when every own message has been seen.
     */
    public String getLastDisplayedMessageId() {
        // null when the preference has never been stored or was removed by
        // removeLastReadedPreference.
        return valueForKeyFromPreference(PREF_LASTREADED);
    }

    public boolean isAckmessageids(String messageid) {
        return ackMessageids.contains(messageid);
    }

    public Collection<String> getAckedAllKeys() {
        synchronized (ackedKeys) {
            // Copied under the set's own lock, as iterating a synchronized set requires; callers
            // then iterate the copy without locking.
            return new ArrayList<String>(ackedKeys);
        }
    }

    //------------------------------------------------------------------ Received-id log file

    private File getMessageidLogFile() {
        File dir = new File(getFilesDir(), "Logs");
        // Runs on every call; when the folder already exists it only returns false.
        dir.mkdirs();
        return new File(dir, "messageids");
    }

    /**
     * Synchronized on the application, so appends, reads and the reset never interleave.
     */
    public synchronized void addMessageidToLogFile(String messageid) {
        try (FileWriter writer = new FileWriter(getMessageidLogFile(), true)) {
            // Opened in append mode, and each id gets a trailing comma, so two calls leave
            // "a1,b2," and the text read back ends with a comma.
            writer.write(messageid + ",");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public synchronized String getMessageidsFromLogFile() {
        File file = getMessageidLogFile();
        try {
            // Read whole as UTF-8; "" when the file is missing, e.g. after resetMessageidLogFile.
            return file.exists() ? new String(Files.readAllBytes(file.toPath()), "UTF-8") : "";
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }

    public synchronized void resetMessageidLogFile() {
        getMessageidLogFile().delete();
    }

    //------------------------------------------------------------------ Avatars

    private File getAvatarFile(String userid) {
        File dir = new File(getFilesDir(), "Avatars");
        dir.mkdirs();
        return new File(dir, userid);
    }

    public Bitmap getCommonAvatar() {
        // Drawn once on first use, then reused.
        if (bmp_commonavatar == null) {
            Drawable drawable = ContextCompat.getDrawable(this, R.drawable.icon_man_large);
            int size = getResources().getDimensionPixelSize(R.dimen.value_50);
            // A drawable without an intrinsic size reports -1, so it falls back to
            // R.dimen.value_50 in pixels.
            int width = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : size;
            int height = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : size;
            bmp_commonavatar = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bmp_commonavatar);
            drawable.setBounds(0, 0, width, height);
            drawable.draw(canvas);
        }
        return bmp_commonavatar;
    }

    /**
     * Never null: a user without a stored photo gets the common avatar.
     */
    public Bitmap getAvatar(String userid) {
        // A null or empty id gets the shared default without touching the cache.
        if (userid == null || userid.isEmpty())
            return getCommonAvatar();
        Bitmap bitmap = avatarCache.get(userid);
        if (bitmap == null) {
            File file = getAvatarFile(userid);
            if (file.exists())
                bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
            // A missing or undecodable file falls back without caching, so a photo saved later is
            // found on the next call.
            if (bitmap == null)
                return getCommonAvatar();
            avatarCache.put(userid, bitmap);
        }
        return bitmap;
    }

    /**
     * Takes a jabber id or a user id.
     */
    public Bitmap getBitmapFromMemCache(String jabberid) {
        // A jabber id is cut to its part before '@', e.g. "u1@host" gives "u1", the name used for
        // the avatar file and cache key.
        if (jabberid != null && jabberid.contains("@"))
            jabberid = StringUtils.parseName(jabberid);
        return getAvatar(jabberid);
    }

    public void forceAddToMemoryCache(String userid, Bitmap bitmap) {
        avatarCache.put(userid, bitmap);
    }

    public void saveAvatar(String userid, byte[] bytes) {
        // Writes the raw bytes over any earlier avatar file of that user.
        try (FileOutputStream out = new FileOutputStream(getAvatarFile(userid))) {
            out.write(bytes);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The cache follows the new bytes: decodable bytes replace the cached bitmap; otherwise
        // the old one is dropped, so getAvatar goes back to the file.
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        if (bitmap != null)
            avatarCache.put(userid, bitmap);
        else
            avatarCache.remove(userid);
    }

    public ImageView.ScaleType getScaleType(int height) {
        return getScaleType(height, getResources().getDimensionPixelSize(R.dimen.value_50));
    }

    /**
     * Pictures smaller than the target are shown whole, larger ones fill it.
     */
    public ImageView.ScaleType getScaleType(int height, int target) {
        // With target 150 px, a 100 px tall picture is fitted, and a 150 or 300 px one is cropped
        // to fill; equal heights are cropped.
        return height < target ? ImageView.ScaleType.FIT_CENTER : ImageView.ScaleType.CENTER_CROP;
    }

    //------------------------------------------------------------------ Thumbnails and files

    public Bitmap getThumbnailCache(String path) {
        return thumbnailCache.get(path);
    }

    public void putThumbnail(String path, Bitmap bitmap) {
        // null is skipped, because LruCache throws on null values.
        if (bitmap != null)
            thumbnailCache.put(path, bitmap);
    }

    /**
     * A file's transfer ended: what was shown or stored for it before (the generic icon or a cut-off
     * thumbnail of a file not yet whole) goes, so its next draw makes the thumbnail from the whole file.
     */
    public void removeThumbnail(String path) {
        if (path != null) {
            thumbnailCache.remove(path);
            // The stored thumbnail's name comes only from the file's name through
            // Thumbnail.getThumbName, not from its folder.
            new File(getThumbnailDirectory(), Thumbnail.getThumbName(new File(path).getName())).delete();
        }
    }

    /**
     * null when no thumbnail has been stored under that name.
     */
    public String getThumbnailPath(String thumbName) {
        File file = new File(getThumbnailDirectory(), thumbName);
        return file.exists() ? file.getAbsolutePath() : null;
    }

    private File getThumbnailDirectory() {
        return new FileCache(this, Thumbnail.FOLDER).getFile("");
    }

    public void deleteAllThumbnails() {
        thumbnailCache.evictAll();
        // listFiles gives null when the folder is missing or unreadable; then only the memory
        // cache is cleared.
        File[] files = getThumbnailDirectory().listFiles();
        if (files != null)
            for (File file : files)
                file.delete();
    }

    public Bitmap getAppIconFromApk(String path) {
        PackageInfo info = getPackageManager().getPackageArchiveInfo(path, 0);
        if (info == null)
            return null;
        ApplicationInfo appInfo = info.applicationInfo;
        // Archive info leaves the source paths unset, and pointing them at the file lets loadIcon
        // read the icon out of it.
        appInfo.sourceDir = path;
        appInfo.publicSourceDir = path;
        Drawable icon = appInfo.loadIcon(getPackageManager());
        // At least 1 by 1, because createBitmap rejects sizes of zero or less, and an icon without
        // an intrinsic size reports -1.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, icon.getIntrinsicWidth()), Math.max(1, icon.getIntrinsicHeight()),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        icon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        icon.draw(canvas);
        return bitmap;
    }

    public String getReceivedFilePath() {
        File dir = getExternalFilesDir("Received");
        // getExternalFilesDir gives null when shared storage is unavailable; the internal files
        // folder is used instead.
        if (dir == null)
            dir = new File(getFilesDir(), "Received");
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    public String getFullPathForFile(String filename) {
        return getReceivedFilePath() + File.separator + filename;
    }

    public String getMimeTypeFromFileExtension(Uri uri) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.ROOT));
        return type == null ? "*/*" : type;
    }

    //------------------------------------------------------------------ Text

    public String clearSymbol(String text) {
        // Removes every occurrence of each marker, then trims, e.g. "(ED) hi " gives "hi".
        return text.replace(SYMBOL_EDIT, "").replace(SYMBOL_DELETE, "").replace("(SC)", "").trim();
    }

    public void emotion(SpannableStringBuilder builder) {
        for (Map.Entry<Pattern, Integer> entry : emotions.entrySet()) {
            // Spans do not change the text, so each later pattern matches against the same
            // characters as the first.
            Matcher matcher = entry.getKey().matcher(builder);
            while (matcher.find())
                builder.setSpan(new ImageSpan(this, entry.getValue()), matcher.start(), matcher.end(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    public void setTextToClipboard(String text) {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        // Replaces whatever primary clip the clipboard held, labelled "message".
        clipboard.setPrimaryClip(ClipData.newPlainText("message", text));
    }

    public String getFormattedDate(long time) {
        // A new formatter on every call, as SimpleDateFormat keeps state while formatting; the
        // pattern uses a 12-hour clock with AM/PM.
        return new SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.getDefault()).format(new Date(time));
    }
}
