// Stand-in for the maker's modified Smack 3.2.1 VCard (listener and field filter added; keeps the setters the served VCardProvider calls).
package org.jivesoftware.smackx.packet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

public class VCard extends IQ {

    private final Map<String, String> fields = new HashMap<String, String>();
    private ArrayList<String> filter = new ArrayList<String>();
    private VCardListener listener;

    public VCard() {
    }

    public VCard(VCardListener listener) {
        this.listener = listener;
    }

    /** Names of the extra fields asked for; a load request lists them as empty elements. */
    public void setFilter(ArrayList<String> filter) {
        this.filter = filter;
    }

    public void setField(String field, String value) { fields.put(field, value); }
    public void setFirstName(String value) { fields.put("N/GIVEN", value); }
    public void setLastName(String value) { fields.put("N/FAMILY", value); }
    public void setMiddleName(String value) { fields.put("N/MIDDLE", value); }
    public void setOrganization(String value) { fields.put("ORG/ORGNAME", value); }
    public void setOrganizationUnit(String value) { fields.put("ORG/ORGUNIT", value); }
    public void setEmailHome(String value) { fields.put("EMAIL/HOME", value); }
    public void setEmailWork(String value) { fields.put("EMAIL/WORK", value); }
    public void setPhoneHome(String type, String value) { fields.put("TEL/HOME/" + type, value); }
    public void setPhoneWork(String type, String value) { fields.put("TEL/WORK/" + type, value); }
    public void setAddressFieldHome(String name, String value) { fields.put("ADR/HOME/" + name, value); }
    public void setAddressFieldWork(String name, String value) { fields.put("ADR/WORK/" + name, value); }
    public void setEncodedImage(String encoded) { fields.put("PHOTO/BINVAL", encoded); }

    public String getEmailWork() { return fields.get("EMAIL/WORK"); }
    public String getPhoneWork(String type) { return fields.get("TEL/WORK/" + type); }
    public String getOrganization() { return fields.get("ORG/ORGNAME"); }

    public String getNickName() {
        return fields.get("NICKNAME");
    }

    public byte[] getAvatar() {
        String encoded = fields.get("PHOTO/BINVAL");
        return encoded == null ? null : StringUtils.decodeBase64(encoded);
    }

    /** Asks the server for user's vCard and waits for it; the listener, if any, is told once it is here. */
    public void load(Connection connection, String user) throws XMPPException {
        // Smack's VCard checks the connection before loading and throws IllegalArgumentException
        // when it is null or not authenticated; this stub sends the request without that check.
        setTo(user);
        setType(IQ.Type.GET);
        PacketCollector collector = connection.createPacketCollector(new PacketIDFilter(getPacketID()));
        connection.sendPacket(this);
        IQ result = (IQ) collector.nextResult(SmackConfiguration.getPacketReplyTimeout());
        collector.cancel();
        if (result == null) {
            throw new XMPPException("No vCard reply from " + user);
        }
        if (result.getError() != null) {
            throw new XMPPException(result.getError());
        }
        if (result instanceof VCard) {
            fields.putAll(((VCard) result).fields);
        }
        if (listener != null) {
            listener.vCardreceived(this);
        }
    }

    /** Sends this vCard as the user's own and waits for the server's answer. */
    public void save(Connection connection) throws XMPPException {
        // Smack's VCard also refuses to save over a connection that is not authenticated or is
        // anonymous, throwing IllegalArgumentException; this stub skips that check and sends the
        // SET on any connection.
        setTo(null);
        setType(IQ.Type.SET);
        setPacketID(nextID());
        PacketCollector collector = connection.createPacketCollector(new PacketIDFilter(getPacketID()));
        connection.sendPacket(this);
        IQ result = (IQ) collector.nextResult(SmackConfiguration.getPacketReplyTimeout());
        collector.cancel();
        if (result == null) {
            throw new XMPPException("No vCard reply");
        }
        if (result.getError() != null) {
            throw new XMPPException(result.getError());
        }
    }

    @Override
    public String getChildElementXML() {
        StringBuilder buf = new StringBuilder("<vCard xmlns=\"vcard-temp\">");
        for (Map.Entry<String, String> field : fields.entrySet()) {
            String[] path = field.getKey().split("/");
            // e-mail and phone as vcard-temp writes them: type flags, then the value in USERID / NUMBER
            if (path[0].equals("EMAIL") || path[0].equals("TEL")) {
                buf.append("<").append(path[0]).append(">");
                for (int i = 1; i < path.length; i++) {
                    buf.append("<").append(path[i]).append("/>");
                }
                String value = path[0].equals("EMAIL") ? "USERID" : "NUMBER";
                buf.append("<").append(value).append(">").append(StringUtils.escapeForXML(field.getValue()))
                        .append("</").append(value).append("></").append(path[0]).append(">");
                continue;
            }
            for (String name : path) {
                buf.append("<").append(name).append(">");
            }
            buf.append(StringUtils.escapeForXML(field.getValue()));
            for (int i = path.length - 1; i >= 0; i--) {
                buf.append("</").append(path[i]).append(">");
            }
        }
        for (String name : filter) {
            buf.append("<").append(name).append("/>");
        }
        return buf.append("</vCard>").toString();
    }
}
