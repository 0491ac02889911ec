/*
 * fromShortValue indexes by stored ordinal, and values outside 0-2 throw
 * ArrayIndexOutOfBoundsException.
 */
package chats;

public enum MessageMode {
    NORMAL, EDITED, REMOVED;

    public static MessageMode fromShortValue(short value) {
        return values()[value];
    }
}
