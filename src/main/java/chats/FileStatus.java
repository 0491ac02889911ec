/*
 * Transfer states a file row can be in, from waiting to done.
 */
package chats;

public enum FileStatus {
    Waiting, Successful, Error, Canceled, Local
}
