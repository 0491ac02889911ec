/*
 * Binds rows of a group chat's message cursor to list item views: plain, multi-part, reply,
 * forward, file, audio, video conference and date header rows. newView picks a layout from the
 * row's messagetype, isyou and isleft columns and attaches a holder as the view's tag. bindView
 * reads the row into per-row fields, then fills that holder, keeping the holder's MessageInfo or
 * fileInfo in step with the row for the click and long-click handlers. getItemViewType sorts rows
 * with the same three columns, so a recycled view always carries the holder class that bindView
 * casts its tag to. Acknowledgement clicks and file transfers share pending state held by app
 * across rebinds.
 */
package adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import audio.SCAudioPlayer;

import chats.Acknowledge;
import chats.Chat;
import chats.FileStatus;
import chats.GroupChat;
import chats.MessageInfo;
import chats.MessageMode;
import chats.MessageStatus;
import chats.MessageType;

import com.makeramen.roundedimageview.RoundedImageView;

import database.messengermodel.Message;

import general.FileType;
import general.RTLUtils;
import general.Util;
import general.ViewType;

import java.io.File;

import srp.livehelp.R;

import xmpp.filetransfer.FileTransferMonitor;

/**
 * Rows with isyou set get left-hand layouts that carry a sender name and avatar. Other rows get
 * right-hand layouts that carry a delivery status icon.
 */
public class GroupMessageAdapter extends MessageHistoryAdapter
{
	/**
	 * nType is set in newView and bType in bindView, so each method keeps its own copy of the
	 * row's message type.
	 */
	private MessageType nType,bType;
	private MessageMode msgmode;

	private GroupChat groupChat=null;

	/**
	 * Per-row scratch values filled at the start of bindView and read by setMessages during the
	 * same call. The string fields are nulled again at the end of bindView, so they hold nothing
	 * between rows.
	 */
	private String msg=null,title=null,messageid=null,filesize,filepath;
	private short msgstatus,filestatus;
	private boolean isyou=false,buzz,isleft,isshowtitle;
	private long time = 0;
	/**
	 * start_pos is reset to 0 before use; lenmsg is the length of msg and is the end index for the
	 * whole-message spans.
	 */
	private int start_pos = 0,lenmsg;
	/**
	 * Pixel sizes read from dimension resources and truncated to short. value_5 is used for
	 * paddings and margins on views built in code.
	 */
	private short value_5,value_80;

	/**
	 * Ids for the sender-name and avatar views created in code, so RelativeLayout rules such as
	 * BELOW and RIGHT_OF can refer to them.
	 */
	private final int ID_SENDER_NAME = R.id.id_4;
	private final int ID_AVATAR = R.id.id_5;
	/**
	 * Substrings that bindView looks for in the text of a left-style system row to choose its
	 * look.
	 */
	private final String ASSIGNED = "assigned";
	private final String THE_CHAT = "the chat";

