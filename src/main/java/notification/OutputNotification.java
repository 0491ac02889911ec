/*
 * Builds and posts the app's chat, call and foreground-service notifications through the
 * application's notification manager `app.nmgr`, using one process-wide instance made by
 * `newInstance`. For an incoming message, `fireNotification` builds a summary notification. On
 * Android 7 and above it also gathers one notification per unread chat into `notificationMap`,
 * queues a `PopupMessage`, and schedules a single delayed task that posts everything and then
 * vibrates or broadcasts the queued popups. `regenerateNotifcation` rebuilds the same set from the
 * app's unread state after a 1.5 s debounce, and `cancelTimer` drops pending posts and queued
 * popups. The summary uses id `NOTIFICATION_ONGOING`, per-chat notifications use the chat id's
 * hash, and every call-state notification shares id 3, so each replaces the one before.
 */
package notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Vibrator;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.core.content.ContextCompat;

import chats.Chat;
import chats.ChatType;
import chats.MessageType;
import chats.SingleChat;

import database.DataBaseAdapter;

import general.NotificationHelper;
import general.Util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.jivesoftware.smack.util.StringUtils;

import outputcall.VoiceCallActionService;
import outputcall.VoiceChat;

import popup.PopupMessage;

import srimax.outputmessenger.Activity_Chat;
import srimax.outputmessenger.Activity_VoiceCall;
import srimax.outputmessenger.Activity_list;
import srimax.outputmessenger.MyApplication;

import srp.livehelp.R;

import timer.MyTimer;
import timer.TimerState;

@SuppressWarnings("deprecation")
public class OutputNotification {


    /**
     * The instance `getInstance` returns; it is null until `newInstance` has run.
     */
    private static OutputNotification output_notifi;
    private MyApplication app = null;
    private DataBaseAdapter dbAdapter = null;

    /**
     * Reused for each row in `setMessageAsUnreadFromJabberid`, which clears it before every put.
     */
    private ContentValues values_message = null;
    /**
     * Number of conversations with unread messages, refreshed on each `fireNotification` call and
     * used to choose between the single-chat and aggregate layouts.
     */
    private short windowcount = 0;

    /**
     * Holds the latest summary built by `fireNotification`; the pending timer task posts whatever
     * this holds at the moment it fires.
     */
    private Notification notification_summary = null;
    /**
     * Popups waiting for the timer task or for `showPopupDilaog`; every access synchronizes on the
     * list itself.
     */
    private ArrayList<PopupMessage> popupmessagesList = null;
    /**
     * The deprecated `regenerateNotification` sets this to false after a sounding post, and
     * `startTimer` restores it 5 s later, so that path plays at most one tone per 5 s.
     */
    private boolean notifysound = true; // Notification need to play tone

    private Vibrator vibrator = null;

    /**
     * Per-chat notifications keyed by chat id, waiting for the timer task; guarded by its own
     * monitor and emptied once posted.
     */
    private Map<String, Notification> notificationMap = null;
    /**
     * Read once at construction; it gates grouping, child notifications and the inbox style.
     */
    private boolean is7andAbove = false;

    /**
     * `fireNotification` checks this timer's state to fold a burst of messages into one post.
     */
    private MyTimer timer_notify;
    /**
     * Debounce timer for `regenerateNotifcation`; each call cancels and replaces it.
     */
    private Timer timer_regenerate;
    private Timer timer_sound;

    /**
     * These labels start with English defaults, and the constructor overwrites them with localized
     * resource strings; the call notifications use them as action titles.
     */
    public static String ACTION_VOICECALL_HANGUP = "Hang Up";
    public static String ACTION_VOICECALL_ANSWER = "Answer";
    public static String ACTION_VOICECALL_DECLINE = "Decline";

    /**
     * Pulls the database adapter and vibrator from the application, and cancels any call
     * notification left at id 3. This step needs `app` set first, so it must stay after the
     * assignment above.
     */
    public OutputNotification(final MyApplication app) {
        this.app = app;
        dbAdapter = app.getDataBaseAdapter();
        vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        values_message = new ContentValues();
        popupmessagesList = new ArrayList<>();
        notificationMap = new LinkedHashMap<>();
        is7andAbove = Util.isAndroid7AndAbove();
        clearVoiceCallNotification();

        Resources res = app.getResources();
        ACTION_VOICECALL_HANGUP = res.getString(R.string.hang_up);
        ACTION_VOICECALL_ANSWER = res.getString(R.string.answer);
        ACTION_VOICECALL_DECLINE = res.getString(R.string.decline);

    }


