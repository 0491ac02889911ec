/*
 * Gives callers one object for reading and changing chat, room, user, reminder and profile data.
 * It keeps no fields of its own: each method reads MyApplication.appInstance and forwards to its
 * database adapter, room objects, avatar cache, preferences or XMPP client, so that instance must
 * be set before any call. Cursor readers walk from the first row to the last and close the cursor
 * before returning. Two methods block on the XMPP server: fetchUserNameAndAvatar loads a vCard,
 * and sendTaskDetail sends a custom message and waits for the reply carrying the same packet id.
 */
package dataprovider;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import chats.GroupChat;
import chats.MemberInfo;

import com.srimax.outputtaskkotlinlib.classmodel.TaskUser;

import database.DataBaseAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import notes.Reminder;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.packet.VCard;
import org.jivesoftware.smackx.packet.VCardListener;

import outputtask.TaskChatUpdate;

import srimax.outputmessenger.MyApplication;

import srp.livehelp.R;

import timer.Watcher;

import xmpp.RoomAvatar;
import xmpp.XmppClient;
import xmpp.notes.NotesHandler;
import xmpp.notes.ReminderSeenListener;

public class DataProvider {

    /**
     * "name" is both the single requested column and the second argument to getAllRooms; each row
     * adds its first column.
     */
    public ArrayList<String> getRoomNames(){
        MyApplication application = MyApplication.appInstance;
        DataBaseAdapter dataBaseAdapter = application.getDataBaseAdapter();
        Cursor cursor = dataBaseAdapter.getAllRooms(new String[]{"name"}, "name");
        ArrayList<String> arrayList = new ArrayList<String>();
        // moveToFirst is false on an empty cursor, which skips the loop and yields an empty list
        // while the cursor is still closed.
        if(cursor.moveToFirst()){
            do{
                arrayList.add(cursor.getString(0));
            }while(cursor.moveToNext());
        }
        cursor.close();
        return arrayList;
    }
    /**
     * LinkedHashMap keeps the cursor's row order; two rooms with the same name collapse into one
     * entry holding the key read last.
     */
    public Map<String,String> getAllRoomNameAndKey(){
        MyApplication application = MyApplication.appInstance;
        DataBaseAdapter dataBaseAdapter = application.getDataBaseAdapter();
        Map<String,String> returnMap = new LinkedHashMap<String, String>();
        Cursor cursor = dataBaseAdapter.getAllRooms(new String[]{"name","key"}, "name");
        if(cursor.moveToFirst()){
            do{
                returnMap.put(cursor.getString(0), cursor.getString(1));
            }while(cursor.moveToNext());
        }
        cursor.close();

        return returnMap;
    }

    /**
     * Wraps the task ids in a TaskChatUpdate and registers it with the shared Watcher instead of
     * running it here.
     */
    public void updateTaskChat(ArrayList<Long> taskList){
        Log.v("DataProvider", "UpdateTaskChat Called");
        TaskChatUpdate update = new TaskChatUpdate(MyApplication.appInstance, taskList);
        Watcher.getInstance().add(update);
    }
    /**
     * Lookup order is own id, then stored name, then a vCard fetch over the connection, which
     * blocks the caller and returns an empty string if that also fails.
     */
    public String getName(String userid){
        MyApplication application = MyApplication.appInstance;
        DataBaseAdapter dataBaseAdapter = application.getDataBaseAdapter();
        if(dataBaseAdapter.myuserid.equals(userid)){
            return application.getMyDisplayName();
        }
        String name = dataBaseAdapter.getNameFromUserid(userid);
        if(name.isEmpty()){
            return fetchUserNameAndAvatar(userid);
        } else{
            return name;
        }
    }
    public Bitmap getAvatar(String userid){
        MyApplication application = MyApplication.appInstance;
        return application.getAvatar(userid);
    }
    public Bitmap getMyAvatar(){
        MyApplication application = MyApplication.appInstance;
        DataBaseAdapter dataBaseAdapter = application.getDataBaseAdapter();
        // Uses the adapter's own user id as the avatar key, matching what getAvatar would do with
        // that id.
        return application.getAvatar(dataBaseAdapter.myuserid);
    }
    public Bitmap getCommonAvatar(){
        MyApplication application = MyApplication.appInstance;
        return application.getCommonAvatar();
    }