	// Acknowledges a message, or shows the users who already acknowledged it
	private View.OnClickListener onclick_ack = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			// The clicked view's tag must be a GroupMessageViewHolder, as set in
			// initializeGroupMessageLayout.
			GroupMessageViewHolder holder = (GroupMessageViewHolder) view.getTag();
			MessageInfo messageInfo = holder.messageInfo;
			// ACKNOWLEDGE means the message still waits for this user's acknowledgement; any other
			// value opens the list of users who already acknowledged it.
			if(messageInfo.getAcknowledge() == Acknowledge.ACKNOWLEDGE)
			{
				// The message id is recorded as pending before sending. bindView checks
				// app.isContainsAcknowledgedRequest, so a view rebound while the request is
				// pending keeps showing the spinner.
				app.addToAcknowledgedRequest(messageInfo.getMessageid());
				holder.circularProgressView.startAnimation();
				holder.circularProgressView.setVisibility(View.VISIBLE);
				view.setVisibility(View.INVISIBLE);
				// When sendAcknowledged returns false, each step above is undone: the pending id
				// is removed, the spinner stops and hides, and the button shows again so the user
				// can retry.
				if(!chat.sendAcknowledged(messageInfo.getMessageid()))
				{
					app.removeAcknowledgedRequest(messageInfo.getMessageid());
					holder.circularProgressView.stopAnimation();
					holder.circularProgressView.setVisibility(View.GONE);
					view.setVisibility(View.VISIBLE);
				}
			}
			else
				chatCallback.showAcknowledgedUsers(messageInfo.getMessageid(), view);
		}
	};


	/**
	 * Reads the pixel sizes once here so that newView and the layout builders don't query
	 * resources for every row.
	 */
	public GroupMessageAdapter(Context context, Cursor c, boolean autoRequery)
	{
		super(context, c, autoRequery);

		value_5 = (short)resources.getDimension (R.dimen.value_5);
		value_80 = (short)resources.getDimension (R.dimen.value_80);
	}
	/**
	 * Keeps a GroupChat-typed reference to the same chat. The chat passed in must be a GroupChat
	 * or the cast throws, and it must be set before rows are bound because names, colours and user
	 * ids are looked up through groupChat.
	 */
	@Override
	public void setChat(Chat chat)
	{
		super.setChat(chat);
		groupChat = (GroupChat) chat;
	}

	/**
	 * Maps a row to one of 16 view types (0 to 15) from its messagetype, isyou and isleft columns.
	 * Each type must match one layout and holder class from newView, because list recycling hands
	 * bindView a view of the same type and bindView casts the view's tag. Example: messagetype 0,
	 * isyou 1, isleft 0 gives 2; messagetype 1, isyou 0 gives 4.
	 */
	private short getItemViewType(Cursor cursor)
	{
		short id = cursor.getShort(cursor.getColumnIndex("messagetype"));
		switch (id)
		{
			// For messagetype 0 there are three types. isyou without isleft gives 2, isyou with
			// isleft gives 3, and a row without isyou gives 1 whatever isleft holds.
			case 0:
				boolean you = isYou(cursor);
				if (you && !isLeft(cursor))
				{
					id = 2;
				}
				else if (you && isLeft(cursor))
				{
					id = 3;
				} else
				{
					id = 1;
				}
				break;

			case 1:
				if (isYou(cursor))
				{
					id = 6;
				}
				else
				{
					id = 4;
				}
				break;

			// A header row always gets type 0, whoever sent it.
			case 2:
				id = 0;
				//header
				break;
			case 4:

				if (isYou(cursor))
				{
					id = 7;
				}
				else
				{
					id = 5;
				}
				break;
			case 5:
				if (isYou(cursor))
				{
					id = 8;
				}
				else
				{
					id = 9;
				}
				break;
			case 6:
				if (isYou(cursor))
				{
					id = 10;
				}
				else
				{
					id = 11;
				}
				break;
			case 7:
				if (isYou(cursor))
				{
					id = 12;
				}
				else
				{
					id = 13;
				}
				break;
			case 9:
				if (isYou(cursor))
				{
					id = 14;
				}
				else
				{
					id = 15;
				}
				break;
			// Any messagetype not listed keeps its raw value as the view type, so it must stay
			// below getViewTypeCount.
			default:
				break;
		}

		return id;
	}
	/**
	 * Any nonzero value in the isyou column counts as true.
	 */
	private boolean isYou(Cursor cursor)
	{
		if (cursor.getShort(cursor.getColumnIndex("isyou")) == 0)
			return false;
		else
			return true;
	}
	/**
	 * Any nonzero value in the isleft column counts as true.
	 */
	private boolean isLeft(Cursor cursor)
	{
		if (cursor.getShort(cursor.getColumnIndex("isleft")) == 0)
			return false;
		else
			return true;
	}
	/**
	 * getItem returns the adapter's cursor moved to position, so the private overload reads that
	 * row's columns.
	 */
	@Override
	public int getItemViewType(int position)
	{
		Cursor cur = (Cursor) getItem(position);
		return getItemViewType(cur);
	}
	@Override
	public int getViewTypeCount()
	{
		// Must cover every value getItemViewType can return, which is 0 to 15 for the mapped
		// cases.
		return 16;
	}
	/**
	 * Reads the shared columns once, formats the time, then branches on the message type to fill
	 * the holder that newView attached. Each branch writes the row into its holder's MessageInfo
	 * or fileInfo, and editing is allowed only for a row that is the chat's current messageInfo
	 * and is not isyou. At the end, replyMessageHighlight runs for the row's position and the
	 * scratch strings are cleared.
	 */
	@Override
	public void bindView(View view, Context context, Cursor cursor)
	{
		title  = cursor.getString(cursor.getColumnIndex("title"));
		bType = MessageType.fromValue(cursor.getShort(cursor.getColumnIndex("messagetype")));
		msg = cursor.getString(cursor.getColumnIndex("message"));
		messageid = cursor.getString(cursor.getColumnIndex("messageid"));
		time = cursor.getLong(cursor.getColumnIndex("time"));
		isyou =  cursor.getShort(cursor.getColumnIndex("isyou"))!=0;
		msgmode = MessageMode.fromShortValue(cursor.getShort(cursor.getColumnIndex("mode")));
		isshowtitle =  cursor.getShort(cursor.getColumnIndex("showtitle"))!=0;
		buzz =  cursor.getShort(cursor.getColumnIndex("buzz"))!=0;
		isleft =  cursor.getShort(cursor.getColumnIndex("isleft"))!=0;
		msgstatus = cursor.getShort(cursor.getColumnIndex("status"));
		// The message column must not be null here, because its length sets the end of every
		// whole-message span below.
		lenmsg = msg.length();
		Acknowledge acknowledge = Acknowledge.ackfromValue(cursor.getShort(cursor.getColumnIndex("ack")));
		// format_time is the time of day shown in the bubble. str_dformat is the date string used
		// for headers and for the per-position headers map.
		calendar.setTimeInMillis(time);
		format_time = format.format(calendar.getTime());
		str_dformat = dformat.format(time);

		// The first row of the cursor always shows the sender's title, since no earlier row in the
		// list shows it.
		if (cursor.isFirst())
			isshowtitle = true;

		// Header rows show only a date. holder.position holds the row's _id, not the list
		// position.
		if(bType == MessageType.HEADER)
		{
			spn_msg = new SpannableStringBuilder ();
			ViewHolder holder=(ViewHolder)view.getTag();
			holder.position=cursor.getLong(cursor.getColumnIndex("_id"));

			// A date equal to today's or yesterday's formatted string is replaced by the TODAY or
			// YESTERDAY label. Any other date is shown as formatted.
			if(str_dformat.equals(str_today))
				str_dformat =TODAY;
			else if(str_dformat.equals(str_yesterday) )
				str_dformat =YESTERDAY;

			spn_msg.append(str_dformat);
			spn_msg.setSpan(spn_bgclr, 0, str_dformat.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			holder.txtview_message.setText (spn_msg);
			clearSpan();
		}
		else if(bType ==MessageType.MESSAGE_VIDEO_CONFERENCE)
		{
			// Video conference rows fill MessageInfo before holder.bind so the holder can draw
			// from it, then validateMessageEditable decides whether the row can be edited.
			spn_msg = new SpannableStringBuilder();
			GroupMessageVideoConference holder=(GroupMessageVideoConference)view.getTag();
			holder.setformatedTime(format_time);
			MessageInfo messageInfo = holder.messageInfo;
			messageInfo.setName(title);
			messageInfo.setMessage(msg);
			messageInfo.setIsYou(isyou);
			messageInfo.setTime(time);
			messageInfo.setMessageMode(msgmode);
			messageInfo.setMessageStatus(MessageStatus.messageStatusFromValue(msgstatus));
			messageInfo.setId(cursor.getLong(cursor.getColumnIndex("_id")));
			messageInfo.fileid = cursor.getString(cursor.getColumnIndex("fileid"));
			messageInfo.setMessageid(messageid);
			holder.bind();
			validateMessageEditable(messageInfo);
		}
		else if(bType ==MessageType.MESSAGE) {
			// Records the row's date string under its cursor position in headers. Each non-header
			// branch does this.
			headers.put(cursor.getPosition(), str_dformat);
			spn_msg = new SpannableStringBuilder ();

			// A row with both isleft and isyou uses the plain centered ViewHolder from newView,
			// which has no time, status or acknowledgement views.
			if(isleft && isyou)
			{
				ViewHolder holder=(ViewHolder)view.getTag();
				holder.position=cursor.getLong(cursor.getColumnIndex("_id"));

				// Text containing "assigned" gets the task background and white text at the
				// personal-message size.
				if(msg.contains(ASSIGNED))
				{
					holder.view_content.setBackgroundResource(R.drawable.taskassigned);
					spn_msg.append(msg);
					spn_msg.setSpan(new ForegroundColorSpan(0xffffffff),
							0, msg.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					spn_msg.setSpan(userformat.spn_personalmsg_size, 0, msg.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					holder.txtview_message.setText(spn_msg);
				}
				else if(msg.contains(THE_CHAT))
				{
					// Text containing "the chat" gets no background and the personal-message
					// colour. The "assigned" test runs first, so text holding both substrings
					// takes the branch above.
					holder.view_content.setBackgroundResource(0);
					spn_msg.append(msg);
					spn_msg.setSpan(userformat.fgcspn_persnalmsg, 0, msg.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					spn_msg.setSpan(userformat.spn_personalmsg_size, 0, msg.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					holder.txtview_message.setText(spn_msg);
				}
				else
				{
					holder.view_content.setBackgroundResource(R.drawable.taskassigned);

					// Any other text is shown as a status change. For example, title "Sam", msg
					// "done" and time "10:15" give "Sam changed the status done 10:15", all in
					// white.
					String str = title + " changed the status "+msg+" "+format_time;
					spn_msg.append(str);
					spn_msg.setSpan(new ForegroundColorSpan(0xffffffff),
							0, str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					spn_msg.setSpan(userformat.spn_personalmsg_size, 0, str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					holder.txtview_message.setText (spn_msg);
				}
			}
			else
			{
				// For the plain message branches below, the spans start at the first character.
				start_pos = 0;

				if(isyou)
				{
					GroupMessageViewHolder holder=(GroupMessageViewHolder)view.getTag();
					holder.position=cursor.getLong(cursor.getColumnIndex("_id"));

					// The messageids column may be null; an empty string is passed in that case.
					// setMessages renders the text from msg.
					String messageids = cursor.getString(cursor.getColumnIndex("messageids"));
					if(messageids!=null)
					{
						setMessages(view,holder,messageids,acknowledge,isshowtitle);
					}
					else {
                        setMessages(view, holder, "", acknowledge, isshowtitle);
					}

				}
				else
				{
					// Rows without isyou use the right-hand MessageViewHolder from
					// initializeRightMessageLayout.
					MessageViewHolder holder=(MessageViewHolder)view.getTag();
					holder.position=cursor.getLong(cursor.getColumnIndex("_id"));

					// The text is cleared first because the styled text is added with append, and
					// a recycled view would otherwise keep the previous row's text in front.
					holder.txtview_message.setText ("");

					spn_msg.append(msg);

					// Removed messages show in the removed colour and italic with no status icon.
					// This check comes before buzz, so a removed buzz is not shown in red.
					if(msgmode == MessageMode.REMOVED )
					{
						holder.imgview_status.setImageBitmap (null);
						spn_msg.setSpan(new ForegroundColorSpan(color_removedmsg), 0, lenmsg, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						spn_msg.setSpan(new StyleSpan(Typeface.ITALIC), 0, lenmsg, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
					else
					{
						if(buzz)
						{
							holder.imgview_status.setImageBitmap (null);
							spn_msg.setSpan(clrspn_red, start_pos, lenmsg, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						}
						else
						{
							// DELIVERD and DISPLAYED both show the DELIVERD_TO_SERVER icon; every
							// other status shows its own icon.
							if(msgstatus != MessageStatus.DELIVERD.ordinal() && msgstatus != MessageStatus.DISPLAYED.ordinal())
								holder.imgview_status.setImageBitmap (bitmapFromStatus(msgstatus));
							else
								holder.imgview_status.setImageBitmap (bitmapFromStatus((short) MessageStatus.DELIVERD_TO_SERVER.ordinal()));

							// With an active search, spn_msg is replaced by a new builder from
							// Util.highlightbackground, so the black colour span is not applied to
							// that text.
							if(searchString.isEmpty ())
								spn_msg.setSpan(colorspan_black, start_pos, lenmsg, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
							else
								spn_msg = Util.highlightbackground(msg, searchString,txtReadableColorCode);
						}

					}
					// Smileys and links are applied after the colour or highlight spans, and
					// before the text reaches the view.
					applySmiles();
					setLinks(spn_msg);
					holder.txtview_message.append (spn_msg);

					holder.txtview_time.setText (format_time);

					changeDirection(holder.timeContainer,holder.txtview_message,msg);

					// Acknowledge.NONE hides the whole acknowledgement frame. Otherwise a pending
					// request shows the spinner, and if none is pending the button shows the
					// ACKNOWLEDGE or the already-acknowledged image.
					if(acknowledge == Acknowledge.NONE)
						holder.ackframe.setVisibility(View.GONE);
					else
					{
						holder.ackframe.setVisibility(View.VISIBLE);
						if(app.isContainsAcknowledgedRequest(messageid))
						{
							holder.imgview_ack.setVisibility(View.GONE);
							holder.circularProgressView.setVisibility(View.VISIBLE);
							holder.circularProgressView.startAnimation();
						}
						else
						{
							holder.circularProgressView.stopAnimation();
							holder.circularProgressView.setVisibility(View.GONE);
							holder.imgview_ack.setVisibility(View.VISIBLE);
							if(acknowledge == Acknowledge.ACKNOWLEDGE)
								holder.imgview_ack.setImageBitmap(bmp_acknowledge_right);
							else
								holder.imgview_ack.setImageBitmap(bmp_acknowledged_right);
						}
					}

					// MessageInfo is filled after holder.bind has been called on it. The editable
					// flag and message id are set after bind.
					MessageInfo messageInfo = holder.messageInfo;
					messageInfo.setName(title);
					messageInfo.setMessage(msg);
					messageInfo.setMessageStatus(MessageStatus.messageStatusFromValue(msgstatus));
					messageInfo.setIsYou(isyou);
					messageInfo.setTime(time);
					messageInfo.setIsFile(false);
					messageInfo.setMessageMode(msgmode);
					messageInfo.setBuzz(buzz);
					messageInfo.setId(holder.position);
					holder.bind();

					// Only the row whose _id equals the chat's current messageInfo id, and that is
					// not isyou, is marked editable.
					if(chat.messageInfo.getId() == holder.position && !isyou)
						messageInfo.setIsEditable(true);
					else
						messageInfo.setIsEditable(false);

					messageInfo.setMessageid(messageid);


				}
			}
			clearSpan();
		}
		else if(bType == MessageType.MESSAGE_REPLY || bType ==MessageType.MESSAGE_FORWARD)
		{
			// Reply and forward rows share MessageReplyViewHolder. Forward layouts set no
			// replyview, ackframe or avatar, so the reply-only steps below are guarded by the type
			// check.
			headers.put(cursor.getPosition(), str_dformat);
			MessageReplyViewHolder holder=(MessageReplyViewHolder)view.getTag();
			holder.position=cursor.getLong(cursor.getColumnIndex("_id"));
			holder.messageInfo.setId(holder.position);

			// Stores the whole row as a Message on the holder.
			holder.message = new Message(cursor);
			holder.txtview_message.setText ("");

			// isyou rows show the sender's name in that sender's group colour and, when the layout
			// has one, the sender's avatar. Other rows show the delivery status icon instead.
			if(isyou)
			{
				holder.txtview_sendername.setText (title);
				holder.txtview_sendername.setTextColor(((GroupChat)chat).getColors(title));
				if(holder.imgview_avatar!=null)
					holder.imgview_avatar.setImageBitmap(app.getAvatar(groupChat.getUserid(title)));
			}
			else
			{
				holder.imgview_status.setImageBitmap (bitmapFromStatus(msgstatus));
			}

			spn_msg = new SpannableStringBuilder();
			spn_msg.append(msg);

			// Removed rows take the removed colour and italic. Otherwise buzz takes red, and only
			// then does search highlighting or black apply.
			if(msgmode == MessageMode.REMOVED )
			{
				spn_msg.setSpan(new ForegroundColorSpan(color_removedmsg), 0, lenmsg, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				spn_msg.setSpan(new StyleSpan(Typeface.ITALIC), 0, lenmsg, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			else
			{

				if(buzz)
				{
					spn_msg.setSpan(clrspn_red, 0, lenmsg, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				else
				{
					if(searchString.isEmpty ())
						spn_msg.setSpan(colorspan_black, 0, lenmsg, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					else
						spn_msg = Util.highlightbackground(msg, searchString, txtReadableColorCode);
				}
			}

			// For a removed reply, the quoted part is hidden and the status icon is cleared on
			// right-hand rows, so nothing of the removed content stays visible.
			if(bType == MessageType.MESSAGE_REPLY)
			{
				if(msgmode ==MessageMode.REMOVED)
				{


					if(!isyou)
						holder.imgview_status.setImageBitmap(null);

					holder.replyview.setVisibility (View.GONE);
				}
				else
					holder.replyview.setVisibility (View.VISIBLE);
				holder.bind();
			}
			applySmiles();
			setLinks(spn_msg);
			holder.txtview_message.append (spn_msg);

			// The time text is trimmed here but not in the plain message branch.
			holder.txtview_time.setText (format_time.trim());

			// The quoted parent message comes from the parentmessage, parenttitle, pid and
			// parenttime columns of the same cursor row.
			String message =  cursor.getString(cursor.getColumnIndex("parentmessage"));
			String name =  cursor.getString(cursor.getColumnIndex("parenttitle"));
			String parentid =  cursor.getString(cursor.getColumnIndex("pid"));
			long date =  cursor.getLong(cursor.getColumnIndex("parenttime"));

			// Reply layouts tag replyview with MessageInfo so its click handler can find the
			// message; forward layouts have no replyview.
			if(bType == MessageType.MESSAGE_REPLY)
				holder.replyview.setTag (holder.messageInfo);

			// spn_msg is rebuilt for the quoted text, which gets the black colour and smileys but
			// no links or search highlighting.
			spn_msg = new SpannableStringBuilder();
			spn_msg.append(message);
			spn_msg.setSpan(colorspan_black, 0, message.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			applySmiles();
			holder.txtview_pmessage.setText (spn_msg);
			holder.txtview_pname.setText (name);
			holder.txtview_ptime.setText (format.format(date));

			MessageInfo messageInfo = holder.messageInfo;
			messageInfo.setName(title);
			messageInfo.setMessage(msg);
			messageInfo.setMessageStatus(MessageStatus.messageStatusFromValue(msgstatus));
			messageInfo.setIsYou(isyou);
			messageInfo.setTime(time);
			messageInfo.setMessageMode(msgmode);
			messageInfo.setAcknowledge(acknowledge);

			if(chat.messageInfo.getId() == holder.position && !isyou)
				messageInfo.setIsEditable(true);
			else
				messageInfo.setIsEditable(false);

			messageInfo.setMessageid(messageid);
			messageInfo.setMessageid2(messageid);
			messageInfo.setIsFile(false);
			messageInfo.setpMessageid(parentid);
			messageInfo.setpMessage(message);
			messageInfo.setpName(name);
			messageInfo.setpTime(date);

		}
		else if(bType== MessageType.FILE_REPLY)
		{
			headers.put(cursor.getPosition(), str_dformat);
            // The file reply holder is the base adapter's FileReplyViewHolder. On left-hand rows
            // it has an avatar from initlaizeLeftFileReplyLayout, and that avatar is set here
            // without a null check.
            FileReplyViewHolder holder = (FileReplyViewHolder) view.getTag();
			holder.position=cursor.getLong(cursor.getColumnIndex("_id"));
			holder.message = new Message(cursor);
			holder.txtview_message.setText ("");


			if(isyou)
			{
				holder.txtview_sendername.setText (title);
				holder.txtview_sendername.setTextColor(((GroupChat)chat).getColors(title));
				holder.imgview_avatar.setImageBitmap(app.getAvatar(groupChat.getUserid(title)));
			}
			else
			{
				holder.imageView_status.setImageBitmap(bitmapFromStatus(msgstatus));
			}

			spn_msg = new SpannableStringBuilder();
			spn_msg.append(msg);

			if(msgmode == MessageMode.REMOVED )
			{
				// For a removed file reply, the quoted file part is hidden as well as the text
				// being greyed.
				holder.additonalView.setVisibility (View.GONE);
				spn_msg.setSpan(new ForegroundColorSpan(color_removedmsg), 0, lenmsg, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				spn_msg.setSpan(new StyleSpan(Typeface.ITALIC), 0, lenmsg, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			else
			{
				holder.additonalView.setVisibility (View.VISIBLE);
				if(buzz)
				{
					spn_msg.setSpan(clrspn_red, 0, lenmsg, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				else
				{
					if(searchString.isEmpty ())
						spn_msg.setSpan(colorspan_black, 0, lenmsg, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					else
						spn_msg = Util.highlightbackground(msg, searchString,txtReadableColorCode);
				}
			}

			applySmiles();
			setLinks(spn_msg);
			holder.txtview_message.append (spn_msg);

			holder.txtview_time.setText (format_time.trim());

			String message = cursor.getString(cursor.getColumnIndex("parentmessage"));
			String name = cursor.getString(cursor.getColumnIndex("parenttitle"));
			String parentid = cursor.getString(cursor.getColumnIndex("pid"));
			long date = cursor.getLong(cursor.getColumnIndex("parenttime"));

			// The parent message is treated as a file path and its file name is shown. If
			// fileNameFromPath throws, a type description built from the same text is shown
			// instead.
			try
			{
				holder.txtview_pmessage.setText(FileType.fileNameFromPath(message));
			}
			catch (Exception e)
			{
				holder.txtview_pmessage.setText(FileType.typeString(app, message));
			}
			holder.txtview_pname.setText (name);
			holder.txtview_ptime.setText (format.format(date));
			// The thumbnail for the quoted file is built from the parent message text.
			setFileReplyThumb(holder, message);

			MessageInfo messageInfo = holder.messageInfo;
			messageInfo.setName(title);
			messageInfo.setMessage(msg);
			messageInfo.setMessageStatus(MessageStatus.messageStatusFromValue(msgstatus));
			messageInfo.setIsYou(isyou);
			messageInfo.setTime(time);
			messageInfo.setMessageMode(msgmode);
			messageInfo.setAcknowledge(acknowledge);

			if(chat.messageInfo.getId() == holder.position && !isyou)
				messageInfo.setIsEditable(true);
			else
				messageInfo.setIsEditable(false);

			messageInfo.setMessageid(messageid);
			messageInfo.setMessageid2(messageid);
			messageInfo.setIsFile(false);
			messageInfo.setpMessageid(parentid);
			messageInfo.setpMessage(message);
			messageInfo.setpName(name);
			messageInfo.setpTime(date);
			holder.bind();
		}
		else if(bType == MessageType.AUDIO)
		{
			headers.put(cursor.getPosition(), str_dformat);

			// File rows also carry filesize, filestatus and filepath. File reads filepath as a
			// path, so a null path column would throw here.
			filesize = cursor.getString(cursor.getColumnIndex("filesize"));
			filestatus =  cursor.getShort(cursor.getColumnIndex("filestatus"));
			filepath = cursor.getString(cursor.getColumnIndex("filepath"));

			GroupAudioViewHolder holder = (GroupAudioViewHolder)view.getTag();
			holder.position=cursor.getLong(cursor.getColumnIndex("_id"));
			holder.fileInfo.file = new File(filepath);
			// The message id doubles as the file's hash, and it is the key used for
			// app.filetransfers and download requests below.
			holder.fileInfo.hash = messageid;
			holder.fileInfo.filename = msg;
			holder.fileInfo.filepath = filepath;
			// download follows isyou, so rows from other members are marked as downloads.
			holder.fileInfo.download = isyou;
			holder.fileInfo.rowid = holder.position;
			holder.fileInfo.fileSize = filesize;
			holder.fileInfo.date = time;
			holder.you = isyou;

			holder.fileInfo.setName (title);
			holder.fileInfo.setIsYou(isyou);
			// The audio id is the row time as a decimal string, for example 123456 becomes
			// "123456". It keys the player cache in app.file_audios.
			holder.audioid = time+"";

			holder.fileInfo.rid =  cursor.getString(cursor.getColumnIndex("pid"));
			holder.fileInfo.fileid =  cursor.getString(cursor.getColumnIndex("fileid"));
			holder.fileInfo.forwardhash =  cursor.getString(cursor.getColumnIndex("filehash"));
			holder.fileInfo.parentkey = cursor.getString(cursor.getColumnIndex("parentkey"));

			// bindView on the holder runs after fileInfo is filled, because the group holder reads
			// the sender name from fileInfo.
			holder.bindView(cursor);
			if(chat.messageInfo.getId() == holder.position && !holder.you)
				holder.fileInfo.setIsEditable(true);
			else
				holder.fileInfo.setIsEditable(false);
			holder.initializefileTransferType();

			if(!isyou)
				holder.imageView_status.setImageBitmap (bitmapFromStatus(msgstatus));

            holder.txtview_time.setText(format_time.trim());
            holder.txtview_size.setText(filesize);

			// Successful transfers with a non-empty local file get a playable view. If the file is
			// missing or empty, the row shows as active when a download was already requested and
			// inactive otherwise.
			if(filestatus==FileStatus.Successful.ordinal())
			{
				if(holder.fileInfo.file.exists () && holder.fileInfo.file.length()!=0)
				{
					final SCAudioPlayer audioplayer;
					holder.showAudioAction();
					// One SCAudioPlayer is kept per audio id across rebinds. A recycled view
					// attaches itself to the cached player so playback state follows the row, not
					// the view.
					if(app.file_audios.containsKey (holder.audioid))
						audioplayer = (SCAudioPlayer) app.file_audios.get(holder.audioid);
					else
					{
						audioplayer = new SCAudioPlayer(app,filepath,holder.position,holder.audioid);
						app.file_audios.put(holder.audioid, audioplayer);
					}
					audioplayer.setAudioViewHolder(holder);
				}
				else
				{
					if(app.isDownloadRequested (messageid))
						holder.activate();
					else
						holder.deactivate();
				}
			}
			else if(filestatus != FileStatus.Canceled.ordinal() &&  filestatus != FileStatus.Local.ordinal())
			{
				// Transfer pending or in progress
				holder.activate();
				if(!isyou)
					holder.imageView_status.setImageBitmap(null);

				short percent=0;
				// The transfer map is read under its own lock. A running transfer gets this holder
				// as its progress target and gives its current percent; with no transfer, the bar
				// starts at 0.
				synchronized (app.filetransfers)
				{
					if(app.filetransfers.containsKey (messageid))
					{
						FileTransferMonitor filetransfermonitor = app.filetransfers.get(messageid);
						filetransfermonitor.setFileViewHolder(holder);
						percent =(short) filetransfermonitor.getProgress();
					}
				}

				// Waiting transfers show an indefinite bar. Other in-progress states show the
				// actual percent.
				if(filestatus == FileStatus.Waiting.ordinal())
					holder.pbar.setIndefinite(true);
				else
				{
					holder.pbar.setIndefinite(false);
					holder.pbar.setActualProgress(percent);
				}
			}
			else
			{
				// Canceled and Local rows show the holder's default action.
				holder.action();
			}
		}
		else
		{
			headers.put(cursor.getPosition(), str_dformat);
			// Image and other files follow the audio path, except that a thumbnail is set in every
			// status case and a finished file hides the download container.
			filesize = cursor.getString(cursor.getColumnIndex("filesize"));
			filestatus =  cursor.getShort(cursor.getColumnIndex("filestatus"));
			filepath = cursor.getString(cursor.getColumnIndex("filepath"));

			GroupFileViewHolder holder = (GroupFileViewHolder)view.getTag();
			holder.position=cursor.getLong(cursor.getColumnIndex("_id"));
			holder.fileInfo.file = new File(filepath);
			holder.fileInfo.hash = messageid;
			holder.fileInfo.filename = msg;
			holder.fileInfo.filepath = filepath;
			holder.fileInfo.download = isyou;
			holder.fileInfo.rowid = holder.position;
			holder.fileInfo.fileSize = filesize;
			holder.fileInfo.date = time;
			holder.you = isyou;

			holder.fileInfo.setName (title);
			holder.fileInfo.setIsYou(isyou);

			holder.fileInfo.rid =  cursor.getString(cursor.getColumnIndex("pid"));
			holder.fileInfo.fileid =  cursor.getString(cursor.getColumnIndex("fileid"));
			holder.fileInfo.forwardhash =  cursor.getString(cursor.getColumnIndex("filehash"));
			holder.fileInfo.parentkey = cursor.getString(cursor.getColumnIndex("parentkey"));

			holder.bindView(cursor);
			if(chat.messageInfo.getId() == holder.position && !holder.you)
				holder.fileInfo.setIsEditable(true);
			else
				holder.fileInfo.setIsEditable(false);
			holder.initializefileTransferType();

            holder.txtview_time.setText(format_time.trim());
            holder.txtview_size.setText(filesize);

			if(!isyou)
				holder.imgview_status.setImageBitmap (bitmapFromStatus(msgstatus));

			if(filestatus==FileStatus.Successful.ordinal())
			{
				if(holder.fileInfo.file.exists () && holder.fileInfo.file.length()!=0)
					holder.hideDRContainer ();
				else
				{
					if(app.isDownloadRequested (messageid))
						holder.activate();
					else
						holder.deactivate();
				}
				setThumbImage(holder,filepath);
			}
			else if(filestatus != FileStatus.Canceled.ordinal() &&  filestatus != FileStatus.Local.ordinal())
			{
				holder.activate();
				setThumbImage(holder,filepath);

				if (!isyou)
					holder.imgview_status.setImageBitmap(null);

				short percent = 0;
				synchronized (app.filetransfers)
				{
					if (app.filetransfers.containsKey(messageid))
					{
						FileTransferMonitor filetransfermonitor = app.filetransfers.get(messageid);
						filetransfermonitor.setFileViewHolder(holder);
						percent = (short) filetransfermonitor.getProgress();
					}
				}

				if (filestatus == FileStatus.Waiting.ordinal())
					holder.pbar.setIndefinite(true);
				else
				{
					holder.pbar.setIndefinite(false);
					holder.pbar.setActualProgress(percent);
				}
			}
			else
			{
				holder.action();
				setThumbImage(holder,filepath);
			}
		}
		// Runs for every row type after its branch, so highlighting is re-applied to recycled
		// views.
		replyMessageHighlight(view,cursor.getPosition());
		// Clearing the per-row strings stops the next row from reading a stale value if its branch
		// skips a field.
		str_dformat = null;
		title=null;msg=null;messageid=null;spn_msg=null;
	}

	/**
	 * Inflates a layout and attaches the matching holder as the view's tag, chosen by the same
	 * messagetype, isyou and isleft columns that getItemViewType uses. A row type not matched
	 * below returns null.
	 */
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent)
	{
		View view =null;

		nType = MessageType.fromValue(cursor.getShort(cursor.getColumnIndex("messagetype")));
		boolean isyou = isYou(cursor);
		boolean isleft = isLeft(cursor);

		// isyou rows that have not left use the multi-part group bubble with a name, avatar and
		// acknowledgement.
		if(nType == MessageType.MESSAGE && isyou && !isleft)
		{
			view = inflater.inflate(R.layout.multiplemessageview, parent,false);
			initializeGroupMessageLayout(view);
		}
		else if(nType == MessageType.MESSAGE && isyou && isleft)
		{
			// A row with both isyou and isleft builds a centered bubble with no background. Its
			// placeholder text is replaced in bindView.
			ViewHolder holder =new ViewHolder();
			view = inflater.inflate(R.layout .layout_chatmessage, parent,false);
			view.setPadding (value_5,value_5,value_5, value_5);
			RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams (ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			param.addRule(RelativeLayout.CENTER_IN_PARENT);
			View v = view.findViewById(R.id.layout_chatmessage_conenteview);
			v.setLayoutParams (param);
			v.setBackgroundResource(0);
			holder.view_content = v;
			holder.txtview_message = view.findViewById(R.id.layout_chatmessage_message);
			holder.txtview_message.setTextColor  (color_left);
			holder.txtview_message.setText  ("is left");
			view.setTag (holder);
		}
		else if(nType == MessageType.MESSAGE && !isyou)
		{
			view =inflater.inflate(R.layout.rightmessageview, parent,false);
			initializeRightMessageLayout(view);
		}
		else if(nType == MessageType.AUDIO)
		{
			// For file type rows, isyou is compared with 1, so only the value 1 selects the
			// left-hand layout here.
			if(cursor.getShort (cursor.getColumnIndex("isyou"))==1)
			{
				view =inflater.inflate(R.layout.file_audio_left, parent,false);
				initializeLeftAudioLayout(view);
			}
			else
			{
				view =inflater.inflate(R.layout.file_audio_right,parent,false);
				initializeRightAudioLayout(view);
			}
		}
		else if(nType == MessageType.HEADER)
		{
			ViewHolder holder =new ViewHolder();
			view = inflater.inflate(R.layout .header, parent,false);
			holder.txtview_message = view.findViewById(R.id.header_txtview);
			view.setTag (holder);
		}
		else if(nType == MessageType.FILE)
		{
			if(cursor.getShort (cursor.getColumnIndex("isyou"))==1)
			{
				view =inflater.inflate(R.layout.file_image_left, parent,false);
				initializeLeftFileLayout(view);
			}
			else
			{
				view =inflater.inflate(R.layout.file_image_right, parent,false);
				initializeRightFileLayout(view);
			}
		}
		else if(nType == MessageType.MESSAGE_REPLY)
		{
			if(cursor.getShort (cursor.getColumnIndex("isyou"))==1)
			{
				view =inflater.inflate(R.layout.leftreplygroupmessageview, parent,false);
				initializeLeftMessageReplyLayout(view);
			}
			else
			{
				view =inflater.inflate(R.layout.rightreplymessageview, parent,false);
				initializeRightMessageReplyLayout(view);
			}
		}
		else if(nType == MessageType.FILE_REPLY)
		{
			if(cursor.getShort (cursor.getColumnIndex("isyou"))==1)
			{
				view =inflater.inflate(R.layout.leftfilereplygroupview, parent,false);
				initlaizeLeftFileReplyLayout(view);
			}
			else
			{
				view =inflater.inflate(R.layout.rightfilereplyview, parent,false);
				initializeRightFileReplyLayout(view);
			}
		}
		else if(nType == MessageType.MESSAGE_FORWARD)
		{
			if(cursor.getShort (cursor.getColumnIndex("isyou"))==1)
			{
				view =inflater.inflate(R.layout.leftforwardmessageview, parent,false);
				initializeLeftForwardLayout(view);
			}
			else
			{
				view =inflater.inflate(R.layout.rightforwardmessageview, parent,false);
				initializeRightForwardLayout(view);
			}
		}
		else if(nType ==MessageType.MESSAGE_VIDEO_CONFERENCE)
		{
			
			if(cursor.getShort (cursor.getColumnIndex("isyou"))==1)
				view =inflater.inflate(R.layout.layout_meet_left_gc, parent,false);
			else
				view =inflater.inflate(R.layout.layout_meeting_right, parent,false);

			// The holder is not kept here; bindView later reads it back from view.getTag() and
			// casts it to GroupMessageVideoConference.
			new GroupMessageVideoConference(view);
		}
				
		return view;
	}
	/**
	 * Fills the group bubble for an isyou message. It uses the per-row fields set by bindView, so
	 * it must run inside bindView after those fields are read. The messageids argument is not
	 * read.
	 */
	private void setMessages (View v_multiple,GroupMessageViewHolder holder,String messageids,Acknowledge acknowledge,boolean isshowtitle)
	{
		// The parts joined by "code000split0" are shown one per line, without their "code000t<time>"
		// marks. msg is then replaced by that text, so MessageInfo carries every part.
		String[] str_msgs = {msg.replaceAll("code000t\\d+", "").replace("code000split0", "\n")};
		 // When the title is shown, the bubble uses the image with a tip, plus the name in the
		 // sender's colour and the avatar. Otherwise a tipless bubble, no name and an invisible
		 // avatar keep the text aligned with the rows above.
		 if(isshowtitle)
		{
			holder.view_bubble .setBackgroundResource(R.drawable.icon_bubble_youwhite);
			holder.txtview_name.setText(title);
			holder.txtview_name.setTextColor  (groupChat.getColors(title));
			holder.view_title_parent.setVisibility(View.VISIBLE);
			holder.imgview_avatar.setVisibility  (View.VISIBLE);

			// A user id already cached on groupChat gives the avatar at once. Otherwise an
			// AsyncAvatarTask looks it up by title.
			String userid = groupChat.getUserid(title);
			if(userid!=null)
				holder.imgview_avatar.setImageBitmap(app.getAvatar(userid));
			else
			{
				AsyncAvatarTask task = new AsyncAvatarTask(holder, holder.position);
				task.execute (new String[]{title});
			}
		}
		else
		{
			holder.view_bubble .setBackgroundResource(R.drawable.icon_bubble_youtiplesswhite);
			holder.view_title_parent.setVisibility(View.GONE);
			holder.imgview_avatar.setVisibility(View.INVISIBLE);
		}
		holder.txtview_time.setText (format_time);
		msg = str_msgs[0];
		spn_msg.append(str_msgs[0]);
		// In this method buzz is checked before removed, so a removed buzz shows red. bindView
		// checks these two in the other order.
		if(buzz)
			spn_msg.setSpan(clrspn_red, 0, str_msgs[0].length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		else if(msgmode == MessageMode.REMOVED)
		{
			spn_msg.setSpan(new ForegroundColorSpan(color_removedmsg), 0, str_msgs[0].length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			spn_msg.setSpan(new StyleSpan(Typeface.ITALIC), 0, str_msgs[0].length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		else
		{
			if(searchString.isEmpty ())
				spn_msg.setSpan(colorspan_black, 0, str_msgs[0].length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			else
				spn_msg = Util.highlightbackground(str_msgs[0], searchString,txtReadableColorCode);
		}

		applySmiles();
		setLinks(spn_msg);

		holder.txtview_message.setText (spn_msg);
		changeDirection(holder.txtview_message, msg);

		//----------------------------------------MessageInfo----------------------------

		MessageInfo messageInfo = holder.messageInfo;
		messageInfo.setName(title);
		messageInfo.setMessage(msg);
		messageInfo.setIsEditable(false);
		messageInfo.setMessageid(messageid);
		messageInfo.setMessageid2(messageid);
		messageInfo.setTime(time);
		messageInfo.setIsYou (isyou);
		messageInfo.setAcknowledge(acknowledge);
		messageInfo.setMessageStatus(MessageStatus.messageStatusFromValue(msgstatus));
		messageInfo.setMessageMode(msgmode);
		messageInfo.setId(holder.position);
		holder.bind();

		// Same states as the right-hand ack frame in bindView, but with the left-hand images.
		// ACKNOWLEDGED shows the done image and every other value shows the pending one.
		if(acknowledge == Acknowledge.NONE)
			holder.ackframe.setVisibility(View.GONE);
		else
		{
			holder.ackframe.setVisibility(View.VISIBLE);
			if(app.isContainsAcknowledgedRequest(messageid))
			{
				holder.circularProgressView.startAnimation();
				holder.circularProgressView.setVisibility(View.VISIBLE);
				holder.imgview_ack.setVisibility(View.GONE);
			}
			else
			{
				holder.circularProgressView.stopAnimation();
				holder.circularProgressView.setVisibility(View.GONE);
				holder.imgview_ack.setVisibility(View.VISIBLE);
				if(acknowledge == Acknowledge.ACKNOWLEDGED)
					holder.imgview_ack.setImageBitmap(bmp_acknowledged_left);
				else
					holder.imgview_ack.setImageBitmap(bmp_acknowledge_left);
			}
		}
	}
	/**
	 * Builds the holder for the right-hand plain message layout. The ack button is tagged with
	 * MessageInfo rather than the holder and uses onclick_ackright.
	 */
	private void initializeRightMessageLayout(View view)
	{
		MessageViewHolder holder =new MessageViewHolder();

		holder.txtview_message = view.findViewById(R.id.rightmessageview_mesage);
        holder.txtview_time = view.findViewById(R.id.rightmessageview_time);
        holder.imgview_status = view.findViewById(R.id.rightmessageview_status);
		holder.messageInfo = new MessageInfo(MessageType.MESSAGE);
		holder.ackframe=view.findViewById(R.id.rightmessageview_ackframe);
        holder.imgview_ack = view.findViewById(R.id.rightmessageview_ack);
		holder.circularProgressView=view.findViewById(R.id.rightmessageview_cbar);
		holder.timeContainer = view.findViewById (R.id.rightmessageview_timecontainer);
		holder.imgview_ack.setTag(holder.messageInfo);
		holder.imgview_ack.setOnClickListener(onclick_ackright);
		holder.setMessageLongClick (view);
		view.setTag(holder);
	}
	/**
	 * Adds a sender name view and a title container to MessageViewHolder, and creates its own
	 * MessageInfo of type MESSAGE.
	 */
	private class GroupMessageViewHolder extends MessageViewHolder
	{
		private TextView txtview_name=null;
		private View view_title_parent=null;

		public GroupMessageViewHolder()
		{
			super();
			messageInfo = new MessageInfo(MessageType.MESSAGE);
		}
		/**
		 * The touch listener on the title container gets this holder's messageInfo, which bindView
		 * keeps updated for the current row.
		 */
		protected void initializeNameClickEvent(View rootview)
		{
			view_title_parent.setOnTouchListener(new SenderNameTouchListener(messageInfo,view_title_parent,rootview));
		}
	}
	/**
	 * Looks up a sender's user id by title off the main thread and caches it on groupChat, so
	 * later binds of the same sender skip the lookup.
	 */
	private class AsyncAvatarTask extends AsyncTask<String, Void, String>
	{
		private GroupMessageViewHolder groupViewHolder;
		private long position;

		public AsyncAvatarTask(GroupMessageViewHolder holder,long position)
		{
			this.groupViewHolder = holder;
			this.position=position;
		}
		@Override
		protected String doInBackground(String[] params)
		{
			String str_jid =null;
			str_jid = app.getDataBaseAdapter().getUserId(params[0]);
			if(str_jid!=null)
			{
				groupChat.setUserid(params[0], str_jid);
				return str_jid;
			}
			return null;
		}

		@Override
		protected void onPostExecute(String str_jid)
		{
			// The holder may have been recycled for another row while the lookup ran, so the
			// avatar is set only if the holder's row _id still equals the one captured at start.
			if(str_jid != null && groupViewHolder.position == position)
			{
				groupViewHolder.imgview_avatar.setImageBitmap(app.getAvatar(str_jid));
			}
		}

	}
	/**
	 * The name view is single-line with middle ellipsis at 16sp. Its id is ID_SENDER_NAME so that
	 * thumbnails, seek bars and containers can be placed BELOW it.
	 */
	private TextView getFileSenderTitleTextView()
	{
		TextView txtview_sender_title = new TextView(context);
		txtview_sender_title.setId(ID_SENDER_NAME);
		txtview_sender_title.setSingleLine(true);
		txtview_sender_title.setEllipsize(TextUtils.TruncateAt.MIDDLE);
		txtview_sender_title.setTextSize (TypedValue.COMPLEX_UNIT_SP, 16f);
		return txtview_sender_title;
	}
	
	/**
	 * Builds the left-hand file holder in code. It adds a sender name above the thumbnail, adds a
	 * round avatar to the root, and moves the bubble to the right of the avatar.
	 */
	private void initializeLeftFileLayout(View v)
	{
		GroupFileViewHolder holder = new GroupFileViewHolder();
		holder.layout_bubble = v.findViewById(R.id.file_image_left_balloon);
		holder.viewType = ViewType.LEFT;
		holder.imgview_thumb =  v.findViewById(R.id.file_image_left_thumb);
		holder.txtview_time = v.findViewById(R.id.file_image_left_time);
		holder.container = v.findViewById(R.id.file_image_left_container);
		holder.txtview_drtext =  v.findViewById(R.id.file_image_left_drtext);
		holder.pbar =  v.findViewById(R.id.file_image_left_pbar);
		holder.imgview_cross =  v.findViewById(R.id.file_image_left_cross);
		holder.txtview_size =  v.findViewById(R.id.file_image_left_size);
		holder.txtview_description =  v.findViewById(R.id.file_image_left_description);
		holder.txtview_drtext.setOnClickListener(holder);
		holder.pbar.setOnClickListener(holder);
		// The thumbnail has a default tag with an empty FILE MessageInfo, plus the holder under
		// the R.id.id_3 key.
		holder.imgview_thumb.setTag (new MessageInfo(MessageType.FILE));
		holder.imgview_thumb.setTag(R.id.id_3, holder);
		// The name width comes from the value_util_160 dimension, with value_5 margins on each
		// side.
		short sender_ime_width = (short)resources.getDimension (R.dimen.value_util_160);
		RelativeLayout layout = v.findViewById(R.id.file_image_left_fileinfo);
		RelativeLayout.LayoutParams LPEvent = new RelativeLayout.LayoutParams(sender_ime_width,LinearLayout.LayoutParams.WRAP_CONTENT);
		LPEvent.setMargins(value_5, value_5, value_5, value_5);
		TextView senderID = getFileSenderTitleTextView();
		senderID.setLayoutParams(LPEvent);
		layout.addView(senderID);

		holder.txtview_gc_file_sender_name = senderID;
		holder.initializeNameClickEvent(v);

		short iv_thumb_width = (short)resources.getDimension (R.dimen.thumbsize);
		RelativeLayout.LayoutParams layoutParam = new RelativeLayout.LayoutParams(
				iv_thumb_width, iv_thumb_width);
		// The thumbnail is a square of the thumbsize dimension, placed under the sender name.
		layoutParam.addRule(RelativeLayout.BELOW, ID_SENDER_NAME);
		holder.imgview_thumb.setLayoutParams(layoutParam);

		short image_width = (short)resources.getDimension (R.dimen.message_layout_avatar_size);
		RelativeLayout.LayoutParams LPAvatar = new RelativeLayout.LayoutParams(image_width,image_width);
		RoundedImageView iv = new RoundedImageView(context);
		iv.setOval(true);
		iv.setId(ID_AVATAR);
		iv.setLayoutParams(LPAvatar);
		holder.imgview_avatar = iv;

		RelativeLayout l = v.findViewById(R.id.file_image_left_root);
		l.addView(iv);
		RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams (RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		// The bubble is placed to the right of the avatar with a value_5 left margin, so the
		// avatar must be added to the same RelativeLayout first.
		param.addRule(RelativeLayout.RIGHT_OF, ID_AVATAR);
		param.leftMargin=value_5;
		holder.layout_bubble.setLayoutParams (param);

		v.setTag(holder);
		holder.initialize(v);
	}

	/**
	 * The right-hand file holder has no sender name or avatar, so txtview_gc_file_sender_name
	 * stays null and GroupFileViewHolder.bindView skips those steps.
	 */
	private void initializeRightFileLayout(View v)
	{
		GroupFileViewHolder holder = new GroupFileViewHolder();
		holder.viewType = ViewType.RIGHT;
		holder.imgview_thumb = v.findViewById(R.id.file_image_right_thumb);
		holder.pbar = v.findViewById(R.id.file_image_right_pbar);
		holder.txtview_time = v.findViewById(R.id.file_image_right_time);
        holder.imgview_status = v.findViewById(R.id.file_image_right_status);
		holder.imgview_cross = v.findViewById(R.id.file_image_right_cross);
		holder.txtview_drtext = v.findViewById(R.id.file_image_right_drtext);
		holder.container = v.findViewById(R.id.file_image_right_drcontainer);
		holder.txtview_size = v.findViewById(R.id.file_image_right_size);
		holder.txtview_description = v.findViewById(R.id.file_image_right_description);
		holder.txtview_drtext.setOnClickListener(holder);
		holder.pbar.setOnClickListener(holder);
		holder.imgview_thumb.setTag (R.id.id_3, holder);
		v.setTag(holder);
		holder.initialize(v);
	}

	/**
	 * Right-hand audio holder bound to views from the layout. The holder itself handles clicks on
	 * the play action, the progress bar and the transfer action.
	 */
	private void initializeRightAudioLayout(View v)
	{
		GroupAudioViewHolder holder = new GroupAudioViewHolder(ViewType.RIGHT);
		holder.imageview_audioaction = v.findViewById(R.id.file_audio_right_audioaction);
		holder.seekBar = v.findViewById(R.id.file_audio_right_sbar);
		holder.pbar = v.findViewById(R.id.file_audio_right_pbar);
		holder.imageView_transferaction = v.findViewById(R.id.file_audio_right_transferaction);
		holder.imageView_status = v.findViewById(R.id.file_audio_right_status);
		holder.txtview_time = v.findViewById(R.id.file_audio_right_time);
		holder.txtview_start = v.findViewById(R.id.file_audio_right_start);
		holder.txtview_duration = v.findViewById(R.id.file_audio_right_duration);
		holder.txtview_size = v.findViewById(R.id.file_audio_right_size);
		holder.imageview_cross = v.findViewById(R.id.file_audio_right_cross);
		holder.txtview_description = v.findViewById(R.id.file_audio_right_description);

		holder.imageview_audioaction.setOnClickListener(holder);
		holder.pbar.setOnClickListener(holder);
		holder.imageView_transferaction.setOnClickListener(holder);
		v.setTag(holder);
		holder.initialize(v);
		// The long-click listener returns false, so the long click is not consumed by it.
		holder.seekBar.setOnLongClickListener(new View.OnLongClickListener()
		{
			@Override
			public boolean onLongClick(View v)
			{
				return false;
			}
		});
	}

	/**
	 * Adds a sender name to FileViewHolder. It is set only for left-hand layouts.
	 */
	private class GroupFileViewHolder extends FileViewHolder
	{
		protected TextView txtview_gc_file_sender_name = null;

		public GroupFileViewHolder()
		{
			super();
		}

		private void initializeNameClickEvent(View rootview)
		{
			txtview_gc_file_sender_name.setOnTouchListener(new SenderNameTouchListener(fileInfo, txtview_gc_file_sender_name, rootview));
		}

		/**
		 * The base bind runs first. The name, its group colour and the avatar are drawn from
		 * fileInfo.getName() only when this holder has a name view, which is the left-hand case.
		 */
		@Override
		protected void bindView(Cursor cursor)
		{
			super.bindView(cursor);
			if (txtview_gc_file_sender_name != null)
			{
				txtview_gc_file_sender_name.setText(fileInfo.getName());
				txtview_gc_file_sender_name.setTextColor(groupChat.getColors(fileInfo.getName()));
                imgview_avatar.setImageBitmap(app.getAvatar(groupChat.getUserid(fileInfo.getName())));
			}
		}
	}

	/**
	 * Adds the same sender name handling as GroupFileViewHolder, for the base audio holder.
	 */
	private class GroupAudioViewHolder extends MessageHistoryAdapter.AudioViewHolder
	{
		protected TextView txtview_gc_file_sender_name = null;

		public GroupAudioViewHolder(ViewType viewType)
		{
			super(viewType);
		}

        private void initializeNameClickEvent(View rootview)
		{
			txtview_gc_file_sender_name.setOnTouchListener(new SenderNameTouchListener(fileInfo, txtview_gc_file_sender_name, rootview));
		}

		@Override
		protected void bindView(Cursor cursor)
		{
			super.bindView(cursor);
			if (txtview_gc_file_sender_name != null)
			{
                txtview_gc_file_sender_name.setText(fileInfo.getName());
				txtview_gc_file_sender_name.setTextColor(groupChat.getColors(fileInfo.getName()));
                imgview_avatar.setImageBitmap(app.getAvatar(groupChat.getUserid(fileInfo.getName())));
			}
		}
	}

	/**
	 * Builds the left-hand audio holder. The avatar first read from the layout is replaced by a
	 * round avatar created in code, and the sender name is placed above the player controls.
	 */
	private void initializeLeftAudioLayout(View v)
	{
		GroupAudioViewHolder holder = new GroupAudioViewHolder(ViewType.LEFT);
		holder.layout_bubble = v.findViewById(R.id.file_audio_left_balloon);
		holder.imageview_audioaction = v.findViewById(R.id.file_audio_left_audioaction);
		holder.seekBar = v.findViewById(R.id.file_audio_left_sbar);
		holder.pbar = v.findViewById(R.id.file_audio_left_pbar);
		holder.imageView_transferaction = v.findViewById(R.id.file_audio_left_transferaction);
		holder.txtview_time = v.findViewById(R.id.file_audio_left_time);
		holder.txtview_start = v.findViewById(R.id.file_audio_left_start);
		holder.txtview_duration = v.findViewById(R.id.file_audio_left_duration);
		holder.txtview_size = v.findViewById(R.id.file_audio_left_size);
		holder.imageview_cross = v.findViewById(R.id.file_audio_left_cross);
		holder.txtview_description = v.findViewById(R.id.file_audio_left_description);
		holder.imgview_avatar = v.findViewById(R.id.layout_message_avatar);

		holder.imageview_audioaction.setOnClickListener(holder);
		holder.pbar.setOnClickListener(holder);
		holder.imageView_transferaction.setOnClickListener(holder);

		// The thumbsize dimension sets the width of both the sender name and the seek bar.
		short sender_ime_width = (short) resources.getDimension(R.dimen.thumbsize);
		RelativeLayout layout = v.findViewById(R.id.file_audio_left_balloon);
		RelativeLayout.LayoutParams LPEvent = new RelativeLayout.LayoutParams(sender_ime_width, RelativeLayout.LayoutParams.WRAP_CONTENT);
		LPEvent.setMargins(value_5, value_5, value_5, value_5);
		TextView senderID = getFileSenderTitleTextView();
		senderID.setLayoutParams(LPEvent);
		layout.addView(senderID);

		holder.txtview_gc_file_sender_name = senderID;
		holder.initializeNameClickEvent(v);

		// The container, the play action, the transfer action and the seek bar are all given new
		// params placed BELOW the sender name, which replaces their params from the layout.
		RelativeLayout.LayoutParams LPContainer = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		LPContainer.addRule(RelativeLayout.BELOW, ID_SENDER_NAME);
		v.findViewById(R.id.file_audio_left_container).setLayoutParams(LPContainer);

		RelativeLayout.LayoutParams layoutParamAction = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		layoutParamAction.addRule(RelativeLayout.BELOW, ID_SENDER_NAME);
		holder.imageview_audioaction.setLayoutParams(layoutParamAction);

		RelativeLayout.LayoutParams layoutParamTransferAction = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		layoutParamTransferAction.addRule(RelativeLayout.BELOW, ID_SENDER_NAME);
		holder.imageView_transferaction.setLayoutParams(layoutParamTransferAction);

		// The seek bar also sits to the right of the play action. The same value_5 margin is set
		// as left and start margin so it holds in both layout directions.
		RelativeLayout.LayoutParams layoutParamSeekBar = new RelativeLayout.LayoutParams(sender_ime_width, RelativeLayout.LayoutParams.WRAP_CONTENT);
		layoutParamSeekBar.addRule(RelativeLayout.BELOW, ID_SENDER_NAME);
		layoutParamSeekBar.addRule(RelativeLayout.RIGHT_OF, R.id.file_audio_left_audioaction);

		layoutParamSeekBar.leftMargin = value_5;
		layoutParamSeekBar.setMarginStart(layoutParamSeekBar.leftMargin);

		holder.seekBar.setLayoutParams(layoutParamSeekBar);

		short image_width = (short)resources.getDimension (R.dimen.message_layout_avatar_size);
		RelativeLayout.LayoutParams LPAvatar = new RelativeLayout.LayoutParams(image_width,image_width);
		RoundedImageView iv = new RoundedImageView(context);
		iv.setId(ID_AVATAR);
		iv.setOval(true);
		iv.setLayoutParams(LPAvatar);

		RelativeLayout l = v.findViewById(R.id.file_audio_left_root);
		l.addView(iv);
		holder.imgview_avatar = iv;

		RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams (RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		// As with files, the bubble is placed RIGHT_OF the avatar, which is added to the root
		// before this rule is used.
		param.addRule(RelativeLayout.RIGHT_OF, ID_AVATAR);
		param.leftMargin=value_5;
		holder.layout_bubble.setLayoutParams (param);

		v.setTag(holder);
		holder.initialize(v);
		holder.seekBar.setOnLongClickListener(new View.OnLongClickListener()
		{
			@Override
			public boolean onLongClick(View v)
			{
				return false;
			}
		});
	}

	/**
	 * Builds the holder for the isyou multi-part bubble. The ack frame starts hidden until
	 * setMessages decides whether the row needs it.
	 */
	private void initializeGroupMessageLayout(View view)
	{
		GroupMessageViewHolder holder =new GroupMessageViewHolder();

		holder.view_bubble = view.findViewById(R.id.multiplemessageview_bubble);
		holder.circularProgressView = view.findViewById(R.id.multiplemessageview_cbar);
        holder.imgview_ack = view.findViewById(R.id.multiplemessageview_ack);
		holder.ackframe = view.findViewById(R.id.multiplemessageview_ackframe);
		holder.ackframe.setVisibility(View.GONE);
		holder.imgview_avatar = view.findViewById(R.id.multiplemessageview_avatar);
		holder.view_title_parent = view.findViewById(R.id.multiplemessageview_chatbubble);
		holder.initializeNameClickEvent(view);
		// onclick_ack reads this tag as a GroupMessageViewHolder.
		holder.imgview_ack.setTag(holder);
		holder.imgview_ack.setOnClickListener(onclick_ack);
		holder.txtview_name = view.findViewById(R.id.multiplemessageview_name);
		holder.txtview_message = view.findViewById(R.id.multiplemessageview_message1);
        holder.txtview_time = view.findViewById(R.id.multiplemessageview_time);
		holder.setMessageLongClick (view);
		view.setTag(holder);
	}

	/**
	 * The ack button on the right-hand reply is tagged with the holder and uses onclick_ackright.
	 * The quoted part opens through onclick_replyview.
	 */
	private void initializeRightMessageReplyLayout(View view)
	{
		MessageReplyViewHolder holder =new MessageReplyViewHolder();
		holder.messageInfo = new MessageInfo(MessageType.MESSAGE_REPLY);
		holder.replyview=view.findViewById(R.id.rightreplymessageview_replyview);
		holder.txtview_message = view.findViewById(R.id.rightreplymessageview_replymessage);
        holder.txtview_time = view.findViewById(R.id.rightreplymessageview_replytime);
        holder.imgview_status = view.findViewById(R.id.rightreplymessageview_replystatus);
        holder.txtview_pmessage = view.findViewById(R.id.rightreplymessageview_message);
        holder.txtview_pname = view.findViewById(R.id.rightreplymessageview_name);
        holder.txtview_ptime = view.findViewById(R.id.rightreplymessageview_time);
		holder.ackframe = view.findViewById(R.id.rightreplymessageview_ackframe);
		holder.imgview_ack =  view.findViewById(R.id.rightreplymessageview_ack);
		holder.circularProgressView =  view.findViewById(R.id.rightreplymessageview_cbar);
		holder.imgview_ack.setTag(holder);
		holder.imgview_ack.setOnClickListener(onclick_ackright);
		holder.setMessageLongClick (view);
		holder.replyview.setOnClickListener (onclick_replyview);
		view.setTag(holder);
	}

	/**
	 * The left-hand reply holder adds an avatar and a sender name with a touch listener.
	 */
	private void initializeLeftMessageReplyLayout(View view)
	{
		MessageReplyViewHolder holder =new MessageReplyViewHolder();

		holder.messageInfo = new MessageInfo(MessageType.MESSAGE_REPLY);
		holder.replyview=view.findViewById(R.id.leftreplygroupmessageview_replyview);
		holder.txtview_message = view.findViewById(R.id.leftreplygroupmessageview_replymessage);
        holder.txtview_time = view.findViewById(R.id.leftreplygroupmessageview_replytime);
        holder.imgview_avatar = view.findViewById(R.id.leftreplygroupmessageview_avatar);
        holder.txtview_pmessage = view.findViewById(R.id.leftreplygroupmessageview_message);
        holder.txtview_pname = view.findViewById(R.id.leftreplygroupmessageview_name);
        holder.txtview_ptime = view.findViewById(R.id.leftreplygroupmessageview_time);
		holder.txtview_sendername = view.findViewById(R.id.leftreplygroupmessageview_sendername);
		holder.initializeNameClickEvent(view);
		holder.ackframe = view.findViewById(R.id.leftreplygroupmessageview_ackframe);
		holder.imgview_ack =  view.findViewById(R.id.leftreplygroupmessageview_ack);
		holder.circularProgressView =  view.findViewById(R.id.leftreplygroupmessageview_cbar);
		holder.imgview_ack.setTag(holder);
		// This uses the base adapter's onclick_ack, not the group listener above, which the field
		// name in this class would otherwise hide.
		holder.imgview_ack.setOnClickListener(super.onclick_ack);
		holder.setMessageLongClick (view);
		holder.replyview.setOnClickListener (onclick_replyview);
		view.setTag(holder);
	}
	
	/**
	 * Adds the sender's name and avatar to the base video conference holder. Only the left-hand
	 * layout has them.
	 */
	private class GroupMessageVideoConference extends MessageHistoryAdapter.VideoConferenceHolder
	{
		private TextView txtviewName = null;

		public GroupMessageVideoConference(View view)
		{
			super(view);
			txtviewName = view.findViewById(R.id.layout_meeting_txtview_name);
			imgview_avatar = view.findViewById(R.id.layout_meeting_imgview_avatar);
		}

		@Override
		protected void bind()
		{
			super.bind();
			// The avatar view decides whether the name is drawn, so right-hand rows without an
			// avatar skip both. The colour is keyed by the adapter's current title field, which
			// bindView sets to this row's title before bind runs.
			if(imgview_avatar != null)
			{
				txtviewName.setText(messageInfo.getName());
				txtviewName.setTextColor(((GroupChat)chat).getColors(title));
				String userid = groupChat.getUserid(messageInfo.getName());
				imgview_avatar.setImageBitmap(app.getAvatar(userid));
			}
		}
	}

    /**
     * Builds the left-hand file reply holder with the avatar, a sender name and the base adapter's
     * ack listener. The quoted file part opens through onclick_replyview.
     */
    private void initlaizeLeftFileReplyLayout(View view)
	{
        MessageHistoryAdapter.FileReplyViewHolder holder = new MessageHistoryAdapter.FileReplyViewHolder();

		holder.messageInfo = new MessageInfo(MessageType.FILE_REPLY);
		holder.additonalView = view.findViewById(R.id.leftfilereplygroupview_replyview);
		holder.additonalView.setOnClickListener (onclick_replyview);
		holder.txtview_message = view.findViewById(R.id.leftfilereplygroupview_replymessage);
        holder.txtview_time = view.findViewById(R.id.leftfilereplygroupview_replytime);
        holder.imgview_avatar = view.findViewById(R.id.layout_message_avatar);
        holder.txtview_pmessage = view.findViewById(R.id.leftfilereplygroupview_message);
        holder.txtview_pname = view.findViewById(R.id.leftfilereplygroupview_name);
        holder.txtview_ptime = view.findViewById(R.id.leftfilereplygroupview_time);
        holder.imageView_thumb = view.findViewById(R.id.leftfilereplygroupview_thumb);
		holder.txtview_sendername = view.findViewById(R.id.leftfilereplygroupview_sendername);
		holder.initializeNameClickEvent(view);
		holder.ackframe = view.findViewById(R.id.leftfilereplygroupview_ackframe);
		holder.imgview_ack =  view.findViewById(R.id.leftfilereplygroupview_ack);
		holder.circularProgressView =  view.findViewById(R.id.leftfilereplygroupview_cbar);
		holder.imgview_ack.setOnClickListener(super.onclick_ack);
		holder.imgview_ack.setTag(holder);
		holder.setMessageLongClick(view);
		view.setTag(holder); 
	}
	
	/**
	 * Right-hand file reply holder. It has a status icon in place of the avatar and sender name,
	 * and uses onclick_ackright.
	 */
	private void initializeRightFileReplyLayout(View view)
	{
		MessageHistoryAdapter.FileReplyViewHolder holder = new MessageHistoryAdapter.FileReplyViewHolder();

		holder.messageInfo = new MessageInfo(MessageType.FILE_REPLY);
		holder.additonalView = view.findViewById(R.id.rightfilereplyview_replyview);
		holder.additonalView.setOnClickListener (onclick_replyview);
		holder.txtview_message = view.findViewById(R.id.rightfilereplyview_replymessage);
        holder.txtview_time = view.findViewById(R.id.rightfilereplyview_replytime);
        holder.imageView_status = view.findViewById(R.id.rightfilereplyview_replystatus);
        holder.txtview_pmessage = view.findViewById(R.id.rightfilereplyview_message);
        holder.txtview_pname = view.findViewById(R.id.rightfilereplyview_name);
        holder.txtview_ptime = view.findViewById(R.id.rightfilereplyview_time);
        holder.imageView_thumb = view.findViewById(R.id.rightfilereplyview_thumb);
		holder.ackframe = view.findViewById(R.id.rightfilereplyview_ackframe);
		holder.imgview_ack =  view.findViewById(R.id.rightfilereplyview_ack);
		holder.circularProgressView =  view.findViewById(R.id.rightfilereplyview_cbar);
		holder.imgview_ack.setTag(holder);
		holder.imgview_ack.setOnClickListener(onclick_ackright);
		holder.setMessageLongClick(view);
		view.setTag(holder); 
	}

	/**
	 * Forward layouts set no reply view, ack frame, status icon or avatar on the holder.
	 * bindView's reply-only steps are therefore skipped for MESSAGE_FORWARD.
	 */
	private void initializeLeftForwardLayout(View view)
	{
		MessageReplyViewHolder holder =new MessageReplyViewHolder();
		holder.messageInfo = new MessageInfo(MessageType.MESSAGE_FORWARD);

		holder.txtview_message = view.findViewById(R.id.leftforwardmessageview_message);
        holder.txtview_time = view.findViewById(R.id.leftforwardmessageview_time);
        holder.txtview_pmessage = view.findViewById(R.id.leftforwardmessageview_fwmessage);
        holder.txtview_pname = view.findViewById(R.id.leftforwardmessageview_fwname);
        holder.txtview_ptime = view.findViewById(R.id.leftforwardmessageview_fwdate);
		// The one-to-one chat shares this layout and shows no sender name.
		holder.txtview_sendername = view.findViewById(R.id.leftforwardmessageview_sendername);
		holder.txtview_sendername.setVisibility(View.VISIBLE);
		holder.setMessageLongClick (view);
		view.setTag(holder);
	}

	/**
	 * Right-hand forward holder with a status icon and no sender name.
	 */
	private void initializeRightForwardLayout(View view)
	{
		MessageReplyViewHolder holder =new MessageReplyViewHolder();
		holder.messageInfo = new MessageInfo(MessageType.MESSAGE_FORWARD);

		holder.txtview_message = view.findViewById(R.id.rightforwardmessageview_message);
        holder.txtview_time = view.findViewById(R.id.rightforwardmessageview_time);
        holder.imgview_status = view.findViewById(R.id.rightforwardmessageview_status);
        holder.txtview_pmessage = view.findViewById(R.id.rightforwardmessageview_fwmessage);
        holder.txtview_pname = view.findViewById(R.id.rightforwardmessageview_fwname);
        holder.txtview_ptime = view.findViewById(R.id.rightforwardmessageview_fwtime);
		holder.setMessageLongClick (view);
		view.setTag(holder);
	}

	/**
	 * Aligns a message view by the script of its text: text that RTLUtils.isRTL reports as
	 * right-to-left goes right, any other goes left.
	 */
	private void changeDirection(View v_txt_msg,String str)
	{
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		if (RTLUtils.isRTL(str))
		{
			params.gravity = Gravity.RIGHT;
		}
		else
		{
			params.gravity = Gravity.LEFT;
		}
		// New LinearLayout params with wrap-content size replace the view's params, so the view
		// must sit in a LinearLayout.
		v_txt_msg.setLayoutParams(params);
	}

	private void clearSpan()
	{

	}

	/**
	 * Minimal holder used by header rows and by the centered left-style system rows.
	 */
	private static class ViewHolder
	{
		/**
		 * Holds the row's _id column, not the list position.
		 */
		public long position;
		protected View view_content=null;
		protected TextView txtview_message=null;
	}
}