    /**
     * Replaces the shared instance on each call; callers of `getInstance` see null until this has
     * run once.
     */
    public static void newInstance(final MyApplication app) {
        output_notifi = new OutputNotification(app);
    }

    public static OutputNotification getInstance() {
        return output_notifi;
    }

    public void playChatTone() {
        playTone(dbAdapter.uri_chat);
    }

    public void playGChatTone() {
        playTone(dbAdapter.uri_gchat);
    }

    /**
     * The tone the settings keep, played once; none where the setting is silent or the tone can't be read.
     */
    private void playTone(Uri uri) {
        MediaPlayer player = uri == null ? null : MediaPlayer.create(app, uri);
        if (player != null) {
            // The player releases itself once playback ends, so each call owns a separate player
            // and nothing keeps a reference to it.
            player.setOnCompletionListener(MediaPlayer::release);
            player.start();
        }
    }

    public void vibrate() {
        // Uses the single-duration `vibrate` overload (200 ms), a deprecated API covered by the
        // class-level suppression of deprecation warnings.
        vibrator.vibrate(200);
    }

    /**
     * Stops the pending delayed post and the debounced rebuild, then empties the popup queue. Each
     * cancel sits in its own try so that a timer never created cannot stop the other steps.
     */
    public synchronized void cancelTimer() {
        try {


            timer_notify.cancel();
        } catch (Exception e) {
        }
        try {
            timer_regenerate.cancel();

        } catch (Exception e) {
        }

        synchronized (popupmessagesList) {
            popupmessagesList.clear();
        }

    }

    /**
     * Cancels only the summary at `NOTIFICATION_ONGOING`; per-chat notifications posted at chat-id
     * hashes are left in place.
     */
    public synchronized void clearNotification()
    {

        app.nmgr.cancel(MyApplication.NOTIFICATION_ONGOING);
    }


