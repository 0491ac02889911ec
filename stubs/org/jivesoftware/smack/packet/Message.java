// Stand-in for the maker's modified Smack 3.2.1 Message (extra types and fields; stock members kept for the served jar).
package org.jivesoftware.smack.packet;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.packet.MessageEvent;
import org.xmlpull.v1.XmlPullParser;

public class Message extends Packet {

    static {
        // These providers are registered only when this class first loads. Smack registers its
        // providers from its configuration files when ProviderManager starts.
        ProviderManager.getInstance().addExtensionProvider(Extra.ELEMENT, Extra.NAMESPACE, new Extra());
        ProviderManager.getInstance().addExtensionProvider("x", "jabber:x:event", new MessageEvent.Provider());
    }

    private Type type = Type.normal;
    private String thread = null;
    private String language;
    private final Map<String, String> subjects = new LinkedHashMap<String, String>();
    private final Map<String, String> bodies = new LinkedHashMap<String, String>();
    private Extra extra = new Extra();

    public Message() {
    }

    public Message(String to) {
        setTo(to);
    }

    public Message(String to, Type type) {
        setTo(to);
        this.type = type;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public String getSubject() {
        return getSubject(null);
    }

    public String getSubject(String language) {
        return subjects.get(lang(language));
    }

    public void setSubject(String subject) {
        addSubject(null, subject);
    }

    public Subject addSubject(String language, String subject) {
        subjects.put(lang(language), subject);
        // Returns an empty Subject that holds neither the text nor the language, while Smack
        // returns the Subject it stored.
        return new Subject();
    }

    public String getBody() {
        return getBody(null);
    }

    public String getBody(String language) {
        return bodies.get(lang(language));
    }

    public void setBody(String body) {
        if (body == null) {
            bodies.remove(lang(null));
        } else {
            addBody(null, body);
        }
    }

    public Body addBody(String language, String body) {
        bodies.put(lang(language), body);
        // Returns an empty Body that holds neither the text nor the language, while Smack returns
        // the Body it stored.
        return new Body();
    }

    public String getThread() {
        return thread;
    }

    public void setThread(String thread) {
        this.thread = thread;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    private String lang(String language) {
        if (language != null) {
            return language;
        }
        return this.language != null ? this.language : getDefaultLanguage();
    }

    @Override
    public void addExtension(PacketExtension extension) {
        if (extension instanceof Extra) {
            extra = (Extra) extension;
        } else {
            super.addExtension(extension);
        }
    }

    public String getMt() { return extra.fields.get("mt"); }
    public void setMt(String mt) { extra.fields.put("mt", mt); }
    public String getCmd() { return extra.fields.get("cmd"); }
    public void setCmd(String cmd) { extra.fields.put("cmd", cmd); }
    public void setMid(String mid) { extra.fields.put("mid", mid); }
    public String getExistPacketId() { return extra.fields.get("existPacketId"); }
    public void setExistPacketId(String id) { extra.fields.put("existPacketId", id); }
    public String getRid() { return extra.fields.get("rid"); }
    public void setRid(String rid) { extra.fields.put("rid", rid); }
    public String getHash() { return extra.fields.get("hash"); }
    public void setHash(String hash) { extra.fields.put("hash", hash); }
    public void setFileName(String fileName) { extra.fields.put("fileName", fileName); }
    public String getDt() { return extra.fields.get("dt"); }
    public void setDt(String dt) { extra.fields.put("dt", dt); }
    public void setPluginid(String pluginid) { extra.fields.put("pluginid", pluginid); }
    public String getErrmsg() { return extra.fields.get("errmsg"); }
    public String getTitle() { return extra.fields.get("title"); }
    public String getFdescription() { return extra.fields.get("fdescription"); }
    public boolean isAck() { return flag("ack"); }
    public void setAck(boolean ack) { extra.fields.put("ack", String.valueOf(ack)); }
    public boolean isBuzz() { return flag("buzz"); }
    public void setBuzz(boolean buzz) { extra.fields.put("buzz", String.valueOf(buzz)); }
    public void setRetry(boolean retry) { extra.fields.put("retry", String.valueOf(retry)); }
    public void setChatRoom(boolean chatRoom) { extra.fields.put("chatRoom", String.valueOf(chatRoom)); }
    public boolean isRightNotify() { return flag("rightNotify"); }
    public boolean isFile() { return flag("isFile"); }
    public boolean isSuccess() { return flag("success"); }

    public void setAttribute(HashMap<String, String> attribute) {
        extra.attributes.clear();
        extra.attributes.putAll(attribute);
    }

    public String getAttribute(String name) {
        return extra.attributes.get(name);
    }

    private boolean flag(String name) {
        return Boolean.parseBoolean(extra.fields.get(name));
    }

    @Override
    public String toXML() {
        StringBuilder buf = new StringBuilder("<message");
        if (getXmlns() != null) {
            buf.append(" xmlns=\"").append(getXmlns()).append("\"");
        }
        if (language != null) {
            buf.append(" xml:lang=\"").append(language).append("\"");
        }
        attr(buf, "id", getPacketID());
        attr(buf, "to", getTo());
        attr(buf, "from", getFrom());
        if (type != Type.normal) {
            buf.append(" type=\"").append(type).append("\"");
        }
        buf.append(">");
        // Subjects and bodies are written in insertion order, whereas Smack writes the
        // default-language entry first and the others after it.
        element(buf, "subject", subjects);
        element(buf, "body", bodies);
        if (thread != null) {
            buf.append("<thread>").append(thread).append("</thread>");
        }
        if (type == Type.error && getError() != null) {
            buf.append(getError().toXML());
        }
        buf.append(extra.toXML());
        buf.append(getExtensionsXML());
        return buf.append("</message>").toString();
    }

    private static void attr(StringBuilder buf, String name, String value) {
        if (value != null) {
            buf.append(" ").append(name).append("=\"").append(StringUtils.escapeForXML(value)).append("\"");
        }
    }

    private void element(StringBuilder buf, String name, Map<String, String> byLanguage) {
        for (Map.Entry<String, String> e : byLanguage.entrySet()) {
            buf.append("<").append(name);
            if (!e.getKey().equals(lang(null))) {
                buf.append(" xml:lang=\"").append(e.getKey()).append("\"");
            }
            buf.append(">").append(StringUtils.escapeForXML(e.getValue())).append("</").append(name).append(">");
        }
    }

    public static class Body {
    }

    public static class Subject {
    }

    public enum Type {
        normal, chat, groupchat, headline, error, custom, securechat;

        public static Type fromString(String name) {
            try {
                return valueOf(name);
            } catch (Exception e) {
                return normal;
            }
        }
    }

    /**
     * The extra fields on the wire: <x xmlns="urn:livehelp:message"><mt>5</mt>...
     * <attribute name="key">value</attribute></x>. Also its own provider.
     */
    public static class Extra implements PacketExtension, PacketExtensionProvider {
        static final String ELEMENT = "x";
        static final String NAMESPACE = "urn:livehelp:message";

        final Map<String, String> fields = new LinkedHashMap<String, String>();
        final Map<String, String> attributes = new LinkedHashMap<String, String>();

        public String getElementName() {
            return ELEMENT;
        }

        public String getNamespace() {
            return NAMESPACE;
        }

        public String toXML() {
            if (fields.isEmpty() && attributes.isEmpty()) {
                return "";
            }
            StringBuilder buf = new StringBuilder("<x xmlns=\"" + NAMESPACE + "\">");
            for (Map.Entry<String, String> e : fields.entrySet()) {
                if (e.getValue() != null) {
                    buf.append("<").append(e.getKey()).append(">").append(StringUtils.escapeForXML(e.getValue()))
                            .append("</").append(e.getKey()).append(">");
                }
            }
            for (Map.Entry<String, String> e : attributes.entrySet()) {
                buf.append("<attribute name=\"").append(StringUtils.escapeForXML(e.getKey())).append("\">")
                        .append(StringUtils.escapeForXML(e.getValue())).append("</attribute>");
            }
            return buf.append("</x>").toString();
        }

        public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
            Extra parsed = new Extra();
            while (parser.next() != XmlPullParser.END_TAG || !ELEMENT.equals(parser.getName())) {
                if (parser.getEventType() == XmlPullParser.START_TAG) {
                    if ("attribute".equals(parser.getName())) {
                        parsed.attributes.put(parser.getAttributeValue("", "name"), parser.nextText());
                    } else {
                        parsed.fields.put(parser.getName(), parser.nextText());
                    }
                }
            }
            return parsed;
        }
    }
}
