/*
 * Loads one user's vCard over an XMPP connection on a separate thread, then reports to the
 * listener along exactly one path. A load exception calls only infofailed. Otherwise infoReceived
 * is called, followed by photoReceived or photofailed depending on whether an avatar was loaded.
 * The callbacks run on this worker thread and receive this object rather than the VCard.
 */
package xmpp.vcard;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smackx.packet.VCard;

/**
 * Loads a user's vCard on its own thread and reports the details and the photo to the listener.
 */
public class UserVCard extends Thread {

    private XMPPConnection connection;
    private String jid;
    private UserVCardListener listener;
    private VCard vcard = new VCard();

    public UserVCard(XMPPConnection connection, String jid, UserVCardListener listener) {
        this.connection = connection;
        this.jid = jid;
        this.listener = listener;
    }

    @Override
    public void run() {
        try {
            // Any exception thrown while loading ends run here, after infofailed, so no photo
            // callback follows.
            vcard.load(connection, jid);
        } catch (Exception e) {
            listener.infofailed(this, e.getMessage());
            return;
        }
        listener.infoReceived(this, jid);
        if (vcard.getAvatar() != null)
            listener.photoReceived(this, jid);
        else
            listener.photofailed(this, "No photo");
    }
}
