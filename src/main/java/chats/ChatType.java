/*
 * fromValue maps an ordinal to a chat kind, and out-of-range values such as -1 or 5 give NONE.
 */
package chats;

public enum ChatType {
    SINGLE_CHAT, GROUP_CHAT, ROOM, ANNOUNCEMENT, NONE;

    public static ChatType fromValue(int value) {
        return value >= 0 && value < values().length ? values()[value] : NONE;
    }
}
