/*
 * Lists group members sorted by display name, ignoring case, with an avatar and a tick on members
 * whose id is in a selection list. setMembers copies and sorts the members and refreshes the list,
 * and getView binds each row through a ViewHolder kept as the row's tag. setList_selected replaces
 * the selection list by reference, and processSelection adds or removes ids in it directly, so the
 * caller's list reflects every toggle. A member's id is its userid for single chats and its
 * jabberid otherwise.
 */
package adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import chats.ChatType;

import database.messengermodel.MyGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import srimax.outputmessenger.MyApplication;

import srp.livehelp.R;

import viewholder.AddParticipantHolder;

public class EditGroupMemberAdapter extends BaseAdapter {

    private LayoutInflater inflater = null;
    private ArrayList<MyGroup.MyGroupMember> members = null;
    private ArrayList<String> list_selected = null;
    private MyApplication application = null;
    private short avatar_height = 0;


    public EditGroupMemberAdapter(Context context) {
        inflater = LayoutInflater.from(context);
        members = new ArrayList<>();
        application = MyApplication.appInstance;
        list_selected = new ArrayList<>();
        // The dimension is converted to pixels and truncated to a short, then passed to
        // getScaleType when single-chat avatars are bound.
        avatar_height = (short) context.getResources().getDimension(R.dimen.photo_size_45);

    }

    /**
     * The list is kept by reference, not copied, and is not rebound here; rows show the new
     * selection only on their next bindView.
     */
    public void setList_selected(ArrayList<String> list_selected) {
        this.list_selected = list_selected;
    }



    /**
     * The members are copied into this adapter's own list, so later changes to the argument do not
     * affect the rows; names "bob" and "Alice" sort as Alice, bob.
     */
    public void setMembers(ArrayList<MyGroup.MyGroupMember> members) {
        this.members.clear();
        this.members.addAll(members);
        Collections.sort(this.members,comparator);
        notifyDataSetChanged();
    }


    @Override
    public int getCount() {
        return members.size();
    }

    @Override
    public MyGroup.MyGroupMember getItem(int i) {
        return members.get(i);
    }

    @Override
    public View getView(int position, View converview, ViewGroup viewGroup) {

        ViewHolder holder;

        // A new holder tags itself in its constructor, so a reused row gives its holder back
        // through getTag.
        if(converview == null) {
            converview = inflater.inflate(R.layout.layout_add_participant, viewGroup, false);
            holder = new ViewHolder(converview);
        }
        else {
            holder = (ViewHolder) converview.getTag();
        }

        holder.bindView(getItem(position));
        return converview;
    }

    @Override
    public long getItemId(int i) {
        // The position serves as the id, so an id names a different member after setMembers
        // reorders the list.
        return i;
    }

    public class ViewHolder extends AddParticipantHolder {

        private Bitmap bmp_avatar = null;
        private MyGroup.MyGroupMember myGroupMember = null;

        public ViewHolder(View view) {
            super(view);
            view.setTag(this);
            imgview_tick.setVisibility(View.INVISIBLE); // by default make it invisible
        }

        protected void bindView(MyGroup.MyGroupMember myGroupMember) {

            this.myGroupMember = myGroupMember;
            txtview_name.setText(this.myGroupMember.displayname);

            // Single chats show the application's avatar for the member's userid, and rooms show a
            // fixed chat room icon.
            if(this.myGroupMember.chatType ==  ChatType.SINGLE_CHAT) {
                String userid = this.myGroupMember.convertToMyGroupUserMember().userid;

                bmp_avatar =  application.getAvatar(userid);

                imgview_avatar.setImageBitmap(bmp_avatar);
                imgview_avatar.setScaleType(application.getScaleType(bmp_avatar.getHeight(),avatar_height));
            }
            else if(this.myGroupMember.chatType == ChatType.ROOM) {

                imgview_avatar.setImageResource(R.drawable.icon_chatroom);
            }

            String memberid = getMemberid();

            // The tick is set again on every bind because a reused row still shows the previous
            // member's tick.
            if(list_selected.contains(memberid))
                imgview_tick.setVisibility(View.VISIBLE);
            else
                imgview_tick.setVisibility(View.INVISIBLE);
        }

        /**
         * Single-chat members are identified by userid and all others by jabberid, matching the
         * ids held in list_selected.
         */
        private String getMemberid(){
            if(myGroupMember.chatType ==  ChatType.SINGLE_CHAT) {
                return myGroupMember.convertToMyGroupUserMember().userid;
            }
            else
                return myGroupMember.jabberid;
        }

        /**
         * Toggles this member in the shared selection list and updates the tick at once, without a
         * data-set refresh.
         */
        public void processSelection() {
            String memberid = getMemberid();

            if(list_selected.contains(memberid)) {
                list_selected.remove(memberid);
                imgview_tick.setVisibility(View.INVISIBLE);
            }
            else {
                list_selected.add(memberid);
                imgview_tick.setVisibility(View.VISIBLE);
            }
        }

    }


    /**
     * Orders members by display name, ignoring case.
     */
    private Comparator<MyGroup.MyGroupMember> comparator = new Comparator<MyGroup.MyGroupMember>() {
        @Override
        public int compare(MyGroup.MyGroupMember member1, MyGroup.MyGroupMember member2) {
            return member1.displayname.compareToIgnoreCase(member2.displayname);
        }
    };
}
