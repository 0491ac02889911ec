/*
 * Message kinds stored by ordinal: getvalue writes it and fromValue reads it back. Reordering or
 * inserting constants would therefore change what stored rows mean.
 */
package chats;

public enum MessageType {
    MESSAGE, FILE, HEADER, SECURE_MESSAGE, AUDIO, MESSAGE_REPLY, FILE_REPLY, MESSAGE_FORWARD,
    MESSAGE_VOICECALL, MESSAGE_VIDEO_CONFERENCE;

    public int getvalue() {
        return ordinal();
    }

    public static MessageType fromValue(short value) {
        return values()[value];
    }
}
