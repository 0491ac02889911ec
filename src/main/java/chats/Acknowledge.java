/*
 * Acknowledgement states; rows store the ordinal, which ackfromValue maps back.
 */
package chats;

public enum Acknowledge {
    NONE, ACKNOWLEDGE, ACKNOWLEDGED;

    public static Acknowledge ackfromValue(short value) {
        return values()[value];
    }
}
