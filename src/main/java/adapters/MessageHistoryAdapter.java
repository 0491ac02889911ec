/*
 * A CursorAdapter base for a chat history list that holds the shared behaviour its subclasses'
 * rows rely on. The constructor preloads bitmaps, text spans, layout params and date strings once,
 * and the holders reuse them when binding. Touches on a row go through SwipeTouchListener, which
 * separates a tap, a long press and a rightward swipe. A tap or long press drives selection:
 * copies of items are stored in map_selected, selectionEnabled is switched on, and
 * MessageHistoryCallback is told to show or hide its action menus. A swipe raises swipeToReply.
 * Other parts handle file thumbnails, transfer buttons, acknowledgement taps, reply-parent
 * scrolling and pinned date headers. msgCallback, chat and chatCallback are used without null
 * checks, so they must be set before rows are touched or bound.
 */
package adapters;

import android.animation.Animator;
import android.animation.Animator.AnimatorListener;
import android.animation.AnimatorListenerAdapter;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.text.Layout.Alignment;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.AlignmentSpan;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.SuperscriptSpan;
import android.text.util.Linkify;
import android.text.util.Linkify.TransformFilter;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewConfiguration;
import android.view.ViewPropertyAnimator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.cursoradapter.widget.CursorAdapter;

import audio.AudioMessage;
import audio.AudioPlayer;
import audio.SCAudioPlayer;

import callbacks.FragmentChatCallback;

import chats.Acknowledge;
import chats.Chat;
import chats.DataInfo;
import chats.FileInfo;
import chats.FileStatus;
import chats.MessageInfo;
import chats.MessageMode;
import chats.MessageStatus;
import chats.MessageType;
import chats.Result;

import circularprogressview.CircularProgressView;

import com.srimax.srimaxutility.ActivityUtil;

import database.messengermodel.Message;

import general.ClickableMovementMethod;
import general.EditMessageListener;
import general.FileType;
import general.Media;
import general.RTLUtils;
import general.UserFormatUtils;
import general.ViewType;

import java.io.File;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map.Entry;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import manager.DownloadManager;

import org.jitsi.meet.sdk.JitsiMeetActivity;
import org.jitsi.meet.sdk.JitsiMeetConferenceOptions;
import org.jitsi.meet.sdk.JitsiMeetUserInfo;

import outputcall.VoiceChat;

import srimax.outputmessenger.MyApplication;

import srp.livehelp.R;

import thumbnail.Thumbnail;

import userinterface.PinnedHeaderListView;
import userinterface.PinnedHeaderListView.PinnedHeaderAdapter;

import xmpp.filetransfer.FileTransferMonitor;
import xmpp.filetransfer.IncomingFileTransferMonitor;