    /**
     * Decodes the bundled icon on every call; nothing is cached here.
     */
    public Bitmap getDepartmentAvatar(){

        return BitmapFactory.decodeResource(MyApplication.appInstance.getResources(), R.drawable.icon_gc);
    }

    /**
     * Resolution order: the room's photo key in the RoomAvatar cache, then RoomAvatar.getBitmap
     * with key and room id, then the bundled chat room icon. An unknown room id goes straight to
     * the icon.
     */
    public Bitmap getRoomAvatar(String roomid){
        MyApplication application = MyApplication.appInstance;
        Bitmap returnValue = null;
        GroupChat room = application.getRoom(roomid);
        if(room!=null){
            RoomAvatar roomAvatar = RoomAvatar.getSharedInstance();
            returnValue = roomAvatar.getBitmapFromCache(room.getPhotoKey());
            if(returnValue==null){
                returnValue = roomAvatar.getBitmap(room.getPhotoKey(), roomid);
            }
        }
        if(returnValue==null){
            returnValue = BitmapFactory.decodeResource(application.getResources(), R.drawable.icon_chatroom);
        }
        return returnValue;
    }

    public ArrayList<TaskUser> getRoomUser(String roomid){
        MyApplication application = MyApplication.appInstance;
        ArrayList<TaskUser> returnList = new ArrayList<TaskUser>();
        GroupChat room = application.getRoom(roomid);

        if(room!=null){
            for(Iterator<Map.Entry<String,MemberInfo>> iterator = room.getUsersCollection().entrySet().iterator(); iterator.hasNext();){
                Map.Entry<String,MemberInfo> next = iterator.next();
                String jid = next.getKey();
                MemberInfo xmppuser = next.getValue();

                String username = StringUtils.parseResource(jid);


                TaskUser user = new TaskUser();
                user.setName(username);
                user.setUserid(xmppuser.userid);
                user.setBmp_avatar(application.getAvatar(user.getUserid()));

                returnList.add(user);
            }
        }
        return returnList;
    }

    /**
     * Prefers the live room object; otherwise takes the first row stored for that id, and returns
     * an empty string when neither exists.
     */
    public String getRoomName(String roomid){
        MyApplication application = MyApplication.appInstance;
        GroupChat room = application.getRoom(roomid);
        String name = "";
        if(room!=null){
            name = room.getName();
        } else {
            DataBaseAdapter dataBaseAdapter = application.getDataBaseAdapter();

            Cursor cursor = dataBaseAdapter.getRoom(roomid, new String[]{"name"});
            if(cursor.moveToFirst()){
                name = cursor.getString(0);
            }

            cursor.close();
        }
        return name;
    }

    public ArrayList<TaskUser> getAllTaskUser(){
        MyApplication application = MyApplication.appInstance;
        ArrayList<TaskUser> returnList = new ArrayList<TaskUser>();

        DataBaseAdapter dataBaseAdapter = application.getDataBaseAdapter();

        Cursor cursor =  dataBaseAdapter.getAllUsers(new String[]{"userid","name"});
        if(cursor.moveToFirst()){
            do{
                TaskUser user = new TaskUser();
                user.setUserid(cursor.getString(0));
                user.setName(cursor.getString(1));
                user.setBmp_avatar(application.getAvatar(user.getUserid()));
                returnList.add(user);
            }while(cursor.moveToNext());
        }
        cursor.close();

        // The current user is appended after all stored rows, so the list always holds at least
        // this one entry, with the display name from the application rather than the table.
        TaskUser myUser = new TaskUser();
        myUser.setUserid(dataBaseAdapter.myuserid);
        myUser.setName(application.getMyDisplayName());
        myUser.setBmp_avatar(application.getAvatar(dataBaseAdapter.myuserid));
        returnList.add(myUser);

        return returnList;
    }

