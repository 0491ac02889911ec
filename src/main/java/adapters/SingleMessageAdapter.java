/*
 * Binds the rows of a chat-history cursor to list item views, with one layout for each message
 * kind and each side of the conversation. newView reads the row's messagetype and isyou columns,
 * inflates the matching layout and stores a holder in the view's tag. bindView reads the same
 * columns again, casts that tag back to the holder kind it expects, and fills in text, status
 * icons, acknowledgement state, file or audio transfer state and the holder's MessageInfo. During
 * a single bindView call the row's values live in instance fields, and the call clears them at its
 * end. getItemViewType and getViewTypeCount give the list its recycle keys, so a view is only
 * reused for rows that share the same key.
 */
package adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import audio.SCAudioPlayer;

import chats.Acknowledge;
import chats.ChatType;
import chats.FileStatus;
import chats.MessageInfo;
import chats.MessageMode;
import chats.MessageStatus;
import chats.MessageType;

import circularprogressview.CircularProgressView;

import database.messengermodel.Message;

import general.FileType;
import general.Util;
import general.ViewType;

import java.io.File;

import srp.livehelp.R;

import xmpp.filetransfer.FileTransferMonitor;

/**
 * Fields such as format, dformat, chat, app, inflater, headers, searchString and the shared span
 * and bitmap fields are not declared here and come from MessageHistoryAdapter. Every bindView
 * branch reads and writes them.
 */
public class SingleMessageAdapter extends MessageHistoryAdapter {

    /**
     * Only the audio branch and the generic file branch of bindView read these. filepath is
     * replaced by an empty string when the column is null, because the File built from it would
     * throw on a null path.
     */
    private String filesize,filepath;
    /**
     * Holds the raw filestatus column and is compared with FileStatus ordinals. The stored numbers
     * therefore depend on the order in which the enum declares its constants, and reordering that
     * enum would change what every stored row means.
     */
    private short filestatus;
    /**
     * Each flag is decoded from a short or long column, where zero means false and any other value
     * means true. Rows with isYou set are drawn with the left layouts that newView picks.
     */
    private boolean buzz, isunread, isYou, isshowtitle;
    /**
     * Per-row scratch values that bindView refills on every call and sets back to null at its end.
     */
    private String message, messageid, title;
    /**
     * The row's time column. It feeds both formatted time strings, the MessageInfo, and the key of
     * the cached audio player.
     */
    private long time;
    private MessageMode messagemode;
    /**
     * messagestatus holds the raw status column. bindView turns it into an icon through
     * bitmapFromStatus and into an enum through MessageStatus.messageStatusFromValue.
     */
    private short messagestatus,len_total;
    /**
     * tNew is written only by newView and type_bind only by bindView, so each method keeps its own
     * record of the row type it read.
     */
    private MessageType tNew = null;
    private MessageType type_bind = null;


    /**
     * Passes the context, the cursor and the requery flag unchanged to MessageHistoryAdapter.
     */
    public SingleMessageAdapter(Context c, Cursor cursor, boolean autoRequery) {
        super(c, cursor, autoRequery);
    }