    /**
     * Builds the summary for a newly received message, without posting it. With more than one
     * unread conversation it shows the app name and a count: 5 unread messages over 2 windows
     * gives "5 messages from 2 conversations", and a tap opens the launcher activity. With one
     * conversation it shows the given title, large icon and text, and on a phone the tap opens
     * that chat. Posting waits for the delayed task scheduled at the end.
     */
    public synchronized void fireNotification(String ticker, String mainTitle, String msg,
                                              Bitmap largeIcon, int profileId, int face_id, Uri uri, long when,
                                              String name, String message_body, String messageid,
                                              String jabberid, ChatType chatType, MessageType messageType) {


        // The channel follows the chat type (see `getChannelId`), so single chats and group chats
        // alert through different channels.
        NotificationCompat.Builder showit = new NotificationCompat.Builder(app,getChannelId(chatType));
        showit.setColor(ContextCompat.getColor(app, R.color.colorAccent));

        short unreadMessageCount = app.getUnreadMessageCount();
        windowcount = app.unreadwindowCount();

        String title = mainTitle;

        // Counts above 1 switch to the aggregate layout, which drops the large icon and overrides
        // both the text and the ticker.
        if (windowcount > 1) {

            title = app.getResources().getString(R.string.app_name);
            showit.setSmallIcon(R.drawable.icon_notify);
            msg = unreadMessageCount + " messages from " + app.unreadwindowCount() + " conversations";
            ticker = msg;


        } else {

            showit.setSmallIcon(R.drawable.icon_notify);
            showit.setLargeIcon(largeIcon);



        }

        showit.setTicker(ticker);
        showit.setContentTitle(title);
        showit.setContentText(removeSymbols(msg));
        showit.setAutoCancel(true);
        showit.setWhen(when);
        showit.setSound(uri);


        // Marks this as the group summary so that per-chat children with the same group key nest
        // under it; the inbox style shows the ticker as summary text.
        if(is7andAbove)
        {
            showit.setGroup(NotificationHelper.Notification_Group);
            showit.setGroupSummary(true);


            showit.setStyle(new NotificationCompat.InboxStyle().setSummaryText(ticker));
        }




        PendingIntent pi;

        // A phone with a single unread conversation jumps straight into that chat; a tablet, or
        // several conversations, lands on the launcher activity instead.
        if (!app.isTablet && windowcount <= 1) {

            pi = getChatPendingIntent(jabberid);

        } else {

            pi = getLauncherPendingIntent();
        }

        showit.setContentIntent(pi);


        // The post waits 30 s by default and 2.5 s when `NotificationSetting` reports
        // notifications enabled; messages arriving within that window share one post.
        int delay = 30000;


        if (NotificationSetting.isEnableNotification())
            delay = 2500;


        Log.v("OutputNotification", "Delay " + delay);

        notification_summary = showit.build();



        if(is7andAbove)
        {

            synchronized (notificationMap)
            {
                // Rebuilds entries for the incoming chat and for every chat with unread messages.
                // Only the incoming chat's entry carries the sound, and entries replace earlier
                // ones with the same chat id.
                addToNotificationMap(jabberid, uri);
            }



        }



        // A popup is queued on every call; the list keeps growing until the timer task broadcasts
        // it or `cancelTimer` clears it.
        PopupMessage popupmessage = new PopupMessage(jabberid, message_body, name, chatType, messageid, messageType, mainTitle);
        synchronized (popupmessagesList) {
            popupmessagesList.add(popupmessage);
        }

        // While a task is still Scheduled no second timer is started, so a burst of messages
        // yields one post; the pending task posts whatever notification_summary and notificationMap hold
        // when it fires, i.e. the latest build.
        if (timer_notify != null && timer_notify.getTimerState() == TimerState.Scheduled) {

            Log.v("OutputNotification", "Timer Not Scheduled");

        } else {


            // A new timer per burst; the Scheduled check above reads the state of this instance.
            timer_notify = new MyTimer();
            // make timer to clear all notification and send one mixed
            // notification.
            timer_notify.schedule(new TimerTask() {

                @Override
                public void run() {

                    Log.v("OutputNotification", "Task excuted");

                    // The old summary is cancelled before the children and the new summary are
                    // posted.
                    OutputNotification.this.clearNotification();

                    if (is7andAbove) {


                        synchronized (notificationMap)
                        {
                            for (Map.Entry<String, Notification> entry : notificationMap.entrySet()) {
                                // Children use the chat id's hash as their id, the same id
                                // `regenerateNotifcation` uses, so either path replaces the
                                // other's notification for that chat.
                                app.nmgr.notify(entry.getKey().hashCode(), entry.getValue());

                            }

                            // Emptied after posting so the next burst starts only from what
                            // `addToNotificationMap` adds then.
                            notificationMap.clear();
                        }


                    }

                    // Posts `notification_summary` as it stands at fire time, which is the build
                    // from the last call in the burst.
                    app.nmgr.notify(MyApplication.NOTIFICATION_ONGOING,
                            notification_summary);

                    Log.v("OutputNotification", "Task excuted notifcaiton finished");

                    app.messageSendFromCurrentDevice(true);

                    // Popups off and vibration on gives a vibration only. Popups on with the app
                    // not open broadcasts the queue and vibrates whatever the vibrate setting is.
                    // In any other case the popups stay queued.
                    if (!dbAdapter.popupalert && dbAdapter.vibrate) {
                        vibrate();

                    } else if (dbAdapter.popupalert && !app.isApplicationOpen()) {
                      synchronized (popupmessagesList) {

                        // The whole queued list goes out in one broadcast; its action depends on
                        // whether the popup window is already open. The list is cleared while the
                        // lock is still held.
                        Intent intent = new Intent();
                        intent.putParcelableArrayListExtra("srimax.outputmessenger.popupmessagelist",
                                popupmessagesList);

                        if (app.isPopupWindowOpen()) {


                            intent.setAction("Popup Message Collection");
                        } else {

                            intent.setAction("popupAlertAction");
                        }

                        app.sendBroadcast(intent);
                        popupmessagesList.clear();
                      }
                        vibrate();

                    }


                }
            }, delay);

            Log.v("OutputNotification", "Timer Scheduled");

        }


    }


