// Stand-in for the maker's modified Smack 3.2.1 Presence (modes lunch, meet and mobile added; stock members kept for the served jar).
package org.jivesoftware.smack.packet;

import org.jivesoftware.smack.util.StringUtils;

public class Presence extends Packet {

    private Type type;
    private String status = null;
    private int priority;
    private Mode mode = null;
    private String language;

    /**
     * Neither this constructor nor setType rejects a null type, while Smack's setType throws
     * NullPointerException for one.
     */
    public Presence(Type type) {
        this.type = type;
    }

    public Presence(Type type, String status, int priority, Mode mode) {
        this.type = type;
        this.status = status;
        this.priority = priority;
        this.mode = mode;
    }

    public boolean isAvailable() {
        return type == Type.available;
    }

    public Type getType() { return type; }
    public void setType(Type type) { this.type = type; }
    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }
    public int getPriority() { return priority; }
    /**
     * Any value is stored here, while Smack's setPriority throws IllegalArgumentException for
     * values outside -128 to 128.
     */
    public void setPriority(int priority) { this.priority = priority; }
    public Mode getMode() { return mode; }
    public void setMode(Mode mode) { this.mode = mode; }
    public void setLanguage(String language) { this.language = language; }

    @Override
    public String toXML() {
        StringBuilder buf = new StringBuilder("<presence");
        if (getXmlns() != null) {
            buf.append(" xmlns=\"").append(getXmlns()).append("\"");
        }
        if (language != null) {
            buf.append(" xml:lang=\"").append(language).append("\"");
        }
        if (getPacketID() != null) {
            buf.append(" id=\"").append(getPacketID()).append("\"");
        }
        if (getTo() != null) {
            buf.append(" to=\"").append(StringUtils.escapeForXML(getTo())).append("\"");
        }
        if (getFrom() != null) {
            buf.append(" from=\"").append(StringUtils.escapeForXML(getFrom())).append("\"");
        }
        if (type != Type.available) {
            buf.append(" type=\"").append(type).append("\"");
        }
        buf.append(">");
        if (status != null) {
            buf.append("<status>").append(StringUtils.escapeForXML(status)).append("</status>");
        }
        // The field starts at 0, so both an unset priority and priority 0 are left out. Smack uses
        // Integer.MIN_VALUE to mean "unset" and does write 0.
        if (priority != 0) {
            buf.append("<priority>").append(priority).append("</priority>");
        }
        if (mode != null && mode != Mode.available) {
            buf.append("<show>").append(mode).append("</show>");
        }
        buf.append(getExtensionsXML());
        if (getError() != null) {
            buf.append(getError().toXML());
        }
        return buf.append("</presence>").toString();
    }

    public enum Type {
        available, unavailable, subscribe, subscribed, unsubscribe, unsubscribed, error
    }

    public enum Mode {
        chat, available, away, xa, dnd, lunch, meet, mobile
    }
}
