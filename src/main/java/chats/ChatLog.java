/*
 * Three placement options for a chat log: none, top or bottom.
 */
package chats;

public enum ChatLog {
    LOG_NONE, LOG_TOP, LOG_BOTTOM
}