    /**
     * Acts only when popups are enabled and the app is not open. With an empty queue it broadcasts
     * this one message at once; otherwise it appends to the queue. For example, if
     * `fireNotification` has queued 2 popups, a call here makes it 3, and the timer task sends all
     * 3 together.
     */
    public void showPopupDilaog(String popup_title, String name, String msg,
                                String messageid, String jabberid, int chatTypeValue, int messageTypeValue) {


        if (dbAdapter.popupalert && !app.isApplicationOpen()) {

            synchronized (popupmessagesList) {


                if (popupmessagesList.size() == 0) {

                    Intent intent = new Intent();
                    intent.putExtra("srimax.outputmessenger.popuptitle", popup_title);
                    intent.putExtra("srimax.outputmessenger.name", name);
                    intent.putExtra("srimax.outputmessenger.msg", msg);
                    intent.putExtra("srimax.outputmessenger.jabberid", jabberid);
                    intent.putExtra("srimax.outputmessenger.chattype", chatTypeValue);
                    intent.putExtra("srimax.outputmessenger.messageid", messageid);
                    intent.putExtra("srimax.outputmessenger.messagetype", messageTypeValue);

                    if (app.isPopupWindowOpen()) {


                        intent.setAction("Popup Message");

                    } else {


                        intent.setAction("popupAlertAction");
                    }


                    app.sendBroadcast(intent);
                } else {


                    // Converts the raw ints back to enums, narrowing the message type to short as
                    // `MessageType.fromValue` takes it.
                    PopupMessage popupmessage = new PopupMessage(jabberid, msg, name, ChatType.fromValue(chatTypeValue),
                            messageid, MessageType.fromValue((short) messageTypeValue), popup_title);

                    popupmessagesList.add(popupmessage);
                }

            }

        }

    }


    @Deprecated
    public synchronized void regenerateNotification(Collection<SingleChat> groupChats, Uri alarmSound) {
        int i = 0;
        short notifiCount = 0;
        String name = "";
        String msg = "";
        String mainTitle = "";
        NotificationCompat.Builder builder = new NotificationCompat.Builder(app);
        Uri uri;
        PendingIntent p_Intent = null;
        SingleChat notifyChat = null;
        for (SingleChat groupChat : groupChats) {
            if (groupChat.getUnreadMessageCount() != 0) {
                i = i + 1;
                notifiCount += groupChat.getUnreadMessageCount();
                notifyChat = groupChat;


            }

        }
        if(i > 1) {

            mainTitle = app.getResources().getString(R.string.app_name);
            builder.setSmallIcon(R.drawable.icon_notify);
            msg = notifiCount + " messages from " + i + " conversations";
            name = msg;
            p_Intent = getLauncherPendingIntent();
        } else {



            builder.setSmallIcon(R.drawable.icon_notify);

            if (notifyChat == null) {
                return;
            } else {
                mainTitle = notifyChat.getName();
                builder.setLargeIcon(app.getBitmapFromMemCache(notifyChat.getChatId()));

                if (notifyChat.getUnreadMessageCount() > 1) {

                    msg = notifyChat.getUnreadMessageCount() + " messages";
                    name = msg;

                } else {

                    if (notifyChat.getLastMessageInfo().isYou()) {

                        msg = notifyChat.getLastMessageInfo().getLastMessage();
                        name = msg;
                    }else {


                        return;
                    }


                }

                p_Intent = getChatPendingIntent(notifyChat.getChatId());

            }


        }


        builder.setTicker(name);
        builder.setContentTitle(mainTitle);

        builder.setContentText(msg);
        builder.setAutoCancel(true);
        builder.setWhen(System.currentTimeMillis());

        // The sound plays only while `notifysound` is true; the flag then drops for 5 s through
        // `startTimer`, so repeated calls in that window post silently.
        if (notifysound)
        {
            uri = alarmSound;
            builder.setSound(uri);
            notifysound = false;
            startTimer();

        } else {

            uri = null;
            builder.setSound(uri);

        }
        // Vibration does not follow the sound throttle; it fires on every call when the setting is
        // on.
        if (dbAdapter.vibrate) {
            vibrate();
        }

        builder.setContentIntent(p_Intent);
        app.nmgr.notify(MyApplication.NOTIFICATION_ONGOING, builder.build());


    }

