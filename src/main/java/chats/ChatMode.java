/*
 * Two modes a chat can run in: plain chat or SMS.
 */
package chats;

public enum ChatMode {
    CHAT, SMS
}
