/*
 * Backs an expandable contact list in which each row of a group cursor is a group and its children
 * are users from a per-group cursor. refresh queues work on dispatchQueue. That work queries the
 * groups, loads one user cursor per group through UserCursorLoader and counts its rows. Then, on
 * the UI thread, it swaps those results into map_childCursor and map_count, installs the group
 * cursor with changeCursor and expands every group. getChildrenCursor serves the prepared cursors
 * and copies each count into groups, which bindGroupView reads for the header label. The binding
 * methods share scratch fields, so they must not run concurrently.
 */
package adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorTreeAdapter;
import android.widget.ExpandableListView;
import android.widget.FilterQueryProvider;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import database.DataBaseAdapter;

import general.GInfo;
import general.MessengerDispatchQueue;
import general.UserFormatUtils;

import java.util.HashMap;

import org.jivesoftware.smack.packet.Presence;

import srimax.outputmessenger.MyApplication;

import srp.livehelp.R;

public class UserListAdapter extends CursorTreeAdapter{

	boolean favourite;
	private String groupname;
	private String _groupname;
	private String 							online							="Online";
	private String 							offline							="Offline";
	private short 							zero							=0;
	private AppCompatActivity appCompatActivity							=null;
	private Context 						myContext 						=null;
	private MyApplication 					app 							=null;
	private DataBaseAdapter 				dbAdapter 						=null;
	private LayoutInflater 					inflater 						=null;
	private short len_statusmsg;
	/**
	 * Current search text, where an empty value means no filter. It must not be null, because
	 * binding calls toString and length on it and refresh passes it to UserCursorLoader.
	 */
	private CharSequence 					searchvalue					="";
	private int nid;
	private String offlineusers				="Offline Users";
	private Bitmap bitmap_temp					=null;
	private String word							=null;
	private String word_lwr						=null;
	private String [] words						=null;
	private ExpandableListView list_expandable;
	private short presencetype;
	private MessengerDispatchQueue			dispatchQueue						=new MessengerDispatchQueue();
	/**
	 * Child cursor per group name, replaced only by refresh on the UI thread; getChildrenCursor
	 * returns these without querying.
	 */
	private HashMap<String, Cursor>			map_childCursor					=new HashMap<>();
	/**
	 * Row count of each child cursor, keyed like map_childCursor. getChildrenCursor unboxes it, so
	 * every group in the installed group cursor needs an entry.
	 */
	private HashMap<String, Integer>		map_count						=new HashMap<>();
	private HashMap<Integer, Integer>		mGroupMap						=null;
	/**
	 * Counts copied from map_count as children are requested. bindGroupView reads this for the
	 * header, so getChildrenCursor must have run for a group before its label carries a number.
	 */
	private HashMap<String, Short>			groups							=null;
	private Cursor 							cursor							=null;
	private String 							format_count					=null;
	private Bitmap 							bmp_mOnline 					=null;
	private Bitmap 							bmp_mOffline 					=null;
	private ViewHolder 						holder_group_new				=null;
	private RelativeLayout 					layout_group_bind 				=null;
	private ViewHolder 						holder_group_bind 				=null;
	private ViewHolder 						holder_child_new				=null;
	private ViewHolder 						holder_child_bind				=null;
	private String 							name							=null;
	private String 							personalmsg						=null;
	private String 							jabberid						=null;
	private String 							modename						=null;
	private String 							status							=null;
	private String 							searchvalue_lwr					=null;
	private Bitmap 							bmp								=null;
	private SpannableStringBuilder 			spannableMsg					=null;
	private SpannableStringBuilder 			spn_name 						=null;
	private UserFormatUtils 				userformat 						=null;
	private FilterQueryProvider 			filterQueryProvider 			=new FilterQueryProvider() {
		public Cursor runQuery(CharSequence constraint) {
				return dbAdapter.filter(constraint);
		}
	};
	private short 							presencetype_unavailable;
	private short 							presencetype_available;
	private int value50;
	/**
	 * The context must be an AppCompatActivity whose application is MyApplication, because both
	 * are cast here. The activity is later used to post refresh results to the UI thread.
	 * Localized presence texts replace the field defaults, and value50 is the pixel size passed to
	 * getScaleType for avatars.
	 */
	public UserListAdapter(Cursor c, Context context) {
		super(c, context);
		app 									= (MyApplication)context.getApplicationContext();
		dbAdapter 								= app.getDataBaseAdapter();
		appCompatActivity 						= (AppCompatActivity) context;
		inflater 								= LayoutInflater.from(context);
		mGroupMap								= new HashMap<>();
		myContext 								= context;
		setFilterQueryProvider					(filterQueryProvider);
		userformat 								= UserFormatUtils.getInstance(myContext);
		groups 									= new HashMap<>();
		bmp_mOnline 							= BitmapFactory.decodeResource(myContext.getResources(), R.drawable.icon_mobile_online_n);
		bmp_mOffline 							= BitmapFactory.decodeResource(myContext.getResources(), R.drawable.icon_mobile_n);
		presencetype_unavailable 				= (short) Presence.Type.unavailable.ordinal();
		presencetype_available					= (short) Presence.Type.available.ordinal() ;
		online									= myContext.getResources().getString(R.string.online);
		offline									= myContext.getResources().getString(R.string.offline);
		value50  								= (int) context.getResources().getDimension(R.dimen.value_50);
	}
	
