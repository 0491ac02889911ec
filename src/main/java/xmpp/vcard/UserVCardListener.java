/*
 * Callbacks that a UserVCard thread invokes from its own worker thread; the UserVCard overloads
 * receive the loading object plus either the jid or a failure message.
 */
package xmpp.vcard;

import org.jivesoftware.smackx.packet.VCard;

/**
 * Results of a UserVCard load.
 */
public interface UserVCardListener {

    void infoReceived(VCard vcard, String from);

    void infoReceived(UserVCard vcard, String jid);

    void photoReceived(UserVCard vcard, String jid);

    void infofailed(UserVCard vcard, String msg_infofailed);

    void photofailed(UserVCard vcard, String msg_smthngwntwrng);
}