public abstract class MessageHistoryAdapter extends CursorAdapter implements OnClickListener, OnLongClickListener,
		PinnedHeaderAdapter
{
	/**
	 * Sentinel for replymessage_parent_position, meaning no reply parent is waiting to be
	 * highlighted.
	 */
	private final int INVALID=-1;
	/**
	 * Static, so each new adapter overwrites it for every instance with the localized
	 * R.string.message_copied text; copyMessage shows it in the toast.
	 */
	private static String copyinfo="Message Copied.";
	/**
	 * Set in the constructor to a 12-hour English pattern with three leading spaces, so 14:05
	 * formats as "   02:05PM".
	 */
	protected SimpleDateFormat format;
	/**
	 * Defaults only; the constructor replaces both with the localized today and yesterday strings
	 * padded by one space on each side, and updateDateHeader shows them instead of the raw date.
	 */
	protected String TODAY=" Today ";
	protected String YESTERDAY="Yesterday";
	
	// fields
	protected MyApplication app=null;
	protected Context context=null;
	protected LayoutInflater inflater=null;
	protected EditMessageListener listener=null;
	protected Resources resources=null;
	protected Intent intent=null;
	
	protected Toast toast=null;
	/**
	 * Scratch matcher and span builder shared by every bind. applySmiles works on whatever spn_msg
	 * holds, so callers must clear and fill spn_msg before calling it.
	 */
	protected Matcher matcher;
	protected SpannableStringBuilder spn_msg;
	protected Animation animation;
	protected Chat chat=null;
	protected int length_message=0;
	
	/**
	 * Built with Pattern.quote, so the edit, delete and "(SC)" markers are matched literally even
	 * though they contain regex metacharacters such as parentheses.
	 */
	protected Pattern SYMBOL_EDIT_PATTERN=null;
	protected Pattern SYMBOL_SECURE_PATTERN = null ;
	protected Pattern SYMBOL_DELETE_PATTERN = null;
	
	protected Bitmap bmp_thump = null;
	protected UserFormatUtils userformat = null;
	
	protected RelativeLayout.LayoutParams alignLeftParams_file = null;
	protected RelativeLayout.LayoutParams alignRightParams_file = null;
	
	protected RelativeLayout.LayoutParams params_download=null;
	protected RelativeLayout.LayoutParams params_upload=null;
	
	/**
	 * Single ImageSpan instances, one per delivery status, created once in the constructor and
	 * shared by all rows that use them.
	 */
	protected ImageSpan imgspn_local=null;
	protected ImageSpan imgspn_deliverd_to_server =null;
	protected ImageSpan imgspn_deliverd=null;
	protected ImageSpan imgspn_displayed=null;
	
	protected String searchString="";
	
	/**
	 * Adapter position of a reply parent that was scrolled to but not yet highlighted.
	 * replyMessageHighlight uses it once and then resets it to INVALID.
	 */
	private int replymessage_parent_position=INVALID;
	
	private Bitmap bmp_download=null;
	private Bitmap bmp_upload=null;
	
	/**
	 * Keys are list positions that start a new day, and values are date strings. updateDateHeader
	 * compares the values with str_today and str_yesterday, so they must be in dformat's pattern
	 * to be replaced with the today or yesterday label.
	 */
	protected LinkedHashMap<Integer, String> headers=null;
	protected SimpleDateFormat dformat=null;
	private SpannableStringBuilder spn_header=null;
	
	protected String str_dformat = null ;
	/**
	 * Both are computed once in the constructor with dformat, as today's date and today minus one
	 * calendar day.
	 */
	protected String str_today = null;
	protected String str_yesterday = null;
	protected BackgroundColorSpan spn_bgclr=null;
	
	protected  ForegroundColorSpan colorspan_black=null;
	protected  ForegroundColorSpan clrspn_red=null;
	protected  ForegroundColorSpan color_time=null;
	protected  ForegroundColorSpan spn_titlecolor = null; 

	protected  SuperscriptSpan spn_tle_sprscript=null;
	protected  RelativeSizeSpan size_span=null;
	protected  RelativeSizeSpan spn_titlesize=null;
	protected  AlignmentSpan alignment_span=null;
	
	
	protected Calendar calendar = null;
	
	protected String format_time = null;
	
	private Bitmap bmp_file_others = null;
	
	private Bitmap bmp_voicecall_outgoing = null;
	private Bitmap bmp_voicecall_incoming = null;
	private Bitmap bmp_voicecall_missed = null;
	
	/**
	 * The item last chosen by a long press. isFileSelected, getSelectedMessageInfo and
	 * getSelectedFileInfo all read it, and the last two cast it without checking.
	 */
	public DataInfo datainfo_highlighted=null;
	
	protected FragmentChatCallback chatCallback=null;
	
	private AudioMessage aMsg = null;
	
	private AudioPlayer player = null;
	
	private LayoutParams params_time = null;
	private LayoutParams params_message = null;
		
	/**
	 * Must be non-null before any touch, selection or reply-parent scroll, because those paths
	 * call it directly.
	 */
	public MessageHistoryCallback msgCallback=null;
	/**
	 * Once true, taps add rows to map_selected instead of acting on them. openActionMenu sets it
	 * and clearSelection resets it.
	 */
	public boolean selectionEnabled = false;
	
	/**
	 * Keys are the decimal string of an id: MessageInfo.getId() for message rows and
	 * FileInfo.rowid for file and audio rows. Each value is a newly created object filled by
	 * copyTo, not the holder's own object.
	 */
	public HashMap<String, DataInfo> map_selected = null;
	
	/**
	 * Hooks through which the adapter asks the hosting screen to change its action menus, start a
	 * reply, open another chat, or hand over the list view it scrolls and highlights.
	 */
	public static interface MessageHistoryCallback
	{
		public void showMessageActionMenu();
		public void showCopyActionMenu();
		public void showCopyAndRemoveActionMenu();
		public void showFileActionMenu();
		public void hideMessageActionMenu();
		public void actionMenuVisiblity();
		public void swipeToReply(DataInfo dInfo);
		public void openChat(String jabberid);
		public void showAllActionMenu();
		public PinnedHeaderListView getMessageHistoryListView();
	}
	
	/**
	 * Everything here is built once per adapter and shared by all rows, so binding a row only
	 * assigns prebuilt bitmaps, spans and params and does not decode or allocate them.
	 */
	public MessageHistoryAdapter(Context context, Cursor c, boolean autoRequery)
	{
		super(context, c, autoRequery);
		this.context=context;
		this.app=(MyApplication)context.getApplicationContext();
		this.resources=context.getResources();
		this.inflater=LayoutInflater.from(this.context);
		calendar = Calendar.getInstance();
		format = new SimpleDateFormat("   hh:mmaa", Locale.ENGLISH);
		userformat = UserFormatUtils.getInstance(context);
		map_selected = new HashMap<String, DataInfo>();
		
		// Assigns the static copyinfo through an instance reference, replacing the default for
		// every adapter.
		this.copyinfo = resources.getString(R.string.message_copied); 
		
		this.header_color= ContextCompat.getColor(context, R.color.chat_dateheader_bgcolor);
		
		// Dimension pixel values are cast to short, which truncates fractions; these paddings are
		// reused by FileViewHolder.activate and deactivate.
		padding_5 = (short) resources.getDimension(R.dimen.value_5);
		padding_25 = (short) resources.getDimension(R.dimen.value_25);
		this.padding_15 = (short) resources.getDimension(R.dimen.value_15);
		
		this.SYMBOL_EDIT_PATTERN = Pattern.compile(Pattern.quote(MyApplication.SYMBOL_EDIT));
		this.SYMBOL_DELETE_PATTERN = Pattern.compile(Pattern.quote(MyApplication.SYMBOL_DELETE));
		this.SYMBOL_SECURE_PATTERN = Pattern.compile(Pattern.quote("(SC)"));
		
		this.color_title_me = Color.parseColor("#a2a2a2");
		this.color_title_you = resources.getColor(R.color.theme_start_color);
		this.color_left = resources.getColor(R.color.theme_center_color);
		this.color_removedmsg = ContextCompat.getColor(context, R.color.removed_msg);
		
		intent=new Intent(Intent.ACTION_VIEW);
		toast=Toast.makeText(this.context, "", Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);
		spn_msg = new SpannableStringBuilder();
		spn_header = new SpannableStringBuilder();
		
		// A 500 ms fade-in from fully transparent, kept for reuse by rows.
		animation = new AlphaAnimation(0.0f, 1.0f);
		animation.setDuration(500);
				
		// The light theme uses white readable text; other themes use the util_textReadableColor
		// resource. The black colour span and the time colour span below share this value.
		if (app.isSrpLightTheme(resources)) {
			txtReadableColorCode = Color.WHITE; 
		} else {
			txtReadableColorCode = ContextCompat.getColor(context, R.color.util_textReadableColor);			
		}
		
		this.colorspan_black = new ForegroundColorSpan(txtReadableColorCode);
		this.clrspn_red=new ForegroundColorSpan(Color.RED);
		this.spn_tle_sprscript=new SuperscriptSpan();
		this.color_time = new ForegroundColorSpan(txtReadableColorCode);
		// Scales text to 70 percent; spn_titlesize below scales it to 90 percent.
		this.size_span = new RelativeSizeSpan(.7f);
		this.spn_titlesize = new RelativeSizeSpan(.9f);
		this.alignment_span = new AlignmentSpan.Standard(Alignment.ALIGN_OPPOSITE);
		
		// Uses the default locale with a space on each side. The two strings below come from this
		// format, so header strings must match it exactly to be recognised as today or yesterday.
		dformat = new SimpleDateFormat(" dd MMM yyyy ");
		headers = new LinkedHashMap<Integer, String>();
		this.spn_bgclr = new BackgroundColorSpan(this.header_color);
		this.str_today =dformat.format(System.currentTimeMillis());
		Calendar cal =Calendar.getInstance();
		// Subtracting one from Calendar.DATE rolls back across month and year boundaries, so the
		// first of a month gives the last day of the previous month.
		cal.add(Calendar.DATE, -1);
		this.str_yesterday= dformat.format(cal.getTime());
		
		alignRightParams_file = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		alignRightParams_file.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		
		alignLeftParams_file = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		alignLeftParams_file.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		
		// The download button sits right of layout_file_contentview with a 10 dp left gap, and the
		// upload button sits left of it with a 10 dp right gap. Both are vertically centred and
		// chosen by applyParams.
		params_download=new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params_download.addRule(RelativeLayout.RIGHT_OF, R.id.layout_file_contentview);
		params_download.leftMargin =(short) resources.getDimension(R.dimen.value_10);
		params_download.addRule(RelativeLayout.CENTER_VERTICAL);
		
		params_upload=new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params_upload.rightMargin=(short) resources.getDimension(R.dimen.value_10);
		params_upload.addRule(RelativeLayout.CENTER_VERTICAL);
		params_upload.addRule(RelativeLayout.LEFT_OF, R.id.layout_file_contentview);
		
		bmp_download=BitmapFactory.decodeResource(this.resources, R.drawable.icon_download);
		bmp_upload=BitmapFactory.decodeResource(this.resources, R.drawable.icon_upload);
		
		// ALIGN_BASELINE keeps each status icon on the text baseline when it is put inline in a
		// message span.
		imgspn_local=new ImageSpan(this.context, BitmapFactory.decodeResource(this.resources, R.drawable.icon_msg_local),ImageSpan.ALIGN_BASELINE);
		imgspn_deliverd_to_server =new ImageSpan(this.context, BitmapFactory.decodeResource(this.resources, R.drawable.icon_msg_deliverdtoserver),ImageSpan.ALIGN_BASELINE);
		imgspn_deliverd=new ImageSpan(this.context, BitmapFactory.decodeResource(this.resources, R.drawable.icon_msg_deliverd),ImageSpan.ALIGN_BASELINE);
		imgspn_displayed =new ImageSpan(this.context, BitmapFactory.decodeResource(this.resources, R.drawable.icon_msg_displayed),ImageSpan.ALIGN_BASELINE);
		
		this.bmp_local = BitmapFactory.decodeResource(this.resources, R.drawable.icon_recent_msg_local);
		this.bmp_delivered = BitmapFactory.decodeResource(this.resources, R.drawable.icon_recent_msg_deliverd);
		this.bmp_deliveredToserver =BitmapFactory.decodeResource(this.resources, R.drawable.icon_recent_msg_deliverdtoserver);
		this.bmp_displayed = BitmapFactory.decodeResource(this.resources, R.drawable.icon_recent_msg_displayed);
		
		this.bmp_acknowledge_left = BitmapFactory.decodeResource(this.resources,R.drawable.icon_ack_left);
		this.bmp_acknowledged_left = BitmapFactory.decodeResource(this.resources,R.drawable.icon_ack_left_tick);
		this.bmp_acknowledge_right = BitmapFactory.decodeResource(this.resources,R.drawable.icon_ack_right);
		this.bmp_acknowledged_right = BitmapFactory.decodeResource(this.resources,R.drawable.icon_ack_right_tick);
		
		this.bmp_file_others = BitmapFactory.decodeResource(this.resources, R.drawable.icon_file_other);
		
		this.bmp_voicecall_outgoing =BitmapFactory.decodeResource(this.resources, R.drawable.icon_call_outgoingarrow);
		this.bmp_voicecall_incoming=BitmapFactory.decodeResource(this.resources, R.drawable.icon_call_incomingarrow);
		this.bmp_voicecall_missed = BitmapFactory.decodeResource(this.resources, R.drawable.icon_call_missedarrow);
		
		this.value_5 = (short)resources.getDimension(R.dimen.value_5);
		TODAY = " "+resources.getString(R.string.today)+" ";
		YESTERDAY =" "+resources.getString(R.string.yesterday)+" ";
		// Bounds in raw pixels for a rightward drag: SwipeTouchListener moves the row only while
		// the drag is between 100 and 400.
		touch_start = 100.0f;
		touch_end = 400.0f;
	}
	
	/**
	 * chat is dereferenced by validateMessageEditable, VoiceCallViewHolder.bind, the
	 * acknowledgement and reply listeners and the file transfer actions, so it must be set before
	 * rows are bound or tapped.
	 */
	public void setChat(Chat chat) { this.chat=chat; }
	public void clearHeaders() { headers.clear(); }
	public void setGeneralListener(EditMessageListener listener) { this.listener=listener; }
	public void setChatCallback(FragmentChatCallback fchatCallback) { this.chatCallback=fchatCallback; }
	
	/**
	 * Puts icon spans over markers in spn_msg. Only the first match of each of the edit, delete
	 * and secure markers gets an icon, while every match of each emotion pattern does. The try
	 * block covers only the three markers, so an exception in the emotion loop reaches the caller.
	 */
	protected void applySmiles()
	{
		try
		{
		matcher = SYMBOL_EDIT_PATTERN.matcher(spn_msg);
		
		if(matcher.find())
		{
			spn_msg.setSpan(new ImageSpan(app, R.drawable.icon_message_edit), matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		
		matcher = SYMBOL_DELETE_PATTERN.matcher(spn_msg);
		if(matcher.find())
		{
			spn_msg.setSpan(new ImageSpan(app, R.drawable.icon_message_delete), matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		
		matcher = SYMBOL_SECURE_PATTERN.matcher(spn_msg);
		if(matcher.find())
		{
			spn_msg.setSpan(new ImageSpan(app, R.drawable.icon_securechat_symbol), matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		// app.emotions maps a compiled pattern to a drawable id. Each match gets its own
		// ImageSpan, because one span object cannot cover two ranges.
		for(Entry<Pattern, Integer> entry:app.emotions.entrySet())
		{
			matcher=entry.getKey().matcher(spn_msg);
			
			while(matcher.find())
				spn_msg.setSpan(new ImageSpan(app, entry.getValue()), matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		} // End For()
	}
	
	/**
	 * Any view that is not an ImageView goes to labelClicked, which casts it to TextView, so only
	 * image views and text labels may use this listener.
	 */
	@Override
	public void onClick(View v)
	{
		if(v instanceof ImageView)
		{
			imgClicked(v);
		}
		else
		{
			labelClicked(v);
		}
	}
	
	/**
	 * Always returns true, so a long press here is consumed. An ImageView must carry its
	 * FileViewHolder under tag R.id.id_3. Message rows that are buzzes, voice calls or removed
	 * messages are ignored. Text-type messages start selection, and locally stored ones also get
	 * the copy-and-remove menu. Other message types treat the message text as a file path and open
	 * it.
	 */
	@Override
	public boolean onLongClick(View v)
	{
		if(v instanceof ImageView)
		{
			FileViewHolder holder = (FileViewHolder)v.getTag(R.id.id_3);			
			this.datainfo_highlighted=holder.fileInfo;
			holder.startMessageSelection();
		}
		else
		{
			Object object = v.getTag();
			if(object instanceof MessageViewHolder || object instanceof FileReplyViewHolder)
			{
				RootHolder holder=(RootHolder)object;
				MessageInfo message=holder.messageInfo;			
				if(message.isBuzz() || message.getType()==MessageType.MESSAGE_VOICECALL || message.getMessageMode()==MessageMode.REMOVED)
					return true;
				
				// datainfo_highlighted is pointed at this new object before copyTo runs. For types
				// outside the list below, copyTo is never called, so it remains a freshly
				// constructed MessageInfo.
				MessageInfo messageinfo=new MessageInfo();
				this.datainfo_highlighted = messageinfo;
				MessageType type=message.getType();
				if(type==MessageType.MESSAGE || type==MessageType.MESSAGE_REPLY || type==MessageType.FILE_REPLY || type==MessageType.MESSAGE_FORWARD ||
						type==MessageType.MESSAGE_VIDEO_CONFERENCE)
				{
					message.copyTo(messageinfo);
					holder.startMessageSelection();
					// LOCAL is the status of a message the server has not yet acknowledged, going
					// by the status icons chosen in bitmapFromStatus.
					if(messageinfo.getMessageStatus()==MessageStatus.LOCAL)
						msgCallback.showCopyAndRemoveActionMenu();
				}
				else
				{
					if(message.getMessage()!=null)
						openFile(message.getMessage());
				}
			}				
			else if(object instanceof FileViewHolder)
			{
				FileViewHolder holder=(FileViewHolder)v.getTag();
				this.datainfo_highlighted=holder.fileInfo;
				holder.startMessageSelection();
			}
			else if(object instanceof AudioViewHolder)
			{
				AudioViewHolder holder=(AudioViewHolder)v.getTag();
				this.datainfo_highlighted=holder.fileInfo;
				holder.startMessageSelection();
			}
		}
		return true;
	}
	
	/**
	 * With selection on, a tap on a file thumbnail adds the file to the selection. Otherwise the
	 * file at fileInfo.filepath is opened. Views without the R.id.id_3 tag are ignored.
	 */
	private void imgClicked(View v)
	{
		if(v.getTag(R.id.id_3)!=null && this.selectionEnabled)
		{
			FileViewHolder holder=(FileViewHolder)v.getTag(R.id.id_3);
			holder.enableMessageSelection();
		}
		else if(v.getTag(R.id.id_3)!=null)
		{
			FileViewHolder holder=(FileViewHolder)v.getTag(R.id.id_3);
			openFile(holder.fileInfo.filepath);
		}
	}
	
	/**
	 * The action is chosen by comparing the label's visible text, ignoring case, with the
	 * localized open, accept and cancel strings. The label's tag must hold a file path for open
	 * and a transfer hash for accept and cancel.
	 */
	private void labelClicked(View v)
	{
		TextView label = (TextView) v;
		String tag = label.getText().toString();
		
		if(tag.equalsIgnoreCase(resources.getString(R.string.file_open)))
		{
			openFile((String)label.getTag());
		}
		else if(tag.equalsIgnoreCase(resources.getString(R.string.file_accept)))
		{
			// Lookup and use happen inside one synchronized block on app.filetransfers, so the
			// monitor cannot be removed from the map between containsKey and get.
			synchronized (app.filetransfers)
			{
				String hash=(String)label.getTag();
				if(app.filetransfers.containsKey(hash))
				{
					// The cast assumes an accept label is only shown for incoming transfers; any
					// other monitor type throws ClassCastException.
					IncomingFileTransferMonitor m=(IncomingFileTransferMonitor)app.filetransfers.get(hash);
					m.accept(chat.isSingleChat());
				}
			}
		}
		else if(tag.equalsIgnoreCase(resources.getString(R.string.file_cancel)))
		{
			synchronized (app.filetransfers)
			{
				String hash=(String)label.getTag();
				if(app.filetransfers.containsKey(hash))
				{
					FileTransferMonitor m=app.filetransfers.get(hash);
					m.cancel();
				}					
			}
		}	
	}
	
	/**
	 * context must be an Activity, since it is cast to one to start the viewer. A missing file
	 * shows "File Not Found !". When no app can open the file, the path is shown in a toast. An
	 * IllegalArgumentException also leads to a centred toast with the path.
	 */
	private void openFile(final String filepath)
	{
		try
		{
			File f = new File(filepath);
			if(f.exists())
			{
				if (Build.VERSION.SDK_INT < 24)
				{
					Uri uri = Uri.fromFile(f);
					intent.setDataAndType(uri, app.getMimeTypeFromFileExtension(uri));
					((Activity)context).startActivity(intent);
				}
				else
				{
					// The authority is the package name plus ".provider", which must match the
					// manifest's provider entry. getUriForFile throws IllegalArgumentException
					// when the file lies outside the provider's configured paths.
					Uri contentUri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", f);

					// A new local Intent is used here, while the pre-24 branch reuses the
					// adapter's shared intent field.
					Intent intent = new Intent();
					intent.setAction(android.content.Intent.ACTION_VIEW);
					intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					intent.setDataAndType(contentUri, app.getMimeTypeFromFileExtension(contentUri));
					((Activity) context).startActivity(intent);
				}
			}
		    else
		    {
				toast.setText("File Not Found !");
				toast.show();
		    }
		}
		catch(android.content.ActivityNotFoundException an)
		{
			toast.setText(filepath);
			toast.show();
		}
		catch(IllegalArgumentException e)
		{
			ActivityUtil.showToastMessageAsCenter(context, filepath);
		}
	}
	
	public void copyMessage(String message)
	{
		app.setTextToClipboard(message);
		toast.setText(copyinfo);
		toast.show();
	}
	
	public boolean isFileSelected()
	{
		if(this.datainfo_highlighted instanceof FileInfo)
			return true;
		else
			return false;
	}
	
	/**
	 * Casts without checking, so call it only when isFileSelected() is false; getSelectedFileInfo
	 * is the opposite case.
	 */
	public MessageInfo getSelectedMessageInfo()
	{
		return (MessageInfo)this.datainfo_highlighted;	
	}
	
	public FileInfo getSelectedFileInfo()
	{
		return (FileInfo)this.datainfo_highlighted;	
	}
	
	/**
	 * Returns 1 when a date header starts at this position and 0 otherwise, based only on the keys
	 * of headers.
	 */
	public int getPinnedHeaderState(int position)
	{
		if(headers.containsKey(position))
			return 1;
		return 0;
	}
	
	/**
	 * alpha is not used; the header text comes from headers.get(position).
	 */
	public void configurePinnedHeader(View headerview, int position, int alpha)
	{
		String str_mydate=headers.get(position);
		updateDateHeader(headerview, str_mydate);
	}
	
	/**
	 * header must be non-null, so a position with no entry in headers throws at equals. The span
	 * builder is shared and is emptied of both text and spans before reuse.
	 */
	private void updateDateHeader(View headerview, String header)
	{
		spn_header.clear();
		spn_header.clearSpans();
		
		if(header.equals(str_today))
			header = TODAY;
		else if(header.equals(str_yesterday))
			header=YESTERDAY;
		
		spn_header.append(header);
		// The background span covers the whole string, so a header of n characters is spanned from
		// 0 to n.
		spn_header.setSpan(spn_bgclr, 0, header.length(), SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);
		((TextView)headerview).setText(spn_header);
	}
	
	/**
	 * A download already requested for this hash shows the spinner in place of the button, so a
	 * rebind keeps the in-progress look.
	 */
	protected void setVisibilityOfDownloadAndLoader(String hash, View bt_download, View pbar_download)
	{
		if(app.isDownloadRequested(hash))
		{
			bt_download.setVisibility(View.GONE);
			pbar_download.setVisibility(View.VISIBLE);
		}
		else
		{
			bt_download.setVisibility(View.VISIBLE);
			pbar_download.setVisibility(View.GONE);
		}
	}
	
	protected void setVisibilityOfUploadAndLoader(String hash, View bt_upload, View pbar_upload)
	{
		if(app.isRetryRequested(hash))
		{
			bt_upload.setVisibility(View.GONE);
			pbar_upload.setVisibility(View.VISIBLE);
		}
		else
		{
			bt_upload.setVisibility(View.VISIBLE);
			pbar_upload.setVisibility(View.GONE);
		}
	}

	/**
	 * Chooses the icon and the position for a transfer button: download goes right of the content
	 * view, upload goes left. The pbar argument is not used.
	 */
	protected void applyParams(RelativeLayout layout, ImageView imgview, ProgressBar pbar, boolean download)
	{
		if(download)
		{
			imgview.setImageBitmap(this.bmp_download);
			layout.setLayoutParams(params_download);
		}
		else
		{
			imgview.setImageBitmap(this.bmp_upload);
			layout.setLayoutParams(params_upload);
		}
	}
	
	/**
	 * Any status other than LOCAL, DELIVERD and DELIVERD_TO_SERVER, including unknown values,
	 * falls back to the displayed icon.
	 */
	protected Bitmap bitmapFromStatus(short status)
	{
		switch(MessageStatus.messageStatusFromValue(status))
		{
			case LOCAL: return this.bmp_local;			
			case DELIVERD: return this.bmp_delivered;			
			case DELIVERD_TO_SERVER: return this.bmp_deliveredToserver;						
			default: return this.bmp_displayed;
		}
	}
	
	
	/**
	 * Builds a file row's thumbnail off the main thread. When getThumbnailPath gives a path, that
	 * file is decoded, or regenerated from the source file if decoding fails. Otherwise an icon is
	 * picked by extension. Most results are stored in the app's thumbnail cache, so the next
	 * setThumbImage call returns at once. The vcf and fallback icons are not stored, so those rows
	 * repeat the work on each bind.
	 */
	private class AsyncThumbTask extends AsyncTask<Object, Object, Bitmap>
	{
		private FileViewHolder holder=null;
		/**
		 * Snapshot of holder.position at start; onPostExecute compares it with the holder's
		 * current position to detect a recycled row.
		 */
		private long position=0;
		private String path=null;
		
		public AsyncThumbTask(FileViewHolder holder, long position, String path)
		{
			this.holder=holder;
			this.position=position;
			this.path=path;
		}

		@Override
		protected Bitmap doInBackground(Object... params)
		{
			Bitmap bmp=null;
			File file=new File(this.path);
			String name=file.getName();
			String dstFile = null;
			String str_thumb_name = Thumbnail.getThumbName(name);					
			dstFile = app.getThumbnailPath(str_thumb_name);	
			if(dstFile!=null)
			{
				bmp = BitmapFactory.decodeFile(dstFile);
				if(bmp!=null)
				{
					app.putThumbnail(this.path, bmp);
				}
				else
				{
					bmp=Thumbnail.saveThumbnail(app, file.getAbsolutePath(), file.getName());
					if (bmp != null)
						app.putThumbnail(this.path, bmp);
				}
			}
			else
			{
				String ext=Media.getExtension(path);
				if(FileType.isSheet(ext))
				{
					bmp=BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_sheet);
					app.putThumbnail(this.path, bmp);
				}
				else if(FileType.isDoc(ext))
				{
					bmp=BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_doc);
					app.putThumbnail(this.path, bmp);
				}
				else if(FileType.isPdf(ext))
				{
					bmp=BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_pdf);
					app.putThumbnail(this.path, bmp);
				}
				else if(FileType.isApk(ext))
				{
					bmp=app.getAppIconFromApk(path);
					app.putThumbnail(this.path, bmp);
				}
				else if(FileType.isTextFile(ext))
				{
					bmp=BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_file_other);
					app.putThumbnail(this.path, bmp);
				}
				else if(FileType.isZip(ext))
				{
					bmp=BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_zip);
					app.putThumbnail(this.path, bmp);
				}
				else if(FileType.isJpg(ext) || FileType.isPng(ext))
				{
					// A jpg or png with no saved thumbnail is scaled now. If that fails, the
					// generic icon is cached under the image's path, so later binds show the icon
					// without trying again.
					bmp=Thumbnail.saveThumbnail(app, file.getAbsolutePath(), file.getName());
					if(bmp!=null)
						app.putThumbnail(path, bmp);
					else
					{
						bmp=BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_file_other);
					}
					app.putThumbnail(this.path, bmp);
				}
				else if(FileType.isVcf(ext))
				{
					bmp=BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_vcf_thumb);
				}
				else
				{
					bmp=BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_file_other);
				}
			}
			return bmp;
		}
		
		@Override
		protected void onPostExecute(Bitmap result)
		{
			// A recycled holder now bound to another row has a different position, so a late
			// result is dropped instead of showing the wrong thumbnail.
			if(holder.position==position && result!=null)
				holder.imgview_thumb.setImageBitmap(result);
			cleanObject();
		}
		
		/**
		 * Drops the references to the holder and path after delivery so a finished task does not
		 * keep the row's views reachable.
		 */
		private void cleanObject()
		{
			holder=null;
			path=null;
		}
	}
	
	/**
	 * holder.position must already be set for the row, because the background task captures it
	 * here. The generic file icon is shown as a placeholder until the task finishes.
	 */
	protected void setThumbImage(final FileViewHolder holder, final String path)
	{
		Bitmap bmp=app.getThumbnailCache(path);
		if(bmp!=null)
		{
			holder.imgview_thumb.setImageBitmap(bmp);
		}
		else
		{
			holder.imgview_thumb.setImageBitmap(bmp_file_others);
			new AsyncThumbTask(holder, holder.position, path).execute();
		}
	}
	
	/**
	 * Same lookup as AsyncThumbTask for reply rows, with three differences: a null path gives no
	 * bitmap, vcf has no icon of its own, and references are not released afterwards.
	 */
	private class AsyncThumbFileReply extends AsyncTask<Object, Object, Bitmap>
	{
		private FileReplyViewHolder holder=null;
		private long position=0;
		private String path=null;
		
		public AsyncThumbFileReply(FileReplyViewHolder holder, long position, String path)
		{
			this.holder=holder;
			this.position=position;
			this.path=path;
		}

		@Override
		protected Bitmap doInBackground(Object... params)
		{
			if(path == null)
				return null;

			Bitmap bmp=null;
			File file=new File(this.path);
			String name=file.getName();
			String dstFile = null;
			String str_thumb_name = Thumbnail.getThumbName(name);					
			dstFile = app.getThumbnailPath(str_thumb_name);	
			if(dstFile!=null)
			{
				bmp = BitmapFactory.decodeFile(dstFile);
				if(bmp!=null)
				{
					app.putThumbnail(this.path, bmp);
				}
				else
				{
					bmp=Thumbnail.saveThumbnail(app, file.getAbsolutePath(), file.getName());
					if (bmp != null)
						app.putThumbnail(this.path, bmp);
				}
			}
			else
			{
				String ext=Media.getExtension(path);
				if(FileType.isSheet(ext))
				{
					bmp=BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_sheet);
					app.putThumbnail(this.path, bmp);
				}
				else if(FileType.isDoc(ext))
				{
					bmp=BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_doc);
					app.putThumbnail(this.path, bmp);
				}
				else if(FileType.isPdf(ext))
				{
					bmp=BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_pdf);
					app.putThumbnail(this.path, bmp);
				}
				else if(FileType.isApk(ext))
				{
					bmp=app.getAppIconFromApk(path);
					app.putThumbnail(this.path, bmp);
				}
				else if(FileType.isTextFile(ext))
				{
					bmp=BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_file_other);
					app.putThumbnail(this.path, bmp);
				}
				else if(FileType.isZip(ext))
				{
					bmp=BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_zip);
					app.putThumbnail(this.path, bmp);
				}
				else if(FileType.isJpg(ext) || FileType.isPng(ext))
				{
					bmp=Thumbnail.saveThumbnail(app, file.getAbsolutePath(), file.getName());
					if(bmp!=null)
						app.putThumbnail(path, bmp);
					else
					{
						bmp=BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_file_other);
					}
					app.putThumbnail(this.path, bmp);
				}
				else
				{
					bmp=BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_file_other);
				}
			}
			return bmp;
		}
		
		@Override
		protected void onPostExecute(Bitmap result)
		{
			// Same recycled-row check as AsyncThumbTask, using the reply holder's position.
			if(holder.position==position && result!=null)
				holder.imageView_thumb.setImageBitmap(result);
		}
	}

	protected void setFileReplyThumb(FileReplyViewHolder holder, String path)
	{
		Bitmap bmp = app.getThumbnailCache(path);
		if(bmp!=null)
		{
			holder.imageView_thumb.setImageBitmap(bmp);
		}
		else
		{
			holder.imageView_thumb.setImageBitmap(bmp_file_others);
			new AsyncThumbFileReply(holder, holder.position, path).execute();
		}
	}
	
	/**
	 * Both views must sit in a FrameLayout, since FrameLayout.LayoutParams with gravity are
	 * applied. message must be non-null. New params objects are created on every call so rows
	 * never share one instance.
	 */
	protected void changeDirection(View timeview, View msgview, String message)
	{
		params_time = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params_message = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);


		// Empty or left-to-right text puts the time at bottom right, unpadded. Right-to-left text
		// mirrors this and adds right padding to the time.
		if(message.length() == 0 || !RTLUtils.isRTL(message)){
			params_time.gravity = Gravity.BOTTOM | Gravity.RIGHT;
			params_message.gravity = Gravity.LEFT;
			timeview.setPadding(0, 0, 0, 0);
		} else {
			params_time.gravity = Gravity.BOTTOM | Gravity.LEFT;
			params_message.gravity = Gravity.RIGHT;
			timeview.setPadding(0, 0, value_5, 0);
		}
		
		timeview.setLayoutParams(params_time);
		msgview.setLayoutParams(params_message);	
		// Only the field is cleared; timeview keeps the params object it was given.
		params_time = null;
	}
	
	public void setSearchString(String s)
	{
		this.searchString=s;
	}

	public void setLinks(SpannableStringBuilder s)
	{
		TransformFilter filterTransform = new TransformFilter() 
        {
			public final String transformUrl(final Matcher match, String url) 
			{
				return match.group();
			}
        };
		
		Linkify.addLinks(s,Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
		
		final String scheme="";
		// Matches @ followed by letters, digits, dot, hyphen or underscore, with whitespace or a
		// text edge on both sides. Inside the brackets, "|" is a literal character, so it is
		// accepted in names as well.
		final String regex = "(?<=\\s|^)@([a-z|A-Z|\\.|\\-|\\_|0-9]*)(?=\\s|$)";
		Pattern pattern = Pattern.compile(regex);
		Linkify.addLinks(s, pattern, scheme, null, filterTransform);
		
		final String scheme2="";
		// Has no boundary check, so "a#b" links "#b"; the tag may contain letters, digits,
		// underscores and hyphens.
		final String regex2 = "#([A-Za-z0-9_-]+)";
		Pattern pattern2 = Pattern.compile(regex2);
		Linkify.addLinks(s, pattern2, scheme2, null, filterTransform);
	}
	
	/**
	 * Only the first call switches selection on and shows the menu; later calls do nothing.
	 */
	private void openActionMenu()
	{
		if(!this.selectionEnabled)
		{
			this.selectionEnabled = true;
			this.msgCallback.showMessageActionMenu();
		}
	}
	
	/**
	 * An id already present is replaced, so selecting the same row twice still counts once.
	 */
	private void addToSelected(long id, DataInfo dataInfo)
	{
		map_selected.put(""+id, dataInfo);
		msgCallback.actionMenuVisiblity();
	}
	
	/**
	 * An empty selection hides the menu, but selectionEnabled stays true until clearSelection
	 * runs.
	 */
	private void removeFromSelected(long id)
	{
		map_selected.remove(""+id);
		if(map_selected.size() == 0)
			msgCallback.hideMessageActionMenu();
		else
			msgCallback.actionMenuVisiblity();
	}
	
	public int selectedItemCount()
	{
		return map_selected.size();
	}
	
	private boolean containsInSelection(long id)
	{
		return map_selected.containsKey(""+id);
	}
	
	/**
	 * notifyDataSetChanged makes visible rows rebind, and their bind code hides the selection
	 * overlays now that the map is empty.
	 */
	public void clearSelection()
	{
		map_selected.clear();
		this.selectionEnabled = false;
		notifyDataSetChanged();
	}
	
	/**
	 * Returns the only entry when exactly one item is selected, and null for zero or several.
	 */
	public DataInfo getDataInfoIfOnlyOne()
	{
		if(map_selected.size() == 1)
		{
			for(Entry<String, DataInfo> entry: map_selected.entrySet())
			{
				return entry.getValue();
			}
		}
		return null;
	}
	
	/**
	 * Requires at least one selected item, since firstEntry is null on an empty map. Keys sort as
	 * strings, so id "10" comes before id "9".
	 */
	public DataInfo getFirstDataInfo()
	{
		TreeMap<String, DataInfo> map = new TreeMap<String, DataInfo>(map_selected);
		Entry<String, DataInfo> entry=map.firstEntry();
		return entry.getValue();
	}
	
	/**
	 * Returns null when nothing is selected, and Mixed as soon as two entries have different data
	 * types. For example, one message and one file give Mixed, and two files give File_Only.
	 */
	public enum MessageSelection{Mixed, File_Only, Message_Only};
	public MessageSelection identifyMessageSelection()
	{
		DataInfo dinfo=null, temp=null;
		MessageSelection s=null;
		for(Entry<String, DataInfo> entry:map_selected.entrySet())
		{
			temp=entry.getValue();
			if(dinfo!=null)
			{
				if(dinfo.getDataType()!=temp.getDataType())
					return MessageSelection.Mixed;
			}
			else
			{
				if(temp.getDataType() == DataInfo.DataType.TYPE_MESSAGE)
					s=MessageSelection.Message_Only;
				else
					s=MessageSelection.File_Only;
			}
			dinfo=temp;
		}
		return s;
	}
	
	/**
	 * Entries are ordered by their string ids and joined with a blank line, so three items a, b
	 * and c give "a\n\nb\n\nc". Video conference rows use their resource-built text and files use
	 * their file name. Every piece is passed through app.clearSymbol, and an empty selection gives
	 * "".
	 */
	public String getSelectedMessages()
	{
		TreeMap<String, DataInfo> map = new TreeMap<String, DataInfo>(map_selected);
		
		DataInfo dataInfo = null;
		
		int i=1, size=map.size();
		String msg = "", temp=null;
		for(Entry<String,DataInfo> entry:map.entrySet())
		{
			dataInfo = entry.getValue();
			if(dataInfo.getDataType()==DataInfo.DataType.TYPE_MESSAGE)
			{
				MessageInfo message = dataInfo.castToMessageInfo();
				switch(message.getType())
				{
				case MESSAGE_VIDEO_CONFERENCE:
					temp = message.getVideoConferenceMessage(resources);
					break;
				default:
					temp = message.getMessage();
				}
			}
			else
			{
				FileInfo file=(FileInfo)dataInfo; 
				temp=file.filename;
			}
			
			temp = app.clearSymbol(temp);
			if(i==size)
				msg+=temp;
			else
				msg+=temp+"\n\n";
			i++;
		}
		return msg;
	}
	
	public void copySelectedMessage()
	{
		copyMessage(getSelectedMessages());
	}
	
	/**
	 * castToFileInfo is applied to every entry, so the selection should be File_Only, as reported
	 * by identifyMessageSelection. Files that no longer exist on disk are skipped. The order
	 * follows the HashMap.
	 */
	public ArrayList<File> getSelectedFiles()
	{
		ArrayList<File> selectedfilelist=new ArrayList<File>();
		File file = null;
		
		for(Entry<String, DataInfo> entry:this.map_selected.entrySet())
		{
			file=entry.getValue().castToFileInfo().file;
			if(file.exists())
			{
				selectedfilelist.add(file);
			}
		}
		return selectedfilelist;
	}
	
	/**
	 * Removed messages cannot be replied to; any other message, or any file, goes to the host's
	 * swipeToReply.
	 */
	protected void showReply(DataInfo dInfo)
	{
		if(dInfo instanceof MessageInfo)
		{
			MessageInfo msg = dInfo.castToMessageInfo();
			if(msg.getMessageMode()==MessageMode.REMOVED)
				return;
		}
		msgCallback.swipeToReply(dInfo);
	}
	
	/**
	 * When the target row is on screen it is highlighted now. The child index is position plus
	 * header views minus first visible, so position 12, one header and first visible 10 give child
	 * 3. Otherwise the position is kept, the list scrolls to it, and notifyDataSetChanged lets
	 * replyMessageHighlight highlight it when that row is bound.
	 */
	private void scrollToMessagePosition(int position)
    {
        this.replymessage_parent_position=position;

        PinnedHeaderListView listview = msgCallback.getMessageHistoryListView();
        int firstvisible_index = listview.getFirstVisiblePosition();
        int lastvisible_index = firstvisible_index+listview.getChildCount()-1;

        if(position>=firstvisible_index && position<=lastvisible_index)
        {
            View v = listview.getChildAt(position+listview.getHeaderViewsCount()-firstvisible_index);
            highlight(v);
            this.replymessage_parent_position=INVALID;
        }
        else
        {
            this.replymessage_parent_position=position;
            listview.smoothScrollToPosition(position);
            notifyDataSetChanged();
        }
    }
	
	/**
	 * Called while a row is bound; it highlights the row only if it is the waiting reply parent,
	 * then clears the pending position so it fires once.
	 */
	protected void replyMessageHighlight(View v, int position)
	{
		if(this.replymessage_parent_position == position)
		{
			highlight(v);
			this.replymessage_parent_position=INVALID;
		}
	}
	
	/**
	 * Fades the row background from wall_yellow to transparent over 1.5 seconds. ArgbEvaluator
	 * blends each colour channel, and each animation frame sets the background colour directly.
	 */
	private void highlight(View view)
	{
		int colorFrom = resources.getColor(R.color.wall_yellow);
	    int colorTo = resources.getColor(R.color.colorTransparent);
	    ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom, colorTo);
	    colorAnimation.setDuration(1500); // milliseconds
	    colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

	        @Override
	        public void onAnimationUpdate(ValueAnimator animator)
	        {
	        	view.setBackgroundColor((int) animator.getAnimatedValue());
	        }

	    });
	    colorAnimation.start();
	}
	
	/**
	 * Only night mode changes the link colour, to white; other modes keep the TextView's current
	 * link colour.
	 */
	protected void setupLinkColor(TextView txtview)
	{
		if(app.isNightMode(resources))
		{
			txtview.setLinkTextColor(Color.WHITE);
		}
	}
	
	/**
	 * Shows a one-item dialog. When it is chosen, the participant's display name is looked up in
	 * the database to find a jabber id; with an id the host opens that chat, and with none an
	 * information dialog says messaging that user is not allowed.
	 */
	private void showChatOptionsForParticipant(final String name)
    {
    	List<String> listofItems=new ArrayList<String>();
    	
		listofItems.add("Message "+name);
		
		String[] listarray=new String[listofItems.size()];
		listarray=listofItems.toArray(listarray);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		
		builder.setItems(listarray, new  DialogInterface.OnClickListener()
	    {
			@Override
			public void onClick(DialogInterface dialog, int item)
			{
				String jabberid=app.getDataBaseAdapter().getJabberidFromName(name);
				if(jabberid!=null)
				{
					msgCallback.openChat(jabberid);
				}
				else
				{
					ActivityUtil.showDialog(context, resources.getString(R.string.you_are_not_allowed_to_send_the_message_to_this_user), resources.getString(R.string.info));
				}
			}
	    });

	    AlertDialog alert = builder.create();
	    alert.show();
    }
	
	/**
	 * Turns raw touch events into tap, long press and swipe. DOWN schedules a long press after the
	 * system timeout. Moving 2 px or more cancels it. UP within 2 px with no long press is a tap.
	 * Anything else springs the row back and may call swipeDone. onTouch returns false, so the
	 * view still gets its own touch handling.
	 */
	private abstract class SwipeTouchListener implements OnTouchListener
	{
		private float mDownX;
		private float deltaX;
		private View myView=null;
		private View swipeView=null;
		
		public SwipeTouchListener(View myView, View swipeView)
		{
			this.myView=myView;
			this.mDownX=0.0f;
			this.swipeView=swipeView;
			// A no-op long-click listener that consumes the event, so the view's own long press
			// does nothing and long presses are handled only by the delayed runnable.
			this.myView.setOnLongClickListener(new OnLongClickListener() 
			{
				@Override
				public boolean onLongClick(View v) 
				{
					return true;
				}
			});
		}
		
		/**
		 * Set when the long-press runnable has fired, so the following UP is not also treated as a
		 * tap.
		 */
		private boolean goneFlag=false;
		private float initialTouchX=0;
		/**
		 * The Handler is bound to the thread that builds the listener, so the long-press runnable
		 * runs there.
		 */
		private Handler handler = new Handler();

		@Override
		public boolean onTouch(View v, MotionEvent event)
		{
			switch(event.getAction())
			{
				case MotionEvent.ACTION_DOWN:
					initialTouchX = event.getRawX();
					goneFlag=false;
					handler.postDelayed(mLongPressed, ViewConfiguration.getLongPressTimeout());
					touchDown(v, event);
				break;

				case MotionEvent.ACTION_MOVE:
					// Uses raw screen X, so a drift of 2 px or more in either direction counts as
					// a move and cancels the pending long press.
					if(Math.abs(event.getRawX()-initialTouchX)>=2 && !goneFlag)
						handler.removeCallbacks(mLongPressed);
					touchMove(v, event);
				break;

				case MotionEvent.ACTION_UP:
					handler.removeCallbacks(mLongPressed);
					// For example, a release 1 px from the start with no long press is a tap on
					// myView. A release after a long press, or after a 2 px or larger drift, goes
					// to touchUp.
					if(Math.abs(event.getRawX()-initialTouchX)<=2 && !goneFlag)
						onClick(myView);
					else
						touchUp(v, event);
				break;
				
				// A cancelled gesture springs back with no listener, so it never triggers a reply.
				case MotionEvent.ACTION_CANCEL:
					handler.removeCallbacks(mLongPressed);
					resetSwipeView(null);
				break;
			}

			return false;
		}

		private Runnable mLongPressed = new Runnable()
		{
			public void run()
			{ 
				goneFlag=true;
				onLongClick(myView);
			}   
		};
		
		public abstract void onClick(View v);
		
		public abstract void onLongClick(View v);

		public abstract void swipeDone();

		/**
		 * Animates the swiped view back to zero translation over 200 ms. It also clears the list
		 * view's needToStop flag, which touchMove sets while a drag is in progress.
		 */
		private void resetSwipeView(AnimatorListener animListener)
		{
			if(swipeView!=null)
			{
				ViewPropertyAnimator anim = swipeView.animate().translationX(0);
				anim.setListener(animListener).setDuration(200);
				msgCallback.getMessageHistoryListView().needToStop = false;
			}
		}

		private void touchDown(View v, MotionEvent event)
		{
			mDownX=event.getRawX();
			deltaX=0;
			msgCallback.getMessageHistoryListView().needToStop = false;
		}

		/**
		 * swipeDone runs only after the spring-back ends and only if the last drag exceeded 200
		 * px. A 250 px drag replies; a 150 px drag moves the row but does not reply.
		 */
		private void touchUp(View v, MotionEvent event)
		{
			resetSwipeView(new AnimatorListenerAdapter() {
				public void onAnimationEnd(Animator animation) {
					if(deltaX>200)
						swipeDone();
			    }
			});
		}

		/**
		 * The row follows the finger only while the drag is strictly between 100 and 400 px to the
		 * right. Past 400 it stays at the last translation inside that range, and leftward drags
		 * never move it.
		 */
		private void touchMove(View v, MotionEvent event)
		{
			if(swipeView!=null)
			{
				deltaX = event.getRawX()-mDownX;
				
				if(deltaX>touch_start && deltaX<touch_end)
				{
					msgCallback.getMessageHistoryListView().needToStop = true;
					swipeView.setTranslationX(deltaX);
				}
			}
		}
	}

	/**
	 * A message is editable only if it is the chat's last message, isYou() is false, and it is not
	 * a buzz.
	 */
	protected void validateMessageEditable(MessageInfo messageinfo)
	{
		messageinfo.setIsEditable(chat.getLastMessageId()==messageinfo.getId() && !messageinfo.isYou() && !messageinfo.isBuzz());
	}
	
	/**
	 * Holds the views of a voice-call row and tags the row view with itself. setformatedTime must
	 * be called before bind, because bind shows that string as given.
	 */
	protected class VoiceCallViewHolder
	{
		protected MessageInfo messageInfo=null;
		private String formatedTime=null;
		private String msg=null;
		
		private View parentView = null;
		private TextView txtview_msg=null;
		private TextView txtview_time=null;
		private ImageView imgview_arrow=null;
		
		public VoiceCallViewHolder(View view)
		{
			messageInfo=new MessageInfo(MessageType.MESSAGE_VOICECALL);
			
			parentView = view.findViewById(R.id.voicecallview_parent);
			txtview_msg=(TextView)view.findViewById(R.id.voicecallview_msgview);
			txtview_time=(TextView)view.findViewById(R.id.voicecallview_timeview);
			imgview_arrow=(ImageView)view.findViewById(R.id.voicecallview_arrowview);
			
			view.setTag(this);
		}
		
		protected void setformatedTime(String formatedTime)
		{
			this.formatedTime=formatedTime;
		}
		
		protected void bind()
		{
			msg=this.messageInfo.getVoiceCallMessage(chat.getName());
			
			this.txtview_msg.setText(msg);
			
			// A missed call is shown only when isYou() is true and the text starts with
			// VoiceChat.MSG_KEY_MISSED; otherwise the arrow depends on isYou() alone.
			if(messageInfo.isYou()  && messageInfo.getMessage().startsWith(VoiceChat.MSG_KEY_MISSED))
			{
				parentView.setBackgroundResource(R.drawable.voicecall_bg_missedcall);
				imgview_arrow.setImageBitmap(bmp_voicecall_missed);
			}
			else
			{
				parentView.setBackgroundResource(R.drawable.voicecall_background);
				
				if(messageInfo.isYou())			
					imgview_arrow.setImageBitmap(bmp_voicecall_incoming);
				else
					imgview_arrow.setImageBitmap(bmp_voicecall_outgoing);
			}
			
			this.txtview_time.setText(formatedTime);
			
			msg=null;
		}
	}
	
	/**
	 * Base for message-type rows. It handles the selection overlay and swipe-to-reply. Subclasses
	 * assign txtview_message and messageInfo, and bind uses messageInfo.getId() as the selection
	 * key.
	 */
	protected abstract class RootHolder
	{
		protected MessageInfo messageInfo=null;
		protected View view_selectionview = null;
		protected TextView txtview_message=null;
		
		public RootHolder()
		{
			
		}
				
		/**
		 * txtview_message must be assigned first. The text gets a ClickableMovementMethod and its
		 * own swipe listener whose swipe moves the whole row view. initialize then adds the link
		 * colour and the row-level listener.
		 */
		public void setMessageLongClick(final View view)
		{
			txtview_message.setMovementMethod(new ClickableMovementMethod(view));
			txtview_message.setOnTouchListener(new SwipeTouchListener(txtview_message, view) 
			{	
				@Override
				public void swipeDone() {
					showReply(messageInfo);
				}
				
				@Override
				public void onLongClick(View v) {
					MessageHistoryAdapter.this.onLongClick(view);
				}
				
				@Override
				public void onClick(View v) {
					enableMessageSelection();
				}
			});
			
			initialize(view);
		}
		
		protected void initialize(View view)
		{
			MessageHistoryAdapter.this.setupLinkColor(this.txtview_message);
			initializeSelectionParentView(view);
		}
		
		/**
		 * A tap on the selection overlay deselects the row. The row also gets a swipe listener
		 * where a tap selects, a long press goes to the adapter's onLongClick, and a swipe
		 * replies.
		 */
		protected void initializeSelectionParentView(View view)
		{
			this.view_selectionview=view.findViewById(R.id.layout_messenger_selectionview);
			if(this.view_selectionview!=null)
			{
				this.view_selectionview.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						disableMessageSelection();
					}
				});
			}
			view.setOnTouchListener(new SwipeTouchListener(view, view) 
			{	
				@Override
				public void swipeDone() {
					showReply(messageInfo);
				}
				
				@Override
				public void onLongClick(View v) {
					MessageHistoryAdapter.this.onLongClick(view);
				}
				
				@Override
				public void onClick(View v) {
					enableMessageSelection();
				}
			});
		}
		
		/**
		 * Shows the overlay only in selection mode for rows whose id is in map_selected; this
		 * hides a recycled row's old overlay as well.
		 */
		protected void bind()
		{
			if(MessageHistoryAdapter.this.selectionEnabled && containsInSelection(messageInfo.getId()))
				selectionVisiblity(View.VISIBLE);
			else
				selectionVisiblity(View.GONE);
		}
		
		private void selectionVisiblity(int visibility)
		{
			if(view_selectionview!=null)
				view_selectionview.setVisibility(visibility);
		}
		
		/**
		 * openActionMenu must run first to switch selectionEnabled on; otherwise
		 * enableMessageSelection would do nothing on the first long press.
		 */
		private void startMessageSelection()
		{
			openActionMenu();
			enableMessageSelection();
		}
		
		/**
		 * Removed messages cannot be selected. A new MessageInfo filled by copyTo goes into the
		 * selection instead of the holder's own messageInfo.
		 */
		protected void enableMessageSelection()
		{
			if(MessageHistoryAdapter.this.selectionEnabled && messageInfo.getMessageMode()!=MessageMode.REMOVED)
			{
				selectionVisiblity(View.VISIBLE);
				MessageInfo msg=new MessageInfo();
				messageInfo.copyTo(msg);
				MessageHistoryAdapter.this.addToSelected(messageInfo.getId(), msg);
			}
		}
		
		protected void disableMessageSelection()
		{
			if(MessageHistoryAdapter.this.selectionEnabled)
			{
				selectionVisiblity(View.GONE);
				MessageHistoryAdapter.this.removeFromSelected(messageInfo.getId());
			}
		}
	}
	
	protected class MessageViewHolder extends RootHolder
	{
		protected View timeContainer=null;
		protected View view_bubble = null;
		protected TextView txtview_time=null;
		protected ImageView imgview_status=null;
		protected ImageView imgview_ack=null;
		protected CircularProgressView circularProgressView = null;
		protected View ackframe=null;
		public long position=0;
		protected ImageView imgview_avatar=null;
		
		protected MessageViewHolder()
		{
			super();
		}
	}
	
	/**
	 * Adds the quoted-parent views and the database Message whose acknowledge state the
	 * acknowledgement frame shows; message must be set before bind.
	 */
	protected class MessageReplyViewHolder extends MessageViewHolder
	{
		protected View replyview=null;
		protected TextView txtview_pname=null;
		protected TextView txtview_ptime=null;
		protected TextView txtview_pmessage=null;
		protected TextView txtview_sendername=null;
		protected Message message=null;
		
		
		protected MessageReplyViewHolder()
		{
			super();
		}
		
		protected void bind()
		{
			super.bind();
			ackFrameVisiblity();
		}
		
		protected void initializeNameClickEvent(View view)
		{
			txtview_sendername.setOnTouchListener(new SenderNameTouchListener(messageInfo, txtview_sendername, view));
		}
		
		/**
		 * NONE hides the frame. A request that is still pending shows the spinner. Otherwise
		 * ACKNOWLEDGE shows the plain icon and any other state shows the ticked icon, with left or
		 * right chosen by isyou.
		 */
		protected void ackFrameVisiblity()
		{
			if(message.acknowledge==Acknowledge.NONE)
			{
				ackframe.setVisibility(View.GONE);
			}
			else
			{
				ackframe.setVisibility(View.VISIBLE);
				if(app.isContainsAcknowledgedRequest(message.messageid))
				{
					circularProgressView.startAnimation();
					circularProgressView.setVisibility(View.VISIBLE);
					imgview_ack.setVisibility(View.GONE);
				}
				else
				{
					circularProgressView.stopAnimation();
					circularProgressView.setVisibility(View.GONE);
					imgview_ack.setVisibility(View.VISIBLE);
					if(message.acknowledge==Acknowledge.ACKNOWLEDGE)
					{
						if(message.isyou)
						{
							imgview_ack.setImageBitmap(bmp_acknowledge_left);
						}
						else
						{
							imgview_ack.setImageBitmap(bmp_acknowledge_right);
						}
					}
					else
					{
						if(message.isyou)
						{
							imgview_ack.setImageBitmap(bmp_acknowledged_left);
						}
						else
						{
							imgview_ack.setImageBitmap(bmp_acknowledged_right);
						}
					}
				}
			}
		}
	}
	
	/**
	 * The tag is a MessageViewHolder, and any other tag is cast to FileReplyViewHolder. For
	 * ACKNOWLEDGE the request is recorded as pending, the spinner replaces the button, and the
	 * send happens. If the send fails, all three steps are undone. Other states show who has
	 * acknowledged.
	 */
	protected OnClickListener onclick_ack=new OnClickListener()
	{
		@Override
		public void onClick(View v) 
		{
			Object object = v.getTag();
			MessageInfo messageInfo = null;
			CircularProgressView circularProgressView = null;
			if(object instanceof MessageViewHolder)
			{
				MessageViewHolder holder = (MessageViewHolder)object;
				messageInfo = holder.messageInfo;
				circularProgressView = holder.circularProgressView;
			}
			else
			{
				FileReplyViewHolder f_holder = (FileReplyViewHolder)object;
				messageInfo = f_holder.messageInfo;
				circularProgressView = f_holder.circularProgressView;
			}
			
			if(messageInfo.getAcknowledge()==Acknowledge.ACKNOWLEDGE)
			{
				// Recording the pending request before sending lets ackFrameVisiblity keep the
				// spinner if the row is rebound while the send is in progress.
				app.addToAcknowledgedRequest(messageInfo.getMessageid());
				circularProgressView.startAnimation();
				circularProgressView.setVisibility(View.VISIBLE);
				v.setVisibility(View.INVISIBLE);
				if(!chat.sendAcknowledged(messageInfo.getMessageid()))
				{
					app.removeAcknowledgedRequest(messageInfo.getMessageid());
					circularProgressView.stopAnimation();
					circularProgressView.setVisibility(View.GONE);
					v.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				chatCallback.showAcknowledgedUsers(messageInfo.getMessageid(), v);
			}
		}
	};
	
	protected OnClickListener onclick_ackright=new OnClickListener()
	{
		@Override
		public void onClick(View v) 
		{
			// Right-side ack icons are tagged with their holder or with its MessageInfo.
			MessageInfo messageInfo = v.getTag() instanceof RootHolder ? ((RootHolder)v.getTag()).messageInfo : (MessageInfo)v.getTag();
			chatCallback.showAcknowledgedUsers(messageInfo.getMessageid(), v);
		}
	};
	
	/**
	 * Reply row for a file. Its position doubles as the message id for selection, and its own
	 * position and thumbnail views are used by AsyncThumbFileReply.
	 */
	protected class FileReplyViewHolder extends RootHolder
	{
		public long position=0;
		protected View additonalView=null;
		protected TextView txtview_time=null;
		protected ImageView imageView_thumb=null;
		protected ImageView imageView_status=null;		
		protected TextView txtview_pmessage=null;
		protected TextView txtview_pname=null;
		protected TextView txtview_ptime=null;
		protected TextView txtview_sendername=null;
		protected ImageView imgview_ack=null;
		protected CircularProgressView circularProgressView = null;
		protected View ackframe=null;
		protected Message message=null;
		protected ImageView imgview_avatar=null;
		
		protected FileReplyViewHolder()
		{
			super();
		}
		
		protected void initializeNameClickEvent(View view)
		{
			txtview_sendername.setOnTouchListener(new SenderNameTouchListener(messageInfo, txtview_sendername, view));
		}
		
		/**
		 * The id is set from position before super.bind, so the selection lookup uses the row
		 * position. additonalView is tagged with messageInfo because onclick_replyview reads a
		 * MessageInfo from its tag.
		 */
		protected void bind()
		{
			messageInfo.setId(position);
			super.bind();
			ackFrameVisiblity();
			additonalView.setTag(messageInfo);
		}
		
		/**
		 * Same rules as MessageReplyViewHolder.ackFrameVisiblity, but the pending check uses
		 * messageInfo's message id instead of the database Message's.
		 */
		protected void ackFrameVisiblity()
		{
			if(message.acknowledge==Acknowledge.NONE)
			{
				ackframe.setVisibility(View.GONE);
			}
			else
			{
				ackframe.setVisibility(View.VISIBLE);
				if(app.isContainsAcknowledgedRequest(messageInfo.getMessageid()))
				{
					circularProgressView.startAnimation();
					circularProgressView.setVisibility(View.VISIBLE);
					imgview_ack.setVisibility(View.GONE);
				}
				else
				{
					circularProgressView.stopAnimation();
					circularProgressView.setVisibility(View.GONE);
					imgview_ack.setVisibility(View.VISIBLE);
					if(message.acknowledge==Acknowledge.ACKNOWLEDGE)
					{
						if(message.isyou)
						{
							imgview_ack.setImageBitmap(bmp_acknowledge_left);
						}
						else
						{
							imgview_ack.setImageBitmap(bmp_acknowledge_right);
						}
					}
					else
					{
						if(message.isyou)
						{
							imgview_ack.setImageBitmap(bmp_acknowledged_left);
						}
						else
						{
							imgview_ack.setImageBitmap(bmp_acknowledged_right);
						}
					}
				}
			}
		}
		
	}	
	
	/**
	 * Base for file and audio rows. Selection is keyed by fileInfo.rowid, and activate and
	 * deactivate switch the row between transferring and idle looks.
	 */
	public abstract class Holder
	{
		protected TextView txtview_description=null;
		
		protected ImageView imgview_avatar=null;
		protected RelativeLayout layout_bubble=null;
		protected View view_selectionview = null;
		protected FileInfo fileInfo;

		public CircularProgressView pbar;
		public long position;

		/**
		 * txtview_description must be assigned before this call. It sets the description colour
		 * for the theme, a tap on the overlay deselects, and a swipe listener is put on the whole
		 * row.
		 */
		protected void initialize(final View parentview)
		{
			if(app.isSrpLightTheme(resources)){
				txtview_description.setTextColor(Color.WHITE);
			} else {
				txtview_description.setTextColor(ContextCompat.getColor(context, R.color.util_textReadableColor));
			}

			this.view_selectionview=parentview.findViewById(R.id.layout_messenger_selectionview);
			if(this.view_selectionview!=null)
			{
				this.view_selectionview.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						disableMessageSelection();
					}
				});
			}
			parentview.setOnTouchListener(new SwipeTouchListener(parentview, parentview) 
			{	
				@Override
				public void swipeDone() {
					showReply(fileInfo);
				}
				
				@Override
				public void onLongClick(View v) {
					MessageHistoryAdapter.this.onLongClick(parentview);
				}
				
				@Override
				public void onClick(View v) {
					enableMessageSelection();
				}
			});
		}
		
		private void selectionVisiblity(int visibility)
		{
			if(view_selectionview!=null)
				view_selectionview.setVisibility(visibility);
		}
		
		protected void startMessageSelection()
		{
			openActionMenu();
			enableMessageSelection();
		}
		
		/**
		 * Unlike RootHolder, this has no removed-message check; any file row can be selected once
		 * selection mode is on.
		 */
		protected void enableMessageSelection()
		{
			if(MessageHistoryAdapter.this.selectionEnabled)
			{
				selectionVisiblity(View.VISIBLE);
				FileInfo fileInfo=new FileInfo();
				this.fileInfo.copyTo(fileInfo);
				MessageHistoryAdapter.this.addToSelected(this.fileInfo.rowid, fileInfo);
			}
		}
		
		protected void disableMessageSelection()
		{
			if(MessageHistoryAdapter.this.selectionEnabled)
			{
				selectionVisiblity(View.GONE);
				MessageHistoryAdapter.this.removeFromSelected(this.fileInfo.rowid);
			}
		}
		
		public abstract void activate();
		
		public abstract void deactivate();
		
		/**
		 * Restores the transfer look on rebind: a download or retry already requested for this
		 * hash shows activate, and otherwise deactivate.
		 */
		protected void action()
		{
			if(app.isDownloadRequested(fileInfo.hash))
			{
				activate();
			}
			else if(app.isRetryRequested(fileInfo.hash))
			{
				activate();
			}
			else
			{
				deactivate();		
			}
		}
		
		/**
		 * With a live monitor the transfer is cancelled directly. Without one, a background thread
		 * marks the row Canceled by its hash and broadcasts a refresh. For downloads the request
		 * is also dropped and the monitor removed from the download queue; any exception there is
		 * only printed.
		 */
		protected void cancel()
		{
			FileTransferMonitor m = app.filetransfers.get(this.fileInfo.hash);
			
			if(m!=null)
			{
				m.cancel();
			}
			else 
			{
				Thread t = new Thread()
				{
					@Override
					public void run() 
					{
						ContentValues values=new ContentValues();
						values.put("filestatus", FileStatus.Canceled.ordinal());
						// sqlEscapeString wraps the hash in single quotes and doubles any inner
						// quotes, so a hash abc gives messageid = 'abc'.
						app.getDataBaseAdapter().updateMessage(values, "messageid = "+DatabaseUtils.sqlEscapeString(String.valueOf(Holder.this.fileInfo.hash)));
						app.sendBroadcast(new Intent("Message Refresh not Scroll"));
					}
				};
				t.start();
			}
			
			if(this.fileInfo.download)
			{
				app.removeDownloadRequest(this.fileInfo.hash);
				try
				{
					DownloadManager.getInstance().removeFromQueue((IncomingFileTransferMonitor)m);
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		
		/**
		 * The description column must exist in the cursor. The file name is shown at 80 percent
		 * size in the time colour, and a description follows after a blank line. A name "a.pdf"
		 * with description "notes" gives "a.pdf\n\nnotes" with spans over 0 to 5. A description
		 * alone gives "\n\nnotes", and with neither the view is hidden.
		 */
		protected void bindView(Cursor cursor)
		{
			this.fileInfo.fdescription = cursor.getString(cursor.getColumnIndex("fdescription"));
			String filename = this.fileInfo.filename;
			if(filename == null)
				filename = "";
			String desc = this.fileInfo.fdescription;
			if(desc == null)
				desc = "";

			if(filename.isEmpty() && desc.isEmpty())
			{
				txtview_description.setVisibility(View.GONE);
				txtview_description.setText("");
			}
			else
			{
				txtview_description.setVisibility(View.VISIBLE);
				SpannableStringBuilder ssb = new SpannableStringBuilder();
				final short nameLength = (short) filename.length();

				if(!filename.isEmpty())
				{
					ssb.append(filename);
					ssb.setSpan(new RelativeSizeSpan(0.8f), 0, nameLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					ssb.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.time)), 0, nameLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				if(!desc.isEmpty())
					ssb.append("\n\n" + desc);
				txtview_description.setText(ssb);
			}

			if(selectionEnabled && containsInSelection(this.fileInfo.rowid))
				selectionVisiblity(View.VISIBLE);
			else
				selectionVisiblity(View.GONE);
		}
	}
	
	public class FileViewHolder extends Holder implements OnClickListener
	{
		protected ViewType viewType=null;
		protected ImageView imgview_thumb=null;
		protected ImageView imgview_cross=null;
		protected TextView txtview_time=null;
		protected TextView txtview_drtext=null;
		protected ImageView imgview_status=null;
		protected View view_balloon=null;
		protected TextView txtview_size=null;
		protected View container=null;
		protected boolean you;
		
		public FileViewHolder() 
		{
			super();
			fileInfo = new FileInfo();
		}

		/**
		 * The thumbnail gets its own swipe listener. Its tap goes to the adapter's onClick, which
		 * needs the R.id.id_3 tag on the thumbnail to find this holder.
		 */
		@Override
		protected void initialize(final View parentview)
		{
			super.initialize(parentview);

			final ImageView swipeView = imgview_thumb;
			swipeView.setOnTouchListener(new SwipeTouchListener(swipeView, parentview) {
				@Override
				public void onLongClick(View v) {
					MessageHistoryAdapter.this.onLongClick(swipeView);
				}

				@Override
				public void onClick(View v) {
					MessageHistoryAdapter.this.onClick(swipeView);
				}

				@Override
				public void swipeDone() {
					showReply(fileInfo);
				}
			});
		}
		
		/**
		 * Left-side rows always download. On other rows a local file with content means the action
		 * is a retry of the upload, and a missing or empty file means it is a download.
		 * fileInfo.file must be non-null.
		 */
		protected void initializefileTransferType()
		{
			if(viewType==ViewType.LEFT)
			{
				txtview_drtext.setText(" Download ");
				this.fileInfo.download=true;
			}
			else
			{
				File file = this.fileInfo.file;
				if(file.exists() && file.length()>0)
				{
					this.fileInfo.download=false;
					txtview_drtext.setText("   Retry   ");
				}
				else
				{
					this.fileInfo.download=true;
					txtview_drtext.setText(" Download ");
				}
			}
		}
		
		@Override
		public void activate()
		{
			container.setVisibility(View.VISIBLE);
			this.container.setPadding(padding_5, padding_5, padding_5, padding_5);
			txtview_drtext.setVisibility(View.GONE);
			pbar.setIndefinite(true);
			pbar.setVisibility(View.VISIBLE);
			imgview_cross.setVisibility(View.VISIBLE);
		}
		
		/**
		 * With wait, the spinner and cross are hidden after 50 ms and the padding and label return
		 * after 200 ms. Without it, all four changes happen at once.
		 */
		private void deactivate(boolean wait)
		{
			container.setVisibility(View.VISIBLE);
			if(wait)
			{
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					public void run() {
						pbar.setVisibility(View.INVISIBLE);
						imgview_cross.setVisibility(View.INVISIBLE);
				    }
				}, 50);
				handler.postDelayed(new Runnable() {
					public void run() {
						container.setPadding(padding_15, padding_5, padding_15, padding_5);
						txtview_drtext.setVisibility(View.VISIBLE);
				    }
				}, 200);
			}
			else
			{
				container.setPadding(padding_15, padding_5, padding_15, padding_5);
				pbar.setVisibility(View.INVISIBLE);
				imgview_cross.setVisibility(View.INVISIBLE);
				txtview_drtext.setVisibility(View.VISIBLE);
			}
		}
		
		@Override
		public void deactivate()
		{
			deactivate(false);
		}
		
		public void hideDRContainer() { container.setVisibility(View.INVISIBLE); }
		
		/**
		 * The download request carries the file date in English "yyyy-MM-dd'T'HH:mm:ss" form. Any
		 * result other than SUCCESSFUL resets the row, and the two named failures also alert the
		 * user. For an upload retry, any result other than SUCCESSFUL alerts and resets.
		 */
		private void activateTransfer()
		{
			if(this.fileInfo.download)
			{			   
			   SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH);
			   final String download_time=dateformat.format(this.fileInfo.date);
			   Result downloadresult = chat.sendDownloadRequest(this.fileInfo.hash, this.fileInfo.filename, download_time, fileInfo.rid, fileInfo.fileid, this.fileInfo.forwardhash, this.fileInfo.parentkey);
			   switch(downloadresult)
			   {
			   		case SUCCESSFUL:
			   		break;
		
			   		case FAILED_1:
			   		case FAILED_2:
			   		{
			   			chat.sendMessageBoxAlertToUser("Download Failed!");
			   			FileViewHolder.this.deactivate();
			   		}
			   		break;
			   		default:
			   			FileViewHolder.this.deactivate();
			   			break;
			   	}
			}
			else
			{
				Result retryresult = chat.retryToSendFile(this.fileInfo.hash, this.fileInfo.filepath,
						this.fileInfo.rowid, this.fileInfo.getMessageStatus(), this.fileInfo.fdescription);
				switch(retryresult)
				{
					case SUCCESSFUL:
						Log.v("FileViewHolder", "Download File Send Request successful");
					break;
	
					case FAILED_1:
					default:
					{
						chat.sendMessageBoxAlertToUser("Failed. Please Retry!");
						FileViewHolder.this.deactivate();
					}
					break;
				}
			}
		}
		
		@Override
		public void onClick(View v)
		{
			// The spinner is shown before the request goes out, so failure paths in
			// activateTransfer must call deactivate to undo it.
			if(v==txtview_drtext)
			{
				activate();
				activateTransfer();
			}
			else if(v==pbar)
			{
				deactivate(true);
				cancel();
			}
		}
	}
	
	/**
	 * Audio file row. viewType is fixed at construction, and audioid selects the player in
	 * app.file_audios that the play button toggles.
	 */
	public class AudioViewHolder extends Holder implements OnClickListener
	{
		protected ViewType viewType;
		protected View view_balloon;
		protected ImageView imageview_cross;
		protected ImageView imageView_status;
		protected ImageView imageView_transferaction;
		protected TextView txtview_size;
		public TextView txtview_start;
		public TextView txtview_duration;
		protected TextView txtview_time;
		public ImageView imageview_audioaction;
		public SeekBar seekBar;
		protected boolean you;
		public String audioid;
		
		public AudioViewHolder(ViewType viewType)
		{
			super();
			this.viewType=viewType;
			fileInfo= new FileInfo();
		}
		
		/**
		 * As in FileViewHolder, except that any existing local file means an upload retry, even an
		 * empty one.
		 */
		protected void initializefileTransferType()
		{
			if(viewType==ViewType.LEFT)
			{
				imageView_transferaction.setImageResource(R.drawable.icon_download);
				this.fileInfo.download=true;
			}
			else
			{
				if(this.fileInfo.file.exists())
				{
					imageView_transferaction.setImageResource(R.drawable.icon_upload);
					this.fileInfo.download=false;
				}
				else
				{
					imageView_transferaction.setImageResource(R.drawable.icon_download);
					this.fileInfo.download=true;
				}
			}
		}

		@Override
		public void onClick(View view)
		{
			// Toggles play and stop on the player for audioid. A missing player does nothing, and
			// a missing file shows a toast.
			if(this.imageview_audioaction == view)
			{
				SCAudioPlayer player = (SCAudioPlayer) app.file_audios.get(this.audioid);
				if(player!=null)
				{
					if(player.isFileExist()){
						if(player.isPlaying())
							player.stop();
						else
							player.play();
					}
					else
					{
						toast.setText("File not found!");
						toast.show();
					}
				}
			}
			else if(imageView_transferaction == view)
			{
				activate();
				activateTransfer();
			}
			else if(pbar==view)
			{
				cancel();
				deactivate();
			}
		}
		
		/**
		 * The transfer state shows a running spinner and cancel cross, disables and zeroes the
		 * seek bar, and hides both action buttons.
		 */
		@Override
		public void activate()
		{
			seekBar.setProgress(0);
			seekBar.setEnabled(false);
			imageview_audioaction.setVisibility(View.INVISIBLE);
			imageView_transferaction.setVisibility(View.INVISIBLE);
			
			pbar.setVisibility(View.VISIBLE);
			pbar.setIndefinite(true);
			imageview_cross.setVisibility(View.VISIBLE);
			
			txtview_start.setText("0:0");
			txtview_duration.setText("0:0");
		}
		
		/**
		 * The idle transfer state shows only the transfer button; the play button stays hidden and
		 * the seek bar stays disabled.
		 */
		@Override
		public void deactivate()
		{
			seekBar.setProgress(0);
			seekBar.setEnabled(false);
			imageview_audioaction.setVisibility(View.INVISIBLE);
			
			pbar.setIndefinite(false);
			pbar.setVisibility(View.INVISIBLE);
			imageview_cross.setVisibility(View.INVISIBLE);
			imageView_transferaction.setVisibility(View.VISIBLE);
			
			txtview_start.setText("0:0");
			txtview_duration.setText("0:0");
		}
		
		/**
		 * The state after a transfer finishes: play enabled, seek bar active, and transfer
		 * controls hidden.
		 */
		public void showAudioAction()
		{
			txtview_start.setText("0:0");
			txtview_duration.setText("0:0");
			
			seekBar.setEnabled(true);
			imageview_audioaction.setVisibility(View.VISIBLE);
			imageView_transferaction.setVisibility(View.INVISIBLE);
			
			pbar.setVisibility(View.INVISIBLE);
			imageview_cross.setVisibility(View.INVISIBLE);
		}
		
		/**
		 * The SUCCESSFUL download path only logs. The two named failures alert and reset the row.
		 * Any other download result leaves the row as activate set it. Retry failures of any kind
		 * alert and reset.
		 */
		private void activateTransfer()
		{
			if(this.fileInfo.download)
			{			   
			   SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH);
			   final String download_time=dateformat.format(this.fileInfo.date);
			   Result downloadresult = chat.sendDownloadRequest(fileInfo.hash,fileInfo.filename, download_time,fileInfo.rid,fileInfo.fileid,this.fileInfo.forwardhash, this.fileInfo.parentkey);
			   switch(downloadresult)
			   {
			   		case SUCCESSFUL:
			   			Log.v("AudioViewHolder", "Download Request audio send Successful");
			   		break;
		
			   		case FAILED_1:
			   		case FAILED_2:
			   		{
			   			chat.sendMessageBoxAlertToUser("Download Failed !");
			   			AudioViewHolder.this.deactivate();
			   		}
			   		break;
			   }
			}
			else
			{
				Result retryresult = chat.retryToSendFile(this.fileInfo.hash, this.fileInfo.filepath,
						this.fileInfo.rowid, this.fileInfo.getMessageStatus(),
						this.fileInfo.fdescription);
				switch(retryresult)
				{
					case SUCCESSFUL:
					break;
	
					case FAILED_1:
					default:
					{
						chat.sendMessageBoxAlertToUser("Failed To Retry !");
						deactivate();
					}
					break;
				}
			}
		}
	}
	
	/**
	 * Used on a sender name. A tap opens the participant dialog for the DataInfo given here, a
	 * long press does nothing, and a swipe replies to that same DataInfo.
	 */
	protected class SenderNameTouchListener extends SwipeTouchListener
	{
		private DataInfo dInfo = null;
		public SenderNameTouchListener(DataInfo dInfo, View myView, View swipeView)
		{
			super(myView, swipeView);
			this.dInfo = dInfo;
		}
		@Override
		public void onLongClick(View v) {}
		@Override
		public void onClick(View v)
		{
			showChatOptionsForParticipant(dInfo.getName());
		}
		@Override
		public void swipeDone() {
			showReply(dInfo);
		}
	}
	
	/**
	 * The swipe listener that initializeSelectionParentView puts on the row is removed right
	 * after, so this row uses plain click and long-click listeners and has no swipe-to-reply. The
	 * join label starts the conference.
	 */
	protected class VideoConferenceHolder extends MessageViewHolder implements View.OnClickListener
	{
		private String txt;
		private ImageView imgviewWebCam = null;
		private View viewVBar = null;
		private TextView txtviewMeetingid = null;
		private TextView txtViewJoin = null;
		private TextView txtviewConference = null;
		private String formatedTime = null;
		public VideoConferenceHolder(View view)
		{
			super();
			this.messageInfo = new MessageInfo(MessageType.MESSAGE_VIDEO_CONFERENCE);
			
			txtview_time = view.findViewById(R.id.layout_meeting_txtview_time);
			imgviewWebCam = view.findViewById(R.id.layout_meeting_imgview_webcam);
			viewVBar = view.findViewById(R.id.layout_meeting_view_vbar);
			txtviewMeetingid = view.findViewById(R.id.layout_meeting_txtview_meetingid);
			txtViewJoin = view.findViewById(R.id.layout_meeting_txtview_join);
			txtviewConference = view.findViewById(R.id.layout_meeting_lbl_caption);
			
			view.setTag(this);
			
			txtViewJoin.setOnClickListener(this);
			initializeSelectionParentView(view);
			view.setOnTouchListener(null);
			view.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					MessageHistoryAdapter.this.onLongClick(view);
					return true;
				}
			});
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					enableMessageSelection();
				}
			});
		}
		
		protected void setformatedTime(String formatedTime)
		{
			this.formatedTime = formatedTime;
		}
		
		/**
		 * Appends to the shared spn_msg without clearing it, so the caller must clear it before
		 * bind. A removed meeting hides its details and shows the removed text, italic and in the
		 * removed colour, with icons. Otherwise it shows the coloured join prompt.
		 */
		@Override
		protected void bind()
		{
			this.position=this.messageInfo.getId();
			
			super.bind();
			
			txtview_time.setText(formatedTime);
			
			this.txtviewMeetingid.setText(resources.getString(R.string.room_id)+": "+messageInfo.fileid);
			
			if(messageInfo.getMessageMode()==MessageMode.REMOVED)
			{
				viewVBar.setVisibility(View.GONE);
				imgviewWebCam.setVisibility(View.GONE);
				txtviewMeetingid.setVisibility(View.GONE);
				txtviewConference.setVisibility(View.GONE);
				
				txt=this.messageInfo.getMessage();
				spn_msg.append(txt);	
				applyRemovedMsgStyle(spn_msg, 0, txt.length());
				
				applySmiles();
				txtViewJoin.setText(spn_msg);
			}
			else
			{
				viewVBar.setVisibility(View.VISIBLE);
				imgviewWebCam.setVisibility(View.VISIBLE);
				txtviewMeetingid.setVisibility(View.VISIBLE);
				txtviewConference.setVisibility(View.VISIBLE);
				
				txt=resources.getString(R.string.click_here_to_join);
				spn_msg.append(txt);
				spn_msg.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.video_conference_join_txtcolor)), 0, txt.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				
				txtViewJoin.setText(spn_msg);
			}
		}

		@Override
		public void onClick(View v) 
		{
			startConference();
		}
		
		protected void startConference() 
		{
			URL serverURL;
			try
			{
				URL url=new URL(this.messageInfo.getMessage());
				String protocol = url.getProtocol();
				String host = url.getHost();
				int port = url.getPort();
				String sUrl = port==-1?String.format("%s://%s", protocol, host):String.format("%s://%s:%d", protocol, host, port);
				serverURL = new URL(sUrl);
			}
			catch(Exception e)
			{
				ActivityUtil.showToastMessageAsCenter(context, e.getMessage());
				return;
			}
			
			JitsiMeetUserInfo userInfo = new JitsiMeetUserInfo();
			userInfo.setDisplayName(app.getMyDisplayName());

			JitsiMeetConferenceOptions conferenceOptions = new JitsiMeetConferenceOptions.Builder()
                .setServerURL(serverURL)
                .setRoom(messageInfo.fileid)
                .setUserInfo(userInfo)
                .setWelcomePageEnabled(false)
                .build();
			
			JitsiMeetActivity.launch(context, conferenceOptions);
		}
	}

	/**
	 * Removed messages are shown in the removed-message colour and in italics over the given
	 * range.
	 */
	private void applyRemovedMsgStyle(SpannableStringBuilder spn_msg, int start, int end)
	{
		spn_msg.setSpan(new ForegroundColorSpan(this.color_removedmsg), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spn_msg.setSpan(new StyleSpan(Typeface.ITALIC), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);	
	}
	
	//Variables
	protected int color_left;
	protected int color_title_you=0;
	protected int color_title_me=0;
	protected int color_removedmsg=0;
	
	/**
	 * Pixel sizes from dimension resources, truncated to short, used for the transfer container
	 * padding and the right-to-left time padding.
	 */
	protected short padding_15;
	protected short padding_5;
	protected short padding_25;
	private short value_5;
	
	protected int header_color;
	
		protected Bitmap bmp_local=null;
		protected Bitmap bmp_delivered=null;
		protected Bitmap bmp_deliveredToserver=null;
		protected Bitmap bmp_displayed=null;
		protected Bitmap bmp_acknowledge_left=null;
		protected Bitmap bmp_acknowledged_left=null;
		protected Bitmap bmp_acknowledge_right=null;
		protected Bitmap bmp_acknowledged_right=null;
		
		/**
		 * Lower and upper limits in pixels of the drag range in which SwipeTouchListener moves a
		 * row.
		 */
		private float touch_start;
	    private float touch_end;

	    protected int txtReadableColorCode;
		
		
		/**
		 * The tag must be the MessageInfo set by FileReplyViewHolder.bind. The chat's distinct
		 * message ids are scanned for the parent id, and a match's cursor index is used as the
		 * list position to scroll to. With no match, the pending highlight is cleared and the
		 * parent text is shown through the callback. The cursor is closed either way.
		 */
		protected OnClickListener onclick_replyview=new OnClickListener() {
			@Override
			public void onClick(View v) {
				MessageInfo msg=(MessageInfo)v.getTag();
				String pmessageid = msg.getpMessageid(); 
				Cursor cursor_messages=app.getDataBaseAdapter().getMessagesWithDistinctMessageid(chat.getChatId(),
						new String[]{"messageid"});
				boolean flag=false;
				if(cursor_messages.moveToFirst())
				{
					do
					{
						String messageid=cursor_messages.getString(0); 
						if(pmessageid.equals(messageid))
						{
							flag=true;
							int position=cursor_messages.getPosition();
							scrollToMessagePosition(position);
						}
						
					}while(cursor_messages.moveToNext());
				}
				if(!flag)
				{
					replymessage_parent_position = INVALID;
					chatCallback.showMessage(msg.getpMessage());
				}
				cursor_messages.close();
			}
		};
}
