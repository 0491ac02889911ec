/*
 * Shows incoming chat messages in a floating dialog as swipeable pages, one TextView per message,
 * with the newest at page 0 and at most 50 kept. Messages come in through addMessage and
 * addMessages before the dialog is shown. While it is shown, they come through a receiver
 * registered in onShow that handles message, message-collection and dismiss broadcasts. Each page
 * carries its PopupMessage as the view tag, and setCurrentView reads that tag to refresh the
 * header, the "n/total" counter and whether the reply box is visible. The proChange flag records
 * whether the user has swiped or replied; it stops automatic scrolling to page 0 and decides which
 * messages are marked read on dismissal.
 */
package popup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.ScrollingMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import chats.Chat;
import chats.ChatType;
import chats.MessageType;

import dialogbox.ParentDialog;

import java.util.ArrayList;

import panel.IconView;
import panel.Navigationbar;
import panel.ParentLayout;

import srimax.outputmessenger.Activity_list;
import srimax.outputmessenger.MyApplication;

import srp.livehelp.R;

import xmpp.SCMessageHandler;

public class PopupDialog extends ParentDialog implements  View.OnClickListener,
        ViewPager.OnPageChangeListener{

    /**
     * View ids used by the RelativeLayout sibling rules, plus MAX_MESSAGE, the page cap. When the
     * pager already holds 50 pages, the last (oldest) page is removed before a new one is inserted
     * at index 0.
     */
    private final short ID_NAVBAR = 2,
                        ID_BOTTOMBAR = 3,
                        ID_EDITBOX = 4,
                        ID_SENDBUTTON = 5,
                        ID_FRAME = 6,
                        ID_MSGCOUNT = 7,
                        MAX_MESSAGE = 50;

    private MyApplication app                           = null;

    /**
     * The dimmed full-window root, and the 300 x 250 dp card centered in it that holds the header,
     * pager, reply box and buttons.
     */
    private RelativeLayout  contentview                 = null,
                            parentlayout                = null;
    /**
     * Scratch layout params that each init method reassigns. Every assignment is a new object, so
     * views laid out earlier keep their own params.
     */
    private RelativeLayout.LayoutParams
                            params                      = null;
    // 1 once the user has swiped or replied, 2 after an automatic scroll to the first page
    private int             proChange                   = 0;
    /**
     * Set when the user presses VIEW or a dismiss broadcast arrives; destroyPopup then skips
     * clearing notifications and marking messages read.
     */
    private boolean         viewClicked                 = false;
    /**
     * The message of the selected page; setCurrentView sets it together with currentView and
     * currentIndex.
     */
    private PopupMessage    current_pMsg                = null;
    private View            currentView                 = null;
    /**
     * value_5 holds the R.dimen.value_5 dimension in pixels and is used as padding on every
     * message page.
     */
    private short           currentIndex                = 0,
                            value_5;
    /**
     * The last bitmap fillDetail took from the application's memory cache.
     */
    private Bitmap          bmb_tmp                     = null;
    /**
     * Handler created on the constructing thread; it runs the delayed send and the delayed
     * close-and-open-main actions.
     */
    private Handler         handler                     = null;
    /**
     * Holds the reply text only while sendMessage runs, and is reset to null afterwards.
     */
    private String          typedMsg                    = null;
    private int             txtColor                    = 0;

    private Navigationbar   navbar                      = null;
    private ImageView       imgview_profilePhoto        = null;
    private TextView        txtview_msgcount            = null,
                            txtview_close               = null,
                            txtview_view                = null;
    private EditText        editbox                     = null;
    private IconView        icon_send                   = null;

    private ViewPager       vPager                      = null;
    private PopupPagerAdapter
                            popupAdapter                = null;

    /**
     * Builds the whole view tree, then wires the show and dismiss listeners. A tap outside the
     * card cancels the dialog, which also ends in destroyPopup.
     */
    public PopupDialog(Context context, int theme) {
        super(context, theme);
        // Must come before initcontentview, because initEditbox applies txtColor to the reply box.
        txtColor = ContextCompat.getColor(context, R.color.util_textReadableColor);
        initcontentview();

        app = (MyApplication)context.getApplicationContext();
        value_5 = (short)resources.getDimension(R.dimen.value_5);
        handler = new Handler();

        setContentView(contentview);
        setCanceledOnTouchOutside(true);
        setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // Marks the popup as open in the application; destroyPopup sets the flag back to
                // false.
                app.setPopupWindowOpen(true);
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction("Popup Message");
                intentFilter.addAction ("Popup Dismiss");
                intentFilter.addAction("Popup Message Collection");
                // Registered on the application context and not exported, so other apps cannot
                // deliver these actions to it. destroyPopup unregisters it from the same context.
                ContextCompat.registerReceiver(app, receiver, intentFilter,
                        ContextCompat.RECEIVER_NOT_EXPORTED);

                // Selects page 0 so the header, counter and input box match the newest message.
                // Any exception is swallowed so the dialog still appears.
                try{setCurrentView(0);}
                catch (Exception ex){}
            }
        });
        setOnDismissListener(new OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                // Every dismissal ends here: CLOSE, VIEW, a dismiss broadcast, a reply on the last
                // page, or an outside tap.
                destroyPopup();
            }
        });
    }

    /**
     * Always sets the title, then picks the avatar by chat kind. Single chats and announcements
     * use the cached bitmap for the jabber id, with a scale type chosen from its height. Rooms get
     * the chat-room icon. Anything else gets the desk icon if the application reports a desk chat
     * for the chat id, otherwise the group icon.
     */
    private void fillDetail(PopupMessage pMsg){
        navbar.setTitle(pMsg.getPopupTitle());
        if(pMsg.isSingleChat() || pMsg.isAnnouncement()){
            bmb_tmp = app.getBitmapFromMemCache(pMsg.getJabberid());
            imgview_profilePhoto.setImageBitmap(bmb_tmp);
            imgview_profilePhoto.setScaleType(app.getScaleType(bmb_tmp.getHeight()));
        }else if(pMsg.isRoom()){
            imgview_profilePhoto.setImageResource(R.drawable.icon_chatroom_profile_white);
            imgview_profilePhoto.setScaleType(ImageView.ScaleType.CENTER);
        }else {
            if(app.isDeskChat(pMsg.getChatid()))
                imgview_profilePhoto.setImageResource(R.drawable.icon_outputdesk);
            else
                imgview_profilePhoto.setImageResource(R.drawable.icon_gc_white);

            imgview_profilePhoto.setScaleType(ImageView.ScaleType.CENTER);
        }
    }
    /**
     * Active only between show and dismiss. "Popup Message" carries either a parcelable list or
     * the fields of one message, and "Popup Message Collection" always carries a list. Both add
     * pages and then scroll to page 0 unless the user has already taken control.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {

        private String action = null;
        @Override
        public void onReceive(Context context, Intent intent) {
            action = intent.getAction();

            if(action.equals("Popup Message")){

                ArrayList<PopupMessage> popupMsgList = intent.getParcelableArrayListExtra("srimax.outputmessenger.popupmessagelist");

                if(popupMsgList != null)
                    addMessages(popupMsgList, true);
                else{

                    addMessage(
                            intent.getStringExtra("srimax.outputmessenger.jabberid"),
                            intent.getStringExtra("srimax.outputmessenger.msg"),
                            intent.getStringExtra("srimax.outputmessenger.name"),
                            intent.getIntExtra("srimax.outputmessenger.chattype",
                                    -1),
                            intent.getStringExtra("srimax.outputmessenger.messageid"),
                            intent.getIntExtra("srimax.outputmessenger.messagetype",
                                    MessageType.MESSAGE.ordinal()),
                            intent.getStringExtra("srimax.outputmessenger.popuptitle")
                    );
                }
            }else if(action.equals("Popup Dismiss")){
                // Marks the dismissal as explicit, so destroyPopup leaves notifications and read
                // state alone.
                viewClicked = true;
                close();
            }else if(action.equals("Popup Message Collection")){

                ArrayList<PopupMessage> popupMsgList = intent.getParcelableArrayListExtra("srimax.outputmessenger.popupmessagelist");
                addMessages(popupMsgList, true);
            }
            action = null;
        }
    };
    /**
     * Public entry for one message given as separate fields. It evicts the oldest page at the cap,
     * replaces any page with the same message id, builds the styled page and inserts it at index
     * 0; a null msg becomes empty.
     */
    public void addMessage(String jabberid, String msg, String name, int chatType,
                           String messageId, int messageType, String popupTitle){
        if(msg == null)
            msg = "";

        try {
            // The count is read before the duplicate check. With 50 pages and a duplicate id
            // elsewhere, both the oldest page and the duplicate go, leaving 49 after the insert;
            // if the duplicate was the oldest page, 50 remain.
            short count = (short)popupAdapter.getCount();
            if(count == MAX_MESSAGE)
                popupAdapter.removeView(vPager, count - 1);
        }catch(Exception e){
            e.printStackTrace();
        }
        // Pages are matched by the message id in their tag, so an id that arrives again replaces
        // its old page instead of appearing twice.
        final TextView tmpview = (TextView)getView(messageId);
        if(tmpview != null)
            popupAdapter.removeView(vPager, tmpview);

        final PopupMessage pMsg =
                    new PopupMessage(
                    jabberid, msg, name, ChatType.fromValue(chatType),
                            messageId, MessageType.fromValue((short)messageType), popupTitle
            );
        final TextView txtview = new TextView(context);
        txtview.setGravity(Gravity.CENTER);
        txtview.setPadding(value_5, value_5, value_5, value_5);
        txtview.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.chatmessagesize));
        txtview.setTextColor(txtColor);
        // The tag is the page's only link to its message; getView, setCurrentView and
        // clearNotifcationAndStatus all read it back.
        txtview.setTag(pMsg);
        // Lets long messages scroll inside their page.
        txtview.setMovementMethod(new ScrollingMovementMethod());
        if(pMsg.isAnnouncement())
            txtview.setText(Html.fromHtml("<font color='#007fff'>Announcement</font><br/>" + msg));
        else{
            SpannableStringBuilder builder = new SpannableStringBuilder();
            short userNameLen = 0;

            // File messages show "name msg" entirely in the accent color and skip emoticon
            // handling.
            if(pMsg.isFile()){
                String temp = pMsg.getName() + " " + msg;
                builder.append(temp);
                builder.setSpan(
                        new ForegroundColorSpan(resources.getColor(R.color.colorAccent)),
                        0,
                        temp.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }else {
                if (pMsg.isGroupChat() || pMsg.isRoom()) {
                    builder.append(pMsg.getName() + " : ");
                    // Length of the "name : " prefix, adding 3 for " : ". For the name "Ann", the
                    // prefix "Ann : " has length 6, so the name span covers 0 to 6 and the message
                    // span starts at 6.
                    userNameLen = (short) (pMsg.getName().length() + 3);
                    builder.setSpan(
                            new ForegroundColorSpan(txtColor),
                            0,
                            userNameLen,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                builder.append(msg);
                // For single chats userNameLen stays 0, so this span covers the whole text.
                builder.setSpan(
                        new ForegroundColorSpan(txtColor),
                        userNameLen,
                        userNameLen + msg.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                app.emotion(builder);
            }
            txtview.setText(builder);
        }

        // Index 0 makes the newest message the first page, and every older page shifts right by
        // one.
        popupAdapter.addView(txtview, 0);
        popupAdapter.notifyDataSetChanged();
        // With one page nothing will scroll, so the header is filled directly. Otherwise
        // scrollToFirst brings the new page into view unless the user has taken control.
        if(popupAdapter.getCount() == 1)
            setCurrentView(0);
        else
            scrollToFirst();
    }

    /**
     * Builds a page from a ready PopupMessage exactly like the public overload, but colors the
     * group-chat name with the accent color. It neither selects nor scrolls; that is left to
     * addMessages or onShow.
     */
    private void addMessage(PopupMessage pMsg){
        try {
            short count = (short)popupAdapter.getCount();
            if(count == MAX_MESSAGE)
                popupAdapter.removeView(vPager, count - 1);
        }catch(Exception e){
            e.printStackTrace();
        }

        final TextView tmpview = (TextView)getView(pMsg.getMessageid());
        if(tmpview != null)
            popupAdapter.removeView(vPager, tmpview);

        final TextView txtview = new TextView(context);
        txtview.setGravity(Gravity.CENTER);
        txtview.setPadding(value_5, value_5, value_5, value_5);
        txtview.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.chatmessagesize));
        txtview.setTextColor(txtColor);
        txtview.setTag(pMsg);
        txtview.setMovementMethod(new ScrollingMovementMethod());
        if(pMsg.isAnnouncement())
            txtview.setText(Html.fromHtml("<font color='#007fff'>Announcement</font><br/>" + pMsg.getMessage()));
        else{
            SpannableStringBuilder builder = new SpannableStringBuilder();
            short userNameLen = 0;
            String msg = pMsg.getMessage();

            if(pMsg.isFile()){
                String temp = pMsg.getName() + " " + msg;
                builder.append(temp);
                builder.setSpan(
                        new ForegroundColorSpan(resources.getColor(R.color.colorAccent)),
                        0,
                        temp.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }else {
                if (pMsg.isGroupChat() || pMsg.isRoom()) {
                    builder.append(pMsg.getName() + " : ");
                    userNameLen = (short) (pMsg.getName().length() + 3);
                    builder.setSpan(
                            new ForegroundColorSpan(resources.getColor(R.color.colorAccent)),
                            0,
                            userNameLen,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                builder.append(msg);
                builder.setSpan(
                        new ForegroundColorSpan(txtColor),
                        userNameLen,
                        userNameLen + msg.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                app.emotion(builder);
            }
            txtview.setText(builder);
        }
        popupAdapter.addView(txtview, 0);
        popupAdapter.notifyDataSetChanged();
    }

    /**
     * Adds the messages in list order, each at index 0, so the last entry of the list ends up as
     * page 0. The broadcast path passes true to scroll to page 0. PopupReceiver passes false
     * because the dialog is not shown yet and onShow selects page 0.
     */
    protected void addMessages(ArrayList<PopupMessage> popupMsgList, boolean enableRead){
        for(PopupMessage msg : popupMsgList)
            addMessage(msg);

        if(enableRead)
            scrollToFirst();
    }
    /**
     * Removes a page and selects its neighbour. The freed index now holds the next older page; if
     * the removed page was last, the index steps back one. With 3 pages, removing index 2 leaves a
     * count of 2, so index becomes 1. sendMessage calls this only when more than one page exists.
     */
    public void removeView(View view){
        int index = popupAdapter.removeView(vPager, view);
        if(index == popupAdapter.getCount())
            index--;
        vPager.setCurrentItem(index);
        setCurrentView(index);
    }
    /**
     * Linear search over all pages; returns null when no page carries the id.
     */
    private View getView(String messageid){
        for(View view : popupAdapter.getAllViews()){
            if(((PopupMessage)view.getTag()).getMessageid().equals(messageid))
                return view;
        }
        return null;
    }
    /**
     * The counter is one-based: position 0 of 3 pages shows "1/3".
     */
    private void setCurrentView(int position){
        currentIndex = (short)position;
        currentView = popupAdapter.getView(position);
        current_pMsg = (PopupMessage)currentView.getTag();

        fillDetail(current_pMsg);
        updateUnreadMessage((position + 1) + "/" + popupAdapter.getCount());

        setVisiblityOfInputView();
    }
    /**
     * Does nothing once the user has swiped or replied, so new messages do not pull the pager away
     * from the page being read. Setting proChange to 2 means the onPageSelected this scroll
     * triggers marks nothing read, and later messages can still scroll.
     */
    private void scrollToFirst(){
        if(proChange == 1)
            return;
        vPager.postDelayed(new Runnable() {

            @Override
            public void run() {
                try{
                    proChange = 2;
                    vPager.setCurrentItem(0, true);
                }catch(Exception e){}
            }
        }, 50);
    }
    private void updateUnreadMessage(String msg){
        txtview_msgcount.setText(msg);
    }
    private void hideInputView(){
        editbox.setVisibility(View.GONE);
        icon_send.setVisibility(View.GONE);
    }
    private void showInputView(){
        editbox.setVisibility(View.VISIBLE);
        icon_send.setVisibility(View.VISIBLE);
    }
    /**
     * Announcements cannot be replied to, so the reply box and send icon are hidden for them.
     */
    private void setVisiblityOfInputView(){
        if(current_pMsg.isAnnouncement())
            hideInputView();
        else{
            showInputView();
        }
    }
    /**
     * Looks the chat up by chat id and does nothing if the application holds no such Chat.
     * Otherwise it zeroes the unread count and asks the application to mark that chat read.
     */
    private void changeMessageToRead(PopupMessage pMsg){
        Chat chatuser = app.chatusers.get(pMsg.getChatid());

        if(chatuser != null) {
            chatuser.setUnreadMessageCount((short) 0);
            app.updateUnreadToRead(chatuser.getChatId());
        }
    }
    /**
     * Runs on dismissal unless viewClicked is set. With a single page, that message counts as
     * seen: all notifications are cleared, a displayed status goes to its jabber id for single
     * chats, and its chat is marked read. With several pages it acts only after a swipe or reply
     * (proChange 1), and then only for messages flagged read, once per chat id. Otherwise nothing
     * changes.
     */
    private void clearNotifcationAndStatus(){
        if(popupAdapter.getCount() == 1){
            app.clearAllNotification();
            if(current_pMsg.isSingleChat())
                app.getMessageHandler().sendDispalyedStatusToJabberid(current_pMsg.getJabberid());
            changeMessageToRead(current_pMsg);
        }else if(proChange == 1){
            app.clearAllNotification();
            // Collects chat ids, so a chat with several read pages is handled once.
            ArrayList<String> jabberIdList = new ArrayList<String>();
            PopupMessage msg = null;
            SCMessageHandler scmessageHandler = app.getMessageHandler();
            for(View view : popupAdapter.getAllViews()){
                msg = (PopupMessage)view.getTag();
                if(jabberIdList.contains(msg.getChatid()))
                    continue;
                else if(!msg.isRead())
                    continue;

                if(msg.isSingleChat())
                    scmessageHandler.sendDispalyedStatusToJabberid(msg.getJabberid());
                changeMessageToRead(msg);

                jabberIdList.add(msg.getChatid());
            }
        }
    }

    private void showMainActivity(){

        Intent intent = new Intent(context, Activity_list.class);
        // NEW_TASK is needed because the dialog can be built on a broadcast receiver's context
        // rather than an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|
                Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private void close(){
        dismiss();
    }
    /**
     * Dismisses the dialog, then starts the list activity, 100 ms after the VIEW click.
     */
    private void closeAndOpenMain(){
         handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                close();
                showMainActivity();
            }
        }, 100);
    }
    /**
     * Undoes what onShow set up: clears the open flag and unregisters the receiver.
     */
    private void destroyPopup(){
        app.setPopupWindowOpen(false);
        app.unregisterReceiver(receiver);
        if(!viewClicked)
            clearNotifcationAndStatus();
    }
    /**
     * Sends the typed text through the Chat found under the current message's jabber id. A send
     * marks that message read and sets proChange to 1. Non-empty text removes the current page, or
     * closes the dialog on the last one, even when no Chat was found; empty text only clears the
     * box.
     */
    private void sendMessage(){
        typedMsg = editbox.getText().toString();
        if(!typedMsg.isEmpty()){
            Chat chatuser = app.chatusers.get(current_pMsg.getJabberid());
            if(chatuser != null) {
                current_pMsg.enableRead();
                proChange = 1;
                chatuser.sendMessage(typedMsg);
            }
            if(popupAdapter.getCount() == 1)
                close();
            else
                removeView(currentView);
        }
        typedMsg = null;
        editbox.setText("");
    }
    @Override
    public void onClick(View view) {
        if(view == txtview_close)
            close();
        else if(view == txtview_view){
            viewClicked = true;
            closeAndOpenMain();
        }else if(view == icon_send){
            // The send runs through the handler 50 ms later instead of inside the click callback.
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    sendMessage();
                }
            }, 50);
        }
    }
    @Override
    public void onPageScrolled(int i, float v, int i1) {}

    /**
     * Every page change refreshes the header. Read marking happens only after the user has taken
     * control, not for the scroll from scrollToFirst, which leaves proChange at 2.
     */
    @Override
    public void onPageSelected(int position) {
        setCurrentView(position);
        if(proChange == 1){
            // moving to the second page also marks the first message as read
            if(position - 1 == 0){
                PopupMessage pm = (PopupMessage)popupAdapter.getView(0).getTag();
                pm.enableRead();
            }
            current_pMsg.enableRead();
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // A touch drag moves the pager into DRAGGING; setCurrentItem does not. Setting 1 here
        // blocks later automatic scrolls and enables read marking.
        if (ViewPager.SCROLL_STATE_DRAGGING == state) {
            proChange = 1;
        }
    }
    /**
     * Rules in the children name sibling ids that RelativeLayout resolves at layout time, so the
     * pager can refer to the reply box added after it.
     */
    @Override
    protected void initcontentview() {
        RelativeLayout.LayoutParams   rlp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        contentview = new RelativeLayout(context);
        contentview.setLayoutParams(rlp);
        // Semi-transparent black behind the card, covering the rest of the window.
        contentview.setBackgroundColor(Color.parseColor("#80000000"));
        contentview.setMinimumWidth((short)resources.getDimension(R.dimen.dialog_minimum_width));

        // Converts dp to pixels for the card size; at a density of 2.0, 300 dp becomes 600 px and
        // 250 dp becomes 500 px.
        short viewWidth = (short)TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 300,
                context.getResources().getDisplayMetrics()
        );
        short viewHeight = (short)TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 250,
                context.getResources().getDisplayMetrics()
        );
        params = new RelativeLayout.LayoutParams(viewWidth, viewHeight);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);

        parentlayout = new ParentLayout(context);
        parentlayout.setLayoutParams(params);
        parentlayout.setBackgroundColor(ContextCompat.getColor(context, R.color.chathistorybgcolor));

        initNavigationbar();
        initBottombar();
        initViewPager();
        initSendButton();
        initEditbox();
        contentview.addView(parentlayout);
    }
    /**
     * Header layout: avatar frame on the left, fixed-width message counter on the right, and the
     * title stretched between them by RIGHT_OF and LEFT_OF.
     */
    private void initNavigationbar(){
        navbar = new Navigationbar(context);
        navbar.setId(ID_NAVBAR);
        parentlayout.addView(navbar);

        params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        params.leftMargin = (int)resources.getDimension(R.dimen.frame_leftmargin);

        View frame = View.inflate(context, R.layout.frame, null);
        frame.setId(ID_FRAME);
        frame.setLayoutParams(params);
        navbar.addView(frame);

        imgview_profilePhoto = (ImageView)frame.findViewById(R.id.profile_image);

        short width = (short)resources.getDimension(R.dimen.navigationbar_buttons_width);
        params = new RelativeLayout.LayoutParams(width, RelativeLayout.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        txtview_msgcount = new TextView(context);
        txtview_msgcount.setLayoutParams(params);
        txtview_msgcount.setId(ID_MSGCOUNT);
        txtview_msgcount.setGravity(Gravity.CENTER);
        txtview_msgcount.setTextColor(Color.WHITE);
        txtview_msgcount.setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                resources.getDimension(R.dimen.chatmessagesize)
        );
        navbar.addView(txtview_msgcount);

        params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        params.addRule(RelativeLayout.RIGHT_OF, ID_FRAME);
        params.addRule(RelativeLayout.LEFT_OF, ID_MSGCOUNT);
        params.leftMargin = (short)resources.getDimension(R.dimen.value_5);
        navbar.setTitleLayoutParams(params);
    }
    private void initBottombar(){
        params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        );
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        LinearLayout bottombar = new LinearLayout(context);
        bottombar.setLayoutParams(params);
        bottombar.setId(ID_BOTTOMBAR);

        parentlayout.addView(bottombar);

        // Zero width with weight 1 splits the bar evenly between CLOSE and VIEW, which share this
        // one params object.
        LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(
                0,
                (short)resources.getDimension(R.dimen.dialog_button_height),
                1
        );
        txtview_close = new TextView(context);
        txtview_close.setBackgroundResource(R.drawable.dialog_button_selector);
        txtview_close.setLayoutParams(llParams);
        txtview_close.setText("CLOSE");
        txtview_close.setGravity(Gravity.CENTER);
        txtview_close.setOnClickListener(this);
        txtview_close.setTextColor(resources.getColor(R.color.colorAccent));
        bottombar.addView(txtview_close);

        txtview_view = new TextView(context);
        txtview_view.setBackgroundResource(R.drawable.dialog_button_selector);
        txtview_view.setLayoutParams(llParams);
        txtview_view.setOnClickListener(this);
        txtview_view.setGravity(Gravity.CENTER);
        txtview_view.setText("VIEW");
        txtview_view.setTextColor(resources.getColor(R.color.colorAccent));
        bottombar.addView(txtview_view);
    }
    /**
     * The pager fills the space between the header and the reply box, and this dialog receives its
     * page events.
     */
    private void initViewPager(){
        params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        params.addRule(RelativeLayout.BELOW, ID_NAVBAR);
        params.addRule(RelativeLayout.ABOVE, ID_EDITBOX);

        popupAdapter = new PopupPagerAdapter();

        vPager = new ViewPager(context);
        vPager.setLayoutParams(params);
        vPager.setAdapter(popupAdapter);
        vPager.setOnPageChangeListener(this);
        parentlayout.addView(vPager);

    }
    /**
     * Square send icon at the right edge, just above the bottom bar.
     */
    private void initSendButton(){
        short dimen = (short)resources.getDimension(R.dimen.value_40);
        params = new RelativeLayout.LayoutParams(dimen, dimen);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.addRule(RelativeLayout.ABOVE,ID_BOTTOMBAR);
        params.rightMargin = (short)resources.getDimension(R.dimen.value_5);

        icon_send = new IconView(context, R.drawable.icon_send);
        icon_send.setId(ID_SENDBUTTON);
        icon_send.setLayoutParams(params);
        icon_send.setOnClickListener(this);
        icon_send.setBackgroundResource(R.drawable.selector_toolbar_views);
        parentlayout.addView(icon_send);
    }
    /**
     * Reply box above the bottom bar, reaching from the left margin to the send icon. No editor
     * action listener is set, so only the send icon sends.
     */
    private void initEditbox(){
        params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ABOVE, ID_BOTTOMBAR);
        params.addRule(RelativeLayout.LEFT_OF, ID_SENDBUTTON);
        params.leftMargin = (short)resources.getDimension(R.dimen.value_5);

        editbox = new EditText(context);
        editbox.setBackgroundResource(R.drawable.edit_text_holo_light);
        editbox.setLayoutParams(params);
        editbox.setId(ID_EDITBOX);
        editbox.setHint(resources.getString(R.string.type_a_message));
        editbox.setTextColor(txtColor);
        editbox.setHintTextColor(resources.getColor(R.color.hintTextColor));
        editbox.setImeOptions(EditorInfo.IME_ACTION_DONE);
        parentlayout.addView(editbox);
    }
}