    /**
     * Fills a recycled or freshly created row view from the cursor's current row. The branch is
     * chosen by messagetype, and each branch casts view.getTag() to the holder that newView
     * created for that type, so the two methods must map a type to the same holder kind. At the
     * end the method marks reply highlighting for the row and clears the per-row fields.
     */
    public void bindView(View view, Context context, Cursor cursor) {

        // This type is read first because it selects the branch, and with it the holder cast that
        // follows.
        type_bind = MessageType.fromValue(cursor.getShort(cursor.getColumnIndex("messagetype")));
        message = cursor.getString(cursor.getColumnIndex("message"));
        messageid = cursor.getString(cursor.getColumnIndex("messageid"));
        time = cursor.getLong(cursor.getColumnIndex("time"));
        // Treats any nonzero value as true. A stored 2 therefore still counts as "you", unlike
        // newView, which compares isyou with 0 or with 1.
        isYou = cursor.getShort(cursor.getColumnIndex("isyou")) == 0 ? false : true;
        buzz = cursor.getLong(cursor.getColumnIndex("buzz")) == 0 ? false : true;
        messagemode = MessageMode.fromShortValue(cursor.getShort(cursor.getColumnIndex("mode")));
        isshowtitle = cursor.getShort(cursor.getColumnIndex("showtitle")) == 0 ? false : true;
        isunread = cursor.getShort(cursor.getColumnIndex("isunread")) == 0 ? false : true;
        title = cursor.getString(cursor.getColumnIndex("title"));
        // Folds the secure column to 0 or 1. Any nonzero value makes the text get the "(SC) "
        // prefix.
        int secure = cursor.getShort(cursor.getColumnIndex("secure")) == 0 ? 0 : 1;
        Acknowledge acknowledge = Acknowledge.ackfromValue(cursor.getShort(cursor.getColumnIndex("ack")));
        // format_time is the row time formatted by the inherited formatter. Most branches show it,
        // and the file branches trim it first.
        format_time = format.format(time);

        // An empty string stands in for a null message so that the append and length calls below
        // work on rows that have no text.
        if (message == null)
            message = "";

        // The first row of the cursor always gets the title flag set, whatever its showtitle
        // column holds.
        if (cursor.isFirst())
            isshowtitle = true;
        // Each bind starts with a new builder, because the span steps below either add spans to it
        // or swap it for a highlighted copy.
        spn_msg = new SpannableStringBuilder();

        messagestatus = cursor.getShort(cursor.getColumnIndex("status"));
        // str_dformat is the row's day string. Header rows show it, and the other branches record
        // it in headers under the cursor position.
        str_dformat = dformat.format(time);

        ViewHolder vh;
        MessageViewHolder mvh;
        FileViewHolder fvh;
        AudioViewHolder avh;
        MessageReplyViewHolder mrvh;
        FileReplyViewHolder frvh;

        // Header rows show only a day label and keep the row _id in their holder.
        if (type_bind == MessageType.HEADER) {
            vh = (ViewHolder) view.getTag();
            vh.position = cursor.getLong(cursor.getColumnIndex("_id"));

            // When the row's day string equals the stored string for today or for yesterday, it is
            // swapped for the TODAY or YESTERDAY label. Any other day is shown as formatted.
            if (str_dformat.equals(str_today)) {
                str_dformat = TODAY;
            } else if (str_dformat.equals(str_yesterday)) {

                str_dformat = YESTERDAY;
            }
            spn_msg.append(str_dformat);
            // The span length is taken after that swap, so it covers exactly the label that is
            // shown, whether a date or one of the two words.
            spn_msg.setSpan(spn_bgclr, 0, str_dformat.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            vh.textview_message.setText(spn_msg);
            // Empties the builder and removes its spans once the text has been set on the view.
            clearSpans();
        } else if (type_bind == MessageType.MESSAGE_VOICECALL) {

            // Voice-call rows copy only the name, text, time and side into the holder's
            // MessageInfo and then let the holder draw itself.
            VoiceCallViewHolder vch =
                    (VoiceCallViewHolder) view.getTag();
            MessageInfo messageInfo = vch.messageInfo;
            messageInfo.setName(title);
            messageInfo.setMessage(message);
            messageInfo.setTime(time);
            messageInfo.setIsYou(isYou);

            vch.setformatedTime(format_time);
            vch.bind();

        } else if (type_bind == MessageType.MESSAGE_VIDEO_CONFERENCE) {

            // Conference rows also carry mode, id, status, file id and message id, and these must
            // be set before bind and before the editability check below reads them.
            VideoConferenceHolder vch =
                    (VideoConferenceHolder) view.getTag();
            MessageInfo messageInfo = vch.messageInfo;
            messageInfo.setName(title);
            messageInfo.setMessage(message);
            messageInfo.setTime(time);
            messageInfo.setIsYou(isYou);
            messageInfo.setMessageMode(messagemode);
            messageInfo.setId(cursor.getLong(cursor.getColumnIndex("_id")));
            messageInfo.setMessageStatus(MessageStatus.messageStatusFromValue(messagestatus));
            messageInfo.fileid = cursor.getString(cursor.getColumnIndex("fileid"));
            messageInfo.setMessageid(messageid);

            vch.setformatedTime(format_time);
            vch.bind();
            // Runs after bind and decides editability from the MessageInfo that has just been
            // filled in.
            validateMessageEditable(messageInfo);

        } else if (type_bind == MessageType.MESSAGE || type_bind == MessageType.SECURE_MESSAGE) {

            // Records this cursor position together with its day string in the shared headers map.
            // Every non-header branch does the same.
            headers.put(cursor.getPosition(), str_dformat);
            mvh = (MessageViewHolder) view.getTag();
            mvh.position = cursor.getLong(cursor.getColumnIndex("_id"));

            // The recycled view may still show the previous row's text, so the text is reset
            // before the optional unread bullet and the message are appended.
            mvh.txtview_message.setText("");
            if (isYou) {
                if (isunread)
                    mvh.txtview_message.setText(Html.fromHtml("<font color='#FF8300'>&#8226; </font>"));

                // The left layout's holder has no timeContainer, so the direction change uses the
                // time text view here and the time container on the right side.
                changeDirection(mvh.txtview_time, mvh.txtview_message, message);


            } else {
                // No status icon is shown for removed messages, buzz messages or announcement
                // chats. Every other outgoing row shows the icon for its status value.
                if (messagemode == MessageMode.REMOVED)
                    mvh.imgview_status.setImageBitmap(null);
                else if (buzz || type_bind == MessageType.MESSAGE_VOICECALL || chat.getChatType() == ChatType.ANNOUNCEMENT)
                    mvh.imgview_status.setImageBitmap(null);
                else
                    mvh.imgview_status.setImageBitmap(bitmapFromStatus(messagestatus));

                // The right layout sets timeContainer in initializeRightMessageLayout, so the
                // container is what gets repositioned on this side.
                changeDirection(mvh.timeContainer, mvh.txtview_message, message);
            }


            if (secure != 0)    //secure message is prefixed with (SC)
            {
                // For the message "hi" this builds "(SC) hi", so length_message becomes 7 instead
                // of 2.
                String x = "(SC) " + message;
                spn_msg.append(x);
                length_message = x.length();  // the span covers the prefixed text, not only the message

            } else {
                spn_msg.append(message);
                length_message = message.length();
            }

            // Styling goes by precedence: a removed message becomes italic in the removed color,
            // then buzz, then the voice-call type, then search highlighting or plain black.
            if (messagemode == MessageMode.REMOVED) {
                spn_msg.setSpan(new ForegroundColorSpan(color_removedmsg), 0, length_message, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spn_msg.setSpan(new StyleSpan(Typeface.ITALIC), 0, length_message, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else if (buzz)
                spn_msg.setSpan(clrspn_red, 0, length_message, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            else if (type_bind == MessageType.MESSAGE_VOICECALL) {
                int color = ContextCompat.getColor(context, R.color.theme);
                spn_msg.setSpan(new ForegroundColorSpan(color), 0, length_message, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
                // With a search active, the builder is replaced by one that highlights matches in
                // the shown text. The black span is used only when no search is set.
                if (searchString.isEmpty())
                    spn_msg.setSpan(colorspan_black, 0, length_message, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                else
                    spn_msg = Util.highlightbackground(spn_msg.toString(), searchString, txtReadableColorCode);
            }
            // Smileys and links are applied after the span step, because with an active search
            // spn_msg is by then a different builder from the one appended above.
            applySmiles();
            setLinks(spn_msg);
            // Appends rather than sets text, so an unread bullet placed earlier stays in front of
            // the message.
            mvh.txtview_message.append(spn_msg);
            mvh.txtview_time.setText(format_time);
            // Rows with no acknowledgement hide the whole frame. Otherwise the frame shows either
            // a spinner or an icon.
            if (acknowledge == Acknowledge.NONE)
                mvh.ackframe.setVisibility(View.GONE);
            else {
                mvh.ackframe.setVisibility(View.VISIBLE);
                // While an acknowledgement request for this message id is pending in app, the
                // spinner runs and the icon is hidden.
                if (app.isContainsAcknowledgedRequest(messageid)) {
                    mvh.circularProgressView.startAnimation();
                    mvh.circularProgressView.setVisibility(View.VISIBLE);
                    mvh.imgview_ack.setVisibility(View.GONE);
                } else {
                    mvh.circularProgressView.stopAnimation();
                    mvh.circularProgressView.setVisibility(View.GONE);
                    mvh.imgview_ack.setVisibility(View.VISIBLE);
                    // ACKNOWLEDGE picks one pair of bitmaps and any other non-NONE value picks the
                    // other pair. Within each pair, the side of the row chooses the left or right
                    // image.
                    if (acknowledge == Acknowledge.ACKNOWLEDGE) {
                        if (isYou)
                            mvh.imgview_ack.setImageBitmap(bmp_acknowledge_left);
                        else
                            mvh.imgview_ack.setImageBitmap(bmp_acknowledge_right);

                    } else {
                        if (isYou)
                            mvh.imgview_ack.setImageBitmap(bmp_acknowledged_left);
                        else
                            mvh.imgview_ack.setImageBitmap(bmp_acknowledged_right);
                    }
                }
            }
            // Runs only after the builder has been appended to the text view.
            clearSpans();
            // The holder and its MessageInfo are reused across rows, so every field is written
            // again here to avoid leaving values from a previous row.
            MessageInfo messageInfo = mvh.messageInfo;
            messageInfo.setName(title);
            messageInfo.setMessage(message);
            messageInfo.setMessageStatus(MessageStatus.messageStatusFromValue(messagestatus));
            messageInfo.setIsYou(isYou);
            messageInfo.setTime(time);
            messageInfo.setMessageMode(messagemode);
            messageInfo.setAcknowledge(acknowledge);
            messageInfo.setBuzz(buzz);
            messageInfo.setId(mvh.position);

            // Only the row whose _id matches the chat's current MessageInfo id can be edited, and
            // only when it is not from the isYou side and is not a buzz.
            if (chat.messageInfo.getId() == mvh.position && !isYou && !buzz)
                messageInfo.setIsEditable(true);
            else
                messageInfo.setIsEditable(false);

            messageInfo.setMessageid(messageid);
            messageInfo.setIsFile(false);
            // bind runs last, after the MessageInfo holds this row's values.
            mvh.bind();

        } else if (type_bind == MessageType.MESSAGE_REPLY || type_bind == MessageType.MESSAGE_FORWARD) {

            // Reply and forward rows share MessageReplyViewHolder and differ only in their layout
            // and the MessageInfo type that newView set.
            headers.put(cursor.getPosition(), str_dformat);
            mrvh = (MessageReplyViewHolder) view.getTag();
            mrvh.position = cursor.getLong(cursor.getColumnIndex("_id"));
            // Builds a Message from the cursor's current row and stores it on the holder.
            mrvh.message = new Message(cursor);

            // Clears the recycled text before the optional bullet and the appended message.
            mrvh.txtview_message.setText("");

            if (isYou) {
                if (isunread)
                    mrvh.txtview_message.setText(Html.fromHtml("<font color='#FF8300'>&#8226; </font>"));

            } else
                mrvh.imgview_status.setImageBitmap(bitmapFromStatus(messagestatus));

            if (secure != 0)    //secure message is prefixed with (SC)
            {
                String x = "(SC) " + message;
                spn_msg.append(x);
                length_message = x.length();  // the span covers the prefixed text, not only the message

            } else {
                spn_msg.append(message);
                length_message = message.length();
            }

            // Same precedence as for plain messages but without a voice-call case: removed first,
            // then buzz, then search highlighting or black.
            if (messagemode == MessageMode.REMOVED) {
                spn_msg.setSpan(new ForegroundColorSpan(color_removedmsg), 0, length_message, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spn_msg.setSpan(new StyleSpan(Typeface.ITALIC), 0, length_message, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else if (buzz)
                spn_msg.setSpan(clrspn_red, 0, length_message, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            else {
                if (searchString.isEmpty())
                    spn_msg.setSpan(colorspan_black, 0, length_message, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                else
                    spn_msg = Util.highlightbackground(message, searchString, txtReadableColorCode);
            }

            // A removed reply hides the quoted parent view and drops the status icon on the
            // outgoing side.
            if (messagemode == MessageMode.REMOVED) {
                if (!isYou)
                    mrvh.imgview_status.setImageBitmap(null);

                mrvh.replyview.setVisibility(View.GONE);
            } else
                mrvh.replyview.setVisibility(View.VISIBLE);


            applySmiles();
            setLinks(spn_msg);
            mrvh.txtview_message.append(spn_msg);
            // The time is trimmed here, while the plain message branch shows it untrimmed.
            mrvh.txtview_time.setText(format_time.trim());
            mrvh.bind();
            // The parent columns describe the quoted or forwarded message shown inside the bubble.
            String pMessage = cursor.getString(cursor.getColumnIndex("parentmessage"));
            String pName = cursor.getString(cursor.getColumnIndex("parenttitle"));
            String pMessageId = cursor.getString(cursor.getColumnIndex("pid"));
            long pTime = cursor.getLong(cursor.getColumnIndex("parenttime"));

            // Only reply rows tag their parent view with the MessageInfo. Forward layouts attach
            // no click listener to that view in the initializers below.
            if (type_bind == MessageType.MESSAGE_REPLY)
                mrvh.replyview.setTag(mrvh.messageInfo);
            // parent message is always black and not to be highlighted
            spn_msg = new SpannableStringBuilder();
            // A new builder holds the parent text, and smileys are applied to it separately from
            // the reply text.
            spn_msg.append(pMessage);
            spn_msg.setSpan(colorspan_black, 0, pMessage.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            applySmiles();
            mrvh.txtview_pmessage.setText(spn_msg);
            mrvh.txtview_pname.setText(pName);
            // The parent time is formatted by app.getFormattedDate rather than by the adapter's
            // own time formatter.
            mrvh.txtview_ptime.setText(app.getFormattedDate(pTime));
            MessageInfo messageInfo = mrvh.messageInfo;
            messageInfo.setName(title);
            messageInfo.setMessage(message);
            messageInfo.setMessageStatus(MessageStatus.messageStatusFromValue(messagestatus));
            messageInfo.setIsYou(isYou);
            messageInfo.setTime(time);
            messageInfo.setMessageMode(messagemode);
            messageInfo.setAcknowledge(acknowledge);
            messageInfo.setId(mrvh.position);
            // Reply rows use the same editability rule as plain messages, except that buzz is not
            // checked here.
            if (chat.messageInfo.getId() == mrvh.position && !isYou)
                messageInfo.setIsEditable(true);
            else
                messageInfo.setIsEditable(false);
            messageInfo.setMessageid(messageid);
            messageInfo.setIsFile(false);
            messageInfo.setpMessageid(pMessageId);
            messageInfo.setpMessage(pMessage);
            messageInfo.setpName(pName);
            messageInfo.setpTime(pTime);
            mrvh.bind();

        } else if (type_bind == MessageType.FILE_REPLY) {

            // File-reply rows quote a file as the parent and show its name and a thumbnail beside
            // the reply text.
            headers.put(cursor.getPosition(), str_dformat);
            frvh = (FileReplyViewHolder) view.getTag();
            frvh.position = cursor.getLong(cursor.getColumnIndex("_id"));
            frvh.message = new Message(cursor);
            frvh.bind();

            frvh.txtview_message.setText("");

            if (isYou) {
                if (isunread)
                    frvh.txtview_message.setText(Html.fromHtml("<font color='#FF8300'>&#8226; </font>"));
            } else
                frvh.imageView_status.setImageBitmap(bitmapFromStatus(messagestatus));

            // With the prefix, the message "ok" becomes "(SC) ok" and the span length becomes 7.
            if (secure != 0)    //secure message is prefixed with (SC)
            {
                String x = "(SC) " + message;
                spn_msg.append(x);
                length_message = x.length();  // the span covers the prefixed text, not only the message
            } else {
                spn_msg.append(message);
                length_message = message.length();
            }

            // A removed file reply hides the quoted file view. Otherwise it is shown again, since
            // a recycled view may have hidden it.
            if (messagemode == MessageMode.REMOVED) {
                frvh.additonalView.setVisibility(View.GONE);
                spn_msg.setSpan(new ForegroundColorSpan(color_removedmsg), 0, length_message, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spn_msg.setSpan(new StyleSpan(Typeface.ITALIC), 0, length_message, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
                frvh.additonalView.setVisibility(View.VISIBLE);
                if (buzz)
                    spn_msg.setSpan(clrspn_red, 0, length_message, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                else {
                    if (searchString.isEmpty())
                        spn_msg.setSpan(colorspan_black, 0, length_message, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    else
                        spn_msg = Util.highlightbackground(message, searchString, txtReadableColorCode);
                }
            }
            applySmiles();
            setLinks(spn_msg);
            frvh.txtview_message.append(spn_msg);
            frvh.txtview_time.setText(format_time.trim());
            String pMessage = cursor.getString(cursor.getColumnIndex("parentmessage"));
            String pName = cursor.getString(cursor.getColumnIndex("parenttitle"));
            String pMessageId = cursor.getString(cursor.getColumnIndex("pid"));
            long pTime = cursor.getLong(cursor.getColumnIndex("parenttime"));
            // A null parent becomes an empty string so that both name lookups and the thumbnail
            // call receive a string.
            if (pMessage == null) pMessage = "";
            // If extracting a file name from the parent path throws, the text falls back to the
            // file type description for that value.
            try {
                frvh.txtview_pmessage.setText(FileType.fileNameFromPath(pMessage));
            } catch (Exception e) {
                frvh.txtview_pmessage.setText(FileType.typeString(app, pMessage));
            }
            frvh.txtview_pname.setText(pName);
            frvh.txtview_ptime.setText(app.getFormattedDate(pTime));
            // The thumbnail is chosen from the parent path, not from this row's message.
            setFileReplyThumb(frvh, pMessage);
            MessageInfo messageInfo = frvh.messageInfo;
            messageInfo.setName(title);
            messageInfo.setMessage(message);
            messageInfo.setMessageStatus(MessageStatus.messageStatusFromValue(messagestatus));
            messageInfo.setIsYou(isYou);
            messageInfo.setTime(time);
            messageInfo.setMessageMode(messagemode);
            messageInfo.setAcknowledge(acknowledge);
            messageInfo.setId(frvh.position);
            if (chat.messageInfo.getId() == frvh.position && !isYou)
                messageInfo.setIsEditable(true);
            else
                messageInfo.setIsEditable(false);
            messageInfo.setMessageid(messageid);
            messageInfo.setIsFile(false);
            messageInfo.setpMessageid(pMessageId);
            messageInfo.setpMessage(pMessage);
            messageInfo.setpName(pName);
            messageInfo.setpTime(pTime);
            frvh.bind();

        } else if (type_bind == MessageType.AUDIO) {

            // Audio rows reuse a shared player per audio id and reflect transfer state with a
            // progress bar and action buttons.
            headers.put(cursor.getPosition(), str_dformat);

            filesize = cursor.getString(cursor.getColumnIndex("filesize"));
            filestatus = cursor.getShort(cursor.getColumnIndex("filestatus"));
            filepath = cursor.getString(cursor.getColumnIndex("filepath"));
            // File(null) throws a NullPointerException, so a missing path becomes an empty string.
            // An empty path then fails the exists check below.
            if (filepath == null)
                filepath = "";
            avh = (AudioViewHolder) view.getTag();
            avh.position = cursor.getLong(cursor.getColumnIndex("_id"));
            avh.fileInfo.file = new File(filepath);
            avh.fileInfo.hash = messageid;
            avh.fileInfo.filename = message;
            avh.fileInfo.filepath = filepath;
            // download is set to isYou, so rows from the isYou side are treated as downloads.
            avh.fileInfo.download = isYou;
            avh.fileInfo.rowid = avh.position;
            avh.fileInfo.fileSize = filesize;
            avh.fileInfo.date = time;
            avh.you = isYou;
            avh.fileInfo.setIsYou(isYou);
            avh.fileInfo.setName(title);
            // The audio id is the time written as a string, so a time of 12345 gives the key
            // "12345" in app.file_audios.
            avh.audioid = "" + time;
            // A non-null rid, taken from the pid column, selects the tipless bubbles below and
            // removes the status icon on the outgoing side.
            avh.fileInfo.rid = cursor.getString(cursor.getColumnIndex("pid"));
            avh.fileInfo.fileid = cursor.getString(cursor.getColumnIndex("fileid"));
            avh.fileInfo.forwardhash = cursor.getString(cursor.getColumnIndex("filehash"));
            avh.fileInfo.parentkey = cursor.getString(cursor.getColumnIndex("parentkey"));
            // The holder reads its own remaining columns from the cursor before the transfer type
            // is initialized.
            avh.bindView(cursor);
            avh.initializefileTransferType();
            avh.txtview_time.setText(format_time.trim());
            avh.txtview_size.setText(filesize);

            // Same editability rule as for files: the row id must match the chat's current id and
            // the row must not be from the isYou side.
            if (chat.messageInfo.getId() == avh.position && !isYou)
                avh.fileInfo.setIsEditable(true);
            else
                avh.fileInfo.setIsEditable(false);

            if (isYou) {
                if (avh.fileInfo.rid != null) {
                    avh.view_balloon.setBackgroundResource(R.drawable.icon_bubble_youtlwhite);
                } else {
                    avh.view_balloon.setBackgroundResource(R.drawable.icon_bubble_youwhite);
                }

            } else {
                if (avh.fileInfo.rid != null) {
                    avh.imageView_status.setImageBitmap(null);
                    avh.view_balloon.setBackgroundResource(R.drawable.icon_bubble_me_tlgreen);
                } else {
                    avh.imageView_status.setImageBitmap(bitmapFromStatus(messagestatus));
                    avh.view_balloon.setBackgroundResource(R.drawable.icon_bubble_me_green);
                }
            }

            // A finished transfer only counts when the file exists and is not empty. Otherwise the
            // row is shown as downloadable again.
            if (filestatus == FileStatus.Successful.ordinal()) {
                if (avh.fileInfo.file.exists() && avh.fileInfo.file.length() != 0) {
                    avh.showAudioAction();
                    SCAudioPlayer audioPlayer;
                    // Players are cached in app.file_audios by audio id, so a row that is scrolled
                    // away and back finds its existing player. Only a missing entry creates and
                    // stores a new one.
                    if (app.file_audios.containsKey(avh.audioid)) {
                        audioPlayer = (SCAudioPlayer) app.file_audios.get(avh.audioid);
                    } else {
                        audioPlayer = new SCAudioPlayer(app, filepath, avh.position, avh.audioid);
                        app.file_audios.put(avh.audioid, audioPlayer);
                    }
                    // Attaches the player to the holder currently bound to this row, so playback
                    // updates go to the visible view.
                    audioPlayer.setAudioViewHolder(avh);
                } else {
                    // When the file is missing, the row looks active only while a download for
                    // this message id has been requested.
                    if (app.isDownloadRequested(messageid))
                        avh.activate();
                    else
                        avh.deactivate();
                }
            } else if (filestatus == FileStatus.Canceled.ordinal() || filestatus == FileStatus.Local.ordinal()) {
                // Canceled and local files go through the holder's action path instead of the
                // progress display.
                avh.action();
            } else {
                // Any other status is treated as a running or waiting transfer, and the status
                // icon is hidden on the outgoing side.
                avh.activate();
                if (!isYou)
                    avh.imageView_status.setImageBitmap(null);

                short progress = 0;
                // The shared transfer map is read under its own lock while the monitor is
                // redirected to this holder and its progress is read.
                synchronized (app.filetransfers) {
                    if (app.filetransfers.containsKey(messageid)) {
                        FileTransferMonitor transferMonitor = app.filetransfers.get(messageid);
                        transferMonitor.setFileViewHolder(avh);
                        // Progress stays 0 when no monitor exists for this message id.
                        progress = (short) transferMonitor.getProgress();
                    }
                }
                // A waiting transfer shows an indefinite bar. Other transfer states show the last
                // progress value read.
                if (filestatus == FileStatus.Waiting.ordinal()) {
                    avh.pbar.setIndefinite(true);
                } else {
                    avh.pbar.setIndefinite(false);
                    avh.pbar.setActualProgress(progress);
                }
            }

        } else {

            // This branch handles every type not matched above, including FILE, and it casts the
            // tag to FileViewHolder.
            headers.put(cursor.getPosition(), str_dformat);

            filesize = cursor.getString(cursor.getColumnIndex("filesize"));
            filestatus = cursor.getShort(cursor.getColumnIndex("filestatus"));
            filepath = cursor.getString(cursor.getColumnIndex("filepath"));
            if (filepath == null)
                filepath = "";
            fvh = (FileViewHolder) view.getTag();
            fvh.position = cursor.getLong(cursor.getColumnIndex("_id"));
            // Unlike the audio branch, the file status is also copied into fileInfo here.
            fvh.fileInfo.fileStatus = filestatus;
            fvh.fileInfo.file = new File(filepath);
            fvh.fileInfo.hash = messageid;
            fvh.fileInfo.filename = message;
            fvh.fileInfo.filepath = filepath;
            fvh.fileInfo.download = isYou;
            fvh.fileInfo.rowid = fvh.position;
            fvh.fileInfo.fileSize = filesize;
            fvh.fileInfo.date = time;
            fvh.you = isYou;
            fvh.fileInfo.setIsYou(isYou);
            fvh.fileInfo.setName(title);
            fvh.fileInfo.rid = cursor.getString(cursor.getColumnIndex("pid"));
            fvh.fileInfo.fileid = cursor.getString(cursor.getColumnIndex("fileid"));
            fvh.fileInfo.forwardhash = cursor.getString(cursor.getColumnIndex("filehash"));
            fvh.fileInfo.parentkey = cursor.getString(cursor.getColumnIndex("parentkey"));
            // The message status is set on fileInfo before the holder binds itself from the
            // cursor.
            fvh.fileInfo.setMessageStatus(MessageStatus.messageStatusFromValue(messagestatus));
            fvh.bindView(cursor);
            if (chat.messageInfo.getId() == fvh.position && !isYou)
                fvh.fileInfo.setIsEditable(true);
            else
                fvh.fileInfo.setIsEditable(false);

            fvh.initializefileTransferType();
            fvh.txtview_time.setText(format_time.trim());
            fvh.txtview_size.setText(filesize);
            if (isYou) {
                if (fvh.fileInfo.rid != null) {
                    fvh.view_balloon.setBackgroundResource(R.drawable.icon_bubble_file_tiplesswhite);
                } else {
                    fvh.view_balloon.setBackgroundResource(R.drawable.icon_bubble_you_filewhite);
                }
            } else {
                if (fvh.fileInfo.rid != null) {
                    fvh.imgview_status.setImageBitmap(null);
                    fvh.view_balloon.setBackgroundResource(R.drawable.icon_bubble_file_tiplessgreen);
                } else {
                    // Announcement chats show no status icon on file rows.
                    if (chat.isAnnouncement())
                        fvh.imgview_status.setImageBitmap(null);
                    else
                        fvh.imgview_status.setImageBitmap(bitmapFromStatus(messagestatus));
                    fvh.view_balloon.setBackgroundResource(R.drawable.icon_bubble_me_file_green);
                }
            }

            // The thumbnail is set in all three status cases. Only the container and the button
            // state differ between them.
            if (filestatus == FileStatus.Successful.ordinal()) {
                if (fvh.fileInfo.file.exists() && fvh.fileInfo.file.length() != 0) {
                    // A file that is present and not empty hides the download and retry container.
                    fvh.hideDRContainer();
                } else {
                    // If the file is missing, the row looks active only while a download for this
                    // message id has been requested.
                    if (app.isDownloadRequested(messageid))
                        fvh.activate();
                    else
                        fvh.deactivate();
                }
                setThumbImage(fvh, filepath);
            } else if (filestatus == FileStatus.Canceled.ordinal() || filestatus == FileStatus.Local.ordinal()) {

                fvh.action();
                setThumbImage(fvh, filepath);
            } else {
                fvh.activate();
                setThumbImage(fvh, filepath);
                if (!isYou)
                    fvh.imgview_status.setImageBitmap(null);

                // Progress stays 0 unless a monitor for this message id is found.
                int progress = 0;
                synchronized (app.filetransfers) {
                    if (app.filetransfers.containsKey(messageid)) {
                        FileTransferMonitor transferMonitor = app.filetransfers.get(messageid);
                        transferMonitor.setFileViewHolder(fvh);
                        progress = transferMonitor.getProgress();
                    }
                }
                if (filestatus == FileStatus.Waiting.ordinal()) {
                    fvh.pbar.setIndefinite(true);
                } else {
                    fvh.pbar.setIndefinite(false);
                    fvh.pbar.setActualProgress(progress);
                }
            }
        }
        // Applies reply highlighting for this cursor position once the branch has finished with
        // the view.
        replyMessageHighlight(view, cursor.getPosition());
        // Drops per-row references so that no text or builder is carried over into the next bind.
        str_dformat = null;
        message = null;
        messageid = null;
        title = null;
        spn_msg = null;

    }

    /**
     * Maps the messagetype and isyou columns to a view type code from 0 to 16. The switch first
     * renumbers raw 3 to 0 and raw 4 to 3. The chain below then moves the isyou rows to separate
     * codes. For example, raw 4 with isyou 1 becomes 3 and then 6, and raw 7 becomes 11 with isyou
     * 1 or 12 otherwise. Raw 0 and raw 3 both end up as 0, or 4 when isyou is 1. Raw 2 stays 2 for
     * either side.
     */
    private short getItemViewType(Cursor cursor) {
        // Holds the message type, and is rewritten step by step into the view type code.
        short type = cursor.getShort(cursor.getColumnIndex("messagetype"));
        // isyou is 1 only for a stored 1. Any other value, including 2, counts as 0 here.
        int isyou = 0;
        // The renumbering must happen before the chain, because the chain tests the renumbered
        // value. Raw 4 only reaches the type == 3 case because of this step.
        switch (type) {
            case 3:
                type = 0;
                break;
            case 4:
                type = 3;
                break;
        }
        isyou = cursor.getShort(cursor.getColumnIndex("isyou")) == 1 ? 1 : 0;

        // Codes 0, 1 and 3 keep their number for the non-isyou side. From 5 upward, both sides get
        // new codes.
        if (type == 0) {
            if (cursor.getShort((cursor.getColumnIndex("isyou"))) == 1)
                type = 4;

        } else if (type == 1) {
            if (cursor.getShort((cursor.getColumnIndex("isyou"))) == 1)
                type = 5;

        } else if (type == 3) {
            if (cursor.getShort((cursor.getColumnIndex("isyou"))) == 1)
                type = 6;

        } else if (type == 5) {
            // Raw 5 becomes 8 for isyou rows and 7 otherwise.
            if (cursor.getShort((cursor.getColumnIndex("isyou"))) == 1)
                type = 8;
            else
                type = 7;
        } else if (type == 6) {
            if (isyou == 1)
                type = 10;
            else
                type = 9;

        } else if (type == 7) {
            if (isyou == 1)
                type = 11;
            else
                type = 12;
        } else if (type == 8) {
            if (isyou == 1)
                type = 13;
            else
                type = 14;

        } else if (type == 9) {
            if (isyou == 1)
                type = 15;
            else
                type = 16;
        }

        // Every code returned from these cases lies between 0 and 16, inside the 17 that
        // getViewTypeCount reports.
        return type;
    }

    /**
     * Turns a list position into a view type code by taking the row's cursor from getItem and
     * mapping it with the private overload.
     */
    @Override
    public int getItemViewType(int position) {
        // The cast relies on getItem returning the cursor itself, positioned at the requested row.
        Cursor cursor = (Cursor) getItem(position);
        return getItemViewType(cursor);
    }

    /**
     * Inflates the layout for the row's type and side and attaches its holder. bindView later
     * casts the tag to the holder kind for the same type.
     */
    public View newView(Context context, Cursor cursor, ViewGroup parent) {

        // Types that match no case below leave view as null.
        tNew = MessageType.fromValue(cursor.getShort(cursor.getColumnIndex("messagetype")));
        View view = null;
        ViewHolder vh;

        // Plain and secure messages use the right layout when isyou is 0 and the left layout
        // otherwise. The other types below test for 1 instead.
        if (tNew == MessageType.MESSAGE || tNew == MessageType.SECURE_MESSAGE) {
            if (cursor.getShort(cursor.getColumnIndex("isyou")) == 0) {
                view = inflater.inflate(R.layout.rightmessageview, parent, false);
                initializeRightMessageLayout(view, tNew);
            } else {
                view = inflater.inflate(R.layout.leftmessageview, parent, false);
                initializeLeftMessageLayout(view, tNew);
            }
        } else if (tNew == MessageType.AUDIO) {
            if (cursor.getShort(cursor.getColumnIndex("isyou")) == 1) {
                view = inflater.inflate(R.layout.file_audio_left, parent, false);
                initializeLeftAudioLayout(view);
            } else {
                view = inflater.inflate(R.layout.file_audio_right, parent, false);
                initializeRightAudioLayout(view);
            }
        } else if (tNew == MessageType.FILE) {
            if (cursor.getShort(cursor.getColumnIndex("isyou")) == 1) {
                view = inflater.inflate(R.layout.file_image_left, parent, false);
                initializeLeftFileLayout(view);
            } else {
                view = inflater.inflate(R.layout.file_image_right, parent, false);
                initializeRightFileLayout(view);
            }

        } else if (tNew == MessageType.HEADER) {
            // Header rows get the minimal holder, which keeps only the label view.
            vh = new ViewHolder();
            view = inflater.inflate(R.layout.header, parent, false);
            vh.textview_message = (TextView) view.findViewById(R.id.header_txtview);
            view.setTag(vh);
        } else if (tNew == MessageType.MESSAGE_REPLY) {
            if (cursor.getShort(cursor.getColumnIndex("isyou")) == 1) {  //left
                view = inflater.inflate(R.layout.leftreplymessageview, parent, false);
                initializeLeftMessageReplyLayout(view);
            } else {
                view = inflater.inflate(R.layout.rightreplymessageview, parent, false);
                initializeRightMessageReplyLayout(view);
            }
        } else if (tNew == MessageType.FILE_REPLY) {

            if (cursor.getShort(cursor.getColumnIndex("isyou")) == 1) {
                view = inflater.inflate(R.layout.leftfilereplyview, parent, false);
                initializeLeftFileReplyLayout(view);
            } else {
                view = inflater.inflate(R.layout.rightfilereplyview, parent, false);
                initializeRightFileReplyLayout(view);
            }
        } else if (tNew == MessageType.MESSAGE_FORWARD) {
            if (cursor.getShort(cursor.getColumnIndex("isyou")) == 1) {
                view = inflater.inflate(R.layout.leftforwardmessageview, parent, false);
                initializeLeftForwardMessageLayout(view);
            } else {
                view = inflater.inflate(R.layout.rightforwardmessageview, parent, false);
                initializeRightForwardMessageLayout(view);
            }
        } else if (tNew == MessageType.MESSAGE_VOICECALL) {
            // Voice-call rows have one layout for both sides.
            view = inflater.inflate(R.layout.voicecallview, parent, false);
            initalizeVoiceCallView(view);
        } else if (tNew == MessageType.MESSAGE_VIDEO_CONFERENCE) {

            // Conference rows choose a left or right meeting layout. bindView expects the holder
            // in the view's tag, and this method never sets that tag itself.
            if (cursor.getShort(cursor.getColumnIndex("isyou")) == 1)
                view = inflater.inflate(R.layout.layout_meeting_left, parent, false);
            else
                view = inflater.inflate(R.layout.layout_meeting_right, parent, false);

            // The holder is not stored here; it is only constructed on the view.
            new SingleMessageVideoConference(view);
        }
        return view;
    }

    // call this after all spans are applied in bindview
    private void clearSpans() {
        // Removes both the text and the spans from the builder in its current state, which is the
        // highlighted copy when a search is active.
        spn_msg.clear();
        spn_msg.clearSpans();
    }

    /**
     * The left holder gets no status image and no time container, which is why bindView touches
     * those only for rows that are not from the isYou side.
     */
    private void initializeLeftMessageLayout(View view, MessageType t) {

        MessageViewHolder mvh = new MessageViewHolder();
        mvh.txtview_message = (TextView) view.findViewById(R.id.leftmessageview_message);
        mvh.txtview_time = (TextView) view.findViewById(R.id.leftmessageview_time);
        mvh.ackframe = (View) view.findViewById(R.id.leftmessageview_ackframe);
        mvh.imgview_ack = (ImageView) view.findViewById(R.id.leftmessageview_ack);
        mvh.circularProgressView = (CircularProgressView) view.findViewById(R.id.leftmessageview_cbar);
        mvh.view_bubble = view.findViewById(R.id.leftmessageview_bubble);
        // Secure messages are stored in MessageInfo as plain MESSAGE.
        if (t == MessageType.SECURE_MESSAGE)
            t = MessageType.MESSAGE;
        mvh.messageInfo = new MessageInfo(t);
        // The ack icon carries its holder as its tag, so the shared click listener can find the
        // row behind it.
        mvh.imgview_ack.setTag(mvh);
        mvh.imgview_ack.setOnClickListener(onclick_ack);
        // Long-click handling is registered by the holder on the whole row view.
        mvh.setMessageLongClick(view);
        view.setTag(mvh);
    }

    /**
     * The right holder also gets the status image and the time container that bindView uses for
     * outgoing rows.
     */
    private void initializeRightMessageLayout(View view, MessageType t) {
        MessageViewHolder mvh = new MessageViewHolder();
        mvh.txtview_message = (TextView) view.findViewById(R.id.rightmessageview_mesage);
        mvh.txtview_time = (TextView) view.findViewById(R.id.rightmessageview_time);
        mvh.imgview_status = (ImageView) view.findViewById(R.id.rightmessageview_status);
        mvh.ackframe = (View) view.findViewById(R.id.rightmessageview_ackframe);
        mvh.imgview_ack = (ImageView) view.findViewById(R.id.rightmessageview_ack);
        mvh.circularProgressView = (CircularProgressView) view.findViewById(R.id.rightmessageview_cbar);
        mvh.timeContainer = view.findViewById(R.id.rightmessageview_timecontainer);
        mvh.view_bubble = view.findViewById(R.id.rightmessageview_bubble);
        if (t == MessageType.SECURE_MESSAGE)
            t = MessageType.MESSAGE;
        mvh.messageInfo = new MessageInfo(t);
        mvh.imgview_ack.setTag(mvh);
        // Right-side rows use the right-hand ack listener. The left layouts use onclick_ack.
        mvh.imgview_ack.setOnClickListener(onclick_ackright);
        mvh.setMessageLongClick(view);
        view.setTag(mvh);
    }

    /**
     * Left file holder. The holder itself handles clicks on the download text and the progress
     * bar.
     */
    private void initializeLeftFileLayout(View view) {
        FileViewHolder fvh = new FileViewHolder();
        fvh.viewType = ViewType.LEFT;
        fvh.view_balloon = (View) view.findViewById(R.id.file_image_left_balloon);
        fvh.imgview_thumb = (ImageView) view.findViewById(R.id.file_image_left_thumb);
        fvh.txtview_time = (TextView) view.findViewById(R.id.file_image_left_time);
        fvh.container = (View) view.findViewById(R.id.file_image_left_container);
        fvh.txtview_drtext = (TextView) view.findViewById(R.id.file_image_left_drtext);
        fvh.pbar = (CircularProgressView) view.findViewById(R.id.file_image_left_pbar);
        fvh.imgview_cross = (ImageView) view.findViewById(R.id.file_image_left_cross);
        fvh.txtview_size = (TextView) view.findViewById(R.id.file_image_left_size);
        fvh.txtview_description = (TextView) view.findViewById(R.id.file_image_left_description);
        fvh.txtview_drtext.setOnClickListener(fvh);
        fvh.pbar.setOnClickListener(fvh);
        // The thumbnail keeps its holder under the key R.id.id_3, so that code handling thumbnail
        // events can get back to the row.
        fvh.imgview_thumb.setTag(R.id.id_3, fvh);
        // initialize runs after every view reference has been assigned.
        fvh.initialize(view);
        view.setTag(fvh);
    }

    private void initializeRightFileLayout(View view) {
        FileViewHolder fvh = new FileViewHolder();
        fvh.viewType = ViewType.RIGHT;
        fvh.imgview_thumb = (ImageView) view.findViewById(R.id.file_image_right_thumb);
        fvh.pbar = (CircularProgressView) view.findViewById(R.id.file_image_right_pbar);
        fvh.txtview_time = (TextView) view.findViewById(R.id.file_image_right_time);
        fvh.imgview_status = (ImageView) view.findViewById(R.id.file_image_right_status);
        fvh.imgview_cross = (ImageView) view.findViewById(R.id.file_image_right_cross);
        fvh.txtview_drtext = (TextView) view.findViewById(R.id.file_image_right_drtext);
        fvh.container = view.findViewById(R.id.file_image_right_drcontainer);
        fvh.txtview_size = (TextView) view.findViewById(R.id.file_image_right_size);
        fvh.view_balloon = (View) view.findViewById(R.id.file_image_right_balloon);
        fvh.txtview_description = (TextView) view.findViewById(R.id.file_image_right_description);
        fvh.txtview_drtext.setOnClickListener(fvh);
        fvh.pbar.setOnClickListener(fvh);
        fvh.imgview_thumb.setTag(R.id.id_3, fvh);
        fvh.initialize(view);
        view.setTag(fvh);
    }

    /**
     * Right audio holder, with a status image that bindView sets or clears on the outgoing side.
     */
    private void initializeRightAudioLayout(View view) {

        AudioViewHolder avh = new AudioViewHolder(ViewType.RIGHT);
        avh.view_balloon = (View) view.findViewById(R.id.file_audio_right_balloon);
        avh.imageview_audioaction = (ImageView) view.findViewById(R.id.file_audio_right_audioaction);
        avh.seekBar = (SeekBar) view.findViewById(R.id.file_audio_right_sbar);
        avh.pbar = (CircularProgressView) view.findViewById(R.id.file_audio_right_pbar);
        avh.imageView_transferaction = (ImageView) view.findViewById(R.id.file_audio_right_transferaction);
        avh.imageView_status = (ImageView) view.findViewById(R.id.file_audio_right_status);
        avh.txtview_time = (TextView) view.findViewById(R.id.file_audio_right_time);
        avh.txtview_start = (TextView) view.findViewById(R.id.file_audio_right_start);
        avh.txtview_duration = (TextView) view.findViewById(R.id.file_audio_right_duration);
        avh.txtview_size = (TextView) view.findViewById(R.id.file_audio_right_size);
        avh.imageview_cross = (ImageView) view.findViewById(R.id.file_audio_right_cross);
        avh.txtview_description = (TextView) view.findViewById(R.id.file_audio_right_description);
        avh.imageview_audioaction.setOnClickListener(avh);
        avh.pbar.setOnClickListener(avh);
        avh.imageView_transferaction.setOnClickListener(avh);
        view.setTag(avh);
        // Returning false leaves a long press on the seek bar unconsumed.
        avh.seekBar.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                return false;
            }
        });
        avh.initialize(view);
    }

    /**
     * The left audio holder has no status image. bindView only sets one for rows that are not from
     * the isYou side, which use the right layout.
     */
    private void initializeLeftAudioLayout(View view) {
        AudioViewHolder avh = new AudioViewHolder(ViewType.LEFT);
        avh.view_balloon = (View) view.findViewById(R.id.file_audio_left_balloon);
        avh.imageview_audioaction = (ImageView) view.findViewById(R.id.file_audio_left_audioaction);
        avh.seekBar = (SeekBar) view.findViewById(R.id.file_audio_left_sbar);
        avh.pbar = (CircularProgressView) view.findViewById(R.id.file_audio_left_pbar);
        avh.imageView_transferaction = (ImageView) view.findViewById(R.id.file_audio_left_transferaction);
        avh.txtview_time = (TextView) view.findViewById(R.id.file_audio_left_time);
        avh.txtview_start = (TextView) view.findViewById(R.id.file_audio_left_start);
        avh.txtview_duration = (TextView) view.findViewById(R.id.file_audio_left_duration);
        avh.txtview_size = (TextView) view.findViewById(R.id.file_audio_left_size);
        avh.imageview_cross = (ImageView) view.findViewById(R.id.file_audio_left_cross);
        avh.txtview_description = (TextView) view.findViewById(R.id.file_audio_left_description);
        avh.imageview_audioaction.setOnClickListener(avh);
        avh.pbar.setOnClickListener(avh);
        avh.imageView_transferaction.setOnClickListener(avh);
        view.setTag(avh);
        avh.seekBar.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                return false;
            }
        });
        avh.initialize(view);
    }

    /**
     * Left reply holder. Its MessageInfo is created once with the reply type and reused for every
     * row bound to this view.
     */
    private void initializeLeftMessageReplyLayout(View view) {
        MessageReplyViewHolder mrvh = new MessageReplyViewHolder();
        mrvh.messageInfo = new MessageInfo(MessageType.MESSAGE_REPLY);
        mrvh.replyview = view.findViewById(R.id.leftreplymessageview_replyview);
        mrvh.txtview_message = (TextView) view.findViewById(R.id.leftreplymessageview_replymessage);
        mrvh.txtview_time = (TextView) view.findViewById(R.id.leftreplymessageview_replytime);
        mrvh.txtview_pmessage = (TextView) view.findViewById(R.id.leftreplymessageview_message);
        mrvh.txtview_pname = (TextView) view.findViewById(R.id.leftreplymessageview_name);
        mrvh.txtview_ptime = (TextView) view.findViewById(R.id.leftreplymessageview_time);
        mrvh.ackframe = (View) view.findViewById(R.id.leftreplymessageview_ackframe);
        mrvh.imgview_ack = (ImageView) view.findViewById(R.id.leftreplymessageview_ack);
        mrvh.circularProgressView = (CircularProgressView) view.findViewById(R.id.leftreplymessageview_cbar);
        mrvh.setMessageLongClick(view);
        // Clicks on the quoted parent go to onclick_replyview, which bindView prepares by tagging
        // replyview with the MessageInfo.
        mrvh.replyview.setOnClickListener(onclick_replyview);
        mrvh.imgview_ack.setTag(mrvh);
        mrvh.imgview_ack.setOnClickListener(onclick_ack);
        view.setTag(mrvh);
    }

    /**
     * Right reply holder, which adds the status image used for outgoing replies.
     */
    private void initializeRightMessageReplyLayout(View view) {
        MessageReplyViewHolder mrvh = new MessageReplyViewHolder();
        mrvh.messageInfo = new MessageInfo(MessageType.MESSAGE_REPLY);
        mrvh.replyview = view.findViewById(R.id.rightreplymessageview_replyview);
        mrvh.txtview_message = (TextView) view.findViewById(R.id.rightreplymessageview_replymessage);
        mrvh.txtview_time = (TextView) view.findViewById(R.id.rightreplymessageview_replytime);
        mrvh.imgview_status = (ImageView) view.findViewById(R.id.rightreplymessageview_replystatus);
        mrvh.txtview_pmessage = (TextView) view.findViewById(R.id.rightreplymessageview_message);
        mrvh.txtview_pname = (TextView) view.findViewById(R.id.rightreplymessageview_name);
        mrvh.txtview_ptime = (TextView) view.findViewById(R.id.rightreplymessageview_time);
        mrvh.ackframe = (View) view.findViewById(R.id.rightreplymessageview_ackframe);
        mrvh.imgview_ack = (ImageView) view.findViewById(R.id.rightreplymessageview_ack);
        mrvh.circularProgressView = (CircularProgressView) view.findViewById(R.id.rightreplymessageview_cbar);
        mrvh.setMessageLongClick(view);
        mrvh.replyview.setOnClickListener(onclick_replyview);
        view.setTag(mrvh);
        mrvh.imgview_ack.setTag(mrvh);
        mrvh.imgview_ack.setOnClickListener(onclick_ackright);
    }

    /**
     * Left file-reply holder. The quoted-file view receives the shared reply click listener.
     */
    private void initializeLeftFileReplyLayout(View view) {
        FileReplyViewHolder frvh = new FileReplyViewHolder();
        frvh.messageInfo = new MessageInfo(MessageType.FILE_REPLY);
        frvh.additonalView = view.findViewById(R.id.leftfilereplyview_replyview);
        frvh.additonalView.setOnClickListener(onclick_replyview);
        frvh.txtview_message = (TextView) view.findViewById(R.id.leftfilereplyview_replymessage);
        frvh.setMessageLongClick(view);
        frvh.txtview_time = (TextView) view.findViewById(R.id.leftfilereplyview_replytime);
        frvh.txtview_pmessage = (TextView) view.findViewById(R.id.leftfilereplyview_message);
        frvh.txtview_pname = (TextView) view.findViewById(R.id.leftfilereplyview_name);
        frvh.txtview_ptime = (TextView) view.findViewById(R.id.leftfilereplyview_time);
        frvh.imageView_thumb = (ImageView) view.findViewById(R.id.leftfilereplyview_thumb);
        frvh.ackframe = (View) view.findViewById(R.id.leftfilereplyview_ackframe);
        frvh.imgview_ack = (ImageView) view.findViewById(R.id.leftfilereplyview_ack);
        frvh.circularProgressView = (CircularProgressView) view.findViewById(R.id.leftfilereplyview_cbar);
        frvh.imgview_ack.setTag(frvh);
        frvh.imgview_ack.setOnClickListener(onclick_ack);
        view.setTag(frvh);
    }

    /**
     * Right file-reply holder, with a status image for outgoing rows.
     */
    private void initializeRightFileReplyLayout(View view) {
        FileReplyViewHolder frvh = new FileReplyViewHolder();
        frvh.messageInfo = new MessageInfo(MessageType.FILE_REPLY);
        frvh.additonalView = view.findViewById(R.id.rightfilereplyview_replyview);
        frvh.additonalView.setOnClickListener(onclick_replyview);
        frvh.txtview_message = (TextView) view.findViewById(R.id.rightfilereplyview_replymessage);
        frvh.setMessageLongClick(view);
        frvh.txtview_time = (TextView) view.findViewById(R.id.rightfilereplyview_replytime);
        frvh.imageView_status = (ImageView) view.findViewById(R.id.rightfilereplyview_replystatus);
        frvh.txtview_pmessage = (TextView) view.findViewById(R.id.rightfilereplyview_message);
        frvh.txtview_pname = (TextView) view.findViewById(R.id.rightfilereplyview_name);
        frvh.txtview_ptime = (TextView) view.findViewById(R.id.rightfilereplyview_time);
        frvh.imageView_thumb = (ImageView) view.findViewById(R.id.rightfilereplyview_thumb);
        frvh.ackframe = (View) view.findViewById(R.id.rightfilereplyview_ackframe);
        frvh.imgview_ack = (ImageView) view.findViewById(R.id.rightfilereplyview_ack);
        frvh.circularProgressView = (CircularProgressView) view.findViewById(R.id.rightfilereplyview_cbar);
        frvh.imgview_ack.setTag(frvh);
        frvh.imgview_ack.setOnClickListener(onclick_ackright);
        view.setTag(frvh);
    }

    /**
     * Forward holders reuse MessageReplyViewHolder but attach no click listener to the forwarded
     * view.
     */
    private void initializeLeftForwardMessageLayout(View view) {
        MessageReplyViewHolder mrvh = new MessageReplyViewHolder();
        mrvh.messageInfo = new MessageInfo(MessageType.MESSAGE_FORWARD);
        mrvh.replyview = view.findViewById(R.id.leftforwardmessageview_forwardview);
        mrvh.txtview_message = (TextView) view.findViewById(R.id.leftforwardmessageview_message);
        mrvh.txtview_time = (TextView) view.findViewById(R.id.leftforwardmessageview_time);
        mrvh.txtview_pmessage = (TextView) view.findViewById(R.id.leftforwardmessageview_fwmessage);
        mrvh.txtview_pname = (TextView) view.findViewById(R.id.leftforwardmessageview_fwname);
        mrvh.txtview_ptime = (TextView) view.findViewById(R.id.leftforwardmessageview_fwdate);
        mrvh.ackframe = (View) view.findViewById(R.id.leftforwardmessageview_ackframe);
        mrvh.imgview_ack = (ImageView) view.findViewById(R.id.leftforwardmessageview_ack);
        mrvh.circularProgressView = (CircularProgressView) view.findViewById(R.id.leftforwardmessageview_cbar);
        mrvh.imgview_ack.setTag(mrvh);
        mrvh.imgview_ack.setOnClickListener(onclick_ack);
        mrvh.setMessageLongClick(view);
        view.setTag(mrvh);
    }

    /**
     * The right forward holder wires the long click and the tag but sets no ack listener.
     */
    private void initializeRightForwardMessageLayout(View view) {
        MessageReplyViewHolder mrvh = new MessageReplyViewHolder();
        mrvh.messageInfo = new MessageInfo(MessageType.MESSAGE_FORWARD);
        mrvh.replyview = view.findViewById(R.id.rightforwardmessageview_forwardview);
        mrvh.txtview_message = (TextView) view.findViewById(R.id.rightforwardmessageview_message);
        mrvh.txtview_time = (TextView) view.findViewById(R.id.rightforwardmessageview_time);
        mrvh.imgview_status = (ImageView) view.findViewById(R.id.rightforwardmessageview_status);
        mrvh.txtview_pmessage = (TextView) view.findViewById(R.id.rightforwardmessageview_fwmessage);
        mrvh.txtview_pname = (TextView) view.findViewById(R.id.rightforwardmessageview_fwname);
        mrvh.txtview_ptime = (TextView) view.findViewById(R.id.rightforwardmessageview_fwtime);
        mrvh.ackframe = (View) view.findViewById(R.id.rightforwardmessageview_ackframe);
        mrvh.imgview_ack = (ImageView) view.findViewById(R.id.rightforwardmessageview_ack);
        mrvh.circularProgressView = (CircularProgressView) view.findViewById(R.id.rightforwardmessageview_cbar);
        mrvh.setMessageLongClick(view);
        view.setTag(mrvh);
    }

    /**
     * The voice-call holder is only constructed here. bindView reads it back from the view's tag.
     */
    private void initalizeVoiceCallView(View view) {
        new VoiceCallViewHolder(view);
    }

    // number of distinct item view types returned by getItemViewType
    public int getViewTypeCount() {
        // Codes 0 through 16 from getItemViewType make 17. A new code must raise this count, or
        // the list can receive a type outside its range.
        return 17;
    }

    /**
     * Passes the view to VideoConferenceHolder without adding any behaviour.
     */
    private class SingleMessageVideoConference extends VideoConferenceHolder {

        public SingleMessageVideoConference(View view) {
            super(view);
        }
    }

    //header to group the messages by date using here this is viewholder class
    private static class ViewHolder {
        /**
         * Shows the date label of a header row.
         */
        protected TextView textview_message;
        /**
         * Set to the header row's _id on every bind.
         */
        public long position = 0;
    }

}
