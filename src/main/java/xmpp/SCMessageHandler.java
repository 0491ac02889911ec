/*
 * processMessage sorts each incoming packet. Group chat packets and room invitations are skipped,
 * custom packets go to processNotice, errors become a "Show message" broadcast, and event
 * extensions go to processEvent. What is left is an edit, a secure-mode switch, a typing signal,
 * or a new row saved through its SingleChat. Each live incoming row is answered with a delivered
 * event and recorded in the Delivered table, and sendDispalyedStatusToJabberid later drains that
 * table into displayed events. The handler reaches the application's client, database adapter and
 * chats through app, and registers its receiver once, when it is made.
 */
package xmpp;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.packet.MessageEvent;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import chats.Acknowledge;
import chats.Chat;
import chats.ChatLog;
import chats.ChatType;
import chats.GroupChat;
import chats.MessageStatus;
import chats.MessageType;
import chats.SingleChat;
import conversationtone.ConversationTone;
import database.DataBaseAdapter;
import notification.OutputNotification;
import outputcall.VoiceChat;
import srimax.outputmessenger.MyApplication;
import srp.livehelp.R;
import xmpp.filetransfer.FileTransferHandler;
import xmpp.log.LogFinished;
import xmpp.notes.ReminderSeenListener;
import xmpp.rooms.RoomHandler;

/**
 * Single-chat message handling: what arrives one to one, live or from a history log (cmd 62 the
 * top log, 11 the bottom log, each sent with its server time in dt), and the server's notices
 * (custom messages: mt 1 the sign-in info, mt 15 cmd 12/63 the end of a log, mt 5 cmd 121 a task
 * reminder seen on another of our devices). Read receipts: the ids waiting in the Delivered table for a chat
 * are sent back as "displayed" events, either when asked directly or on the "Displayed Status"
 * broadcast a chat sends when it is viewed.
 */
public class SCMessageHandler {

    private MyApplication app;

