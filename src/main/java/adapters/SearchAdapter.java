/*
 * Drives an expandable search result list with three fixed sections, Users, Rooms and Messages.
 * The group rows come from an in-memory cursor, and each section's children come from a database
 * query run against the current search text. Callers set the text with setSearchString and then
 * call refresh, which rebuilds the group cursor. The tree adapter then asks getChildrenCursor for
 * each section's rows by section id. newChildView picks a row layout from the shape of the child
 * cursor, and the inner holders bind each row, highlighting the search text in names and message
 * bodies through the shared searchString field.
 */
package adapters;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorTreeAdapter;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import chats.GroupChat;

import database.DataBaseAdapter;

import general.UserFormatUtils;
import general.Util;

import srimax.outputmessenger.MyApplication;

import srp.livehelp.R;

import viewholder.GroupViewHolder;
import viewholder.RoomViewHolder;
import viewholder.SearchMessageHolder;
import viewholder.UserViewHolder;
import viewholder.ViewHolder;

import xmpp.RoomAvatar;

/*
 * Custom adapter for searchview
 * Contain 3 sections : group names : Users, Rooms, Messages
 *                      child       : total searched records for :users, rooms, messages
 *                      
 *                      @section 1 : Users          - contain user objects;
 *                      @section 2 : Rooms          - contain room     objects;
 *                      @section 3 : Messages       - contain message  objects;
 */

public class SearchAdapter extends CursorTreeAdapter {

    /**
     * Group cursor owned by this adapter; it is rebuilt on every refresh and holds the ids 1 to 3
     * that getChildrenCursor switches on.
     */
    private MatrixCursor cursor_group                           = null;
    private LayoutInflater inflater                             = null;
    /**
     * Empty by default, so until setSearchString and refresh are called every section has no
     * children.
     */
    private String searchString                                 = "";
    private DataBaseAdapter dbAdapter                           = null;
    private MyApplication myApplication                         = null;
    private UserFormatUtils userFormatUtils                     = null;
    private String txt_groupchat                                = null,
                   txt_users                                    = null,
                   txt_rooms                                    = null,
                   txt_messages                                 = null;

    private RoomAvatar roomAvatar                               = null;

    private String txt_announcement                             = null;
    /**
     * Base text colour for highlighted message bodies; user and room names use txtReadableColor
     * instead.
     */
    private int color_message;
    private int txtReadableColor;
    /**
     * Pixel size compared with the avatar height to pick the user avatar scale type.
     */
    private int value50;

    /**
     * Passes a null cursor to the superclass, so the list stays empty until refresh supplies the
     * group cursor; all labels, colours and the dimension are resolved once here.
     */
    public SearchAdapter(Context context) {
        super(null, context);

        myApplication                   = (MyApplication) context.getApplicationContext();
        inflater                        = LayoutInflater.from(context);

        dbAdapter                       = myApplication.getDataBaseAdapter();
        userFormatUtils                 = UserFormatUtils.getInstance(context);
        roomAvatar                      = RoomAvatar.getSharedInstance();

        color_message                   = ContextCompat.getColor(context, android.R.color.tertiary_text_light);
        
        Resources resources             = context.getResources();
        txt_groupchat                   = resources.getString(R.string.groupchat);
        txt_users                       = resources.getString(R.string.users);
        txt_messages                    = resources.getString(R.string.messages);
        txt_rooms                       = resources.getString(R.string.rooms);
        txt_announcement                = resources.getString(R.string.announcement);

        txtReadableColor                = ContextCompat.getColor(context, R.color.util_textReadableColor);
        value50                         = (int) resources.getDimension(R.dimen.value_50);
    }

    /**
     * Closes any earlier group cursor, then builds a fresh one with three rows. Each row's _id (1,
     * 2, 3) selects the query in getChildrenCursor, and its usergroup text is the section title
     * that SectionHolder shows.
     */
    private void initiateGroupCursor() {
        if(cursor_group != null)
            cursor_group.close();
        
        String[] groupColumns = {"_id", "usergroup"};

        cursor_group    = new MatrixCursor(groupColumns);
        MatrixCursor.RowBuilder item = cursor_group.newRow();
        item.add(groupColumns[0], 1);
        item.add(groupColumns[1], txt_users);
        
        item    = cursor_group.newRow();
        item.add(groupColumns[0], 2);
        item.add(groupColumns[1], txt_rooms);
        
        item    = cursor_group.newRow();
        item.add(groupColumns[0], 3);
        item.add(groupColumns[1], txt_messages);
    }

