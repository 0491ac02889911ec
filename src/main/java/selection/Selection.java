/*
 * Holds one user or room offered by the forward picker: its shown name, chat type and id, plus a
 * flag the picker flips on each tap.
 */
package selection;

import chats.ChatType;

/**
 * A user or room offered in a picker, and whether it is picked.
 */
public class Selection {

    public String displayName;
    public ChatType chatType;
    public String jabberid;
    public boolean selected = false;

    public Selection(String displayName, ChatType chatType, String jabberid) {
        this.displayName = displayName;
        this.chatType = chatType;
        this.jabberid = jabberid;
    }
}
