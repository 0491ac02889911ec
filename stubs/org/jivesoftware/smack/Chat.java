// Stand-in for the maker's modified Smack 3.2.1 Chat (send(Message) added; stock members kept for the served jar).
package org.jivesoftware.smack;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.jivesoftware.smack.packet.Message;

public class Chat {

    private final ChatManager chatManager;
    private final String threadID;
    private final String participant;
    private final Set<MessageListener> listeners = new CopyOnWriteArraySet<MessageListener>();

    Chat(ChatManager chatManager, String participant, String threadID) {
        this.chatManager = chatManager;
        this.participant = participant;
        this.threadID = threadID;
    }

    public String getThreadID() {
        return threadID;
    }

    public String getParticipant() {
        return participant;
    }

    public void sendMessage(Message message) throws XMPPException {
        message.setTo(participant);
        message.setType(Message.Type.chat);
        message.setThread(threadID);
        chatManager.sendMessage(this, message);
    }

    /** Sends the message as it is: its own type and recipient are kept. */
    public void send(Message message) {
        chatManager.sendMessage(this, message);
    }

    public void addMessageListener(MessageListener listener) {
        listeners.add(listener);
    }

    public Collection<MessageListener> getListeners() {
        return Collections.unmodifiableCollection(listeners);
    }

    void deliver(Message message) {
        // Only a missing thread ID is filled in here, whereas Smack sets the chat's own thread ID
        // on every delivered message.
        if (message.getThread() == null) {
            message.setThread(threadID);
        }
        for (MessageListener listener : listeners) {
            listener.processMessage(this, message);
        }
    }
}