    /**
     * Must follow setSearchString for new text to take effect: handing a new group cursor to the
     * adapter makes it drop the old children and query each section again.
     */
    public void refresh() {
        initiateGroupCursor();
        changeCursor(cursor_group);
    }

    /**
     * Only stores the text; results and highlighting change on the next refresh or rebind.
     */
    public void setSearchString(String searchString) {
        this.searchString   = searchString;
    }

    public String getSearchString() {
        return searchString;
    }

    /**
     * Returning null for an empty search leaves that section with no children.
     */
    @Override
    protected Cursor getChildrenCursor(Cursor groupCursor) {

        if(searchString.isEmpty())
            return null;

        Cursor cursor                   = null;
        
        // escape quotes, the name filters are built as sql literals
        String escaped                  = searchString.replace("'", "''");
        // startsWith matches names that begin with the text; contains needs a space before it, so
        // it matches a later word of the name. For "an", "Anna" matches the first pattern and "Jo
        // Ann" the second, while "Dan" matches neither.
        String startsWith               = "'"+ escaped + "%'";
        String contains                 = "'% "+ escaped + "%'";
        
        // Switches on the group row's _id column, not its position.
        switch (groupCursor.getInt(0)) {
            case 1: //users
                String where_users      = "name like "+ startsWith + " or name like " + contains;
                cursor                  = dbAdapter.getUsers(where_users, null);
                break;

            case 2: //rooms
                String where_rooms      = "name like "+ startsWith + " or name like " + contains;
                cursor                  = dbAdapter.getQueryRoom(where_rooms);
                break;

            case 3: //messages
                // Messages use bound arguments, so the raw, unescaped text is passed. The three
                // patterns match text at the start of a message, after a space, or at the start of
                // a new line. Deleted messages are excluded and the newest come first.
                String begin            = searchString + "%";
                String after            = "% " + searchString + "%";
                String succ             = "%\n" + searchString + "%";
                String where_msgs       = "deleted = 0 and (message like ? or message like ? or message like ?)";
                cursor                  = dbAdapter.getMessages(null, where_msgs, new String[]{begin, after, succ}, "time desc");
                break;
        }
       
        return cursor;
    }

    /**
     * Each group view carries a SectionHolder tag, which bindGroupView casts back.
     */
    @Override
    protected View newGroupView(Context context, Cursor groupCursor, boolean lastChild, ViewGroup parent) {
        View v  =   inflater.inflate(R.layout.layout_group, parent, false);
        v.setTag(new SectionHolder(v));
        return v;
    }

    @Override
    protected void bindGroupView(View view, Context context, Cursor groupCursor, boolean lastChild) {
        ((ViewHolder)view.getTag()).bindView(groupCursor);
    }

    /**
     * Picks the layout from the child cursor's shape rather than the section. More than ten
     * columns means a message cursor; otherwise a second column named "name" means a room cursor,
     * and anything else is bound as a user. A query that changes its column count or order can
     * send rows to the wrong holder.
     */
    @Override
    protected View newChildView(Context context, Cursor childCursor, boolean lastChild, ViewGroup parent) {
        View v;

        if(childCursor.getColumnCount() > 10) {
            v                           = inflater.inflate(R.layout.layout_searchmessage, parent, false);
            v.setTag(new MessageHolder(v));
        } else {
            String columnName           = childCursor.getColumnNames()[1];
            if(columnName.equals("name")) {
                v                       = inflater.inflate(R.layout.layout_child, parent, false);
                v.setTag(new RoomHolder(v));
            } else {
                v                       = inflater.inflate(R.layout.layout_user, parent, false);
                v.setTag(new SearchUserViewHolder(v));
            }
        }

        return v;
    }