	/**
	 * Only stores the text; rows and child cursors change on the next bind or refresh, which read
	 * it.
	 */
	public void setConstraint(CharSequence value){
		searchvalue=value;
	}
	
	/**
	 * Must be set before any refresh completes, since expandAllGroups calls into this list.
	 */
	public void setExpandableListView(ExpandableListView list){
		list_expandable							=list;
	}
	
	/**
	 * Expands every group after a refresh so all users are visible without tapping the headers.
	 */
	private void expandAllGroups(){
		short count 						=(short) getGroupCount();
		for (short i = 0; i < count; i++)
			list_expandable					.expandGroup(i);
	}
	
	/**
	 * Fills a user row with name, avatar, presence icon, optional network icon and a status line.
	 * Available users get the online color or a search highlight; any other presence type takes
	 * the offline branch. The status line is the mode's status text followed by the personal
	 * message: with status text "Busy" and message "lunch" it reads "Busy - lunch", with the
	 * status color on 0..4 and the message color on 4..12. Scratch fields are nulled at the end so
	 * a row's objects are not held between binds.
	 */
	protected void bindChildView(View v, Context context, Cursor c, boolean isLastChild) {
		holder_child_bind					=(ViewHolder) v.getTag();
		spannableMsg						=new SpannableStringBuilder();
		spn_name							=new SpannableStringBuilder();
		jabberid							=c.getString(c.getColumnIndex("jabberid"));
		name 								=c.getString(c.getColumnIndex("name"));
		// Users without a display name are shown by their jabber id, which also keeps
		// highlightSearchText from splitting a null name.
		if(name==null)name					=jabberid;
		// Lowercased here because highlightSearchText reads this field for its case-insensitive
		// prefix match.
		searchvalue_lwr						=searchvalue.toString().toLowerCase();
		personalmsg							=c.getString(c.getColumnIndex("presencestatus"));
		presencetype						=c.getShort (c.getColumnIndex("presencetype"));
		modename	        				=c.getString(c.getColumnIndex("presencemode"));
		nid									=c.getInt   (c.getColumnIndex("presencenid"));
		bitmap_temp							=app.getAvatar(c.getString(c.getColumnIndex("userid")));
		holder_child_bind.img_user			.setImageBitmap(bitmap_temp);
		holder_child_bind.img_user			.setScaleType  (app.getScaleType(bitmap_temp.getHeight(), value50));
		len_statusmsg						=0;
		status								="";

		if(personalmsg==null)personalmsg	="";
		if(presencetype==Presence.Type.available.ordinal()){
			if(searchvalue.length()==0){
				spn_name					.append(name);
				spn_name					.setSpan(userformat.online_foregroundcolorspan, 0, name.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			else{
				highlightSearchText			(true);
			}
			// No mode means plain online. A mobile mode gets the mobile icon without status text.
			// Any other mode contributes status text whose length later bounds the status color
			// span.
			if(modename.isEmpty()){
				bmp							=userformat.getOnlineBitmap();
			}else{
				if(userformat.isMobileMode(modename)){
					bmp						=userformat.getUserMobileOnline();
				}else{
					bmp						=userformat.getStatusBitmap();
					status					=userformat.getString(modename);
					len_statusmsg			=(short) status.length();
				}
				// Adds the separator only when a mode is set, so a plain online user's message is
				// shown bare.
				if(!personalmsg.isEmpty())personalmsg=" - "+personalmsg;
			}
			// Falls back to the localized online text so the second line is not blank.
			if(personalmsg.isEmpty() && status.isEmpty())personalmsg			=online;
			// The network icon appears only for available users when the app setting is on and nid
			// is nonzero. Every other path hides it, which matters because row views are reused.
			if(app.showIpRangeIcons && nid!=0){
				holder_child_bind.img_nid	.setVisibility(View.VISIBLE);
				holder_child_bind.img_nid	.setImageBitmap(userformat.getNidBitmap(nid));
			}else{
				holder_child_bind.img_nid	.setVisibility(View.GONE);
			}

		}else{
			if(searchvalue.length()==0){
				spn_name					.append(name);
				spn_name					.setSpan(userformat.offline_foregroundcolorspan, 0, name.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			else{
				highlightSearchText			(false);
			}
			if(userformat.isMobileMode(modename)){
				bmp							=userformat.getUserMobileOffline();
			}else
				bmp							=userformat.getOfflineBitmap();
				
			if(personalmsg.isEmpty()){
				personalmsg					=offline;
			}
			holder_child_bind.img_nid	.setVisibility(View.GONE);
		}
		holder_child_bind.img_status		.setImageBitmap			(bmp);
		spannableMsg						.append(status+personalmsg);
		// Without status text the whole line takes the message color; otherwise the colors split
		// at len_statusmsg.
		if(status.isEmpty()){
			spannableMsg					.setSpan	(userformat.fgcspn_persnalmsg, 0, personalmsg.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}else{
			spannableMsg					.setSpan	(userformat.status_foregroundcolorspan, 0, len_statusmsg, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			spannableMsg					.setSpan	(userformat.fgcspn_persnalmsg, len_statusmsg, len_statusmsg+personalmsg.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		holder_child_bind.textview			.setText				(spn_name);
		holder_child_bind.txtview_psnlmsg	.setText				(spannableMsg);
		// Stores the jabber id on the row under a resource key so other code can identify the user
		// from the view.
		v									.setTag					(R.id.layout_child_name, jabberid);
		holder_child_bind					=null;
		spannableMsg						=null;
		spn_name 							=null;
		name								=null;
		jabberid							=null;
		personalmsg							=null;
		status								=null;
		searchvalue_lwr						=null;
		bmp									=null;
		bitmap_temp 						=null;
	}
	
	@Override
	protected void bindGroupView(View v, Context context, Cursor c, boolean isExpanded) {
		layout_group_bind					=(RelativeLayout) v;
		holder_group_bind					=(ViewHolder) layout_group_bind.getTag();
		holder_group_bind					.position	=(short) c.getPosition();

		_groupname							=c.getString(c.getColumnIndex("groupname"));
		// The count comes from groups, which getChildrenCursor fills, so that call must precede
		// this one for the label to show a number.
		format_count						=" ("+String.valueOf(groups.get(_groupname))+")";
		// pseudo-group that collects all offline users
		if(_groupname.equalsIgnoreCase("zzzzofflineusers"))
			holder_group_bind				.textview.setText(offlineusers	+ format_count);
		else
			holder_group_bind				.textview.setText(_groupname	+ format_count);
		// Any nonzero value in the favourite column counts as favourite.
		favourite							=c.getShort (c.getColumnIndex("favourite"))!=0;
		holder_group_bind					.info.setGroupname					(_groupname);
		holder_group_bind					.info.setFavourite					(favourite);
		_groupname							=null;
		format_count						=null;
		layout_group_bind					=null;
		holder_group_bind					=null;
	}
	
	/**
	 * Returns the cursor prepared by the last refresh instead of querying, and records that
	 * group's count for bindGroupView. The group must be present in map_count, because its count
	 * is unboxed.
	 */
	protected Cursor getChildrenCursor(Cursor groupCursor) {
		groupname							=groupCursor.getString(groupCursor.getColumnIndex("groupname"));
		cursor								=map_childCursor.get(groupname);
		groups								.put(groupname, map_count.get(groupname).shortValue());
		return cursor;
	}
	
	/**
	 * The base class would close the group's child cursor here, and getChildrenCursor hands the
	 * same cursor back on the next expand; changeCursor closes them all at the next refresh.
	 */
	@Override
	public void onGroupCollapsed(int groupPosition) {
	}
	
	/**
	 * Rebuilds all cursors with the current search text. Group rows come from getGroups with the
	 * offline-user setting when the offline group is shown, and otherwise from the
	 * favourite-ordered list. The maps are built locally and swapped in on the UI thread right
	 * before changeCursor, so binding never pairs child cursors with a group cursor that isn't
	 * installed. An empty group cursor leaves both maps empty.
	 */
	public void refresh(){
		dispatchQueue						.add(new Runnable() {
			public void run() {
				HashMap<String, Cursor>		collection_childcursor=new HashMap<>();
				HashMap<String, Integer>	collection_count	=new HashMap<>();
				Cursor groups					=null;
				String groupname				=null;
				Cursor cursor_child				=null;
				int columnIndex					=0;
				if(dbAdapter.showofflinegroup)
					groups						=dbAdapter.getGroups			(dbAdapter.showofflineuser);
				else
					groups						=dbAdapter.getAllGroupsFavouriteOrder();
				if(groups						.moveToFirst()){
					columnIndex					=groups.getColumnIndex("groupname");
					do{
						groupname				=groups.getString(columnIndex);
						UserCursorLoader loader	=new UserCursorLoader(groupname);
						loader.myDBAdapter		=dbAdapter;
						loader.svalue			=searchvalue;
						cursor_child			=loader.loadInBackground();
						collection_childcursor	.put	(groupname,cursor_child);
						collection_count		.put	(groupname,cursor_child.getCount());
					}while(groups				.moveToNext());
				}
				final Cursor finalCursor		=groups;
				appCompatActivity					.runOnUiThread	(new Runnable() {
					public void run() {
						map_childCursor			.clear();
						map_count				.clear();
						map_childCursor			.putAll	(collection_childcursor);
						map_count				.putAll	(collection_count);
						UserListAdapter			.this.changeCursor(finalCursor);
						expandAllGroups			();
					}
				});
			}
		});
	
	}
	
	/**
	 * Chooses the user query for one group from the group name, the database adapter's display
	 * settings and the search text. Each query has an unfiltered variant, which is used when the
	 * search text is empty.
	 */
	private static class UserCursorLoader{
		private String 							groupName					=null;
		private DataBaseAdapter 				myDBAdapter 				=null;
		private CharSequence 					svalue						=null;
		private short 							unavailable					=(short) Presence.Type.unavailable.ordinal();
		private short 							available					=(short) Presence.Type.available.ordinal();
		public UserCursorLoader(String groupName) {
			this.groupName				=groupName;
		}
		public Cursor loadInBackground() {

			// The offline pseudo-group lists unavailable users. When the offline group is hidden
			// but offline users are shown, a group lists its users through getUsersFromGroup.
			// Otherwise a group lists only its available users.
			return groupName.equalsIgnoreCase("zzzzofflineusers")?
					svalue.length()==0?
							myDBAdapter		.getUsers		(unavailable):
							myDBAdapter		.getUsers		(unavailable,svalue):
								!myDBAdapter.showofflinegroup && myDBAdapter.showofflineuser?
										svalue.length()==0?
												myDBAdapter		.getUsersFromGroup(groupName):
												myDBAdapter		.getUsersFromGroup(groupName,svalue):
									svalue.length()==0?
											myDBAdapter		.getUsers(groupName,available):
											myDBAdapter		.getUsers(groupName,available,svalue);
		}
	}
	
	
	/**
	 * Works like refresh but uses a group cursor supplied by the caller. That cursor is handed to
	 * changeCursor, after which the adapter manages it.
	 */
	public void refresh(final Cursor cursor_group){
		dispatchQueue						.add(new Runnable() {
			public void run() {
				HashMap<String, Cursor>		collection_childcursor=new HashMap<>();
				HashMap<String, Integer>	collection_count	=new HashMap<>();
				String groupname				=null;
				Cursor cursor_child				=null;
				int columnIndex					=0;
				if(cursor_group					.moveToFirst()){
					columnIndex					=cursor_group.getColumnIndex("groupname");
					do{
						groupname				=cursor_group.getString(columnIndex);
						UserCursorLoader loader	=new UserCursorLoader(groupname);
						loader.myDBAdapter		=dbAdapter;
						loader.svalue			=searchvalue;
						cursor_child			=loader.loadInBackground();
						collection_childcursor	.put	(groupname,cursor_child);
						collection_count		.put	(groupname,cursor_child.getCount());
					}while(cursor_group			.moveToNext());
				}
				final Cursor finalCursor		=cursor_group;
				appCompatActivity					.runOnUiThread	(new Runnable() {
					public void run() {
						map_childCursor			.clear();
						map_count				.clear();
						map_childCursor			.putAll	(collection_childcursor);
						map_count				.putAll	(collection_count);
						UserListAdapter			.this.changeCursor(finalCursor);
						expandAllGroups			();
					}
				});
			}
		});
	
	}
	
	/**
	 * Inflates a user row and caches its five views in a ViewHolder tag so bindChildView avoids
	 * repeated lookups; the text sizes are fixed here in sp.
	 */
	protected View newChildView(Context context, Cursor c, boolean isLastChild, ViewGroup parent) {
		RelativeLayout layout				=(RelativeLayout) inflater.inflate(R.layout.layout_user, parent, false);
		holder_child_new					=new ViewHolder();
		holder_child_new					.textview			=(TextView	) layout.findViewById(R.id.layout_user_name);
		holder_child_new					.img_user			=(ImageView	) layout.findViewById(R.id.layout_user_icon);
		holder_child_new					.img_status			=(ImageView	) layout.findViewById(R.id.layout_user_statusicon);
		holder_child_new					.txtview_psnlmsg	=(TextView	) layout.findViewById(R.id.layout_user_psnlmsg);
		holder_child_new					.img_nid			=(ImageView	) layout.findViewById(R.id.layout_user_nidicon);
		holder_child_new					.textview			.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		holder_child_new					.txtview_psnlmsg	.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.5f);
		layout								.setTag			(holder_child_new);
		holder_child_new					=null;
		return								layout;		
	}

	/**
	 * Each group header carries a GInfo with an empty name, which bindGroupView fills every time
	 * the header is bound.
	 */
	protected View newGroupView(Context context, Cursor c, boolean isExpanded, ViewGroup parent) {
		RelativeLayout layout				=(RelativeLayout) inflater.inflate(R.layout.layout_group, parent, false);
		holder_group_new					=new ViewHolder();
		holder_group_new					.textview 	=(TextView	) layout.findViewById(R.id.layout_group_name);
		holder_group_new 						.info 		= new GInfo("");
		layout									.setTag		(holder_group_new);
		holder_group_new					=null;
		return layout;
		
	}
	
	// Builds the name span, highlighting words that start with the search text
	private void highlightSearchText(boolean Online){
		// Splits on single spaces and rebuilds the name word by word, with start_idx marking the
		// end of the text appended so far. For the name "John Smith" and search "sm", "John" does
		// not match and gets the presence color on 0..4. " Smith" matches, so " Sm" on 4..7 is
		// highlighted and bold, its length including the leading space, and "ith" on 7..10 gets
		// the presence color.
		words									=name.split(" ");
		short start_idx							=0;
		short length;
		for(short i 							=0;i<words.length;i++){
			word								=words[i];
			word_lwr							=word.toLowerCase();
			if(word_lwr							.startsWith(searchvalue_lwr))
			{
				if(i!=0){
					word						=" "+word;
					length						=(short)(searchvalue_lwr.length()+1);
				}else
					length						=(short)searchvalue_lwr.length();
				spn_name						.append(word);
				spn_name						.setSpan(userformat.highlightColorSpan(),
													start_idx,
													start_idx+length,
													Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				spn_name						.setSpan(new StyleSpan(android.graphics.Typeface.BOLD),
													start_idx,
													start_idx+length,
													Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				start_idx						=(short) (start_idx+length);
				spn_name						.setSpan(userformat.presenceTypeColorSpan(Online),
													start_idx,
													start_idx+(word.length()-length),
													Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				start_idx						=(short) (start_idx+(word.length()-length));
			}else{
				if(i!=0)						word=" "+word;
				spn_name						.append(word);
				spn_name						.setSpan(userformat.presenceTypeColorSpan(Online),
													start_idx,
													start_idx+word.length(),
													Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				start_idx						=(short) (start_idx+word.length());
			}
		}
		words									=null;
		word_lwr								=null;
		word									=null;
	}
	
	/**
	 * Shared by both row kinds: group headers use textview, info and position, while user rows use
	 * the text and image views.
	 */
	public static class ViewHolder{
		protected TextView 					textview						=null;
		protected TextView 					txtview_psnlmsg					=null;
		protected ImageView 				img_user						=null;
		protected ImageView 				img_status						=null;
		protected ImageView 				img_nid							=null;
		public GInfo						info							=null;
		protected short 					position;
	}
	
	public void updateGroupCount() {
	}
	
	private void setMargin(View view, int left, int top, int right, int bottong) {
	    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)	view.getLayoutParams();
	    params.setMargins	(left,top,right,bottong);
	    view.setLayoutParams(params);
	}

}
