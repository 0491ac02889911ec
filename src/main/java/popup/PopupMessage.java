/*
 * Carries one popup message between components as a Parcelable. writeToParcel and the Parcel
 * constructor must keep the same field order: four strings and two enum ints interleaved, and the
 * read flag last. Chat and message types go out as ordinals and come back through fromValue, so
 * the two must agree.
 */
package popup;

import android.os.Parcel;
import android.os.Parcelable;

import chats.ChatType;
import chats.MessageType;

/**
 * One message shown as a page of the popup. jabberid is the chat id, so getChatid() returns it too.
 */
public class PopupMessage implements Parcelable {

    /**
     * Set once in the constructor; afterwards only read can change, through enableRead.
     */
    private String      jabberid        = null,
                        message         = null,
                        name            = null,
                        messageid       = null,
                        popupTitle      = null;
    private ChatType    chatType        = null;
    private MessageType messageType     = null;
    private boolean     read            = false;

    public PopupMessage(String jabberid, String message, String name, ChatType chatType,
                        String messageid, MessageType messageType, String popupTitle) {
        this.jabberid       = jabberid;
        this.message        = message;
        this.name           = name;
        this.chatType       = chatType;
        this.messageid      = messageid;
        this.messageType    = messageType;
        this.popupTitle     = popupTitle;
    }

    private PopupMessage(Parcel in) {
        // Java evaluates arguments left to right, so the reads follow the write order; the message
        // type int is narrowed to short for fromValue.
        this(in.readString(), in.readString(), in.readString(), ChatType.fromValue(in.readInt()),
                in.readString(), MessageType.fromValue((short) in.readInt()), in.readString());
        // read is restored after the delegated constructor, which leaves it false.
        read = in.readInt() == 1;
    }

    public String getJabberid() {
        return jabberid;
    }

    public String getChatid() {
        return jabberid;
    }

    public String getMessage() {
        return message;
    }

    public String getName() {
        return name;
    }

    public String getMessageid() {
        return messageid;
    }

    public String getPopupTitle() {
        return popupTitle;
    }

    public boolean isSingleChat() {
        return chatType == ChatType.SINGLE_CHAT;
    }

    public boolean isGroupChat() {
        return chatType == ChatType.GROUP_CHAT;
    }

    public boolean isRoom() {
        return chatType == ChatType.ROOM;
    }

    public boolean isAnnouncement() {
        return chatType == ChatType.ANNOUNCEMENT;
    }

    public boolean isFile() {
        return messageType == MessageType.FILE;
    }

    public boolean isRead() {
        return read;
    }

    public void enableRead() {
        read = true;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no special contents are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(jabberid);
        dest.writeString(message);
        dest.writeString(name);
        // chatType and messageType must not be null when the message is parcelled, because ordinal
        // is called on them.
        dest.writeInt(chatType.ordinal());
        dest.writeString(messageid);
        dest.writeInt(messageType.ordinal());
        dest.writeString(popupTitle);
        // The boolean goes out as an int, 1 for read and 0 otherwise.
        dest.writeInt(read ? 1 : 0);
    }

    /**
     * Android looks up this static CREATOR field to rebuild the object from a Parcel.
     */
    public static final Creator<PopupMessage> CREATOR = new Creator<PopupMessage>() {
        @Override
        public PopupMessage createFromParcel(Parcel in) {
            return new PopupMessage(in);
        }

        @Override
        public PopupMessage[] newArray(int size) {
            return new PopupMessage[size];
        }
    };
}