    /**
     * Debounced rebuild of all chat notifications from the app's unread state. Nothing happens
     * while the app is open. Each call cancels the pending task and schedules a new one 1.5 s
     * later, so rapid calls collapse into one rebuild that uses the latest `alarmSound`.
     */
    public void regenerateNotifcation(final Uri alarmSound) {

        try {

            if (app.isApplicationOpen())
                return;

            if (timer_regenerate != null)
                timer_regenerate.cancel();

            timer_regenerate = new Timer();
            timer_regenerate.schedule(new TimerTask() {

                @Override
                public void run() {
                    try {
                        short msgcount = 0;

                        // Everything is cleared first, so returning when windowCount is 0 leaves
                        // no chat notification posted and the badge at the new count.
                        app.clearAllNotification();
                        short windowCount = app.unreadwindowCount();
                        msgcount = app.getUnreadMessageCount();

                        if (windowCount == 0) {
                            app.setBadge(msgcount);
                            return;
                        }

                        NotificationCompat.Builder builder = new NotificationCompat.Builder(app, NotificationHelper.Notification_ChannelId);
                        builder.setColor(ContextCompat.getColor(app, R.color.colorAccent));
                        String name = null, msg = "", mainTitle = "";
                        Uri uri;
                        PendingIntent p_Intent = null;
                        String jabberid = null;
                        // Several unread windows give the aggregate summary, with no chat id, so
                        // the tap target becomes the launcher activity.
                        if (windowCount > 1) {

                            mainTitle = app.getResources().getString(R.string.app_name);
                            builder.setSmallIcon(R.drawable.icon_notify);

                            msg = msgcount + " messages from " + windowCount + " conversations";
                            name = msg;



                        } else {

                            builder.setSmallIcon(R.drawable.icon_notify);


                            // This branch expects the app to return the single unread chat. Any
                            // exception thrown in the task lands in the catch below, after the
                            // earlier clear has already run.
                            Chat chat = app.getUnreadChat();

                            mainTitle = chat.getName();
                            jabberid = chat.getChatId();

                            String messageid = chat.getLastMessageInfo().getMessageid();


                            builder.setLargeIcon(app.getBitmapFromMemCache(chat.getChatId()));

                            // With more than one unread message the text becomes the chat's count,
                            // for example "4 Messages". With one, the text is the last message
                            // only when `isYou()` is true; otherwise the task returns, and
                            // `setBadge` is skipped too.
                            if (msgcount > 1) {

                                msg = chat.getUnreadMessageCount() + " Messages";
                            } else {

                                if (chat.getLastMessageInfo().isYou()) {

                                    msg = chat.getLastMessageInfo().getMessage();
                                } else
                                    return;
                            }


                        }


                        // `name` is set only in the aggregate branch, so a single-chat summary
                        // gets a null ticker.
                        builder.setTicker(name);
                        builder.setContentTitle(mainTitle);
                        builder.setContentText(removeSymbols(msg));
                        builder.setAutoCancel(true);
                        builder.setWhen(System.currentTimeMillis());

                        // `alarmSound` may be null, as `setUnreadCount` passes, which gives a
                        // silent rebuild.
                        uri = alarmSound;
                        builder.setSound(uri);



                        // `jabberid` is non-null only in the single-chat branch, so the inner
                        // launcher fallback runs only when that chat's id is null.
                        if (!app.isTablet && windowCount <= 1) {

                            if(jabberid != null){

                                p_Intent = getChatPendingIntent(jabberid);
                            }
                            else
                                p_Intent = getLauncherPendingIntent();

                        } else {

                            p_Intent = getLauncherPendingIntent();
                        }


                        builder.setContentIntent(p_Intent);



                        // On Android 7 and above, every chat with unread messages gets its own
                        // child at its id hash, carrying the same sound. Children alert only
                        // through the summary; see `getSingleNotification`.
                        if(is7andAbove)
                        {

                            builder.setGroup(NotificationHelper.Notification_Group);
                            builder.setGroupSummary(true);
                            Map<String,Chat> chatMap  = app.getAllChats();
                            synchronized (chatMap)
                            {
                            for (Chat chat : chatMap.values())
                            {

                                if(chat.getUnreadMessageCount() != 0)
                                {
                                    Notification notification = getSingleNotification(chat,
                                            alarmSound);

                                    app.nmgr.notify(chat.getChatId().hashCode(), notification);
                                }




                            }

                           }

                        }



                        app.nmgr.notify(MyApplication.NOTIFICATION_ONGOING, builder.build());


                        // The badge shows the total unread message count, not the number of
                        // conversations.
                        app.setBadge(msgcount);

                    }catch (Exception e)
                    {
                       e.printStackTrace();
                    }

                }
            }, 1500);


        } catch (Exception e) {

            e.printStackTrace();

        }
    }


    /**
     * A new Timer per call; its task sets notifysound back to true and ends the timer's thread.
     */
    private void startTimer() {
        timer_sound = new Timer();
        timer_sound.schedule(new TimerTask() {

            @Override
            public void run() {
                timer_sound.cancel();
                notifysound = true;

            }
        }, 5000);


    }


    /**
     * Runs a silent debounced rebuild by passing no sound.
     */
    public void setUnreadCount() {

        regenerateNotifcation(null);

    }


