/*
 * Message row holding text, type, mode, several ids, acknowledgement and flags, on top of the
 * DataInfo base fields. The text may hold several merged parts. getLastMessage returns the newest
 * part unless an explicit override was set, and setMessage drops that override. The voice-call and
 * video-conference helpers build display strings from the stored text, and copyTo duplicates every
 * field onto another instance.
 */
package chats;

import android.content.res.Resources;

import srp.livehelp.R;

public class MessageInfo extends DataInfo {

    /**
     * getVideoConferenceMessage prints this after the room-id label.
     */
    public String fileid = null;
    private MessageType type = MessageType.MESSAGE;
    /**
     * Starts empty rather than null, so getLastMessage returns an empty string for a fresh
     * instance.
     */
    private String message = "";
    /**
     * Explicit override for getLastMessage; null means the value is derived from message.
     */
    private String lastMessage = null;
    private long time = 0;
    private long id = 0;
    private MessageMode messageMode = MessageMode.NORMAL;
    private String messageid = null, messageid2 = null, lastMessageId = null, messageIds = "";
    private Acknowledge acknowledge = Acknowledge.NONE;
    private boolean buzz = false, isFile = false, isLeft = false, isUnread = false;
    private String pMessageid = null, pMessage = null, pName = null;
    private long pTime = 0;

    public MessageInfo() {
    }

    public MessageInfo(MessageType type) {
        this.type = type;
    }

    @Override
    public DataType getDataType() {
        return DataType.TYPE_MESSAGE;
    }

    public MessageType getType() {
        return type;
    }

    public void setType(MessageType type) {
        this.type = type;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
        // Clearing the override keeps getLastMessage in step with the new text. If an override is
        // wanted, call setLastMessage after setMessage, not before.
        this.lastMessage = null;
    }

    /**
     * The newest part of a merged row ("code000split0" parts, each may end in "code000t<ms>").
     */
    public String getLastMessage() {
        if (lastMessage != null)
            return lastMessage;
        // Without text there is nothing to split, so null is returned.
        if (message == null)
            return null;
        // split takes a regex, but these markers hold no special characters. Trailing empty parts
        // are dropped, so "hicode000split0" yields just "hi".
        String[] parts = message.split("code000split0");
        // Example: "hicode000t5code000split0byecode000t9" splits into "hicode000t5" and
        // "byecode000t9". The last one is cut at "code000t", which returns "bye".
        return parts[parts.length - 1].split("code000t")[0];
    }

    public void setLastMessage(String lastMessage) {
        this.lastMessage = lastMessage;
    }

    /**
     * Notifications show the same text as getLastMessage, override included.
     */
    public String getNotificationMessage() {
        return getLastMessage();
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public MessageMode getMessageMode() {
        return messageMode;
    }

    public void setMessageMode(MessageMode messageMode) {
        this.messageMode = messageMode;
    }

    public String getMessageid() {
        return messageid;
    }

    public void setMessageid(String messageid) {
        this.messageid = messageid;
    }

    public String getMessageid2() {
        return messageid2;
    }

    public void setMessageid2(String messageid2) {
        this.messageid2 = messageid2;
    }

    public String getLastMessageId() {
        return lastMessageId;
    }

    public void setLastMessageId(String lastMessageId) {
        this.lastMessageId = lastMessageId;
    }

    public void setMessageIds(String messageIds) {
        this.messageIds = messageIds;
    }

    public Acknowledge getAcknowledge() {
        return acknowledge;
    }

    public void setAcknowledge(Acknowledge acknowledge) {
        this.acknowledge = acknowledge;
    }

    public boolean isBuzz() {
        return buzz;
    }

    public void setBuzz(boolean buzz) {
        this.buzz = buzz;
    }

    public boolean isFile() {
        return isFile;
    }

    public void setIsFile(boolean isFile) {
        this.isFile = isFile;
    }

    public boolean getIsLeft() {
        return isLeft;
    }

    public void setIsLeft(boolean isLeft) {
        this.isLeft = isLeft;
    }

    public boolean isUnread() {
        return isUnread;
    }

    public void setIsUnread(boolean isUnread) {
        this.isUnread = isUnread;
    }

    public String getpMessageid() {
        return pMessageid;
    }

    public void setpMessageid(String pMessageid) {
        this.pMessageid = pMessageid;
    }

    public String getpMessage() {
        return pMessage;
    }

    public void setpMessage(String pMessage) {
        this.pMessage = pMessage;
    }

    public String getpName() {
        return pName;
    }

    public void setpName(String pName) {
        this.pName = pName;
    }

    public long getpTime() {
        return pTime;
    }

    public void setpTime(long pTime) {
        this.pTime = pTime;
    }

    /**
     * The stored text is the call event, e.g. "Missed call"; the name says whose side it is.
     */
    public String getVoiceCallMessage(String chatName) {
        // With isYou false and message "Missed call" the result is "You: Missed call". With isYou
        // true, chatName takes the place of "You".
        return (isYou() ? chatName : "You") + ": " + message;
    }

    public String getVideoConferenceMessage(Resources resources) {
        // Example: message "Meeting started" and fileid "42" give two lines. The second is the
        // localized room-id label followed by ": 42".
        return message + "\n" + resources.getString(R.string.room_id) + ": " + fileid;
    }

    public void copyTo(MessageInfo info) {
        // Base fields first. The rest are plain assignments, so both instances share the same
        // strings and enum values.
        super.copyTo(info);
        info.fileid = fileid;
        info.type = type;
        info.message = message;
        // The override is copied too, so the copy's getLastMessage matches the source's.
        info.lastMessage = lastMessage;
        info.time = time;
        info.id = id;
        info.messageMode = messageMode;
        info.messageid = messageid;
        info.messageid2 = messageid2;
        info.lastMessageId = lastMessageId;
        info.messageIds = messageIds;
        info.acknowledge = acknowledge;
        info.buzz = buzz;
        info.isFile = isFile;
        info.isLeft = isLeft;
        info.isUnread = isUnread;
        info.pMessageid = pMessageid;
        info.pMessage = pMessage;
        info.pName = pName;
        info.pTime = pTime;
    }
}
