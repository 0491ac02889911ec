/*
 * Abstract base for chat rows, holding the sender name, own-row flag, editable flag and delivery
 * status. Subclasses name their kind through getDataType, and callers check that kind before using
 * the cast helpers. Each subclass's copyTo calls copyTo here first so these four base fields
 * travel with a copy.
 */
package chats;

import srimax.outputmessenger.MyApplication;

public abstract class DataInfo {

    public enum DataType {
        TYPE_MESSAGE, TYPE_FILE
    }

    private String name = null;
    private boolean isyou = false;
    private boolean editable = false;
    /**
     * NONE until a status is set, which differs from LOCAL, the state of a row not yet sent.
     */
    private MessageStatus messageStatus = MessageStatus.NONE;

    public abstract DataType getDataType();

    /**
     * Throws ClassCastException unless getDataType is TYPE_MESSAGE; castToFileInfo likewise needs
     * TYPE_FILE.
     */
    public MessageInfo castToMessageInfo() {
        return (MessageInfo) this;
    }

    public FileInfo castToFileInfo() {
        return (FileInfo) this;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Own rows are stored under the title "Me"; this gives the display name behind it.
     */
    public String getFullName() {
        if ("Me".equals(name))
            return MyApplication.appInstance.getMyDisplayName();
        return name;
    }

    public boolean isYou() {
        return isyou;
    }

    public void setIsYou(boolean isyou) {
        this.isyou = isyou;
    }

    public void setIsEditable(boolean editable) {
        this.editable = editable;
    }

    public boolean isEditable() {
        return editable;
    }

    public MessageStatus getMessageStatus() {
        return messageStatus;
    }

    public void setMessageStatus(MessageStatus messageStatus) {
        this.messageStatus = messageStatus;
    }

    /**
     * Copies only the base fields, so it is meant to be called from the subclasses' own copyTo
     * methods.
     */
    protected void copyTo(DataInfo info) {
        info.name = name;
        info.isyou = isyou;
        info.editable = editable;
        info.messageStatus = messageStatus;
    }
}
