/*
 * Backs an expandable list of selectable contacts and rooms: group headers are strings, and each
 * header keys a list of Selection items in the child map. Child rows show the display name, an
 * avatar or room icon, and a tick that follows each Selection's selected flag. When a search
 * string is set, the name is rebuilt with spans that highlight words starting with it. Group rows
 * keep their name and position in the view tag so callers can read them back, and checkMark lets a
 * caller flip a visible tick without rebinding.
 */
package adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.CharacterStyle;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import chats.ChatType;

import com.makeramen.roundedimageview.RoundedImageView;

import general.UserFormatUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import selection.Selection;

import srimax.outputmessenger.MyApplication;

import srp.livehelp.R;

public class SelectionListAdapter extends BaseExpandableListAdapter {

    private MyApplication myApplication                         = null;

    /**
     * The order of headers gives the group order; every header needs an entry in listChildData for
     * the count and child lookups.
     */
    private List<String> dataHeader                             = null;
    private HashMap<String, ArrayList<Selection>> listChildData  = null;
    private LinkedHashMap<String, Selection> selectedList       = null;
    
    /**
     * When empty, names are shown plain without spans.
     */
    private String searchString                                 = "";
    private UserFormatUtils userFormatUtils                     = null;

    /*
     * variables used for highlighting the search text in names
     */
    private String word                                         = null,
                   word_lwr                                    = null,
                   searchvalue_lwr                             = null;
    private String[] words                                      = null;
    /**
     * Built by highLightSearchText and released once its text is in the view.
     */
    private SpannableStringBuilder spn_name                     = null;

    public SelectionListAdapter(MyApplication myApplication, List<String> listDataHeader, HashMap<String, ArrayList<Selection>> listChildData) {
        this.myApplication                                      = myApplication;
        this.listChildData                                      = listChildData;
        this.dataHeader                                         = listDataHeader;
        this.userFormatUtils                                    = UserFormatUtils.getInstance(myApplication);
    }

    /**
     * Works only on child views made by getChildView, whose tag is a ViewChildHolder. It changes
     * just the tick's alpha, not the Selection's selected flag, so the next rebind shows whatever
     * that flag holds.
     */
    public void checkMark(View covertview, boolean selected) {
        ViewChildHolder holder                                  = (ViewChildHolder) covertview.getTag();
        if(selected)
            holder.imageView_tick.setAlpha(1f);
        else
            holder.imageView_tick.setAlpha(0f);
    }

    /**
     * Replaces both structures by reference and redraws the list.
     */
    public void setData(List<String> dataHeader, HashMap<String, ArrayList<Selection>> listChildData) {
        this.listChildData      = listChildData;
        this.dataHeader         = dataHeader;
        notifyDataSetChanged();
    }

    public void setSelectedList(LinkedHashMap<String, Selection> selectedList) {
        this.selectedList       = selectedList;
    }

    /**
     * Valid only for views from getGroupView, whose tag holds a ViewGroupHolder.
     */
    public short getGroupPositionFromView(View view) {
        ViewGroupHolder holder  = (ViewGroupHolder) view.getTag();
        return holder.groupPosition;
    }

    public String getGroupNameFromView(View view) {
        ViewGroupHolder holder  = (ViewGroupHolder) view.getTag();
        return holder.groupName;
    }

    public void setSearchString(String searchString) {
        this.searchString       = searchString;
    }

    @Override
    public int getGroupCount() {
        return this.dataHeader.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Looks up the header at this position, then the size of its child list.
        return this.listChildData.get(this.dataHeader.get(groupPosition)).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        // No group object is exposed; callers read group names from the view tag instead.
        return null;
    }

    @Override
    public Selection getChild(int groupPosition, int childPosition) {
        return this.listChildData.get(this.dataHeader.get(groupPosition)).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are plain positions and change when data shifts, which is why hasStableIds reports
        // false.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

        ViewGroupHolder viewHolder;

        if(convertView == null) {
            viewHolder              = new ViewGroupHolder();
            LayoutInflater inflater = (LayoutInflater) myApplication.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            convertView             = inflater.inflate(R.layout.layout_group, parent, false);
            viewHolder.textView     = (TextView) convertView.findViewById(R.id.layout_group_name);
            convertView.setTag(viewHolder);
        } else {
            viewHolder              = (ViewGroupHolder)convertView.getTag();
        }

        // Name and position are refreshed on every bind, because a recycled view may have belonged
        // to another group. The position is stored as a short, so positions above 32767 would
        // wrap.
        viewHolder.groupName       = dataHeader.get(groupPosition);
        viewHolder.groupPosition   = (short) groupPosition;
        viewHolder.textView.setText(viewHolder.groupName);

        return convertView;
    }
    

    private class ViewGroupHolder {
        protected String groupName              = null;
        protected short groupPosition;
        protected TextView textView             = null;
    }

    
    