    public ArrayList<TaskUser> getAllDepartment(){
        MyApplication application = MyApplication.appInstance;
        ArrayList<TaskUser> returnList = new ArrayList<TaskUser>();

        DataBaseAdapter dataBaseAdapter = application.getDataBaseAdapter();

        // Departments come back as TaskUser entries of type "D" with a name and an icon but no
        // user id.
        Cursor cursor =  dataBaseAdapter.getAllGroups();
        if(cursor.moveToFirst()){
            // The column index and the night-mode flag are read once, before the loop, since they
            // do not change per row.
            short groupnameIndex = (short) cursor.getColumnIndex("groupname");
            boolean isNightMode = application.getResources().getBoolean(R.bool.nightmode);
            do{
                TaskUser user = new TaskUser();
                user.setName(cursor.getString(groupnameIndex));
                user.setType("D");
                if(isNightMode) {
                    user.setBmp_avatar(BitmapFactory.decodeResource(MyApplication.appInstance.getResources(), R.drawable.icon_gc_white));
                } else {
                    user.setBmp_avatar(BitmapFactory.decodeResource(MyApplication.appInstance.getResources(), R.drawable.icon_gc));
                }
                returnList.add(user);
            } while(cursor.moveToNext());
        }
        cursor.close();

        return returnList;
    }

    public String fetchUserNameAndAvatar(String userid){
        final MyApplication application = MyApplication.appInstance;
        final String finalUserId = userid;
        // The listener runs when the vCard arrives and forces the decoded avatar into the memory
        // cache under the user id, replacing any entry there; a vCard without avatar bytes leaves
        // the cache alone.
        VCard vCard = new VCard(new VCardListener() {
            @Override
            public void vCardreceived(VCard vCard) {
                byte[] avatar = vCard.getAvatar();
                if(avatar!=null){
                    Bitmap bitmap = BitmapFactory.decodeByteArray(avatar, 0, avatar.length);
                    application.forceAddToMemoryCache(finalUserId,bitmap);
                }
            }
        });

        ArrayList<String> dataStorage = new ArrayList<String>();
        dataStorage.add("GROUPNAME");
        dataStorage.add("EMAIL");
        dataStorage.add("MOBILE_PHONE");
        dataStorage.add("GENDER");
        dataStorage.add("HOSTIP");
        dataStorage.add("HOSTNAME");
        dataStorage.add("PHOTOKEY");
        dataStorage.add("USERNAME");
        // The plain user id is turned into a full JID before the load.
        String userJid = XmppClient.makeFullJabberid(userid);
        // Any exception from the load, such as a missing connection, is printed and turned into an
        // empty name.
        try {
            vCard.load(application.client.getConnection(), userJid);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }

        String name = vCard.getNickName();
        // A vCard without a nickname also yields an empty string, so callers never receive null
        // from this path.
        return (name==null)?"":name;

    }

    public boolean isRestrictedUser(String userId) {
        MyApplication application = MyApplication.appInstance;
        // A user counts as restricted exactly when the adapter reports isUpdateUser as false.
        return !application.getDataBaseAdapter().isUpdateUser(userId);
    }

    /**
     * Returns an empty string both when no active reminder exists for the id and when the found
     * one has expired.
     */
    public String getReminderDate(String local_id){
        MyApplication application = MyApplication.appInstance;
        Reminder reminder = application.getDataBaseAdapter().getActiveReminder(local_id);

        if(reminder!=null){
            if(reminder.isReminderExpired()){
                return "";
            }

            return reminder.getReminderUTFDate();
        }
        return "";
    }

    public void deleteReminder(String local_id){
        MyApplication application = MyApplication.appInstance;
        Reminder reminder = application.getDataBaseAdapter().getReminder(local_id);
        if(reminder!=null){
            reminder.deleteReminder();
        }
    }