    /**
     * An exception while binding one row is printed and swallowed, so that row may show partial or
     * stale content instead of the list failing.
     */
    @Override
    protected void bindChildView(View view, Context context, Cursor childCursor, boolean lastChild) {
        try {
            ((ViewHolder) view.getTag()).bindView(childCursor);
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Using the section position as the view type keeps recycled rows within their section, so a
     * message view is never reused for a user row. The value must stay below getChildTypeCount.
     */
    @Override
    public int getChildType(int groupPosition, int childPosition) {
        return groupPosition;
    }

    /**
     * One type per section built in initiateGroupCursor.
     */
    @Override
    public int getChildTypeCount() {
        return 3;
    }

    private class SectionHolder extends GroupViewHolder {
        public SectionHolder(View view) {
            super(view);
        }

        @Override
        public void bindView(Cursor cursor) {
            super.bindView(cursor);
            // Column 1 of the group cursor is the usergroup label.
            txtview_title.setText(cursor.getString(1));
        }
    }


    private class SearchUserViewHolder extends UserViewHolder {
        public SearchUserViewHolder(View view) {
            super(view);
        }

        @Override
        public void bindView(Cursor cursor) {
            super.bindView(cursor);
            // The highlight is drawn over txtReadableColor, and the avatar scale type comes from
            // comparing the bitmap height with value50.
            txtview_name.setText(Util.highlightword(user.name, searchString, userFormatUtils.getHighLightColor(), txtReadableColor));
            txtview_group.setText(user.group);

            Bitmap bmp_avatar   =   myApplication.getAvatar(user.userid);
            imgview_avatar.setImageBitmap(bmp_avatar);
            imgview_avatar.setScaleType(myApplication.getScaleType(bmp_avatar.getHeight(), value50));
            imgview_status.setImageBitmap(user.getStatusBitmap());
            // The nid icon shows only when the user is online, the showIpRangeIcons flag is on and
            // nid is non-zero. Otherwise it is hidden, so a recycled row does not keep an earlier
            // user's icon.
            if(user.isOnline() && myApplication.showIpRangeIcons && user.nid != 0) {
                imgview_nid.setImageBitmap(userFormatUtils.getNidBitmap(user.nid));
                imgview_nid.setVisibility(View.VISIBLE);
            } else
                imgview_nid.setVisibility(View.GONE);
        }
    }


    private class RoomHolder extends RoomViewHolder {
        public RoomHolder(View view) {
            super(view);
            // Set once per holder, since every room row uses the same scale type.
            imgview.setScaleType(ImageView.ScaleType.FIT_CENTER);
        }

        @Override
        public void bindView(Cursor cursor) {
            super.bindView(cursor);
            txtview_name.setText(Util.highlightword(room.rname, searchString, userFormatUtils.getHighLightColor(), txtReadableColor));
            // Loads the room avatar through the shared RoomAvatar using the room's two keys.
            roomAvatar.displayImage(imgview, room.pkey, room.rkey);
        }
    }

    
    
    /**
     * Builds a title and body for each chat type. Group chats use the fixed group chat label and
     * single chats the message title. Announcements use the title, or the announcement label when
     * it is null. Room messages use the room name, or an empty string if the room is not found,
     * with the body prefixed by the message title and a colon.
     */
    private class MessageHolder extends SearchMessageHolder {
        private String display_message;
        private String display_title;

        public MessageHolder(View view) {
            super(view);
        }

        @Override
        public void bindView(Cursor cursor) {
            super.bindView(cursor);

            // The body is capped at its first 100 characters, so a 250-character message shows
            // characters 0 to 99; for room messages the sender prefix is added after this cut.
            display_message             = message.message;
            if(display_message.length() > 100)
                display_message         = message.message.substring(0, 100);

            switch (message.chatType) {
                case GROUP_CHAT: display_title    = txt_groupchat; break;
                case SINGLE_CHAT: display_title   = message.title; break;
                case ANNOUNCEMENT:
                    display_title                 = message.title;
                    display_title                 = display_title == null ? txt_announcement : display_title;
                    break;
                case ROOM:
                    GroupChat room                = myApplication.getRoom(message.jabberid);
                    display_title                 = room != null ? room.getName() : "";
                    display_message               = message.title +": "+ display_message;
                    break;
            }

            txtview_name.setText(display_title);
            // The highlight is drawn over the color_message base colour, unlike names.
            txtview_message.setText(Util.highlightword(display_message, searchString, userFormatUtils.getHighLightColor(), color_message));
            txtview_date.setText(Util.getTimeFormat(message.time));
        }
    }

}