    @Override
    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

        ViewChildHolder viewHolder;
        if(convertView == null) {
            //getting layoutinflater to load th child layout
            LayoutInflater inflater = (LayoutInflater) myApplication.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated without a parent; the tick starts hidden until the bind below sets it.
            convertView             = inflater.inflate(R.layout.layout_userselection, null);
            viewHolder              = new ViewChildHolder();
            convertView.setTag(viewHolder);

            viewHolder.textView_name= (TextView) convertView.findViewById(R.id.layout_userselection_text);
            viewHolder.imageView    = (RoundedImageView) convertView.findViewById(R.id.layout_userselection_icon);
            viewHolder.imageView_tick=(ImageView) convertView.findViewById(R.id.layout_userselection_tick);
            viewHolder.imageView_tick.setAlpha(0f);
        } else {
            viewHolder              = (ViewChildHolder)convertView.getTag();
        }

        Selection selection         = getChild(groupPosition, childPosition);
        Bitmap bmpAvatar;
        
        if(searchString.isEmpty())
            viewHolder.textView_name.setText(selection.displayName);
        else {
            // The name is highlighted into spn_name, which is passed to the view and then dropped;
            // each call builds a new builder.
            highLightSearchText(selection.displayName, searchString);
            viewHolder.textView_name.setText(spn_name);
            spn_name                = null;
        }
        
        // Single chats use the cached avatar for the jabber id, scaled by its height, and rooms
        // get a fixed icon. Other chat types leave whatever image the recycled view already had.
        if(selection.chatType == ChatType.SINGLE_CHAT) {
            bmpAvatar               = myApplication.getBitmapFromMemCache(selection.jabberid);
            viewHolder.imageView.setImageBitmap(bmpAvatar);
            viewHolder.imageView.setScaleType(myApplication.getScaleType(bmpAvatar.getHeight()));
        } else if(selection.chatType == ChatType.ROOM)
            viewHolder.imageView.setImageResource(R.drawable.icon_chatroom);
        
        // Set both ways, since convert views are reused across rows.
        if(selection.selected)
            viewHolder.imageView_tick.setAlpha(1f);
        else
            viewHolder.imageView_tick.setAlpha(0f);
        
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
    

    private class ViewChildHolder {   
       
        private RoundedImageView imageView     = null;
        private TextView textView_name         = null;
        private ImageView imageView_tick       = null;
    }

    
    /**
     * Rebuilds the name word by word into spn_name. For example, with "John Smith" and "sm":
     * "John" does not match and gets the online colour over 0 to 4, so offset becomes 4. "Smith"
     * matches and becomes " Smith", searchlength is 3, highlight and bold cover 4 to 7 (" Sm"),
     * and the online colour covers 7 to 10.
     */
    private void highLightSearchText(String name, String searchValue) {

        // Splitting on single spaces and adding one space before each later word keeps the
        // original spacing. Consecutive spaces give empty words, which never match and only add
        // their space.
        words                   = name.split(" ");
        searchvalue_lwr           = searchValue.toLowerCase();
        spn_name                  = new SpannableStringBuilder();
        short offset              = 0;
        short searchlength        = 0;
        
        for(short i=0; i < words.length; i++) {
            
            word                    = words[i];
            word_lwr                = word.toLowerCase();
    
            // Case-insensitive prefix match. Words that only contain the text in the middle are
            // not highlighted.
            if(word_lwr.startsWith(searchvalue_lwr)) {
                // For later words the leading space sits inside the highlighted range, so
                // searchlength is one more than the search text.
                if(i != 0) {
                    word              = " "+ word;
                    searchlength      = (short) (searchvalue_lwr.length()+1);
                } else searchlength   = (short) searchvalue_lwr.length();
    
                spn_name.append(word);
                spn_name.setSpan(userFormatUtils.highlightColorSpan(), offset, offset+searchlength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spn_name.setSpan(new StyleSpan(Typeface.BOLD), offset, offset+searchlength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                offset            += searchlength;
                // CharacterStyle.wrap gives a new wrapper each time, because setting the same span
                // object again on a Spannable moves it instead of adding another copy.
                spn_name.setSpan(CharacterStyle.wrap(userFormatUtils.online_foregroundcolorspan), offset, (word.length()-searchlength)+offset, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                offset            += (word.length()-searchlength);
                
            } else {
                if(i != 0)
                    word              = " "+ word;
                spn_name.append(word);
                spn_name.setSpan(CharacterStyle.wrap(userFormatUtils.online_foregroundcolorspan), offset, word.length()+offset, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                offset            += word.length();
            }
        }
        
        // The scratch fields are cleared so nothing is held between calls.
        word                      = null; 
        word_lwr                  = null;
        words                     = null;
        searchvalue_lwr             = null;
    }


}
