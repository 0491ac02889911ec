/*
 * Keeps a static flag for whether the single-chat history log is being replayed. Setting it false
 * only changes the flag. Setting it true writes every buffered row in one database transaction and
 * clears the buffer.
 */
package xmpp.log;

import android.content.ContentValues;

import java.util.ArrayList;

import chats.SingleChat;
import database.DataBaseAdapter;
import srimax.outputmessenger.MyApplication;

/**
 * While the single-chat history log is being replayed, chats buffer their rows in SingleChat's
 * bulk list; when it ends the buffer is written in one transaction and later rows go straight to the database.
 */
public class LogFinished {

    /**
     * Starts true, so rows are written straight to the database until a replay begins.
     */
    private static boolean singleChatLogFinished = true;

    public static boolean isSingleChatLogFinished() {
        return singleChatLogFinished;
    }

    public static void setSingleChatLogFinished(boolean finished) {
        singleChatLogFinished = finished;
        if (finished) {
            DataBaseAdapter dbAdapter = MyApplication.appInstance.getDataBaseAdapter();
            ArrayList<ContentValues> rows = SingleChat.getMessagesToBulkInsert();
            // The list's lock is held across the inserts and the clear, and the clear comes after
            // the commit, so a buffered row is inserted only once.
            synchronized (rows) {
                dbAdapter.getDb().beginTransaction();
                for (ContentValues values : rows)
                    dbAdapter.insertMessages(values);
                dbAdapter.getDb().setTransactionSuccessful();
                dbAdapter.getDb().endTransaction();
                SingleChat.clearBulkInsert();
            }
        }
    }
}
