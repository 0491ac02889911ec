/*
 * Shows one chat's history from the database in a pinned-header list and sends typed text,
 * replies, edits, buzzes, files and forwards through a Chat object. onCreate resolves the chat
 * from the intent extra through findChat, builds a group or single adapter over a message cursor,
 * makes itself the chat's listener and registers a receiver for the app's broadcasts. onResume
 * marks the chat active and read, onPause clears the active member, and onDestroy drops the
 * receiver, the listener and the cursor. The composer is in at most one mode at a time, editing
 * (messageInfo_edit) or replying (dataInfo_reply), and closeReply clears both. Rows picked by a
 * long press drive the options menu, which the adapter's callbacks rebuild.
 */
package srimax.outputmessenger;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import adapters.GroupMessageAdapter;
import adapters.MessageHistoryAdapter;
import adapters.SelectionListAdapter;
import adapters.SingleMessageAdapter;

import callbacks.FragmentChatCallback;

import chats.Acknowledge;
import chats.Chat;
import chats.ChatMode;
import chats.ChatType;
import chats.DataInfo;
import chats.FileInfo;
import chats.GroupChat;
import chats.MessageInfo;
import chats.MessageStatus;
import chats.MessageType;
import chats.SingleChat;

import database.DataBaseAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;

import outputcall.VoiceChat;

import selection.Selection;

import srp.livehelp.R;

import userinterface.PinnedHeaderListView;

/**
 * The chat screen: the history of one chat, group chat or room, and a composer. Opened with the
 * chat's id in the extra srimax.outputmessenger.jabberid.
 */
