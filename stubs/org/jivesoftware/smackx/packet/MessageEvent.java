// Stand-in for the maker's modified Smack 3.2.1 MessageEvent (jabber:x:event with an added "acknowledged" event).
package org.jivesoftware.smackx.packet;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

public class MessageEvent implements PacketExtension {

    public static final String OFFLINE = "offline";
    public static final String COMPOSING = "composing";
    public static final String DISPLAYED = "displayed";
    public static final String DELIVERED = "delivered";
    public static final String CANCELLED = "cancelled";
    private static final String ACKNOWLEDGED = "acknowledged";

    /**
     * All six flags start false here, cancelled included. In Smack's stock MessageEvent, cancelled
     * starts true and the offline, delivered, displayed and composing setters clear it. So there
     * an event carrying only an id reads as cancelled, while here it reads as no event at all.
     */
    private boolean offline, delivered, displayed, composing, cancelled, acknowledged;
    private String packetID = null;

    public String getElementName() {
        return "x";
    }

    public String getNamespace() {
        return "jabber:x:event";
    }

    public boolean isComposing() { return composing; }
    public boolean isDelivered() { return delivered; }
    public boolean isDisplayed() { return displayed; }
    public boolean isOffline() { return offline; }
    public boolean isCancelled() { return cancelled; }
    public boolean isAcknowledged() { return acknowledged; }
    public String getPacketID() { return packetID; }
    public void setComposing(boolean composing) { this.composing = composing; }
    public void setDelivered(boolean delivered) { this.delivered = delivered; }
    public void setDisplayed(boolean displayed) { this.displayed = displayed; }
    public void setOffline(boolean offline) { this.offline = offline; }
    public void setCancelled(boolean cancelled) { this.cancelled = cancelled; }
    public void setAcknowledged(boolean acknowledged) { this.acknowledged = acknowledged; }
    public void setPacketID(String packetID) { this.packetID = packetID; }

    /** The stock event types set here; "acknowledged" stays out, MessageEventManager knows no listener for it. */
    public Iterator getEventTypes() {
        List<String> types = new ArrayList<String>();
        if (offline) types.add(OFFLINE);
        if (delivered) types.add(DELIVERED);
        if (displayed) types.add(DISPLAYED);
        if (composing) types.add(COMPOSING);
        if (cancelled) types.add(CANCELLED);
        return types.iterator();
    }

    public boolean isMessageEventRequest() {
        return packetID == null;
    }

    public String toXML() {
        StringBuilder buf = new StringBuilder("<x xmlns=\"jabber:x:event\">");
        if (offline) buf.append("<offline/>");
        if (delivered) buf.append("<delivered/>");
        if (displayed) buf.append("<displayed/>");
        if (composing) buf.append("<composing/>");
        if (acknowledged) buf.append("<acknowledged/>");
        if (packetID != null) buf.append("<id>").append(packetID).append("</id>");
        return buf.append("</x>").toString();
    }

    /** Reads every event including "acknowledged"; Message registers it in place of the stock provider. */
    public static class Provider implements PacketExtensionProvider {
        public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
            MessageEvent event = new MessageEvent();
            while (parser.next() != XmlPullParser.END_TAG || !"x".equals(parser.getName())) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                String name = parser.getName();
                if ("id".equals(name)) event.setPacketID(parser.nextText());
                else if (COMPOSING.equals(name)) event.setComposing(true);
                else if (DELIVERED.equals(name)) event.setDelivered(true);
                else if (DISPLAYED.equals(name)) event.setDisplayed(true);
                else if (OFFLINE.equals(name)) event.setOffline(true);
                else if (ACKNOWLEDGED.equals(name)) event.setAcknowledged(true);
            }
            return event;
        }
    }
}
