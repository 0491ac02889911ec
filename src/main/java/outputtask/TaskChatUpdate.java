/*
 * Runs when tasks change: for each task id given, it finds the loaded group chats tied to that
 * task and invites the task's members again. The chat map's values are copied under the map's
 * lock, and the invites then work on the copy, so the lock is not held while they run.
 */
package outputtask;

import java.util.ArrayList;

import chats.Chat;
import chats.GroupChat;
import srimax.outputmessenger.MyApplication;

/**
 * Run when the task library reports changed tasks: each loaded chat of such a task invites its
 * members again, without waiting for the usual pause between invites.
 */
public class TaskChatUpdate implements Runnable {

    private MyApplication app;
    private ArrayList<Long> taskList;

    public TaskChatUpdate(MyApplication app, ArrayList<Long> taskList) {
        this.app = app;
        this.taskList = taskList;
    }

    @Override
    public void run() {
        ArrayList<Chat> chats;
        synchronized (app.chatusers) {
            // The copy lets other threads change the map while the invites run.
            chats = new ArrayList<Chat>(app.chatusers.values());
        }
        for (Chat chat : chats) {
            // Only group chats flagged as task chats are checked; other chats are skipped.
            if (chat instanceof GroupChat && chat.isTaskChat()) {
                GroupChat groupChat = (GroupChat) chat;
                for (Long taskid : taskList) {
                    // A task chat's key is "OT" followed by the id, so task 42 matches key "OT42".
                    // A duplicate id in the list re-invites the same chat once more.
                    if (groupChat.getTaskGroupChatKey().equals("OT" + taskid)) {
                        groupChat.invalidatedTaskMembersInvitedTime();
                        groupChat.addTaskMembersToChat();
                    }
                }
            }
        }
    }
}