    /**
     * Sets the unread flag on every message id the delivered table returns for this chat; an empty
     * cursor updates nothing, and the cursor is closed in both cases.
     */
    private void setMessageAsUnreadFromJabberid(String chatid){

        Cursor curs_msgid = dbAdapter.getMessageIdsFromDeliveredTable(chatid);

        if(curs_msgid.moveToFirst())
        {

            do{

                values_message.clear();
                values_message.put("isunread", true);
                dbAdapter.updateMessageWithMessageid(curs_msgid.getString(0), values_message);
            }while (curs_msgid.moveToNext());
        }

        curs_msgid.close();

    }

    /**
     * Strips a marker only when the text starts with it, but `replace` then removes every
     * occurrence. `SYMBOL_EDIT` followed by "hi" becomes "hi". The edit marker is checked first,
     * and null passes through unchanged.
     */
    private String removeSymbols(String message)
    {

        if(message != null) {
            if (message.startsWith(MyApplication.SYMBOL_EDIT)) {

                message = message.replace(MyApplication.SYMBOL_EDIT, "");


            } else if (message.startsWith(MyApplication.SYMBOL_DELETE)) {

                message = message.replace(MyApplication.SYMBOL_DELETE, "");


            }
        }

        return message;
    }

    /**
     * Opens the launcher activity, bringing an existing task forward. `FLAG_UPDATE_CURRENT` with
     * the shared `PENDINGINTENT_CODE` updates a matching pending intent instead of creating
     * another.
     */
    public PendingIntent getLauncherPendingIntent()
    {


        Intent intent = new Intent(app, Activity_list.class);
        intent.setAction(Intent.ACTION_MAIN);

        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
         | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);


