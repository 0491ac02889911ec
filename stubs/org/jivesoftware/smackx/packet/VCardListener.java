// Stand-in for the maker's addition to Smack 3.2.1: told when a VCard built with it has loaded.
package org.jivesoftware.smackx.packet;

public interface VCardListener {
    void vCardreceived(VCard vcard);
}
