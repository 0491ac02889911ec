/*
 * Delivery progress read back by stored ordinal; only 0-4 are valid for messageStatusFromValue.
 */
package chats;

public enum MessageStatus {
    LOCAL, DELIVERD_TO_SERVER, DELIVERD, DISPLAYED, NONE;

    public static MessageStatus messageStatusFromValue(short value) {
        return values()[value];
    }
}