      return   PendingIntent.getActivity(app,MyApplication.PENDINGINTENT_CODE, intent,PendingIntent.FLAG_UPDATE_CURRENT);



    }

    /**
     * Builds a back stack from `Activity_Chat`'s declared parents, so pressing back from the chat
     * lands on those parents. `FLAG_CANCEL_CURRENT` cancels any matching pending intent before
     * creating the new one.
     */
    private PendingIntent getChatPendingIntent(String jabberId)
    {

        Intent _intent = new Intent(app, Activity_Chat.class);
        _intent.putExtra("srimax.outputmessenger.jabberid", jabberId);
        _intent.putExtra("srimax.outputmessenger.notification", true);
        TaskStackBuilder builder = TaskStackBuilder.create(app);
        builder.addParentStack(Activity_Chat.class);
        builder.addNextIntent(_intent);
        return builder.getPendingIntent(MyApplication.PENDINGINTENT_CODE,
                PendingIntent.FLAG_CANCEL_CURRENT);


    }



    /**
     * `SINGLE_CHAT` and `ANNOUNCEMENT` use the main channel; every other chat type uses the group
     * channel.
     */
    private String getChannelId(ChatType chatType)
    {

        String channelId;
        switch (chatType)
        {
            case SINGLE_CHAT:
            case ANNOUNCEMENT:

                channelId = NotificationHelper.Notification_ChannelId;

                break;
            default:

                channelId = NotificationHelper.Notification_ChannelId_GROUP;

                break;
        }

        return channelId;
    }

    private Notification getSingleNotification(String jabberId,
                                               Uri soundUri){


      Chat unreadChat =   app.getChat(jabberId);

        return getSingleNotification(unreadChat,soundUri);
    }

    /**
     * Child notification for one chat; a chat named Team with 3 unread messages gets the title
     * "Team(3 messages)". On a phone, the pending intent's request code is the chat id's hash, so
     * each chat keeps its own tap target. `GROUP_ALERT_SUMMARY` mutes the child when grouped,
     * leaving sound to the summary.
     */
    private Notification getSingleNotification(Chat unreadChat,
                                               Uri soundUri){

        String mainTitle = unreadChat.getName();

        if (unreadChat.getUnreadMessageCount() > 1)
            mainTitle =
                    mainTitle + "(" + unreadChat.getUnreadMessageCount() + " messages)";

        PendingIntent p_Intent;

        if (app.isTablet) {


            p_Intent = getLauncherPendingIntent();

        } else {

            Intent _intent = new Intent(app, Activity_Chat.class);

            _intent.putExtra("srimax.outputmessenger.jabberid", unreadChat.getChatId());
            _intent.putExtra("srimax.outputmessenger.notification", true);
            TaskStackBuilder builder = TaskStackBuilder.create(app);
            builder.addParentStack(Activity_Chat.class);
            builder.addNextIntent(_intent);
            p_Intent = builder.getPendingIntent(unreadChat.getChatId().hashCode(), PendingIntent.FLAG_CANCEL_CURRENT);

        }


        return new NotificationCompat.Builder(app,getChannelId(unreadChat.getChatType()))
                        .setGroup(NotificationHelper.Notification_Group)
                        .setContentTitle(mainTitle)
                        .setContentText(removeSymbols(unreadChat.getLastMessageInfo().getNotificationMessage()))
                        .setSmallIcon(R.drawable.icon_notify).setGroupSummary(false).setSound(soundUri)
                        .setWhen(unreadChat.getLastMessageInfo().getTime())
                        .setLargeIcon(unreadChat.getBitmap())
                        .setContentIntent(p_Intent)
                        .setColor(ContextCompat.getColor(app,R.color.colorAccent))
                        .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_SUMMARY)
                        .build();
    }


    /**
     * Fills `notificationMap` from the app's chat map while holding that map's lock; the caller
     * must already hold `notificationMap`'s lock, as `fireNotification` does. The chat matching
     * `jabberId` is added even when its unread count is 0.
     */
    private void addToNotificationMap(String jabberId,
                                      Uri soundUri){

        Map<String,Chat> chatMap = app.getAllChats();

        synchronized (chatMap) {

            for (Chat chat : chatMap.values()) {

                boolean isUnread = false;
                Uri uri = null;

                if (chat.getChatId().equals(jabberId)) {

                    isUnread = true;
                    uri = soundUri;
                } else if (chat.getUnreadMessageCount()
                        != 0) {

                    isUnread = true;
                }

                if (isUnread) {
                    notificationMap.put(chat.getChatId(), getSingleNotification(chat, uri));
                }

            }

        }
    }


    /**
     * Posts the outgoing-call notification at id 3 on the silent channel. It is ongoing, so the
     * user cannot swipe it away, and its hang-up action is a one-shot service intent.
     */
    public void fireOutputgoingCallNotification(String callerName,String jabberId){
      NotificationCompat.Builder builder = new NotificationCompat.Builder(app,NotificationHelper.Notification_ChannelId_Silent);
      builder.setTicker(app.getResources().getString(R.string.outgoing_call));
      builder.setContentTitle(callerName);
      builder.setContentText(app.getResources().getString(R.string.ringing));
      builder.setWhen(System.currentTimeMillis());
      builder.setSound(null);
      builder.setSmallIcon(R.drawable.icon_notify_outgoingcall);
      builder.setOngoing(true);
      builder.setColor(ContextCompat.getColor(app,R.color.colorAccent));
      builder.setLargeIcon(app.getAvatar(StringUtils.parseName(jabberId)));

      Intent intent = new Intent(app, Activity_VoiceCall.class);

      PendingIntent pi = PendingIntent.getActivity(app,0,intent,PendingIntent.FLAG_UPDATE_CURRENT);

      builder.setContentIntent(pi);

      //Hang up
        Intent hangupIntent = new Intent(app,VoiceCallActionService.class);
        hangupIntent.setAction("voicecallaction_hangup");
        PendingIntent hangupPendingIntent = PendingIntent.getService(app,0,hangupIntent,PendingIntent.FLAG_ONE_SHOT);
        builder.addAction(0,ACTION_VOICECALL_HANGUP,hangupPendingIntent);
      app.nmgr.notify(3,builder.build());
    }
    /**
     * Posts the incoming-call notification at id 3 on the emergent channel, with answer and
     * decline actions. Both use request code 0, but their different intent actions keep the two
     * pending intents distinct.
     */
    public void fireIncomingCallNotification(String callerName,String jabberId){
        NotificationCompat.Builder builder = new NotificationCompat.Builder(app,NotificationHelper.Notification_ChannelId_Emergent);
        builder.setTicker(app.getResources().getString(R.string.incoming_call));
        builder.setContentTitle(callerName);
        builder.setContentText(app.getResources().getString(R.string.calling));
        builder.setWhen(System.currentTimeMillis());
        builder.setSound(null);
        builder.setSmallIcon(R.drawable.icon_notify_incomingcall);
        builder.setOngoing(true);
        builder.setColor(ContextCompat.getColor(app,R.color.colorAccent));
        builder.setOngoing(true);
        builder.setLargeIcon(app.getAvatar(StringUtils.parseName(jabberId)));
        Intent intent = new Intent(app, Activity_VoiceCall.class);
        PendingIntent pi = PendingIntent.getActivity(app,0,intent,PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pi);
        //Answer
        Intent answerIntent = new Intent(app,VoiceCallActionService.class);
        answerIntent.setAction("voicecallaction_answer");
        PendingIntent answerPendingIntent = PendingIntent.getService(app,0,answerIntent,PendingIntent.FLAG_ONE_SHOT);
        builder.addAction(0,ACTION_VOICECALL_ANSWER,answerPendingIntent);
        //Decline
        Intent declineIntent = new Intent(app,VoiceCallActionService.class);
        declineIntent.setAction("voicecallaction_decline");
        PendingIntent declinePendingIntent = PendingIntent.getService(app,0,declineIntent,PendingIntent.FLAG_ONE_SHOT);
        builder.addAction(0,ACTION_VOICECALL_DECLINE,declinePendingIntent);

        app.nmgr.notify(3,builder.build());

    }
    /**
     * Replaces the id-3 notification with the ongoing-call state, which keeps only the hang-up
     * action.
     */
    public void fireVoiceCallHangUpNotification(String callerName,String jabberId){
        NotificationCompat.Builder builder = new NotificationCompat.Builder(app, NotificationHelper.Notification_ChannelId_Silent);
        builder.setTicker(app.getResources().getString(R.string.ongoing_call));
        builder.setContentTitle(callerName);
        builder.setContentText(VoiceChat.MSG_ONGOINGCALL);
        builder.setWhen(System.currentTimeMillis());
        builder.setSound(null);
        builder.setSmallIcon(R.drawable.icon_notify_ongoingcall);
        builder.setOngoing(true);
        builder.setColor(ContextCompat.getColor(app,R.color.colorAccent));
        builder.setLargeIcon(app.getAvatar(StringUtils.parseName(jabberId)));
        Intent intent = new Intent(app, Activity_VoiceCall.class);
        PendingIntent pi = PendingIntent.getActivity(app,0,intent,PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pi);
        //Hang up
        Intent hangupIntent = new Intent(app,VoiceCallActionService.class);
        hangupIntent.setAction("voicecallaction_hangup");
        PendingIntent hangupPendingIntent = PendingIntent.getService(app,0,hangupIntent,PendingIntent.FLAG_ONE_SHOT);
        builder.addAction(0,ACTION_VOICECALL_HANGUP,hangupPendingIntent);
        app.nmgr.notify(3,builder.build());
    }

    /**
     * Removes whichever call-state notification is posted, since all of them share id 3.
     */
    public void clearVoiceCallNotification(){
        app.nmgr.cancel(3);
    }

    /**
     * Silent notification built for a foreground service; the caller posts it, presumably at
     * `getNotificationForegroundserviceId`.
     */
    public Notification getForegoundNotification() {
        NotificationCompat.Builder builder = new NotificationCompat
                .Builder(app, NotificationHelper.Notification_ChannelId_Silent);
        builder.setColor(ContextCompat.getColor(app, R.color.colorAccent));
        builder.setSmallIcon(R.drawable.icon_notify);
        String title = app.getResources().getString(R.string.app_name);
        builder.setTicker(title);
        builder.setContentTitle(title);
        builder.setContentText("Checking messages");
        builder.setAutoCancel(true);
        builder.setWhen(System.currentTimeMillis());
        builder.setSound(null);
        return builder.build();
    }

    public Notification getDeskForegroundNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(app, NotificationHelper.Notification_ChannelId_Silent);
        builder.setColor(ContextCompat.getColor(app, R.color.colorAccent));
        builder.setSmallIcon(R.drawable.icon_desk_notification);
        String title = "Output Desk";
        builder.setTicker(title);
        builder.setContentTitle(title);
        builder.setContentText("Checking Tickets");
        builder.setAutoCancel(true);
        builder.setWhen(System.currentTimeMillis());
        builder.setSound(null);
        return builder.build();
    }

    public Notification getTaskForegroundNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(app, NotificationHelper.Notification_ChannelId_Silent);
        builder.setColor(ContextCompat.getColor(app, R.color.colorAccent));
        builder.setSmallIcon(R.drawable.icon_desk_notification);
        String title = "Output Task";
        builder.setTicker(title);
        builder.setContentTitle(title);
        builder.setContentText("Checking Tasks");
        builder.setAutoCancel(true);
        builder.setWhen(System.currentTimeMillis());
        builder.setSound(null);
        return builder.build();
    }

    /**
     * Foreground notifications use id 4, which differs from the call id 3 and so never replaces a
     * call notification.
     */
    public int getNotificationForegroundserviceId() {
        return 4;
    }

}