    /**
     * An existing reminder is edited in place; otherwise a new one is built from the local id,
     * task id and user id. Both paths then set local_taskid, source and taskid, so taskid is
     * rewritten even on an existing reminder before saveReminder stores it.
     */
    public void saveReminder(String local_id,String userid,String reminderDate,String title,String local_taskid,String source,long taskid){
        MyApplication application = MyApplication.appInstance;
        Reminder reminder = application.getDataBaseAdapter().getReminder(local_id);
        if(reminder!=null){
            reminder.title = title;
            reminder.setReminderDate(reminderDate);
        } else {
            reminder = new Reminder(application,local_id,taskid,userid);
            reminder.title = title;
            reminder.setReminderDate(reminderDate);
        }
        reminder.local_taskid = local_taskid;
        reminder.source = source;
        reminder.taskid = taskid;
        reminder.saveReminder();
    }

    public void syncReminder(){
        NotesHandler.getInstance().syncNotes();
    }

    public void sendSeenReminder(String local_taskid){
        MyApplication application = MyApplication.appInstance;
        ReminderSeenListener.sendTaskReminderSeen(application,local_taskid);
    }

    public void removeFollowerFromChat(String roomid,String userid){
        MyApplication application = MyApplication.appInstance;
        // The member is removed by full JID, built from the plain user id.
        GroupChat.removeUserFromChat(roomid,XmppClient.makeFullJabberid(userid));
    }

    public ArrayList<String> getAllNameFromDepartment(String departmentName){
        MyApplication application = MyApplication.appInstance;
        return application.getDataBaseAdapter().getNameFromGroup(departmentName);
    }

    /**
     * The "success" entry reports the outcome: "1" for a reply marked successful, "4" for a reply
     * that is not, "2" when the client is absent, not authenticated, or anything throws. On a
     * timeout no reply arrives, and the map comes back empty with no "success" key.
     */
    public HashMap<String, String> sendTaskDetail(String tasktype,String body){
        MyApplication mApplication = MyApplication.appInstance;
        Message message;
        HashMap<String, String> returnMap = new HashMap<String, String>();
        if (mApplication.client != null && mApplication.client.isAuthenticated()) {
            try {
                message = new Message();
                message.setType(Message.Type.custom);
                message.setPluginid("6/DIoaiWhsc=");
                message.setMt("5");
                message.setCmd("118");
                message.setFrom(mApplication.client.getUser());
                HashMap<String, String> attributes = new HashMap<String, String>();
                attributes.put("tasktype", tasktype);
                message.setAttribute(attributes);
                message.setBody(body);

                // The collector is created before sending so that a reply arriving at once is
                // still caught; it matches only packets with this message's id.
                PacketCollector collector = mApplication.client.getConnection().createPacketCollector(new PacketIDFilter(message.getPacketID()));

                mApplication.client.sendPacket(message);

                // Waits at most Smack's packet reply timeout, then cancels the collector whether
                // or not a packet came.
                Packet packet = collector.nextResult(SmackConfiguration.getPacketReplyTimeout());
                collector.cancel();
                if(packet!=null){

                    // The reply is cast to Message; a packet of another type throws inside the try
                    // and ends as "2".
                    Message reply = (Message) packet;
                    returnMap.put("result", reply.getBody());
                    if(reply.isSuccess()){
                        returnMap.put("success", "1");
                    } else {
                        returnMap.put("success", "4");
                    }

                }

            } catch (Exception e) {
                returnMap.put("success", "2");
                return returnMap;
            }
        } else
        {
            returnMap.put("success", "2");
            return returnMap;
        }

        return returnMap;
    }

    public String getMyDisplayName() {
        MyApplication application = MyApplication.appInstance;
        return application.getMyDisplayName();
    }

    public String getEmailAddress(){
        MyApplication myApplication = MyApplication.appInstance;
        // Each profile getter reads one preference key and returns an empty string when it is
        // unset.
        return myApplication.valueForKeyFromPreference("pref_emailaddress","");
    }

    public String getPhoneNo(){
        MyApplication myApplication = MyApplication.appInstance;
        return myApplication.valueForKeyFromPreference("pref_phoneno","");
    }

    public String getCompanyName(){
        MyApplication myApplication = MyApplication.appInstance;
        return myApplication.valueForKeyFromPreference("pref_companyname","");
    }
}
