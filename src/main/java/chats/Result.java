/*
 * Outcome of an operation: none, one of two failures, or success.
 */
package chats;

public enum Result {
    NONE, FAILED_1, FAILED_2, SUCCESSFUL
}