    public SCMessageHandler(MyApplication app) {
        this.app = app;
        // Registered on the application with the handler, so a chat screen only has to broadcast
        // "Displayed Status" with its jabber id for its read receipts to go out.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sendDispalyedStatusToJabberid(intent.getStringExtra("xmpp.jabberid"));
            }
        }, new IntentFilter("Displayed Status"));
    }

    /**
     * Offline, the rows are only marked read, so they can be sent after the next sign-in.
     */
    public void sendDispalyedStatusToJabberid(String jabberid) {
        DataBaseAdapter dbAdapter = app.getDataBaseAdapter();
        // Offline, the Delivered rows are kept and only flagged readed; the online path below is
        // what sends and deletes them.
        if (!app.client.isAuthenticated()) {
            ContentValues values = new ContentValues();
            values.put("readed", true);
            dbAdapter.updateDeliveredTable(values, "jabberid=?", new String[]{jabberid});
            return;
        }
        // Column 0 of this cursor is the message id that goes back in each event.
        Cursor cursor = dbAdapter.getMessageIdsFromDeliveredTable(jabberid);
        if (cursor.moveToFirst()) {
            // One chat message per id, each carrying a single displayed event addressed to the
            // peer.
            do {
                MessageEvent event = new MessageEvent();
                event.setDisplayed(true);
                event.setPacketID(cursor.getString(0));
                Message message = new Message(jabberid, Message.Type.chat);
                message.setFrom(app.client.getUser());
                message.addExtension(event);
                app.client.sendPacket(message);
            } while (cursor.moveToNext());
        }
        // The rows are deleted only after every event has been sent, so each id is sent once per
        // drain; an empty cursor sends nothing, but the delete still runs.
        cursor.close();
        dbAdapter.deleteJabberidFromDeliveredTable(jabberid);
    }

    public void processMessage(Message message) {
        // The checks run in a fixed order: a custom or error packet never reaches the chat code,
        // and an event extension wins over any body it carries.
        if (message.getType() == Message.Type.groupchat)
            return;
        // Group chat invitations are GroupInvitationListener's.
        if (message.getExtension("x", "http://jabber.org/protocol/muc#user") != null)
            return;
        if (message.getType() == Message.Type.custom) {
            processNotice(message);
            return;
        }
        if (message.getType() == Message.Type.error) {
            Intent intent = new Intent("Show message");
            intent.putExtra("srimax.outputmessenger.msg", message.getError() == null ? "Server error" : message.getError().toString());
            app.sendBroadcast(intent);
            return;
        }
        DataBaseAdapter dbAdapter = app.getDataBaseAdapter();
        String from = StringUtils.parseBareAddress(message.getFrom());
        // A log also holds our own messages, addressed to the peer.
        boolean isyou = !from.equalsIgnoreCase(dbAdapter.myjabberid);
        SingleChat chat = app.getSingleChat(isyou ? from : StringUtils.parseBareAddress(message.getTo()));
        // cmd 62 marks a top-log row, 11 a bottom-log row, and anything else is live.
        ChatLog chatlog = "62".equals(message.getCmd()) ? ChatLog.LOG_TOP : "11".equals(message.getCmd()) ? ChatLog.LOG_BOTTOM : ChatLog.LOG_NONE;
        MessageEvent event = (MessageEvent) message.getExtension("x", "jabber:x:event");
        // A null body becomes "", which the typing branch below catches. A reply (rid present) is
        // decoded differently, as its JSON carries encoded texts.
        String body = message.getBody() == null ? "" : Chat.decodeHtml(message.getBody(), message.getRid() != null);
        if (event != null) {
            processEvent(chat, event);
        } else if (message.getExistPacketId() != null) {
            chat.editMessage(message.getExistPacketId(), body, isyou, chatlog, message.getRid());
        } else if (message.getAttribute("se") != null) {
            chat.setSecureChatEnabled(message.getAttribute("se").equals("1"));
            app.sendBroadcast(new Intent("Securemode"));
        } else if (body.isEmpty()) {
            chat.setTypingMessage(chat.getName() + " Typing...");
            chat.setTyping(true);
        } else if (chatlog == ChatLog.LOG_NONE || !dbAdapter.isMessageThere(message.getPacketID())) {
            // Live rows take the device clock, and log rows the server's dt parsed by serverTime.
            long time = chatlog == ChatLog.LOG_NONE ? System.currentTimeMillis() : serverTime(message.getDt());
            String name = isyou ? chat.getName() : "Me";
            // Only a message from the peer that did not come from a log is live: only those get
            // tones, notifications, vibration, calls and delivered events.
            boolean live = isyou && chatlog == ChatLog.LOG_NONE;
            // Read at once while its chat screen is in front.
            boolean unread = live && !chat.isReadOnArrival();
            if (message.isBuzz()) {
                // A buzz is saved with the buzz flag set and no reply id.
                chat.saveMessage(body, name, isyou, false, time, message.getPacketID(), unread, chatlog, true, Acknowledge.NONE);
                if (live)
                    OutputNotification.getInstance().vibrate();
            } else if ("1".equals(message.getAttribute("call"))) {
                // A message with call "1" is stored as a voice call row, and only a live one
                // starts the call handling.
                chat.saveVoiceCallMessage(body, message.getPacketID(), name, isyou, time, chatlog);
                if (live)
                    VoiceChat.received(chat, body);
            } else {
                // The ack flag makes the row wait for an acknowledgement.
                chat.saveMessage(body, name, isyou, false, time, message.getPacketID(), unread, chatlog, false, message.getRid(),
                        message.isAck() ? Acknowledge.ACKNOWLEDGE : Acknowledge.NONE, false);
                // An unread row plays the chat tone. A live one already read, because its chat is
                // in front, plays the quieter conversation tone only when the chat is active.
                if (unread)
                    OutputNotification.getInstance().playChatTone();
                else if (live && chat.isActiveChat())
                    ConversationTone.getInstance(app).playIncomingTone();
                // No screen in front: the batched notification (and the popup, when it is on).
                if (live && !app.isApplicationOpen()) {
                    // The notification text comes from the chat's last message, so it relies on
                    // saveMessage having run just before.
                    String text = chat.getLastMessageInfo().getNotificationMessage();
                    OutputNotification.getInstance().fireNotification(chat.getName() + " Says", chat.getName(), text,
                            app.getBitmapFromMemCache(chat.getChatId()), R.drawable.icon_message_chat_you, app.getNotificationId(chat.getChatId()),
                            dbAdapter.uri_chat, time, chat.getName(), text, message.getPacketID(), chat.getChatId(),
                            ChatType.SINGLE_CHAT, MessageType.MESSAGE);
                }
            }
            // Buzz, call and text rows alike are confirmed, once each, as live rows only.
            if (live)
                sendDelivered(chat, message.getPacketID());
        }
    }

    /**
     * The peer has our message: the row is marked delivered, and read at once when the chat is open.
     */
    private void sendDelivered(SingleChat chat, String messageid) {
        // The id goes into the Delivered table first, where it waits for the displayed event sent
        // when the chat is viewed.
        ContentValues values = new ContentValues();
        values.put("jabberid", chat.getChatId());
        values.put("messageid", messageid);
        app.getDataBaseAdapter().insertIntoDeliveredTable(values);
        MessageEvent event = new MessageEvent();
        event.setDelivered(true);
        event.setPacketID(messageid);
        Message message = new Message(chat.getChatId(), Message.Type.chat);
        message.setFrom(app.client.getUser());
        message.addExtension(event);
        app.client.sendPacket(message);
        // With the chat open, the Delivered table is drained at once, so the displayed event
        // follows the delivered one right away.
        if (chat.isActiveChat())
            sendDispalyedStatusToJabberid(chat.getChatId());
    }

    private void processEvent(SingleChat chat, MessageEvent event) {
        DataBaseAdapter dbAdapter = app.getDataBaseAdapter();
        String messageid = event.getPacketID();
        // Acknowledged is checked first, so an event with several flags counts only as an
        // acknowledgement.
        if (event.isAcknowledged()) {
            dbAdapter.updateAcknowledgedToOutgoingMessage(messageid, ChatType.SINGLE_CHAT.ordinal());
        } else if (event.isDisplayed() || event.isDelivered()) {
            MessageStatus status = event.isDisplayed() ? MessageStatus.DISPLAYED : MessageStatus.DELIVERD;
            ContentValues values = new ContentValues();
            values.put("status", status.ordinal());
            values.put("statusdate", System.currentTimeMillis());
            // The status != DISPLAYED clause keeps a late delivered event from lowering a row
            // already displayed; a displayed event then a delivered one leaves the row DISPLAYED.
            dbAdapter.updateMessage(values, "messageid = ? and status != ?", new String[]{messageid, "" + MessageStatus.DISPLAYED.ordinal()});
            chat.updateLastMessageStatus(messageid, status);
            chat.messagestatusValidationandUpdation();
        } else if (event.isComposing()) {
            chat.setTypingMessage(chat.getName() + " Typing...");
            chat.setTyping(true);
            // Typing returns before the refresh broadcasts, since no row changed.
            return;
        }
        // Reached for acknowledgements, status changes and events with none of the known flags.
        app.sendRefreshMessageBroadcast();
        app.sendRefreshChatsBroadcast();
    }

    private void processNotice(Message message) {
        // Rooms: the end of a room's bottom log, and a change to the room list.
        GroupChat room = app.getRoom(StringUtils.parseBareAddress(String.valueOf(message.getFrom())));
        // A room's log end is checked before the single-chat mt 15 cmd 12 branch, so the same code
        // from a room's address ends only that room's log.
        if (room != null && "15".equals(message.getMt()) && "12".equals(message.getCmd())) {
            RoomHandler.logFinished(room);
            return;
        }
        // mt 16 from any address makes this client request that room again.
        if ("16".equals(message.getMt())) {
            new RoomHandler(app, app.client.getConnection()).requestRoom(StringUtils.parseBareAddress(message.getFrom()), false);
            return;
        }
        if ("1".equals(message.getMt())) {
            // The sign-in info fills the application's account settings, and a missing flag
            // attribute reads as off.
            app.MyRole = message.getAttribute("role");
            app.otrenabled = "1".equals(message.getAttribute("otr"));
            app.fileSavedInServer = "1".equals(message.getAttribute("filesonserver"));
            app.serverVersion = message.getAttribute("version");
            app.setMyDisplayName(message.getAttribute("name"));
            app.editMailMobile = "1".equals(message.getAttribute("editmailmobile"));
            app.saveToPreference("PreferenceWallUrl", message.getAttribute("wallurl"));
        } else if ("15".equals(message.getMt()) && "12".equals(message.getCmd())) {
            // Ends the single-chat log that XmppClient.requestSingleChatLog started, so the chats
            // stop buffering.
            LogFinished.setSingleChatLogFinished(true);
            app.sendRefreshChatsBroadcast();
        } else if ("15".equals(message.getMt()) && "63".equals(message.getCmd())) {
            // cmd 63 names the chat by the node of its From address.
            app.removeChatid(StringUtils.parseName(message.getFrom()));
            app.sendBroadcast(new Intent("Message Refresh not Scroll"));
        } else if ("5".equals(message.getMt()) && "66".equals(message.getCmd())) {
            // mt 5 cmd 66 asks for a file by hash, which goes back to the sender.
            new FileTransferHandler(app).sendRequestedFile(message.getFrom(), message.getHash());
        } else if ("5".equals(message.getMt()) && "121".equals(message.getCmd())) {
            ReminderSeenListener.reminderSeen(app, message.getAttribute("local_taskid"));
        } else if (message.getMt() == null && message.isSuccess()) {
            // The server has taken one of our messages (an edit names the message it changed).
            String messageid = message.getExistPacketId() != null ? message.getExistPacketId() : message.getPacketID();
            ContentValues values = new ContentValues();
            values.put("status", MessageStatus.DELIVERD_TO_SERVER.ordinal());
            app.getDataBaseAdapter().updateMessage(values, "messageid = ? and status = ?",
                    new String[]{messageid, "" + MessageStatus.LOCAL.ordinal()});
            app.sendRefreshMessageBroadcast();
        }
    }

    /**
     * A log's dt (GMT); a missing or unreadable one gives now.
     */
    private static long serverTime(String dt) {
        // The format is built per call, and parsing in GMT makes the same dt give the same instant
        // in any device time zone.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        try {
            return format.parse(dt).getTime();
        } catch (ParseException | NullPointerException e) {
            return System.currentTimeMillis();
        }
    }
}