public class Activity_Chat extends AppCompatActivity implements MessageHistoryAdapter.MessageHistoryCallback,
        FragmentChatCallback, Chat.ChatListener, AbsListView.OnScrollListener, View.OnClickListener, TextWatcher {

    /**
     * Used twice, in milliseconds: how long a peer's typing notice stays up without a fresh one,
     * and the least gap between two of our own typing notices.
     */
    private static final long TYPING_INTERVAL = 5000;
    /**
     * Request code of the file picker; onActivityResult acts only on results carrying it.
     */
    private static final int REQUEST_FILE = 1;

    private MyApplication app = null;
    private DataBaseAdapter dbAdapter = null;
    private String jabberid = null;
    private Chat chat = null;
    private MessageHistoryAdapter adapter = null;

    private TextView txtview_title = null;
    private PinnedHeaderListView listview = null;
    private View layout_reply = null;
    private TextView txtview_reply = null;
    private TextView txtview_typing = null;
    private EditText edittext_message = null;

    /**
     * Message being answered; send uses it only when no edit is pending, and swipeToReply and the
     * edit item each clear the other mode.
     */
    private DataInfo dataInfo_reply = null;
    /**
     * Message being edited; send checks it first, so it wins over a reply if both were ever set.
     */
    private MessageInfo messageInfo_edit = null;
    /**
     * Time of our last typing notice; starting at 0 makes the first keystroke always send one.
     */
    private long lastTypingTime = 0;

    /**
     * Dispatches the app's broadcasts by action; only "gcjoined" and "Typing" also require their
     * jabberid extra to match this chat, the other actions apply to whichever chat screen receives
     * them.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // "Message Refresh" reloads and jumps to the newest row; the "not Scroll" variant
            // reloads but keeps the reader's place.
            if ("Message Refresh".equals(action)) {
                refreshlist();
                scrollTobottom();
            } else if ("Message Refresh not Scroll".equals(action)) {
                refreshlist();
            } else if ("UpateName".equals(action)) {
                showTitle();
            } else if ("Show message".equals(action)) {
                showMessage(intent.getStringExtra("srimax.outputmessenger.msg"));
            } else if ("Securemode".equals(action)) {
                showTitle();
                // Reads the chat's state after the change was broadcast, so the toast names the
                // mode now in force.
                Toast.makeText(Activity_Chat.this, chat.isSecuredChat() ? R.string.chat_secure_on : R.string.chat_secure_off,
                        Toast.LENGTH_SHORT).show();
            } else if ("gcjoined".equals(action) && chat.getChatId().equals(intent.getStringExtra("srimax.outputmessenger.jabberid"))) {
                // A joined group chat lets the composer type again after it was disabled.
                edittext_message.setEnabled(true);
            } else if ("YouRemoved".equals(action)) {
                // The composer stays disabled until a matching "gcjoined" arrives; the reason
                // comes in the info extra.
                edittext_message.setEnabled(false);
                showMessage(intent.getStringExtra("srimax.outputmessenger.info"));
            } else if ("Typing".equals(action) && chat.getChatId().equals(intent.getStringExtra("srimax.outputmessenger.jabberid"))) {
                showTyping();
            }
        }
    };

    /**
     * Clears the chat's typing flag; showTyping cancels and reposts it on every notice, so it runs
     * only TYPING_INTERVAL after the last one.
     */
    private final Runnable runnable_typingover = new Runnable() {
        @Override
        public void run() {
            chat.setTyping(false);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        ChatBackground.apply(this);
        app = (MyApplication) getApplication();
        dbAdapter = app.getDataBaseAdapter();

        txtview_title = findViewById(R.id.activity_chat_txtview_title);
        listview = findViewById(R.id.activity_chat_listview);
        layout_reply = findViewById(R.id.activity_chat_layout_reply);
        txtview_reply = findViewById(R.id.activity_chat_txtview_reply);
        txtview_typing = findViewById(R.id.activity_chat_txtview_typing);
        edittext_message = findViewById(R.id.activity_chat_edittext_message);
        findViewById(R.id.activity_chat_imgview_send).setOnClickListener(this);
        findViewById(R.id.activity_chat_btn_buzz).setOnClickListener(this);
        findViewById(R.id.activity_chat_imgview_replyclose).setOnClickListener(this);
        edittext_message.addTextChangedListener(this);

        jabberid = getIntent().getStringExtra("srimax.outputmessenger.jabberid");
        chat = findChat(jabberid);

        // The same cursor feeds the adapter and the search scan below, which only moves its
        // position.
        Cursor cursor = dbAdapter.getMessagesWithDistinctMessageid(chat.getChatId());
        // GroupChat covers rooms too, since rooms are looked up as GroupChat elsewhere; every
        // other chat gets the one-to-one adapter.
        if (chat instanceof GroupChat)
            adapter = new GroupMessageAdapter(this, cursor, false);
        else
            adapter = new SingleMessageAdapter(this, cursor, false);
        adapter.setChat(chat);
        adapter.setChatCallback(this);
        // The message callback is a public field, set apart from the chat callback; both point
        // back at this screen.
        adapter.msgCallback = this;

        // The pinned date header is drawn by the list itself; the adapter fills it as a TextView.
        TextView txtview_pinnedheader = new TextView(this);
        txtview_pinnedheader.setGravity(Gravity.CENTER_HORIZONTAL);
        listview.setPinnedHeaderView(txtview_pinnedheader);
        listview.setAdapter(adapter);
        listview.setOnScrollListener(this);
        // The list opens at the newest row unless the scan below finds the searched message.
        listview.setSelection(adapter.getCount() - 1);
        // Opened at one message (from search): the list starts there.
        String messageid = getIntent().getStringExtra("srimax.outputmessenger.messageid");
        // Scans every row while moveToPosition succeeds and keeps going after a match, so the last
        // matching row wins; with messageid at row 7 of 20, the list is set to 7 after first being
        // set to 19.
        for (int i = 0; messageid != null && cursor.moveToPosition(i); i++)
            if (messageid.equals(cursor.getString(cursor.getColumnIndex("messageid"))))
                listview.setSelection(i);

        // The chat reports to this screen through its listener; onDestroy clears it only while it
        // still points here, since a later screen for the same chat, such as one started by
        // openChat, may have taken it over.
        chat.listener = this;
        IntentFilter filter = new IntentFilter();
        filter.addAction("Message Refresh");
        filter.addAction("Message Refresh not Scroll");
        filter.addAction("Show message");
        filter.addAction("UpateName");
        filter.addAction("Securemode");
        filter.addAction("gcjoined");
        filter.addAction("YouRemoved");
        filter.addAction("Typing");
        // Not exported, so only broadcasts sent from inside the app reach this receiver.
        ContextCompat.registerReceiver(this, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    protected void onResume() {
        super.onResume();
        app.setActiveMember(jabberid);
        // After the active chat is set: a vCard name that comes later is sent as "UpateName".
        showTitle();
        // Opening the chat reads it: unread rows (drawn again without their bullets), the counters, the receipts and
        // its notification.
        chat.clearUnreadMessageInTable();
        refreshlist();
        chat.sendDisplayedStatus();
        // Group chats and rooms keep their notification under a group id, one-to-one chats under a
        // per-user id, so the right one is cancelled.
        app.nmgr.cancel(chat instanceof GroupChat ? app.getGroupChatNotificationId(jabberid) : app.getNotificationId(jabberid));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Set again in onResume, so only a visible chat screen is the active member.
        app.setActiveMember(null);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(receiver);
        // Left alone when another screen for the same chat has already replaced the listener.
        if (chat.listener == this)
            chat.listener = null;
        // Changing to a null cursor makes the adapter let go of the history cursor before the
        // screen goes.
        adapter.changeCursor(null);
        super.onDestroy();
    }

    /**
     * A chat already known, else a room kept in the Rooms table, else a one-to-one chat.
     */
    private Chat findChat(String chatid) {
        // Lookup order: a chat already known, then a room already loaded, then a row in the Rooms
        // table, which makes the room with newRoom and names it from the table.
        Chat found = app.getChat(chatid);
        if (found == null)
            found = app.getRoom(chatid);
        if (found == null) {
            Cursor cursor = dbAdapter.getRoom(chatid, new String[]{"name"});
            if (cursor.moveToFirst()) {
                app.newRoom(chatid);
                found = app.getRoom(chatid);
                // A null name in the table leaves whatever name newRoom gave the room.
                if (cursor.getString(0) != null)
                    found.setName(cursor.getString(0));
            }
            cursor.close();
        }
        // Any id not found as a chat or room is treated as a one-to-one chat.
        return found != null ? found : app.getSingleChat(chatid);
    }

    private void showTitle() {
        // A secured chat is marked in the title by the "(SC) " prefix.
        txtview_title.setText(chat.isSecuredChat() ? "(SC) " + chat.getName() : chat.getName());
    }

    /**
     * The peer's typing notice, shown until the next one would be due.
     */
    private void showTyping() {
        // The text is set even when typing stopped, but the view is then gone, so an old notice
        // never shows.
        txtview_typing.setText(chat.getTypingMessage());
        txtview_typing.setVisibility(chat.isTyping() ? View.VISIBLE : View.GONE);
        // Cancels a pending timeout first, so a new notice restarts the full interval instead of
        // adding a second timer.
        txtview_typing.removeCallbacks(runnable_typingover);
        if (chat.isTyping())
            txtview_typing.postDelayed(runnable_typingover, TYPING_INTERVAL);
    }

    //------------------------------------------------------------------ composer

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.activity_chat_imgview_send)
            send();
        else if (id == R.id.activity_chat_btn_buzz)
            chat.sendBuzz();
        else if (id == R.id.activity_chat_imgview_replyclose)
            closeReply();
    }

    private void send() {
        // Text is trimmed, so whitespace alone sends nothing and leaves the reply or edit bar
        // open.
        String text = edittext_message.getText().toString().trim();
        if (text.isEmpty())
            return;
        // An edit needs a live connection; without it the message is shown and the text and edit
        // mode stay, so the user can retry.
        if (messageInfo_edit != null) {
            if (!app.client.isAuthenticated()) {
                showMessage(app.msg_not_connected_toserver);
                return;
            }
            // An edited reply is sent again as the reply JSON, keeping its quoted parent's id,
            // text, name and time with the new text, plus the parent id; a plain edit sends only
            // the new text.
            if (messageInfo_edit.getType() == MessageType.MESSAGE_REPLY)
                chat.sendEditMessage(messageInfo_edit.getMessageid(), Chat.itemsToJsonString(messageInfo_edit.getpMessageid(),
                        messageInfo_edit.getpMessage(), messageInfo_edit.getpName(), messageInfo_edit.getpTime(), false, text),
                        messageInfo_edit.getpMessageid());
            else
                chat.sendEditMessage(messageInfo_edit.getMessageid(), text, null);
        } else if (dataInfo_reply != null)
            chat.sendReplyMessage(text, dataInfo_reply);
        else
            chat.sendMessage(text);
        // Runs after any kind of send; emptying the field triggers afterTextChanged with length 0,
        // which sends no typing notice.
        edittext_message.setText("");
        closeReply();
    }

    /**
     * Shared by reply and edit, which differ only in the label and in which mode field is set.
     */
    private void showReplyBar(String text) {
        txtview_reply.setText(text);
        layout_reply.setVisibility(View.VISIBLE);
        edittext_message.requestFocus();
    }

    private void closeReply() {
        dataInfo_reply = null;
        messageInfo_edit = null;
        layout_reply.setVisibility(View.GONE);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Throttles typing notices: with the last one sent at time T, keystrokes at T+3000 send
        // nothing and one at T+5001 sends again; an emptied field never sends.
        long now = System.currentTimeMillis();
        if (s.length() > 0 && now - lastTypingTime > TYPING_INTERVAL) {
            lastTypingTime = now;
            chat.sendTypingMessage();
        }
    }

    //------------------------------------------------------------------ history

    @Override
    public void refreshlist() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Headers are cleared before the cursor changes so the pinned dates are worked out
                // again from the new rows.
                adapter.clearHeaders();
                adapter.changeCursor(dbAdapter.getMessagesWithDistinctMessageid(chat.getChatId()));
            }
        });
    }

    @Override
    public void refreshlist(Runnable runnable) {
        // Runs the caller's own work on the main thread, for changes to the list other than a
        // requery.
        runOnUiThread(runnable);
    }

    @Override
    public void scrollTobottom() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                listview.setSelection(adapter.getCount() - 1);
            }
        });
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Reaching the top asks the server for the messages before the oldest one shown.
        if (scrollState == SCROLL_STATE_IDLE && view.getFirstVisiblePosition() == 0 && adapter.getCount() > 0)
            chat.requestLog();
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    @Override
    public PinnedHeaderListView getMessageHistoryListView() {
        return listview;
    }

    @Override
    public void swipeToReply(DataInfo dInfo) {
        // Cancels any pending edit, since a reply and an edit never share the bar.
        messageInfo_edit = null;
        dataInfo_reply = dInfo;
        // The bar shows the sender's name with the file name for files, or with the message text
        // after clearSymbol for messages.
        if (dInfo instanceof FileInfo)
            showReplyBar(dInfo.getFullName() + ": " + ((FileInfo) dInfo).filename);
        else
            showReplyBar(dInfo.getFullName() + ": " + app.clearSymbol(dInfo.castToMessageInfo().getMessage()));
    }

    @Override
    public void openChat(String jabberid) {
        Intent intent = new Intent(this, Activity_Chat.class);
        intent.putExtra("srimax.outputmessenger.jabberid", jabberid);
        startActivity(intent);
    }

    @Override
    public void showMessage(String message) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(R.string.ok, null).show();
    }

    @Override
    public void showAcknowledgedUsers(String messageid, View anchor) {
        // Names come first from the message status table, one row per user that acknowledged this
        // message id.
        ArrayList<String> names = new ArrayList<String>();
        Cursor cursor = dbAdapter.getMessageStatus(new String[]{"userid"}, "messageid = ?", new String[]{messageid});
        while (cursor.moveToNext())
            names.add(dbAdapter.getNameFromUserid(cursor.getString(0)));
        cursor.close();
        // In a one-to-one chat with no status rows, the message row's own ack column is used: when
        // it is ACKNOWLEDGED, isyou 0 credits the peer (the chat name) and any other value credits
        // us.
        if (names.isEmpty() && !(chat instanceof GroupChat)) {
            cursor = dbAdapter.getMessage(messageid, new String[]{"ack", "isyou"});
            // The ack column is compared against the Acknowledge ordinal, so it holds the enum's
            // position.
            if (cursor.moveToFirst() && cursor.getShort(0) == Acknowledge.ACKNOWLEDGED.ordinal())
                names.add(cursor.getShort(1) == 0 ? chat.getName() : app.getMyDisplayName());
            cursor.close();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.chat_acknowledged_by);
        // An empty list gives a "no acknowledgement" message; otherwise the names are listed
        // without a click action.
        if (names.isEmpty())
            builder.setMessage(R.string.chat_no_acknowledgement);
        else
            builder.setItems(names.toArray(new String[0]), null);
        builder.setPositiveButton(R.string.ok, null).show();
    }

    //------------------------------------------------------------------ message menu

    @Override
    public void showMessageActionMenu() {
        // These callbacks only ask for the menu to be prepared again; onPrepareOptionsMenu reads
        // the adapter's selection itself, so which callback arrived makes no difference.
        supportInvalidateOptionsMenu();
    }

    @Override
    public void showCopyActionMenu() {
        supportInvalidateOptionsMenu();
    }

    @Override
    public void showCopyAndRemoveActionMenu() {
        supportInvalidateOptionsMenu();
    }

    @Override
    public void showFileActionMenu() {
        supportInvalidateOptionsMenu();
    }

    @Override
    public void showAllActionMenu() {
        supportInvalidateOptionsMenu();
    }

    @Override
    public void actionMenuVisiblity() {
        supportInvalidateOptionsMenu();
    }

    @Override
    public void hideMessageActionMenu() {
        // Clearing the selection first makes the rebuilt menu fall back to the chat-level items.
        adapter.clearSelection();
        supportInvalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_chat, menu);
        return true;
    }

    /**
     * The items follow the rows picked by a long press: copy and forward for text, the rest for a
     * single row.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Selection mode counts only with at least one row picked; copy and forward further need
        // every picked row to be plain text.
        boolean selecting = adapter.selectionEnabled && adapter.selectedItemCount() > 0;
        boolean textOnly = selecting && adapter.identifyMessageSelection() == MessageHistoryAdapter.MessageSelection.Message_Only;
        // Every per-row item depends on this value and is hidden when it is null.
        DataInfo one = adapter.getDataInfoIfOnlyOne();
        MessageInfo message = one instanceof MessageInfo ? (MessageInfo) one : null;
        // LOCAL rows have not reached the server, so they can't be replied to or edited.
        boolean local = one != null && one.getMessageStatus() == MessageStatus.LOCAL;
        // When this holds, the acknowledge item is offered and the acknowledged-users item is
        // hidden; any other ack state except NONE shows the users instead.
        boolean acknowledge = message != null && message.isYou() && message.getAcknowledge() == Acknowledge.ACKNOWLEDGE;
        menu.findItem(R.id.menu_chat_copy).setVisible(textOnly);
        menu.findItem(R.id.menu_chat_forward).setVisible(textOnly);
        // Edit further requires the message to be editable and of the plain or reply type.
        menu.findItem(R.id.menu_chat_reply).setVisible(one != null && !local);
        menu.findItem(R.id.menu_chat_edit).setVisible(message != null && message.isEditable() && !local
                && (message.getType() == MessageType.MESSAGE || message.getType() == MessageType.MESSAGE_REPLY));
        menu.findItem(R.id.menu_chat_remove).setVisible(one != null && !one.isYou());
        menu.findItem(R.id.menu_chat_acknowledge).setVisible(acknowledge);
        menu.findItem(R.id.menu_chat_acknowledgedusers).setVisible(message != null && !acknowledge
                && message.getAcknowledge() != Acknowledge.NONE);
        // Chat-level items show only when nothing is picked; call and SMS also need a one-to-one
        // chat.
        menu.findItem(R.id.menu_chat_call).setVisible(!selecting && chat instanceof SingleChat);
        menu.findItem(R.id.menu_chat_attach).setVisible(!selecting);
        menu.findItem(R.id.menu_chat_ackchat).setVisible(!selecting).setChecked(chat.isAckchat());
        // Secure chat needs a one-to-one chat, app.otrenabled, and a user who is not in the member
        // role; its check mark mirrors the chat's secured state.
        menu.findItem(R.id.menu_chat_securechat).setVisible(!selecting && chat instanceof SingleChat && app.otrenabled && !app.isMemberRole())
                .setChecked(chat.isSecuredChat());
        menu.findItem(R.id.menu_chat_sms).setVisible(!selecting && chat instanceof SingleChat)
                .setChecked(chat instanceof SingleChat && ((SingleChat) chat).getChatMode() == ChatMode.SMS);
        menu.findItem(R.id.menu_chat_info).setVisible(!selecting);
        menu.findItem(R.id.menu_chat_background).setVisible(!selecting);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Read once for the per-row items, which the menu offers only when this is non-null; copy
        // and forward act on the whole selection instead.
        DataInfo one = adapter.getDataInfoIfOnlyOne();
        if (id == R.id.menu_chat_copy)
            adapter.copySelectedMessage();
        else if (id == R.id.menu_chat_forward)
            showForwardPicker(selectedMessages());
        else if (id == R.id.menu_chat_reply)
            swipeToReply(one);
        else if (id == R.id.menu_chat_edit) {
            // Switches the composer to edit mode with the message's text after clearSymbol; the
            // next send goes through the edit path.
            dataInfo_reply = null;
            messageInfo_edit = one.castToMessageInfo();
            edittext_message.setText(app.clearSymbol(messageInfo_edit.getMessage()));
            showReplyBar(getString(R.string.chat_editing));
        } else if (id == R.id.menu_chat_remove)
            remove(one);
        else if (id == R.id.menu_chat_acknowledge) {
            String messageid = one.castToMessageInfo().getMessageid();
            // The id is recorded as a pending request before sending and dropped again when
            // sendAcknowledged reports failure.
            app.addToAcknowledgedRequest(messageid);
            if (!chat.sendAcknowledged(messageid))
                app.removeAcknowledgedRequest(messageid);
        } else if (id == R.id.menu_chat_acknowledgedusers)
            showAcknowledgedUsers(one.castToMessageInfo().getMessageid(), listview);
        else if (id == R.id.menu_chat_call) {
            // The call is started before its screen opens.
            VoiceChat.call(chat);
            startActivity(new Intent(this, Activity_VoiceCall.class));
        } else if (id == R.id.menu_chat_attach)
            startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE),
                    REQUEST_FILE);
        else if (id == R.id.menu_chat_ackchat)
            chat.setAckchat(!chat.isAckchat());
        else if (id == R.id.menu_chat_securechat)
            chat.enableSecureChat(!chat.isSecuredChat());
        else if (id == R.id.menu_chat_sms)
            ((SingleChat) chat).setChatMode(((SingleChat) chat).getChatMode() == ChatMode.SMS ? ChatMode.CHAT : ChatMode.SMS);
        else if (id == R.id.menu_chat_info)
            startActivity(new Intent(this, chat instanceof GroupChat ? Activity_GroupInfo.class : Activity_UserInfo.class)
                    .putExtra("srimax.outputmessenger.jabberid", jabberid));
        else if (id == R.id.menu_chat_background)
            ChatBackground.showDialog(this);
        else
            return super.onOptionsItemSelected(item);
        // Every handled item, chat-level ones included, ends by clearing the selection and
        // rebuilding the menu.
        hideMessageActionMenu();
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Ignores other requests, a cancelled picker and a result without a uri.
        if (requestCode != REQUEST_FILE || resultCode != RESULT_OK || intent == null || intent.getData() == null)
            return;
        // A failed copy gives null and nothing is sent; files go out with an empty caption.
        String path = keptPath(intent.getData());
        if (path != null)
            chat.sendFile(path, "");
    }

    /**
     * A picked file's path; content that has none is copied under its shown name to a file the app keeps,
     * numbered ("name (1).ext") where a kept file has that name.
     */
    private String keptPath(Uri uri) {
        // File uris already have a path; other content is copied into the app's own storage.
        if ("file".equals(uri.getScheme()))
            return uri.getPath();
        // The last path segment is the fallback name when the provider gives no display name.
        String name = uri.getLastPathSegment();
        Cursor cursor = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst())
                name = cursor.getString(0);
            cursor.close();
        }
        File file = new File(app.getFullPathForFile(name));
        // The extension starts at the last dot unless that dot is first or absent: "report.pdf"
        // splits at 6, while ".bashrc" and "notes" keep the whole name as the base.
        int dot = name.lastIndexOf('.') > 0 ? name.lastIndexOf('.') : name.length();
        // Counts up until a free name is found: with "report.pdf" and "report (1).pdf" kept, the
        // copy becomes "report (2).pdf"; ".bashrc" becomes ".bashrc (1)".
        for (int i = 1; file.exists(); i++)
            file = new File(app.getFullPathForFile(name.substring(0, dot) + " (" + i + ")" + name.substring(dot)));
        // Copies in 8 KB chunks; any IOException returns null so nothing is sent.
        try (InputStream in = getContentResolver().openInputStream(uri); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; )
                out.write(buffer, 0, n);
            return file.getPath();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Our own row: a row still waiting to be sent is taken back here, a sent one is removed through
     * the server.
     */
    private void remove(DataInfo dataInfo) {
        // Only an unsent text row is removed locally: deleted from the offline table, dropped from
        // the chat and the list reloaded, without the server; a sent row needs a connection, a
        // file is removed by its hash and a message by editing it to empty text.
        if (dataInfo.getMessageStatus() == MessageStatus.LOCAL && dataInfo instanceof MessageInfo) {
            String messageid = dataInfo.castToMessageInfo().getMessageid();
            dbAdapter.deleteOfflineMessage(messageid);
            chat.removeMessage(messageid);
            refreshlist();
        } else if (!app.client.isAuthenticated())
            showMessage(app.msg_not_connected_toserver);
        else if (dataInfo instanceof FileInfo)
            chat.sendRemoveFile(((FileInfo) dataInfo).hash);
        else
            chat.sendEditMessage(dataInfo.castToMessageInfo().getMessageid(), "", null);
    }

    //------------------------------------------------------------------ forward

    private ArrayList<MessageInfo> selectedMessages() {
        // Forward is offered only for text-only selections, so every picked row is cast to
        // MessageInfo.
        ArrayList<MessageInfo> messages = new ArrayList<MessageInfo>();
        for (DataInfo dataInfo : adapter.map_selected.values())
            messages.add(dataInfo.castToMessageInfo());
        // Sorted oldest first by time so forwards go out in the order they were written, whatever
        // order the selection map holds.
        messages.sort(new Comparator<MessageInfo>() {
            @Override
            public int compare(MessageInfo m1, MessageInfo m2) {
                return Long.compare(m1.getTime(), m2.getTime());
            }
        });
        return messages;
    }

    /**
     * Users and rooms to pick; the picked ones each get the messages as forwards.
     */
    private void showForwardPicker(final ArrayList<MessageInfo> messages) {
        String users = getString(R.string.users), rooms = getString(R.string.rooms);
        // Two groups keyed by their shown labels: users and rooms.
        HashMap<String, ArrayList<Selection>> children = new HashMap<String, ArrayList<Selection>>();
        children.put(users, new ArrayList<Selection>());
        children.put(rooms, new ArrayList<Selection>());
        // Users are sorted by name ignoring case; rows without a jabberid and our own id are left
        // out.
        Cursor cursor = dbAdapter.getAllUsers(new String[]{"name", "jabberid"}, "name COLLATE NOCASE");
        while (cursor.moveToNext())
            if (cursor.getString(1) != null && !cursor.getString(1).equals(dbAdapter.myjabberid))
                children.get(users).add(new Selection(cursor.getString(0), ChatType.SINGLE_CHAT, cursor.getString(1)));
        cursor.close();
        // A room's id comes from its "key" column.
        cursor = dbAdapter.getAllRooms(new String[]{"name", "key"}, "name COLLATE NOCASE");
        while (cursor.moveToNext())
            children.get(rooms).add(new Selection(cursor.getString(0), ChatType.ROOM, cursor.getString(1)));
        cursor.close();

        // Keyed by jabberid, so a target is held once; insertion order makes forwards go to
        // targets in the order they were tapped.
        final LinkedHashMap<String, Selection> selectedList = new LinkedHashMap<String, Selection>();
        // The Selection objects are made anew for each dialog, so every one starts unpicked.
        final SelectionListAdapter selectionAdapter = new SelectionListAdapter(app, Arrays.asList(users, rooms), children);
        selectionAdapter.setSelectedList(selectedList);
        ExpandableListView listview_selection = new ExpandableListView(this);
        listview_selection.setAdapter(selectionAdapter);
        listview_selection.expandGroup(0);
        listview_selection.expandGroup(1);
        listview_selection.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                Selection selection = selectionAdapter.getChild(groupPosition, childPosition);
                // A second tap on a row unpicks it and removes it from the map.
                selection.selected = !selection.selected;
                if (selection.selected)
                    selectedList.put(selection.jabberid, selection);
                else
                    selectedList.remove(selection.jabberid);
                selectionAdapter.checkMark(v, selection.selected);
                return true;
            }
        });
        // Forwarding happens only on the positive button; with no target picked it sends nothing.
        new AlertDialog.Builder(this).setTitle(R.string.chat_forward_to).setView(listview_selection)
                .setPositiveButton(R.string.chat_forward, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        forward(messages, selectedList.values());
                    }
                })
                .setNegativeButton(R.string.cancel, null).show();
    }

    private void forward(ArrayList<MessageInfo> messages, Collection<Selection> selections) {
        for (Selection selection : selections) {
            // Rooms are resolved with findChat, which can load them from the Rooms table; users go
            // straight to a one-to-one chat.
            Chat target = selection.chatType == ChatType.ROOM ? findChat(selection.jabberid) : app.getSingleChat(selection.jabberid);
            // Every message goes to every target, so 3 messages to 2 targets make 6 sends, each as
            // forward JSON with no parent id, an empty parent text, the original sender's name and
            // time, and the text after clearSymbol.
            for (MessageInfo message : messages)
                target.sendForwardMessage(Chat.itemsToJsonString(null, "", message.getFullName(), message.getTime(), false,
                        app.clearSymbol(message.getMessage())));
        }
    }
}
